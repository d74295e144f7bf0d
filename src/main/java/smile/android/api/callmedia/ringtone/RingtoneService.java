/*
 * Plays the alert for an incoming call on a client line, using one of four sources: the system
 * ringtone, a MediaPlayer looping either the ringtone URI or a bundled WAV asset, a ToneGenerator
 * call-waiting beep, or a repeating vibration. start() launches one worker thread, which picks a
 * source from the active line, the platform (ChromeOS, SDK level), any existing phone call, the
 * connected audio devices and the ringer mode. The playback and vibration loops poll three
 * volatile flags: ringing, vibroOn and ringingTone. stop() clears those flags, interrupts the
 * worker and releases each player, and only then can start() run again. Separate one-shot helpers
 * play a notification sound, a double buzz, or a short asset sound when no line is working.
 */
package smile.android.api.callmedia.ringtone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.telecom.CallAudioState;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import smile.android.api.audio.PlaybackDevice;
import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.audio.call.phonecallnative.PhoneCallManager;
import smile.android.api.audio.call.phonecallnative.PhoneCallWorker;
import smile.android.api.callmedia.mediasession.MediaSessionBaseHelper;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;

public class RingtoneService {

    private static final int TIMEOUT_BUFFER_MILLIS = 20;
    private Ringtone incomingCallRingtone;
    /**
     * Player for the MediaPlayer path. closeMediaPlayer() stops, releases and nulls it, so null
     * means no player is held.
     */
    private MediaPlayer mediaPlayer;

    /**
     * System Ringtone started by playByRingtone(). stop() halts it and sets it back to null.
     */
    private Ringtone ringtone;
    private Vibrator vibrator = null;

    /**
     * Set when a ringtone or MediaPlayer alert starts. The MediaPlayer completion listener
     * restarts playback while it stays true, and stop() clears it. It is volatile because the
     * worker thread, the pool thread and the callers all read it.
     */
    public volatile boolean ringing = false;
    /**
     * Keeps the vibration loop in startVibro() running. The loop checks it once per second, after
     * each pulse.
     */
    public volatile boolean vibroOn = false;
    /**
     * Drives the polling loops in playTone() and playToneWithToneGenerator(). Clearing it ends
     * them at their next check, within about one sleep period.
     */
    private volatile boolean ringingTone = false;

    private final String ringinFile = "ringin.wav";
    private final String dindonFile = "dindon.wav";

    private Thread thread = null;

    private String TAG = getClass().getSimpleName();

    /**
     * Starts the alert unless no line is active or an alert is already running. The choice of
     * source and any blocking playback happen on a new thread, so this method returns at once.
     */
    public void start() {

        ClientSingleton.toLog(TAG,"start ringtone " +
                "getActiveLine = " + ClientSingleton.getClassSingleton().getActiveLine()
                + " isSilentMode() =" + isSilentMode() + " isVibrate()=" + isVibrate() +
                "\nringing=" + ringing + " vibroOn=" + vibroOn +
                " (thread != null)=" + (thread != null));
        
        // With no active line there is nothing to ring for, so any leftover alert is torn down
        // instead.
        if(ClientSingleton.getClassSingleton().getActiveLine() == null) {
            stop();
            return;
        }

        // A live worker or any set flag means an alert is already in progress. Returning here
        // keeps a second thread from playing on top of it until stop() resets them all.
        if(thread != null || ringing || vibroOn || ringingTone) return;

        // The work runs off the caller's thread because the tone paths block in sleep loops until
        // stop() clears ringingTone.
        thread = new Thread(() -> {

                printStates();
                // The active line is read again because it may have changed between start() and
                // the moment the thread runs.
                final LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
                if(activeLine == null) {
                    stop();
                    return;
                } else if(Thread.currentThread().isInterrupted()) {
                    return;
                } else if(ClientSingleton.getClassSingleton().isChromeOS()) {
                    // ChromeOS always takes the MediaPlayer path, which there plays the bundled
                    // ringin.wav asset rather than the ringtone URI.
                    playRingtoneWithMediaPlayer();
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && PhoneCallManager.getInstance().hasPhoneCall()) {
                    // Below Android O, an existing phone call makes the alert the tone-generator
                    // beep instead of a ringtone.
                    haveIncomingCall();
                } else if ((activeLine.getState() == 3 ||
                        activeLine.getState() == 5 ||
                        activeLine.getState() == 4) &&
                        PhoneCallWorker.isHasIncomingCall() || PhoneCallManager.getInstance().hasPhoneCall()){
                    // Because && binds tighter than ||, this branch runs when the line state is 3,
                    // 4 or 5 and PhoneCallWorker reports an incoming call, or whenever a phone
                    // call exists. In both cases the call-waiting beep is used instead of a full
                    // ringtone.
                    playToneWithToneGenerator();
                } else {
                    // Both values are read once, so the log line and the checks below see the same
                    // answers.
                    boolean isVibrate = isVibrate();
                    boolean isSilentMode = isSilentMode();
                    ClientSingleton.toLog(TAG, "isSilentMode()=" + isSilentMode + " isVibrate()=" + isVibrate);
                    // Returns when sound is off and vibration is off too. isSilentMode() counts
                    // vibrate ringer mode as silent, so in that mode only vibration can start.
                    if((isSilentMode && !isVibrate) || Thread.currentThread().isInterrupted()) {
                        return;
                    }

                    // Sound and vibration each have their own try, so a failure in one still lets
                    // the other start.
                    try {
                        if (!isSilentMode) playByRingtone();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Vibration is skipped while isShortDistance() reports true, and also if
                        // stop() has interrupted this thread.
                        if(isVibrate && !ClientSingleton.getClassSingleton().isShortDistance()
                                && !Thread.currentThread().isInterrupted())
                            startVibro();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        });
        thread.start();

    }

    /**
     * Проигрывает тон генератором вместо рингтона
     */
    public void haveIncomingCall() {
        ClientSingleton.toLog(TAG,"haveIncomingCall");
        playToneWithToneGenerator();
    }

    /**
     * Blocks and asks the client connector to play the Confirmation tone until ringingTone is
     * cleared. count starts at 6, so the first tone plays at once; after that, six 500 ms sleeps
     * raise count from 0 back to 6, so a tone plays about every 3 s. Volume is lowered while the
     * loop runs.
     */
    private void playTone() {
        if (ringingTone) return;
        // When audio is routed to Bluetooth the tone uses the music stream; every other route uses
        // the voice-call stream.
        int streamType =
                MediaSessionBaseHelper.getAudioDevice().getCurrentAudioRouting()
                        == PlaybackDevice.AUDIO_ROUTING.BLUETOOTH ?
                        AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL;

        AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().getSystemService(Context.AUDIO_SERVICE);
        // The level is saved so that versions before O can restore it exactly afterwards.
        int initVolume = audioManager.getStreamVolume(streamType);
        // From O on, the audio device value is set to 0.2 here and to 0.8 afterwards. Older
        // versions scale the stream index instead: for example, an index of 7 becomes
        // (int)(7*0.2)=1.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            MediaSessionBaseHelper.getAudioDevice().setValue(0.2f);
        else
            audioManager.setStreamVolume(streamType,(int)(initVolume*0.2f), AudioManager.FLAG_PLAY_SOUND);

        // The flag is set before the loop so that stop() can end it from another thread.
        ringingTone = true;
        int count = 6;
        while(ringingTone) {
            if(count==6){
                ClientSingleton.getClassSingleton().getClientConnector()
                        .playTone("Confirmation");
                count = 0;
            } else {
                try {
                    // An interrupt is swallowed here, so only clearing ringingTone ends the loop.
                    Thread.sleep(500);
                } catch (InterruptedException e) {

                }
                count++;
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            MediaSessionBaseHelper.getAudioDevice().setValue(0.8f);
        else
            audioManager.setStreamVolume(streamType,initVolume, AudioManager.FLAG_PLAY_SOUND);
    }

    /**
     * Plays the system ringtone, or hands the alert to the tone generator or MediaPlayer. ringing
     * is set first, so a repeated call returns at once and a MediaPlayer started from here keeps
     * looping.
     */
    private void playByRingtone() throws Exception{
        ClientSingleton.toLog(TAG, "playByRingtone ringing=" + ringing );
        if(ringing) return;

        ringing = true;

        // When a phone call is already active, the beep replaces the ringtone. This call blocks
        // until stop() clears ringingTone.
        if(PhoneCallManager.getInstance().hasPhoneCall()) {
            playToneWithToneGenerator();
            return;
        }

        // Without connection services, a connected Bluetooth device or headset sends playback
        // through MediaPlayer on the music stream. For Bluetooth, the visible activity's volume
        // keys are pointed at that stream too.
        if(!ClientSingleton.getClassSingleton().hasConnectionServices() &&
                (ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() ||
                        ClientSingleton.getClassSingleton().isHeadsetConnected())) {
            if(ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() && Foreground.currentResumedActivity!=null ) {
                Foreground.currentResumedActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
            playRingtoneWithMediaPlayer();
            return;
        } else {
            // The ringtone comes from the first URI that getRingtoneUri() finds.
            ringtone = RingtoneManager.getRingtone(ClientSingleton.getApplicationContext(),
                    getRingtoneUri());
        }

        ClientSingleton.toLog(TAG,"ringtone=" + ringtone);
        // stop() may have run while the ringtone was being looked up; it interrupts this thread.
        if (ringtone == null || Thread.currentThread().isInterrupted()) return;

        AudioManager audioManager = (AudioManager)ClientSingleton.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // Below S, alarm usage is applied for push-line calls or when interruption priority is
        // granted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if( ClientSingleton.getClassSingleton().hasPushLineInfo() ||
                    CallNotification.hasInterruptionPriority()) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
            }
            // Ringtone.setVolume exists only from Android P. The gain is the ring-stream index
            // over its maximum: for example, 5 of 7 gives about 0.71.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                float volume = (float)audioManager.getStreamVolume(AudioManager.STREAM_RING);
                float maxValue = (float)audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                ringtone.setVolume(volume/maxValue);
                ClientSingleton.toLog(TAG,"ringtone 1. volume=" + volume + " maxValue=" + maxValue
                        + " ringtone.getVolume()=" + ringtone.getVolume());
            }
        } else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 exactly, alarm usage and the ring-stream gain are applied only with
            // interruption priority. S, S_V2 and versions after 13 keep the ringtone's own
            // attributes and volume.
            if (CallNotification.hasInterruptionPriority()) {
                ringtone.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build());
                float volume = (float) audioManager.getStreamVolume(AudioManager.STREAM_RING);
                float maxValue = (float) audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                ringtone.setVolume(volume / maxValue);
                ClientSingleton.toLog(TAG, "ringtone 2. volume=" + volume + " maxValue=" + maxValue
                        + " ringtone.getVolume()=" + ringtone.getVolume());

            }
        }

        ClientSingleton.toLog(TAG,"ringtone.isPlaying()=" + ringtone.isPlaying());
        // A ringtone that is already sounding is stopped and played again, so playback starts from
        // its beginning.
        if(!ringtone.isPlaying()) {
            ringtone.play();
        } else {
            ringtone.stop();
            ringtone.play();
        }


    }

    /**
     * Starts the vibration loop only once. vibroOn blocks a second loop and keeps this one running
     * until stop() clears it. Nothing runs if the device has no vibrator.
     */
    private void startVibro() throws Exception{

        ClientSingleton.toLog(TAG, "startVibro vibroOn=" + vibroOn);
        if(vibroOn) return;
        vibroOn = true;

        vibrator = (Vibrator) ClientSingleton.getClassSingleton()
                .getSystemService(Context.VIBRATOR_SERVICE);

        ClientSingleton.toLog(TAG,"startVibro Vibrator=" + vibrator + " v.hasVibrator()="
                + (vibrator!=null ? vibrator.hasVibrator() : "not"));
        if(vibrator!=null && vibrator.hasVibrator()) {
            // The loop sleeps between pulses, so it runs on a pool thread rather than the worker
            // thread.
            ThreadPoolManager.getInstance().execute(() ->{
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On Android 13 and later, the waveform has segments of 100, 500 and 1000 ms.
                    // Repeat index 1 makes it loop from the second segment. Amplitudes 50, 255, 50
                    // are used only when the hardware supports amplitude control.
                    long[] timings = new long[]{ 100, 500, 1000 };
                    VibrationEffect vibrationEffect;
                    if(vibrator.hasAmplitudeControl()) {
                        int[] amplitudes = new int[] { 50, 255, 50 };
                        vibrationEffect = VibrationEffect.createWaveform(timings, amplitudes,1);
                    } else {
                        vibrationEffect = VibrationEffect.createWaveform(timings,1);
                    }
                    ClientSingleton.toLog(TAG,"startVibro vibrationEffect " + vibrationEffect);
                    // vibrate() is issued again every second while vibroOn holds. stop() also
                    // calls cancel() on the vibrator directly.
                    do {
                        try {
                            vibrator.vibrate(vibrationEffect);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) { }
                    } while(vibroOn);
                } else {
                    // Before Android 13, the loop gives one 500 ms pulse per second.
                    do {
                        try {
                            vibrator.vibrate(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) { }
                    } while(vibroOn );
                }
            });
        }
    }

    /**
     * Clears all three flags first so that every polling loop exits at its next check. It then
     * interrupts the worker and releases the ringtone, MediaPlayer, vibrator and incoming-call
     * ringtone. Each release has its own try, so one failure does not skip the rest.
     */
    public void stop() {
        ClientSingleton.toLog(TAG, "stop ringtone");
        ringingTone = false;
        ringing = false;
        vibroOn = false;
        // An early interrupt lets playByRingtone() return after its URI lookup instead of starting
        // playback.
        if(thread != null) thread.interrupt();

        try {
            if(ringtone != null) {
                ringtone.stop();
                Thread.sleep(100);
                ringtone = null;
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "Error in stopRingTone : " + e.getMessage());
            ringtone = null;
        }

        closeMediaPlayer();

        try {
            if (vibrator != null) vibrator.cancel();
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "Error in stopRingTone : " + e.getMessage());
        }

        try {
            if(incomingCallRingtone != null) {
                incomingCallRingtone.stop();
                incomingCallRingtone = null;
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "Error in stopRingTone : " + e.getMessage());
            incomingCallRingtone = null;
        }

        try {
            // The thread field is nulled last. start() refuses to run while it is set, so this is
            // what allows the next alert to start.
            if(thread != null) {
                thread.interrupt();
                thread = null;
            }
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "Error in stopRingTone : "
                    + ClientApplication.errorToString(e));
            thread = null;
        }
    }

    /**
     * Nulling the field marks that no player is held, and lets the next MediaPlayer path create a
     * fresh one.
     */
    private void closeMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e){
            ClientSingleton.toLog(TAG, "Error in closeMediaPlayer : "
                    + ClientApplication.errorToString(e));
        }
    }

    /**
     * Returns true when the ringer mode is normal or vibrate. In silent mode the answer comes from
     * CallNotification: shouldVibrate() above Q, or interruption priority at Q and below. For
     * example, silent mode on Q without priority gives false. The answer is always false during a
     * phone call.
     */
    private boolean isVibrate() {

        if (PhoneCallManager.getInstance().hasPhoneCall()) return false;

        final AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton().
                getSystemService(Context.AUDIO_SERVICE);

        boolean customVibrate = AudioManager.RINGER_MODE_VIBRATE == audioManager.getRingerMode ()
                ||  AudioManager.RINGER_MODE_NORMAL ==
                audioManager.getRingerMode ();

        ClientSingleton.toLog(TAG, "custom vibrate =" + customVibrate);

        boolean defaultVibrate = true;

        if(!customVibrate) {

            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                defaultVibrate = CallNotification.shouldVibrate();
            } else {
                if (!CallNotification.hasInterruptionPriority()) {
                    defaultVibrate = false;
                }
            }
        }


        return defaultVibrate || customVibrate;

    }

    /**
     * Tries three sources in order: the user-chosen URI stored under keyNotifyRingtone, the
     * device's actual default ringtone, and then RingtoneManager's default ringtone URI.
     */
    private Uri getRingtoneUri() {
        Uri soundUri = null;
        String keyCustomRingtone = ClientSettings.getLocalString("keyNotifyRingtone");
        if (keyCustomRingtone != null) {
            soundUri = Uri.parse(keyCustomRingtone);
            ClientSingleton.toLog(TAG, "custom ringtone =" + soundUri);
        }

        if(soundUri == null) {
            soundUri = RingtoneManager.getActualDefaultRingtoneUri(ClientSingleton.getApplicationContext(),
                    RingtoneManager.TYPE_RINGTONE);
            ClientSingleton.toLog(TAG, "acturi =" + soundUri);
        }

        if(soundUri == null) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ClientSingleton.toLog(TAG, "default ringtone =" + soundUri);
        }

        ClientSingleton.toLog(TAG,"getRingtoneUri=" + soundUri);

        return soundUri;
    }


    /**
     * Treats both silent and vibrate ringer modes as silent for sound, unless CallNotification
     * reports interruption priority. For example, vibrate mode without priority returns true, so
     * start() skips playByRingtone() but may still vibrate.
     */
    private boolean isSilentMode() {
        final AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton()
                .getSystemService(Context.AUDIO_SERVICE);

        boolean isSilentMode = audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE;

        boolean hasInterruptionPriority = CallNotification.hasInterruptionPriority();

        ClientSingleton.toLog(TAG,"isSilentMode =" + isSilentMode
                + " hasInterruptionPriority=" + hasInterruptionPriority);

        if(isSilentMode && hasInterruptionPriority) {
            isSilentMode = false;
        }

        return isSilentMode;
    }

    /**
     * Plays the default notification sound once. The direct ringer-mode check below returns in
     * silent or vibrate mode, even when interruption priority made isSilentMode() allow sound.
     */
    public void singleTone() {

        if(isSilentMode()) return;

        AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton()
                .getSystemService(Context.AUDIO_SERVICE);

        if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT ||
                audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            return;
        }

        try {
            Uri notificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Ringtone notificationRingtone = RingtoneManager.getRingtone(ClientSingleton.getApplicationContext(),
                    notificationSoundUri);
            // The ringtone is held only in a local variable, so stop() does not reach it.
            notificationRingtone.play();

        } catch (Exception e){
            e.printStackTrace();
        }

    }

    public void singleVibro() {

        // Gives two 300 ms pulses about 500 ms apart. count++ < 1 is true after the first pass (0
        // < 1) and false after the second (1 < 1). The vibrator is then cancelled.
        ThreadPoolManager.getInstance().execute(() -> {
            Vibrator v = (Vibrator) ClientSingleton.getClassSingleton()
                    .getSystemService(Context.VIBRATOR_SERVICE);
            if(v != null && v.hasVibrator()) {
                try {
                    int count = 0;
                    do {
                        v.vibrate(300);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) { }
                    } while(count++ < 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                v.cancel();
            }
        });

    }

    private void playRingtoneWithMediaPlayer() {
        // Plays a looping alert on the music stream, with ringin.wav as the asset fallback.
        // isSingle is false, so the completion listener restarts playback while ringing stays
        // true.
        playRingtoneWithMediaPlayer(AudioManager.STREAM_MUSIC, ringinFile,false);
    }

    /**
     *  Проигрывает нотификацию, только когда нет рабочих линий
     */
    public void playNotificationWithMediaPlayer() {
        // Acts only when no line is working. It routes audio to Bluetooth if a device is
        // connected, otherwise to the speaker, and plays once on the notification stream. After
        // 500 ms it moves the route back to the earpiece if still no line is working.
        if(ClientSingleton.getClassSingleton().getWorkingLines() == 0) {

            ClientSingleton.getClassSingleton().setAudioRoute(ClientSingleton.getClassSingleton()
                    .isBluetoothDeviceConnected() ? CallAudioState.ROUTE_BLUETOOTH : CallAudioState.ROUTE_SPEAKER);

            // Outside ChromeOS this plays the ringtone URI one time. dindon.wav is used only on
            // ChromeOS or when setting the URI fails with an IOException.
            playRingtoneWithMediaPlayer(AudioManager.STREAM_NOTIFICATION, dindonFile,true);

            TimerExecutor.getInstance().setMyAction(()-> {

                if(ClientSingleton.getClassSingleton().getWorkingLines() == 0)  {
                    ClientSingleton.getClassSingleton().setAudioRoute(CallAudioState.ROUTE_EARPIECE);
                }

            }).startWithDelay(500);

        }
    }

    /**
     * Builds a MediaPlayer for the given stream. ringing is set true before the player exists, so
     * the completion listener loops playback. With isSingle, the listener clears ringing and
     * closes the player after one pass.
     */
    private void playRingtoneWithMediaPlayer(int streamType, String ringFile, boolean isSingle) {

        Uri notificationSoundUri = getRingtoneUri();

        ClientSingleton.toLog(TAG,"playRingtoneWithMediaPlayer stream=" + streamType
                + " ringinFile=" + ringFile
                + " isSingle = " + isSingle
                + " notificationSoundUri=" + notificationSoundUri);

        ringing = true;
        // Any earlier player is released first, so only one player is held at a time.
        closeMediaPlayer();
        mediaPlayer = new MediaPlayer();

        if(!ClientSingleton.getClassSingleton().isChromeOS()) {
            try {
                mediaPlayer.setDataSource(ClientSingleton.getApplicationContext(), notificationSoundUri);
            } catch (IOException e) {
                ClientSingleton.toLog(TAG, "playRingtoneWithMediaPlayer error (io) =" + e.getMessage());
                // reset() returns the player to the idle state so that the asset can be set as a
                // new data source.
                mediaPlayer.reset();
                // playRingIn() returns true on failure, and by then it has already closed the
                // player.
                if (playRingIn(ringFile)) return;
            } catch (Exception e) {
                // Any other failure ends the attempt with no fallback.
                ClientSingleton.toLog(TAG, "playRingtoneWithMediaPlayer error (null) =" + e.getMessage());
                closeMediaPlayer();
                return;
            }
        } else {
            if (playRingIn(ringFile)) return;
        }

        // The stream type is set before prepare(), because MediaPlayer applies it only at that
        // point.
        mediaPlayer.setAudioStreamType(streamType);

        // The listener runs after each full pass. With ringing still set it plays again, which
        // makes the alert loop. Once ringing is cleared, or at once when isSingle is true, it
        // releases the player.
        mediaPlayer.setOnCompletionListener(mp -> {
            if(isSingle) ringing = false;
            if(!ringing) {
                closeMediaPlayer();
            } else if (mp != null) {
                mp.start();
            }
        });

        try {
            // prepare() is synchronous. On failure the player is released and nothing plays.
            mediaPlayer.prepare();
        } catch (Exception e) {
           e.printStackTrace();
           closeMediaPlayer();
           return;
        }

        mediaPlayer.setOnSeekCompleteListener(mp -> {
            mp.stop();
            mp.start();
        });

        // The stream's current volume index is passed as both channel values, so a stream at index
        // 0 plays muted.
        int volume = ((AudioManager)ClientSingleton.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(streamType );
        mediaPlayer.setVolume(volume,volume);

        mediaPlayer.start();

    }

    /**
     * Sets a bundled asset as the data source, using the descriptor's start offset and length
     * because assets sit inside the APK. It returns true on failure, after closing the player, and
     * false on success.
     */
    private boolean playRingIn(String fileInputName) {
        ClientSingleton.toLog(TAG,"playRingIn playFile=" + fileInputName);
        try {
            AssetFileDescriptor afd = ClientSingleton.getApplicationContext().getAssets().openFd(fileInputName);
            // A player is created here if none is held.
            if(mediaPlayer == null) mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        } catch (Exception ae) {
            ae.printStackTrace();
            closeMediaPlayer();
            return true;
        }
        return false;
    }

    private void printStates() {
        // Writes the deciding conditions to the log. isSilentMode() and isVibrate() also write
        // their own lines.
        ClientSingleton.toLog("RingtoneService", "isSilentMode() =" + isSilentMode() + " isVibrate()=" + isVibrate() +
                "\nringing=" + ringing + " vibroOn=" + vibroOn + " throwBluetooth=" + ClientSingleton.getClassSingleton().isBluetoothDeviceConnected() +
                " throwHeadset=" + ClientSingleton.getClassSingleton().isHeadsetConnected() +
                "\nhasPhoneCall()=" + PhoneCallManager.getInstance().hasPhoneCall() +
                "\nClientSingleton.getClassSingleton().isHaveFirstLineCall()=" + ClientSingleton.getClassSingleton().isHaveFirstLineCall() +
                "\nClientSingleton.getClassSingleton().isShortDistance() =" + ClientSingleton.getClassSingleton().isShortDistance() +
                "\nClientSingleton.getClassSingleton().getWorkingLines() " +  ClientSingleton.getClassSingleton().getWorkingLines());
    }


    /**
     * Blocks and plays the call-waiting beep on the alarm stream until ringingTone is cleared.
     * Each round starts the tone twice 500 ms apart, then sleeps four times for 1 s, so a round
     * lasts about 4.5 s. The finally block clears the flag and releases the generator, even on
     * failure.
     */
    private void playToneWithToneGenerator() {
        ClientSingleton.toLog(TAG,"playToneWithToneGenerator");

        ringingTone = true;

        ToneGenerator tone = null;
        try {
            try {
                // ToneGenerator's constructor can throw RuntimeException. In that case nothing
                // plays, and the finally block resets the flag.
                tone = new ToneGenerator(AudioManager.STREAM_ALARM,
                        ToneGenerator.MAX_VOLUME * 60 / 100);
            } catch (RuntimeException e) {
                ClientSingleton.toLog(TAG, "Failed to create ToneGenerator." + e.getMessage());
                return;
            }
            ClientSingleton.toLog(TAG, "playToneGeneratorTone: toneType=" + 43);
            // The loop holds this object's monitor for as long as it runs.
            synchronized (this) {
                int attempt = 0;
                int count = 4;
                while (ringingTone) {
                    if (count == 4) {
                        ClientSingleton.toLog(TAG, "playToneGeneratorTone: start tone, a tamp : " + ++attempt);
                        tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING);
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        tone.startTone(ToneGenerator.TONE_CDMA_NETWORK_CALLWAITING);
                        count = 0;
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {}
                        count++;
                    }
                }
            }
        } finally {
            ringingTone = false;
            if(tone!=null) tone.release();
        }
        ClientSingleton.toLog(TAG,"playToneGeneratorTone: stop");
    }

    /**
     * Clears ringingTone under this object's monitor and calls notify(), which wakes one thread
     * waiting on the object.
     */
    private void stopTone() {
        synchronized (this) {
            if (ringingTone) {
                Log.d(TAG, "Stopping the tone ");
                ringingTone = false;
                notify();
            }
        }
    }

    private boolean SetAsRingtoneOrNotification(File fileInput, int RingtoneKey)
    {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, fileInput.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
        if( RingtoneManager.TYPE_RINGTONE == RingtoneKey )
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        else if( RingtoneManager.TYPE_NOTIFICATION == RingtoneKey )
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q)
        {
            Uri newUri = ClientSingleton.getApplicationContext().getContentResolver().insert(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            try (OutputStream os = ClientSingleton.getApplicationContext().
                    getContentResolver().openOutputStream(newUri))
            {
                // The whole file is read into one buffer sized by the file's length.
                int size = (int) fileInput.length();
                byte[] bytes = new byte[size];
                try
                {
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(fileInput));
                    buf.read(bytes, 0, bytes.length);
                    buf.close();
                    os.write(bytes);
                    os.close();
                    os.flush();

                } catch (IOException e)
                {
                    return false;
                }
            } catch (Exception e)
            {
                return false;
            }
            // The default is switched only after the bytes have been written.
            RingtoneManager.setActualDefaultRingtoneUri(
                    ClientSingleton.getApplicationContext(),
                    RingtoneKey,
                    newUri);
            return true;
        }
        else
        {
            Uri uri = null;

            // Before Q, the DATA column links the entry to the file on disk.
            values.put(MediaStore.MediaColumns.DATA, fileInput.getAbsolutePath());

            uri = MediaStore.Audio.Media.getContentUriForPath(fileInput.getAbsolutePath());

            // Deleting any existing row with the same path first avoids a duplicate entry for the
            // file.
            ClientSingleton.getApplicationContext().getContentResolver().delete(
                    uri,
                    MediaStore.MediaColumns.DATA + "=?",
                    new String[]{fileInput.getAbsolutePath()}
            );
            // Insert it into the database
            final Uri newUri = ClientSingleton.getApplicationContext().getContentResolver().insert(uri, values);

            RingtoneManager.setActualDefaultRingtoneUri(
                    ClientSingleton.getApplicationContext(),
                    RingtoneKey,
                    newUri
                    );

            // The same values are inserted once more after the default is set.
            uri = MediaStore.Audio.Media.getContentUriForPath(fileInput.getAbsolutePath());
            ClientSingleton.getApplicationContext().getContentResolver().insert(uri, values);

        }

        return true;
    }

    private Uri getRawUri(String raw) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + File.pathSeparator +
                File.separator + ClientSingleton.getApplicationContext()
                .getPackageName() + "/raw/" + raw);
    }

    private Uri getDrawableUri(String drawable) {
        // This builds the same android.resource form as getRawUri(), but for the drawable folder.
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + File.pathSeparator +
                File.separator + ClientSingleton.getApplicationContext()
                .getPackageName() + "/drawable/" + drawable);
    }
    private Uri getMipmapUri(String mipmap) {
        // This builds the same android.resource form as getRawUri(), but for the mipmap folder.
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + File.pathSeparator +
                File.separator + ClientSingleton.getApplicationContext()
                .getPackageName() + "/mipmap/" + mipmap);
    }


    public boolean isRingtoneStopped() {
        // Returns true once ringingTone is cleared, whether by stop(), by stopTone() or by the
        // tone loop's finally block.
        return !ringingTone ;
    }

}
