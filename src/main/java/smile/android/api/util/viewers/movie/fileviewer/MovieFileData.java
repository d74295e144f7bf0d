package smile.android.api.util.viewers.movie.fileviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.android.api.util.viewers.movie.MovieFileExecutor;

/**
 * The picture in a local file, as frames for a viewer: an animated GIF plays in a loop while
 * started, any other picture is handed over once per start.
 */
public class MovieFileData {
    private final File file;
    private FrameListener frameListener;
    private MovieFileExecutor executor;
    private boolean running;

    public MovieFileData(File file) {
        this.file = file;
    }

    /**
     * Takes effect on the next start.
     */
    public synchronized void setFrameListener(FrameListener frameListener) {
        if (this.frameListener != frameListener) {
            close();
        }
        this.frameListener = frameListener;
    }

    /**
     * The file is read off the calling thread.
     */
    public synchronized void start() {
        if (frameListener == null || running) {
            return;
        }
        running = true;
        FrameListener listener = frameListener;
        ThreadPoolManager.getInstance().execute(() -> {
            if (MovieFileExecutor.checkGifFormat(file)) {
                synchronized (this) {
                    if (!running) {
                        return;
                    }
                    if (executor == null) {
                        executor = new MovieFileExecutor(file, listener);
                    }
                    executor.start();
                }
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bitmap != null) {
                    listener.onFrameComplete(bitmap);
                }
            }
        });
    }

    public synchronized void stop() {
        running = false;
        if (executor != null) {
            executor.stop();
        }
    }

    /**
     * Stops playing and lets the decoded animation go.
     */
    public synchronized void close() {
        stop();
        executor = null;
    }

    public void closeMovie() {
        close();
    }
}
