package smile.android.api.mainclasses;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.AbstractMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.Image;
import com.lti.civil.VideoFormat;

import org.json.JSONException;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableTransformer;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;
import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.DeviceLine;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.callmedia.mediasession.MediaSessionHelper;
import smile.android.api.car.AutoConnectionDetector;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.listeners.MySensorListener;
import smile.android.api.listeners.SessionListener;
import smile.android.api.notification.NotificationHelper;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.MyAction;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.MyPair;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.viewers.movie.FrameListener;
import smile.android.api.util.viewers.movie.MovieFileExecutor;
import smile.android.api.video.AVCaptureStream;
import smile.android.api.video.AVCaptureSystem;
import smile.cti.client.Activity;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactEventListener;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.LineInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.ServiceContactsListener;
import smile.cti.client.SessionInfo;
import smile.cti.phone.PhoneDevice;
import smile.util.RedirectionException;
import smile.util.ResourceStore;

/**
 * The hub of the application: it holds the client connection (through the application's
 * Connector), the state of the screens and the calls (through the media session helpers it
 * extends) and the helpers the screens share. There is one instance per process, made on the
 * first getClassSingleton() after ClientApplication has set its context.
 */
public class ClientSingleton extends MediaSessionHelper {

    private static final String TAG = "ClientSingleton";

    public static boolean IS_DARK_THEME = false;
    /**
     * The label of the application; set with the application context.
     */
    public static String APPLICATION_NAME = "";
    /**
     * Start of the content of a location message; the part after the last "/" is "lat,lng".
     */
    public static final String LOCATION_PREFIX = "https://maps.google.com/maps/place/";
    /**
     * Settings key of the activation code of a registration in progress.
     */
    public static final String ACTIVATION_CODE = "activationCode";
    public static final String NOTIFICATION_SERVICE = Context.NOTIFICATION_SERVICE;

    public static boolean IS_PUSH_CALL = false;
    public static boolean IS_VIDEO_CHANNEL_VIEW = false;
    public static boolean IS_VIDEO_CHANNEL_SHOW = false;
    /**
     * State of the SIP credentials of the assistant, as last reported by the client.
     */
    public static int SIP_CREDENTIAL_CONN = -1;
    public static boolean isMainBroadcastRegistered = false;
    /**
     * Set when the user left the application with onExit, cleared by the next successful init.
     */
    public static boolean registratioLostonExit = false;
    /**
     * Unsent texts of the chats by session id; the chat screen puts a draft back when it opens
     * again (MobileApplication.rightingMessageMap is this map).
     */
    public static final Map<String, String> TYPING_MESSAGES = new Hashtable<>();

    private static ClientApplication clientApplication;
    private static volatile ClientSingleton classSingleton;

    private final DeviceLine deviceLine = new DeviceLine();
    private final SessionListener sessionListener = new SessionListener();
    private final ContactEventListener contactListener = new ContactListener();
    private final SessionFileTransferListener sessionFileTransferListener = new SessionFileTransferListener();
    private final ServiceContactsListener serviceContactsListener = new ServiceContactsUpdateListener();
    private final Map<IntentFilter, BroadcastReceiver> appReceivers = new ConcurrentHashMap<>();
    private final List<String> emergencyNumbers = Collections.synchronizedList(new ArrayList<>());
    private final Scheduler myScheduler = Schedulers.from(runnable -> ThreadPoolManager.getInstance().execute(runnable));
    private final Map<FrameListener, Map.Entry<File, MovieFileExecutor>> movieFileExecutors = new ConcurrentHashMap<>();
    private final Set<Integer> videoCallLayouts = ConcurrentHashMap.newKeySet();
    private final VideoChannelObserver videoChannelObserver = new VideoChannelObserver();

    private volatile boolean registered = false;
    private volatile boolean needReconnect = false;
    private volatile boolean sendRegistrationBroadcast = false;
    private Intent pendingRegistrationIntent;
    private volatile boolean oldActivityStateInBackground = false;
    private volatile boolean shortDistance = false;
    private volatile boolean haveFirstLineCall = false;
    private volatile boolean conferenceOwner = false;
    private boolean receiversComponentsInitiated = false;

    private Object objectParsel;
    private List<ContactInfo> parsel;

    private MySensorListener sensorListener;
    private ContentObserver contactObserver;
    private PowerManager.WakeLock cpuWakeLock;
    private PowerManager.WakeLock screenWakeLock;
    private WifiManager.WifiLock wifiLock;

    private ClientSingleton() {
    }

    public static ClientSingleton getClassSingleton() {
        if (classSingleton == null) {
            synchronized (ClientSingleton.class) {
                if (classSingleton == null) {
                    classSingleton = new ClientSingleton();
                }
            }
        }
        return classSingleton;
    }

    /**
     * Must be called by the application before anything else uses this class.
     */
    public static void setClientApplicationContext(ClientApplication application) {
        clientApplication = application;
        CharSequence label = application.getApplicationInfo().loadLabel(application.getPackageManager());
        APPLICATION_NAME = label != null && label.length() > 0 ? label.toString() : application.getPackageName();
    }

    public static ClientApplication getApplicationContext() {
        return clientApplication;
    }

    // The methods below deal with the log.

    public static void toLog(String tag, String text) {
        Log.d(tag, String.valueOf(text));
        if (clientApplication != null) {
            clientApplication.toLog(tag, text);
        } else {
            ResourceStore.toLog(tag + ": " + text);
        }
    }

    public static void errorToLog(Throwable e) {
        ClientApplication.errorToLog(e);
    }

    /**
     * Marks the log for sending to the server the client is signed in to; the service sends it
     * when it is connected. An error report logs only the first line of the error (the caller
     * logs the whole text), a user report logs the note typed by the user.
     */
    public static void sendLogFile(boolean isError, String text) {
        String line = text == null ? "" : text;
        if (isError) {
            int end = line.indexOf('\n');
            ResourceStore.error("error report: " + (end == -1 ? line : line.substring(0, end)));
        } else {
            ResourceStore.error("user report: " + line);
        }
    }

    // The methods below deal with resources and the context.

    public int getStringResourceId(String name) {
        return clientApplication.getStringResourceId(name);
    }

    public int getRawResourceId(String name) {
        return clientApplication.getRawResourceId(name);
    }

    public int getColorResourceId(String name) {
        return clientApplication.getColorResourceId(name);
    }

    public int getDrawableResourceId(String name) {
        return clientApplication.getDrawableResourceId(name);
    }

    public int getDimenResourceId(String name) {
        return clientApplication.getDimenResourceId(name);
    }

    public Resources getResources() {
        return clientApplication.getResources();
    }

    public Object getSystemService(String name) {
        return clientApplication.getSystemService(name);
    }

    public PackageManager getPackageManager() {
        return clientApplication.getPackageManager();
    }

    public ContentResolver getContentResolver() {
        return clientApplication.getContentResolver();
    }

    public Looper getMainLooper() {
        return clientApplication.getMainLooper();
    }

    public ImageCache getImageCache() {
        return clientApplication.getImageCache();
    }

    /**
     * The current orientation of the screen, one of the Configuration.ORIENTATION_ values.
     */
    public int getDisplayOrientation() {
        return getResources().getConfiguration().orientation;
    }

    public boolean isChromeOS() {
        return getPackageManager().hasSystemFeature("org.chromium.arc")
                || getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
    }

    /**
     * A content URI for the file, served by the application's FileProvider (authority: package
     * name plus ".fileprovider"), for sharing it with other applications.
     */
    public Uri getUriFromFile(File file) {
        return FileProvider.getUriForFile(clientApplication, clientApplication.getPackageName() + ".fileprovider", file);
    }

    public Scheduler getMyScheduler() {
        return myScheduler;
    }

    /**
     * A filter for streams that keeps the first element for each key; it may be used on parallel
     * streams.
     */
    public <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(String.valueOf(keyExtractor.apply(t)));
    }

    /**
     * Debounces a stream on the scheduler: a value is passed on when no newer one follows within
     * the time; a value replaced by a newer one within the time is handed to onDropped instead,
     * so every value is seen once.
     */
    public <T> ObservableTransformer<T, T> debounceTime(long time, TimeUnit unit, Scheduler scheduler, Consumer<? super T> onDropped) {
        return upstream -> Observable.defer(() -> {
            AtomicReference<T> pending = new AtomicReference<>();
            return upstream
                    .doOnNext(value -> {
                        T previous = pending.getAndSet(value);
                        if (previous != null) {
                            onDropped.accept(previous);
                        }
                    })
                    .debounce(time, unit, scheduler)
                    .doOnNext(value -> pending.compareAndSet(value, null));
        });
    }

    // The methods below deal with the connection.

    public Connector getConnector() {
        return clientApplication.getConnector();
    }

    /**
     * Null until the connection has been created.
     */
    public ClientConnector getClientConnector() {
        return getConnector().getClientConnector();
    }

    public Optional<ClientConnector> getOptionalClientConnector() {
        return Optional.ofNullable(getClientConnector());
    }

    /**
     * True from a successful init until an init error or onExit.
     */
    public boolean isRegisterred() {
        return registered && getClientConnector() != null;
    }

    public boolean isNeedReconnect() {
        return needReconnect;
    }

    /**
     * Starts the connection, or sends init again when it exists already.
     */
    public void initPushMessageConnector() {
        toLog(TAG, "initPushMessageConnector clientConnector=" + getClientConnector());
        clientApplication.startConnector();
    }

    /**
     * Called when the main screen resumes while the client is not registered.
     */
    public void doRegisterOnResume() {
        if (getClientConnector() == null) {
            initPushMessageConnector();
        } else {
            getConnector().sendInit();
        }
    }

    /**
     * Signs in with the account typed on the login screen. The proxy is passed with the
     * credentials; saveParams keeps the password for the next start.
     */
    public boolean signInOnLogin(String domain, String userName, String password, String proxyAddress, boolean saveParams) throws Exception {
        ClientConnector clientConnector = getConnector().createClientConnector();
        clientConnector.setServerAddress(domain);
        clientConnector.setProperty("savepass", saveParams);
        boolean signedIn = clientConnector.signIn(userName, password.toCharArray(),
                proxyAddress == null || proxyAddress.isEmpty() ? null : proxyAddress, saveParams);
        toLog(TAG, "signInOnLogin " + userName + "@" + domain + " signedIn=" + signedIn);
        if (signedIn) {
            getConnector().setRegistered(ClientConnector.SIGNED_IN);
        }
        return signedIn;
    }

    /**
     * Registration results are held back until the main screen has registered its receiver;
     * the last one held is sent then.
     */
    public void setSendRegistrationBroadcast(boolean send) {
        Intent pending;
        synchronized (this) {
            sendRegistrationBroadcast = send;
            pending = send ? pendingRegistrationIntent : null;
            pendingRegistrationIntent = null;
        }
        if (pending != null) {
            clientApplication.sendBroadcast(pending);
        }
    }

    void sendRegistrationBroadcast(Intent intent) {
        synchronized (this) {
            if (!sendRegistrationBroadcast) {
                pendingRegistrationIntent = intent;
                return;
            }
        }
        clientApplication.sendBroadcast(intent);
    }

    public void onInitOK() {
        toLog(TAG, "onInitOK");
        registered = true;
        needReconnect = false;
        registratioLostonExit = false;
        sendRegistrationBroadcast(new Intent(IntentConstants.INIT_OK));
    }

    public void onInitError() {
        toLog(TAG, "onInitError");
        registered = false;
        needReconnect = true;
    }

    /**
     * Leaves the application: the client goes offline, the call helpers and receivers are
     * released and the main screen is closed.
     */
    public void onExit() {
        toLog(TAG, "onExit");
        registered = false;
        registratioLostonExit = true;
        final ClientConnector clientConnector = getClientConnector();
        ThreadPoolManager.getInstance().execute(() -> {
            if (clientConnector != null) {
                clientConnector.onExit(false);
            }
        });
        registerSensorsListeners(false);
        releaseWakelocks();
        releaseMediaSession();
        for (IntentFilter filter : new ArrayList<>(appReceivers.keySet())) {
            unregisterMyReceiver(filter);
        }
        if (contactObserver != null) {
            getContentResolver().unregisterContentObserver(contactObserver);
            contactObserver = null;
        }
        receiversComponentsInitiated = false;
        final android.app.Activity mainActivity = getActivity();
        if (mainActivity != null) {
            mainActivity.runOnUiThread(mainActivity::finishAffinity);
        }
    }

    // The methods below deal with listeners.

    public ContactEventListener getContactListener() {
        return contactListener;
    }

    public SessionFileTransferListener getSessionInfoFileTransferListener() {
        return sessionFileTransferListener;
    }

    public void addSessionListener(SessionInfo sessionInfo) {
        sessionInfo.addSessionEventListener(sessionListener);
    }

    /**
     * Attaches the application's listeners to the lines, sessions and contacts the client holds
     * after init; adding a listener twice has no effect.
     */
    public void initListeners() {
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null) {
            return;
        }
        for (LineInfo lineInfo : clientConnector.getLines()) {
            lineInfo.addLineEventListener(deviceLine);
        }
        // These are the audio lines the call screens route and close.
        if (getAudioDevice() == null) {
            setAudioDevice(new smile.android.api.audio.AudioDevice());
        }
        for (SessionInfo sessionInfo : clientConnector.getSessions()) {
            addSessionListener(sessionInfo);
            sessionInfo.addFileTransferListener(sessionFileTransferListener);
        }
        for (ContactInfo contactInfo : clientConnector.getContacts()) {
            contactInfo.addListener(contactListener);
        }
        toLog(TAG, "initListeners done");
    }

    /**
     * Done once per sign-in: the Bluetooth audio state receiver and the phone book observer.
     */
    public void initReceiversComponents() {
        synchronized (this) {
            if (receiversComponentsInitiated) {
                return;
            }
            receiversComponentsInitiated = true;
        }
        try {
            registerBluetoothAudioStateReceiver();
        } catch (Exception e) {
            toLog(TAG, "registerBluetoothAudioStateReceiver: " + e);
        }
        initContactObserver();
    }

    /**
     * Watches the phone book; a change is broadcast as Constants.PHONE_CONTACTS_UPDATED.
     */
    public void initContactObserver() {
        if (contactObserver != null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(clientApplication, android.Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        contactObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                clientApplication.sendBroadcast(new Intent(Constants.PHONE_CONTACTS_UPDATED));
            }
        };
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);
    }

    public void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(clientApplication, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        appReceivers.put(filter, receiver);
    }

    /**
     * Unregisters the receiver that was registered with this filter.
     */
    public void unregisterMyReceiver(IntentFilter filter) {
        BroadcastReceiver receiver = appReceivers.remove(filter);
        if (receiver != null) {
            try {
                clientApplication.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                toLog(TAG, "unregisterMyReceiver: " + e.getMessage());
            }
        }
    }

    // The methods below deal with screens.

    /**
     * The main screen the call screens and dialogs are attached to.
     */
    public void setContext(PermissionRequestActivity activity) {
        this.activity = activity;
        initCallLayout(activity);
    }

    public boolean isActivityLoaded() {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public boolean isAppInBackground() {
        return Foreground.currentResumedActivity == null;
    }

    public boolean isOldActivityStateInBackground() {
        return oldActivityStateInBackground;
    }

    public void setOldActivityStateInBackground(boolean inBackground) {
        this.oldActivityStateInBackground = inBackground;
    }

    public boolean isDeviceLockedOrSecureOrInBackground() {
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = keyguardManager != null
                && (keyguardManager.isKeyguardLocked()
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && keyguardManager.isDeviceLocked()));
        return locked || isAppInBackground();
    }

    /**
     * From Android 10 on an activity cannot be started from the background, so a new call is
     * announced with a notification; ClientApplication.IS_RINGOTEL_NOTIFICATION turns this off.
     */
    public boolean isNewCallNotification() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ClientApplication.IS_RINGOTEL_NOTIFICATION;
    }

    /**
     * Lights the screen for a while when the application is behind the lock screen or in the
     * background.
     */
    public void wakeupDeviceIfBackground() {
        if (!isDeviceLockedOrSecureOrInBackground()) {
            return;
        }
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager == null) {
            return;
        }
        synchronized (this) {
            if (screenWakeLock != null && screenWakeLock.isHeld()) {
                screenWakeLock.release();
            }
            screenWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG + ":wakeup");
            screenWakeLock.acquire(10000L);
        }
    }

    /**
     * Starts the application when its main screen is not loaded; otherwise wakes the device.
     */
    public void loadAppOrWakeUp() {
        if (!isActivityLoaded()) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(clientApplication.getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                clientApplication.startActivity(intent);
            }
        } else {
            wakeupDeviceIfBackground();
        }
    }

    /**
     * While a call runs the main screen is shown over the lock screen, turns the screen on and
     * keeps it on.
     */
    public void setActivityFlags(boolean isCall) {
        final android.app.Activity mainActivity = getActivity();
        if (mainActivity == null) {
            return;
        }
        mainActivity.runOnUiThread(() -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                mainActivity.setShowWhenLocked(isCall);
                mainActivity.setTurnScreenOn(isCall);
            } else {
                int flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
                if (isCall) {
                    mainActivity.getWindow().addFlags(flags);
                } else {
                    mainActivity.getWindow().clearFlags(flags);
                }
            }
            if (isCall) {
                mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    public void setStatusBarColor(android.app.Activity activity, int colorResId, boolean isDarkTheme) {
        if (activity == null || colorResId == 0) {
            return;
        }
        activity.runOnUiThread(() -> {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, colorResId));
            WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
                    .setAppearanceLightStatusBars(!isDarkTheme);
        });
    }

    public void setCursorColor(EditText editText, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && editText.getTextCursorDrawable() != null) {
            editText.getTextCursorDrawable().mutate().setTint(color);
        }
    }

    public void setButtonImage(MyImageView imageView, int rawResId) {
        TimerExecutor.getInstance().runOnUiThread(() -> getImageCache().setSvgToMyView(imageView, rawResId));
    }

    public void setSvgToView(MyImageView myImageView, int idResSVG) {
        getImageCache().setSvgToMyView(myImageView, idResSVG);
    }

    /**
     * The SVG image is used when it exists; otherwise the PNG resource.
     */
    public void setSvgToView(MyImageView myImageView, int idResSVG, int idResPNG) {
        if (myImageView == null) {
            return;
        }
        if (idResSVG != 0) {
            getImageCache().setSvgToMyView(myImageView, idResSVG);
        } else {
            myImageView.setImageResource(idResPNG);
        }
    }

    public void moveKeyPadDown(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The view and all views inside it, parents before their children.
     */
    public ArrayList<View> getAllChildren(View view) {
        ArrayList<View> result = new ArrayList<>();
        result.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                result.addAll(getAllChildren(viewGroup.getChildAt(i)));
            }
        }
        return result;
    }

    /**
     * The height of the view; a view not laid out yet is measured first.
     */
    public int getItemHeight(View view) {
        if (view.getHeight() > 0) {
            return view.getHeight();
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public void showToast(int stringResId) {
        TimerExecutor.getInstance().runOnUiThread(() -> Toast.makeText(clientApplication, stringResId, Toast.LENGTH_LONG).show());
    }

    public static void showAlert(Context context, String message, String title) {
        showAlert(context, message, title, false, true);
    }

    /**
     * A message box with an OK button. With finishActivity the activity it is shown on closes
     * when the box is confirmed.
     */
    public static void showAlert(Context context, String message, String title, boolean finishActivity, boolean cancelable) {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (context instanceof android.app.Activity && ((android.app.Activity) context).isFinishing()) {
                return;
            }
            new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(cancelable)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        if (finishActivity && context instanceof android.app.Activity) {
                            ((android.app.Activity) context).finish();
                        }
                    })
                    .create()
                    .show();
        });
    }

    /**
     * A question box; the action runs when it is confirmed. An icon of -1 means none.
     */
    public void showDialog(android.app.Activity activity, String title, int iconResId, String message, MyAction action) {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (activity.isFinishing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                        dialog.dismiss();
                        if (action != null) {
                            action.execute();
                        }
                    });
            if (iconResId > 0) {
                builder.setIcon(iconResId);
            }
            builder.create().show();
        });
    }

    /**
     * The title is the string resource titleId, or the application name when it is not one.
     */
    public void showDialog(android.app.Activity activity, int titleId, String message, MyAction action) {
        String title = titleId > 0 ? activity.getString(titleId) : APPLICATION_NAME;
        showDialog(activity, title, -1, message, action);
    }

    public void shareString(String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        startChooser(send);
    }

    public void shareIntentSpecificApps(File file, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(getMimeType(file));
        send.putExtra(Intent.EXTRA_STREAM, getUriFromFile(file));
        send.putExtra(Intent.EXTRA_TEXT, text);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(send);
    }

    public void shareIntentSpecificApps(String sessionId, String messageId, File file, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(getMimeType(file));
        send.putExtra(Intent.EXTRA_STREAM, getUriFromFile(file));
        send.putExtra(Intent.EXTRA_TEXT, text);
        send.putExtra(Intent.EXTRA_SUBJECT, sessionId + "/" + messageId);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(send);
    }

    /**
     * Shares the texts of the messages and the files of those that have one on the device.
     */
    public void shareIntentSpecificApps(List<MessageInfo> messages, SessionInfo sessionInfo) {
        ArrayList<Uri> uris = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        for (MessageInfo messageInfo : messages) {
            if (messageInfo instanceof FileInfo && ((FileInfo) messageInfo).getFilePath() != null
                    && new File(((FileInfo) messageInfo).getFilePath()).exists()) {
                uris.add(getUriFromFile(new File(((FileInfo) messageInfo).getFilePath())));
            } else if (messageInfo.getContent() != null) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(messageInfo.getContent());
            }
        }
        Intent send;
        if (uris.isEmpty()) {
            send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
        } else {
            send = new Intent(Intent.ACTION_SEND_MULTIPLE);
            send.setType("*/*");
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        send.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (sessionInfo != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, sessionInfo.toString());
        }
        startChooser(send);
    }

    private String getMimeType(File file) {
        String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String type = extension == null ? null : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
        return type == null ? "*/*" : type;
    }

    private void startChooser(Intent send) {
        Intent chooser = Intent.createChooser(send, null);
        android.app.Activity current = Foreground.currentResumedActivity != null ? Foreground.currentResumedActivity : getActivity();
        if (current != null) {
            current.startActivity(chooser);
        } else {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            clientApplication.startActivity(chooser);
        }
    }

    public void goToNotificationSettings() {
        Intent intent = NotificationHelper.goToNotificationSettings(NotificationsUtils.STR_ONGOING_NOTIFICATION_ID);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clientApplication.startActivity(intent);
    }

    public void goWhiteListingOfBatteryOptimization() {
        Intent intent = NotificationHelper.prepareIntentForWhiteListingOfBatteryOptimization();
        if (intent != null) {
            clientApplication.startActivity(intent);
        }
    }

    public void refreshDirrectiries() {
        FileUtils.refreshDirectories();
    }

    // The methods below deal with parcels between screens.

    public void setObjectParsel(Object objectParsel) {
        this.objectParsel = objectParsel;
    }

    public Object getObjectParsel() {
        return objectParsel;
    }

    public void setParsel(List<ContactInfo> parsel) {
        this.parsel = parsel;
    }

    public List<ContactInfo> getParsel() {
        return parsel;
    }

    // The methods below deal with properties.

    public boolean getBooleanProperty(String name) {
        return getBooleanProperty(name, false);
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        ClientConnector clientConnector = getClientConnector();
        Object value = clientConnector == null ? null : clientConnector.getProperty(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public String getStringProperty(String name, String defaultValue) {
        ClientConnector clientConnector = getClientConnector();
        Object value = clientConnector == null ? null : clientConnector.getProperty(name);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * Stored with the client's local properties; nothing is stored before the connection exists.
     */
    public void setProperty(String name, Object value) {
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null) {
            return;
        }
        try {
            clientConnector.setProperty(name, value);
        } catch (Exception e) {
            toLog(TAG, "setProperty " + name + ": " + e);
        }
    }

    // The methods below deal with contacts.

    /**
     * The user id of the contact, or its local id for a contact that is no user.
     */
    public String getUserID(ContactInfo contactInfo) {
        if (contactInfo == null) {
            return null;
        }
        return contactInfo.getUserID() != null ? contactInfo.getUserID() : contactInfo.getId();
    }

    public String getUserID(ContactInfoObject contactInfoObject) {
        return getUserID(contactInfoObject.getContactInfo());
    }

    /**
     * The phone numbers of the contact as menu rows: the label of the number as title, the number
     * as value; each number once. A contact without phone details offers its own number.
     */
    public List<MenuItemValue> getPhonesListForMenu(ContactInfo contactInfo) {
        List<MenuItemValue> numbers = new ArrayList<>();
        if (contactInfo == null) {
            return numbers;
        }
        Set<String> seen = new java.util.HashSet<>();
        for (ContactInfo.Detail detail : contactInfo.getPhoneDetails()) {
            String number = detail.toString();
            if (!number.isEmpty() && seen.add(number)) {
                numbers.add(new MenuItemValue(detail.getLabel() + ": " + number, number));
            }
        }
        if (numbers.isEmpty() && contactInfo.getNumber() != null && !contactInfo.getNumber().isEmpty()) {
            numbers.add(new MenuItemValue(contactInfo.getNumber(), contactInfo.getNumber()));
        }
        return numbers;
    }

    public Stream<ContactInfo> getContactInfosStream() {
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null) {
            return Stream.empty();
        }
        return new ArrayList<>(clientConnector.getContacts()).stream();
    }

    public ContactInfo getContactByUserId(String userId) {
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null || userId == null) {
            return null;
        }
        ContactInfo contactInfo = clientConnector.findContactByUserId(userId);
        if (contactInfo != null) {
            return contactInfo;
        }
        return getContactInfosStream().filter(c -> userId.equals(getUserID(c))).findFirst().orElse(null);
    }

    /**
     * The sender of a message, by its user id.
     */
    public ContactInfo getOriginator(String senderId) {
        return getContactByUserId(senderId);
    }

    /**
     * The contact of the other party of a line: the line's own contact, or the contact with the
     * party's number.
     */
    public ContactInfo getContactInfo(LineInfo lineInfo) {
        if (lineInfo == null) {
            return null;
        }
        Set<ContactInfo> contacts = lineInfo.getContacts();
        if (contacts != null && !contacts.isEmpty()) {
            return contacts.iterator().next();
        }
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null || lineInfo.getPartyNumber() == null) {
            return null;
        }
        return clientConnector.findContactByPhoneNumber(lineInfo.getPartyNumber());
    }

    /**
     * The key of a contact row in the index of the contact list: its user id.
     */
    public String geContactInfoID(ContactInfoObject contactInfoObject) {
        return getUserID(contactInfoObject.getContactInfo());
    }

    public String getPartyNameFromConnectingLine(LineInfo lineInfo) {
        ContactInfo contactInfo = getContactInfo(lineInfo);
        if (contactInfo != null && contactInfo.getName() != null && !contactInfo.getName().isEmpty()) {
            return contactInfo.getName();
        }
        if (lineInfo.getPartyName() != null && !lineInfo.getPartyName().isEmpty()) {
            return lineInfo.getPartyName();
        }
        return lineInfo.getPartyNumber() == null ? "" : lineInfo.getPartyNumber();
    }

    /**
     * The contact with this phone number, as a call from the telephone network shows it.
     */
    public ContactInfo getContactByString(String number) {
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null || number == null || number.isEmpty()) {
            return null;
        }
        return clientConnector.findContactByPhoneNumber(number);
    }

    public ContactInfo getContactByName(String name) {
        if (name == null) {
            return null;
        }
        return getContactInfosStream()
                .filter(c -> name.equalsIgnoreCase(c.getName()) || name.equalsIgnoreCase(c.toString()))
                .findFirst().orElse(null);
    }

    /**
     * The contact whose user id or extension number is the given one.
     */
    public Optional<ContactInfo> getContactInfoByUserIdOrExt(String number) {
        ContactInfo byUserId = getContactByUserId(number);
        if (byUserId != null) {
            return Optional.of(byUserId);
        }
        return getContactInfosStream().filter(c -> number != null && number.equals(c.getNumber())).findFirst();
    }

    /**
     * The status of the contact without the favorite flag.
     */
    public int getContactStatus(ContactInfo contactInfo) {
        int status = contactInfo.getStatus();
        return status < 0 ? status : status & (ContactInfo.STATUS_FAVORITE - 1);
    }

    public boolean isContactInfoApproved(ContactInfo contactInfo) {
        int status = getContactStatus(contactInfo);
        return status == ContactInfo.STATUS_APPROVED || status == ContactInfo.STATUS_WHITELIST;
    }

    /**
     * True for approved (authorized) contacts; the user's own contacts are not members.
     */
    public boolean isMemberOfList(ContactInfo contactInfo) {
        return contactInfo != null && isContactInfoApproved(contactInfo);
    }

    /**
     * True when a phone number of the contact contains the digits of the prefix.
     */
    public boolean checkPhone(ContactInfo contactInfo, String prefix) {
        String digits = prefix == null ? "" : prefix.replaceAll("[^0-9+*#]", "");
        if (digits.isEmpty()) {
            return false;
        }
        List<String> numbers = new ArrayList<>(contactInfo.getPhoneNumbers());
        if (contactInfo.getNumber() != null) {
            numbers.add(contactInfo.getNumber());
        }
        for (String number : numbers) {
            if (number != null && number.replaceAll("[^0-9+*#]", "").contains(digits)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the name of the contact contains the search text (case is ignored), or one of
     * its numbers matches it. An empty search matches every contact.
     */
    public boolean isContactInfoInTheList(ContactInfo contactInfo, String search) {
        if (search == null || search.isEmpty()) {
            return true;
        }
        String lower = search.toLowerCase(Locale.ROOT);
        return contactInfo.toString().toLowerCase(Locale.ROOT).contains(lower)
                || (contactInfo.getName() != null && contactInfo.getName().toLowerCase(Locale.ROOT).contains(lower))
                || checkPhone(contactInfo, search);
    }

    public Predicate<ContactInfo> getContactInfoByPrefixFilter(String filter) {
        return contactInfo -> isContactInfoInTheList(contactInfo, filter);
    }

    public List<ContactInfoObject> getContactInfoObjectList(List<ContactInfoObject> values, String search) {
        String lower = search == null ? "" : search.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(object -> lower.isEmpty()
                        || object.toString().toLowerCase(Locale.ROOT).contains(lower)
                        || (object.getContactInfo() != null && checkPhone(object.getContactInfo(), search)))
                .collect(Collectors.toList());
    }

    /**
     * The users of the company: contacts that are users, not applications or administrators.
     */
    public List<ContactInfo> getStaffContacts() {
        return getContactInfosStream()
                .filter(c -> c.isUser() && !c.isChatbot() && !c.isSystem())
                .collect(Collectors.toList());
    }

    /**
     * The contacts of the external service of the group (its tag holds the service id). Further
     * results arrive later as SERVICE_CONTACT_LIST_UPDATED; a service asking for sign-in is opened
     * in the browser.
     */
    public List<ContactInfo> getServiceContacts(Context context, ContactInfoObject contactsGroup, String filter) {
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null) {
            return new ArrayList<>();
        }
        try {
            List<ContactInfo> contacts = clientConnector.getServiceContacts(contactsGroup.getTag(), filter, serviceContactsListener);
            return contacts == null ? new ArrayList<>() : contacts;
        } catch (RedirectionException e) {
            openLocation(context, e.getLocation());
        } catch (Exception e) {
            toLog(TAG, "getServiceContacts " + contactsGroup.getTag() + ": " + e);
        }
        return new ArrayList<>();
    }

    /**
     * The contacts of an external service found with the filter: first is the service id, second
     * the list of ContactInfo. A failure (a RedirectionException when the service asks for sign-in)
     * is kept as the pair's last exception, with an empty list.
     */
    public MyPair<String, List<ContactInfo>> getServiceContacts(String serviceId, String filter) {
        MyPair<String, List<ContactInfo>> pair = new MyPair<>(serviceId, new ArrayList<>());
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null) {
            return pair;
        }
        try {
            List<ContactInfo> contacts = clientConnector.getServiceContacts(serviceId, filter, serviceContactsListener);
            if (contacts != null) {
                pair.setSecond(contacts);
            }
        } catch (Exception e) {
            toLog(TAG, "getServiceContacts " + serviceId + ": " + e);
            pair.setLastException(e);
        }
        return pair;
    }

    private void openLocation(Context context, String location) {
        if (location == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(location));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A vCard of the contact; the photo, when given, is embedded as JPEG.
     */
    public String profileToVCard2_1(ContactInfo contactInfo, Bitmap photo) {
        if (photo == null) {
            return contactInfo.toVcard();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return contactInfo.toVcard(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
    }

    // The methods below deal with sessions.

    public Stream<SessionInfo> getSessiontInfosStream() {
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null) {
            return Stream.empty();
        }
        return new ArrayList<>(clientConnector.getSessions()).stream();
    }

    /**
     * The session with this id, or null when the client has none.
     */
    public SessionInfo getExistSession(String sessionId) {
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null || sessionId == null) {
            return null;
        }
        return clientConnector.getSessionInfo(sessionId);
    }

    public SessionInfo getSessionInfo(String sessionId) {
        return getExistSession(sessionId);
    }

    /**
     * The session with the contact; it is made when there is none yet.
     */
    public SessionInfo getSessionInfo(ContactInfo contactInfo) {
        ClientConnector clientConnector = getClientConnector();
        return clientConnector == null ? null : clientConnector.getSession(contactInfo);
    }

    /**
     * The existing one-to-one session with the user; none is made.
     */
    public SessionInfo getExistSessionInfoByUserId(String userId) {
        if (userId == null) {
            return null;
        }
        return getSessiontInfosStream()
                .filter(s -> s.getParties().size() == 1 && userId.equals(getUserID(s.getParties().get(0))))
                .findFirst().orElse(null);
    }

    public SessionInfo getExistSessionInfoByUserId(ContactInfo contactInfo) {
        return getExistSessionInfoByUserId(getUserID(contactInfo));
    }

    public SessionInfo getSessionInfoByMessageId(String messageId) {
        ClientConnector clientConnector = getClientConnector();
        return clientConnector == null ? null : clientConnector.getSessionInfoByMessageId(messageId);
    }

    public SessionInfo acceptChatRequest(MessageInfo messageInfo) throws Exception {
        return getClientConnector().acceptChatRequest(messageInfo);
    }

    public int getNewMessagesCount(SessionInfo sessionInfo) {
        return sessionInfo.getNewMessagesCount();
    }

    public int getMissedCallsCount(SessionInfo sessionInfo) {
        return sessionInfo.getMissedCallsCount();
    }

    public boolean isPinnedChat(SessionInfo sessionInfo) {
        return Boolean.TRUE.equals(sessionInfo.getProperty(Constants.PIN_CHAT));
    }

    /**
     * Turns the "do not disturb" mode of the session on or off.
     */
    public void noDisturb(SessionInfo sessionInfo, boolean noDisturb) {
        sessionInfo.setProperty(SessionInfo.NODISTURB, noDisturb);
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null) {
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                clientConnector.setSessionProperty(sessionInfo, SessionInfo.NODISTURB, noDisturb);
            } catch (Exception e) {
                toLog(TAG, "noDisturb: " + e);
            }
        });
    }

    /**
     * The input pane is shown for sessions that can take a chat message, an SMS or a mail.
     */
    public boolean isShowChatInputMessagePane(SessionInfo sessionInfo) {
        return sessionInfo.canChat() || sessionInfo.canSMS() || sessionInfo.canMail();
    }

    private ContactInfo getSingleParty(SessionInfo sessionInfo) {
        List<ContactInfo> parties = sessionInfo.getParties();
        return parties != null && parties.size() == 1 ? parties.get(0) : null;
    }

    public boolean ifExternalSession(SessionInfo sessionInfo) {
        int status = sessionInfo.getStatus();
        return status == SessionInfo.SESSION_STATUS_EXT
                || status == SessionInfo.SESSION_STATUS_EXT_CHAT
                || status == SessionInfo.SESSION_STATUS_EXT_REQUEST
                || status == SessionInfo.SESSION_STATUS_EXT_CHANNEL;
    }

    /**
     * A group session the user was removed from or that was deleted.
     */
    public boolean ifGroupSessionRemoved(SessionInfo sessionInfo) {
        int status = sessionInfo.getStatus();
        boolean group = sessionInfo.isGroup() || sessionInfo.isPublic() || sessionInfo.getParties().size() > 1;
        return group && (status == SessionInfo.SESSION_STATUS_REMOVED
                || status == SessionInfo.SESSION_STATUS_LEFT
                || status == SessionInfo.SESSION_STATUS_DELETED);
    }

    public boolean ifSessionRemoved(SessionInfo sessionInfo) {
        int status = sessionInfo.getStatus();
        return status == SessionInfo.SESSION_STATUS_REMOVED || status == SessionInfo.SESSION_STATUS_DELETED;
    }

    /**
     * The user asked the contact for authorization and waits for the answer.
     */
    public boolean ifContactWaitAuth(SessionInfo sessionInfo) {
        ContactInfo party = getSingleParty(sessionInfo);
        return party != null && getContactStatus(party) == ContactInfo.STATUS_WAITING;
    }

    /**
     * The contact asked the user for authorization.
     */
    public boolean ifContactRequested(SessionInfo sessionInfo) {
        ContactInfo party = getSingleParty(sessionInfo);
        return party != null && getContactStatus(party) == ContactInfo.STATUS_REQUESTED;
    }

    /**
     * A user that is not authorized yet (and no request runs).
     */
    public boolean ifContactIsNotAuth(SessionInfo sessionInfo) {
        ContactInfo party = getSingleParty(sessionInfo);
        return party != null && party.isUser() && getContactStatus(party) == ContactInfo.STATUS_NOTAUTH;
    }

    public boolean ifContactBlocked(SessionInfo sessionInfo) {
        ContactInfo party = getSingleParty(sessionInfo);
        return party != null && getContactStatus(party) == ContactInfo.STATUS_DISABLED && !party.isDeleted();
    }

    public boolean ifContactRemoved(SessionInfo sessionInfo) {
        ContactInfo party = getSingleParty(sessionInfo);
        return party != null && party.isDeleted();
    }

    /**
     * A blocked contact that is no longer in the user's list.
     */
    public boolean ifBlockedContactRemoved(SessionInfo sessionInfo) {
        ContactInfo party = getSingleParty(sessionInfo);
        return party != null && getContactStatus(party) == ContactInfo.STATUS_DISABLED && party.isDeleted();
    }

    /**
     * A group session in which every party is an administrator.
     */
    public boolean isGroupWithAllAdmins(SessionInfo sessionInfo) {
        List<String> admins = sessionInfo.getAdmins();
        if (admins == null || admins.isEmpty() || sessionInfo.getParties().isEmpty()) {
            return false;
        }
        for (ContactInfo party : sessionInfo.getParties()) {
            if (!admins.contains(getUserID(party))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the account has e-mail channels, whose sessions take the place of the calls tab.
     */
    public boolean isWithChannels() {
        ClientConnector clientConnector = getClientConnector();
        // The channels belong to the signed-in user.
        if (clientConnector == null || !registered) {
            return false;
        }
        List channels = clientConnector.getEmailChannels();
        return channels != null && !channels.isEmpty();
    }

    // The methods below deal with the calls history.

    /**
     * The call sessions matching the filter, in a list the caller may change.
     */
    public List<SessionInfo> getCalls(String filter) {
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(clientConnector.getCalls(filter == null ? "" : filter));
    }

    public List<SessionInfo> getCalls() {
        return getCalls("");
    }

    public Stream<SessionInfo> getCallsStream(String filter) {
        return getCalls(filter).stream();
    }

    /**
     * The subject and comment of the activity of the last call, one per line; with a filter only
     * the lines containing it.
     */
    public String getCallActivityData(SessionInfo sessionInfo, String filter) {
        MessageInfo lastCall = sessionInfo.getLastCall();
        if (lastCall == null) {
            return "";
        }
        Activity activity = lastCall.getActivity();
        if (activity == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        for (String part : new String[]{activity.getSubject(), activity.getComment()}) {
            if (part != null && !part.isEmpty() && (filter == null || filter.isEmpty() || part.contains(filter))) {
                parts.add(part);
            }
        }
        return String.join("\n", parts);
    }

    /**
     * A line describing a call message, as quoted in a chat: the session, the kind of call, the
     * other party and the duration.
     */
    public String getCallString(MessageInfo messageInfo, SessionInfo sessionInfo) throws JSONException {
        int status = messageInfo.getStatus();
        String kind;
        if (status == 12) {
            kind = clientApplication.getString(R.string.session_message3);
        } else if (status == 5) {
            kind = clientApplication.getString(R.string.session_message1);
        } else {
            kind = clientApplication.getString(R.string.session_message2);
        }
        StringBuilder text = new StringBuilder("[").append(sessionInfo).append("]: ").append(kind);
        String number = messageInfo.getCallPartyNumber();
        if (number != null && !number.isEmpty()) {
            text.append(' ').append(number);
        }
        if (messageInfo.getCallDuration() > 0) {
            text.append(" (").append(getDuration(messageInfo.getCallDuration() * 1000L)).append(')');
        }
        return text.toString();
    }

    // The methods below deal with time labels.

    /**
     * A duration as "m:ss", or "h:mm:ss" from an hour on.
     */
    public String getDuration(long millis) {
        long seconds = Math.max(0L, millis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.ROOT, "%d:%02d", minutes, secs);
    }

    /**
     * A playback position in milliseconds as "m:ss".
     */
    public String getTimeString(long millis) {
        return getDuration(millis);
    }

    /**
     * A duration as "mm:ss", or "hh:mm:ss" from an hour on.
     */
    public static String getLifeTimeString(long lifeTimeMillis) {
        long seconds = Math.max(0L, lifeTimeMillis) / 1000L;
        long hours = seconds / 3600L;
        long minutes = (seconds % 3600L) / 60L;
        long secs = seconds % 60L;
        if (hours > 0) {
            return String.format(Locale.ROOT, "%02d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.ROOT, "%02d:%02d", minutes, secs);
    }

    /**
     * The time of day of a moment; a value under a day is a time left and is shown as a duration.
     */
    public String getTimeLabel(long time) {
        if (time < DateUtils.DAY_IN_MILLIS) {
            return getLifeTimeString(time);
        }
        return DateFormat.getTimeFormat(clientApplication).format(new Date(time));
    }

    /**
     * "Today", "Yesterday" or the date, in the language of the device.
     */
    public String getDateLabel(long time) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        if (day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) - day.get(Calendar.DAY_OF_YEAR) <= 1
                && today.get(Calendar.DAY_OF_YEAR) >= day.get(Calendar.DAY_OF_YEAR)) {
            return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
        }
        return DateFormat.getMediumDateFormat(clientApplication).format(new Date(time));
    }

    public String getDateTimeString(long time) {
        Date date = new Date(time);
        return DateFormat.getDateFormat(clientApplication).format(date) + " "
                + DateFormat.getTimeFormat(clientApplication).format(date);
    }

    public double roundTwoDecimals(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    // The methods below deal with lines and calls.

    public Optional<DeviceLine> getDeviceLine() {
        return Optional.of(deviceLine);
    }

    public LineInfo getActiveLine() {
        return deviceLine.getActiveLine();
    }

    public int getWorkingLines() {
        return deviceLine.getWorkingLines();
    }

    public LineInfo getLineInfo(int lineInfoHash) {
        return deviceLine.getLineInfo(lineInfoHash);
    }

    public LineInfo getRingingLine() {
        return deviceLine.getRingingLine();
    }

    public LineInfo getOnHoldLine() {
        return deviceLine.getOnHoldLine();
    }

    public LineInfo getDialingOrConnectedLine() {
        return deviceLine.getDialingOrConnectedLine();
    }

    public LineInfo getAnotherLine(LineInfo lineInfo) {
        return getClientConnector() == null ? null : deviceLine.getAnotherLine(lineInfo);
    }

    public int getConnectedOrHoldCountLine() {
        return deviceLine.getConnectedOrHoldCountLine();
    }

    public boolean isActiveLine(LineInfo lineInfo) {
        return deviceLine.isActiveLine(lineInfo);
    }

    public boolean isVideoCall(LineInfo lineInfo) {
        return lineInfo != null && deviceLine.isVideoCall(lineInfo);
    }

    public void dropCall(LineInfo lineInfo) {
        deviceLine.dropCall(lineInfo);
    }

    public void disconnectLine(LineInfo lineInfo) {
        if (lineInfo != null) {
            deviceLine.disconnectLine(lineInfo);
        }
    }

    public int dropVideoCall() {
        return deviceLine.dropVideoCall();
    }

    /**
     * A line held while a call of the telephone network ran is resumed and made active again.
     */
    public void setActiveLineWhenHold(LineInfo lineInfo) {
        if (lineInfo.getState() == 4) {
            ClientConnector clientConnector = getClientConnector();
            if (clientConnector != null) {
                TimerExecutor.getInstance().start(() -> clientConnector.resumeCall(lineInfo));
            }
        }
        setActiveLine(lineInfo);
    }

    public boolean canVideo() {
        ClientConnector clientConnector = getClientConnector();
        return clientConnector != null && clientConnector.canVideo()
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public boolean isHaveFirstLineCall() {
        return haveFirstLineCall;
    }

    public void setHaveFirstLineCall(boolean haveFirstLineCall) {
        this.haveFirstLineCall = haveFirstLineCall;
    }

    /**
     * True when a line of this user's is a conference this user made (the client core knows the
     * owner of each line's conference) or while the flag set here stands.
     */
    public boolean isConferenceOwner() {
        return conferenceOwner || (getClientConnector() != null && getClientConnector().isConferenceOwner());
    }

    public void setConferenceOwner(boolean conferenceOwner) {
        this.conferenceOwner = conferenceOwner;
    }

    /**
     * Set when the phone is held at the ear during a call.
     */
    public boolean isShortDistance() {
        return shortDistance;
    }

    public void setShortDistance(boolean shortDistance) {
        this.shortDistance = shortDistance;
    }

    /**
     * The line of a push call, kept by the application until the real call arrives.
     */
    public void setPushLineInfo(LineInfo pushLineInfo) {
        clientApplication.setPushLineInfo(pushLineInfo);
    }

    public LineInfo getPushLineInfo() {
        return clientApplication.getPushLineInfo();
    }

    public boolean hasPushLineInfo() {
        return getPushLineInfo() != null;
    }

    /**
     * What was chosen on the last push call (answer or drop), EMPTY_ACTION when none is kept.
     */
    public PushLineInfo.LineAction getLastPushLineAction() {
        return deviceLine.getLastPushLineAction();
    }

    /**
     * Keeps the push line whose action the user chose, so the real line is answered or dropped
     * when it arrives.
     */
    public void setLastPush(PushLineInfo pushLineInfo) {
        deviceLine.setLastPush(pushLineInfo);
    }

    // The methods below deal with video.

    /**
     * Takes the video off the active line, as before a line is held, swapped or joined.
     */
    public void switchVideoCall() {
        switchVideoCall(getActiveLine());
    }

    /**
     * Takes the video off the line (it is about to go on hold, be swapped or joined): its video
     * flag is cleared, the screens hear VIDEOCALL_OFF and the call screen stops the camera and goes
     * back to the audio layout. A line without video is left as it is.
     */
    public void switchVideoCall(LineInfo lineInfo) {
        if (lineInfo == null || !isVideoCall(lineInfo)) {
            return;
        }
        toLog(TAG, "switchVideoCall " + lineInfo);
        lineInfo.setMyVideoEnabledFlag(false);
        clientApplication.sendBroadcast(new Intent(Constants.VIDEOCALL_OFF));
        CallLayoutNew.sendMessage(CallLayoutNew.CAMERA_STATE_KEY_STOP);
    }

    /**
     * The format of the camera frames: the capture stream delivers frames of at most this size,
     * to the phone.
     */
    public void initVideoProperties(VideoFormat videoFormat) {
        AVCaptureSystem.getCaptureStream().setObserver(videoChannelObserver);
        if (videoFormat != null) {
            AVCaptureSystem.getCaptureStream().setVideoFormat(videoFormat);
        }
    }

    /**
     * @param index the camera, as an index of the phone's camera list (0 back, 1 front)
     */
    public void setCurrentCamera(int index) {
        AVCaptureSystem.getCaptureStream().setCurrentCamera(index);
    }

    /**
     * Switches to the next camera of the phone.
     */
    public void rotateCamera() {
        try {
            AVCaptureSystem.getCaptureStream().switchCamera();
        } catch (CaptureException e) {
            toLog(TAG, "rotateCamera: " + e);
        }
    }

    /**
     * The call screen shows a video layout for the active line; the screen stays on while one is
     * shown. A layout of a video channel (a line that sends video only) sets IS_VIDEO_CHANNEL_VIEW.
     */
    public void addVideoCallLayout(boolean isVideoChannel) {
        if (isVideoChannel) {
            IS_VIDEO_CHANNEL_VIEW = true;
        }
        LineInfo lineInfo = getActiveLine();
        if (lineInfo != null) {
            videoCallLayouts.add(lineInfo.hashCode());
        }
        setKeepScreenOn(true);
    }

    /**
     * The video layout of the line (known by its hashCode) was closed.
     */
    public void removeVideoCallLayout(int lineInfoHash) {
        videoCallLayouts.remove(lineInfoHash);
        if (videoCallLayouts.isEmpty()) {
            setKeepScreenOn(getActiveLine() != null);
        }
    }

    private void setKeepScreenOn(boolean keepOn) {
        final android.app.Activity mainActivity = getActivity();
        if (mainActivity == null) {
            return;
        }
        mainActivity.runOnUiThread(() -> {
            if (keepOn) {
                mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    /**
     * Starts the camera for a line that sends video without showing a call screen (a video
     * channel); the frames come to the video channel observer as NV21.
     */
    public void startVideoChannelTransmit() {
        AVCaptureStream captureStream = AVCaptureSystem.getCaptureStream();
        captureStream.setObserver(videoChannelObserver);
        try {
            captureStream.start();
        } catch (CaptureException e) {
            toLog(TAG, "startVideoChannelTransmit: " + e);
        }
    }

    public void stopVideoChannelTransmit() {
        AVCaptureStream captureStream = AVCaptureSystem.getCaptureStream();
        try {
            captureStream.stop();
        } catch (CaptureException e) {
            toLog(TAG, "stopVideoChannelTransmit: " + e);
        }
        captureStream.setObserver(null);
        videoChannelObserver.frames = 0;
    }

    /**
     * Receives the camera frames of a video call or channel and hands them to the phone, which
     * sends them to the remote party while it is capturing.
     */
    private static class VideoChannelObserver implements CaptureObserver {
        private volatile long frames = 0;

        @Override
        public void onNewImage(CaptureStream sender, Image image) {
            if (frames++ == 0) {
                toLog(TAG, "video channel: first frame " + image.getFormat());
            }
            PhoneDevice.getInstance().onNewImage(sender, image);
        }

        @Override
        public void onError(CaptureStream sender, CaptureException e) {
            toLog(TAG, "video channel: " + e);
        }
    }

    /**
     * The proximity and orientation sensors are listened to during a call shown on the screen.
     */
    public void registerSensorsListeners(boolean register) {
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        synchronized (this) {
            if (register && sensorListener == null) {
                sensorListener = new MySensorListener();
                if (sensorManager != null) {
                    for (int type : new int[]{Sensor.TYPE_PROXIMITY, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
                        Sensor sensor = sensorManager.getDefaultSensor(type);
                        if (sensor != null) {
                            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                        }
                    }
                }
            } else if (!register && sensorListener != null) {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(sensorListener);
                }
                sensorListener.releaseAll();
                sensorListener = null;
            }
        }
    }

    /**
     * Keeps the processor (and, during a talk, the Wi-Fi radio) awake while a call runs.
     */
    public void lockCPUAwake(boolean isTalking) {
        synchronized (this) {
            if (cpuWakeLock == null) {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                cpuWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG + ":call");
                cpuWakeLock.setReferenceCounted(false);
            }
            if (!cpuWakeLock.isHeld()) {
                cpuWakeLock.acquire();
            }
            if (isTalking) {
                if (wifiLock == null) {
                    WifiManager wifiManager = (WifiManager) clientApplication.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG + ":call");
                        wifiLock.setReferenceCounted(false);
                    }
                }
                if (wifiLock != null && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
            }
        }
    }

    public void unlockCPU() {
        synchronized (this) {
            if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
                cpuWakeLock.release();
            }
        }
    }

    /**
     * Lets the Wi-Fi radio sleep again.
     */
    public void makeWifiOff() {
        synchronized (this) {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    public void releaseWakelocks() {
        unlockCPU();
        makeWifiOff();
        synchronized (this) {
            if (screenWakeLock != null && screenWakeLock.isHeld()) {
                screenWakeLock.release();
            }
            screenWakeLock = null;
        }
    }

    // The methods below deal with accounts and trunks.

    /**
     * True when the default phone account of the application is registered and enabled.
     */
    public boolean checkDefaultCallAccountConnection() {
        try {
            android.telecom.PhoneAccount account = getDefaultPhoneAccount();
            return account != null && account.isEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The phone account is registered when the user chose to take calls through the system's
     * call interface, and removed otherwise.
     */
    public void checkAllAccountConnection() {
        try {
            if (ClientSettings.getLocalBoolean("keyUseCallBluetoothInterface", false)) {
                registerDefaultPhoneAccount();
            } else {
                unregisterDefaultPhoneAccount();
            }
        } catch (Exception e) {
            toLog(TAG, "checkAllAccountConnection: " + e);
        }
    }

    /**
     * True when calls can fall back to the telephone network of the device.
     */
    public boolean hasTrunkForGSM() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            return false;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public boolean hasTrunksForCalls() {
        ClientConnector clientConnector = getClientConnector();
        return clientConnector != null && !clientConnector.getSIPTrunks().isEmpty();
    }

    /**
     * The SIP accounts of the user, or null when they cannot be read.
     */
    public List<Map> getItSipAccounts() {
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null) {
            return null;
        }
        try {
            return clientConnector.getSIPAccounts();
        } catch (Exception e) {
            toLog(TAG, "getItSipAccounts: " + e);
            return null;
        }
    }

    public void loadEmergencyNumbers() {
        ClientConnector clientConnector = getClientConnector();
        if (clientConnector == null) {
            return;
        }
        List<String> numbers = new ArrayList<>();
        for (Object number : clientConnector.getEmergencyNumbers()) {
            if (number != null) {
                numbers.add(number.toString().trim());
            }
        }
        synchronized (emergencyNumbers) {
            emergencyNumbers.clear();
            emergencyNumbers.addAll(numbers);
        }
    }

    public boolean isEmergencyNumber(String phone) {
        if (phone == null || phone.isEmpty()) {
            return false;
        }
        String number = phone.trim();
        if (emergencyNumbers.contains(number)) {
            return true;
        }
        ContactInfo contactInfo = getContactByString(number);
        return contactInfo != null && contactInfo.isEmergencyNumber();
    }

    // The methods below deal with animations, the car and drafts.

    /**
     * True while a GIF file plays for the listener.
     */
    public boolean isMovieFileExecutorStarted(File file, FrameListener frameListener) {
        Map.Entry<File, MovieFileExecutor> entry = movieFileExecutors.get(frameListener);
        return entry != null && entry.getKey().equals(file) && entry.getValue().isStarted();
    }

    /**
     * Plays the GIF file to the listener; a file played to it before is stopped.
     */
    public void startMovieFileExecutor(File file, FrameListener frameListener) {
        MovieFileExecutor executor = new MovieFileExecutor(file, frameListener);
        Map.Entry<File, MovieFileExecutor> previous = movieFileExecutors.put(frameListener, new AbstractMap.SimpleImmutableEntry<>(file, executor));
        if (previous != null) {
            previous.getValue().stop();
        }
        executor.start();
    }

    public void stopMovieFileExecutor(File file, FrameListener frameListener) {
        Map.Entry<File, MovieFileExecutor> entry = movieFileExecutors.get(frameListener);
        if (entry != null && entry.getKey().equals(file) && movieFileExecutors.remove(frameListener, entry)) {
            entry.getValue().stop();
        }
    }

    /**
     * Follows (or stops following) the connection of the phone to a car with Android Auto. The
     * detector is made on the main thread, whose looper its query handler needs.
     */
    public void registerAndroidAutoReceivers(boolean register) {
        if (register) {
            TimerExecutor.getInstance().runOnUiThread(() -> AutoConnectionDetector.register(clientApplication));
        } else {
            AutoConnectionDetector.unregister();
        }
    }

    /**
     * Keeps the unsent text of a chat as its draft; an empty text drops the draft.
     */
    public void addTypingMessage(String sessionId, String text) {
        if (sessionId == null) {
            return;
        }
        if (text == null || text.isEmpty()) {
            TYPING_MESSAGES.remove(sessionId);
        } else {
            TYPING_MESSAGES.put(sessionId, text);
        }
    }

    // The listener classes follow.

    /**
     * Tells the screens about changes of a contact.
     */
    private class ContactListener implements ContactEventListener {

        private void send(String action, ContactInfo contact) {
            Intent intent = new Intent(action);
            intent.putExtra("contactId", getUserID(contact));
            clientApplication.sendBroadcast(intent);
        }

        @Override
        public void statusChanged(ContactInfo contact) {
            send(IntentConstants.CONTACT_STATUS_CHANGED, contact);
        }

        @Override
        public void stateChanged(ContactInfo contact) {
            send(IntentConstants.CONTACT_STATE_CHANGED, contact);
        }

        @Override
        public void imageLoaded(ContactInfo contact) {
            getImageCache().removeAvatarBitmap(getUserID(contact));
            send(IntentConstants.CONTACT_IMAGE_CHANGED, contact);
        }

        @Override
        public void dataChanged(ContactInfo contact) {
            send(IntentConstants.CONTACT_STATUS_CHANGED, contact);
        }
    }

    /**
     * Hands the search results of an external service to the screens through the object parcel.
     */
    private class ServiceContactsUpdateListener implements ServiceContactsListener {

        @Override
        public void serviceContactsUpdated(List contacts, String serviceId) {
            setObjectParsel(contacts == null ? new ArrayList<ContactInfo>() : new ArrayList<ContactInfo>(contacts));
            Intent intent = new Intent(IntentConstants.SERVICE_CONTACT_LIST_UPDATED);
            intent.putExtra("serviceId", serviceId);
            clientApplication.sendBroadcast(intent);
        }

        @Override
        public void serviceAuthenticationRedirect(String location, String serviceId) {
            android.app.Activity current = Foreground.currentResumedActivity;
            openLocation(current != null ? current : clientApplication, location);
        }
    }

    /**
     * Sends the files attached in chats and follows their transfers: the screens get
     * FILE_TRANSFER_STARTED and FILE_TRANSFER_ENDED (or _WITH_ERROR) with the message id.
     */
    public class SessionFileTransferListener implements FileTransferListener {

        private final Set<String> filesToSend = ConcurrentHashMap.newKeySet();

        /**
         * Sends the file in the session; attachmentType is passed as the message flags.
         */
        public void addFileToSend(SessionInfo sessionInfo, File file, int attachmentType) {
            filesToSend.add(file.getAbsolutePath());
            ClientConnector clientConnector = getClientConnector();
            if (clientConnector == null) {
                filesToSend.remove(file.getAbsolutePath());
                return;
            }
            ThreadPoolManager.getInstance().execute(() -> clientConnector.sendFile(file, sessionInfo, attachmentType));
        }

        /**
         * True while the file is being sent.
         */
        public boolean hasFile(File file) {
            return file != null && filesToSend.contains(file.getAbsolutePath());
        }

        private void send(String action, FileInfo fileInfo) {
            Intent intent = new Intent(action);
            intent.putExtra("messageId", fileInfo.getId());
            clientApplication.sendBroadcast(intent);
        }

        @Override
        public void transferStarted(FileInfo file) {
            send(IntentConstants.FILE_TRANSFER_STARTED, file);
        }

        @Override
        public void transferProgress(FileInfo file) {
        }

        @Override
        public void transferEnded(FileInfo file) {
            if (file.getFilePath() != null) {
                filesToSend.remove(new File(file.getFilePath()).getAbsolutePath());
            }
            send(file.getErrorMessage() != null ? IntentConstants.FILE_TRANSFER_ENDED_WITH_ERROR
                    : IntentConstants.FILE_TRANSFER_ENDED, file);
        }
    }
}
