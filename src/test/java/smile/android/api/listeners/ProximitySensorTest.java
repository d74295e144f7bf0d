package smile.android.api.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;
import smile.cti.phone.PhoneTestSupport.Peer;

/**
 * In a call, the phone held to the ear blanks the screen (proximity wake lock) and taken away
 * lights it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ProximitySensorTest {

	private Peer bob;

	@After
	public void stop() throws Exception {
		if (bob != null) {
			bob.quit();
		}
	}

	@Test
	public void earBlanksScreen() throws Exception {
		AppTestSupport.signedIn("alice");
		ClientSingleton singleton = ClientSingleton.getClassSingleton();
		ShadowSensorManager sensors = shadowOf((SensorManager) singleton.getSystemService(Context.SENSOR_SERVICE));
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		sensors.addSensor(proximity);
		File home = Files.createTempDirectory("prox-bob").toFile();
		bob = new Peer(AppTestSupport.server().getPort(), "bob", "bob-pass", home);
		singleton.getClientConnector().makeCall("102");
		bob.await("EV STATE \\S+ 2 .*", 15000);
		bob.send("answer");
		long end = System.currentTimeMillis() + 15000;
		LineInfo line = null;
		while ((line == null || line.getState() != 3) && System.currentTimeMillis() < end) {
			AppTestSupport.idle();
			line = singleton.getActiveLine();
		}
		assertEquals(3, line.getState());
		// the call screen is shown: the app listens to the sensors
		singleton.registerSensorsListeners(true);
		assertFalse(sensors.getListeners().isEmpty());

		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build());
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5f}).build());
		assertFalse(lock.isHeld());
		assertTrue(ShadowPowerManager.getLatestWakeLock() != lock && ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
