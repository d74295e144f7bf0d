package smile.android.api.util.threadpool.avatarimages;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs the avatar loads of AvatarImageViews, two at a time; the rest wait in order.
 */
public class AvatarImagesPoolLoader {
    private static final ThreadPoolExecutor mThreadPool = new ThreadPoolExecutor(2, 2, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());

    public static AvatarImageRunnable startDownload(AvatarImageView view) {
        AvatarImageRunnable runnable = new AvatarImageRunnable(view);
        mThreadPool.execute(runnable);
        return runnable;
    }

    /**
     * A load still waiting is dropped; a running one ends without touching the view. Null is
     * ignored.
     */
    public static void removeDownload(AvatarImageRunnable runnable) {
        if (runnable != null) {
            runnable.cancel();
            mThreadPool.remove(runnable);
        }
    }
}
