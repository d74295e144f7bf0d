/*
 * Hosts an image view plus a progress spinner that starts hidden, and lets either a LinkData or a
 * MovieFileData source drive it. Each source is given this view as its FrameListener and then
 * started, and any frame passed to onFrameComplete is posted to the image view on the thread that
 * created this view. start, stop and close go to animatedLink whenever it is set, and go to
 * movieFileData only when animatedLink is null. stop runs before a new bitmap or source is taken
 * and when the view is detached from its window.
 */
package smile.ringotel.it.sessions.chat.viewers.movie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.android.api.util.viewers.movie.fileviewer.MovieFileData;
import smile.ringotel.it.sessions.chat.viewers.movie.linkviewer.LinkData;

public class MovieViewer extends RelativeLayout implements FrameListener {

    private MyImageView mImageView;
    private ProgressBar mProgressBar;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs this view.
     */
    private final Handler mHandler = new Handler();

    private LinkData animatedLink;
    private MovieFileData movieFileData;

    public MovieViewer(Context context) {
        super(context);
        init(context);
    }

    public MovieViewer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MovieViewer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Both children share these params and are centred, so the spinner sits over the image.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mImageView = new MyImageView(context);
        mImageView.setLayoutParams(params);
        addView(mImageView, params);

        Drawable progressDrawable;
        // The theme-aware getDrawable overload exists only from API 21, so older devices use the
        // untyped one.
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
        mProgressBar.setVisibility(View.GONE);
        addView(mProgressBar, params);
    }

    /**
     * Stops the active source first, because frames it keeps delivering to onFrameComplete would
     * replace this bitmap.
     */
    public void setImageBitmap(Bitmap bitmap) {
        stop();
        mImageView.setImageBitmap(bitmap);

        if (bitmap != null) {
            int leftMargin = MobileApplication.getApplicationResources().
                    getDimensionPixelSize(R.dimen.chat_imagepane_margin);
            // The view is sized to the bitmap plus a margin on each side: a 200 px bitmap with a
            // 10 px margin gives 220 px. This needs layout params to be present already.
            getLayoutParams().width = bitmap.getWidth() + leftMargin * 2;
            getLayoutParams().height = bitmap.getHeight();
        }

        mImageView.requestLayout();
        mImageView.invalidate();
    }

    public void setAnimatedLink(LinkData animatedLink) {
        stop();

        this.animatedLink = animatedLink;
        // animatedLink must not be null, because it is dereferenced here. Any movieFileData that
        // was set earlier stays referenced, but start and stop now reach only the link.
        this.animatedLink.setFrameListener(this);
        start();
    }

    public void setMovieFileData(MovieFileData movieFileData) {
        stop();

        this.movieFileData = movieFileData;
        // movieFileData must not be null. It is started only while animatedLink is null.
        this.movieFileData.setFrameListener(this);
        start();
    }

    public void start() {
        if (animatedLink != null) {
            animatedLink.start();
        } else if (movieFileData != null) {
            movieFileData.start();
        }
    }

    public void stop() {
        if (animatedLink != null) {
            animatedLink.stop();
        } else if (movieFileData != null) {
            movieFileData.stop();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    public void close() {
        if (animatedLink != null) {
            animatedLink.close();
        } else if (movieFileData != null) {
            movieFileData.close();
        }
    }

    private void setProgressBarVisibility(int visibility) {
        mProgressBar.setVisibility(visibility);
    }

    @Override
    public void onFrameComplete(final Bitmap bitmap) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mImageView.setImageBitmap(bitmap);
            }
        });
    }
}
