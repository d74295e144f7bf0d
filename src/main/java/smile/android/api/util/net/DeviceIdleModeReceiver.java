package smile.android.api.util.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;

/**
 * Receives the Doze (device idle) mode changes. When the device leaves idle mode the network may
 * have been cut meanwhile, so the client is told to check its connection.
 */
public class DeviceIdleModeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(intent.getAction())) {
            return;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean isIdle = powerManager != null && powerManager.isDeviceIdleMode();
        ClientSingleton.toLog(getClass().getSimpleName(), "device idle mode changed, idle=" + isIdle);
        if (!isIdle) {
            ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
            if (clientConnector != null) {
                clientConnector.networkConnectionChanged();
            }
        }
    }
}
