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
import android.util.DisplayMetrics;
import android.util.Size;
import android.os.SystemClock;
import android.view.MotionEvent;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowTelecomManager;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.MainActivity;
import smile.android.api.R;
import smile.android.api.callmedia.mediasession.MediaSessionService;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.video.camera.util.RoundTextureView;
import smile.ringotel.it.fragments.fragment_calls.HistoryTestSupport;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.cti.client.LineInfo;
import smile.cti.phone.PhoneTestSupport;

import static smile.android.api.video.VideoTestSupport.*;

/**
 * Placing a video call from the launch and using its screen (see VideoTestSupport).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoCallTest {

    @AfterClass
    public static void quit() throws Exception {
        stop();
    }

    /**
     * carol calls bob with video from his profile and bob answers with video: the app shows the video
     * call screen by itself, filling the screen, the camera opens into the preview and its frames reach bob, bob's picture shows on
     * carol's screen; the rotate button switches to the back camera; the video button turns the
     * video off (audio layout, no frames sent) and the call screen's video button on again. The
     * contacts tab's round button shows its art's own colours, and the call screen covers it.
     */
    @Test
    public void videoCall() throws Exception {
        start("carol");
        // carol opens Bob Baker's profile from the contacts tab and presses its video-call button.
        TabsTestSupport.tab(main, R.id.tab_contacts_indicator, MainActivity.CONTACTS_TAB);
        TabsTestSupport.waitUntil("contacts", () -> main.getContactsTab().isPresent() && main.getContactsTab().get().getRecyclerView() != null
                && TabsTestSupport.texts(main.getContactsTab().get().getRecyclerView()).contains("Bob Baker"));
        // The round button's art ("Add", white on grey) keeps its own colours.
        View fab = main.findViewById(R.id.fabMain);
        TabsTestSupport.layout();
        assertTrue(TabsTestSupport.seen(fab));
        Bitmap drawn = TabsTestSupport.drawn(main);
        int[] at = new int[2];
        fab.getLocationOnScreen(at);
        boolean grey = false, white = false;
        for (int x = at[0]; x < at[0] + fab.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + fab.getHeight(); y++) {
                grey |= drawn.getPixel(x, y) == 0xff757575;
                white |= drawn.getPixel(x, y) == 0xffffffff;
            }
        }
        assertTrue("art's colours", grey && white);
        TabsTestSupport.press(HistoryTestSupport.row(main.getContactsTab().get().getRecyclerView(), "Bob Baker"));
        Intent open = TabsTestSupport.started(main, ContactProfileViewerActivity.class);
        ContactProfileViewerActivity profile = Robolectric.buildActivity(ContactProfileViewerActivity.class, open).setup().get();
        AppTestSupport.idle();
        TabsTestSupport.press(profile.findViewById(R.id.llVideoCall));
        shadowOf(main).receiveResult(open, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        bob.await("EV STATE line1 2 carol", 10000);
        // The outgoing call screen shows while bob's phone rings.
        waitFor("outgoing call screen", () -> TabsTestSupport.texts(main.findViewById(R.id.llCallLayout)).contains("Bob Baker"));
        covered(fab);
        bob.send("answer video");
        bob.await("EV STATE line1 3 .*", 10000);
        LineInfo line = ClientSingleton.getClassSingleton().getClientConnector().getLine("line1");
        waitFor("connected line", () -> line.getState() == 3);
        waitFor("video screen", VideoTestSupport::videoScreen);

        // The remote picture covers most of the screen, and the own preview stands wholly within it.
        DisplayMetrics display = main.getResources().getDisplayMetrics();
        View picture = ((ViewGroup) screen(R.id.flVideoLayout)).getChildAt(0);
        assertTrue(picture.getHeight() + " of " + display.heightPixels,
                TabsTestSupport.seen(picture) && picture.getHeight() >= display.heightPixels * 3 / 4);
        View preview = screen(R.id.rlCameraPreviewLayout);
        preview.getLocationOnScreen(at);
        assertTrue(at[0] + "," + at[1] + " " + preview.getWidth() + "x" + preview.getHeight(), at[0] >= 0 && at[1] >= 0
                && at[0] + preview.getWidth() <= display.widthPixels && at[1] + preview.getHeight() <= display.heightPixels);

        covered(fab);

        // local preview and picture
        previewSurface();
        cameraFramesSeen(200, "EV PICTURE 640x480 200");

        // remote picture
        bob.send("picture 90");
        ViewGroup flVideo = screen(R.id.flVideoLayout);
        VideoPlayerView remote = (VideoPlayerView) flVideo.getChildAt(0);
        waitFor("remote picture", () -> remote.getFrame() != null);
        Bitmap frame = remote.getFrame();
        assertEquals(160, frame.getWidth());
        int pixel = frame.getPixel(80, 60);
        // Y 90 is grey (90 - 16) * 1.164 = 86
        assertEquals(86, pixel & 0xff, 2);
        assertEquals(86, (pixel >> 8) & 0xff, 2);

        // switch camera
        assertEquals(1, AVCaptureSystem.getCaptureStream().getCurrentCamera());
        TabsTestSupport.press(screen(R.id.ivVideoCallRotate));
        assertEquals(0, AVCaptureSystem.getCaptureStream().getCurrentCamera());
        cameraFramesSeen(150, "EV PICTURE 640x480 150");

        // video off and on
        TabsTestSupport.press(screen(R.id.ibVideoCallVideo));
        waitFor("video off", () -> screen(R.id.rtCameraView) == null);
        assertFalse(ClientSingleton.getClassSingleton().getClientConnector().isCapturing());
        for (int i = 0; i < 3; i++) {
            cameraFrame(50);
        }
        waitFor("video button", () -> TabsTestSupport.seen(screen(R.id.iv11)));
        TabsTestSupport.press(screen(R.id.iv11));
        previewSurface();
        // bob prints each new luma: 50 never came
        assertTrue(cameraFramesSeen(60, "EV PICTURE 640x480 (50|60)").endsWith(" 60"));
    }

    /** The call screen covers the round button: it changes nothing drawn and a tap at its place does not reach it. */
    private static void covered(View fab) throws InterruptedException {
        fab.setVisibility(View.INVISIBLE);
        Bitmap without = TabsTestSupport.drawn(main);
        fab.setVisibility(View.VISIBLE);
        assertTrue("the round button is seen", without.sameAs(TabsTestSupport.drawn(main)));
        boolean[] touched = {false};
        fab.setOnTouchListener((v, event) -> touched[0] = true);
        int[] at = new int[2];
        fab.getLocationOnScreen(at);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    action, at[0] + fab.getWidth() / 2f, at[1] + fab.getHeight() / 2f, 0));
        }
        fab.setOnTouchListener(null);
        assertFalse("the round button took the tap", touched[0]);
    }
}
