package smile.android.api.client;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * The requests the screens send to the server through the client connector. Each runs on the
 * thread pool, so a screen may call it from the UI thread; a failure is logged. Only deleteUser
 * and sendInviteContact run on the caller's thread, because the caller needs their outcome.
 */
public class SendRequest {

    private static final String TAG = "SendRequest";

    private interface Request {
        void run(ClientConnector connector) throws Exception;
    }

    private SendRequest() {
    }

    private static void execute(String name, Request request) {
        ThreadPoolManager.getInstance().execute(() -> {
            ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
            if (connector == null) {
                ClientSingleton.toLog(TAG, name + ": no client connector");
                return;
            }
            try {
                request.run(connector);
            } catch (Exception e) {
                ClientSingleton.toLog(TAG, name + " error: " + e);
            }
        });
    }

    private static ClientConnector getConnector() throws Exception {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        if (connector == null) {
            throw new Exception("NotConnected");
        }
        return connector;
    }

    // The requests below deal with messages.

    public static void sendMessage(Context context, String text, SessionInfo sessionInfo) {
        execute("sendMessage", connector -> connector.sendMessage(text, sessionInfo));
    }

    /**
     * @param flags      the message code (for example a lifetime flag); 0 or less sets none
     * @param recipients the users mentioned, or null
     */
    public static void sendMessage(Context context, String text, SessionInfo sessionInfo, int flags, Collection<?> recipients) {
        execute("sendMessage", connector -> connector.sendMessage(text, sessionInfo, flags, recipients));
    }

    /**
     * A reply to the message repliedMessage.
     */
    public static void sendMessage(Context context, String text, SessionInfo sessionInfo, int flags, Collection<?> recipients, MessageInfo repliedMessage) {
        execute("sendMessage", connector -> connector.sendMessage(text, sessionInfo, flags, recipients, repliedMessage));
    }

    /**
     * Sends a file to the chat (an SMS/MMS chat gets it as MMS).
     */
    public static void sendFile(File file, SessionInfo sessionInfo, int attachmentType) {
        if (file == null || sessionInfo == null) {
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> FileUtils.sendFile(file, sessionInfo, attachmentType));
    }

    public static void updateMessage(Context context, SessionInfo sessionInfo, MessageInfo messageInfo) {
        execute("updateMessage", connector -> connector.updateMessage(sessionInfo, messageInfo));
    }

    public static void deleteMessage(Context context, SessionInfo sessionInfo, MessageInfo messageInfo) {
        execute("deleteMessage", connector -> connector.deleteMessage(sessionInfo, messageInfo));
    }

    /**
     * Clears the whole chat.
     */
    public static void deleteMessages(Context context, SessionInfo sessionInfo) {
        execute("deleteMessages", connector -> connector.deleteMessages(sessionInfo));
    }

    public static void deleteMessages(Context context, SessionInfo sessionInfo, List<MessageInfo> messages) {
        final List<MessageInfo> list = new ArrayList<>(messages);
        execute("removeMessages", connector -> connector.removeMessages(sessionInfo, list));
    }

    /**
     * Sets the message's code, for example 1 for a starred message and 0 for none.
     */
    public static void markMessage(Context context, SessionInfo sessionInfo, MessageInfo messageInfo, int code) {
        execute("markMessage", connector -> connector.markMessages(sessionInfo, Collections.singletonList(messageInfo), code));
    }

    /**
     * Tells the server the chat's messages were delivered and read.
     */
    public static void sendDeliveryReport(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return;
        }
        execute("sendDeliveryReport", connector -> connector.sendRead(sessionInfo));
    }

    public static void sendTypingIndication(Context context, SessionInfo sessionInfo, boolean start) {
        execute("sendTypingIndication", connector -> connector.sendTypingIndication(sessionInfo, start));
    }

    public static void loadPreviousMessages(Context context, SessionInfo sessionInfo) {
        execute("loadPreviousMessages", connector -> connector.loadPreviousMessages(sessionInfo));
    }

    /**
     * Loads the messages older than messageInfo.
     */
    public static void loadPreviousMessages(Context context, SessionInfo sessionInfo, MessageInfo messageInfo) {
        execute("loadPreviousMessages", connector -> connector.loadPreviousMessages(sessionInfo,
                messageInfo != null ? messageInfo.getTime() : 0L));
    }

    public static void loadFile(Context context, FileInfo fileInfo) {
        execute("loadFile", connector -> connector.loadFile(fileInfo));
    }

    // The requests below deal with chats.

    /**
     * @param action  -1 to store the chat's own changes (name, properties, avatar), 0 to set the
     *                members, 1 to invite members, 2 to remove them
     * @param members the ContactInfo members of the action
     * @param force   whether the update is sent even when nothing seems changed (e.g. a new avatar)
     */
    @SuppressWarnings("unchecked")
    public static void updateSession(Context context, SessionInfo sessionInfo, int action, Collection<?> members, boolean force) {
        final Collection<ContactInfo> contacts = new ArrayList<>();
        for (Object member : members) {
            if (member instanceof ContactInfo) {
                contacts.add((ContactInfo) member);
            }
        }
        execute("updateSession", connector -> {
            SessionInfo updated = connector.updateSession(sessionInfo, action, contacts, force);
            if (updated != null) {
                Intent intent = new Intent(IntentConstants.SESSION_UPDATED);
                intent.putExtra("sessionId", updated.getSessionId());
                ClientSingleton.getApplicationContext().sendBroadcast(intent);
            }
        });
    }

    /**
     * Stores the chat's new name (already set on sessionInfo).
     */
    public static void changeSessionName(Context context, SessionInfo sessionInfo) {
        updateSession(context, sessionInfo, -1, new ArrayList<>(), false);
    }

    public static void closeSession(Context context, SessionInfo sessionInfo) {
        execute("closeSession", connector -> connector.closeSession(sessionInfo));
    }

    public static void deleteSession(Context context, SessionInfo sessionInfo) {
        execute("deleteSession", connector -> connector.deleteSession(sessionInfo));
    }

    public static void removeCallHistory(Context context, SessionInfo sessionInfo) {
        execute("removeCallHistory", connector -> connector.removeCalls(sessionInfo.getSessionId()));
    }

    public static void removeAllCallHistory(Context context) {
        execute("removeAllCallHistory", connector -> connector.removeCalls(null));
    }

    // The requests below deal with contacts.

    /**
     * Adds the contacts (for example from the phone's contact book) to the user's contacts.
     */
    public static void sendContacts(Context context, List<ContactInfo> contacts) {
        if (contacts == null || contacts.isEmpty()) {
            return;
        }
        final List<ContactInfo> list = new ArrayList<>(contacts);
        execute("sendContacts", connector -> {
            for (ContactInfo contactInfo : list) {
                try {
                    connector.createContact(contactInfo, true);
                } catch (Exception e) {
                    ClientSingleton.toLog(TAG, "createContact " + contactInfo + " error: " + e);
                }
            }
        });
    }

    /**
     * Stores the contact's changed details.
     *
     * @param sync whether the contact is synchronized with the server copy
     */
    public static void setContactInfo(Context context, ContactInfo contactInfo, boolean sync) {
        execute("setContactInfo", connector -> connector.setContactInfo(contactInfo, sync));
    }

    public static void deleteContact(Context context, ContactInfo contactInfo) {
        execute("deleteContact", connector -> connector.deleteContact(contactInfo));
    }

    public static void blockContact(Context context, ContactInfo contactInfo) {
        execute("blockContact", connector -> connector.blockContact(contactInfo));
    }

    public static void unblockContact(Context context, ContactInfo contactInfo) {
        execute("unblockContact", connector -> connector.unblockContact(contactInfo));
    }

    /**
     * Stores the contact's status (for example a favourite).
     */
    public static void updateContactStatus(ContactInfo contactInfo, int status) {
        execute("updateContactStatus", connector -> connector.updateContactStatus(contactInfo, status));
    }

    /**
     * Asks the user to accept this user as a contact, on the caller's thread.
     *
     * @return the server's status: 0 when the user blocked this one, 1 when accepted at once
     */
    public static int sendInviteContact(Context context, ContactInfo contactInfo, String message) throws Exception {
        return getConnector().inviteContact(contactInfo, message);
    }

    public static void sendContactAccept(Context context, ContactInfo contactInfo, String message) {
        execute("sendContactAccept", connector -> connector.sendContactAccept(contactInfo.getUserID(), message));
    }

    /**
     * Rejects the contact request of the chat's party.
     */
    public static void sendContactReject(Context context, SessionInfo sessionInfo) {
        execute("sendContactReject", connector -> {
            for (Object party : sessionInfo.getParties()) {
                String userId = ((ContactInfo) party).getUserID();
                if (userId != null) {
                    connector.sendContactReject(userId);
                }
            }
        });
    }

    // The requests below deal with the user.

    /**
     * @param state 1 online, 2 away, 3 busy
     */
    public static void setState(Context context, int state, String info) {
        execute("setState", connector -> connector.setState(state, info));
    }

    /**
     * Sends the user's position; MAX_LOCATION for both means "no position".
     */
    public static void setLocation(double latitude, double longitude) {
        execute("setLocation", connector -> connector.setLocation(longitude, latitude));
    }

    /**
     * Deletes the user's account, on the caller's thread.
     */
    public static void deleteUser(Context context) throws Exception {
        getConnector().deleteUser();
    }
}
