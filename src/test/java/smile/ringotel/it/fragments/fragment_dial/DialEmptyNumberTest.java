/*
 * Checks that pressing call on an empty dial pad does nothing. After the press, every line still
 * has state 0, the call layout stays hidden and no new dialog has appeared. Bob's client also
 * reports itself idle. stop() runs after each test to tear down what start() set up.
 */
package smile.ringotel.it.fragments.fragment_dial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.ringotel.it.fragments.fragment_calls.HistoryTestSupport.*;

import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import smile.TabsTestSupport;
import smile.AppTestSupport;
import smile.ringotel.it.R;

/**
 * The taller screen qualifier gives room for the list above the pad, as in the other dial tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class DialEmptyNumberTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** The call button of an empty pad dials nothing: no line is taken, no call screen, no prompt */
    @Test
    public void emptyNumberDialsNothing() throws Exception {
        start();
        DialFragment dial = dialTab();
        assertEquals("", dial.getKeyboard().getEditText().getText().toString());
        // The latest dialog is taken before the press, so an unchanged value afterwards shows that
        // the press opened no dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        TabsTestSupport.press(dial.getKeyboard().findViewById(R.id.ibCall));
        // Idles several times so that work queued by the press has run before the checks below.
        for (int i = 0; i < 5; i++) AppTestSupport.idle();
        assertTrue(client().getLines().stream().allMatch(l -> l.getState() == 0));
        assertEquals(View.GONE, main.findViewById(R.id.llCallLayout).getVisibility());
        assertEquals(before, ShadowDialog.getLatestDialog());
        // Bob is asked directly whether he is idle. An idle reply within five seconds shows that
        // no call reached him.
        bob.send("idle?");
        bob.await("EV IDLE true", 5000);
    }
}
