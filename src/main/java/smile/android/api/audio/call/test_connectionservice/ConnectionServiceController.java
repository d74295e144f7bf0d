/*
 * Registers a Telecom phone account whose handle points at MyConnectionService, then reports
 * incoming calls to the system through that account. The handle is built once in the constructor
 * and reused by gotIncomingCall. Closing a call screen and checking for open connections are
 * passed on to static methods of MyConnectionService.
 */
package smile.android.api.audio.call.test_connectionservice;

import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.graphics.drawable.IconCompat;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

public class ConnectionServiceController {
    private final PhoneAccountHandle phoneAccountHandle;

    public ConnectionServiceController(){
        // The cast throws if the drawable is not a BitmapDrawable; the null check below guards
        // only the bitmap.
        Bitmap logo = ((BitmapDrawable) ClientSingleton.getClassSingleton().getResources().getDrawable(R.drawable.ic_ringo_logo_new)).getBitmap();
        // Package name plus a fixed suffix, so the account id is the same on every construction.
        String accountId = ClientSingleton.getApplicationContext().getPackageName()+ ".IT PHONE" +".ConnectionServiceId";
        phoneAccountHandle = new PhoneAccountHandle(new ComponentName(ClientSingleton.getApplicationContext(), MyConnectionService.class), accountId);
        PhoneAccount.Builder builder = PhoneAccount.builder(phoneAccountHandle, "IT PHONE");
        if(logo != null) builder.setIcon(IconCompat.createWithBitmap(logo).toIcon());
        // The account acts both as a call provider and as a connection manager.
        builder.setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_CONNECTION_MANAGER);
        PhoneAccount phoneAccount = builder.build();
        TelecomManager telecomManager = (TelecomManager) ClientSingleton.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
        telecomManager.registerPhoneAccount(phoneAccount);
        ClientSingleton.toLog(getClass().getSimpleName(),"Create phoneAccountHandle="+ phoneAccountHandle+" \nphoneAccount="+ phoneAccount);
    }

    public void gotIncomingCall (LineInfo lineInfo){
        TelecomManager telecomManager = (TelecomManager) ClientSingleton.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
        Bundle extras = new Bundle();
        // Only the line's int hashCode travels in the extras, under the key "lineName", not the
        // LineInfo itself.
        extras.putInt("lineName", lineInfo.hashCode());

        try {
            telecomManager.addNewIncomingCall(phoneAccountHandle, extras);
        } catch (Exception e) {
            // Any failure to hand the call to Telecom is logged and falls back to creating a media
            // session.
            ClientSingleton.toLog(getClass().getSimpleName(), "IncomingCall Exception: " + e.getMessage());
            ClientSingleton.getClassSingleton().createMediaSession();
        }
    }

    public void closeCallScreen (LineInfo lineInfo){
        MyConnectionService.closeCallScreen(lineInfo);
    }

    public boolean isTelephonyConnectionIsEmpty (){
        return MyConnectionService.isTelephonyConnectionIsEmpty();
    }
}
