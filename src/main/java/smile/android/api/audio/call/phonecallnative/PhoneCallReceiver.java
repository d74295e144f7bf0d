package smile.android.api.audio.call.phonecallnative;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * The receiver of the native phone-state broadcasts (enabled by MobileApplication). It records the
 * native line state in PhoneCallManager and then lets the connection-service receiver put app
 * calls on hold and log the app's outgoing native calls.
 */
public class PhoneCallReceiver extends smile.android.api.audio.call.connectionservice.PhoneCallReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.hasExtra(TelephonyManager.EXTRA_STATE)) {
            PhoneCallManager.getInstance().onGSMStateChanged(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
        }
        super.onReceive(context, intent);
    }
}
