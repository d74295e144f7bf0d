package smile.android.api.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTelecomManager;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.android.api.R;
import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.video.camera.util.RoundTextureView;
import smile.cti.client.LineInfo;
import smile.cti.phone.PhoneTestSupport;

/**
 * Video calls from the launch: alice (or carol) in the app (cameras "0" back and "1" front of the host),
 * bob as a SecondClient; camera frames and remote pictures go between them in UDP on 127.0.0.1.
 * Each test class signs in once (its own JVM).
 */
final class VideoTestSupport {

    static MainActivity main;
    static PhoneTestSupport.Peer bob;

    static void start() throws Exception {
        start("alice");
    }

    /** Signs the user in with the host's cameras and starts bob */
    static void start(String user) throws Exception {
        if (main != null) {
            return;
        }
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ANSWER_PHONE_CALLS,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        for (int i = 0; i < 2; i++) {
            CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(c).set(CameraCharacteristics.LENS_FACING, i == 0 ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
            shadowOf(c).set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            shadowOf(cameras).addCamera(String.valueOf(i), c);
        }
        main = AppTestSupport.signedIn(user);
        // The host's telecom service lets the app's ConnectionService place and take calls.
        shadowOf(main.getSystemService(TelecomManager.class)).setCallRequestMode(ShadowTelecomManager.CallRequestMode.ALLOW_ALL);
        // The host binds the app's media session service when the app asks for it.
        Intent bind = new Intent(main.getApplicationContext(), MediaSessionService.class).setAction(Intent.ACTION_MEDIA_BUTTON);
        MediaSessionService service = Robolectric.setupService(MediaSessionService.class);
        shadowOf(main.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        File home = Files.createTempDirectory("videotest").toFile();
        bob = new PhoneTestSupport.Peer(AppTestSupport.server().getPort(), "bob", "bob-pass", home);
    }

    static void stop() throws Exception {
        if (bob != null) {
            bob.quit();
        }
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("no " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Whether the user sees the video call screen: the remote picture's frame and the camera preview */
    static boolean videoScreen() {
        return TabsTestSupport.seen(screen(R.id.flVideoLayout)) && TabsTestSupport.seen(screen(R.id.rlCameraPreviewLayout))
                && screen(R.id.rtCameraView) != null;
    }

    /** A view of the call screen */
    @SuppressWarnings("unchecked")
    static <T extends View> T screen(int id) {
        return (T) ClientSingleton.getClassSingleton().getCallLayout().getActiveLineView().findViewById(id);
    }

    /** The host makes the preview's surface: the camera opens into it. */
    static void previewSurface() throws Exception {
        waitFor("camera preview", () -> screen(R.id.rtCameraView) != null);
        RoundTextureView preview = screen(R.id.rtCameraView);
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 96, 128);
        waitFor("capturing", () -> ClientSingleton.getClassSingleton().getClientConnector().isCapturing());
    }

    /** A grey 640x480 frame of the camera, handed on as the camera2 helper does. */
    static void cameraFrame(int luma) throws Exception {
        byte[] y = new byte[640 * 480];
        byte[] uv = new byte[640 * 480 / 4];
        Arrays.fill(y, (byte) luma);
        Arrays.fill(uv, (byte) 128);
        AVCaptureSystem.getCaptureStream().onPreview(y, uv, uv, new Size(640, 480), 640, 320, 320);
        Thread.sleep(100);
    }

    /** The camera delivers frames until bob sees one. */
    static String cameraFramesSeen(int luma, String regex) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            cameraFrame(luma);
            try {
                return bob.await(regex, 300);
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

}
