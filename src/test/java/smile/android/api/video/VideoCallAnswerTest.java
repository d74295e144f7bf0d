package smile.android.api.video;

import static smile.android.api.video.VideoTestSupport.*;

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
     * bob calls alice with video; the app shows the incoming call: alice answers with its video
     * button, bob's line connects, the app shows the video call screen and alice's camera frames
     * reach bob.
     */
    @Test
    public void answerVideoCall() throws Exception {
        start();
        bob.send("video alice");
        LineInfo line = ClientSingleton.getClassSingleton().getClientConnector().getLine("line1");
        waitFor("ringing line", () -> line.getState() == 2 && line.isVideoEnabled());
        waitFor("incoming call", () -> TabsTestSupport.seen(screen(R.id.btVideoAccept)));
        TabsTestSupport.press(screen(R.id.btVideoAccept));
        bob.await("EV STATE line1 3 .*", 10000);
        waitFor("connected line", () -> line.getState() == 3);
        waitFor("video screen", VideoTestSupport::videoScreen);
        previewSurface();
        cameraFramesSeen(180, "EV PICTURE 640x480 180");
    }
}
