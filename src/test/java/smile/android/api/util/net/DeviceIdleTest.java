package smile.android.api.util.net;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import com.smile.telephony.sip.SipDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * The phone dozes and wakes up again (device idle mode): the network may have been cut
 * meanwhile, so the client registers at the server again.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceIdleTest {

	@Test
	public void wakeUpRegistersAgain() throws Exception {
		AppTestSupport.signedIn("alice");
		long registered = SipDevice.getLastRegistrationTime();
		// the phone dozes and leaves device idle mode (the host broadcasts each change)
		PowerManager power = ClientSingleton.getApplicationContext().getSystemService(PowerManager.class);
		shadowOf(power).setIsDeviceIdleMode(true);
		AppTestSupport.idle();
		shadowOf(power).setIsDeviceIdleMode(false);
		long end = System.currentTimeMillis() + 15000;
		while (SipDevice.getLastRegistrationTime() <= registered && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
		}
		assertTrue(SipDevice.getLastRegistrationTime() > registered);
	}
}
