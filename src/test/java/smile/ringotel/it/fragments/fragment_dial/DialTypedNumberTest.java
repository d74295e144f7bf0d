package smile.ringotel.it.fragments.fragment_dial;

import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.ringotel.it.fragments.fragment_calls.HistoryTestSupport.*;

import android.Manifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.TabsTestSupport;
import smile.AppTestSupport;
import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a phone tall enough for the list above the pad
public class DialTypedNumberTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** carol types bob's extension on the pad and taps call: it goes out over her trunk and bob rings */
    @Test
    public void dialsTypedNumber() throws Exception {
        start("carol");
        // the user allowed the app the microphone and calls before
        org.robolectric.Shadows.shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        DialFragment dial = dialTab();
        type(dial, "102");
        TabsTestSupport.press(dial.getKeyboard().findViewById(R.id.ibCall));
        AppTestSupport.idle();
        bob.await("EV STATE line1 2 .*", 15000);
    }
}
