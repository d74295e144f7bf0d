/*
 * Adds bob as a speed dial from the speed-dial page and checks that tapping the new entry rings
 * bob's peer. start, stop, main, bob, dialTab, until, rows and row come from static imports, and
 * stop runs after each test. The flow goes: dial tab, pager moved to the speed-dial page, picker
 * activity, picker result handed back, entry listed, tap on its name, then a wait on bob's events.
 */
package smile.ringotel.it.fragments.fragment_speed_dial;

import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.ringotel.it.fragments.fragment_calls.HistoryTestSupport.*;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import smile.MainActivity;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact.AddSpeedDialContactActivity;

/**
 * Runs on an 800dp-tall screen configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class SpeedDialTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** The text view under v that shows the text */
    private static View named(View v, String text) {
        // contentEquals compares characters with whatever CharSequence the view holds, so styled
        // text matches too.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // The search is depth-first in child order and returns the first match; a view
                // that matches is returned before its children are searched.
                View found = named(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static SpeedDialFragment speedDial() {
        // Only a resumed fragment with a built list counts, so the wait before adding a speed dial
        // ends only once the page is ready.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof SpeedDialFragment && f.isResumed() && ((SpeedDialFragment) f).getRecyclerView() != null) return (SpeedDialFragment) f;
        return null;
    }

    /** bob picked on the add-speed-dial screen becomes a speed dial; tapping it rings bob */
    @Test
    public void addsContactAndCallsIt() throws Exception {
        start();
        // the user allowed the microphone and phone numbers before
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_NUMBERS);
        // The speed-dial page has no tab of its own: the user swipes on from the dial pad.
        dialTab();
        // The ViewPager2 is the first child of the ll_view_pager container.
        ViewPager2 pager = (ViewPager2) ((ViewGroup) main.findViewById(R.id.ll_view_pager)).getChildAt(0);
        pager.setCurrentItem(MainActivity.SPEED_DIAL_TAB);
        until(() -> "speed dial page", () -> main.getCurrentTab() == MainActivity.SPEED_DIAL_TAB && speedDial() != null);
        TabsTestSupport.press(main.findViewById(R.id.tvAction));
        // The request's intent is kept because the result handed back later must be paired with
        // it.
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        AddSpeedDialContactActivity add = Robolectric.buildActivity(AddSpeedDialContactActivity.class, open.intent).setup().get();
        RecyclerView contacts = add.findViewById(R.id.recyclerview);
        until(() -> rows(contacts), () -> rows(contacts).contains("Bob Baker"));
        TabsTestSupport.press(row(contacts, "Bob Baker"));
        // The picker finishing shows the pick is done and its result is set.
        until(() -> "picked", add::isFinishing);
        // The picker was built apart from main, so its result code and intent are passed to main's
        // shadow by hand.
        shadowOf(main).receiveResult(open.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // The contact list itself must mark bob as a speed dial, not only the page.
        until(() -> "speed dial of bob", () -> ClientSingleton.getClassSingleton().getContactInfosStream()
                .anyMatch(c -> c.isSpeedDial() && c.toString().contains("Bob")));
        // The fragment is looked up again here, after bob's entry was added.
        RecyclerView dials = speedDial().getRecyclerView();
        until(() -> rows(dials), () -> rows(dials).contains("Bob Baker"));
        // The tap lands on the text view showing the name inside bob's row, not on the row
        // container.
        TabsTestSupport.press(named(row(dials, "Bob Baker"), "Bob Baker"));
        // Waits up to 10000 ms for bob's peer to report a line matching this text.
        bob.await("EV STATE line1 2 alice", 10000);
    }
}
