/*
 * Drives the calls screen, built directly from an intent on the main screen, in two ways: it must
 * list a call record alice already holds, and its keypad must dial a typed number that reaches
 * bob's SecondClient. Each test signs in through start() and is followed by stop(), so no state
 * carries over from one test to the next.
 */
package smile.ringotel.it.fragments.fragment_calls;

import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.ringotel.it.fragments.fragment_calls.HistoryTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.AppTestSupport;
import smile.TabsTestSupport;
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
        // Robolectric does not launch this screen by itself, so the test builds it and brings it
        // up to resumed with setup().
        CallsActivity calls = Robolectric.buildActivity(CallsActivity.class, new Intent(main, CallsActivity.class)).setup().get();
        until(() -> "numpad page", () -> calls.findViewById(R.id.list) != null);
        RecyclerView list = calls.findViewById(R.id.list);
        until(() -> rows(list), () -> rows(list).contains("Bob Baker"));
    }

    /** carol types bob's extension on the calls screen's pad and taps call: it goes out over her trunk and bob rings */
    @Test
    public void dialsTypedNumberOverTrunk() throws Exception {
        start("carol");
        // the user allowed the app the microphone and calls before
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        CallsActivity calls = Robolectric.buildActivity(CallsActivity.class, new Intent(main, CallsActivity.class)).setup().get();
        // A press needs the keypad button both present and seen, so the wait covers both
        // conditions.
        until(() -> "numpad page", () -> calls.findViewById(R.id.fabKeyPad) != null && TabsTestSupport.seen(calls.findViewById(R.id.fabKeyPad)));
        TabsTestSupport.press(calls.findViewById(R.id.fabKeyPad));
        AppTestSupport.idle();
        // Typed on the window's whole view tree. The type helper looks up each key as "tv" plus
        // the digit, but '0' as tv110, so "102" presses tv1, tv110 and tv2.
        type(calls.getWindow().getDecorView(), "102");
        TabsTestSupport.press(calls.findViewById(R.id.ibCall));
        AppTestSupport.idle();
        // Passes once bob's SecondClient prints his first line in state 2, the same ringing event
        // the phone tests await.
        bob.await("EV STATE line1 2 .*", 15000);
    }
}
