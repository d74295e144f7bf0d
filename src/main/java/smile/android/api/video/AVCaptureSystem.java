package smile.android.api.video;

/**
 * The video capture of the phone: one capture stream for the cameras.
 */
public class AVCaptureSystem {

    private static AVCaptureStream captureStream;

    private AVCaptureSystem() {
    }

    public static synchronized AVCaptureStream getCaptureStream() {
        if (captureStream == null) {
            captureStream = new AVCaptureStream();
        }
        return captureStream;
    }
}
