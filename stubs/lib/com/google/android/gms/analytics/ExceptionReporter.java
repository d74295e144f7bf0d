package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for com.google.android.gms.analytics.ExceptionReporter (play-services-analytics, not
 * served by the registry here). An uncaught-exception handler that sends an exception hit on its
 * tracker, then passes the exception on to the handler it wraps.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        if (tracker == null)
            throw new NullPointerException("tracker cannot be null");
        if (context == null)
            throw new NullPointerException("context cannot be null");
        this.tracker = tracker;
        this.originalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        tracker.send(new HitBuilders.ExceptionBuilder().build());
        if (originalHandler != null)
            originalHandler.uncaughtException(thread, throwable);
    }
}
