/*
 * Checks the join action of a meeting-invitation notification. Through the shared support, bob
 * sends a type-23 message holding a meeting link, and the test waits for the notification that
 * shows the join-meeting text. It picks the action whose pending intent carries the join-meeting
 * action and fires it. It then expects an ACTION_VIEW activity for the link and no notification
 * posted for bob's chat.
 */
package smile.android.api.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * bob invites alice to a meeting: the notification's join action opens the meeting link.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJoinMeetingTest {

	@AfterClass
	public static void stop() throws Exception {
		NotificationTestSupport.stop();
	}

	/** a meeting invitation offers to join: the meeting link opens */
	@Test
	public void joinMeetingFromNotification() throws Exception {
		String link = "https://127.0.0.1/meet/standup";
		Context context = ClientSingleton.getApplicationContext();
		Notification n = NotificationTestSupport.notificationFor(23, link, context.getString(smile.android.api.R.string.create_join_meeting));
		Notification.Action join = null;
		// Actions are matched by the saved intent's action rather than by title; if several match,
		// the last one wins.
		for (Notification.Action a : n.actions) {
			if (a.actionIntent != null && shadowOf(a.actionIntent).getSavedIntent().getAction().equals(Constants.ACTION_JOIN_MEETING)) {
				join = a;
			}
		}
		assertNotNull(join);
		join.actionIntent.send();
		AppTestSupport.idle();
		Intent opened = shadowOf((android.app.Application) context.getApplicationContext()).getNextStartedActivity();
		assertNotNull(opened);
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(link, opened.getDataString());
		// posted looks up the chat's notification by the session's creation value, which must have
		// nothing posted under it.
		assertTrue(!NotificationTestSupport.posted(NotificationTestSupport.chatWithBob()));
	}
}
