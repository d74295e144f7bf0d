/*
 * Drives a camera through the android.hardware.Camera API and feeds its preview frames to a vision
 * Detector. Builder sets facing, size, rate, focus and flash on one instance. start opens the
 * camera under cameraLock, gives it four preview buffers and starts the FrameProcessor thread. The
 * preview callback passes each frame to FrameProcessor, which hands the newest to the detector and
 * then returns the buffer to the camera. stop ends that thread before releasing the camera, and
 * release also frees the detector.
 */
package smile.ringotel.it.registration.ringophone.qr_reader.utils.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Runs the camera and hands its preview frames to a detector, on a thread of its own: only the
 * newest frame is kept, so a slow detector skips frames instead of falling behind.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    /**
     * The Camera.CameraInfo facing values, so callers need not use the camera class.
     */
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = "CameraSource";
    /**
     * Buffers given to the camera; it delivers a frame only into a free one, so at most four
     * frames exist at a time.
     */
    private static final int BUFFER_COUNT = 4;

    private final Context context;
    private final Detector<?> detector;
    private int facing = CAMERA_FACING_BACK;
    /**
     * Requested values only; createCamera picks the nearest supported size and rate.
     */
    private int requestedPreviewWidth = 1024;
    private int requestedPreviewHeight = 768;
    private float requestedFps = 30.0f;
    private String focusMode;
    private String flashMode;

    /**
     * Guards camera, processingThread and buffers across start, stop and release.
     */
    private final Object cameraLock = new Object();
    private Camera camera;
    private Size previewSize;
    /**
     * Quarter turns (0 to 3) set by setRotation and attached to each Frame.
     */
    private int rotation;
    private Thread processingThread;
    private final FrameProcessor frameProcessor = new FrameProcessor();
    /**
     * Identity map from each buffer given to the camera to its ByteBuffer wrapper, so frames reuse
     * the wrapper and only these buffers go back to the camera.
     */
    private final Map<byte[], ByteBuffer> buffers = new IdentityHashMap<>();

    private CameraSource(Context context, Detector<?> detector) {
        this.context = context;
        this.detector = detector;
    }

    /**
     * Opens the camera and shows its picture on the surface; the frames go to the detector.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (cameraLock) {
            // A second start while running does nothing, and the new surface is not used.
            if (camera != null) {
                return this;
            }
            // Throws a RuntimeException if no camera has the wanted facing.
            camera = createCamera();
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
            // Activated before the thread starts, so run does not return at once.
            frameProcessor.setActive(true);
            processingThread = new Thread(frameProcessor, TAG);
            processingThread.start();
        }
        return this;
    }

    /**
     * Closes the camera; start may be called again.
     */
    public void stop() {
        synchronized (cameraLock) {
            // Deactivating wakes the waiting thread so it returns; join then waits for any frame
            // inside the detector before the camera is closed.
            frameProcessor.setActive(false);
            if (processingThread != null) {
                try {
                    processingThread.join();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag and goes on closing the camera.
                    Thread.currentThread().interrupt();
                }
                processingThread = null;
            }
            if (camera != null) {
                camera.stopPreview();
                // No more frames are delivered to the processor once the camera's callback is
                // gone.
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    ClientSingleton.toLog(TAG, "clearing the preview failed: " + e);
                }
                camera.release();
                camera = null;
            }
            // Old buffers are forgotten; the next start allocates new ones, and setNextFrame and
            // run no longer hand the old ones back.
            buffers.clear();
        }
    }

    /**
     * Closes the camera and releases the detector.
     */
    public void release() {
        synchronized (cameraLock) {
            stop();
            // stop takes cameraLock again under the same thread, which Java's reentrant monitors
            // allow.
            detector.release();
        }
    }

    /**
     * The size of the camera picture, known once started.
     */
    public Size getPreviewSize() {
        // null until the first start; it keeps its value after stop.
        return previewSize;
    }

    public int getCameraFacing() {
        return facing;
    }

    private Camera createCamera() {
        int cameraId = findCamera(facing);
        if (cameraId == -1) {
            throw new RuntimeException("No camera facing " + facing);
        }
        Camera newCamera = Camera.open(cameraId);
        Camera.Parameters parameters = newCamera.getParameters();

        // If the camera lists no sizes, the preview size is left unset and the buffers are sized
        // from the requested size.
        Camera.Size size = choosePreviewSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
            previewSize = new Size(size.width, size.height);
        } else {
            previewSize = new Size(requestedPreviewWidth, requestedPreviewHeight);
        }
        int[] fpsRange = chooseFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        // NV21 matches both the buffer size below and the format given to each Frame.
        parameters.setPreviewFormat(ImageFormat.NV21);
        setRotation(newCamera, parameters, cameraId);
        // Focus and flash are changed only when the camera lists the mode; otherwise its own
        // setting stays.
        if (focusMode != null && parameters.getSupportedFocusModes() != null
                && parameters.getSupportedFocusModes().contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        if (flashMode != null && parameters.getSupportedFlashModes() != null
                && parameters.getSupportedFlashModes().contains(flashMode)) {
            parameters.setFlashMode(flashMode);
        }
        newCamera.setParameters(parameters);

        // With this callback a frame arrives only into a buffer added through addCallbackBuffer.
        newCamera.setPreviewCallbackWithBuffer(new CameraPreviewCallback());
        // NV21 has 12 bits per pixel: 1024×768 gives 1024*768*12/8 = 1179648 bytes, plus one.
        int bufferSize = previewSize.getWidth() * previewSize.getHeight()
                * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            byte[] buffer = new byte[bufferSize];
            buffers.put(buffer, ByteBuffer.wrap(buffer));
            newCamera.addCallbackBuffer(buffer);
        }
        return newCamera;
    }

    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first camera with the wanted facing wins.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The supported size closest to the requested one.
     */
    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                // Score is the sum of width and height differences; ties keep the earlier size.
                // For 1024×768, 1280×720 scores 256+48 = 304 and 800×600 scores 224+168 = 392, so
                // 1280×720 wins.
                int diff = Math.abs(size.width - requestedPreviewWidth) + Math.abs(size.height - requestedPreviewHeight);
                if (diff < bestDiff) {
                    best = size;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /**
     * The supported frame rate range closest to the requested rate.
     */
    private int[] chooseFpsRange(List<int[]> ranges) {
        // Camera ranges are in thousandths of a frame per second: 30.0 becomes 30000. Then [15000,
        // 30000] scores 15000 and [30000, 30000] scores 0 and wins.
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(wanted - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = range;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /**
     * Turns the picture upright for the screen's rotation and tells the detector how the frames
     * lie.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, int cameraId) {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            // Screen rotation in degrees; without a window manager it stays 0.
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int angle;
        int displayAngle;
        // A front camera's preview is mirrored, so its display angle is the reverse of the frame
        // angle. Front with orientation 270 on a screen at 90: angle 0, display 0. Back with
        // orientation 90 on a screen at 0: angle 90, rotation 1.
        if (info.facing == CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        rotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        // Angle for pictures taken; frames to the detector carry rotation instead.
        parameters.setRotation(angle);
    }

    private class CameraPreviewCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // Only queues the frame, so the camera's callback never waits for detection.
            frameProcessor.setNextFrame(data, camera);
        }
    }

    /**
     * Hands the newest preview frame to the detector, one at a time.
     */
    private class FrameProcessor implements Runnable {
        private final Object lock = new Object();
        private boolean active;
        private byte[] pendingData;
        private Camera pendingCamera;
        /**
         * Counts frames handed out from 0; with startTime it gives each Frame an id and a time
         * since this processor was made.
         */
        private int frameId;
        private final long startTime = System.currentTimeMillis();

        void setActive(boolean active) {
            synchronized (lock) {
                this.active = active;
                lock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (lock) {
                // A frame not yet taken is dropped: its buffer goes back to the camera before the
                // newer one takes its place, so at most one frame waits.
                if (pendingData != null && pendingCamera != null && buffers.containsKey(pendingData)) {
                    pendingCamera.addCallbackBuffer(pendingData);
                }
                pendingData = data;
                pendingCamera = camera;
                lock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                byte[] data;
                Camera frameCamera;
                Frame frame;
                synchronized (lock) {
                    // Sleeps until a frame arrives or stop deactivates; an interrupt also ends the
                    // thread.
                    while (active && pendingData == null) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // Once inactive the thread ends, even if a frame is waiting.
                    if (!active) {
                        return;
                    }
                    data = pendingData;
                    frameCamera = pendingCamera;
                    // Clearing the pending fields marks the frame taken, so setNextFrame will not
                    // return this buffer while the detector uses it.
                    pendingData = null;
                    pendingCamera = null;
                    // A frame in a buffer not in the map gets a fresh wrapper.
                    ByteBuffer buffer = buffers.get(data);
                    frame = new Frame.Builder()
                            .setImageData(buffer != null ? buffer : ByteBuffer.wrap(data),
                                    previewSize.getWidth(), previewSize.getHeight(), ImageFormat.NV21)
                            .setId(frameId++)
                            .setTimestampMillis(System.currentTimeMillis() - startTime)
                            .setRotation(rotation)
                            .build();
                }
                try {
                    // Detection runs outside the lock so new frames can queue meanwhile; an
                    // exception is logged and the loop goes on.
                    detector.receiveFrame(frame);
                } catch (Exception e) {
                    ClientSingleton.toLog(TAG, "detector failed: " + e);
                } finally {
                    // The buffer goes back only after detection, and only if it is still one of
                    // the current buffers.
                    if (frameCamera != null && buffers.containsKey(data)) {
                        frameCamera.addCallbackBuffer(data);
                    }
                }
            }
        }
    }

    /**
     * Sets up a camera source for a detector.
     */
    public static class Builder {
        /**
         * Every setter writes into this one CameraSource, and build returns that same object, so
         * setter calls after build still change it.
         */
        private final CameraSource cameraSource;

        public Builder(Context context, Detector<?> detector) {
            cameraSource = new CameraSource(context, detector);
        }

        /**
         * CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1).
         */
        public Builder setFacing(int facing) {
            cameraSource.facing = facing;
            return this;
        }

        /**
         * Only a wish; choosePreviewSize picks the closest size the camera supports.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            cameraSource.requestedPreviewWidth = width;
            cameraSource.requestedPreviewHeight = height;
            return this;
        }

        /**
         * In frames per second; chooseFpsRange scales it by 1000 to match the camera's ranges.
         */
        public Builder setRequestedFps(float fps) {
            cameraSource.requestedFps = fps;
            return this;
        }

        /**
         * A Camera.Parameters focus mode, used if the camera has it; null keeps the camera's own.
         */
        public Builder setFocusMode(String mode) {
            cameraSource.focusMode = mode;
            return this;
        }

        /**
         * A Camera.Parameters flash mode, used if the camera has it; null keeps the camera's own.
         */
        public Builder setFlashMode(String mode) {
            cameraSource.flashMode = mode;
            return this;
        }

        public CameraSource build() {
            return cameraSource;
        }
    }
}
