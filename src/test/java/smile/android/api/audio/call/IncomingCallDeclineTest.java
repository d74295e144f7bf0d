/*
 * Has bob dial 101 and, while it rings, sends the notification's Decline action. It passes once
 * bob's peer reports state 0 and alice's line1 reads 0 as well.
 */
package smile.android.api.audio.call;

import static org.junit.Assert.assertEquals;
import static smile.android.api.audio.call.CallTestSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallDeclineTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** bob calls alice; Decline on the call notification ends bob's call */
    @Test
    public void declineFromNotification() throws Exception {
        start();
        bob.send("call 101");
        ringing();
        notificationAction("Decline").send();
        AppTestSupport.idle();
        bob.await("EV STATE line1 0 .*", 10000);
        // Idles again after bob's event so alice's client has handled the end of the call before
        // its line is read.
        AppTestSupport.idle();
        assertEquals(0, client().getLine("line1").getState());
    }
}
