/*
 * Queues client broadcast actions with their intents and handles them one at a time on a daemon
 * thread that the constructor starts, so callers of addAction never wait for the work. run takes
 * each pair from the queue and passes it to doAction, which reads the contactId and sessionId
 * extras and posts refreshes of the main activity's tabs to the UI thread. Once the activity is
 * finishing or destroyed, queued actions are dropped rather than handled. A failing action is
 * logged, and the loop goes on with the next one.
 */
package smile.ringotel.it;

import android.content.Intent;
import android.util.Pair;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import smile.MainActivity;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;

/**
 * Works off the client broadcasts the main screen does not handle itself, one after the other
 * on its own thread, and updates the tabs on the UI thread.
 */
public class ActionsThread extends Thread {

    /**
     * Names the thread and prefixes every log line written here.
     */
    private static final String TAG = "ActionsThread";

    private final MainActivity mainActivity;
    /**
     * Unbounded, so add never blocks or fails for lack of room; run is the only consumer.
     */
    private final BlockingQueue<Pair<String, Intent>> actions = new LinkedBlockingQueue<>();

    public ActionsThread(MainActivity mainActivity) {
        super(TAG);
        this.mainActivity = mainActivity;
        // setDaemon must come before start, since Thread rejects it on a running thread; starting
        // in the constructor means actions are taken as soon as the object exists.
        setDaemon(true);
        start();
    }

    public void addAction(String action, Intent intent) {
        // A null action is never queued. The intent may be null, and doAction then treats both
        // extras as null.
        if (action != null) {
            actions.add(new Pair<>(action, intent));
        }
    }

    /**
     * Refreshes the row of the session in the sessions tab; what is the kind of refresh of
     * SessionsFragment.updateHolder.
     */
    public void updateSessionsHolder(SessionInfo sessionInfo, int what) {
        // Without a session id there is no row to refresh.
        if (sessionInfo == null || sessionInfo.getSessionId() == null) {
            return;
        }
        // Fragments are touched only on the UI thread; if the sessions tab is absent, the refresh
        // is skipped.
        mainActivity.runOnUiThread(() ->
                mainActivity.getSessionsTab().ifPresent(fragment -> fragment.updateHolder(sessionInfo.getSessionId(), what)));
    }

    @Override
    public void run() {
        // The loop stops when the thread is interrupted, either here or through take throwing
        // InterruptedException.
        while (!isInterrupted()) {
            Pair<String, Intent> next;
            try {
                next = actions.take();
            } catch (InterruptedException e) {
                return;
            }
            // clear discards the actions still waiting as well; actions added later are taken and
            // cleared in turn.
            if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
                actions.clear();
                continue;
            }
            // Catching Exception keeps one bad action from ending the thread and stalling the rest
            // of the queue.
            try {
                doAction(next.first, next.second);
            } catch (Exception e) {
                ClientSingleton.toLog(TAG, "action " + next.first + " failed: " + e);
            }
        }
    }

    private void doAction(String action, Intent intent) {
        String contactId = intent == null ? null : intent.getStringExtra("contactId");
        String sessionId = intent == null ? null : intent.getStringExtra("sessionId");

        if (IntentConstants.CONTACT_STATUS_CHANGED.equals(action)
                || IntentConstants.CONTACT_STATE_CHANGED.equals(action)) {
            // Picks the kind of refresh: CONTACT_STATUS_CHANGED gives updateHolder(contactId, 1)
            // and updateHolderStatus, while CONTACT_STATE_CHANGED gives updateHolder(contactId, 3)
            // and updateHolderState.
            boolean status = IntentConstants.CONTACT_STATUS_CHANGED.equals(action);
            // Worked out on this thread before posting; true only when a connector exists and its
            // user id equals contactId.
            boolean myself = contactId != null && ClientSingleton.getClassSingleton().getClientConnector() != null
                    && contactId.equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
            mainActivity.runOnUiThread(() -> {
                if (contactId != null) {
                    mainActivity.getContactsTab().ifPresent(fragment -> fragment.updateHolder(contactId, status ? 1 : 3));
                    mainActivity.getSessionsTab().ifPresent(fragment -> {
                        if (status) {
                            fragment.updateHolderStatus(contactId);
                        } else {
                            fragment.updateHolderState(contactId);
                        }
                    });
                }
                mainActivity.getSpeedDialTab().ifPresent(fragment -> fragment.stateChanged());
                if (myself) {
                    mainActivity.userStateChanged();
                }
            });
        } else if (IntentConstants.CONTACT_IMAGE_CHANGED.equals(action) || Constants.IMAGE_LOAD.equals(action)) {
            if (contactId == null) {
                return;
            }
            // The session is looked up here, off the UI thread; null when the contact has none,
            // and then no avatar update is made.
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(contactId);
            mainActivity.runOnUiThread(() -> {
                mainActivity.getContactsTab().ifPresent(fragment -> fragment.updateHolder(contactId, 0));
                if (sessionInfo != null) {
                    mainActivity.updateAvatar(sessionInfo.getSessionId());
                }
                if (ClientSingleton.getClassSingleton().getClientConnector() != null
                        && contactId.equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
                    mainActivity.initAvatar();
                }
            });
        } else if (IntentConstants.CONTACT_ADDED.equals(action)
                || IntentConstants.CONTACT_REMOVED.equals(action)
                || Constants.RELOAD_CONTACTS.equals(action)) {
            mainActivity.runOnUiThread(mainActivity::updateContactsTab);
        } else if (IntentConstants.MESSAGE_RECEIVED.equals(action)
                || IntentConstants.MESSAGES_LOADED.equals(action)
                || IntentConstants.UPDATED_MESSAGE.equals(action)
                || IntentConstants.REMOVED_MESSAGE.equals(action)
                || IntentConstants.SESSION_UPDATED.equals(action)) {
            // A message action without a session id refreshes no tab, but the new-message check
            // below still runs.
            if (sessionId != null) {
                mainActivity.runOnUiThread(() -> {
                    mainActivity.getSessionsTab().ifPresent(fragment -> fragment.updateHolder(sessionId, 2));
                    mainActivity.getCallsTab().ifPresent(fragment -> fragment.updateHolder(sessionId));
                });
            }
            NewMessagesControl.getInstance().checkNewMessages();
        } else if (IntentConstants.SESSION_CREATED.equals(action)
                || IntentConstants.SESSION_REMOVED.equals(action)
                || IntentConstants.SESSIONS_EVENT.equals(action)
                || Constants.SESSION_CLEARE.equals(action)) {
            // Session list changes rebuild the whole sessions tab rather than a single row.
            mainActivity.runOnUiThread(mainActivity::updateSessionsTab);
            NewMessagesControl.getInstance().checkNewMessages();
        } else if (IntentConstants.CALL_MESSAGE_RECEIVED.equals(action) || Constants.CALL_REPORT.equals(action)) {
            mainActivity.runOnUiThread(() -> mainActivity.getCallsTab().ifPresent(fragment -> {
                if (sessionId != null) {
                    // A new call record may belong to a session not listed yet.
                    fragment.updateCallIsHistory();
                    fragment.updateHolder(sessionId);
                    fragment.setNewCallsCounter(sessionId);
                } else {
                    // Without a session id, the call handlers are refreshed instead of one row.
                    fragment.updateCallHandlers();
                }
            }));
            NewMessagesControl.getInstance().checkNewMessages();
        } else if (Constants.DATA_LOADED.equals(action) || Constants.PUSHSTARTED_INIT_OK.equals(action)) {
            // Both data loaded and push start lead to the same makeAction call.
            mainActivity.runOnUiThread(() -> mainActivity.makeAction(4));
        } else if (Constants.START_LOGIN.equals(action)) {
            mainActivity.runOnUiThread(() -> mainActivity.makeAction(0, MainActivity.LOGIN_TAB));
        } else {
            // Unknown actions, including those the earlier branches skip, are only logged.
            ClientSingleton.toLog(TAG, "action not handled: " + action);
        }
    }
}
