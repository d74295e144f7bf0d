package smile.android.api.audio.call.layouts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.util.function.Consumer;
import smile.cti.client.LineInfo;

/**
 * A view that shows one line. It keeps the line and, while the line is connected, a timer label
 * that shows the connection time every second ("mm:ss", or "hh:mm:ss" past an hour). The same
 * text goes to the main screen action, when one is set.
 */
public abstract class BaseLineHandler extends LinearLayout {

    private LineInfo lineInfo;
    private int timeLabelId = 0;
    private Consumer<String> mainScreenTimerViewAction;
    private long startConnect = 0;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable timer = new Runnable() {
        @Override
        public void run() {
            if (startConnect <= 0) {
                return;
            }
            String text = getTimeText(System.currentTimeMillis() - startConnect);
            TextView label = timeLabelId != 0 ? findViewById(timeLabelId) : null;
            if (label != null) {
                label.setText(text);
            }
            if (mainScreenTimerViewAction != null) {
                mainScreenTimerViewAction.accept(text);
            }
            timerHandler.postDelayed(this, 1000);
        }
    };

    public BaseLineHandler(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    /**
     * @param resId the id of the TextView, inside this view, that shows the connection time
     */
    protected void setTimeLabel(int resId) {
        timeLabelId = resId;
    }

    public LineInfo getLineInfo() {
        return lineInfo;
    }

    /**
     * Keeps the line while it works (any state but 0, 8 and 18); otherwise the view has no line
     * and the timer stops.
     *
     * @return true when the view has a line afterwards
     */
    public boolean setLineInfo(LineInfo lineInfo) {
        if (lineInfo == null || lineInfo.getState() == 0 || lineInfo.getState() == 8 || lineInfo.getState() == 18) {
            this.lineInfo = null;
            clearTimer();
            return false;
        }
        this.lineInfo = lineInfo;
        resetTimers();
        return true;
    }

    /**
     * Starts the timer from the line's connection time once the line is connected, and stops it
     * before that.
     */
    public void resetTimers() {
        LineInfo line = lineInfo;
        long start = line != null && line.getState() >= 3 ? line.getConnectionStartTimestamp() : 0;
        if (start <= 0) {
            stopTimer();
            return;
        }
        if (start != startConnect) {
            stopTimer();
            startConnect = start;
            timerHandler.post(timer);
        }
    }

    private void stopTimer() {
        startConnect = 0;
        timerHandler.removeCallbacks(timer);
    }

    /**
     * Stops the timer and empties its label.
     */
    public void clearTimer() {
        stopTimer();
        if (timeLabelId != 0) {
            TextView label = findViewById(timeLabelId);
            if (label != null) {
                timerHandler.post(() -> label.setText(""));
            }
        }
    }

    public void setMainScreenTimerViewAction(Consumer<String> action) {
        mainScreenTimerViewAction = action;
    }

    /**
     * Rounds to the nearest second: 3 725 400 ms gives "01:02:05", 65 000 ms gives "01:05".
     */
    public static String getTimeText(long millis) {
        long seconds = (Math.max(0, millis) + 500) / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        String text = String.format("%02d:%02d", minutes - hours * 60, seconds - minutes * 60);
        if (hours > 0) {
            text = String.format("%02d:", hours) + text;
        }
        return text;
    }
}
