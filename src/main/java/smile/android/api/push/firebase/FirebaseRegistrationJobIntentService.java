/*
 * Fetches the current Firebase Cloud Messaging registration token in a queued background job and
 * registers it with the client connector as the device token. enqueueWork schedules the job under
 * JOB_ID. onHandleWork then requests the token, and when that asynchronous task completes it runs
 * sendRegistrationToServer on the event thread pool. If registering with the connector throws, the
 * token is stored locally under PROPERTY_REG_ID. deleteFirebaseInstanceId resets local parameters
 * and logs the PROPERTY_REG_ID_REMOVED flag.
 */
package smile.android.api.push.firebase;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.firebase.messaging.FirebaseMessaging;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;

public class FirebaseRegistrationJobIntentService extends JobIntentService {

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1045;
    /**
     * Properties
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_REG_ID_REMOVED = "registration_id_removed";

    private static final String TAG = "FRBJobIntentService";

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService expects one fixed job id per service class, so every enqueue uses
        // JOB_ID.
        enqueueWork(context, FirebaseRegistrationJobIntentService.class, JOB_ID, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {

        ClientSingleton.toLog(TAG, "CLOUD onHandleWork request token ");
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // getResult throws when the token request failed; the catch then logs the
                    // error and nothing is registered.
                    try {
                        // Get new FCM registration token
                        String token = task.getResult();

                        ClientSingleton.toLog("ClientListener", "CLOUD Refreshed token: " + token);
                        // The listener only receives the token; the connector call is handed off
                        // to the event thread pool.
                        EventThreadPoolManager.getInstance().execute(() -> sendRegistrationToServer(token));
                    } catch (Exception e) {
                        ClientSingleton.errorToLog(e);
                    }
                });

    }

    /**
     * @param token The new token.
     */
    public static void sendRegistrationToServer(String token) {
        try {

            String key = "gcm" + "";
            ClientSingleton.getClassSingleton().getClientConnector().setDeviceToken(key, token, 0);
            ClientSingleton.toLog(TAG, "CLOUD sendRegistrationIdToBackend key: " + key + " token=" + token);

        } catch (Exception e) {
            // Fallback path: when the connector call throws for any reason, the token is kept in
            // local settings under PROPERTY_REG_ID.
            ClientSettings.setLocalParameter(PROPERTY_REG_ID, token);
            ClientSingleton.toLog(TAG, "CLOUD storeRegistrationId ClientSettings.getString(PROPERTY_REG_ID, \"\"): " + ClientSettings.getLocalString(PROPERTY_REG_ID, ""));
        }
    }

    /**
     * Resets the local parameters and logs whether the push token was removed.
     */
    public static void deleteFirebaseInstanceId() {
        ClientSettings.onExitParameter();
        ClientSingleton.toLog(TAG, "isPushTokenRemoved " + ClientSettings.getLocalBoolean(PROPERTY_REG_ID_REMOVED, false));
    }


}
