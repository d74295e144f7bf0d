package com.smile.telephony;

import java.io.IOException;
import java.io.InputStream;

/**
 * The reading end of an audio pipe: a ring buffer that a PipeOutputStream writes into. When the
 * buffer is full the oldest bytes are dropped, so a slow reader loses audio, not time.
 */
public class PipeInputStream extends InputStream {

    private final byte[] buffer;
    private final int minBufferSize;
    private int readPos;
    private int count;
    private boolean closed;

    /**
     * @param size the buffer size in bytes
     * @param minBufferSize the amount a reader tries to keep buffered (jitter reserve)
     */
    public PipeInputStream(int size, int minBufferSize) {
        buffer = new byte[size];
        this.minBufferSize = minBufferSize;
    }

    public int getMinBufferSize() {
        return minBufferSize;
    }

    synchronized void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Pipe closed");
        }
        for (int i = 0; i < len; i++) {
            if (count == buffer.length) {
                readPos = (readPos + 1) % buffer.length;
                count--;
            }
            buffer[(readPos + count) % buffer.length] = b[off + i];
            count++;
        }
        notifyAll();
    }

    public synchronized int read() throws IOException {
        byte[] b = new byte[1];
        int n = read(b, 0, 1);
        return n == -1 ? -1 : b[0] & 0xff;
    }

    /**
     * Blocks until there is something to read; -1 once the pipe is closed and empty
     */
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        while (count == 0) {
            if (closed) {
                return -1;
            }
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException("Interrupted");
            }
        }
        int n = Math.min(len, count);
        for (int i = 0; i < n; i++) {
            b[off + i] = buffer[readPos];
            readPos = (readPos + 1) % buffer.length;
        }
        count -= n;
        return n;
    }

    public synchronized int available() {
        return count;
    }

    public synchronized void close() {
        closed = true;
        notifyAll();
    }
}
