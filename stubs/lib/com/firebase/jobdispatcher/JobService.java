package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for com.firebase.jobdispatcher.JobService (firebase-jobdispatcher, not served by the
 * registry here). The dispatcher starts the service with ACTION_EXECUTE and the job's tag in the
 * "tag" extra; onStartJob runs on the main thread, and when it answers that no work is left
 * going on the job is finished at once. A job still running when the service is destroyed gets
 * onStopJob. The service stops itself once it has no job left.
 */
public abstract class JobService extends Service {
    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
    public static final String EXTRA_TAG = "tag";

    private final Map<String, JobParameters> runningJobs = new HashMap<>();

    public abstract boolean onStartJob(JobParameters job);

    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_EXECUTE.equals(intent.getAction())) {
            final String tag = intent.getStringExtra(EXTRA_TAG);
            JobParameters job = () -> tag;
            synchronized (runningJobs) {
                runningJobs.put(tag, job);
            }
            boolean moreWork = onStartJob(job);
            if (!moreWork) {
                synchronized (runningJobs) {
                    runningJobs.remove(tag);
                }
            }
        }
        synchronized (runningJobs) {
            if (runningJobs.isEmpty())
                stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (runningJobs) {
            for (JobParameters job : runningJobs.values())
                onStopJob(job);
            runningJobs.clear();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
