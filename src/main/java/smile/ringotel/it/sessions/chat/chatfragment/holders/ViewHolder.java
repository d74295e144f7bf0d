/*
 * Base holder for one chat message row, holding the message, its resolved contact and the shared
 * avatar, star and body views. The message in mItem must be set before bind, setToClip,
 * makeStarMessage or updateAvatar is called. bind resolves contactInfo, which getContactId and
 * setToClip then read. setToClip copies the message to the clipboard: a file goes as a content
 * URI, either at once when it is on disk or after a download through loadFile. Any other message
 * goes as plain text. makeStarMessage sends a mark request, then updates the star icon from the
 * message code after a short delay.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class ViewHolder extends RecyclerView.ViewHolder {

    /**
     * Every method except setBackground and getContactId dereferences this, so it has to be
     * assigned before they run.
     */
    public MessageInfo mItem;
    public boolean isRightSide;
    public View mView;
    public boolean isSetListener;
    public AvatarImageView ivAvatar;
    public MyImageView ivSelected;
    public int holderType;
    public int partiesSize;
    public int position;
    /**
     * Filled only by bind and stays null until then, in which case getContactId returns null and
     * setToClip adds no sender prefix.
     */
    private ContactInfo contactInfo;
    public ChatListViewAdapterR chatListViewAdapter;
    public ConstraintLayout container_body;

    /**
     * Any of the three child views can be null if the row layout lacks that id; setBackground,
     * makeStarMessage and updateAvatar check for that and then do nothing.
     */
    public ViewHolder(View itemView, ChatListViewAdapterR chatListViewAdapter) {
        super(itemView);
        this.chatListViewAdapter = chatListViewAdapter;
        this.mView = itemView;
        ivAvatar = mView.findViewById(R.id.ivAvatar);
        ivSelected = mView.findViewById(R.id.ivSelected);
        container_body = mView.findViewById(R.id.container_body);
    }

    /**
     * Leaves the adapter, mView and all child view fields null.
     */
    public ViewHolder(View itemView) {
        super(itemView);
    }

    public void bind() {
        contactInfo = MobileApplication.getInstance().getOriginator(mItem.getSenderId());

        // When the sender is not a known originator, the first party of the session is used
        // instead; any exception while doing so is swallowed, leaving contactInfo null.
        if (contactInfo == null && !chatListViewAdapter.getSessionInfo().getParties().isEmpty()) {
            try {
                ContactInfo party = chatListViewAdapter.getSessionInfo().getParties().get(0);
                contactInfo = MobileApplication.getInstance().getOriginator(ClientSingleton.getClassSingleton().getUserID(party));
            } catch (Exception e) {
            }
        }

        // The avatar is looked up again from the sender id, so the party fallback above does not
        // reach the avatar.
        updateAvatar();
    }

    public void loadingFile() {
    }

    public String getContactId() {
        if (contactInfo != null) {
            return ClientSingleton.getClassSingleton().getUserID(contactInfo);
        }
        return null;
    }

    public void setToClip() {
        String text = mItem.getContent();
        ClientSingleton.toLog(getClass().getSimpleName(), "setToClip mItem.getType()=" + mItem.getType());
        // Type 2 messages are FileInfo instances, and their content is put on the clipboard as a
        // file URI instead of text.
        if (mItem.getType() == 2) {
            FileInfo fileInfo = (FileInfo) mItem;
            ClientSingleton.toLog(getClass().getSimpleName(), "setToClip fileInfo.isLoaded()=" + fileInfo.isLoaded());
            File file = null;
            try {
                // A null path makes the File constructor throw; this is caught, and the null file
                // is then treated the same as a missing one.
                file = new File(fileInfo.getFilePath());
            } catch (Exception e) {
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "setToClip fileInfo =" + file);
            // A file that is not on disk is fetched from the connector if the item is marked
            // loaded, copied if that file exists, and downloaded otherwise; an item not marked
            // loaded is always downloaded.
            if (file == null || !file.exists()) {
                if (fileInfo.isLoaded()) {
                    try {
                        file = ClientSingleton.getClassSingleton().getClientConnector().getFile(fileInfo);
                        if (file.exists()) {
                            addToClip(file);
                        } else {
                            loadFile(fileInfo);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    loadFile(fileInfo);
                }
            } else {
                ClientSingleton.toLog(getClass().getSimpleName(), "setToClip file.getAbsolutePath()=" + file.getAbsolutePath());
                try {
                    addToClip(file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            text = "file:[" + contactInfo + "," + mItem.getId();
        } else if (mItem.getType() == 8) {
            try {
                // Type 8 text is built from the message and session; on JSONException the raw
                // content is kept.
                text = ClientSingleton.getClassSingleton().getCallString(mItem, chatListViewAdapter.getSessionInfo());
                ClientSingleton.toLog(getClass().getSimpleName(), "setToClip text=" + text);
            } catch (JSONException e) {
            }
        } else {
            if (mItem.getType() == 20) {
                // the content is JSON with the visible text in the "text" field
                if (text != null && !text.isEmpty() && text.contains("\"text\"")) {
                    try {
                        JSONObject jsonObject = new JSONObject(text);
                        text = jsonObject.getString("text");
                    } catch (JSONException e) {
                    }
                }
            }
            // Wraps the text with the sender, e.g. a contact printing as Ann and the text hi give
            // [Ann]:"hi".
            text = (contactInfo != null ? ("[" + contactInfo + "]:\"") : "") + text + "\"";
        }
        // files are put on the clipboard as a URI by addToClip / loadFile
        if (mItem.getType() != 2) {
            try {
                ClipboardManager clipboard = (ClipboardManager) chatListViewAdapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied " + ClientSingleton.getApplicationContext().getString(R.string.app_name), text);
                clipboard.setPrimaryClip(clip);
            } catch (Exception e) {
                ClientSingleton.errorToLog(e);
            }
        }
    }

    /**
     * A null URI leaves the clipboard untouched; exceptions go to the caller's catch in setToClip.
     */
    private void addToClip(File file) throws Exception {
        Uri uri = ClientSingleton.getClassSingleton().getUriFromFile(file);

        Log.e(getClass().getSimpleName(), "setToClip uri=" + uri);
        if (uri != null) {
            ClipboardManager clipboard = (ClipboardManager) chatListViewAdapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newUri(ClientSingleton.getApplicationContext().getContentResolver(), "Copied " + ClientSingleton.getApplicationContext().getString(R.string.app_name), uri);
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * The listener is registered before the download starts, so its start and end callbacks are
     * not missed. It shows a receive dialog on start. On end it closes that dialog and puts the
     * file's URI on the clipboard on the UI thread.
     */
    private void loadFile(FileInfo fileInfo) {
        FileTransferListener fileTransferListener = new FileTransferListener() {
            @Override
            public void transferStarted(FileInfo fileInfo) {
                Log.e(getClass().getSimpleName(), "setToClip transferStarted file=" + fileInfo.getFileName());
                TimerExecutor.getInstance().runOnUiThread(() -> chatListViewAdapter.getContext().startReceiveFileDialog());
            }

            @Override
            public void transferProgress(FileInfo fileInfo) {

            }

            @Override
            public void transferEnded(FileInfo fileInfo) {
                Log.e(getClass().getSimpleName(), "setToClip transferEnded file=" + fileInfo.getFileName());
                // The listener unregisters itself so that repeated copies of the same file do not
                // stack several listeners on one FileInfo.
                fileInfo.removeTransfrerListener(this);
                TimerExecutor.getInstance().runOnUiThread(() -> chatListViewAdapter.getContext().closeWaitDialog());
                try {
                    File file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);

                    Uri uri = ClientSingleton.getClassSingleton().getUriFromFile(file);

                    if (uri != null) chatListViewAdapter.getContext().runOnUiThread(() -> {
                        ClipboardManager clipboard = (ClipboardManager) chatListViewAdapter.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newUri(ClientSingleton.getApplicationContext().getContentResolver(), "Copied " + ClientSingleton.getApplicationContext().getString(R.string.app_name), uri);
                        clipboard.setPrimaryClip(clip);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        fileInfo.addTransfrerListener(fileTransferListener);
        ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
    }

    /**
     * Selected rows get the highlight colour and others a transparent body; rows without a body
     * view are skipped.
     */
    public void setBackground(boolean isSelect) {
        MobileApplication.toLog(getClass().getSimpleName(), "setBackground container_body=" + container_body);
        if (container_body == null) {
            return;
        }
        if (isSelect) {
            container_body.setBackgroundResource(R.color.selectedHolderColor);
        } else {
            container_body.setBackgroundResource(android.R.color.transparent);
        }
    }

    public void makeStarMessage() {
        if (ivSelected == null) {
            return;
        }
        int code = mItem.getCode();
        // toggle the starred bit
        int newCode = (mItem.getCode() & 1) == 1 ? 0 : 1;
        MobileApplication.toLog(toString(), mItem.getContent() + " 4 code=" + mItem.getCode());
        SendRequest.markMessage(MobileApplication.getInstance().getActivity(), chatListViewAdapter.getSessionInfo(), mItem, newCode);

        // After 250 ms the icon is shown or hidden from whatever code mItem holds then, so it only
        // changes if the mark request has updated the item by that time.
        new Handler().postDelayed(() -> {
            if ((mItem.getCode() & 1) == 1) {
                if (ivSelected.getVisibility() == View.GONE) {
                    ivSelected.setVisibility(View.VISIBLE);
                }
            } else {
                if (ivSelected.getVisibility() != View.GONE) {
                    ivSelected.setVisibility(View.GONE);
                }
            }
        }, 250);
    }

    /**
     * The lookup runs on the UI thread, and an unknown sender leaves the previous avatar in place.
     */
    public void updateAvatar() {
        if (ivAvatar != null) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                ContactInfo sender = MobileApplication.getInstance().getOriginator(mItem.getSenderId());
                if (sender != null) {
                    ivAvatar.setObjectInfo(sender);
                }
            });
        }
    }
}
