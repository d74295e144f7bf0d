/*
 * Checks files with the static checkGifFormat, then plays them through start and stop. start
 * decodes the movie once, keeps it, and schedules drawFrame; stop cancels that schedule. drawFrame
 * works out the movie time from the wall clock. It draws into one of the two bitmaps under the
 * object lock, then calls the listener outside it. The task field is shared under the lock, and a
 * null task tells a late drawFrame run to draw nothing.
 */
package smile.android.api.util.viewers.movie;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Plays an animated GIF file: while started it draws the current frame about every 60 ms and
 * hands it to the FrameListener. Two frame bitmaps are used in turn, so the one being shown is
 * not drawn over.
 */
public class MovieFileExecutor {
    private static final long FRAME_MS = 60;
    /**
     * One static scheduler thread draws the frames of every player in turn, so a slow listener
     * delays all of them.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private final File file;
    private final FrameListener frameListener;
    private Movie movie;
    private final Bitmap[] frames = new Bitmap[2];
    private int frame;
    private long startTime;
    private ScheduledFuture<?> task;

    public MovieFileExecutor(File file, FrameListener frameListener) {
        this.file = file;
        this.frameListener = frameListener;
    }

    /**
     * True for a GIF file (by its header) that decodes to an animation with a duration.
     */
    public static boolean checkGifFormat(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        byte[] header = new byte[6];
        try (InputStream in = new FileInputStream(file)) {
            // A file shorter than six bytes is not a GIF.
            if (in.read(header) != header.length) {
                return false;
            }
        } catch (IOException e) {
            return false;
        }
        String signature = new String(header);
        if (!signature.equals("GIF87a") && !signature.equals("GIF89a")) {
            return false;
        }
        // A full decode is needed to learn the duration; a single-frame GIF with duration 0 gives
        // false, so MovieFileData shows it as a still bitmap.
        Movie movie = Movie.decodeFile(file.getAbsolutePath());
        return movie != null && movie.duration() > 0 && movie.width() > 0 && movie.height() > 0;
    }

    /**
     * Does nothing while already playing or when the file does not decode.
     */
    public synchronized void start() {
        if (task != null) {
            return;
        }
        // The decoded movie is kept across stop and start, so a restart does not decode the file
        // again.
        if (movie == null) {
            movie = Movie.decodeFile(file.getAbsolutePath());
            if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
                movie = null;
                return;
            }
        }
        // Each start restarts the animation from its first frame, because the elapsed time counts
        // from here.
        startTime = System.currentTimeMillis();
        task = scheduler.scheduleAtFixedRate(this::drawFrame, 0, FRAME_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (task != null) {
            // A run already drawing is not interrupted; a later run sees the null task and
            // returns.
            task.cancel(false);
            task = null;
        }
    }

    public synchronized boolean isStarted() {
        return task != null;
    }

    private void drawFrame() {
        Bitmap bitmap;
        synchronized (this) {
            if (task == null || movie == null) {
                return;
            }
            int duration = movie.duration();
            // The clock loops over the duration: with a 1000 ms movie and 2350 ms since start, the
            // movie is set to 350 ms.
            movie.setTime(duration > 0 ? (int) ((System.currentTimeMillis() - startTime) % duration) : 0);
            // frame starts at 0, so the first draw uses index 1, then the indexes alternate.
            frame = 1 - frame;
            if (frames[frame] == null) {
                frames[frame] = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            }
            bitmap = frames[frame];
            Canvas canvas = new Canvas(bitmap);
            // Clearing to transparent first keeps the earlier frame from showing through
            // transparent pixels.
            canvas.drawColor(Color.TRANSPARENT, android.graphics.PorterDuff.Mode.CLEAR);
            movie.draw(canvas, 0, 0);
        }
        // The listener is called outside the lock so it cannot hold up stop or start; the bitmap
        // it gets is drawn over again two frames later.
        try {
            frameListener.onFrameComplete(bitmap);
        } catch (Exception e) {
            ClientSingleton.toLog("MovieFileExecutor", "Error onFrameComplete : " + e.getMessage());
        }
    }
}
