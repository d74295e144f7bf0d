/*
 * Connects alice with bob, opens the call screen's keypad and presses 4, then 2. It checks that
 * bob's peer logs a TERM_DTMF event for each digit.
 */
package smile.android.api.audio.call;

import static smile.android.api.audio.call.CallTestSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;

@RunWith(RobolectricTestRunner.class)
public class DtmfKeypadTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** The keypad of the call screen sends the digits pressed to bob's side of the call */
    @Test
    public void digitsReachThePeer() throws Exception {
        start();
        connected();
        android.view.View keys = keypad();
        TabsTestSupport.press(keys.findViewById(smile.ringotel.it.R.id.iv4));
        TabsTestSupport.press(keys.findViewById(smile.ringotel.it.R.id.iv2));
        // Each await allows a timeout of 10000 for a log line matching its pattern, with the digit
        // at the end of the pattern.
        bob.await(".*processCall=TERM_DTMF digit=4", 10000);
        bob.await(".*processCall=TERM_DTMF digit=2", 10000);
    }
}
