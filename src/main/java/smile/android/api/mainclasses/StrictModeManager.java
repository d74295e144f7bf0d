package smile.android.api.mainclasses;

import android.os.StrictMode;

/**
 * Lets a block of code read from disk on the current thread even when the thread policy forbids
 * it. The previous policy is restored afterwards, also when the block throws.
 */
public class StrictModeManager {

    public static void allowDiskReads(Runnable action) {
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskReads();
        try {
            action.run();
        } finally {
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }
}
