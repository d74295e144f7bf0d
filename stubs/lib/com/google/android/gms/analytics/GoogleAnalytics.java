package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics (play-services-analytics, not
 * served by the registry here). Only the members the app calls: getInstance, setDryRun,
 * newTracker (reading the tracker's XML configuration resource: ga_trackingId and the other
 * ga_* values), reportActivityStart and reportActivityStop. Sent hits are held in a local queue
 * as the library holds them while it cannot reach the collection service (there is none on this
 * host); with dry run on they are logged and dropped.
 */
public final class GoogleAnalytics {
    static final String TAG = "GAv4";
    private static final int MAX_QUEUED_HITS = 2000;

    private static volatile GoogleAnalytics instance;

    private final Context context;
    private final List<Map<String, String>> queue = new ArrayList<>();
    private volatile boolean dryRun;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (GoogleAnalytics.class) {
                if (instance == null)
                    instance = new GoogleAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
        }
        return instance;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public Tracker newTracker(int configResId) {
        Map<String, String> config = readConfig(configResId);
        return new Tracker(this, config.get("ga_trackingId"));
    }

    public void reportActivityStart(Activity activity) {
        Log.v(TAG, "Activity started: " + (activity == null ? null : activity.getClass().getName()));
    }

    public void reportActivityStop(Activity activity) {
        Log.v(TAG, "Activity stopped: " + (activity == null ? null : activity.getClass().getName()));
    }

    void queueHit(Map<String, String> hit) {
        if (dryRun) {
            Log.i(TAG, "Dry run is enabled. GoogleAnalytics would have sent: " + hit);
            return;
        }
        synchronized (queue) {
            // Like the library's local store, the oldest hits give way when the store is full.
            if (queue.size() >= MAX_QUEUED_HITS)
                queue.remove(0);
            queue.add(hit);
        }
        Log.v(TAG, "Hit queued: " + hit);
    }

    /** Reads the name/value pairs of a tracker configuration (res/xml) resource. */
    private Map<String, String> readConfig(int resId) {
        Map<String, String> values = new HashMap<>();
        try (XmlResourceParser parser = context.getResources().getXml(resId)) {
            String name = null;
            StringBuilder text = new StringBuilder();
            for (int event = parser.getEventType(); event != XmlResourceParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlResourceParser.START_TAG) {
                    name = parser.getAttributeValue(null, "name");
                    text.setLength(0);
                } else if (event == XmlResourceParser.TEXT) {
                    text.append(parser.getText());
                } else if (event == XmlResourceParser.END_TAG && name != null) {
                    values.put(name, text.toString().trim());
                    name = null;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error reading tracker configuration " + resId, e);
        }
        return values;
    }
}
