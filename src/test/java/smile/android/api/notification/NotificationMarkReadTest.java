/*
 * Checks the mark-read action of a chat notification. bob sends a type-1 message, and the test
 * finds its notification and the chat session and confirms a notification is posted for that
 * session. It fires the action found by its localized title. Then the notification must be gone
 * and the chat's unread count must fall to 0 within ten seconds.
 */
package smile.android.api.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.SessionInfo;

/**
 * bob writes to alice: the notification's mark-read action removes it and reads the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationMarkReadTest {

	@AfterClass
	public static void stop() throws Exception {
		NotificationTestSupport.stop();
	}

	/** mark-read removes the notification and reads the chat */
	@Test
	public void markReadFromNotification() throws Exception {
		Notification n = NotificationTestSupport.notificationFor(1, "Call me back", "Call me back");
		SessionInfo session = NotificationTestSupport.chatWithBob();
		// The lookup uses the session's creation value cast to int as the notification id.
		assertTrue(NotificationTestSupport.posted(session));
		Context context = ClientSingleton.getApplicationContext();
		NotificationTestSupport.action(n, context.getString(smile.android.api.R.string.message_mark_as_read)).actionIntent.send();
		AppTestSupport.idle();
		assertTrue(!NotificationTestSupport.posted(session));
		// The count is polled rather than read once after the single idle above.
		long end = System.currentTimeMillis() + 10000;
		while (ClientSingleton.getClassSingleton().getNewMessagesCount(session) > 0 && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
		}
		assertEquals(0, ClientSingleton.getClassSingleton().getNewMessagesCount(session));
	}
}
