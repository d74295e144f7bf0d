package smile.android.api.util.threadpool.update;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor for list updates. A single worker runs the updates one after the other in submission
 * order, so two updates of the same list never overlap.
 */
public class UpdateThreadPoolManager {
    private static final int KEEP_ALIVE_TIME = 10;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    // The instance is made after the constants above, which its constructor reads.
    private static final UpdateThreadPoolManager sInstance = new UpdateThreadPoolManager();
    private final ThreadPoolExecutor mThreadPool;
    private final BlockingQueue<Runnable> mWorkQueue;

    public static UpdateThreadPoolManager getInstance() {
        return sInstance;
    }

    private UpdateThreadPoolManager() {
        mWorkQueue = new LinkedBlockingQueue<>();
        mThreadPool = new ThreadPoolExecutor(
                1,
                1,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mWorkQueue,
                runnable -> {
                    Thread thread = new Thread(runnable, "UpdateThreadPoolManager");
                    thread.setDaemon(true);
                    return thread;
                }
        );
        mThreadPool.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable runnable) {
        mThreadPool.execute(runnable);
    }
}
