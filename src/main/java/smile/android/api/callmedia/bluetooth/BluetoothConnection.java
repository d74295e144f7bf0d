/*
 * Keeps a table of the phone's bonded Bluetooth devices, keyed by hardware address, and routes
 * call audio to one of them. Entries come from collectBoundedDevices, from the headset and A2DP
 * profile proxies that initBluetoothProfiles requests, and from setBluetoothDeviceState.
 * connectBluetoothListeners then attaches SCO and A2DP audio outputs to entries that already
 * exist. getConnectedBluetoothDevice picks the first connected entry that the wearable-watch flag
 * does not exclude, and setBluetoothSco and releaseBluetoothSco move call audio to and from that
 * device, so the table must be filled before audio outputs can be matched to it.
 */
package smile.android.api.callmedia.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smile.android.api.callmedia.bluetooth.receivers.BluetoothStateChangedBroadcastReceiver;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * The Bluetooth audio devices of the phone: the bonded devices (BoundedBluetoothDevice) with their
 * connection state from the headset and A2DP profiles and from the connection broadcasts, their
 * audio outputs, and the SCO link that carries call audio to a headset. Wearable watches are left
 * out while a call is placed (setDismissWearableWatch), so call audio does not go to a watch.
 */
public class BluetoothConnection {

    /**
     * Only stored by setCurBluetoothButtonState and read back by getCurBluetoothButtonState;
     * nothing in this class acts on the value.
     */
    public enum BLUETOOTH_BUTTON_STATE {
        CAN_ANSWER,
        CAN_NOT_ANSWER,
        CAN_DISCONNECT
    }

    private final String TAG = getClass().getSimpleName();

    /**
     * Written from the profile listener, the audio device callback and public callers, hence the
     * concurrent map; this class never removes an entry, so a device stays listed once seen.
     */
    private final Map<String, BoundedBluetoothDevice> boundedDevices = new ConcurrentHashMap<>();
    private BLUETOOTH_BUTTON_STATE curBluetoothButtonState = BLUETOOTH_BUTTON_STATE.CAN_ANSWER;
    /**
     * While true, isUsable rejects both kinds of wearable watch, so they are never chosen for call
     * audio.
     */
    private boolean isWearableWatchDismissed = false;
    /**
     * Null means not registered; the register and unregister methods use this as their guard
     * against doing the work twice.
     */
    private BluetoothStateChangedBroadcastReceiver bluetoothStateReceiver;
    private AudioDeviceCallback audioDeviceCallback;
    /**
     * Runs once for each getProfileProxy request, so once for HEADSET and once for A2DP, and marks
     * every device the profile reports as connected, creating its entry if needed.
     */
    private final BluetoothProfile.ServiceListener profileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            ClientSingleton.toLog(TAG, "onServiceConnected profile=" + profile);
            // From Android 12 getConnectedDevices needs BLUETOOTH_CONNECT; without it the listener
            // records nothing.
            if (!hasConnectPermission()) {
                return;
            }
            try {
                for (BluetoothDevice device : proxy.getConnectedDevices()) {
                    BoundedBluetoothDevice bounded = getBoundedDevice(device);
                    // The profile and its proxy are handed to the device first, then the state is
                    // set to connected, so each reported device ends as connected whatever the
                    // profile call recorded.
                    bounded.setCurrentConnectionState(profile, proxy);
                    bounded.setCurrentConnectionState(BluetoothProfile.STATE_CONNECTED);
                }
            } catch (SecurityException e) {
                ClientSingleton.toLog(TAG, "onServiceConnected " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            ClientSingleton.toLog(TAG, "onServiceDisconnected profile=" + profile);
        }
    };

    private Context getContext() {
        return ClientSingleton.getApplicationContext();
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Null when the device has no BluetoothManager; every caller returns early on null.
     */
    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    /**
     * Below API 31 BLUETOOTH_CONNECT is not a runtime permission, so the check counts as passed
     * there.
     */
    private boolean hasConnectPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Get-or-create by address, so the profile listener, broadcasts and audio callbacks all update
     * the same object for one device.
     */
    private BoundedBluetoothDevice getBoundedDevice(BluetoothDevice device) {
        BoundedBluetoothDevice bounded = boundedDevices.get(device.getAddress());
        if (bounded == null) {
            bounded = new BoundedBluetoothDevice(device);
            boundedDevices.put(device.getAddress(), bounded);
        }
        return bounded;
    }

    /**
     * Takes the devices bonded with the phone.
     */
    public void collectBoundedDevices() {
        // Adds an entry for each bonded device without changing its state; entries already present
        // are kept as they are.
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !hasConnectPermission()) {
            return;
        }
        try {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                getBoundedDevice(device);
            }
        } catch (SecurityException e) {
            ClientSingleton.toLog(TAG, "collectBoundedDevices " + e.getMessage());
        }
        ClientSingleton.toLog(TAG, "collectBoundedDevices " + boundedDevices.values());
    }

    /**
     * Asks the headset and A2DP profiles which devices are connected now.
     */
    public void initBluetoothProfiles() {
        // getProfileProxy answers asynchronously through profileListener, so the connected states
        // are not known when this method returns.
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        try {
            adapter.getProfileProxy(getContext(), profileListener, BluetoothProfile.HEADSET);
            adapter.getProfileProxy(getContext(), profileListener, BluetoothProfile.A2DP);
        } catch (SecurityException e) {
            ClientSingleton.toLog(TAG, "initBluetoothProfiles " + e.getMessage());
        }
    }

    /**
     * Follows connection changes and the audio outputs that come and go.
     */
    public void connectBluetoothListeners() {
        // Both registrations are guarded, so calling this again does not register a second
        // receiver or callback.
        registerBluetoothAudioStateReceiver();
        if (audioDeviceCallback == null) {
            audioDeviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    updateAudioDeviceInfos(addedDevices, true);
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    updateAudioDeviceInfos(removedDevices, false);
                }
            };
            // Callbacks are delivered on the main looper.
            getAudioManager().registerAudioDeviceCallback(audioDeviceCallback, new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Only SCO and A2DP outputs whose address already has an entry are handled; others are
     * skipped, so an output of a device not yet collected is lost.
     */
    private void updateAudioDeviceInfos(AudioDeviceInfo[] devices, boolean added) {
        for (AudioDeviceInfo info : devices) {
            if (info.getType() != AudioDeviceInfo.TYPE_BLUETOOTH_SCO && info.getType() != AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                continue;
            }
            BoundedBluetoothDevice bounded = boundedDevices.get(info.getAddress());
            if (bounded == null) {
                continue;
            }
            if (added) {
                // An added output replaces the device's map with just that one type, e.g. an A2DP
                // output gives {A2DP: info}.
                Map<Integer, AudioDeviceInfo> map = new HashMap<>();
                map.put(info.getType(), info);
                bounded.setAudioDeviceInfos(map);
            } else {
                // Any removed SCO or A2DP output clears all outputs recorded for that device.
                bounded.removeAudioDeviceInfos();
            }
        }
    }

    public void registerBluetoothAudioStateReceiver() {
        if (bluetoothStateReceiver != null) {
            return;
        }
        bluetoothStateReceiver = new BluetoothStateChangedBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        // Listens for headset connection and audio state changes; exported so the system
        // broadcasts reach it.
        ContextCompat.registerReceiver(getContext(), bluetoothStateReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    public void unregisterBluetoothAudioStateReceiver() {
        if (bluetoothStateReceiver == null) {
            return;
        }
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver the context does
            // not hold; it is ignored and the field is cleared either way.
            getContext().unregisterReceiver(bluetoothStateReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        bluetoothStateReceiver = null;
    }

    /**
     * Records a connection state from a broadcast.
     *
     * @return whether the device is a wearable
     */
    public boolean setBluetoothDeviceState(BluetoothDevice bluetoothDevice, int connectionState) {
        if (bluetoothDevice == null) {
            return false;
        }
        BoundedBluetoothDevice bounded = getBoundedDevice(bluetoothDevice);
        // setCurrentConnectionState always runs first; isWearableWatch is consulted only when that
        // call returns false.
        boolean isWearable = bounded.setCurrentConnectionState(connectionState) || bounded.isWearableWatch();
        ClientSingleton.toLog(TAG, "setBluetoothDeviceState " + bounded + " state=" + connectionState + " wearable=" + isWearable);
        return isWearable;
    }

    private boolean isUsable(BoundedBluetoothDevice bounded) {
        // Example: a connected wrist watch is usable normally, but not after
        // setDismissWearableWatch; a disconnected device is never usable.
        return bounded.isConnected() && !(isWearableWatchDismissed && (bounded.isWearableWatch() || bounded.isWearableWristWatch()));
    }

    /**
     * A connected audio device, or null.
     */
    public BluetoothDevice getConnectedBluetoothDevice() {
        // Returns the first usable entry in the map's iteration order, which does not follow
        // connection order, so with two usable devices either may be returned.
        for (BoundedBluetoothDevice bounded : boundedDevices.values()) {
            if (isUsable(bounded)) {
                return bounded.getBluetoothDevice();
            }
        }
        return null;
    }

    /**
     * The bonded device an audio output belongs to.
     */
    public BluetoothDevice getConnectedBluetoothDevice(AudioDeviceInfo audioDevice) throws Exception {
        // Fails with an exception rather than returning null, so callers must catch it.
        if (audioDevice == null) {
            throw new Exception("no audio device");
        }
        // Only the address is matched; the connection state of the entry is not checked.
        BoundedBluetoothDevice bounded = boundedDevices.get(audioDevice.getAddress());
        if (bounded == null) {
            throw new Exception("no bonded device with address " + audioDevice.getAddress());
        }
        return bounded.getBluetoothDevice();
    }

    /**
     * The audio output (SCO first, then A2DP) of the device with this address, or null.
     */
    public AudioDeviceInfo getAudioDeviceInfo(String address) {
        if (address == null) {
            return null;
        }
        BoundedBluetoothDevice bounded = boundedDevices.get(address);
        // Outputs recorded by the audio device callback are used first, SCO before A2DP.
        if (bounded != null && bounded.hasAudioDeviceInfo()) {
            AudioDeviceInfo info = bounded.getAudioDeviceInfo(AudioDeviceInfo.TYPE_BLUETOOTH_SCO);
            return info != null ? info : bounded.getAudioDeviceInfo(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP);
        }
        AudioDeviceInfo found = null;
        // Otherwise the current outputs are scanned: an SCO output for the address returns at
        // once, else the last matching non-SCO output is kept, e.g. outputs A2DP then SCO give
        // SCO, only A2DP gives A2DP.
        for (AudioDeviceInfo info : getAudioManager().getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (address.equals(info.getAddress())) {
                if (info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return info;
                }
                found = info;
            }
        }
        return found;
    }

    public boolean isBluetoothDeviceConnected() {
        return getConnectedBluetoothDevice() != null;
    }

    /**
     * Whether the connected device is a car kit.
     */
    public boolean isAudioVideoCarClass() {
        // Looks only at the device getConnectedBluetoothDevice chooses, so an excluded watch or a
        // second device is not checked.
        BluetoothDevice device = getConnectedBluetoothDevice();
        if (device == null) {
            return false;
        }
        try {
            BluetoothClass bluetoothClass = device.getBluetoothClass();
            return bluetoothClass != null && bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO;
        } catch (SecurityException e) {
            // Without permission to read the class, the device is treated as not a car kit.
            return false;
        }
    }

    public boolean isDeviceThWearableWristWatch(String address) {
        // A null address or unknown device answers false.
        BoundedBluetoothDevice bounded = address != null ? boundedDevices.get(address) : null;
        return bounded != null && bounded.isWearableWristWatch();
    }

    public void setDismissWearableWatch() {
        isWearableWatchDismissed = true;
    }

    public void setEnableWearableWatch() {
        isWearableWatchDismissed = false;
    }

    public void setCurBluetoothButtonState(BLUETOOTH_BUTTON_STATE state) {
        ClientSingleton.toLog(TAG, "setCurBluetoothButtonState " + state);
        curBluetoothButtonState = state;
    }

    public BLUETOOTH_BUTTON_STATE getCurBluetoothButtonState() {
        return curBluetoothButtonState;
    }

    /**
     * Sends call audio to the connected headset.
     */
    public void setBluetoothSco() {
        AudioManager audioManager = getAudioManager();
        ClientSingleton.toLog(TAG, "setBluetoothSco connected=" + isBluetoothDeviceConnected());
        // Does nothing when no device is usable, e.g. when the only connected device is a
        // dismissed watch.
        if (!isBluetoothDeviceConnected()) {
            return;
        }
        // On Android 12 and later the communication-device API is tried first; it returns only if
        // a device is found and setCommunicationDevice accepts it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BluetoothDevice device = getConnectedBluetoothDevice();
            AudioDeviceInfo info = device != null ? getAudioDeviceInfo(device.getAddress()) : null;
            if (info == null) {
                // Falls back to the first SCO device the system offers, which may belong to a
                // different headset than the one chosen above.
                for (AudioDeviceInfo candidate : audioManager.getAvailableCommunicationDevices()) {
                    if (candidate.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                        info = candidate;
                        break;
                    }
                }
            }
            if (info != null && audioManager.setCommunicationDevice(info)) {
                return;
            }
        }
        // The legacy path runs before Android 12 and whenever the newer call found nothing or
        // failed; the mode is set before SCO is started.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    /**
     * Takes call audio back from the headset.
     */
    public void releaseBluetoothSco() {
        AudioManager audioManager = getAudioManager();
        ClientSingleton.toLog(TAG, "releaseBluetoothSco");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo current = audioManager.getCommunicationDevice();
            // Clears the communication device only when it is SCO, so a speaker or earpiece chosen
            // elsewhere is left in place.
            if (current != null && current.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                audioManager.clearCommunicationDevice();
            }
        }
        // The legacy SCO link is stopped only when it is reported on.
        if (audioManager.isBluetoothScoOn()) {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
        }
    }
}
