/*
 * Runs a settings screen that shows one settings fragment at a time in a single container and
 * swaps it according to a numeric fragment id. The hosted fragments call back into the activity,
 * which turns those calls into runtime permission requests or into system settings pages. When a
 * request or a settings page returns, the activity reads the real state from the system and passes
 * it to the fragment that is on screen. The state shared across these paths is currentFragment and
 * the fragment fields, which are created on first use; a result reaches a fragment only when that
 * fragment is the current one. A broadcast receiver is registered in onResume and removed in
 * onPause, and it keeps the connection-lost banner up to date while the screen is visible.
 */
package smile.ringotel.it.settings_new;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import smile.MainActivity;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationHelper;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.connections.ConnectionsFragment;
import smile.ringotel.it.settings.pbx.PbxSettingsFragment;
import smile.ringotel.it.settings_new.generalfragment.GeneralFragment;
import smile.ringotel.it.settings_new.notificationsfragment.NotificationsFragment;
import smile.ringotel.it.settings_new.permissionsfragment.PermissionsFragment;
import smile.ringotel.it.settings_new.topfragment.TopFragment;

/**
 * Receives the interaction callbacks of every hosted fragment and the requestPermissions callback,
 * so all navigation and all permission traffic pass through this one class.
 */
public class SettingsActivityNew extends PermissionRequestActivity implements View.OnClickListener,
        TopFragment.OnFragmentInteractionListener, GeneralFragment.OnFragmentInteractionListener,
        PermissionsFragment.OnFragmentInteractionListener, NotificationsFragment.OnFragmentInteractionListener,
        PermissionExtRequestCallback {

    /**
     * Fragment ids passed to setFragment and kept in currentFragment; TopFragment sends one of
     * these back through onTopFragmentInteraction to open a sub-screen.
     */
    public static final int TOP_FRAGMENT = 1;
    public static final int GENERAL_SETTINGS_FRAGMENT = 2;
    public static final int PERMISSIONS_FRAGMENT = 3;
    public static final int NOTIFICATION_SETTINGS_FRAGMENT = 4;
    public static final int PBX_CALL_SETTINGS_FRAGMENT = 5;

    /**
     * Request codes for system settings screens opened with startActivityForResult;
     * onActivityResult switches on them, and NotificationsFragment gets the same code as the key
     * in setPermissionEnabled, so each must stay unique among all request codes in this class.
     */
    public static final int FULL_SCREEN_NOTIFICATION_REQUEST = 219;
    public static final int SHOW_ON_TOP_NOTIFICATION_REQUEST = 220;
    public static final int CALLS_NOTIFICATION_REQUEST = 221;
    public static final int MESSAGES_NOTIFICATION_REQUEST = 222;
    public static final int IGNORE_DND_REQUEST = 223;
    public static final int DND_NOTIFICATION_REQUEST = 224;
    public static final int APP_NOTIFICATION_REQUEST = 2281;

    /**
     * Each fragment is created on its first setFragment call and then reused, and stays null until
     * then, which is why result handlers check both the field and currentFragment.
     */
    private PermissionsFragment permissionsFragment;
    private NotificationsFragment notificationsFragment;
    private GeneralFragment generalFragment;
    private TopFragment topFragment;

    private PbxSettingsFragment pbxSettingsFragment;
    private ConnectionsFragment connectionsFragment;
    /**
     * Banner that setFragment leaves alone; onCreate and the state receiver decide whether it
     * shows.
     */
    private View tvConnectionLost;

    /**
     * PHONE_ACCOUNT_ENABLE is handed to ClientSingleton.setPhoneAccountEnabled as the result code
     * to watch, and SET_RINGTONE tags the ringtone picker started in setRingTone.
     */
    public final static int PHONE_ACCOUNT_ENABLE = 1101;
    public final static int SET_RINGTONE = 1102;

    /**
     * Runtime permission request codes; requestPermissions maps a permission to its code and
     * getPermission maps the code back, so both switches must change together, and none may be 0
     * because 0 means no request.
     */
    private final int RECORD_AUDIO_REQUEST = 210;
    private final int POST_NOTIFICATIONS_REQUEST = 211;
    private final int READ_CONTACTS_REQUEST = 212;
    private final int READ_EXTERNAL_STORAGE_REQUEST = 213;
    private final int BLUETOOTH_CONNECT_REQUEST = 214;
    private final int ACCESS_FINE_LOCATION_REQUEST = 215;
    private final int READ_PHONE_NUMBERS_REQUEST = 216;
    private final int CAMERA_REQUEST = 217;
    /**
     * This code has no case in onActivityResult; the battery toggle is refreshed in onResume
     * instead, when the permissions fragment is showing.
     */
    private final int BATTERY_OPTIMIZATION_REQUEST = 218;

    private MyImageView ivDone;
    /**
     * Id of the connections screen, the only id besides PBX_CALL_SETTINGS_FRAGMENT that shows the
     * done button.
     */
    private final int LOGIN_SETTING = 0;
    /**
     * Starts on the top screen, so the first setFragment call in onCreate shows TopFragment.
     */
    private int currentFragment = TOP_FRAGMENT;

    /**
     * A new receiver is made on each resume by initReceiver, and the one from the latest resume is
     * the one onPause unregisters.
     */
    private StateBroadcastReceiver stateBroadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        // Both toolbar icons are SVG raw resources drawn through the shared image cache, with a
        // separate resource for the dark theme.
        final ImageCache imageCache = MobileApplication.getImageCache();

        final MyImageView btHome = findViewById(R.id.ivProfileHome);
        btHome.setImageBitmap(imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") : ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        btHome.setOnClickListener(this);

        // ivDone must be assigned before setFragment runs, because setFragment changes its
        // visibility.
        ivDone = findViewById(R.id.ivProfileDone);
        final Bitmap svgBitmap = imageCache.getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night"));
        ivDone.setImageBitmap(svgBitmap);
        ivDone.setOnClickListener(this);

        tvConnectionLost = findViewById(R.id.tvConnectionLost);

        // Banner rule: hidden for LOGIN_SETTING; otherwise shown when there is no client
        // connector, and when a connector exists, shown only when its user state is 0.
        if (currentFragment == LOGIN_SETTING) {
            tvConnectionLost.setVisibility(View.GONE);
        }
        else {
            if (ClientSingleton.getClassSingleton().getClientConnector() == null){
                tvConnectionLost.setVisibility(View.VISIBLE);
            }
            else {
                tvConnectionLost.setVisibility(ClientSingleton.getClassSingleton().getClientConnector().getUserState() == 0 ? View.VISIBLE : View.GONE);
            }
        }

        // Runs after the views are bound and the banner is set, so the first fragment and its
        // title appear with the toolbar ready.
        setFragment(currentFragment);
        ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, ClientSingleton.IS_DARK_THEME);
    }

    /**
     * Registers the receiver, then refreshes permission toggles, because the user may have changed
     * them in system settings while away, including battery optimization, whose page has no result
     * handling.
     */
    @Override
    public void onResume() {
        initReceiver();
        
        if (currentFragment == PERMISSIONS_FRAGMENT && permissionsFragment != null) {
            permissionsFragment.setPermissionEnabled(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, NotificationHelper.getIfAppIsWhiteListedFromBatteryOptimizations() == NotificationHelper.WhiteListedInBatteryOptimizations.WHITE_LISTED);
            permissionsFragment.setPhonePermissionEnabled();
            permissionsFragment.setPermissionsEnabled();
        }

        super.onResume();
        // After 200 ms on the timer executor, the push connector is set up again if the client is
        // not registered; the check runs when the timer fires, not at resume time.
        TimerExecutor.getInstance().setMyAction(() -> {
            if (!ClientSingleton.getClassSingleton().isRegisterred()){
                ClientSingleton.toLog(this.getClass().getSimpleName(), "onResume isRegisterred = " + ClientSingleton.getClassSingleton().isRegisterred());
                ClientSingleton.getClassSingleton().initPushMessageConnector();
            }
        }).startWithDelay(200);
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so broadcasts reach the banner only while the
        // screen is in the foreground.
        if (stateBroadcastReceiver != null) {
            unregisterReceiver(stateBroadcastReceiver);
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Records the id, shows the done button only for LOGIN_SETTING and PBX_CALL_SETTINGS_FRAGMENT,
     * replaces content_body with that fragment, and sets the matching title. For example,
     * setFragment(4) shows NotificationsFragment with the settings_notifications title and hides
     * the done button. An id with no case still updates currentFragment and commits an empty
     * transaction, so the old fragment stays on screen.
     */
    public void setFragment(final int id) {
        currentFragment = id;
        ivDone.setVisibility(currentFragment == LOGIN_SETTING || currentFragment == PBX_CALL_SETTINGS_FRAGMENT ? View.VISIBLE : View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        switch (currentFragment) {
            case LOGIN_SETTING:
                if (connectionsFragment == null) {
                    connectionsFragment = ConnectionsFragment.newInstance();
                }
                transaction.replace(R.id.content_body, connectionsFragment);
                TextView tvTitleLogin = findViewById(R.id.tvTitle);
                tvTitleLogin.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("title_properties_full")));
                break;
            case TOP_FRAGMENT:
                if (topFragment == null) {
                    topFragment = TopFragment.newInstance();
                }
                transaction.replace(R.id.content_body, topFragment);
                TextView tvTitleTop = findViewById(R.id.tvTitle);
                tvTitleTop.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_top")));
                break;

            case GENERAL_SETTINGS_FRAGMENT:
                if (generalFragment == null) {
                    generalFragment = GeneralFragment.newInstance();
                }
                transaction.replace(R.id.content_body, generalFragment);
                TextView tvTitleGeneral = findViewById(R.id.tvTitle);
                tvTitleGeneral.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_general")));
                break;

            case PBX_CALL_SETTINGS_FRAGMENT:
                if (pbxSettingsFragment == null) {
                    pbxSettingsFragment = PbxSettingsFragment.newInstance();
                }
                transaction.replace(R.id.content_body, pbxSettingsFragment);
                TextView tvTitlePbxProperties = findViewById(R.id.tvTitle);
                tvTitlePbxProperties.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("pbx_properties")));
                break;

            case PERMISSIONS_FRAGMENT:
                if (permissionsFragment == null) {
                    permissionsFragment = PermissionsFragment.newInstance();
                }
                transaction.replace(R.id.content_body, permissionsFragment);
                TextView tvTitlePermissions = findViewById(R.id.tvTitle);
                tvTitlePermissions.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_permission")));
                break;

            case NOTIFICATION_SETTINGS_FRAGMENT:
                if (notificationsFragment == null) {
                    notificationsFragment = NotificationsFragment.newInstance();
                }
                transaction.replace(R.id.content_body, notificationsFragment);
                TextView tvNotifications = findViewById(R.id.tvTitle);
                tvNotifications.setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_notifications")));
                break;
        }
        // commitAllowingStateLoss lets the switch go through even after the activity state has
        // been saved, for example from a delayed callback; that transaction may then be lost if
        // the activity is restored.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Each system page returns here with its own code. The handlers read the live state from the
     * system instead of trusting resultCode, and push it only to the fragment that is on screen
     * now.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ClientSingleton.toLog(this.getClass().getSimpleName(), "onActivityResult requestCode : " + requestCode);

        switch (requestCode) {
            case PHONE_ACCOUNT_ENABLE:
                // The phone-account screen has closed, so the General fragment redraws its image
                // from the current account state.
                if (currentFragment == GENERAL_SETTINGS_FRAGMENT && generalFragment != null) {
                    generalFragment.setAndroidAutoImage();
                }
                break;
            case SET_RINGTONE:
                // A URI is taken only from a RESULT_OK answer that carries data; a cancelled
                // picker leaves the stored ringtone unchanged, and setRingTone reads this same key
                // next time.
                Uri pickedUri = resultCode == RESULT_OK && data != null ? data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI) : null;
                if (pickedUri != null) {
                    ClientSettings.setLocalParameter("keyNotifyRingtone", pickedUri.toString());
                }
                break;
            case FULL_SCREEN_NOTIFICATION_REQUEST:
                // canUseFullScreenIntent exists only from API 34, so on older devices the handler
                // returns without touching the fragment.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                    return;
                }
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                boolean canShowFullScreenIntent = notificationManager.canUseFullScreenIntent();
                if (currentFragment == NOTIFICATION_SETTINGS_FRAGMENT && notificationsFragment !=null){
                    notificationsFragment.setPermissionEnabled(FULL_SCREEN_NOTIFICATION_REQUEST,canShowFullScreenIntent);
                }
                break;
            case SHOW_ON_TOP_NOTIFICATION_REQUEST:
                if (currentFragment ==  NOTIFICATION_SETTINGS_FRAGMENT && notificationsFragment != null){
                    boolean canDrawOverlays = Settings.canDrawOverlays(this);
                    notificationsFragment.setPermissionEnabled(SHOW_ON_TOP_NOTIFICATION_REQUEST,canDrawOverlays);
                }
                break;
            case IGNORE_DND_REQUEST:
                // When policy access is granted, the filter is set to NONE and then to ALL after
                // 500 ms, so it always ends at ALL; checkDND runs right away, before that reset.
                NotificationManager systemService = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
                boolean canNotifyDND = systemService.isNotificationPolicyAccessGranted();
                if (canNotifyDND){
                    systemService.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
                    TimerExecutor.getInstance().setMyAction(() -> systemService.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)).startWithDelay(500);
                    CallNotification.checkDND();
                }
                // The DND toggle gets the granted state whether or not the filter calls above ran.
                if (currentFragment ==  NOTIFICATION_SETTINGS_FRAGMENT && notificationsFragment != null){
                    notificationsFragment.setPermissionEnabled(IGNORE_DND_REQUEST,canNotifyDND);
                }
                break;
            case CALLS_NOTIFICATION_REQUEST:
                if (currentFragment ==  NOTIFICATION_SETTINGS_FRAGMENT && notificationsFragment != null){
                    // The calls and messages toggles check their own notification channel, not the
                    // app-wide switch that APP_NOTIFICATION_REQUEST checks.
                    boolean callsNotificationEnabled = NotificationHelper.areNotificationsEnabled(CallNotification.CALL_NOTIFICATION_HIGH_ID);
                    notificationsFragment.setPermissionEnabled(CALLS_NOTIFICATION_REQUEST,callsNotificationEnabled);
                }
                break;
            case MESSAGES_NOTIFICATION_REQUEST:
                if (currentFragment ==  NOTIFICATION_SETTINGS_FRAGMENT && notificationsFragment != null){
                    boolean messagesNotificationEnabled = NotificationHelper.areNotificationsEnabled(NotificationsUtils.STR_ONGOING_NOTIFICATION_ID);
                    notificationsFragment.setPermissionEnabled(MESSAGES_NOTIFICATION_REQUEST,messagesNotificationEnabled);
                }
                break;
            case APP_NOTIFICATION_REQUEST:
                if (currentFragment ==  NOTIFICATION_SETTINGS_FRAGMENT && notificationsFragment != null){
                    boolean appNotificationEnabled = NotificationHelper.areNotificationsEnabled();
                    notificationsFragment.setPermissionEnabled(APP_NOTIFICATION_REQUEST,appNotificationEnabled);
                }
                break;
        }

    }

    /**
     * Maps the code back to its permission and updates the permissions fragment only when that
     * fragment is showing and a result arrived. An empty permission, for an unknown code or a
     * version-gated one on an older device, skips the update.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final String permission = getPermission(requestCode);
        if (!permission.isEmpty() && grantResults.length > 0 && currentFragment == PERMISSIONS_FRAGMENT && permissionsFragment != null) {
            // The phone toggle queries its state itself rather than relying on grantResults.
            if (permission.equals(Manifest.permission.READ_PHONE_STATE) ) {
                permissionsFragment.setPhonePermissionEnabled();
            }
            else {
                // Only the first grant result counts; for storage, where several permissions may
                // be requested together, the toggle reflects whichever one is first.
                permissionsFragment.setPermissionEnabled(permission, grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
        }
    }

    /**
     * Inverse of the switch in requestPermissions. For example, 214 gives BLUETOOTH_CONNECT on API
     * 31 or higher and an empty string below it, because that permission constant does not exist
     * there.
     */
    private String getPermission(final int requestCode) {
        String permission = "";

        switch (requestCode) {
            case ACCESS_FINE_LOCATION_REQUEST:
                permission = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case BLUETOOTH_CONNECT_REQUEST:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    permission = Manifest.permission.BLUETOOTH_CONNECT;
                }
                break;
            case POST_NOTIFICATIONS_REQUEST:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permission = Manifest.permission.POST_NOTIFICATIONS;
                }
                break;
            case READ_EXTERNAL_STORAGE_REQUEST:
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            case READ_PHONE_NUMBERS_REQUEST:
                permission = Manifest.permission.READ_PHONE_STATE;
                break;
            case RECORD_AUDIO_REQUEST:
                permission = Manifest.permission.RECORD_AUDIO;
                break;
            case READ_CONTACTS_REQUEST:
                permission = Manifest.permission.READ_CONTACTS;
                break;
            case CAMERA_REQUEST:
                permission = Manifest.permission.CAMERA;
                break;
        }
        return permission;
    }
    
    @Override
    public void requestPermissions(final String permission, final boolean allowRequests) {
        Log.e(this.getClass().getSimpleName(),"requestPermissions " + permission+ " mode = " + allowRequests);
        if (!allowRequests){
            switch (permission) {
                case Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS:
                    startBatteryOptimizationActivity();
                    break;
                default:
                    showActivityDetailsIntent();
                    break;
            }
            return;
        }

        int requestCode = 0;
        String[] permissions = new String[1];
        permissions[0] = permission;
        switch (permission) {
            case Manifest.permission.RECORD_AUDIO:
                requestCode = RECORD_AUDIO_REQUEST;
                break;
            case Manifest.permission.POST_NOTIFICATIONS:
                requestCode = POST_NOTIFICATIONS_REQUEST;
                break;
            case Manifest.permission.ACCESS_FINE_LOCATION:
                requestCode = ACCESS_FINE_LOCATION_REQUEST;
                break;
            case Manifest.permission.READ_CONTACTS:
                requestCode = READ_CONTACTS_REQUEST;
                break;
            case Manifest.permission.BLUETOOTH_CONNECT:
                requestCode = BLUETOOTH_CONNECT_REQUEST;
                break;
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                requestCode = READ_EXTERNAL_STORAGE_REQUEST;
                // Storage asks for the fragment's list of missing storage permissions instead of
                // the single entry, while the asked flag and the rationale check below still use
                // the READ_EXTERNAL_STORAGE key.
                permissions = permissionsFragment.getMissingStorePermissions().toArray(new String[0]);
                break;
            case Manifest.permission.READ_PHONE_STATE:
                showActivityDetailsIntent();
                return;
            case Manifest.permission.CAMERA:
                requestCode = CAMERA_REQUEST;
                break;
            case Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS:
                startBatteryOptimizationActivity();
                return;
        }

        if (requestCode != 0) {
            // After the first request the flag is true. If the system would then not show a
            // rationale, as after a permanent denial, a new dialog would not appear, so the app
            // details page opens instead. On a first request the flag is false and the dialog is
            // always shown.
            boolean isPermissionAlreadyAsked = ClientSingleton.getClassSingleton().getBooleanProperty(permission,false);

            if (isPermissionAlreadyAsked && !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showActivityDetailsIntent();
            }
            else {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
                // The flag is saved after the request is made, so the next call for the same
                // permission takes the branch above.
                saveRequestedPermission(permission);
            }
        }
    }

    /**
     * Save the requested permissions to request them
     * in the future from device setting if we want request permission again
     * ("don't ask me again" mode disables request permission)
     * */
    private void saveRequestedPermission(final String permission) {
        // The permission string is the property key. If saving fails, the error is only logged,
        // and the next request is treated as a first request.
        try {
            ClientSingleton.getClassSingleton().setProperty(permission,true);
        }
        catch (Exception ex) {
            ClientSingleton.toLog(this.getClass().getSimpleName(),"Error save permissions : " + ex.getMessage());
        }
    }


    /**
     * Show device application details request permissions page
     * */
    private void showActivityDetailsIntent() {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI points the details page at this app rather than the general app list.
        intent.setData(Uri.parse("package:" + this.getPackageName()));
        startActivity(intent);
    }

    /**
     * When the helper returns null, nothing opens; whatever the user changes there is picked up in
     * onResume, not through this request code.
     */
    private void startBatteryOptimizationActivity(){
        Intent prepareWhiteListIntentForBatteryOptimization = NotificationHelper.prepareIntentForWhiteListingOfBatteryOptimization();
        if (prepareWhiteListIntentForBatteryOptimization != null) {
            startActivityForResult(prepareWhiteListIntentForBatteryOptimization, BATTERY_OPTIMIZATION_REQUEST);
        }
    }

    @Override
    public void onNotificationsFragmentInteraction(int requestCode) {
        switch (requestCode){
            case APP_NOTIFICATION_REQUEST:
                openNotificationSettings();
                break;
            case SHOW_ON_TOP_NOTIFICATION_REQUEST:
                Intent showOnTopOfOtherApplicationsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                showOnTopOfOtherApplicationsIntent.setData(Uri.fromParts("package",getPackageName(), null));
                startActivityForResult(showOnTopOfOtherApplicationsIntent,SHOW_ON_TOP_NOTIFICATION_REQUEST);
                break;
            case CALLS_NOTIFICATION_REQUEST:
                // Channel settings pages exist only from API 26; below that, tapping the calls or
                // messages item does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent permissionNotificationsIntentForCalls = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    permissionNotificationsIntentForCalls.putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName());
                    permissionNotificationsIntentForCalls.putExtra(Settings.EXTRA_CHANNEL_ID, CallNotification.CALL_NOTIFICATION_HIGH_ID);
                    startActivityForResult(permissionNotificationsIntentForCalls,CALLS_NOTIFICATION_REQUEST);
                }
                break;
            case MESSAGES_NOTIFICATION_REQUEST:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent permissionNotificationsIntentForMessages = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                    permissionNotificationsIntentForMessages.putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName());
                    permissionNotificationsIntentForMessages.putExtra(Settings.EXTRA_CHANNEL_ID, NotificationsUtils.STR_ONGOING_NOTIFICATION_ID);

                    startActivityForResult(permissionNotificationsIntentForMessages, MESSAGES_NOTIFICATION_REQUEST);
                }
                break;
            case FULL_SCREEN_NOTIFICATION_REQUEST:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
                    break;
                }
                // The full-screen intent settings page is opened by its action string, after the
                // API 34 check above.
                Intent showOnFullScreenIntent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
                showOnFullScreenIntent.setData(Uri.fromParts("package",getApplicationContext().getPackageName(), null));
                startActivityForResult(showOnFullScreenIntent,FULL_SCREEN_NOTIFICATION_REQUEST);
                break;
            case DND_NOTIFICATION_REQUEST:
                Intent DNDPriorityIntent = new Intent(Settings.ACTION_ZEN_MODE_PRIORITY_SETTINGS);
                // The app package extra is added only from API 26; older versions open the page
                // without it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    DNDPriorityIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName());
                }
                startActivityForResult(DNDPriorityIntent,DND_NOTIFICATION_REQUEST);
                break;
            case IGNORE_DND_REQUEST:
                Intent ignoreDNDIntent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ignoreDNDIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName());
                }
                startActivityForResult(ignoreDNDIntent, IGNORE_DND_REQUEST);
                break;
        }
    }

    /**
     * Opens the app's notification page on API 26 and later, or the app details page on earlier
     * versions. Both use APP_NOTIFICATION_REQUEST, so onActivityResult re-reads the app-wide
     * notification state.
     */
    private void openNotificationSettings(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent permissionNotificationsIntent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            permissionNotificationsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            permissionNotificationsIntent.putExtra(Settings.EXTRA_APP_PACKAGE, getApplicationContext().getPackageName());
            startActivityForResult(permissionNotificationsIntent, APP_NOTIFICATION_REQUEST);
        }
        else{
            Intent permissionNotificationsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            permissionNotificationsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            permissionNotificationsIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
            startActivityForResult(permissionNotificationsIntent,APP_NOTIFICATION_REQUEST);
        }
    }

    @Override
    public void switchTheme() {
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            setResult(Activity.RESULT_OK);
            finish();
        }, 100);
    }

    @Override
    public void setRingTone() {
        final String uriString = ClientSettings.getLocalString("keyNotifyRingtone");
        Uri uri = null;
        if (uriString != null) {
            uri = Uri.parse(uriString);
        }
        if (uri == null) {
            try {
                uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
            }
            catch (Exception e) {
                ClientSingleton.errorToLog(e);
            }
        }

        if (uri == null) {
            try {
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
            catch (Exception e) {
                ClientSingleton.errorToLog(e);
            }
        }

        final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(ClientSingleton.getClassSingleton().getStringResourceId("ringtone")));
        // With no URI found, the picker opens with nothing preselected.
        if (uri != null) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
        }
        // The silent entry is hidden and the default entry is shown, so the picker returns either
        // a real ringtone or the default.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivityForResult(intent, SET_RINGTONE);
    }
    
    @Override
    public void setPhoneAccountEnabled(boolean isChecked) {
        // When enabling, the refresh of the Android Auto image comes through onActivityResult with
        // PHONE_ACCOUNT_ENABLE. When disabling, it runs on the GUI thread after 200 ms instead.
        ClientSingleton.getClassSingleton().setPhoneAccountEnabled(this, isChecked, PHONE_ACCOUNT_ENABLE);

        if(!isChecked){
            TimerExecutor.getInstance().setMyAction(() -> generalFragment.setAndroidAutoImage()).startWithDelayInGUIThread(200);
        }
    }

    @Override
    public void addExternalContact() {}

    @Override
    public void makeExternalCall() {}

    @Override
    public void loadContactBook() {}

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.ivProfileHome) {
            if (currentFragment != TOP_FRAGMENT) {
                // Back goes to the top screen first and closes the activity
                // only from there.
                setFragment(TOP_FRAGMENT);
            }
            else {
                finish();
            }
        }
        else if (viewId == R.id.ivProfileDone) {
            if (currentFragment == PBX_CALL_SETTINGS_FRAGMENT) {
                pbxSettingsFragment.save();
                Handler handler = new Handler();
                handler.postDelayed(() -> finish(), 100);
            }
            else if (currentFragment == LOGIN_SETTING) {
                Handler handler = new Handler();
                handler.postDelayed(() -> finish(), 100);
            }
        }
    }

    @Override
    public void onBackPressed() {
        ClientSettings.getLocalBoolean("newInstall", true);
        // Any sub-screen goes back to the top screen first; only from the top screen does the
        // default back handling close the activity.
        if (currentFragment != TOP_FRAGMENT) {
            setFragment(TOP_FRAGMENT);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public void onTopFragmentInteraction(final int id) {
        setFragment(id);
    }

    private void initReceiver(){
        // One receiver handles both client state changes and device idle-mode changes. From API 33
        // an export flag is required when registering, and RECEIVER_EXPORTED is passed.
        final IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);
        intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        stateBroadcastReceiver = new StateBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateBroadcastReceiver, intentFilter, RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(stateBroadcastReceiver, intentFilter);
        }
    }

    /**
     * An inner, non-static class, so it can reach tvConnectionLost and start activities through
     * this activity.
     */
    class StateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.e(this.getClass().getSimpleName(), "onReceive action=" +action);

            if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
                final ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
                // The banner changes only when a connector with user info exists. Here the state
                // comes from MobileApplication.getUserState, while onCreate reads it from the
                // connector.
                if (clientConnector != null && clientConnector.getUserInfo(false) != null){
                    tvConnectionLost.setVisibility(MobileApplication.getUserState() != 0 ? View.GONE : View.VISIBLE);
                }
            }
            else if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(action)) {
                // Each idle-mode change opens the battery whitelist page with startActivity, so no
                // result comes back.
                Intent whiteListIntent = NotificationHelper.prepareIntentForWhiteListingOfBatteryOptimization();
                if (whiteListIntent != null) {
                    startActivity(whiteListIntent);
                }
            }
        }
    }
}
