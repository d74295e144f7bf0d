/*
 * Builds a display-ready snapshot of one chat or call session for a list row. The constructor
 * copies fixed facts from the SessionInfo (id, status, party count, do-not-disturb flag,
 * one-to-one contact id, channel) and picks which message counts as the last one for the given
 * SessionType. It then runs four setters that work out the preview text, time, color, call arrow,
 * state icon, read flag and favorite icon. Those setters read lastMessageInfo and sessionInfo, so
 * both must be assigned before they run. Icon and color fields hold Android resource ids, and -1
 * means no icon.
 */
package smile.android.api.util.diffutils;

import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;

import androidx.core.util.Pair;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Keeps both the source SessionInfo and the derived row fields; the public setters can be called
 * again to recompute the derived fields from the same SessionInfo and the same chosen last
 * message.
 */
public class SessionInfoObject
        extends BaseInfoObject {

    /**
     * Kept so that later calls to the public setters can read the session again.
     */
    private final SessionInfo sessionInfo;

    private final String sessionId;
    private String contactId;
    private String channel;
    private final int status;
    private final int partyState;
    private final int partySize;
    private final boolean isNoDisturb;

    /**
     * The message used for every preview field, chosen in the constructor by SessionType; null
     * when the session has no such message.
     */
    private MessageInfo lastMessageInfo;

    /**
     * Stays -1 when no last message was chosen.
     */
    private long lastMessageTimeL = -1;
    private int position;
    /**
     * Overwritten by setLastMessage with the session's current count, so a value from
     * setNewMessagesCount lasts only until the next refresh.
     */
    private int newMessagesCount = -1;
    private String imageFile;
    private boolean isGroupState;
    private boolean isMessageReaded;
    /**
     * Typed as Object because it may hold a String, a SpannableString with an underline, or the
     * Spanned result of Html.fromHtml.
     */
    private Object lastMessage = "";
    private String callDuration;
    private String lastMessageTime;
    /**
     * These resource-id fields start at -1, meaning no icon, until the setters assign them.
     */
    private int ivCallResult = -1;
    private int ivSessionState = -1;
    private int ivFavoriteStatus = -1;
    private int lastMessageStatus = -1;
    private int lastMessageColor;

    /**
     *
     * @param sessionInfo - session info
     * @param type session type
     * {@link SessionType}
     */

    public SessionInfoObject(SessionInfo sessionInfo, SessionType type) {
        // The base class receives the session's string form; everything below reads the
        // SessionInfo directly.
        super(sessionInfo.toString());
        this.sessionInfo = sessionInfo;
        this.sessionId = sessionInfo.getSessionId();
        // Start from the general last message and let the type-specific one replace it only when
        // it is non-null; SESSION_OTHER, or a missing chat or call message, keeps the general one.
        this.lastMessageInfo = sessionInfo.getLastMessage();
        if (type == SessionType.SESSION_CHAT) {
            if (sessionInfo.getLastChatMessage() != null) {
                this.lastMessageInfo = sessionInfo.getLastChatMessage();
            }
        } else if (type == SessionType.SESSION_CALL){
            if (sessionInfo.getLastCall() != null) {
                this.lastMessageInfo = sessionInfo.getLastCall();
            }
        }
        // The property may be absent, so a null counts as do-not-disturb off.
        Boolean nodisturb = (Boolean) sessionInfo.getProperty("nodisturb");
        this.isNoDisturb = (nodisturb != null) && nodisturb.booleanValue();
        this.status = sessionInfo.getStatus();
        this.partySize = sessionInfo.getParties().size();
        this.partyState = getState(sessionInfo);
        this.newMessagesCount = sessionInfo.getNewMessagesCount();
        // A contact id is resolved only for one-to-one sessions; with zero or several parties it
        // stays null.
        if (partySize == 1) {
            this.contactId = ClientSingleton.getClassSingleton().getUserID(sessionInfo.getParties().get(0));
        }
        // take the channel of the first message that has one
        if ((sessionInfo.getStatus() == -4) && sessionInfo.getMessages() != null) {
            // Only sessions with status -4 are scanned; for any other status, channel stays null.
            for (MessageInfo msg : sessionInfo.getMessages()) {
                if (msg.getChannel() != null) {
                    this.channel = msg.getChannel();
                    break;
                }
            }
        }
        if (this.lastMessageInfo != null) {
            this.lastMessageTimeL = lastMessageInfo.getTime();
        }

        // The four setters do not read each other's results, so their order among themselves is
        // free, but all of them need lastMessageInfo and sessionInfo assigned above.
        setLastMessage();
        setState();
        setLastMessageStatus();
        setIvFavoriteStatus();

    }

    @Override
    public long getId() {
        return hashCode();
    }

    public long getLastMessageTimeL() {
        return lastMessageTimeL;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public int getPosition() {
        return position;
    }

    public MessageInfo getLastMessageInfo() {
        return lastMessageInfo;
    }

    public int getNewMessagesCount() {
        return newMessagesCount;
    }

    public void setNewMessagesCount(int newMessagesCount) {
        this.newMessagesCount = newMessagesCount;
    }

    public boolean isNoDisturb() {
        return isNoDisturb;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFile = imageFilePath;
    }

    public String getImageFilePath() {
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
    public String getChannel() { return channel; }

    public int getLastMessageStatus() {
        return lastMessageStatus;
    }

    /**
     * A one-to-one session with status 0 to 3 reports its single party's state, e.g. status 2 with
     * one party in state 5 gives 5. Otherwise the session's own party state is used, except that
     * statuses 1, 2 and 3, or a party state of 4, give -1. Example: status 2 with three parties
     * gives -1, while status 5 with party state 2 gives 2.
     */
    private int getState(SessionInfo sessionInfo) {
        if ((sessionInfo.getParties().size() == 1)
                && ((sessionInfo.getStatus() >= 0) && (sessionInfo.getStatus() <= 3))) {
            int contactState = sessionInfo.getParties().get(0).getState();
            if (contactState == -1) {
                return -1;
            }
            return contactState;
        } else {
            int state = sessionInfo.getPartyState();
            if (sessionInfo.getStatus() == 3 ||
                    sessionInfo.getStatus() == 2 ||
                    sessionInfo.getStatus() == 1) {
                return -1;
            }

            if (state == 4) {
                return -1;
            } else {
                return state;
            }
        }
    }

    /**
     * Guards against a null preview so callers always get at least an empty string.
     */
    public Object getLastMessage() {
        if (lastMessage == null) {
            return "";
        } else {
            return lastMessage;
        }
    }

    public String getCallDuration() {
        return callDuration;
    }

    public String getLastMessageTime() {
        return lastMessageTime;
    }

    public int getLastMessageColor() {
        return lastMessageColor;
    }

    public int getIvCallResult() {
        return ivCallResult;
    }

    public int getIvSessionState() {
        return ivSessionState;
    }

    public int getIvFavoriteStatus() {
        return ivFavoriteStatus;
    }

    public boolean isGroupState() {
        return isGroupState;
    }

    public boolean isMessageReaded() {
        return isMessageReaded;
    }


    /**
     * Rebuilds all preview fields and also re-reads the unread count from the session, replacing
     * any value set by hand.
     */
    public void setLastMessage() {
        getLastMessage_();
        newMessagesCount = sessionInfo.getNewMessagesCount();

    }

    public void setState() {
        getState();
    }

    /**
     * Stores the read flag only; the delivery-tick icon is chosen separately inside
     * getLastMessage_.
     */
    public void setLastMessageStatus() {
        isMessageReaded = getLastMessageStatus_();
    }

    public void setIvFavoriteStatus() {
        ivFavoriteStatus = getFavoriteStatus();
    }

    /**
     * Raw status of the chosen last message, or -1 when there is none; unlike lastMessageStatus it
     * is not mapped to an icon.
     */
    public int getNLastMessageStatus() {
        int status = -1;
        if (lastMessageInfo != null) {
            status = lastMessageInfo.getStatus();
        }

        return status;
    }

    public int getMissedCallsCount() {
        // Returns -1 only when sessionInfo is null.
        if (sessionInfo != null) {
            return sessionInfo.getMissedCallsCount();
        }

        return -1;
    }


    /**
     * A one-to-one session with status 0 or 1, whose single party has favorite status, gets the
     * blue star. Otherwise a session whose "isFavorite" property is true gets the send star, and
     * anything else gets -1.
     */
    private int getFavoriteStatus() {

        if ((sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 0) &&
                sessionInfo.getParties().size() == 1 && sessionInfo.getParties().get(0).getStatus() == ContactInfo.STATUS_FAVORITE) {
            return R.raw.profile_star_blue;
        } else if (sessionInfo.getProperty("isFavorite") != null
                && (Boolean) sessionInfo.getProperty("isFavorite")) {
            return R.raw.star_send;
        } else {
            return -1;
        }
    }

    /**
     * True only when a last message exists, the session's message list is not empty, and that
     * message has status 4.
     */
    private boolean getLastMessageStatus_() {
        boolean lastMessageReaded = false;

        if (lastMessageInfo != null && !sessionInfo.getMessages().isEmpty()) {
            if (lastMessageInfo.getStatus() == 4) {
                lastMessageReaded = true;
            }
        }
        return lastMessageReaded;
    }

    /**
     * Chooses the session state icon and the group flag, and the first matching branch wins.
     * Public sessions get the channel icon before any status is checked. Sessions with status 6 or
     * 4, an admin first party, or an external session keep -1 and a false group flag.
     */
    private void getState() {
        int icon = -1;
        boolean isGroupState = false;
        if (sessionInfo.isPublic()) {
            icon = R.raw.ic_channel;
        } else if (sessionInfo.getStatus() == -1) {
            icon = R.raw.ic_launcher;
        } else if (sessionInfo.getStatus() == -3 ||
                sessionInfo.getStatus() == -6 ||
                (sessionInfo.getStatus() == -4) ||
                sessionInfo.isChannel()) {
            if (sessionInfo.isChannel()) {
                icon = R.raw.ic_queue;
            } else {
                // Non-public sessions with status -3, -6 or -4 pick an icon from the last message:
                // a recipient's channel bitmap from the image cache if there is one, otherwise an
                // icon based on its content or type.
                if (lastMessageInfo != null) {
                    List recipients = lastMessageInfo.getRecepients();
                    if (recipients != null && recipients.size() > 0 ) {
                        String channelId = recipients.get(0).toString();
                        icon = ClientSingleton.getClassSingleton().getImageCache().getChannelBitmapInt(channelId, false);

                    } else {
                        String content = lastMessageInfo.getContent();
                        // Content holding a "number" JSON key gets the channel chat icon ahead of
                        // the type checks; in every pair of resources the first is chosen when
                        // IS_DARK_THEME is false.
                        if (content != null && content.contains("\"number\"")) {
                            icon = !ClientSingleton.IS_DARK_THEME ? R.raw.ic_chat_channel_night : R.raw.ic_chat_white;
                        } else if (lastMessageInfo.getType() == 5) {
                            icon = !ClientSingleton.IS_DARK_THEME ? R.raw.profile_email : R.raw.ic_email_white;
                        } else if (lastMessageInfo.getType() == 8) {
                            icon = !ClientSingleton.IS_DARK_THEME ? R.raw.audio_phone : R.raw.ic_call_white;
                        } else {
                            icon = !ClientSingleton.IS_DARK_THEME ? R.raw.ic_chat_channel : R.raw.ic_chat_white;
                        }
                    }
                } else if (sessionInfo.getStatus() != -6 && !sessionInfo.isChannel()) {
                    icon = !ClientSingleton.IS_DARK_THEME ? R.raw.audio_phone : R.raw.ic_call_white;
                } else {
                    icon = !ClientSingleton.IS_DARK_THEME ? R.raw.ic_chat_channel : R.raw.ic_chat_white;
                }
            }
        } else if (sessionInfo.getStatus() == 6
                || sessionInfo.getStatus() == 4
                || (!sessionInfo.getParties().isEmpty() && sessionInfo.getParties().get(0).isAdmin())
                || ClientSingleton.getClassSingleton().ifExternalSession(sessionInfo)) {
            // these sessions get no state icon
        } else if ((sessionInfo.getStatus() == 0) || (sessionInfo.getStatus() == 1)) {
            // Status 0 or 1 with any party count other than one is flagged as a group and keeps
            // icon -1; a single party gets its state icon from the image cache.
            if (sessionInfo.getParties().size() != 1) {
                isGroupState = true;
            } else {
                icon = ClientSingleton.getClassSingleton().getImageCache().getResourceStateRID(sessionInfo.getParties().get(0));
            }
        } else if ((sessionInfo.getStatus() == 3) || (sessionInfo.getStatus() == 2)
                || (sessionInfo.isGroup()) || (sessionInfo.isPublic())) {
            isGroupState = true;
        }
        ivSessionState = icon;
        this.isGroupState = isGroupState;
    }

    /**
     * Works out the preview text, time, color, delivery tick and call arrow. The first
     * session-level condition that matches (group removed, chat removed, waiting for auth, auth
     * requested, blocked) replaces the text outright; only when none matches is the last message
     * itself turned into text. Results build up in locals and are written to the fields at the
     * end, except in the JSON branch, which writes them itself and returns early.
     */
    public void getLastMessage_() {
        Object lastMessage = "";
        String resultTime = "";
        lastMessageStatus = -1;
        int color = R.color.item_subject;

        if (!lastMessage.toString().isEmpty()) {
        } else {
            if (ClientSingleton.getClassSingleton().ifGroupSessionRemoved(sessionInfo)) {
                lastMessage = ClientSingleton.getApplicationContext().getString(R.string.group_removed);
            } else if (sessionInfo.getStatus() == 4) {
                lastMessage = ClientSingleton.getApplicationContext().getString(R.string.chat_removed);
            } else if (ClientSingleton.getClassSingleton().ifContactWaitAuth(sessionInfo)) {
                lastMessage = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestWaitingForAuth);
            } else if (ClientSingleton.getClassSingleton().ifContactRequested(sessionInfo)) {
                lastMessage = ClientSingleton.getClassSingleton().getResources().getString(R.string.requestAuth);
            } else if (ClientSingleton.getClassSingleton().ifContactBlocked(sessionInfo)) {
                lastMessage = ClientSingleton.getApplicationContext().getString(R.string.contact_blocked);
            } else if (sessionInfo.getStatus() == -1 && sessionInfo.getPartyState() != -1 &&
                    (sessionInfo.getStatus() != 3) && (sessionInfo.getStatus() != 2)
                    && lastMessageInfo != null && lastMessageInfo.getType() == 4) {
                lastMessage = ClientSingleton.getApplicationContext().getString(R.string.session_message5);
            } else if (lastMessageInfo != null) {
                // Null content becomes an empty string so the string checks below can run.
                lastMessage = lastMessageInfo.getContent();
                if (lastMessage == null) {
                    lastMessage = "";
                }

                int callDur = 0;
                // Content wrapped in braces is treated as a JSON payload unless the message has
                // type 5; the parser returns the display text and a call duration.
                if ((lastMessageInfo.getType() != 5)
                        && (lastMessage.toString().startsWith("{") && lastMessage.toString().endsWith("}"))) {

                    try {
                        Pair<String, Integer> pair = JsonMessageParser.getMessageString(lastMessage.toString(), lastMessageInfo.getStatus(), true);
                        lastMessage = pair.first;
                        callDur = pair.second;

                        // Cuts the text at the first "$", e.g. "Line$42" becomes "Line".
                        if (lastMessage != null && lastMessage.toString().contains("$")) {
                            lastMessage = lastMessage.toString().substring(0, lastMessage.toString().indexOf("$"));
                        }

                        // Status 12, or status 5 with zero duration, gets the hidden-toolbar color
                        // and a count suffix.
                        if ((lastMessageInfo.getStatus() == 12) || (lastMessageInfo.getStatus() == 5 && callDur == 0)) {
                            color = R.color.hiddenToolbar;
                            // count the trailing run of missed calls
                            int ct = 0;
                            // Walks back from the end of the session's message list, counting
                            // status 12 entries and status 5 entries with no duration. Example:
                            // statuses 4, 12, 5 (duration 0), 12 stop at the 4, so " (3)" is
                            // appended.
                            int lastIndex = sessionInfo.getMessages().size() - 1;
                            for (int i = lastIndex; i >= 0; i--) {
                                MessageInfo messageInfo = sessionInfo.getMessages().get(i);
                                if (messageInfo.getStatus() != 12
                                        && (messageInfo.getStatus() != 5
                                        || messageInfo.getCallDuration() > 0)) {
                                    break;
                                }
                                ct += 1;
                            }
                            lastMessage += " (" + ct + ")";
                        }

                        // Raw content with a "number" key gets an "sms: " prefix, or "mms: " when
                        // a "content" key is also present.
                        if (lastMessageInfo.getContent().contains("\"number\"")) {
                            lastMessage = (lastMessageInfo.getContent().contains("\"content\"") ? "mms: " : "sms: ") + lastMessage;
                        } else if ("Unknown".equals(lastMessage) || "0".equals(lastMessage)) {
                            lastMessage = ClientSingleton.getApplicationContext().getString(R.string.unknown_number);
                        } else if (lastMessage.toString().length() > 5
                                && !lastMessage.toString().startsWith("+")
                                && lastMessage.toString().startsWith("380")) {
                            lastMessage = "+" + lastMessage;
                        }

                        // Because of the early return below, the group sender prefix, the lifetime
                        // color, the delivery tick and the final ivCallResult step are all
                        // skipped; lastMessageStatus keeps the -1 set at the start, and
                        // ivCallResult keeps the arrow computed from the parsed duration.
                        this.lastMessage = lastMessage;

                        this.lastMessageTime = ClientSingleton.getClassSingleton().getDateTimeString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(lastMessageInfo.getTime()));

                        lastMessageColor = color;

                        ivCallResult = getArrowBitmap(lastMessageInfo, callDur);

                        if (callDur > 0) {

                            // The duration is multiplied by 1000 before formatting, e.g. 75
                            // becomes 75000, and it is shown in parentheses only when positive.
                            callDuration = "(" + ClientSingleton.getClassSingleton().getDuration(callDur * 1000) + ")";
                        }

                        return;
                    } catch (Exception e) {
                        // On any exception the method falls through to the shared steps below,
                        // using whatever text lastMessage holds at that point.
                        e.printStackTrace();
                    }
                } else if (lastMessageInfo.getType() == 10) {
                    // Anything from the first "<" onward is dropped and the rest is trimmed before
                    // a label is prefixed.
                    String code = lastMessage.toString();
                    if (code.contains("<")) {
                        code = code.substring(0, code.indexOf("<")).trim();
                    }
                    if (lastMessageInfo.getStatus() == 9) {
                        String senderString = ClientSingleton.getApplicationContext().getString(lastMessageInfo.getStatus() == 1
                                || lastMessageInfo.getStatus() == 2 ? R.string.chat_contact_phone : R.string.chat_contact_phone_);
                        lastMessage = senderString+ ": " + code;
                    } else {
                        String senderString = ClientSingleton.getApplicationContext().getString(lastMessageInfo.getStatus() == 1
                                || lastMessageInfo.getStatus() == 2 ? R.string.chat_contact_info : R.string.chat_contact_info_);
                        lastMessage = senderString + ": " + code;
                    }
                } else if (lastMessage.toString().endsWith(".vcf")) {
                    if (lastMessage.toString().lastIndexOf("!") != -1) {
                        lastMessage = lastMessage.toString().substring(0, lastMessage.toString().lastIndexOf("!")).trim();
                    } else if (lastMessage.toString().lastIndexOf("-") != -1) {
                        lastMessage = lastMessage.toString().substring(lastMessage.toString().lastIndexOf("-") + 1).trim();
                    }

                    String name = lastMessage.toString().replace("_", " ");
                    String senderString = ClientSingleton.getApplicationContext().getString(lastMessageInfo.getStatus() == 1
                            || lastMessageInfo.getStatus() == 2 ? R.string.chat_contact_phone : R.string.chat_contact_phone_);
                    lastMessage = senderString + ": ";

                    // The underline starts after the label, so only the name is underlined.
                    int start = lastMessage.toString().length();
                    lastMessage += name;

                    SpannableString content = new SpannableString(lastMessage.toString());
                    content.setSpan(new UnderlineSpan(), start, content.length(), 0);
                    lastMessage = content;
                } else if (lastMessage.toString().equals("contact accepted")
                        || lastMessage.toString().startsWith("I have added you")) {
                    // Statuses 1 and 2 use one accepted-message string and all other statuses use
                    // the other.
                    if (lastMessageInfo.getStatus() == 1
                            || lastMessageInfo.getStatus() == 2) {
                        lastMessage = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message_);
                    } else {
                        lastMessage = ClientSingleton.getApplicationContext().getString(R.string.chat_accepted_message);
                    }
                } else if ((lastMessageInfo.getType() == 3)
                        || (lastMessageInfo.getType() == 4)) {
                    if (lastMessageInfo.getType() == 3) {
                        lastMessage = ClientSingleton.getApplicationContext().getString(R.string.chat_user_added) + " " + lastMessage;
                    } else if (lastMessageInfo.getType() == 4) {
                        // A type 4 message with empty text shows "user left"; with text, it shows
                        // "user removed" followed by that text.
                        if (lastMessage.toString().length() == 0) {
                            lastMessage = ClientSingleton.getApplicationContext().getString(R.string.chat_user_left);
                        } else {
                            lastMessage = ClientSingleton.getApplicationContext().getString(R.string.chat_user_removed) + " " + lastMessage;
                        }
                    }
                } else {
                    // Type 2 and 13 messages are cast to FileInfo. Later checks override earlier
                    // ones, so a file flagged as both image and video shows the video label. A
                    // non-video file whose text starts with the sender id loses the "senderId-"
                    // prefix, e.g. "u1-photo.jpg" from sender "u1" becomes "photo.jpg".
                    if ((lastMessageInfo.getType() == 2) || (lastMessageInfo.getType() == 13)) {
                        if (((FileInfo) lastMessageInfo).isImage()) {
                            lastMessage = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_1);
                        }
                        if (((FileInfo) lastMessageInfo).isSound() || ((FileInfo) lastMessageInfo).isAudio()) {
                            lastMessage = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_2);
                        }
                        if (((FileInfo) lastMessageInfo).isVideo()) {
                            lastMessage = ClientSingleton.getApplicationContext().getString(R.string.last_message_image_3);
                        } else if (lastMessageInfo.getSenderId() != null
                                && lastMessage.toString().startsWith(lastMessageInfo.getSenderId())) {
                            lastMessage = lastMessage.toString().replace(lastMessageInfo.getSenderId() + "-", "");
                        }
                    } else if (lastMessageInfo.getType() == 14) {
                        lastMessage = ClientSingleton.getApplicationContext().getString(R.string.chat_message_typing);
                    } else if (lastMessageInfo.getType() == 5) {
                        lastMessage = lastMessageInfo.toString();
                    } else if (lastMessageInfo.getType() == 15) {
                        try {
                            // A type 15 payload shows its "text" field, colored and prefixed with
                            // the sender's name when the contact is known; if the JSON does not
                            // parse, the raw content stays.
                            JSONObject mobileInfoMessageObj = new JSONObject(lastMessage.toString());
                            String mobileInfoMsg = mobileInfoMessageObj.getString("text");

                            ContactInfo sender = ClientSingleton.getClassSingleton().getClientConnector()
                                    .getContact(lastMessageInfo.getSenderId());
                            lastMessage = Html.fromHtml((sender != null ? "<font color=\"#7c8ad9\">" + sender.toString() + " </font>" : "") +
                                    "<font color=\"#A5A8B8\">" + mobileInfoMsg + "</font>");

                        } catch (JSONException js) {
                        }
                    } else if (lastMessage.toString().startsWith(ClientSingleton.LOCATION_PREFIX)) {
                        lastMessage = ClientSingleton.getApplicationContext().getString(R.string.my_location_is);
                    }
                }

                // Sessions with more than one party get the sender's name prepended in color; type
                // 15 is left out because it already carries its own sender prefix.
                if (sessionInfo.getParties().size() > 1 && lastMessageInfo.getSenderId() != null
                        && lastMessageInfo.getType() != 15) {
                    ContactInfo info = ClientSingleton.getClassSingleton().getClientConnector().getContact(lastMessageInfo.getSenderId());
                    if (info != null) {
                        lastMessage = Html.fromHtml("<font color=\"#7c8ad9\">" + info.toString() + " </font><font color=\"#A5A8B8\">" + lastMessage + "</font>");
                    }
                }

                // Replaces any earlier color choice, so messages with a positive lifetime get the
                // hidden-toolbar color and all others the normal subject color.
                color = lastMessageInfo.getLifetime() > 0 ? R.color.hiddenToolbar : R.color.item_subject;

                // Statuses 1 and 2 get no tick icon (-1). Status 0 gets one grey tick, 4 two green
                // ticks, 3 two grey ticks, and any other status a clock.
                if (!(lastMessageInfo.getStatus() == 2 || lastMessageInfo.getStatus() == 1)) {
                    if (lastMessageInfo.getStatus() == 0) {
                        lastMessageStatus = R.raw.ic_status_check_one_grey;
                    } else if (lastMessageInfo.getStatus() == 4) {
                        lastMessageStatus = R.raw.ic_status_check_two_green;
                    } else if (lastMessageInfo.getStatus() == 3) {
                        lastMessageStatus = R.raw.ic_status_check_two_grey;
                    } else {
                        lastMessageStatus = R.raw.ic_status_clock;
                    }
                }
            }
        }

        this.lastMessage = lastMessage;
        // With no last message, the time is the empty resultTime.
        this.lastMessageTime = lastMessageInfo != null ? ClientSingleton.getClassSingleton().getDateTimeString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(lastMessageInfo.getTime())) : resultTime;
        this.lastMessageColor = color;
        this.lastMessageStatus = lastMessageStatus;

        // Passing -1 means the zero-duration rule cannot match, so only status 12 gives the missed
        // arrow here; status 6, 0, 3 or 4 gives outgoing, and anything else gives incoming.
        ivCallResult = getArrowBitmap(lastMessageInfo, -1);
    }

    /**
     * Returns -1 for no message. Status 12 or a zero duration counts as missed, using the
     * outgoing-missed arrow when the status is 6. Example: status 6 with duration 0 gives the
     * missed outgoing arrow, and status 1 with duration 30 gives the incoming arrow.
     */
    private int getArrowBitmap(MessageInfo info, int callDur) {
        if (info == null) {
            return -1;
        }
        if (info.getStatus() == 12 || callDur == 0) {
            if (info.getStatus() == 6) {
                return R.raw.arrow_missed_out_call;
            } else {
                return !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_missed_call : R.raw.arrow_missed_night;
            }
        } else {
            if (info.getStatus() == 6 || info.getStatus() == 0
                    || info.getStatus() == 3
                    || info.getStatus() == 4) {
                return !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_outgoing_call : R.raw.arrow_outgoing_night;
            } else {
                if (info.getStatus() == 12) {
                    return !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_missed_call : R.raw.arrow_missed_night;
                } else {
                    return !ClientSingleton.IS_DARK_THEME ? R.raw.arrow_incoming_call : R.raw.arrow_incoming_night;
                }
            }
        }
    }

    /**
     * Selects which message the constructor treats as last: SESSION_CHAT prefers the last chat
     * message, SESSION_CALL the last call, and SESSION_OTHER keeps the session's general last
     * message.
     */
    public enum SessionType {
        SESSION_CHAT,
        SESSION_CALL,
        SESSION_OTHER
    }
}
