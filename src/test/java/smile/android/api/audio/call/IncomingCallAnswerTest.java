/*
 * Has bob dial 101, waits for ringing and then sends the call notification's Answer action. It
 * checks that the incoming screen named Bob Baker and showed accept and reject buttons. It also
 * checks that bob's peer and alice's line1 both end at state 3.
 */
package smile.android.api.audio.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.TabsTestSupport;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallAnswerTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** bob calls alice: the incoming screen shows him; Answer on the call notification connects */
    @Test
    public void answerFromNotification() throws Exception {
        start();
        bob.send("call 101");
        ringing();
        // notificationAction looks up the notification's action by its title; the PendingIntent is
        // only sent after the screen checks.
        android.app.PendingIntent answer = notificationAction("Answer");
        // callScreen() is also passed as the message, so a failure prints what the screen did
        // show.
        assertTrue(callScreen(), callScreen().contains("Bob Baker"));
        // The incoming screen shows its answer and decline buttons.
        assertTrue(TabsTestSupport.seen(main.findViewById(smile.ringotel.it.R.id.btAccept)));
        assertTrue(TabsTestSupport.seen(main.findViewById(smile.ringotel.it.R.id.btReject)));
        // Sending the PendingIntent takes the same path as tapping Answer in the notification, not
        // the screen's accept button.
        answer.send();
        AppTestSupport.idle();
        bob.await("EV STATE line1 3 .*", 10000);
        assertEquals(3, client().getLine("line1").getState());
    }
}
