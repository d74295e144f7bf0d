/*
 * Checks that the call screen holds and releases a wake lock as the proximity sensor changes. A
 * shadow proximity sensor is added before the call starts, and the call to bob is connected. Once
 * the call screen shows his name, the app must have registered a sensor listener. A reading of 0
 * must leave the latest wake lock held. A reading of 5 must release that lock and leave a newer,
 * held one.
 */
package smile.android.api.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import smile.TabsTestSupport;
import smile.android.api.audio.call.CallTestSupport;

/**
 * In a call, the phone held to the ear blanks the screen (proximity wake lock) and taken away
 * lights it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ProximitySensorTest {

	@After
	public void stop() throws Exception {
		CallTestSupport.stop();
	}

	@Test
	public void earBlanksScreen() throws Exception {
		// The host has a proximity sensor.
		ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The sensor is added before start so it is present when the call screen registers its
		// listeners.
		sensors.addSensor(proximity);
		CallTestSupport.start();
		CallTestSupport.connected();
		assertEquals(3, CallTestSupport.client().getLine("line1").getState());
		// The call screen is shown, so the app listens to the sensors.
		TabsTestSupport.waitUntil("the call screen", () -> CallTestSupport.callScreen().contains("Bob Baker"));
		assertFalse(sensors.getListeners().isEmpty());

		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build());
		// getLatestWakeLock returns the lock created last, so this takes the one the near reading
		// produced.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5f}).build());
		assertFalse(lock.isHeld());
		// The far reading does more than release: a different wake lock, created after the first,
		// must now be held.
		assertTrue(ShadowPowerManager.getLatestWakeLock() != lock && ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
