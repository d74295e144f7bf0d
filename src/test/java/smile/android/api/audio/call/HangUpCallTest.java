/*
 * Presses the large reject button on a connected call and checks that bob's side and alice's line1
 * both reach state 0. It then checks that the tab bar is shown again and that callScreen() returns
 * an empty string.
 */
package smile.android.api.audio.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import smile.AppTestSupport;
import smile.TabsTestSupport;

@RunWith(RobolectricTestRunner.class)
public class HangUpCallTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** Hang up on the call screen ends bob's call; the call-ended screen follows */
    @Test
    public void hangUp() throws Exception {
        start();
        connected();
        TabsTestSupport.press(main.findViewById(smile.ringotel.it.R.id.btRejectBig));
        // Idling first lets the work posted by the press run before the test waits on bob.
        AppTestSupport.idle();
        bob.await("EV STATE line1 0 .*", 10000);
        // A second idle lets alice's client handle the end of the call before its line state and
        // views are read.
        AppTestSupport.idle();
        assertEquals(0, client().getLine("line1").getState());
        // the call screen gives way to the tabs
        assertTrue(main.findViewById(smile.ringotel.it.R.id.bottomLLLayout).isShown());
        assertEquals("", callScreen());
    }
}
