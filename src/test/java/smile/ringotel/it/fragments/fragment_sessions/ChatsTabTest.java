/*
 * Exercises the chats tab while signed in as alice, with bob's client sending messages and
 * answering queries. Each test signs in again through main(), which stores the screen in a static
 * field that the helpers read. The tests cover the last message and unread count of the group
 * chat, a search typed while the list is scrolled down, and renaming a group from its info screen.
 * The rename test confirms the new name by asking bob's client for it.
 */
package smile.ringotel.it.fragments.fragment_sessions;

import static org.junit.Assert.assertTrue;


import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import smile.TabsTestSupport;
import smile.AppTestSupport;
import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.sessions.groupsessions.GroupSessionInfoActivity;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.ChatScreens;

/** The chats tab, signed in as alice against the stand-in, bob as a second user. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTabTest {
    /**
     * Shared by the helpers. main() sets it at the start of each test, so helpers that read it
     * must run after that call.
     */
    private static MainActivity main;

    private static MainActivity main() throws Exception {
        // each test has an application of its own, which signs in again
        main = AppTestSupport.signedIn("alice");
        return main;
    }

    /**
     * Looks only at rows currently laid out: child i is paired with entry i of ChatScreens.rows,
     * and rows off screen are not found.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ChatScreens.rows(list).get(i).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text + " in " + ChatScreens.rows(list));
    }

    /**
     * Signs in through main() before pressing the tab indicator. Calling this is therefore enough
     * to set up a test, and the static screen is then ready for the wait.
     */
    private static RecyclerView chatsTab() throws Exception {
        TabsTestSupport.press(main().findViewById(R.id.tab_session_indicator));
        ChatScreens.until("the chats tab", () -> main.getSessionsTab().map(f -> f.getRecyclerView() != null).orElse(false));
        return main.getSessionsTab().get().getRecyclerView();
    }

    /**
     * Finds the group chat by its string form among the connector's sessions, and fails the test
     * if no session matches.
     */
    private static SessionInfo projectChat() {
        for (SessionInfo s : ClientSingleton.getClassSingleton().getClientConnector().getSessions()) {
            if ("Project chat".equals(s.toString())) {
                return s;
            }
        }
        throw new AssertionError("no Project chat");
    }

    /** The tab lists the group chat with its last message; bob's new message shows with a count. */
    @Test
    public void listsSessionsAndUpdatesOnNewMessage() throws Exception {
        RecyclerView list = chatsTab();
        ChatScreens.until("Project chat with its last message " + ChatScreens.rows(list),
                () -> ChatScreens.rows(list).stream().anyMatch(r -> r.contains("Project chat") && r.contains("The build is green")));
        // Bob's client is told to post the text in that session by its id, so the message reaches
        // alice as an incoming message.
        ChatScreens.bob().send("say " + projectChat().getSessionId() + " Lunch at noon?");
        // The regular expression requires a count between bars in the row text, for example "| 3
        // |". A row reading "| 0 |" does not match, because the first digit must be 1 to 9.
        ChatScreens.until("bob's message with an unread count " + ChatScreens.rows(list),
                () -> ChatScreens.rows(list).stream().anyMatch(r -> r.contains("Project chat") && r.contains("Lunch at noon?") && r.matches(".*\\| [1-9]\\d* \\|.*")));
    }

    /** A search typed while the list is scrolled down narrows it; scrolling back up as it narrows shows only the match. */
    @Test
    public void searchWhileScrolledNarrowsTheList() throws Exception {
        main();
        ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
        // Twelve extra group chats make the list longer than the screen, and the next wait checks
        // that it can scroll.
        for (int i = 0; i < 12; i++) {
            cc.createSession(Arrays.asList(cc.getContact("bob"), cc.getContact("carol")), "Team " + i);
        }
        RecyclerView list = chatsTab();
        ChatScreens.until("a list longer than the screen " + ChatScreens.rows(list), () -> list.canScrollVertically(1));
        // Scrolling to the last item and stepping leaves the list scrolled down before the search
        // begins.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        ChatScreens.step();
        TabsTestSupport.press(main.getToolbar().findViewById(R.id.action_search));
        AppTestSupport.idle();
        ((EditText) main.findViewById(R.id.etSearch)).setText("project");
        // the search is made after a half-second pause; the user scrolls back up before the list shows it
        Thread.sleep(3000);
        // Scrolls up by one list height while the filtered results are still pending.
        list.scrollBy(0, -list.getHeight());
        // Passes only when the group chat row is present and none of the twelve "Team" rows
        // remain.
        ChatScreens.until("only Project chat " + ChatScreens.rows(list),
                () -> ChatScreens.rows(list).stream().anyMatch(r -> r.contains("Project chat")) && ChatScreens.rows(list).stream().noneMatch(r -> r.contains("Team")));
    }

    /** Group info lists the members; a new name saved there reaches bob. */
    @Test
    public void groupInfoRenameAndMembers() throws Exception {
        main();
        ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
        SessionInfo group = cc.createSession(Arrays.asList(cc.getContact("bob"), cc.getContact("carol")), "Rename me");
        Intent intent = new Intent(main, GroupSessionInfoActivity.class).putExtra("sessionId", group.getSessionId());
        GroupSessionInfoActivity info = Robolectric.buildActivity(GroupSessionInfoActivity.class, intent).setup().get();
        RecyclerView members = info.findViewById(R.id.group_member_info);
        // Waits until the member list shows a count of two participants, which confirms that the
        // screen has loaded the group.
        ChatScreens.until("members " + ChatScreens.rows(members), () -> ChatScreens.rows(members).stream().anyMatch(r -> r.contains("Participants:(2)")));
        ((EditText) info.findViewById(R.id.etGroupName)).setText("Renamed team");
        TabsTestSupport.press(info.findViewById(R.id.ivAction));
        // The rename reaches bob asynchronously. Each round steps the app, asks bob's client for
        // the session's name and waits up to five seconds for a name event. The loop stops once
        // the name ends with the new text or ten seconds have passed, and the assertion then
        // reports the last name received.
        long end = System.currentTimeMillis() + 10000;
        String name;
        do {
            ChatScreens.step();
            ChatScreens.bob().send("name " + group.getSessionId());
            name = ChatScreens.bob().await("EV NAME .*", 5000);
        } while (!name.endsWith(" Renamed team") && System.currentTimeMillis() < end);
        assertTrue(name, name.endsWith(" Renamed team"));
    }
}
