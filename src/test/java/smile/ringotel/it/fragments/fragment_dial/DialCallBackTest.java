package smile.ringotel.it.fragments.fragment_dial;

import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.ringotel.it.fragments.fragment_calls.HistoryTestSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.TabsTestSupport;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a phone tall enough for the list above the pad
public class DialCallBackTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** A missed call from bob, found on the pad by his number, calls him back when tapped */
    @Test
    public void callsBack() throws Exception {
        start();
        missedCall();
        DialFragment dial = dialTab();
        type(dial, "102");
        until(() -> rows(dial.getRecyclerView()), () -> rows(dial.getRecyclerView()).contains("Bob Baker"));
        TabsTestSupport.press(row(dial.getRecyclerView(), "Bob Baker"));
        bob.await("EV STATE line1 2 alice", 10000);
    }
}
