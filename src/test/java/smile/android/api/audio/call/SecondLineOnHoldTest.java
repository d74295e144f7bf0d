package smile.android.api.audio.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.android.api.audio.call.SecondLineSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
public class SecondLineOnHoldTest {
    @After
    public void tearDown() throws Exception {
        stopAll();
    }

    /** carol calls during the call with bob: picked up on the call screen, bob goes on hold and shows as the held line */
    @Test
    public void secondCallHoldsFirst() throws Exception {
        secondCall();
        String panel = texts(main.findViewById(R.id.llSmallSecondLine));
        assertTrue(panel, panel.contains("Carol Chen") && panel.contains(main.getString(R.string.call_incoming)));
        pickUp();
        assertEquals(4, client().getLine("line1").getState());
        // bob's line: held, with its resume button; carol's: connected
        assertTrue(main.findViewById(R.id.llFirstLineHold).isShown());
        assertTrue(main.findViewById(R.id.llPause).isShown());
        panel = texts(main.findViewById(R.id.llSmallSecondLine));
        assertTrue(panel, panel.contains("Carol Chen") && panel.contains(main.getString(R.string.call_connected)));
    }
}
