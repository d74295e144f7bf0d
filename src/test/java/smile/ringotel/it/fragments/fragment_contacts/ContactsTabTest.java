/*
 * Exercises the contacts tab of alice's main screen: listing and presence, the alphabet index,
 * search, and the profile viewer's chat and call buttons. A second signed-in peer, "dave", is
 * started lazily by dave() against the server's port with its own temp home. It is shared by the
 * class's tests and quit after them. contactsTab waits until the drawn rows are non-empty and the
 * adapter's items include "Dave Dunn". The other helpers reach the fragment, its RecyclerView and
 * adapter, and single rows.
 */
package smile.ringotel.it.fragments.fragment_contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.phone.PhoneTestSupport.Peer;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsRecyclerViewAdapter;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * The contacts tab of alice's main screen against the stand-in; dave is signed in by a
 * SecondClient process where a job needs the other side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class ContactsTabTest {
    /**
     * Static so one peer serves every test in the class; it stays null until a test that needs the
     * other side calls dave().
     */
    private static Peer dave;

    /**
     * Runs once after all tests; the null check covers runs in which no test started the peer.
     */
    @AfterClass
    public static void stop() throws Exception {
        if (dave != null) {
            dave.quit();
        }
    }

    private static Peer dave() throws Exception {
        if (dave == null) {
            // Each peer gets a fresh temp directory as its home, apart from the app's files.
            File home = Files.createTempDirectory("peer").toFile();
            // Signs in as dave on the same server port the app uses.
            dave = new Peer(AppTestSupport.server().getPort(), "dave", "dave-pass", home);
        }
        return dave;
    }

    /** Launches alice's main screen on the contacts tab, once its list shows dave. */
    private static MainActivity contactsTab() throws Exception {
        MainActivity main = TabsTestSupport.launch("alice");
        TabsTestSupport.tab(main, R.id.tab_contacts_indicator, MainActivity.CONTACTS_TAB);
        // Waits on both the drawn texts and the adapter's items, so every test starts with dave
        // loaded in the list.
        TabsTestSupport.waitUntil("contacts shown", () -> !shown(main).isEmpty() && items(main).contains("Dave Dunn"));
        return main;
    }

    private static ContactsFragment fragment(MainActivity main) {
        // The Optional is read unchecked; callers use this only after contactsTab has seen the
        // tab.
        return main.getContactsTab().get();
    }

    private static RecyclerView list(MainActivity main) {
        return fragment(main).getRecyclerView();
    }

    /** The names of the list's entries. */
    private static String items(MainActivity main) {
        // String.valueOf of the adapter's item list gives the bracketed form, e.g. "[Pat
        // Plumber]", that searchNarrowsTheList compares against.
        return String.valueOf(((ContactsRecyclerViewAdapter) list(main).getAdapter()).getItems());
    }

    private static List<String> shown(MainActivity main) {
        return main.getContactsTab().isPresent() && fragment(main).getRecyclerView() != null
            ? TabsTestSupport.texts(list(main)) : List.of();
    }

    /** The row of the list that shows the name. */
    private static View row(MainActivity main, String name) {
        RecyclerView list = list(main);
        // Only laid-out children are searched, so a row scrolled off screen counts as not shown;
        // the class's tall qualifier keeps the list on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (TabsTestSupport.texts(list.getChildAt(i)).contains(name)) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists the visible texts, so a missing row shows what was on screen
        // instead.
        throw new AssertionError(name + " not shown in " + shown(main));
    }

    /** The list shows the server's users and alice's own contacts; dave going busy shows on his row. */
    @Test
    public void listsContactsWithPresence() throws Exception {
        // The peer is started first, so dave is signed in and his state can be changed during the
        // test.
        dave();
        MainActivity main = contactsTab();
        // "Quinn Supplier" is waited for on its own, because contactsTab only waited for dave.
        TabsTestSupport.waitUntil("rows shown", () -> shown(main).contains("Quinn Supplier"));
        List<String> names = shown(main);
        assertTrue(names.toString(), names.containsAll(List.of("Team", "Carol Chen", "Dave Dunn", "Pat Plumber", "Quinn Supplier")));
        assertFalse(names.contains("Rita Courier"));
        // The DnD marker starts hidden; the peer sending "state 3" is expected to show it and
        // "state 1" to hide it again.
        assertEquals(View.GONE, row(main, "Dave Dunn").findViewById(R.id.tvDnD).getVisibility());
        dave.send("state 3");
        TabsTestSupport.waitUntil("dave shown busy", () -> row(main, "Dave Dunn").findViewById(R.id.tvDnD).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, row(main, "Dave Dunn").findViewById(R.id.llContactState).getVisibility());
        dave.send("state 1");
        TabsTestSupport.waitUntil("dave online again", () -> row(main, "Dave Dunn").findViewById(R.id.tvDnD).getVisibility() == View.GONE);
    }

    /** On a short screen, touching the index at C brings Carol, the first contact under C, to the top. */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void indexJumpsToLetter() throws Exception {
        MainActivity main = contactsTab();
        IndexLayoutManager index = fragment(main).getIndexLayoutManager();
        LinearLayoutManager layout = (LinearLayoutManager) list(main).getLayoutManager();
        // The list must start at the top; otherwise Carol's row at the top would prove nothing.
        assertEquals(0, layout.findFirstVisibleItemPosition());
        ObservableRecyclerView.SectionedAdapter sections = (ObservableRecyclerView.SectionedAdapter) list(main).getAdapter();
        List<String> letters = new ArrayList<>();
        // Collects the distinct upper-cased section letters in list order, skipping empty ones, to
        // rebuild the letters the index shows.
        for (int i = 0; i < list(main).getAdapter().getItemCount(); i++) {
            String letter = sections.getSectionName(i).toUpperCase();
            if (!letter.isEmpty() && !letters.contains(letter)) {
                letters.add(letter);
            }
        }
        // Aims at the middle of C's cell, taking the index height as split evenly among the
        // letters: with [A, B, C, D] and a height of 400, y = (2 + 0.5) * 400 / 4 = 250.
        float y = (letters.indexOf("C") + 0.5f) * index.getHeight() / letters.size();
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent; the test expects that touch alone to scroll the list.
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, index.getWidth() / 2f, y, 0));
        AppTestSupport.idle();
        View top = list(main).getChildAt(0);
        // The message carries the letters and the top row's texts to show where the jump landed.
        assertTrue(letters + " " + TabsTestSupport.texts(top), TabsTestSupport.texts(top).contains("Carol Chen"));
    }

    /** Search narrows the list to the match; a search with no match leaves the list empty and hidden. */
    @Test
    public void searchNarrowsTheList() throws Exception {
        MainActivity main = contactsTab();
        TabsTestSupport.press(main.getToolbar().findViewById(R.id.action_search));
        AppTestSupport.idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.search_line).getVisibility());
        EditText search = main.findViewById(R.id.etSearch);
        search.setText("plum");
        // Waits on the adapter items rather than on the drawn rows, then checks the drawn rows
        // too.
        TabsTestSupport.waitUntil("narrowed", () -> !items(main).contains("Dave Dunn"));
        assertEquals("[Pat Plumber]", items(main));
        assertTrue(shown(main).toString(), shown(main).contains("Pat Plumber"));
        // "plumx" matches nothing; the test waits for the list to hide, then checks the fragment's
        // empty flag and the hidden index.
        search.setText("plumx");
        TabsTestSupport.waitUntil("no match", () -> list(main).getVisibility() == View.GONE);
        assertTrue(fragment(main).isItemsListEmpty());
        assertEquals(View.GONE, fragment(main).getIndexLayoutManager().getVisibility());
    }

    /** Tapping dave opens his profile with his details; its chat button opens a chat with him, its call button calls him. */
    @Test
    public void profileViewerStartsChatAndCall() throws Exception {
        dave();
        MainActivity main = contactsTab();
        TabsTestSupport.press(row(main, "Dave Dunn"));
        AppTestSupport.idle();
        // The row press starts the viewer from main; the viewer is built from that captured
        // intent, so it receives the same extras.
        Intent open = TabsTestSupport.started(main, ContactProfileViewerActivity.class);
        ContactProfileViewerActivity viewer = Robolectric.buildActivity(ContactProfileViewerActivity.class, open).setup().get();
        AppTestSupport.idle();
        List<String> details = TabsTestSupport.texts(viewer.getWindow().getDecorView());
        assertTrue(details.toString(), details.contains("Dave Dunn") && details.contains("dave@stand-in.test"));

        TabsTestSupport.press(viewer.findViewById(R.id.llChat));
        AppTestSupport.idle();
        // The chat button finishes the viewer with result code 24; handing that result to main is
        // what makes main open the chat.
        assertEquals(24, shadowOf(viewer).getResultCode());
        shadowOf(main).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        AppTestSupport.idle();
        Intent chat = TabsTestSupport.started(main, RingotelChatActivity.class);
        // The chat must open the session the connector holds for dave, matched by its session id
        // extra.
        assertEquals(ClientSingleton.getClassSingleton().getClientConnector().getSession(ClientSingleton.getClassSingleton().getContactByUserId("dave")).getSessionId(),
            chat.getStringExtra("sessionId"));

        // Audio and phone-number permissions are granted only now, before the call path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_NUMBERS);
        TabsTestSupport.press(row(main, "Dave Dunn"));
        AppTestSupport.idle();
        open = TabsTestSupport.started(main, ContactProfileViewerActivity.class);
        viewer = Robolectric.buildActivity(ContactProfileViewerActivity.class, open).setup().get();
        AppTestSupport.idle();
        TabsTestSupport.press(viewer.findViewById(R.id.llAudioCall));
        AppTestSupport.idle();
        // The viewer's result is passed to main, as with the chat, and the call starts from there.
        shadowOf(main).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
        AppTestSupport.idle();
        // Waits up to 20 s for the peer to log a state event matching the pattern, then has dave
        // drop the call.
        dave.await("EV STATE \\S+ 2 .*", 20000);
        dave.send("drop");
        // The call counts as over once the client singleton has no active line.
        TabsTestSupport.waitUntil("call over", () -> ClientSingleton.getClassSingleton().getActiveLine() == null);
    }
}
