/*
 * Drives a slide-up voice-message panel in which recording runs only while the timer ring is
 * pressed. A press creates or resumes a MessageRecorder and starts two UI-thread handlers. One
 * ticks each second to show mm:ss and fill the timer ring over each minute; the other polls
 * amplitude every 200 ms for the amplitude ring. Releasing pauses the recorder and cancels pending
 * ticks. The send button delivers the file by voice message or SMS/MMS, the close button deletes
 * it, and every click ends in onExit, which cancels the handlers and removes all views from the
 * panel container.
 */
package smile.ringotel.it.sessions.chat.audiomessage;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.MessageRecorder;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.utils.CircleRoadProgress;

public class Audiomessage implements View.OnTouchListener, View.OnClickListener {
    private MessageRecorder messageRecorder = null;
    private int screenHeight = 0;
    private Handler timeHandler;
    private Handler amplitudeHandler;
    /**
     * Set to the press time when a recording starts, and reset to 0 by every stop path. The
     * handlers only test it for being positive.
     */
    private long startConnect = 0;
    /**
     * Counts the one-second ticks received and serves as the elapsed seconds shown on screen. It
     * advances only while ticks are scheduled, that is, while the ring is pressed.
     */
    private long recordTimer = 0;
    /**
     * Elapsed-realtime moment of the last release, read again when the next press resumes
     * recording.
     */
    private long deltaStopRecord = 0;
    private final int UPDATE_RECORD_TIME = 2;
    private final int UPDATE_AMPLITUDE = 3;
    private String secondsString;
    private String minutesString;
    private String text;
    private final ViewGroup llAudiomessage;
    private final ViewGroup llAudiomessageLayout;
    private final TextView tvConnectedTime;
    private final CircleRoadProgress circleTimerProgress;
    private final CircleRoadProgress circleAmplitudeProgress;
    private final Calendar calendar;
    private final SimpleDateFormat S2FMT;
    private final RingotelChatActivity context;
    private final int currentMessageType;
    private boolean isAudiomessageShown;
    private final ViewGroup mainScreen;

    public Audiomessage(RingotelChatActivity context, int messageType) {
        this.calendar = Calendar.getInstance();
        this.S2FMT = new SimpleDateFormat("mm:ss");
        this.context = context;
        this.currentMessageType = messageType;
        mainScreen = context.findViewById(R.id.llMessageLayout);
        llAudiomessage =  context.findViewById(R.id.llAudiomessage);
        llAudiomessage.setOnClickListener(this);
        ViewGroup llAudioRecord = context.findViewById(R.id.llAudioRecord);
        llAudioRecord.setOnClickListener(this);
        // llAudioRecord is passed only as the parent that supplies layout params. The panel is
        // attached to llAudiomessage instead, and onExit later removes it there with
        // removeAllViews.
        llAudiomessageLayout = (ViewGroup) context.getLayoutInflater().inflate(R.layout.chat_audiomessage, llAudioRecord, false);
        llAudiomessage.addView(llAudiomessageLayout);
        // The empty listener makes the panel clickable, so taps inside it stop there. Otherwise
        // they would reach llAudiomessage, whose click handler ends in onExit.
        llAudiomessageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
        llAudiomessageLayout.setVisibility(View.GONE);
        isAudiomessageShown = false;
        tvConnectedTime = (TextView) context.findViewById(R.id.tvConnectedTime);
        circleTimerProgress = (CircleRoadProgress) context.findViewById(R.id.circleTimerProgress);
        circleAmplitudeProgress = (CircleRoadProgress) context.findViewById(R.id.circleAmplitudeProgress);
        // Only the timer ring receives the touch listener, so pressing and releasing it is what
        // starts, pauses and resumes recording.
        circleTimerProgress.setOnTouchListener(this);

        // Send
        MobileApplication.getInstance().getImageCache();
        MyImageView sendAudioRecord = (MyImageView) context.findViewById(R.id.ibSendAudioRecord);
        sendAudioRecord.setOnClickListener(this);
        MobileApplication.setSvgToView(sendAudioRecord, ClientSingleton.getClassSingleton().getRawResourceId("chat_send"));
        // Close
        MyImageView closeAudioRecord = (MyImageView) context.findViewById(R.id.ibCloseAudioRecord);
        MobileApplication.setSvgToView(closeAudioRecord, ClientSingleton.getClassSingleton().getRawResourceId("chat_close"));
        closeAudioRecord.setOnClickListener(this);
        MyImageView ivBackground = (MyImageView) context.findViewById(R.id.ivBackground);
        MobileApplication.setSvgToView(ivBackground, ClientSingleton.getClassSingleton().getRawResourceId("mic_grey"));
        // The handlers must exist before any touch or onExit, because those paths call
        // removeMessages on them with no null check.
        initTimer();
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * Both rings are reset even when nothing is recording. With a recorder, pending ticks are
     * cancelled and the stopped file is deleted on a new thread, so the recording is discarded.
     */
    public void closeRecordMessage() {
        circleAmplitudeProgress.changePercentage(0);
        circleTimerProgress.changePercentage(0);
        if (messageRecorder != null) {
            String path = messageRecorder.stop();
            messageRecorder = null;
            startConnect = 0;
            timeHandler.removeMessages(UPDATE_RECORD_TIME);
            amplitudeHandler.removeMessages(UPDATE_AMPLITUDE);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(path);
                    if (file.exists())
                        file.delete();
                }
            }).start();
        }
        audiomessageDown();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ibSendAudioRecord) {
            if (messageRecorder != null) {
                String path = messageRecorder.stop();
                messageRecorder = null;
                startConnect = 0;
                timeHandler.removeMessages(UPDATE_RECORD_TIME);
                amplitudeHandler.removeMessages(UPDATE_AMPLITUDE);
                if (path.length() > 0) {
                    File file = new File(path);
                    // This exists check guards the whole try block, so a missing file means
                    // nothing is sent and no error is raised.
                    if (file.exists())
                    try {
                        SessionInfo si = context.getSessionInfo();
                        // Sessions with status at or below zero that can take SMS get the file by
                        // SMS/MMS. All other sessions get a voice message through the client
                        // connector.
                        if (si.getStatus() <= 0 && si.canSMS()) {
                            AudioCaller.sendShellSmsMms(context, si, file, true, currentMessageType);
                        } else {
                            ClientSingleton.getClassSingleton().getClientConnector().sendVoiceMessage(file, si, currentMessageType);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            circleAmplitudeProgress.changePercentage(0);
            circleTimerProgress.changePercentage(0);
            audiomessageDown();
        } else if (id == R.id.ibCloseAudioRecord) {
            closeRecordMessage();
        }
        // Reached after every click, including send, close and taps on llAudiomessage itself, so
        // each click also removes the panel views.
        onExit();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.circleTimerProgress) {
            switch(event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The first press creates the recorder, named "rec-" plus the current
                    // milliseconds. It starts the amplitude poll at once and the first one-second
                    // tick after 1000 ms.
                    if (messageRecorder == null) {
                        String path = "rec-" + System.currentTimeMillis();
                        messageRecorder = new MessageRecorder(path);
                        startConnect = SystemClock.elapsedRealtime();
                        deltaStopRecord = 0;
                        recordTimer = 0;
                        timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                        amplitudeHandler.sendEmptyMessage(UPDATE_AMPLITUDE);
                        messageRecorder.start();
                    } else {
                        circleAmplitudeProgress.changePercentage(0);
                        messageRecorder.setPause(false);
                        // A later press resumes the paused recorder. startConnect is reduced by
                        // the pause length (now minus deltaStopRecord), but the shown time comes
                        // from recordTimer, not from startConnect.
                        startConnect = startConnect - (SystemClock.elapsedRealtime() - deltaStopRecord);
                        timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                        amplitudeHandler.sendEmptyMessage(UPDATE_AMPLITUDE);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    // Release or cancel pauses the recorder rather than stopping it, and saves the
                    // moment of the pause for the next press.
                    if (messageRecorder != null) {
                        messageRecorder.setPause(true);
                        circleAmplitudeProgress.changePercentage(0);
                        deltaStopRecord = SystemClock.elapsedRealtime();
                    }
                    // Removing the pending messages breaks both self-rescheduling loops until the
                    // next press.
                    timeHandler.removeMessages(UPDATE_RECORD_TIME);
                    amplitudeHandler.removeMessages(UPDATE_AMPLITUDE);
                    break;
            }
        }
        return true;
    }

    private void initTimer() {
        // runOnUiThread runs the block immediately when called on the UI thread. The no-argument
        // Handler binds to that thread's looper, so both loops post back to the UI thread.
        context.runOnUiThread(new Runnable() {
            @SuppressLint("HandlerLeak")
            @Override
            public void run() {
                timeHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (startConnect > 0) {
                            recordTimer++;
                            try {
                                tvConnectedTime.setText(formatTime(recordTimer));
                            } catch (Exception e) {
                            }
                            int seconds = 0;
                            if (messageRecorder != null) {
                                seconds = getSeconds(recordTimer);
                                // The ring fills over each minute. For example, 45 ticks give 45
                                // seconds and 75%, 60 ticks give 0 seconds and 0%, and 75 ticks
                                // give 15 seconds and 25%.
                                int percent = (seconds == 0 && recordTimer > 2) ? 0 : seconds * 100 / 60;
                                circleTimerProgress.changePercentage(percent);
                            }
                        }
                        // Each tick schedules the next one, so the loop continues until
                        // removeMessages cancels it.
                        if (timeHandler != null)
                            timeHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
                    }
                };
            }
        });
        context.runOnUiThread(new Runnable() {
            @SuppressLint("HandlerLeak")
            @Override
            public void run() {
                amplitudeHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (startConnect > 0) {
                            if (messageRecorder != null) {
                                // Amplitude is scaled so that 10000 reads as 100%, then 2 is
                                // added. For example, an amplitude of 5000 gives 52%.
                                int percent = (int) ((messageRecorder.getAmplitude() / 10000.0) * 100.0) + 2;
                                circleAmplitudeProgress.changePercentage(0);
                                circleAmplitudeProgress.changePercentage(percent);
                            }
                        }
                        if (amplitudeHandler != null)
                            amplitudeHandler.sendEmptyMessageDelayed(UPDATE_AMPLITUDE, 200);
                    }
                };
            }
        });
    }

    /**
     * Sets the shared calendar to midnight of the current day, adds the seconds, and formats the
     * result as mm:ss. For example, 75 gives "01:15", and 3675 also gives "01:15" because hours
     * are not shown.
     */
    public String formatTime(long seconds) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long time = calendar.getTimeInMillis() + seconds * 1000;
        return S2FMT.format(time);
    }

    /**
     * Uses the same midnight offset but returns only the seconds field. For example, 75 gives 15
     * and 120 gives 0. Like formatTime, it overwrites the shared calendar.
     */
    public int getSeconds(long seconds) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.setTimeInMillis(calendar.getTimeInMillis() + seconds * 1000);
        return calendar.get(Calendar.SECOND);
    }

    public void audiomessageUp() {
        isAudiomessageShown = false;
        audiomessageUpDown();
    }

    private void audiomessageDown() {
        // Hiding only when the panel is shown avoids replaying the slide-down animation on a panel
        // that is already hidden.
        if (isAudiomessageShown)
            hideAudiomessage();
    }

    /**
     * The flag clears at once and again when the animation ends, but the panel stays visible until
     * the animation finishes. The chat menu icon rotates 180 degrees at the same time.
     */
    private void hideAudiomessage() {
        isAudiomessageShown = false;
        Animation down = AnimationUtils.loadAnimation(context, R.anim.bottom_down);
        down.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                isAudiomessageShown = false;
                llAudiomessageLayout.setVisibility(View.GONE);
            }

        });
        MyImageView ibChatMenu = (MyImageView) context.findViewById(R.id.ibChatMenu);
        ibChatMenu.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotate180));
        llAudiomessageLayout.startAnimation(down);
    }

    public void audiomessageUpDown() {
        if (!isAudiomessageShown) {
            try {
                context.setKeyBoardDown();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Places the panel between mainScreen's bottom edge and screenHeight, which is set
            // through setScreenHeight, before the slide-up animation starts.
            llAudiomessageLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(),
                    mainScreen.getRight(), screenHeight);
            llAudiomessageLayout.setVisibility(View.VISIBLE);
            Animation up = AnimationUtils.loadAnimation(context, R.anim.bottom_up);
            llAudiomessageLayout.startAnimation(up);
            isAudiomessageShown = true;
        } else
            hideAudiomessage();
    }

    public void onExit() {
        // Cancels ticks and clears startConnect whether or not a recording exists. It then removes
        // every child of llAudiomessage, including the inflated panel.
        if (messageRecorder != null)
            closeRecordMessage();
        timeHandler.removeMessages(UPDATE_RECORD_TIME);
        amplitudeHandler.removeMessages(UPDATE_AMPLITUDE);
        startConnect = 0;
        llAudiomessage.removeAllViews();
    }

    public boolean isAudiomessageShown() {
        return isAudiomessageShown;
    }

}
