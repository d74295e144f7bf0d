package com.google.android.gms.analytics;

/**
 * Stand-in for com.google.android.gms.analytics.ExceptionParser (play-services-analytics, not
 * served by the registry here): turns an uncaught exception into the description that
 * ExceptionReporter sends.
 */
public interface ExceptionParser {
    String getDescription(String threadName, Throwable throwable);
}
