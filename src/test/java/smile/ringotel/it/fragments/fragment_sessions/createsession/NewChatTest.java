/*
 * Checks that picking a user on the new-chat screen starts a chat whose session includes that
 * user. alice is signed in and the picker is opened through ChatsTab. The test waits until the
 * adapter holds the users, scrolls dave into view, presses his row, and works out the session from
 * the chat intent that was started.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.TabsTestSupport;
import smile.AppTestSupport;
import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ChatsTab;
import smile.ringotel.it.sessions.ChatScreens;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/** A new one-to-one chat picked on the new-chat screen of the chats tab. */
@RunWith(RobolectricTestRunner.class)
public class NewChatTest {

    /** The new-chat button opens the picker, which lists the users; picking dave opens a chat with him. */
    @Test
    public void newOneToOneChat() throws Exception {
        MainActivity main = AppTestSupport.signedIn("alice");
        CreateSessionActivity create = ChatsTab.newChat(main);
        RecyclerView contacts = ((CreateSessionFragment) create.getSupportFragmentManager().findFragmentByTag("addToChatFragment")).getRecyclerView();
        CreateSessionRecyclerViewAdapter adapter = (CreateSessionRecyclerViewAdapter) contacts.getAdapter();
        // The regex requires all three names, in this order, in the adapter's values string: Carol
        // before Bob before Dave.
        ChatScreens.until("the users", () -> adapter.getValues().toString().matches(".*Carol Chen.*Bob Baker.*Dave Dunn.*"));
        // scrolled down to dave
        contacts.scrollToPosition(adapter.getPosition("dave"));
        // Only rows laid out on screen are children of the RecyclerView, so after scrolling the
        // test waits until dave's row is among them.
        ChatScreens.until("dave on screen " + ChatScreens.rows(contacts), () -> ChatScreens.rows(contacts).stream().anyMatch(r -> r.contains("Dave Dunn")));
        View dave = null;
        // rows returns one string per child, in child order, so index i in both refers to the same
        // row; if several rows match, the last one wins.
        for (int i = 0; i < contacts.getChildCount(); i++) {
            if (ChatScreens.rows(contacts).get(i).contains("Dave Dunn")) {
                dave = contacts.getChildAt(i);
            }
        }
        TabsTestSupport.press(dave);
        Intent chat = ChatScreens.started(main, RingotelChatActivity.class);
        // The session comes from the sessionId extra when the intent has one; otherwise it is the
        // object the client singleton holds.
        SessionInfo session = chat.hasExtra("sessionId") ? ClientSingleton.getClassSingleton().getSessionInfo(chat.getStringExtra("sessionId"))
                : (SessionInfo) ClientSingleton.getClassSingleton().getObjectParsel();
        // The failure message shows the session's string form; the check needs dave's contact
        // among its parties.
        assertTrue(String.valueOf(session), session.getParties().contains(ClientSingleton.getClassSingleton().getClientConnector().getContact("dave")));
    }
}
