/*
 * Shows a chat audio attachment, either as an inline player or, while the file is not available
 * locally, as an audio-message placeholder that waits for a download. bind first looks up the file
 * by its local location, then asks the client connector for it. Only when both lookups fail does
 * it register this holder as a transfer listener and start a load, and transferEnded later
 * switches the row to the player or back to the placeholder. The player's position, length and
 * play/pause icon come from the PlayingFile passed to bind when there is one, otherwise from the
 * item's media duration. Changes triggered from callbacks are posted to the UI thread through
 * TimerExecutor.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;
import smile.ringotel.it.sessions.chat.utils.PlayingFile;

public class PlayerViewHolder  extends BaseHolder implements FileTransferListener {

    public final LinearLayout llDesc;
    public final MyImageView ivDesc;
    private final ProgressBar ivProgressBar;
    /**
     * Playback state from the last bind; null shows the player at zero with a play icon.
     */
    private PlayingFile playingFile;
    /**
     * The item whose download this holder currently listens to, kept so that a later bind can
     * detach from it before taking a new item.
     */
    private FileInfo loadingFileInfo;

    public final MyImageView ivPlayStop;
    public final TextView tvCurrent;
    public final SeekBar seekBar;
    public final LinearLayout lbChatMessage;
    public final TextView tvTime;
    public final LinearLayout llMessage;

    public PlayerViewHolder(View v, ChatListViewAdapterR chatListViewAdapter) {
        super(v, chatListViewAdapter);
        llDesc = v.findViewById(R.id.llDesc);
        ivDesc = v.findViewById(R.id.ivDesc);
        ivProgressBar = v.findViewById(R.id.ivProgressBar);

        ivPlayStop = v.findViewById(R.id.ivPlayStop);
        tvCurrent = v.findViewById(R.id.tvCurrent);
        seekBar = v.findViewById(R.id.seekBar);

        MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        lbChatMessage = v.findViewById(R.id.lbChatMessage);
        tvTime = v.findViewById(R.id.tvTime);
        llMessage = v.findViewById(R.id.llMessage);

        seekBar.getProgressDrawable().setColorFilter(v.getContext().getResources().getColor(R.color.textColor), PorterDuff.Mode.SRC_IN);
        seekBar.getThumb().setColorFilter(v.getContext().getResources().getColor(R.color.textColor), PorterDuff.Mode.SRC_IN);
    }

    public void bind(PlayingFile playingFile) {
        // mItem is read here before anything else, so it must be assigned before bind is called;
        // code 1024 decides the flag passed to the base bind.
        super.bind(mItem.getCode() == 1024);

        // Detaching from the previous item first stops a download that finishes for an earlier
        // item from redrawing this holder after it shows a different one.
        if (loadingFileInfo != null) {
            loadingFileInfo.removeTransfrerListener(this);
            loadingFileInfo = null;
        }

        this.playingFile = playingFile;

        FileInfo fileInfo = (FileInfo) mItem;

        File file = FileLocation.getFile(fileInfo);
        if (file == null || !file.exists()) {
            // An exception from the connector is printed and treated the same as no file.
            try {
                file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (file == null || !file.exists()) {
                message();
                // The listener is registered before loadFile, so a transfer that starts
                // immediately still reaches transferStarted.
                loadingFileInfo = fileInfo;
                fileInfo.addTransfrerListener(this);
                ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
            } else
                player(fileInfo);
        } else
            showPlayer(fileInfo);
    }

    private void message() {
        TimerExecutor.getInstance().runOnUiThread(() -> showFileMessage());
    }

    /**
     * Hides the player and shows the description row with a microphone icon and the audiomessage
     * label; each visibility is changed only when it differs.
     */
    private void showFileMessage() {
        if (llPlayer.getVisibility() != View.GONE)
            llPlayer.setVisibility(View.GONE);
        if (llMessage.getVisibility() != View.VISIBLE)
            llMessage.setVisibility(View.VISIBLE);
        if (llDesc!=null && llDesc.getVisibility() != View.VISIBLE)
            llDesc.setVisibility(View.VISIBLE);

        MobileApplication.setSvgToView(ivDesc, ClientSingleton.getClassSingleton().getRawResourceId("mic_grey"));

        setContent(MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("audiomessage")));
    }


    private void player(final FileInfo aFileInfo) {
        TimerExecutor.getInstance().runOnUiThread(() -> showPlayer(aFileInfo));
    }

    private void showPlayer(FileInfo fileInfo) {
        if (llPlayer.getVisibility() == View.GONE)
            llPlayer.setVisibility(View.VISIBLE);

        tvTime.setText(ClientSingleton.getClassSingleton().getDuration(((FileInfo) mItem).getMediaDuration()));
        seekBar.setTag(position);

        int current = 0;
        int max;
        int resourceId;
        // With a PlayingFile, the bar takes its current and duration fields and the icon shows
        // pause while playing. For example, current 12 and duration 60 place the thumb one fifth
        // of the way along.
        if (playingFile != null) {
            current = playingFile.current;
            max = playingFile.duration;
            if (ClientSingleton.IS_DARK_THEME)
                resourceId = playingFile.playing ? ClientSingleton.getClassSingleton().getRawResourceId("ic_pause_night") : ClientSingleton.getClassSingleton().getRawResourceId("ic_play_arrow_night");
            else
                resourceId = playingFile.playing ? ClientSingleton.getClassSingleton().getRawResourceId("ic_pause") : ClientSingleton.getClassSingleton().getRawResourceId("ic_play_arrow");
        } else {
            // Without a PlayingFile, progress stays at 0 and the maximum is the media duration
            // narrowed to int by the cast.
            max = (int) fileInfo.getMediaDuration();
            resourceId = ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("ic_play_arrow_night") : ClientSingleton.getClassSingleton().getRawResourceId("ic_play_arrow");
        }

        MobileApplication.setSvgToView(ivPlayStop, resourceId);

        if (llMessage.getVisibility() == View.VISIBLE)
            llMessage.setVisibility(View.GONE);
        if (llDesc!=null && llDesc.getVisibility() == View.VISIBLE)
            llDesc.setVisibility(View.GONE);

        seekBar.setMax(max);
        seekBar.setProgress(current);
        tvCurrent.setText(ClientSingleton.getClassSingleton().getTimeString(current));
        tvTime.setText(ClientSingleton.getClassSingleton().getTimeString(max));
    }

    @Override
    public void transferStarted(FileInfo aFileInfo) {
        // Swaps the static icon for a spinner while the download runs; the change is posted to the
        // UI thread because this callback is not assumed to arrive on it.
        Log.e(getClass().getSimpleName(), "transferStarted=" + aFileInfo);

        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (ivDesc.getVisibility() != View.GONE)
                ivDesc.setVisibility(View.GONE);
            if (ivProgressBar.getVisibility() != View.VISIBLE)
                ivProgressBar.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Progress updates change nothing; only the start and end of a transfer affect the view.
     */
    @Override
    public void transferProgress(FileInfo aFileInfo) {
    }

    @Override
    public void transferEnded(final FileInfo fileInfo) {
        Log.e(getClass().getSimpleName(), "transferEnded=" + fileInfo);

        // The FileInfo from the finished transfer replaces mItem, so the lookup below and later
        // reads use this object.
        mItem = fileInfo;

        // Removes this listener so no further callbacks for this file reach the holder.
        fileInfo.removeTransfrerListener(this);
        // The visibility check runs on the calling thread, and only the change itself is posted.
        if (ivProgressBar.getVisibility() != View.GONE)
            TimerExecutor.getInstance().runOnUiThread(() -> ivProgressBar.setVisibility(View.GONE));

        File file = FileLocation.getFile((FileInfo) mItem);
        // If the file still cannot be found after the transfer, the placeholder message is shown
        // again instead of the player.
        if (file != null && file.exists()) {
            player(fileInfo);
        } else {
            message();
        }
    }
}
