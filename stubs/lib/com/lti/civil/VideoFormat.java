package com.lti.civil;

/**
 * Stand-in for the LTI-CIVIL capture library: the format of captured frames.
 */
public interface VideoFormat {

    int RGB24 = 1;
    int RGB32 = 2;
    /**
     * YUV 4:2:0, a Y plane followed by interleaved V and U (Android NV21).
     */
    int NV21 = 3;

    int getFormatType();

    int getWidth();

    int getHeight();

    float getFPS();
}
