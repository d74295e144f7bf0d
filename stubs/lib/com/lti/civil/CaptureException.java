package com.lti.civil;

/**
 * Stand-in for com.lti.civil.CaptureException (LTI-CIVIL, a desktop video capture library that
 * the registry here does not serve): the checked exception capture streams throw when a camera
 * cannot be opened, started or stopped.
 */
public class CaptureException extends Exception {
    public CaptureException(String message) {
        super(message);
    }

    public CaptureException(Throwable cause) {
        super(cause);
    }
}
