package smile.android.api.util.viewers.movie;

import android.graphics.Bitmap;

/**
 * Receives the frames of an animation as they are drawn, on the drawing thread.
 */
public interface FrameListener {
    void onFrameComplete(Bitmap frame);
}
