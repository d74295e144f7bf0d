/*
 * Launches the main screen for alice on the contacts tab and drives the filter panel, reading the
 * list's visible texts after each press. Per the expected lists, "Dave Dunn" is a server user and
 * "Pat Plumber" an own contact: users hides the second, contacts hides the first, and all shows
 * both. The tall screen qualifier gives the list room to lay out both rows.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;

import android.view.View;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.ringotel.it.R;

/** The filters of the main screen switch the contacts tab's list. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class ContactFiltersTest {

    /**
     * Returns an empty list while the tab or its RecyclerView is missing, so polling before the
     * fragment exists neither throws nor passes a contains check.
     */
    private static List<String> shown(MainActivity main) {
        return main.getContactsTab().isPresent() && main.getContactsTab().get().getRecyclerView() != null
            ? TabsTestSupport.texts(main.getContactsTab().get().getRecyclerView()) : List.of();
    }

    /** The toolbar's filter button opens the filters: users only, then own contacts only, then all. */
    @Test
    public void filtersSwitchTheList() throws Exception {
        MainActivity main = TabsTestSupport.launch("alice");
        TabsTestSupport.tab(main, R.id.tab_contacts_indicator, MainActivity.CONTACTS_TAB);
        TabsTestSupport.waitUntil("contacts shown", () -> shown(main).containsAll(List.of("Dave Dunn", "Pat Plumber")));
        TabsTestSupport.press(main.getToolbar().findViewById(R.id.action_filter));
        // The panel's visibility is read only after the looper has run the press.
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.llFilter).getVisibility());
        TabsTestSupport.press(main.findViewById(R.id.tvFilterUsers));
        // The first argument is a message supplier, so a timeout reports the list as it was when
        // the wait gave up.
        TabsTestSupport.waitUntil(() -> "users only " + shown(main), () -> !shown(main).contains("Pat Plumber") && shown(main).contains("Dave Dunn"));
        TabsTestSupport.press(main.findViewById(R.id.tvFilterContacts));
        TabsTestSupport.waitUntil(() -> "contacts only " + shown(main), () -> shown(main).contains("Pat Plumber") && !shown(main).contains("Dave Dunn"));
        TabsTestSupport.press(main.findViewById(R.id.tvFilterAll));
        TabsTestSupport.waitUntil(() -> "all " + shown(main), () -> shown(main).containsAll(List.of("Pat Plumber", "Dave Dunn")));
    }
}
