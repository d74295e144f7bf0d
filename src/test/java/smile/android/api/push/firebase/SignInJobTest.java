package smile.android.api.push.firebase;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.firebase.jobdispatcher.JobService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;

/**
 * The app left its connection; the job dispatcher then runs the app's sign-in job, which signs
 * the client in again, so a new device token is registered at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobTest {

	@Test
	public void signInJobSignsIn() throws Exception {
		AppTestSupport.signedInThenExited("alice");

		Intent job = new Intent(JobService.ACTION_EXECUTE).putExtra(JobService.EXTRA_TAG, "singIn");
		Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1);
		// signed in again: a new token goes straight to the server
		FirebaseRegistrationJobIntentService.sendRegistrationToServer("fcm-token-alice-3");
		Map<String, Object> registered = AppTestSupport.registeredToken("alice");
		assertEquals("fcm-token-alice-3", registered.get("token"));
	}
}
