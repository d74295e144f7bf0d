/*
 * Builds a three-party call of alice, bob and dave with ConferenceTestSupport and opens the remove
 * dialog from the call screen. It taps dave, then checks that the line's parties shrink to bob,
 * his row leaves the dialog's list and the dialog stays open.
 */
package smile.android.api.audio.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.android.api.audio.call.ConferenceTestSupport.*;

import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import smile.TabsTestSupport;
import smile.android.api.audio.call.removefromconference.RemoveFromConferenceActivity;
import smile.cti.client.LineInfo;

@RunWith(RobolectricTestRunner.class)
public class RemoveFromConferenceTest {
    @After
    public void tearDown() throws Exception {
        stop();
        // stopDave quits dave's peer and skips it while the static field is still null.
        stopDave();
    }

    /** Remove from conference on the call screen: dave, tapped in the list of parties, leaves */
    @Test
    public void removeDave() throws Exception {
        start();
        connected();
        LineInfo line = conference();
        View remove = main.findViewById(smile.ringotel.it.R.id.ivRemoveParticipant);
        // The button may not be visible at once, so until() runs the looper until it is seen and
        // fails after 20000 ms.
        until("the remove button", () -> TabsTestSupport.seen(remove));
        TabsTestSupport.press(remove);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog ShadowDialog recorded must be a RemoveFromConferenceActivity, which is
        // a Dialog subclass, and must be showing.
        assertTrue(dialog instanceof RemoveFromConferenceActivity && dialog.isShowing());
        View list = dialog.getWindow().getDecorView();
        until("the parties", () -> row(list, "Dave Dunn") != null && row(list, "Bob Baker") != null);
        TabsTestSupport.press(row(list, "Dave Dunn"));
        // parties() sorts the user ids, so comparing with "[bob]" does not depend on the order of
        // contacts.
        until("dave gone from the line", () -> parties(line).equals("[bob]"));
        until("dave gone from the list", () -> row(list, "Dave Dunn") == null);
        assertTrue(dialog.isShowing());
        // The line's toString is expected to be the remaining party's display name once only bob
        // is left.
        assertEquals("Bob Baker", line.toString());
    }
}
