/*
 * Checks that a call alice made to bob, answered by him and dropped by her, appears as an outgoing
 * row in the call-history tab of the main screen.
 */
package smile.ringotel.it.fragments.fragment_calls;

import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class CallHistoryListTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** The call alice made to bob, recorded by the server, is a row of the call-history tab */
    @Test
    public void listsRecordedCall() throws Exception {
        start();
        HistoryTestSupport.answeredCall();
        RecyclerView list = HistoryTestSupport.callsTab();
        // The wait for any row naming bob comes first, so that the assertion below checks only the
        // wording and fails with the rows as its message. Each text in a row ends in "|", so "||"
        // means an empty text lies between the name and "Outgoing call".
        HistoryTestSupport.until(() -> HistoryTestSupport.rows(list), () -> HistoryTestSupport.rows(list).contains("Bob Baker"));
        assertTrue(HistoryTestSupport.rows(list), HistoryTestSupport.rows(list).contains("Bob Baker||Outgoing call"));
    }
}
