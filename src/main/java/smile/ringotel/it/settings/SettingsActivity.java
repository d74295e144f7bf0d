/*
 * Hosts the app's settings screens in one activity that swaps one of five fragments into the
 * content_body container, chosen by an integer mode. The mode comes from the launching intent's
 * "mode" extra, and later from list taps, the home button and back navigation, all routed through
 * setFragment. While the activity is resumed, a broadcast receiver keeps a connection-lost banner
 * in step with the client's user state and reacts to device idle-mode changes. Results from the
 * phone-account, ringtone-picker and do-not-disturb screens, and from runtime permission requests,
 * come back here and are written to client settings or the connector.
 */
package smile.ringotel.it.settings;

import android.Manifest;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import smile.MainActivity;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationHelper;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.connections.ConnectionsFragment;
import smile.ringotel.it.settings.emails.EmailEditFragment;
import smile.ringotel.it.settings.emails.EmailListFragment;
import smile.ringotel.it.settings.headers.HeadesFragment;
import smile.ringotel.it.settings.pbx.PbxSettingsFragment;
import smile.ringotel.it.settings.settings.SettingsFragment;

public class SettingsActivity extends PermissionRequestActivity  implements View.OnClickListener,
                                                                            HeadesFragment.OnListFragmentInteractionListener,
                                                                            EmailListFragment.OnListFragmentInteractionListener,
                                                                            EmailEditFragment.OnFragmentInteractionListener,
                                                                            PermissionExtRequestCallback {

    /**
     * The five fragment modes run from 0 to 4: LOGIN_SETTING 0, SETTINGS 1, PBX 2, EMAILS 3,
     * EMAIL_EDIT 4; onListFragmentInteraction relies on list positions mapping onto this range by
     * adding one.
     */
    private final int SETTINGS_FRAGMENT = 1;
    public static final int PBX_SETTING_FRAGMENT = 2;
    public static final int EMAILS_FRAGMENT = 3;
    private final int EMAIL_EDIT_FRAGMENT = 4;
    /**
     * Holds the last mode passed to setFragment or onEditEmailSettings; it decides where home,
     * back and done lead.
     */
    private int currentFragment;
    public static final int LOGIN_SETTING = 0;
    /**
     * Serves both as an activity result code in onActivityResult and as the permission request
     * code in checkPhonePrivilegesPermission.
     */
    public static final int PHONE_ACCOUNT_ENABLE = 1101;
    public static final int SET_RINGTONE = 1102;
    public static final int DND_MODE = 1103;

    private MyImageView ivDone;
    private TextView tvConnectionLost;
    /**
     * Fragment instances are created lazily and then kept, so switching back to a mode reuses the
     * same instance rather than building a new one.
     */
    private ConnectionsFragment connectionsFragment;
    private SettingsFragment settingsFragment;
    private PbxSettingsFragment pbxSettingsFragment;
    private EmailListFragment emailListFragment;
    private EmailEditFragment emailEditFragment;
    private StateBroadcastReceiver stateBroadcastReceiver;

    /**
     * Kept in a field so the dialog's own button listener can dismiss it.
     */
    private AlertDialog permissionAlert;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // Defaults to the general settings screen when the intent carries no "mode" extra.
        int extMode = SETTINGS_FRAGMENT;
        if (getIntent() != null) {
            extMode = getIntent().getIntExtra("mode", SETTINGS_FRAGMENT);
        }

        final ImageCache imgCache = MobileApplication.getImageCache();

        final MyImageView ivHome = (MyImageView) findViewById(R.id.ivProfileHome);
        // Picks the night variant of the back icon when the dark theme is active; the done icon
        // below follows the same rule.
        Bitmap bitmap = imgCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night"));
        ivHome.setImageBitmap(bitmap);
        ivHome.setOnClickListener(this);

        ivDone = (MyImageView) findViewById(R.id.ivProfileDone);
        bitmap = imgCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"));
        ivDone.setImageBitmap(bitmap);
        ivDone.setOnClickListener(this);

        tvConnectionLost = (TextView) findViewById(R.id.tvConnectionLost);
        // The banner stays hidden on the login screen. Elsewhere it shows when there is no
        // connector yet or the connector reports user state 0, so it starts visible before any
        // connection exists.
        if (extMode == LOGIN_SETTING)
            tvConnectionLost.setVisibility(View.GONE);
        else {
            if (ClientSingleton.getClassSingleton().getClientConnector() != null)
                tvConnectionLost.setVisibility(ClientSingleton.getClassSingleton().getClientConnector().getUserState() == 0 ? View.VISIBLE : View.GONE);
            else
                tvConnectionLost.setVisibility(View.VISIBLE);
        }
        // Needs ivDone already bound, because setFragment sets its visibility.
        setFragment(extMode);
        ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, ClientSingleton.IS_DARK_THEME);
    }

    @Override
    public void onResume() {
        // A new receiver is registered on every resume and unregistered in onPause, so banner
        // updates arrive only while the screen is in the foreground.
        initReceiver();

        super.onResume();
    }

    @Override
    public void onPause() {
        if (stateBroadcastReceiver != null)
            unregisterReceiver(stateBroadcastReceiver);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void addExternalContact() {}

    @Override
    public void loadContactBook() {}

    @Override
    public void makeExternalCall() {}

    /**
     * Records the mode, shows the done button only for modes 0 and 2, swaps the cached or newly
     * created fragment into content_body and sets the matching title. A mode outside 0 to 4
     * matches no case and commits an empty transaction, leaving the previous fragment shown.
     * commitAllowingStateLoss lets this run from posted callbacks even after the activity's state
     * has been saved.
     */
    public void setFragment(int position) {
        currentFragment = position;
        ivDone.setVisibility((currentFragment == LOGIN_SETTING || currentFragment == PBX_SETTING_FRAGMENT) ? View.VISIBLE : View.GONE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        switch (currentFragment) {
            case LOGIN_SETTING:
                if (connectionsFragment == null)
                    connectionsFragment = ConnectionsFragment.newInstance();
                fragmentTransaction.replace(R.id.content_body, connectionsFragment);
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("title_properties_full")));
                break;
            case SETTINGS_FRAGMENT:
                if (settingsFragment == null)
                    settingsFragment = SettingsFragment.newInstance();
                fragmentTransaction.replace(R.id.content_body, settingsFragment);
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_preferences")));
                break;
            case EMAILS_FRAGMENT:
                if (emailListFragment == null)
                    emailListFragment = EmailListFragment.newInstance();
                fragmentTransaction.replace(R.id.content_body, emailListFragment);
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_title")));
                break;
            case EMAIL_EDIT_FRAGMENT:
                if (emailEditFragment == null)
                    emailEditFragment = EmailEditFragment.newInstance();
                fragmentTransaction.replace(R.id.content_body, emailEditFragment);
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_title")));
                break;
            case PBX_SETTING_FRAGMENT:
                if (pbxSettingsFragment == null)
                    pbxSettingsFragment = PbxSettingsFragment.newInstance();
                fragmentTransaction.replace(R.id.content_body, pbxSettingsFragment);
                ((TextView) findViewById(R.id.tvTitle)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("pbx_properties")));
                break;
        }
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Dispatches on the request code: the phone-account screen result is passed to the settings
     * fragment whatever its result code, a picked ringtone is stored only on RESULT_OK, and the
     * do-not-disturb path only acts if policy access was granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "onActivityResult requestCode : " + requestCode);
        if (requestCode == PHONE_ACCOUNT_ENABLE) {
            if (settingsFragment != null)
                settingsFragment.checkedPhoneAccount();
        }
        else if (requestCode == SET_RINGTONE && resultCode == RESULT_OK) {
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                // Stored as the URI's string form under keyNotifyRingtone; a picker result without
                // a URI leaves the stored value unchanged.
                ClientSettings.setLocalParameter("keyNotifyRingtone", uri.toString());
                ClientSingleton.toLog(this.getClass().getSimpleName(), "Set new ringtone: " + ClientSettings.getLocalString("keyNotifyRingtone"));
            }
        }
        else if (requestCode == DND_MODE) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            ClientSingleton.toLog(this.getClass().getSimpleName(), "notificationManager.isNotificationPolicyAccessGranted() = " + notificationManager.isNotificationPolicyAccessGranted() + " notificationManager.areNotificationsEnabled() = " + notificationManager.areNotificationsEnabled());
            if (notificationManager.isNotificationPolicyAccessGranted()) {
                // Switches the interruption filter to none and schedules a return to all 500 ms
                // later through TimerExecutor. checkDND runs straight away, so it sees the "none"
                // filter, not the restored one.
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);

                TimerExecutor.getInstance().setMyAction(() -> notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)).startWithDelay(500L);

                ClientSingleton.toLog(this.getClass().getSimpleName(), "notificationManager.getCurrentInterruptionFilter() 2 = " + notificationManager.getCurrentInterruptionFilter());

                CallNotification.checkDND();

            }
        }
    }

    /**
     * Converts a list position to a mode by adding one: position 0 gives SETTINGS (1), 1 gives PBX
     * (2), 2 gives EMAILS (3), 3 gives EMAIL_EDIT (4).
     */
    @Override
    public void onListFragmentInteraction(int item) {
        setFragment(item + 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The defaults are PERMISSION_GRANTED. A listed permission that is missing from this
        // result therefore counts as granted in the checks below.
        Map<String, Integer> perms = new HashMap<>();
        perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.BLUETOOTH, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.BLUETOOTH_ADMIN, PackageManager.PERMISSION_GRANTED);
        // Actual results overwrite the defaults by permission name, so perms holds the real
        // outcome for every permission in this request.
        for (int i = 0; i < permissions.length; i++)   perms.put(permissions[i], grantResults[i]);

        Log.e("Permissions : ", "perms="+ perms);

        switch (requestCode) {
            case PHONE_ACCOUNT_ENABLE:
                // Acts only when READ_CONTACTS was part of the request. A request for
                // CALL_PRIVILEGED alone, as made by checkPhonePrivilegesPermission with this same
                // code, changes nothing here. An empty grantResults, as delivered when the request
                // is interrupted, is skipped as well.
                if (grantResults.length > 0 && Arrays.asList(permissions).contains(Manifest.permission.READ_CONTACTS)) {
                    if (perms.get(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        // Any exception, including a missing connector, is swallowed, so the
                        // keyReadContacts flag may stay unset.
                        try { ClientSingleton.getClassSingleton().getClientConnector().setProperty("keyReadContacts", true);} catch (Exception e) {}
                        // Logs the first entry of the request, which is READ_CONTACTS only when it
                        // was requested first.
                        Log.v("Permissions : ", "Permission: " + permissions[0] + "was " + grantResults[0]);
                    }
                    else {
                        try { ClientSingleton.getClassSingleton().getClientConnector().setProperty("keyReadContacts", false);} catch (Exception e) {}
                    }
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                // The null check always passes because a default was put for
                // WRITE_EXTERNAL_STORAGE above. The length guard is what actually filters out
                // interrupted requests.
                if (grantResults.length > 0 && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != null) {
                    // Granting clears nolocalcopy and creates the app's directories; denying sets
                    // nolocalcopy to true.
                    if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        try { ClientSingleton.getClassSingleton().getClientConnector().setProperty("nolocalcopy", false);} catch (Exception e) {e.printStackTrace();}
                        FileLocation.createDirs();
                    }
                    else {
                        try { ClientSingleton.getClassSingleton().getClientConnector().setProperty("nolocalcopy", true);} catch (Exception e) {e.printStackTrace();}
                    }
                }
                break;
        }
    }

    /**
     * Returns true straight away below Android M or when CALL_PRIVILEGED is already granted.
     * Otherwise it starts the system request and returns false, and the answer arrives later in
     * onRequestPermissionsResult under PHONE_ACCOUNT_ENABLE.
     */
    public boolean checkPhonePrivilegesPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PRIVILEGED) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SettingsActivity.this, new String[] { Manifest.permission.CALL_PRIVILEGED }, PHONE_ACCOUNT_ENABLE);
                return false;
            }
            else return true;
        }
        return true;
    }

    /**
     * Does nothing when storage access is already granted. Otherwise it shows an explanation
     * dialog first, and the system request only starts if the user presses yes. The dialog is
     * cancelable, so dismissing it makes no request.
     */
    public void checkWriteExternalPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final AlertDialog.Builder alertDialogBuilder = builder.setCancelable(true)
                    .setTitle("Permission necessary")
                    .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("external_storage_permission")))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            ActivityCompat.requestPermissions(SettingsActivity.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    REQUEST_WRITE_EXTERNAL_STORAGE);
                            permissionAlert.dismiss();
                        }
                    });

            permissionAlert = alertDialogBuilder.create();
            permissionAlert.show();
        }
    }

    /**
     * Sets RESULT_OK and finishes the activity 100 ms later, so the caller receives the result
     * once this screen closes.
     */
    public void switchTheme() {
        new Handler().postDelayed(() -> {
            setResult(RESULT_OK);
            finish();
        }, 100);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Home steps back one level: the email editor returns to the email list, PBX settings
        // return to general settings, and any other mode closes the activity.
        if (id == R.id.ivProfileHome) {
            ClientSettings.getLocalBoolean("newInstall", true);
            if (currentFragment == EMAIL_EDIT_FRAGMENT) {
                setFragment(EMAILS_FRAGMENT);
            }
            else if (currentFragment == PBX_SETTING_FRAGMENT) {
                setFragment(SETTINGS_FRAGMENT);
            } else {
                finish();
            }
        }
        else if (id == R.id.ivProfileDone) {
            // Closing is delayed by 100 ms after saving. RESULT_OK is set only when the settings
            // fragment's save returns true. If save throws, the exception is caught and the
            // activity stays open.
            if (currentFragment == SETTINGS_FRAGMENT) {
                try {
                    boolean ret = settingsFragment.save();
                    new Handler().postDelayed(() -> {
                        if (ret) {
                            setResult(RESULT_OK);
                        }
                        finish();
                    }, 100);
                } catch ( Exception e) {e.printStackTrace();}
            }
            else if (currentFragment == PBX_SETTING_FRAGMENT) {
                // PBX settings close after saving without setting a result, and the login screen
                // closes without saving anything here.
                pbxSettingsFragment.save();
                    new Handler().postDelayed(() -> {
                        finish();
                    }, 100);
            }
            else if (currentFragment == LOGIN_SETTING) {
                new Handler().postDelayed(() -> {
                    finish();
                }, 100);
            }
        }
    }

    /**
     * Mirrors the home button, except that modes without a parent screen fall back to the system
     * back behaviour.
     */
    @Override
    public void onBackPressed() {
        ClientSettings.getLocalBoolean("newInstall", true);
        if (currentFragment == EMAIL_EDIT_FRAGMENT) {
            setFragment(EMAILS_FRAGMENT);
        }
        else if (currentFragment == PBX_SETTING_FRAGMENT) {
            setFragment(SETTINGS_FRAGMENT);
        } else super.onBackPressed();
    }

    /**
     * Opens the email editor in the same way as setFragment(EMAIL_EDIT_FRAGMENT), but commits with
     * commit() and leaves the done button's visibility unchanged.
     */
    @Override
    public void onEditEmailSettings(final Map settings) {
        currentFragment = EMAIL_EDIT_FRAGMENT;
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (emailEditFragment == null)
            emailEditFragment = EmailEditFragment.newInstance();
        fragmentTransaction.replace(R.id.content_body, emailEditFragment);
        ((TextView) findViewById(R.id.tvTitle)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("email_title")));
        fragmentTransaction.commit();


        // commit() is asynchronous, so the settings are handed over 300 ms later to give the
        // fragment time to attach before setEmailSettings is called.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                emailEditFragment.setEmailSettings(settings);
            }
        }, 300);
    }

    /**
     * Runs the delete on a new thread so the connector call does not block the caller. The Handler
     * is created on the calling thread, which lets the list refresh be posted back to it.
     */
    @Override
    public void onEmailDelete(final String oid) {
        Log.e(this.getClass().getSimpleName(), "onEmailDelete address=" + oid);
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().deleteEmailChannel(oid);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setFragment(EMAILS_FRAGMENT);
                        }
                    });

                    // Runs on the worker thread after the refresh has only been posted, so the
                    // refreshed list may be built before the address map is reloaded. If the
                    // delete throws, both steps are skipped and only the stack trace is printed.
                    MobileApplication.setEmailAddressesMap();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
        intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        stateBroadcastReceiver = new StateBroadcastReceiver();
        // From Android 13, dynamic registration must state whether the receiver is exported;
        // RECEIVER_EXPORTED also accepts these actions from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateBroadcastReceiver, intentFilter, RECEIVER_EXPORTED);
        }
        else registerReceiver(stateBroadcastReceiver, intentFilter);
    }

    /**
     * An inner class, so it can reach the banner view and start activities through the enclosing
     * activity.
     */
    class StateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(this.getClass().getSimpleName(), "onReceive action=" + action);
            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
                ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
                // Without a connector nothing changes. The banner only changes once user info is
                // available, using the same rule as onCreate: state 0 shows it.
                if (clientConnector != null && clientConnector.getUserInfo(false) != null) {
                    tvConnectionLost.setVisibility(MobileApplication.getUserState() != 0 ? View.GONE : View.VISIBLE);
                }
            }
            else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                // Idle-mode changes open the battery-optimization whitelisting screen whenever the
                // helper supplies an intent; a null intent means nothing is shown.
                Intent i = NotificationHelper.prepareIntentForWhiteListingOfBatteryOptimization();
                if (i != null) {
                    startActivity(i);
                }
            }
        }
    }

}
