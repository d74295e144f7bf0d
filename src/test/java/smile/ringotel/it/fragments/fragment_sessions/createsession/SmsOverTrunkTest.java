/*
 * Signs carol in, opens the SMS screen for a phone number, types a text and sends it. It then
 * checks the server's record of the message and that the chat screen was started. sent() asks the
 * server's searchMessages endpoint, over HTTP with carol's credentials, for the text and returns
 * the type-20 result. The test polls it until that result appears, then parses its content field
 * as JSON to check the trunk id, sender label and number.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import smile.AppTestSupport;
import smile.TabsTestSupport;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

/**
 * carol (whose account has one SMS trunk at the stand-in) writes an SMS to a phone number on the
 * SMS screen: it goes out over her trunk and the screen opens the chat it went into.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsOverTrunkTest {

	@Test
	public void smsGoesOutOverTheTrunk() throws Exception {
		AppTestSupport.server();
		AppTestSupport.signIn("carol");
		// The contactId extra carries the phone number itself here.
		Intent open = new Intent(RuntimeEnvironment.getApplication(), CreateSessionForSMS.class).putExtra("contactId", "+15550007777");
		CreateSessionForSMS screen = Robolectric.buildActivity(CreateSessionForSMS.class, open).setup().get();
		((EditText) screen.findViewById(R.id.etChatMessage)).setText("Parcel at the door");
		TabsTestSupport.press(screen.findViewById(R.id.ivSendSmsButton));

		TabsTestSupport.waitUntil("sms at the server", () -> sent("Parcel at the door") != null);
		JSONObject sms = new JSONObject(sent("Parcel at the door").getString("content"));
		assertEquals("t-sms", sms.getString("trunkid"));
		assertEquals("SMS line", sms.getString("from"));
		// Only the ending is checked, so a stored number of +15550007777 or 15550007777 both pass;
		// the failure message shows the stored number.
		assertTrue(sms.getString("number"), sms.getString("number").endsWith("5550007777"));
		// Pending work runs before the screen's next started activity is read.
		AppTestSupport.idle();
		Intent chat = shadowOf(screen).getNextStartedActivity();
		// The next activity the SMS screen started must be the chat screen.
		assertEquals(RingotelChatActivity.class.getName(), chat.getComponent().getClassName());
	}

	/** carol's SMS message (type 20) with the text, as the stand-in holds it, or null. */
	private static JSONObject sent(String text) {
		try {
			// address() supplies the host and port of the server started at the top of the test.
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + AppTestSupport.address() + "/post/searchMessages").openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			// The Basic header is carol's name and password, joined by a colon and Base64-encoded.
			c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("carol:carol-pass".getBytes(StandardCharsets.UTF_8)));
			try (OutputStream out = c.getOutputStream()) {
				// The request body is a JSON object with one field, text.
				out.write(new JSONObject().put("text", text).toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = c.getInputStream()) {
				// The response's result array may hold several messages; the loop returns the
				// first of type 20 and passes over the rest.
				JSONArray found = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("result");
				for (int i = 0; i < found.length(); i++) {
					if (found.getJSONObject(i).getInt("type") == 20) {
						return found.getJSONObject(i);
					}
				}
			}
			// Null means not found yet, which makes waitUntil ask again.
			return null;
		} catch (Exception e) {
			// Any HTTP or JSON failure ends the wait at once as a test failure rather than being
			// retried.
			throw new AssertionError(e);
		}
	}
}
