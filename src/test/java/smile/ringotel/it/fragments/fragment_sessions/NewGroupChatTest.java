/*
 * Drives making a named group chat from the chats tab. The main button reveals the group button;
 * the group screen takes a name; the member picker is searched and two contacts are picked; the
 * picker's result is handed back to the group screen before saving. The test passes once the
 * client connector holds a session with that name and both members, and the chats tab lists it.
 */
package smile.ringotel.it.fragments.fragment_sessions;

import android.content.Intent;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import smile.TabsTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.GetSelectedContactsFragment;
import smile.ringotel.it.sessions.ChatScreens;
import smile.ringotel.it.sessions.groupsessions.AddContactToSession;
import smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup.NewGroupSessionActivity;

/** A new group chat from the chats tab. */
@RunWith(RobolectricTestRunner.class)
public class NewGroupChatTest {

    /** The new-group button: a named group with bob and carol picked as members is made at the server and listed. */
    @Test
    public void newGroupChat() throws Exception {
        ChatsTab tab = new ChatsTab();
        // The main button opens the new chat and new group buttons.
        TabsTestSupport.press(tab.main.findViewById(R.id.fabMain));
        // The group button only shows after the main button is pressed, so the test waits for it
        // to be seen.
        ChatScreens.until("the new group button", () -> TabsTestSupport.seen(tab.view(R.id.ivCreateGroupSession)));
        TabsTestSupport.press(tab.view(R.id.ivCreateGroupSession));
        NewGroupSessionActivity group = Robolectric.buildActivity(NewGroupSessionActivity.class, ChatScreens.started(tab.main, NewGroupSessionActivity.class)).setup().get();
        ((EditText) group.findViewById(R.id.etGroupName)).setText("Release team");
        // with no members yet, the star button opens the member picker
        TabsTestSupport.press(group.findViewById(R.id.ivFavorite));
        // The picker's intent is kept because the result handed back later must be paired with
        // this same request.
        Intent pick = ChatScreens.started(group, AddContactToSession.class);
        AddContactToSession add = Robolectric.buildActivity(AddContactToSession.class, pick).setup().get();
        // The && short-circuits, so getRecyclerView runs only once the fragment exists; both must
        // exist before the list is read.
        ChatScreens.until("the contacts to add", () -> add.getSupportFragmentManager().findFragmentByTag("addToChatFragment") != null
                && ((GetSelectedContactsFragment) add.getSupportFragmentManager().findFragmentByTag("addToChatFragment")).getRecyclerView() != null);
        RecyclerView contacts = ((GetSelectedContactsFragment) add.getSupportFragmentManager().findFragmentByTag("addToChatFragment")).getRecyclerView();
        // More than one row means the full list has loaded, so the single row expected after
        // searching shows real narrowing.
        ChatScreens.until("contacts listed", () -> contacts.getChildCount() > 1);
        // the search field narrows the list to bob; cleared, it lists everyone again
        ((EditText) add.findViewById(R.id.etSearch)).setText("bob");
        // Both the count and the name are checked: exactly one row, and it is bob's.
        ChatScreens.until("only bob listed", () -> ChatScreens.rows(contacts).size() == 1 && ChatScreens.rows(contacts).get(0).contains("Bob Baker"));
        TabsTestSupport.press(ChatsTab.row(contacts, "Bob Baker"));
        ((EditText) add.findViewById(R.id.etSearch)).setText("");
        // Clearing the search must bring the other contacts back, carol's row among them, before
        // she can be pressed.
        ChatScreens.until("everyone listed again", () -> ChatScreens.rows(contacts).stream().anyMatch(r -> r.contains("Carol Chen")));
        TabsTestSupport.press(ChatsTab.row(contacts, "Carol Chen"));
        // With both members picked, the picker's action button is pressed; its result code and
        // intent are then read from its shadow.
        TabsTestSupport.press(add.findViewById(R.id.ivAction));
        // The picker was built apart from the group screen, so its result is passed to the group
        // screen's shadow by hand, against the original request.
        Shadows.shadowOf(group).receiveResult(pick, Shadows.shadowOf(add).getResultCode(), Shadows.shadowOf(add).getResultIntent());
        TabsTestSupport.press(group.findViewById(R.id.tvSave));
        ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
        // The session's toString must equal the group name, and both contacts must be among its
        // parties.
        ChatScreens.until("the group at the server", () -> cc.getSessions().stream().anyMatch(s -> "Release team".equals(s.toString())
                && s.getParties().contains(cc.getContact("bob")) && s.getParties().contains(cc.getContact("carol"))));
        // The server-side check comes first; this one then requires the group to appear as a row
        // on the chats tab.
        ChatScreens.until("listed", () -> ChatScreens.rows(tab.list).stream().anyMatch(r -> r.contains("Release team")));
    }
}
