package smile.ringotel.it.fragments.fragment_sessions;

import android.content.Intent;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.GetSelectedContactsFragment;
import smile.ringotel.it.sessions.ChatScreens;
import smile.ringotel.it.sessions.groupsessions.AddContactToSession;
import smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup.NewGroupSessionActivity;

/** Issue 12: a new group chat from the chats tab. */
@RunWith(RobolectricTestRunner.class)
public class NewGroupChatTest {

    /** The new-group button: a named group with bob and carol picked as members is made at the server and listed. */
    @Test
    public void newGroupChat() throws Exception {
        ChatsTab tab = new ChatsTab();
        tab.view(R.id.ivCreateGroupSession).performClick();
        NewGroupSessionActivity group = Robolectric.buildActivity(NewGroupSessionActivity.class, ChatScreens.started(tab.main, NewGroupSessionActivity.class)).setup().get();
        ((EditText) group.findViewById(R.id.etGroupName)).setText("Release team");
        // with no members yet, the star button opens the member picker
        group.findViewById(R.id.ivFavorite).performClick();
        Intent pick = ChatScreens.started(group, AddContactToSession.class);
        AddContactToSession add = Robolectric.buildActivity(AddContactToSession.class, pick).setup().get();
        ChatScreens.until("the contacts to add", () -> add.getSupportFragmentManager().findFragmentByTag("addToChatFragment") != null
                && ((GetSelectedContactsFragment) add.getSupportFragmentManager().findFragmentByTag("addToChatFragment")).getRecyclerView() != null);
        RecyclerView contacts = ((GetSelectedContactsFragment) add.getSupportFragmentManager().findFragmentByTag("addToChatFragment")).getRecyclerView();
        ChatScreens.until("contacts listed", () -> contacts.getChildCount() > 1);
        ChatsTab.row(contacts, "Bob Baker").performClick();
        ChatsTab.row(contacts, "Carol Chen").performClick();
        add.findViewById(R.id.ivAction).performClick();
        Shadows.shadowOf(group).receiveResult(pick, Shadows.shadowOf(add).getResultCode(), Shadows.shadowOf(add).getResultIntent());
        group.findViewById(R.id.tvSave).performClick();
        ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
        ChatScreens.until("the group at the server", () -> cc.getSessions().stream().anyMatch(s -> "Release team".equals(s.toString())
                && s.getParties().contains(cc.getContact("bob")) && s.getParties().contains(cc.getContact("carol"))));
        ChatScreens.until("listed", () -> ChatScreens.rows(tab.list).stream().anyMatch(r -> r.contains("Release team")));
    }
}
