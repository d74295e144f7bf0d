package smile.android.api.listeners;

import android.content.Intent;

import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;

/**
 * Follows the download of a file the app asked for (see Foreground.addToFilesLoadingList): the
 * screens get FILE_TRANSFER_STARTED, then FILE_TRANSFER_ENDED or FILE_TRANSFER_ENDED_WITH_ERROR,
 * with the file's message id under "messageId". At the end the file leaves the loading list and
 * this listener is removed from it.
 */
public class FileListener implements FileTransferListener {

    @Override
    public void transferStarted(FileInfo fileInfo) {
        send(IntentConstants.FILE_TRANSFER_STARTED, fileInfo);
    }

    @Override
    public void transferProgress(FileInfo fileInfo) {
    }

    @Override
    public void transferEnded(FileInfo fileInfo) {
        Foreground.removeFromFilesLoadingList(fileInfo);
        fileInfo.removeTransfrerListener(this);
        send(fileInfo.getErrorMessage() != null ? IntentConstants.FILE_TRANSFER_ENDED_WITH_ERROR
                : IntentConstants.FILE_TRANSFER_ENDED, fileInfo);
    }

    private static void send(String action, FileInfo fileInfo) {
        Intent intent = new Intent(action);
        intent.putExtra("messageId", fileInfo.getId());
        intent.putExtra("sessionId", fileInfo.getSessionId());
        ClientSingleton.getApplicationContext().sendBroadcast(intent);
    }
}
