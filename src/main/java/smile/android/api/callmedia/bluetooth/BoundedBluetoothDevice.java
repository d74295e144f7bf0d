/*
 * Wraps one paired Bluetooth device and tracks several things about it: its per-profile connection
 * states, the candidate profiles derived from its device class, a wearable flag, and
 * AudioDeviceInfo entries stored by int key. The constructor fills the profile list and the
 * wearable flag once, using a reflective class-match call. The two setCurrentConnectionState
 * overloads fill the state map in different ways: one queries a live BluetoothProfile proxy, the
 * other stamps a single state onto every known profile. getCurrentConnectionState then collapses
 * that map to one value. Equality and hashing go by hardware address, so instances behave as
 * per-device keys.
 */
package smile.android.api.callmedia.bluetooth;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;

public class BoundedBluetoothDevice {

    /**
     * All address, name and class lookups in this class go through this device.
     */
    private final BluetoothDevice bluetoothDevice;


    /**
     * These codes are passed as the int argument of the reflective doesClassMatch call in
     * initBluetoothProfiles. They are not the BluetoothProfile ids that end up stored in
     * bluetoothProfiles.
     */
    private final int PROFILE_HEADSET = 0;
    private final int PROFILE_A2DP = 1;
    private final int PROFILE_OPP = 2;
    private final int PROFILE_HID = 3;
    private final int PROFILE_PANU = 4;
    private final int PROFILE_NAP = 5;
    private final int PROFILE_A2DP_SINK = 6;


    private final String TAG = getClass().getSimpleName();
    /**
     * Holds the profile ids chosen in initBluetoothProfiles; removeCurrentConnectionState can
     * shrink it. getBluetoothProfiles returns this list itself, so changes made by callers land
     * here.
     */
    private final ArrayList<Integer> bluetoothProfiles = new ArrayList<>();
    /**
     * Maps a profile id to its last recorded connection state; both setCurrentConnectionState
     * overloads write to it.
     */
    private final Map<Integer, Integer> currentConnectionState = new HashMap<>();
    private final Map<Integer, AudioDeviceInfo> audioDeviceInfoMap = new HashMap<>();
    /**
     * Only setCurrentConnectionState(int) sets this field, and only isConnected reads it.
     */
    private int currentState;
    private boolean isWearable = false;

    /**
     * The profiles and the wearable flag are decided once, here, from the device class. A null
     * class leaves the list empty and the flag false. The log line checks for a null class before
     * reading its device class.
     */
    public BoundedBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
        initBluetoothProfiles();
        ClientSingleton.toLog(TAG, "bluetoothDevice=" + bluetoothDevice.getName() + " bluetoothDevice.getBluetoothClass()=" + bluetoothDevice.getBluetoothClass() + " getDeviceClass()=" + (bluetoothDevice.getBluetoothClass() != null ? bluetoothDevice.getBluetoothClass().getDeviceClass() : "NULL"));

    }

    /**
     * Reflects only the last value passed to setCurrentConnectionState(int). The per-profile
     * overload does not touch currentState, so a profile reported connected through a
     * BluetoothProfile query leaves this false until the int overload is called.
     */
    public boolean isConnected() {
        return currentState == BluetoothProfile.STATE_CONNECTED;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public ArrayList<Integer> getBluetoothProfiles() {
        return bluetoothProfiles;
    }

    public boolean isWearable() {
        return isWearable;
    }

    public void setWearable(boolean wearable) {
        isWearable = wearable;
    }

    /**
     * Collapses the map as follows: if any profile is connected or connecting, the result is
     * STATE_CONNECTING, even when every profile is STATE_CONNECTED; otherwise, including for an
     * empty map, it is STATE_DISCONNECTED. For example, {HEADSET: CONNECTED, A2DP: DISCONNECTED}
     * yields STATE_CONNECTING.
     */
    public int getCurrentConnectionState() {
        if (!currentConnectionState.values().stream()
                .filter(integer -> integer == BluetoothProfile.STATE_CONNECTED || integer == BluetoothProfile.STATE_CONNECTING)
                .collect(Collectors.toList()).isEmpty()) {
            return BluetoothProfile.STATE_CONNECTING;
        } else {
            return BluetoothProfile.STATE_DISCONNECTED;

        }
    }

    /**
     * Asks the profile proxy for this device's state and stores it under the given profile key,
     * adding the key if it is absent. Any exception from the query, including one from a null
     * proxy, is logged and leaves the map unchanged.
     */
    public void setCurrentConnectionState(int profile, BluetoothProfile bluetoothProfile) {

        try {
            int state = bluetoothProfile.getConnectionState(getBluetoothDevice());
            currentConnectionState.put(profile, state);
            if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING) {
                ClientSingleton.toLog(TAG, "setCurrentConnectionState bluetoothDevice.getName()=" + bluetoothDevice.getName() + "  " + currentConnectionState + " isWearableWatch = " + isWearableWatch() + " isWearable=" + isWearable());
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "setCurrentConnectionState bluetoothDevice.getName()=" + bluetoothDevice.getName() + " error :" + e.getMessage());
        }


    }

    /**
     * Sets every known profile of this device to the given connection state
     * and returns whether the device is wearable.
     */
    public boolean setCurrentConnectionState(int state) {
        this.currentState = state;
        // When nothing has been recorded yet, the map is seeded from the derived profile list so
        // every candidate profile gets the state. Otherwise only keys already present are
        // overwritten, so list entries missing from the map are not added. Replacing values for
        // existing keys does not change the map's structure, so iterating keySet while writing is
        // allowed here.
        if (currentConnectionState.isEmpty()) {
            bluetoothProfiles.stream().forEach(integer -> currentConnectionState.put(integer, state));
        } else {
            currentConnectionState.keySet().stream().forEach(integer -> currentConnectionState.put(integer, state));
        }
        if (state == BluetoothProfile.STATE_CONNECTED || state == BluetoothProfile.STATE_CONNECTING) {
            ClientSingleton.toLog(TAG, "setCurrentConnectionState bluetoothDevice.getName()=" + (bluetoothDevice.getName() == null ? bluetoothDevice.toString() : bluetoothDevice.getName()) + "  " + currentConnectionState);
        }
        return isWearable();
    }

    /**
     * The tag is a profile id; the method drops its state entry and every occurrence of it in the
     * profile list. The loop runs backwards so that removing by index does not skip the element
     * that shifts into place, and get(i) is unboxed before being compared with the int.
     */
    public void removeCurrentConnectionState(int tag) {
        currentConnectionState.remove(tag);
        //remove from the profiles list
        for (int i = bluetoothProfiles.size() - 1; i >= 0; i--) {
            if (bluetoothProfiles.get(i) == tag) {
                bluetoothProfiles.remove(i);
            }
        }
    }

    /**
     * Returns an empty list when the device reports no UUIDs, which comes back as null.
     */
    public List<UUID> getUuids() {
        List uuids = new ArrayList<>();
        ParcelUuid[] parcelUuids = bluetoothDevice.getUuids();
        if (parcelUuids != null) {
            Arrays.
                    asList(parcelUuids).
                    stream().forEach(uuid -> uuids.add(uuid.getUuid()));
        }

        return uuids;
    }

    /**
     * Only loudspeaker-class devices get MODE_NORMAL; every other class, and a device with no
     * class at all, gets MODE_IN_COMMUNICATION.
     */
    public int getAudioManagerMode() {
        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();
        if (bluetoothClass == null) {
            return AudioManager.MODE_IN_COMMUNICATION;
        }
        switch (bluetoothClass.getDeviceClass()) {
            case BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER:
                return AudioManager.MODE_NORMAL;
        }
        return AudioManager.MODE_IN_COMMUNICATION;
    }

    private void getBluetoothClass() {
        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();

        Log.d("found", "type " + bluetoothDevice.getType());
        Log.d("found", "type " + bluetoothDevice.getAddress());
        if (bluetoothClass != null) {

            Log.d("found", "class " + bluetoothClass.getDeviceClass());
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER));
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE));
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO));


            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO));
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_HIFI_AUDIO));
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_DISPLAY_AND_LOUDSPEAKER));
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_VIDEO_CONFERENCING));
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET));
            Log.d("found", "BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.AUDIO_VIDEO_PORTABLE_AUDIO));


            Log.d("found", "BluetoothClass.Device.COMPUTER_UNCATEGORIZED " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_UNCATEGORIZED));
            Log.d("found", "BluetoothClass.Device.COMPUTER_DESKTOP " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_DESKTOP));
            Log.d("found", "BluetoothClass.Device.COMPUTER_LAPTOP " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_LAPTOP));
            Log.d("found", "BluetoothClass.Device.COMPUTER_WEARABLE " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.COMPUTER_WEARABLE));

            Log.d("found", "BluetoothClass.Device.WEARABLE_UNCATEGORIZED " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_UNCATEGORIZED));
            Log.d("found", "BluetoothClass.Device.WEARABLE_WRIST_WATCH " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH));
            Log.d("found", "BluetoothClass.Device.WEARABLE_PAGER " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_PAGER));
            Log.d("found", "BluetoothClass.Device.WEARABLE_JACKET " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_JACKET));
            Log.d("found", "BluetoothClass.Device.WEARABLE_HELMET " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_HELMET));
            Log.d("found", "BluetoothClass.Device.WEARABLE_GLASSES " + (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_GLASSES));
        }
    }

    /**
     * Returns true for a wrist watch, an uncategorized wearable, or a device class equal to
     * Major.UNCATEGORIZED, but only when the device's address is not among the AudioManager's
     * available communication devices. Below Android 12 (S) that address check always gives false,
     * so the class alone decides. The set of classes differs from the one that sets the wearable
     * flag.
     */
    public boolean isWearableWatch() {

        if (bluetoothDevice == null) {
            return false;
        }
        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();

        if (bluetoothClass == null) {
            return false;
        }
        return (bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH ||

                bluetoothClass.getDeviceClass() == BluetoothClass.Device.WEARABLE_UNCATEGORIZED ||

                bluetoothClass.getDeviceClass() == BluetoothClass.Device.Major.UNCATEGORIZED) && !isCommunicationDevice(this.bluetoothDevice);

    }

    private void initBluetoothProfiles() {

        BluetoothClass bluetoothClass = bluetoothDevice.getBluetoothClass();

        if (bluetoothClass == null) {
            return;
        }

        // The headset check runs first, and a match there decides whether the block below runs at
        // all.
        if (doesclassMatch(PROFILE_HEADSET, bluetoothClass)) {
            bluetoothProfiles.add(BluetoothProfile.HEADSET);
        }

        //other types of profiles will be ignored if a headset profile can be found on the device

        if (bluetoothProfiles.isEmpty()) {
            if (doesclassMatch(PROFILE_A2DP, bluetoothClass)) {
                bluetoothProfiles.add(BluetoothProfile.A2DP);
            }
            if (doesclassMatch(PROFILE_OPP, bluetoothClass)) {
                bluetoothProfiles.add(20);
            }

            if (doesclassMatch(PROFILE_HID, bluetoothClass)) {
                bluetoothProfiles.add(4);
            }

            if (doesclassMatch(PROFILE_PANU, bluetoothClass)) {
                bluetoothProfiles.add(5);
            }

            if (doesclassMatch(PROFILE_A2DP_SINK, bluetoothClass)) {
                bluetoothProfiles.add(11);
            }

        }

        // Every wearable class except wrist watch sets the flag. This runs whether or not a
        // headset profile was found, so a device can have HEADSET in its list and still be
        // wearable.
        int deviceClass = bluetoothClass.getDeviceClass();
        if (deviceClass == BluetoothClass.Device.WEARABLE_UNCATEGORIZED ||
                deviceClass == BluetoothClass.Device.WEARABLE_PAGER ||
                deviceClass == BluetoothClass.Device.WEARABLE_JACKET ||
                deviceClass == BluetoothClass.Device.WEARABLE_HELMET ||
                deviceClass == BluetoothClass.Device.WEARABLE_GLASSES

        ) {
            setWearable(true);
        }

    }

    /**
     * Unlike isWearableWatch, this checks only the class and ignores the communication-device
     * list. Any exception thrown while reading the class gives false.
     */
    public boolean isWearableWristWatch() {

        try {
            return bluetoothDevice != null && bluetoothDevice.getBluetoothClass() != null && bluetoothDevice.getBluetoothClass().getDeviceClass() == BluetoothClass.Device.WEARABLE_WRIST_WATCH;

        } catch (Exception e) {
            return false;
        }


    }

    /**
     * This is an overload taking a String, not an override of equals. It does an exact,
     * case-sensitive address comparison, and a null address or a null device gives false.
     */
    public boolean equals(String address) {
        boolean isEqual = false;
        if (address != null && bluetoothDevice != null) {
            isEqual = address.equals(bluetoothDevice.getAddress());
        }
        return isEqual;
    }

    /**
     * hidden method to check the class of the given bluetooth device
     */
    private static boolean doesclassMatch(int profile, BluetoothClass bluetoothClass) {
        try {
            // getMethod only finds public methods. Any failure, such as the method being absent or
            // the invoke throwing, prints the stack trace and returns false, so that profile is
            // simply not added.
            Method method = BluetoothClass.class.getMethod("doesClassMatch", int.class);
            method.setAccessible(true);
            return (boolean) method.invoke(bluetoothClass, profile);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String toString() {
        // Falls back to the device's own toString when it reports no name.
        return "BoundedBluetoothDevice " + (bluetoothDevice.getName() == null ? bluetoothDevice.toString() : bluetoothDevice.getName());
    }

    private boolean isCommunicationDevice(BluetoothDevice bluetoothDevice) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // The system service is looked up through the application context held by
            // ClientSingleton.
            AudioManager audioManager = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                List<AudioDeviceInfo> communicationDevices = audioManager.getAvailableCommunicationDevices();

                for (AudioDeviceInfo device : communicationDevices) {

                    // Both addresses must be non-empty, so two empty addresses never count as a
                    // match.
                    if (device.getAddress() != null &&
                            !device.getAddress().isEmpty() &&
                            bluetoothDevice.getAddress() != null &&
                            !bluetoothDevice.getAddress().isEmpty() &&
                            device.getAddress().equals(bluetoothDevice.getAddress())

                    ) {
                        return true;
                    }
                }
            }

        }
        return false;

    }

    /**
     * An empty map clears every stored entry. A non-empty map is merged in, replacing entries that
     * have the same key and keeping all others, so a single key cannot be dropped this way.
     */
    public void setAudioDeviceInfos(Map<Integer, AudioDeviceInfo> audioDeviceInfoMap) {
        if (audioDeviceInfoMap.isEmpty()) {
            this.audioDeviceInfoMap.clear();
        } else {
            this.audioDeviceInfoMap.putAll(audioDeviceInfoMap);
        }
    }

    public void removeAudioDeviceInfos() {
        this.audioDeviceInfoMap.clear();
    }

    public AudioDeviceInfo getAudioDeviceInfo(int type) {
        return this.audioDeviceInfoMap.get(type);
    }


    public boolean hasAudioDeviceInfo() {
        return !this.audioDeviceInfoMap.isEmpty();
    }


    /**
     * Package-private; equals and hashCode both rely on it.
     */
    String getAddress() {
        return this.bluetoothDevice.getAddress();
    }

    /**
     * A BoundedBluetoothDevice or a BluetoothDevice is compared by address. Any other object is
     * compared to its toString, so a plain address String also matches. This agrees with hashCode,
     * which hashes the same address.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BoundedBluetoothDevice) {
            BoundedBluetoothDevice other = (BoundedBluetoothDevice) obj;

            return this.getAddress().equals(other.getAddress());
        } else if (obj instanceof BluetoothDevice) {
            BluetoothDevice other = (BluetoothDevice) obj;

            return this.getAddress().equals(other.getAddress());
        } else {
            return this.getAddress().equals(obj.toString());
        }
    }

    @Override
    public int hashCode() {
        return this.getAddress().hashCode();
    }
}
