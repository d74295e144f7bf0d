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

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTelecomManager;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.android.api.R;
import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.video.camera.util.RoundTextureView;
import smile.cti.client.LineInfo;
import smile.cti.phone.PhoneTestSupport;

/**
 * Video calls from the launch: alice in the app (cameras "0" back and "1" front of the host),
 * bob as a SecondClient; camera frames and remote pictures go between them in UDP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {

    private static MainActivity main;
    private static PhoneTestSupport.Peer bob;

    private static void start() throws Exception {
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
        AVCaptureStream.CAMERA_COUNT = 2;
        main = AppTestSupport.signedIn("alice");
        File home = Files.createTempDirectory("videotest").toFile();
        bob = new PhoneTestSupport.Peer(AppTestSupport.server().getPort(), "bob", "bob-pass", home);
    }

    @AfterClass
    public static void stop() throws Exception {
        if (bob != null) {
            bob.quit();
        }
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("no " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** A view of the call screen */
    @SuppressWarnings("unchecked")
    private static <T extends View> T screen(int id) {
        return (T) ClientSingleton.getClassSingleton().getCallLayout().getActiveLineView().findViewById(id);
    }

    /** The host makes the preview's surface: the camera opens into it. */
    private static void previewSurface() throws Exception {
        waitFor("camera preview", () -> screen(R.id.rtCameraView) != null);
        RoundTextureView preview = screen(R.id.rtCameraView);
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 96, 128);
        waitFor("capturing", () -> ClientSingleton.getClassSingleton().getClientConnector().isCapturing());
    }

    /** A grey 640x480 frame of the camera, handed on as the camera2 helper does. */
    private static void cameraFrame(int luma) throws Exception {
        byte[] y = new byte[640 * 480];
        byte[] uv = new byte[640 * 480 / 4];
        Arrays.fill(y, (byte) luma);
        Arrays.fill(uv, (byte) 128);
        AVCaptureSystem.getCaptureStream().onPreview(y, uv, uv, new Size(640, 480), 640, 320, 320);
        Thread.sleep(100);
    }

    /** The camera delivers frames until bob sees one. */
    private static String cameraFramesSeen(int luma, String regex) throws Exception {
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

    /**
     * alice calls bob with video from the app and bob answers with video; the media session
     * service tells the main screen (connectCall, showVideoCallWindow): the video call screen
     * shows, the camera opens into the preview and its frames reach bob, bob's picture shows on
     * alice's screen; the rotate button switches to the back camera; the video button turns the
     * video off (audio layout, no frames sent) and the call screen's video button on again.
     */
    @Test
    public void videoCall() throws Exception {
        start();
        main.makeVideoCall("bob");
        bob.await("EV STATE line1 2 alice", 10000);
        bob.send("answer video");
        bob.await("EV STATE line1 3 .*", 10000);
        LineInfo line = ClientSingleton.getClassSingleton().getClientConnector().getLine("line1");
        waitFor("connected line", () -> line.getState() == 3);
        main.connectCall(line);
        line.setMyVideoEnabledFlag(true);
        main.showVideoCallWindow(line);
        System.out.println("SCREEN attached=" + ClientSingleton.getClassSingleton().getCallLayout().getActiveLineView().isAttachedToWindow());
        waitFor("video screen", () -> screen(R.id.flVideoLayout) != null && screen(R.id.rtCameraView) != null);
        assertEquals(View.VISIBLE, screen(R.id.rlCameraPreviewLayout).getVisibility());

        // local preview and picture
        previewSurface();
        cameraFramesSeen(200, "EV PICTURE 640x480 200");

        // remote picture
        bob.send("picture 90");
        ViewGroup flVideo = screen(R.id.flVideoLayout);
        VideoPlayerView remote = (VideoPlayerView) flVideo.getChildAt(0);
        waitFor("remote picture", () -> remote.getFrame() != null);
        Bitmap picture = remote.getFrame();
        assertEquals(160, picture.getWidth());
        int pixel = picture.getPixel(80, 60);
        // Y 90 is grey (90 - 16) * 1.164 = 86
        assertEquals(86, pixel & 0xff, 2);
        assertEquals(86, (pixel >> 8) & 0xff, 2);

        // switch camera
        assertEquals(1, AVCaptureSystem.getCaptureStream().getCurrentCamera());
        screen(R.id.ivVideoCallRotate).performClick();
        assertEquals(0, AVCaptureSystem.getCaptureStream().getCurrentCamera());
        cameraFramesSeen(150, "EV PICTURE 640x480 150");

        // video off and on
        screen(R.id.ibVideoCallVideo).performClick();
        waitFor("video off", () -> screen(R.id.rtCameraView) == null);
        assertFalse(ClientSingleton.getClassSingleton().getClientConnector().isCapturing());
        for (int i = 0; i < 3; i++) {
            cameraFrame(50);
        }
        waitFor("video button", () -> screen(R.id.iv11) != null && screen(R.id.iv11).getVisibility() == View.VISIBLE);
        screen(R.id.iv11).performClick();
        previewSurface();
        // bob prints each new luma: 50 never came
        assertTrue(cameraFramesSeen(60, "EV PICTURE 640x480 (50|60)").endsWith(" 60"));
    }
}
