/*
 * Shows a still bitmap and, when the source name is a GIF whose file exists, decodes it on a
 * background thread with android.graphics.Movie. That same thread then loops, drawing the current
 * frame into one shared bitmap about every 30 ms and posting it to the image view. The down flag
 * is the only stop signal the loops read. pause, setVisibility(GONE) and close set it, while start
 * restarts playback through loadGIF. The fields thread, mStream, mMovie and mMoviestart are shared
 * between the UI thread, the decode or loop thread, and the cleanup thread that close launches.
 */
package smile.ringotel.it.sessions.chat.viewers.movie.fileviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class MovieImageView extends RelativeLayout {

    private MyImageView mImageView;
    private ProgressBar mProgressBar;

    private Uri mUri;
    private Movie mMovie;
    private InputStream mStream;
    /**
     * Polled by the frame loops: once true, a loop finishes its current pass and exits.
     */
    private boolean down = false;
    /**
     * Uptime at which playback began; zero means unset, and the first frame stamps it. loadGIF
     * keeps it, so resumed playback jumps to the position the elapsed time implies, not to where
     * it stopped.
     */
    private long mMoviestart;
    private long mMovieDuration;
    private Thread thread;
    private final Handler mHandler = new Handler();
    private int mMovieWidth, mMovieHeight;
    /**
     * One bitmap reused for every frame: each frame is drawn into it, and the same instance is
     * posted again.
     */
    private Bitmap mGIFBitmap = null;

    public MovieImageView(Context context) {
        super(context);
        init(context);
    }

    public MovieImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MovieImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mImageView = new MyImageView(context);
        mImageView.setLayoutParams(params);
        addView(mImageView, params);

        Drawable progressDrawable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressDrawable = context.getResources().getDrawable(
                    R.drawable.progressbar_custom, context.getTheme());
        } else {
            progressDrawable = context.getResources().getDrawable(
                    R.drawable.progressbar_custom);
        }
        mProgressBar = new ProgressBar(context);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setIndeterminateDrawable(progressDrawable);
        mProgressBar.setBackgroundColor(
                context.getResources().getColor(android.R.color.transparent));
        // Unlike MovieViewer, the spinner starts visible here, and it stays up until
        // setImageBitmap hides it.
        addView(mProgressBar, params);
    }

    public void setImageBitmap(Bitmap bitmap, String src) {
        mProgressBar.setVisibility(View.GONE);

        // A null bitmap only clears the image. It does not touch any running loop or the stored
        // movie.
        if (bitmap == null) {
            mImageView.setImageBitmap(null);
            return;
        }

        setBitmap(bitmap);

        // A non-GIF or missing source stops and releases any running animation, leaving just the
        // still bitmap.
        if (src == null || !FileUtils.isGif(src)) {
            close();
        } else {
            File fullSizeFile = FileLocation.getFile(src, false);
            if (fullSizeFile == null || !fullSizeFile.exists()) {
                return;
            }

            // The Movie URI is a plain path built from the images store directory and src, which
            // setFile turns back into a File.
            Uri movieUri = Uri.parse(FileLocation.getImagesStoreDirectory()
                    + "/" + src);
            // The still bitmap's size becomes the frame size, so the animation fills the same
            // area.
            setFile(movieUri, bitmap.getWidth(), bitmap.getHeight());
        }
    }

    private void setBitmap(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);

        // The cast needs the parent to supply RelativeLayout.LayoutParams, otherwise it throws
        // ClassCastException.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)getLayoutParams();
        int leftMargin = MobileApplication.getApplicationResources().
                getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        params.width = bitmap.getWidth() + leftMargin * 2;
        params.height = bitmap.getHeight();
    }

    private void setFile(Uri uri, int displayWidth, int displayHeight) {
        final File file = new File(uri.toString());
        if (!file.exists()) return;

        // When a stream exists and mUri is null, nothing changes. The same URI with a decoded
        // movie just resumes. A different URI closes the old one first. The same URI with no movie
        // yet, still decoding or failed, falls through and decodes again.
        if (mStream != null) {
            if (mUri == null) return;
            if (mUri.equals(uri)) {
                if (mMovie != null) {
                    start();
                    return;
                }
            } else {
                close();
            }
        }
        mUri = uri;

        setFile(file, displayWidth, displayHeight);
    }

    private void setFile(final File file, final int displayWidth, final int displayHeight) {
        // All decoding runs off the UI thread, and every spinner change is posted back through
        // mHandler.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setVisibility(View.VISIBLE);
                    }
                });

                try {
                    mStream = new FileInputStream(file);
                    mMovie = Movie.decodeStream(mStream);
                    // A zero duration is rejected because the frame loop takes time modulo the
                    // duration.
                    if (mMovie == null || mMovie.duration() == 0) {
                        return;
                    }

                    int leftMargin = MobileApplication.getApplicationResources().
                            getDimensionPixelSize(R.dimen.chat_imagepane_margin);
                    // The frame bitmap matches the view width set in setBitmap: a 300×200 still
                    // with a 10 px margin gives a 320×200 frame. The movie is drawn at its own
                    // size from the top-left corner.
                    mMovieWidth = displayWidth + leftMargin * 2;
                    mMovieHeight = displayHeight;
                    mGIFBitmap = Bitmap.createBitmap(mMovieWidth, mMovieHeight, Bitmap.Config.ARGB_8888);
                    mMovieDuration = mMovie.duration();

                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                    // The loop runs on this decode thread, so the thread stays busy until down is
                    // set.
                    viewMovieImage();
                } catch (Throwable throwable) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
        thread.start();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only hiding stops the loop. Becoming visible again does not restart it, so callers must
        // call start.
        if (visibility == GONE) {
            down = true;
        }
    }

    public void pause() {
        down = true;
    }

    public boolean isMovieInitiated() {
        return mMovie != null;
    }

    /**
     * This is a no-op before decoding finishes, or while the loop is already running. It restarts
     * only a loop that down has stopped.
     */
    public void start() {
        if (mMovie == null) return;
        if (down) {
            down = false;
            loadGIF();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        close();
        super.onDetachedFromWindow();
    }

    public void close() {
        // This does nothing if nothing was started. A paused loop still has its stream and movie
        // to release. Only what runs at this call is released: a decode that setFile starts right
        // after keeps its own thread, stream and movie.
        if (thread == null) {
            return;
        }
        final Thread closedThread = thread;
        final InputStream closedStream = mStream;
        down = true;
        // The stream is closed off the caller's thread, and mStream is cleared only if it still
        // refers to the closed stream. The 100 ms wait is longer than the loop's 30 ms frame
        // sleep, so a loop that saw down has normally finished its pass before mMovie is cleared.
        // The identity check keeps a thread started meanwhile from being wiped.
        Thread cleaningThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (closedStream != null) {
                    try {
                        closedStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (mStream == closedStream) mStream = null;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (thread == closedThread) {
                    thread = null;
                    mMovie = null;
                    mMoviestart = 0;
                }
            }
        });

        cleaningThread.start();
    }

    /**
     * It resets down before looping, so a stop requested before this call is ignored.
     */
    private void viewMovieImage() throws Exception {
        down = false;
        while (!down) {

            long now = android.os.SystemClock.uptimeMillis();
            if (mMoviestart == 0) { // first time
                mMoviestart = now;
            }

            // Playback position wraps with the movie length: with a 1000 ms duration and 2350 ms
            // elapsed, the frame at 350 ms is shown.
            int relTime = (int) ((now - mMoviestart) % mMovie.duration());
            mMovie.setTime(relTime);

            Canvas canvas = new Canvas(mGIFBitmap);

            // Checked again just before drawing, so a stop that arrives mid-pass skips this frame.
            if (down) break;

            mMovie.draw(canvas, 0, 0);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mImageView.setImageBitmap(mGIFBitmap);
                }
            });

            try {
                // The 30 ms sleep caps output at roughly 33 frames per second. An interrupt is
                // only logged, and looping continues.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void loadGIF() {
        // Signals any recorded loop to stop and blocks the calling thread for 100 ms so that loop
        // can exit before a new one replaces it.
        if (thread != null) {
            down = true;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }

        down = false;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // This is the same frame loop as viewMovieImage, but on a fresh thread, and it
                    // relies on mMovie and mGIFBitmap from the earlier decode.
                    while (!down) {

                        long now = android.os.SystemClock.uptimeMillis();
                        if (mMoviestart == 0) { // first time
                            mMoviestart = now;
                        }

                        int relTime = (int) ((now - mMoviestart) % mMovie.duration());
                        mMovie.setTime(relTime);

                        Canvas canvas = new Canvas(mGIFBitmap);

                        if (down) break;

                        mMovie.draw(canvas, 0, 0);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mImageView.setImageBitmap(mGIFBitmap);
                            }
                        });

                        try {
                            Thread.sleep(30);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                }
            }
        });
        thread.start();
    }
}
