/*
 * Downloads the picture at a URL once and keeps the bytes and the decoded Movie across start and
 * stop, so a later start reuses them until close drops them. start runs play on a daemon thread.
 * stop clears the volatile running flag and interrupts that thread, which ends the loop or its
 * sleep. A picture that Movie cannot play is decoded as a bitmap and passed to the listener a
 * single time.
 */
package smile.ringotel.it.sessions.chat.viewers.movie.linkviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.viewers.movie.FrameListener;

/**
 * The picture behind a link, as frames for a viewer. The picture is loaded once, on the first
 * start; an animated GIF is then played in a loop on a worker thread, about 30 frames a second,
 * any other picture is handed over once.
 */
public class LinkData {

    /**
     * 33 ms between frames gives about 1000 / 33 = 30 frames a second, less the time each frame
     * takes to draw.
     */
    private static final long FRAME_DELAY_MS = 33;

    private final String url;
    private FrameListener frameListener;
    private byte[] data;
    private Movie movie;
    private Thread thread;
    private volatile boolean running;

    public LinkData(String url) {
        this.url = url;
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        // running is set before the thread starts, so a second start returns at once.
        running = true;
        thread = new Thread(this::play, "LinkData");
        // The daemon flag lets the process end while a loop still runs.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
            // Clearing the thread lets the next start create a new one.
            thread = null;
        }
    }

    /**
     * Stops playing and drops the loaded picture.
     */
    public void close() {
        stop();
        synchronized (this) {
            movie = null;
            data = null;
        }
    }

    private void play() {
        try {
            // Loaded and decoded only the first time. After close both are null and are loaded
            // again.
            if (data == null) {
                data = load(url);
            }
            if (movie == null) {
                movie = Movie.decodeByteArray(data, 0, data.length);
            }
            // With no movie, zero duration or no size, the picture is shown as a still bitmap,
            // delivered only if stop has not been called meanwhile. running is then cleared so a
            // later start can run again.
            if (movie == null || movie.duration() == 0 || movie.width() <= 0 || movie.height() <= 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap != null && frameListener != null && running) {
                    frameListener.onFrameComplete(bitmap);
                }
                running = false;
                return;
            }
            long start = System.currentTimeMillis();
            while (running) {
                // A new bitmap per frame, so a frame already handed to the listener is not drawn
                // over by the next one.
                Bitmap next = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
                // The frame time is the elapsed time modulo the movie's length. With a 1000 ms
                // movie, 2350 ms after start the frame at 350 ms is drawn.
                movie.setTime((int) ((System.currentTimeMillis() - start) % movie.duration()));
                movie.draw(new Canvas(next), 0, 0);
                if (frameListener != null) {
                    frameListener.onFrameComplete(next);
                }
                Thread.sleep(FRAME_DELAY_MS);
            }
        } catch (InterruptedException e) {
            // The animation was stopped.
        } catch (Exception e) {
            // Load or decode failures end playing and are only logged.
            running = false;
            ClientSingleton.toLog(getClass().getSimpleName(), "cannot show " + url + ": " + e);
        }
    }

    private static byte[] load(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Connecting and reading each time out after 15 s. The read then loops in 8 KB pieces
        // until the end of the stream.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Runs whether the read succeeded or threw.
            connection.disconnect();
        }
    }
}
