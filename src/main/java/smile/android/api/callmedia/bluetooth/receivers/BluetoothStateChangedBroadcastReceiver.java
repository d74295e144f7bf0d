/*
 * Reacts to Bluetooth headset broadcasts by recording the device's connection state or updating
 * the active call screen. It reads the action, the headset state and the device from the intent,
 * and ignores intents that lack either the action or the device. On Android 12 and later the state
 * is handed to the client singleton, which returns whether the device is wearable. On older
 * versions the call screen's audio label and icon are switched on the GUI thread after a 100 ms
 * delay.
 */
package smile.android.api.callmedia.bluetooth.receivers;

import static smile.android.api.mainclasses.ClientSingleton.getApplicationContext;
import static smile.android.api.mainclasses.ClientSingleton.getClassSingleton;
import static smile.android.api.mainclasses.ClientSingleton.toLog;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.CallAudioState;

import smile.android.api.R;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.util.threadpool.TimerExecutor;

public class BluetoothStateChangedBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = "BluetoothStateBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing state extra counts as disconnected, so on older versions such an intent moves
        // the call screen to the earpiece.
        int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        toLog(TAG, hashCode() + " call bluetoothStateReceiver action " + action + " bluetoothDevice = " + bluetoothDevice);
        if (bluetoothDevice == null || action == null) {
            return;
        }
        // The device name can be null, so the device object itself is logged in its place.
        toLog(TAG, hashCode() + " call bluetoothStateReceiver action " + action
                + " device name = " + (bluetoothDevice.getName() == null ? bluetoothDevice : bluetoothDevice.getName())
                + " state=" + state
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean isWearable = getClassSingleton().setBluetoothDeviceState(bluetoothDevice, state);
            toLog(TAG, hashCode() + " call bluetoothStateReceiver action " + action
                    + " device getConnectedBluetoothDevice = " + getClassSingleton().getConnectedBluetoothDevice()
                    + " ClientSingleton.getClassSingleton().isBluetoothDeviceConnected())= " + getClassSingleton().isBluetoothDeviceConnected()
                    + " isWearable=" + isWearable);

        } else {
            CallLayoutNew callLayout = getClassSingleton().getCallLayout();
            // Nothing is scheduled unless a call layout, an active line and a device name all
            // exist, so a named device is always available inside the delayed action.
            if (callLayout == null || getClassSingleton().getActiveLine() == null || bluetoothDevice.getName() == null) return;
            // Update the call screen's audio device label and icon on the GUI thread
            TimerExecutor.getInstance().setMyAction(()->{
                // Only STATE_CONNECTED shows the device name. Every other state, such as
                // connecting or disconnecting, shows the earpiece label and route.
                callLayout.setCurrentCommunicatedDeviceLabel(state == BluetoothProfile.STATE_CONNECTED ? bluetoothDevice.getName() : getApplicationContext().getString(R.string.choice_earpiece));
                callLayout.setCurrentCommunicatedDeviceImage(state == BluetoothProfile.STATE_CONNECTED ? CallAudioState.ROUTE_BLUETOOTH : CallAudioState.ROUTE_EARPIECE, state == BluetoothProfile.STATE_CONNECTED);
            }).startWithDelayInGUIThread(100L);
        }
    }


}
