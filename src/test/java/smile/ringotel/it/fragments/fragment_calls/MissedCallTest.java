/*
 * Checks that a call bob places to alice and drops while her incoming screen shows appears in the
 * call-history tab as a missed call from him.
 */
package smile.ringotel.it.fragments.fragment_calls;

import static smile.android.api.audio.call.CallTestSupport.*;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** bob calls alice and hangs up unanswered: the call-history tab shows it as missed */
    @Test
    public void missedCallShown() throws Exception {
        start();
        HistoryTestSupport.missedCall();
        RecyclerView list = HistoryTestSupport.callsTab();
        // Each row text ends in "|", so "||" marks an empty text between the name and "Missed
        // call".
        HistoryTestSupport.until(() -> HistoryTestSupport.rows(list), () -> HistoryTestSupport.rows(list).contains("Bob Baker||Missed call"));
    }
}
