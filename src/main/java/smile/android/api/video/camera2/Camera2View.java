/*
 * Waits for the first global layout of a RoundTextureView, then rounds it and starts a
 * Camera2Helper that previews camera "1" on it. The constructor registers the layout listener, and
 * onGlobalLayout removes it, so setup runs once. The helper is built from the view's layout-param
 * width and height and the activity's display rotation. release() unregisters the listener and
 * releases the helper if one was built. Of the camera callbacks, closing is logged and errors are
 * printed; the opened and preview callbacks do nothing.
 */
package smile.android.api.video.camera2;

import android.graphics.Point;
import android.hardware.camera2.CameraDevice;
import android.util.Log;
import android.util.Size;
import android.view.ViewTreeObserver;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.video.camera.util.RoundTextureView;

public class Camera2View implements ViewTreeObserver.OnGlobalLayoutListener, Camera2Listener {
    /**
     * Null until the first layout pass runs initCamera; release checks for that.
     */
    private Camera2Helper camera2Helper;

    private final RoundTextureView textureView;

    public Camera2View(RoundTextureView textureView) {
        this.textureView = textureView;

        // Camera setup is deferred to the first layout callback rather than done in the
        // constructor.
        ViewTreeObserver observer = textureView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(this);
    }

    void initCamera() {
        camera2Helper = new Camera2Helper.Builder()
                .cameraListener(this)
                .specificCameraId("1")
                .context(ClientSingleton.getApplicationContext())
                .previewOn(this.textureView)
                .previewViewSize(new Point(textureView.getLayoutParams().width, textureView.getLayoutParams().height))
                .rotation(ClientSingleton.getClassSingleton().getActivity().getWindowManager().getDefaultDisplay().getRotation())
                .build();
        camera2Helper.start();
    }

    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {

    }

    @Override
    public void onPreview(byte[] y, byte[] u, byte[] v, Size previewSize, int stride, int uStride, int vStride) {

    }

    @Override
    public void onCameraClosed() {
        Log.i(this.getClass().getSimpleName(), "onCameraClosed: ");
    }

    @Override
    public void onCameraError(Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so that later layout passes cannot build and start a second helper.
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.textureView.setRadius(ClientSingleton.getClassSingleton().getResources()
                .getDimensionPixelSize(R.dimen.button_ll_ava_radius));
        this.textureView.turnRound();
        // Runs after the radius is applied, so the preview starts on the already rounded view.
        initCamera();
    }

    /**
     * Only cancels the pending camera start if the first layout pass has not happened yet, because
     * no helper exists then.
     */
    public void release() {
        textureView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (camera2Helper != null) {
            camera2Helper.release();
        }
    }
}
