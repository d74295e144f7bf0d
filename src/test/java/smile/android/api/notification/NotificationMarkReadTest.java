package smile.android.api.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.cti.phone.PhoneTestSupport.Peer;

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
		assertTrue(NotificationTestSupport.posted(session));
		Context context = ClientSingleton.getApplicationContext();
		NotificationTestSupport.action(n, context.getString(smile.android.api.R.string.message_mark_as_read)).actionIntent.send();
		AppTestSupport.idle();
		assertTrue(!NotificationTestSupport.posted(session));
		long end = System.currentTimeMillis() + 10000;
		while (ClientSingleton.getClassSingleton().getNewMessagesCount(session) > 0 && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
		}
		assertEquals(0, ClientSingleton.getClassSingleton().getNewMessagesCount(session));
	}
}
