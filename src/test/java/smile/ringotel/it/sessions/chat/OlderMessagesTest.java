package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.ChatScreens;

/** Older messages load when the chat is pulled down at its top. */
@RunWith(RobolectricTestRunner.class)
public class OlderMessagesTest {

    /** The contents of the messages the chat's list holds. */
    private static String held(RecyclerView list) {
        StringBuilder sb = new StringBuilder();
        for (Object item : ((ChatListViewAdapterR) list.getAdapter()).getValues()) {
            if (item instanceof MessageInfo) {
                sb.append(((MessageInfo) item).getContent()).append(' ');
            }
        }
        return sb.toString();
    }

    /**
     * bob's group with 40 messages, alice added afterwards: the chat opens with the newest page;
     * pulled down at its oldest message it loads the older ones from the server.
     */
    @Test
    public void loadsOlderMessagesAtTheTop() throws Exception {
        AppTestSupport.server();
        AppTestSupport.signIn("alice");
        ChatScreens.bob().send("group Archive carol dave");
        String sid = ChatScreens.bob().await("EV SESSION .*", 10000).substring(11);
        for (int i = 1; i <= 40; i++) {
            ChatScreens.bob().send("say " + sid + " Old note " + i + ".");
        }
        ChatScreens.bob().send("add " + sid + " alice");
        ClientConnector cc = ClientSingleton.getClassSingleton().getClientConnector();
        ChatScreens.until("the group at alice's", () -> cc.getSessionInfo(sid) != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RingotelChatActivity.class).putExtra("sessionId", sid);
        RingotelChatActivity chat = Robolectric.buildActivity(RingotelChatActivity.class, intent).setup().get();
        ChatScreens.until("the messages pane", () -> chat.chatMessagesPaneFragment != null && chat.chatMessagesPaneFragment.getRecyclerView() != null);
        RecyclerView list = chat.chatMessagesPaneFragment.getRecyclerView();
        ChatScreens.until("the newest page", () -> held(list).contains("Old note 40."));
        assertFalse(held(list), held(list).contains("Old note 1."));
        // scrolled up to the oldest message shown, then pulled down
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        ChatScreens.step();
        SwipeRefreshLayout swipe = chat.findViewById(R.id.swipelayout);
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // the layout tells its listener at the end of the spinner's animation, which runs on drawn
        // frames (none under Robolectric): the listener is told as the layout would tell it
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        ChatScreens.until("the older messages " + held(list), () -> held(list).contains("Old note 1."));
    }
}
