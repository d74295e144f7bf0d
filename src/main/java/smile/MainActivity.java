package smile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.splashscreen.SplashScreen;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import smile.android.api.activity.PermissionCameraCallback;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.Bages.ShortcutBadger;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.viewers.view.LinearLayoutWithVisibilityControl;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.ActionsThread;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.ServicesContact;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.ringotel.it.search.SearchEditViewController;
import smile.ringotel.it.settings_new.SettingsActivityNew;

public class MainActivity extends ServicesContact implements
        SessionsFragment.OnListFragmentInteractionListener,
        IContactGroupInterface,
        PermissionExtRequestCallback,
        PermissionRequestCallback,
        PermissionCameraCallback,
        AudioCallInterface,
        LoginFragment.OnFragmentInteractionListener,
        OnSpeedDialFragmentInteractionListener
{
    public static boolean needRefresh;

    /**
     * Together with the private action codes below, no two action codes share a value. Keep them
     * distinct when adding one.
     */
    public final static int ACTION_MAKE_VIDEO_CALL = 21;
    public final static int ACTION_MAKE_AUDIO_CALL = 22;
    public final static int ACTION_MAKE_EXT_AUDIO_CALL = 25;
    public final static int ACTION_MAKE_CHAT = 24;
    public final static int ACTION_MAKE_CALLBACK = 26;
    public final static int ACTION_MAKE_CUSTOM_CALL = 27;
    public final static int ACTION_MAKE_CUSTOM_CALL_WITH_TRUNK = 28;
    public final static int ACTION_CLOSE_CHAT_AND_CREATE_EDITOR = 29;
    public final static int ACTION_UPDATE_CONTACTS_LIST = 30;
    public final static int ACTION_UPDATE_HOLDER = 19;
    public final static int ACTION_UPDATE_LIST = 20;
    public final static int ACTION_UPDATE_TABS = 4;

    public final static int ACTION_SEARCH_PANE_VISIBILITY = 8;// показать / скрыть поиск
    public final static int ACTION_OPEN_PROFILE = 31;

    public final static int VIDEOCALL_ACTIVITY = 10002;
    public final static int CALLSHISTORY_ACTIVITY = 10003;
    public final static int PROFILE_SCROLLING_ACTIVITY = 10004;
    public final static int CHAT_ACTIVITY = 10005;
    public final static int SETTING_ACTIVITY_REQUEST = 10014;
    public final static int GROUP_SCROLLING_ACTIVITY = 10015;
    public final static int REQUEST_WRITE_EXTERNAL_STORAGE = 1100;
    public final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 5959;
    public final static int PERMISSIONS_REQUEST_CALL_PRIVILEGED = 1101;
    public final static int REGISTRATION_OK = 123;
    public final static int WAIT_REGISTRATION_OK = 146;
    public static int actionBarHeight;

    public static final int FILTER_ALL = 0;
    public static final int FILTER_IT_PHONE = 1;
    public static final int FILTER_CONTACTS = 2;
    public static final int FILTER_SPEED_DIAL = 3;

    public static final int QR_CODE_READER = 10018;

    public static int statusBarColor = R.color.toolbarColor;

    private Disposable disposable;

    /**
     * The hash code is appended so log lines from different MainActivity instances can be told
     * apart.
     */
    private final String TAG = "MainActivity hc." + this.hashCode();

    private final int LOGIN_DIALOG = 10001;
    private final int FIRST_SCREEN = 10012;
    private final boolean isOnExit = false;
    public boolean isLoginBroadcastReceived;
    private boolean isSearchLayoutVisibility;
    private int mainFabVisibility;
    private boolean isGotVideoCall;
    private int currentUserState = -1;
    private final int ACTION_SWITCH_TABS = 0;
    private final int ACTION_SWITCH_TO_CURRENT = 1;              // обновить текущий отображаемый Tab
    private final int ACTION_HAS_CALL = 2;                       // возникновение вызова
    private final int ACTION_REFRESH_AFTER_DISCONNECT = 3;
    private final int ACTION_ON_SET_CALL_INFO = 6;
    private final int ACTION_UPDATE_FRAMES = 7;
    private final int ACTION_FILTERS = 9;
    private final int ACTION_SWITCH_TABS_AND_UPDATE = 10;
    private final int ACTION_ADD_CONTACT = 11;

    /**
     * These bitmaps load once, when the class is initialised and before any instance exists.
     * ClientSingleton must already resolve raw resources at that point.
     */
    private static final Bitmap ic_keypad = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_keypad"));
    private static final Bitmap add_user_white = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("add_user_white"));
    private static final Bitmap ic_chat_white = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_chat_white"));
    private static final Bitmap ic_plus_white = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white"));

    private MyViewPager myViewPager;

    private boolean wasRecreated = false;

    /**
     * -1 is outside FILTER_ALL..FILTER_SPEED_DIAL, so no filter counts as chosen yet.
     */
    private int currentFilterMode = -1;
    private ActionsThread actionsThread;
    private boolean isChangeOrientation;

    private View callViewLayout;
    private View mainScreen;
    private MyImageView ivMenuTab;
    private MyImageView ivSessionsTab;
    private Menu curMenu;
    private int currentMenu = R.menu.menu_main;
    private TextView tvParkingCount;

    private SearchEditViewController searchEditViewController;
    private String externalTitle;
    private OrientationEventListener orientationEventListener;
    private boolean isFirstCallPermission;
    private ImageView landscapeViewPagerBackgroundImage;
    private ImageView landscapeProgressBarBackgroundImage;
    private MainActivityBroadcastReceiver mainActivityBroadcastReceiver;
    private MyMenu adSpeedDial;
    private TextView tvExNewMessages;
    private Toolbar mToolbar;
    private SessionInfo callSessionInfo;
    private LinearLayout llExitSearch;
    protected PublishSubject<Boolean> resumeFrameObserver;

    private MyImageView ivContactsTab;
    private TextView tvNewMessages;
    private MyImageView ivSpeedDialTab;

    private TextView tvConnectionLost;

    /**
     * Tab indices are pager positions, and getCurrentTab() is compared against them.
     */
    public final static int MENU_TAB = 0;
    public final static int CONTACTS_TAB = 1;
    public final static int SESSIONS_TAB = 2;
    public final static int CALLS_TAB = 3;
    public final static int DIAL_TAB = 4;
    public final static int SPEED_DIAL_TAB = 5;
    public final static int LOGIN_TAB = 6;

    public final static int DELETE_CALL_ACTIVITY = 10016;

    public final static int PICK_ADD_CONTACT_REQUEST = 10009;
    public final static int PICK_CONTACT_REQUEST = 10010;
    public final static int PICK_CREATE_CONTACT_REQUEST = 10011;
    public final static int ADD_SPEED_DIAL = 10017;

    private CompositeDisposable disposables = new CompositeDisposable();
    private int mCurrentFragment = MENU_TAB;
    private boolean isCompactSearchViewMode = true;
    private LoginFragment loginBlankFragment;
    /**
     * Tab-switch messages are always handled on the main thread.
     */
    private final Handler mSwitchTabHandler = new Handler(Looper.getMainLooper(), new SwitchTabHandlerCallback());

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Colours and the singleton context are set before super.onCreate, so they are already in
        // place while the base class creates itself.
        systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("colorAccent");
        MainActivity.statusBarColor = ClientSingleton.getClassSingleton().getColorResourceId("toolbarColor");
        ClientSingleton.getClassSingleton().setContext(this);
        super.onCreate(savedInstanceState);
        SplashScreen.installSplashScreen(this);

        Log.d(getClass().getSimpleName(), Thread.currentThread().getName() + " MainActivity hashCode " + this.hashCode() + " onCreate() ClientSingleton.IS_DARK_THEME=" + ClientSingleton.IS_DARK_THEME);
        long currentTime = System.currentTimeMillis();
        // setDefaultNightMode is called only when the mode differs, because changing it makes
        // AppCompat recreate running activities.
        if (ClientSingleton.IS_DARK_THEME) {
            if(AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else {
            if(AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        Log.d(getClass().getSimpleName(), Thread.currentThread().getName() + " MainActivity hashCode " + this.hashCode() + " onCreate() AppCompatDelegate.getDefaultNightMode()=" + AppCompatDelegate.getDefaultNightMode());


        printIntentsSet(savedInstanceState);

        ClientApplication.applicationName = getString(R.string.app_name);
        setContentView(R.layout.main);
        mainScreen = findViewById(R.id.mainScreen);

        initBroadcastReceiver();

        // onChangeDisplayOrientation() runs only when getDisplayOrientation() is other than 1.
        if(ClientSingleton.getClassSingleton().getDisplayOrientation() != 1) {
            onChangeDisplayOrientation();
        }

        findViewById(R.id.callLayoutLine).setOnClickListener(v -> {
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            if(lineInfo != null) {
                onHasCall(lineInfo);
            }
        });

        LinearLayoutWithVisibilityControl llCallLayout = findViewById(R.id.llCallLayout);
        llCallLayout.setVisibilityConsumer(visibility -> {
            ClientSingleton.toLog(TAG, "visibilityCallScreenControl visibility=" + visibility);
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            // Sensors stay registered only while the call layout is visible and a call line
            // exists.
            ClientSingleton.getClassSingleton().registerSensorsListeners(lineInfo != null && visibility == View.VISIBLE);

            // When the call layout hides while the line's state is neither 1 nor 2, the compact
            // call line is shown. Otherwise the compact line is hidden and, if registered, the
            // normal status bar colour is restored.
            if (lineInfo != null && visibility == View.GONE && (lineInfo.getState() != 2 && lineInfo.getState() != 1)) {
                setCallLineVisibility(lineInfo);
            } else {
                if (findViewById(R.id.callLayoutLine).getVisibility() != View.GONE) {
                    findViewById(R.id.callLayoutLine).setVisibility(View.GONE);
                }

                if(ClientSingleton.getClassSingleton().isRegisterred()) {
                    setStatusBarColor();
                }
            }
        });

        onAction(this::initOnCreate);
        setActionForPickMedia(this::readQRCodeImage);

        Log.d(getClass().getSimpleName(), this.hashCode() + " onCreate() done : " + (System.currentTimeMillis() - currentTime) + " ms");
    }

    private void initViewPager() {
        getMyViewPager();
    }

    private void initOnCreate() {
        setPermissionExtRequestCallback(this);
        setPermissionRequestCallback(this);
        setPermissionCameraCallback(this);

        MobileApplication.setMainActivity(this);

        ClientSingleton.getClassSingleton().addAudioCallInterface(this);

        TypedValue actionBarHeightSize = new TypedValue();
        // If the theme has no actionBarSize, the shared static actionBarHeight keeps its previous
        // value, which is 0 before any assignment.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarHeightSize, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(actionBarHeightSize.data, getResources().getDisplayMetrics());
        }

        initComponents();

        orientationEventListener = new myOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
        externalTitle = getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_calls"));

        checkSchemeData(getIntent());
        findViewById(R.id.tab_speed_dial_indicator).setVisibility(View.GONE);
        setWithNotClose();

        runOnUiThread(() -> getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN));

        initSearchField();
    }

    private static void pullCall(View v) {
        MobileApplication.pullCall();
    }


    /**
     * Created on first use and reused for the life of the activity.
     */
    private ActionsThread getActionsThread() {
        if (actionsThread == null) {
            actionsThread = new ActionsThread(this);
        }

        return actionsThread;
    }


    private void checkSchemeData(Intent intent) {
        Uri schemeUri = intent.getData();

        ClientSingleton.toLog(TAG, "checkSchemeData data=" + intent.getData());
        ClientSingleton.toLog(TAG, "checkSchemeData schemeUri=" + schemeUri);

        if (schemeUri != null) {
            String scheme = schemeUri.getScheme();
            ClientSingleton.toLog(TAG, "checkSchemeData scheme=" + scheme);

            // Schemes are matched by prefix, so any scheme starting with tel, callto or sip is
            // accepted, such as sips.
            if (scheme != null && (scheme.startsWith("tel") || scheme.startsWith("callto") || scheme.startsWith("sip"))) {
                String phoneNumber = schemeUri.getSchemeSpecificPart();
                ClientSingleton.toLog(TAG, "checkSchemeData call to =" + phoneNumber);

                // The check only tests the start, but replace() rewrites every occurrence. For
                // example, "%2B123" becomes "+123".
                if (phoneNumber.startsWith("%2B")) {
                    phoneNumber = phoneNumber.replace("%2B", "+");
                }

                // The number goes into the activity's own intent, not the one passed in, so later
                // code reads it from getIntent().
                getIntent().putExtra(Constants.TEL_SCHEME_NUMBER, phoneNumber);
                ClientSingleton.toLog(TAG, "checkSchemeData getIntent().hasExtra()" +
                        "=" + getIntent().hasExtra(Constants.TEL_SCHEME_NUMBER));
            }
        }
    }

    @Override
    public void onPause()
    {
        // Action buttons are hidden on pause only when the layout has no mainProgressBar.
        if (findViewById(R.id.mainProgressBar) == null) setRlButtonActionsVisibility(View.GONE);

        super.onPause();
    }

    @Override
    public void onDestroy() {
        ClientSingleton.toLog(TAG, "onDestroy");
        // The listener is disabled only when the device can detect orientation.
        if (orientationEventListener != null && orientationEventListener.canDetectOrientation()) {
            orientationEventListener.disable();
        }

        ClientSingleton.getClassSingleton().removeAudioCallInterface(this);

        // The badge reset and receiver removal happen before super.onDestroy.
        doOnExit();

        super.onDestroy();
    }

    /**
     * The "no" button only dismisses the dialog, and "yes" calls onExit().
     */
    public void onExitDialog() {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("onExitMessage")))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), (dialog, id) -> {
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), (dialog, id) -> {
                    onExit();
                }).create().show();
    }

    public void doOnExit() {
        MobileApplication.toLog(TAG, "onDestroy isOnExit=" + isOnExit);

        ShortcutBadger.applyCount(ClientSingleton.getApplicationContext(), 0);
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered. The catch keeps onDestroy going.
            if (mainActivityBroadcastReceiver != null) unregisterReceiver(mainActivityBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        boolean showLogin = true;
        boolean newInstall = ClientSettings.getLocalBoolean("newInstall", true);
        MobileApplication.toLog(TAG, "hashCode " + hashCode() +
                ": onResume ClientSingleton.getRegistered=" +
                ClientSingleton.getClassSingleton().getConnector().getRegistered() +
                " newInstall=" + newInstall + " currentFragment = " + getCurrentTab() + " getVolumeControlStream()=" + getVolumeControlStream()
                + " densityDpi=" + ImageCache.densityInDpi + " isTablet = " + ClientSingleton.getClassSingleton().getImageCache().isTablet()
                + " getDisplayOrientation = " + ClientSingleton.getClassSingleton().getDisplayOrientation());

        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();

        // The controller is created on the first resume and reused on later ones.
        if(searchEditViewController == null) {
             searchEditViewController = new SearchEditViewController(findViewById(R.id.mainScreen),
                (EditText) findViewById(R.id.etSearch), (TextView) findViewById(R.id.tvSearch),
                    this);
        }

        try {
            MobileApplication.toLog(TAG, "onResume lineInfo=" + lineInfo + " callLayoutLine lastCallViewVisibility =" + MobileApplication.lastCallViewVisibility);
            // With an active call line, onResume returns here. It skips the login frame,
            // resumeFrames() and any registration attempt, so the call screen takes priority.
            if (lineInfo != null) {
                hasCall(lineInfo);
                setCallLayoutStatusBar();
                // With a call active, the main progress bar is hidden.
                setMainProgressBarVisible(View.GONE);
                return;
            }

            // The logo is set only in layouts that contain mainProgressBar.
            if (findViewById(R.id.mainProgressBar) != null) {
                ((MyImageView) findViewById(R.id.ivLogo)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getCallLogo(ClientSingleton.getClassSingleton().getRawResourceId("ic_logo_a")));
            }

            // the login frame is shown unless the current tab is switched to
            if ((newInstall || ClientSingleton.getClassSingleton().getConnector().getRegistered() != 1)
                    && ClientSingleton.getClassSingleton().getConnector().getRegistered() != 0) {
                switchFragment(getCurrentTab());
                showLogin = newInstall;
            }
            // newInstall ends up true unless the branch above ran on an existing install. So the
            // login frame below is shown whenever getRegistered() is 0, and also when it is 1 on
            // an existing install. If an exception is thrown before this line, newInstall keeps
            // the stored setting.
            newInstall = showLogin;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tab 6 is LOGIN_TAB, so resuming on that tab always shows the login frame.
        if (newInstall || getCurrentTab()==6) {
            initLoginFrame();
        } else {
            setProgressBarVisible(getCurrentTab(), View.VISIBLE);

            resumeFrames();

            makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE);

            // When registered, the notification permission check is delayed 7000 ms. When not
            // registered, the call-layout status bar is used and registration starts instead.
            if (ClientSingleton.getClassSingleton().isRegisterred()) {
                setStatusBarColor();

                // проверка разрешения на показ уведомлений
                TimerExecutor.getInstance().setMyAction(() -> isPostNotificationPermissionRequested(null)).startWithDelay(7000);
            }
            else {
                setCallLayoutStatusBar();

                ClientSingleton.getClassSingleton().doRegisterOnResume();
            }
        }
    }

    private void setCallLayoutStatusBar() {
        ClientSingleton.toLog(TAG, "setStatusBarColor setCallLayoutStatusBar");
        ClientSingleton.getClassSingleton().setStatusBarColor(this, ClientSingleton.getClassSingleton().getColorResourceId("call_layout_status_bar"), true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void switchFragment(int position) {
        // A position equal to LOGIN_DIALOG is ignored and leaves the pager where it is.
        if (position != LOGIN_DIALOG) getMyViewPager().setCurrentItem(position);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys are written only while registered. On restore, Bundle.getBoolean then yields
        // false for both.
        if (ClientSingleton.getClassSingleton().isRegisterred()) {
            outState.putBoolean("isGotVideoCall", getCallLayout().isVideoScreenAvailable());
            outState.putBoolean("wasRecreated", wasRecreated);
        }
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This reads false when the key was not saved.
        isGotVideoCall = savedInstanceState.getBoolean("isGotVideoCall");

        // The assignment inside the condition copies the saved flag and then clears it, so the
        // settings screen opens once per restore. The 50 ms post runs it on the main looper after
        // this method returns. Its result comes back under SETTING_ACTIVITY_REQUEST.
        if (wasRecreated= savedInstanceState.getBoolean("wasRecreated")) {
            wasRecreated = false;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent i = new Intent(MainActivity.this, SettingsActivityNew.class);
                i.putExtra("isLoginSetting", false);
                startActivityForResult(i, SETTING_ACTIVITY_REQUEST);
            }, 50);
        }

        // Tab icons are set up again after state is restored.
        setupTabIcons();

    }
}
