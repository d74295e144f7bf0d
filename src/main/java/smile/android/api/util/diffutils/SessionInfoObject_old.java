/*
 * Holds a snapshot of a SessionInfo with display values computed ahead of time. The constructor
 * copies the id, status, party count, unread count and last-message time, keeps the contact id for
 * one-party sessions and the channel for sessions with status -4, then fills the display fields
 * through the four setters that call SessionInfoActions. Those setters can be called again later
 * to refresh their fields from the held SessionInfo, while the other captured fields stay as they
 * were. The superclass is given sessionInfo.toString().
 */
package smile.android.api.util.diffutils;

import java.util.Iterator;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

public class SessionInfoObject_old extends BaseInfoObject {

    private SessionInfo sessionInfo;
    private MessageInfo lastMessageInfo;
    /**
     * Stays -1 when the session has no last message.
     */
    private long lastMessageTimeL = -1;
    private String sessionId;
    private boolean isNoDisturb;
    private int status;
    private String imageFile;
    private int position;
    /**
     * Starts as an empty string; getLastMessage also turns null into an empty string.
     */
    private Object lastMessage = "";
    private String lastMessageTime;
    private String callDuration;
    private int lastMessageColor;
    /**
     * The -1 values mark "not computed"; setLastMessage, setState and setIvFavoriteStatus
     * overwrite these three in the constructor.
     */
    private int ivCallResult = -1;
    private int ivSessionState = -1;
    private int ivFavoriteStatus = -1;

    private int partySize;
    private int partyState;
    private boolean isGroupState;
    private String contactId;
    private String channel;
    private boolean isMessageReaded;
    private int lastMessageStatus = -1;
    private int newMessagesCount = -1;


    public SessionInfoObject_old(SessionInfo sessionInfo) {
        super(sessionInfo.toString());
        this.sessionInfo = sessionInfo;
        sessionId = sessionInfo.getSessionId();
        lastMessageInfo = sessionInfo.getLastMessage();
        // The nodisturb property may be missing, and null counts as false.
        Boolean isNoDisturb = (Boolean) sessionInfo.getProperty("nodisturb");
        this.isNoDisturb = isNoDisturb!=null && isNoDisturb;
        status = sessionInfo.getStatus();
        partySize = sessionInfo.getParties().size();
        partyState = getState(sessionInfo);
        newMessagesCount = sessionInfo.getNewMessagesCount();

        // если партии 1 то это контакт  - запоминаем его id
        if (partySize == 1) {
            contactId = ClientSingleton.getClassSingleton().getUserID(sessionInfo.getParties().get(0));
        }
        // канал берётся из первого сообщения USSD-сессии, у которого он задан
        if (sessionInfo.getStatus() == -4) {
            List<MessageInfo> list = sessionInfo.getMessages();
            if (list!=null) {
                MessageInfo ussdMessage;
                for (Iterator<MessageInfo> iterator = list.iterator(); iterator.hasNext(); ) {
                    ussdMessage = iterator.next();
                    // Stops at the first message that has a channel; if none has one, channel
                    // stays null.
                    if (ussdMessage.getChannel()!=null){
                        channel = ussdMessage.getChannel();
                        break;
                    }
                }
            }
        }
        if (sessionInfo.getLastMessage()!=null) {
            lastMessageTimeL = sessionInfo.getLastMessage().getTime();
        }

        // setLastMessage also re-reads newMessagesCount, replacing the value copied above with the
        // same source.
        setLastMessage();
        setState();
        setLastMessageStatus();
        setIvFavoriteStatus();
    }

    public long getId(){
        // The hashCode widened to long.
        return hashCode();
    }

    public long getLastMessageTimeL() {
        return lastMessageTimeL;
    }
    public void setPosition(int position){
        this.position = position;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public int getPosition(){
        return position;
    }

    public MessageInfo getLastMessageInfo() {
        return lastMessageInfo;
    }

    public int getNewMessagesCount(){
        return newMessagesCount;
    }

    public void setNewMessagesCount(int newMessagesCount){
        this.newMessagesCount = newMessagesCount;
    }

    public boolean isNoDisturb(){
        return isNoDisturb;
    }

    public void setImageFilePath(String imageFile){
        this.imageFile = imageFile;
    }
    public String getImageFilePath(){
        return imageFile;
    }

    public int getStatus() {
        return status;
    }

    public int getPartyState() {
        return partyState;
    }
    public int getPartySize() {
        return partySize;
    }

    public String getContactId() {
        return contactId;
    }

    public String getChannel() {
        return channel;
    }

    public int getLastMessageStatus() {
        return lastMessageStatus;
    }

    // состояние сессии для каскадной сортировки
    private int getState(SessionInfo sessionInfo){

        // One-party sessions with status 0 to 3 use the single party's state. Otherwise status 1,
        // 2 or 3 gives -1, a party state of 4 gives -1, and any other party state passes through.
        // Example: two parties, status 0, party state 4 gives -1; one party with status 5 takes
        // the second branch.
        if (sessionInfo.getParties().size() == 1 && sessionInfo.getStatus() >=0 && sessionInfo.getStatus() <=3) {

            int statePartyOne = sessionInfo.getParties().get(0).getState();
            if (statePartyOne == -1) {
                return -1;
            } else {
                return statePartyOne;
            }
        } else{
            int mpartyState = sessionInfo.getPartyState();
            if (sessionInfo.getStatus() == 3 || sessionInfo.getStatus() == 2 || sessionInfo.getStatus() == 1) {
                return -1;
            }
            if (mpartyState == 4){
                return -1;
            } else {
                return mpartyState;
            }
        }
    }

    public Object getLastMessage() {
        return lastMessage!=null ? lastMessage : "";
    }
    public String getCallDuration() {
        return callDuration;
    }
    public String getLastMessageTime(){
        return lastMessageTime;
    }
    public int getLastMessageColor(){
        return lastMessageColor;
    }
    public int getIvCallResult(){return ivCallResult;}
    public int getIvSessionState(){
        return ivSessionState;
    }
    public int getIvFavoriteStatus(){return ivFavoriteStatus;}
    public boolean isGroupState(){
        return isGroupState;
    }

    public boolean isMessageReaded(){
        return isMessageReaded;
    }

    public void setLastMessage(){
        // Unpacks a positional array: 0 message, 1 time text, 2 color, 3 call result, 4 duration,
        // 5 status. A null status becomes -1, but slots 2 and 3 are unboxed and must not be null.
        Object[] actions = SessionInfoActions.getLastMessage(sessionInfo);
        lastMessage = actions[0];
        lastMessageTime = (String) actions[1];
        lastMessageColor = (int) actions[2];
        ivCallResult = (int) actions[3];
        callDuration = (String) actions[4];
        lastMessageStatus = actions[5] == null ? -1 : (int) actions[5];
        newMessagesCount = sessionInfo.getNewMessagesCount();
    }
    public void setState(){
        // Slot 0 is the session state value and slot 1 says whether it is a group state.
        Object[] actions = SessionInfoActions.getState(sessionInfo);
        ivSessionState = (int) actions[0];
        isGroupState = (boolean) actions[1];
    }
    public void setLastMessageStatus(){
        // значение прочитано/не прочитано для последнего сообщения в диалоге/группе
        isMessageReaded = SessionInfoActions.getLastMessageStatus(sessionInfo);
    }

    public void setIvFavoriteStatus(){
        ivFavoriteStatus = SessionInfoActions.getFavoriteStatus(sessionInfo);
    }

    public int getNLastMessageStatus() { // состояние последнего сообщения сессии
        // Reads the MessageInfo captured at construction, not the session's current last message,
        // and gives -1 when there was none.
        return lastMessageInfo!=null ? lastMessageInfo.getStatus() : -1;
    }
    public int getMissedCallsCount(){
        // Asks the held session each time and gives -1 only when sessionInfo is null.
        return sessionInfo!=null ? sessionInfo.getMissedCallsCount() : -1;
    }


}
