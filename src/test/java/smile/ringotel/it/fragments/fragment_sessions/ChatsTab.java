package smile.ringotel.it.fragments.fragment_sessions;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.CreateSessionActivity;
import smile.ringotel.it.sessions.ChatScreens;

/** The chats tab of a main screen signed in as alice, for the chats-tab job tests. */
public final class ChatsTab {
    public final ActivityController<MainActivity> screen;
    public final MainActivity main;
    public final RecyclerView list;

    public ChatsTab() throws Exception {
        AppTestSupport.server();
        AppTestSupport.signIn("alice");
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        main = screen.get();
        TabsTestSupport.press(main.findViewById(R.id.tab_session_indicator));
        ChatScreens.until("the chats tab", () -> main.getSessionsTab().map(f -> f.getRecyclerView() != null).orElse(false));
        list = main.getSessionsTab().get().getRecyclerView();
    }

    /** A view of the chats tab (the contacts tab has views of the same ids). */
    public View view(int id) {
        View v = list;
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    /** The row of a list showing the text, scrolled to where the user would find it. */
    public static View row(RecyclerView list, String text) throws Exception {
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (ChatScreens.rows(list).get(i).contains(text)) {
                    return list.getChildAt(i);
                }
            }
            list.scrollToPosition(p);
            ChatScreens.step();
        }
        throw new AssertionError("no row " + text + " in " + ChatScreens.rows(list));
    }

    /** On the main screen's chats tab, the main button, then the tab's new-chat button: the new-chat screen it starts. */
    public static CreateSessionActivity newChat(MainActivity main) throws Exception {
        TabsTestSupport.press(main.findViewById(R.id.tab_session_indicator));
        ChatScreens.until("the chats tab", () -> main.getSessionsTab().map(f -> f.getRecyclerView() != null).orElse(false));
        // The chats tab's own button (the contacts tab has views of the same ids).
        View tab = main.getSessionsTab().get().getRecyclerView();
        while (tab.findViewById(R.id.ivCreateUserSession) == null) {
            tab = (View) tab.getParent();
        }
        // The main button opens the tab's actions.
        TabsTestSupport.press(main.findViewById(R.id.fabMain));
        View newChat = tab.findViewById(R.id.ivCreateUserSession);
        ChatScreens.until("the new-chat button", () -> TabsTestSupport.seen(newChat));
        TabsTestSupport.press(newChat);
        return Robolectric.buildActivity(CreateSessionActivity.class, ChatScreens.started(main, CreateSessionActivity.class)).setup().get();
    }
}
