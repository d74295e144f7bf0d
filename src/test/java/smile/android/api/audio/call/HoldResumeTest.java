package smile.android.api.audio.call;

import static org.junit.Assert.assertTrue;
import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.android.api.audio.call.SecondLineSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.ringotel.it.R;

@RunWith(RobolectricTestRunner.class)
public class HoldResumeTest {
    @After
    public void tearDown() throws Exception {
        stopAll();
    }

    /**
     * With bob held for carol's call, the held line's button on the call screen resumes bob (carol
     * goes on hold) and the held carol's swap button holds bob again; each peer sees it
     */
    @Test
    public void holdAndResume() throws Exception {
        secondCall();
        pickUp();
        TabsTestSupport.press(main.findViewById(R.id.ivPause));
        await("line1", 3);
        bob.await("EV STATE line1 9 .*", 10000);
        secondCaller.await("EV STATE line1 4 .*", 10000);
        await("line2", 4);
        assertTrue(TabsTestSupport.seen(main.findViewById(R.id.llSecondLineOnHold)));
        TabsTestSupport.press(main.findViewById(R.id.ivLineSwap));
        await("line1", 4);
        bob.await("EV STATE line1 4 .*", 10000);
        secondCaller.await("EV STATE line1 9 .*", 10000);
    }
}
