/*
 * Android application class that sets up app-wide state when the process starts. In onCreate it
 * applies the night mode, reads the package version, starts the logger, registers itself with
 * ClientSingleton, then fills the screen sizes, the user.home property and the log file path, and
 * registers a device-idle receiver. The server connection is made later by startConnector on a
 * pool thread. That step is skipped while a Firebase push is pending: startPushCall stores the
 * push data and enqueues a WorkManager job, and resetFirebaseIncomingMessage clears it. The class
 * also keeps a lazy connector and image cache, sends analytics events, resolves resource ids by
 * name and writes log lines tagged with the version.
 */
package smile.android.api.mainclasses;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import smile.android.api.client.ClientSettings;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.notification.NotificationHelper;
import smile.android.api.push.firebase.PushCallWorker;
import smile.android.api.push.firebase.PushCallWorker_;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.net.DeviceIdleModeReceiver;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.LineInfo;
import smile.util.MyLogger;
import smile.util.ResourceStore;

public class ClientApplication extends Application {

    /**
     * These public flags are static, and onCreate sets all four back to true each time the
     * application is created.
     */
    public static boolean IS_RINGOTEL_CALL_ACTIVITY = true;
    public static boolean IS_RINGOTEL_RINGTONE = true;
    public static boolean IS_RINGOTEL_NOTIFICATION = true;
    public static boolean IS_RESTARTER_RECEIVER = true;
    /**
     * This stays false until onCreate sets it to true.
     */
    public static boolean SHARE_TO_EXTERNAL_STORE;
    /**
     * The screen size fields hold pixel sizes taken from the display metrics by initScreenSizes.
     */
    public static int SCREEN_WIDTH;
    public static int SCREEN_HEIGHT;
    public static String applicationName;

    private MyContextForResources myContextForResources;
    private Context context;

    private static boolean isSingletonCreated = false;
    private ImageCache imageCache;

    private static FirebaseAnalytics mFirebaseAnalytics;
    /**
     * When this is non-null a push call is in progress. startPushCall ignores further pushes and
     * startConnector does not connect until resetFirebaseIncomingMessage sets it back to null.
     */
    private static Map firebaseIncomingMessage;
    private Connector connector;
    /**
     * This is null until onCreate runs, so log lines written earlier through toLog show "null" as
     * the version.
     */
    private String mVersion;
    private LineInfo pushLineInfo;

    public String getVersion() {
        return mVersion;
    }

    @Override
    public void onCreate() {
        Log.d(getClass().getSimpleName(), hashCode() + " " + "ClientApplication onCreated thread : " + Thread.currentThread().getName());
        // The default night mode is only written when it differs from the current one.
        if (ClientSingleton.IS_DARK_THEME) {
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        StrictModeManager.allowDiskReads(() -> super.onCreate());
        context = this;

        // This fallback is kept if the package lookup throws.
        mVersion = "unknown version";
        try {
            mVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The logger is started before the first toLog call below.
        MyLogger.getInstance().startLogger();
        toLog(getClass().getSimpleName(), hashCode() + " " + "ClientApplication myLogger done");

        // This must come before initScreenSizes, which reads the context back through
        // ClientSingleton.getApplicationContext().
        ClientSingleton.setClientApplicationContext(this);

        IS_RINGOTEL_CALL_ACTIVITY = true;
        IS_RINGOTEL_NOTIFICATION = true;
        IS_RINGOTEL_RINGTONE = true;
        IS_RESTARTER_RECEIVER = true;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        SHARE_TO_EXTERNAL_STORE = true;
        myContextForResources = new MyContextForResources(context);

        // The stored setting can only switch the flag to true; a stored false leaves the current
        // value as it is.
        if (ClientSettings.getLocalBoolean(Constants.IS_DARK_THEME, false))
            ClientSingleton.IS_DARK_THEME = true;

        Foreground.init(this);

        initScreenSizes();
        File filesDir = myContextForResources.getFilesDir();
        String userHome = System.getProperty("user.home");
        toLog(getClass().getSimpleName(), "userHome = " + userHome + " filesDir.toString()" + filesDir.toString());
        // user.home is pointed at the app files directory only when the property is already set
        // and differs from it. If the property is null, it stays unset.
        if (userHome != null && !userHome.equals(filesDir.toString())) {
            System.setProperty("user.home", filesDir.toString());
            toLog(getClass().getSimpleName(), "userHome = " + System.getProperty("user.home"));
        }
        ResourceStore.LOG_FILE = new File(filesDir.getPath(), "log.txt");
        toLog(getClass().getSimpleName(), "ResourceStore.LOG_FILE = " + ResourceStore.LOG_FILE + " getFreeSpace=" + new File(filesDir.getAbsoluteFile().toString()).getFreeSpace());

        // This is called only for its side effect of creating the singleton; the result is
        // discarded.
        ClientSingleton.getClassSingleton();

        toLog(getClass().getSimpleName(), "DeviceIdleModeReceiver : " + NotificationHelper.registerDeviceIdleModeReceiver(context, new DeviceIdleModeReceiver()));
    }

    /**
     * All the work runs on a pool thread. It is skipped while a push message is pending or when
     * isRestricted() is true. The steps run in order, so an exception in createConnection also
     * skips the device collection and the directory check; the exception is logged and not
     * rethrown.
     */
    public void startConnector() {
        ThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.toLog(ClientApplication.class.getSimpleName(), "startConnector firebaseIncomingMessage = " + firebaseIncomingMessage + " connector = " + connector);
            if (firebaseIncomingMessage == null && !isRestricted()) {
                try {
                    getConnector().createConnection();
                    ClientSingleton.getClassSingleton().collectOnInitBoundedDevices();
                    FileUtils.checkDirectories();
                } catch (Exception e) {
                    ClientSingleton.toLog(ClientApplication.class.getSimpleName(), "Init ClientApplication Error : " + ClientApplication.errorToString(e));
                }
            }
        });
    }

    public static void initScreenSizes() {
        SCREEN_WIDTH = ClientSingleton.getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        SCREEN_HEIGHT = ClientSingleton.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Creation is synchronized, so the pool thread in startConnector and any other caller get the
     * same Connector instance.
     */
    public Connector getConnector() {
        synchronized (this) {
            if (connector == null) {
                connector = new Connector();
            }
            return connector;
        }
    }

    /**
     * Only the first push is accepted until the message is reset. The data must contain a "caller"
     * entry; "name" is optional and falls back to the caller.
     */
    public void startPushCall(RemoteMessage remoteMessage) {
        if (firebaseIncomingMessage != null)
            return;
        firebaseIncomingMessage = remoteMessage.getData();
        toLog(getClass().getSimpleName(), "firebaseIncomingMessage=" + firebaseIncomingMessage);
        String caller = firebaseIncomingMessage.get("caller").toString();
        String callerName;
        if (firebaseIncomingMessage.containsKey("name"))
            callerName = firebaseIncomingMessage.get("name").toString();
        else
            callerName = caller;

        // If the caller holds a name after a comma, it is split into number and name. For example,
        // "1001, Alice" gives caller "1001" and name "Alice". Input such as "1001," (split drops
        // the trailing empty part, leaving length 1) or "a,b,c" (length 3) is left unchanged.
        if (caller.contains(",")) {
            String[] splitName = caller.split(",");
            if (splitName.length == 2 && !splitName[1].isEmpty()) {
                callerName = splitName[1].trim();
                caller = splitName[0].trim();
            }
        }

        Data inputData = new Data.Builder().putString(PushCallWorker.CALLER_NUMBER, caller).putString(PushCallWorker.CALLER_NAME, callerName).build();
        OneTimeWorkRequest pushCallWorkRequest = new OneTimeWorkRequest.Builder(PushCallWorker.class).setInputData(inputData).build();
        WorkManager.getInstance(this).enqueue(pushCallWorkRequest);
    }

    /**
     * This enqueues the worker with no input data, unlike the overload above.
     */
    public void startPushCall() {
        OneTimeWorkRequest pushCallWorkRequest = new OneTimeWorkRequest.Builder(PushCallWorker_.class).build();
        WorkManager.getInstance(this).enqueue(pushCallWorkRequest);
    }

    public static void resetFirebaseIncomingMessage() {
        firebaseIncomingMessage = null;
    }

    /**
     * This returns true when at least one activity matches the intent with MATCH_DEFAULT_ONLY.
     */
    private boolean isActivityAvailable(Intent serviceIntent) {
        return getPackageManager().queryIntentActivities(serviceIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }

    private boolean isServiceAvailable(Intent serviceIntent) {
        return context.getPackageManager().queryIntentServices(serviceIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        try {
            // imageCache is null if getImageCache was never called; the resulting exception is
            // caught here and in onLowMemory.
            imageCache.clearCacheOnLowMemory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        toLog(getClass().getSimpleName(), hashCode() + " " + "WARNING onTerminate");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        try {
            imageCache.clearCacheOnLowMemory();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        toLog(getClass().getSimpleName(), hashCode() + " " + "WARNING onLowMemory");
    }

    /**
     * The cache is created on the first call and reused afterwards.
     */
    public ImageCache getImageCache() {
        if (imageCache == null) {
            imageCache = new ImageCache(this);
        }
        return imageCache;
    }

    /**
     * The Analytics instance is created lazily on the pool thread. The event name joins the two
     * arguments, and the bundle holds the action with the value "1". For example, ("call",
     * "answer") logs "call_answer" with {answer: "1"}.
     */
    public static void sendTrackerCustomEvent(String event, String action) {

        ThreadPoolManager.getInstance().execute(() -> {
            if (mFirebaseAnalytics == null)
                mFirebaseAnalytics = FirebaseAnalytics.getInstance(ClientSingleton.getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString(action, "1");
            mFirebaseAnalytics.logEvent(event + "_" + action, bundle);
        });

    }

    /**
     * get id of resource using the group name of the resource "drawable", "string", etc. and the name of the resource,
     * looked up in the R class of the application package
     *
     * @param resourceType group name of the resource, e.g. "drawable" or "string"
     * @param resourceName name of the resource field
     * @return id of resource or 0
     */
    public static int getResourceIdByName(String resourceType, String resourceName) {

        // This matches the nested classes of R by the part of their name after '$'; for example,
        // "pkg.R$drawable" matches "drawable". Any exception, such as a missing R class or a
        // missing field, falls through to the return of 0.
        try {
            Class res = null;
            Class r = Class.forName(ClientSingleton.getApplicationContext().getPackageName() + ".R");
            Class[] classes = r.getClasses();
            for (int j = 0; j < classes.length; j++) {
                if (classes[j].getName().split("\\$")[1].equals(resourceType)) {
                    res = classes[j];
                    break;
                }
            }
            if (res != null) {
                // The R fields are static, so the argument passed to getInt is not used.
                return res.getField(resourceName).getInt(res);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * The trace is always passed to sendLogFile. It is written to the local log only when it does
     * not contain "socket closed".
     */
    public static void errorToLog(Throwable e) {
        String error = errorToString(e);
        ClientSingleton.sendLogFile(true, error);
        if (!error.contains("socket closed"))
            ClientSingleton.getApplicationContext().toLog("ClientApplication errorToLog", error);
    }


    /**
     * This returns the full printed stack trace, including any causes, as one string.
     */
    public static String errorToString(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * The resource lookups delegate to myContextForResources, which is only assigned in onCreate.
     */
    public int getRawResourceId(String resName) {
        return myContextForResources.getRawResourceId(resName);
    }

    public int getStringResourceId(String resName) {
        return myContextForResources.getStringResourceId(resName);
    }

    public int getColorResourceId(String resName) {
        return myContextForResources.getColorResourceId(resName);
    }

    public int getResourceId(String resName) {
        return myContextForResources.getResourceId(resName);
    }

    public int getDimenResourceId(String dimenResName) {
        return myContextForResources.getDimenResourceId(dimenResName);
    }

    public int getDrawableResourceId(String drawableResName) {
        return myContextForResources.getDrawableResourceId(drawableResName);
    }

    public int getPixelsFromDimen(String dimenResName) {
        return myContextForResources.getPixelsFromDimen(dimenResName);
    }

    /**
     * For a PushLineInfo, a timer fires after 15000 ms and disconnects whatever push line is
     * stored at that moment, then clears it. Setting null before then makes the timer do nothing.
     */
    public void setPushLineInfo(LineInfo pushLineInfo) {
        if (pushLineInfo instanceof PushLineInfo) {
            TimerExecutor.getInstance().setMyAction(() -> {
                if (this.pushLineInfo != null) {
                    ClientSingleton.getClassSingleton().getDeviceLine().ifPresent(line -> line.disconnectLine(this.pushLineInfo));
                    this.pushLineInfo = null;
                }
            }).startWithDelay(15000L);
        }
        this.pushLineInfo = pushLineInfo;
    }

    public LineInfo getPushLineInfo() {
        return pushLineInfo;
    }
    /**
     * Each line is prefixed with the tag and the app version before it goes to ResourceStore.
     */
    public void toLog(String tag, String text) {
        ResourceStore.toLog(tag + " " + mVersion + ": " + text);
    }
}
