package smile.android.api.callmedia.bluetooth.newbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

public class BluetoothUtils {


    /**
     * Checks whether the device supports bluetooth feature
     *
     * @return true if bluetooth is available otherwise false
     */
    public static boolean bluetoothAvailable() {
        // A null default adapter means the device has no Bluetooth hardware. It says nothing about
        // whether Bluetooth is switched on.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }


    /**
     * Checks whether the device supports bluetooth low energy feature
     *
     * @param context context
     * @return true if bluetooth low energy is available otherwise false
     */
    public static boolean bluetoothLeAvailable(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


}
