package smile.android.api.util.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Device checks for vendors whose battery savers stop background services.
 */
public class BatteryOptimization {

    /**
     * True on Xiaomi devices, told by the maker or by the MIUI security center being installed.
     */
    public static boolean isMiui(Context context) {
        if ("xiaomi".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        try {
            context.getPackageManager().getPackageInfo("com.miui.securitycenter", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
