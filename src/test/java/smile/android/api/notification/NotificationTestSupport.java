package smile.android.api.notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.nio.file.Files;


import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.cti.phone.PhoneTestSupport.Peer;

/**
 * alice runs the app; bob (another JVM) writes to her. Each job is a class of its own: Robolectric
 * starts a new application for each test method while the app's statics keep the first one.
 */
public class NotificationTestSupport {

	static Peer bob;

	static synchronized void start() throws Exception {
		if (bob == null) {
			AppTestSupport.signedIn("alice");
			File home = Files.createTempDirectory("notif-bob").toFile();
			bob = new Peer(AppTestSupport.server().getPort(), "bob", "bob-pass", home);
		}
	}

	static void stop() throws Exception {
		if (bob != null) {
			bob.quit();
			bob = null;
		}
	}

	static NotificationManager manager() {
		// statics outlive a test method: the app posts through the manager of the application it started with
		return (NotificationManager) ClientSingleton.getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** bob writes text of the type; waits for the app's notification that shows it */
	static Notification notificationFor(int type, String text, String shown) throws Exception {
		start();
		bob.send("send alice " + type + " " + text);
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			AppTestSupport.idle();
			for (Notification n : shadowOf(manager()).getAllNotifications()) {
				NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
				if (style != null) {
					for (NotificationCompat.MessagingStyle.Message m : style.getMessages()) {
						if (shown.contentEquals(m.getText())) {
							return n;
						}
					}
				}
			}
		}
		throw new AssertionError("no notification shows " + shown + ": " + shadowOf(manager()).getAllNotifications());
	}

	static SessionInfo chatWithBob() {
		ContactInfo contact = ClientSingleton.getClassSingleton().getClientConnector().getContact("bob");
		return ClientSingleton.getClassSingleton().getClientConnector().getSession(contact);
	}

	static Notification.Action action(Notification n, String title) {
		for (Notification.Action a : n.actions) {
			if (title.contentEquals(a.title)) {
				return a;
			}
		}
		throw new AssertionError("no action " + title);
	}

	static boolean posted(SessionInfo session) {
		return shadowOf(manager()).getNotification((int) session.getCreated()) != null;
	}
}
