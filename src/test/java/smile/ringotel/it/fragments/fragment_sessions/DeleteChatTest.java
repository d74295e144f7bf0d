/*
 * Checks that deleting a one-to-one chat from the chat screen's toolbar menu, and confirming the
 * dialog, takes that chat off the chats tab. The chat is made directly through the client
 * connector, and its message text marks the row that the test presses and later expects to
 * disappear.
 */
package smile.ringotel.it.fragments.fragment_sessions;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.ChatScreens;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/** Delete a chat (the chat screen's menu; the chats list's long press is empty in MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class DeleteChatTest {

    /** Delete chat in the chat screen's menu (the chat with bob), confirmed, takes the chat off the chats tab. */
    @Test
    public void deleteChat() throws Exception {
        ChatsTab tab = new ChatsTab();
        ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
        // The session has one party, bob's contact, and a null second argument; the message sent
        // next gives the row the text the later checks match on.
        SessionInfo chatWithBob = cc.createSession(Arrays.asList(cc.getContact("bob")), null);
        cc.sendMessage("A chat to delete", chatWithBob);
        ChatScreens.until("bob's chat listed", () -> ChatScreens.rows(tab.list).stream().anyMatch(r -> r.contains("A chat to delete")));
        TabsTestSupport.press(ChatsTab.row(tab.list, "A chat to delete"));
        // The chat activity is built from the intent the main activity fired, so it gets the same
        // extras as a real start.
        RingotelChatActivity chat = Robolectric.buildActivity(RingotelChatActivity.class, ChatScreens.started(tab.main, RingotelChatActivity.class)).setup().get();
        // The delete item may not be in the toolbar menu straight after setup, so the test waits
        // for it before invoking it.
        ChatScreens.until("the chat's menu", () -> ((Toolbar) chat.findViewById(R.id.chat_toolbar)).getMenu().findItem(R.id.action_delete_chat) != null);
        ((Toolbar) chat.findViewById(R.id.chat_toolbar)).getMenu().performIdentifierAction(R.id.action_delete_chat, 0);
        // One step lets the confirmation dialog show before getLatestDialog reads it.
        ChatScreens.step();
        TabsTestSupport.press(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        // The rows in the description are read once, when until is called, not at failure; seen
        // keeps a hidden list from passing as empty.
        ChatScreens.until("bob's chat gone " + ChatScreens.rows(tab.list), () -> TabsTestSupport.seen(tab.list) && ChatScreens.rows(tab.list).stream().noneMatch(r -> r.contains("A chat to delete")));
    }
}
