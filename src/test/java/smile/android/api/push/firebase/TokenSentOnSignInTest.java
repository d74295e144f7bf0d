package smile.android.api.push.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.client.ClientSettings;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * A new device token while the client is signed out is kept on the device; at the next sign-in
 * the kept token is registered at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class TokenSentOnSignInTest {

	@Test
	public void keptTokenSentOnSignIn() throws Exception {
		AppTestSupport.signedIn("alice");
		ClientSingleton singleton = ClientSingleton.getClassSingleton();
		singleton.onExit();
		long end = System.currentTimeMillis() + 15000;
		while (singleton.getClientConnector().getUserState() != 0 && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
		}
		FirebaseRegistrationJobIntentService.sendRegistrationToServer("fcm-token-alice-2");
		assertEquals("fcm-token-alice-2", ClientSettings.getLocalString(FirebaseRegistrationJobIntentService.PROPERTY_REG_ID, ""));
		assertTrue(AppTestSupport.server().deviceTokens("alice").isEmpty());

		AppTestSupport.signIn("alice");
		Map<String, Map<String, Object>> tokens = AppTestSupport.server().deviceTokens("alice");
		while (tokens.isEmpty() && System.currentTimeMillis() < end + 15000) {
			AppTestSupport.idle();
			tokens = AppTestSupport.server().deviceTokens("alice");
		}
		assertEquals(1, tokens.size());
		assertEquals("fcm-token-alice-2", tokens.values().iterator().next().get("token"));
	}
}
