/*
 * Fetches the Firebase Cloud Messaging token in a WorkManager job and registers it with the client
 * connector as the device's push token. doWork only starts the token request and then returns. The
 * token arrives later in a completion listener, which passes it to sendRegistrationToServer. That
 * method sets the token under the key "gcm" on a TimerExecutor task. If the connector call throws,
 * the token is saved locally under PROPERTY_REG_ID instead.
 */
package smile.android.api.push.firebase;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.messaging.FirebaseMessaging;

import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;

public class FirebaseRegistrationWorker extends Worker {
    private final static String TAG = "FirebaseRegistrationWorker";
    static final int JOB_ID = 1045;
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String PROPERTY_REG_ID_REMOVED = "registration_id_removed";

    public FirebaseRegistrationWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        ClientSingleton.toLog(TAG, Thread.currentThread().getName() + " CLOUD doWork request token ");
        // Result.success is returned before this listener runs. A failed or throwing token fetch
        // is therefore only logged and never reported to WorkManager.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            try {
                ClientSingleton.toLog("ClientListener", "CLOUD Refreshed task.isSuccessful() = " + task.isSuccessful());
                if (task.isSuccessful()) {
                    String refreshedToken = task.getResult();
                    ClientSingleton.toLog("ClientListener", "CLOUD Refreshed token received");
                    sendRegistrationToServer(refreshedToken);
                }
            } catch (Exception e) {
                ClientSingleton.toLog(TAG, "Error: " + e.getMessage());
            }
        });
        return Result.success();
    }

    public static void sendRegistrationToServer(String token) {
        TimerExecutor.getInstance().start(() -> {
            try {
                String key = "gcm";
                // A null connector throws here and falls into the catch, so the token is still
                // kept locally under PROPERTY_REG_ID.
                ClientSingleton.getClassSingleton().getClientConnector().setDeviceToken(key, token, 0);
                ClientSingleton.toLog(TAG, "CLOUD sendRegistrationIdToBackend key: " + key);
            } catch (Exception e) {
                ClientSettings.setLocalParameter(FirebaseRegistrationWorker.PROPERTY_REG_ID, token);
                // The log reports only whether a non-empty value is now stored, not the token
                // itself.
                ClientSingleton.toLog(TAG, "CLOUD storeRegistrationId stored: " + !ClientSettings.getLocalString(PROPERTY_REG_ID, "").isEmpty());
            }
        });
    }

    /**
     * Clears local settings through onExitParameter and logs the PROPERTY_REG_ID_REMOVED flag. No
     * Firebase call is made here.
     */
    public static void deleteFirebaseInstanceId() {
        ClientSettings.onExitParameter();
        ClientSingleton.toLog(TAG, "isPushTokenRemoved " + ClientSettings.getLocalBoolean(PROPERTY_REG_ID_REMOVED, false));
    }
}
