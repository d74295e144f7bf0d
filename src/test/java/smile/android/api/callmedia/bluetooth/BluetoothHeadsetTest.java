/*
 * Checks that the app follows a headset's connection through the headset state broadcast. After
 * sign-in, the singleton's Bluetooth listeners are attached and a remote device is taken from the
 * adapter. The headset helper then broadcasts connected and then disconnected for that device.
 * After each broadcast, the singleton's connected flag and, on connect, its connected device are
 * checked.
 */
package smile.android.api.callmedia.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smile.AppTestSupport;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * A Bluetooth headset connects and disconnects: the app's headset receiver follows it, so calls
 * go to the headset while it is connected.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothHeadsetTest {

	private static void headset(BluetoothDevice device, int state) throws Exception {
		ClientApplication app = ClientSingleton.getApplicationContext();
		// No package is set, so any receiver registered for this action gets it; the device extra
		// names which device changed.
		app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
			.putExtra(BluetoothHeadset.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		AppTestSupport.idle();
	}

	@Test
	public void headsetConnectsAndDisconnects() throws Exception {
		AppTestSupport.signedIn("alice");
		ClientSingleton singleton = ClientSingleton.getClassSingleton();
		// The listeners are attached before any broadcast, so the state changes have a receiver to
		// see them.
		singleton.connectBluetoothListeners();
		BluetoothAdapter adapter = ((BluetoothManager) ClientSingleton.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		assertFalse(singleton.isBluetoothDeviceConnected());

		headset(device, BluetoothHeadset.STATE_CONNECTED);
		assertTrue(singleton.isBluetoothDeviceConnected());
		assertEquals(device, singleton.getConnectedBluetoothDevice());

		headset(device, BluetoothHeadset.STATE_DISCONNECTED);
		assertFalse(singleton.isBluetoothDeviceConnected());
	}
}
