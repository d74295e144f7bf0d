package smile.ringotel.it.fragments.fragment_calls;

import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.ringotel.it.fragments.fragment_calls.HistoryTestSupport.*;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_calls.activity.CallsActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class CallsActivityTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** The calls screen's numpad page lists the recorded call with bob */
    @Test
    public void listsCallsBesideNumpad() throws Exception {
        start();
        answeredCall();
        CallsActivity calls = Robolectric.buildActivity(CallsActivity.class, new Intent(main, CallsActivity.class)).setup().get();
        until(() -> "numpad page", () -> calls.findViewById(R.id.list) != null);
        RecyclerView list = calls.findViewById(R.id.list);
        until(() -> rows(list), () -> rows(list).contains("Bob Baker"));
    }
}
