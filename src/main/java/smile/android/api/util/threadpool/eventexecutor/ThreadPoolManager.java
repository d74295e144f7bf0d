/*
 * Runs submitted tasks on one process-wide pool of two worker threads fed by an unbounded
 * first-in, first-out queue. The single instance is built eagerly when the class loads. Callers
 * reach it through getInstance and pass work to execute.
 */
package smile.android.api.util.threadpool.eventexecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
    private static final int CORE_POOL_SIZE = 2;
    private static final int MAXIMUM_POOL_SIZE = 2;
    private static final int KEEP_ALIVE_TIME = 1;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private static ThreadPoolManager sInstance = new ThreadPoolManager();
    private final ThreadPoolExecutor mThreadPool;
    private final BlockingQueue<Runnable> mWorkQueue;


    public static ThreadPoolManager getInstance() {
        return sInstance;
    }

    private ThreadPoolManager() {
        mWorkQueue = new LinkedBlockingQueue<>();
        // With core and maximum both set to 2 and an unbounded queue, a third concurrent task
        // waits in mWorkQueue instead of starting another thread, so a full queue never causes a
        // rejection.
        mThreadPool = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                MAXIMUM_POOL_SIZE,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mWorkQueue
        );
    }

    public void execute(Runnable runnable) {
        mThreadPool.execute(runnable);
    }
}
