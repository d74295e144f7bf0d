package smile.android.api.audio.call;

import static smile.android.api.audio.call.CallTestSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.TabsTestSupport;

/** A screen under 3 inches: the call screen's row and its small keypad */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w200dp-h260dp-mdpi")
public class DtmfKeypadSmallScreenTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** Keys is on the screen and the small keypad sends 7, 3 and # to bob */
    @Test
    public void digitsReachThePeer() throws Exception {
        start();
        connected();
        android.view.View keys = keypad();
        TabsTestSupport.press(keys.findViewById(smile.ringotel.it.R.id.iv7));
        TabsTestSupport.press(keys.findViewById(smile.ringotel.it.R.id.iv3));
        TabsTestSupport.press(keys.findViewById(smile.ringotel.it.R.id.iv02));
        bob.await(".*processCall=TERM_DTMF digit=7", 10000);
        bob.await(".*processCall=TERM_DTMF digit=3", 10000);
        bob.await(".*processCall=TERM_DTMF digit=#", 10000);
    }
}
