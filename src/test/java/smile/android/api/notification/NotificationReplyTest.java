/*
 * Checks that a reply typed into a chat notification reaches the sender. bob sends a message, and
 * the reply action is found by its localized title. Its pending intent is sent with a fill-in
 * intent that carries remote-input results. bob's peer must then receive a message from alice with
 * the reply text.
 */
package smile.android.api.notification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * bob writes to alice: the reply typed into the app's notification reaches him.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationReplyTest {

	@AfterClass
	public static void stop() throws Exception {
		NotificationTestSupport.stop();
	}

	/** the reply typed into the notification reaches bob */
	@Test
	public void replyFromNotification() throws Exception {
		Notification n = NotificationTestSupport.notificationFor(1, "Lunch at noon?", "Lunch at noon?");
		Context context = ClientSingleton.getApplicationContext();
		Notification.Action reply = NotificationTestSupport.action(n, context.getString(smile.android.api.R.string.message_reply));
		// The fill-in intent gets the results under the reply key from the app's constants, as the
		// system's notification UI would add them.
		Intent fill = new Intent();
		Bundle results = new Bundle();
		results.putCharSequence(Constants.ACTION_EXTRAS_REPLY, "Yes, see you");
		RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(Constants.ACTION_EXTRAS_REPLY).build()}, fill, results);
		// Sending with a fill-in intent merges its extras into the pending intent's own, which
		// carries the typed text to the app.
		reply.actionIntent.send(context, 0, fill);
		AppTestSupport.idle();
		// The pattern requires type 1 from alice and the exact text; the two fields matched by \S+
		// may hold anything.
		NotificationTestSupport.bob.await("EV MESSAGE \\S+ \\S+ alice 1 Yes, see you", 15000);
	}
}
