package smile.android.api.m1;

import android.content.Intent;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;

/**
 * The "nearby" mode: while the user shares the location, the contacts nearby are looked up again
 * each time the mode is switched on.
 */
public class M1Utils {

    public static final String KEY_NEARBY_FOREGROUND = "keyNearByForeground";

    private M1Utils() {
    }

    public static boolean isNearByForegroundMode() {
        return ClientSettings.getLocalBoolean(KEY_NEARBY_FOREGROUND, false);
    }

    /**
     * Stores the mode; switching it on asks the screens to look for the contacts nearby.
     */
    public static void switchNearByForegroundMode(boolean enable) {
        boolean wasEnabled = isNearByForegroundMode();
        ClientSettings.setLocalParameter(KEY_NEARBY_FOREGROUND, enable);
        ClientSingleton.toLog("M1Utils", "switchNearByForegroundMode " + wasEnabled + " -> " + enable);
        if (enable && !wasEnabled) {
            ClientSingleton.getApplicationContext().sendBroadcast(new Intent(Constants.FIND_CONTACT_BY));
        }
    }
}
