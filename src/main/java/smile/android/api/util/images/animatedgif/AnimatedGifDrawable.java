/*
 * Loads a GIF asset once into a Movie and draws the frame that matches the time since
 * construction, scaled to the drawable's bounds. While the movie has a positive duration, each
 * draw asks for another redraw, which keeps it animating. The intrinsic size is the movie's pixel
 * size, and 0 x 0 when decoding failed.
 */
package smile.android.api.util.images.animatedgif;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.InputStream;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * An animated GIF from the app's assets, for an emoji shown in text. The name is the asset
 * path, ".gif" being added when missing. It redraws itself while it has a callback (a view);
 * a missing asset draws nothing.
 */
public class AnimatedGifDrawable extends Drawable {
    private final Movie movie;
    /**
     * Frame time is measured from construction, not from the first draw.
     */
    private final long startTime = SystemClock.uptimeMillis();

    public AnimatedGifDrawable(String emoji) {
        Movie decoded = null;
        // For example, "smile" opens "smile.gif", while "smile.gif" is opened unchanged.
        String asset = emoji.endsWith(".gif") ? emoji : emoji + ".gif";
        try (InputStream in = ClientSingleton.getApplicationContext().getAssets().open(asset)) {
            decoded = Movie.decodeStream(in);
        } catch (Exception e) {
            ClientSingleton.toLog("AnimatedGifDrawable", "no gif " + asset + " : " + e.getMessage());
        }
        movie = decoded;
        // Uses the movie's own size as the bounds, so a drawable placed without setBounds still
        // has a size. This has to follow the assignment of movie, because the intrinsic getters
        // read it.
        setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
    }

    @Override
    public void draw(Canvas canvas) {
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return;
        }
        int duration = movie.duration();
        // For example, with a duration of 1000 ms and 2500 ms elapsed, time 500 is shown. A
        // duration of 0 always shows time 0.
        movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0);
        Rect bounds = getBounds();
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // Maps movie pixels onto the bounds. For example, a 32x32 movie in 64x64 bounds is scaled
        // by 2.
        canvas.scale((float) bounds.width() / movie.width(), (float) bounds.height() / movie.height());
        movie.draw(canvas, 0, 0);
        // Undoes the translate and scale so they do not affect the caller's later drawing.
        canvas.restoreToCount(save);
        if (duration > 0) {
            // Leads to the next draw through the callback, which forms the animation loop. A movie
            // with no duration is drawn once.
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie == null ? 0 : movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie == null ? 0 : movie.height();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // TRANSLUCENT because GIF frames can have transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
