package com.lti.civil;

/**
 * Stand-in for com.lti.civil.VideoFormat (LTI-CIVIL, a desktop video capture library that the
 * registry here does not serve): the format of a capture stream's frames. The capture stream
 * that produces the frames implements it.
 */
public interface VideoFormat {
    int RGB24 = 1;
    int RGB32 = 2;

    int getFormatType();

    int getWidth();

    int getHeight();

    float getFPS();
}
