package smile.android.api.util.secure.securedelete;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;

/**
 * Deletes files after overwriting them with the 35 passes of Peter Gutmann's method: four
 * random passes, the 27 fixed patterns, four random passes again.
 */
public class Gutmann {
    private static final int[][] PATTERNS = {
            {0x55, 0x55, 0x55}, {0xAA, 0xAA, 0xAA}, {0x92, 0x49, 0x24}, {0x49, 0x24, 0x92},
            {0x24, 0x92, 0x49}, {0x00, 0x00, 0x00}, {0x11, 0x11, 0x11}, {0x22, 0x22, 0x22},
            {0x33, 0x33, 0x33}, {0x44, 0x44, 0x44}, {0x55, 0x55, 0x55}, {0x66, 0x66, 0x66},
            {0x77, 0x77, 0x77}, {0x88, 0x88, 0x88}, {0x99, 0x99, 0x99}, {0xAA, 0xAA, 0xAA},
            {0xBB, 0xBB, 0xBB}, {0xCC, 0xCC, 0xCC}, {0xDD, 0xDD, 0xDD}, {0xEE, 0xEE, 0xEE},
            {0xFF, 0xFF, 0xFF}, {0x92, 0x49, 0x24}, {0x49, 0x24, 0x92}, {0x24, 0x92, 0x49},
            {0x6D, 0xB6, 0xDB}, {0xB6, 0xDB, 0x6D}, {0xDB, 0x6D, 0xB6}
    };
    private static final int BUFFER = 64 * 1024;

    /**
     * A directory or a missing file is only deleted. Returns whether the file is gone; when it
     * cannot be overwritten it is still deleted.
     */
    public static boolean deleteFile(File file) {
        if (file == null) {
            return false;
        }
        if (file.isFile() && file.length() > 0) {
            try {
                overwrite(file);
            } catch (IOException ignored) {
            }
        }
        return file.delete() || !file.exists();
    }

    private static void overwrite(File file) throws IOException {
        SecureRandom random = new SecureRandom();
        byte[] buffer = new byte[BUFFER];
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long length = raf.length();
            for (int pass = 0; pass < 35; pass++) {
                int[] pattern = pass >= 4 && pass < 31 ? PATTERNS[pass - 4] : null;
                raf.seek(0);
                long written = 0;
                while (written < length) {
                    int n = (int) Math.min(buffer.length, length - written);
                    if (pattern == null) {
                        random.nextBytes(buffer);
                    } else {
                        // The pattern continues across buffers: byte k of the file gets
                        // pattern[k % 3].
                        for (int i = 0; i < n; i++) {
                            buffer[i] = (byte) pattern[(int) ((written + i) % 3)];
                        }
                    }
                    raf.write(buffer, 0, n);
                    written += n;
                }
                // Each pass reaches the disk before the next one starts.
                raf.getFD().sync();
            }
        }
    }
}
