/*
 * Hands each write and close straight to the PipeInputStream it wraps, which holds the ring buffer
 * and all of the locking.
 */
package com.smile.telephony;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing end of an audio pipe
 */
public class PipeOutputStream extends OutputStream {

    private final PipeInputStream sink;

    public PipeOutputStream(PipeInputStream sink) {
        this.sink = sink;
    }

    public PipeInputStream getSink() {
        return sink;
    }

    public void write(int b) throws IOException {
        sink.write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        sink.write(b, off, len);
    }

    /**
     * After close, any further write fails with an IOException from the sink.
     */
    public void close() {
        sink.close();
    }
}
