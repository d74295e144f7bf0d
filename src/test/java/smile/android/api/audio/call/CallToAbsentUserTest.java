/*
 * Calls carol through AudioCaller and watches alice's line1 with a listener. It checks that the
 * line reports the SubscriberAbsent description exactly once. It also checks that the same string
 * resource is shown as the latest toast. Setup and teardown come from CallTestSupport's start()
 * and stop().
 */
package smile.android.api.audio.call;

import static org.junit.Assert.assertEquals;
import static smile.android.api.audio.call.CallTestSupport.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import smile.AppTestSupport;
import smile.android.api.audio.AudioCaller;
import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;

@RunWith(RobolectricTestRunner.class)
public class CallToAbsentUserTest {
    @After
    public void tearDown() throws Exception {
        // stop() runs after every test, even a failing one, so the next test does not inherit this
        // session.
        stop();
    }

    /** carol is not signed in: the stand-in answers 480 and the call screen tells the subscriber absent */
    @Test
    public void absentUser() throws Exception {
        start();
        // Collects the description of each change into state 8. The assertion compares the whole
        // list's toString, so a second such change would fail it as "[SubscriberAbsent,
        // SubscriberAbsent]".
        final List<String> ends = new ArrayList<>();
        client().getLine("line1").addLineEventListener(new LineEventListener() {
            public void stateChanged(LineInfo line) {
                if (line.getState() == 8) ends.add(line.getDescription());
            }

            public void identityChanged(LineInfo line) {
            }

            public void setRecording(LineInfo line, boolean recording) {
            }
        });
        AudioCaller.makeAudioCall(main, contact("carol"), false);
        // Idles up to 30 times and stops early once a description was collected and the line is
        // back at state 0. Running out of rounds does not fail here; the assertions below catch
        // it.
        for (int i = 0; i < 30 && (ends.isEmpty() || client().getLine("line1").getState() != 0); i++) AppTestSupport.idle();
        assertEquals("[SubscriberAbsent]", ends.toString());
        assertEquals(main.getString(smile.ringotel.it.R.string.SubscriberAbsent), ShadowToast.getTextOfLatestToast());
    }
}
