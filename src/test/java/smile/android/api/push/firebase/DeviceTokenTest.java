package smile.android.api.push.firebase;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;

/**
 * The push service hands the app a new device token: the app registers it at the server for this
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTokenTest {

	@Test
	public void tokenRegisteredAtServer() throws Exception {
		AppTestSupport.signedIn("alice");
		FirebaseRegistrationWorker.sendRegistrationToServer("fcm-token-alice-1");
		Map<String, Object> registered = AppTestSupport.registeredToken("alice");
		assertEquals("fcm-token-alice-1", registered.get("token"));
		assertEquals("gcm", registered.get("service"));
	}
}
