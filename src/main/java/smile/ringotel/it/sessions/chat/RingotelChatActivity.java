package smile.ringotel.it.sessions.chat;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.Optional;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.RingotelNotificationReceiver;
import smile.android.api.util.audiomessage.AudioPlayer;
import smile.android.api.util.scrollrecyclerlistview.ObservableScrollViewCallbacks;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.ringotel.it.sessions.chat.audiomessage.AudioMessageLayout;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.OnChatItemClickListener;
import smile.ringotel.it.sessions.chat.chatmenu.Chatmenu;
import smile.ringotel.it.sessions.chat.getselectednumbersforsms.GetSelNumberFromContactsFragment;
import smile.ringotel.it.sessions.chat.mention.MentionPopup;

/**
 * Static fields are shared by every instance of this activity and live for the whole process, so a
 * new chat screen starts with whatever the previous one left in them.
 */
@SuppressWarnings("deprecation")
public class RingotelChatActivity extends PermissionRequestActivity implements OnChatItemClickListener,
        ObservableScrollViewCallbacks, View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnTouchListener, PermissionRequestCallback {

    public static int FILTER_ALL;
    public static int unReadedMessages;
    public static boolean isMessageSelectedMenuMode;
    private final Handler mHandler;
    private LinearLayout llSendMessageLayout;
    private SessionInfo sessionInfo;
    ChatMessagesPaneFragmentR chatMessagesPaneFragment;
    GetSelContactsFragment addToChatFragment;
    private Chatmenu chatmenu;
    private ConstraintLayout bottomLayout;
    private MentionPopup mentionsPopup;
    private EditText etMessage;
    private int currentFragment;
    private int currentMessageType;
    private AudioPlayer audioPlayer;
    private AudioMessageLayout audiomessage;
    private GetSelNumberFromContactsFragment sendSmsToContacts;
    boolean external;

    /**
     * Only a VISIBLE request is checked against the session's input-pane setting and may become
     * GONE; GONE and INVISIBLE are applied as given.
     */
    private void setBottomLayoutVisibility(int visibility) {
        if (visibility == View.VISIBLE) {
            boolean showInputPane = true;
            try {
                showInputPane = ClientSingleton.getClassSingleton().isShowChatInputMessagePane(sessionInfo);
            } catch (Exception e) {
                // on failure the input pane stays visible
            }
            if (!showInputPane) {
                visibility = View.GONE;
            }
        }
        bottomLayout.setVisibility(visibility);
    }

    public void init(ChatListViewAdapterR adapter) {
        // Runs once, 1000 ms later on the GUI thread, so chatmenu and audioPlayer stay null until
        // then; callers that may run earlier check them for null.
        TimerExecutor.getInstance().setMyAction(() -> {
            chatmenu = new Chatmenu(this);
            audioPlayer = new AudioPlayer(adapter);
            // The chat menu button is hidden only when a session exists and it allows neither chat
            // nor MMS; with no session it stays visible.
            if (sessionInfo != null && !sessionInfo.canChat()
                    && !canSendMMS()) {
                findViewById(R.id.ibChatMenu).setVisibility(View.GONE);
            }
        }).startWithDelayInGUIThread(1000);
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    public ChatListViewAdapterR getChatAdapter() {
        return chatMessagesPaneFragment.getListViewAdapter();
    }

    public void setEtMessage(String text) {
        if (etMessage != null) {
            etMessage.setText(text);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Cleared here and set again in onResume, so it names this session only while the screen
        // is in the foreground.
        RingotelNotificationReceiver.currentSessionInfo = null;
        // An empty draft is not stored. onResume removes the stored draft as it restores it, so
        // each draft is restored at most once.
        if (etMessage != null && !etMessage.getText().toString().isEmpty()) {
            MobileApplication.rightingMessageMap.put(getSessionId(), etMessage.getText().toString());
        }
        setKeyBoardDown();
        if (audioPlayer != null) {
            audioPlayer.stopAudioPlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            initComponents();

        } catch (Exception e) {
            e.printStackTrace();
        }
        setFilter(FILTER_ALL);

        ClientSingleton.toLog("RingotelChatActivity", "RingotelChatActivity onResume sessionInfo=" + sessionInfo);
        if (sessionInfo == null) {
            close();
        } else {
            // The unread count is read before the delivery report is sent.
            unReadedMessages = sessionInfo.getNewMessagesCount();
            SendRequest.sendDeliveryReport(sessionInfo);
            RingotelNotificationReceiver.currentSessionInfo = sessionInfo;
            RingotelNotificationReceiver.hasMessage(IntentConstants.CLEAR_NOTIFICATION);
            final Intent sessionUpdated = new Intent(IntentConstants.SESSION_UPDATED);
            sessionUpdated.putExtra("sessionId", getSessionId());
            sendBroadcast(sessionUpdated);

            final String text = MobileApplication.rightingMessageMap.remove(getSessionId());
            if (text != null) {
                setEtMessage(text);
            }
            setMessageType();
        }
        MobileApplication.toLog("RingotelChatActivity", "CHAT hasExtra(IntentConstants.KEY_MESSAGE_INFO)=" + getIntent().hasExtra("messageInfo"));
        MessageInfo messageInfoFromNotification = null;
        // The serialized MessageInfo extra is read only on API 33 and later. On older versions the
        // messageId branch is tried instead, even when a messageInfo extra is present.
        if (getIntent().hasExtra("messageInfo") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            messageInfoFromNotification = getIntent().getSerializableExtra("messageInfo", MessageInfo.class);
            // Extras are removed once used, so a later resume of the same intent does not jump to
            // the message again.
            getIntent().removeExtra("messageInfo");
        } else if (getIntent().hasExtra("messageId")) {
            final String messageId = getIntent().getStringExtra("messageId");
            if (messageId != null) {
                messageInfoFromNotification = sessionInfo.getMessage(messageId);
            }
            getIntent().removeExtra("messageId");
        }
        if(messageInfoFromNotification != null){
            setSearchedMessageInfo(messageInfoFromNotification);
        }
        setStatusBarColor();
    }

    private void setMessageType() {
        // -1 means no type is chosen yet and falls back to 0; a type chosen earlier survives a
        // resume.
        if (currentMessageType == -1) {
            currentMessageType = 0;
        }
        // The type selector is shown only for dialog type 3. Its choices set currentMessageType to
        // 0 (message) or 1024 (comment).
        if (sessionInfo.getDialogType() == 3) {
            findViewById(R.id.llSendMessageTypeSelectorLayout).setVisibility(View.VISIBLE);
            final View messageType = findViewById(R.id.tvMessageType);
            final View commentType = findViewById(R.id.tvCommentType);

            messageTypeSelector(currentMessageType);

            messageType.setOnClickListener(v -> messageTypeSelector(0));
            commentType.setOnClickListener(v -> messageTypeSelector(1024));
        } else {
            findViewById(R.id.llSendMessageTypeSelectorLayout).setVisibility(View.GONE);
        }
    }

    @Override
    public void setStatusBarColor() {
        ClientSingleton.toLog(getClass().getName(), "ClientSingleton.getClassSingleton().getActiveLine()=" + ClientSingleton.getClassSingleton().getActiveLine() + " false");
        ClientSingleton.toLog("RingotelChatActivity", "ClientSingleton.IS_DARK_THEME = " + ClientSingleton.IS_DARK_THEME);
        super.setStatusBarColor(ClientSingleton.IS_DARK_THEME);
    }


    private void messageTypeSelector(int i) {
        currentMessageType = i;
        final View messageType = findViewById(R.id.tvMessageType);
        final View commentType = findViewById(R.id.tvCommentType);
        // Any value other than 0 highlights the comment tab.
        messageType.setBackgroundResource(currentMessageType == 0 ? R.drawable.chat_selected_type : R.drawable.chat_unselected_type);
        commentType.setBackgroundResource(currentMessageType == 0 ? R.drawable.chat_unselected_type : R.drawable.chat_selected_type);
    }

    @Override
    public void onStart() {
        super.onStart();
        MobileApplication.setChildActivity(this);
    }


    @Override
    public void onStop() {
        MobileApplication.toLog("RingotelChatActivity", "---------------------------------------" + System.currentTimeMillis() + ": onStop");
        // The child activity is released before super.onStop(), while this instance is still the
        // registered one.
        MobileApplication.setChildActivity(null);
        super.onStop();
    }

    public void close() {
        handlerAction(3);
    }

    @Override
    public void onBackPressed() {
        if (mentionsPopup != null && mentionsPopup.isShowing()) {
            mentionsPopup.dismiss();
        } else if (audiomessage != null) {
            audiomessage.onExit();
        } else if (isMessageSelectedMenuMode) {
            clearSelectedHolders();
        } else if (chatmenu != null && chatmenu.isChatmenuShown()) {
            llSendMessageLayout.requestLayout();
            chatmenu.chatmenuDown();
            setKeyBoardDown();
        } else if (currentFragment == 0) {
            closeChat();
            super.onBackPressed();
        } else {
            try {
                displayView(0);//FRAGMENT_CHAT_MESSAGES_PANE
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                MobileApplication.toLog("RingotelChatActivity", "android.R.id.home pressed currentFragment = " + currentFragment + " hash=" + hashCode());
                setKeyBoardDown();
                if (isMessageSelectedMenuMode) {
                    clearSelectedHolders();
                    // The return to the messages pane waits 50 ms, after the selection has been
                    // cleared.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                displayView(0);//FRAGMENT_CHAT_MESSAGES_PANE
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }, 50);
                } else if (currentFragment == 0) { //FRAGMENT_CHAT_MESSAGES_PANE
                    closeChat();
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                displayView(0);//FRAGMENT_CHAT_MESSAGES_PANE
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }, 50);
                    // Only this branch consumes the event. The other home paths still reach
                    // super.onOptionsItemSelected.
                    return true;
                }
                break;

            case R.id.action_filter:
                hideSelection();
                setFilterVisible();
                break;
            case R.id.action_change_name:
                hideSelection();
                changeSessionName();
                break;
            case R.id.action_delete_messages:
                clearChat();
                break;
            case R.id.action_add_participant:
                hideSelection();
                mHandler.postDelayed(() -> {
                    try {
                        displayView(1);//FRAGMENT_ADD_TO_CHAT
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 50);
                break;
            case R.id.group_notification:
                hideSelection();
                // A missing "nodisturb" property counts as false, so the first toggle sets the
                // checked state to false.
                final boolean noDisturb = Optional.ofNullable(sessionInfo.getProperty("nodisturb"))
                        .map(value -> (boolean) value)
                        .orElse(false);
                final boolean isDisturb = !noDisturb;
                item.setChecked(isDisturb);
                MobileApplication.getInstance().noDisturb(sessionInfo, isDisturb);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void hideSelection() {
        clearSelectedHolders();
        if (chatmenu != null) {
            chatmenu.chatmenuDown();
        }
    }

    public void displayView(int fragmentId) {
        Log.e("RingotelChatActivity", "displayView=" + fragmentId);
        // currentFragment changes even for ids with no case below, for example 4, which then get
        // no transaction but still get the menu and title refreshed.
        currentFragment = fragmentId;
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        switch (currentFragment) {
            case 0://FRAGMENT_CHAT_MESSAGES_PANE
                // The pane fragment is created once and reused. On reuse, its adapter's findItems
                // is called with that fixed argument instead of a new adapter being built.
                if (chatMessagesPaneFragment == null) {
                    chatMessagesPaneFragment = ChatMessagesPaneFragmentR.newInstance(sessionInfo);
                } else {
                    if (chatMessagesPaneFragment.getListViewAdapter() != null) {
                        chatMessagesPaneFragment.getListViewAdapter().findItems("#$reload#$");
                    }
                }
                ft.replace(R.id.container_body, chatMessagesPaneFragment, "chatMessagesPaneFragment");
                // commitAllowingStateLoss lets the switch happen after onSaveInstanceState. The
                // cost is that the change may be lost if the activity is restored.
                ft.commitAllowingStateLoss();
                break;
            case 1://FRAGMENT_ADD_TO_CHAT
            // Ids 1 and 3 share one fragment; the last argument is true only for 1.
            case 3:
                addToChatFragment = GetSelContactsFragment.newInstance(true, getSessionId(), currentFragment == 1);
                // The static selection is cleared on every open, so picks from an earlier visit
                // are not carried over.
                GetSelContactsFragment.checkedItems.clear();
                ft.replace(R.id.container_body, addToChatFragment, "addToChatFragment");
                ft.commitAllowingStateLoss();
                break;
            case 2://FRAGMENT_SEND_SMS
                setKeyBoardDown();
                // The SMS picker starts with the text currently in the message field.
                sendSmsToContacts = GetSelNumberFromContactsFragment.newInstance(getSessionId(), etMessage.getText().toString());
                GetSelNumberFromContactsFragment.checkedItems.clear();
                ft.replace(R.id.container_body, sendSmsToContacts, "sendSmsToContacts");
                ft.commitAllowingStateLoss();
                break;
            default:
                break;
        }
        inflateMenu();
        showTitle();
        // Leaving the pane only lowers the chat menu. Returning to it also clears any message
        // selection.
        if (currentFragment != 0) {
            if (chatmenu.isChatmenuShown()) {
                chatmenu.chatmenuDown();
            }
        } else {
            hideSelection();
        }
    }

    public void setState(int state) {
        // The state text is updated only while the state line is showing; a hidden line stays
        // hidden.
        if (findViewById(R.id.tvUserState).getVisibility() == View.VISIBLE) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                String stateContent = MobileApplication.getResourceStateString(state);
                ((TextView) findViewById(R.id.tvUserState)).setText(stateContent);
            });
        }
    }

    public void showTitle() {
        // The whole update runs on the UI thread inside one try, so any failure leaves the toolbar
        // partly updated and is only printed.
        TimerExecutor.getInstance().runOnUiThread(() -> {
            try {
                if (currentFragment == 0) {//FRAGMENT_CHAT_MESSAGES_PANE
                    MessageInfo lastMessage = sessionInfo.getLastMessage();
                    String title = sessionInfo.toString();
                    if (external) {
                        findViewById(R.id.tvUserState).setVisibility(View.GONE);
                    } else if (sessionInfo.getStatus() == 4
                            || sessionInfo.getStatus() == 5) {
                        if (!sessionInfo.isPublic()) {
                            ((TextView) findViewById(R.id.tvUserState))
                                    .setText(getString(ClientSingleton.getClassSingleton()
                                            .getStringResourceId("chat_removed")));
                        }
                    } else if (lastMessage != null && lastMessage.getType() == 14) {
                        String typingString = getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_message_typing")).toLowerCase();
                        if (sessionInfo.isGroup()) {
                            String senderId = lastMessage.getSenderId();
                            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(senderId);
                            if (contactInfo != null) {
                                typingString = contactInfo + " " + typingString;
                            }
                        }

                        ((TextView) findViewById(R.id.tvUserState)).setText(typingString);
                        if (findViewById(R.id.tvUserState).getVisibility() == View.GONE) {
                            findViewById(R.id.tvUserState).setVisibility(View.VISIBLE);
                        }
                    } else if (isClientsChat()) {
                        getContactInfo().ifPresent(contactInfo -> {
                            // A contact state of -1 hides the state line instead of showing a
                            // state string.
                            if (contactInfo.getState() != -1) {
                                String stateContent = MobileApplication.getResourceStateString(contactInfo.getState());
                                ((TextView) findViewById(R.id.tvUserState)).setText(stateContent);
                                if (findViewById(R.id.tvUserState).getVisibility() == View.GONE) {
                                    findViewById(R.id.tvUserState).setVisibility(View.VISIBLE);
                                }
                            } else if (findViewById(R.id.tvUserState).getVisibility() == View.VISIBLE) {
                                findViewById(R.id.tvUserState).setVisibility(View.GONE);
                            }
                        });
                    } else if (findViewById(R.id.tvUserState).getVisibility() == View.VISIBLE) {
                        findViewById(R.id.tvUserState).setVisibility(View.GONE);
                    }
                    ((TextView) findViewById(R.id.tvUserName)).setText(title);
                } else {
                    if (currentFragment == 1) {
                        ((TextView) findViewById(R.id.tvUserName))
                                .setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("action_add_participant")));
                    } else if (currentFragment != 4) {
                        ((TextView) findViewById(R.id.tvUserName))
                                .setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("action_send_message")));
                    }
                    Log.e(MobileApplication.TAG_LOG, "currentFragment = " + currentFragment);
                    //state
                    if (findViewById(R.id.tvUserState).getVisibility() != View.GONE) {
                        findViewById(R.id.tvUserState).setVisibility(View.GONE);
                    }
                }
                findViewById(R.id.chat_toolbar).requestLayout();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
