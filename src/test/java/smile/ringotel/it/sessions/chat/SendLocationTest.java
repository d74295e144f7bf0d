/*
 * Sends a location from a chat that has no session id yet. A fix is placed in
 * ContactLocation.mLastLocation, MainActivity's chats tab opens CreateSessionActivity, and picking
 * bob starts RingotelChatActivity. From there the attachment menu starts GoogleMapActivity, whose
 * send button posts the point. The test then checks the line bob receives, and that the chat's
 * stored location message still equals the link.
 */
package smile.ringotel.it.sessions.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smile.ringotel.it.sessions.chat.ChatJobSupport.*;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.android.api.client.ClientUtils;
import smile.android.api.location.ContactLocation;
import smile.android.api.location.googlemap.GoogleMapActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ChatsTab;
import smile.ringotel.it.fragments.fragment_sessions.createsession.CreateSessionActivity;
import smile.ringotel.it.fragments.fragment_sessions.createsession.CreateSessionFragment;
import smile.ringotel.it.fragments.fragment_sessions.createsession.CreateSessionRecyclerViewAdapter;
import smile.ringotel.it.sessions.ChatScreens;

@RunWith(RobolectricTestRunner.class)
public class SendLocationTest {

	@AfterClass
	public static void stop() throws Exception {
		ChatJobSupport.stop();
	}

	/**
	 * alice starts a new chat with bob (no message yet) on the chats tab, opens the location entry
	 * of the attachment menu; the map screen shows her fix (the host's location service has one)
	 * and sends it; bob receives the map link, and alice's chat looks up the address of the point
	 * (the host's geocoder knows none here, so the link is kept)
	 */
	@Test
	public void sendLocation() throws Exception {
		bob();
		Location fix = new Location("fused");
		fix.setLatitude(48.8584);
		fix.setLongitude(2.2945);
		// the fix the host's fused location provider last gave
		ContactLocation.mLastLocation = fix;

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppTestSupport.idle();
		CreateSessionActivity create = ChatsTab.newChat(main);
		RecyclerView contacts = ((CreateSessionFragment) create.getSupportFragmentManager().findFragmentByTag("addToChatFragment")).getRecyclerView();
		// Waits until the adapter's values include bob's display name before his row is pressed.
		ChatScreens.until("the users", () -> ((CreateSessionRecyclerViewAdapter) contacts.getAdapter()).getValues().toString().contains("Bob Baker"));
		TabsTestSupport.press(ChatsTab.row(contacts, "Bob Baker"));
		// ChatScreens.started yields the intent main fired for RingotelChatActivity after bob was
		// picked.
		RingotelChatActivity chat = Robolectric.buildActivity(RingotelChatActivity.class, ChatScreens.started(main, RingotelChatActivity.class)).setup().get();
		// The attachment menu and the audio player come a second after the start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppTestSupport.idle();
		SessionInfo session = chat.getSessionInfo();
		// A null session id shows that the chat has not been created on the server yet.
		assertNull("a new chat", session.getSessionId());
		TabsTestSupport.press(chat.findViewById(R.id.ibChatMenu));
		ChatScreens.step();
		TabsTestSupport.press(chat.findViewById(R.id.llLocationAttachment));
		AppTestSupport.idle();
		Intent map = shadowOf(chat).getNextStartedActivity();
		assertEquals(GoogleMapActivity.class.getName(), map.getComponent().getClassName());
		GoogleMapActivity screen = Robolectric.buildActivity(GoogleMapActivity.class, map).setup().get();
		AppTestSupport.idle();
		// Scans the map screen's root LinearLayout, keeping the last Button and the last other
		// TextView. Button is tested first because it is itself a TextView.
		LinearLayout root = (LinearLayout) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		TextView shown = null;
		Button send = null;
		for (int i = 0; i < root.getChildCount(); i++) {
			if (root.getChildAt(i) instanceof Button) {
				send = (Button) root.getChildAt(i);
			} else if (root.getChildAt(i) instanceof TextView) {
				shown = (TextView) root.getChildAt(i);
			}
		}
		// The screen shows "lat, lon" with a space, while the message sent carries no space.
		assertEquals("48.8584, 2.2945", shown.getText().toString());
		TabsTestSupport.press(send);
		AppTestSupport.idle();
		assertTrue(screen.isFinishing());
		// Pattern.quote makes the prefix and the dots in the coordinates match literally.
		bob.await("EV MESSAGE \\S+ \\S+ alice \\d+ " + java.util.regex.Pattern.quote(ClientSingleton.LOCATION_PREFIX + "48.8584,2.2945"), 15000);

		MessageInfo sent = null;
		long end = System.currentTimeMillis() + 10000;
		// Loops until a stored message starting with LOCATION_PREFIX exists and getLocationMessage
		// no longer returns the generic chat_location string, or until 10000 ms pass; the last
		// matching message is kept.
		while (System.currentTimeMillis() < end && (sent == null || ClientUtils.getLocationMessage(sent.getId()).equals(chat.getString(R.string.chat_location)))) {
			AppTestSupport.idle();
			for (MessageInfo m : session.getMessages()) {
				if (m.getContent().startsWith(ClientSingleton.LOCATION_PREFIX)) {
					sent = m;
				}
			}
		}
		assertNotNull(sent);
		// Equal to the original link, which shows that no address replaced it.
		assertEquals(ClientSingleton.LOCATION_PREFIX + "48.8584,2.2945", ClientUtils.getLocationMessage(sent.getId()));
	}
}
