/*
 * Drives the app through a mobile call that arrives during an app call. alice dials bob's peer,
 * and once bob answers and a line reaches state 3, two phone-state broadcasts go to the app. The
 * test then expects that same line object to reach state 4, and bob's peer to report state 4 as
 * well. The await helper polls the connector's lines until one has the wanted state.
 */
package smile.android.api.audio.call.connectionservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.cti.phone.PhoneTestSupport.Peer;

/**
 * alice talks to bob in the app when a mobile (GSM) call comes in and is taken: the phone-state
 * receiver puts the app call on hold.
 */
@RunWith(RobolectricTestRunner.class)
public class GsmCallHoldTest {

	private Peer bob;

	@After
	public void stop() throws Exception {
		// bob stays null when sign-in or creating the temp directory throws before the peer is
		// built, so the check keeps teardown from adding a null-pointer error.
		if (bob != null) {
			bob.quit();
		}
	}

	private static void phoneState(String state) throws Exception {
		ClientApplication app = ClientSingleton.getApplicationContext();
		// setPackage limits delivery to the app's own receivers, and the incoming number is
		// attached as a real phone-state broadcast would carry one.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(app.getPackageName())
			.putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+15550100"));
		// Idling lets the receiver run before the caller inspects any line.
		AppTestSupport.idle();
	}

	private static LineInfo await(int state) throws Exception {
		// Polls for up to 15 seconds and returns the first line found in the state, or null on
		// timeout so the caller's assertion reports it.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			for (LineInfo line : ClientSingleton.getClassSingleton().getClientConnector().getLines()) {
				if (line.getState() == state) {
					return line;
				}
			}
			AppTestSupport.idle();
		}
		return null;
	}

	@Test
	public void gsmCallHoldsAppCall() throws Exception {
		AppTestSupport.signedIn("alice");
		File home = Files.createTempDirectory("gsm-bob").toFile();
		bob = new Peer(AppTestSupport.server().getPort(), "bob", "bob-pass", home);
		ClientSingleton.getClassSingleton().getClientConnector().makeCall("102");
		// bob's peer must see the call ring (state 2) before answer is sent to it.
		bob.await("EV STATE \\S+ 2 .*", 15000);
		bob.send("answer");
		LineInfo talking = await(3);
		assertNotNull(talking);

		// The ringing and off-hook states must both be sent, in that order, before the hold is
		// expected.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
		// The call with bob is the one held, and bob hears it held.
		assertEquals(talking, await(4));
		bob.await("EV STATE \\S+ 4 .*", 10000);
	}
}
