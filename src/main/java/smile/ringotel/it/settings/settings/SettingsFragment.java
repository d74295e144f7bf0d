/*
 * Builds the app's settings screen and keeps its switches in step with stored preferences, writing
 * most changes as soon as a switch is toggled. onCreateView inflates the layout, hides several
 * sections, sets each switch from its stored value and then attaches its listener. The listeners
 * cover external file saving, contact export, media autoload and the dark theme, and click
 * handlers open log sending, data clearing and the ringtone picker. Each onResume refreshes the
 * default phone account row on API levels above 28 and wires a menu that leads to system
 * notification, battery, Bluetooth and Do Not Disturb pages. The host must be a SettingsActivity,
 * cast in onAttach, which handles permission requests, fragment switching, theme switching and the
 * results of activities started with its request codes.
 */
package smile.ringotel.it.settings.settings;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.car.AutoConnectionDetector;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.SettingsActivity;

public class SettingsFragment extends Fragment {

    /**
     * Root view inflated in onCreateView. Every later findViewById goes through it, so methods
     * that touch views need onCreateView to have run first.
     */
    private View mView;
    /**
     * Host activity, set in onAttach by a cast. A host of any other type fails there with a
     * ClassCastException.
     */
    private SettingsActivity context;
    private final boolean isCheckTTS = false;
    private AlertDialog alertDialog;

    /**
     * Kept in fields so each menu's item click listener can dismiss the menu it belongs to. Each
     * field is replaced every time its menu is rebuilt.
     */
    private MyMenu dndMenu;
    private MyMenu notificationMenu;

    public SettingsFragment() {

    }

    /**
     * Takes no arguments and sets no argument bundle, so the new fragment reads all of its state
     * from the stores at view creation.
     */
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView =  inflater.inflate(R.layout.settings_settings, container, false);

        // These sections are hidden whatever the layout declares. The visibility check only skips
        // a call that would change nothing.
        if (mView.findViewById(R.id.llPBXSettings).getVisibility() != View.GONE) {
            mView.findViewById(R.id.llPBXSettings).setVisibility(View.GONE);
        }

        if (mView.findViewById(R.id.llVoice).getVisibility() != View.GONE) {
            mView.findViewById(R.id.llVoice).setVisibility(View.GONE);
        }

        if (mView.findViewById(R.id.llBluetoothCallInterface).getVisibility() != View.GONE) {
            mView.findViewById(R.id.llBluetoothCallInterface).setVisibility(View.GONE);
        }

        if (mView.findViewById(R.id.llEmail).getVisibility() != View.GONE) {
            mView.findViewById(R.id.llEmail).setVisibility(View.GONE);
        }

        // The switch is set before its listener is attached, so this initial setChecked does not
        // write the value back or ask for permission.
        boolean isExternal = FileUtils.isSaveFileOnExternalStore(ClientApplication.SHARE_TO_EXTERNAL_STORE);
        ((SwitchCompat) mView.findViewById(R.id.swSaveCopyExternal)).setChecked(isExternal);
        ((SwitchCompat) mView.findViewById(R.id.swSaveCopyExternal)).setOnCheckedChangeListener(
                (buttonView, isChecked) -> {

                    // Only switching on without WRITE_EXTERNAL_STORAGE triggers the permission
                    // request, whose grant switches external saving on. Any other change is
                    // written at once.
                    if (isChecked && context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        context.checkWriteExternalPermission();
                    } else {
                        FileUtils.setSaveFileOnExternalStore(isChecked, "smile.ringotel.it.documents");
                    }

                }
        );

        mView.findViewById(R.id.vOpenUrlSettings).setVisibility(View.GONE);
        mView.findViewById(R.id.llOpenUrlSettings).setVisibility(View.GONE);

        // True only when exportContacts is present, is true, and READ_CONTACTS is granted. The
        // null check comes first so the cast to boolean cannot unbox null. This reads the context
        // set in onAttach, which the lifecycle runs before onCreateView.
        boolean isAccess = ClientSingleton.getClassSingleton().getClientConnector().getProperty("exportContacts") != null && (boolean) ClientSingleton.getClassSingleton().getClientConnector().getProperty("exportContacts") && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;

        ((SwitchCompat) mView.findViewById(R.id.swSynchronizeContacts)).setChecked(isAccess);
        ((SwitchCompat) mView.findViewById(R.id.swSynchronizeContacts)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch on goes through the activity's contact permission message
                // with request code 1 and loads the contact book from its callback, without
                // writing exportContacts here. Turning it off writes exportContacts=false at once.
                if (isChecked && context != null) {
                    context.showContactPermissionMessage(1, () -> {
                        try {
                            context.loadContactBook();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else {
                    try {
                        ClientSingleton.getClassSingleton().getClientConnector().setProperty("exportContacts", isChecked);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // These rows start hidden. initDefaultPhoneAccount may show the Android Auto row again on
        // resume, depending on the default phone account.
        mView.findViewById(R.id.llUseForOutgoing).setVisibility(View.GONE);
        mView.findViewById(R.id.vUseForOutgoing).setVisibility(View.GONE);

        mView.findViewById(R.id.llAndroidAuto).setVisibility(View.GONE);
        mView.findViewById(R.id.vAndroidAuto).setVisibility(View.GONE);

        // The switch starts from the stored autoloadmedia value, and each toggle writes the new
        // value at once. save() writes again only when the switch and the store disagree.
        boolean isLoadMedia = ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia");
        ((SwitchCompat) mView.findViewById(R.id.swLoadMedia)).setChecked(isLoadMedia);
        ((SwitchCompat) mView.findViewById(R.id.swLoadMedia)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().setProperty("autoloadmedia", isChecked);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // The label is the localized prefix, a space and the package versionName. Any failure,
        // such as a missing resource, is printed and leaves the label as the layout defines it.
        try {
            PackageInfo pInfo = ClientSingleton.getClassSingleton().getPackageManager().getPackageInfo(ClientSingleton.getApplicationContext().getPackageName(), 0);
            String version = context.getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l0")) + " " + pInfo.versionName;
            ((TextView) mView.findViewById(R.id.tvVersion)).setText(version);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A tap does nothing when there is no client connector, when no user info is available, or
        // when the user state is 0.
        mView.findViewById(R.id.llSendLog).setOnClickListener(v -> {

            if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
                return;
            }

            if (ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false) == null || MobileApplication.getUserState() == 0) {
                return;
            }

            this.sendLog();
        });


        // A tap is ignored while the user state is 0. Otherwise the confirmation dialog in
        // deleteAccount decides whether data is cleared.
        mView.findViewById(R.id.btClearData).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (MobileApplication.getUserState() == 0) {
                    return;
                }

                deleteAccount();
            }
        });

        mView.findViewById(R.id.llRingtone).setOnClickListener(v -> {

            // The picker's preselected URI is the first that can be found, in this order: the
            // stored keyNotifyRingtone value, the system's current ringtone, then
            // RingtoneManager's default ringtone URI. Each failed lookup is logged and falls
            // through to the next.
            String alarmUri = ClientSettings.getLocalString("keyNotifyRingtone");
            Uri existingUri = null;
            if (alarmUri != null) {
                existingUri = Uri.parse(alarmUri);
            }

            if (existingUri == null) {
                try {
                    existingUri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                }
            }

            if (existingUri == null) {
                try {
                    existingUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                }
            }

            // The picker lists ringtones, offers a default entry and hides silence. It is started
            // through the activity, so the chosen URI arrives in SettingsActivity under
            // SET_RINGTONE.
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, context.getString(ClientSingleton.getClassSingleton().getStringResourceId("ringtone")));

            // The existing URI extra is added only when one of the three lookups succeeded.
            // Otherwise the picker opens with nothing preselected.
            if (existingUri != null) {
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
            }

            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            try {
                context.startActivityForResult(intent, SettingsActivity.SET_RINGTONE);
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
            }

        });

        // The stored flag and the static IS_DARK_THEME are both updated before switchTheme runs.
        // Because every toggle sets the static field to match the switch, save() sees no
        // difference afterwards and returns false for the theme.
        boolean isDarkEnabled = ClientSingleton.IS_DARK_THEME;
        ((SwitchCompat) mView.findViewById(R.id.swChangeTheme)).setChecked(isDarkEnabled);
        ((SwitchCompat) mView.findViewById(R.id.swChangeTheme)).setOnCheckedChangeListener((buttonView, isChecked) -> {
            ClientSettings.setLocalParameter(Constants.IS_DARK_THEME, isChecked);
            ClientSingleton.IS_DARK_THEME = isChecked;
            context.switchTheme();
        });

        return mView;
    }

    /**
     * Switches the activity to its PBX settings fragment. The method takes a View so it fits a
     * click listener.
     */
    private void openPbxSettings(View v) {
        context.setFragment(SettingsActivity.PBX_SETTING_FRAGMENT);
    }

    private void openEmails(View v) {
        context.setFragment(SettingsActivity.EMAILS_FRAGMENT);
    }

    /**
     * Turning this on checks the default call account connection, which may open the system
     * telecom screen. Turning it off hides the account warning. The label's underline follows the
     * switch state, and keyUseCallBluetoothInterface stores the choice.
     */
    private void onUseBluetoothCallInterfaceChanged(CompoundButton buttonView, boolean isChecked) {

        if (isChecked) {
            checkPhoneAccount();
        } else {
            mView.findViewById(R.id.tvPhoneAccountState).setVisibility(View.GONE);
        }

        makeUnderline(isChecked);

        ClientSettings.setLocalParameter("keyUseCallBluetoothInterface", isChecked);
    }

    /**
     * Opens the telecom account screen only while the Bluetooth call interface switch is on. A tap
     * with the switch off does nothing.
     */
    private void onBluetoothInterfaceClick(View v) {
        if (((SwitchCompat) mView.findViewById(R.id.swBluetoothCallInterface)).isChecked()) {
            phoneAccountIntent();
        }
    }

    private void onBluetoothInterfaceLabelClick(View v) {
        if (((SwitchCompat) mView.findViewById(R.id.swBluetoothCallInterface)).isChecked()) {
            phoneAccountIntent();
        }
    }

    /**
     * Static because it touches no fragment state. It only stores keyOpenUrlInExternalBrowser.
     */
    private static void setOpenUrlInExternalBrowser(CompoundButton buttonView, boolean isChecked) {
        ClientSettings.setLocalParameter("keyOpenUrlInExternalBrowser", isChecked);
    }

    @Override
    public void onResume() {
        super.onResume();

        ClientSingleton.toLog(getClass().getSimpleName(), "isAndroidAutoConnected=" + AutoConnectionDetector.isAndroidAutoConnected + " isAudioVideoCarBluetoothClass=" + ClientSingleton.getClassSingleton().isAudioVideoCarBluetoothClass() + " Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        // Phone account setup runs only above API 28. Its exceptions are printed so that the
        // notification settings below are still set up on every resume.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            try {
                initDefaultPhoneAccount();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        initNotificationSettings();
    }

    /**
     * On ChromeOS the enable row is hidden and nothing else is set up. Otherwise the row shows
     * when there is no default phone account or that account is disabled. An enabled account also
     * stores .useAppForCall as true.
     */
    private void initDefaultPhoneAccount() throws Exception {

        if (ClientSingleton.getClassSingleton().isChromeOS()) {
            mView.findViewById(R.id.llAndroidAuto).setVisibility(View.GONE);
            mView.findViewById(R.id.vAndroidAuto).setVisibility(View.GONE);
            return;
        }

        // The label reads as the first localized part, the app name and the second part, joined by
        // single spaces.
        String useFor = context.getString(ClientSingleton.getClassSingleton().getStringResourceId("setting_use_for_call1")) + " " + ClientSingleton.getApplicationContext().getString(R.string.app_name) + " " + context.getString(ClientSingleton.getClassSingleton().getStringResourceId("setting_use_for_call2"));

        ((TextView) mView.findViewById(R.id.tvUseForOutgoing)).setText(useFor);

        PhoneAccount phoneAccount = ClientSingleton.getClassSingleton().getDefaultPhoneAccount();

        ClientSingleton.toLog(getClass().getSimpleName(), "phoneAccount=" + phoneAccount);

        if (phoneAccount != null) {
            mView.findViewById(R.id.llAndroidAuto).setVisibility(phoneAccount.isEnabled() ? View.GONE : View.VISIBLE);
            mView.findViewById(R.id.vAndroidAuto).setVisibility(phoneAccount.isEnabled() ? View.GONE : View.VISIBLE);

            ClientSingleton.toLog(getClass().getSimpleName(), "phoneAccount.isEnabled()=" + phoneAccount.isEnabled());

            if (phoneAccount.isEnabled()) {
                ClientSettings.setLocalParameter(".useAppForCall", true);
            }

        } else {
            mView.findViewById(R.id.llAndroidAuto).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.vAndroidAuto).setVisibility(View.VISIBLE);
        }

        // A click listener is added only while the row is visible. A tap asks the platform to
        // enable the account, and the result returns under PHONE_ACCOUNT_ENABLE.
        if (mView.findViewById(R.id.llAndroidAuto).getVisibility() == View.VISIBLE) {
            mView.findViewById(R.id.llAndroidAuto).setOnClickListener(view -> ClientSingleton.getClassSingleton().setPhoneAccountEnabled(context, true, SettingsActivity.PHONE_ACCOUNT_ENABLE));
        }

        // The switch shows on only when the stored flag is true and a default account exists and
        // is enabled. For example, a stored true with a disabled account gives false, so the
        // switch shows off.
        boolean useApp = ClientSettings.getLocalBoolean(".useAppForCall", false);

        if (useApp) {
            PhoneAccount phoneAccount1 = ClientSingleton.getClassSingleton().getDefaultPhoneAccount();

            useApp = !(phoneAccount1 == null || !phoneAccount1.isEnabled());
        }

        ((SwitchCompat) mView.findViewById(R.id.swUseForOutgoing)).setOnCheckedChangeListener(null);
        ((SwitchCompat) mView.findViewById(R.id.swUseForOutgoing)).setChecked(useApp);

        ((SwitchCompat) mView.findViewById(R.id.swUseForOutgoing)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ClientSettings.setLocalParameter(".useAppForCall", isChecked);
                ClientSingleton.getClassSingleton().setPhoneAccountEnabled(context, isChecked, SettingsActivity.PHONE_ACCOUNT_ENABLE);
            }
        });
    }

    private void initNotificationSettings() {

        // Below API 29 the system settings row and its divider are hidden. Otherwise a tap opens
        // the notification menu, and the listener is set again on every resume.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            mView.findViewById(R.id.llSystemSettings).setVisibility(View.GONE);
            mView.findViewById(R.id.vSystemSettings).setVisibility(View.GONE);
        } else {
            mView.findViewById(R.id.llSystemSettings).setOnClickListener(v -> this.makeNotificationMenu());
        }

    }

    /**
     * Builds a two-item menu: Do Not Disturb access and the notification category. A clicked item
     * is matched by its label text, so if both resources had the same text, the first branch would
     * win.
     */
    private void makeDNDMenu() {

        String mode =  getString(ClientSingleton.getClassSingleton().getStringResourceId("ringtone_dnd_mode"));
        String category = getString(ClientSingleton.getClassSingleton().getStringResourceId("notification_category"));

        List<MenuItemValue> menuItems = new ArrayList<>();
        menuItems.add(new MenuItemValue(mode));
        menuItems.add(new MenuItemValue(category));

        dndMenu = MyMenu.getInstance(context)
                .setMenuTitleLabel(new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_notification"))))
                .setItemTitles(menuItems)
                .withBottom(false)
                .setOnItemClickListener((View view) -> {

                    MenuItemValue menuItem = (MenuItemValue) view.getTag();

                    // The settings screen is launched from a thread pool task. dismiss below runs
                    // right after the task is queued and does not wait for it.
                    ThreadPoolManager.getInstance().execute(() -> {
                        if (menuItem.getValue().equals(mode)) {

                            // Opens the notification policy access page under the DND_MODE request
                            // code. The package extra is added only on API 26 and above.
                            Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                            }
                            context.startActivityForResult(intent, SettingsActivity.DND_MODE);
                        } else {

                            // Uses a raw action string for the priority-mode page and a literal
                            // request code. The package is passed as a plain "package" extra on
                            // API 26 and above.
                            Intent intent = new Intent("android.settings.ZEN_MODE_PRIORITY_SETTINGS");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                intent.putExtra("package", context.getPackageName());
                            }
                            context.startActivityForResult(intent, 222201);
                        }
                    });

                    dndMenu.dismiss();
                }).build(true);

        try {
            dndMenu.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Item order depends on the platform. The Bluetooth item comes first, only on API 31 and above
     * while Bluetooth is not permitted. Four fixed items follow, then full screen on API 34 and
     * above, then app notification settings on API 26 and above. For example, API 33 with
     * Bluetooth permitted gives five items, and API 34 without it gives seven.
     */
    private void makeNotificationMenu() {

        String category = getString(ClientSingleton.getClassSingleton().getStringResourceId("notification_category"));
        String message = getString(ClientSingleton.getClassSingleton().getStringResourceId("notify_message"));
        String battery = getString(ClientSingleton.getClassSingleton().getStringResourceId("battery_control"));
        String bluetooth = getString(ClientSingleton.getClassSingleton().getStringResourceId("bluetooth_permission"));
        String management = getString(ClientSingleton.getClassSingleton().getStringResourceId("group_notification"));

        List<MenuItemValue> menuItems = new ArrayList<>();

        if (!context.isBluetoothPermitted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            menuItems.add(new MenuItemValue(bluetooth));
        }

        menuItems.add(new MenuItemValue(category));
        menuItems.add(new MenuItemValue(message));
        menuItems.add(new MenuItemValue(battery));
        menuItems.add(new MenuItemValue(management));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            menuItems.add(new MenuItemValue("Full screen notification"));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menuItems.add(new MenuItemValue("App notification settings"));
        }

        notificationMenu = MyMenu.getInstance(context)
                .setMenuTitleLabel(new MenuItemValue(getString(ClientSingleton.getClassSingleton().getStringResourceId("system_settings"))))
                .setItemTitles(menuItems)
                .withBottom(false)
                .setOnItemClickListener((View view) -> {

                    MenuItemValue menuItem = (MenuItemValue) view.getTag();

                    // The click is handled on the UI thread by comparing label text in a fixed
                    // order. The management item matches no test and falls through to the final
                    // else.
                    TimerExecutor.getInstance().runOnUiThread(() -> {
                        if (menuItem.getValue().equals(category)) {

                            // The category item opens the high-priority call channel page on API
                            // 26 and above. Older versions fall back to openNotificationSettings,
                            // which then opens the app details page.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                this.openChannelSettings();
                            } else {
                                this.openNotificationSettings();
                            }
                        }  else if (menuItem.getValue().equals(bluetooth)) {
                            // This is the same threshold as the one used to add the item. API
                            // levels above 30 are 31 and above, so the check always passes when
                            // the item exists.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", context.getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        } else if (menuItem.getValue().equals(message)) {
                            ClientSingleton.getClassSingleton().goToNotificationSettings();
                        } else if (menuItem.getValue().equals(battery)) {
                            ClientSingleton.getClassSingleton().goWhiteListingOfBatteryOptimization();
                        } else if (menuItem.getValue().equals("Full screen notification")) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                                Intent intent = new Intent("android.settings.MANAGE_APP_USE_FULL_SCREEN_INTENT");
                                intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                                startActivity(intent);
                            }
                        } else if (menuItem.getValue().equals("App notification settings")) {
                            this.openNotificationSettings();
                        } else {
                            // The management item opens the Do Not Disturb menu 500 ms later on
                            // the GUI thread, after this menu's dismiss has been issued.
                            TimerExecutor.getInstance().setMyAction(this::makeDNDMenu).startWithDelayInGUIThread(500);
                        }
                    });

                    notificationMenu.dismiss();
                }).build(true);



        try {
            notificationMenu.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On API 26 and above this opens the app's notification page. Older versions open the app
     * details page through a package: URI. Both start a new task.
     */
    private void openNotificationSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            startActivity(intent);
        } else {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            startActivity(intent);
        }
    }

    /**
     * Uses constants from API 26. In this class it is called only inside the API 26 check in the
     * notification menu.
     */
    private void openChannelSettings() {
        Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, CallNotification.CALL_NOTIFICATION_HIGH_ID);
        startActivity(intent);
    }

    /**
     * Opens the telecom account screen only when the default call account connection check fails.
     * Otherwise it does nothing.
     */
    private void checkPhoneAccount() {

        if (!ClientSingleton.getClassSingleton().checkDefaultCallAccountConnection()) {
            phoneAccountIntent();
        }
    }

    // Opens the system telecom screen where calling accounts are enabled
    private void phoneAccountIntent() {
        Intent intent = new Intent();
        // The screen is named by an explicit component in the system telecom package. If a device
        // lacks that activity, the exception from startActivityForResult reaches the caller.
        intent.setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivityForResult(intent, SettingsActivity.PHONE_ACCOUNT_ENABLE);
    }

    /**
     * Shows the phone account warning when the default call account check fails and hides it when
     * the check passes. The check runs twice, once for the log and once for visibility, and needs
     * mView to exist.
     */
    public void checkedPhoneAccount() {

        Log.e(getClass().getCanonicalName(), "checkedPhoneAccount checkAccountConnection=" + ClientSingleton.getClassSingleton().checkDefaultCallAccountConnection());

        mView.findViewById(R.id.tvPhoneAccountState).setVisibility(ClientSingleton.getClassSingleton().checkDefaultCallAccountConnection() ? View.GONE : View.VISIBLE);
    }

    /**
     * Only the underline bit changes: OR sets it and AND with its complement clears it, so the
     * label's other paint flags are kept.
     */
    private void makeUnderline(boolean isChecked) {

        TextView textView = mView.findViewById(R.id.tvBluetoothCallInterface);
        if (isChecked) {
            textView.setPaintFlags(textView.getPaintFlags() |  Paint.UNDERLINE_TEXT_FLAG);
        } else {
            textView.setPaintFlags(textView.getPaintFlags() & (~ Paint.UNDERLINE_TEXT_FLAG));
        }
    }

    /**
     * Always true below API 23, where there are no runtime permissions. Otherwise both BLUETOOTH
     * and BLUETOOTH_ADMIN must be granted.
     */
    private boolean isBluetoothPermissionGranted() {

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Builds a dialog whose view has a fixed-height vertical container: a 1-pixel spacer, the text
     * field, then another 1-pixel spacer. The positive button sends the log file with the typed
     * note and logs any error. The negative button has no listener, so it only closes the dialog.
     */
    private void sendLog() {

        int height = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.send_log_height);
        LinearLayout container = new LinearLayout(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        container.setOrientation(LinearLayout.VERTICAL);

        LinearLayout ll1 = new LinearLayout(getContext());
        ll1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        container.addView(ll1);

        final EditText input = new EditText(getActivity());
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        try {
            MobileApplication.getInstance().setCursorColor(input, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The field is full width, wraps its content and has weight 1.
        input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        // The padding values are raw pixels, not density-independent units, so the inset looks
        // smaller on denser screens.
        input.setPadding(30, 10, 30, 10);
        input.setMaxLines(10);

        int BUTTON_SIZE = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_big_size);
        input.setMaxLines(10);
        // The minimum height comes from the big-button dimension, so an empty field stays at least
        // one button tall.
        input.setMinHeight(BUTTON_SIZE);

        input.setTextColor(context.getResources().getColor(R.color.textColor));
        input.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);

        // Right-to-left layouts set the text direction on the field here, and on the dialog
        // message after show().
        boolean is_rtl = getResources().getBoolean(R.bool.is_rtl);

        if (is_rtl) {
            input.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        container.addView(input);

        LinearLayout ll2 = new LinearLayout(getContext());
        ll2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        container.addView(ll2);

        final AlertDialog alertDialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l2")))
                .setView(container)
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l3")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            ClientSingleton.sendLogFile(false, input.getText().toString());
                        } catch(Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                    }
                }).setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("settings_log_l4")), null).create();

        // The negative button is restyled in the show listener because AlertDialog creates its
        // buttons only when the dialog is shown. Before that, getButton returns null.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button btn = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int mar = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(mar, 0, mar, 0);
                btn.setLayoutParams(params);
                btn.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });

        alertDialog.show();

        if (is_rtl) {

            // android.R.id.message can be found only after show() has built the dialog's content,
            // which is why this comes after show(). The null check covers a dialog with no message
            // view.
            TextView messageView = alertDialog.findViewById(android.R.id.message);

            if (messageView != null) {
                messageView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                messageView.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }


    /**
     * Writes autoloadmedia only when the switch differs from the stored value. It returns true
     * only when the theme switch differs from IS_DARK_THEME, and it writes the stored theme flag
     * in that case.
     */
    public boolean save() throws Exception {

        // The stored value is read fresh, so a write made by the switch listener is already
        // reflected here.
        boolean isLoadMedia = ClientSingleton.getClassSingleton().getBooleanProperty("autoloadmedia");
        boolean isMediaChecked = ((SwitchCompat) mView.findViewById(R.id.swLoadMedia)).isChecked();

        // True exactly when the two booleans differ. For example, stored true and switch false
        // writes false, while equal values write nothing.
        if (isLoadMedia && !isMediaChecked || !isLoadMedia && isMediaChecked) {
            ClientSingleton.getClassSingleton().getClientConnector().setProperty("autoloadmedia", isMediaChecked);
        }

        boolean isDarkTheme = ClientSingleton.IS_DARK_THEME;
        boolean isDarkChecked = ((SwitchCompat) mView.findViewById(R.id.swChangeTheme)).isChecked();

        // Because the theme switch listener keeps IS_DARK_THEME equal to the switch, this branch
        // runs only when the static field was changed elsewhere after the last toggle.
        if (isDarkTheme && !isDarkChecked || !isDarkTheme && isDarkChecked) {

            Log.e(getClass().getSimpleName(), "Constants.IS_DARK_THEME checked=" + isDarkChecked);

            ClientSettings.setLocalParameter(Constants.IS_DARK_THEME, isDarkChecked);
            return true;
        }

        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The cast ties this fragment to SettingsActivity. All later activity calls go through
        // this field.
        this.context = (SettingsActivity) context;

    }

    @Override
    public void onDetach() { super.onDetach(); }

    private void deleteAccount() {

        // The warning is built as HTML with colours chosen by theme. The first string is a red
        // heading. The other four follow in black, or in grey on the dark theme, separated by line
        // breaks.
        String sDeleteAccount =
                !ClientSingleton.IS_DARK_THEME ?
                        "<font color=\"red\">" + getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data1_")) + "<br/><br/></font>" +
                        "<font color=\"black\">" + getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data2_")) + "<br/><br/>" +
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data3_")) + "<br/>" +
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data4_")) + "<br/>" +
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data5_")) + "</font>" :
                        "<font color=\"#E65D5D\">" + getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data1_")) + "<br/><br/></font>" +
                        "<font color=\"#A5A8B8\">" + getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data2_")) + "<br/><br/>" +
                                getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data3_")) + "<br/>" +
                                getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data4_")) + "<br/>" +
                                getString(ClientSingleton.getClassSingleton().getStringResourceId("clear_data5_")) + "</font>";

        // The negative button's listener is empty, so it only closes the dialog. The buttons take
        // resource ids directly rather than resolved strings.
        AlertDialog deleteAccountAlert = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")))
                .setMessage(Html.fromHtml(sDeleteAccount))
                .setNegativeButton(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button"), (dialogInterface, i) -> {
                })
                .setPositiveButton(ClientSingleton.getClassSingleton().getStringResourceId("email_delete"), (dialogInterface, i) -> {

                    // Local store directories are cleared first, in their own try, so a failure
                    // there is printed and does not stop the delete request.
                    try {
                        FileUtils.clearStoreDirectories();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The app exits 2000 ms later on the main looper. The exit is scheduled
                        // only if deleteUser returns without throwing.
                        SendRequest.deleteUser(context);

                        new Handler(getContext().getMainLooper()).postDelayed(
                                new Runnable() {
                                    public void run() {
                                        ClientSingleton.getClassSingleton().onExit();
                                    }
                                },
                                2000);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                })
                .create();

        // As in sendLog, the negative button can be styled only once the dialog is showing, so
        // this is done in the show listener.
        deleteAccountAlert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button btn = deleteAccountAlert.getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int mar = context.getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(mar, 0, mar, 0);
                btn.setLayoutParams(params);
                btn.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });

        // Any failure to show the dialog is swallowed without logging, and nothing is deleted in
        // that case.
        try {
            deleteAccountAlert.show();
        } catch(Exception e) {}
    }

}
