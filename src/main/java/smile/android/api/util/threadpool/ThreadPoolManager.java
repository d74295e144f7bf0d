package smile.android.api.util.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Process-wide executor for background work of the application (connecting, loading, database
 * and file work). Up to one task per processor runs at once; the rest wait in submission order.
 */
public class ThreadPoolManager {
    private static final int CORE_POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());
    private static final int KEEP_ALIVE_TIME = 30;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    // The instance is made after the constants above, which its constructor reads.
    private static final ThreadPoolManager sInstance = new ThreadPoolManager();
    private final ThreadPoolExecutor mThreadPool;
    private final BlockingQueue<Runnable> mWorkQueue;

    public static ThreadPoolManager getInstance() {
        return sInstance;
    }

    private ThreadPoolManager() {
        mWorkQueue = new LinkedBlockingQueue<>();
        final AtomicInteger count = new AtomicInteger();
        ThreadFactory threadFactory = runnable -> {
            Thread thread = new Thread(runnable, "ThreadPoolManager-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        mThreadPool = new ThreadPoolExecutor(
                CORE_POOL_SIZE,
                CORE_POOL_SIZE,
                KEEP_ALIVE_TIME,
                KEEP_ALIVE_TIME_UNIT,
                mWorkQueue,
                threadFactory
        );
        // Idle workers end after the keep-alive time and are started again on demand.
        mThreadPool.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable runnable) {
        mThreadPool.execute(runnable);
    }
}
