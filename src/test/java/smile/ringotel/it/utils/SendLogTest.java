package smile.ringotel.it.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.ringotel.it.R;

/**
 * Send the log: Yes on the send-log screen collects the device's log (logcat, a stand-in here)
 * under the app's header and hands it to a mail app.
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogTest {

	@Test
	public void logHandedToMail() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		SendLog sendLog = Robolectric.buildActivity(SendLog.class).setup().get();
		TabsTestSupport.press(sendLog.findViewById(R.id.btYes));
		while (shadowOf(sendLog).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
		}
		Intent mail = shadowOf(sendLog).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		String log = new String(Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath()));
		assertTrue(log.contains("Package name: smile.ringotel.it"));
		assertTrue(sendLog.isFinishing());
	}
}
