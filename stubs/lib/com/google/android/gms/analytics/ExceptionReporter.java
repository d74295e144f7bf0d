package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for com.google.android.gms.analytics.ExceptionReporter (play-services-analytics, not
 * served by the registry here). An uncaught-exception handler that sends a fatal exception hit
 * on its tracker, described by the exception parser set on it, then passes the exception on to
 * the handler it wraps.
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
        String threadName = thread != null ? thread.getName() : null;
        String description = exceptionParser != null
                ? exceptionParser.getDescription(threadName, throwable)
                : describe(threadName, throwable);
        tracker.send(new HitBuilders.ExceptionBuilder().setDescription(description).setFatal(true).build());
        if (originalHandler != null)
            originalHandler.uncaughtException(thread, throwable);
    }

    /** The default description: exception class, first frame of the root cause and thread. */
    private static String describe(String threadName, Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null && root.getCause() != root)
            root = root.getCause();
        StringBuilder sb = new StringBuilder(root.getClass().getSimpleName());
        StackTraceElement[] trace = root.getStackTrace();
        if (trace != null && trace.length > 0) {
            StackTraceElement e = trace[0];
            sb.append(" (@").append(e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1))
                    .append(':').append(e.getMethodName()).append(':').append(e.getLineNumber()).append(')');
        }
        if (threadName != null)
            sb.append(" {").append(threadName).append('}');
        return sb.toString();
    }
}
