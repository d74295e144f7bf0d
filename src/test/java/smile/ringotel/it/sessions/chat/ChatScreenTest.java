/*
 * Drives the chat screen under Robolectric as the signed-in user alice, with bob's side scripted
 * through ChatScreens.bob(): its send commands make bob act, and its await waits for a protocol
 * line that matches a regex. Each test first calls openChat, which signs in, finds or creates the
 * one-to-one chat kept in the static field chat, and builds RingotelChatActivity from the intent
 * MainActivity starts for that session. The private helpers then type text, press the send button,
 * long-press a row into selection mode and tap toolbar items. Assertions read the rendered rows
 * through ChatScreens.rows and the messages held in the client's store.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import smile.TabsTestSupport;
import smile.AppTestSupport;
import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.cti.phone.PhoneTestSupport.Peer;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ChatsTab;
import smile.ringotel.it.sessions.ChatScreens;

/** The chat screen, alice signed in against the stand-in, bob as the other user. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    /**
     * Static, so the session made by the first test to run is reused by the later ones. They
     * re-read it by id from their own sign-in instead of creating a second chat with bob.
     */
    private static SessionInfo chat;
    /**
     * Replaced on every openChat call; open relies on it to fire the chat activity's start.
     */
    private static MainActivity main;

    /** alice's chat with bob, opened the way the chats list opens it. */
    private static RingotelChatActivity openChat() throws Exception {
        // each test has an application of its own, which signs in again
        main = AppTestSupport.signedIn("alice");
        // Fetched after signedIn, because the connector belongs to the application that has just
        // signed in, not to an earlier test's.
        ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
        // the chat with bob is made once; later tests find it among the sessions loaded at sign-in
        chat = chat == null ? cc.createSession(Arrays.asList(cc.getContact("bob")), null) : cc.getSessionInfo(chat.getSessionId());
        ChatScreens.bob();
        return open(chat);
    }

    /**
     * Opens a session the way the chats list does. onListFragmentInteraction makes MainActivity
     * start an activity, the shadow hands back that intent, and Robolectric builds and sets up
     * RingotelChatActivity from it. Returns only once the messages pane's RecyclerView exists and
     * six further steps have run.
     */
    private static RingotelChatActivity open(SessionInfo session) throws Exception {
        main.onListFragmentInteraction(session);
        Intent intent = Shadows.shadowOf(main).getNextStartedActivity();
        RingotelChatActivity activity = Robolectric.buildActivity(RingotelChatActivity.class, intent).setup().get();
        // The pane fragment and its list appear after setup returns, so without this wait
        // messages(activity) would hit a null fragment.
        ChatScreens.until("the messages pane", () -> activity.chatMessagesPaneFragment != null && activity.chatMessagesPaneFragment.getRecyclerView() != null);
        for (int i = 0; i < 6; i++) {
            // the screen finishes setting up (its chat menu) a second after it shows
            ChatScreens.step();
        }
        return activity;
    }

    private static RecyclerView messages(RingotelChatActivity activity) {
        return activity.chatMessagesPaneFragment.getRecyclerView();
    }

    private static void type(RingotelChatActivity activity, String text) {
        ((EditText) activity.findViewById(R.id.etChatMessage)).setText(text);
    }

    private static boolean shows(RingotelChatActivity activity, String text) {
        // Matches by substring, so a row holding the text among other words, such as a sender or a
        // time, still counts.
        return ChatScreens.rows(messages(activity)).stream().anyMatch(r -> r.contains(text));
    }

    /**
     * Looks for the group chat whose toString is exactly "Project chat" among the sessions loaded
     * at sign-in, and fails the test with an AssertionError if there is none.
     */
    private static SessionInfo projectChat() {
        for (SessionInfo s : ClientSingleton.getClassSingleton().getClientConnector().getSessions()) {
            if ("Project chat".equals(s.toString())) {
                return s;
            }
        }
        throw new AssertionError("no Project chat");
    }

    private static View row(RingotelChatActivity activity, String text) {
        RecyclerView list = messages(activity);
        // Relies on ChatScreens.rows giving one entry per child, in child order, so entry i names
        // child i; the first child whose text contains the given text is returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ChatScreens.rows(list).get(i).contains(text)) {
                return list.getChildAt(i);
            }
        }
        // The error lists every row text, which shows what the screen held when no row matched.
        throw new AssertionError("no row " + text + " in " + ChatScreens.rows(list));
    }

    /** Long-presses the message's row (the app selects it after a second). */
    private static void select(RingotelChatActivity activity, String text) throws Exception {
        // Waits for the row first, since the message may arrive after select is called and there
        // would be no row to long-press.
        ChatScreens.until("the row " + text, () -> shows(activity, text));
        View row = row(activity, text);
        row.performLongClick();
        // Waits for both the static selection flag and the copy item in the toolbar menu, so a
        // following menu() call finds the selection actions in place.
        ChatScreens.until("selection mode", () -> RingotelChatActivity.isMessageSelectedMenuMode
                && ((Toolbar) activity.findViewById(R.id.chat_toolbar)).getMenu().findItem(R.id.action_copy) != null);
    }

    /** Taps an item of the chat's toolbar menu. */
    private static void menu(RingotelChatActivity activity, int id) throws Exception {
        ((Toolbar) activity.findViewById(R.id.chat_toolbar)).getMenu().performIdentifierAction(id, 0);
        // One step after the tap lets work the action posts run before the caller checks the
        // screen.
        ChatScreens.step();
    }

    private static void send(RingotelChatActivity activity, String text) throws Exception {
        type(activity, text);
        // ibAudioRecord sends the typed text when the field holds any, as
        // sendTextOtherUserReceives shows; every test here sends this way.
        TabsTestSupport.press(activity.findViewById(R.id.ibAudioRecord));
        ChatScreens.step();
    }

    /** alice types and sends a text: bob receives it and her screen shows it. */
    @Test
    public void sendTextOtherUserReceives() throws Exception {
        RingotelChatActivity activity = openChat();
        type(activity, "Hello from the chat screen");
        TabsTestSupport.press(activity.findViewById(R.id.ibAudioRecord));
        // The regex fields after EV MESSAGE are the session id, any message id, sender alice, type
        // 1 and the text; bob waits up to 10000 ms for such a line.
        ChatScreens.bob().await("EV MESSAGE " + chat.getSessionId() + " \\S+ alice 1 Hello from the chat screen", 10000);
        ChatScreens.until("the sent text " + ChatScreens.rows(messages(activity)), () -> shows(activity, "Hello from the chat screen"));
        // A successful send leaves the input field empty.
        assertEquals("", ((EditText) activity.findViewById(R.id.etChatMessage)).getText().toString());
    }

    /** bob's text appears on alice's open chat. */
    @Test
    public void receiveText() throws Exception {
        RingotelChatActivity activity = openChat();
        // "say <session id> <text>" makes bob post the text into this chat.
        ChatScreens.bob().send("say " + chat.getSessionId() + " Reply from Bob");
        ChatScreens.until("bob's text " + ChatScreens.rows(messages(activity)), () -> shows(activity, "Reply from Bob"));
    }

    /** A blank text sends nothing and stays out of the list. */
    @Test
    public void emptyTextSendsNothing() throws Exception {
        RingotelChatActivity activity = openChat();
        // Counted in the client's store rather than on screen, so the check also covers a blank
        // message that would never be drawn.
        int before = ClientSingleton.getClassSingleton().getClientConnector().getMessages(chat).size();
        type(activity, "   ");
        TabsTestSupport.press(activity.findViewById(R.id.ibAudioRecord));
        // Five steps let any send run before the count is compared again; an equal count means
        // nothing was added.
        for (int i = 0; i < 5; i++) {
            ChatScreens.step();
        }
        assertEquals(before, ClientSingleton.getClassSingleton().getClientConnector().getMessages(chat).size());
    }

    /** bob reads alice's text: her row shows the read mark; bob typing shows the typing sign. */
    @Test
    public void readMarkAndTypingSign() throws Exception {
        RingotelChatActivity activity = openChat();
        send(activity, "Mark me read");
        String line = ChatScreens.bob().await("EV MESSAGE " + chat.getSessionId() + " \\S+ alice 1 Mark me read", 10000);
        // For a line "EV MESSAGE s1 m7 alice 1 Mark me read", split(" ")[3] is m7, the message id,
        // which finds alice's own copy of the message.
        MessageInfo sent = chat.getMessage(line.split(" ")[3]);
        // The wait for status 3 comes before bob reads, so the status 4 awaited below follows it.
        ChatScreens.until("delivered", () -> sent.getStatus() == 3);
        ChatScreens.bob().send("read " + chat.getSessionId());
        // Passes only when the stored status is 4 and the row's ivDelivered image has a drawable.
        ChatScreens.until("read mark", () -> sent.getStatus() == 4
                && ((ImageView) row(activity, "Mark me read").findViewById(R.id.ivDelivered)).getDrawable() != null);
        ChatScreens.bob().send("typing " + chat.getSessionId());
        TextView state = activity.findViewById(R.id.tvUserState);
        // tvUserState must be shown, and must contain the lowercase form of the
        // chat_message_typing string.
        ChatScreens.until("typing sign: " + state.getText(), () -> state.isShown() && state.getText().toString().contains(
                activity.getString(R.string.chat_message_typing).toLowerCase()));
    }

    /** alice replies to bob's message: the quote shows, her answer goes out as a reply to it. */
    @Test
    public void replyToMessage() throws Exception {
        RingotelChatActivity activity = openChat();
        ChatScreens.bob().send("say " + chat.getSessionId() + " Question for Alice");
        select(activity, "Question for Alice");
        menu(activity, R.id.action_reply);
        // Choosing reply shows the quote layout, with the quoted message's text as its label.
        assertTrue(activity.findViewById(R.id.llReplayLayout).isShown());
        assertEquals("Question for Alice", ((TextView) activity.findViewById(R.id.tvReplayLabel)).getText().toString());
        send(activity, "The answer");
        ChatScreens.bob().await("EV MESSAGE " + chat.getSessionId() + " \\S+ alice 1 The answer", 10000);
        // The quote layout hides once the answer has gone out.
        ChatScreens.until("reply quote closed", () -> !activity.findViewById(R.id.llReplayLayout).isShown());
        // Picks the sent answer by its exact content; get() fails the test if it is missing, and
        // its replied message must be bob's question.
        MessageInfo answer = chat.getMessages().stream().filter(m -> "The answer".equals(m.getContent())).findFirst().get();
        assertEquals("Question for Alice", answer.getRepliedMessage().getContent());
    }

    /** Copy puts the selected message's text on the clipboard. */
    @Test
    public void copyMessage() throws Exception {
        RingotelChatActivity activity = openChat();
        send(activity, "Copy this text");
        select(activity, "Copy this text");
        menu(activity, R.id.action_copy);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first clip item must contain the copied text; the wait fails on timeout if the
        // clipboard stays empty.
        ChatScreens.until("clipboard", () -> clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("Copy this text"));
    }

    /** Delete, confirmed, removes alice's message from her screen and from bob's copy. */
    @Test
    public void deleteMessage() throws Exception {
        RingotelChatActivity activity = openChat();
        send(activity, "Delete me soon");
        String line = ChatScreens.bob().await("EV MESSAGE " + chat.getSessionId() + " \\S+ alice 1 Delete me soon", 10000);
        select(activity, "Delete me soon");
        menu(activity, R.id.action_delete);
        // Confirms the delete through the positive button of the latest dialog.
        TabsTestSupport.press(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        ChatScreens.until("row gone " + ChatScreens.rows(messages(activity)), () -> !shows(activity, "Delete me soon"));
        // The message must also be gone from the client's store, not just from the list.
        assertTrue(ClientSingleton.getClassSingleton().getClientConnector().getMessages(chat).stream().noneMatch(m -> "Delete me soon".equals(m.getContent())));
    }

    /** Forward: the selected message goes to the chat with the contact left picked in the list (carol). */
    @Test
    public void forwardToAnotherChat() throws Exception {
        RingotelChatActivity activity = openChat();
        ChatScreens.bob().send("say " + chat.getSessionId() + " Pass this on");
        select(activity, "Pass this on");
        menu(activity, R.id.action_send);
        // The wait's message includes the picker fragment, its list and its rows, so a timeout
        // shows how far the picker got.
        ChatScreens.until("the chat picker " + activity.addToChatFragment + " " + (activity.addToChatFragment == null ? "" : activity.addToChatFragment.getRecyclerView() + " " + (activity.addToChatFragment.getRecyclerView() == null ? "" : ChatScreens.rows(activity.addToChatFragment.getRecyclerView()))), () -> activity.addToChatFragment != null && activity.addToChatFragment.getRecyclerView() != null
                && ChatScreens.rows(activity.addToChatFragment.getRecyclerView()).stream().anyMatch(r -> r.contains("Carol Chen")));
        RecyclerView picker = activity.addToChatFragment.getRecyclerView();
        // Presses every row whose text contains Carol Chen, not only the first one.
        for (int i = 0; i < picker.getChildCount(); i++) {
            if (ChatScreens.rows(picker).get(i).contains("Carol Chen")) {
                TabsTestSupport.press(picker.getChildAt(i));
            }
        }
        // dave, ticked too, is unticked again (his row redrawn first): carol stays picked
        TabsTestSupport.press(ChatsTab.row(picker, "Dave Dunn"));
        ChatScreens.step();
        TabsTestSupport.press(ChatsTab.row(picker, "Dave Dunn"));
        // checkedItems is a static field of GetSelContactsFragment; a size of 1 means carol alone
        // is picked.
        assertEquals(1, GetSelContactsFragment.checkedItems.size());
        menu(activity, R.id.action_ok);
        ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
        // Passes once a chat with carol exists and holds, sent by alice, the forwarded text in the
        // form [sender name]:"original text".
        ChatScreens.until("the message in carol's chat", () -> cc.getSession(cc.getContact("carol")) != null
                && cc.getMessages(cc.getSession(cc.getContact("carol"))).stream().anyMatch(m -> ("[Bob Baker]:\"Pass this on\"").equals(m.getContent()) && "alice".equals(m.getSenderId())));
    }

    /** "@" in the group chat offers its members; picking bob mentions him in the message. */
    @Test
    public void mentionMember() throws Exception {
        // openChat signs in and sets main; the one-to-one screen it returns goes unused here.
        openChat();
        RingotelChatActivity activity = open(projectChat());
        type(activity, "Ping @");
        // The step lets the "@" just typed bring up the mentions popup.
        ChatScreens.step();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView members = popup.getContentView().findViewById(R.id.mentionsList);
        ChatScreens.until("members " + ChatScreens.rows(members), () -> ChatScreens.rows(members).stream().anyMatch(r -> r.contains("Bob Baker")));
        for (int i = 0; i < members.getChildCount(); i++) {
            if (ChatScreens.rows(members).get(i).contains("Bob Baker")) {
                // Presses the tvMentionsItem view inside the row, not the row itself.
                TabsTestSupport.press(members.getChildAt(i).findViewById(R.id.tvMentionsItem));
            }
        }
        // Picking a member puts the name after the "@", followed by a space.
        assertEquals("Ping @Bob Baker ", ((EditText) activity.findViewById(R.id.etChatMessage)).getText().toString());
        TabsTestSupport.press(activity.findViewById(R.id.ibAudioRecord));
        // \d+ accepts any message type for the group message.
        ChatScreens.bob().await("EV MESSAGE " + projectChat().getSessionId() + " \\S+ alice \\d+ Ping @Bob Baker", 10000);
    }

    /** A name typed after "@" narrows the members offered to those it matches. */
    @Test
    public void mentionNarrowsToTypedName() throws Exception {
        openChat();
        RingotelChatActivity activity = open(projectChat());
        type(activity, "Ping @");
        ChatScreens.step();
        // The first "@" opens the popup; the longer text then narrows it.
        type(activity, "Ping @Bo");
        ChatScreens.step();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        RecyclerView members = popup.getContentView().findViewById(R.id.mentionsList);
        // Exactly one row may remain, and it must be bob's.
        ChatScreens.until("members " + ChatScreens.rows(members), () -> ChatScreens.rows(members).size() == 1 && ChatScreens.rows(members).get(0).contains("Bob Baker"));
    }
}
