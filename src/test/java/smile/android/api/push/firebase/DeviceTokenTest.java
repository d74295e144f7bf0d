package smile.android.api.push.firebase;

import static org.junit.Assert.assertEquals;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.AppTestSupport;

/**
 * The push service hands the app a new device token: the app registers it at the server for this
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTokenTest {

	@Test
	public void tokenRegisteredAtServer() throws Exception {
		AppTestSupport.startProcess();
		AppTestSupport.signedIn("alice");
		// With no token kept, the sign-in has the app's worker ask the push service for one.
		WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
		long end = System.currentTimeMillis() + 15000;
		List<WorkInfo> ran = work.getWorkInfosByTag(FirebaseRegistrationWorker.class.getName()).get();
		while ((ran.isEmpty() || !ran.get(0).getState().isFinished()) && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
			ran = work.getWorkInfosByTag(FirebaseRegistrationWorker.class.getName()).get();
		}
		assertEquals(1, ran.size());
		assertEquals(1, ran.get(0).getRunAttemptCount());
		FirebaseRegistrationWorker.sendRegistrationToServer("fcm-token-alice-1");
		Map<String, Object> registered = AppTestSupport.registeredToken("alice");
		assertEquals("fcm-token-alice-1", registered.get("token"));
		assertEquals("gcm", registered.get("service"));
	}
}
