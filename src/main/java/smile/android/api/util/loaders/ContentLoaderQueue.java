package smile.android.api.util.loaders;

import android.media.MediaScannerConnection;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Tells the media provider about files the app wrote or moved, one at a time on its own
 * thread, so galleries and pickers see them.
 */
public class ContentLoaderQueue {
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();

    public static void providerNotification(File file) {
        if (file == null) {
            return;
        }
        queue.execute(() -> {
            try {
                MediaScannerConnection.scanFile(ClientSingleton.getApplicationContext(),
                        new String[]{file.getAbsolutePath()}, null, null);
            } catch (Exception e) {
                ClientSingleton.toLog("ContentLoaderQueue", "Error providerNotification : " + e.getMessage());
            }
        });
    }
}
