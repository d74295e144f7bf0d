/*
 * Runs a voice-message panel in which showing the pulse panel starts a recorder and gestures on
 * the microphone image decide what happens to it. The constructor attaches a GestureDetector to
 * the microphone: a left swipe discards the recording through onExit, and a centre gesture sends
 * it through sendAudioFile. Both paths end in onExit, which stops any recorder, deletes its file
 * on a new thread, hides the panel and notifies the activity through clearAudioMessage. The
 * messageRecorder field is the shared state: non-null means a recording is in progress, and every
 * exit path sets it back to null.
 */
package smile.ringotel.it.sessions.chat.audiomessage;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.MessageRecorder;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.swipe.OnSwipeListener;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

public class AudioMessageLayout implements View.OnTouchListener {
    private MessageRecorder messageRecorder = null;
    private int screenHeight = 0;
    private final int UPDATE_RECORD_TIME = 2;
    private final String TAG = this.getClass().getSimpleName();
    private final RingotelChatActivity context;
    private final int currentMessageType;
    private final ViewGroup llAudiomessageLayout;
    private final PulseButtonLayout pulseButtonLayout;
    private final float startX;
    private final GestureDetector gestureDetector;
    private float initialX;
    private float initialTouchX;
    /**
     * Records whether the panel is showing; audioMessageUpDown reads it to choose between opening
     * the panel and exiting.
     */
    private boolean isAudiomessageShown;
    private final MyImageView microphone;

    public AudioMessageLayout(RingotelChatActivity context, int messageType) {
        this.context = context;
        this.currentMessageType = messageType;
        this.llAudiomessageLayout = context.findViewById(R.id.llPulseBackground);
        isAudiomessageShown = false;
        // These listeners return false, so touches on the pulse button and the background are not
        // consumed. The second lookup returns the background view itself, because findViewById
        // checks the view's own id first.
        llAudiomessageLayout.findViewById(R.id.rlPulseButton).setOnTouchListener((view, motionEvent) -> false);
        llAudiomessageLayout.findViewById(R.id.llPulseBackground).setOnTouchListener((view, motionEvent) -> false);
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        microphone = llAudiomessageLayout.findViewById(R.id.ibMicrophone);
        microphone.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_microphon")));
        gestureDetector = new GestureDetector(context, new OnSwipeListener() {
            @Override
            public boolean onSwipe(Direction direction) {
                // Up, down and right swipes do nothing, but returning true still marks every
                // gesture as handled.
                if (direction == Direction.up || direction == Direction.down) {
                } else if (direction == Direction.left) {
                    onExit();
                } else if (direction == Direction.right) {
                } else if (direction == Direction.center) {
                    sendAudioFile();
                }
                return true;
            }
        });
        microphone.setOnTouchListener(this);
        microphone.requestFocus();
        pulseButtonLayout = (PulseButtonLayout) llAudiomessageLayout.findViewById(R.id.rlPulseButton);
        // sendAudioFile and onExit move the microphone back to the position read here, at
        // construction time.
        startX = microphone.getX();
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public MyImageView getMicrophone() {
        return microphone;
    }

    /**
     * The null check means showing the panel again while recording keeps the current recorder
     * instead of starting a second one. Files are named "rec-" plus the current time in
     * milliseconds.
     */
    private void startRecord() {
        if (messageRecorder == null) {
            String path = "rec-" + System.currentTimeMillis();
            messageRecorder = new MessageRecorder(path);
            messageRecorder.start();
        }
    }

    public void sendAudioFile() {
        microphone.setX(startX);
        // With no recorder, nothing is sent and only onExit runs. An empty path from stop skips
        // sending, and a path whose file does not exist returns early after onExit.
        if (messageRecorder != null) {
            String path = messageRecorder.stop();
            messageRecorder = null;
            if (path.length() > 0) {
                File file = new File(path);
                if (!file.exists()) {
                    onExit();
                    return;
                }
                try {
                    SessionInfo si = context.getSessionInfo();
                    // Chat-capable sessions get a voice message, SMS-only sessions get the file
                    // through the SMS/MMS path, and any other session falls back to the
                    // voice-message call. Send failures are only printed, and the panel still
                    // closes.
                    if (si.canChat()) {
                        ClientSingleton.getClassSingleton().getClientConnector().sendVoiceMessage(file, si, currentMessageType);
                    } else if (si.canSMS()) {
                        AudioCaller.sendShellSmsMms(context, si, file, true, currentMessageType);
                    } else {
                        ClientSingleton.getClassSingleton().getClientConnector().sendVoiceMessage(file, si, currentMessageType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        onExit();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch is passed to the gesture detector and then consumed, so the microphone's own
        // click handling never receives it.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Clearing the flag first forces the toggle into its show branch, which starts a recording if
     * none is running.
     */
    public void audioMessageUp() {
        isAudiomessageShown = false;
        audioMessageUpDown();
    }

    private void audioMessageDown() {
        hideAudioMessage();
    }

    private void hideAudioMessage() {
        isAudiomessageShown = false;
        llAudiomessageLayout.setVisibility(View.GONE);
    }

    public void audioMessageUpDown() {
        if (!isAudiomessageShown) {
            llAudiomessageLayout.setVisibility(View.VISIBLE);
            pulseButtonLayout.setVisibility(View.VISIBLE);
            pulseButtonLayout.startRippleAnimation();
            isAudiomessageShown = true;
            startRecord();
        } else {
            onExit();
        }
    }

    public void onExit() {
        microphone.setX(startX);
        pulseButtonLayout.stopRippleAnimation();
        // Without a recorder, this only resets the position, stops the ripple, hides the panel and
        // notifies the activity. With a recorder, stop returns the path and the file is deleted on
        // a new thread, so the recording is discarded.
        if (messageRecorder != null) {
            String path = messageRecorder.stop();
            messageRecorder = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(path);
                    if (file.exists())
                        file.delete();
                }
            }).start();
        }
        audioMessageDown();
        context.clearAudioMessage();
    }
}
