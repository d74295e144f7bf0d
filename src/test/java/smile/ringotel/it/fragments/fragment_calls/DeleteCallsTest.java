/*
 * Walks a call record through deletion. A long press on its history row opens a menu whose delete
 * entry starts the delete screen. The test builds that screen from the started intent, turns it to
 * landscape and confirms the deletion. Around the delete screen the main screen is paused and
 * resumed by reflection, as the host would do. The record must then be gone both from the client's
 * call list and from the tab's rows.
 */
package smile.ringotel.it.fragments.fragment_calls;

import static org.robolectric.Shadows.shadowOf;
import static smile.android.api.audio.call.CallTestSupport.*;
import static smile.ringotel.it.fragments.fragment_calls.HistoryTestSupport.*;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowDialog;

import smile.TabsTestSupport;
import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MenuItemValue;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_calls.deletecalls.DeleteCallsActivity;

@RunWith(RobolectricTestRunner.class)
public class DeleteCallsTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** The row's menu opens the delete screen with the call, kept when the phone turns; confirmed, it leaves alice's history */
    @Test
    public void deletesCallEntry() throws Exception {
        start();
        answeredCall();
        RecyclerView list = callsTab();
        until(() -> rows(list), () -> rows(list).contains("Bob Baker"));
        row(list, "Bob Baker").performLongClick();
        AppTestSupport.idle();
        // The menu is the latest dialog, and item() finds its delete entry by the title in a
        // MenuItemValue tag rather than by an id.
        TabsTestSupport.press(item(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.profile_delete)));
        // Robolectric records the started activity instead of showing it, and the intent taken
        // from that record feeds the screen built below.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        // the host pauses the main screen while the delete screen is in front, and resumes it after
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performPause");
        ActivityController<DeleteCallsActivity> screen = Robolectric.buildActivity(DeleteCallsActivity.class, open).setup();
        until(() -> rows(screen.get().findViewById(R.id.list)), () -> rows(screen.get().findViewById(R.id.list)).contains("Bob Baker"));
        // the user turns the phone: the host recreates the screen in the new orientation, which still lists the call
        RuntimeEnvironment.setQualifiers("+land");
        // configurationChange() recreates the activity under the landscape qualifier, so
        // screen.get() now returns the new instance, not the one whose list was read above.
        screen.configurationChange().visible();
        DeleteCallsActivity delete = screen.get();
        RecyclerView entries = delete.findViewById(R.id.list);
        until(() -> rows(entries), () -> TabsTestSupport.seen(entries) && rows(entries).contains("Bob Baker"));
        TabsTestSupport.press(delete.findViewById(R.id.tvDone));
        AppTestSupport.idle();
        TabsTestSupport.press(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        // An empty call list shows that the delete reached alice's history, and isFinishing shows
        // that the screen closed itself after the confirmation.
        until(() -> "calls held " + ClientSingleton.getClassSingleton().getCalls(), () -> ClientSingleton.getClassSingleton().getCalls().isEmpty() && delete.isFinishing());
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "delete screen closed"));
        // The same list object read before the delete is checked again, and the row must drop out
        // of it once the main screen is resumed.
        until(() -> rows(list), () -> TabsTestSupport.seen(list) && !rows(list).contains("Bob Baker"));
    }

    /** The menu entry with this title */
    private static View item(View v, String title) {
        // Searches the view tree depth-first and returns the first view, in pre-order, whose tag
        // is a MenuItemValue with this title; returns null when no view matches.
        if (v.getTag() instanceof MenuItemValue && title.equals(((MenuItemValue) v.getTag()).getTitle())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = item(((ViewGroup) v).getChildAt(i), title);
                if (found != null) return found;
            }
        return null;
    }
}
