package smile.android.api.services.servicemanager;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Binding to the app's own services.
 */
public class AndroidServiceManager {

    private static final String TAG = "AndroidServiceManager";

    private AndroidServiceManager() {
    }

    /**
     * Binds connection to the service of serviceIntent, creating the service when needed.
     *
     * @return whether the service could be bound
     */
    public static boolean runService(Context context, Intent serviceIntent, ServiceConnection connection) {
        try {
            boolean bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
            ClientSingleton.toLog(TAG, "runService " + serviceIntent.getComponent() + " bound=" + bound);
            return bound;
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "runService error: " + e);
            return false;
        }
    }
}
