package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics, not served by
 * the registry here). Holds the parameters set on it (tracking id, screen name) and adds them to
 * every hit it sends; the hit goes to its GoogleAnalytics instance for dispatch.
 */
public class Tracker {
    private final GoogleAnalytics analytics;
    private final Map<String, String> params = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        if (trackingId != null)
            params.put("&tid", trackingId);
    }

    public void setScreenName(String screenName) {
        synchronized (params) {
            if (screenName == null)
                params.remove("&cd");
            else
                params.put("&cd", screenName);
        }
    }

    public void send(Map<String, String> hit) {
        Map<String, String> full;
        synchronized (params) {
            full = new HashMap<>(params);
        }
        // Fields of the hit win over the tracker's own.
        if (hit != null)
            full.putAll(hit);
        if (!full.containsKey("&t")) {
            android.util.Log.w(GoogleAnalytics.TAG, "Missing hit type (&t), hit dropped: " + full);
            return;
        }
        analytics.queueHit(full);
    }
}
