package smile.android.api.util.threadpool;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs short actions off the calling thread, now or after a delay, and posts actions to the UI
 * thread. An error thrown by an action is logged and does not stop the executor.
 */
public class TimerExecutor {
    private static final String TAG = "TimerExecutor";
    private static final TimerExecutor sInstance = new TimerExecutor();

    private final ScheduledExecutorService scheduler;

    public static TimerExecutor getInstance() {
        return sInstance;
    }

    private TimerExecutor() {
        final AtomicInteger count = new AtomicInteger();
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2, runnable -> {
            Thread thread = new Thread(runnable, "TimerExecutor-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        executor.setRemoveOnCancelPolicy(true);
        scheduler = executor;
    }

    /**
     * Runs the action at once when called on the UI thread; otherwise it is posted to the UI thread.
     */
    public void runOnUiThread(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            safeRun(action);
        } else {
            uiHandler().post(() -> safeRun(action));
        }
    }

    /**
     * Runs the action on a worker thread as soon as one is free.
     */
    public void start(Runnable action) {
        scheduler.execute(() -> safeRun(action));
    }

    /**
     * Returns a holder for the action; nothing runs until one of its start methods is called.
     */
    public MyTimerAction setMyAction(Runnable action) {
        return new MyTimerAction(action);
    }

    private static Handler uiHandler() {
        return new Handler(Looper.getMainLooper());
    }

    private static void safeRun(Runnable action) {
        try {
            action.run();
        } catch (Throwable e) {
            Log.e(TAG, "action failed", e);
        }
    }

    public class MyTimerAction {
        private final Runnable action;

        private MyTimerAction(Runnable action) {
            this.action = action;
        }

        /**
         * Runs the action on a worker thread after delay milliseconds.
         */
        public void startWithDelay(long delay) {
            scheduler.schedule(() -> safeRun(action), Math.max(0L, delay), TimeUnit.MILLISECONDS);
        }

        /**
         * Runs the action on the UI thread after delay milliseconds.
         */
        public void startWithDelayInGUIThread(long delay) {
            uiHandler().postDelayed(() -> safeRun(action), Math.max(0L, delay));
        }
    }
}
