/*
 * Routes call audio and drives call actions (answer, hold, drop, disconnect) for lines, choosing
 * between a Telecom connection registered for the line and direct requests to the client
 * connector. Connections sit in a map keyed by the LineInfo hashCode: adding to an empty map turns
 * the activity flags on, and emptying it releases the state and turns them off. Audio routing
 * first offers the route to the active line's connection, then falls back to AudioManager, by
 * communication device on API 31+ or by mode, speakerphone and SCO below it. After a 50 ms delay
 * each registered AudioLineListener is told the speakerphone state. initMediaConnect decides
 * whether a new line starts through the connection service controller or through placeCurrentCall.
 */
package smile.android.api.callmedia.mediasession;

import static smile.android.api.mainclasses.ClientSingleton.toLog;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.AudioDevice;
import smile.android.api.audio.PlaybackDevice;
import smile.android.api.audio.call.connectionservice.ConnectionServiceController;
import smile.android.api.audio.call.connectionservice.MyConnection;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.audio.call.phonecallnative.PhoneCallWorker;
import smile.android.api.audio.interfaces.AudioLineListener;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.LineInfo;

public class MediaSessionBaseHelper {
    protected PermissionRequestActivity activity;
    /**
     * Static, so shared by every instance; closeAudioRecorder and setStreamVolumeControl skip
     * their work while it is null, and setAudioDevice replaces it for all instances at once.
     */
    private static AudioDevice audioDevice;
    private AlertDialog adPhones;
    /**
     * Guards initConnectionServiceController so that only the first line after a reset starts a
     * connection; releaseConnectorService or setCallPlaced(false) clears it.
     */
    private boolean isCallPlaced = false;

    private final String TAG = getClass().getSimpleName();

    enum MICROPHONE_STATE {
        STATE_MUTE,
        STATE_NOT_MUTE,
    }

    /**
     * Starts unmuted and changes only through setMicrophoneMute; isMicrophoneMute reads this
     * field, not the platform microphone state.
     */
    private MICROPHONE_STATE currentMicrophoneState = MICROPHONE_STATE.STATE_NOT_MUTE;

    /**
     * Keyed by the listener's hashCode, so adding the same listener twice keeps one entry, and two
     * listeners with equal hash codes replace each other.
     */
    private final HashMap<Integer, AudioLineListener> mAudioLineListeners = new HashMap<>();

    /**
     * Keyed by LineInfo hashCode; only getCurrentLine synchronizes on it, all other accesses are
     * unsynchronized.
     */
    private final Map<Integer, MyConnection> connectionServices = new HashMap<>();

    /**
     * Taken once when the helper is constructed; every phone account and connection request below
     * goes through this instance.
     */
    private final ConnectionServiceController connectionServiceController = ConnectionServiceController.getInstance();

    public void setCallPlaced(boolean callPlaced) {
        isCallPlaced = callPlaced;
    }

    public Activity getActivity() {
        return activity;
    }

    public PhoneAccountHandle registerDefaultPhoneAccount() throws Exception {
        return connectionServiceController.registerDefaultPhoneAccount();
    }

    public void unregisterDefaultPhoneAccount() {
        if (connectionServiceController!=null) {
            try {
                connectionServiceController.unregisterDefaultPhoneAccount();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Any exception from the controller is printed and swallowed, so the caller gets no signal
     * that enabling or disabling failed.
     */
    public void setPhoneAccountEnabled(Activity activity,boolean enabled, int code) {
        try {
            connectionServiceController.setPhoneAccountEnabled(activity,enabled, code);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public PhoneAccount getDefaultPhoneAccount() throws Exception {
        return connectionServiceController.getDefaultPhoneAccount();
    }

    public boolean isCurrentConnectionSelfManaged() {
        return connectionServiceController.isCurrentConnectionSelfManaged();
    }

    public void closeAudioRecorder(){
        if(getAudioDevice() != null)
            getAudioDevice().closeAudioRecorder();
    }

    /**
     * On API 31+ registers a listener, run on the main executor, that maps each new communication
     * device to a CallAudioState route: built-in speaker gives ROUTE_SPEAKER, Bluetooth SCO or
     * A2DP gives ROUTE_BLUETOOTH, and every other type, wired headsets included, stays
     * ROUTE_EARPIECE. Below API 31 nothing is registered. Each call adds another listener, and
     * none is removed in this class.
     */
    public void initAudioManagerListener(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            AudioManager audioManager =
                    (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            audioManager.addOnCommunicationDeviceChangedListener(ClientSingleton.getApplicationContext().getMainExecutor(),audioDeviceInfo -> {
                if (audioDeviceInfo != null){
                audioDeviceInfo.getType();
                int newState = CallAudioState.ROUTE_EARPIECE;
                    switch (audioDeviceInfo.getType()) {
                        case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                            newState = CallAudioState.ROUTE_SPEAKER;
                            break;
                        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                            newState = CallAudioState.ROUTE_BLUETOOTH;
                            break;
                    }
                    try {
                        toLog(TAG, "CommunicationDeviceChangedListener API 31 newState=" + newState +
                                " audioDeviceInfo=" + audioDeviceInfo.getProductName()+
                                " type " + audioDeviceInfo.getType() +
                                " address " + audioDeviceInfo.getAddress() +
                                " isDeviceThWearableWristWatch=" + ClientSingleton.getClassSingleton().isDeviceThWearableWristWatch(audioDeviceInfo.getAddress())+
                                " ClientSingleton.getClassSingleton().getAudioRoute()=" + ClientSingleton.getClassSingleton().getAudioRoute());
                        // The call layout is only updated while one exists; a Bluetooth route
                        // shows the device's product name, any other route shows the earpiece
                        // label. Exceptions from the logging or the layout are ignored so the
                        // listener never throws.
                        if(ClientSingleton.getClassSingleton().getCallLayout()!=null) {
                            ClientSingleton.getClassSingleton().getCallLayout().setCurrentCommunicatedDeviceLabel(newState == CallAudioState.ROUTE_BLUETOOTH
                                    ? String.valueOf(audioDeviceInfo.getProductName()) :ClientSingleton.getApplicationContext().getString(R.string.choice_earpiece));
                            ClientSingleton.getClassSingleton().getCallLayout().setCurrentCommunicatedDeviceImage(newState,
                                    newState == CallAudioState.ROUTE_BLUETOOTH);
                        }
                    } catch (Exception ignore) { }
                }
            });
        }
    }

    public void setStreamVolumeControl(){
        if(audioDevice != null)
            audioDevice.setStreamVolumeControl();
    }

    public void addAudioListener(AudioLineListener listener){
        mAudioLineListeners.put(listener.hashCode(), listener);
        toLog(getClass().getSimpleName(), "addAudioListener mAudioLineListeners=" + mAudioLineListeners.size());
    }

    public void removeAudioListener(AudioLineListener listener){
        // Map.remove returns the removed listener, or null when none was registered under that
        // hash code, and that value is what gets logged.
        toLog(TAG, "removeAudioListener=" +mAudioLineListeners.remove(listener.hashCode()));
    }

    public void setLineRecordingMode(){
        for (AudioLineListener listener : mAudioLineListeners.values()) {
            listener.setLineRecordingMode();
        }
    }

    /**
     * The connection of the active line gets the first chance at the route; only when it does not
     * take it does the platform route change by API level. Example: ROUTE_SPEAKER on API 33 with
     * no registered connection goes to setAudioRoute31, which selects the built-in speaker output.
     */
    public void setAudioRoute(int audioRoute) {
        AudioManager audioManager = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        toLog(TAG, "setAudioRoute audioRoute=" + audioRoute +
                " isBluetoothConnected=" + ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() +
                " isHeadsetConnected = " + ClientSingleton.getClassSingleton().isHeadsetConnected() +
                " audioManager.getMode()=" + audioManager.getMode() +
                " mAudioLineListeners=" + mAudioLineListeners.size());

        if (!setAudioRouteInConnectService(audioRoute)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                setAudioRoute31(audioRoute);
            } else {
                setAudioRouteLow31(audioRoute);
            }
        }

        // Listeners hear isSpeakerphoneOn as read 50 ms later, not the requested route, so a route
        // the platform rejected is reported as it actually stands.
        TimerExecutor.getInstance().setMyAction(() -> {
            toLog(TAG, "setSpeakerphoneOn setAudioRoute send notification isSpeakerphoneOn=" + audioManager.isSpeakerphoneOn() +
                    " AudioManager.getMode()=" + audioManager.getMode() +
                    " mAudioLineListeners=" + mAudioLineListeners.size());
            for (AudioLineListener listener : mAudioLineListeners.values()) {
                listener.setSpeakerphoneOn(isSpeakerphoneOn());
            }

        }).startWithDelay(50);
    }

    /**
     * Below API 31: ROUTE_SPEAKER sets MODE_IN_COMMUNICATION and every other route MODE_NORMAL.
     * ROUTE_BLUETOOTH connects SCO only when there is an active line and SCO is off; every other
     * route releases SCO if it is on. Finally, with an active line and a connected Bluetooth
     * device, the AudioDevice routing follows: BLUETOOTH when speakerphone ended up off, NORMAL
     * when on.
     */
    private void setAudioRouteLow31(int audioRoute) {
        boolean fromSpeakerPhone = false;
        AudioManager audioManager = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioRoute == CallAudioState.ROUTE_SPEAKER) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        } else  {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        if(audioRoute == CallAudioState.ROUTE_BLUETOOTH){
            if (ClientSingleton.getClassSingleton().getActiveLine() != null && !audioManager.isBluetoothScoOn()){
                ClientSingleton.getClassSingleton().connectSCO();
            }
        } else {
            if (audioManager.isBluetoothScoOn()){
                ClientSingleton.getClassSingleton().releaseSCO();
            }
        }
        // fromSpeakerPhone is never set to true, so the speakerphone is switched on only for
        // ROUTE_SPEAKER and off for every other route.
        audioManager.setSpeakerphoneOn(audioRoute == CallAudioState.ROUTE_SPEAKER ?  true :  fromSpeakerPhone);

        toLog(TAG, "setAudioRoute sensorListenerRegistration setAudioRouteLow31 =" + audioManager.getMode());
        if (ClientSingleton.getClassSingleton().getActiveLine() != null && ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
            getAudioDevice().setCurrentAudioRouting(!audioManager.isSpeakerphoneOn() ? PlaybackDevice.AUDIO_ROUTING.BLUETOOTH : PlaybackDevice.AUDIO_ROUTING.NORMAL);
        }
    }

    /**
     * A connection registered for the push line wins and reports its own route; otherwise the
     * answer is only ROUTE_SPEAKER or ROUTE_EARPIECE, never Bluetooth or wired headset.
     */
    public int getAudioRoute() {
        MyConnection pushConnection = ClientSingleton.getClassSingleton().getConnectionServiceById(PushLineInfo.PUSH_LINE_INFO_HASHCODE);
        if(pushConnection != null){
            return pushConnection.getCurrentAudioRoute();
        }
        if (ClientSingleton.getClassSingleton().isSpeakerphoneOn()) {
            return CallAudioState.ROUTE_SPEAKER;
        } else {
            return CallAudioState.ROUTE_EARPIECE;
        }
    }

    /**
     * Picks the first output whose type matches the route: speaker to built-in speaker, earpiece
     * to built-in earpiece, wired headset only to TYPE_WIRED_HEADSET, Bluetooth only to SCO. When
     * no output matches, the communication device is left unchanged and result stays false in the
     * final log.
     */
    public void setAudioRoute31(int audioRoute) {
        AudioManager audioManager = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        toLog(TAG, "setAudioRoute31 sensorListenerRegistration audioRoute=" + audioRoute);
        AudioDeviceInfo audioDeviceInfo = null;
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            if (audioRoute == CallAudioState.ROUTE_SPEAKER && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER ||
                    audioRoute == CallAudioState.ROUTE_EARPIECE && device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE ||
                    audioRoute == CallAudioState.ROUTE_WIRED_HEADSET && device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
                    audioRoute == CallAudioState.ROUTE_BLUETOOTH && device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                audioDeviceInfo = device;
                break;
            }
        }
        boolean result = false;
        if (audioDeviceInfo != null) {
            AudioDeviceInfo current = audioManager.getCommunicationDevice();
            toLog(TAG, "setAudioRoute31 audioManager.getCommunicationDevice()" +
                    " current=" + (current != null ? current.getProductName() : null) +
                    " type=" + (current != null ? String.valueOf(current.getType()) : null) +
                    " new audioDeviceInfo=" + audioDeviceInfo.getProductName() +
                    " audioDeviceInfo.getType()=" + audioDeviceInfo.getType());
            result = audioManager.setCommunicationDevice(audioDeviceInfo);
            // A refused setCommunicationDevice is logged and the method returns; the caller is not
            // told, and the delayed listener notification in setAudioRoute still runs.
            if (!result) {
                toLog(TAG, "setAudioRoute31 audioDeviceInfo =" + audioDeviceInfo + "Error=" + result);
                return;
            }
        }
        toLog(TAG,  "setAudioRoute31 audioDeviceInfo =" + audioDeviceInfo + " result =" + result);
    }

    /**
     * Only used on API 26+ when canIncomingCallWithNativeScreen allows it; the route is handed to
     * the active line's connection, and true is returned only if such a connection was found.
     * Whenever this branch is entered, listeners are notified after 50 ms whether or not a
     * connection took the route, in addition to any notification the caller schedules.
     */
    private boolean setAudioRouteInConnectService(int audioRoute) {
        toLog(TAG, "setAudioRouteInConnectService Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT + " canIncomingCallWithNativeScreen=" + canIncomingCallWithNativeScreen());
        boolean handled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canIncomingCallWithNativeScreen()) {
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            if (lineInfo != null) {
                toLog(TAG, "setAudioRouteInConnectService sensorListenerRegistration getActiveLine() lineInfo=" + lineInfo + " audioRoute=" + audioRoute);
                MyConnection connection = getConnectionServiceById(lineInfo.hashCode());
                toLog(TAG, "setAudioRouteInConnectService connection=" + connection);
                if (connection != null) {
                    connection.setRouteForAudio(audioRoute);
                    handled = true;
                }
            }
            TimerExecutor.getInstance().setMyAction(() -> {
                AudioManager audioManager = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
                toLog(TAG, "setSpeakerphoneOn send notification isSpeakerphoneOn=" + audioManager.isSpeakerphoneOn() +
                        " AudioManager.getMode()=" + audioManager.getMode() +
                        " mAudioLineListeners=" + mAudioLineListeners.size());
                for (AudioLineListener listener : mAudioLineListeners.values()) {
                    listener.setSpeakerphoneOn(isSpeakerphoneOn());
                }

            }).startWithDelay(50);
        }
        return handled;
    }

    /**
     * Stores the state first, so each listener reading isMicrophoneMute during the loop already
     * sees the new value.
     */
    public void setMicrophoneMute(boolean isMute) {
        currentMicrophoneState = isMute ? MICROPHONE_STATE.STATE_MUTE : MICROPHONE_STATE.STATE_NOT_MUTE;
        toLog("Line", "isMicrophoneMute() = " + isMicrophoneMute() + " mAudioLineListeners=" + mAudioLineListeners.size());
        for (AudioLineListener listener : mAudioLineListeners.values()) {
            listener.setMicrophoneMute(isMicrophoneMute());
        }
    }

    public boolean isMicrophoneMute() {
        return currentMicrophoneState.equals(MICROPHONE_STATE.STATE_MUTE);
    }

    /**
     * On API 31+ the answer is whether the communication device is the built-in speaker. Below it,
     * a platform speakerphone that is on returns true at once; otherwise, on the native-screen
     * path or while any connection is registered, the active line's connection reports its
     * CallAudioState route. If the lookup yields no connection, the resulting exception is caught
     * and the platform flag is used; a null audio state leaves the answer false.
     */
    public boolean isSpeakerphoneOn() {
        AtomicBoolean routeSpeaker = new AtomicBoolean(false);
        AudioManager audioManager = (AudioManager) ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AudioDeviceInfo audioDevice = audioManager.getCommunicationDevice();
            routeSpeaker.set(audioDevice != null && audioDevice.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        } else {
            if (audioManager.isSpeakerphoneOn()) {
                return true;
            }
            else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canIncomingCallWithNativeScreen() ||
                    !connectionServices.isEmpty())) {
                LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                if (lineInfo != null) {
                    MyConnection connectionService = getConnectionServiceById(lineInfo.hashCode());
                    try {
                        if (connectionService.getCallAudioState() != null) {
                            routeSpeaker.set(connectionService.getCallAudioState().getRoute() == CallAudioState.ROUTE_SPEAKER);
                        }
                    } catch (Exception e) {
                        routeSpeaker.set(audioManager.isSpeakerphoneOn());
                    }
                } else {
                    routeSpeaker.set(audioManager.isSpeakerphoneOn());
                }
            } else {
                routeSpeaker.set(audioManager.isSpeakerphoneOn());
            }
        }
        return routeSpeaker.get();
    }

    public static void setAudioDevice (AudioDevice audioDevice) {
        MediaSessionBaseHelper.audioDevice = audioDevice;
    }

    public static AudioDevice getAudioDevice () {
        return MediaSessionBaseHelper.audioDevice;
    }

    // While connected, a single registered connection is returned whatever the id
    public MyConnection getConnectionServiceById (int id) {
        // The AtomicReference only carries the result out of the lambda. When the client connector
        // is absent or the map holds zero or several entries, the plain map lookup by id is used,
        // which returns null for an unknown id, and the fallback is logged at error level each
        // time.
        AtomicReference<MyConnection> atomicConnection = new AtomicReference<>();
        ClientSingleton.getClassSingleton().getOptionalClientConnector().ifPresent(clientConnector ->
        {
            Collection<MyConnection> connections = connectionServices.values();
            if(connections.size() == 1){
                if(connections.iterator().hasNext())
                    atomicConnection.set(connections.iterator().next());
            }
        });

        if(atomicConnection.get() != null){
            return atomicConnection.get();
        } else {
            Log.e(TAG, "getConnectionServiceById id=" + id + " connectionServices=" + connectionServices);
            return connectionServices.get(id);
        }
    }

    /**
     * put replaces any connection already stored under the same id. Only the step from an empty
     * map sets the activity flags, so the second and later connections leave them untouched.
     */
    public void addConnectionService (int id, MyConnection myConnection) {
        boolean isEmpty = connectionServices.isEmpty();
        connectionServices.put(id, myConnection);
        toLog(TAG, "addConnectionService isEmpty " + isEmpty + " lineHash=" + id +  " connectionServices =" + connectionServices);
        if (isEmpty) {
            ClientSingleton.getClassSingleton().setActivityFlags(true);
        }
    }

    /**
     * Reverse lookup from connection to line: scans the map for a value equal to myConnection and
     * takes its key. On an empty map it returns null without searching; when nothing matches, the
     * key stays -1 and getLineInfo(-1) is asked for it. If several keys hold the same connection,
     * the last one in HashMap iteration order wins.
     */
    public LineInfo getCurrentLine(MyConnection myConnection) {
        if (connectionServices.isEmpty()) return null;

        AtomicInteger atomicInteger = new AtomicInteger(-1);
        synchronized (connectionServices) {
            toLog(TAG, "getCurrentLine connectionServices= " + connectionServices);
            connectionServices.forEach((lineInfoHash, connection) -> {
                toLog(TAG, "getCurrentLine lineInfoHash= " + lineInfoHash + " connection.hashCode()=" + connection.hashCode() + " myConnection=" + myConnection.hashCode());
                if (myConnection.equals(connection)) {
                    atomicInteger.set(lineInfoHash);
                }
            });
        }
        int hash = atomicInteger.get();
        return ClientSingleton.getClassSingleton().getLineInfo(hash);
    }

    /**
     * With exactly one entry the map is cleared whatever id is passed; for example a map holding
     * only line A, asked to remove line B, still ends empty. Once empty, releaseConnectorService
     * resets the placed flag and the activity flags.
     */
    public void removeConnectionService (int id) {
        if(connectionServices.size() == 1) {
            connectionServices.clear();
        } else {
            connectionServices.remove(id);
        }
        toLog(TAG, "removeConnectionService lineHash=" + id +  "  connectionServices =" + connectionServices);
        if(connectionServices.isEmpty()){
            releaseConnectorService();
        }
    }
    /**
     * Clears the map, resets isCallPlaced so the next initConnectionServiceController proceeds,
     * and turns the activity flags off; it runs even if the map was already empty.
     */
    public void releaseConnectorService() {
        connectionServices.clear();
        isCallPlaced = false;
        ClientSingleton.getClassSingleton().setActivityFlags(false);
        toLog(TAG, "removeConnectionService connectionServices.size()=" + connectionServices.size());
    }

    /**
     * Returns only whether a connection took the route. If none did, a non-Bluetooth route first
     * releases SCO below API 26 and then goes through the platform route for the API level, while
     * ROUTE_BLUETOOTH just connects SCO. In every case listeners are notified after 50 ms and the
     * AudioDevice routing is set, BLUETOOTH for ROUTE_BLUETOOTH and NORMAL otherwise.
     */
    public boolean switchFromBluetooth(int audioRoute) {
        boolean handled = false;
        handled = setAudioRouteInConnectService(audioRoute);
        toLog(TAG, "switchFromBluetooth audioRoute=" + audioRoute + " changeImage=" + handled);
        AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);

        if (!handled) {
            if (audioRoute != CallAudioState.ROUTE_BLUETOOTH) {

                boolean isConnectToSpeaker = audioRoute == CallAudioState.ROUTE_SPEAKER;
                Log.e(TAG, "switchFromBluetooth isConnectToSpeaker =" + isConnectToSpeaker + " audioManager.isBluetoothScoOn()=" + audioManager.isBluetoothScoOn());
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
                    if(audioManager.isBluetoothScoOn()){
                        ClientSingleton.getClassSingleton().releaseSCO();
                        handled = false;
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setAudioRoute31(audioRoute);
                } else {
                    setAudioRouteLow31(audioRoute);
                }
            } else {
                ClientSingleton.getClassSingleton().connectSCO();
            }
        }
        TimerExecutor.getInstance().setMyAction(() -> {
            toLog(TAG, "setSpeakerphoneOn switchFromBluetooth send notification isSpeakerphoneOn=" + audioManager.isSpeakerphoneOn() +
                    " AudioManager.getMode()=" + audioManager.getMode() +
                    " mAudioLineListeners=" + mAudioLineListeners.size());
            for (AudioLineListener listener : mAudioLineListeners.values()) {
                listener.setSpeakerphoneOn(isSpeakerphoneOn());
            }

        }).startWithDelay(50);
        getAudioDevice().setCurrentAudioRouting(audioRoute != CallAudioState.ROUTE_BLUETOOTH ? PlaybackDevice.AUDIO_ROUTING.NORMAL : PlaybackDevice.AUDIO_ROUTING.BLUETOOTH);
        return handled;
    }

    /**
     * Return false in this class, so initMediaConnect's Bluetooth call interface branch is never
     * taken and ChromeOS routes to the speaker unless a subclass overrides them.
     */
    public boolean isBluetoothCallInterface() {
        return false;
    }
    public boolean isBluetoothDeviceConnected() {
        return false;
    }

    public boolean isHeadsetConnected() {
        return false;
    }

    /**
     * Returns the connection's Telecom state when one is found; -1 means no connection and a line
     * state that maps to nothing.
     */
    public int getConnectionState(LineInfo mSelectedLine) {
        Log.e(TAG, "getConnectionState 0 lineInfo =" + mSelectedLine + " connection connectionServices=" + connectionServices);
        int state = -1;
        MyConnection connection = getConnectionServiceById(mSelectedLine.hashCode());
        if (connection != null) {
            state = connection.getState();
            Log.e(TAG, "getConnectionState 1 lineInfo =" + mSelectedLine + " connection state=" + state);
        } else {
            // Without a connection, line states 3 and 5 report STATE_ACTIVE; every other state
            // reports -1.
            if (mSelectedLine.getState() == 3 || mSelectedLine.getState() == 5) {
                state = Connection.STATE_ACTIVE;
            }
            Log.e(TAG, "getConnectionState 2 lineInfo =" + mSelectedLine + " connection state=" + state);
        }
        return state;
    }

    /**
     * Does nothing for lines without a connection; the display name is only pushed into a Telecom
     * connection.
     */
    public void setCurrentDisplayName(LineInfo mSelectedLine) {
        MyConnection connection = getConnectionServiceById(mSelectedLine.hashCode());
        if (connection != null) {
            connection.setCurrentDisplayName(mSelectedLine);
        }
    }

    /**
     * Returns a CallAudioState route constant, not a boolean. With connections registered it gives
     * the line's connection route, or ROUTE_BLUETOOTH when the lookup finds none. Without
     * connections, SCO off gives speaker or earpiece from the singleton and SCO on gives
     * ROUTE_BLUETOOTH.
     */
    public int isAudioRouteOnBluetooth(LineInfo lineInfo) {
        if (hasConnectionServices()) {
            MyConnection connection = getConnectionServiceById(lineInfo.hashCode());
            if (connection != null) {
                return connection.getCurrentAudioRoute();
            }
        } else {
            AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
            if (!audioManager.isBluetoothScoOn() ) {
                return  ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? CallAudioState.ROUTE_SPEAKER : CallAudioState.ROUTE_EARPIECE;
            }
        }

        return CallAudioState.ROUTE_BLUETOOTH;
    }

    public void disconnectCall(LineInfo lineInfo) {
        onDisconnectCallByButtonClick(lineInfo, false);
    }

    /**
     * A null line is ignored. Push lines are disconnected through the device line, even when a
     * connection exists for them. For other lines with a connection, withDrop drops the line first
     * and then disconnects the connection as a button click with CANCELED; without withDrop only
     * the connection is disconnected. Lines without a connection are just dropped.
     */
    public void onDisconnectCallByButtonClick(LineInfo lineInfo, boolean withDrop) {
        if(lineInfo == null){
            return;
        }
        MyConnection connection = getConnectionServiceById(lineInfo.hashCode());
        toLog(TAG, "onDisconnectCall lineInfo: " + lineInfo + " clazz: " +
                lineInfo.getClass().getSimpleName() + " isClicked " + withDrop);
        toLog(TAG, "onDisconnectCall ClientSingleton.getClassSingleton().getWorkingLines(): "
                + ClientSingleton.getClassSingleton().getWorkingLines());
        if (lineInfo instanceof PushLineInfo) {
            toLog(TAG, "onDisconnectCall disconnect PushLine");
            ClientSingleton.getClassSingleton().getDeviceLine().ifPresent(line -> line.disconnectLine(lineInfo));
        } else {
            toLog(TAG, "onDisconnectCall connection: " + connection);

            if (connection != null) {
                toLog(TAG, "onDisconnectCall lineInfo.hashCode(): " + lineInfo.hashCode() + " getLineInfo().hashCode()=" + lineInfo.hashCode());
                if (withDrop) {
                    dropLine(lineInfo);
                    connection.onDisconnectByButtonClick(lineInfo, DisconnectCause.CANCELED);
                } else {
                    connection.onDisconnectCall(DisconnectCause.CANCELED);
                }
            } else {
                dropLine(lineInfo);
            }
        }
        toLog(TAG, "onDisconnectCall done");
    }

    /**
     * Runs the GSM reset and active-line step first, then schedules dropCall 500 ms later for line
     * state 4 and 10 ms later for any other state. Push lines get the first step but never a
     * dropCall, and exceptions from dropCall are printed, not thrown.
     */
    public void dropLine(LineInfo lineInfo) {
        toLog(TAG, "disconnectCall lineInfo = " + lineInfo + " state = " + lineInfo.getState() + " clazz=" + lineInfo.getClass().getSimpleName());
        setActiveLineAndResetIncomingConnectionWhenHasGSMCall(lineInfo);
        int delay = lineInfo.getState() == 4 ? 500 : 10;
        if (!(lineInfo instanceof PushLineInfo)) {
            TimerExecutor.getInstance().setMyAction(() -> {
                try {
                    ClientSingleton.getClassSingleton().dropCall(lineInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).startWithDelay(delay);
        }
    }

    public void setActiveLineAndResetIncomingConnectionWhenHasGSMCall(LineInfo lineInfo) {
        int state = lineInfo.getState();
        MyConnection connection = getConnectionServiceById(lineInfo.hashCode());
        toLog(TAG, "setActiveLineAndResetIncomingConnectionWhenHasGSMCall lineInfo " + lineInfo + " state=" + state +
                " hasGSMCall=" + PhoneCallManager.getInstance().hasGSMCall() +
                " connection " + connection);
        // With a GSM call active and the connection in STATE_ACTIVE or the line in state 3, the
        // connection is destroyed and recreated as incoming. Its map entry is removed first, so
        // with a single entry the whole map is cleared and released before the new one registers.
        // After 500 ms the new connection, looked up again, is asked to recheck its active state.
        if (connection != null && connectionServiceController != null && PhoneCallManager.getInstance().hasGSMCall() &&
                (connection.getState() == Connection.STATE_ACTIVE || state == 3)) {
            connection.destroy();
            gotIncomingCallWithConnection(lineInfo);
            TimerExecutor.getInstance().setMyAction(() -> {
                MyConnection myConnection = getConnectionServiceById(lineInfo.hashCode());
                if (myConnection != null) {
                    myConnection.checkForConnectionActive();
                }
            }).startWithDelay(500);
        }
        // Line state 4, or state 5 while more than one line is working, takes the R line off hook
        // and makes this line active; for example, two working lines and state 5 qualify, one
        // working line and state 5 does not.
        if (state == 4 || ClientSingleton.getClassSingleton().getWorkingLines() > 1 && state == 5) {
            PhoneCallManager.getInstance().setOffHookRLine();
            setActiveLine(lineInfo);
        }
        toLog(TAG, "setActiveLineAndResetIncomingConnectionWhenHasGSMCall done");
    }

    /**
     * The old entry is removed before the controller registers the new connection, so removing a
     * sole entry releases state and the next addConnectionService again finds an empty map and
     * sets the activity flags.
     */
    public void gotIncomingCallWithConnection(LineInfo lineInfo) {
        if (connectionServiceController != null) {
            removeConnectionService(lineInfo.hashCode());
            connectionServiceController.gotIncomingCallWithConnection(lineInfo);
        }
    }

    public void setOnHold(LineInfo lineInfo) {
        setOnHold(lineInfo, true);
    }

    /**
     * With a connection, isWithActiveLine false holds via the connection without an active line
     * and also asks the client to hold; true leaves the hold to connection.onHold alone. Without a
     * connection the client holds the call, and with isWithActiveLine the other working line, if
     * any, becomes active.
     */
    public void setOnHold(LineInfo lineInfo, boolean isWithActiveLine) {
        MyConnection connection = getConnectionServiceById(lineInfo.hashCode());
        if (connection != null) {
            if (!isWithActiveLine) {
                connection.onHoldWithOutActiveLine();
                setHoldCall(lineInfo);
            } else {
                connection.onHold();
            }
        } else {
            setHoldCall(lineInfo);
            if (isWithActiveLine) {
                setOnHoldSecondLine(lineInfo, "setOnHold lineInfo = " + lineInfo);
            }
        }
    }

    public void setLineOnHold(LineInfo lineInfo) {
        setHoldCall(lineInfo);
        setOnHoldSecondLine(lineInfo, "setLineOnHold");
    }

    /**
     * Switches to another line only when more than one line is working and getAnotherLine finds
     * one.
     */
    private void setOnHoldSecondLine(LineInfo lineInfo, String message) {
        if (ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
            LineInfo anotherLine = ClientSingleton.getClassSingleton().getAnotherLine(lineInfo);
            if (anotherLine != null) {
                setActiveLine(anotherLine);
            }
        }
        toLog(TAG, "setLineOnHold");
    }

    /**
     * Both steps run later on the TimerExecutor: the client connector is told first, and only then
     * is the line's connection asked to recheck its active state. The log line runs before the
     * task may have executed.
     */
    public void setActiveLine(LineInfo lineInfo) {
        TimerExecutor.getInstance().start(() -> {
            ClientSingleton.getClassSingleton().getClientConnector().setActiveLine(lineInfo);
            MyConnection connection = getConnectionServiceById(lineInfo.hashCode());
            if (connection != null) {
                connection.checkForConnectionActive();
            }
        });
        toLog(TAG, "setActiveLine lineInfo = " + lineInfo);
    }

    /**
     * Runs asynchronously; errors from holdCall are logged, never reported to the caller.
     */
    public void setHoldCall(LineInfo lineInfo) {
        TimerExecutor.getInstance().start(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().holdCall(lineInfo);
            } catch (Exception e) {
                toLog(TAG, "setHoldCall error : " + e.getMessage());
            }
        });
    }

    /**
     * A null line falls back to the active line, and with none the method returns. Delay: below
     * API 26 PhoneCallWorker.dropGSMCall() is called while computing it, giving 2000 ms when it
     * returns true and 10 ms otherwise; API 26+ waits 100 ms without calling it. The connection is
     * looked up now and used after the delay; a push line without a connection is not answered.
     */
    public void setOnAnswer(LineInfo lineInfo, boolean isVideo) {
        if (lineInfo == null) {
            lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        }

        if (lineInfo == null) {
            toLog(TAG, "setOnAnswer lineInfo is null");
            return;
        }

        toLog(TAG, "setOnAnswer " + lineInfo + " hashCode " + lineInfo.hashCode() + " withVideo = " + isVideo + "\nconnectionServices=" + connectionServices);
        long delay = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? PhoneCallWorker.dropGSMCall() ? 2000 : 10 : 100;
        MyConnection connection = getConnectionServiceById(lineInfo.hashCode());
        toLog(TAG, "setOnAnswer connection= " + connection);
        LineInfo finalLineInfo = lineInfo;
        TimerExecutor.getInstance().setMyAction(() -> {
            if (connection != null) {
                connection.onAnswer(isVideo);
            } else if (!(finalLineInfo instanceof PushLineInfo)) {
                toLog(TAG, "setOnAnswer answerCall " + finalLineInfo + " hashCode " + finalLineInfo.hashCode());
                ClientSingleton.getClassSingleton().getClientConnector().answerCall(finalLineInfo, isVideo);
            }
        }).startWithDelay(delay);
    }
    /**
     * Same choice as setOnAnswer, but runs immediately on the calling thread, with no delay and no
     * GSM call drop.
     */
    public void setOnAnswerFromReceiver(LineInfo lineInfo, boolean isVideo) {
        if (lineInfo == null) {
            lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        }

        if (lineInfo == null) {
            toLog(TAG, "setOnAnswer lineInfo is null");
            return;
        }

        toLog(TAG, "setOnAnswer " + lineInfo + " hashCode " + lineInfo.hashCode() + " withVideo = " + isVideo + "\nconnectionServices=" + connectionServices);
        MyConnection connection = getConnectionServiceById(lineInfo.hashCode());
        toLog(TAG, "setOnAnswer connection= " + connection);
        if (connection != null) {
            connection.onAnswer(isVideo);
        } else if (!(lineInfo instanceof PushLineInfo)) {
            toLog(TAG, "setOnAnswer answerCall " + lineInfo + " hashCode " + lineInfo.hashCode());
            ClientSingleton.getClassSingleton().getClientConnector().answerCall(lineInfo, isVideo);
        }
    }
    /**
     * Below API 26 with connections registered, or with more than one working line, the new line
     * only triggers a call notification: outgoing for line state 1 and incoming for every other
     * state. Otherwise the full media connect runs.
     */
    public void initMediaContentOnPutLine(LineInfo lineInfo) {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !connectionServices.isEmpty()) || ClientSingleton.getClassSingleton().getWorkingLines() > 1) {
            ClientSingleton.getClassSingleton().sendCallNotificationAction(lineInfo.getState() == 1 ?
                    CallConstants.GOT_OUTGOING_CALL : CallConstants.GOT_INCOMING_CALL, lineInfo.hashCode());
        } else {
            ClientSingleton.getClassSingleton().initMediaConnect(lineInfo);
        }
    }

    /**
     * Below API 26 these notifications are sent only while no connection is registered; from API
     * 26 they are always sent.
     */
    public void notificationOnConnectLine(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || connectionServices.isEmpty()) {
            ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_CONNECT_CALL, id);
        }
    }

    public void notificationOnHold(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || connectionServices.isEmpty()) {
            ClientSingleton.getClassSingleton().sendCallNotificationAction(CallConstants.GOT_ON_HOLD, id);
        }
    }

    /**
     * Same rule as the notifications: false only below API 26 while a connection is registered.
     */
    public boolean canCreateCapture() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || connectionServices.isEmpty();
    }

    public boolean hasConnectionServices() {
        return !connectionServices.isEmpty();
    }

    /**
     * Only the first call after a reset does anything. Line state 1 is outgoing: API 26+ asks the
     * controller for an outgoing connection, older versions go to placeCurrentCall, yet
     * isCallPlaced stays true either way. Every other state is handed to the controller as
     * incoming.
     */
    public void initConnectionServiceController(LineInfo lineInfo) {
        toLog(TAG, "initMediaConnectController" + " isCallPlaced = " + isCallPlaced + " lineInfo.getState()=" + lineInfo.getState()+ " Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
        if (isCallPlaced) return;
        isCallPlaced = true;

        if (lineInfo.getState() == 1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                connectionServiceController.makeOutgoingCallWithConnection(lineInfo);
            } else {
                placeCurrentCall(lineInfo);
            }
            return;
        }

        connectionServiceController.gotIncomingCallWithConnection(lineInfo);
    }

    /**
     * Empty in this class, so every path in initMediaConnect that places the call directly does
     * nothing unless a subclass overrides it.
     */
    public void placeCurrentCall(LineInfo lineInfo){
    }

    /**
     * ChromeOS routes to Bluetooth or speaker and places the call directly. On API 26+ with the
     * native screen allowed, line states other than 1 and 2 are placed directly; states 1 and 2 go
     * through the controller unless a push line exists, in which case nothing happens here.
     * Otherwise the Bluetooth call interface path needs a connected device, a new call, the
     * setting and the default account.
     */
    public void initMediaConnect(LineInfo lineInfo) {
        toLog(TAG, "initMediaConnect lineInfo=" + lineInfo + " canIncomingCallWithNativeScreen=" + canIncomingCallWithNativeScreen() + " isChromeOS=" + ClientSingleton.getClassSingleton().isChromeOS() + " isBluetoothDeviceConnected = " + isBluetoothDeviceConnected());
        if (ClientSingleton.getClassSingleton().isChromeOS()) {
            setAudioRoute(isBluetoothDeviceConnected() ? CallAudioState.ROUTE_BLUETOOTH : CallAudioState.ROUTE_SPEAKER);
            placeCurrentCall(lineInfo);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && canIncomingCallWithNativeScreen()) {
            if (lineInfo.getState() != 2 && lineInfo.getState() != 1) {
                placeCurrentCall(lineInfo);
            } else if (!ClientSingleton.getClassSingleton().hasPushLineInfo()) {
                if (ClientSingleton.getClassSingleton().isAppInBackground()) {
                    // Waking the device is handed to the event pool so the controller call below
                    // is not held up by it.
                    EventThreadPoolManager.getInstance().execute(() -> { ClientSingleton.getClassSingleton().wakeupDeviceIfBackground(); });
                }
                initConnectionServiceController(lineInfo);
            }
        } else {
            boolean isNewCall = lineInfo.getState() == 2
                    || lineInfo.getState() == 1;
            toLog(TAG, "initMediaConnect isBluetoothDeviceConnected()=" + isBluetoothDeviceConnected() +
                    "\nClientSettings.keyBluetoothCallInterface = " + Boolean.TRUE.equals(ClientSettings.getLocalBoolean("keyUseCallBluetoothInterface", false)) +
                    " isNewCall " + isNewCall +
                    " ClientSingleton.getClassSingleton().checkAccountConnection()=" + ClientSingleton.getClassSingleton().checkDefaultCallAccountConnection());
            if (isBluetoothDeviceConnected() && isNewCall && Boolean.TRUE.equals(ClientSettings.getLocalBoolean("keyUseCallBluetoothInterface", false)) && ClientSingleton.getClassSingleton().checkDefaultCallAccountConnection()) {
                // An incoming line (state 2) adjusts the speaker and goes through the controller;
                // an outgoing line (state 1) is placed directly.
                if (lineInfo.getState() == 2) {
                    if (lineInfo.isAutoanswer() && !isSpeakerphoneOn()){
                        setAudioRouteLow31(CallAudioState.ROUTE_SPEAKER);
                    } else if(isSpeakerphoneOn()){
                        setAudioRouteLow31(CallAudioState.ROUTE_EARPIECE);
                    }
                    initConnectionServiceController(lineInfo);
                } else {
                    placeCurrentCall(lineInfo);
                }
            } else {
                // Auto-answer with the speaker off switches to the speaker, while any line with
                // the speaker already on is moved to the earpiece; for example an auto-answer line
                // arriving with the speaker on ends up on the earpiece.
                if (lineInfo.isAutoanswer() && !isSpeakerphoneOn()){
                    setAudioRouteLow31(CallAudioState.ROUTE_SPEAKER);
                } else if(isSpeakerphoneOn()){
                    setAudioRouteLow31(CallAudioState.ROUTE_EARPIECE);
                }
                placeCurrentCall(lineInfo);
            }
        }
    }

    /**
     * A push line always allows the native screen. Otherwise the answer is false only on API 28
     * for the three listed model names when the active line is not video. The model is prefixed
     * with the manufacturer when it does not already start with it, so both name forms compare the
     * same.
     */
    public boolean canIncomingCallWithNativeScreen() {
        if (ClientSingleton.getClassSingleton().hasPushLineInfo()){
            return true;
        }
        LineInfo currentLineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        boolean isVideo = currentLineInfo != null && currentLineInfo.isVideoEnabled();
        String modelName = Build.MODEL;
        if (!modelName.startsWith(Build.MANUFACTURER))
            modelName = Build.MANUFACTURER + " " + modelName;

        return !(Build.VERSION.SDK_INT == Build.VERSION_CODES.P && ((modelName.equals("samsung SM-G955F") || modelName.equals("samsung SM-N950F") || modelName.equals("samsung SM-G950F")) && !isVideo));
    }
}
