package smile.android.api.client;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smile.cti.client.FileInfo;

/**
 * Follows the activities of the application: the one currently resumed, whether every activity
 * has been stopped (the application went to the background), and the files being loaded.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    /**
     * The resumed activity, or null while none is resumed.
     */
    public static volatile Activity currentResumedActivity;

    /**
     * Files whose transfer is running, by the hash code of the file message.
     */
    public static final Map<Integer, FileInfo> filesLoadingList = new ConcurrentHashMap<>();

    private static Foreground instance;

    private int startedActivities = 0;
    /**
     * True at process start and whenever the last started activity stops; false from the next
     * resume on.
     */
    private boolean allActivitiesClosed = true;

    public static synchronized void init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public static boolean isAllActivitiesIsClosed() {
        return instance == null || instance.allActivitiesClosed;
    }

    /**
     * Returns false when the file is already being loaded.
     */
    public static boolean addToFilesLoadingList(FileInfo fileInfo) {
        return filesLoadingList.putIfAbsent(fileInfo.hashCode(), fileInfo) == null;
    }

    public static void removeFromFilesLoadingList(FileInfo fileInfo) {
        filesLoadingList.remove(fileInfo.hashCode());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentResumedActivity = activity;
        allActivitiesClosed = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (currentResumedActivity == activity) {
            currentResumedActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities = Math.max(0, startedActivities - 1);
        if (startedActivities == 0) {
            allActivitiesClosed = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (currentResumedActivity == activity) {
            currentResumedActivity = null;
        }
    }
}
