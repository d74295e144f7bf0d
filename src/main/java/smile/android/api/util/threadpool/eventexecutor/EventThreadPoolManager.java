package smile.android.api.util.threadpool.eventexecutor;

/**
 * Executor for client events (notifications, call and message events). The work runs on the
 * shared two-thread pool of this package, so events are taken in the order they were submitted.
 */
public class EventThreadPoolManager {
    private static final EventThreadPoolManager sInstance = new EventThreadPoolManager();

    private final ThreadPoolManager threadPoolManager;

    public static EventThreadPoolManager getInstance() {
        return sInstance;
    }

    private EventThreadPoolManager() {
        threadPoolManager = ThreadPoolManager.getInstance();
    }

    public void execute(Runnable runnable) {
        threadPoolManager.execute(runnable);
    }
}
