package smile.android.api.push.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.client.ClientSettings;

/**
 * A new device token while the client is signed out is kept on the device; at the next sign-in
 * the kept token is registered at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenSentOnSignInTest {

	@Test
	public void keptTokenSentOnSignIn() throws Exception {
		AppTestSupport.signedInThenExited("alice");
		FirebaseRegistrationJobIntentService.sendRegistrationToServer("fcm-token-alice-2");
		assertEquals("fcm-token-alice-2", ClientSettings.getLocalString(FirebaseRegistrationJobIntentService.PROPERTY_REG_ID, ""));
		assertTrue(AppTestSupport.server().deviceTokens("alice").isEmpty());

		AppTestSupport.signIn("alice");
		Map<String, Object> registered = AppTestSupport.registeredToken("alice");
		assertEquals("fcm-token-alice-2", registered.get("token"));
	}
}
