package smile.ringotel.it.fragments.fragment_sessions;

import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.ChatScreens;

/** Issue 12: the chats tab, signed in as alice against the stand-in, bob as a second user. */
@RunWith(RobolectricTestRunner.class)
public class ChatsTabTest {
    private static MainActivity main;

    private static MainActivity main() throws Exception {
        if (main == null) {
            main = AppTestSupport.signedIn("alice");
        }
        return main;
    }

    private static RecyclerView chatsTab() throws Exception {
        main().findViewById(R.id.tab_session_indicator).performClick();
        ChatScreens.until("the chats tab", () -> main.getSessionsTab().map(f -> f.getRecyclerView() != null).orElse(false));
        return main.getSessionsTab().get().getRecyclerView();
    }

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
        ChatScreens.bob().send("say " + projectChat().getSessionId() + " Lunch at noon?");
        ChatScreens.until("bob's message with an unread count " + ChatScreens.rows(list),
                () -> ChatScreens.rows(list).stream().anyMatch(r -> r.contains("Project chat") && r.contains("Lunch at noon?") && r.matches(".*\\| [1-9]\\d* \\|.*")));
    }
}
