package com.firebase.jobdispatcher;

/**
 * Stand-in for com.firebase.jobdispatcher.JobParameters (firebase-jobdispatcher, not served by the
 * registry here): the job a JobService is asked to run, known by its tag.
 */
public interface JobParameters {
    String getTag();
}
