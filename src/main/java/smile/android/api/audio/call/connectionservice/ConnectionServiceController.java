package smile.android.api.audio.call.connectionservice;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.core.graphics.drawable.IconCompat;

import smile.android.api.R;
import smile.android.api.audio.call.test_connectionservice.MyConnectionService;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

/**
 * Hands the app's calls to the system telecom service. Two phone accounts point at
 * MyConnectionService: the default account, a call provider the user may enable in the system
 * calling accounts (the system call screen and car kits then show the app's calls), and a
 * self-managed account used while the default one is not enabled. Each call reaches
 * MyConnectionService with its line hash in the extra "lineName".
 */
public class ConnectionServiceController {

    private static final String TAG = "ConnectionServiceController";
    public static final String LINE_NAME = "lineName";

    private static ConnectionServiceController instance;

    private PhoneAccountHandle defaultHandle;
    private PhoneAccountHandle selfManagedHandle;
    private boolean currentConnectionSelfManaged = true;

    public static synchronized ConnectionServiceController getInstance() {
        if (instance == null) {
            instance = new ConnectionServiceController();
        }
        return instance;
    }

    private ConnectionServiceController() {
    }

    private TelecomManager getTelecomManager() {
        return (TelecomManager) ClientSingleton.getApplicationContext().getSystemService(Context.TELECOM_SERVICE);
    }

    private String getLabel() {
        return ClientSingleton.getApplicationContext().getString(R.string.app_name);
    }

    private synchronized PhoneAccountHandle getDefaultHandle() {
        if (defaultHandle == null) {
            Context context = ClientSingleton.getApplicationContext();
            defaultHandle = new PhoneAccountHandle(new ComponentName(context, MyConnectionService.class),
                    context.getPackageName() + ".ConnectionServiceId");
        }
        return defaultHandle;
    }

    private synchronized PhoneAccountHandle getSelfManagedHandle() {
        if (selfManagedHandle == null) {
            Context context = ClientSingleton.getApplicationContext();
            selfManagedHandle = new PhoneAccountHandle(new ComponentName(context, MyConnectionService.class),
                    context.getPackageName() + ".SelfManagedConnectionServiceId");
        }
        return selfManagedHandle;
    }

    private PhoneAccount.Builder getAccountBuilder(PhoneAccountHandle handle) {
        PhoneAccount.Builder builder = PhoneAccount.builder(handle, getLabel());
        Bitmap logo = BitmapFactory.decodeResource(ClientSingleton.getClassSingleton().getResources(), R.drawable.ic_ringo_logo_new);
        if (logo != null) {
            builder.setIcon(IconCompat.createWithBitmap(logo).toIcon(ClientSingleton.getApplicationContext()));
        }
        builder.addSupportedUriScheme(PhoneAccount.SCHEME_TEL);
        builder.addSupportedUriScheme(PhoneAccount.SCHEME_SIP);
        return builder;
    }

    /**
     * Registers (again) the default call-provider account. The user still has to enable it.
     */
    public PhoneAccountHandle registerDefaultPhoneAccount() throws Exception {
        PhoneAccountHandle handle = getDefaultHandle();
        PhoneAccount account = getAccountBuilder(handle)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER
                        | PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING
                        | PhoneAccount.CAPABILITY_VIDEO_CALLING)
                .build();
        getTelecomManager().registerPhoneAccount(account);
        ClientSingleton.toLog(TAG, "registerDefaultPhoneAccount " + handle);
        return handle;
    }

    public void unregisterDefaultPhoneAccount() throws Exception {
        getTelecomManager().unregisterPhoneAccount(getDefaultHandle());
        ClientSingleton.toLog(TAG, "unregisterDefaultPhoneAccount " + defaultHandle);
    }

    /**
     * @return the registered default account, or null
     */
    public PhoneAccount getDefaultPhoneAccount() throws Exception {
        return getTelecomManager().getPhoneAccount(getDefaultHandle());
    }

    /**
     * Turning on registers the default account and opens the system calling accounts, where the
     * user enables it; the screen comes back to activity with requestCode. Turning off removes
     * the account.
     */
    public void setPhoneAccountEnabled(Activity activity, boolean enabled, int requestCode) throws Exception {
        if (enabled) {
            registerDefaultPhoneAccount();
            Intent intent = new Intent(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
            if (activity != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ClientSingleton.getApplicationContext().startActivity(intent);
            }
        } else {
            unregisterDefaultPhoneAccount();
        }
    }

    /**
     * Whether the connection of the current call belongs to the self-managed account, so the app
     * shows its own call screen.
     */
    public boolean isCurrentConnectionSelfManaged() {
        return currentConnectionSelfManaged;
    }

    /**
     * The enabled default account, else the self-managed one (registered on first use).
     */
    private PhoneAccountHandle selectHandle() throws Exception {
        PhoneAccount account = getDefaultPhoneAccount();
        if (account != null && account.isEnabled()) {
            currentConnectionSelfManaged = false;
            return account.getAccountHandle();
        }
        currentConnectionSelfManaged = true;
        PhoneAccountHandle handle = getSelfManagedHandle();
        if (getTelecomManager().getPhoneAccount(handle) == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getTelecomManager().registerPhoneAccount(getAccountBuilder(handle)
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED
                            | PhoneAccount.CAPABILITY_SUPPORTS_VIDEO_CALLING
                            | PhoneAccount.CAPABILITY_VIDEO_CALLING)
                    .build());
        }
        return handle;
    }

    /**
     * Tells telecom about a ringing line; MyConnectionService then creates its connection. When
     * telecom refuses, the app's own media session shows the call.
     */
    public void gotIncomingCallWithConnection(LineInfo lineInfo) {
        Bundle extras = new Bundle();
        extras.putInt(LINE_NAME, lineInfo.hashCode());
        try {
            PhoneAccountHandle handle = selectHandle();
            getTelecomManager().addNewIncomingCall(handle, extras);
            ClientSingleton.toLog(TAG, "gotIncomingCallWithConnection " + lineInfo + " handle=" + handle);
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "gotIncomingCallWithConnection error: " + e);
            ClientSingleton.getClassSingleton().placeCurrentCall(lineInfo);
        }
    }

    /**
     * Tells telecom about a line the user dials; MyConnectionService then creates its
     * connection. When telecom refuses, the app's own media session shows the call.
     */
    public void makeOutgoingCallWithConnection(LineInfo lineInfo) {
        String number = lineInfo.getPartyNumber();
        if (number == null || number.isEmpty()) {
            number = lineInfo.getName();
        }
        Bundle callExtras = new Bundle();
        callExtras.putInt(LINE_NAME, lineInfo.hashCode());
        try {
            PhoneAccountHandle handle = selectHandle();
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);
            getTelecomManager().placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null), extras);
            ClientSingleton.toLog(TAG, "makeOutgoingCallWithConnection " + lineInfo + " handle=" + handle);
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "makeOutgoingCallWithConnection error: " + e);
            ClientSingleton.getClassSingleton().placeCurrentCall(lineInfo);
        }
    }

    public void closeCallScreen(LineInfo lineInfo) {
        MyConnectionService.closeCallScreen(lineInfo);
    }

    public boolean isTelephonyConnectionIsEmpty() {
        return MyConnectionService.isTelephonyConnectionIsEmpty();
    }
}
