package com.lti.civil;

/**
 * Stand-in for the LTI-CIVIL capture library: the format of captured frames.
 */
public interface VideoFormat {

    /**
     * YUV 4:2:0, a Y plane followed by interleaved V and U (Android NV21).
     */
    int NV21 = 3;

    int getWidth();

    int getHeight();

    float getFPS();
}
