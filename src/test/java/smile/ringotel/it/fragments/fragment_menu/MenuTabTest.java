/*
 * Drives the main screen's tab bar and menu tab while signed in as alice. The tests check that the
 * toolbar's title and items follow the current tab and that the menu tab shows the user and their
 * presence. A presence change made from the popup must reach a second client, the profile row must
 * open the editor, and the change-password screen must reject a wrong old password and a
 * mismatched confirmation. The second client is created only by the presence test and is quit once
 * after all tests.
 */
package smile.ringotel.it.fragments.fragment_menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.phone.PhoneTestSupport.Peer;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileEditorActivity;

/**
 * The tab bar and the menu tab of alice's main screen against the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTabTest {
    /**
     * Static so that the class-level teardown can quit it. It stays null unless the presence test
     * has run.
     */
    private static Peer bob;

    /**
     * Runs once after all tests; the null check covers runs in which no peer was created.
     */
    @AfterClass
    public static void stop() throws Exception {
        if (bob != null) {
            bob.quit();
        }
    }

    /**
     * Looks up a string resource by name through the client singleton, so expected titles are read
     * from the app's own resources instead of being written out here.
     */
    private static String string(MainActivity main, String name) {
        return main.getString(ClientSingleton.getClassSingleton().getStringResourceId(name));
    }

    private static String title(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tvUserName)).getText().toString();
    }

    private static void tab(MainActivity main, int indicator, int tab) throws Exception {
        TabsTestSupport.tab(main, indicator, tab);
    }

    /**
     * Launches the main screen, switches to the menu tab and waits until both the tab and its
     * state row exist. Every menu-tab test starts here.
     */
    private static MainActivity menuTab() throws Exception {
        MainActivity main = TabsTestSupport.launch("alice");
        tab(main, R.id.tab_menu_indicator, MainActivity.MENU_TAB);
        TabsTestSupport.waitUntil("menu shown", () -> main.getMenuTab().isPresent() && main.findViewById(R.id.llMenuState) != null);
        return main;
    }

    /** Each tab of the bar becomes current, and the toolbar's title, search and filter follow. */
    @Test
    public void tabBarSwitchesTabsAndToolbarFollows() throws Exception {
        MainActivity main = TabsTestSupport.launch("alice");
        Menu menu = main.getToolbar().getMenu();

        tab(main, R.id.tab_contacts_indicator, MainActivity.CONTACTS_TAB);
        assertEquals(string(main, "toolbar_title_contacts"), title(main));
        assertTrue(main.getToolbar().getMenu().findItem(R.id.action_search).isVisible());
        assertTrue(main.getToolbar().getMenu().findItem(R.id.action_filter).isVisible());
        // Runs the search action as a tap on it would. Idling lets the search line come up before
        // its visibility is checked.
        main.getToolbar().getMenu().performIdentifierAction(R.id.action_search, 0);
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_line).getVisibility());

        tab(main, R.id.tab_session_indicator, MainActivity.SESSIONS_TAB);
        // The search line opened on the contacts tab must be hidden again as soon as another tab
        // becomes current.
        assertEquals(View.GONE, main.findViewById(R.id.search_line).getVisibility());
        assertEquals(string(main, "toolbar_title_history"), title(main));
        assertTrue(main.getToolbar().getMenu().findItem(R.id.action_search).isVisible());
        assertFalse(main.getToolbar().getMenu().findItem(R.id.action_filter).isVisible());

        tab(main, R.id.tab_calls_indicator, MainActivity.CALLS_TAB);

        tab(main, R.id.tab_dial_indicator, MainActivity.DIAL_TAB);
        assertEquals(string(main, "tab_dial"), title(main));
        assertFalse(main.getToolbar().getMenu().findItem(R.id.action_search).isVisible());

        tab(main, R.id.tab_menu_indicator, MainActivity.MENU_TAB);
        assertEquals(string(main, "action_manu"), title(main));
        // The menu tab leaves the toolbar with no items at all.
        assertEquals(0, main.getToolbar().getMenu().size());
    }

    /** The menu tab shows the signed-in user's name and presence. */
    @Test
    public void menuShowsSignedInUser() throws Exception {
        MainActivity main = menuTab();
        View view = main.findViewById(R.id.llMainView);
        TabsTestSupport.waitUntil("user shown", () -> "Alice Archer".equals(((TextView) view.findViewById(R.id.tvContactName)).getText().toString()));
        assertEquals(MobileApplication.getResourceStateString(1), ((TextView) view.findViewById(R.id.tvMenuUserState)).getText().toString());
    }

    /** The presence row's popup sets busy, then online; bob's client sees each and the row follows. */
    @Test
    public void presenceSeenByOtherUser() throws Exception {
        // The peer signs in as bob on the same server's port, with a fresh temporary directory,
        // before alice launches. Its event stream can then record alice's presence changes.
        bob = new Peer(AppTestSupport.server().getPort(), "bob", "bob-pass", Files.createTempDirectory("peer").toFile());
        MainActivity main = menuTab();
        View view = main.findViewById(R.id.llMainView);
        // The row gets its click listener only once it is ready; a press made before that would
        // open nothing.
        TabsTestSupport.waitUntil("state row ready", () -> view.findViewById(R.id.llMenuState).hasOnClickListeners());

        // The popup offers presence states by label, so each state is chosen by the resource
        // string for its number.
        choose(main, view, MobileApplication.getResourceStateString(3));
        // Bob's client must receive a contact event for alice carrying the new state within ten
        // seconds. The menu row then has to show the same state.
        bob.await("EV CONTACT alice 3 .*", 10000);
        TabsTestSupport.waitUntil("busy shown", () -> MobileApplication.getResourceStateString(3).equals(((TextView) view.findViewById(R.id.tvMenuUserState)).getText().toString()));

        choose(main, view, MobileApplication.getResourceStateString(1));
        bob.await("EV CONTACT alice 1 .*", 10000);
        TabsTestSupport.waitUntil("online shown", () -> MobileApplication.getResourceStateString(1).equals(((TextView) view.findViewById(R.id.tvMenuUserState)).getText().toString()));
    }

    /** Opens the presence popup of the menu tab and picks the entry with the label. */
    private static void choose(MainActivity main, View view, String label) throws Exception {
        // The popup opens in a window of its own. The last view in the window manager's list is
        // taken as that newest window, and its list is found by searching its views.
        TabsTestSupport.press(view.findViewById(R.id.llMenuState));
        AppTestSupport.idle();
        ShadowWindowManagerImpl windows = Shadow.extract(main.getWindowManager());
        List<View> shown = windows.getViews();
        ListView list = find(shown.get(shown.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // A ListView's children are only the rows laid out on screen, so the child index
                // is the adapter position minus the first visible position. For example, position
                // 4 with position 2 first on screen is child 2.
                View item = list.getChildAt(i - list.getFirstVisiblePosition());
                assertTrue(label + " not on the screen", TabsTestSupport.seen(item));
                // The click is sent with the position as both the position and the item id.
                list.performItemClick(item, i, i);
                AppTestSupport.idle();
                return;
            }
        }
        // Reached when no adapter entry's text equals the label.
        throw new AssertionError(label + " not offered");
    }

    /**
     * Searches depth first and returns the first ListView in child order, or null if the tree has
     * none.
     */
    private static ListView find(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = find(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The profile row opens alice's own profile in the editor, showing her details. */
    @Test
    public void opensOwnProfile() throws Exception {
        MainActivity main = menuTab();
        TabsTestSupport.press(main.findViewById(R.id.llMenuProfile));
        // The press only records the start request. The intent is taken from it and must mark the
        // profile as the user's own before the editor is built from it.
        Intent open = TabsTestSupport.started(main, ContactProfileEditorActivity.class);
        assertTrue(open.getBooleanExtra("isMyProfile", false));
        ContactProfileEditorActivity editor = Robolectric.buildActivity(ContactProfileEditorActivity.class, open).setup().get();
        AppTestSupport.idle();
        List<String> texts = TabsTestSupport.texts(editor.getWindow().getDecorView());
        // The loaded editor must show the signed-in account's e-mail address, which proves it
        // shows the user's own details.
        assertTrue(texts.toString(), texts.contains("alice@stand-in.test"));
    }

    /** A wrong old password is refused by the server and the screen says so. */
    @Test
    public void wrongOldPasswordRefused() throws Exception {
        MainActivity main = TabsTestSupport.launch("alice");
        // The screen is built directly with an intent from the main screen, not reached through
        // the menu.
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, new Intent(main, ChangePasswordActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.etOldPassword)).setText("not-alice-pass");
        ((EditText) screen.findViewById(R.id.etNewPassword)).setText("alice-new");
        ((EditText) screen.findViewById(R.id.etConfPassword)).setText("alice-new");
        TabsTestSupport.press(screen.findViewById(R.id.ivProfileDone));
        AppTestSupport.idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        List<String> texts = TabsTestSupport.texts(alert.getWindow().getDecorView());
        // The refusal comes back from the server, and the screen must show it in a dialog with the
        // change_no_password text.
        assertTrue(texts.toString(), texts.contains(screen.getString(ClientSingleton.getClassSingleton().getStringResourceId("change_no_password"))));
    }

    /** A confirmation that differs from the new password changes nothing: no request, no dialog. */
    @Test
    public void mismatchedConfirmationRefused() throws Exception {
        MainActivity main = TabsTestSupport.launch("alice");
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, new Intent(main, ChangePasswordActivity.class)).setup().get();
        ((EditText) screen.findViewById(R.id.etOldPassword)).setText("alice-pass");
        ((EditText) screen.findViewById(R.id.etNewPassword)).setText("alice-new");
        ((EditText) screen.findViewById(R.id.etConfPassword)).setText("alice-nwe");
        // The dialog count before the press is kept. An equal count afterwards, with the screen
        // still open, shows that the mismatch stopped the change before anything was sent.
        int dialogs = ShadowDialog.getShownDialogs().size();
        TabsTestSupport.press(screen.findViewById(R.id.ivProfileDone));
        AppTestSupport.idle();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertFalse(screen.isFinishing());
    }
}
