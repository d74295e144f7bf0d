package smile.android.api.audio.call;

import static org.junit.Assert.assertEquals;
import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.android.api.audio.call.ConferenceTestSupport.*;

import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.cti.client.LineInfo;

@RunWith(RobolectricTestRunner.class)
public class AddToConferenceTest {
    @After
    public void tearDown() throws Exception {
        stop();
        stopDave();
    }

    /** Add to conference on the call screen: dave, picked and called, joins alice's call with bob */
    @Test
    public void addDave() throws Exception {
        start();
        connected();
        LineInfo line = conference();
        assertEquals("[bob, dave]", parties(line));
        // the call screen shows the conference, with the button that removes a party
        View remove = main.findViewById(smile.ringotel.it.R.id.ivRemoveParticipant);
        until("the conference screen", () -> callScreen().contains(line.toString()) && TabsTestSupport.seen(remove));
        bob.send("state?");
        bob.await("EV LINE line1 3 .*", 5000);
        dave.send("state?");
        dave.await("EV LINE line1 3 .*", 5000);
    }
}
