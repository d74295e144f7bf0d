package smile.ringotel.it.fragments.fragment_dial;

import static org.junit.Assert.assertEquals;
import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.ringotel.it.fragments.fragment_calls.HistoryTestSupport.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp") // a phone tall enough for the list above the pad
public class DialSuggestionTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** Digits typed on the pad list the called contact whose number matches, and no other */
    @Test
    public void suggestsMatchingContact() throws Exception {
        start();
        answeredCall();
        DialFragment dial = dialTab();
        type(dial, "10");
        until(() -> rows(dial.getRecyclerView()), () -> rows(dial.getRecyclerView()).contains("Bob Baker"));
        type(dial, "3");
        until(() -> rows(dial.getRecyclerView()), () -> rows(dial.getRecyclerView()).isEmpty());
        assertEquals("103", dial.getKeyboard().getEditText().getText().toString());
    }
}
