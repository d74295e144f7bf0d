package smile.android.api.listeners;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.content.ContextCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.util.Map;

import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientUtils;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.FirebaseRegistrationWorker;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ClientEventListener;
import smile.cti.client.ContactGroup;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Receives client-library events and turns most of them into broadcasts on the application
 * context. Receivers read the extras "contactId", "sessionId", "messageId", "state" and "error".
 */
public class ClientListener implements ClientEventListener {

    public static boolean isInitiatedOk = false;
    public static int initiateMode = -1;
    public static boolean isInitiatedError = false;
    private final boolean isListenersSet;
    private int currentState = -1;

    public ClientListener() {
        this.isListenersSet = false;
        ClientSingleton.toLog(toString(), "------------------------------------ init ClientListener------------------");
    }

    @Override
    public void initOk() {
        ClientSingleton.toLog(toString(), "initOk");

        // The three setup calls share one try, so a failure in an earlier call skips the later
        // ones. The exception is logged and initialization still goes on to receivers, push token
        // and account check.
        try {
            ClientSingleton.getClassSingleton().initAudioManagerListener();
            ClientSingleton.getClassSingleton().onInitOK();
            ClientSingleton.getClassSingleton().initListeners();
        } catch (Exception e) {
            ClientSingleton.errorToLog(e);
        }
        // This call is outside the try, so an exception here leaves initOk and skips the push
        // token, the log task and the account check.
        ClientSingleton.getClassSingleton().initReceiversComponents();

        // Emergency numbers load on the timer executor, not on the callback thread.
        TimerExecutor.getInstance()
                .start(() -> {
                    ClientSingleton.getClassSingleton().loadEmergencyNumbers();
                });

        sendPushToken();

        sendLog();

        ClientSingleton.getClassSingleton().checkAllAccountConnection();
    }

    /**
     * With a stored token, it is sent as type "gcm" and the key is then removed, so a token is
     * sent at most once. Without one, a one-time FirebaseRegistrationWorker is enqueued. Any
     * exception is logged and not rethrown.
     */
    public void sendPushToken(){
        try {
            String token = ClientSettings.getLocalString("registration_id", "");
            String mobileType = "gcm" + "";
            ClientSingleton.toLog("ClientListener", "CLOUD sendRegistrationIdToBackend key 2 " + mobileType + " token.isEmpty()="+token.isEmpty());
            if(!token.isEmpty()) {
                ClientSingleton.getClassSingleton().getClientConnector().setDeviceToken(mobileType, token, 0);

                // Once the key is removed, the next init takes the worker branch unless a new
                // token has been stored by then.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ClientSingleton.getApplicationContext()).edit();
                editor.remove("registration_id");
                editor.apply();

            }else{
                ClientSingleton.toLog("ClientListener", "CLOUD send Push Request with Intent");
                OneTimeWorkRequest onetimeRequest = new OneTimeWorkRequest.Builder(FirebaseRegistrationWorker.class).build();
                WorkManager.getInstance(ClientSingleton.getApplicationContext()).enqueue(onetimeRequest);
                ClientSingleton.toLog("ClientListener", "CLOUD send Push Request done");
            }
        } catch (Exception ignored) {
            ClientSingleton.toLog(getClass().getSimpleName(), "sendPushToken error: " + ignored);
        }
    }

    @Override
    public void initError(String s) {
        isInitiatedError = true;
        ClientSingleton.getClassSingleton().onInitError();
        String msg = "initError : " + s;
        ClientSingleton.toLog(toString(), msg);
        if ("CommunicationError".equals(s)) {
            // "CommunicationError" retries init(false) on the pool. A failed retry is logged.
            ThreadPoolManager.getInstance()
                    .execute(() -> {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().init(false);
                        } catch (Exception e) {
                            ClientSingleton.errorToLog(e);
                        }
                    });
        } else {
            // "Forbidden" and "NotConnected" broadcast NOT_REGISTERED_APP. Every other error
            // string broadcasts INIT_ERROR, and the raw string goes in "error".
            final Intent intent = new Intent("Forbidden".equals(s) || "NotConnected".equals(s) ? IntentConstants.NOT_REGISTERED_APP : IntentConstants.INIT_ERROR);
            intent.putExtra("error", s);
            try {
                ClientSingleton.getApplicationContext().sendBroadcast(intent);
            } catch (Exception ignored) {
            }
        }
        sendLog();
    }

    private void sendLog(){
        EventThreadPoolManager.getInstance().execute(() -> {
            // Notification channels exist only from Android O, so the check runs only on API 26
            // and above.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CallNotification.checkNotificationChannels();
            }

            ClientUtils.sendDeviceData();
            boolean trunk4GSM = ClientSingleton.getClassSingleton().hasTrunkForGSM();
            boolean trunksForCalls = ClientSingleton.getClassSingleton().hasTrunksForCalls();
        });
    }

    @Override
    public void searchUpdated() {
        ClientSingleton.toLog(getClass().getSimpleName(), "searchUpdated()");
        ClientSingleton.getApplicationContext().sendBroadcast(new Intent(IntentConstants.SEARCH_UPDATED));
    }

    @Override
    public void contactGroupsListChanged() {
        ClientSingleton.toLog(getClass().getSimpleName(), "contactGroupsListChanged()");
        ClientSingleton.getApplicationContext().sendBroadcast(new Intent(IntentConstants.GROUP_LIST_CHANGED));
    }

    /**
     * Without READ_CONTACTS this returns null and the phone-book lookup is never attempted.
     */
    @Override
    public ContactInfo findContact(String s) {
        if (ContextCompat.checkSelfPermission(ClientSingleton.getApplicationContext(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return ContactBookPhones.getContactFromPhoneBookByPhone(s);
        }
        return null;
    }

    /**
     * The shared contact listener is attached before the broadcast. contactRemoved detaches it
     * after its own broadcast and ignores any failure there.
     */
    @Override
    public void contactAdded(ContactInfo contactInfo) {
        contactInfo.addListener(ClientSingleton.getClassSingleton().getContactListener());
        final Intent intent = new Intent(IntentConstants.CONTACT_ADDED);
        intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void contactRemoved(ContactInfo contactInfo) {
        final Intent intent = new Intent(IntentConstants.CONTACT_REMOVED);
        intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
        try {
            contactInfo.removeListener(ClientSingleton.getClassSingleton().getContactListener());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void contactStatusChanged(ContactInfo contactInfo) {
        ClientSingleton.toLog("ClientListener", "contactStatusChanged :" + contactInfo.hashCode() + " contact=" + contactInfo + " isSlot=" + contactInfo.isSlot()
                + " status=" + contactInfo.getStatus() + " isCustom = " + contactInfo.isCustom() + " id=" + contactInfo.getUserID());
        // Slot contacts are logged but never broadcast.
        if (contactInfo.isSlot()) {
            return;
        }
        final Intent intent = new Intent(IntentConstants.CONTACT_STATUS_CHANGED);
        intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void contactImageChanged(final ContactInfo contactInfo) {
        // The cached avatar is always dropped first. A broadcast goes out only when a new
        // thumbnail was extracted, so a removed or unreadable avatar clears the cache without any
        // notice.
        ClientSingleton.getClassSingleton().getImageCache().removeAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo));
        if (contactInfo.hasAvatar()) {
            File imageFile = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
            if (imageFile != null && imageFile.exists()) {
                final Bitmap thumbnail = ImageCache.extractThumbnail(imageFile);
                if (thumbnail != null) {
                    ClientSingleton.getClassSingleton().getImageCache().putAvatarBitmap(ClientSingleton.getClassSingleton().getUserID(contactInfo), thumbnail);
                    final Intent intent = new Intent(IntentConstants.CONTACT_IMAGE_CHANGED);
                    intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                    ClientSingleton.getApplicationContext().sendBroadcast(intent);
                }
            }
        }
    }

    @Override
    public void groupAdded(ContactGroup contactGroup) {
        ClientSingleton.getApplicationContext().sendBroadcast(new Intent(Constants.GROUP_UPDATED));
    }

    @Override
    public void groupRemoved(ContactGroup contactGroup) {
        ClientSingleton.getApplicationContext().sendBroadcast(new Intent(Constants.GROUP_REMOVED));
    }

    @Override
    public void stateChanged(int i) {
        // isReload is true when state 0 is entered from any other state, or when 0 or unset (-1)
        // moves to a nonzero state. Examples: -1→3 true, 3→5 false, 5→0 true, 0→0 false, -1→0
        // true.
        boolean isReload = ((currentState == -1 || currentState == 0) && i != 0) || (i == 0 && currentState != 0);
        currentState = i;
        final Intent intent = new Intent(IntentConstants.CLIENT_STATE_CHANGED);
        intent.putExtra("state", i);
        intent.putExtra("isReload", isReload);
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void assistantStateChanged(int i, String s) {
        // The static is updated before the broadcast, so receivers reading it see the new value.
        // The intent itself carries only deviceInfo.
        ClientSingleton.SIP_CREDENTIAL_CONN = i;
        final Intent intent = new Intent(Constants.SIP_CRENENTIAL_STATE);
        intent.putExtra("deviceInfo", s);
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void assistantCallState(int callState) {
        ClientSingleton.toLog(getClass().getSimpleName(), "assistantCallState callState = " + callState);
        String stringCallState = Constants.ASSISTANT_STATE_EXCEPTION;
        // Only 2 and 0 have names. Every other code, including 1, maps to
        // "assistant_state_exception".
        switch (callState) {
            case 2:
                stringCallState = Constants.ASSISTANT_STATE_NO_ANSWERED;
                break;
            case 0:
                stringCallState = Constants.ASSISTANT_STATE_DIALING;
        }
        Intent assistantCallState = new Intent(Constants.ASSISTANT_CALL_STATE);
        assistantCallState.putExtra(Constants.ASSISTANT_CALL_STATE, stringCallState);
        ClientSingleton.getApplicationContext().sendBroadcast(assistantCallState);
    }

    @Override
    public void sessionCreated(SessionInfo sessionInfo) {
        ClientSingleton.toLog("ClientListener", "sessionCreated :" + sessionInfo + " getStatus=" + sessionInfo.getStatus()
                + " getSessionId=" + sessionInfo.getSessionId() + " getParties = " + sessionInfo.getParties());

        // Each created session gets the session listener, the file transfer listener and
        // messageTTL -1 before any broadcast is sent.
        ClientSingleton.getClassSingleton().addSessionListener(sessionInfo);
        sessionInfo.addFileTransferListener(ClientSingleton.getClassSingleton().getSessionInfoFileTransferListener());
        sessionInfo.setProperty("messageTTL", -1);
        final Intent intent = new Intent(IntentConstants.SESSION_CREATED);
        intent.putExtra("sessionId", sessionInfo.getSessionId());
        ClientSingleton.getApplicationContext().sendBroadcast(intent);

        // A second broadcast carries the session's last message for notification, next to
        // SESSION_CREATED.
        final Intent messageIntent = new Intent(IntentConstants.NOTIFY_MESSAGE_RECEIVED);
        messageIntent.putExtra("messageInfo", sessionInfo.getLastMessage());
        messageIntent.putExtra("sessionId", sessionInfo.getSessionId());
        ClientSingleton.getApplicationContext().sendBroadcast(messageIntent);

    }

    @Override
    public void sessionUpdated(SessionInfo sessionInfo) {
        ClientSingleton.toLog("ClientListener", "sessionUpdated :" + sessionInfo + " getStatus=" + sessionInfo.getStatus()
                + " getSessionId=" + sessionInfo.getSessionId());
        Intent intent = new Intent(IntentConstants.SESSION_UPDATED);
        intent.putExtra("sessionId", sessionInfo.getSessionId());
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }

    @Override
    public void messageReceived(MessageInfo messageInfo, SessionInfo sessionInfo) {
        MessageInfoAction.messageReceived(messageInfo, sessionInfo);
    }

    @Override
    public void messageDeleted(MessageInfo messageInfo, SessionInfo sessionInfo) {
        MessageInfoAction.messageRemoved(messageInfo, sessionInfo);
    }

    @Override
    public void fileLoaded(FileInfo fileInfo) {
        final Intent intent = new Intent(IntentConstants.FILE_LOADED);
        String id = fileInfo.getId();
        intent.putExtra("messageId", id);
        ClientSingleton.getApplicationContext().sendBroadcast(intent);

        // Both broadcasts carry the same file id under "messageId": one as a general load signal,
        // one to repaint that chat message.
        final Intent intentChat = new Intent(Constants.REPAINT_CHAT_MESSAGE);
        intentChat.putExtra("messageId", id);
        ClientSingleton.getApplicationContext().sendBroadcast(intentChat);
    }

    @Override
    public void commandReceived(String s, Map map) {

    }

    @Override
    public void messageUpdated(MessageInfo messageInfo, SessionInfo sessionInfo) {
    }

    @Override
    public void contactListUploaded() {

    }

    @Override
    public void sessionDeleted(SessionInfo sessionInfo) {

        Intent intent = new Intent(IntentConstants.SESSION_REMOVED);
        intent.putExtra("sessionId", sessionInfo.getSessionId());
        ClientSingleton.getApplicationContext().sendBroadcast(intent);

        // Settings stored under a file message's id are removed together with the session.
        for (MessageInfo message : sessionInfo.getMessages()) {
            // type 2: file message
            if (message.getType() == 2) {
                ClientSettings.removeParameter(message.getId());
            }
        }
    }

    @Override
    public void messageQueueUpdated(MessageInfo messageInfo) {

    }
}
