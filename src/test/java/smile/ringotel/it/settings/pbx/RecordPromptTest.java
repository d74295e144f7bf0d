package smile.ringotel.it.settings.pbx;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.MainActivity;
import smile.TabsTestSupport;
import smile.ringotel.it.R;

/**
 * The greeting prompt: recorded with the microphone button and saved, it is uploaded to the
 * server as the user's voicemail greeting.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordPromptTest {

	@Test
	public void recordedGreetingUploaded() throws Exception {
		byte[] greeting = recordAndSave(false);
		// a WAV file: RIFF header and some recorded sound
		assertTrue(greeting.length > 44 && new String(greeting, 0, 4, "US-ASCII").equals("RIFF"));
	}

	/** Recording stopped with the microphone button before Save is uploaded too. */
	@Test
	public void stoppedThenSavedGreetingUploaded() throws Exception {
		assertTrue(recordAndSave(true).length > 44);
	}

	/** Records for a second, stopped first if asked, saves, and gives the greeting uploaded then. */
	private static byte[] recordAndSave(boolean stopFirst) throws Exception {
		MainActivity main = AppTestSupport.signedIn("alice");
		byte[] before = AppTestSupport.server().file("alice-$voicemail_greeting$.wav");
		RecordPromptActivity prompt = new RecordPromptActivity(main);
		prompt.show();
		AppTestSupport.idle();
		TabsTestSupport.press(prompt.findViewById(R.id.ibMicrophone));
		Thread.sleep(1000);
		AppTestSupport.idle();
		if (stopFirst) {
			TabsTestSupport.press(prompt.findViewById(R.id.ibMicrophone));
			AppTestSupport.idle();
		}
		TabsTestSupport.press(prompt.findViewById(R.id.tvSave));
		byte[] greeting = before;
		long end = System.currentTimeMillis() + 10000;
		// each upload stores a new copy at the stand-in
		while (greeting == before && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
			greeting = AppTestSupport.server().file("alice-$voicemail_greeting$.wav");
		}
		assertTrue("uploaded", greeting != before);
		return greeting;
	}
}
