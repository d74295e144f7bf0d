package smile.android.api.video.camera2;

import android.hardware.camera2.CameraDevice;
import android.util.Size;

/**
 * Events of a camera run by Camera2Helper. onPreview gets every frame as YUV 4:2:0 planes with
 * their row strides (the U and V planes may be interleaved: then their pixel stride is 2).
 */
public interface Camera2Listener {

    void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror);

    void onPreview(byte[] y, byte[] u, byte[] v, Size previewSize, int stride, int uStride, int vStride);

    void onCameraClosed();

    void onCameraError(Exception e);
}
