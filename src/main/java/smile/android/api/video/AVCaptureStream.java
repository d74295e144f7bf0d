package smile.android.api.video;

import android.content.Context;
import android.graphics.Point;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import android.view.Display;
import android.view.WindowManager;

import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.Image;
import com.lti.civil.VideoFormat;

import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.video.camera.util.RoundTextureView;
import smile.android.api.video.camera2.Camera2Helper;
import smile.android.api.video.camera2.Camera2Listener;

/**
 * The camera as a capture stream: between start and stop every camera frame goes to the observer
 * as an NV21 image (a Y plane, then interleaved V and U), and the preview shows in the view given
 * to initCameraView. The call screen hears of the camera through CallLayoutNew.sendMessage
 * (CAMERA_STATE_STARTED when it runs, CAMERA_STATE_STOPPED when it stopped).
 */
public class AVCaptureStream implements CaptureStream, Camera2Listener {

    private static final String TAG = "AVCaptureStream";

    /**
     * How many cameras the phone has.
     */
    public static int CAMERA_COUNT = countCameras();

    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    private static final float DEFAULT_FPS = 15f;

    private CaptureObserver observer;
    private RoundTextureView cameraView;
    private Camera2Helper camera2Helper;
    private int currentCamera = 1;
    private VideoFormat videoFormat = new Format(DEFAULT_WIDTH, DEFAULT_HEIGHT, DEFAULT_FPS);
    private VideoFormat currentVideoFormat;
    private volatile boolean capturing = false;
    private volatile long lastFrameTime = 0;

    AVCaptureStream() {
    }

    private static int countCameras() {
        try {
            CameraManager cameraManager = (CameraManager) ClientSingleton.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            return cameraManager.getCameraIdList().length;
        } catch (Throwable e) {
            return 1;
        }
    }

    /**
     * @param index the camera, as an index of the phone's camera list (0 back, 1 front)
     */
    public synchronized void setCurrentCamera(int index) {
        currentCamera = index;
    }

    public int getCurrentCamera() {
        return currentCamera;
    }

    /**
     * Shows the camera in view and starts it: it opens once the view's surface is there.
     */
    public synchronized void initCameraView(RoundTextureView view) throws CaptureException {
        if (view == null) {
            throw new CaptureException("no camera view");
        }
        releaseHelper();
        cameraView = view;
        camera2Helper = createHelper();
        capturing = true;
        camera2Helper.start();
    }

    private Camera2Helper createHelper() throws CaptureException {
        Context context = ClientSingleton.getApplicationContext();
        String cameraId;
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = cameraManager.getCameraIdList();
            CAMERA_COUNT = ids.length;
            if (ids.length == 0) {
                throw new CaptureException("no camera");
            }
            cameraId = ids[Math.min(Math.max(currentCamera, 0), ids.length - 1)];
        } catch (CaptureException e) {
            throw e;
        } catch (Exception e) {
            throw new CaptureException(e);
        }
        int rotation = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;
        if (display != null) {
            rotation = display.getRotation();
        }
        Point viewSize = cameraView != null && cameraView.getLayoutParams() != null
                ? new Point(cameraView.getLayoutParams().width, cameraView.getLayoutParams().height)
                : new Point(videoFormat.getWidth(), videoFormat.getHeight());
        return new Camera2Helper.Builder()
                .cameraListener(this)
                .specificCameraId(cameraId)
                .context(context)
                .previewOn(cameraView)
                .previewViewSize(viewSize)
                .maxPreviewSize(new Size(videoFormat.getWidth(), videoFormat.getHeight()))
                .rotation(rotation)
                .build();
    }

    @Override
    public synchronized void setObserver(CaptureObserver observer) {
        this.observer = observer;
    }

    @Override
    public synchronized void start() throws CaptureException {
        capturing = true;
        if (camera2Helper == null) {
            camera2Helper = createHelper();
        }
        camera2Helper.start();
    }

    @Override
    public synchronized void stop() throws CaptureException {
        capturing = false;
        // The next start opens the camera chosen then.
        releaseHelper();
    }

    @Override
    public synchronized void dispose() {
        capturing = false;
        releaseHelper();
        cameraView = null;
    }

    /**
     * Closes the camera and forgets its view (the call screen closed).
     */
    public void closeCamera() {
        dispose();
    }

    /**
     * Closes the camera so it starts again in the new view of a rotated screen; the capture state
     * is kept.
     */
    public synchronized void reInitCamera() {
        boolean wasCapturing = capturing;
        releaseHelper();
        capturing = wasCapturing;
    }

    /**
     * Switches to the next camera: the call screen then stops the capture (CAMERA_SWITCH) and,
     * once the camera closed, starts it again on this one.
     */
    public synchronized void switchCamera() throws CaptureException {
        if (CAMERA_COUNT < 2) {
            return;
        }
        currentCamera = (currentCamera + 1) % CAMERA_COUNT;
    }

    public boolean isCapturing() {
        return capturing;
    }

    private void releaseHelper() {
        if (camera2Helper != null) {
            Camera2Helper helper = camera2Helper;
            camera2Helper = null;
            helper.release();
        }
    }

    /**
     * The format asked for: frames are at most this size.
     */
    @Override
    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    @Override
    public synchronized void setVideoFormat(VideoFormat format) {
        if (format != null) {
            videoFormat = new Format(format.getWidth(), format.getHeight(), format.getFPS());
        }
    }

    /**
     * The format of the frames the camera delivers now, or the asked format before it runs.
     */
    public VideoFormat getCurrentVideoFormat() {
        return currentVideoFormat != null ? currentVideoFormat : videoFormat;
    }

    @Override
    public void onCameraOpened(CameraDevice camera, String cameraId, Size previewSize, int displayOrientation, boolean isMirror) {
        ClientSingleton.toLog(TAG, "onCameraOpened " + cameraId + " " + previewSize + " orientation=" + displayOrientation);
        if (previewSize != null) {
            currentVideoFormat = new Format(previewSize.getWidth(), previewSize.getHeight(), videoFormat.getFPS());
        }
        CallLayoutNew.sendMessage(CallLayoutNew.CAMERA_STATE_STARTED);
    }

    @Override
    public void onPreview(byte[] y, byte[] u, byte[] v, Size previewSize, int stride, int uStride, int vStride) {
        CaptureObserver o = observer;
        if (o == null || !capturing) {
            return;
        }
        // Frames go out at the asked rate at most.
        long now = System.currentTimeMillis();
        if (now - lastFrameTime < 1000 / Math.max(1f, videoFormat.getFPS())) {
            return;
        }
        lastFrameTime = now;
        int width = previewSize.getWidth();
        int height = previewSize.getHeight();
        byte[] nv21 = toNV21(y, u, v, width, height, stride, uStride, vStride);
        final Format format = new Format(width, height, videoFormat.getFPS());
        o.onNewImage(this, new Image() {
            @Override
            public VideoFormat getFormat() {
                return format;
            }

            @Override
            public byte[] getBytes() {
                return nv21;
            }
        });
    }

    /**
     * Packs YUV 4:2:0 planes (U and V either planar or interleaved with pixel stride 2) into NV21.
     */
    static byte[] toNV21(byte[] y, byte[] u, byte[] v, int width, int height, int stride, int uStride, int vStride) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            int from = row * stride;
            int length = Math.min(width, Math.max(0, y.length - from));
            if (length > 0) {
                System.arraycopy(y, from, nv21, row * width, length);
            }
        }
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        // Interleaved planes hold every second byte: their row is twice as long as the chroma width.
        int uPixelStride = uStride >= width ? 2 : 1;
        int vPixelStride = vStride >= width ? 2 : 1;
        int offset = width * height;
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                int vIndex = row * vStride + col * vPixelStride;
                int uIndex = row * uStride + col * uPixelStride;
                nv21[offset++] = vIndex < v.length ? v[vIndex] : 0;
                nv21[offset++] = uIndex < u.length ? u[uIndex] : 0;
            }
        }
        return nv21;
    }

    @Override
    public void onCameraClosed() {
        ClientSingleton.toLog(TAG, "onCameraClosed");
        currentVideoFormat = null;
        CallLayoutNew.sendMessage(CallLayoutNew.CAMERA_STATE_STOPPED);
    }

    @Override
    public void onCameraError(Exception e) {
        ClientSingleton.toLog(TAG, "onCameraError " + e);
        CaptureObserver o = observer;
        if (o != null) {
            o.onError(this, new CaptureException(e));
        }
    }

    /**
     * An NV21 frame format.
     */
    public static class Format implements VideoFormat {
        private final int width;
        private final int height;
        private final float fps;

        public Format(int width, int height, float fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public float getFPS() {
            return fps;
        }

        @Override
        public String toString() {
            return width + "x" + height + "@" + fps;
        }
    }
}
