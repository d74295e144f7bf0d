/*
 * Runs the main screen: tab pages indexed 0–6 in a ViewPager2, with a toolbar, a bottom tab bar, a
 * search pane and a floating button, plus an in-call layout that replaces the tabs while a line is
 * active. Lifecycle callbacks, the broadcast receiver and child-activity results send work to a
 * main-looper Handler keyed by action codes in Message.arg1, and to a debounced RxJava subject
 * that rebuilds the tab frames on resume. The current tab is held in mCurrentFragment, saved to
 * ClientSettings in onStop and read back in onStart, and most view methods branch on it. Whether
 * the mainProgressBar view is still in the layout also steers several methods;
 * hideMainProgressBar(View.GONE) removes it after init or registration broadcasts. Calls, chats
 * and profiles open child activities whose result codes come back through onActivityResult.
 */
package smile;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.provider.FontRequest;
import androidx.core.splashscreen.SplashScreen;
import androidx.emoji.text.EmojiCompat;
import androidx.emoji.text.FontRequestEmojiCompatConfig;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager2.widget.ViewPager2;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import smile.android.api.activity.PermissionCameraCallback;
import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.audio.interfaces.AudioCallInterface;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.push.firebase.PushLineInfo;
import me.leolin.shortcutbadger.ShortcutBadger;
import smile.android.api.util.MyAction;
import smile.android.api.util.MyParsel;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.android.api.util.viewers.view.LinearLayoutWithVisibilityControl;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.ActionsThread;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.ViewPager2Adapter;
import smile.ringotel.it.email.EmailReplyActivity;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_calls.CallsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.ServicesContact;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup.ViewContactsActivity;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;
import smile.ringotel.it.fragments.fragment_dial.DialFragment;
import smile.ringotel.it.fragments.fragment_menu.MenuFragment;
import smile.ringotel.it.fragments.fragment_sessions.SessionsFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.SpeedDialFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact.AddSpeedDialContactActivity;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.ringotel.it.registration.itphone.LoginPhoneSceneActivity;
import smile.ringotel.it.registration.ringophone.LoginFragment;
import smile.ringotel.it.search.SearchEditViewController;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.sessions.groupsessions.GroupSessionInfoActivity;
import smile.ringotel.it.settings.sipaccounts.SipAccountsActivity;
import smile.ringotel.it.settings_new.SettingsActivityNew;

/**
 * Implements the callbacks that the session list, contact groups, login page, speed dial page,
 * permission prompts and call layer invoke, so each of those flows ends in this activity's
 * navigation and call helpers.
 */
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
     * Result codes that child activities return to onActivityResult, where they are matched under
     * PROFILE_SCROLLING_ACTIVITY and CHAT_ACTIVITY. None of them equals Activity.RESULT_OK, which
     * is -1 and is matched in the same switch, so a new code must avoid -1 and the values already
     * listed here.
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
    /**
     * ACTION_UPDATE_TABS (4) and ACTION_SEARCH_PANE_VISIBILITY (8) are public, yet they share the
     * handler's arg1 code space with the private ACTION_* values further down (0–3, 6, 7, 9, 10,
     * 11). A new handler code must avoid all of these numbers, or SwitchTabHandlerCallback will
     * send it to the wrong case.
     */
    public final static int ACTION_UPDATE_TABS = 4;

    public final static int ACTION_SEARCH_PANE_VISIBILITY = 8;// показать / скрыть поиск
    public final static int ACTION_OPEN_PROFILE = 31;

    /**
     * Request codes for startActivityForResult. onActivityResult also matches the bare numbers
     * 10002, 10003 and 10015, which equal VIDEOCALL_ACTIVITY, CALLSHISTORY_ACTIVITY and
     * GROUP_SCROLLING_ACTIVITY, so renumbering a constant here also requires changing those case
     * labels.
     */
    public final static int VIDEOCALL_ACTIVITY = 10002;
    public final static int CALLSHISTORY_ACTIVITY = 10003;
    public final static int PROFILE_SCROLLING_ACTIVITY = 10004;
    public final static int CHAT_ACTIVITY = 10005;
    public final static int SETTING_ACTIVITY_REQUEST = 10014;
    public final static int GROUP_SCROLLING_ACTIVITY = 10015;
    public final static int REQUEST_WRITE_EXTERNAL_STORAGE = 1100;
    public final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 5959;
    public final static int PERMISSIONS_REQUEST_CALL_PRIVILEGED = 1101;
    /**
     * Result code the login screen returns under LOGIN_DIALOG; only this code starts the
     * post-login steps of opening the profile editor, requesting permissions and re-initiating the
     * tabs.
     */
    public final static int REGISTRATION_OK = 123;
    public final static int WAIT_REGISTRATION_OK = 146;
    /**
     * Set in initOnCreate from the theme's actionBarSize attribute, converted to pixels for this
     * display. It stays 0 if the attribute does not resolve. Because it is static, the value
     * written by the most recently created instance is the one shared.
     */
    public static int actionBarHeight;

    /**
     * Filter ids for the contacts list. selectCurrentFilter styles only modes 0–2, and the
     * ACTION_FILTERS case falls back to 0 while no mode has been picked yet.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_IT_PHONE = 1;
    public static final int FILTER_CONTACTS = 2;
    public static final int FILTER_SPEED_DIAL = 3;

    public static final int QR_CODE_READER = 10018;
    /**
     * Default status-bar colour resource. onCreate replaces it with the id resolved by name, and
     * setStatusBarColor falls back to it whenever no active line calls for the call-layout
     * colours.
     */
    public static int statusBarColor = R.color.toolbarColor;

    private Disposable disposable;

    /**
     * The instance hash code in the tag tells apart the log lines of a recreated activity and
     * those of the instance it replaced.
     */
    private final String TAG = "MainActivity hc." + this.hashCode();

    /**
     * Request code for the login screen. switchFragment also treats this exact number as a
     * position to ignore, while tab indexes 0–6 pass through.
     */
    private final int LOGIN_DIALOG = 10001;
    private final int FIRST_SCREEN = 10012;
    private final boolean isOnExit = false;
    /**
     * Set once initBroadcastReceiver has registered the receiver.
     */
    public boolean isLoginBroadcastReceived;
    /**
     * True while the search pane is open. Only setSearchVisibility and initComponents write it;
     * back handling, fab logic, tab switching and orientation handling read it.
     */
    private boolean isSearchLayoutVisibility;
    /**
     * Last visibility stored by setMainFabVisibility; its default 0 equals View.VISIBLE, so before
     * the first call the stored value already reads as visible.
     */
    private int mainFabVisibility;
    private boolean isGotVideoCall;
    /**
     * Last user state seen by setConnectionLost. The starting value -1 makes the first call differ
     * from the connector's state unless the connector itself reports -1.
     */
    private int currentUserState = -1;
    /**
     * Handler action codes carried in Message.arg1 and dispatched by
     * SwitchTabHandlerCallback.makeAction. arg2 carries a tab index or other value, and obj an
     * optional string or LineInfo. Example: arg1 0, arg2 4 switches to the dial tab.
     */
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
     * These bitmaps are loaded once, when the class is initialised, so ClientSingleton must
     * already resolve raw resource ids by then. initMainFab and setFabActionButton use the keypad,
     * plus and chat images.
     */
    private static final Bitmap ic_keypad = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_keypad"));
    private static final Bitmap add_user_white = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("add_user_white"));
    private static final Bitmap ic_chat_white = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_chat_white"));
    private static final Bitmap ic_plus_white = ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_plus_white"));

    /**
     * Created lazily by getMyViewPager. Resume paths test it for null to decide whether the pager
     * still has to be built.
     */
    private MyViewPager myViewPager;

    /**
     * Set just before recreate() when the settings screen returns RESULT_OK. onSaveInstanceState
     * saves it and onRestoreInstanceState reads it, so the new instance reopens settings.
     */
    private boolean wasRecreated = false;

    /**
     * -1 until a filter is picked, so the first selectCurrentFilter call never takes its early
     * return and always applies the styling.
     */
    private int currentFilterMode = -1;
    /**
     * Lazily created by getActionsThread. It receives every broadcast action that the receiver
     * does not handle itself.
     */
    private ActionsThread actionsThread;
    /**
     * Set during a configuration change while search is open, so the page changes caused by the
     * pager flip in onConfigurationChangedAction do not run onSwitchTabsAction. It is cleared
     * again 500 ms later.
     */
    private boolean isChangeOrientation;

    private View callViewLayout;
    private View mainScreen;
    private MyImageView ivMenuTab;
    private MyImageView ivSessionsTab;
    private Menu curMenu;
    /**
     * Menu resource inflated by onCreateOptionsMenu. selectToolbarTab sets it for the current tab
     * and then invalidates the options menu so the new value takes effect.
     */
    private int currentMenu = R.menu.menu_main;
    private TextView tvParkingCount;

    private SearchEditViewController searchEditViewController;
    /**
     * Calls-tab title. It starts as the tab_calls string and becomes tab_externals once initTitle
     * sees channels mode.
     */
    private String externalTitle;
    /**
     * Created in initOnCreate but enabled only in showVideoCallWindow. It is disabled on
     * VIDEOCALL_OFF, after a disconnect without a remaining line, and in onDestroy.
     */
    private OrientationEventListener orientationEventListener;
    /**
     * Once true, the receiver's delayed Bluetooth and phone-number permission prompt is skipped;
     * requestFirstPermissions sets it after a login.
     */
    private boolean isFirstCallPermission;
    private ImageView landscapeViewPagerBackgroundImage;
    private ImageView landscapeProgressBarBackgroundImage;
    private MainActivityBroadcastReceiver mainActivityBroadcastReceiver;
    private MyMenu adSpeedDial;
    private TextView tvExNewMessages;
    private Toolbar mToolbar;
    /**
     * Chat session a call was started from, kept only for status 0 or 1. After the call ends,
     * ACTION_REFRESH_AFTER_DISCONNECT reopens this chat and clears the field.
     */
    private SessionInfo callSessionInfo;
    private LinearLayout llExitSearch;
    /**
     * Subject fed by resumeFrames. onStop sets it to null, and initOnFramesResumeObserver builds a
     * new one on the next resume.
     */
    protected PublishSubject<Boolean> resumeFrameObserver;

    private MyImageView ivContactsTab;
    private TextView tvNewMessages;
    private MyImageView ivSpeedDialTab;

    /**
     * Looked up in selectToolbarTab once the toolbar exists; until then setConnectionLost returns
     * without doing anything.
     */
    private TextView tvConnectionLost;

    /**
     * Tab indexes, equal to the pager's page positions. MyViewPager's getters use the same numbers
     * 0–5 as literals, and LOGIN_TAB (6) is the login page, so reordering pages means changing
     * both places.
     */
    public final static int MENU_TAB = 0;
    public final static int CONTACTS_TAB = 1;
    public final static int SESSIONS_TAB = 2;
    public final static int CALLS_TAB = 3;
    public final static int DIAL_TAB = 4;
    public final static int SPEED_DIAL_TAB = 5;
    public final static int LOGIN_TAB = 6;

    public final static int DELETE_CALL_ACTIVITY = 10016;

    /**
     * Request codes for the contact picker and the system insert-contact screen.
     * addExternalContact and makeExternalCall build the same ACTION_PICK intent, and only these
     * codes tell their results apart in onActivityResult.
     */
    public final static int PICK_ADD_CONTACT_REQUEST = 10009;
    public final static int PICK_CONTACT_REQUEST = 10010;
    public final static int PICK_CREATE_CONTACT_REQUEST = 10011;
    public final static int ADD_SPEED_DIAL = 10017;

    /**
     * Owns the resume-observer subscription. onStop disposes it and sets it to null, and
     * resumeFrames rebuilds the chain when it finds it null or disposed.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Current tab index. It starts at MENU_TAB and is overwritten in onStart with the value saved
     * in onStop, which defaults to CALLS_TAB when nothing was saved.
     */
    private int mCurrentFragment = MENU_TAB;
    private boolean isCompactSearchViewMode = true;
    /**
     * Checked by the back, camera permission, orientation and broadcast paths; removeLoginFragment
     * sets it back to null.
     */
    private LoginFragment loginBlankFragment;
    /**
     * Bound to the main looper, so every makeAction message is handled on the UI thread, whichever
     * thread sends it.
     */
    private final Handler mSwitchTabHandler = new Handler(Looper.getMainLooper(), new SwitchTabHandlerCallback());

    /**
     * Order matters: the theme colours and the singleton context are set before super.onCreate,
     * the layout is inflated before the receiver and listeners are attached, and the larger view
     * setup in initOnCreate is deferred 50 ms through onAction.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("colorAccent");
        MainActivity.statusBarColor = ClientSingleton.getClassSingleton().getColorResourceId("toolbarColor");
        ClientSingleton.getClassSingleton().setContext(this);
        super.onCreate(savedInstanceState);
        SplashScreen.installSplashScreen(this);

        Log.d(getClass().getSimpleName(), Thread.currentThread().getName() + " MainActivity hashCode " + this.hashCode() + " onCreate() ClientSingleton.IS_DARK_THEME=" + ClientSingleton.IS_DARK_THEME);
        long currentTime = System.currentTimeMillis();
        // The night mode is written only when it differs from the current default, so launches
        // that already match leave AppCompat's setting untouched.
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


        // Logs each key of the saved state, or a note when the bundle is null on a fresh start.
        printIntentsSet(savedInstanceState);

        ClientApplication.applicationName = getString(R.string.app_name);
        setContentView(R.layout.main);
        mainScreen = findViewById(R.id.mainScreen);

        // Registering right after inflation means broadcasts that arrive before initOnCreate runs
        // are still caught. The same call also starts the emoji font setup.
        initBroadcastReceiver();

        // 1 is Configuration.ORIENTATION_PORTRAIT; in any other orientation the landscape
        // background images are added to the progress bar and pager containers at once.
        if(ClientSingleton.getClassSingleton().getDisplayOrientation() != 1) {
            onChangeDisplayOrientation();
        }

        // Tapping the compact call bar reopens the full call screen for the active line; with no
        // active line the tap does nothing.
        findViewById(R.id.callLayoutLine).setOnClickListener(v -> {
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            if(lineInfo != null) {
                onHasCall(lineInfo);
            }
        });

        LinearLayoutWithVisibilityControl llCallLayout = findViewById(R.id.llCallLayout);
        // Runs whenever the call layout's visibility changes. Sensor listeners are registered only
        // while a line exists and the layout is VISIBLE, and unregistered in every other case.
        llCallLayout.setVisibilityConsumer(visibility -> {
            ClientSingleton.toLog(TAG, "visibilityCallScreenControl visibility=" + visibility);
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            ClientSingleton.getClassSingleton().registerSensorsListeners(lineInfo != null && visibility == View.VISIBLE);

            // Hiding the call layout while a line is in a state other than 1 or 2 swaps in the
            // compact call bar. Every other case hides the bar and, once the client is registered,
            // restores the normal status-bar colour.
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

        // The initOnCreate method sets up the tab bar and other views, so it runs on the UI thread.
        onAction(() -> runOnUiThread(this::initOnCreate));
        // An image the user picks through the media chooser is passed to readQRCodeImage, which
        // decodes it and fills the login page.
        setActionForPickMedia(this::readQRCodeImage);

        Log.d(getClass().getSimpleName(), this.hashCode() + " onCreate() done : " + (System.currentTimeMillis() - currentTime) + " ms");
    }

    private void initViewPager() {
        getMyViewPager();
    }

    /**
     * Second stage of creation, run on the UI thread about 50 ms after onCreate. It wires the
     * callback owners, measures the action bar, builds the toolbar and tab bar, and records any
     * tel, callto or sip number from the launch intent.
     */
    private void initOnCreate() {
        setPermissionExtRequestCallback(this);
        setPermissionRequestCallback(this);
        setPermissionCameraCallback(this);

        MobileApplication.setMainActivity(this);

        ClientSingleton.getClassSingleton().addAudioCallInterface(this);

        // actionBarSize resolves to a complex dimension, which complexToDimensionPixelSize turns
        // into whole pixels for this display's density.
        TypedValue actionBarHeightSize = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarHeightSize, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(actionBarHeightSize.data, getResources().getDisplayMetrics());
        }

        initComponents();

        // The listener is only created here; it sends nothing until showVideoCallWindow enables
        // it.
        orientationEventListener = new myOrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL);
        externalTitle = getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_calls"));

        // Stores a number from a tel, callto or sip link in the intent extras, where the resume
        // observer picks it up once the client is registered.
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
     * Creates the ActionsThread on first use and returns the same instance afterwards.
     */
    private ActionsThread getActionsThread() {
        if (actionsThread == null) {
            actionsThread = new ActionsThread(this);
        }

        return actionsThread;
    }


    /**
     * The number is written into getIntent(), the activity's current intent, not into the
     * argument. So even when onNewIntent passes a different intent, initOnFramesResumeObserver's
     * subscriber finds the number later.
     */
    private void checkSchemeData(Intent intent) {
        Uri schemeUri = intent.getData();

        ClientSingleton.toLog(TAG, "checkSchemeData data=" + intent.getData());
        ClientSingleton.toLog(TAG, "checkSchemeData schemeUri=" + schemeUri);

        if (schemeUri != null) {
            String scheme = schemeUri.getScheme();
            ClientSingleton.toLog(TAG, "checkSchemeData scheme=" + scheme);

            // startsWith also accepts longer schemes that share these prefixes, such as sips or
            // telprompt, and treats them the same way.
            if (scheme != null && (scheme.startsWith("tel") || scheme.startsWith("callto") || scheme.startsWith("sip"))) {
                String phoneNumber = schemeUri.getSchemeSpecificPart();
                ClientSingleton.toLog(TAG, "checkSchemeData call to =" + phoneNumber);

                // Only a part that starts with the literal text %2B is rewritten, and replace then
                // converts every occurrence: %2B4420%2B1 becomes +4420+1.
                if (phoneNumber.startsWith("%2B")) {
                    phoneNumber = phoneNumber.replace("%2B", "+");
                }

                getIntent().putExtra(Constants.TEL_SCHEME_NUMBER, phoneNumber);
                ClientSingleton.toLog(TAG, "checkSchemeData getIntent().hasExtra()" +
                        "=" + getIntent().hasExtra(Constants.TEL_SCHEME_NUMBER));
            }
        }
    }

    @Override
    public void onPause()
    {
        // While the startup progress bar is still in the layout nothing is changed here; once it
        // has been removed, leaving the screen hides the sessions or contacts action buttons.
        if (findViewById(R.id.mainProgressBar) == null) setRlButtonActionsVisibility(View.GONE);

        super.onPause();
    }

    /**
     * Tears down in roughly the reverse order of setup: stops orientation updates, detaches from
     * the audio callbacks, then resets the launcher badge and unregisters the receiver in
     * doOnExit.
     */
    @Override
    public void onDestroy() {
        ClientSingleton.toLog(TAG, "onDestroy");
        if (orientationEventListener != null && orientationEventListener.canDetectOrientation()) {
            orientationEventListener.disable();
        }

        ClientSingleton.getClassSingleton().removeAudioCallInterface(this);

        doOnExit();

        super.onDestroy();
    }

    /**
     * Asks for confirmation before exiting; only the positive button calls onExit, and the
     * negative one just closes the dialog.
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

    /**
     * Cleanup that onDestroy runs: the launcher badge count is reset to 0 and the broadcast
     * receiver is unregistered.
     */
    public void doOnExit() {
        MobileApplication.toLog(TAG, "onDestroy isOnExit=" + isOnExit);

        ShortcutBadger.applyCount(ClientSingleton.getApplicationContext(), 0);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch lets teardown continue in that case.
        try {
            if (mainActivityBroadcastReceiver != null) unregisterReceiver(mainActivityBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between three screens: the call screen when a line is active, the login flow, or the
     * tab frames with registration restarted when needed.
     */
    @Override
    public void onResume() {
        super.onResume();

        boolean showLogin = true;
        // Stored first-install flag; it reads true when it has never been written.
        boolean newInstall = ClientSettings.getLocalBoolean("newInstall", true);
        MobileApplication.toLog(TAG, "hashCode " + hashCode() +
                ": onResume ClientSingleton.getRegistered=" +
                ClientSingleton.getClassSingleton().getConnector().getRegistered() +
                " newInstall=" + newInstall + " currentFragment = " + getCurrentTab() + " getVolumeControlStream()=" + getVolumeControlStream()
                + " densityDpi=" + ImageCache.densityInDpi + " isTablet = " + ClientSingleton.getClassSingleton().getImageCache().isTablet()
                + " getDisplayOrientation = " + ClientSingleton.getClassSingleton().getDisplayOrientation());

        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();

        // The search controller is built on the first resume and kept for later ones.
        if(searchEditViewController == null) {
             searchEditViewController = new SearchEditViewController(findViewById(R.id.mainScreen),
                (EditText) findViewById(R.id.etSearch), (TextView) findViewById(R.id.tvSearch),
                    this);
        }

        try {
            MobileApplication.toLog(TAG, "onResume lineInfo=" + lineInfo + " callLayoutLine lastCallViewVisibility =" + MobileApplication.lastCallViewVisibility);
            // An active line takes over the screen: the call layout is shown, the progress bar
            // hidden, and the rest of resume, including login and frame refresh, is skipped.
            if (lineInfo != null) {
                hasCall(lineInfo);
                setCallLayoutStatusBar();
                setMainProgressBarVisible(View.GONE);
                return;
            }

            // The logo is set only while the startup progress bar is still in the layout.
            if (findViewById(R.id.mainProgressBar) != null) {
                ((MyImageView) findViewById(R.id.ivLogo)).setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getCallLogo(ClientSingleton.getClassSingleton().getRawResourceId("ic_logo_a")));
            }

            // the login frame is shown unless the current tab is switched to
            if ((newInstall || ClientSingleton.getClassSingleton().getConnector().getRegistered() != 1)
                    && ClientSingleton.getClassSingleton().getConnector().getRegistered() != 0) {
                switchFragment(getCurrentTab());
                showLogin = newInstall;
            }
            // Trace with the stored flag false: registration state 2 keeps the condition true, so
            // newInstall stays false and the frames resume. State 1 or 0 makes it false, showLogin
            // stays true and newInstall becomes true, so initLoginFrame runs; that method reads
            // the stored flag again and, finding false, broadcasts START_LOGIN.
            newInstall = showLogin;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Resuming on LOGIN_TAB always shows the login frame.
        if (newInstall || getCurrentTab()==LOGIN_TAB) {
            initLoginFrame();
        } else {
            setProgressBarVisible(getCurrentTab(), View.VISIBLE);

            // Feeds the debounced resume subject, which builds the pager if needed and processes
            // pending intent extras.
            resumeFrames();

            // Closes the search pane through the handler, so the change runs after onResume
            // returns.
            makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE);

            if (ClientSingleton.getClassSingleton().isRegisterred()) {
                setStatusBarColor();

                // проверка разрешения на показ уведомлений
                TimerExecutor.getInstance().setMyAction(() -> isPostNotificationPermissionRequested(null)).startWithDelay(7000);
            }
            else {
                // Not registered yet: the status bar takes the call-layout colour and registration
                // is started again.
                setCallLayoutStatusBar();

                ClientSingleton.getClassSingleton().doRegisterOnResume();
            }
        }
    }

    /**
     * Used while a call is shown or registration is pending. It sets the call-layout status-bar
     * colour and keeps the soft keyboard hidden with pan adjustment.
     */
    private void setCallLayoutStatusBar() {
        ClientSingleton.toLog(TAG, "setStatusBarColor setCallLayoutStatusBar");
        ClientSingleton.getClassSingleton().setStatusBarColor(this, ClientSingleton.getClassSingleton().getColorResourceId("call_layout_status_bar"), true);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Tab indexes 0–6 go straight to the pager, and the value LOGIN_DIALOG (10001) is ignored. The
     * page change then reaches onSwitchTabsAction through the pager's page callback.
     */
    private void switchFragment(int position) {
        if (position != LOGIN_DIALOG) getMyViewPager().setCurrentItem(position);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both flags are written only when the client is registered; otherwise getBoolean in
        // onRestoreInstanceState returns false for each. getCallLayout may initialise the call
        // layout as a side effect of this save.
        if (ClientSingleton.getClassSingleton().isRegisterred()) {
            outState.putBoolean("isGotVideoCall", getCallLayout().isVideoScreenAvailable());
            outState.putBoolean("wasRecreated", wasRecreated);
        }
    }


    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        isGotVideoCall = savedInstanceState.getBoolean("isGotVideoCall");

        // The assignment inside the condition copies the saved flag into wasRecreated and tests
        // it. When true, the flag is reset and the settings screen reopens 50 ms later with
        // isLoginSetting false, finishing the recreate started in onActivityResult.
        if (wasRecreated= savedInstanceState.getBoolean("wasRecreated")) {
            wasRecreated = false;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent i = new Intent(MainActivity.this, SettingsActivityNew.class);
                i.putExtra("isLoginSetting", false);
                startActivityForResult(i, SETTING_ACTIVITY_REQUEST);
            }, 50);
        }

        // Re-applies the toolbar, bottom tab and fab state for the restored tab.
        setupTabIcons();

    }

    @Override
    protected void onNewIntent(Intent intent) {

        MobileApplication.toLog(TAG, "---------------------------------------"+System.currentTimeMillis()+": onNewIntent ClientSingleton.isRegistered="+ClientSingleton.getClassSingleton().isRegisterred()+ "\nAppCompatDelegate.getDefaultNightMode()="+AppCompatDelegate.getDefaultNightMode());
        if(ClientSingleton.IS_DARK_THEME){
            if(AppCompatDelegate.getDefaultNightMode()!=AppCompatDelegate.MODE_NIGHT_YES)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            if(AppCompatDelegate.getDefaultNightMode()!=AppCompatDelegate.MODE_NIGHT_NO)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        if (intent != null) {
            checkSchemeData(intent);
            if (intent.hasExtra("sessionId"))
                getIntent().putExtra("sessionId", intent.getStringExtra("sessionId"));
            if (intent.hasExtra("contactId"))
                getIntent().putExtra("contactId", intent.getStringExtra("contactId"));
        }
        ClientSingleton.getClassSingleton().setContext(this);
        if (ClientSingleton.getClassSingleton().getActiveLine() != null)
            ClientSingleton.getClassSingleton().wakeupDeviceIfBackground();
        printIntentsSet(intent.getExtras());
        super.onNewIntent(intent);
    }


    /**
     * The back-arrow image depends on the theme. Tapping the exit area closes the search pane
     * through the handler rather than directly.
     */
    private void initSearchField() {
        {
            MobileApplication.setSvgToView(findViewById(R.id.ibExitSearch),!ClientSingleton.IS_DARK_THEME?ClientSingleton.getClassSingleton().getRawResourceId( "nav_back"): ClientSingleton.getClassSingleton().getRawResourceId( "ic_nav_back"));
        }
        llExitSearch = findViewById(R.id.llExitSearch);

        llExitSearch.setOnClickListener(v -> makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE));
    }

    /**
     * Runs once: mToolbar being set marks it as done, so the later calls from refreshSessionLayout
     * return at once.
     */
    private void initComponents() {
        if (mToolbar != null) return;
        mToolbar = findViewById(R.id.main_toolbar);


        // Toolbar setup is posted to the UI thread, and initMainFab runs inside it, after the
        // support action bar exists.
        TimerExecutor.getInstance().runOnUiThread(() -> {
            setSupportActionBar(mToolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            initMainFab();
            findViewById(R.id.search_line).setVisibility(View.GONE);
        });

        // Each filter chip records its mode, then asks the contacts page to rebuild its list; if
        // that page does not exist yet, only the chip styling changes.
        findViewById(R.id.tvFilterAll).setOnClickListener(v -> {
            selectCurrentFilter(0);
            getContactsTab().ifPresent(ContactsFragment::updateContactList );
        });
        findViewById(R.id.tvFilterUsers).setOnClickListener(v -> {
            selectCurrentFilter(1);
            getContactsTab().ifPresent(ContactsFragment::updateContactList);
        });
        findViewById(R.id.tvFilterContacts).setOnClickListener(v -> {
            selectCurrentFilter(2);
            getContactsTab().ifPresent(ContactsFragment::updateContactList);
        });

        findViewById(R.id.rlBottomActions).setOnClickListener(v -> {//save from touch events
        });
        findViewById(R.id.rlTopActions).setOnClickListener(v -> {//save from touch events
        });
        // If the string lookup fails, the label keeps the text from the layout.
        try{
        ((TextView)findViewById(R.id.tvAction)).setText(ClientSingleton.getClassSingleton().getStringResourceId( "rquested_contact"));}catch (Exception e){}
        // The result returns to onActivityResult under request code ADD_SPEED_DIAL, so the handler must use
        // the same number.
        findViewById(R.id.tvAction).setOnClickListener(v -> startActivityForResult(new Intent(this,AddSpeedDialContactActivity.class),ADD_SPEED_DIAL));


        MobileApplication.toLog(TAG, "------- start init --------- currentFragment="+(getCurrentTab()));

        // Initial toolbar and tab bar styling for the tab current at this point.
        selectBottomTab();
        selectToolbarTab();
        initTabs();
        // Search starts closed, matching the hidden search_line set in the toolbar setup above.
        isSearchLayoutVisibility = false;

    }


    /**
     * The bottom tab bar changes only when the connector has user info, checked on a worker
     * thread, and only when the bar's visibility differs from the one asked for. Without a
     * connector nothing happens.
     */
    private void setBottomLayoutVisibility(int visibility) {
        RelativeLayout rlBottomLayout = findViewById(R.id.bottomLayout);
        if(rlBottomLayout!=null && ClientSingleton.getClassSingleton().getClientConnector()!=null) {
            TimerExecutor.getInstance().start(()->{
                if(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false)!=null && rlBottomLayout.getVisibility() != visibility)
                    TimerExecutor.getInstance().runOnUiThread(()->rlBottomLayout.setVisibility(visibility));
            });
        }
    }

    /**
     * The keypad bitmap set first is cleared at once; setFabActionButton later chooses the icon
     * for the current tab.
     */
    private void initMainFab() {
        FloatingActionButton mainFab = findViewById(R.id.fabMain);
        mainFab.setImageBitmap(ic_keypad);
        mainFab.setImageDrawable(null);
        mainFab.setOnClickListener(v -> {

            // Only the contacts and sessions tabs react to a tap; on the other tabs
            // setMainFabVisibility keeps the button hidden anyway.
            switch (getCurrentTab()){
                case MENU_TAB:
                    break;
                case CONTACTS_TAB:
                    getContactsTab().ifPresent(ContactsFragment::fabOnClickAction);
                    break;
                case SESSIONS_TAB:
                    setRlButtonActionsVisibility(View.VISIBLE);
                    break;

            }

        });

    }

    /**
     * Forwards to the current page only for the sessions and contacts tabs; other tabs are
     * ignored.
     */
    private void setRlButtonActionsVisibility(int visibility) {
        if(getCurrentTab()==SESSIONS_TAB){
            getSessionsTab().ifPresent(fragment -> fragment.setRlButtonActionsVisibility(visibility));
        }else if(getCurrentTab()==CONTACTS_TAB){
            getContactsTab().ifPresent(fragment -> fragment.setRlButtonActionsVisibility(visibility));
        }
    }

    /**
     * Wires each tab in the bottom bar to its pager page and caches the icon and badge views that
     * later methods update.
     */
    private void initTabs() {
        {
            View view = findViewById(R.id.tab_contacts_indicator);
            ivContactsTab = view.findViewById(R.id.ivContactsTab);
            tvParkingCount= view.findViewById(R.id.tvParkingCount);
            view.setOnClickListener(v -> switchFragment(CONTACTS_TAB));
        }
        {
            // The speed dial tab is hidden here, and initOnCreate hides it again after
            // initComponents.
            View viewTabSpeedDial = findViewById(R.id.tab_speed_dial_indicator);
            TimerExecutor.getInstance().runOnUiThread(() -> {
                viewTabSpeedDial.setVisibility(View.GONE);
            });
        }
        {
            View view = findViewById(R.id.tab_calls_indicator);
            tvExNewMessages = view.findViewById(R.id.tvExNewMessages);
            // Opening the calls tab hides the external-messages badge and clears the missed-call
            // indication on a worker thread; any failure there is ignored.
            view.setOnClickListener(v -> {
                if(tvExNewMessages!=null)
                    tvExNewMessages.setVisibility(View.GONE);
                switchFragment(CALLS_TAB);
                TimerExecutor.getInstance().start(() -> {
                    try {ClientSingleton.getClassSingleton().getClientConnector().clearMissedCallsIndication();}catch (Exception e){}
                });
            });
        }
        {
            View view = findViewById(R.id.tab_dial_indicator);
            view.setOnClickListener(v -> switchFragment(DIAL_TAB));
        }
        {
            View view = findViewById(R.id.tab_session_indicator);

            tvNewMessages = view.findViewById(R.id.tvNewMessages);
            ivSessionsTab = view.findViewById(R.id.ivSessionsTab);
            view.setOnClickListener(v -> switchFragment(SESSIONS_TAB));
        }
        {
            View view = findViewById(R.id.tab_menu_indicator);
            ivMenuTab = view.findViewById(R.id.ivMenuTab);
            view.setOnClickListener(v -> switchFragment(MENU_TAB));
        }

        // The menu tab starts with its grey icon; setMenuTabIcon swaps in the selected one when
        // the menu is current.
        MobileApplication.setSvgToView(ivMenuTab, ClientSingleton.getClassSingleton().getRawResourceId( "tab_menu_grey"));


    }

    private void onSpeedDialIndicatorClick(View v) {
        switchFragment(SPEED_DIAL_TAB);
        return;

    }

    /**
     * Used by ACTION_SWITCH_TO_CURRENT. It re-wires the tabs if initTabs has not run, then
     * restyles only when the current tab differs from the argument: current 3 with argument 2
     * restyles, current 2 with argument 2 does nothing.
     */
    private void setupTabIcons(int selectedFragment) {
            if(ivContactsTab==null )
                initTabs();
        if(getCurrentTab()!=selectedFragment)
            setupTabIcons();
    }

    /**
     * Restyles the toolbar, bottom bar and fab for getCurrentTab(), so callers set the tab before
     * calling this.
     */
    private void setupTabIcons() {
            selectToolbarTab();
            selectBottomTab();
            mainFabVisibility();

        MobileApplication.toLog(TAG, "setupTabIcons done currentFragment="+(getCurrentTab()));
    }

    private void mainFabVisibility() {
            mainFabVisibility(getCurrentTab());
    }
    /**
     * Tabs 0, 5, 4 and 3 hide the fab; contacts (1), sessions (2) and the login page (6) ask for
     * VISIBLE, which setMainFabVisibility may still override.
     */
    private void mainFabVisibility(int currentTabNumber) {
        if (currentTabNumber == MENU_TAB || currentTabNumber==SPEED_DIAL_TAB || currentTabNumber==DIAL_TAB || currentTabNumber==CALLS_TAB)
            setMainFabVisibility(View.GONE);
        else
            setMainFabVisibility(View.VISIBLE);
    }
    /**
     * Decides the fab and action-border visibility, stores the outcome in mainFabVisibility and
     * posts the view changes to the UI thread.
     */
    public void setMainFabVisibility(int visibility) {

        try {
            // While the startup progress bar exists but the fab view does not, nothing is done; an
            // exception during the lookup also ends the call.
            if (findViewById(R.id.mainProgressBar) != null && findViewById(R.id.fabMain) == null)
                return;
        }catch (Exception e){
            return;
        }

        // An open search pane wins over the requested value and hides the button.
        if (isSearchLayoutVisibility)
            visibility = View.GONE;
        int currentTabNumber = getCurrentTab();
        // Tabs without a fab action also hide the top and bottom action borders, and return before
        // the stored value is compared.
        if (currentTabNumber == MENU_TAB || currentTabNumber==SPEED_DIAL_TAB || currentTabNumber==DIAL_TAB || currentTabNumber==CALLS_TAB) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                if (findViewById(R.id.fabMain).getVisibility() != View.GONE)
                    findViewById(R.id.fabMain).setVisibility(View.GONE);
                setBordersVisibility(View.GONE);
            });
            mainFabVisibility = View.GONE;
            return;
        }
        // On the sessions tab the button stays hidden when the connector exists but neither chat
        // nor SMS trunks are available; an exception in that check leaves the requested
        // visibility.
        if (currentTabNumber == SESSIONS_TAB) {
            try{
                if (ClientSingleton.getClassSingleton().getClientConnector() != null && !MobileApplication.canChat() && !MobileApplication.hasSMSTrunks()) {
                    visibility = View.GONE;
                }
            } catch (Exception e) {
            }

        }
        final int visibilityToSet = visibility;
        // If the stored value and the request are both VISIBLE but the view is not, only the view
        // is corrected; otherwise the new value is stored first. Example: stored 0, request 0 and
        // view GONE take the first branch; stored 8 (GONE) and request 0 take the second.
        if (mainFabVisibility == visibility && visibilityToSet == View.VISIBLE && findViewById(R.id.fabMain).getVisibility() != View.VISIBLE) {
            TimerExecutor.getInstance().runOnUiThread(()-> {
                setFabActionButton(currentTabNumber);
                findViewById(R.id.fabMain).setVisibility(visibilityToSet);

            });
        }else {
            mainFabVisibility = visibility;
            TimerExecutor.getInstance().runOnUiThread(() -> {
                setFabActionButton(currentTabNumber);
                findViewById(R.id.fabMain).setVisibility(mainFabVisibility);

            });
        }

    }
    /**
     * Top and bottom action strips; the empty click listeners set in initComponents make them
     * absorb touches.
     */
    public void setBordersVisibility(int visibility){
        findViewById(R.id.rlBottomActions).setVisibility(visibility);
        findViewById(R.id.rlTopActions).setVisibility(visibility);
    }
    /**
     * Contacts gets the plus icon, sessions the chat icon, and any other tab the keypad icon.
     */
    private void setFabActionButton(int currentTabNumber){
        ((FloatingActionButton) findViewById(R.id.fabMain)).setImageBitmap(currentTabNumber==CONTACTS_TAB?ic_plus_white:currentTabNumber==SESSIONS_TAB? ic_chat_white:ic_keypad);

    }

    /**
     * Restyles every tab icon and label for the current tab and theme on the UI thread. An
     * exception is printed and stops the rest of the styling, so the later steps depend on the
     * earlier views existing.
     */
    private void selectBottomTab() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            try {

                int currentTab = getCurrentTab();

                MobileApplication.setSvgToView(ivContactsTab, currentTab == CONTACTS_TAB ?
                        (!ClientSingleton.IS_DARK_THEME ?ClientSingleton.getClassSingleton().getRawResourceId("tab_contacts_white") :
                                ClientSingleton.getClassSingleton().getRawResourceId("tab_contacts_white_night")) :

                        ClientSingleton.getClassSingleton().getRawResourceId( "tab_contacts_grey"));
                MobileApplication.setSvgToView(ivSessionsTab, currentTab == SESSIONS_TAB ?
                        (!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("tab_chat_on") :
                                ClientSingleton.getClassSingleton().getRawResourceId("tab_chat_on_night")) :
                        ClientSingleton.getClassSingleton().getRawResourceId("tab_chat_off"));
                if(ivSpeedDialTab!=null)
                    MobileApplication.setSvgToView(ivSpeedDialTab, currentTab == SPEED_DIAL_TAB ?
                        ClientSingleton.getClassSingleton().getRawResourceId( "tab_speeddial_on") :
                            ClientSingleton.getClassSingleton().getRawResourceId( "tab_speeddial_off"));

                // Colour for the selected label; a package name containing a particular substring
                // uses tabTextColor1 instead, and unselected labels always use the 50 % white
                // colour.
                int color=R.color.tabTextColor;
                if (ClientSingleton.getApplicationContext().getPackageName().contains("sipharmony")) {
                    color = R.color.tabTextColor1;
                }
                ((TextView) findViewById(R.id.tvDialTab)).setTextColor(ContextCompat.getColor(this, currentTab == DIAL_TAB ? color : R.color.tabTextColor50White));
                ((TextView) findViewById(R.id.tvContactsTab)).setTextColor(ContextCompat.getColor(this, currentTab == CONTACTS_TAB ? color : R.color.tabTextColor50White));
                ((TextView) findViewById(R.id.tvSessionsTab)).setTextColor(ContextCompat.getColor(this, currentTab == SESSIONS_TAB ? color : R.color.tabTextColor50White));
                ((TextView) findViewById(R.id.tvCallsTab)).setTextColor(ContextCompat.getColor(this, currentTab == CALLS_TAB ? color : R.color.tabTextColor50White));
                ((TextView) findViewById(R.id.tvSpeedDialTab)).setTextColor(ContextCompat.getColor(this, currentTab == SPEED_DIAL_TAB ? color : R.color.tabTextColor50White));
                // If the bottom bar is still hidden, it is revealed 100 ms later together with the
                // status-bar colour.
                if (findViewById(R.id.bottomLLLayout).getVisibility() != View.VISIBLE) {
                    TimerExecutor.getInstance().setMyAction(() -> {
                        setBottomLayoutVisibility(View.VISIBLE);
                        findViewById(R.id.bottomLLLayout).setVisibility(View.VISIBLE);
                        super.setStatusBarColor(true);
                    }).startWithDelayInGUIThread(100);
                }
                setDialPadTabAndTitle();
                setCallsPadTabAndTitle();
                setMenuTabIcon();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

    }

    /**
     * The selected menu icon depends on the theme; the unselected one is grey.
     */
    private void setMenuTabIcon(){
        int currentTab = getCurrentTab();

        MobileApplication.setSvgToView(ivMenuTab, currentTab == MENU_TAB ?
                (!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("tab_menu_white") : ClientSingleton.getClassSingleton().getRawResourceId("tab_menu_white_night")) :
                ClientSingleton.getClassSingleton().getRawResourceId("tab_menu_grey"));
    }


    /**
     * Sets the toolbar title and currentMenu for the current tab on the UI thread, then
     * invalidates the options menu so onCreateOptionsMenu inflates the matching resource.
     */
    public void selectToolbarTab() {


        TimerExecutor.getInstance().runOnUiThread(
                () -> {
                    int currentTab = getCurrentTab();


                    if(searchEditViewController!=null)
                        searchEditViewController.setHint();
                    if (currentTab == MENU_TAB) {
                        currentMenu = R.menu.empty_menu;
                        ((TextView) findViewById(R.id.tvUserName)).setText(ClientSingleton.getClassSingleton().getStringResourceId("action_manu"));
                    } else if (currentTab == DIAL_TAB) {
                        currentMenu = R.menu.menu_main;
                        ((TextView) findViewById(R.id.tvUserName)).setText(ClientSingleton.getClassSingleton().getStringResourceId("tab_dial"));
                    } else if (currentTab == SPEED_DIAL_TAB) {
                        ((TextView) findViewById(R.id.tvUserName)).setText(ClientSingleton.getClassSingleton().getStringResourceId("speed_dial_title"));
                        currentMenu = R.menu.empty_menu;
                    } else if (currentTab == CALLS_TAB) {
                        // Channels mode gives the calls tab the extended menu with the e-mail
                        // action; both variants use externalTitle as the title.
                        if (ClientSingleton.getClassSingleton().isWithChannels()) {
                            currentMenu = R.menu.menu_main_calls_ext;
                            ((TextView) findViewById(R.id.tvUserName)).setText(externalTitle);
                        } else {
                            currentMenu = R.menu.menu_main_calls;
                            ((TextView) findViewById(R.id.tvUserName)).setText(externalTitle);
                        }
                        MobileApplication.toLog(TAG, "ClientSingleton.getClassSingleton().isWithChannels()=" + ClientSingleton.getClassSingleton().isWithChannels()+" title="+externalTitle);
                    } else {
                        ((TextView) findViewById(R.id.tvUserName)).setText(currentTab == CONTACTS_TAB ? getString(ClientSingleton.getClassSingleton().getStringResourceId("toolbar_title_contacts")) : getString(ClientSingleton.getClassSingleton().getStringResourceId("toolbar_title_history")));
                        currentMenu = R.menu.menu_main;
                        invalidateOptionsMenu();
                    }
                    // The add-speed-dial action text appears only on the speed dial tab.
                    if (currentTab == SPEED_DIAL_TAB) {
                        findViewById(R.id.tvAction).setVisibility(View.VISIBLE);

                    } else {
                        findViewById(R.id.tvAction).setVisibility(View.GONE);
                    }

                    invalidateOptionsMenu();
                    // tvConnectionLost is fetched here, after the toolbar exists, so
                    // setConnectionLost can use it from then on.
                    if (mToolbar != null)
                        tvConnectionLost = findViewById(R.id.tvConnectionLost);

                });

    }

    /**
     * Highlights one of three filter chips and records the mode; a repeated call with the same
     * mode returns early. For mode 1 the users chip gets white text and the selected background,
     * while the other two get the item_subject colour and no background. A mode outside 0–2
     * changes no view but is still recorded.
     */
    private void selectCurrentFilter(int filterMode) {
        if (currentFilterMode == filterMode) return;
        Drawable filterOnDrawable = ContextCompat.getDrawable(ClientSingleton.getApplicationContext(), R.drawable.filter_selected);

        int color_white = ContextCompat.getColor(this, ClientSingleton.getClassSingleton().getColorResourceId("white"));
        int color_rezeda_50 = ContextCompat.getColor(this, ClientSingleton.getClassSingleton().getColorResourceId("item_subject"));

        switch (filterMode) {
            case 0:
                ((TextView) findViewById(R.id.tvFilterAll)).setTextColor(color_white);
                ((TextView) findViewById(R.id.tvFilterUsers)).setTextColor(color_rezeda_50);
                ((TextView) findViewById(R.id.tvFilterContacts)).setTextColor(color_rezeda_50);
                findViewById(R.id.tvFilterAll).setBackground(filterOnDrawable);
                findViewById(R.id.tvFilterUsers).setBackground(null);
                findViewById(R.id.tvFilterContacts).setBackground(null);
                break;
            case 1:
                ((TextView) findViewById(R.id.tvFilterAll)).setTextColor(color_rezeda_50);
                ((TextView) findViewById(R.id.tvFilterUsers)).setTextColor(color_white);
                ((TextView) findViewById(R.id.tvFilterContacts)).setTextColor(color_rezeda_50);
                findViewById(R.id.tvFilterAll).setBackground(null);
                findViewById(R.id.tvFilterUsers).setBackground(filterOnDrawable);
                findViewById(R.id.tvFilterContacts).setBackground(null);
                break;
            case 2:
                ((TextView) findViewById(R.id.tvFilterAll)).setTextColor(color_rezeda_50);
                ((TextView) findViewById(R.id.tvFilterUsers)).setTextColor(color_rezeda_50);
                ((TextView) findViewById(R.id.tvFilterContacts)).setTextColor(color_white);
                findViewById(R.id.tvFilterAll).setBackground(null);
                findViewById(R.id.tvFilterUsers).setBackground(null);
                findViewById(R.id.tvFilterContacts).setBackground(filterOnDrawable);
                break;
        }
        currentFilterMode = filterMode;
    }

    /**
     * With channels the icon is tab_external when selected and tab_external_grey otherwise;
     * without channels it is tab_phone_on, or its night variant, when selected and tab_phone_off
     * otherwise. The label changes only in channels mode, and the fab is re-evaluated afterwards.
     */
    private void setCallsPadTabAndTitle() {
        int id = getCurrentTab() == CALLS_TAB ? (
                ClientSingleton.getClassSingleton().isWithChannels() ? ClientSingleton.getClassSingleton().getRawResourceId("tab_external") :
                        ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("tab_phone_on_night")
                                : ClientSingleton.getClassSingleton().getRawResourceId("tab_phone_on")
        ) : (
                ClientSingleton.getClassSingleton().isWithChannels() ? ClientSingleton.getClassSingleton().getRawResourceId("tab_external_grey") :
                        ClientSingleton.getClassSingleton().getRawResourceId("tab_phone_off"));

        if (ClientSingleton.getClassSingleton().isWithChannels()) {
            ((TextView) findViewById(R.id.tvCallsTab)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_externals")));
        }

        MobileApplication.setSvgToView(findViewById(R.id.ivCallsTab), id);
        mainFabVisibility();
    }

    /**
     * The selected dial tab uses the numpad-on icon for the theme; the unselected one uses
     * tab_numpad.
     */
    private void setDialPadTabAndTitle() {

        int id = getCurrentTab() == DIAL_TAB ? (ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("tab_numpad_on")
                : ClientSingleton.getClassSingleton().getRawResourceId("tab_numpad_white_on"))
                : ClientSingleton.getClassSingleton().getRawResourceId("tab_numpad");

        MobileApplication.setSvgToView(findViewById(R.id.ivDialTab), id);
    }

    /**
     * Back is handled in layers: an open search pane only hides the keyboard, the dial tab clears
     * any typed digits before the default back, and other tabs hide the call view before it. With
     * a login fragment present, back asks about exiting when canExit allows it and never calls
     * super.
     */
    @Override
    public void onBackPressed() {
        MobileApplication.toLog(TAG, "onBackPressed isSearchLayoutVisibility=" + isSearchLayoutVisibility);

        if (isSearchLayoutVisibility) {
            hideSearchKeyPad();
        } else {
            if (getCurrentTab() == DIAL_TAB) {
                getDialTab().ifPresent(dialFragment -> {
                    if (dialFragment.getKeyboard() != null && !dialFragment.getKeyboard().getEditText().getText().toString().isEmpty()) {
                        dialFragment.getKeyboard().getEditText().setText("");
                    }
                });
                super.onBackPressed();
            } else {
                if (loginBlankFragment != null) {
                    if (loginBlankFragment.canExit()) {
                        onExitDialog();
                    }
                } else {
                    MobileApplication.toLog(TAG, "onBackPressed");
                    ClientSingleton.getClassSingleton().hideCallView();
                    super.onBackPressed();
                }
            }
        }
    }

    /**
     * Back key-down events are routed to onBackPressed and reported as handled; all other keys
     * fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown keyCode=" + keyCode + " event" + event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    onBackPressed();
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * With connection services present the key passes straight through. Otherwise a volume-down
     * release during a line in state 2 stops the ringtone first; in both paths the event then
     * reaches super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (ClientSingleton.getClassSingleton().hasConnectionServices())
            return super.dispatchKeyEvent(event);
        int keyAction = event.getAction();
        int keyCode = event.getKeyCode();
        LineInfo call = ClientSingleton.getClassSingleton().getActiveLine();

        // volume-down release silences the ringing line
        if (call != null && call.getState() == 2
                && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && keyAction == KeyEvent.ACTION_UP) {
            getCallLayout().stopPlayRing();
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Refreshes the header from the current user: name, menu state, connection banner and, in
     * channels mode, the calls-tab title, toolbar and e-mail map. It returns early while there is
     * no connector or no user info.
     */
    private void initTitle() {
        ClientConnector client = ClientSingleton.getClassSingleton().getClientConnector();

        if (client == null || client.getUserInfo(false) == null) return;
        if (findViewById(R.id.tvContactName) != null) {
            TimerExecutor.getInstance().runOnUiThread(() -> ((TextView) findViewById(R.id.tvContactName)).setText(client.getUserInfo(false).toString()));

        }
        // setStates throws if the menu page update fails; the error is ignored so the rest of the
        // header still refreshes.
        try {
            setStates();
        } catch (Exception ignored) {
        }
        setConnectionLost();
        if (ClientSingleton.getClassSingleton().isWithChannels()) {
            externalTitle = getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_externals"));
            selectToolbarTab();

            MobileApplication.setEmailAddressesMap();
        }

        setDialPadTabAndTitle();
        setCallsPadTabAndTitle();
    }

    /**
     * Refreshes the holder for the given id on the sessions or calls page; other tabs and a null
     * id are ignored.
     */
    public void updateAvatar(String id) {
        if (id == null) return;
        int currentTab = getCurrentTab();
        if (currentTab == SESSIONS_TAB) {
            getSessionsTab().ifPresent(fragment -> fragment.updateHolder(id, 0));
        } else if (currentTab == CALLS_TAB) {
            getCallsTab().ifPresent(fragment -> fragment.updateHolder(id));
        }
    }

    /**
     * Routes child-activity results by request code, and several cases then switch on the result
     * code, which for profile and chat screens carries one of the public ACTION_* values. Cases
     * that return early skip super.onActivityResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.e(TAG, "onActivityResult=" + requestCode + " resultCode=" + resultCode);
        // Read once up front; the LOGIN_DIALOG and ACTION_UPDATE_LIST paths dereference it.
        ClientConnector client = ClientSingleton.getClassSingleton().getClientConnector();
        switch (requestCode) {
            case LOGIN_DIALOG:
                if (resultCode == REGISTRATION_OK) {
                    // The profile editor is also forced when the user's name is empty, even if the
                    // login screen sent registrationMode false.
                    boolean registrationMode = data.getBooleanExtra("registrationMode", true);
                    try {
                        if (client.getUserInfo(false).getName().isEmpty()) {
                            registrationMode = true;
                        }
                        Log.e(TAG, "registrationMode=" + registrationMode + " " + data.hasExtra("registrationMode"));
                        if (registrationMode) {
                            // The flag is cleared before the profile editor opens. Request FIRST_SCREEN
                            // reads it back with a default of true, so it only reads false after
                            // this point.
                            ClientSettings.setLocalParameter("newInstall", false);
                            Intent intent = new Intent(this,
                                    ContactProfileEditorActivity.class);
                            intent.putExtra("contactId", client.getUserId());
                            intent.putExtra("registrationMode", registrationMode);
                            intent.putExtra("isMyProfile", true);
                            // The editor's result comes back as PROFILE_SCROLLING_ACTIVITY, where
                            // ACTION_UPDATE_LIST opens the SIP accounts screen when
                            // registrationMode is set.
                            startActivityForResult(intent, PROFILE_SCROLLING_ACTIVITY);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // These run for every LOGIN_DIALOG result with code REGISTRATION_OK, whether or not the profile
                    // editor was started.
                    requestFirstPermissions();
                    // With an empty result string, initiate takes its else branch and only updates
                    // the connection banner.
                    initiate("");
                    selectBottomTab();
                }
                break;
            // A speed dial addition arrives either as a name and number pair or as a parcel of
            // user ids under parties.
            case ADD_SPEED_DIAL: {
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        if (data.hasExtra("name") && data.hasExtra("number")) {
                            String name = data.getStringExtra("name");
                            String number = data.getStringExtra("number");
                            // The entry is saved on the event pool through the connector, then the
                            // speed dial page reloads if it exists; errors are printed.
                            EventThreadPoolManager.getInstance().execute(() -> {
                                try {
                                    ContactInfo contactInfo = ClientSingleton
                                            .getClassSingleton().getClientConnector()
                                            .setSpeedDialContact(name, number);
                                    ClientSingleton.toLog(getClass().getSimpleName(),
                                            "addToSpeedContact contactInfo=" + contactInfo
                                                    + " isFeature=" + contactInfo.isFeature()
                                                    + " isBlf=" + contactInfo.isBlf()
                                                    + " isSpeedDial=" + contactInfo.isSpeedDial());
                                    getSpeedDialTab().ifPresent(SpeedDialFragment::updateFragment);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });
                        } else if (data.hasExtra("parties")) {
                            // The parcel carries a list of user ids, and each one is looked up in
                            // the connector's contacts.
                            MyParsel myParcel = data.getParcelableExtra("parties");
                            if (myParcel != null) {
                                List<String> contactList = myParcel.getList();
                                for (int i = 0; contactList.size() > i; i++) {
                                    String userID = contactList.get(i);
                                    ContactInfo contactInfo = ClientSingleton.getClassSingleton()
                                            .getClientConnector().findContactByUserId(userID);
                                    List<String> numbers = new ArrayList<>();
                                    for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
                                        detail.getLabel();
                                        String value = detail.getValue().toString();
                                        if (!value.isEmpty()) {
                                            if (!numbers.contains(value)) {
                                                numbers.add(detail.getValue().toString());
                                            }
                                        }
                                    }
                                    if (numbers.isEmpty()) {
                                        numbers.add(contactInfo.getNumber());
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            }
            // The calls history reloads after the delete screen reports RESULT_OK.
            case DELETE_CALL_ACTIVITY: {
                if (resultCode == RESULT_OK) {
                    getCallsTab().ifPresent(CallsFragment::updateCallIsHistory);
                }
                break;
            }
            // 10015 is GROUP_SCROLLING_ACTIVITY; on RESULT_OK the session list reloads with an
            // empty filter.
            case 10015: {
                if (resultCode == RESULT_OK) {
                    getSessionsTab().ifPresent(sessionsFragment -> sessionsFragment.updateSessionInfoList(""));
                }
                break;
            }
            // A settings change rebuilds the activity; wasRecreated travels through
            // onSaveInstanceState so the new instance reopens settings.
            case SETTING_ACTIVITY_REQUEST: {
                if (resultCode == RESULT_OK) {
                    wasRecreated = true;
                    recreate();
                }
                break;
            }
            // Whatever the insert-contact screen returns, the contact-permission prompt runs and
            // then loadContactBook is called.
            case PICK_CREATE_CONTACT_REQUEST:
                showContactPermissionMessage(1, this::loadContactBook);
                break;
            // Starts the login screen with the stored first-install flag; its result returns as
            // LOGIN_DIALOG.
            case FIRST_SCREEN:
                boolean mode = ClientSettings.getLocalBoolean("newInstall", true);
                Intent intent = new Intent(MainActivity
                        .this, LoginPhoneSceneActivity.class);
                intent.putExtra("newInstall", mode);
                // The login screen reports back as LOGIN_DIALOG, which is where registration mode is
                // decided.
                startActivityForResult(intent, LOGIN_DIALOG);
                break;

            // 10003 is CALLSHISTORY_ACTIVITY; the result code ACTION_MAKE_CHAT (24) opens a chat
            // for the returned contactId.
            case 10003: {

                // A missing intent returns without the super call. A result code other than ACTION_MAKE_CHAT
                // just breaks out.
                if (data != null) {
                    if (resultCode == ACTION_MAKE_CHAT) {
                        openChatByAction(data.getStringExtra("contactId"));
                    }
                } else {
                    return;
                }

                break;
            }
            case PROFILE_SCROLLING_ACTIVITY: {
                if (data != null) {
                    // Held in an AtomicReference that the call lambdas below read with get().
                    AtomicReference<String> contactId = new AtomicReference<>(data.getStringExtra("contactId"));

                    switch (resultCode) {
                        // Looks the contact up again from contactId and opens its editor; lookup
                        // failures are printed.
                        case ACTION_CLOSE_CHAT_AND_CREATE_EDITOR:
                            String contactName = data.getStringExtra("contactId");
                            try {
                                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(contactName);
                                requestEditor(contactInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        // With a createSession extra the chat opens through openChatByUserId
                        // alone; without it, openChatByAction adds a second attempt through the
                        // connector's session lookup when the first fails.
                        case ACTION_MAKE_CHAT:
                            if (data.hasExtra("contactId")) {
                                String userId = data.getStringExtra("contactId");
                                if (data.hasExtra("createSession")) {
                                    openChatByUserId(userId);
                                } else openChatByAction(userId);
                            }

                            break;
                        case ACTION_MAKE_VIDEO_CALL:
                            // The video call runs only after the permission prompt allows it; a
                            // contact not found locally is called by its id string.
                            showOutgoingVideoCallPermission(
                                    () -> {
                                        try {
                                            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(contactId.get());

                                            if (contactInfo == null) {
                                                AudioCaller.makeVideoCall(contactId.get());
                                            } else {
                                                AudioCaller.makeVideoCall(MainActivity.this, contactInfo);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                            );
                            break;
                        case ACTION_MAKE_AUDIO_CALL:
                            showOutgoingCallPermission(() -> {
                                try {
                                    ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(contactId.get());
                                    MobileApplication.makeAudioCall(MainActivity.this, contactInfo, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                            break;
                        case ACTION_MAKE_EXT_AUDIO_CALL:
                            // isLongClick is passed through to MobileApplication.makeAudioCall
                            // together with the raw id.
                            boolean isLongClick = data.getBooleanExtra("isLongClick", false);
                            showOutgoingCallPermission(() -> MobileApplication
                                    .makeAudioCall(MainActivity.this, contactId.get(), isLongClick, null));
                            break;
                        case ACTION_UPDATE_HOLDER:
                            // Only tabs 1 and 0 get the avatar refresh. Every tab then continues
                            // into case ACTION_UPDATE_LIST.
                            if (getCurrentTab() == CONTACTS_TAB) {
                                getContactsTab().ifPresent(contactsFragment -> {
                                    contactsFragment.updateHolder(contactId.get(), 10);
                                });
                            } else if (getCurrentTab() == MENU_TAB) {
                                getMenuTab().ifPresent(MenuFragment::updateAvatar);
                            }
                            // continues with the profile refresh below
                        case ACTION_UPDATE_LIST:
                            // The user's own profile refreshes the menu page; any other contact
                            // refreshes its contacts holder and sends ACTION_UPDATE_FRAMES (7).
                            if (contactId.get() != null && contactId.get().equals(client.getUserId())) {
                                getMenuTab().ifPresent(MenuFragment::updateFragment);
                            } else {
                                getContactsTab().ifPresent(contactsFragment -> {
                                    contactsFragment.updateHolder(contactId.get(), 10);
                                });
                                makeAction(7);
                            }
                            // Set when the editor was opened in registration mode from the
                            // LOGIN_DIALOG result or from onLoginOk.
                            if (data.getBooleanExtra("registrationMode", false)) {
                                startActivity(new Intent(MainActivity.this, SipAccountsActivity.class));
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    return;
                }

                break;
            }
            // Chat screens report back with an action code. The call cases look the session up
            // again and return early, skipping super, when the data or the session is missing.
            case CHAT_ACTIVITY: {
                String sessionId;
                switch (resultCode) {
                    case ACTION_MAKE_AUDIO_CALL:
                        if (data != null) {
                            sessionId = data.getStringExtra("sessionId");
                            if (sessionId != null) {
                                SessionInfo sessionInfo = ClientSingleton.getClassSingleton()
                                        .getExistSession(sessionId);
                                if (sessionInfo == null) {
                                    return;
                                }
                                makeAudioCallFromChat(sessionInfo);
                                // Sessions with status 0 or 1 are remembered, so
                                // ACTION_REFRESH_AFTER_DISCONNECT can reopen the chat when the
                                // call ends.
                                if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 0) {
                                    callSessionInfo = sessionInfo;
                                }
                            }
                        } else {
                            return;
                        }
                        break;
                    case ACTION_MAKE_VIDEO_CALL:
                        if (data != null) {
                            sessionId = data.getStringExtra("sessionId");
                            if (sessionId != null) {
                                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
                                if (sessionInfo == null) {
                                    return;
                                }
                                makeVideoCallFromChat(sessionInfo);
                                if (sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 0) {
                                    callSessionInfo = sessionInfo;
                                }
                            }
                        } else {
                            return;
                        }
                        break;
                    // Opens the contact viewer, passing the contact through setObjectParsel; its
                    // result returns as PROFILE_SCROLLING_ACTIVITY.
                    case ACTION_CLOSE_CHAT_AND_CREATE_EDITOR:
                        String userId = data.getStringExtra("contactId");
                        try {
                            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
                            ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                            startActivityForResult(new Intent(
                                            MainActivity.this,
                                            RingoContactProfileViewerActivity.class),
                                    PROFILE_SCROLLING_ACTIVITY);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case ACTION_MAKE_CALLBACK:
                        if (data != null) {
                            sessionId = data.getStringExtra("sessionId");
                            if (sessionId != null) {
                                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
                                if (sessionInfo == null) {
                                    return;
                                }
                                // A session status of 0 or more places the call; negative statuses
                                // do nothing.
                                if (sessionInfo.getStatus() >= 0) {
                                    MobileApplication.makeAudioCall(MainActivity.this, sessionInfo, false);
                                }
                            }
                        } else {
                            return;
                        }
                        break;
                    // Refreshes that session's holder on the sessions page, with mode 7.
                    case ACTION_UPDATE_LIST:
                        sessionId = data.getStringExtra("sessionId");
                        if (sessionId != null) {
                            getSessionsTab().ifPresent(fragment -> fragment.updateHolder(sessionId, 7));
                        }
                        break;
                    // RESULT_OK is -1; it sends ACTION_UPDATE_FRAMES (7).
                    case RESULT_OK:
                        makeAction(7);
                        break;
                }

                break;
            }
            case 10002:
                break;
            // ContactBookPhones.getPhoneContactInfo can return a ContactInfo, a String or null;
            // only a ContactInfo is sent on, wrapped in a one-item list.
            case PICK_ADD_CONTACT_REQUEST:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    Object contact = ContactBookPhones.getPhoneContactInfo(MainActivity.this,
                            uri);
                    if (contact == null) {
                        contact = "";
                    }
                    if (contact instanceof ContactInfo) {
                        List<ContactInfo> contactInfos = new ArrayList<>();
                        contactInfos.add((ContactInfo) contact);
                        SendRequest.sendContacts(this, contactInfos);
                    }
                }
                break;
            case PICK_CONTACT_REQUEST:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    Object contact = ContactBookPhones.getPhoneContactInfo(MainActivity.this,
                            uri);
                    // null becomes the empty string, so it also takes the warning path below, with
                    // nothing between the two warning texts.
                    if (contact == null) {
                        contact = "";
                    }
                    if (contact instanceof String) {
                        ClientSingleton.showAlert(MainActivity.this,
                                getString(ClientSingleton.getClassSingleton().getStringResourceId
                                        ("contactbook_warning1")) + " " +
                                        contact + " " +
                                        getString(ClientSingleton.getClassSingleton().getStringResourceId
                                                ("contactbook_warning2")), "Warning");
                    } else {
                        // The picked contact is dialled through the dial page, if that page
                        // exists.
                        ContactInfo contactInfo = (ContactInfo) contact;
                        getDialTab().ifPresent(dialFragment -> {
                            dialFragment.makeCall(contactInfo);
                        });
                    }
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes a barcode from an image the user picked. Text holding domain, username and password
     * goes to the login page; any other text shows the qr_code_error alert.
     */
    private void readQRCodeImage(Uri uri) {
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            if (null == bitmap) {
                throw new Exception("uri is not a bitmap," + uri);
            }
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            // One int per pixel: a 1080 × 1920 image needs 2,073,600 entries.
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            // The bitmap is recycled once its pixels are copied; only the array is used
            // afterwards.
            bitmap.recycle();
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap bBitmap = new BinaryBitmap(new HybridBinarizer(source));
            MultiFormatReader reader = new MultiFormatReader();
            // MultiFormatReader.decode throws NotFoundException when no barcode is found; the
            // catch below prints it and nothing else happens.
            Result result = reader.decode(bBitmap);
            String res = result.toString();
            // Plain substring checks on the decoded text; the order and format of the fields are
            // not checked.
            if (res.contains("domain") && res.contains("username") && res.contains("password")) {
                // The login page is the pager's LOGIN_TAB page (loginBlankFragment is never set).
                ((LoginFragment) getMyViewPager().viewPager2Adapter.getCurrentItem(LOGIN_TAB)).setRegistrationData(result.toString());
            } else {
                ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("qr_code_error")), "Error", false, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after a successful login. Setting isFirstCallPermission stops the receiver's later
     * Bluetooth and phone-number prompt; the video-call permission prompt follows 2000 ms later on
     * the UI thread, and analytics start after 1000 ms.
     */
    private void requestFirstPermissions() {
        ClientSingleton.toLog(TAG, "loginBlankFragment requestFirstPermissions");
        if (!isFirstCallPermission) isFirstCallPermission = true;
        TimerExecutor.getInstance().setMyAction(() -> showFirstVideoCallPermission(null))
                .startWithDelayInGUIThread(2000);
        TimerExecutor.getInstance().setMyAction(() -> MobileApplication.startGoogleAnalytics(this)).startWithDelay(1000);
    }

    private void setChangeOrientation(int updateConfig) {
        setRequestedOrientation(updateConfig);
    }

    /**
     * With the stored flag true the login activity starts; otherwise a START_LOGIN broadcast is
     * sent, which this activity's own receiver also hears and passes to ActionsThread.
     */
    private void initLoginFrame() throws IllegalStateException {
        ClientSingleton.toLog(TAG, "initLoginFrame loginBlankFragment=" + loginBlankFragment);
        ClientSingleton.getClassSingleton().setStatusBarColor(this, R.color.call_layout_status_bar, true);
        setProgressBarVisibility(View.GONE);
        setConnectionLost();
        setMainProgressBarVisible(View.GONE);

        boolean newInstall = ClientSettings.getLocalBoolean("newInstall", true);
        Log.e(TAG, "initLoginFrame FLAG_ACTIVITY_REORDER_TO_FRONT newInstall = " + newInstall);
        if (newInstall) {
            Intent intent = new Intent(this, LoginPhoneSceneActivity.class);
            // REORDER_TO_FRONT brings an existing login activity forward instead of stacking a
            // second one. The result comes back with request code LOGIN_DIALOG.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("newInstall", newInstall);
            startActivityForResult(intent, LOGIN_DIALOG);
        } else {
            sendBroadcast(new Intent(Constants.START_LOGIN));
        }
    }

    /**
     * Makes the app bar and pager container visible on the UI thread; the bottom bar is revealed
     * only after the startup progress bar has been removed.
     */
    private void setViewPagerVisibility() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (findViewById(R.id.mainProgressBar) == null
                    && findViewById(R.id.bottomLayout).getVisibility() != View.VISIBLE)
                setBottomLayoutVisibility(View.VISIBLE);
            if (findViewById(R.id.llAppBar).getVisibility() != View.VISIBLE)
                findViewById(R.id.llAppBar).setVisibility(View.VISIBLE);
            if (findViewById(R.id.ll_view_pager).getVisibility() != View.VISIBLE)
                findViewById(R.id.ll_view_pager).setVisibility(View.VISIBLE);
        });
    }

    /* UI Actions and callbacks */
    @Override
    public void onAvatarPressed(SessionInfo item) {
        // Status 0 sessions open the first party's profile, closing search first; any other status
        // opens the chat.
        if (item.getStatus() == 0) {
            if (isSearchLayoutVisibility) makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE);
            MobileApplication.callViewProfile(this, item.getParties().get(0));
        } else {
            onListFragmentInteraction(item);
        }
    }

    //переход к чату
    @Override
    public void onListFragmentInteraction(SessionInfo item) {
        // Opens the chat screen for the session; the result returns as CHAT_ACTIVITY.
        MobileApplication.toLog(TAG, "CHAT : onListFragmentInteraction(SessionInfo item) getText = " + searchEditViewController.getText());

        Intent intent = new Intent(this, RingotelChatActivity.class);
        intent.putExtra("sessionId", item.getSessionId());
        startActivityForResult(intent, CHAT_ACTIVITY);
    }

    //переход к чату и к сообщению
    @Override
    public void onListFragmentInteraction(SessionInfo item, MessageInfo itemMessage) {
        MobileApplication.toLog(TAG, "CHAT : onListFragmentInteraction(SessionInfo item)");
        if (isSearchLayoutVisibility) makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE);

        Intent intent = new Intent(this, RingotelChatActivity.class);
        intent.putExtra("sessionId", item.getSessionId());
        // From API 33 the whole MessageInfo is passed; older versions pass only its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.putExtra("messageInfo", itemMessage);
        else intent.putExtra("messageId", itemMessage.getId());
        startActivityForResult(intent, CHAT_ACTIVITY);
    }

    public void onListLongPressed(SessionInfo sessionInfo, int messageResId) {
        // Sessions with status -1 cannot be deleted, so no dialog is offered for them. The
        // parameter messageResId is the string resource for the dialog message.
        if (sessionInfo.getStatus() == -1) return;

        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(messageResId))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), (dialog, id) -> {
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), (dialog, id) -> {
                    try {
                        // The delete runs in the dialog's click callback on the UI thread; errors
                        // are printed.
                        ClientSingleton.getClassSingleton().getClientConnector().deleteSession(sessionInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).create().show();
    }

    /*Contact List callback*/
    @Override
    public void onContactItemInteraction(ContactInfo contactInfo, boolean self) {
        // Contact status 2 opens the profile and status 1 the chat. Parking slots open the
        // retrieve dialog only in state 8 and otherwise do nothing, and every other contact opens
        // the profile.
        MobileApplication.toLog(this.toString(), "isSearchLayoutVisibility=" + isSearchLayoutVisibility + " vis=" + findViewById(R.id.search_line).getVisibility() + " onContactItemInteraction=" + contactInfo.toString() + " state=" + contactInfo.getState() + " status=" + MobileApplication.getContactStatus(contactInfo) + "\ncontactInfo.isCustom()=" + contactInfo.isCustom() + " contactInfo.isUser()=" + contactInfo.isUser() + "\nid=" + contactInfo.getId() + " userid=" + ClientSingleton.getClassSingleton().getUserID(contactInfo));

        if (MobileApplication.getContactStatus(contactInfo) == 2) {
            MobileApplication.callViewProfile(this, contactInfo);
        } else if (MobileApplication.getContactStatus(contactInfo) == 1) {
            openChatByUserId(contactInfo.getUserID());
        } else if (contactInfo.isSlot()) {
            if (contactInfo.getState() == 8) {
                onRetrieveParkingDialog(contactInfo);
            }
        } else {
            MobileApplication.callViewProfile(this, contactInfo);
        }
    }

    @Override
    public void contactBookImportAction(ContactInfoObject itemObj) {
        // The contact_phones tag opens the phone-book import after the contact permission prompt;
        // any other non-null tag is passed as serviceId with the item text as title, and a null
        // tag does nothing. 10004 equals PROFILE_SCROLLING_ACTIVITY, so the import result is
        // handled in that case of onActivityResult.
        if ("contact_phones".equals(itemObj.getTag())) {
            showContactPermissionMessage(1, () -> {
                Intent intent = new Intent(this, ContactBookImportActivity.class);
                intent.putExtra("withDownLoad", true);
                startActivityForResult(intent, 10004);
            });
        } else if (itemObj.getTag() != null) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Call serviceid=" + itemObj.getTag());
            Intent intent = new Intent(ClientSingleton.getApplicationContext(), ContactBookImportActivity.class);
            intent.putExtra("withDownLoad", true);
            intent.putExtra("serviceId", itemObj.getTag());
            intent.putExtra("title", itemObj.toString());
            startActivityForResult(intent, 10004);
        }
    }

    @Override
    public void callContactsGroupAction(ContactInfoObject itemObj) {
        // The group item travels through setObjectParsel, not the intent. Its result also arrives
        // under 10004.
        ClientSingleton.getClassSingleton().setObjectParsel(itemObj);
        Intent intent = new Intent(ClientSingleton.getApplicationContext(), ViewContactsActivity.class);
        startActivityForResult(intent, 10004);
    }

    /**
     * Confirming places an audio call to the parking-slot contact; declining does nothing.
     */
    private void onRetrieveParkingDialog(ContactInfo contactInfo) {
        new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("retrive_parking_call")))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MobileApplication.makeAudioCall(contactInfo);
                    }
                }).create().show();
    }

    @Override
    public void onListLongClickFragmentInteraction(final ContactInfo contactInfo) {
        // Admin and system contacts get no dialog at all.
        if (!(contactInfo.isAdmin() || contactInfo.isSystem())) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(ClientSingleton.APPLICATION_NAME)
                    .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("removeContactWarning")))
                    .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            setProgressBarVisibility(View.VISIBLE);
                            final Timer timer = new Timer();
                            // The delete runs on the Timer's thread 200 ms after the tap; the
                            // timer cancels itself first, and on success the fab hide is posted to
                            // the UI thread.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    timer.purge();
                                    if (deleteContactInfo(contactInfo)) {
                                        TimerExecutor.getInstance().runOnUiThread(() -> setMainFabVisibility(View.GONE));
                                    }
                                }
                            }, 200L);
                        }
                    }).create().show();
        }
    }

    @Override
    public void onInviteContact() {
        MobileApplication.getInstance().shareString(MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("add_invite")));
    }

    @Override
    public void onMakeCallInteraction(String phone) {
        showOutgoingCallPermission(() -> {
            MobileApplication.makeAudioCall(MainActivity.this, phone, false, null);
        });
    }

    /*
     * Speed dial Fragment callback
     */
    @Override
    public void onMakeSpeedDialCall(ContactInfo contactInfo) {
        // Emergency numbers skip the permission prompt and the null check. Other entries need a
        // number and call permission, and the page's state refreshes 1000 ms after the call
        // starts.
        String phone = contactInfo.getSpeedDialNumber();
        boolean isEmergency = contactInfo.isEmergencyNumber();
        if (isEmergency)
            MobileApplication.makeEmergencyCall(phone);
        else {
            if (phone == null) return;
            showOutgoingCallPermission(() -> {
                MobileApplication.makeAudioCall(phone);
                TimerExecutor.getInstance().setMyAction(() -> getSpeedDialTab().ifPresent(SpeedDialFragment::stateChanged))
                        .startWithDelayInGUIThread(1000);
            });
        }
    }

    @Override
    public void onLongPressSpeedDial(ContactInfo contactInfo) {
        //show entry menu and allow delete for custom speed dials
        List trunkInfos = ClientSingleton.getClassSingleton().getClientConnector().getTrunks(null);
        // With more than one trunk the user picks a trunk: built-in entries go straight to the
        // trunk menu, custom ones get a two-item menu. With one trunk, none or a null list, only
        // custom entries react, by offering deletion.
        if (trunkInfos != null && trunkInfos.size() > 1) {
            List trunks = (List) trunkInfos.stream().map(trunkInfo -> new MenuItemValue(trunkInfo)).collect(Collectors.toList());
            if (!contactInfo.isCustomSpeedDial()) {
                AudioCaller.showTrunkMenuForCall(MainActivity.this, trunks, contactInfo.getSpeedDialNumber(), true, contactInfo.toString(), false);
            } else {
                String delete = getString(ClientSingleton.getClassSingleton().getStringResourceId("message_delete"));
                String dialAs = getString(ClientSingleton.getClassSingleton().getStringResourceId("action_dial_as"));
                List<MenuItemValue> items = new ArrayList<>();
                items.add(new MenuItemValue(dialAs));
                items.add(new MenuItemValue(delete));
                adSpeedDial = MyMenu.getInstance(this).setMenuTitleLabel(new MenuItemValue(contactInfo.toString()))
                        .setItemTitles(items).setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER).withBottom(false)
                        .setOnItemClickListener(v -> {
                            MenuItemValue selected = (MenuItemValue) v.getTag();
                            ThreadPoolManager.getInstance().execute(() -> {
                                // The choice is matched on its displayed text: the dialAs string
                                // opens the trunk menu, and any other item deletes.
                                if (selected.getValue().equals(dialAs))
                                    AudioCaller.showTrunkMenuForCall(MainActivity.this, trunks, contactInfo.getSpeedDialNumber(), true, contactInfo.toString(), false);
                                else TimerExecutor.getInstance().runOnUiThread(() -> deleteSpeedDial(contactInfo));
                            });
                            // The menu closes right after the choice is queued on the thread pool.
                            adSpeedDial.dismiss();
                        }).build(true);
                try {
                    adSpeedDial.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (contactInfo.isCustomSpeedDial()) {
                deleteSpeedDial(contactInfo);
            }
        }
    }

    /**
     * Confirmation dialog; on yes the connector deletes the entry on the event pool and the speed
     * dial page reloads on the UI thread.
     */
    private void deleteSpeedDial(ContactInfo contactInfo) {
        new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("removeContactWarning")))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), (dialog1, id) -> {
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), (dialog11, id) -> {
                    Log.e(TAG, contactInfo.hashCode() + " contactInfo delete speeddial=" + contactInfo);
                    EventThreadPoolManager.getInstance().execute(() -> {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().deleteSpeedDialContact(contactInfo);
                            getSpeedDialTab().ifPresent(speedDialFragment ->
                                    TimerExecutor.getInstance().runOnUiThread(speedDialFragment::updateFragment));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }).create().show();
    }

    /*
     * onCreateOptionsMenu() - Добавляет иконки action bar если они есть
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu chosen in selectToolbarTab and styles its icons. Main menus get
        // search; on contacts the filter item toggles the chip row (action 9), on dial it becomes
        // add-contact (action 11) and search is hidden. The extended calls menu gets e-mail and
        // search. Every listener returns false, so the item is not marked consumed.
        getMenuInflater().inflate(currentMenu, menu);
        curMenu = menu;

        if (currentMenu == R.menu.menu_main || currentMenu == R.menu.menu_main_calls) {
            MenuItem item = menu.findItem(R.id.action_search);
            Bitmap bitmap = MobileApplication.getInstance().getImageCache()
                    .getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search")
                            : ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night"), false);
            item.setIcon(new BitmapDrawable(getResources(), bitmap));
            item.setOnMenuItemClickListener(menuItem -> {
                makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.VISIBLE);
                return false;
            });

            if (currentMenu == R.menu.menu_main) {
                if (getCurrentTab() == CONTACTS_TAB) {
                    Bitmap bitmapFilter = MobileApplication.getInstance().getImageCache()
                            .getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("dark_filters")
                                    : ClientSingleton.getClassSingleton().getRawResourceId("light_filters"), false);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmapFilter);
                    MenuItem filterItem = curMenu.findItem(R.id.action_filter);
                    filterItem.setIcon(drawable);
                    filterItem.setOnMenuItemClickListener(menuItem -> {
                        makeAction(9);
                        return false;
                    });
                } else if (getCurrentTab() == DIAL_TAB) {
                    //показываем добавление контакта на numpad
                    Bitmap bitmapNew = MobileApplication.getInstance().getImageCache()
                            .getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("numpad_add_contact_night")
                                    : ClientSingleton.getClassSingleton().getRawResourceId("numpad_add_contact"), false);
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmapNew);
                    MenuItem filterItem = curMenu.findItem(R.id.action_filter);
                    filterItem.setIcon(drawable);
                    filterItem.setOnMenuItemClickListener(menuItem -> {
                        makeAction(11);
                        return false;
                    });
                    MenuItem searchItem = curMenu.findItem(R.id.action_search);
                    if (searchItem != null && searchItem.isVisible()) searchItem.setVisible(false);
                } else {
                    removeFilterLayout();
                }
            } else removeFilterLayout();
            // The remove-calls item is hidden in the plain calls menu.
            if (currentMenu == R.menu.menu_main_calls) {
                curMenu.findItem(R.id.action_remove_calls).setVisible(false);
            }
        } else if (currentMenu == R.menu.menu_main_calls_ext) {
            MenuItem item = menu.findItem(R.id.action_email);
            Bitmap bitmap = MobileApplication.getInstance().getImageCache()
                    .getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_email"), false);
            item.setIcon(new BitmapDrawable(getResources(), bitmap));
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
               @Override
               public boolean onMenuItemClick(MenuItem item) {
                    Intent intent = new Intent(MainActivity.this, EmailReplyActivity.class);
                    startActivity(intent);
                    return false;
                }
            });
            MenuItem searchItem = menu.findItem(R.id.action_search);
            Bitmap bitmapSearch = MobileApplication.getInstance().getImageCache()
                    .getSvgBitmap(!ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search")
                            : ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night"), false);
            searchItem.setIcon(new BitmapDrawable(getResources(), bitmapSearch));
            searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.VISIBLE);
                    return false;
                }
            });

            removeFilterLayout();
        } else removeFilterLayout();
        return true;
    }

    /**
     * Hides the filter item, shows search again and collapses the filter chip row. It uses
     * curMenu, which onCreateOptionsMenu sets before calling this.
     */
    private void removeFilterLayout() {
        MenuItem filterItem = curMenu.findItem(R.id.action_filter);
        if (filterItem != null) filterItem.setVisible(false);
        MenuItem searchItem = curMenu.findItem(R.id.action_search);
        if (searchItem != null && !searchItem.isVisible()) searchItem.setVisible(true);
        if (findViewById(R.id.llFilter).getVisibility() != View.GONE)
            findViewById(R.id.llFilter).setVisibility(View.GONE);
    }


    /**
     * Opens or closes the search pane; other paths reach it through ACTION_SEARCH_PANE_VISIBILITY.
     */
    private void setSearchVisibility(int visibility) {
        isSearchLayoutVisibility = visibility == View.VISIBLE;
        MobileApplication.toLog(TAG, "search visible=" + isSearchLayoutVisibility);

        if (curMenu != null) {
            MenuItem itemMenu = curMenu.findItem(R.id.action_search);
            if (itemMenu != null) {
                // An open search shows the close icon and a closed one the search icon, each in a
                // night variant.
                int icon = ClientSingleton.getClassSingleton().getRawResourceId(
                        isSearchLayoutVisibility ?
                                        !ClientSingleton.IS_DARK_THEME ? "chat_close" : "chat_close_night"
                                :  !ClientSingleton.IS_DARK_THEME ? "toolpad_search" : "toolpad_search_night");
                Bitmap bmp =  MobileApplication.getInstance().getImageCache().getSvgBitmap(icon, false);
                itemMenu.setIcon(new BitmapDrawable(getResources(), bmp));
            }
        }

        int currentTabIndex = getCurrentTab();
        // Tabs 0 and 4 are left alone; on other tabs the fab is hidden while searching and asked
        // back to VISIBLE after.
        if (!(currentTabIndex == 0 || currentTabIndex == 4)) {
            setMainFabVisibility(isSearchLayoutVisibility ?
                    View.GONE
                    : View.VISIBLE);
        }

        // Swiping between pages is blocked while searching.
        getMyViewPager().setPagingEnabled(!isSearchLayoutVisibility);

        if (isSearchLayoutVisibility) {
            searchEditViewController.showKeyPad();
        }
        else {
            searchEditViewController.hideKeyPad();

            setCompactSearchViewMode(true);

            // Runs 50 ms later and in this order: cleareCachedValues checks the search text first,
            // and only then is the text cleared, so a page that showed filtered results drops its
            // cached values.
            TimerExecutor.getInstance().setMyAction(() -> {
                cleareCachedValues(currentTabIndex);
                searchEditViewController.setText("");
            }).startWithDelay(50);
        }

        // The bottom bar follows the search state only after the startup progress bar is gone.
        if (findViewById(R.id.mainProgressBar) == null)
            setBottomLayoutVisibility(isSearchLayoutVisibility ?
                    View.GONE
                    : View.VISIBLE);

        findViewById(R.id.search_line).setVisibility(visibility);
    }

    /**
     * Does nothing when the search text is empty; otherwise clears cached results on sessions (2),
     * contacts (1) or calls (3).
     */
    private void cleareCachedValues(int tabIndex) {
        if (!searchEditViewController.getText().isEmpty()) {
            if (tabIndex == 2)
                getSessionsTab().ifPresent(SessionsFragment::clearCachedValues);
            else if (tabIndex == 1)
                getContactsTab().ifPresent(ContactsFragment::clearCachedValues);
            else if (tabIndex == 3)
                getCallsTab().ifPresent(CallsFragment::clearCachedValues);
        }
    }

    /**
     * Runs after login or an init broadcast. It re-selects the current page and asks the dial page
     * to load contacts; for INIT_OK or REGISTERED_APP it also refreshes the menu page, receivers
     * and header. Any other result, including the empty string from login callbacks, only updates
     * the connection banner.
     */
    private void initiate(String result) {
        switchFragment(getCurrentTab());

        try {
            getDialTab().ifPresent((tab) -> {
                try {
                    tab.initContactsRequest();
                } catch (Exception e) {
                    ClientSingleton.toLog(TAG, "Error initContactsRequest : " + e.getMessage());
                }
            });

            if (IntentConstants.INIT_OK.equals(result) || IntentConstants.REGISTERED_APP.equals(result)) {
                getMenuTab().ifPresent(MenuFragment::updateFragment);
                MobileApplication.getInstance().initReceiversComponents();
                initTitle();
            }
            else {
                if (ClientSingleton.getClassSingleton().getClientConnector() != null)
                    setConnectionLost();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void permissionGranted() {
        Log.e(getClass().getSimpleName(), hashCode() + " : permissionGranted loginBlankFragment=" + loginBlankFragment);
        if (loginBlankFragment != null)
            loginBlankFragment.initQRReader();
    }

    public int getCurrentFilterMode() {
        return currentFilterMode;
    }

    /**
     * False once the view has been removed from the layout, not only when it is hidden.
     */
    public boolean isMainProgressBarVisible() {
        return findViewById(R.id.mainProgressBar) != null && findViewById(R.id.mainProgressBar).getVisibility() == View.VISIBLE;
    }

    @Override
    public void setMainProgressBarVisible(int visibility) {
        if (findViewById(R.id.mainProgressBar) != null) findViewById(R.id.mainProgressBar).setVisibility(visibility);
    }

    /**
     * Acts only while the progress bar is still in the layout; a GONE request while a login
     * fragment exists is skipped.
     */
    private void hideMainProgressBar(int visibility) {
        if (findViewById(R.id.mainProgressBar) != null && (visibility != View.GONE || loginBlankFragment == null))
            TimerExecutor.getInstance().runOnUiThread(() -> {
                RelativeLayout mainProgressBar = findViewById(R.id.mainProgressBar);
                if (mainProgressBar != null) {
                    MyImageView ivLogo = findViewById(R.id.ivLogo);
                    ClientSingleton.toLog(TAG, "mainProgressBar.getVisibility()=" + mainProgressBar.getVisibility());
                    Bitmap bmpLogo = ClientSingleton.getClassSingleton().getImageCache()
                            .getCallLogo(
                                    ClientSingleton.getClassSingleton().getRawResourceId(
                                            "ic_logo_a"));
                    ivLogo.setImageBitmap(bmpLogo);

                    // VISIBLE just shows it; any other value removes the view from mainScreen for
                    // good, so every later findViewById(R.id.mainProgressBar) check sees null, and
                    // new messages are then checked.
                    if (visibility == View.VISIBLE) {
                        if (mainProgressBar.getVisibility() != View.VISIBLE)
                            mainProgressBar.setVisibility(View.VISIBLE);
                    }
                    else if (mainScreen != null) {
                        ((CoordinatorLayout) mainScreen).removeView(findViewById(R.id.mainProgressBar));
                        NewMessagesControl.getInstance()
                                .checkNewMessages();
                    }
                    mainProgressBar.setVisibility(visibility);
                }


                setBottomLayoutVisibility(View.VISIBLE);
                // Tabs 1–4 ask for the fab; setMainFabVisibility still hides it on 3 and 4.
                if (getCurrentTab() > 0 && getCurrentTab() < 5)
                    setMainFabVisibility(View.VISIBLE);
            });
    }


    /**
     * Sends ACTION_UPDATE_TABS (4) only while contacts is the current tab.
     */
    public void updateContactsTab() {
        if (getCurrentTab() == CONTACTS_TAB)
            makeAction(4);
    }

    /**
     * Sends ACTION_UPDATE_TABS (4) only while sessions is the current tab.
     */
    public void updateSessionsTab() {
        if (getCurrentTab() ==SESSIONS_TAB)
            makeAction(4);
    }

    /**
     * myViewPager must already exist; this does not create it.
     */
    public void keyBoardWasDown() {
        myViewPager.keyBoardWasDown();
    }

    public void userStateChanged() {
        try {
            initTitle();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setStates() throws Exception {
        getMenuTab().ifPresent(MenuFragment::setState);
    }

    public void initAvatar() {
        getMenuTab().ifPresent(MenuFragment::updateFragment);
    }


    /**
     * Restores the tab saved in onStop, CALLS_TAB by default, and calls initPushMessageConnector
     * when every activity had been closed and this is not a recreation, or when a reconnect is
     * needed.
     */
    @Override
    public void onStart() {
        super.onStart();
        MobileApplication.setMainActivity(this);
        setCurrentTab(ClientSettings.getLocalInteger("currentFragment", CALLS_TAB));

        // The log line calls getMyViewPager(), which creates the pager if it does not exist yet.
        ClientSingleton.toLog(TAG, "onStart init wasRecreated=" + wasRecreated + " isAllActivitiesIsClosed=" + Foreground.isAllActivitiesIsClosed()
                + " isNeedReconnect=" + ClientSingleton.getClassSingleton().isNeedReconnect() + " mCurrentFragment=" + mCurrentFragment
                + " currentResumedActivity=" + Foreground.currentResumedActivity + " MyViewPager = " + getMyViewPager());
        if ((Foreground.isAllActivitiesIsClosed() && !wasRecreated) || ClientSingleton.getClassSingleton().isNeedReconnect())
            ClientSingleton.getClassSingleton().initPushMessageConnector();
    }

    /**
     * Disposing and clearing disposables and the subject here makes the next resumeFrames build a
     * fresh debounce chain. The current tab is saved on a worker thread.
     */
    @Override
    public void onStop() {
        ClientSingleton.toLog(TAG, "onStop mCurrentFragment=" + getCurrentTab());

        if (disposables != null) {
            disposables.dispose();
            disposables.clear();
            disposables = null;
        }

        resumeFrameObserver = null;
        TimerExecutor.getInstance().start(()-> ClientSettings.setLocalParameter("currentFragment", getCurrentTab()));
        super.onStop();
    }

    /**
     * Updates the session's holder through ActionsThread with mode 5.
     */
    public void checkNewMessages(final SessionInfo sessionInfo) {
        getActionsThread()
                .updateSessionsHolder(sessionInfo, 5);
    }

    /**
     * Badge counts come from the CHECK_NEW_MESSAGES extras, 0 when absent. The sessions badge
     * shows the session and group counts added together, so 3 and 2 display 5, and external
     * messages badge the calls tab. A badge hides at 0, and the matching page recounts if present.
     */
    private void checkForNewMessages(Intent intent) {
        long sessionCount = intent.getLongExtra(NewMessagesControl.SESSION_NEW_MESSAGES, 0);
        long groupCount = intent.getLongExtra(NewMessagesControl.GROUP_NEW_MESSAGES, 0);
        long exCount = intent.getLongExtra(NewMessagesControl.EXTERNAL_NEW_MESSAGES, 0);

        ClientSingleton.toLog(TAG, "checkForNewMessages count=" + sessionCount + " groupcount=" + groupCount + " external=" + exCount);

        if (tvNewMessages != null) {
            if (sessionCount > 0 || groupCount > 0) {
                tvNewMessages.setText(String.valueOf(sessionCount + groupCount));
                tvNewMessages.setVisibility(View.VISIBLE);
            } else {
                tvNewMessages.setVisibility(View.GONE);
            }

            getSessionsTab().ifPresent(SessionsFragment::updateCountOfHolders);
        }

        if (tvExNewMessages != null) {
            if (exCount > 0) {
                tvExNewMessages.setText(String.valueOf(exCount));
                tvExNewMessages.setVisibility(View.VISIBLE);
            } else {
                tvExNewMessages.setVisibility(View.GONE);
            }

            getCallsTab().ifPresent(CallsFragment::updateCallHandlers);
        }
    }

    /**
     * Any count above 0 shows a P marker, not the number; 0 or less hides it.
     */
    public void setParkingCount(final int count) {
        if (tvParkingCount != null)
            runOnUiThread(() -> {
                if (count > 0) {
                    tvParkingCount.setText("P");

                    if (tvParkingCount.getVisibility() != View.VISIBLE)
                        tvParkingCount.setVisibility(View.VISIBLE);
                } else if (tvParkingCount.getVisibility() != View.GONE)
                    tvParkingCount.setVisibility(View.GONE);
            });

    }


    /**
     * With search open this only hides the keyboard. Otherwise the fab slides down by its height
     * plus bottom margin, for example 56 + 16 = 72 px, speeding up as it goes.
     */
    public void hideViews(FloatingActionButton fab) {
        if (isSearchLayoutVisibility) {
            hideSearchKeyPad();
            return;
        }

        if (fab != null) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab
                    .getLayoutParams();
            int fabBottomMargin = lp.bottomMargin;
            fab.animate()
                    .translationY(fab.getHeight() + fabBottomMargin)
                    .setInterpolator(new AccelerateInterpolator(2))
                    .start();
        }
    }

    private void hideSearchKeyPad() {
        searchEditViewController.hideKeyPad();
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }


    /**
     * Configures EmojiCompat with a downloadable emoji font from the Google Play services font
     * provider, checked against the certificate array resource; setReplaceAll draws all emoji with
     * it. Success and failure are only logged.
     */
    private void initEmojiFont() {
        // Use a downloadable font for EmojiCompat
        FontRequest fontRequest = new FontRequest(
                "com.google.android.gms.fonts",
                "com.google.android.gms",
                "Noto Color Emoji Compat",
                R.array.com_google_android_gms_fonts_certs);

        EmojiCompat.init(new FontRequestEmojiCompatConfig(this, fontRequest)
                .setReplaceAll(true)
                .registerInitCallback(new EmojiCompat.InitCallback() {
                    @Override
                    public void onInitialized() {
                        Log.e(getClass().getSimpleName(),
                                "EmojiCompat initialized");
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        Log.e(getClass().getSimpleName(),
                                "EmojiCompat initialization failed", throwable);
                    }
                }));
    }


    @Override
    public void addExternalContact() {
        Intent i;
        i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The request code tells this pick result apart from the external-call pick (PICK_CONTACT_REQUEST).
        startActivityForResult(i, PICK_ADD_CONTACT_REQUEST);
    }

    @Override
    public void makeExternalCall() {
        Intent i;
        i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(i, PICK_CONTACT_REQUEST);
    }

    @Override
    public void makeCall(final String number) {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + number));
        startActivity(intent);
    }

    @Override
    public void makeAudioCall(final Object param) {
        if (param instanceof Boolean)
            getDialTab().ifPresent(DialFragment::makeClickCall);
        else if (param instanceof ContactInfo) {
                MobileApplication.makeAudioCall(this, (ContactInfo) param, false);

        } else if (param instanceof String)
            MobileApplication.makeAudioCall(this, (String) param, false, null);
    }

    private void makeAudioCallFromChat(final SessionInfo sessionInfo) {
        // After permission, negative-status sessions go through MobileApplication; all others are
        // called on the connector directly.
        showOutgoingCallPermission(() -> {
                if (sessionInfo.getStatus() < 0)
                    MobileApplication.makeAudioCall(this, sessionInfo, false);
                else ClientSingleton.getClassSingleton().getClientConnector().makeCall(sessionInfo, false);
        });
    }

    @Override
    public void makeVideoCall(final Object param) {
        if (param instanceof ContactInfo)
            AudioCaller.makeVideoCall(this, (ContactInfo) param);
        else
            AudioCaller.makeVideoCall(param.toString());
    }

    /**
     * Negative-status sessions with exactly one party call that party's SIP detail, and nothing
     * happens when no SIP detail exists; status 0 or 1 calls the first party; other statuses do
     * nothing.
     */
    private void makeVideoCallFromChat(final SessionInfo sessionInfo) {
            ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
            String callee;
            if (sessionInfo.getStatus() < 0 && sessionInfo.getParties().size() == 1) {
                callee = "";
                // the SIP phone detail of the single party is the video call target
                for (ContactInfo.Detail detail : sessionInfo.getParties().get(0).getPhoneDetails()) {
                    if (detail.getLabel().equals("SIP")) {
                        callee = detail.getValue().toString();
                        break;
                    }
                }
                if (!callee.isEmpty())
                    clientConnector.makeVideoCall(callee);
            } else if (sessionInfo.getStatus() == 0 || sessionInfo.getStatus() == 1) {
                AudioCaller.makeVideoCall(this, sessionInfo.getParties().get(0));
            }
    }


    /**
     * Entry to the frame refresh: skipped while a line is active, sent to login on first install,
     * otherwise pushes one event into the debounced subject, creating it first if onStop cleared
     * it.
     */
    public void resumeFrames() {
        LineInfo activeline = ClientSingleton.getClassSingleton().getActiveLine();
        if(activeline != null)
            return;

        boolean isFirstInstall = ClientSettings.getLocalBoolean("newInstall", true);
        MobileApplication.toLog(TAG, "resumeFrames newInstall=" + isFirstInstall + " loginBlankFragment=" + loginBlankFragment);
        if (isFirstInstall)
            initLoginFrame();
        else {
            if (resumeFrameObserver == null || disposables == null || disposables.isDisposed())
                initOnFramesResumeObserver();
            MobileApplication.toLog(TAG, "resumeFrames onNext");
            resumeFrameObserver.onNext(true);
        }
    }

    /**
     * Builds the subscription that turns resume events into one refresh pass.
     */
    private void initOnFramesResumeObserver() {
        MobileApplication.toLog(TAG, "resumeFrames initOnFramesResumeObserver");
        disposables = new CompositeDisposable();
        resumeFrameObserver = PublishSubject.create();
        // debounce(200 ms) collapses bursts: three resumeFrames calls 50 ms apart emit once, 200
        // ms after the last. It runs on RxJava's computation scheduler, so the view work below is
        // posted to the UI thread or sent through the handler.
        disposables.add(resumeFrameObserver.debounce(200, TimeUnit.MILLISECONDS)
                .switchMap(ignored -> {
                    MobileApplication.toLog(TAG, "resumeFrames switchMap loginBlankFragment=" + loginBlankFragment + " myViewPager=" + myViewPager);

                    // The pager is built at most once; the check is repeated on the UI thread, as
                    // several events may be queued before it runs.
                    if (myViewPager == null)
                        TimerExecutor.getInstance().runOnUiThread(() -> {
                            if(myViewPager == null) {
                                initViewPager();
                                if (ClientSingleton.getClassSingleton().getActiveLine() == null) {
                                    switchFragment(getCurrentTab());
                                    mainFabVisibility();
                                }

                            }

                            if (loginBlankFragment != null)
                                setProgressBarVisible(MENU_TAB, View.GONE);
                        });

                    // Rebuilds the main layout on the UI thread before the subscriber looks at
                    // intent extras.
                    refreshSessionLayout();
                    return Observable.just(1);
                })
                .subscribe(i -> {
                    ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
                    Intent intent = getIntent();
                    // Pending intent data is handled in priority order: a link number, then call
                    // actions for an active line, then a session or contact to open. Each extra is
                    // removed after use, so a later resume does not repeat it.
                    if(intent.hasExtra(Constants.TEL_SCHEME_NUMBER)) {
                        String schemeNumber = getIntent().getStringExtra(Constants.TEL_SCHEME_NUMBER);
                        Log.e(TAG, "schemeNumber " + schemeNumber);
                        // The link number waits until the client is registered; off the dial tab
                        // it goes through ACTION_SWITCH_TABS with tab 4 and the number as obj.
                        if(schemeNumber != null && ClientSingleton.getClassSingleton().isRegisterred()) {
                            getIntent().removeExtra(Constants.TEL_SCHEME_NUMBER);
                            Log.e(TAG, "schemeNumber getCurrentTab()=" + getCurrentTab());

                            if(getCurrentTab() != DIAL_TAB)
                                makeAction(0, 4, schemeNumber);
                            else getDialTab().ifPresent(tab -> tab.setSchemeNumber(schemeNumber));
                        }
                    } else if(ClientSingleton.getClassSingleton().getActiveLine() != null) {
                        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
                        // CALL_DROPPED disconnects the call and line; CALL_ANSWERED answers it,
                        // shows the call and brings this activity forward if another one is
                        // resumed. This branch returns before the tab refresh below.
                        boolean isCallDropped = intent.hasExtra(Constants.CALL_DROPPED) && intent.getBooleanExtra(Constants.CALL_DROPPED, false);
                        boolean isCallAnswered = intent.hasExtra(Constants.CALL_ANSWERED) && intent.getBooleanExtra(Constants.CALL_ANSWERED, false);

                        if (isCallDropped) {
                            ClientSingleton.getClassSingleton()
                                    .disconnectCall(lineInfo);
                            ClientSingleton.getClassSingleton()
                                    .disconnectLine(lineInfo);
                            getIntent().removeExtra(Constants.CALL_DROPPED);
                        } else if (isCallAnswered && clientConnector != null) {
                            clientConnector.answerCall(lineInfo, false);
                                hasCall(lineInfo);
                            if(Foreground.currentResumedActivity != null && !Foreground.currentResumedActivity.getClass().getSimpleName().equals(this.getClass().getSimpleName())) {
                                Intent newIntent = new Intent(this, MainActivity.class);
                                newIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(newIntent);
                            }
                        }
                        return;
                    } else if(getIntent().hasExtra("sessionId") || getIntent().hasExtra("contactId")) {
                        if(getIntent().hasExtra("sessionId")) {
                            String sessionId = getIntent().getStringExtra("sessionId");
                            getIntent().removeExtra("sessionId");

                            // This value opens the platform's telecom phone-account settings 300
                            // ms later instead of a chat.
                            if ("openAndroidAutoProperty".equals(sessionId)) {
                                TimerExecutor.getInstance().setMyAction(() -> {
                                    Intent intent1 = new Intent();
                                    intent1.setComponent(new ComponentName("com.android.server.telecom", "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
                                    intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent1);
                                }).startWithDelay(300);
                            } else {
                                try {
                                    // an already open chat screen is left as it is
                                    if (!(Foreground.currentResumedActivity instanceof RingotelChatActivity))
                                        openChatBySessionId(sessionId);
                                } catch (Exception ignored) {
                                }
                            }
                        } else if(getIntent() != null && getIntent().hasExtra("contactId")) {
                            // The contactId path returns before the refresh below.
                            openChatByUserId(getIntent().getStringExtra("contactId"));
                            getIntent().removeExtra("contactId");
                            return;
                        }
                    }

                    // Normal ending: toolbar restyle except on the menu tab, ACTION_UPDATE_FRAMES,
                    // then pager visibility.
                    if(getCurrentTab() != MENU_TAB)
                        selectToolbarTab();
                    makeAction(7);
                    setViewPagerVisibility();
                }, Throwable::printStackTrace, () -> {}));
    }
    /**
     * Gives the current page its first-load update; speed dial also clears its progress marker.
     */
    private void refreshTabs() {
        if (getCurrentTab() == SESSIONS_TAB) {
            getSessionsTab().ifPresent(SessionsFragment::firstUpdateOfFragment);
        } else if (getCurrentTab() == CALLS_TAB) {
            getCallsTab().ifPresent(CallsFragment::firstUpdateOfFragment);
        } else if (getCurrentTab() == CONTACTS_TAB) {
            getContactsTab().ifPresent(ContactsFragment::firstUpdateOfFragment);
        } else if (getCurrentTab() == SPEED_DIAL_TAB) {
            getSpeedDialTab().ifPresent(fragment -> {
                fragment.firstUpdateOfFragment();
                setProgressBarVisible(SPEED_DIAL_TAB, View.GONE);
            });
        } else if (getCurrentTab() == DIAL_TAB) {
            getDialTab().ifPresent(DialFragment::firstUpdateOfFragment);
        } else {
            getMenuTab().ifPresent(fragment -> setProgressBarVisible(MENU_TAB, View.GONE));
        }
    }

    /**
     * Restores the tab screen on the UI thread: hides the call view, makes sure components and the
     * pager exist, shows the main layout, hides the call layout and action borders, then refreshes
     * the current page.
     */
    public void refreshSessionLayout() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            ClientSingleton.getClassSingleton().hideCallView();
            initComponents();
            if (myViewPager == null) {
                initViewPager();
            }
            findViewById(R.id.llMainActivityLayout).setVisibility(View.VISIBLE);
            setCallLayoutVisibility(View.GONE);
            setBordersVisibility(View.GONE);
            if (getCurrentTab() != MENU_TAB) {
                selectToolbarTab();
            }
            refreshTabs();
            setViewPagerVisibility();
        });
    }

    /**
     * The first time, the shared call layout's line view and timer hook are set up through
     * visibilityCallScreenControl; later calls just return the layout.
     */
    private CallLayoutNew getCallLayout() {
        boolean isCallLayoutInitiated = ClientSingleton.getClassSingleton().isCallLayoutInitiated();
        ClientSingleton.toLog(TAG, "isCallLayoutInitiated = " + isCallLayoutInitiated);
        if (!isCallLayoutInitiated) {
            visibilityCallScreenControl();
        }
        return ClientSingleton.getClassSingleton().getCallLayout();
    }

    // disable assistant line on the main screen
    private void visibilityAssistantLine(int visible) {
        LinearLayoutWithVisibilityControl assistantLine = findViewById(R.id.assistantLine);
        if (assistantLine.getVisibility() != View.GONE) {
            assistantLine.setVisibility(View.GONE);
        }
    }

    /**
     * Prepares the call layout: the ringtone stops unless the active line is in state 2, the
     * main-screen duration text is fed from the call timer, and the active line view is returned
     * for placement.
     */
    private View visibilityCallScreenControl() {
        CallLayoutNew callLayout = ClientSingleton.getClassSingleton().getCallLayout();
        LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();

        if (lineInfo == null || lineInfo.getState() != 2) {
            callLayout.stopPlayRing();
        }

        // main screen call timer
        TextView tvCallDuration = findViewById(R.id.tvCallDuration);
        callLayout.setMainScreenTimerViewAction(tvCallDuration::setText);

        // line view
        return callLayout.getActiveLineView();
    }

    /**
     * Fills and shows the compact call bar only when it is not already visible. The type text
     * depends on inbound or outbound; conferences show a fixed label, other calls the party name.
     */
    private void setCallLineVisibility(LineInfo lineInfo) {
        if (findViewById(R.id.callLayoutLine).getVisibility() != View.VISIBLE) {
            String callTypeText = getString(ClientSingleton.getClassSingleton().getStringResourceId(lineInfo.isInbound() ? "line_message1" : "line_message2"));

            ((TextView) findViewById(R.id.tvCallType)).setText(callTypeText);
            ((TextView) findViewById(R.id.tvCallNumber)).setText(lineInfo.isConference()
                    ? getString(ClientSingleton.getClassSingleton().getStringResourceId("line_message6"))
                    : ClientSingleton.getClassSingleton().getPartyNameFromConnectingLine(lineInfo)
            );

            findViewById(R.id.callLayoutLine).setVisibility(View.VISIBLE);
            setStatusBarColor();
        }
    }
    public void setCallLayoutVisibility(int visibility) {
        // Records the choice in lastCallViewVisibility, which onResume logs.
        MobileApplication.lastCallViewVisibility = visibility;
        LinearLayout llCallLayout = findViewById(R.id.llCallLayout);
        if (llCallLayout == null) return;
        if (visibility == View.VISIBLE) {
            if (llCallLayout.getVisibility() != View.VISIBLE) {
                llCallLayout.setVisibility(visibility);
            }
            ClientSingleton.toLog(TAG, "llCallLayout.hasVisibilityConsumer() = " + ((LinearLayoutWithVisibilityControl) llCallLayout).hasVisibilityConsumer());
            // Without a visibility consumer, no listener registers the sensors, so it is done here
            // directly.
            if (!((LinearLayoutWithVisibilityControl) llCallLayout).hasVisibilityConsumer()) {
                ClientSingleton.getClassSingleton().registerSensorsListeners(ClientSingleton.getClassSingleton().getActiveLine() != null);
            }
        } else {
            if (llCallLayout.getVisibility() != View.GONE) {
                llCallLayout.setVisibility(View.GONE);
            }

            // Five seconds after the call layout hides, the sessions or contacts page refreshes
            // contact states; errors are logged.
            TimerExecutor.getInstance().setMyAction(() -> {
                if (getCurrentTab() == SESSIONS_TAB) {
                    getSessionsTab().ifPresent(fragment -> {
                        try {
                            fragment.updateStates();
                        } catch (Exception e) {
                            ClientSingleton.toLog(TAG, "Error setCallLayoutVisibility : " + e.getMessage());
                        }
                    });
                } else if (getCurrentTab() == CONTACTS_TAB) {
                    getContactsTab().ifPresent(fragment -> {
                        try {
                            fragment.updatesStates();
                        } catch (Exception e) {
                            ClientSingleton.toLog(TAG, "Error setCallLayoutVisibility : " + e.getMessage());
                        }
                    });
                }
            }).startWithDelayInGUIThread(5 * 1000L);
        }
    }

    @Override
    public void setStatusBarColor(Activity activity) {
        setStatusBarColor();
    }

    /**
     * Without an active line the default statusBarColor is used; with one, call_layout_status_bar
     * while the call layout is VISIBLE, otherwise notification_call_switch. The icon style follows
     * IS_DARK_THEME.
     */
    @Override
    public void setStatusBarColor() {
        ClientSingleton.getClassSingleton().getClientConnector();
        int color = statusBarColor;
        LinearLayoutWithVisibilityControl callLayout = findViewById(R.id.llCallLayout);
        if (callLayout != null && ClientSingleton.getClassSingleton().getActiveLine() != null) {
            color = callLayout.getVisibility() == View.VISIBLE
                    ? ClientSingleton.getClassSingleton().getColorResourceId("call_layout_status_bar")
                    : ClientSingleton.getClassSingleton().getColorResourceId("notification_call_switch");
        }
        ClientSingleton.getClassSingleton().setStatusBarColor(this, color, ClientSingleton.IS_DARK_THEME);

    }

    @Override
    public void onLoginOk(boolean registrationMode) {
        AtomicBoolean registrationFlag = new AtomicBoolean(registrationMode);
        Runnable myCommand = () -> {
            try {
                ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
                if (clientConnector.getUserInfo(false).getName().isEmpty()) {
                    registrationFlag.set(true);
                }
                if (registrationFlag.get()) {
                    Intent intent = new Intent(this, ContactProfileEditorActivity.class);
                    intent.putExtra("contactId", clientConnector.getUserId());
                    intent.putExtra("registrationMode", registrationFlag.get());
                    intent.putExtra("isMyProfile", true);
                    startActivityForResult(intent, PROFILE_SCROLLING_ACTIVITY);
                }
            } catch (Exception e) {
            }
        };
        ThreadPoolManager.getInstance().execute(myCommand);
        initiate("");
        requestFirstPermissions();
    }

    /**
     * Empties the login container, releases the QR reader unless the QR layout is showing, removes
     * the fragment and hides the container; any failure is logged.
     */
    private void removeLoginFragment() {
        try {
            ((FrameLayout) findViewById(R.id.llLoginLayout)).removeAllViews();
            if (!loginBlankFragment.isQRLayout()) {
                loginBlankFragment.releaseQR();
            }
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            try {
                ft.remove(loginBlankFragment);
                // commitAllowingStateLoss lets the removal go through even after the state has
                // been saved.
                ft.commitAllowingStateLoss();
            }catch (Exception ex){
                ClientSingleton.toLog(getClass().getSimpleName(), "Error removeLoginFragment 1 : " + ex.getMessage());
            }
            loginBlankFragment = null;
            ClientSingleton.toLog(TAG, "onLoginOk loginBlankFragment=" + loginBlankFragment + " done");

            findViewById(R.id.llLoginLayout).setVisibility(View.GONE);

            setProgressBarVisible(MENU_TAB, View.GONE);
        } catch (Exception e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error removeLoginFragment 2 : " + e.getMessage());
            ClientSingleton.errorToLog(e);
        }
    }

    @Override
    public void onQRCodeObject(Barcode barcode) {
        // A null barcode is ignored.
        if (barcode == null) return;
        String barcodeValue = barcode.displayValue;

        ClientSingleton.toLog(TAG, "onActivityResult scanResult");

        // Empty scan results, and scans arriving after the login fragment is gone, are ignored.
        // The login page is the pager's LOGIN_TAB page (loginBlankFragment is never set).
        androidx.fragment.app.Fragment loginPage = getMyViewPager().viewPager2Adapter.getCurrentItem(LOGIN_TAB);
        if ((barcodeValue != null && !barcodeValue.isEmpty()) && loginPage instanceof LoginFragment) {
            ((LoginFragment) loginPage).setRegistrationData(barcodeValue);
        }
    }

    @Override
    public void onExit() {
        ShortcutBadger.applyCount(ClientSingleton.getApplicationContext(), 0);
        NotificationsUtils.getInstance().clearNotification();
        try {
            ClientSingleton.getClassSingleton().onExit();
        } catch (Exception e) {
        }
    }

    /**
     * Updates the connection-lost banner 10 s after the user state changes. It needs the banner
     * view and a connector, skips when no activity is resumed or the state equals the last one
     * seen, and reads the state again when the timer fires: 0 shows the banner, anything else
     * hides it.
     */
    public void setConnectionLost() {
        ClientConnector clientConnector = ClientSingleton
                .getClassSingleton().getClientConnector();
        if (tvConnectionLost != null && clientConnector != null) {
            if (Foreground.currentResumedActivity != null) {
                if (currentUserState == clientConnector.getUserState()) {
                    return;
                }
            } else {
                return;
            }
            currentUserState = clientConnector.getUserState();

            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //Run on ui thread
                    if (loginBlankFragment == null) {
                        TimerExecutor.getInstance().runOnUiThread(() -> {
                            tvConnectionLost.setVisibility(clientConnector.getUserState() == 0
                                    ? View.VISIBLE : View.GONE);
                        });
                    }
                    // The task and its Timer are cancelled after one run, which ends the Timer's
                    // thread.
                    cancel();
                    timer.cancel();
                    timer.purge();
                }
            }, 10000);
        }
    }

    /**
     * Tab lookups delegate to the pager and create it on first use; a page not yet made gives an
     * empty Optional.
     */
    public Optional<SessionsFragment> getSessionsTab() {
        return getMyViewPager().getSessionsTab();
    }

    public Optional<DialFragment> getDialTab() {
        return getMyViewPager().getDialTab();
    }
    public Optional<CallsFragment> getCallsTab() {
        return getMyViewPager().getCallsTab();
    }

    public Optional<ContactsFragment> getContactsTab() {
        return getMyViewPager().getContactsTab();
    }

    public Optional<SpeedDialFragment> getSpeedDialTab() {
        return getMyViewPager().getSpeedDialTab();
    }

    public Optional<MenuFragment> getMenuTab() {
        return getMyViewPager().getMenuTab();
    }

    private boolean openChatByUserId(String number) {
        return openChatByUserId(number, false);
    }
    /**
     * A null or empty id sends ACTION_SWITCH_TO_CURRENT with tab 2, which restyles the tabs unless
     * sessions is current, and returns false.
     */
    private boolean openChatByUserId(String number, boolean isCreateSession) {
        if (number == null || number.isEmpty()) {
            makeAction(1, 2);
            return false;
        }
        try {
            MobileApplication.toLog(getClass().getSimpleName(), "openChatByUserId number = " + number + " isCreateSession = " + isCreateSession);
            SessionInfo sessionInfo;
            // isCreateSession builds an SMS session for the number. Otherwise a known contact gets
            // its session and an unknown id gets an SMS session tagged with firstSmsNumber.
            // Exceptions return false.
            if (isCreateSession) {
                sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionForSMS(number);
                sessionInfo.setProperty("firstSmsNumber", number);
            } else {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(number);
                if (contactInfo != null) {
                    sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSession(contactInfo);
                    MobileApplication.toLog(getClass().getSimpleName(), "openChatByUserId created contactInfo=" + contactInfo
                            + " sessionInfo=" + sessionInfo + (sessionInfo == null ? "" : " sessionInfo.getSessionId() = " + sessionInfo.getSessionId()));
                } else {
                    sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionForSMS(number);
                    sessionInfo.setProperty("firstSmsNumber", number);
                }
            }
            MobileApplication.toLog(getClass().getSimpleName(), "openChatByUserId created sessionInfo=" + sessionInfo + (sessionInfo != null ? " sessionInfo.getSessionId() = " + sessionInfo.getSessionId() : ""));
            openChatWithSessionInfo(sessionInfo);
            return true;
        } catch (Exception e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error openChatByUserId : " + ClientApplication.errorToString(e));
            return false;
        }
    }
    /**
     * Looks up an existing session; an unknown id makes openChatWithSessionInfo return false.
     */
    private void openChatBySessionId(String sessionId) {
        openChatWithSessionInfo(ClientSingleton.getClassSingleton().getExistSession(sessionId));
    }

    /**
     * A session without an id is handed over through setObjectParsel; otherwise only its id
     * travels in the intent. The call view is hidden first, and the result returns as
     * CHAT_ACTIVITY.
     */
    public boolean openChatWithSessionInfo(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            return false;
        }
        MobileApplication.toLog(TAG, System.currentTimeMillis() + ": createSession SessionInfo1=" + sessionInfo
                + " sessionInfo.getSessionId()=" + sessionInfo.getSessionId()
                + "\nsessionInfo.isPublic()=" + sessionInfo.isPublic()
                + " sessionInfo.isNotificationEnabled()=" + sessionInfo.isNotificationEnabled());

        ClientSingleton.getClassSingleton().hideCallView();

        Intent sessionIntent = new Intent(this, RingotelChatActivity.class);
        if (sessionInfo.getSessionId() == null) {
            ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
            MobileApplication.toLog(TAG, System.currentTimeMillis() + ": createSession =" + ClientSingleton.getClassSingleton().getObjectParsel());
        } else {
            sessionIntent.putExtra("sessionId", sessionInfo.getSessionId());
        }
        startActivityForResult(sessionIntent, CHAT_ACTIVITY);
        return true;
    }

    @Override
    public void hasCall(LineInfo lineInfo) {
        // For a PushLineInfo, the active line is used unless it carries the push hash code itself.
        if (lineInfo instanceof PushLineInfo) {
            LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
            onHasCall(activeLine.hashCode() != PushLineInfo.PUSH_LINE_INFO_HASHCODE ? activeLine : lineInfo);
        } else {
            onHasCall(lineInfo);
        }
    }

    private void onHasCall(LineInfo lineInfo) {
        ClientSingleton.toLog(TAG, "hasCall lineInfo=" + lineInfo
                + " findViewById(R.id.llCallLayout).getVisibility()=" + findViewById(R.id.llCallLayout).getVisibility()
                + " getChildCount=" + ((LinearLayout) findViewById(R.id.llCallLayout)).getChildCount());
        // The main layout is swapped for the call layout only while it is still showing; later
        // calls go straight to refreshing the line view.
        if (findViewById(R.id.llMainActivityLayout).getVisibility() != View.GONE) {
            findViewById(R.id.llMainActivityLayout).setVisibility(View.GONE);
            setCallLayoutVisibility(View.VISIBLE);
            ClientSingleton.getClassSingleton().repaintInCallNotification();
        }
        View view = getCallLayout().getActiveLineView();
        if (view == null) {
            view = visibilityCallScreenControl();
        }
        ClientSingleton.toLog(TAG, "hasCall getActiveLineView view=" + view);
        // A View can have only one parent, so the line view is detached from its previous
        // LinearLayout first; addView would otherwise throw IllegalStateException.
        if (view != null && view.getParent() != null && view.getParent() instanceof LinearLayout) {
            ((LinearLayout) view.getParent()).removeAllViews();
        }

        ((LinearLayout) findViewById(R.id.llCallLayout)).addView(view);
        ClientSingleton.getClassSingleton().showCallView();
        try {
            // A null line, as ACTION_ON_SET_CALL_INFO sends, falls back to the active line.
            if (lineInfo == null) {
                LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
                if (activeLine != null) {
                    lineInfo = activeLine;
                }
            }
            if (lineInfo != null) {
                ClientSingleton.toLog(TAG, "hasCall lineInfo.getState()=" + lineInfo.getState()
                        + " ClientSingleton.getClassSingleton().isVideoCall(lineInfo)="
                        + ClientSingleton.getClassSingleton().isVideoCall(lineInfo));
                // Video lines outside states 1 and 2 open the video view; all others show the
                // active line.
                if (lineInfo.getState() != 2 && lineInfo.getState() != 1
                        && ClientSingleton.getClassSingleton().isVideoCall(lineInfo)) {
                    getCallLayout().makeVideoCall(lineInfo);
                } else {
                    getCallLayout().showActiveLine(lineInfo);
                }
                ClientSingleton.toLog(TAG, "hasCall line was on the screen");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ClientSingleton.toLog(TAG, "hasCall isDeviceLockedOrSecureOrInBackground="
                + ClientSingleton.getClassSingleton().isDeviceLockedOrSecureOrInBackground());
    }

    @Override
    public void callOnHold(LineInfo lineInfo) {
        // Hold and connect events redraw the call screen through hasCall.
        hasCall(lineInfo);
    }

    @Override
    public void connectCall(LineInfo lineInfo) {
        hasCall(lineInfo);
    }

    @Override
    public void showCallWindow() {
        ClientSingleton.getClassSingleton().showCallView();

        // In the background, the activity is also brought to the front with REORDER_TO_FRONT
        // rather than started as a new instance.
        if (ClientSingleton.getClassSingleton().isAppInBackground()) {
            // Create intent
            Intent intent = new Intent(this, getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Start activity
            startActivity(intent);
        }
    }

    @Override
    public void hideCallWindow() {
        refreshSessionLayout();
    }

    @Override
    public void showVideoCallWindow(LineInfo lineInfo) {

        // Orientation tracking starts only for video, and only when the sensor can report it.
        if (orientationEventListener != null && orientationEventListener.canDetectOrientation()) {
            orientationEventListener.enable();
        }
        getCallLayout().makeVideoCall(lineInfo);
    }

    @Override
    public void createSession(LineInfo lineInfo) {
        // Opens the chat for the call's session when one can be derived; otherwise nothing
        // happens.
        SessionInfo sessionInfo = MobileApplication.getSessionInfo(lineInfo);
        if (sessionInfo != null) {
            openChatWithSessionInfo(sessionInfo);
        }
    }

    @Override
    public void openProfile(LineInfo lineInfo) {
        Log.e(getClass().getSimpleName(), "openProfile lineInfo=" + lineInfo
                + " lineInfo.getContacts()=" + (lineInfo.getContacts())
                + " sessionInfo=" + (lineInfo.getSessionInfo().getSessionId()));
        // One contact opens its profile viewer, several open the group session info, and none does
        // nothing.
        if (lineInfo.getContacts() != null && !lineInfo.getContacts().isEmpty()) {
            if (lineInfo.getContacts().size() == 1) {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
                if (contactInfo != null) {
                    MobileApplication.getInstance().setObjectParsel(contactInfo);
                    Intent intent = new Intent(this, ContactProfileViewerActivity.class);
                    intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                    startActivity(intent);
                }
            } else {
                Intent intent = new Intent(this, GroupSessionInfoActivity.class);
                intent.putExtra("sessionId", lineInfo.getSessionInfo().getSessionId());
                startActivity(intent);
            }
        }
    }

    @Override
    public void disconnectCall(LineInfo lineInfo) {
        // Sent as ACTION_REFRESH_AFTER_DISCONNECT (3) with the line as obj, so the cleanup runs on
        // the UI thread.
        Message message = mSwitchTabHandler.obtainMessage();
        if(lineInfo != null) {
            message.obj = lineInfo;
        }
        message.arg1 = 3;
        mSwitchTabHandler.sendMessage(message);
    }

    /**
     * Second attempt after openChatByUserId fails: looks the contact up and asks the connector for
     * its session; failures are printed.
     */
    private void openChatByAction(String userId){
        try {
            MobileApplication.toLog(TAG, "openChatByAction userId="+userId);
            boolean isOpen = openChatByUserId(userId);
            MobileApplication.toLog(TAG, "openChatByAction isOpen="+isOpen);
            if (!isOpen) {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSession(contactInfo);
                MobileApplication.toLog(TAG, "openChatByAction SessionInfo="+ sessionInfo +" sessionInfo.getSessionId()="+ sessionInfo.getSessionId());
                openChatWithSessionInfo(sessionInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Messages come from the handler's pool. Example: makeAction(7) runs actionUpdateFrames, and
     * makeAction(0, 4, "123") switches to the dial tab and fills 123.
     */
    public void makeAction(int switchTab) {
        Message message = mSwitchTabHandler.obtainMessage();
        message.arg1 = switchTab;
        mSwitchTabHandler.sendMessage(message);
    }

    public void makeAction(int switchTab, int tabType) {
        Message message = mSwitchTabHandler.obtainMessage();
        message.arg1 = switchTab;
        message.arg2 = tabType;
        mSwitchTabHandler.sendMessage(message);
    }

    public void makeAction(int switchTab, int tabType, String strVar) {
        Message message = mSwitchTabHandler.obtainMessage();
        message.arg1 = switchTab;
        message.arg2 = tabType;
        message.obj = strVar;
        mSwitchTabHandler.sendMessage(message);
    }

    public int getCurrentTab() {
        return mCurrentFragment;
    }

    private void setCurrentTab(int tabNumber) {
        mCurrentFragment = tabNumber;
    }

    private void onSwitchTabsAction(int position) {
        onSwitchTabsAction(position, null);
    }

    private void onSwitchTabsAction(int position, String schemeNumber) {
        Log.e(this.getClass().getSimpleName(), "onSwitchTabsAction isSearchLayoutVisibility=" + isSearchLayoutVisibility + " isChangeOrientation=" + isChangeOrientation);
        // During an orientation change with search open, page callbacks are ignored.
        if (this.isSearchLayoutVisibility && this.isChangeOrientation) {
            return;
        }
        // Leaving a tab closes any open action borders and the sessions page's action buttons.
        if (findViewById(R.id.rlBottomActions).getVisibility() != View.GONE) {
            findViewById(R.id.rlBottomActions).setVisibility(View.GONE);
            findViewById(R.id.rlTopActions).setVisibility(View.GONE);
            getSessionsTab().ifPresent(BaseFragment::hideRlButtonActions);
        }
        setCurrentTab(position);
        setupTabIcons();
        Log.e(this.getClass().getSimpleName(), "onSwitchTabsAction isSearchLayoutVisibility=" + isSearchLayoutVisibility + " getCurrentTab=" + getCurrentTab() + " schemeNumber=" + schemeNumber);
        // Switching while searching closes search instead of updating the page; the dial page is
        // never updated here.
        if (isSearchLayoutVisibility) {
            setSearchVisibility(View.GONE);
        } else {
            if (position != DIAL_TAB) {
                getMyViewPager().updateFragment(position);
            }
        }
        if (position == CALLS_TAB) {
            TimerExecutor.getInstance().start(()->{
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().clearMissedCallsIndication();
                } catch (Exception e) {
                }
            });
            Log.e(this.getClass().getSimpleName(), "onSwitchTabsAction position=" + position + " getCurrentTab=" + getCurrentTab() + " (position == CALLS_TAB)=" + (position == CALLS_TAB));
        } else if (position == DIAL_TAB && schemeNumber != null) {
            // ACTION_SWITCH_TABS passes an empty string when obj is null, which is not null here,
            // so tab 4 reaches this branch with an empty number. The dial page is created if
            // needed, shown, search closed, and the number filled 100 ms later.
            Optional<DialFragment> dialFragment = getDialTab();
            if (!dialFragment.isPresent()) {
                dialFragment = getMyViewPager().createDialTab();
            }

            Log.e(this.getClass().getSimpleName(), "onSwitchTabsAction dialFragment="+dialFragment+" schemeNumber="+ schemeNumber);

            dialFragment.ifPresent(dial -> {
                switchFragment(DIAL_TAB);
                makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE);
                TimerExecutor.getInstance().setMyAction(()->dial.setSchemeNumber(schemeNumber)).startWithDelay(100);
            });
        } else if (position == LOGIN_TAB) {
            switchFragment(position);
        }
    }

    /**
     * Skipped while search text is present, so filtered results stay; otherwise reloads contacts
     * (1), sessions (2) or calls (3).
     */
    private void actionUpdateFrames() {
        if (!this.searchEditViewController.getText().isEmpty()) {
            return;
        }
        int currentFragment = this.getCurrentTab();
        if (currentFragment == 1) {
            this.getContactsTab().ifPresent(contactsFragment -> {
                contactsFragment.updateContactList();
                contactsFragment.refreshView();
            });
        } else if (currentFragment == 2) {
            this.getSessionsTab().ifPresent(sessionsFragment -> {
                sessionsFragment.updateSessionInfoList("notify");
                sessionsFragment.refreshView();
            });
        } else if (currentFragment == 3) {
            this.getCallsTab().ifPresent(callsFragment -> {
                callsFragment.setCallsItems();
                callsFragment.refreshView();
            });
        }
    }

    /**
     * One receiver covers client, contact, message, session and call events;
     * MainActivityBroadcastReceiver.onReceive decides what each does.
     */
    private void initBroadcastReceiver() {

        IntentFilter intentFilter = new IntentFilter(IntentConstants.CLIENT_STATE_CHANGED);

        intentFilter.addAction(IntentConstants.CONTACT_STATUS_CHANGED);
        intentFilter.addAction(IntentConstants.CONTACT_STATE_CHANGED);
        intentFilter.addAction(IntentConstants.CONTACT_ADDED);
        intentFilter.addAction(IntentConstants.CONTACT_REMOVED);
        intentFilter.addAction(IntentConstants.MESSAGES_LOADED);
        intentFilter.addAction(IntentConstants.MESSAGE_RECEIVED);
        intentFilter.addAction(IntentConstants.REMOVED_MESSAGE);
        intentFilter.addAction(IntentConstants.UPDATED_MESSAGE);
        intentFilter.addAction(IntentConstants.SESSION_REMOVED);
        intentFilter.addAction(IntentConstants.SESSION_CREATED);
        intentFilter.addAction(IntentConstants.SESSION_UPDATED);
        intentFilter.addAction(IntentConstants.SESSIONS_EVENT);
        intentFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);

        intentFilter.addAction(IntentConstants.REGISTERED_APP);
        intentFilter.addAction(IntentConstants.NOT_REGISTERED_APP);
        intentFilter.addAction(IntentConstants.INIT_OK);
        intentFilter.addAction(IntentConstants.INIT_ERROR);

        intentFilter.addAction(IntentConstants.CALL_MESSAGE_RECEIVED);

        intentFilter.addAction(IntentConstants.GROUP_LIST_CHANGED);

        intentFilter.addAction("add_assistant_line");
        intentFilter.addAction("remove_assistant_line");

        intentFilter.addAction(Constants.VIDEOCALL_OFF);
        intentFilter.addAction(Constants.START_LOGIN);
        intentFilter.addAction(Constants.PUSHSTARTED_INIT_OK);

        intentFilter.addAction(Constants.SESSION_CLEARE);
        intentFilter.addAction(Constants.CALL_REPORT);
        intentFilter.addAction(Constants.RELOAD_CONTACTS);

        intentFilter.addAction(Constants.OPEN_SESSION);

        intentFilter.addAction(Constants.CHECK_NEW_MESSAGES);
        intentFilter.addAction(Constants.IMAGE_LOAD);
        intentFilter.addAction(Constants.DATA_LOADED);
        intentFilter.addAction("switchToSessions");
        intentFilter.addAction(Constants.ON_BACK_PRESSED);
        intentFilter.addAction(Constants.ON_SET_CALL_INFO);
        intentFilter.addAction(IntentConstants.SEARCH_UPDATED);

        mainActivityBroadcastReceiver = new MainActivityBroadcastReceiver();

        // From API 33 the receiver is registered as not exported, so other apps' broadcasts are
        // not delivered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mainActivityBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mainActivityBroadcastReceiver, intentFilter);
        }

        isLoginBroadcastReceived = true;

        // Tells other classes that the receiver is in place and registration broadcasts may be
        // sent.
        ClientSingleton.isMainBroadcastRegistered = true;

        try {
            ClientSingleton.getClassSingleton().setSendRegistrationBroadcast(true);

            ClientSingleton.toLog(TAG, "initBroadcastReceiver");

            initEmojiFont();

        } catch (Exception e) {
        }
    }

    /**
     * Logs every key and value, or notes a null bundle.
     */
    private void printIntentsSet(Bundle bundle) {

        if (bundle == null) {
            Log.e(TAG, "printIntentsSet bundle is null");
            return;
        }
        bundle.keySet().forEach(key -> Log.e(TAG, "printIntentsSet key=" + key + " value" + bundle.get(key)));
    }

    /**
     * Runs the action once after 50 ms on RxJava's computation scheduler; onCreate uses it to
     * defer initOnCreate, which then moves to the UI thread. Each call replaces the disposable
     * field.
     */
    private void onAction(MyAction myAction) {
        disposable = Single.timer(50, TimeUnit.MILLISECONDS, Schedulers.computation())
            .doOnError(e -> ClientSingleton.errorToLog(e))
            .subscribe(
                duration -> {
                    myAction.execute();
                    disposable.dispose();
                }, Throwable::printStackTrace
            );
    }

    /**
     * synchronized because callers run both on the UI thread and on observer threads; concurrent
     * calls build only one pager.
     */
    public synchronized MyViewPager getMyViewPager() {
        if (this.myViewPager == null) {
            this.myViewPager = new MyViewPager();
        }
        return this.myViewPager;
    }

    @Override
    public String getInputTextFromSearchEditText() {
        return this.searchEditViewController.getText();
    }

    @Override
    public boolean isCompactSearchViewMode() {
        return this.isCompactSearchViewMode;
    }

    public void setCompactSearchViewMode(boolean compactSearchViewMode) {
        this.isCompactSearchViewMode = compactSearchViewMode;
    }

    public void showImageFileChooser() {
        showPicMediaChooser();
    }

    /**
     * Wraps a ViewPager2 built in code and its adapter, and offers typed lookups for each page.
     */
    class MyViewPager {
        private final ViewPager2 viewPager2;
        private final ViewPager2Adapter viewPager2Adapter;

        public MyViewPager() {
            this.viewPager2 = new ViewPager2(MainActivity.this);
            this.viewPager2.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // A limit of 6 keeps up to six pages on each side of the current one alive, so the
            // typed getters below find them.
            this.viewPager2.setOffscreenPageLimit(6);
            this.viewPager2Adapter = new ViewPager2Adapter(MainActivity.this);

            // Attached on the UI thread, replacing anything in ll_view_pager, and opened at the
            // current tab.
            TimerExecutor.getInstance().runOnUiThread(() -> {
                ((LinearLayout) findViewById(R.id.ll_view_pager)).removeAllViews();
                ((LinearLayout) findViewById(R.id.ll_view_pager)).addView(this.viewPager2);
                this.viewPager2.setAdapter(this.viewPager2Adapter);
                this.viewPager2.setCurrentItem(getCurrentTab(), true);
            });

            // Page callbacks are registered through TimerExecutor's startWithDelay(1000), so
            // setCurrentItem calls made before that do not run onSwitchTabsAction.
            TimerExecutor.getInstance().setMyAction(()->{
                this.viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageSelected(int position) {
                        ClientSingleton.toLog(TAG, "OnPageChangeCallback position=" + position+" currentFragment="+getCurrentTab());
                        super.onPageSelected(position);
                        TimerExecutor.getInstance().runOnUiThread(() -> onSwitchTabsAction(position));
                        // Selecting contacts shows the contact permission prompt 200 ms later.
                        if (position == CONTACTS_TAB) {
                            TimerExecutor.getInstance().setMyAction(() -> showContactPermissionMessage(1, MainActivity.this::loadContactBook)).startWithDelay(200);
                        }
                    }
                });
            }).startWithDelay(1000);

        }

        public void setPagingEnabled(boolean isEnabled) {
            this.viewPager2.setUserInputEnabled(isEnabled);
        }

        public void setOffscreenPageLimit(int limit) {
            this.viewPager2.setOffscreenPageLimit(limit);
        }

        /**
         * Each getter casts the adapter's page at a fixed index; null becomes an empty Optional.
         */
        public Optional<SessionsFragment> getSessionsTab() {
            var fragment = this.viewPager2Adapter.getCurrentItem(2);
            if (fragment == null) {
                return Optional.empty();
            }
            return Optional.of((SessionsFragment) fragment);
        }

        public Optional<CallsFragment> getCallsTab() {
            var fragment = this.viewPager2Adapter.getCurrentItem(3);
            if (fragment == null) {
                return Optional.empty();
            }
            return Optional.of((CallsFragment) fragment);
        }

        public Optional<ContactsFragment> getContactsTab() {
            var fragment = this.viewPager2Adapter.getCurrentItem(1);
            if (fragment == null) {
                return Optional.empty();
            }
            return Optional.of((ContactsFragment) fragment);
        }

        public Optional<SpeedDialFragment> getSpeedDialTab() {
            var fragment = this.viewPager2Adapter.getCurrentItem(5);
            if (fragment == null) {
                return Optional.empty();
            }
            return Optional.of((SpeedDialFragment) fragment);
        }

        public Optional<DialFragment> getDialTab() {
            var fragment = this.viewPager2Adapter.getCurrentItem(4);
            if (fragment == null) {
                return Optional.empty();
            }
            return Optional.of((DialFragment) fragment);
        }

        public Optional<MenuFragment> getMenuTab() {
            var fragment = this.viewPager2Adapter.getCurrentItem(0);
            if (fragment == null) {
                return Optional.empty();
            }
            return Optional.of((MenuFragment) fragment);
        }

        public void setCurrentItem(int position) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                ClientSingleton.toLog(TAG, "OnPageChangeCallback setCurrentItem position=" + position+" currentFragment="+getCurrentTab());
                // Jumps without animation.
                this.viewPager2.setCurrentItem(position, false);
            });
        }

        public void updateFragment(int position) {
            this.viewPager2Adapter.updateFragment(position);
        }

        public void keyBoardWasDown() {
            this.viewPager2Adapter.keyBoardWasDown(getCurrentTab());
        }

        /**
         * Creates the dial page through the adapter when it is not yet there.
         */
        public Optional<DialFragment> createDialTab() {
            return Optional.of((DialFragment) this.viewPager2Adapter.createFragment(DIAL_TAB));
        }
    }

    @Override
    public void onConfigurationChangedAction(Configuration newConfig) {
        ClientSingleton.toLog(TAG, "OrientationEventListener onOrientationChanged  display rotation = "+getWindowManager().getDefaultDisplay().getRotation()+" screen size = "+ClientApplication.SCREEN_WIDTH+"x"+ClientApplication.SCREEN_HEIGHT);
        // Marks the change so the pager flip below does not run onSwitchTabsAction while search is
        // open.
        if (this.isSearchLayoutVisibility) {
            this.isChangeOrientation = true;
        }
        if (this.loginBlankFragment != null) {
            this.loginBlankFragment.onChangeDisplayOrientation();
        } else {
            if (getCallLayout() != null && ClientSingleton.getClassSingleton().getActiveLine() != null) {
                this.getCallLayout().onChangeDisplayOrientation();
            }

            int currentFragment = getCurrentTab();
            // Moves one page back, lets the dial page lay out again, then returns: tab 3 goes to 2
            // then 3, and tab 0 stays on 0.
            getMyViewPager().setCurrentItem(Math.max(getCurrentTab() - 1, 0));
            this.getDialTab().ifPresent(DialFragment::onChangeDisplayOrientation);
            getMyViewPager().setCurrentItem(currentFragment);

            if (this.isSearchLayoutVisibility) {
                this.searchEditViewController.keyBoardDown();
            }
            // 500 ms later the flag is cleared and a non-empty search runs again.
            TimerExecutor.getInstance().setMyAction(() -> {
                this.isChangeOrientation = false;
                if (!this.searchEditViewController.getText().isEmpty()) {
                    this.searchEditViewController.refreshLists(this.searchEditViewController.getText());
                }
            }).startWithDelay(500L);
            Log.e(this.getClass().getSimpleName(), "new width = " + ClientSingleton.getApplicationContext().getResources().getDisplayMetrics().widthPixels + " new height = " + ClientSingleton.getApplicationContext().getResources().getDisplayMetrics().heightPixels);
        }

        // Backgrounds are refreshed in both branches.
        onChangeDisplayOrientation();
    }

    /**
     * Re-applies the landscape background images to the progress bar and pager containers.
     */
    private void onChangeDisplayOrientation() {
        ImageView imageView = getLandscapeProgressBarBackground();
        RelativeLayout progressBarView = findViewById(R.id.mainProgressBar);
        setBackground(progressBarView, imageView);
        imageView = getLandscapeViewPagerBackground();
        RelativeLayout viewPagerView = findViewById(R.id.llViewPager);
        setBackground(viewPagerView, imageView);
    }

    /**
     * Removes children tagged background and, outside portrait, inserts the image at index 0,
     * behind the other children.
     */
    private void setBackground(RelativeLayout container, ImageView imageView) {

        if (container != null) {
            for (int i = 0; i < container.getChildCount(); i++) {
                if ("background".equals(container.getChildAt(i).getTag())) {
                    container.removeViewAt(i);
                }
            }
            // The background image is shown only outside portrait orientation
            if (ClientSingleton.getClassSingleton().getDisplayOrientation() != Configuration.ORIENTATION_PORTRAIT) {
                container.addView(imageView, 0);
            }
        }
    }

    /**
     * Each container caches its own ImageView, since one view can sit in only one parent.
     */
    public ImageView getLandscapeProgressBarBackground() {
        if (this.landscapeProgressBarBackgroundImage == null) {
            this.landscapeProgressBarBackgroundImage = ClientSingleton.getClassSingleton().getImageCache().getBackgroundImageView("android_login_background_h");
        }
        return this.landscapeProgressBarBackgroundImage;
    }

    public ImageView getLandscapeViewPagerBackground() {
        if (this.landscapeViewPagerBackgroundImage == null) {
            this.landscapeViewPagerBackgroundImage = ClientSingleton.getClassSingleton().getImageCache().getBackgroundImageView("android_login_background_h");
        }
        return this.landscapeViewPagerBackgroundImage;
    }

    public void setProgressBarVisible(int position, int visibility) {

    }

    @Override
    public void sendLocation() {
    }

    @Override
    public void openCamera() {
    }

    @Override
    public void openGallery() {
    }

    @Override
    public void getMobileCallLog() {
    }

    @Override
    public void openFileChooser() {
    }

    @Override
    public void openMessageRecorder() {
    }

    @Override
    public void loadContactBook() {
    }

    @Override
    public void sendSms(String phoneNumber) {
    }

    @Override
    public void onListLongPressed(SessionInfo sessionInfo) {

    }

    public void showViews(FloatingActionButton speedDialButton) {

    }

    private static void onInitLoginFrameClick(View view) {
    }

    public void preventClicks(View view) {
    }

	/**
	 * Handles makeAction messages on the main looper.
	 */
	class SwitchTabHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			getCurrentTab();
			makeAction(msg);
			// Returning true marks the message as handled.
			return true;
		}

		public void makeAction(Message msg) {
			// Read once before switching, so ACTION_SWITCH_TABS_AND_UPDATE updates the tab that
			// was current when the message arrived, not the new one.
			final int currentTab = getCurrentTab();
			MobileApplication.toLog(getClass().getSimpleName(), "makeAction current action =" + msg.arg1);
			final int actionValue = msg.arg2;
			switch (msg.arg1) {
				// obj is optional text; null becomes an empty string.
				case ACTION_SWITCH_TABS: {
					String text;
					if (msg.obj != null) {
						text = msg.obj.toString();
					} else {
						text = "";
					}
					onSwitchTabsAction(actionValue, text);
					break;
				}
				case ACTION_SWITCH_TO_CURRENT: {
					setupTabIcons(actionValue);
					break;
				}
				// This case has no break, so it continues into case ACTION_HAS_CALL. A case ACTION_ON_SET_CALL_INFO message is
				// therefore also treated as a call, and its obj is cast to LineInfo.
				case ACTION_ON_SET_CALL_INFO: {
					getCallLayout().setCallInfo(actionValue);
				}
				// falls through
				case ACTION_HAS_CALL: {
					LineInfo lineInfo = (LineInfo) msg.obj;
					onHasCall(lineInfo);
					break;
				}
				// After a disconnect, the call bar is hidden and, when no real line remains (none,
				// or a PushLineInfo), the tab screen is restored.
				case ACTION_REFRESH_AFTER_DISCONNECT: {
					isGotVideoCall = false;
					Log.e(TAG, "ACTION_REFRESH_AFTER_DISCONNECT " +
							"isOldStateInBackground=" + ClientSingleton.getClassSingleton().isOldActivityStateInBackground() +
							" getCurrentTab()=" + getCurrentTab() +" assistantLine.getVisibility " + findViewById(R.id.assistantLine).getVisibility());
					findViewById(R.id.callLayoutLine).setVisibility(View.GONE);
					MobileApplication.lastCallViewVisibility = View.GONE;

					try {
						LineInfo lineInfo = null;
						if(msg.obj != null) lineInfo = (LineInfo)msg.obj;
						Log.e(TAG, "ACTION_REFRESH_AFTER_DISCONNECT " +
								"lineInfo=" + lineInfo +
								" ClientSingleton.getClassSingleton().getActiveLine()=" + ClientSingleton.getClassSingleton().getActiveLine());
						if(ClientSingleton.getClassSingleton().getActiveLine() == null ||
								lineInfo instanceof PushLineInfo ||
								ClientSingleton.getClassSingleton().getActiveLine() instanceof PushLineInfo) {
							if(orientationEventListener != null) {
								if (orientationEventListener.canDetectOrientation()) {
									orientationEventListener.disable();
								}
							}

							findViewById(R.id.llCallLayout).setVisibility(View.GONE);
							findViewById(R.id.llMainActivityLayout).setVisibility(View.VISIBLE);
							setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

							Log.e(TAG, "ACTION_REFRESH_AFTER_DISCONNECT findViewById(R.id.llCallLayout) = " + findViewById(R.id.llCallLayout).getVisibility());
							// If the app was in the background before the call, the task moves
							// back after 50 ms and the frames resume; otherwise the frames resume,
							// a remembered chat reopens unless one is showing, and the last called
							// activity is shown.
							if(ClientSingleton.getClassSingleton().isOldActivityStateInBackground()) {
								ClientSingleton.getClassSingleton().setOldActivityStateInBackground(false);
								findViewById(R.id.llMainActivityLayout).postDelayed(() -> {
									moveTaskToBack(false);
									resumeFrames();
								}, 50);
							} else {
								resumeFrames();
								if(callSessionInfo != null && !(Foreground.currentResumedActivity instanceof RingotelChatActivity)) {
									openChatWithSessionInfo(callSessionInfo);
									callSessionInfo = null;
								}
								MobileApplication.showLastCalledActivity();
							}
						}
					} catch (Exception e) {
						// Any failure falls back to refreshSessionLayout.
						e.printStackTrace();
						refreshSessionLayout();
					}
					break;
				}
				case ACTION_UPDATE_TABS: {
					onUpdateTabsAction(currentTab);
					break;
				}
				case ACTION_SWITCH_TABS_AND_UPDATE: {
					onSwitchTabsAction(actionValue);
					onUpdateTabsAction(currentTab);
					break;
				}
				case ACTION_UPDATE_FRAMES: {
					actionUpdateFrames();
					break;
				}
				case ACTION_SEARCH_PANE_VISIBILITY: {
					setSearchVisibility(actionValue);
					break;
				}
				// Toggles the filter chip row and highlights the current filter, or filter 0 when
				// none was chosen.
				case ACTION_FILTERS: {
					Log.e(getClass().getSimpleName(), "getVisibility=" + findViewById(R.id.llFilter).getVisibility());
					((LinearLayout)findViewById(R.id.llFilter)).setVisibility((((LinearLayout)findViewById(R.id.llFilter)).getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
					selectCurrentFilter(currentFilterMode != -1 ? currentFilterMode : 0);
					Log.e(getClass().getSimpleName(), "getVisibility=" + findViewById(R.id.llFilter).getVisibility());
					break;
				}
				// This opens the system "insert contact" screen, prefilled with the typed number
				// when the dial tab (4) is current. If that cannot start, it falls back to picking
				// an existing contact. Results arrive under request codes PICK_CREATE_CONTACT_REQUEST and PICK_ADD_CONTACT_REQUEST.
				case ACTION_ADD_CONTACT:{
					try {
						Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
						if(getCurrentTab() == DIAL_TAB) {
							final Optional<DialFragment> dialFragmentOption = getDialTab();
							if(dialFragmentOption.isPresent() && dialFragmentOption.get().getKeyboard() != null) {
								String dialFragmentText = dialFragmentOption.get().getKeyboard().getEditText().getText().toString();
								if(!dialFragmentText.isEmpty()) {
									intent.putExtra(ContactsContract.Intents.Insert.PHONE, dialFragmentText);
								}
							}
						}
						startActivityForResult(intent, PICK_CREATE_CONTACT_REQUEST);
					} catch (Exception e) {
						Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
						startActivityForResult(intent, PICK_ADD_CONTACT_REQUEST);
					}
					break;
				}
			}
		}

		/**
		 * Reloads the given tab's list filtered by the current search text; other tabs are
		 * ignored.
		 */
		private void onUpdateTabsAction(int currentTab) {
			String text = searchEditViewController.getText();

			MobileApplication.toLog(getClass().getSimpleName(), "makeAction ACTION_UPDATE_TABS ="
					+ currentTab + " text=" + text + "]");

			if (currentTab == CONTACTS_TAB) {
				getContactsTab().ifPresent((fragment) -> {
					fragment.updateContactList(text);
				});
			} else if (currentTab == SESSIONS_TAB) {
				getSessionsTab().ifPresent((fragment) -> {
					fragment.updateSessionInfoList(text);
				});

			} else if (currentTab == CALLS_TAB) {
				getCallsTab().ifPresent((fragment) -> {
					fragment.setCallsItems(text);
				});
			}
		}
	}
	/**
	 * Reacts only when the display orientation reported by the singleton changes, not to every
	 * sensor angle: screen sizes are recomputed and the call layout is told.
	 */
	private class myOrientationEventListener extends OrientationEventListener {
		
		private int currentOrientation = ClientSingleton.getClassSingleton().getDisplayOrientation();
		public myOrientationEventListener(Context context, int rate) {
			super(context, rate);
			ClientSingleton.toLog(TAG, "OrientationEventListener currentOrientation = "+currentOrientation
					+ " display rotation = " + (getWindowManager().getDefaultDisplay().getRotation())+
					" screen size = "+ ClientApplication.SCREEN_WIDTH +"x"+ ClientApplication.SCREEN_HEIGHT);
		}

		@Override
		public void onOrientationChanged(int orientation) { 
			int newOrientation = ClientSingleton.getClassSingleton().getDisplayOrientation();
			if(currentOrientation != newOrientation) {
				currentOrientation = newOrientation;
				ClientApplication.initScreenSizes();
				getCallLayout().screenOrientationChanged();
				ClientSingleton.toLog(TAG, "OrientationEventListener onOrientationChanged orientation = "+orientation
						+" currentOrientation = "+currentOrientation
						+ " display rotation = " + (getWindowManager().getDefaultDisplay().getRotation())+
						" screen size = "+ ClientApplication.SCREEN_WIDTH +"x"+ ClientApplication.SCREEN_HEIGHT);
			}
		} 
	} 

	/**
	 * Receives on the main thread; known actions are handled inline, and every other action,
	 * START_LOGIN included, goes to ActionsThread.
	 */
	class MainActivityBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			final ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();

			// Registration failure: on a non-first run the login frame comes up and the progress
			// bar goes.
			if (IntentConstants.NOT_REGISTERED_APP.equals(action)
					|| IntentConstants.INIT_ERROR.equals(action)) {

				boolean isFirstStart = ClientSettings.getLocalBoolean("newInstall", true);
				MobileApplication.toLog(TAG, "action="+action+" loginBlankFragment="+loginBlankFragment+" newInstall=" +isFirstStart);
				if(!isFirstStart) {
					if (loginBlankFragment == null) {
						initLoginFrame();
					}
					hideMainProgressBar(View.GONE);
				}
				if(IntentConstants.INIT_ERROR.equals(action)) {
					onInitError(intent);
				}
			} else if (IntentConstants.INIT_OK.equals(action)
					|| IntentConstants.REGISTERED_APP.equals(action)) {
				MobileApplication.toLog(TAG, "action="+action+" loginBlankFragment=" + loginBlankFragment
						+ " isShimmerLayoutVisible()=" + isMainProgressBarVisible()+" myViewPager="+myViewPager);
				// A full refresh runs when a login fragment or the progress bar is showing, or on
				// INIT_OK. A REGISTERED_APP on an already running screen only schedules the
				// one-off Bluetooth prompt on API 31+ and starts analytics.
				if (loginBlankFragment != null
						|| isMainProgressBarVisible()
					|| IntentConstants.INIT_OK.equals(action)) {
					// A login fragment is removed only if a line is active.
					if(ClientSingleton.getClassSingleton().getActiveLine() != null && loginBlankFragment != null) {
						removeLoginFragment();
					}
					resumeFrames();
					refreshTabs();
				} else {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && IntentConstants.REGISTERED_APP.equals(action)) {
						TimerExecutor.getInstance().setMyAction(() -> {
							if (!isFirstCallPermission) {
								isFirstCallPermission = true;
								showBluetoothAndPhoneNumbersPermission();
							}
						}).startWithDelay(2000L);
					}
					MobileApplication.startGoogleAnalytics(MainActivity.this);
				}

				setStatusBarColor();
				// Passing the action makes initiate take its INIT_OK/REGISTERED_APP branch.
				initiate(action);

				// 500 ms later the progress bar is removed, which ends startup.
				TimerExecutor.getInstance().setMyAction(() -> hideMainProgressBar(View.GONE)).startWithDelayInGUIThread(500L);
			} else if (IntentConstants.SEARCH_UPDATED.equals(action)
					|| IntentConstants.GROUP_LIST_CHANGED.equals(action)) {
				// Sends ACTION_UPDATE_TABS (4).
				makeAction(4);

			} else if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
				try {
					initTitle();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// A contactId extra that differs from the current user sends ACTION_UPDATE_FRAMES
				// (7).
				String previousUserId = intent.getStringExtra("contactId");
				if (previousUserId !=null &&
						!previousUserId.equals(clientConnector.getUserId())) {
					makeAction(7);
				}

			} else if ("add_assistant_line".equals(action)) {
				View assistantLine = findViewById(R.id.assistantLine);
				if(assistantLine != null && assistantLine.getVisibility() != View.VISIBLE) {
					visibilityAssistantLine(View.VISIBLE);
				}
			} else if ("remove_assistant_line".equals(action)) {
				if(findViewById(R.id.assistantLine) != null) {
					visibilityAssistantLine(View.GONE);
				}
			} else if (Constants.CHECK_NEW_MESSAGES.equals(action)) {

				checkForNewMessages(intent);

			} else if (Constants.OPEN_SESSION.equals(action)) {
				String userId = intent.getStringExtra("contactId");
				MobileApplication.toLog(TAG, "action="+action+" userId="+userId+" sessionId="+intent.getStringExtra("sessionId"));
				// contactId without sessionId opens by user; otherwise an empty session id is
				// ignored.
				if(userId != null && !intent.hasExtra("sessionId")) {
					openChatByUserId(userId, intent.getBooleanExtra(Constants.IS_CREATE_SESSION, false));
				} else {
					String sessionIdText = intent.getStringExtra("sessionId");
					if(sessionIdText == null || sessionIdText.isEmpty()) {
						return;
					}
					// A resumed chat screen showing another session, or none, is finished before
					// the requested one opens.
					if (Foreground.currentResumedActivity != null
							&& Foreground.currentResumedActivity instanceof RingotelChatActivity) {
						SessionInfo sessionInfo = ((RingotelChatActivity) Foreground.currentResumedActivity).getSessionInfo();
						if(sessionInfo == null || (sessionInfo.getSessionId() == null ||!sessionInfo.getSessionId().equals(sessionIdText))) {
							Foreground.currentResumedActivity.finish();
						}
					}
					SessionInfo sessionInfo = clientConnector.getSessionInfo(sessionIdText);
					MobileApplication.toLog(TAG, "action="+action+" sessionInfo="+sessionInfo);
					// An unknown session, or a public one with status 5, opens an empty chat
					// screen under request code CHAT_ACTIVITY.
					if (sessionInfo == null || (sessionInfo.isPublic() && sessionInfo.getStatus() == 5)) {
						Intent intentSession = new Intent(MainActivity.this, RingotelChatActivity.class);
						startActivityForResult(intentSession, CHAT_ACTIVITY);
					} else {
						openChatWithSessionInfo(sessionInfo);
					}
				}
			} else if ("switchToSessions".equals(action)) {
				String userId = intent.getStringExtra("contactId");
				openChatByUserId(userId);
			} else if (Constants.VIDEOCALL_OFF.equals(action)) {
				if(orientationEventListener != null) {
					orientationEventListener.disable();
				}
			} else if (Constants.ON_SET_CALL_INFO.equals(action)) {
				// -1 is the default when lineName is missing and is ignored; other values go to
				// ACTION_ON_SET_CALL_INFO (6), which continues into ACTION_HAS_CALL with a null
				// obj.
				int mode = intent.getIntExtra("lineName", -1);
				if (mode != -1) {
					makeAction(6, mode);
				}
			} else if(Constants.ON_BACK_PRESSED.equals(action)) {
				hideSearchKeyPad();
			} else {
				// Reloading contacts closes an open search before the action is queued.
				if(Constants.RELOAD_CONTACTS.equals(action) && isSearchLayoutVisibility) {
					makeAction(ACTION_SEARCH_PANE_VISIBILITY, View.GONE);
				}
				getActionsThread().addAction(action, intent);
			}
		}

		/**
		 * Only intents with a mode extra raise the alert. -1 and -2 pick their own warning
		 * strings; any other mode uses the connected warning with the server host in quotes.
		 */
		private void onInitError(Intent intent) {
			String errorText = "";
			if(intent.hasExtra("mode")) {
				int error = intent.getIntExtra("mode", -4);
				if(error == -1) {
					errorText = getString(ClientSingleton.getClassSingleton().getStringResourceId("connect_forbidden_warning"));
				} else if (error == -2) {
					errorText = getString(ClientSingleton.getClassSingleton().getStringResourceId("connect_reg_limit_warning"));
				} else {
					String currentHost = ClientSingleton.getClassSingleton()
							.getStringProperty("server","");
					errorText = getString(ClientSingleton.getClassSingleton()
							.getStringResourceId("connect_connected_warning"))
							+ " \"" + currentHost + "\"" + getString(ClientSingleton.getClassSingleton()
							.getStringResourceId("connect_connected_warning1"));
				}
				ClientSingleton.showAlert(MainActivity.this, errorText, "Error"
						, false, true);
			}
		}
	}
}
