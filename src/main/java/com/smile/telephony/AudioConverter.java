/*
 * Reads a RIFF/WAVE header to find how long the file plays, in milliseconds. It checks the RIFF
 * and WAVE tags, then walks the chunks, takes the byte rate from the fmt chunk, and divides the
 * data chunk's size by that rate. readInt supplies the little-endian sizes.
 */
package com.smile.telephony;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Audio file helpers
 */
public class AudioConverter {

    /**
     * The duration of a WAV file
     *
     * @return milliseconds
     * @throws IOException when the file is no WAV file
     */
    public static long getMediaDuration(File file) throws IOException {
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            byte[] id = new byte[4];
            in.readFully(id);
            if (!new String(id, "US-ASCII").equals("RIFF")) {
                throw new IOException("Not a WAV file: " + file);
            }
            readInt(in);
            in.readFully(id);
            if (!new String(id, "US-ASCII").equals("WAVE")) {
                throw new IOException("Not a WAV file: " + file);
            }
            long byteRate = 0;
            while (true) {
                in.readFully(id);
                // Masked to unsigned, so a size above 2^31 stays positive.
                long size = readInt(in) & 0xffffffffL;
                String chunk = new String(id, "US-ASCII");
                if (chunk.equals("fmt ")) {
                    byte[] fmt = new byte[(int) size];
                    in.readFully(fmt);
                    // Byte rate is bytes 8 to 11 of the fmt body, little-endian.
                    byteRate = (fmt[8] & 0xff) | (fmt[9] & 0xff) << 8 | (fmt[10] & 0xff) << 16 | (long) (fmt[11] & 0xff) << 24;
                } else if (chunk.equals("data")) {
                    if (byteRate == 0) {
                        throw new IOException("WAV without format: " + file);
                    }
                    // A size of 0 or all ones is replaced by the file length minus a 44-byte
                    // header; for example, 80000 bytes at rate 16000 gives 5000 ms.
                    if (size == 0xffffffffL || size == 0) {
                        size = file.length() - 44;
                    }
                    return size * 1000 / byteRate;
                } else {
                    // Chunks are padded to an even length, so an odd size skips one more byte.
                    in.skipBytes((int) (size + (size & 1)));
                }
                // The fmt body was read for exactly size bytes, so its pad byte is skipped here.
                if ((size & 1) != 0 && chunk.equals("fmt ")) {
                    in.skipBytes(1);
                }
            }
        } finally {
            in.close();
        }
    }

    private static int readInt(DataInputStream in) throws IOException {
        int b0 = in.read();
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        // read returns -1 at end of file, which makes the OR negative.
        if ((b0 | b1 | b2 | b3) < 0) {
            throw new IOException("Unexpected end of WAV file");
        }
        return b0 | b1 << 8 | b2 << 16 | b3 << 24;
    }
}
