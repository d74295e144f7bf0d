package smile.android.api.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * Brings the client's connection back after the app's process or background work was stopped:
 * on the restart broadcast (ACTION_RESTART) and after the phone boots or the app is updated.
 * Does nothing while ClientApplication.IS_RESTARTER_RECEIVER is off.
 */
public class SensorRestarterBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_RESTART = "smile.android.api.action.RestartSensor";
    private static final String TAG = "SensorRestarterBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        ClientSingleton.toLog(TAG, "onReceive action=" + action + " IS_RESTARTER_RECEIVER=" + ClientApplication.IS_RESTARTER_RECEIVER);
        if (!ClientApplication.IS_RESTARTER_RECEIVER) {
            return;
        }
        if (!(context.getApplicationContext() instanceof ClientApplication)) {
            return;
        }
        ClientApplication application = (ClientApplication) context.getApplicationContext();
        if (application.getConnector().getClientConnector() == null) {
            application.startConnector();
        } else if (!ClientSingleton.getClassSingleton().isRegisterred()) {
            application.getConnector().sendInit();
        }
    }
}
