/*
 * Feeds the app a call push as the push service would hand it in, then checks the telecom side.
 * After sign-in, a message whose caller data is a number and a name joined by a comma is passed to
 * startPushCall. The test waits up to 15 seconds for exactly one incoming telecom call. It then
 * checks that the app keeps a push line with that number and name, and that the call's extras
 * carry the line's hash code under the line-name key.
 */
package smile.android.api.push.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telecom.TelecomManager;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;

import smile.AppTestSupport;
import smile.android.api.audio.call.connectionservice.ConnectionServiceController;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * A call push handed in as the push service would: the app shows the incoming call through
 * telecom with the caller from the push.
 */
@RunWith(RobolectricTestRunner.class)
public class PushCallTest {

	@Test
	public void pushShowsIncomingCall() throws Exception {
		ClientApplication app = ClientSingleton.getApplicationContext();
		AppTestSupport.startProcess();
		AppTestSupport.signedIn("alice");
		// The caller value "102,Bob Baker" is expected to split at the comma into number 102 and
		// name Bob Baker, as the later assertions check.
		RemoteMessage push = new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("caller", "102,Bob Baker").build();
		app.startPushCall(push);
		ShadowTelecomManager telecom = shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
		long end = System.currentTimeMillis() + 15000;
		while (telecom.getAllIncomingCalls().isEmpty() && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
		}
		assertEquals(1, telecom.getAllIncomingCalls().size());
		assertTrue("the push's line is kept", ClientSingleton.getClassSingleton().hasPushLineInfo());
		PushLineInfo line = (PushLineInfo) ClientSingleton.getClassSingleton().getPushLineInfo();
		assertEquals("102", line.getNumber());
		assertEquals("Bob Baker", line.getContactName());
		// The telecom call is tied back to the kept push line through the line's hash code in its
		// extras.
		assertEquals(line.hashCode(), telecom.getOnlyIncomingCall().extras.getInt(ConnectionServiceController.LINE_NAME));
	}
}
