package smile.android.api.video;

import static org.junit.Assert.assertEquals;
import static smile.android.api.video.VideoTestSupport.*;

import android.view.View;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

/**
 * Answering a video call from the launch (see VideoTestSupport).
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallAnswerTest {

    @AfterClass
    public static void quit() throws Exception {
        stop();
    }

    /**
     * bob calls alice with video; the media session service shows the call on the main screen
     * (hasCall): alice answers with the video button of the incoming call, bob's line connects,
     * the video call screen shows (showVideoCallWindow) and alice's camera frames reach bob.
     */
    @Test
    public void answerVideoCall() throws Exception {
        start();
        bob.send("video alice");
        LineInfo line = ClientSingleton.getClassSingleton().getClientConnector().getLine("line1");
        waitFor("ringing line", () -> line.getState() == 2 && line.isVideoEnabled());
        main.hasCall(line);
        waitFor("incoming call", () -> screen(R.id.btVideoAccept) != null && screen(R.id.btVideoAccept).getVisibility() == View.VISIBLE);
        TabsTestSupport.press(screen(R.id.btVideoAccept));
        bob.await("EV STATE line1 3 .*", 10000);
        waitFor("connected line", () -> line.getState() == 3);
        main.showVideoCallWindow(line);
        waitFor("video screen", () -> screen(R.id.rtCameraView) != null);
        assertEquals(View.VISIBLE, screen(R.id.rlCameraPreviewLayout).getVisibility());
        previewSurface();
        cameraFramesSeen(180, "EV PICTURE 640x480 180");
    }
}
