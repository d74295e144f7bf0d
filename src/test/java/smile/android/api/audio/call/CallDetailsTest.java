/*
 * Connects alice's call to bob, presses the call details button and checks the latest dialog. It
 * must be a showing CallDetailsActivity whose visible texts include line1's text and Bob's name.
 * tearDown drops leftover calls and stops bob.
 */
package smile.android.api.audio.call;

import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;

import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.android.api.audio.call.callactivity.CallDetailsActivity;

@RunWith(RobolectricTestRunner.class)
public class CallDetailsTest {
    @After
    public void tearDown() throws Exception {
        // Runs after every test, even a failed one, so no call or bob process is left behind.
        stop();
    }

    /** The call details button of the connected call screen opens the details of bob's line */
    @Test
    public void detailsOfTheLine() throws Exception {
        start();
        connected();
        View details = main.findViewById(smile.ringotel.it.R.id.ivCallActivity);
        TabsTestSupport.press(details);
        AppTestSupport.idle();
        // The details are shown as a Dialog, so the latest dialog is taken rather than a started
        // activity.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof CallDetailsActivity && dialog.isShowing());
        // The visible texts are joined with "|", so a failed assertion prints all that the dialog
        // showed.
        String title = texts(dialog.getWindow().getDecorView());
        assertTrue(title, title.contains(client().getLine("line1").toString()));
        assertTrue(title, title.contains("Bob"));
    }
}
