package smile.ringotel.it.sessions.chat;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.ClientUtils;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.audiomessage.AudioPlayer;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.imageview.ImageViewActivity;
import smile.android.api.util.scrollrecyclerlistview.ObservableScrollViewCallbacks;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.OnChatItemClickListener;
import smile.ringotel.it.sessions.chat.getselectednumbersforsms.GetSelNumberFromContactsFragment;
import smile.ringotel.it.sessions.chat.mention.MentionPopup;

public class RingotelChatActivity extends PermissionRequestActivity implements OnChatItemClickListener,
        ObservableScrollViewCallbacks, View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnTouchListener,
        PermissionRequestCallback {

    //region variables
    private AudioPlayer audioPlayer;
    private int currentFragment;
    private Menu currentMenu;
    private SessionInfo sessionInfo;
    private String typingText;
    private int currentSendIcon;
    //endregion

    //region GUI objects
    private EditText etMessage;
    private MentionPopup mentionsPopup;
    private GetSelNumberFromContactsFragment sendSmsToContacts;
    ChatMessagesPaneFragmentR chatMessagesPaneFragment;
    GetSelContactsFragment addToChatFragment;
    //endregion

    //region Flags and indicators
    private boolean showKeyBoard;
    private boolean nowTyping;
    private boolean updatedSession;
    //endregion

    //region BroadcastReceiver

    class LoadFile implements FileTransferListener {

        public LoadFile(MessageInfo messageInfo) {
            try {
                // The listener keeps its own clone, so transferEnded still has this message's
                // content even if the shared instance changes during the transfer. If cloning
                // fails, it falls back to the shared instance.
                this.messageInfo = messageInfo.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
                this.messageInfo = messageInfo;
            }
        }

        private MessageInfo messageInfo;

        @Override
        public void transferStarted(FileInfo currentTransfer) {

        }

        @Override
        public void transferProgress(FileInfo currentTransfer) {

        }

        @Override
        public void transferEnded(FileInfo currentTransfer) {
            closeWaitDialog();
            // The listener detaches on the first end, so it acts once per transfer, and a later
            // transfer of the same file will not reopen a viewer through it.
            currentTransfer.removeTransfrerListener(this);
            Log.e(getClass().getSimpleName(), "transferEnded=" + messageInfo.getContent());
            if (!FileUtils.isGif(currentTransfer.getContent()) && currentTransfer.isImage()) {
                if (!currentTransfer.isLoaded()) {
                    // If the image did not load, the FileInfo gets the content saved in the clone
                    // back. If it did load, the file the connector maps to the clone is deleted
                    // instead.
                    currentTransfer.setContent(messageInfo.getContent(), currentTransfer.getType());
                } else {
                    File ff = null;
                    try {
                        ff = MobileApplication.getInstance().getClientConnector().getFile((FileInfo) messageInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (ff != null) {
                        FileUtils.deleteFile(ff);
                    }
                }
                // Non-GIF images always open in the viewer with noNeedLoading set, whether or not
                // the transfer loaded them.
                final Intent intent = new Intent(RingotelChatActivity.this, ImageViewActivity.class);
                intent.putExtra("name", getName());
                intent.putExtra("noNeedLoading", true);
                intent.putExtra("messageId", currentTransfer.getId());
                intent.putExtra("sessionId", getSessionId());
                startActivityForResult(intent, 47);
            }
            else {
                // Sound files are skipped here. Every other non-image file, and every GIF, is
                // opened from the connector's local file.
                if (!MobileApplication.fileIsSound(currentTransfer)) {
                    try {

                        Log.e("RingotelChatActivity", "transferEnded " + currentTransfer + " getFileName=" + currentTransfer.getFileName());
                        File ff = MobileApplication.getInstance().getClientConnector().getFile(currentTransfer);
                        FileUtils.openFile(RingotelChatActivity.this, ff);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    class ChatBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String description = intent.getAction();

            // The wait dialog is closed for every broadcast, whatever its action.
            closeWaitDialog();
            String sessionId = intent.getStringExtra("sessionId");
            Log.e("RingotelChatActivity", "action =" + description + " updatedSession=" + updatedSession);
            if (IntentConstants.SESSION_CREATED.equals(description)) {
                // A SESSION_CREATED that follows a session update asks for the new session by
                // broadcast and closes this screen. The flag is reset first, so this happens only
                // once. Any other creation just reloads the message list.
                if (updatedSession) {
                    updatedSession = false;
                    Intent intentNew = new Intent(Constants.OPEN_SESSION);
                    intentNew.putExtra("sessionId", sessionId);
                    sendBroadcast(intentNew);
                    close();
                }
                else {
                    chatMessagesPaneFragment.getListViewAdapter().loadMessages();
                }
            }
            else if (IntentConstants.SESSION_UPDATED.equals(description)) {
                // nothing to do
            }
            else if ("clearChatMEssagePane".equals(description)) {
                clearMessageField();
            }
            else if (IntentConstants.SESSIONS_EVENT.equals(description)) {
                int event = intent.getIntExtra("event", -1);
                String sessionID = intent.getStringExtra("sessionId");
                if (sessionID != null) {
                    // Events for another session are dropped. An event without a sessionId is
                    // treated as one for this chat.
                    if (!sessionID.equals(getSessionId()))
                        return;
                }
                if (event == 7) {
                    chatMessagesPaneFragment.getListViewAdapter().removeAllMessages();
                } else if (event == 5) {
                    setSendMessageViewVisibility();
                } else if (event == 2) {
                    if (isClientsChat())
                        getContactInfo().ifPresent(contactInfo -> {
                            String state = MobileApplication.getResourceStateString(contactInfo.getState());
                            TextView tvUserState = findViewById(R.id.tvUserState);
                            tvUserState.setText(state);
                            checkOffline(contactInfo);
                            if (currentMenu != null) {
                                // The menu is cleared before it is rebuilt, so the rebuild does
                                // not add items on top of the old ones.
                                currentMenu.clear();
                                onCreateOptionsMenu(currentMenu);
                            }
                        });
                }
            }
            else if (Constants.IMAGE_LOAD.equals(description)) {
                if (intent.hasExtra("contactId")) {
                    String resourceId = intent.getStringExtra("contactId");
                    // Avatar updates go to whichever pane is shown. 1 or 3 is the add-to-chat
                    // list, 2 is the SMS recipient list, and any other value, including the
                    // default 0, is the message pane.
                    if (currentFragment == 1 || currentFragment == 3)
                        addToChatFragment.updateHolder(resourceId);
                    else if (currentFragment == 2) {
                        sendSmsToContacts.updateHolder(resourceId);
                    }
                    else {
                        chatMessagesPaneFragment.updateHolder(resourceId);
                    }
                }
            }
            else if (Constants.FILE_LOADED.equals(description)) {
                String messageId = intent.getStringExtra("messageId");
                if (messageId == null)
                    return;
                MessageInfo messageInfo = ClientSingleton.getClassSingleton().getClientConnector().getMessageInfo(messageId);
                closeWaitDialog();
                // The wait dialog is closed before this check, so an unknown message id still
                // dismisses it.
                if (messageInfo == null)
                        return;

                // This cast needs every message reported by FILE_LOADED to be a FileInfo.
                FileInfo fileInfo = (FileInfo) messageInfo;
                if (MobileApplication.fileIsSound(fileInfo)) {
                    // The audio player is created once, on the first sound file. If there is no
                    // chat adapter yet, the sound is not played.
                    if (audioPlayer != null)
                        audioPlayer.playWavFile(fileInfo);
                    else {
                        if (getChatAdapter() != null) {
                            audioPlayer = new AudioPlayer(getChatAdapter());
                            audioPlayer.playWavFile(fileInfo);
                        }
                    }
                }
                else if (FileUtils.isImage(messageInfo.getContent()) != null && !messageInfo.getContent().endsWith ( ".vcf" )) {
                    try {
                        File ff = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
                        FileUtils.openFile(RingotelChatActivity.this, ff);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
            else if (IntentConstants.CONTACT_STATE_CHANGED.equals(description) || IntentConstants.CONTACT_STATUS_CHANGED.equals(description) ) {
                String contactId = intent.getStringExtra("contactId");
                getContactInfo().ifPresent(contactInfo -> {
                    // Only a change to the one contact of a client chat updates the header. A null
                    // contactId is ignored.
                    if (contactId != null && isClientsChat() && contactId.equals(contactInfo.getUserID())) {
                        String state = MobileApplication.getResourceStateString(contactInfo.getState());
                        TextView tvUserState = findViewById(R.id.tvUserState);
                        tvUserState.setText(state);
                        checkOffline(contactInfo);
                        if (currentMenu != null) {
                            currentMenu.clear();
                            onCreateOptionsMenu(currentMenu);
                        }

                        if (IntentConstants.CONTACT_STATUS_CHANGED.equals(description)) {
                            if (!sessionInfo.getParties().isEmpty()) {
                                setSendMessageViewVisibility();
                                // The FAB is hidden only when the session status is not -1 and
                                // none of the removed, blocked, requested or not-authorized checks
                                // match.
                                if (sessionInfo.getStatus() != -1 && !MobileApplication.getInstance().ifContactIsNotAuth(sessionInfo) &&
                                        !MobileApplication.getInstance().ifSessionRemoved(sessionInfo) &&
                                        !MobileApplication.getInstance().ifContactRemoved(sessionInfo) &&
                                        !MobileApplication.getInstance().ifContactRequested(sessionInfo) &&
                                        !MobileApplication.getInstance().ifBlockedContactRemoved(sessionInfo)) {
                                    chatMessagesPaneFragment.showFab(false);
                                }
                            }
                        }
                    }
                });
            }
            else if (IntentConstants.CLIENT_STATE_CHANGED.equals(description)) {
                setConnectionLost();
            }
            else if (Constants.CALL_DROPPED.equals(description)) {
                // nothing to do
            }
            else if (Constants.ADD_CALL_LAYOUT.equals(description)) {
                setKeyBoardDown();
            }
            else if (IntentConstants.LOAD_LOCATION_IMAGE.equals(description)) {
                if (chatMessagesPaneFragment != null) {
                    String messageId = intent.getStringExtra("messageId");
                    chatMessagesPaneFragment.setLocation(messageId);
                }
            }
            else if (Constants.HIDE_KEYBOARD.equals(description)) {
                setKeyBoardDown();
            }
            else if (Constants.ADDRESS_LOCATOR.equals(description)) {
                String address = intent.getStringExtra("address");
                if (address != null) {
                    // A location update needs both the address and the message. If the row cannot
                    // be reloaded, the saved address is kept and the error is only printed.
                    MessageInfo messageInfo = (MessageInfo) intent.getSerializableExtra("messageInfo");
                    if (messageInfo != null) {
                        ClientUtils.setLocationMessage(messageInfo.getId(), address);
                        try {
                            chatMessagesPaneFragment.getListViewAdapter().reloadHolder(messageInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            else if (Constants.CANCEL_CALL.equals(description)) {
                MobileApplication.toLog("RingotelChatActivity", "description=" + description + " MobileApplication.getInstance().isRegistered()=" + MobileApplication.getInstance().isRegisterred());
                if (intent.hasExtra("number"))
                    intent.getStringExtra("number");
                // The alert is shown for every CANCEL_CALL. Returning here ends the broadcast
                // handling.
                ClientSingleton.showAlert(RingotelChatActivity.this,
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("ServiceNotAvailable")),
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")));
                return;
            }
            else if (Constants.OPEN_PROFILE.equals(description)) {
                String contactId = intent.getStringExtra("contactId");
                try {
                    ContactInfo st = ClientSingleton.getClassSingleton().getContactByUserId(contactId);
                    if (st != null) {
                        MobileApplication.getInstance().setObjectParsel(st);
                        Intent intent1 = new Intent(RingotelChatActivity.this, ContactProfileViewerActivity.class);
                        intent1.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(st));
                        startActivity(intent1);
                    }
                } catch (Exception e) {
                    // A failure while opening the profile is rethrown unchecked, so it is not
                    // handled inside this receiver.
                    throw new RuntimeException(e);
                }
            }
            else if (Constants.ON_BACK_PRESSED.equals(description)) {
                if (showKeyBoard)
                    setKeyBoardDown();
            }
            else {
                try {
                    // Actions not matched above go to the message pane. If that throws and there
                    // is no session, the screen closes; otherwise the exception is dropped.
                    chatMessagesPaneFragment.action(description, intent);
                }
                catch (Exception e) {
                    if (sessionInfo == null)
                        close();
                }
            }
        }
    }
    //endregion

    //region SearchTextWatcher
    class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                String currentText = s.toString().toLowerCase();
                // A typing update is sent only when the lowercased text differs from typingText
                // and no typing update is in progress. Empty text ends typing instead.
                if (!currentText.equals(typingText) && !nowTyping) {
                    if (currentText.length() != 0)
                        updateTyping();
                    else
                        typingEnd();
                }
                // showKeyBoard makes this block run only on the first non-empty text until the
                // flag is reset.
                if (s.length() > 0 && !showKeyBoard) {
                    showKeyBoard = true;
                    // The record button shows the send icon only when neither SMS nor MMS can be
                    // sent.
                    if (!canSendSMS() && !canSendMMS()) {
                        MobileApplication.setSvgToView((MyImageView) findViewById(R.id.ibAudioRecord), currentSendIcon);
                    }
                    handlerAction(0);
                }
                if (mentionsPopup == null)
                    return;
                // currentText is non-empty here, so the last character exists.
                if (!currentText.isEmpty() && mentionsPopup != null) {
                    char[] chars = s.toString().toCharArray();
                    char lastChar = chars[s.toString().length() - 1];
                    // The popup is refreshed while the last character is not a space or line
                    // break. Typing a space or line break while it is showing dismisses it.
                    if ((lastChar != ' ' && lastChar != '\n') || !mentionsPopup.isShowing()) {
                        if (lastChar == '@') {
                            // For example, "hi @" gives index 3 with a space before it, so
                            // mentions are collected, while "a@" does not open the popup.
                            int myIndex = currentText.lastIndexOf("@");
                            // a mention starts at the beginning or after a space or a line break
                            if (myIndex == 0 || String.valueOf(currentText.toCharArray() [myIndex - 1]).equals(" ")
                            || currentText.toCharArray()[myIndex -1] == '\n') {
                                mentionsPopup.collectMentions(sessionInfo, currentText);
                                if (!mentionsPopup.isShowing())
                                    mentionsPopup.showAsDropDown(etMessage);
                            }
                        } else if (mentionsPopup.isShowing()) {
                            int myIndex = currentText.lastIndexOf("@");
                            char myChar = currentText.toCharArray() [myIndex - 1];
                            mentionsPopup.collectMentions(sessionInfo, String.valueOf(myChar));
                        }
                    }
                    else {
                        mentionsPopup.dismiss();
                    }
                }
                else {
                    // Empty text resets the mention list for this session.
                    mentionsPopup.clear(sessionInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //endregion

    //region ChatHandlerHandlerCallback
    class ChatHandlerHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // The handler dispatches on arg1, not on what.
            switch (msg.arg1) {
                case 0:
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput (etMessage, 0);
                    break;
                case 1:
                    keyBoardDown();
                    break;
                case 3:
                    keyBoardDown();
                    // Case 3 hides the keyboard, schedules finish() 100 ms later, then falls
                    // through to case 2, so the message field is cleared right away, before the
                    // activity closes.
                    TimerExecutor.getInstance().setMyAction(() -> finish()).startWithDelay(100);
                    // falls through
                case 2:
                    clearMessageField();
                    break;
            }
            return true;
        }

        private void keyBoardDown() {
            try {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById(R.id.etChatMessage).getWindowToken(), 0);
                // Focus moves to the container, so the message field no longer holds focus once
                // the keyboard is hidden.
                findViewById(R.id.container_body).requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //endregion
}
