package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served
 * by the registry here. Only the members the app calls: getInstance and logEvent. An event is
 * checked against the library's naming rules (1 to 40 characters, a letter first, then letters,
 * digits or underscores, none of the reserved prefixes) and a valid one is logged under the
 * library's tag "FA"; an invalid one is dropped with an error, as the library does. There is no
 * collection backend on this host, so nothing is uploaded.
 */
public final class FirebaseAnalytics {
    private static final String TAG = "FA";
    private static final int MAX_NAME_LENGTH = 40;
    private static final String[] RESERVED_PREFIXES = {"firebase_", "google_", "ga_"};

    private static volatile FirebaseAnalytics instance;

    private final String packageName;

    private FirebaseAnalytics(Context context) {
        packageName = context.getPackageName();
    }

    public static FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            synchronized (FirebaseAnalytics.class) {
                if (instance == null)
                    instance = new FirebaseAnalytics(context.getApplicationContext() != null ? context.getApplicationContext() : context);
            }
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        String error = checkName(name);
        if (error != null) {
            Log.e(TAG, "Event not logged, " + error + ": " + name);
            return;
        }
        Log.v(TAG, "Logging event: origin=app,name=" + name + ",params=" + params + ",app=" + packageName);
    }

    private static String checkName(String name) {
        if (name == null || name.isEmpty())
            return "name is empty";
        if (name.length() > MAX_NAME_LENGTH)
            return "name is longer than " + MAX_NAME_LENGTH + " characters";
        if (!Character.isLetter(name.charAt(0)))
            return "name must start with a letter";
        for (int i = 1; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != '_' && !Character.isLetterOrDigit(c))
                return "name may hold only letters, digits and underscores";
        }
        for (String prefix : RESERVED_PREFIXES) {
            if (name.startsWith(prefix))
                return "name uses the reserved prefix " + prefix;
        }
        return null;
    }
}
