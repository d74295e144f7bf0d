/*
 * Coordinates the call-media side of the client. It forwards Bluetooth headset and SCO requests to
 * one BluetoothConnection and ringtone or vibration requests to one RingtoneService, and it holds
 * a lazily built call layout and an overlay view. createMediaSession starts and binds
 * MediaSessionService; once the binder arrives, it pushes a notification action chosen from the
 * active line's state and attaches a MediaControllerCompat. releaseMediaSession undoes the
 * binding, the controller, the SCO link and the started service. The callback field doubles as the
 * "session created" flag, and call events reach registered AudioCallInterface listeners through
 * notifyAudioCallInterface, which posts each dispatch to the main thread.
 */
package smile.android.api.callmedia.mediasession;

import static smile.android.api.mainclasses.ClientSingleton.getApplicationContext;
import static smile.android.api.mainclasses.ClientSingleton.getClassSingleton;
import static smile.android.api.mainclasses.ClientSingleton.toLog;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.media.AudioDeviceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.HashMap;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.audio.utils.VoiceUtils;
import smile.android.api.callmedia.bluetooth.BluetoothConnection;
import smile.android.api.callmedia.ringtone.RingtoneService;
import smile.android.api.client.CallConstants;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.services.servicemanager.AndroidServiceManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;

public class MediaSessionHelper extends MediaSessionBaseHelper {

    /**
     * Set only by startForeground and used by releaseMediaSession to stop that service; it is null
     * until startForeground runs and is reset to null on release.
     */
    private Intent mediaServiceIntent;
    /**
     * Starts as disconnected, so isHeadsetConnected reports false until setHeadsetConnected is
     * given HAND_SET_CONNECTED.
     */
    private HAND_SET_STATES currentHandSetState = HAND_SET_STATES.HAND_SET_DISCONNECTED;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Keeps startForeground from starting the service twice in one session; releaseMediaSession
     * clears it, even when stopService throws.
     */
    private boolean isForegroundServiceStarted = false;
    /**
     * Tracks whether callView is attached to the WindowManager, so showCallView adds it at most
     * once and hideCallView removes only a view that was added.
     */
    private boolean isViewAdded = false;

    //Bluetooth connections
    public void registerBluetoothAudioStateReceiver() {
        bluetoothConnection.registerBluetoothAudioStateReceiver();
    }

    public void unregisterBluetoothAudioStateReceiver() {
        bluetoothConnection.unregisterBluetoothAudioStateReceiver();
    }

    public BluetoothDevice getConnectedBluetoothDevice() {
       return bluetoothConnection.getConnectedBluetoothDevice();
    }

    public BluetoothDevice getConnectedBluetoothDevice(AudioDeviceInfo audioDevice) throws Exception {
        return bluetoothConnection.getConnectedBluetoothDevice(audioDevice);
    }

    public boolean setBluetoothDeviceState(BluetoothDevice bluetoothDevice, int connectionState) {
        return bluetoothConnection.setBluetoothDeviceState(bluetoothDevice, connectionState);
    }

    public void setBluetoothSco() {
        bluetoothConnection.setBluetoothSco();
    }

    public boolean isDeviceThWearableWristWatch(String address) {
        return bluetoothConnection.isDeviceThWearableWristWatch(address);
    }

    private CallLayoutNew callLayout;

    /**
     * True once initCallLayout or getCallLayout has built the layout.
     */
    public boolean isCallLayoutInitiated() {
        return this.callLayout != null;
    }

    /**
     * On the first call, builds the layout bound to the given activity. Later calls keep the same
     * layout instance and only swap its activity, so state the layout already holds is kept.
     */
    public void initCallLayout(PermissionRequestActivity permissionRequestActivity) {
        if (this.callLayout == null) {
            this.callLayout = new CallLayoutNew(permissionRequestActivity);
        } else {
            this.callLayout.setPermissionRequestActivity(permissionRequestActivity);
        }
    }

    public CallLayoutNew getCallLayout() {
        // Falls back to the no-argument constructor when initCallLayout has not run, so the layout
        // then has no permission activity until initCallLayout supplies one.
        if (this.callLayout == null) callLayout = new CallLayoutNew();
        return this.callLayout;
    }

    /**
     * A single ringtone service for the helper's whole life; start, stop, the state query and the
     * single vibration or tone calls all go to it.
     */
    private final RingtoneService ringtoneService = new RingtoneService();

    public void startRingtone() {
        ringtoneService.start();
    }

    public boolean isRingtoneStopped() {
        return ringtoneService.isRingtoneStopped();
    }

    public void stopRingtone() {
        ringtoneService.stop();
    }

    public void singleVibro() {
        ringtoneService.singleVibro();
    }

    public void singleTone() {
        ringtoneService.singleTone();
    }

    public void playNotificationWithMediaPlayer() {
        ringtoneService.playNotificationWithMediaPlayer();
    }

    public AudioDeviceInfo getAudioDeviceInfo(String currentHeadsetsAddress) {
        return bluetoothConnection.getAudioDeviceInfo(currentHeadsetsAddress);
    }

    public void connectBluetoothListeners() {
        bluetoothConnection.connectBluetoothListeners();
    }

    public void collectOnInitBoundedDevices() {
        bluetoothConnection.collectBoundedDevices();
        bluetoothConnection.initBluetoothProfiles();
    }

    @Override
    public boolean isBluetoothDeviceConnected() {
        return bluetoothConnection.isBluetoothDeviceConnected();
    }

    public boolean isAudioVideoCarBluetoothClass() {
        return bluetoothConnection.isAudioVideoCarClass();
    }

    /**
     * Shared by every Bluetooth, SCO and wearable method here, and used by createMediaSession and
     * releaseMediaSession to set the headset button state.
     */
    private final BluetoothConnection bluetoothConnection = new BluetoothConnection();

    public void setDismissWearableWatch() {
        bluetoothConnection.setDismissWearableWatch();
    }

    public void setEnableWearableWatch() {
        bluetoothConnection.setEnableWearableWatch();
    }

    public void setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE state) {
        bluetoothConnection.setCurBluetoothButtonState(state);
    }

    /**
     * Acts only while PhoneCallManager reports a phone call. It drops the SCO link at once and
     * schedules setBluetoothSco on TimerExecutor 100 ms later, which leaves a short gap between
     * release and reconnect. Without a call, nothing changes.
     */
    public void reconnectSCO() {
        if (PhoneCallManager.getInstance().hasPhoneCall()) {
            releaseSCO();
            TimerExecutor.getInstance()
                    .setMyAction(bluetoothConnection::setBluetoothSco)
                    .startWithDelay(100L);
        }
    }

    //This is only for disconnection
    public void releaseSCO() {
        bluetoothConnection.releaseBluetoothSco();
    }

    //connection sco
    public void connectSCO() {
        bluetoothConnection.setBluetoothSco();
    }

    @Override
    public void placeCurrentCall(LineInfo lineInfo_) {
        toLog(TAG, "AUDIOFOCUS placeCurrentCall=" + lineInfo_);
        // The activity flags are set on every call, even when createMediaSession then returns
        // early because a session already exists.
        getClassSingleton().setActivityFlags(true);
        createMediaSession();
    }

    @Override
    public boolean isBluetoothCallInterface() {
        // Boolean.TRUE.equals treats a null setting as false. The local setting and the default
        // call account connection must both hold.
        return (Boolean.TRUE.equals(ClientSettings.getLocalBoolean("keyUseCallBluetoothInterface", false))
                && getClassSingleton().checkDefaultCallAccountConnection());
    }

    private MediaControllerCompat.Callback callback;

    private ServiceConnection serviceConnection;

    private Intent serviceConnectionIntent;

    private MediaSessionService.ButtonHandlerBinder playerServiceBinder;

    private MediaControllerCompat mediaController;

    /**
     * The callback is set near the start of createMediaSession and cleared at the end of
     * releaseMediaSession, so this reports true as soon as creation starts, before the service has
     * bound.
     */
    public boolean isMediaSessionCreated() {
        return callback != null;
    }

    public void createMediaSession() {

        toLog(TAG, "AUDIOFOCUS createMediaSession register=" + getClassSingleton().getActiveLine()
                + " callback=" + callback);
        // Only logs the registration state, and only when a client connector is present.
        getClassSingleton().getOptionalClientConnector().ifPresent(clientConnector -> {
            Log.d( TAG, " createMediaSession getConnector().isRegistered() = " +
             getClassSingleton().getConnector().isRegistered());
        });
        // This early exit makes repeated calls do nothing until releaseMediaSession clears the
        // callback, so the existing binding is left untouched.
        if (this.callback != null) return;
        // The callback only logs; its non-null value is what marks the session as created.
        this.callback = new MediaControllerCompat.Callback() {

            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                toLog(TAG, "AUDIOFOCUS MediaControllerCompat.Callback " + state);
            }

            @Override
            public void onQueueTitleChanged(CharSequence title) {
                toLog(TAG, "AUDIOFOCUS MediaControllerCompat.Callback title " + title);
            }
        };

        // The real setup happens in onServiceConnected, after the service binds. A failure there,
        // or a missing active line, releases the whole session.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iService) {
                // The binder is stored first so that sendCallNotificationAction and the controller
                // setup below can reach the service.
                playerServiceBinder = (MediaSessionService.ButtonHandlerBinder) iService;
                try {
                    LineInfo lineInfo_ = getClassSingleton().getActiveLine();

                    toLog(TAG, "AUDIOFOCUS onServiceConnected lineInfo_ = " + lineInfo_
                            + " playerServiceBinder=" + playerServiceBinder);
                    if (lineInfo_ != null) {
                        // line state 2 is an incoming call, 1 an outgoing one
                        String actionType = CallConstants.GOT_CONNECT_CALL;
                        if (lineInfo_.getState() == 2) {
                            actionType = CallConstants.GOT_INCOMING_CALL;
                        } else if (lineInfo_.getState() == 1) {
                            actionType = CallConstants.GOT_OUTGOING_CALL;
                        }
                        // The notification is refreshed through the binder before the controller
                        // exists.
                        sendCallNotificationAction(actionType, lineInfo_);

                        // The controller attaches to the service's session token. Calling the
                        // callback once by hand with the current playback state logs the starting
                        // state, since a registered callback hears only later changes.
                        mediaController = new MediaControllerCompat(getApplicationContext(), playerServiceBinder.getMediaSessionToken());
                        mediaController.registerCallback(callback);
                        callback.onPlaybackStateChanged(mediaController.getPlaybackState());
                    } else {
                        // No active line at bind time means there is no call to show, so the
                        // session is torn down and a later createMediaSession starts fresh.
                        releaseMediaSession();
                    }
                } catch (Throwable e) {
                    // Any error in the notification or controller setup tears the session down
                    // rather than leaving it half built.
                    toLog(TAG, "Error on startForeground : " + e.getMessage());
                    releaseMediaSession();
                    mediaController = null;
                }

            }

            // Does nothing; the binder and controller references stay until releaseMediaSession
            // clears them.
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }
        };

        toLog(TAG, "AUDIOFOCUS createMediaSession lineInfo=" + getClassSingleton().getActiveLine()
                + " mediaSessionServiceIntent=" + serviceConnectionIntent);
        // A non-null intent marks that the service was already started or bound in this session;
        // only releaseMediaSession clears it.
        if (this.serviceConnectionIntent == null) {
            // While the session starts, a connected headset's button is set to CAN_NOT_ANSWER;
            // releaseMediaSession later sets it to CAN_DISCONNECT.
            if (bluetoothConnection.isBluetoothDeviceConnected()) {
                bluetoothConnection.setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_NOT_ANSWER);
            }
            toLog(TAG, "AUDIOFOCUS createMediaSession call bindService");
            this.serviceConnectionIntent = new Intent(getApplicationContext(), MediaSessionService.class);
            serviceConnectionIntent.setAction(Intent.ACTION_MEDIA_BUTTON);

            Context context = getApplicationContext();
            // On API 26 and later, the service is started as a foreground service and then bound
            // through AndroidServiceManager. Such a service must call startForeground soon after
            // starting. On older versions it is only bound, with BIND_AUTO_CREATE creating it if
            // needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(this.serviceConnectionIntent);
                AndroidServiceManager.runService(context, this.serviceConnectionIntent, this.serviceConnection);
            } else {
                context.bindService(this.serviceConnectionIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        toLog(TAG, "AUDIOFOCUS createMediaSession mediaSessionServiceIntent=" + serviceConnectionIntent);
    }

    @Override
    public void setActiveLineAndResetIncomingConnectionWhenHasGSMCall(LineInfo lineInfo) {
        super.setActiveLineAndResetIncomingConnectionWhenHasGSMCall(lineInfo);
    }

    /**
     * Forwards a media key to the bound service. The key is ignored when no service is bound, and
     * any exception from the service is logged instead of thrown.
     */
    public void mediaButtonEventAction(KeyEvent keyEvent) {
        if (this.playerServiceBinder != null && this.playerServiceBinder.getService() != null) {
            try {
                playerServiceBinder.getService().mediaButtonEventAction(keyEvent);
            } catch ( Exception e){
                ClientSingleton.errorToLog(e);
            }
        }
    }

    public void repaintInCallNotification() {
        if (this.playerServiceBinder != null && this.playerServiceBinder.getService() != null) {
            this.playerServiceBinder.getService().repaintInCallNotification();
        }
    }

    /**
     * Starts the service at most once per session, and only while there is an active line: as a
     * foreground service on API 26 and later, otherwise with startService. The flag set afterwards
     * tells releaseMediaSession to stop it.
     */
    private void startForeground() throws Throwable {

        toLog(TAG, "startForeground getActiveLine = " + getClassSingleton().getActiveLine()
                + " isForegroundServiceStarted=" + isForegroundServiceStarted);
        if (getClassSingleton().getActiveLine() != null && !isForegroundServiceStarted) {
            mediaServiceIntent = new Intent(getApplicationContext(), MediaSessionService.class);
            mediaServiceIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getApplicationContext().startForegroundService(mediaServiceIntent);
            } else {
                getApplicationContext().startService(mediaServiceIntent);
            }
            isForegroundServiceStarted = true;
            toLog(TAG, "AUDIOFOCUS startForegroundService 111");

        }
    }

    /**
     * Reaches the service only when it is bound; otherwise the call is ignored.
     */
    public void cancelPushNotification() {
        if (this.playerServiceBinder != null && this.playerServiceBinder.getService() != null) {
            this.playerServiceBinder.getService().cancelPushNotification();
        }
    }

    /**
     * Tears down in a fixed order: audio recorder, service binding, binder, headset button and
     * SCO, controller callback, intents, and finally the started service. Each step catches its
     * own exception, so one failure does not skip the rest. On a second call, the null checks skip
     * the steps already done.
     */
    public void releaseMediaSession() {
        try {
            getClassSingleton().closeAudioRecorder();
        } catch (Exception e) {
            toLog(TAG, "Error in releaseMediaSession.310 : " + e.getMessage());
        }
        if (this.serviceConnection != null) {
            try {
                getApplicationContext().unbindService(this.serviceConnection);
            } catch (Exception e) {
                toLog(TAG, "Error in releaseMediaSession.316 : " + e.getMessage());
            }
            // Nulling the connection stops a later release from unbinding the same connection
            // twice, which unbindService rejects with an exception.
            this.serviceConnection = null;
        }

        if (this.playerServiceBinder != null) {
            try {
                this.playerServiceBinder.unbind();
            } catch (Exception e) {
                toLog(TAG, "Error in releaseMediaSession.324 : " + e.getMessage());
            }
            this.playerServiceBinder = null;
        }

        toLog(TAG, "AUDIOFOCUS releaseMediaSession bluetoothConnection.isBluetoothDeviceConnected() " + bluetoothConnection.isBluetoothDeviceConnected());
        // With a headset connected, the button moves to CAN_DISCONNECT and the SCO audio link is
        // released, reversing what createMediaSession set.
        if (bluetoothConnection.isBluetoothDeviceConnected()) {
            try {
                bluetoothConnection.setCurBluetoothButtonState(BluetoothConnection.BLUETOOTH_BUTTON_STATE.CAN_DISCONNECT);
                releaseSCO();
            } catch (Exception e) {
                toLog(TAG, "Error in releaseMediaSession.334 : " + e.getMessage());
            }
        }

        toLog(TAG, "AUDIOFOCUS releaseMediaSession mediaController=" + mediaController);
        if (this.mediaController != null) {
            try {
                // Unregisters the same callback registered in onServiceConnected, so this must run
                // before callback is cleared at the end.
                this.mediaController.unregisterCallback(this.callback);
            } catch (Exception e) {
                toLog(TAG, "Error in releaseMediaSession.342 : " + e.getMessage());
            }
            this.mediaController = null;
        }

        // Clearing the intent lets the next createMediaSession start and bind the service again.
        if (this.serviceConnectionIntent != null) {
            this.serviceConnectionIntent = null;
        }

        toLog(TAG, "AUDIOFOCUS releaseMediaSession isForegroundServiceStarted=" + isForegroundServiceStarted
                + " mediaServiceIntent=" + mediaServiceIntent);
        if (this.mediaServiceIntent != null) {
            try {
                // The service is stopped only if startForeground started it. The flag is reset
                // even if stopping throws, so a later start is not blocked.
                if (isForegroundServiceStarted) {
                    getApplicationContext().stopService(mediaServiceIntent);
                    isForegroundServiceStarted = false;
                }
            } catch (Throwable e) {
                isForegroundServiceStarted = false;
                toLog(TAG, "Error in releaseMediaSession.359 : " + e.getMessage());
            }
            this.mediaServiceIntent = null;
        }
        // Cleared last. From here isMediaSessionCreated returns false and createMediaSession will
        // build a new session.
        callback = null;
        toLog(TAG, "AUDIOFOCUS releaseMediaSession serviceConnection=" + serviceConnection + " callback = " + callback);
    }

    /**
     * Called only from onServiceConnected, after the binder has been stored, so it calls the
     * service directly without the checks of the public overload.
     */
    private void sendCallNotificationAction(String actionType, LineInfo lineInfo_) {
        toLog(TAG, "AUDIOFOCUS sendCallNotificationAction 1 action=" + actionType
                + " lineInfo=" + lineInfo_
                + " mediaController not null " + (mediaController != null)
                + " playerServiceBinder not null " + (playerServiceBinder != null)
                + " playerServiceBinder.getService() not null " + ((playerServiceBinder != null ? playerServiceBinder.getService() : null) != null));
        playerServiceBinder.getService().refreshNotificationAndForegroundStatus(actionType, lineInfo_);
    }

    /**
     * Prefers the bound service and resolves the line from its hash. If no service is bound but a
     * controller exists, it sends the action as a custom transport action with the hash in the
     * extras under LINE_INFO_HASH. With neither, the action is only logged.
     */
    public void sendCallNotificationAction(String actionType, int lineInfoHash) {
        toLog(TAG, "AUDIOFOCUS sendCallNotificationAction 2 action=" + actionType
                + " lineInfo=" + getClassSingleton().getLineInfo(lineInfoHash)
                + " mediaController not null " + (mediaController != null)
                + " playerServiceBinder not null " + (playerServiceBinder != null)
                + " playerServiceBinder.getService() not null " + ((playerServiceBinder != null ? playerServiceBinder.getService() : null) != null));
        if (playerServiceBinder != null && playerServiceBinder.getService() != null) {
            LineInfo lineInfo = getClassSingleton().getLineInfo(lineInfoHash);
            playerServiceBinder.getService().refreshNotificationAndForegroundStatus(actionType, lineInfo);
        } else if (mediaController != null) {
            Bundle extras = new Bundle();
            extras.putInt(Constants.LINE_INFO_HASH, lineInfoHash);
            mediaController.getTransportControls().sendCustomAction(actionType, extras);
        }
    }

    public void repaintNotification() {
        // Goes through the binder itself, unlike repaintInCallNotification, which needs the
        // binder's service to be present.
        if (this.playerServiceBinder != null) {
            this.playerServiceBinder.repaintNotification();
        }
    }

    private View callView;

    /**
     * Only stores the view; showCallView is what attaches it to the window.
     */
    public void setCallView(View view) {
        this.callView = view;
    }

    public void hideCallView() {

        // Removes the view only if it was added and is still set, then clears the flag so
        // showCallView can add it again.
        if (this.isViewAdded && this.callView != null) {
            toLog(TAG, "hideCallView isViewAdded=" + this.isViewAdded);
            WindowManager wManager = (WindowManager) ClientSingleton.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wManager.removeView(this.callView);
            this.isViewAdded = false;
        }
    }

    public void showCallView() {
        if (!this.isViewAdded && this.callView != null) {
            toLog(TAG, "showCallView isViewAdded=" + this.isViewAdded);
            // The flag is set before adding, so a repeated call does not add the same view twice.
            this.isViewAdded = true;
            WindowManager wManager = (WindowManager) ClientSingleton.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wManager.addView(this.callView, getCallLayoutParams());
        }
    }

    /**
     * Builds a full-screen, translucent overlay anchored at the top left. API 26 and later require
     * TYPE_APPLICATION_OVERLAY in place of TYPE_PHONE, and both need the draw-over-other-apps
     * permission. The flags let it appear over the lock screen and turn the screen on, while
     * NOT_FOCUSABLE and NOT_TOUCH_MODAL pass key focus and outside touches to the windows below.
     */
    private LayoutParams getCallLayoutParams() {
        int layoutFlag;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
        }

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                layoutFlag,
                LayoutParams.FLAG_DISMISS_KEYGUARD
                        | LayoutParams.FLAG_TURN_SCREEN_ON
                        | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        | LayoutParams.FLAG_FULLSCREEN
                        | LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.x = 0;
        params.y = 0;
        params.gravity = Gravity.TOP | Gravity.LEFT;
        return params;
    }


    /**
     * Listeners are keyed by hashCode. Adding the same object twice keeps one entry, and two
     * objects with equal hash codes replace each other. Removal looks up the same key.
     */
    private final HashMap<Integer, AudioCallInterface> mAudioCallInterfaces = new HashMap<>();

    public void addAudioCallInterface(AudioCallInterface value) {
        mAudioCallInterfaces.put(value.hashCode(), value);
    }

    public void removeAudioCallInterface(AudioCallInterface value) {
        AudioCallInterface removed = mAudioCallInterfaces.remove(value.hashCode());
        toLog(TAG, "removeAudioCallInterface=" + String.valueOf(removed));
    }

    /**
     * For GOT_CONNECT_CALL with no activity loaded, it only loads or wakes the app and returns,
     * notifying no listener. Otherwise each listener gets its own task on the main looper, and
     * commands that match no branch are ignored. For example, GOT_CONNECT2_CALL calls connectCall
     * without changing the active line, while GOT_CONNECT_CALL and GOT_ON_CONFERENCE also set it.
     */
    public void notifyAudioCallInterface(final String command, final LineInfo lineInfo) {
        toLog(TAG, "notifyAudioCallInterface command=" + command
                + " isActivityLoaded()=" + getClassSingleton().isActivityLoaded()
                + " mAudioCallInterfaces.size()=" + mAudioCallInterfaces.size());
        if (CallConstants.GOT_CONNECT_CALL.equals(command)) {
            if (!getClassSingleton().isActivityLoaded()) {
                getClassSingleton().loadAppOrWakeUp();
                return;
            }
        }
        // Posting to the main looper runs every listener on the main thread, whichever thread
        // called this method.
        Handler handler = new Handler(getApplicationContext().getMainLooper());
        for (AudioCallInterface audioCallInterface : mAudioCallInterfaces.values()) {
            handler.post(() -> {
                if (CallConstants.GOT_INCOMING_CALL.equals(command) || CallConstants.GOT_OUTGOING_CALL.equals(command)) {
                    // The background state is recorded only while the stored flag is false; once
                    // it becomes true, later calls do not overwrite it.
                    if (!getClassSingleton().isOldActivityStateInBackground())
                        getClassSingleton().setOldActivityStateInBackground(getClassSingleton().isAppInBackground());
                    audioCallInterface.hasCall(lineInfo);
                } else if (CallConstants.GOT_ON_CONFERENCE.equals(command)
                        || CallConstants.GOT_CONNECT_CALL.equals(command)
                        || CallConstants.GOT_CONNECT2_CALL.equals(command)) {
                    audioCallInterface.connectCall(lineInfo);
                    if (!CallConstants.GOT_CONNECT2_CALL.equals(command))
                        getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(lineInfo);
                } else if (CallConstants.GOT_ON_HOLD.equals(command)) {
                    audioCallInterface.callOnHold(lineInfo);
                } else if (CallConstants.GOT_DISCONNECT_CALL.equals(command)) {
                    audioCallInterface.disconnectCall(lineInfo);
                } else if (CallConstants.GOT_SHOW_SCREEN.equals(command)) {
                    // The call window is not shown while isNewCallNotification returns true.
                    if (!getClassSingleton().isNewCallNotification())
                        audioCallInterface.showCallWindow();
                } else if (CallConstants.GOT_HIDE_SCREEN.equals(command)) {
                    audioCallInterface.hideCallWindow();
                } else if (CallConstants.GOT_VIDEO_CALL.equals(command)) {
                    audioCallInterface.showVideoCallWindow(lineInfo);
                } else if (CallConstants.GOT_CREATE_SESSION.equals(command)) {
                    audioCallInterface.createSession(lineInfo);
                } else if (CallConstants.GOT_OPEN_PROFILE.equals(command)) {
                    audioCallInterface.openProfile(lineInfo);
                }
            });
        }
    }

    @Override
    public boolean isHeadsetConnected() {
        // Reflects only the state last passed to setHeadsetConnected.
        return currentHandSetState == HAND_SET_STATES.HAND_SET_CONNECTED;
    }

    public void setHeadsetConnected(HAND_SET_STATES currentHandSetState) {
        this.currentHandSetState = currentHandSetState;
    }

    public void gotIncomingCall(LineInfo lineInfo_) {

    }

    public enum HAND_SET_STATES {
        HAND_SET_CONNECTED,
        HAND_SET_DISCONNECTED
    }

    //voice playing

    private VoiceUtils voiceUtils;

    /**
     * Reads the setting on every call and builds VoiceUtils the first time the setting is on.
     * speakTTSLineInfo depends on this having run with the setting enabled.
     */
    public boolean isAnnounceCallerNumberEnabled() {
        boolean res = ClientSettings.getLocalBoolean(VoiceUtils.VOICE_ANNOUNCE_CALLER_NUMBER,
                false);
        if (res && this.voiceUtils == null)
            this.voiceUtils = new VoiceUtils();
        return res;
    }

    /**
     * Any exception, including the NullPointerException thrown when VoiceUtils has not been built,
     * is printed rather than thrown.
     */
    public void speakTTSLineInfo(LineInfo lineInfo) {
        try {
            voiceUtils.speakTTSLineInfo(lineInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
