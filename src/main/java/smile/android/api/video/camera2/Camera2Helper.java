/*
 * Opens one camera2 device, streams its preview into an optional TextureView and always into an
 * ImageReader, and hands each YUV frame's three planes to a Camera2Listener. The Builder fixes the
 * context, view, display rotation and size limits. start() starts a background HandlerThread, then
 * opens the camera at once if the view's surface exists, or waits for the surface listener to do
 * it. Device, session and frame callbacks run on that thread, so shared fields are changed under
 * this object's monitor. A one-permit semaphore keeps an open and a close from overlapping; stop()
 * closes session, device and reader, and release() also quits the thread.
 */
package smile.android.api.video.camera2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Runs one camera with the camera2 API: shows its preview in a TextureView and hands every frame
 * to the Camera2Listener. Built with Camera2Helper.Builder; start() opens the camera (once the
 * view's surface exists), stop() closes it, release() also ends the camera thread.
 */
public class Camera2Helper {

    private static final String TAG = "Camera2Helper";
    /**
     * Used when the camera reports no YUV_420_888 output sizes.
     */
    private static final Size DEFAULT_PREVIEW_SIZE = new Size(640, 480);

    private final Context context;
    private final TextureView textureView;
    private Camera2Listener camera2Listener;
    private final Point previewViewSize;
    private final int rotation;
    private final Size maxPreviewSize;
    /**
     * Not final: switchCamera rewrites it, and the next selectCamera picks it up.
     */
    private String specificCameraId;

    /**
     * The id actually opened; it differs from specificCameraId when that id is null or not in the
     * device's list.
     */
    private String cameraId;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private ImageReader imageReader;
    private Size previewSize;
    private int sensorOrientation;
    /**
     * True for a front-facing lens; it changes the sign of the orientation math and is passed to
     * the listener.
     */
    private boolean isMirror;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * One permit: openCamera takes it before asking for the device, and the device callbacks give
     * it back through releaseOpenLock. closeCamera also takes it, so a close waits until a pending
     * open has been answered.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);
    private boolean started;
    /**
     * Records that the permit is held by an open in flight, so releaseOpenLock gives it back at
     * most once per open.
     */
    private boolean openPending;

    private Camera2Helper(Builder builder) {
        context = builder.context;
        textureView = builder.previewDisplayView;
        camera2Listener = builder.camera2Listener;
        previewViewSize = builder.previewViewSize;
        rotation = builder.rotation;
        // Without a builder value, previews are capped at 1280x720.
        maxPreviewSize = builder.maxPreviewSize != null ? builder.maxPreviewSize : new Size(1280, 720);
        specificCameraId = builder.specificCameraId;
    }

    public synchronized void start() {
        // A second start while running does nothing; stop() must come first.
        if (started) {
            return;
        }
        started = true;
        // The thread must exist before openCamera, which hands backgroundHandler to the camera
        // manager.
        startBackgroundThread();
        // With no view, frames go only to the ImageReader, and the camera opens at once.
        if (textureView == null || textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        }
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        closeCamera();
    }

    public synchronized void release() {
        // stop() nulls nothing of the thread, but stopBackgroundThread does, so a later start()
        // builds a fresh thread.
        stop();
        stopBackgroundThread();
    }

    /**
     * Opens the next camera (front to back and so on).
     */
    public synchronized void switchCamera() {
        try {
            String[] ids = getCameraManager().getCameraIdList();
            if (ids.length < 2) {
                return;
            }
            // Wraps to the next id. With ids ["0","1","2"] and cameraId "2", index 2 gives (2+1)%3
            // = 0, so "0". An unknown or null cameraId gives index -1, which selects ids[0].
            int index = Arrays.asList(ids).indexOf(cameraId);
            specificCameraId = ids[(index + 1) % ids.length];
        } catch (CameraAccessException e) {
            notifyError(e);
            return;
        }
        // A full close and reopen: selectCamera then honours the new specificCameraId.
        stop();
        start();
    }

    public String getCameraId() {
        return cameraId;
    }

    public Size getPreviewSize() {
        return previewSize;
    }

    private CameraManager getCameraManager() {
        return (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // Refits the preview when the view is resized.
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The permit is returned before taking the monitor: stop() holds the monitor while
            // closeCamera waits for the permit, so taking the monitor first would block both.
            releaseOpenLock();
            synchronized (Camera2Helper.this) {
                // The helper was stopped (camera switched or screen closed) while the camera was opening.
                if (!started) {
                    camera.close();
                    return;
                }
                cameraDevice = camera;
                // cameraDevice must be set first, as createCaptureSession reads it.
                createCaptureSession();
            }
            // The listener is called outside the monitor, after the session request has been sent.
            if (camera2Listener != null) {
                camera2Listener.onCameraOpened(camera, cameraId, previewSize, getDisplayOrientation(), isMirror);
            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // The device is closed and cleared, and the listener is told just as for a normal
            // close.
            releaseOpenLock();
            camera.close();
            synchronized (Camera2Helper.this) {
                cameraDevice = null;
            }
            if (camera2Listener != null) {
                camera2Listener.onCameraClosed();
            }
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            releaseOpenLock();
            camera.close();
            synchronized (Camera2Helper.this) {
                cameraDevice = null;
            }
            // The camera2 error code is only carried in the exception message.
            notifyError(new Exception("camera " + cameraId + " error " + error));
        }
    };

    /**
     * Order is permission check, camera choice, permit, then the asynchronous open; each failure
     * goes to the listener instead of throwing.
     */
    private void openCamera() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            notifyError(new SecurityException("no camera permission"));
            return;
        }
        try {
            CameraManager cameraManager = getCameraManager();
            if (!selectCamera(cameraManager)) {
                notifyError(new Exception("no camera"));
                return;
            }
            // Waits up to 2.5 s for a close or an earlier open to let go of the permit.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                notifyError(new Exception("time out waiting to lock camera opening"));
                return;
            }
            // Set before the call so that whichever device callback arrives, or the catch below,
            // returns the permit.
            openPending = true;
            cameraManager.openCamera(cameraId, deviceStateCallback, backgroundHandler);
        } catch (Exception e) {
            // Only releases if openPending is set, so failures before the permit was taken, such
            // as in selectCamera, give nothing back.
            releaseOpenLock();
            notifyError(e);
        }
    }

    /**
     * Takes the asked camera, else the first one, and its preview size.
     */
    private boolean selectCamera(CameraManager cameraManager) throws CameraAccessException {
        String[] ids = cameraManager.getCameraIdList();
        if (ids.length == 0) {
            return false;
        }
        // A missing or null requested id falls back to the first listed camera.
        cameraId = specificCameraId != null && Arrays.asList(ids).contains(specificCameraId) ? specificCameraId : ids[0];
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A camera that reports no sensor orientation is treated as 0 degrees.
        sensorOrientation = orientation != null ? orientation : 0;
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        isMirror = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Sizes are read for YUV_420_888, the same format the ImageReader is created with.
        Size[] sizes = map != null ? map.getOutputSizes(ImageFormat.YUV_420_888) : null;
        previewSize = getBestSupportedSize(sizes);
        return true;
    }

    /**
     * The size closest to the view's aspect ratio, not larger than maxPreviewSize, largest first.
     */
    private Size getBestSupportedSize(Size[] sizes) {
        if (sizes == null || sizes.length == 0) {
            return DEFAULT_PREVIEW_SIZE;
        }
        // The ratio is always long side over short side, so portrait and landscape compare alike:
        // a 1080x1920 view gives 1.778. Without a usable view size, 4:3 (1.333) is wanted.
        float wanted = previewViewSize != null && previewViewSize.x > 0 && previewViewSize.y > 0
                ? Math.max(previewViewSize.x, previewViewSize.y) / (float) Math.min(previewViewSize.x, previewViewSize.y)
                : 4f / 3f;
        Size best = null;
        float bestRatioDiff = Float.MAX_VALUE;
        for (Size size : sizes) {
            // Sizes over the cap in either dimension are skipped.
            if (size.getWidth() > maxPreviewSize.getWidth() || size.getHeight() > maxPreviewSize.getHeight()) {
                continue;
            }
            float ratio = Math.max(size.getWidth(), size.getHeight()) / (float) Math.min(size.getWidth(), size.getHeight());
            float diff = Math.abs(ratio - wanted);
            // A size wins if its ratio is closer by more than 0.01, or within 0.01 with a larger
            // area. Wanting 1.778 under 1280x720, 640x480 (diff 0.444) loses to 960x540 (diff 0),
            // which then loses to 1280x720 by area.
            if (best == null || diff < bestRatioDiff - 0.01f
                    || Math.abs(diff - bestRatioDiff) <= 0.01f && size.getWidth() * size.getHeight() > best.getWidth() * best.getHeight()) {
                best = size;
                bestRatioDiff = diff;
            }
        }
        // If every size is over the cap, the last listed size is used.
        return best != null ? best : sizes[sizes.length - 1];
    }

    private void createCaptureSession() {
        try {
            // Holds at most two images; each must be closed before more can be acquired.
            imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
            imageReader.setOnImageAvailableListener(onImageAvailableListener, backgroundHandler);
            final CaptureRequest.Builder requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            Surface previewSurface = null;
            if (textureView != null && textureView.getSurfaceTexture() != null) {
                SurfaceTexture texture = textureView.getSurfaceTexture();
                // Makes the texture's buffers the chosen preview size rather than the view's size.
                texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
                previewSurface = new Surface(texture);
                requestBuilder.addTarget(previewSurface);
                configureTransform(textureView.getWidth(), textureView.getHeight());
            }
            // The reader is always a target, so frames reach the listener even with no preview
            // surface.
            requestBuilder.addTarget(imageReader.getSurface());
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            // The session's outputs must include every surface the request targets, hence the two
            // lists.
            cameraDevice.createCaptureSession(previewSurface != null
                            ? Arrays.asList(previewSurface, imageReader.getSurface())
                            : Arrays.asList(imageReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession session) {
                            // The device was cleared by a disconnect, error or close before the
                            // session finished configuring.
                            if (cameraDevice == null) {
                                return;
                            }
                            captureSession = session;
                            try {
                                // No capture callback: frames are observed only through the
                                // ImageReader.
                                session.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                            } catch (Exception e) {
                                notifyError(e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession session) {
                            notifyError(new Exception("capture session configuration failed"));
                        }
                    }, backgroundHandler);
        } catch (Exception e) {
            notifyError(e);
        }
    }

    private final ImageReader.OnImageAvailableListener onImageAvailableListener = reader -> {
        Image image = null;
        try {
            // Takes the newest frame and drops any older queued one, so a slow listener skips
            // frames instead of falling behind.
            image = reader.acquireLatestImage();
            if (image == null || camera2Listener == null) {
                return;
            }
            Image.Plane[] planes = image.getPlanes();
            // Fewer than three planes cannot be the YUV 4:2:0 layout the listener expects.
            if (planes.length < 3) {
                return;
            }
            // Each plane is copied into its own array, since the image is closed in finally and
            // its buffers cannot be used after that.
            camera2Listener.onPreview(toBytes(planes[0].getBuffer()), toBytes(planes[1].getBuffer()), toBytes(planes[2].getBuffer()),
                    previewSize, planes[0].getRowStride(), planes[1].getRowStride(), planes[2].getRowStride());
        } catch (Exception e) {
            notifyError(e);
        } finally {
            if (image != null) {
                // Closing frees a slot in the reader's two-image queue; without it acquiring would
                // fail once both slots are held.
                image.close();
            }
        }
    };

    private static byte[] toBytes(ByteBuffer buffer) {
        // Copies from the buffer's position to its limit, moving the position to the limit.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * How far the frames must be turned (clockwise) to look upright on the display.
     */
    private int getDisplayOrientation() {
        // rotation is a Surface.ROTATION_* value 0–3. Back sensor 90, rotation 0: (90-0+360)%360 =
        // 90. Front sensor 270, rotation 1: (360-(270+90)%360)%360 = 0.
        int degrees = rotation * 90;
        return isMirror ? (360 - (sensorOrientation + degrees) % 360) % 360 : (sensorOrientation - degrees + 360) % 360;
    }

    /**
     * Fits the preview into the view for the display rotation.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        // Nothing to fit until the view has a size and a preview size has been chosen.
        if (textureView == null || previewSize == null || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped, so the buffer rectangle is the preview turned a quarter
        // turn.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // For quarter turns the view is mapped onto the centred buffer rectangle, scaled up to
        // cover, then rotated by 90*(rotation-2): -90 for ROTATION_90, +90 for ROTATION_270.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // The larger factor makes the preview fill the view and crop the excess. A 1080x1920
            // view with a 1280x720 preview gives max(1920/720, 1080/1280) = 2.67.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        final Matrix transform = matrix;
        // Posted to the view's thread because this also runs on the camera thread from
        // createCaptureSession.
        textureView.post(() -> textureView.setTransform(transform));
    }

    private void closeCamera() {
        try {
            // Blocks until any pending open's callback has returned the permit, so the device is
            // either set or already cleared here.
            cameraOpenCloseLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            // onCameraClosed only fires when a device had actually been open.
            boolean wasOpen = cameraDevice != null;
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            if (imageReader != null) {
                imageReader.close();
                imageReader = null;
            }
            if (wasOpen && camera2Listener != null) {
                camera2Listener.onCameraClosed();
            }
        } catch (InterruptedException e) {
            notifyError(e);
        } finally {
            cameraOpenCloseLock.release();
        }
    }

    private void startBackgroundThread() {
        // The thread is made once and reused across stop/start pairs.
        if (backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            // quitSafely lets messages already queued on the camera thread finish before it ends.
            backgroundThread.quitSafely();
            backgroundThread = null;
            backgroundHandler = null;
        }
    }

    private void notifyError(Exception e) {
        // Without a listener, errors are dropped.
        if (camera2Listener != null) {
            camera2Listener.onCameraError(e);
        }
    }

    private void releaseOpenLock() {
        if (openPending) {
            openPending = false;
            cameraOpenCloseLock.release();
        }
    }

    public static final class Builder {
        private TextureView previewDisplayView;
        private String specificCameraId;
        private Camera2Listener camera2Listener;
        private Point previewViewSize;
        private int rotation;
        private Size maxPreviewSize;
        private Context context;

        public Builder() {
        }

        public Builder previewOn(TextureView view) {
            previewDisplayView = view;
            return this;
        }

        public Builder previewViewSize(Point size) {
            previewViewSize = size;
            return this;
        }

        public Builder maxPreviewSize(Size size) {
            maxPreviewSize = size;
            return this;
        }

        public Builder specificCameraId(String cameraId) {
            specificCameraId = cameraId;
            return this;
        }

        public Builder cameraListener(Camera2Listener listener) {
            camera2Listener = listener;
            return this;
        }

        /**
         * Expects a Surface.ROTATION_* value, 0 to 3, as getDisplayOrientation and
         * configureTransform read it.
         */
        public Builder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        /**
         * Only the context is required; view, listener, camera id and sizes may stay unset.
         */
        public Camera2Helper build() {
            if (context == null) {
                throw new IllegalStateException("a context is needed");
            }
            return new Camera2Helper(this);
        }
    }
}
