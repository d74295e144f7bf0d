/*
 * VideoPlayer's painter thread calls drawFrame, while the surface callbacks arrive on the UI
 * thread. Both share lastFrame and the destination rectangle under the view's lock. The available
 * flag follows the surface's life, and each time the surface appears or resizes the kept frame is
 * drawn again.
 */
package smile.android.api.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.widget.LinearLayout;

/**
 * The view of the remote picture: draws each frame scaled to fit, centred, on black.
 */
public class VideoPlayerView extends TextureView implements TextureView.SurfaceTextureListener {

    /**
     * Filtering smooths the bitmap when it is scaled.
     */
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * The rectangle is reused on every draw under the lock.
     */
    private final Rect destination = new Rect();
    private volatile boolean available = false;
    private Bitmap lastFrame;

    public VideoPlayerView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Draws a frame; the last frame is drawn again when the view's surface comes back.
     */
    public synchronized void drawFrame(Bitmap bitmap) {
        // The frame is kept before the availability check, so a frame that arrives with no surface
        // is drawn once the surface appears.
        lastFrame = bitmap;
        if (!available || bitmap == null) {
            return;
        }
        Canvas canvas = null;
        try {
            canvas = lockCanvas();
            if (canvas == null) {
                return;
            }
            canvas.drawColor(Color.BLACK);
            int viewWidth = canvas.getWidth();
            int viewHeight = canvas.getHeight();
            // For a 1080x1920 view and a 640x480 frame, scale is min(1.6875, 4) = 1.6875, giving
            // 1080x810 at left 0, top 555.
            float scale = Math.min(viewWidth / (float) bitmap.getWidth(), viewHeight / (float) bitmap.getHeight());
            int width = Math.round(bitmap.getWidth() * scale);
            int height = Math.round(bitmap.getHeight() * scale);
            int left = (viewWidth - width) / 2;
            int top = (viewHeight - height) / 2;
            destination.set(left, top, left + width, top + height);
            canvas.drawBitmap(bitmap, null, destination, paint);
        } catch (Exception ignored) {
        } finally {
            if (canvas != null) {
                // Unlocking in finally posts the canvas even when drawing threw, so the surface
                // stays usable.
                unlockCanvasAndPost(canvas);
            }
        }
    }

    /**
     * The picture shown last, or null
     */
    public synchronized Bitmap getFrame() {
        return lastFrame;
    }

    public synchronized void clear() {
        lastFrame = null;
        // Without a surface only the kept frame is dropped.
        if (!available) {
            return;
        }
        Canvas canvas = lockCanvas();
        if (canvas != null) {
            canvas.drawColor(Color.BLACK);
            unlockCanvasAndPost(canvas);
        }
    }

    public boolean isAvailableForDrawing() {
        return available;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The flag is set first so the redraw below is not skipped; a null lastFrame draws
        // nothing.
        available = true;
        drawFrame(lastFrame);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        drawFrame(lastFrame);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        available = false;
        // Returning true lets the view release the surface texture; a new one brings
        // onSurfaceTextureAvailable again.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
