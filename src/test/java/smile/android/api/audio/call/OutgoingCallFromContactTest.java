/*
 * Calls bob's contact through AudioCaller and waits until bob's peer logs line1 in state 2 from
 * alice. It then checks that the call screen shows Bob Baker before anyone answers.
 */
package smile.android.api.audio.call;

import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.audio.AudioCaller;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallFromContactTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** A call from bob's contact rings bob; the call screen shows bob while it rings */
    @Test
    public void callFromContact() throws Exception {
        start();
        AudioCaller.makeAudioCall(main, contact("bob"), false);
        bob.await("EV STATE line1 2 alice", 10000);
        // Bob's event says nothing about alice's views, so her looper is idled once before the
        // screen is read.
        AppTestSupport.idle();
        assertTrue(callScreen(), callScreen().contains("Bob Baker"));
    }
}
