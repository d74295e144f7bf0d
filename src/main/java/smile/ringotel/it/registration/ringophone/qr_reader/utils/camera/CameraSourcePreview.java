/*
 * Places one SurfaceView inside this group and starts a camera source on it only once both start
 * has been called with a source and the surface has been created. Either event can come first, so
 * start, surfaceCreated and onLayout all call startIfReady. After the start, a new layout sizes
 * the surface from the source's preview size so that the picture covers the view, with the
 * overflow cut off equally on both sides.
 */
package smile.ringotel.it.registration.ringophone.qr_reader.utils.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Shows the picture of a camera source. The camera starts once both start was called and the
 * surface exists; the picture fills the view, cropped to keep its proportions.
 */
public class CameraSourcePreview extends ViewGroup {

    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Set by start and cleared once the source runs, so later layouts do not start it again. A
     * surface created again after surfaceDestroyed does not restart the camera unless start is
     * called again.
     */
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context) {
        this(context, null);
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        // A null source stops the current one before the field is overwritten. It is not released.
        if (cameraSource == null) {
            stop();
        }
        this.cameraSource = cameraSource;
        if (this.cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    /**
     * Starts only when both flags are set. requestLayout follows so that onLayout sizes the
     * surface from the started source's preview size.
     */
    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            startRequested = false;
            requestLayout();
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException | RuntimeException e) {
                ClientSingleton.toLog(TAG, "Could not start camera source. " + e);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            surfaceAvailable = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int viewWidth = right - left;
        int viewHeight = bottom - top;
        // 320x240 is used when there is no source or it reports no preview size.
        int previewWidth = 320;
        int previewHeight = 240;
        Size size = cameraSource == null ? null : cameraSource.getPreviewSize();
        if (size != null) {
            previewWidth = size.getWidth();
            previewHeight = size.getHeight();
        }
        // In portrait the camera picture stands upright, so its sides swap.
        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            int swap = previewWidth;
            previewWidth = previewHeight;
            previewHeight = swap;
        }
        // The surface fills the view's width. If that leaves it shorter than the view, it fills
        // the height instead and becomes wider. Example in portrait: view 1080x1920, preview
        // 640x480 swapped to 480x640; the height is 1080/480*640 = 1440, which is less than 1920,
        // so the surface is 1920 high and 1920/640*480 = 1440 wide.
        int childWidth = viewWidth;
        int childHeight = (int) ((float) viewWidth / previewWidth * previewHeight);
        if (childHeight < viewHeight) {
            childHeight = viewHeight;
            childWidth = (int) ((float) viewHeight / previewHeight * previewWidth);
        }
        // Centres the child. With the example, offsetX = (1440 - 1080) / 2 = 180, so the child
        // spans -180 to 1260 and 180 px are cut off on each side.
        int offsetX = (childWidth - viewWidth) / 2;
        int offsetY = (childHeight - viewHeight) / 2;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(-offsetX, -offsetY, childWidth - offsetX, childHeight - offsetY);
        }
        // Retries a start that is still pending, for example one whose earlier attempt threw
        // before startRequested was cleared. Failures are only logged.
        try {
            startIfReady();
        } catch (IOException | RuntimeException e) {
            ClientSingleton.toLog(TAG, "Could not start camera source. " + e);
        }
    }
}
