package com.lti.civil;

/**
 * Stand-in for the LTI-CIVIL capture library: one captured frame.
 */
public interface Image {

    VideoFormat getFormat();

    byte[] getBytes();
}
