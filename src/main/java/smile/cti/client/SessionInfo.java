/*
 * Keeps one conversation's state: its party contacts, an in-memory message list sorted oldest
 * first, a property map, and status and dialog-type codes that drive the capability checks. Server
 * input such as new messages, read or delivery receipts, typing signals and conference maps enters
 * through the protected methods, which change the messages and then tell session listeners.
 * Session listeners get event ids: 1 for party changes, 2 for party state, 3 for images, 4 for
 * name or data, 5 for status, 6 when a load brought nothing and 7 when all messages were cleared.
 * On deserialization the message list and every listener set are rebuilt empty. Conference and
 * file-transfer events are passed to their own listener sets.
 */
package smile.cti.client;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;

import smile.util.ResourceStore;
import smile.util.Utils;

/**
 * Equality uses only the session id, while ordering compares activity time, so two different
 * sessions can compare as 0 without being equal.
 */
public class SessionInfo implements Comparable, Serializable, Cloneable, ContactEventListener, FileTransferListener{
	final static long serialVersionUID = 4235834605436340253L;

	public final static int DIALOG_TYPE_PRIVATE 		= 0;
	public final static int DIALOG_TYPE_CHANNEL 		= 1;
	public final static int DIALOG_TYPE_PUBLIC 			= 2;
    public final static int DIALOG_TYPE_GROUP 			= 3;
    public final static int DIALOG_TYPE_BRANCH 			= 4;
    public final static int DIALOG_TYPE_BRANCH_GROUP 	= 5;
	
	/**
	 * isExternal treats any status below 0 as external.
	 */
	public final static int SESSION_STATUS_SYSTEM 		= -1;
	public final static int SESSION_STATUS_ADS 			= -2;
	public final static int SESSION_STATUS_EXT 			= -3;
	public final static int SESSION_STATUS_EXT_CHAT 	= -4;
	public final static int SESSION_STATUS_EXT_REQUEST 	= -5;
	public final static int SESSION_STATUS_EXT_CHANNEL 	= -6; 
	
	/**
	 * getNewMessagesCount, getMissedCallsCount and isNotificationEnabled treat any status at or
	 * above SESSION_STATUS_REMOVED (4) as inactive, so the order of these codes matters.
	 */
	public final static int SESSION_STATUS_CLIENT 		= 0;
	public final static int SESSION_STATUS_MASTER 		= 1;
	public final static int SESSION_STATUS_GROUP_CLIENT = 2;
	public final static int SESSION_STATUS_GROUP_MASTER = 3;
	public final static int SESSION_STATUS_REMOVED 		= 4;
	public final static int SESSION_STATUS_LEFT 		= 5;
	public final static int SESSION_STATUS_NOTAUTH 		= 6;
	public final static int SESSION_STATUS_DELETED 		= 10;

    public final static int MESSAGE_GROUP_MODE_1 = 1;
    public final static int MESSAGE_GROUP_MODE_2 = 2;

    public final static int EVENT_CONFERENCE_ADD 	= 1;
	public final static int EVENT_CONFERENCE_REMOVE = 2;
	public final static int EVENT_CONFERENCE_DROPPED = 3;

	/**
	 * The readers cast the values stored under NODISTURB, NOSOUND and AUTOPLAY to Boolean, so
	 * storing another type under these keys throws ClassCastException when they are read.
	 */
	public final static String PUSH 		= "push";
	public final static String NODISTURB 	= "nodisturb";
	public final static String NOSOUND 		= "nosound";
	public final static String NOPHOTO 		= "nophoto";
	public final static String AUTOPLAY 	= "autoplay";
	public final static String ALLOWGEO 	= "allowgeo";
	public final static String BLOCKED 		= "blocked";
	public final static String MESSAGE_TTL 	= "messageTTL";

    /**
     * total is a count set through setMessagesCount that may exceed what is loaded; read is set by
     * setRead and cleared by readSent.
     */
    private transient int total;
	private transient boolean read;
	private transient int newMessagesCount;
	private transient int missedCallsCount;
	
	private String sessionid;
	private String name;
	private String createdby;
	private String dialogid;
	private String description;
	private String subject;
	private int status;
	private int type;
	private File imageFile;
	private long lastUpdated;
	private int msgLifetime = -1;
	private String imageid;
	private long imgdate = -1;
	private long created;
	
	private List<String> admins = new Vector<>();

	/**
	 * The map is serialized with the session; getPostId and getPostLink cast the "postid" and
	 * "post" values to String.
	 */
	private Map properties = new HashMap();
	private List<ContactInfo> parties = new Vector<>();
	/**
	 * Kept in time order by insertMessage, but typing placeholders from messageTyped are appended
	 * at the end without sorting.
	 */
	private transient List<MessageInfo> messages = new Vector<>();
	private transient Set<SessionEventListener> listeners = new HashSet<>();
	private transient Set<FileTransferListener> filelisteners = new HashSet<>();
    private transient Set<ConferenceEventListener> conflisteners = new HashSet<>();
    private transient int conferenceState;
	/**
	 * Set by messageNotLoaded; once true, needMore reports false for the rest of this object's
	 * life.
	 */
	private transient boolean nomore;
    private String inputText = "";

    /**
     * Transient fields come back null after default deserialization, so the collections are
     * recreated here; without this the first add or notify would throw NullPointerException. The
     * counters, conferenceState and compareType come back as 0.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
		in.defaultReadObject();
		messages = new Vector<>();
		listeners = new HashSet<>();
		filelisteners = new HashSet<>();
		conflisteners = new HashSet<>();
	}

	public SessionInfo() {
		name = "";
	}

	/**
	 * Object.clone is shallow: the copy shares the parties, messages, property map and listener
	 * sets with the original, so changes made through either show in both.
	 */
	public SessionInfo clone() throws CloneNotSupportedException {
		return (SessionInfo)super.clone();
    }
	
	public synchronized void addSessionEventListener(SessionEventListener listener){
		listeners.add(listener);
	}

	public synchronized void removeSessionEventListener(SessionEventListener listener){
		listeners.remove(listener);
	}

    /**
     * Runs under the instance lock. The first listener that throws is logged and ends the loop, so
     * the listeners after it in the set's iteration order miss this event.
     */
    private synchronized void notifySessionListeners(int event_id) {
		Iterator<SessionEventListener> i = listeners.iterator();
		while (i.hasNext()) try{
			i.next().sessionEvent(event_id, this);
		}catch(Exception ex){
			ResourceStore.error(this + ": sessionEvent " + event_id, ex);
			break;
		}
	}

	private synchronized void notifyMessagesLoaded( List msgs ) {
		Iterator<SessionEventListener> i = listeners.iterator();
		while (i.hasNext()) try{
			i.next().messagesLoaded(msgs, this);
		}catch(Exception ex){
			ResourceStore.error(this + ": messagesLoaded " + msgs.size(), ex);
			break;
		}
	}

	private synchronized void notifyMessageReceived( MessageInfo msg ) {
		Iterator<SessionEventListener> i = listeners.iterator();
		while (i.hasNext()) try{
			i.next().messageReceived(msg, this);
		}catch(Exception ex){
			ResourceStore.error(this + ": messageReceived " + msg, ex);
			break;
		}
	}

	private synchronized void notifyMessageRemoved( MessageInfo msg ) {
		Iterator<SessionEventListener> i = listeners.iterator();
		while (i.hasNext()) try{
			i.next().messageRemoved(msg, this);
		}catch(Exception ex){
			ResourceStore.error(this + ": messageRemoved " + msg, ex);
			break;
		}
	}

	protected synchronized void notifyMessageUpdated( MessageInfo msg ) {
		Iterator<SessionEventListener> i = listeners.iterator();
		while (i.hasNext()) try{
			i.next().messageUpdated(msg, this);
		}catch(Exception ex){
			ResourceStore.error(this + ": messageUpdated " + msg, ex);
			break;
		}
	}

	public Set<SessionEventListener> getSessionEventListeners() {
		return listeners;
	}
	
	/**
	 * The given set is adopted as is and shared with the caller.
	 */
	protected void setSessionEventListeners(Set<SessionEventListener> listeners) {
		this.listeners = listeners;
	}
	
	public void addConferenceListener(ConferenceEventListener listener){
		conflisteners.add(listener);
	}
	
	public void removeConferenceListener(ConferenceEventListener listener){
		conflisteners.remove(listener);
	}
	
	public int getConferenceState(){
		return conferenceState;
	}
	
	protected void setConferenceState(int conferenceState) {
		this.conferenceState = conferenceState;
		notifySessionListeners(5);
	}
	
	/**
	 * Derives the state from the map. A missing state becomes 0. A nonzero state becomes 2 if
	 * "video" is true and 1 if it is false, for example {state:3, video:true} gives 2. With no
	 * video flag the value is kept, so {state:3} stays 3. The state is stored first (session event
	 * 5), then each party is refreshed, then conference listeners are told.
	 */
	protected void setConferenceState(Map conferenceMap){
		Boolean video = (Boolean)conferenceMap.get("video");
		List parties = (List)conferenceMap.get("parties");
		Integer state = (Integer)conferenceMap.get("state");
		if(state == null) state = 0;
		if(state != 0 && video != null) state = video? 2 : 1;
		setConferenceState(state);
		
		Iterator<ContactInfo> i = this.parties.iterator();
		while(i.hasNext()){
			ContactInfo contact = i.next();
			// A party counts as in the conference (1) only while its contact state is STATE_CONNECTED.
			contact.setConferenceState(contact.getState() == ContactInfo.STATE_CONNECTED ? 1 : 0);
		}
		
		// Listener exceptions are ignored so that every conference listener is called.
		Iterator<ConferenceEventListener> it = conflisteners.iterator();
		while(it.hasNext()){
			try{
				it.next().stateChanged(state);
			}catch(Exception ex){
			}
		}
	}
	
	/**
	 * Looks up the first party whose number equals "number". With a non-empty party list, a
	 * missing "number" throws NullPointerException. A "status" updates that party and goes to
	 * conference listeners. A "state" is passed to the listeners even if no party matched.
	 */
	protected void processConferenceUpdate(Map map){
		String number = (String)map.get("number");
		String status = (String)map.get("status");
		Integer state = (Integer)map.get("state");
		Iterator<ContactInfo> i = parties.iterator();
		while(i.hasNext()){
			ContactInfo contact = i.next();
			if(!number.equals(contact.getNumber())) continue;
			if(status != null){
				contact.setConferenceStatus(status);
				Iterator<ConferenceEventListener> it = conflisteners.iterator();
				while(it.hasNext()){
					try{
						it.next().partyStatusChanged(contact, status);
					}catch(Exception ex){
					}
				}
			}
			
			contact.setConferenceState(contact.getState() == ContactInfo.STATE_CONNECTED ? 1 : 0);
			break;
		}
		if(state != null){
			Iterator<ConferenceEventListener> it = conflisteners.iterator();
			while(it.hasNext()){
				try{
					it.next().stateChanged(state);
				}catch(Exception ex){
				}
			}
		}
	}

	/**
	 * Keeps the messages for which insertMessage returned an index. That includes an unread resend
	 * that replaced a stored copy with a different status. When notify is set and nothing was
	 * kept, for example an empty or fully duplicate batch, messageNotLoaded marks the history as
	 * exhausted and fires event 6.
	 */
	protected List<MessageInfo> addMessages( List<MessageInfo> msgs, boolean notify ){
		List<MessageInfo> original = new Vector<>();
		for( int i=0; i<msgs.size(); i++ ){
			MessageInfo msg = msgs.get(i);
			if( insertMessage( msg ) != -1 )
				original.add( msg );
		}
		if( notify ){
			if(!original.isEmpty())
				 notifyMessagesLoaded( original );
			else messageNotLoaded();
		}
		return original;
	}

	/**
	 * Listeners hear of the new message before any typing placeholder is removed. Only the entry
	 * just before the insert position is checked, so the placeholder must be that neighbour to be
	 * replaced.
	 */
	protected boolean addMessage(MessageInfo msg){
		int i = insertMessage( msg );
		if( i==-1 ) return false;

		notifyMessageReceived( msg );

		if( i>0 ){
			MessageInfo previously = messages.get(i-1);

			// a typing placeholder of the same sender is replaced by the real message
			if( previously.getType() == 14 && msg.getSenderId().equals(previously.getSenderId()) ){
				messages.remove( i-1 );
				notifyMessageRemoved( previously );
			}
		}

		return true;
	}

	/**
	 * Returns the index where the message went, or -1 if nothing was added. The scan runs from
	 * newest to oldest over the whole list to find an equal stored message. It also records p, the
	 * slot just after the first older message. For times [10,20,30] and a new 25: 30 is not older,
	 * 20 is, so p=2 and the list becomes [10,20,25,30]. If no message is older, p stays 0 and the
	 * message goes first. On equal times the new one goes before the stored one.
	 */
	private int insertMessage(MessageInfo msgInfo){
		if(msgInfo.getContent() == null && msgInfo.getType() == 1) return -1;
		
		int k = messages.size();
		int p = 0, i = 0;

		while(k > 0){
			MessageInfo prev = messages.get(k-1);
			// An incoming unread copy (status 1) replaces the stored one but keeps the stored
			// status. It returns that index only when the statuses differed. Status 8 deletes the
			// stored message. Any other status is merged through update, except into calls (type
			// 8).
			if(prev.equals(msgInfo)){
				if(msgInfo.getStatus() == 1){
					i = msgInfo.getStatus() != prev.getStatus() ? (k-1) : -1;
					msgInfo.setStatus(prev.getStatus());
					messages.set(k-1, msgInfo);
					notifyMessageUpdated(msgInfo);
					return i;
				}else if(msgInfo.getStatus() == 8){
					messages.remove(k-1);
					notifyMessageRemoved(prev);
				}else if(prev.getType() != 8 && prev.update(msgInfo)){
					notifyMessageUpdated(prev);
				}
				
				return -1;
			}
			
			// Only the first older message found, the one the new message will follow, loses its
			// menu.
			if(p == 0 && (msgInfo.getTime() > prev.getTime())){
				if(prev instanceof MenuInfo){
					((MenuInfo)prev).removeMenu();
					notifyMessageUpdated(prev);
				}
				
				p = k;
			}
			
			k--;
		}
		
		// A deletion (status 8) for a message that is not stored adds nothing.
		if(msgInfo.getStatus() == 8) return -1;
		
		messages.add(p, msgInfo);
		
		// lastUpdated only moves forward, so back-filled history does not lower it.
		if(msgInfo.getTime() > lastUpdated) setLastUpdated(msgInfo.getTime());
		
		// The lifetime is in seconds; 30 schedules removal after 30000 ms on the shared timer. The
		// task removes by equals and fires a removal event.
		if(msgInfo.getLifetime() > 0){
			Utils.getTimer().schedule(new TimerTask(){
				public void run(){
					messages.remove(msgInfo);
					notifyMessageRemoved(msgInfo);
				}
			}, msgInfo.getLifetime() * 1000L);
		}
		
		return p;
	}

	/**
	 * Missed calls count as new only in sessions where calls can be made.
	 */
	public int getNewMessagesCount(){
		return getNewMessagesCount(canMakeCall());
	}

	/**
	 * Counts unread messages (status 1) and, when countAll is set, missed calls (status 12). It
	 * checks the stored status field and recounts the list each time instead of using
	 * newMessagesCount.
	 */
	public int getNewMessagesCount(boolean countAll){
		if(status >= SESSION_STATUS_REMOVED) return 0;

		int newMsgs = 0;

		for(int k = messages.size() - 1; k >= 0; k--){
			MessageInfo msgInfo = messages.get(k);
			int status = msgInfo.getStatus();
			if(status == 1 || countAll && status == 12) newMsgs++;
		}
		return newMsgs;
	}

	public int getMissedCallsCount() {
		if(status >= SESSION_STATUS_REMOVED) return 0;
		int count = 0;
		for(int k = messages.size() - 1; k >= 0; k--){
			MessageInfo msgInfo = messages.get(k);
			int status = msgInfo.getStatus();
			if(status == 12) count++;
		}
		return count;

	}

	/**
	 * The larger of the loaded size and the reported total wins: 30 loaded of a reported 120 gives
	 * 120.
	 */
	public int getMessagesCount(){
		return Math.max(messages.size(), total);
	}

	protected void setMessagesCount(int c){
		total = c;
	}

	protected void setNewMessagesCount(int count){
		newMessagesCount = count;
	}

	protected void setMissesCallsCount(int count){
		missedCallsCount = count;
	}

	/**
	 * Duplicates are detected with ContactInfo.equals. Re-adding the only party of a removed
	 * session puts the session back to client status (event 5). A new party gets this session as
	 * its contact listener and fires event 1.
	 */
	protected void addParty(ContactInfo contact) {
		for (int i = 0; i < parties.size(); i++) {
			ContactInfo crec = parties.get(i);
			if (contact.equals(crec)) {
				if (parties.size() == 1 && status == SESSION_STATUS_REMOVED) 
					setStatus(SESSION_STATUS_CLIENT);
				return;
			}
		}

		parties.add(contact);
		contact.addListener(this);
		
		notifySessionListeners(1);
	}

	/**
	 * Matches on user id, and contactId must not be null. The last party is never taken out.
	 * Instead the session becomes SESSION_STATUS_REMOVED, fires event 5 and the method returns
	 * null, so a null result does not mean the contact was missing.
	 */
	protected ContactInfo removeParty(String contactId) {
		for (int i = 0; i < parties.size(); i++) {
			if (contactId.equals(parties.get(i).getUserID())) {
				if (parties.size() > 1){
					ContactInfo contact = parties.remove(i);
					contact.removeListener(this);
					notifySessionListeners(1);
					return contact;
				}else{
					status = SESSION_STATUS_REMOVED;
					notifySessionListeners(5);
					break;
				}
			}
		}
		return null;
	}

	public ContactInfo getParty(String contactId){
		for (int i = 0; i < parties.size(); i++) {
			ContactInfo rec = parties.get(i);
			if (contactId.equals(rec.getUserID())) {
				return rec;
			}
		}
		return null;
	}


    protected void setMessageLifetime(int msgLifetime) {
        this.msgLifetime = msgLifetime;
    }

    public int getMessageLifetime() {
        return msgLifetime;
    }

    public String getName() {
		return name;
	}

	public String getCreatedBy() {
		return createdby;
	}


	public String getDescription() {
		return description;
	}


	public String getSubject() {
		return subject;
	}

	public long getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * Returns the live list; callers that change it skip the listener registration done by
	 * addParty and setParties.
	 */
	public List<ContactInfo> getParties() {
		return parties;
	}

	public List<MessageInfo> getMessages() {
		return messages;
	}

	protected void setMessages(List<MessageInfo> messages) {
		this.messages = messages;
	}

	public MessageInfo getFirstMessage() {
		if (messages.size() == 0)
			return null;
		return messages.get(0);
	}

	public MessageInfo getLastMessage() {
		if (messages.size() == 0)
			return null;
		return messages.get(messages.size() - 1);
	}

	/**
	 * Returns the newest message that is not a call (type 8).
	 */
	public MessageInfo getLastChatMessage() {
		int k= messages.size();
		for(int i = k - 1; i >= 0; i--) {
			MessageInfo msg = messages.get(i);
			if(msg.getType() != 8) return msg;
		}
		return null;
	}

	/**
	 * Skips messages with code bit 0x100, the value removeCallHistory writes as 256, so cleared
	 * call history is never returned.
	 */
	public MessageInfo getLastMessage(int type) {
		for(int k = messages.size() - 1; k >= 0; k--) {
			MessageInfo m = messages.get(k);
			if(m.getType() == type) {
				if((m.getCode() & 0x100) == 0) return m;
			}
		}
		return null;
	}

	public MessageInfo getLastEmail(){
		int k= messages.size();
		for(int i= k-1; i>=0; i--)
		{
			MessageInfo msg= messages.get(i);
			if(msg.getType()== 5)
				return msg;
		}
		return null;
	}

	public MessageInfo getLastCall() {
		int k = messages.size();
		for (int i = k - 1; i >= 0; i--) {
			MessageInfo msg = messages.get(i);
			if(msg.getType() == 8 && (msg.getCode() & 0x100) == 0){
				return msg;
			}
		}
		return null;
	}

	/**
	 * Matches by suffix: a stored number "+4912345" matches msisdn "12345". Calls with no party
	 * number are skipped.
	 */
	public MessageInfo getLastCall(String msisdn){
		int k = messages.size();
		for (int i = k - 1; i >= 0; i--) {
			MessageInfo msg = messages.get(i);
			if(msg.getType() == 8 && ((msg.getCode() & 0x100) == 0)) {
				String num = msg.getCallPartyNumber();
				if (num == null) continue;
				if (num.endsWith(msisdn))
					return msg;
			}
		}
		return null;
	}

	/**
	 * Calls stay in the list. Their code is overwritten with 256, which drops any other code bits
	 * and hides them from getLastCall and getLastMessage(type). The ids are returned newest first.
	 */
	protected List removeCallHistory(){
		List call_ids = new ArrayList();
		for(int i= messages.size()-1; i>=0; i--)
		{
			MessageInfo msg = messages.get(i);
			if(msg.getType() == 8){
				msg.setCode(256);
				call_ids.add(msg.getId());
			}
		}
		return call_ids;
	}

	public String getSessionId() {
		return sessionid;
	}


	/**
	 * For a one-party client session the result comes from the party's status: -1 gives
	 * SESSION_STATUS_EXT, 3 gives SESSION_STATUS_LEFT, any other value below 3 (such as 0) gives
	 * SESSION_STATUS_NOTAUTH, and values above 3 return the stored status. The capability checks
	 * in this class read the stored field, not this derived value.
	 */
	public int getStatus() {
		if(status == SESSION_STATUS_CLIENT && parties.size() == 1) {
			int partyStatus = getParties().get(0).getStatus();
			if(partyStatus == -1)
				return SESSION_STATUS_EXT;
			if(partyStatus == 3)
				return SESSION_STATUS_LEFT;
			if(partyStatus < 3)
				return SESSION_STATUS_NOTAUTH;
		}
		return status;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}
	
	public void setProperty(String key, Object value){
		properties.put(key, value);
	}

	public Map getProperties() {
		return properties;
	}

	public void setProperties(Map properties) {
		this.properties = properties;
	}

	protected void setCreatedBy(String createdby) {
		this.createdby = createdby;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}



	/**
	 * Each signal for a sender with a placeholder (type 14) cancels its expiry timer. If
	 * showPlaceholder is false the placeholder is removed. Otherwise one dot is added until the
	 * text passes five characters, ".." → "..." → … → "......", and then it goes back to "..". The
	 * 7-second removal is then scheduled again. Only the sender's first placeholder is handled.
	 */
	protected void messageTyped(String senderId, boolean showPlaceholder) {
		for (int i = 0; i < messages.size(); i++) {
			MessageInfo msg = messages.get(i);
			if (msg.getType() == 14){
				if (msg.getSenderId().equals(senderId)){
					TimerTask expiredTask = msg.getExpiredTask();
					if (expiredTask != null){ expiredTask.cancel(); }
					if (!showPlaceholder){
						messages.remove(i);
						notifyMessageRemoved(msg);
					}else{
						String content = msg.getContent();
						content = content.length()<=5? content + "." : "..";
						msg.setContent(content, 14);
						final String messageId = msg.getId();
						final TimerTask task = new TimerTask() {
							public void run() {
								removeMessage(messageId);
							}
						};
						msg.setExpiredTask(task);
						Utils.getTimer().schedule(task, 7000);
					}
					return;
				}
			}
		}

		// The new placeholder is appended directly, skipping insertMessage's ordering and
		// lastUpdated update. If no further signal arrives, it is removed 7000 ms later through
		// removeMessage.
		if(showPlaceholder){
			final String callId = Utils.createCallId();

			MessageInfo msg = new MessageInfo();
			msg.setId(callId);
			msg.setTime(System.currentTimeMillis());
			msg.setSenderId(senderId);
			msg.setContent("..", 14);
			messages.add(msg);
			notifyMessageReceived(msg);

			final TimerTask task = new TimerTask() {
				public void run() {
					removeMessage(callId);
				}
			};
			msg.setExpiredTask(task);
			Utils.getTimer().schedule(task, 7000);
		}
    }

	/**
	 * "time" is required. When "messageids" is given, that list is used up: each matching id is
	 * removed from the caller's list, even if that message's status then stays as it was, and the
	 * loop stops once the list is empty. Status changes are 0 or 3 → 4, 1 → 2 and 12 → 5. Only
	 * messages that changed are notified and returned.
	 */
	protected List messageRead(Map map){
		long time = ((Number)map.get("time")).longValue();
        List messageids = (List)map.get("messageids");
		List<MessageInfo> readMessages = new Vector<>();
		for (int i = 0; i < messages.size(); i++) {
			MessageInfo msg = messages.get(i);
			int status = msg.getStatus();
            if (messageids != null) {
                if(!messageids.remove(msg.getId())) continue;
            }

			if(status == 0 || status == 3){
				msg.setStatus(4);
				msg.setDeliveryTime(time);
			}else if(msg.getStatus() == 1){
				msg.setStatus(2);
				msg.setDeliveryTime(time);
			} else if(msg.getStatus() == 12){
				msg.setStatus(5);
			} else continue;

			notifyMessageUpdated(msg);
			readMessages.add(msg);

            if (messageids != null && messageids.isEmpty()) {
                break;
            }
		}
		return readMessages;
	}

    /**
     * "messageid" may be a single id or a list of ids; "time" is required.
     */
    protected Object messageDelivered(Map map) {
		Number time = (Number) map.get("time");
		Object messageid = map.get("messageid");
		if (messageid instanceof List)
			return messageDelivered((List)messageid, time.longValue());
		else
			return messageDelivered((String)messageid, time.longValue());
	}

	/**
	 * Only undelivered messages (status 0) become delivered (3). A found message is returned even
	 * when it was already past that step, and null means no id matched.
	 */
	private MessageInfo messageDelivered(String messageid, long time){
		MessageInfo msg;
		for( int i=0; i<messages.size(); i++ ){
			msg = messages.get(i);
			if( messageid.equals(msg.getId())) {
				if (msg.getStatus() == 0){
					msg.setStatus(3);
					msg.setDeliveryTime(time);
					notifyMessageUpdated(msg);
				}
				return msg;
			}
		}
		return null;
	}

	/**
	 * Unlike the single-id form, only messages that actually changed from 0 to 3 are returned.
	 */
	private List messageDelivered(List messageids, long time) {
		List result = new Vector();
		MessageInfo msg;
		for( int i=0; i<messages.size(); i++ ){
			msg = messages.get(i);
			if (messageids.contains(msg.getId()) && msg.getStatus() == 0){
				msg.setStatus(3);
				msg.setDeliveryTime(time);
				notifyMessageUpdated(msg);
				result.add(msg);
			}
		}
		return result;
	}

	protected MessageInfo messageUpdated(Map map, String id) {
		MessageInfo msg;
		for( int i=0; i<messages.size(); i++ ){
			msg = messages.get(i);
			if( id.equals(msg.getId())){
				updateMessage(msg, map);
				return msg;
			}
		}
		return null;
	}

	protected List messageUpdated(Map map, List ids) {
		List<MessageInfo> result = new Vector<>();
		MessageInfo msg;
		for( int i=0; i<messages.size(); i++ ){
			msg = messages.get(i);
			if( ids.contains(msg.getId())){
				updateMessage(msg, map);
				result.add(msg);
			}
		}
		return result;
	}


	/**
	 * Unread messages (status 1) become read (2), except type 19 and, outside channels, emails
	 * (type 5); missed calls (12) become 5. Listeners are not notified here; the caller gets the
	 * changed list. The read flag is raised only if something changed and stays up until readSent.
	 */
	protected List setRead(long time) {
		List result = new Vector();
		for (int i = 0; i < messages.size(); i++) {
			MessageInfo msg = messages.get(i);
			if (msg.getStatus() == 1 && (msg.getType() != 5 || isChannel()) &&
					msg.getType() != 19){
				msg.setStatus(2);
				msg.setDeliveryTime(time);
				result.add(msg);
			} else if(msg.getStatus() == 12){
				msg.setStatus(5);
				result.add(msg);
			}
		}
		if(result.size() > 0)
			read = true;

		newMessagesCount = 0;
		missedCallsCount = 0;
		return result;
	}
	
	protected void readSent() {
		read = false;
	}
	
	protected boolean hasRead(){
		return read;
	}

	/**
	 * Sends no listener events; only the returned list carries the change.
	 */
	protected List<MessageInfo> clearMissedCalls() {
		List<MessageInfo> result = new ArrayList<>();
		for (int i = 0; i < messages.size(); i++) {
            MessageInfo msg = messages.get(i);
            if(msg.getStatus() == 12){
                msg.setStatus(5);
                result.add(msg);
            }
		}
		missedCallsCount = 0;
		return result;
	}



	/**
	 * A code of 128 is added to the existing code so other bits survive: an existing 0x100 becomes
	 * 0x180. Any other code replaces the old one. New content defaults to type 1, and is appended
	 * when the map has an "append" key with any value. Changed content on a non-call sets code bit
	 * 0x200. "mentions" is applied after "dest", so it wins when both are present. Listeners are
	 * always notified.
	 */
	private void updateMessage(MessageInfo msg, Map map) {
		Integer code = (Integer)map.get("code");
		if(code != null){
			if(code == 128){
				code |= msg.getCode();
			}
			msg.setCode(code);
		}

		Integer status = (Integer)map.get("status");
		if(status != null) msg.setStatus(status);

		List recepients = (List)map.get("dest");
		if(recepients != null) msg.setRecepients(recepients);

		String textContent = (String)map.get("content");
		if(textContent != null){
			Integer type = (Integer)map.get("type");
			if (type == null) type = 1;
			if(map.get("append") != null) textContent = msg.getContent() + textContent;
			msg.setContent(textContent, type);
			if(msg.getType() != 8)
				msg.setCode(msg.getCode() | 0x200);
		}

		recepients = (List)map.get("mentions");
		if(recepients != null) msg.setRecepients(recepients);

		notifyMessageUpdated(msg);
	}

    /**
     * Removes only the first match. For a FileInfo it also deletes the local file, so the file
     * goes with the message.
     */
    protected MessageInfo removeMessage(String id) {
        MessageInfo msg;
		for( int i=0; i<messages.size(); i++ ){
            if( id.equals( messages.get(i).getId() ) ) {
                msg = messages.remove(i);
                if(msg instanceof FileInfo){
                	File file = ((FileInfo)msg).getFile();
                	if(file != null) file.delete();
                }
                notifyMessageRemoved( msg );
                return msg;
            }
        }
		return null;
	}

	/**
	 * An empty list returns early without firing event 7. Otherwise local files of file messages
	 * are deleted before the list is cleared.
	 */
	protected void removeAllMessages(){
		if(messages.isEmpty()) return;

		for(int i= 0; i<messages.size(); i++){
			MessageInfo msg = messages.get(i);
			if(msg instanceof FileInfo){
				File file = ((FileInfo)msg).getFile();
				if(file != null) file.delete();
			}
		}

		messages.clear();
		notifySessionListeners(7);
	}

	/**
	 * Returned newest first.
	 */
	protected List getCalls(){
		List calls = new ArrayList();
		for (int i = messages.size() - 1; i >= 0; i--) {
			MessageInfo msg = messages.get(i);
			if(msg.getType() == 8){
				calls.add(msg);
			}
		}
		return calls;
	}

	/**
	 * Iterates backwards so removals do not shift unvisited entries. No listener is notified.
	 */
	protected void removeCalls(){
		for (int i = messages.size() - 1; i >= 0; i--) {
			MessageInfo msg = messages.get(i);
			if(msg.getType() == 8){
				messages.remove(i);
			}
		}
	}

	protected boolean containsMessage(MessageInfo msg){
		return messages.contains(msg);
	}

    /**
     * Searches from the newest end, where recent ids are most likely.
     */
    public MessageInfo getMessage(String messageid){
        for (int i = messages.size(); i > 0; i--) {
            MessageInfo msg = messages.get(i-1);
            if (messageid.equals(msg.getId())) return msg;
        }
        return null;
    }

	public void setName(String name) {
		this.name = name;
		notifySessionListeners(4);
	}


	/**
	 * This session is unregistered from every old contact and registered on every new one. The
	 * given list is adopted without copying.
	 */
	public void setParties(List<ContactInfo> parties) {
		int i=0;
		for(;i<this.parties.size();i++)
			this.parties.get(i).removeListener(this);
		this.parties = parties;
		for(i=0;i<this.parties.size();i++)
			this.parties.get(i).addListener(this);

		notifySessionListeners(1);
	}

	protected void setLastUpdated(long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}


	public void setSessionId(String sessionId) {
		sessionid = sessionId;
	}

	protected void setDialogId(String dialogid) {
		this.dialogid = dialogid;
	}

	public String getDialogId() {
		return dialogid;
	}

	public void setStatus(int status) {
		this.status = status;
		notifySessionListeners(5);
	}

	/**
	 * An empty name falls back to the party list's text without its brackets, for example "[Ann,
	 * Bob]" → "Ann, Bob". In a group a name "Team (3)" becomes "Ann (3)" when the first party is
	 * Ann. In a one-party session whose contact status is 0, the name prefix up to '#' or ':' is
	 * kept: "sip:bob" with party "Bob" gives "sip:Bob".
	 */
	public String toString() {
		if (name == null || name.length() == 0) {
			String name = parties.toString();
			return name.substring(1, name.length() - 1);
		}
		if (type == DIALOG_TYPE_GROUP && !parties.isEmpty()) {
			int z = this.name.lastIndexOf("(");
			if (z != -1 && !parties.isEmpty()) {
				String first = parties.get(0).getName();
				if (first != null && first.length() > 0)
					return first + " " + this.name.substring(z);
			}
		} else if(!isGroup() && parties.size() == 1){
			ContactInfo contact = parties.get(0);
			if(contact.getStatus() == 0){
				String partyName = contact.getName();
				if(partyName != null && !partyName.isEmpty()){
					int h = this.name.indexOf('#');
					if(h == -1) h = this.name.indexOf(':');
					return h == -1 ? partyName : this.name.substring(0, h + 1) + partyName;
				}
			}
		}

		return this.name;
	}

	/**
	 * Selects which messages compareTo uses for the activity time; set it before sorting a
	 * collection of sessions.
	 */
	private transient int compareType;
	protected void setCompareType(int type){
		compareType = type;
	}

	/**
	 * Newer activity sorts first. The time compared is that of the last message fitting
	 * compareType: 0 means any message, 1 means non-call messages, and other values mean calls
	 * (type 8) only. It falls back to lastUpdated. Equal times give 0.
	 */
	public int compareTo(Object obj) {
		if (obj instanceof SessionInfo) {
			SessionInfo rec2 = (SessionInfo)obj;
			long t, t2;
			int i=messages.size();
			t = lastUpdated;
			while (--i>=0){
				MessageInfo m = messages.get(i);
				if(compareType == 0 || new Boolean(compareType==1).equals(m.getType() != 8)){
					t = m.getTime();
					break;
				}
			}
			i=rec2.messages.size();
			t2 = rec2.lastUpdated;
			while(--i>=0){
				MessageInfo m = rec2.messages.get(i);
				if(compareType == 0 || new Boolean(compareType==1).equals(m.getType() != 8)){
					t2 = m.getTime();
					break;
				}
			}
			// The arguments are reversed so that the later time sorts first.
			return Long.compare(t2, t);
		} else {
			// Objects that are not sessions are ordered by display text, ignoring case.
			return toString().compareToIgnoreCase(obj.toString());
		}
	}

	/**
	 * A session without an id is equal to nothing, not even itself.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof SessionInfo))
			return false;

		if (sessionid == null)
			return false;

		if (sessionid.equals (((SessionInfo)obj).getSessionId()) )
			return true;
		else
			return false;
	}

	/**
	 * Compares the two groups as sets in both directions, so duplicates are ignored: [A, A] equals
	 * [A].
	 */
	public boolean equalsContacts(Collection<ContactInfo> parties2) {
		Iterator<ContactInfo> i = parties2.iterator();
		while(i.hasNext()) {
			if(!parties.contains(i.next())){
				return false;
			}
		}
		for(int k = 0; k < parties.size(); k++) {
			if(!parties2.contains(parties.get(k))){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Every party must match, so an empty party list gives true.
	 */
	public boolean matches(List<String> numbers){
		for(int i= 0; i<parties.size(); i++){
			ContactInfo contact = parties.get(i);
			if(!contact.matches(numbers)) return false;
		}
		return true;
	}

	/**
	 * Returns the state shared by all parties, -1 if any differ, and 0 when there are no parties.
	 */
	public int getPartyState() {
		if(parties.isEmpty()) return 0;

		int state = parties.get(0).getState();
		for(int i= 1; i<parties.size(); i++) {
			ContactInfo contact = parties.get(i);
			if(contact.getState() != state) {
				state = -1;
				break;
			}
		}
		return state;
	}

	/**
	 * Returns -1 for no parties, 4 for several parties, and otherwise the single party's status.
	 */
	public int getPartyStatus(){
		if(parties.isEmpty()) return -1;
		if(parties.size() > 1) return 4;
		ContactInfo contact = parties.get(0);
		return contact.getStatus();
	}

	public String getPartyName(){
		if(parties.isEmpty()) return "";
		ContactInfo contact = parties.get(0);
		return contact.getName();
	}

	public boolean hasName(){
		if(name != null && name.length() > 0) return true;
		String partyName = getPartyName();
		return partyName != null && partyName.length() > 0;
	}

	public boolean isExternal() {
		return status < 0 || type == DIALOG_TYPE_CHANNEL || parties.size() == 1 && parties.get(0).getState() == ContactInfo.STATE_UNDEFINED;
	}

	public boolean isInternal() {
		return status >= SESSION_STATUS_CLIENT && status < SESSION_STATUS_REMOVED && type == DIALOG_TYPE_PRIVATE;
	}
	
	protected void messageNotLoaded(){
		nomore = true;
		notifySessionListeners(6);
	}
	
	/**
	 * Asks for more history while fewer than two messages are loaded and no empty load has been
	 * reported.
	 */
	protected boolean needMore(){
		return messages.size() < 2 && !nomore;
	}

	// ContactEventListener methods

	public void statusChanged(ContactInfo contact) {
		// Contact events are passed to session listeners as ids 5, 2, 3 and 4 below.
		notifySessionListeners(5);
	}

	public void stateChanged(ContactInfo contact) {
		notifySessionListeners(2);
	}

	public void imageLoaded(ContactInfo contact) {
		notifySessionListeners(3);
	}

	public void dataChanged(ContactInfo contact) {
		notifySessionListeners(4);		
	}
	
	/**
	 * Off for removed or later statuses or when do-not-disturb is true; a missing property counts
	 * as not set.
	 */
	public boolean isNotificationEnabled(){
		Boolean nodt = (Boolean)getProperty(NODISTURB);
		return status < SESSION_STATUS_REMOVED && (nodt == null || nodt == false);
	}
	
	public boolean isNotificationSoundEnabled(){
		Boolean nosound = (Boolean)getProperty(NOSOUND);
		return nosound == null || nosound == false;
	}
	
	/**
	 * A group member that is not a master may start video only while the conference state is 2,
	 * the video state from setConferenceState. At least one party must accept video.
	 */
	public boolean canMakeVideoCall(){
		if(isChannel() || isPublic() || status == SESSION_STATUS_EXT_CHANNEL) return false;
		if(isGroup() && status != SESSION_STATUS_GROUP_MASTER && status != SESSION_STATUS_MASTER && conferenceState != 2) return false;
		Iterator<ContactInfo> i = parties.iterator();
		while(i.hasNext()){
			ContactInfo contact = i.next();
			if(contact.canReceiveVideoCalls()) return true;
		}
		return false;
	}
	
	public boolean canMakeCall(){
		if(isChannel() || isPublic() || status == SESSION_STATUS_EXT_CHANNEL) return false;
		// A group member that is not a master may call only while a conference state is set (not
		// 0).
		if(isGroup() && status != SESSION_STATUS_GROUP_MASTER && status != SESSION_STATUS_MASTER && conferenceState == 0) return false;
		Iterator<ContactInfo> i = parties.iterator();
		while(i.hasNext()){
			ContactInfo contact = i.next();
			if(contact.canMakeCalls()) return true;
		}
		return false;
	}
	
	/**
	 * The checks run in order. Public and group dialogs with statuses 1–3 are allowed first.
	 * Channels, removed, external, external-channel, system sessions and sessions without parties
	 * are refused. An external request is allowed only if its first message is type 1 or 15. Any
	 * other non-client status is allowed, and a client session depends on the party.
	 */
	public boolean canChat(){
		if(type >= SessionInfo.DIALOG_TYPE_PUBLIC && status > SESSION_STATUS_CLIENT && status < SessionInfo.SESSION_STATUS_REMOVED) return true;
		if(type == DIALOG_TYPE_CHANNEL) return false;
		if(status == SESSION_STATUS_REMOVED || status == SESSION_STATUS_EXT || status == SESSION_STATUS_EXT_CHANNEL || parties.isEmpty()) return false;
		if(status == SESSION_STATUS_SYSTEM) return false;
		if(status == SESSION_STATUS_EXT_REQUEST) {
			if(messages.isEmpty()) return false;
			int type = messages.get(0).getType();
			return type == 1 || type == 15;
		}
		return status != SESSION_STATUS_CLIENT || parties.get(0).canReceiveMessages();
	}

	public boolean canMail() {
		if ((status == SESSION_STATUS_EXT || status == SESSION_STATUS_EXT_CHAT) && !parties.isEmpty())
			return parties.get(0).hasEmail();
		return false;
	}

	/**
	 * The empty check comes first, so parties.get(0) is safe below.
	 */
	public boolean canSMS() {
		if (parties.isEmpty()) return false;
		if (status == SESSION_STATUS_EXT || status == SESSION_STATUS_EXT_CHAT || parties.get(0).isPhone() || type == DIALOG_TYPE_GROUP) {
			return true;
		}
		return false;
	}

	public boolean canUpdateMessage(){
		return status != SESSION_STATUS_EXT && type != DIALOG_TYPE_GROUP;
	}

	/**
	 * External sessions qualify only after at least one non-call message.
	 */
	public boolean canGroup(){
		return status == SESSION_STATUS_CLIENT || status == SESSION_STATUS_MASTER || status == SESSION_STATUS_GROUP_MASTER 	||
				(status == SESSION_STATUS_EXT || status == SESSION_STATUS_EXT_CHAT) && getLastChatMessage() != null;
	}

	public boolean hasInfo() {
        return !isSlot() && !isFeature();
    }

	protected File getImageFile(){
		return imageFile;
	}
	
	public boolean hasAvatar(){
		return imageFile != null;
	}

	/**
	 * The timestamp is the file's modification time, or -1 with no file. For a one-party session
	 * with a negative status, the image is also given to the contact. Event 3 fires.
	 */
	protected void setImageFile(File imageFile) {
		this.imageFile = imageFile;
		imgdate = imageFile !=null ? imageFile.lastModified() : -1;
		if(parties.size() == 1 && status < SESSION_STATUS_CLIENT)
			parties.get(0).setImageFile(imageFile);
		notifySessionListeners(3);
	}

	public void addFileTransferListener(FileTransferListener listener){
		if(filelisteners.contains(listener)) return;
		filelisteners.add(listener);
	}

	public void removeFileTransferListener(FileTransferListener listener){
		filelisteners.remove(listener);
	}

	public List<String> getAdmins() {
		return admins;
	}

	public void setAdmins(List<String> admins) {
		this.admins = admins;
	}

	public long getCreated() {
		return created;
	}

	public void setCreated(long created) {
		this.created = created;
	}

	/**
	 * Statuses 1–3 always count as groups. Removed or later statuses still count when more than
	 * one party remains.
	 */
	public boolean isGroup(){
		return status > 0 && (status < SESSION_STATUS_REMOVED || parties.size() > 1);
	}

	/**
	 * Only the newest message is checked, for unread (1) or missed call (12).
	 */
	public boolean hasNewMessage() {
		if(messages.isEmpty())  return false;
		int status = getLastMessage().getStatus();
		return status == 1 || status == 12;
	}

	protected boolean isEmpty() {
		return messages.isEmpty();
	}

	protected void setImageTimestamp(long imgdate) {
		this.imgdate = imgdate;
	}

	protected long getImageTimestamp() {
		return imgdate;
	}

	protected void setImageId(String imageid) {
		this.imageid = imageid;
	}

	protected String getImageId() {
		return imageid;
	}

	protected void setDialogType(int type) {
		this.type = type;
	}

	public int getDialogType() {
		return type;
	}

	public boolean isChannel() {
		return type == DIALOG_TYPE_CHANNEL;
	}

	public boolean isPublic() {
		return type >= DIALOG_TYPE_PUBLIC;
	}

	public boolean isSlot() {
		return parties.size() == 1 && parties.get(0).isSlot();
	}

	public boolean isFeature() {
		return parties.size() == 1 && parties.get(0).isFeature();
	}
	
	public boolean isAutoPlayback(){
		Boolean autoplay = (Boolean)getProperty(AUTOPLAY);
		// With no property set, auto playback is on only for system sessions.
		return autoplay == null ? status == SESSION_STATUS_SYSTEM : autoplay;
	}
	
	/**
	 * The property wins; otherwise the value is parsed from the first message.
	 */
	public String getPostId(){
		String postid = (String)properties.get("postid");
		if(postid != null) return postid;
		return getCommentParameter("postid");
	}
	
	public String getPostLink(){
		String post = (String)properties.get("post");
		if(post != null) return post;
		return getCommentParameter("post");
	}
	
	// reads a string value of the given key from the JSON content of the first message
	private String getCommentParameter(String param){
		if(messages.isEmpty()) return null;
		MessageInfo msg = messages.get(0);
		// Only type-15 first messages are parsed, and their content is assumed to be present.
		if(msg.getType() != 15) return null;
        String caption = msg.getContent();
        int k = caption.indexOf("\"" + param + "\":\"");
        if(k == -1) return null;
        // The added 4 covers the key's two quotes, the colon and the value's opening quote: for
        // "post" the match "post":" is 8 characters long and the value starts at k+8, ending at
        // the next quote.
        int p = caption.indexOf('"', k + param.length() + 4);
        return caption.substring(k + param.length() + 4, p);
	}

	/**
	 * No exceptions are caught here: a throwing listener stops the loop and the exception reaches
	 * the caller.
	 */
	public void transferStarted(FileInfo fileInfo){
		for(FileTransferListener filelistener: filelisteners){
			filelistener.transferStarted(fileInfo);
		}
	}

	public void transferProgress(FileInfo fileInfo){
		for(FileTransferListener filelistener: filelisteners){
			filelistener.transferProgress(fileInfo);
		}
	}

	public void transferEnded(FileInfo fileInfo){
		for(FileTransferListener filelistener: filelisteners){
			filelistener.transferEnded(fileInfo);
		}
	}
	
	/**
	 * The newest message of type 8 or 20, or null, is passed along when the party's numbers are
	 * listed. In group dialogs whose first party is a user, the first non-user party is used
	 * instead.
	 */
	public List<String> getPartyNumbers(){
		if(parties.isEmpty()) return new ArrayList<String>();
		
		ContactInfo party = parties.get(0);
		MessageInfo lastCall = null;
		for(int i= messages.size() - 1; i>= 0; i--){
			MessageInfo msgInfo = messages.get(i);
			int type = msgInfo.getType();
			if(type == 8 || type == 20){
				lastCall = msgInfo;
				break;
			}
		}
		if(party.isUser() && parties.size() > 1 && type == SessionInfo.DIALOG_TYPE_GROUP){
			for(int i= 1; i<parties.size(); i++){
				if(!parties.get(i).isUser()){
					party = parties.get(i);
					break;
				}
			}
		}
		return party.getPhoneNumbersList(lastCall);
	}
	
	/**
	 * Never returns null, because a null value is replaced with an empty string first.
	 */
	public String getInputText(){
		if(inputText == null) inputText = "";
		return inputText;
	}
	
	public void setInputText(String input){
	}
}
