package smile.ringotel.it.fragments.fragment_sessions;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import smile.TabsTestSupport;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.ChatScreens;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/** Leave a group chat another user made (its chat menu offers leave to a member). */
@RunWith(RobolectricTestRunner.class)
public class LeaveChatTest {

    /** bob's group with alice and carol: alice's "Leave chat", confirmed, marks the group left on her chats tab. */
    @Test
    public void leaveChat() throws Exception {
        ChatsTab tab = new ChatsTab();
        ChatScreens.bob().send("group Weekend alice carol");
        ChatScreens.until("bob's group listed", () -> ChatScreens.rows(tab.list).stream().anyMatch(r -> r.contains("Weekend")));
        TabsTestSupport.press(ChatsTab.row(tab.list, "Weekend"));
        tab.screen.pause();
        RingotelChatActivity chat = Robolectric.buildActivity(RingotelChatActivity.class, ChatScreens.started(tab.main, RingotelChatActivity.class)).setup().get();
        ChatScreens.until("the chat's menu", () -> ((Toolbar) chat.findViewById(R.id.chat_toolbar)).getMenu().findItem(R.id.action_delete_chat) != null);
        assertEquals("Leave chat", ((Toolbar) chat.findViewById(R.id.chat_toolbar)).getMenu().findItem(R.id.action_delete_chat).getTitle().toString());
        ((Toolbar) chat.findViewById(R.id.chat_toolbar)).getMenu().performIdentifierAction(R.id.action_delete_chat, 0);
        ChatScreens.step();
        TabsTestSupport.press(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        ChatScreens.until("the chat screen closed", chat::isFinishing);
        tab.screen.resume();
        // the tab marks the group left ("Group removed") until it drops it
        ChatScreens.until("the group left " + ChatScreens.rows(tab.list), () -> TabsTestSupport.seen(tab.list) && ChatScreens.rows(tab.list).stream().noneMatch(r -> r.contains("Weekend") && !r.contains("Group removed")));
    }
}
