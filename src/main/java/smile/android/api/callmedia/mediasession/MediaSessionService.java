/*
 * Keeps a media session, audio focus and a foreground call notification alive during a call, so
 * that headset and Bluetooth media keys can drive call actions. Both onBind and onStartCommand go
 * to onStart. On the first entry it configures the MediaSessionCompat built in onCreate, promotes
 * the service to the foreground and requests audio focus; later entries only act on key events.
 * Key presses arrive as start intents or through the session callback and end in
 * mediaButtonEventAction, which maps key codes to answer, hang-up, hold, mute, speaker and
 * conference commands, most of them via refreshNotificationAndForegroundStatus. Teardown is posted
 * to mServiceHandler as ON_STOP_SERVICE and runs StopService, while the flags isServiceStarted and
 * isForegroundStarted coordinate these paths.
 */
package smile.android.api.callmedia.mediasession;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telecom.CallAudioState;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.ServiceCompat;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.callmedia.bluetooth.receivers.RemoteMediaButtonReceiver;
import smile.android.api.client.CallConstants;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.permissions.BatteryOptimization;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;

public final class MediaSessionService extends Service {
    /**
     * The hashCode suffix gives each service instance its own log tag, and onCreate reuses this
     * tag in the media session tag.
     */
    private final String TAG = "MediaSessionService " + hashCode();

    /**
     * onBind returns a new instance of this binder for each bind, and every instance works on the
     * fields of the same enclosing service.
     */
    public class ButtonHandlerBinder extends Binder {
        public MediaSessionCompat.Token getMediaSessionToken() {
            return mediaSession.getSessionToken();
        }

        public void restartAudioSession() {
            ClientSingleton.toLog(TAG, "AUDIOFOCUS restartAudioSession mediaSession.isActive()=" + mediaSession.isActive());
        }

        /**
         * Teardown is not done here: posting ON_STOP_SERVICE lets it run later on the handler's
         * looper, in order with the other posted commands.
         */
        public void unbind() {
            ClientSingleton.toLog(TAG, "AUDIOFOCUS unbind");
            Message message = mServiceHandler.obtainMessage();
            message.arg1 = ON_STOP_SERVICE;
            mServiceHandler.sendMessage(message);
        }

        /**
         * abandonAudioFocus leaves hasAudioFocus unchanged, so a later gainAudioFocus only sends a
         * new request while that flag is false.
         */
        public void releaseAudioFocus() {
            abandonAudioFocus();
        }

        public void gainAudioFocus() {
            catchAudioFocus();
        }

        /**
         * Gives bound clients direct access to the public methods, such as
         * refreshNotificationAndForegroundStatus and cancelPushNotification.
         */
        public MediaSessionService getService() {
            return MediaSessionService.this;
        }

        public void repaintNotification() {
            repaintInCallNotification();
        }
    }
    /**
     * Becomes true through the focus listener on any gain, or in catchAudioFocus when a request
     * returns above 0. In the shown code only onCreate sets it to false, so once true it stays
     * true for the life of the instance.
     */
    private boolean hasAudioFocus;
    /**
     * Set to true just before the foreground calls in onStart and in the delayed restart after a
     * disconnect. It gates myStopForeground, so stopForeground and the Bluetooth receiver
     * unregister run once per start; releaseOnNullLine does not set it.
     */
    private boolean isForegroundStarted = false;
    /**
     * Set on the first onStart. onDestroy clears it, and so does the 700 ms timer in
     * releaseOnNullLine, so the next onStart performs the full setup again.
     */
    private boolean isServiceStarted;
    private MediaSessionCompat mediaSession;
    /**
     * Broadcast intent aimed at RemoteMediaButtonReceiver. onCreate builds it and passes it to the
     * session constructor, and onStart sets it again as the session's media button receiver.
     */
    private PendingIntent pendingIntent;
    /**
     * Kept so that abandonAudioFocus can hand back the same request object. It stays null until
     * the first request on O or later.
     */
    private AudioFocusRequest audioFocusRequest;
    private AudioManager audioManager;
    /**
     * Command codes carried in Message.arg1 and dispatched by RefreshHandlerCallback.
     */
    private final int ON_START_COMMAND = 0;
    private final int ON_STOP_COMMAND = 1;
    private final int ON_STOP_SERVICE = 2;
    /**
     * Messages posted from binder calls or from onStart are handled one after another on the
     * looper returned by ClientSingleton's getMainLooper.
     */
    private final Handler mServiceHandler = new Handler(ClientSingleton.getClassSingleton().getMainLooper(), new RefreshHandlerCallback());

    /**
     * Handles the commands posted to mServiceHandler.
     */
    class RefreshHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onStartCommand message.arg1=" + msg.arg1 + " mediaSession=" + mediaSession);
            switch (msg.arg1) {
                case ON_START_COMMAND:
                    Intent intent = (Intent) ((Object[]) msg.obj)[0];
                    break;
                case ON_STOP_COMMAND:
                    // Same release path as onStart takes when it has no line: stop the ringtone,
                    // then briefly enter and leave the foreground. Exceptions are printed so the
                    // handler still returns.
                    ClientSingleton.getClassSingleton().stopRingtone();
                    try {
                        releaseOnNullLine();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // The stop work runs on the main looper, in order with onDestroy.
                case ON_STOP_SERVICE:
                    new StopService().doInBackground();
                    break;
            }
            // Returning true marks the message as handled, so the Handler's own handleMessage is
            // not called.
            return true;
        }
    }

    /**
     * The advertised actions decide which transport commands controllers send to the session.
     * onStart later calls setState on this same builder, so every later build keeps STATE_PAUSED.
     */
    private final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
            .setActions(
                    PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_STOP |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_REWIND |
                            PlaybackStateCompat.ACTION_FAST_FORWARD |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT
            );
    private final MediaSessionCompat.Callback mediaSessionCallback = new MediaSessionCompat.Callback() {
        private Uri currentUri;

        @Override
        public void onPlay() {
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onStartCommand mediaSessionCallback onPlay");
        }

        @Override
        public void onCustomAction(String command, Bundle extras) {
            // extras must be non-null. A missing hash key reads as 0 and is passed to getLineInfo
            // unchanged.
            int lineHash = extras.getInt(Constants.LINE_INFO_HASH);
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
            if (lineInfo != null) {
                // The custom action name is used directly as a call-state command; for an unknown
                // line the action is only logged.
                refreshNotificationAndForegroundStatus(command, lineInfo);
            }
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onCustomAction command=" + command + " lineHash=" + lineHash + " lineInfo=" + lineInfo);
        }

        /**
         * Redirects the MediaButton event to the call actions.
         */
        @Override
        public boolean onMediaButtonEvent(Intent intent) {
            String action = intent.getAction();
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onMediaButtonEvent action=" + action);
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                if (keyEvent != null) {
                    try {
                        // true means the key was consumed. An exception is logged, and the event
                        // then goes to the default handling below.
                        if (mediaButtonEventAction(keyEvent)) {
                            return true;
                        }
                    } catch (Exception e) {
                        ClientSingleton.errorToLog(e);
                    }
                }
            }
            // Reached for non-media-button intents, a missing key event, no current line or an
            // exception. The default MediaSessionCompat handling may then turn the key into
            // transport callbacks such as onPlay, which only logs.
            return super.onMediaButtonEvent(intent);
        }
    };
    private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        /**
         * Marks the audio focus as held on any kind of focus gain.
         */
        @Override
        public void onAudioFocusChange(int focusChange) {
            ClientSingleton.toLog(TAG, "AUDIOFOCUS audioFocusChangeListener focusChange=" + focusChange);
            // Any of the four gain types counts as held; loss events are only logged and never
            // clear the flag.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK || focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
                ClientSingleton.toLog(TAG, "AUDIOFOCUS audioFocusChangeListener focusChange= AUDIOFOCUS_GAIN");
                hasAudioFocus = true;
            }
        }
    };
    /**
     * The last command given to refreshNotificationAndForegroundStatus, and empty before the
     * first. It is read only to decide whether placeCall runs.
     */
    private String currentCallState = "";

    /**
     * Constructor called when service created
     */
    public MediaSessionService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // An explicit intent aimed at RemoteMediaButtonReceiver, so the system delivers media
        // buttons to that receiver.
        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonIntent.setClass(ClientSingleton.getApplicationContext(), RemoteMediaButtonReceiver.class);

        // From Android 12 (S) a PendingIntent must declare its mutability, so FLAG_MUTABLE is
        // passed there; older versions get no flags.
        this.pendingIntent =
                PendingIntent.getBroadcast(ClientSingleton.getApplicationContext(), 0, buttonIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);

        String mediaSessionTag = ClientSingleton.getApplicationContext().getPackageName() + "." + this.TAG;
        // A null component name, with this PendingIntent as the media button receiver, routes
        // buttons through the broadcast receiver.
        this.mediaSession = new MediaSessionCompat(this, mediaSessionTag, null, this.pendingIntent);

        this.audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        this.hasAudioFocus = false;

        ClientSingleton.toLog(TAG, "AUDIOFOCUS MediaSessionService onCreate done");
    }

    /**
     * Requests the audio focus when it is not held yet.
     */
    public void catchAudioFocus() {
        Log.e(TAG, "AUDIOFOCUS catchAudioFocus audioFocusRequested=" + this.hasAudioFocus + " Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT + " hasAudioFocus" + this.hasAudioFocus);

        // Stays 0, treated as not granted, when no request is made in this call.
        int audioFocusResult = 0;
        if (!this.hasAudioFocus) {
            // request Audio Focus
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes;
                audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();

                // On O and later focus is requested as exclusive transient gain for media use,
                // while older versions request plain AUDIOFOCUS_GAIN on STREAM_MUSIC.
                this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setOnAudioFocusChangeListener(this.audioFocusChangeListener)
                        .setAcceptsDelayedFocusGain(false)
                        .setWillPauseWhenDucked(true)
                        .setAudioAttributes(audioAttributes)
                        .build();

                audioFocusResult = audioManager.requestAudioFocus(this.audioFocusRequest);
            } else {
                audioFocusResult = audioManager.requestAudioFocus(this.audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onCreate audioFocusResult =" + audioFocusResult);
            // Only logs; the session is activated in onStart, not here.
            if (audioFocusResult >= 1 && this.mediaSession != null) {
                ClientSingleton.toLog(TAG, "AUDIOFOCUS onCreate mediaSession.isActive() =" + mediaSession.isActive());
            }
            // Runs only when a request was made above. A request on O and later disables delayed
            // gain, so the result there is only granted (1) or failed (0), and a value above 0
            // means the focus was granted.
            this.hasAudioFocus = (audioFocusResult > 0);
        }
    }

    /**
     * Handles the start request and asks the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent);
        return START_NOT_STICKY;
    }

    /**
     * On the first start sets up the media session and the foreground notification,
     * later only handles media key events passed in the intent.
     *
     * @param intent start or bind intent, may be null
     */
    private void onStart(Intent intent) {
        ClientSingleton.toLog(TAG, "onStartCommand isServiceStarted=" + isServiceStarted + " intent=" + intent);
        if (isServiceStarted) {
            // After the first start, intents without a key event are ignored.
            if (intent != null && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                LineInfo lineInfo = getLineInfo();
                ClientSingleton.toLog(TAG, "onStartCommand lineInfo=" + lineInfo);
                if (lineInfo != null) {
                    KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    // The key action is not checked here, so down and up events with the same code
                    // each trigger the action.
                    int keyCode = keyEvent.getKeyCode();
                    ClientSingleton.toLog(TAG, "onStartCommand keyCode=" + keyCode);
                    // PLAY answers the line, STOP hangs it up, and NEXT toggles the microphone
                    // mute through GOT_MUTING_CALL; other codes do nothing.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        ClientSingleton.getClassSingleton().setOnAnswer(lineInfo, false);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
                        ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                    } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
                        refreshNotificationAndForegroundStatus(CallConstants.GOT_MUTING_CALL, lineInfo);
                    }
                } else {
                    ClientSingleton.toLog(TAG, "AUDIOFOCUS stop service on null lineInfo");

                    // With no line left, a later key event stops the whole service through the
                    // handler.
                    Message message = mServiceHandler.obtainMessage();
                    message.arg1 = ON_STOP_SERVICE;
                    mServiceHandler.sendMessage(message);
                }
            }
        } else {
            // Set before the checks, so even the release path below counts as started until the
            // timer in releaseOnNullLine clears the flag.
            this.isServiceStarted = true;
            LineInfo lineInfo = getLineInfo();
            ClientSingleton.toLog(TAG, "onStart lineInfo=" + lineInfo);
            // Setup needs both a current line and a non-null intent; otherwise the release branch
            // runs.
            if (lineInfo != null && intent != null) {
                try {
                    // Set before any startForeground call, and it stays true if one of them throws
                    // and the catch below only logs.
                    isForegroundStarted = true;

                    // The receiver, state, callback and flags are configured before
                    // setActive(true), so the session handles buttons from the moment it becomes
                    // active.
                    mediaSession.setMediaButtonReceiver(pendingIntent);
                    mediaSession.setPlaybackState(stateBuilder.build());
                    mediaSession.setCallback(mediaSessionCallback);
                    // Enable callbacks from MediaButtons and TransportControls
                    mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                            MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                            | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
                    );

                    ClientSingleton.toLog(TAG, "AUDIOFOCUS onCreate lineInfo =" + lineInfo + " ClientSingleton.getClassSingleton().isActivityLoaded()=" + ClientSingleton.getClassSingleton().isActivityLoaded());
                    // Set an intent for launching UI when user clicks on the notification
                    if (ClientSingleton.getClassSingleton().isActivityLoaded()) {
                        Intent activityIntent = new Intent(getApplicationContext(), ClientSingleton.getClassSingleton().getActivity().getClass());
                        mediaSession.setSessionActivity(PendingIntent.getActivity(getApplicationContext(), 0, activityIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                    }

                    // Fixed paused state, unknown position and speed 1.0, together with the fixed
                    // metadata below, give controllers a session to send keys to.
                    mediaSession.setPlaybackState(stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f).build());
                    MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Test Artist")
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Test Album")
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Test Track Name")
                            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, 10000)
                            .build();
                    mediaSession.setMetadata(mediaMetadata);
                    mediaSession.setActive(true);

                    ClientSingleton.toLog(TAG, "AUDIOFOCUS handleIntent mediaSession done");
                    // Picks the foreground call: O and later with state 1 or 2 uses the start
                    // notification, and only when it is non-null. Any other state on Q or later
                    // also uses it, without a null check. Below Q the choice depends on a resumed
                    // activity: none gives the start notification, otherwise the repainted one,
                    // and the MIUI branch makes the same choice. For example, API 30 in state 3
                    // takes the Q branch with the microphone type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (lineInfo.getState() == 2 || lineInfo.getState() == 1)) {
                        Notification notification = CallNotification.onStartServiceForegroundNotification(lineInfo);
                        ClientSingleton.toLog(TAG, "AUDIOFOCUS handleIntent notification = " + notification);
                        if (notification != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                ClientSingleton.toLog(TAG, "AUDIOFOCUS handleIntent ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE");
                                // On R and later the microphone foreground type is declared. Id
                                // 1879048191 is the one that later notify and cancel calls use, so
                                // repaints replace this notification.
                                ServiceCompat.startForeground(this, 1879048191, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                            } else {
                                startForeground(1879048191, notification);
                            }
                        }
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            ServiceCompat.startForeground(
                                    this
                                    , 1879048191
                                    , CallNotification.onStartServiceForegroundNotification(lineInfo)
                                    , ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
                        } else {

                            startForeground(
                                    1879048191
                                    , CallNotification.onStartServiceForegroundNotification(lineInfo));
                        }
                    } else if (BatteryOptimization.isMiui(ClientSingleton.getApplicationContext())) {
                        if (Foreground.currentResumedActivity == null) {
                            startForeground(
                                    1879048191
                                    , CallNotification.onStartServiceForegroundNotification(lineInfo)
                            );
                        } else {
                            startForeground(
                                    1879048191
                                    , CallNotification.repaintForegroundNotification(lineInfo)
                            );
                        }

                    } else if (Foreground.currentResumedActivity == null) {
                        startForeground(
                                1879048191
                                , CallNotification.onStartServiceForegroundNotification(lineInfo)
                        );
                    } else {
                        startForeground(
                                1879048191
                                , CallNotification.repaintForegroundNotification(lineInfo)
                        );
                    }
                } catch (Exception e) {
                    ClientSingleton.toLog(TAG, "startForeground error: " + ClientApplication.errorToString(e));
                }

                ClientSingleton.toLog(TAG, "AUDIOFOCUS startForeground done");

                // Focus is requested after the foreground step. Any exception from that step was
                // only logged, so this always runs.
                catchAudioFocus();
                boolean isBluetoothConnected = ClientSingleton.getClassSingleton().isBluetoothDeviceConnected();
                ClientSingleton.toLog(TAG, "AUDIOFOCUS onStartCommand action=" + intent.getAction() + " isBluetoothConnected=" + isBluetoothConnected + " hasConnectionServices=" + ClientSingleton.getClassSingleton().hasConnectionServices());
                // State 2 reports an incoming call. State 1 connects SCO, but only when a
                // Bluetooth device is connected and the app has no connection services.
                if (lineInfo.getState() == 2) {
                    ClientSingleton.getClassSingleton().gotIncomingCall(lineInfo);
                } else if (lineInfo.getState() == 1 && isBluetoothConnected && !ClientSingleton.getClassSingleton().hasConnectionServices()) {
                    ClientSingleton.getClassSingleton().connectSCO();
                }

            } else {
                // No line or no intent: stop the ringtone and run the brief foreground release.
                ClientSingleton.getClassSingleton().stopRingtone();
                try {
                    releaseOnNullLine();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Clearing isServiceStarted makes a new start redo the full setup. The media session and
        // audio focus are released by StopService, not here.
        super.onDestroy();
        isServiceStarted = false;
        myStopForeground();
        ClientSingleton.getClassSingleton().stopRingtone();
        ClientSingleton.toLog(TAG, "AUDIOFOCUS service destroyed");
    }


    /**
     * Handles a media button key event for the current line.
     *
     * @param event Key event.
     * @return false when there is no line to handle the event for
     * @throws Exception
     */
    public boolean mediaButtonEventAction(KeyEvent event) throws Exception {
        int eventAction = event.getAction();
        int keyCode = event.getKeyCode();

        LineInfo lineInfo = getLineInfo();
        ClientSingleton.toLog(TAG, "AUDIOFOCUS onMediaButtonEvent lineInfo=" + lineInfo);
        // false lets onMediaButtonEvent fall back to the default session handling.
        if (lineInfo == null) {
            return false;
        }

        ClientSingleton.toLog(TAG, "AUDIOFOCUS onMediaButtonEvent eventAction=" + eventAction + " keyCode=" + keyCode + " lineInfo=" + lineInfo + " lineInfo.getClass()=" + (lineInfo != null ? lineInfo.getClass() : "null"));

        Intent intent = null;
        switch (keyCode) {
            // HEADSETHOOK and PAUSE in state 3 hang up when a headset is connected and otherwise
            // show the call screen. In any other state they fall through to PLAY, so HEADSETHOOK
            // pressed down in state 2 on a normal audio line answers it.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                if (lineInfo.getState() == 3) {
                    if (ClientSingleton.getClassSingleton().isHeadsetConnected()) {
                        ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                    } else {
                        refreshNotificationAndForegroundStatus(CallConstants.GOT_SHOW_SCREEN, lineInfo);
                    }
                    break;
                }
                // falls through
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // Only ACTION_DOWN acts, so the matching key-up event does nothing.
                if (eventAction == KeyEvent.ACTION_DOWN) {
                    try {
                        // For HEADSETHOOK and PAUSE this state-3 branch is never reached, because
                        // they already broke out above; it serves PLAY.
                        if (lineInfo.getState() == 3) {
                            ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                        } else if (ClientSingleton.getClassSingleton().isVideoCall(lineInfo)) {
                            // An activity of another type throws ClassCastException, which the
                            // catch below prints. A null activity skips the video answer.
                            PermissionRequestActivity activity = (PermissionRequestActivity) ClientSingleton.getClassSingleton().getActivity();
                            if (activity != null) {
                                activity.showIncomingCallPermission(() -> {
                                            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_VIDEO_CALL, lineInfo);
                                            AudioCaller.makeVideoCall(activity, ClientSingleton.getClassSingleton().getContactInfo(lineInfo));
                                        }
                                );
                            }
                        } else if (!(lineInfo instanceof PushLineInfo)) {
                            if (lineInfo.getState() == 2) {
                                ClientSingleton.getClassSingleton().setOnAnswer(lineInfo, false);
                            } else {
                                ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // This and the cases below have no ACTION_DOWN check, so a press with both down and up
            // events runs the command twice.
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                refreshNotificationAndForegroundStatus(CallConstants.GOT_ON_CONFERENCE, lineInfo);
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (eventAction == KeyEvent.ACTION_DOWN) {
                    try {
                        ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                refreshNotificationAndForegroundStatus(CallConstants.GOT_SPEAKER_CALL, lineInfo);
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().joinToConference(lineInfo);
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                // A line in state 4 is made the active line; a line in any other state is put on
                // hold.
                if (lineInfo.getState() == 4) {
                    ClientSingleton.getClassSingleton().setActiveLineAndResetIncomingConnectionWhenHasGSMCall(lineInfo);
                } else {
                    ClientSingleton.getClassSingleton().setOnHold(lineInfo);
                }
                break;
            // All three mute-related codes toggle the microphone mute through the same command.
            case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MUTE:
                ClientSingleton.toLog(TAG, "AUDIOFOCUS onMediaButtonEvent KeyEvent.KEYCODE_MEDIA_NEXT");
                refreshNotificationAndForegroundStatus(CallConstants.GOT_MUTING_CALL, lineInfo);
                break;
            default:
                break;
        }

        // Collapse system dialog
        // for API Level 31 we should use new Intent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 restricts ACTION_CLOSE_SYSTEM_DIALOGS for ordinary apps, so an empty
            // intent is broadcast there instead.
            intent = new Intent();
        } else {
            intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        }
        ClientSingleton.getApplicationContext().sendBroadcast(intent);

        // true is returned for every key code, including unhandled ones, so whenever a line exists
        // the default session handling is skipped.
        return true;
    }

    private void abandonAudioFocus() {
        // Stays -1 in the log when there was never a request on O or later.
        int audioFocusResult = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (this.audioFocusRequest != null) {
                audioFocusResult = audioManager.abandonAudioFocusRequest(this.audioFocusRequest);
            }
        } else {
            audioFocusResult = audioManager.abandonAudioFocus(this.audioFocusChangeListener);
        }
        ClientSingleton.toLog(TAG, "AUDIOFOCUS onStopService audioManager abandon audioFocusResult =" + audioFocusResult);
    }

    @Override
    public IBinder onBind(Intent intent) {
        ClientSingleton.toLog(TAG, "onBind intent=" + intent);
        // Binding also runs onStart, so the first bind performs the same setup as a first start,
        // using the bind intent.
        onStart(intent);
        return new ButtonHandlerBinder();
    }

    /**
     * Leaves the foreground only when the current line is a push line; nothing happens if
     * foreground was never flagged.
     */
    public void cancelPushNotification() {
        if (getLineInfo() instanceof PushLineInfo) {
            myStopForeground();
        }
    }

    /**
     * Updates the call notification and the audio state for the given command and line.
     *
     * @param command  call state command
     * @param lineInfo line the command is about
     */
    public void refreshNotificationAndForegroundStatus(String command, LineInfo lineInfo) {
        if (lineInfo == null) {
            try {
                // A null line is handled as a release: a brief foreground, then removal after 700
                // ms.
                releaseOnNullLine();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        ClientSingleton.toLog(TAG, "refreshNotificationAndForegroundStatus isServiceStarted = " + isServiceStarted + "\n"
                +
                "command=" + command +
                "\ngetActiveLine()=" + lineInfo +
                " getWorkingLines()=" + ClientSingleton.getClassSingleton().getWorkingLines() +
                "\nlineInfo=" + lineInfo + "\nlineInfo.getClass()=" + lineInfo.getClass() + " lineInfo.getContacts()=" + lineInfo.getContacts()
        );
        ClientSingleton.toLog(TAG, "Foreground.currentResumedActivity=" + Foreground.currentResumedActivity +
                " isDeviceLockedOrSecureOrInBackground=" + ClientSingleton.getClassSingleton().isDeviceLockedOrSecureOrInBackground());

        this.currentCallState = command;
        // placeCall gets the given line, not the active one; the active line only has to exist.
        if (ClientSingleton.getClassSingleton().getActiveLine() != null &&
                (this.currentCallState.equals(CallConstants.GOT_INCOMING_CALL) || this.currentCallState.equals(CallConstants.GOT_OUTGOING_CALL))) {
            placeCall(lineInfo);
        }

        // Push lines stop here, after any placeCall, with no repaint and no GUI notification.
        if (lineInfo.hashCode() == PushLineInfo.PUSH_LINE_INFO_HASHCODE) {
            return;
        }
        // Repaints unless the new-call notification is on for a lone call that is in neither state
        // 3 nor 5. Mute, speaker and disconnect never repaint here. For example, with the new-call
        // notification on, one working line and state 1, nothing is drawn, while state 3 redraws.
        if ((!ClientSingleton.getClassSingleton().isNewCallNotification() || lineInfo.getState() == 3 || lineInfo.getState() == 5 || ClientSingleton.getClassSingleton().getWorkingLines() > 1) &&
                !CallConstants.GOT_MUTING_CALL.equals(command) && !CallConstants.GOT_SPEAKER_CALL.equals(command) && !CallConstants.GOT_DISCONNECT_CALL.equals(command)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1879048191, CallNotification.repaintForegroundNotification(lineInfo));
        }

        // An incoming call also shows the call screen, and then reaches the final GUI notification
        // with the original command.
        if (CallConstants.GOT_INCOMING_CALL.equals(command)) {
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_SHOW_SCREEN, lineInfo);
        } else if (CallConstants.GOT_OUTGOING_CALL.equals(command) || CallConstants.GOT_ON_HOLD.equals(command)) {
            // notify all GUI parts
        } else if (CallConstants.GOT_CONNECT_CALL.equals(command) || CallConstants.GOT_VIDEO_CALL.equals(command)) {
            // After 200 ms on the GUI thread, if no activity is resumed, the app's launch activity
            // is started. FLAG_ACTIVITY_NEW_TASK is required because the start comes from the
            // application context.
            ClientSingleton.getClassSingleton().stopRingtone();
            TimerExecutor.getInstance().setMyAction(() -> {
                if (Foreground.currentResumedActivity == null) {
                    Intent intent = getApplicationContext().getPackageManager()
                            .getLaunchIntentForPackage(getApplicationContext().getPackageName());
                    intent.setPackage(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    getApplicationContext().startActivity(intent);

                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_SHOW_SCREEN, lineInfo);
                }
            }).startWithDelayInGUIThread(200);
        } else if (CallConstants.GOT_ON_CONFERENCE.equals(command)) {
            // only the GUI notification below
        } else if (CallConstants.GOT_MUTING_CALL.equals(command)) {
            // Toggles the mute and redraws immediately, since the repaint condition above skips
            // this command, then returns before the final GUI notification.
            ClientSingleton.getClassSingleton().setMicrophoneMute(!ClientSingleton.getClassSingleton().isMicrophoneMute());
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1879048191, CallNotification.repaintForegroundNotification(lineInfo));
            return;
        } else if (CallConstants.GOT_SPEAKER_CALL.equals(command)) {
            // Speaker on gives ROUTE_EARPIECE, which becomes ROUTE_BLUETOOTH with a Bluetooth device
            // connected, or ROUTE_WIRED_HEADSET with a wired headset, and otherwise stays
            // ROUTE_EARPIECE. Speaker off gives ROUTE_SPEAKER.
            int audioRoute = ClientSingleton.getClassSingleton().isSpeakerphoneOn() ? CallAudioState.ROUTE_EARPIECE : CallAudioState.ROUTE_SPEAKER;
            ClientSingleton.toLog(getClass().getSimpleName(), "GOT_SPEAKER_CALL isSpeakerphoneOn 1 =" + ClientSingleton.getClassSingleton().isSpeakerphoneOn() + " audioRoute=" + audioRoute);
            // leaving the speaker: prefer a Bluetooth device, then a wired headset
            if (audioRoute == CallAudioState.ROUTE_EARPIECE) {
                if (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected()) {
                    audioRoute = CallAudioState.ROUTE_BLUETOOTH;
                } else if (ClientSingleton.getClassSingleton().isHeadsetConnected()) {
                    audioRoute = CallAudioState.ROUTE_WIRED_HEADSET;
                }
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "GOT_SPEAKER_CALL isSpeakerphoneOn 2 =" + ClientSingleton.getClassSingleton().isSpeakerphoneOn() + " audioRoute=" + audioRoute);
            // Returns after the route change, so no GUI notification is sent for speaker toggles.
            ClientSingleton.getClassSingleton().setAudioRoute(audioRoute);
            return;
        } else if (CallConstants.GOT_DISCONNECT_CALL.equals(command)) {
            int lines = ClientSingleton.getClassSingleton().getWorkingLines();
            ClientSingleton.toLog(TAG, "CallConstants.GOT_DISCONNECT_CALL lines = " + lines);
            // With no working lines left, the foreground state is dropped before the call is
            // disconnected. Below O and on O itself, ROUTE_EARPIECE is also set, and the method
            // then falls through to the final GUI notification.
            if (lines == 0) {
                myStopForeground();

                ClientSingleton.getClassSingleton().disconnectCall(lineInfo);

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) {
                    ClientSingleton.getClassSingleton().setAudioRoute(CallAudioState.ROUTE_EARPIECE);
                }
                ClientSingleton.toLog(TAG, "stopForeground done");
            } else {
                // With lines remaining, a push line leaves the foreground, and after 200 ms the
                // service re-enters it with the notification of whatever line getLineInfo returns
                // then.
                if (lineInfo instanceof PushLineInfo) {
                    myStopForeground();
                    TimerExecutor.getInstance().setMyAction(() -> {
                        LineInfo actualLineInfo = getLineInfo();
                        if (actualLineInfo != null) {
                            isForegroundStarted = true;
                            startForeground(1879048191
                                    , CallNotification.repaintForegroundNotification(actualLineInfo));
                        }
                    }).startWithDelay(200);
                }
                // Reports the disconnect for this line and a connect for the line that is now
                // active, then returns, skipping the final notification.
                ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_DISCONNECT_CALL, lineInfo);
                LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
                if (activeLine != null) {
                    ClientSingleton.getClassSingleton().notifyAudioCallInterface(CallConstants.GOT_CONNECT_CALL, activeLine);
                }
                return;
            }
        }
        // The final GUI notification is sent when the new-call notification is off or the app is
        // in the foreground.
        if (!ClientSingleton.getClassSingleton().isNewCallNotification() || !ClientSingleton.getClassSingleton().isAppInBackground()) {
            ClientSingleton.getClassSingleton().notifyAudioCallInterface(command, lineInfo);
        }
    }

    /**
     * Redraws the notification under the shared id for the current line, and does nothing when
     * there is none.
     */
    public void repaintInCallNotification() {
        LineInfo lineInfo = this.getLineInfo();
        if (lineInfo != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1879048191, CallNotification.repaintForegroundNotification(lineInfo));
        }
    }

    /**
     * Posts the caller's notification as it is; lineInfo is only checked for null.
     */
    public void repaintInCallNotification(LineInfo lineInfo, Notification inCallNotification) {
        if (lineInfo != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1879048191, inCallNotification);
        }
    }

    /**
     * Run synchronously through a direct doInBackground call, not through an AsyncTask executor.
     */
    class StopService extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onStopService hasAudioFocus=" + hasAudioFocus);
            // stopSelf only schedules destruction. Because this runs on the main looper, onDestroy
            // cannot run until the steps below have finished.
            MediaSessionService.this.stopSelf();
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            }
            // Puts the audio mode back to normal before audio focus is given up.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            ClientSingleton.toLog(TAG, "AUDIOFOCUS onStopService: service stopped" +
                    "\naudioManager.getMode() " + audioManager.getMode() +
                    "\naudioManager.isMicrophoneMute() " + audioManager.isMicrophoneMute() +
                    "\naudioManager.isSpeakerphoneOn() " + audioManager.isSpeakerphoneOn());

            abandonAudioFocus();

            // The session is deactivated and detached from its callback and receiver before
            // release, so no more key events reach this service.
            if (mediaSession != null) {
                mediaSession.setActive(false);
                mediaSession.setCallback(null);
                mediaSession.setMediaButtonReceiver(null);
                mediaSession.release();
            }
            // The notification is cancelled after leaving the foreground, which also removes a
            // copy that was only posted through notify.
            myStopForeground();

            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            mgr.cancel(1879048191);
            return null;
        }
    }

    private void releaseOnNullLine() throws Exception {
        ClientSingleton.toLog(TAG, "AUDIOFOCUS onStartCommand releaseOnNullLine");

        // Enters the foreground with a base notification under its own id, separate from the call
        // notification. isForegroundStarted is not set, so myStopForeground will not undo this;
        // the timer below does.
        startForeground(-1342177281, NotificationsUtils.getInstance().getBaseNotification());

        // After 700 ms the notification is removed and isServiceStarted is cleared, so the next
        // start redoes the full setup.
        TimerExecutor.getInstance().setMyAction(() -> {
            try {
                ClientSingleton.toLog(TAG, "AUDIOFOCUS releaseOnNullLine FOREGROUND_NOTIFICATION_ID canceled");
                stopForeground(true);
                isServiceStarted = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).startWithDelay(700);
    }

    private void placeCall(LineInfo lineInfo) {
        ClientSingleton.toLog(TAG, "AUDIOFOCUS placeCall lineInfo=" + lineInfo);
        // check for a Bluetooth Headset connection
        boolean isBluetoothConnected = ClientSingleton.getClassSingleton().isBluetoothDeviceConnected();
        // The Bluetooth audio receiver registered here is unregistered in myStopForeground.
        if (isBluetoothConnected) {
            ClientSingleton.getClassSingleton().registerBluetoothAudioStateReceiver();
        }
        // Below O, SCO is connected here when a Bluetooth device is present and SCO is not yet on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            boolean isBluetoothScoOn = audioManager.isBluetoothScoOn();
            ClientSingleton.toLog(TAG, "AUDIOFOCUS audioFocusChangeListener onFocusGained isBluetoothScoOn=" + isBluetoothScoOn + " isBluetoothDeviceConnected=" + isBluetoothConnected);
            if (isBluetoothConnected && !isBluetoothScoOn) {
                ClientSingleton.getClassSingleton().connectSCO();
            }
        }

        if (lineInfo.getState() == 2) {
            boolean isDeviceLockedOrSecureOrInBackground = ClientSingleton.getClassSingleton().isDeviceLockedOrSecureOrInBackground();
            ClientSingleton.toLog(TAG, "AUDIOFOCUS startRingtone isDeviceLockedOrSecureOrInBackground=" + isDeviceLockedOrSecureOrInBackground + " isBluetoothDeviceConnected=" + isBluetoothConnected);
            // With Bluetooth connected on a locked, secure or background device, the ringtone
            // starts after 1500 ms instead of at once.
            if (isBluetoothConnected && isDeviceLockedOrSecureOrInBackground) {
                // delayed ringtone start with a Bluetooth device on a locked or background device
                TimerExecutor.getInstance().setMyAction(() -> ClientSingleton.getClassSingleton().startRingtone()).startWithDelay(1500);
            } else {
                ClientSingleton.getClassSingleton().startRingtone();
            }
        }
        ClientSingleton.toLog(TAG, "AUDIOFOCUS myStartForeground done ");
    }

    private void myStopForeground() {
        ClientSingleton.toLog(TAG, "AUDIOFOCUS myStopForeground isForegroundStarted " + isForegroundStarted);
        // The flag makes repeated calls harmless: only the first call after a start removes the
        // notification and unregisters the receiver.
        if (isForegroundStarted) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            this.isForegroundStarted = false;
            ClientSingleton.getClassSingleton().unregisterBluetoothAudioStateReceiver();
        }
        ClientSingleton.toLog(TAG, "AUDIOFOCUS myStopForeground done ");
    }

    /**
     * Returns the active line, or another working line when the active one is in state 4.
     *
     * @return the line to work with, or null
     */
    private LineInfo getLineInfo() {
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
        ClientSingleton.toLog(TAG, "AUDIOFOCUS getLineInfo=" + lineInfo + " ClientSingleton.getClassSingleton().getWorkingLines()=" + ClientSingleton.getClassSingleton().getWorkingLines());
        // For example, with two working lines and the active line in state 4, another line is
        // returned. If getAnotherLine gives null, the active line is kept.
        if (lineInfo != null && ClientSingleton.getClassSingleton().getWorkingLines() > 1 && lineInfo.getState() == 4) {
            LineInfo anotherLine = ClientSingleton.getClassSingleton().getAnotherLine(lineInfo);
            if (anotherLine != null) {
                lineInfo = anotherLine;
            }
        }
        return lineInfo;
    }
}
