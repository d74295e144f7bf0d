package com.lti.civil;

/**
 * Stand-in for the LTI-CIVIL capture library: a capture device that delivers frames to its
 * observer between start and stop.
 */
public interface CaptureStream {

    void setObserver(CaptureObserver observer);

    void start() throws CaptureException;

    void stop() throws CaptureException;

    void dispose() throws CaptureException;

    VideoFormat getVideoFormat() throws CaptureException;

    void setVideoFormat(VideoFormat format) throws CaptureException;
}
