/*
 * Shares a set of chat messages to other apps after making sure each attached file is on the
 * device. The constructor drains a queue copy of the messages; for a file missing locally it
 * starts a download, registers itself as transfer listener and blocks on a latch until
 * transferEnded counts it down. Once the queue is empty the full message list goes to the
 * application's share call. Transfer start and end events post opening the receive dialog and
 * closing the wait dialog to the main looper.
 */
package smile.ringotel.it.sessions.chat.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

public class ShareMessages implements FileTransferListener {
    /**
     * Takes the head of the queue; non-file messages and files already present leave the queue
     * without any wait but stay in sharedMessages.
     */
    private void loadNextFile() {
        if (preparedToSend.isEmpty())
            return;

        MessageInfo messageInfo = preparedToSend.remove(0);
        if (!(messageInfo instanceof FileInfo))
            return;

        FileInfo fileInfo = (FileInfo)messageInfo;
        Log.e(getClass().getSimpleName(),"addFileToSend fileInfo="+fileInfo);
        Log.e(getClass().getSimpleName(),"addFileToSend fileInfo.getContent()="+fileInfo.getContent()
                + " fileInfo.exists()="+fileInfo.exists());
        if (!fileInfo.exists()) {
            // each download gets its own latch so every file is waited for
            countDownLatch = new CountDownLatch(1);
            // Registered before the load starts, so no transfer event for this file is missed.
            fileInfo.addTransfrerListener(this);
            ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
            try {
                // Blocks the calling thread until transferEnded counts down; an interrupt only
                // ends the wait and the loop moves on to the next item.
                countDownLatch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaced for each download; transferEnded releases whichever latch is current at that
     * moment.
     */
    CountDownLatch countDownLatch = new CountDownLatch(1);
    /**
     * Work queue drained by the constructor loop, while sharedMessages keeps every message for the
     * share call.
     */
    private final List<MessageInfo> preparedToSend = new ArrayList<>();
    private final List<MessageInfo> sharedMessages = new ArrayList<>();
    private final RingotelChatActivity ringotelChatActivity;
    public ShareMessages(RingotelChatActivity ringotelChatActivity, List<MessageInfo> messageList) {
        this.ringotelChatActivity = ringotelChatActivity;
        sharedMessages.addAll(messageList);
        preparedToSend.addAll(messageList);
        // Each pass removes exactly one item, so the loop runs once per message.
        while (!preparedToSend.isEmpty()) {
            loadNextFile();
        }
        try {
            // A failing share call is only logged; the constructor still returns normally.
            MobileApplication.getInstance().shareIntentSpecificApps(sharedMessages, ringotelChatActivity.getSessionInfo());
            Log.e(getClass().getSimpleName(),"share sharedMessages="+sharedMessages);
            isTransferStarted=false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isTransferStarted=false;
    @Override
    public void transferStarted(FileInfo file) {
        ClientSingleton.toLog(getClass().getSimpleName(),
                "transferStarted file=" + file.getFilePath());
        // Adds the file to the loading list kept by Foreground; transferEnded removes it again.
        Foreground.addToFilesLoadingList(file);
        // Dialog work is posted to the main looper, since the transfer callbacks may arrive on
        // another thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            ringotelChatActivity.startReceiveFileDialog();
        });
    }
    @Override
    public void transferProgress(FileInfo file) {
        if (!isTransferStarted) {
            isTransferStarted = true;
            if (file.getId()!=null){
                file.getId();
            }
        }
        Foreground.addToFilesLoadingList(file);
    }

    @Override
    public void transferEnded(FileInfo file) {
        Foreground.removeFromFilesLoadingList(file);
        // Unregistered so this object gets no further events for the file.
        file.removeTransfrerListener(this);
        Log.e(getClass().getSimpleName(),"transferEnded="+preparedToSend.size());
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            ringotelChatActivity.closeWaitDialog();
        });
        // Counted down last, after the cleanup, so the waiting loop resumes only once the file is
        // off the loading list and the listener is removed.
        countDownLatch.countDown();
    }
}
