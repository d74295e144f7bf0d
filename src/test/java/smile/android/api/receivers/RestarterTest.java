/*
 * Checks that a boot broadcast brings an exited client back. After alice signs in and exits, a
 * boot-completed intent is sent to the app's package. The test then polls for up to 15 seconds
 * until the connector's user state is no longer 0.
 */
package smile.android.api.receivers;

import static org.junit.Assert.assertNotEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * The app left its connection (exit); the phone then boots: the restarter receiver connects the
 * client again.
 */
@RunWith(RobolectricTestRunner.class)
public class RestarterTest {

	@Test
	public void bootReconnects() throws Exception {
		AppTestSupport.signedInThenExited("alice");
		ClientSingleton singleton = ClientSingleton.getClassSingleton();

		ClientApplication app = ClientSingleton.getApplicationContext();
		// setPackage keeps the broadcast within the app, so only its receivers get it.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
		long end = System.currentTimeMillis() + 15000;
		// State 0 is what the exit leaves, and any other value counts as reconnected.
		while (singleton.getClientConnector().getUserState() == 0 && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
		}
		assertNotEquals(0, singleton.getClientConnector().getUserState());
	}
}
