package com.lti.civil;

/**
 * Stand-in for the LTI-CIVIL capture library: receives the frames of a capture stream.
 */
public interface CaptureObserver {

    void onNewImage(CaptureStream sender, Image image);

    void onError(CaptureStream sender, CaptureException e);
}
