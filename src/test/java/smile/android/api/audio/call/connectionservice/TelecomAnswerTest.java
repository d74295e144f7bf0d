package smile.android.api.audio.call.connectionservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telecom.Connection;
import android.telecom.TelecomManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;

import smile.AppTestSupport;
import smile.android.api.audio.call.CallTestSupport;

/**
 * bob calls alice: telecom asks the app's connection service for the incoming call's connection,
 * which rings with bob as caller; answered on the system's call screen, the call connects.
 */
@RunWith(RobolectricTestRunner.class)
public class TelecomAnswerTest {

	@After
	public void stop() throws Exception {
		CallTestSupport.stop();
	}

	@Test
	public void answeredOnSystemCallScreen() throws Exception {
		ShadowTelecomManager telecom = shadowOf(CallTestSupport.start().getSystemService(TelecomManager.class));
		telecom.setCallRequestMode(ShadowTelecomManager.CallRequestMode.MANUAL);
		CallTestSupport.bob.send("call 101");
		long end = System.currentTimeMillis() + 15000;
		while (telecom.getAllIncomingCalls().isEmpty() && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
		}
		// telecom hands the app's connection service its connection request
		Connection call = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
		assertTrue(call instanceof MyConnection);
		assertEquals(Connection.STATE_RINGING, call.getState());
		assertEquals("Bob Baker", call.getCallerDisplayName());
		assertEquals("102", call.getAddress().getSchemeSpecificPart());

		call.onAnswer();
		CallTestSupport.bob.await("EV STATE line1 3 .*", 10000);
		AppTestSupport.idle();
		assertEquals(3, CallTestSupport.client().getLine("line1").getState());
	}
}
