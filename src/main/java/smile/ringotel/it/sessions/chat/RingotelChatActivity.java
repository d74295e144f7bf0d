/*
 * Runs the screen for one chat session. It finds the session from the launching intent or from an
 * object handed over through the singleton, builds the toolbar, the input bar and the menus, and
 * swaps fragments in container_body between the message pane (0), the add-participant and forward
 * pickers (1 and 3) and the SMS-number picker (2). Text, mentions, replies, files, photos and
 * audio messages go out through SendRequest, FileUtils and AudioCaller. One ChatBroadcastReceiver,
 * registered on the first resume, feeds client events back into the pane, the title and the menu.
 * Selection, the current fragment, the message type and the reply tag on llReplayLayout are shared
 * state that the menu builders read. Keyboard, clear-field and close requests all pass through
 * handlerAction to ChatHandlerHandlerCallback on the main looper.
 */
package smile.ringotel.it.sessions.chat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import com.google.android.gms.maps.model.LatLng;
import org.json.JSONException;
import smile.MainActivity;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.ringotel.it.settings.webview.WebviewActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientUtils;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.location.ContactAddress;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.RingotelNotificationReceiver;
import smile.android.api.util.audiomessage.AudioPlayer;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.images.imageview.ImageViewActivity;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.scrollrecyclerlistview.ObservableScrollViewCallbacks;
import smile.android.api.util.scrollrecyclerlistview.ScrollState;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup.PRGroupSessionInfoActivity;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.ringotel.it.sessions.chat.audiomessage.AudioMessageLayout;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.OnChatItemClickListener;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;
import smile.ringotel.it.sessions.chat.chatmenu.Chatmenu;
import smile.ringotel.it.sessions.chat.details.RecordDetailsActivity;
import smile.ringotel.it.sessions.chat.getselectednumbersforsms.GetSelNumberFromContactsFragment;
import smile.ringotel.it.sessions.chat.mention.MentionPopup;
import smile.ringotel.it.sessions.chat.utils.ShareMessages;
import smile.ringotel.it.sessions.groupsessions.GroupSessionInfoActivity;

/**
 * The activity is itself the listener for its toolbar items, view clicks, touches, list-item
 * callbacks and scroll events. Most callbacks below therefore dispatch on a view id or menu item
 * id, and a new clickable view needs a case added there rather than its own listener.
 */
@SuppressWarnings("deprecation")
public class RingotelChatActivity extends PermissionRequestActivity implements OnChatItemClickListener,
        ObservableScrollViewCallbacks, View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnTouchListener, PermissionRequestCallback {

    /**
     * Not assigned in this class, so it keeps the int default 0. It sits below FILTER_STAR 1,
     * FILTER_FILES 2, FILTER_LINKS 3 and FILTER_CALLS 4, and setFilter compares CURRENT_FILTER
     * against these values to choose which underline view to show.
     */
    public static int FILTER_ALL;
    /**
     * Static, so it is shared by every instance of the screen. onResume refreshes it from
     * sessionInfo.getNewMessagesCount() before sending the delivery report, so it holds the count
     * as it stood when the chat was opened.
     */
    public static int unReadedMessages;

    /**
     * Static and shared by every instance. addToSelectedHolders sets it and clearSelectedHolders
     * clears it. onCreateOptionsMenu reads it to choose message_menu over the chat menus, and back
     * and home presses read it to leave selection before anything else.
     */
    public static boolean isMessageSelectedMenuMode; //Message selected mode to make actions
    /**
     * Bound to the main looper in the constructor, so its short delayed posts (50 ms returns to
     * the pane, conference actions) always run on the UI thread, whatever thread posts them.
     */
    private final Handler mHandler;
    private LinearLayout llSendMessageLayout;
    private SessionInfo sessionInfo;
    ChatMessagesPaneFragmentR chatMessagesPaneFragment;
    GetSelContactsFragment addToChatFragment;
    private Chatmenu chatmenu;
    private ConstraintLayout bottomLayout;
    private MentionPopup mentionsPopup;
    private EditText etMessage;
    /**
     * Id of the fragment now in container_body: 0 is the message pane, 1 the add-participant
     * picker, 2 the SMS-number picker and 3 the forward picker. Menus, title, back handling and
     * search routing all branch on it, so displayView must be the only place that changes it.
     */
    private int currentFragment;
    /**
     * Type code handed to every send call: 0 for a plain message and 1024 for a comment, which the
     * selector shown for dialog type 3 chooses. setMessageType turns -1 into 0 before the selector
     * is drawn.
     */
    private int currentMessageType;
    private AudioPlayer audioPlayer;
    private AudioMessageLayout audiomessage;
    private GetSelNumberFromContactsFragment sendSmsToContacts;
    boolean external;
	private Menu currentMenu;

	/**
	 * Holders the user picked in selection mode, in the order they were picked. The menu builder
	 * and the reply and forward actions decide mostly from element 0, so the first pick sets which
	 * actions are offered.
	 */
	private final List<ViewHolder> selectedHolders;

	/**
	 * A single instance on purpose. The picker menu adds it to etSearch and the pane menus remove
	 * it, and removeTextChangedListener only finds the very object that was added, so rebuilding
	 * the menu does not stack watchers.
	 */
	private final SearchContactsWatcher searchContactsWatcher;

    private ProgressDialog waitDialog;
    private boolean isSearchLayoutVisibility = false;
    private final List<ContactInfo> mentions;
    private int currentPhoneIcon;
    /**
     * Computed by checkOffline. It hides the plain audio-call menu item when the one-party chat's
     * contact is judged unreachable.
     */
    private boolean offline;

    /**
     * Temporary file handed to the camera as EXTRA_OUTPUT. The result for request 44 sends it
     * through getPhoto, so it must survive until that result arrives.
     */
    private File pictureImagePath = null;
    private ChatBroadcastReceiver chatBroadcastReceiver;
    private RecordDetailsActivity recordDetailsActivity;
    /**
     * Set to true on the first non-empty text and never reset in this class. Once the user has
     * typed, initSvnImages and the back-press broadcast treat the keyboard as in use.
     */
    private boolean showKeyBoard;

    /**
     * Set by updateSessionMembers after a membership request. The next SESSION_CREATED broadcast
     * then opens the resulting session and closes this screen instead of only reloading messages,
     * and clears the flag.
     */
    private boolean updatedSession;
    public static int FILTER_STAR=1;
    public static int FILTER_FILES=2;
    public static int FILTER_LINKS=3;
    public static int FILTER_CALLS=4;
    /**
     * Guards the typing indication. While it is true no new "typing" notice is scheduled;
     * typingEnd clears it when the text is sent or emptied.
     */
    private boolean nowTyping;
    private String typingText;
    private final Handler mTypingHandler;
    private int currentSendIcon;
    /**
     * Posted by updateTyping 100 ms after a change. Because nowTyping then blocks further
     * scheduling, other parties get one "typing" notice per typing burst, not one per keystroke.
     */
    private final Runnable updateTypingText;

    /**
     * Static, starts at -1 to mean "no filter chosen yet". setFilter uses that state to record the
     * first filter without reloading the list.
     */
    public static int CURRENT_FILTER=-1;
    private TextView tvConnectionLost;
    private MyMenu adServices;
    /**
     * Main-looper handler whose callback is ChatHandlerHandlerCallback. handlerAction posts arg1
     * codes to it, so keyboard and close work always runs on the UI thread after the current event
     * finishes.
     */
    private final Handler mChatHandler;
    /**
     * The message to scroll to once the messages are loaded (opened from a notification or a
     * search); the message pane clears it when it is shown.
     */
    private MessageInfo searchedMessageInfo;

    /**
     * Every handler is bound to the main looper and the typing runnable is built here, so they
     * exist before onCreate and can be posted to from any thread.
     */
    public RingotelChatActivity() {
        mHandler = new Handler(Looper.getMainLooper());
        selectedHolders = new ArrayList<>();
        searchContactsWatcher = new SearchContactsWatcher();
        mentions = new ArrayList<>();
        mTypingHandler = new Handler(Looper.getMainLooper());
        // Tells the other parties once that the user is typing; typingEnd tells them it stopped.
        updateTypingText = () -> {
            if (sessionInfo == null || etMessage == null) {
                return;
            }
            nowTyping = true;
            // Stored lowercased because SearchTextWatcher compares its own lowercased text against
            // this value before scheduling another indication.
            typingText = etMessage.getText().toString().toLowerCase();
            SendRequest.sendTypingIndication(this, sessionInfo, true);
        };
        mChatHandler = new Handler(Looper.getMainLooper(), new ChatHandlerHandlerCallback());
    }

    /**
     * Only inflates the layout, registers the gallery-pick action and resolves the session. View
     * binding, receivers and the first fragment wait for onResume through initComponents, so the
     * screen is built only once the session is known.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_activity);
        // Media picked from the gallery entry goes into the chat.
        setActionForPickMedia(uri -> sendFile(uri, false));
        systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("chatColorAccent");
        // Without a session there is nothing to show.
        if (!loadSessionInfo()) {
            finish();
        }
    }

    /**
     * The session of the screen: the one named by the "sessionId" extra, else a session handed
     * over with setObjectParsel (one that has no id yet).
     */
    private boolean loadSessionInfo() {
        // Resolved once and then kept. The handed-over object is cleared from the singleton after
        // it is taken, so a later reader of that slot does not pick up the same session again.
        if (sessionInfo == null) {
            String sessionId = getIntent().getStringExtra("sessionId");
            if (sessionId != null) {
                sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(sessionId);
            } else if (ClientSingleton.getClassSingleton().getObjectParsel() instanceof SessionInfo) {
                sessionInfo = (SessionInfo) ClientSingleton.getClassSingleton().getObjectParsel();
                ClientSingleton.getClassSingleton().setObjectParsel(null);
            }
        }
        return sessionInfo != null;
    }

    /**
     * Runs on every resume: the first time it binds the views to the session, sets up the input
     * bar, the filters and the receivers, and shows the messages.
     */
    private void initComponents() {
        // The receiver doubles as a done-once flag: initReceivers near the end creates it, so
        // every resume after the first full run returns here and keeps the views already bound.
        if (!loadSessionInfo() || chatBroadcastReceiver != null) {
            return;
        }
        external = isExternalChat();
        printSessionInfoData();
        getContactInfo().ifPresent(this::checkOffline);
        // The combined icons offer the application and the phone network.
        currentPhoneIcon = ClientSingleton.getClassSingleton().getRawResourceId(
                getContactInfo().filter(contactInfo -> contactInfo.isUser() && !contactInfo.getPhoneNumbers().isEmpty()).isPresent()
                        ? "chat_phone_comby" : "chat_phone");
        // Example: a session that can send neither SMS nor MMS gets "chat_send_mess"; if SMS or
        // MMS is possible, a session that can also chat gets "chat_send_comby", otherwise
        // "chat_send_sms". initSvnImages reads this value, so it must be set first.
        currentSendIcon = ClientSingleton.getClassSingleton().getRawResourceId(
                !canSendSMS() && !canSendMMS() ? "chat_send_mess" : sessionInfo.canChat() ? "chat_send_comby" : "chat_send_sms");

        llSendMessageLayout = findViewById(R.id.llSendMessageLayout);
        bottomLayout = findViewById(R.id.chatBottomLayout);
        tvConnectionLost = findViewById(R.id.tvConnectionLost);
        etMessage = findViewById(R.id.etChatMessage);
        // This watcher on the input field drives the typing indications, the switch of the send
        // icon on the first character and the mention popup.
        etMessage.addTextChangedListener(new SearchTextWatcher());
        MobileApplication.getInstance().setCursorColor(etMessage, ContextCompat.getColor(this, R.color.cursorColor));
        mentionsPopup = new MentionPopup(this);

        initSvnImages();
        // The send button sends the typed text; with no text it records an audio message.
        findViewById(R.id.ibAudioRecord).setOnClickListener(v -> {
            if (etMessage.getText().toString().trim().isEmpty()) {
                openMessageRecorder();
            } else {
                sendMessage(false);
            }
        });
        // Receivers go up before the pane is shown, so events arriving while the first fragment
        // loads reach it. displayView uses bottomLayout and etMessage, which are found above.
        initReceivers();
        displayView(0);
        setConnectionLost();
    }

    public MessageInfo getSearchedMessageInfo() {
        return searchedMessageInfo;
    }

    public void setSearchedMessageInfo(MessageInfo searchedMessageInfo) {
        this.searchedMessageInfo = searchedMessageInfo;
    }


    /**
     * Only a VISIBLE request is checked against isShowChatInputMessagePane; GONE is applied as
     * asked. If that check throws, the pane stays visible.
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

    /**
     * Builds chatmenu and audioPlayer one second later on the UI thread. Until then both are null,
     * which is why onBackPressed, onClick and the play methods check them, and why playback can
     * create its own player from the adapter.
     */
    public void init(ChatListViewAdapterR adapter) {
        TimerExecutor.getInstance().setMyAction(() -> {
            chatmenu = new Chatmenu(this);
            audioPlayer = new AudioPlayer(adapter);
            if (sessionInfo != null && !sessionInfo.canChat()
                    && !canSendMMS()) {
                findViewById(R.id.ibChatMenu).setVisibility(View.GONE);
            }
        }).startWithDelayInGUIThread(1000);
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Delegates to the pane fragment that displayView(0) creates, so it is usable only after the
     * pane has been shown once.
     */
    public ChatListViewAdapterR getChatAdapter() {
        return chatMessagesPaneFragment.getListViewAdapter();
    }

    public void setEtMessage(String text) {
        if (etMessage != null) {
            etMessage.setText(text);
        }
    }


    /**
     * Unsent text is kept in rightingMessageMap under the session id and restored by onResume.
     * Clearing the notification receiver's currentSessionInfo here and setting it again in
     * onResume makes it name this session only while the screen is in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        RingotelNotificationReceiver.currentSessionInfo = null;
        if (etMessage != null && !etMessage.getText().toString().isEmpty()) {
            MobileApplication.rightingMessageMap.put(getSessionId(), etMessage.getText().toString());
        }
        setKeyBoardDown();
        if (audioPlayer != null) {
            audioPlayer.stopAudioPlayer();
        }
    }

    /**
     * Order matters. initComponents binds views and registers the receiver, then
     * setFilter(FILTER_ALL) runs. On the very first call CURRENT_FILTER is -1, so it only records
     * 0 without reloading; on later resumes it is already 0 and returns at once.
     */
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
            unReadedMessages = sessionInfo.getNewMessagesCount();
            SendRequest.sendDeliveryReport(sessionInfo);
            RingotelNotificationReceiver.currentSessionInfo = sessionInfo;
            RingotelNotificationReceiver.hasMessage(IntentConstants.CLEAR_NOTIFICATION);
            final Intent sessionUpdated = new Intent(IntentConstants.SESSION_UPDATED);
            sessionUpdated.putExtra("sessionId", getSessionId());
            sendBroadcast(sessionUpdated);

            // remove rather than get, so a restored draft is used once; onPause puts it back if
            // the field is still non-empty.
            final String text = MobileApplication.rightingMessageMap.remove(getSessionId());
            if (text != null) {
                setEtMessage(text);
            }
            setMessageType();
        }
        MobileApplication.toLog("RingotelChatActivity", "CHAT hasExtra(IntentConstants.KEY_MESSAGE_INFO)=" + getIntent().hasExtra("messageInfo"));
        MessageInfo messageInfoFromNotification = null;
        // On API 33 and newer the typed getSerializableExtra reads a passed MessageInfo.
        // Otherwise, or when that extra is absent, a "messageId" extra is looked up in the
        // session. Both extras are removed after reading, so a later resume does not scroll to the
        // same message again.
        if (getIntent().hasExtra("messageInfo") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            messageInfoFromNotification = getIntent().getSerializableExtra("messageInfo", MessageInfo.class);
            getIntent().removeExtra("messageInfo");
        } else if (getIntent().hasExtra("messageId")) {
            final String messageId = getIntent().getStringExtra("messageId");
            if (messageId != null) {
                messageInfoFromNotification = sessionInfo.getMessage(messageId);
            }
            getIntent().removeExtra("messageId");
        }
        // The pane scrolls to this message once its messages are loaded.
        if(messageInfoFromNotification != null){
            setSearchedMessageInfo(messageInfoFromNotification);
        }
        setStatusBarColor();
    }

    /**
     * The message/comment selector appears only for dialog type 3. Its two taps set
     * currentMessageType to 0 or 1024, which later sends pass on.
     */
    private void setMessageType() {
        if (currentMessageType == -1) {
            currentMessageType = 0;
        }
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


    /**
     * Any code other than 0 highlights the comment tab, so 1024 and every other non-zero value
     * look the same.
     */
    private void messageTypeSelector(int i) {
        currentMessageType = i;
        final View messageType = findViewById(R.id.tvMessageType);
        final View commentType = findViewById(R.id.tvCommentType);
        messageType.setBackgroundResource(currentMessageType == 0 ? R.drawable.chat_selected_type : R.drawable.chat_unselected_type);
        commentType.setBackgroundResource(currentMessageType == 0 ? R.drawable.chat_unselected_type : R.drawable.chat_selected_type);
    }

    /**
     * The application keeps this screen as its child activity from onStart until onStop clears it.
     */
    @Override
    public void onStart() {
        super.onStart();
        MobileApplication.setChildActivity(this);
    }


    @Override
    public void onStop() {
        MobileApplication.toLog("RingotelChatActivity", "---------------------------------------" + System.currentTimeMillis() + ": onStop");
        MobileApplication.setChildActivity(null);
        super.onStop();
    }

    /**
     * Code 3 hides the keyboard, clears the field through the fall-through to code 2, and finishes
     * the activity 100 ms later.
     */
    public void close() {
        handlerAction(3);
    }

    /**
     * Each press undoes one layer, in this order: mention popup, audio recorder, message
     * selection, open chat menu, then a non-pane fragment (back to the pane). Only on the pane
     * does it close the chat, passing the session id and ACTION_UPDATE_LIST to the caller through
     * closeChat before the default back handling.
     */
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
            // In selection mode the selection is cleared and the pane shown 50 ms later. On the
            // pane the chat closes. In a picker the pane returns after 50 ms and true is returned,
            // so the default up handling does not run.
            case android.R.id.home:
                MobileApplication.toLog("RingotelChatActivity", "android.R.id.home pressed currentFragment = " + currentFragment + " hash=" + hashCode());
                setKeyBoardDown();
                if (isMessageSelectedMenuMode) {
                    clearSelectedHolders();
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
                // Reads the session's "nodisturb" property, treating a missing value as false. The
                // item is checked with the opposite value, which is then passed to noDisturb.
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

    /**
     * Picker cases always build a new fragment and empty that picker's static checkedItems, so
     * earlier picks do not carry over. The pane fragment is built once and reused; on later
     * returns findItems("#$reload#$") makes its adapter reload. commitAllowingStateLoss lets the
     * swap run even after the state has been saved. After the swap the toolbar and title are
     * rebuilt. Leaving the pane closes the chat menu; returning to it clears any selection.
     */
    public void displayView(int fragmentId) {
        Log.e("RingotelChatActivity", "displayView=" + fragmentId);
        currentFragment = fragmentId;
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction ft = fragmentManager.beginTransaction();
        switch (currentFragment) {
            case 0://FRAGMENT_CHAT_MESSAGES_PANE
                if (chatMessagesPaneFragment == null) {
                    chatMessagesPaneFragment = ChatMessagesPaneFragmentR.newInstance(sessionInfo);
                } else {
                    if (chatMessagesPaneFragment.getListViewAdapter() != null) {
                        chatMessagesPaneFragment.getListViewAdapter().findItems("#$reload#$");
                    }
                }
                ft.replace(R.id.container_body, chatMessagesPaneFragment, "chatMessagesPaneFragment");
                ft.commitAllowingStateLoss();
                break;
            case 1://FRAGMENT_ADD_TO_CHAT
            case 3:
                // The same picker serves both flows: the last argument is true only for 1, adding
                // participants, and false for 3, forwarding selected messages.
                addToChatFragment = GetSelContactsFragment.newInstance(true, getSessionId(), currentFragment == 1);
                GetSelContactsFragment.checkedItems.clear();
                ft.replace(R.id.container_body, addToChatFragment, "addToChatFragment");
                ft.commitAllowingStateLoss();
                break;
            case 2://FRAGMENT_SEND_SMS
                setKeyBoardDown();
                // The SMS picker gets the current text so it can be sent to the numbers the user
                // picks.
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
        if (currentFragment != 0) {
            if (chatmenu.isChatmenuShown()) {
                chatmenu.chatmenuDown();
            }
        } else {
            hideSelection();
        }
    }

    /**
     * Updates the subtitle only while it is already visible, and on the UI thread through
     * TimerExecutor, so it may be called from any thread.
     */
    public void setState(int state) {
        if (findViewById(R.id.tvUserState).getVisibility() == View.VISIBLE) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                String stateContent = MobileApplication.getResourceStateString(state);
                ((TextView) findViewById(R.id.tvUserState)).setText(stateContent);
            });
        }
    }

    /**
     * Runs on the UI thread through TimerExecutor. On the pane the subtitle is chosen in order:
     * hidden for external chats; "chat_removed" for non-public sessions with status 4 or 5; a
     * typing notice when the last message has type 14, prefixed with the sender in groups; the
     * contact's state for one-party chats unless it is -1; otherwise hidden. Other fragments get a
     * fixed title, except 4, which leaves it alone. Exceptions are logged and swallowed.
     */
    public void showTitle() {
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

	/**
	 * Rebuilt whenever the menu is invalidated and, from the receiver, by clearing and calling it
	 * directly. It picks one of these menus: message_menu in selection mode; chat_public_menu,
	 * external_session_menu, chat_menu or empty_menu on the pane; add_to_chat_menu in pickers.
	 * Then it adjusts the items shared by several of them: pin, delete and leave.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Kept so that setSearchVisibility, setReplyMenuItemVisibility and the pin action can
		// change items after the menu is built.
		currentMenu = menu;

		ImageCache imageCache = MobileApplication.getInstance().getImageCache();
		if (!isClientsChat()){
			for (ContactInfo contactInfo : sessionInfo.getParties()) {
                MobileApplication.toLog("RingotelChatActivity", "group parties contactInfo=" + contactInfo + " userId=" + contactInfo.getUserID());
            }
		}
		Log.e(MobileApplication.TAG_LOG, "onCreateOptionsMenu currentFragment = " + currentFragment);
		if ((currentFragment == 0) && isMessageSelectedMenuMode) {
			findViewById(R.id.tvUserName).setVisibility(View.GONE);
			findViewById(R.id.tvUserState).setVisibility(View.GONE);
		} else {
			findViewById(R.id.tvUserName).setVisibility(View.VISIBLE);
			if (currentFragment == 1 || currentFragment == 3){
				if (findViewById(R.id.tvUserState).getVisibility() != View.GONE)
					findViewById(R.id.tvUserState).setVisibility(View.GONE);
			} else if (!((TextView)findViewById(R.id.tvUserState)).getText().toString().isEmpty())
				findViewById(R.id.tvUserState).setVisibility(View.VISIBLE);
		}

		// In selection mode each item depends on the type of the first selected holder: copy and
		// share are hidden for type 10 and star for type 8. Reply is hidden in channels or when
		// that type is neither 1 nor 20. Forward is shown only for types 20, 1, 2 and 8.
		if (currentFragment == 0) {
			if (isMessageSelectedMenuMode) {
				MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.action_button_height);
				getMenuInflater().inflate(R.menu.message_menu, menu);

				MenuItem copy = menu.findItem(R.id.action_copy);
				if (selectedHolders.isEmpty() || (selectedHolders.get(0).mItem.getType() != 10)) {
					copy.setOnMenuItemClickListener(this);
					Bitmap svgBitmap = imageCache.getSvgBitmap(
							ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_copy_night") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_copy"),
							false);
					copy.setIcon(new BitmapDrawable(getResources(), svgBitmap));
				} else {
					copy.setVisible(false);
				}

				MenuItem select = menu.findItem(R.id.action_select);
				if (selectedHolders.isEmpty() || (selectedHolders.get(0).mItem.getType() != 8)) {
					select.setOnMenuItemClickListener(this);
					Bitmap svgBitmap = imageCache.getSvgBitmap(
							ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star_night") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_star"),
							false);
					select.setIcon(new BitmapDrawable(getResources(), svgBitmap));
				} else {
					select.setVisible(false);
				}

				MenuItem reply = menu.findItem(R.id.action_reply);
				boolean ifReplyInvisible = !selectedHolders.isEmpty() && (selectedHolders.get(0).mItem.getType() != 1 && selectedHolders.get(0).mItem.getType() != 20);
				if (sessionInfo.isChannel() ? true : ifReplyInvisible) {
					reply.setVisible(false);
				} else {
					reply.setOnMenuItemClickListener(this);
					Bitmap svgBitmap = imageCache.getSvgBitmap(
							ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_reply_night") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_reply"),
							false);
					reply.setIcon(new BitmapDrawable(getResources(), svgBitmap));
				}

				MenuItem share = menu.findItem(R.id.action_share);
				if (selectedHolders.isEmpty() || (selectedHolders.get(0).mItem.getType() != 10)) {
					share.setOnMenuItemClickListener(this);
				} else {
					share.setVisible(false);
				}

				MenuItem delete = menu.findItem(R.id.action_delete);
				Bitmap svgBitmap = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_trash"), false);
				delete.setIcon(new BitmapDrawable(getResources(), svgBitmap));
				delete.setVisible(true);
				delete.setOnMenuItemClickListener(this);

				MenuItem editMenuItem = menu.findItem(R.id.action_edit);
				// Edit needs one own type-1 message, a session whose status is not -3 and whose
				// dialog type is not 3, and an age under 3,600,000 ms. Example: a message sent 59
				// minutes ago is 3,540,000 ms old and can be edited; at 61 minutes the item is
				// hidden.
				if ((selectedHolders.size() == 1) && (selectedHolders.get(0).mItem.getType() == 1)) {
					ViewHolder vh = selectedHolders.get(0);
					boolean sessionAllowsEdit = sessionInfo.getStatus() != -3 && sessionInfo.getDialogType() != 3;
					boolean isOwnMessage = vh.isRightSide;
					// own messages can be edited within one hour
					boolean isUnderOneHour = System.currentTimeMillis() - vh.mItem.getTime() < 60 * 60 * 1000;

					if (sessionAllowsEdit && isOwnMessage && isUnderOneHour) {
						svgBitmap = imageCache.getSvgBitmap(
								ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_edit_night") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_edit"),
								false);
						editMenuItem.setIcon(new BitmapDrawable(getResources(), svgBitmap));
						editMenuItem.setVisible(true);
						editMenuItem.setOnMenuItemClickListener(this);
					} else {
						editMenuItem.setVisible(false);
					}
				} else {
					editMenuItem.setVisible(false);
				}

				MenuItem forwardMenuItem = menu.findItem(R.id.action_send);
				forwardMenuItem.setOnMenuItemClickListener(this);
				Bitmap svgBitmap1 = imageCache.getSvgBitmap(
						ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_forward_night") : ClientSingleton.getClassSingleton().getRawResourceId("mess_menu_forward"),
						false);
				forwardMenuItem.setIcon(new BitmapDrawable(getResources(), svgBitmap1));
				forwardMenuItem.setVisible(!selectedHolders.isEmpty() && (selectedHolders.get(0).mItem.getType() == 20 ||
						selectedHolders.get(0).mItem.getType() == 1 || (selectedHolders.get(0).mItem.getType()
						== 2) || selectedHolders.get(0).mItem.getType() == 8));

				setKeyBoardDown();

			} else {
				// Public sessions get info, clear-messages and search items plus the search close
				// button, and their do-not-disturb check mark reflects the "nodisturb" property.
				if (sessionInfo.isPublic()) {
					getMenuInflater().inflate(R.menu.chat_public_menu, menu);

					MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.action_button_height);
					MenuItem info = menu.findItem(R.id.action_public_info);
					info.setOnMenuItemClickListener(this);

					MenuItem delete_messages = menu.findItem(R.id.action_delete_messages);
					delete_messages.setOnMenuItemClickListener(this);

					findViewById(R.id.llExitSearch).setVisibility(View.VISIBLE);
					findViewById(R.id.llExitSearch).setOnClickListener(this);

					MyImageView closeIcon = findViewById(R.id.ibExitSearch);
					MobileApplication.setSvgToView(closeIcon, ClientSingleton.getClassSingleton().getRawResourceId("chat_close"));

					MenuItem search_messages = menu.findItem(R.id.action_search);
					search_messages.setOnMenuItemClickListener(this);
					findViewById(R.id.tvSearch).setOnClickListener(this);

					MenuItem notification = menu.findItem(R.id.group_notification);
					boolean noDisturb = sessionInfo.getProperty("nodisturb") != null
							? (Boolean) sessionInfo.getProperty("nodisturb")
							: false;
					notification.setChecked(noDisturb);
				} else if (external) {
					getMenuInflater().inflate(R.menu.external_session_menu, menu);

					MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.action_button_height);

					initAudioCallMenuItem(menu);
					initVideoCallMenuItem(menu);

					MenuItem info = menu.findItem(R.id.action_info);
					info.setOnMenuItemClickListener(this);

					MenuItem delete_messages = menu.findItem(R.id.action_delete_messages);
					delete_messages.setOnMenuItemClickListener(this);

					findViewById(R.id.llExitSearch).setVisibility(View.VISIBLE);
					findViewById(R.id.llExitSearch).setOnClickListener(this);

					EditText etSearch = findViewById(R.id.etSearch);
					etSearch.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("search_messages")));
					etSearch.removeTextChangedListener(searchContactsWatcher);

					MyImageView closeIcon = findViewById(R.id.ibExitSearch);
					MobileApplication.setSvgToView(closeIcon, ClientSingleton.getClassSingleton().getRawResourceId("chat_close"));

					MenuItem search_messages = menu.findItem(R.id.action_search);
					search_messages.setOnMenuItemClickListener(this);
					findViewById(R.id.tvSearch).setOnClickListener(this);

					if (sessionInfo.isGroup()) {
						search_messages.setVisible(isClientsChat());
					} else {
						search_messages.setVisible(sessionInfo.canGroup());
					}
					search_messages.setOnMenuItemClickListener(this);
				} else {
					// The full chat menu needs a status other than -1 and none of the
					// not-authorized, removed, requested or blocked-removed conditions. Even then,
					// status 4 or 5 gets the empty menu.
					if (
							(sessionInfo.getStatus() != -1)
									&& !MobileApplication.getInstance().ifContactIsNotAuth(sessionInfo)
									&& !MobileApplication.getInstance().ifSessionRemoved(sessionInfo)
									&& !MobileApplication.getInstance().ifContactRemoved(sessionInfo)
									&& !MobileApplication.getInstance().ifContactRequested(sessionInfo)
									&& !MobileApplication.getInstance().ifBlockedContactRemoved(sessionInfo)
					) {
						if ((sessionInfo.getStatus() == 4) || (sessionInfo.getStatus() == 5)) {
							getMenuInflater().inflate(R.menu.empty_menu, menu);
						} else {
							getMenuInflater().inflate(R.menu.chat_menu, menu);

							MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.action_button_height);

							initVideoCallMenuItem(menu);
							initAudioCallMenuItem(menu);

							MenuItem notification = menu.findItem(R.id.group_notification);
							boolean noDisturb = sessionInfo.getProperty("nodisturb") != null
									? (Boolean) sessionInfo.getProperty("nodisturb")
									: false;
							notification.setChecked(noDisturb);

							MenuItem addGroup = menu.findItem(R.id.action_add_participant);
							// Without permission to see users, adding participants is hidden;
							// otherwise it is offered only to non-group sessions that can group,
							// and the group-details item only to chats with more than one party.
							if (!ClientSingleton.getClassSingleton().getClientConnector().canSeeUsers())
								addGroup.setVisible(false);
							else {
								addGroup.setVisible(!sessionInfo.isGroup() && sessionInfo.canGroup());
								MenuItem groupChat = menu.findItem(R.id.action_group_item1);
								groupChat.setVisible(!isClientsChat());
								groupChat.setOnMenuItemClickListener(this);
							}

							menu.findItem(R.id.action_change_name).setVisible(false);

							MenuItem info = menu.findItem(R.id.action_info);
							info.setOnMenuItemClickListener(this);
							info.setVisible(isClientsChat());

							findViewById(R.id.llExitSearch).setVisibility(View.VISIBLE);
							findViewById(R.id.llExitSearch).setOnClickListener(this);

							EditText etSearch = findViewById(R.id.etSearch);
							etSearch.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("search_messages")));
							etSearch.removeTextChangedListener(searchContactsWatcher);

							MyImageView closeIcon = findViewById(R.id.ibExitSearch);
							MobileApplication.setSvgToView(closeIcon, ClientSingleton.getClassSingleton().getRawResourceId("chat_close"));

							MenuItem search_messages = menu.findItem(R.id.action_search);
							search_messages.setOnMenuItemClickListener(this);
							findViewById(R.id.tvSearch).setOnClickListener(this);
							chatMessagesPaneFragment.showFab(false);
						}
					} else {
						getMenuInflater().inflate(R.menu.empty_menu, menu);
					}
				}
			}
		} else {
			// Every picker shows a done item and a contact search; the watcher is added here so
			// typing in etSearch filters the picker list.
			getMenuInflater().inflate(R.menu.add_to_chat_menu, menu);

			MenuItem item = menu.findItem(R.id.action_ok);
			Bitmap svgBitmap = imageCache.getSvgBitmap(
					ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night") : ClientSingleton.getClassSingleton().getRawResourceId("nav_done"),
					false);
			item.setIcon(new BitmapDrawable(getResources(), svgBitmap));
			item.setVisible(true);
			item.setOnMenuItemClickListener(this);

			item = menu.findItem(R.id.action_search);
			Bitmap svgBitmap1 = imageCache.getSvgBitmap(
					ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search_night") : ClientSingleton.getClassSingleton().getRawResourceId("toolpad_search"),
					false);
			item.setIcon(new BitmapDrawable(getResources(), svgBitmap1));

			item.setOnMenuItemClickListener(this);
			findViewById(R.id.tvSearch).setOnClickListener(this);

			EditText etSearch = findViewById(R.id.etSearch);
			etSearch.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("search_contacts")));
			etSearch.addTextChangedListener(searchContactsWatcher);
		}

		// The pin item, when the inflated menu has one, shows "chat_unpin" for a pinned session
		// and "chat_pin" otherwise.
		MenuItem pinChatMenuItem = menu.findItem(R.id.action_pin_chat);
		if (pinChatMenuItem != null) {
			boolean pinnedChat = ClientSingleton.getClassSingleton().isPinnedChat(sessionInfo);

			pinChatMenuItem.setTitle(ClientSingleton.getClassSingleton().getStringResourceId(pinnedChat
					? "chat_unpin"
					: "chat_pin"));
			pinChatMenuItem.setOnMenuItemClickListener(this);
		}

		setSendMessageViewVisibility();

		boolean leaveOption = false;
		boolean deleteOption = true;

		// Group sessions of dialog type 3 with status 1 or 2 turn "delete chat" into "leave chat"
		// and lose "delete messages". Other type-3 groups lose "delete messages" and keep the
		// delete-chat path.
		if (sessionInfo.isGroup() && (sessionInfo.getDialogType() == 3)) {
			leaveOption = sessionInfo.getStatus() == 1 || sessionInfo.getStatus() == 2;
			deleteOption = false;
		}

		MenuItem hideChatMenuItem = menu.findItem(R.id.action_hide_chat);
		if (hideChatMenuItem != null) {
			hideChatMenuItem.setVisible(false);
		}

		if (!deleteOption) {
			MenuItem deleteChatMenuItem = menu.findItem(R.id.action_delete_messages);
			if (deleteChatMenuItem != null) {
				deleteChatMenuItem.setVisible(false);
			}
		}

		MenuItem deleteChatMenuItem = menu.findItem(R.id.action_delete_chat);
		if (deleteChatMenuItem != null) {
			if (leaveOption) {
				deleteChatMenuItem.setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("leave_chat")));
				// After confirmation the close or delete request runs on a pool thread, and the
				// chat closes 200 ms later, off the dialog's click.
				deleteChatMenuItem.setOnMenuItemClickListener(menuItem -> {
					DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
						ThreadPoolManager.getInstance().execute(() -> {
							SendRequest.closeSession(this, sessionInfo);
							TimerExecutor.getInstance().setMyAction(this::closeChat).startWithDelay(200L);
						});

					};
					onDeleteChat(ClientSingleton.getClassSingleton().getStringResourceId("leave_chat_dialog"), positiveListener);
					return false;
				});
			} else {
				deleteChatMenuItem.setOnMenuItemClickListener(menuItem -> {
					DialogInterface.OnClickListener positiveListener = (dialog, which) -> {
						ThreadPoolManager.getInstance().execute(() -> {
							SendRequest.deleteSession(this, sessionInfo);
							TimerExecutor.getInstance().setMyAction(this::closeChat).startWithDelay(200L);
						});
					};
					onDeleteChat(ClientSingleton.getClassSingleton().getStringResourceId("delete_chat_dialog"), positiveListener);
					return false;
				});
			}
		}

		MobileApplication.toLog("RingotelChatActivity", "onCreateOptionsMenu done");

		return true;
	}

	/**
	 * The attach button shows when there is no session, when the session can chat or when MMS is
	 * possible. On the pane the input bar follows isShowChatInputMessagePane.
	 */
	private void setSendMessageViewVisibility() {
		boolean isMenuButtonVisible = sessionInfo == null || sessionInfo.canChat() || canSendMMS();
		findViewById(R.id.ibChatMenu).setVisibility(isMenuButtonVisible
				? View.VISIBLE
				: View.GONE);

		if (currentFragment == 0) {
			boolean isInputMessagePaneVisible = ClientSingleton.getClassSingleton().isShowChatInputMessagePane(sessionInfo);
			setBottomLayoutVisibility(isInputMessagePaneVisible
					? View.VISIBLE
					: View.GONE);
		}
	}

	/**
	 * Hidden for groups and when the application cannot do video. Otherwise it needs
	 * canMakeVideoCall and, when there is a first party, a state other than 0. The icon and
	 * listener are attached only when the item ends up visible.
	 */
	private void initVideoCallMenuItem(Menu menu) {
		MenuItem videoCallMenuItem = menu.findItem(R.id.action_videocall);

		if (sessionInfo.isGroup()) {
			videoCallMenuItem.setVisible(false);
		} else if (MobileApplication.canVideo()) {
			Optional<ContactInfo> bean = getContactInfo();
			if (bean.isPresent()) {
				int state = bean.get().getState();
				videoCallMenuItem.setVisible(sessionInfo.canMakeVideoCall() && (state != 0));
			} else {
				videoCallMenuItem.setVisible(sessionInfo.canMakeVideoCall());
			}
		} else {
			videoCallMenuItem.setVisible(false);
		}

		if (videoCallMenuItem.isVisible()) {
			Bitmap svgBitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(
					ClientSingleton.getClassSingleton().getRawResourceId("chat_video"),
					false);
			videoCallMenuItem.setIcon(new BitmapDrawable(getResources(), svgBitmap));
			videoCallMenuItem.setOnMenuItemClickListener(this);
		}
	}


    /**
     * Hidden for groups that cannot make calls. With the combined phone icon and a first party,
     * the item gets its own image view: a long press calls with the flag true, a tap calls
     * normally, and groups not of dialog type 3 return ACTION_MAKE_AUDIO_CALL to the caller.
     * Otherwise the plain item shows only when the chat has one party and is not offline, unless
     * the status is -1.
     */
    private void initAudioCallMenuItem(Menu menu) {
        MenuItem audio = menu.findItem(R.id.action_audiocall);

        if (sessionInfo != null && sessionInfo.isGroup() && !sessionInfo.canMakeCall()) {
            audio.setVisible(false);
        } else {
            final Optional<ContactInfo> contactInfo = getContactInfo();
            final Bitmap svgBitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(currentPhoneIcon, false);
            Drawable floatActionButtonDrawable = new BitmapDrawable(getResources(), svgBitmap);

            audio.setIcon(floatActionButtonDrawable);

            if (contactInfo.isPresent() && currentPhoneIcon == ClientSingleton.getClassSingleton().getRawResourceId("chat_phone_comby")) {
                ImageView imageView = new ImageView(this);
                imageView.setImageDrawable(floatActionButtonDrawable);
                int paddingDrawable = getResources().getDimensionPixelSize(R.dimen.chat_delivered_width);
                imageView.setPadding(paddingDrawable, 0, paddingDrawable, 0);
                audio.setActionView(imageView);

                audio.getActionView().setOnLongClickListener(v -> {
                    MobileApplication.makeAudioCall(this, contactInfo.get(), true);
                    return true;
                });
                audio.getActionView().setOnClickListener(v -> {
                    if (sessionInfo.isGroup() && sessionInfo.getDialogType() != 3) {
                        makeAction(MainActivity.ACTION_MAKE_AUDIO_CALL);
                    } else {
                        MobileApplication.makeAudioCall(this, contactInfo.get(), false);
                    }
                });
                if (!audio.isVisible()) {
                    audio.setVisible(true);
                }
            } else {
                if (sessionInfo.getStatus() != -1) {
                    audio.setVisible(!offline && isClientsChat());
                }
                audio.setOnMenuItemClickListener(this);
            }
        }
    }

    /**
     * Shared confirm dialog for leaving or deleting. "No" only closes it; the caller's listener
     * runs on "yes". The message view is looked up after show(), once the dialog's views exist, to
     * apply right-to-left layout.
     */
    public void onDeleteChat(int messageResId, DialogInterface.OnClickListener yesDelClickListener) {
        final AlertDialog alert = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(messageResId))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), (dialog, id) -> {
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), yesDelClickListener).create();
        alert.show();
        if (getResources().getBoolean(R.bool.is_rtl)) {
            TextView textView = alert.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                textView.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

    public boolean isSearchLayoutVisibility() {
        return isSearchLayoutVisibility;
    }

    public String getSearchMask() {
        return ((EditText) findViewById(R.id.etSearch)).getText().toString();
    }


    /**
     * Closing the search empties the query, hides the keyboard and reloads the full list. In
     * pickers the search item is hidden while the search line is open; on the pane the input bar
     * is hidden instead, if the session can send at all. The chat menu is always closed.
     */
    private void setSearchVisibility(int visibility) {
        isSearchLayoutVisibility = (visibility == View.VISIBLE);
        Log.i("RingotelChatActivity", "setSearchVisibility mode = " + visibility + " isSearchLayoutVisibility=" + isSearchLayoutVisibility);
        this.findViewById(R.id.search_line).setVisibility(visibility);
        Log.i("RingotelChatActivity", "setSearchVisibility =" + this.findViewById(R.id.search_line).getVisibility());
        if (!isSearchLayoutVisibility) {
            ((EditText) findViewById(R.id.etSearch)).setText("");
            setKeyBoardDown();
            chatMessagesPaneFragment.getListViewAdapter().findItems("#$reload#$");
        } else {
            ((EditText) findViewById(R.id.etSearch)).requestFocus();
            setKeyBoardDown();
        }

        if ((currentFragment == 1) || (currentFragment == 3)) {
            currentMenu.findItem(R.id.action_search).setVisible(!isSearchLayoutVisibility);
        } else {
            if (sessionInfo.canChat() || canSendSMS() || canSendMMS()) {
                setBottomLayoutVisibility(isSearchLayoutVisibility ? View.GONE : View.VISIBLE);
            }
        }
        chatmenu.chatmenuDown();
    }

    /**
     * The toolbar is set as the support action bar again on every fragment change, which rebuilds
     * the options menu for the new fragment. The pane shows the input bar when the session can
     * chat, SMS or MMS; pickers hide it. The overflow icon is tinted with chat_menu_label.
     */
    private void inflateMenu() {
        Toolbar chatToolbar;
        if (currentFragment == 0) {
            this.findViewById(R.id.chat_toolbar).setVisibility(View.VISIBLE);
            chatToolbar = findViewById(R.id.chat_toolbar);
            setSupportActionBar(chatToolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            if (sessionInfo.canChat() || canSendSMS() || canSendMMS()) {
                if (bottomLayout.getVisibility() == View.GONE) {
                    setBottomLayoutVisibility(View.VISIBLE);
                }
            }
        } else {
            chatToolbar = findViewById(R.id.chat_toolbar);
            setSupportActionBar(chatToolbar);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            if (bottomLayout != null) {
                setBottomLayoutVisibility(View.GONE);
            }
        }
        if (chatToolbar.getOverflowIcon() != null) {
            chatToolbar.getOverflowIcon().setColorFilter(ContextCompat.getColor(RingotelChatActivity.this, R.color.chat_menu_label), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Creates the progress dialog used while waiting.
     */
    private void initWaitDialog() {
        // Built lazily by the two show methods and dropped by closeWaitDialog, so each wait starts
        // with a new dialog.
        waitDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);
        waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
    }

    /**
     * Called by the receiver for every broadcast and by LoadFile when a transfer ends, so any
     * event closes an open wait dialog.
     */
    public void closeWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    public void startReceiveFileDialog() {
        if (waitDialog == null) {
            initWaitDialog();
        }
        try {
            waitDialog.setMessage(this.getString(ClientSingleton.getClassSingleton().getStringResourceId("wait_loadfile")));
            waitDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showWaitDialog(String msg) {
        if (waitDialog == null) {
            initWaitDialog();
        }
        waitDialog.setMessage(msg);
        waitDialog.show();
    }

    /**
     * Request 43: clipboard paste sends a URI as a file or puts text in the field; delete scrolls
     * to the message by its index in the session list before deleting it and its stored parameter;
     * send-file shares the file through ACTION_SEND; dial starts ACTION_CALL with the returned
     * number. Requests 47/48: result 1 reloads the list, and for 47 also forwards the returned
     * message. The profile screen returns call and editor actions. 42049 refreshes the send
     * controls. 40, 44 and 42047 deliver media. 45 sends a named file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MobileApplication.toLog("RingotelChatActivity", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        switch (requestCode) {
            // message menu dialog
            case 43:
                clearSelectedHolders();
                if (resultCode == MenuDialogActivity.GET_CLIPPBOARD_PRESSED) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    Uri uri = item.getUri();
                    if (uri != null) {
                        sendFile(uri, false);
                    } else {
                        setEtMessage(item.getText().toString());
                    }
                } else if (resultCode == MenuDialogActivity.MESSAGE_DELETE) {
                    String messageId = intent.getStringExtra("messageId");
                    if (messageId != null && messageId.length() > 0) {
                        MessageInfo messageInfo = null;
                        int i = -1;
                        for (MessageInfo mi : sessionInfo.getMessages()) {
                            i++;
                            if (messageId.equals(mi.getId())) {
                                chatMessagesPaneFragment.getRecyclerView().smoothScrollToPosition(i);
                                messageInfo = mi;
                                break;
                            }
                        }
                        if (messageInfo == null) {
                            return;
                        }
                        SendRequest.deleteMessage(this, sessionInfo, messageInfo);
                        ClientSettings.removeParameter(messageId);
                    }
                } else if (resultCode == MenuDialogActivity.SEND_FILE) {
                    String messageId = intent.getStringExtra("messageId");
                    if (messageId != null && messageId.length() > 0) {
                        MessageInfo messageInfo = null;
                        for (MessageInfo mi : sessionInfo.getMessages()) {
                            if (messageId.equals(mi.getId())) {
                                messageInfo = mi;
                                break;
                            }
                        }
                        if (messageInfo == null) {
                            return;
                        }
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        try {
                            sendIntent.putExtra(Intent.EXTRA_STREAM, ClientUtils.getFileUri(RingotelChatActivity.this, messageInfo.getContent()));
                            sendIntent.putExtra(Intent.EXTRA_TEXT, "File attached.");
                            startActivity(sendIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if (resultCode == MenuDialogActivity.DIAL) {
                    String number = intent.getStringExtra("number");
                    if (number != null) {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(number)));
                    }
                }
                break;

            case 47:
            case 48:
                if (requestCode == 47 && resultCode == 1) {
                    String messageId = intent.getStringExtra("messageId");
                    MessageInfo messageInfo = sessionInfo.getMessage(messageId);
                    if (messageInfo != null) {
                        // The forward flow reads only mItem, so a holder around a bare View is
                        // enough to put this message into the selection before opening the forward
                        // picker.
                        ViewHolder holder = new ViewHolder(new View(this));
                        holder.mItem = messageInfo;
                        selectedHolders.add(holder);
                    }
                    sendSelectedMessage();
                }

                if (resultCode == 1) {
                    try {
                        getChatAdapter().reloadItems();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            // The caller's reply actions become calls or a close that passes contactId on to the
            // caller; every call waits for the call permission through the permission helpers.
            case MainActivity.PROFILE_SCROLLING_ACTIVITY:
                if (intent == null) return;
                String contactId = intent.getStringExtra("contactId");
                if (resultCode == MainActivity.ACTION_MAKE_EXT_AUDIO_CALL) {
                    boolean longCall = intent.getBooleanExtra("isLongClick", false);
                    String title = intent.getStringExtra("title");
                    if (title == null) {
                        title = sessionInfo.toString();
                    }
                    // A final copy is needed because title may be reassigned above and the lambda
                    // can only capture effectively final locals.
                    final String finalTitle = title;
                    showOutgoingCallPermission(() -> MobileApplication.makeAudioCall(RingotelChatActivity.this, contactId, longCall, finalTitle));
                } else if (resultCode == MainActivity.ACTION_CLOSE_CHAT_AND_CREATE_EDITOR) {
                    Intent dbClickIntent = new Intent();
                    dbClickIntent.putExtra("contactId", contactId);
                    setResult(MainActivity.ACTION_CLOSE_CHAT_AND_CREATE_EDITOR, dbClickIntent);
                    close();
                } else if (resultCode == MainActivity.ACTION_MAKE_VIDEO_CALL) {
                    /* video call */
                    showOutgoingVideoCallPermission(() -> {
                        try {
                            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(contactId);
                            if (contactInfo == null) {
                                AudioCaller.makeVideoCall(contactId);
                            } else {
                                AudioCaller.makeVideoCall(this, contactInfo);
                            }
                            closeChat();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else if (resultCode == MainActivity.ACTION_MAKE_AUDIO_CALL) {
                    /* audio call */
                    showOutgoingCallPermission(() -> {
                        try {
                            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(contactId);
                            MobileApplication.makeAudioCall(this, contactInfo, false);
                            closeChat();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
                break;

            case 42049:
                setSendMessageViewVisibility();
                break;

            // 44: camera capture started by openBackCamera
            case 40:
            // 44 reads the photo written to pictureImagePath; 40 and 42047 carry picked content
            // URIs in the intent.
            case 44:
            case 42047:
                if (resultCode == Activity.RESULT_OK) {
                    if (requestCode == 44) {
                        getPhoto();
                    } else {
                        try {
                            getFromGoogle(intent);
                        } catch (Exception e) {
                            ClientApplication.errorToLog(e);
                        }
                    }
                }
                break;

            case 45:
                if (resultCode == Activity.RESULT_OK) {
                    String fileName = intent.getStringExtra("fileName");
                    try {
                        if (fileName.length() > 0) {
                            File image = new File(fileName);
                            sendFile(ClientSingleton.getClassSingleton().getUriFromFile(image), false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void sendMessage(String message) {
        sendMessage(message, false);
    }

    /**
     * Blank text is ignored. External chats send SMS through a trunk and show an alert when no
     * trunk exists; all others send a chat message.
     */
    private void sendMessage(final boolean systemMessage) {
        final String message = etMessage.getText().toString().trim();
        if (message.isEmpty()) {
            return;
        }
        if (sessionInfo == null) {
            return;
        }
        if (external) {
            if (AudioCaller.getTrunksForIT(null).isEmpty()) {
                alertSMSMessage();
            } else {
                sendITSMS(message);
            }
        } else {
            sendMessage(message, false);
        }
    }

    /**
     * handlerAction(2) clears the field and the reply bar once the text has been handed to
     * AudioCaller.
     */
    private void sendITSMS(String message) {
        AudioCaller.sendSMS(this, sessionInfo, null, message);
        handlerAction(2);
    }

    private void sendMessage(String message, boolean systemMessage) {
        handlerAction(2);
        final List<String> ids = new ArrayList<>();
        for (ContactInfo contactInfo : mentions) {
            if ((message + " ").contains("@" + contactInfo.toString() + " ")) {
                ids.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
            }
        }
        Log.e(getClass().getSimpleName(), "sendMessage code=" + currentMessageType);
        if (ids.isEmpty()) {
            if (findViewById(R.id.llReplayLayout).getTag() != null) {
                SendRequest.sendMessage(RingotelChatActivity.this, message, sessionInfo,
                        currentMessageType, new ArrayList<>(), (MessageInfo) findViewById(R.id.llReplayLayout).getTag());
            } else {
                SendRequest.sendMessage(RingotelChatActivity.this, message, sessionInfo,
                        currentMessageType, new ArrayList<>());
            }
            mentionsPopup.clear(sessionInfo);
            mentions.clear();
        } else {
            if (findViewById(R.id.llReplayLayout).getTag() != null) {
                SendRequest.sendMessage(RingotelChatActivity.this, message, sessionInfo,
                        currentMessageType, ids, (MessageInfo) findViewById(R.id.llReplayLayout).getTag());
            } else {
                SendRequest.sendMessage(RingotelChatActivity.this, message, sessionInfo,
                        currentMessageType, ids);
            }
        }
        ClientApplication.sendTrackerCustomEvent("it_messengerAction", "send_message");
    }

    /**
     * The one-element array lets the completion lambda both dismiss the dialog and drop the
     * reference. FileUtils calls the first runnable to show the dialog and the second when
     * finished, which dismisses on the UI thread.
     */
    private void sendFileFromGoogleDrive(Uri fileUri, boolean isSendMMS) {

        final ProgressDialog[] progressDialog = {new ProgressDialog(RingotelChatActivity.this, R.style.ProgressDialogStyle)};
        progressDialog[0].setTitle(ClientSingleton.APPLICATION_NAME);
        progressDialog[0].setMessage(RingotelChatActivity.this.getString(ClientSingleton.getClassSingleton().getStringResourceId("wait_loadfile")));

        FileUtils.sendFile(progressDialog[0]::show, () -> TimerExecutor.getInstance().runOnUiThread(() -> {
            progressDialog[0].dismiss();
            progressDialog[0] = null;
        }), fileUri, sessionInfo, isSendMMS, currentMessageType);
        ClientApplication.sendTrackerCustomEvent("it_messengerAction", "send_file");
    }

    public void sendFile(Uri fileUri, boolean isSendMMS) {
        FileUtils.sendFile(fileUri, sessionInfo, isSendMMS, currentMessageType);
        ClientApplication.sendTrackerCustomEvent("it_messengerAction", "send_file");
    }

    /**
     * @param data - content for add
     * @purpose - add picked files in chat
     */
    private void getFromGoogle(Intent data) {
        // Several picked items arrive as ClipData and are sent one by one, 50 ms apart; a single
        // pick arrives as getData. A null intent sends nothing.
        if (data == null) return;
        if (data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                sendFileFromGoogleDrive(clipData.getItemAt(i).getUri(), false);
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if (data.getData() != null) {
            sendFileFromGoogleDrive(data.getData(), false);
        }
    }

    /**
     * The photo file goes to the app pictures directory on API 29 and newer, to the external
     * storage root before that, and to the cache directory if either fails. If all fail, the
     * storage permission callback only creates the file; the camera starts only when a file exists
     * at the check below.
     */
    public void openBackCamera() {
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = "IMG_" + timeStamp;

        //Create a new file for storing the image from the camera activity
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                pictureImagePath = File.createTempFile(imageFileName, ".jpg", this.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
                Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera 0= " + pictureImagePath);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                pictureImagePath = File.createTempFile(imageFileName, ".jpg", Environment.getExternalStorageDirectory());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (pictureImagePath == null) {
            try {
                pictureImagePath = File.createTempFile(imageFileName, ".jpg", FileLocation.getCacheDirectory());
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        Log.e(getClass().getSimpleName(), "showPhotoCapture openBackCamera= " + pictureImagePath);

        if (pictureImagePath == null) {
            showExternalStoragePermission(() -> {
                try {
                    pictureImagePath = File.createTempFile(imageFileName, ".jpg", FileLocation.getCacheDirectory());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            });
        }

        if (pictureImagePath != null) {
            try {
                Uri fileUri = ClientSingleton.getClassSingleton().getUriFromFile(pictureImagePath);
                Intent intent
                        = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(intent,
                        44);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scrolling up hides the action bar and scrolling down shows it again; other states leave it
     * as it is.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {
        ActionBar ab = getSupportActionBar();
        if(ab!=null) {
            if (scrollState == ScrollState.UP) {
                if (ab.isShowing()) {
                    ab.hide();
                }
            } else if (scrollState == ScrollState.DOWN) {
                if (!ab.isShowing()) {
                    ab.show();
                }
            }
        }
    }

    /**
     * unregisterReceiver throws for a receiver that was never registered, as happens when the
     * activity finishes before initComponents runs, so the exception is ignored.
     */
    @Override
    public void onDestroy(){
        if(recordDetailsActivity!=null){
            recordDetailsActivity.closeWaitDialog();
            recordDetailsActivity.onStop();
        }
        recordDetailsActivity=null;
        super.onDestroy();
        try{unregisterReceiver(chatBroadcastReceiver);}catch (Exception e){}
        if(audiomessage!=null) audiomessage.onExit();
        ClientSingleton.toLog("RingotelChatActivity","RingotelChatActivity onDestroy");
    }

    public void setMention(ContactInfo info) {
        String message = etMessage.getText().toString();
        int index = message.lastIndexOf("@");
        int spaceIndex = message.lastIndexOf(" ");
        if (spaceIndex != -1 && index < spaceIndex) {
            // Replace the typed mention text with the selected contact's name
            message = message.substring(0, index + 1) + info.toString() + ' ' + message.substring(spaceIndex);
            setEtMessage(message);
            if(!mentions.contains(info)) mentions.add(info);
        } else if(index>spaceIndex){
            if (++index >= message.length()){
                message +=info.toString()+' ';
            } else {
                // Replace the typed mention text with the selected contact's name
                message = message.substring(0, index) + info.toString() + ' ';
            }
            setEtMessage(message);
            if(!mentions.contains(info)) mentions.add(info);
        }
        mentionsPopup.dismiss();
        etMessage.setSelection(etMessage.getText().length());
        etMessage.requestFocus();
    } 


    /**
     * Sends the captured photo only if the camera actually wrote the file.
     */
    private void getPhoto(){
        ClientSingleton.toLog("RingotelChatActivity","getPhoto pictureImagePath="+pictureImagePath);
        if (pictureImagePath!=null && pictureImagePath.exists()) {
            FileUtils.sendFile(pictureImagePath, sessionInfo,currentMessageType);
        }
    }

    /**
     * ibChatMenu opens the chat menu at the height of the bottom layout, at least 55. ivClose
     * leaves selection and drops the reply. tvSearch searches with a non-empty query. The filter
     * views select their filter, and llExitSearch closes the search line.
     */
    @Override
    public void onClick(View v) {
        Log.e("RingotelChatActivity", "onClick isMessageSelectedMenuMode=" + isMessageSelectedMenuMode);
        switch (v.getId()) {
            case R.id.ibBackAttachment: //Button up chat menu (from second step to first step)
                if (chatmenu != null) {
                    chatmenu.chatmenuUp();
                }
                setSendMessageViewVisibility();
                setKeyBoardDown();
                break;
            case R.id.ibChatMenu: //Button Down chat menu (first step)
                clearSelectedHolders();
                if(showKeyBoard) setKeyBoardDown();
                View v1 = findViewById(R.id.chatBottomLayout);
                int height = MobileApplication.getInstance().getItemHeight(v1);
                if(height<55)height=55;
                if (chatmenu != null) chatmenu.chatmenuUp(height);
                break;
            case R.id.ivClose:  //when action list opened does not change fragment, but exits from message selected mode
                clearSelectedHolders();
                clearReply();
                break;
            case R.id.tvSearch: //Used in search mode (found messages)
                String str=((EditText)findViewById(R.id.etSearch)).getText().toString();
                if(!str.isEmpty()){
                    setKeyBoardDown();
                    chatMessagesPaneFragment.getListViewAdapter().findItems(str);
                }
                break;

            case R.id.tvFilterAll:  //Used in filter of found messages
                setFilter(FILTER_ALL);
                break;
            case R.id.ivFilterStar:
                setFilter(FILTER_STAR);
                break;
            case R.id.ivFilterFiles:  //used in filter of found messages
                setFilter(FILTER_FILES);
                break;
            case R.id.ivFilterLinks:
                setFilter(FILTER_LINKS);
                break;
            case R.id.ivFilterCall:
                setFilter(FILTER_CALLS);
                break;
            case R.id.llExitSearch: //used in search mode for return back
                setSearchVisibility(View.GONE);
        }
    }

    /**
     * Consumes every touch it receives after hiding the keyboard, so the touched view gets no
     * further handling from it.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event){
        setKeyBoardDown();
        return true;
    }

    /**
     * Any open search is closed first, so action_search always ends with the search line open
     * again in every fragment but 2. Each action reads selectedHolders and mostly ends with
     * clearSelectedHolders; the method always returns false.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if(isSearchLayoutVisibility)setSearchVisibility(View.GONE);
        Optional<ContactInfo> info = getContactInfo();
        switch (item.getItemId()) {
            case R.id.action_search:
                if(currentFragment!=2){
                    setSearchVisibility(isSearchLayoutVisibility?View.GONE:View.VISIBLE);
                }
                break;
            case R.id.action_videocall:
                Log.e("RingotelChatActivity", "onActivityResult action_videocall");
                setKeyBoardDown();
                info.ifPresent(contactInfo -> showOutgoingVideoCallPermission(()-> makeAction(MainActivity.ACTION_MAKE_VIDEO_CALL)));
                break;
            case R.id.action_audiocall:
                setKeyBoardDown();
                // An external chat whose contact has no trunk offers the mobile-call dialog;
                // everything else asks the caller to make the call.
                if(external && AudioCaller.getTrunksForIT(getContactInfo().get()).isEmpty()){
                    makeMobileCall();
                } else {
                    makeAction(MainActivity.ACTION_MAKE_AUDIO_CALL);
                }
                break;
            case R.id.action_info:
                hideSelection();
                info.ifPresent(contactInfo -> {
                    MobileApplication.getInstance().setObjectParsel(contactInfo);
                    Intent intent = new Intent(this, ContactProfileViewerActivity.class);
                    intent.putExtra("contactId", ClientSingleton.getClassSingleton().getUserID(contactInfo));
                    startActivityForResult(intent, MainActivity.PROFILE_SCROLLING_ACTIVITY);
                });
                break;

            case R.id.action_share: {
                ClientSingleton.toLog("RingotelChatActivity", "action_share clicked");
                ArrayList<MessageInfo> forShareItemList = new ArrayList<>();
                for (ViewHolder item1 : selectedHolders) {
                    forShareItemList.add(item1.mItem);
                }

                if (!forShareItemList.isEmpty()) {
                    // ShareMessages gets a copy of the selection on its own thread, so
                    // clearSelectedHolders right after does not change what is shared.
                    new Thread(() -> new ShareMessages(this, forShareItemList)).start();
                }
                clearSelectedHolders();
            }
            break;
            case R.id.action_send:
                if (selectedHolders.isEmpty()) {
                    break;
                }
                sendSelectedMessage();
                break;
            case R.id.action_ok:
                if (currentFragment == 1) {
                    updateSessionMembers();
                    try {
                        displayView(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (currentFragment == 3) {
                    sendMessageToContact();
                } else if (currentFragment == 2) {
                    sendSmsToContacts.selectAllContacts();
                }
                break;
            case R.id.action_copy:
                ClientSingleton.toLog("RingotelChatActivity", "action_copy clicked");
                if(!selectedHolders.isEmpty()){
                    ViewHolder hold=selectedHolders.get(0);
                    if(hold.mItem!=null) hold.setToClip();
                }
                clearSelectedHolders();
                break;
            case R.id.action_select:
                for (ViewHolder item1 : selectedHolders) {
                    int type=item1.mItem.getType();
                    if(type!=8)item1.makeStarMessage();
                }
                clearSelectedHolders();
                break;
            case R.id.action_edit:
                if (!selectedHolders.isEmpty()) {
                    MessageInfo mItem = selectedHolders.get(0).mItem;
                    if(mItem.getType()==1)updateMessage(mItem);
                }
                clearSelectedHolders();
                break;
            // Reply needs exactly one message. In a channel a message with 0x20 set and 0x10 clear
            // is handed to the adapter's assignMessage instead of the reply bar. Otherwise the bar
            // shows the sender's name, or the session name when the sender is unknown, and the
            // text, taken from the JSON of type 20 messages. The tag holds the message for
            // sendMessage.
            case R.id.action_reply: {
                int count = selectedHolders.size();
                if (count!=1) {
                    ClientSingleton.showAlert(this, getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_reply")),
                            getString(ClientSingleton.getClassSingleton().getStringResourceId("error_warning")));
                    return true;
                }
                MessageInfo message = selectedHolders.get(0).mItem;
                if(sessionInfo.isChannel() && (message.getCode() & 0x20) != 0 && (message.getCode() & 0x10) == 0){
                    chatMessagesPaneFragment.getListViewAdapter().assignMessage(message);
                    break;
                }
                String messageTxt=message.getContent();
                if (message.getType() == 20) {
                    String json = message.getContent();
                    if (json!=null && JsonMessageParser.hasTag(json, "text\":\"")){
                        messageTxt = JsonMessageParser.getJsonText(json);
                    }
                }
                String senderId = message.getSenderId();
                ContactInfo contactInfo=null;
                try{contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(senderId);}catch (Exception e){e.printStackTrace();}
                String contactNick = contactInfo != null ? contactInfo.toString() : sessionInfo.toString();
                findViewById(R.id.llReplayLayout).setTag(message);
                ((TextView) findViewById(R.id.tvReplayTitle)).setText(contactNick);
                ((TextView) findViewById(R.id.tvReplayLabel)).setText(messageTxt);
                findViewById(R.id.llReplayLayout).setVisibility(View.VISIBLE);
                clearSelectedHolders();
            }
            break;
            case R.id.action_delete:
                List<MessageInfo> items = new ArrayList<>();
                for (ViewHolder selectedItem : selectedHolders) {
                    items.add(selectedItem.mItem);
                }
                if (!items.isEmpty()) {
                    clearChat(items);
                }
                clearSelectedHolders();
                break;
            case R.id.action_group_item10: //leave the chat
                clearSelectedHolders();
                leaveChat();
                break;
            case R.id.action_group_item1: //Open more details for selected group session members
                Intent create = new Intent(this, GroupSessionInfoActivity.class);
                create.putExtra("sessionId", getSessionId());
                startActivityForResult(create, 42048);
                break;
            case R.id.action_public_info: // Open the public group session info
                Intent publicInfo = new Intent(this, PRGroupSessionInfoActivity.class);
                publicInfo.putExtra("sessionId", getSessionId());
                startActivityForResult(publicInfo, 42049);
                break;
            // Toggles the session's "PinChat" property and sends it with updateSession code -1 and
            // an empty contact set, then swaps the item title to match the new state.
            case R.id.action_pin_chat:
                MenuItem itemPin=currentMenu.findItem(R.id.action_pin_chat);
                boolean isPin=ClientSingleton.getClassSingleton().isPinnedChat(sessionInfo);
                ClientSingleton.toLog(this.getClass().getSimpleName(),"pinChat isPin 1 ="+isPin);
                isPin=!isPin;
                sessionInfo.setProperty("PinChat",isPin);
                SendRequest.updateSession(this, sessionInfo, -1, new HashSet<>(), false);
                ClientSingleton.toLog(this.getClass().getSimpleName(),"pinChat isPin 2 ="+isPin);
                int textResourceId=isPin?ClientSingleton.getClassSingleton().getStringResourceId("chat_unpin")
                        :ClientSingleton.getClassSingleton().getStringResourceId("chat_pin");
                itemPin.setTitle(textResourceId);
                break;
        }
        return false;
    }

    /**
     * Hands the session id and the result code to the activity that started this one, then closes
     * through handlerAction(3).
     */
    public void makeAction(int resultCode) {
        Intent res = new Intent();
        res.putExtra("sessionId", getSessionId());
        setResult(resultCode, res);
        close();
    }

    private void sendSelectedMessage(){
        displayView(3);
    }

    /**
     * Example: parties [A, B, C] and picks [A, C, D] invite D and evict B. The first party is
     * never evicted, because it is skipped by user id. Invitations and evictions go as separate
     * updateSession calls with codes 1 and 2. Setting updatedSession makes the next
     * SESSION_CREATED open the resulting session. No picks means nothing is sent.
     */
    private void updateSessionMembers(){
        Log.e("RingotelChatActivity","updateSessionMembers (addToChatFragment == null)="+(addToChatFragment == null));
        if(addToChatFragment==null)return;
        List<?> checked = GetSelContactsFragment.checkedItems;
        Log.e("RingotelChatActivity","updateSessionMembers checked="+checked);
        if(checked.isEmpty())return;
        List<ContactInfo> toInvite = new ArrayList<>();
        List<ContactInfo> toEvict = new ArrayList<>();
        if(checked.isEmpty() ) return;

        for(Object obj: checked){
            if(obj instanceof ContactInfo && !sessionInfo.getParties().contains(obj)){
                toInvite.add((ContactInfo)obj);
            }
        }
        ContactInfo firstParty = null;
        if(!sessionInfo.getParties().isEmpty()){
            firstParty = sessionInfo.getParties().get(0);
        }
        for(ContactInfo party : sessionInfo.getParties()){
            if(firstParty!=null && ClientSingleton.getClassSingleton().getUserID(party).equals(ClientSingleton.getClassSingleton().getUserID(firstParty))) continue;
            if(!checked.contains(party)) toEvict.add(party);
        }
        if(!toInvite.isEmpty() || !toEvict.isEmpty())
        try {
            showWaitDialog(getString(ClientSingleton.getClassSingleton().getStringResourceId("wait_updateingsession")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("RingotelChatActivity","updateSessionMembers add="+toInvite+" remove="+toEvict);
        if(!toInvite.isEmpty()) {
            SendRequest.updateSession(this, sessionInfo, 1, new HashSet<>(toInvite),
                    sessionInfo.hasAvatar());
            updatedSession=true;
        }
        if(!toEvict.isEmpty()) {
            SendRequest.updateSession(this, sessionInfo, 2, new HashSet<>(toEvict),
                    sessionInfo.hasAvatar());
            updatedSession=true;
        }
        Log.e("RingotelChatActivity","updateSessionMembers updatedSession="+updatedSession);
        showTitle();
        if(!toInvite.isEmpty() || !toEvict.isEmpty())closeWaitDialog();
        GetSelContactsFragment.checkedItems.clear();
    }

    /**
     * A second tap on a selected holder removes it; the reply item is then rechecked for the new
     * selection.
     */
    public void holderSelected(ViewHolder viewHolder){
        if (selectedHolders.contains(viewHolder)) {
            removeFromSelectedHolders(viewHolder);
        } else {
            addToSelectedHolders(viewHolder);
        }
        setReplyMenuItemVisibility();
    }

    /**
     * Добавляет элемент в список выбранных
     * @param viewHolder выбранный элемент
     */
    public void addToSelectedHolders(ViewHolder viewHolder){
        // The first selection switches selection mode on and invalidates the menu, so message_menu
        // replaces the chat menu.
        if (!selectedHolders.contains(viewHolder)) {
            selectedHolders.add(viewHolder);
            viewHolder.setBackground(true);
        }
        if (!isMessageSelectedMenuMode) {
            isMessageSelectedMenuMode = true;
            invalidateOptionsMenu();
        }
        setReplyMenuItemVisibility();

        MobileApplication.toLog(getClass().getSimpleName(), "addToSelectedHolders selectedHolders=" + selectedHolders + " isMessageSelectedMenuMode=" + isMessageSelectedMenuMode);
    }

    /**
     * In channels the reply item follows the flags of the first selected message: code 0x21 has
     * 0x20 set and 0x10 clear, so it shows; 0x30 has 0x10 set, so it hides. Elsewhere, more than
     * one selected message hides it, and only a menu rebuild shows it again.
     */
    private void setReplyMenuItemVisibility() {
        MenuItem menuItem = currentMenu.findItem(R.id.action_reply);
        MobileApplication.toLog("RingotelChatActivity", "menuItem menuItem = " + menuItem);
        if (menuItem != null){
            MobileApplication.toLog("RingotelChatActivity", "menuItem sessionInfo.isChannel() = " + sessionInfo.isChannel() + " selectedHolders.isEmpty()=" + selectedHolders.isEmpty());
            if (sessionInfo.isChannel() && !selectedHolders.isEmpty()){
                final MessageInfo messageInfo = selectedHolders.get(0).mItem;
                // Кнопка "ответить" видна только при установленном флаге 0x20 и снятом флаге 0x10
                menuItem.setVisible((messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0);
                MobileApplication.toLog("RingotelChatActivity", "menuItem visibility = " + ((messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0));
            } else {
                if (selectedHolders.size() > 1){
                    if (menuItem.isVisible()) {
                        menuItem.setVisible(false);
                    }
                }
            }

        }
    }

    /**
     * Removing the last holder runs the full clear, which also leaves selection mode and rebuilds
     * the menu.
     */
    private void removeFromSelectedHolders(ViewHolder viewHolder){
        viewHolder.setBackground(false);
        selectedHolders.remove(viewHolder);
        if (selectedHolders.isEmpty()) clearSelectedHolders();
    }

    /**
     * The menu is invalidated 200 ms later rather than at once, after the holder backgrounds are
     * reset and the list is emptied.
     */
    public void clearSelectedHolders(){
        for (ViewHolder viewHolder: selectedHolders){
            viewHolder.setBackground(false);
        }
        selectedHolders.clear();
        isMessageSelectedMenuMode = false;
        new Handler(Looper.getMainLooper()).postDelayed(() -> invalidateOptionsMenu(), 200);
        setKeyBoardDown();
    }

    /**
     * The negative button blocks when ifContactBlocked is true, which deletes the session and
     * blocks the sender; otherwise it rejects the request. The positive button accepts. Both then
     * return ACTION_UPDATE_LIST to the caller and close.
     */
    @Override
    public void acceptRequestDialog(final ContactInfo from) {
        RingotelNotificationReceiver.hasMessage(IntentConstants.CLEAR_NOTIFICATION);
        String text = getString(ClientSingleton.getClassSingleton().getStringResourceId("rquested_contact")) +
                " " +
                (from.getFullName()!=null ? from.getFullName() : from.toString()) +
                " " +
                getString(ClientSingleton.getClassSingleton().getStringResourceId("rquested_contact_"));
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(R.string.app_name))
                .setMessage(text)
                .setNegativeButton(getString((MobileApplication.getInstance().ifContactBlocked(sessionInfo) ? ClientSingleton.getClassSingleton().getStringResourceId("rquested_contact_block") : ClientSingleton.getClassSingleton().getStringResourceId("rquested_contact_reject"))), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (MobileApplication.getInstance().ifContactBlocked(sessionInfo)){
                            try {
                                SendRequest.deleteSession(RingotelChatActivity.this, sessionInfo);
                                SendRequest.blockContact(RingotelChatActivity.this, from);
                            } catch (Exception e) {
                                MobileApplication.errorToLog(e);
                            }
                        } else {
                            SendRequest.sendContactReject(RingotelChatActivity.this, sessionInfo);
                        }
                        makeAction(MainActivity.ACTION_UPDATE_LIST);
                    }
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("rquested_contact_add")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SendRequest.sendContactAccept(RingotelChatActivity.this, from, getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_accept")));
                        makeAction(MainActivity.ACTION_UPDATE_LIST);
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negativeButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                negativeButtonParams.setMargins(margin, 0, margin, 0);
                negativeButton.setLayoutParams(negativeButtonParams);
                negativeButton.setTextColor(ContextCompat.getColor(RingotelChatActivity.this, R.color.item_title));
            }
        });

        dialog.show();

        if (getResources().getBoolean(R.bool.is_rtl)){
            // For RTL
            TextView textView = dialog.findViewById(android.R.id.message);
            if (textView!=null){
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                textView.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

    // Обновляет выбранное сообщение
    private void updateMessage(final MessageInfo messageInfo){
        // The dialog's field starts with the message content. An empty edit keeps the old text; a
        // non-empty one is written into the MessageInfo with its existing type before being sent
        // with updateMessage.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final AppCompatEditText etName = new AppCompatEditText(this);
        try {
            MobileApplication.getInstance().setCursorColor(etName, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final boolean isRtl = getResources().getBoolean(R.bool.is_rtl);
        if (isRtl){
            // RTL
            etName.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            etName.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        linearLayout.addView(etName);
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.setMargins(0, 30, 0, 30);
        etName.setPadding(30, 20, 30, 20);
        etName.setLayoutParams(editTextParams);
        etName.setMinHeight(ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.item_dbline_height_dp));
        etName.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_update_message_hint")));
        etName.setTextColor(getResources().getColor(R.color.textColor));
        etName.setText(messageInfo.getContent());

        AlertDialog changeDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_update_message_title")))
            .setView(linearLayout)
            .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_yes")), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String newMessage = etName.getText().toString();
                    if (newMessage.length()>0){
                        int type = messageInfo.getType();
                        messageInfo.setContent(newMessage, type);
                        SendRequest.updateMessage(RingotelChatActivity.this, sessionInfo, messageInfo);
                    }
                }
            }).setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), null).create();

        changeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negativeButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                negativeButtonParams.setMargins(margin, 0, margin, 0);
                negativeButton.setLayoutParams(negativeButtonParams);
                negativeButton.setTextColor(ContextCompat.getColor(RingotelChatActivity.this, R.color.item_title));
            }
        });

        changeDialog.show();

        if (isRtl){
            // For RTL
            TextView textView = changeDialog.findViewById(android.R.id.message);
            if (textView!=null){
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                textView.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

    /**
     * Метод начинает отсылку выбранных сообщений и файлов выбранным контактам
     */
    private void sendMessageToContact(){
        // Runs the sends on a TimerExecutor thread: every selected message goes to every checked
        // contact or session. Contacts resolve to a known session, or else to one from the
        // connector. The open session is skipped by id; a null id always passes. Files go out at
        // once if present, or after their download. Text is wrapped with the source session name:
        // "hi" from a session shown as "Team" becomes [Team]:"hi". Type 20 uses its JSON text and
        // type 8 uses getCallString. Afterwards the pane returns on the UI thread.
        Log.e("RingotelChatActivity", "sendMessageToContact addToChatFragment=" + addToChatFragment);
        if (addToChatFragment == null) return;
        List<?> checked = GetSelContactsFragment.checkedItems;
        // A copy of the activity's list, so the background loop is not affected by later changes
        // to it, including clearSelectedHolders(), while it runs.
        final List<ViewHolder> selectedHolders = new ArrayList<>(this.selectedHolders);

        ClientSingleton.toLog("RingotelChatActivity", "sendMessageToContact checked=" + checked + " selectedHolders = " + selectedHolders);

        if (checked.isEmpty()) return;

        TimerExecutor.getInstance().start(() -> {

            ClientSingleton.toLog("RingotelChatActivity", "sendMessageToContact selectedHolders=" + selectedHolders);
            MessageInfo messageInfo;
            for (ViewHolder viewHolder : selectedHolders){
                messageInfo = viewHolder.mItem;
                for (Object contactOrSession : checked) {
                    String toContact = String.valueOf(contactOrSession);
                    boolean ifOnContact = contactOrSession instanceof ContactInfo;
                    ClientSingleton.toLog("RingotelChatActivity", "sendMessageToContact +" + toContact + " (object instanceof ContactInfo)=" + ifOnContact);
                    SessionInfo session = ifOnContact ? ClientSingleton.getClassSingleton().getSessionInfo((ContactInfo)contactOrSession) : (SessionInfo) contactOrSession;
                    if (session == null && ifOnContact) {
                        session = ClientSingleton.getClassSingleton().getClientConnector().getSession((ContactInfo)contactOrSession);
                    }
                    String sessionName = String.valueOf(session);
                    boolean isFile = messageInfo instanceof FileInfo;
                    ClientSingleton.toLog("RingotelChatActivity", "session=" + sessionName + " (messageInfo instanceof FileInfo)=" + isFile);
                    if (session != null) {
                        ClientSingleton.toLog("RingotelChatActivity", "session=" + session.getSessionId());
                    }
                    if (session != null && (session.getSessionId() == null || !session.getSessionId().equals(getSessionId()))) {
                        if (isFile){
                            FileInfo fileInfo = ((FileInfo)messageInfo);
                            File file = null;
                            try {
                                file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.e(getClass().getSimpleName(), "fileInfo=" + fileInfo + " file=" + file);
                            if (file != null && file.exists()){
                                try {
                                    FileUtils.sendFile(ClientSingleton.getClassSingleton().getUriFromFile(file), session, currentMessageType);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                Log.e(getClass().getSimpleName(), "sendFile");
                            } else {
                                // Файл ещё не загружен: отправляем его после окончания загрузки
                                final SessionInfo session1 = session;
                                fileInfo.addTransfrerListener(new FileTransferListener() {
                                    @Override
                                    public void transferStarted(FileInfo fileInfo) {

                                    }

                                    @Override
                                    public void transferProgress(FileInfo fileInfo) {

                                    }

                                    @Override
                                    public void transferEnded(FileInfo fileInfo) {
                                        fileInfo.removeTransfrerListener(this);
                                        try {
                                            File file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
                                            FileUtils.sendFile(ClientSingleton.getClassSingleton().getUriFromFile(file), session1, currentMessageType);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
                            }
                        } else {
                            String text = messageInfo.getContent();
                            String messageContent = "[" + sessionInfo.toString() + "]:\"" + text + "\"";
                            if (messageInfo.getType() == 20) {
                                String content = messageInfo.getContent();
                                if (content != null && JsonMessageParser.hasTag(content, "text\":\"")){
                                    text = JsonMessageParser.getJsonText(content);
                                    messageContent = "[" + sessionInfo.toString() + "]:\"" + text + "\"";
                                }
                            } else if (messageInfo.getType() == 8){
                                try {
                                    messageContent = ClientSingleton.getClassSingleton().getCallString(messageInfo, sessionInfo);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            SendRequest.sendMessage(RingotelChatActivity.this, messageContent, session);
                        }
                    }
                }
            }
            TimerExecutor.getInstance().runOnUiThread(() -> {
                GetSelContactsFragment.checkedItems.clear();
                try {
                    displayView(0);
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                }
            });
        });
    }

    /**
     * Dropping the tag is what stops the next send from being treated as a reply.
     */
    private void clearReply() {
        findViewById(R.id.llReplayLayout).setTag(null);
        findViewById(R.id.llReplayLayout).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tvReplayTitle)).setText("");
        ((TextView)findViewById(R.id.tvReplayLabel)).setText("");
    }

	@Override public int getCurrentMessageType() {return currentMessageType;}

	/**
	 * Links from posts open only for http, https or the location scheme; anything else is ignored.
	 */
	@Override public void onViewPost(String url) {
		Uri uri = Uri.parse(url);
		if (canOpenUri(uri)) startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	private boolean canOpenUri(Uri uri) {
		String scheme = uri.getScheme();
		if (scheme == null) return false;
		if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) return true;
		String locationScheme = Uri.parse(ClientSingleton.LOCATION_PREFIX).getScheme();
		return locationScheme != null && scheme.equalsIgnoreCase(locationScheme);
	}

	/**
	 * Without a player yet, one is made from the adapter and the file is played with the flag
	 * true.
	 */
	@Override public void playWavFile(File file) {
		if (audioPlayer != null) {
			audioPlayer.playWavFile(file);
		} else {
			if (getChatAdapter() != null) {
				audioPlayer = new AudioPlayer(getChatAdapter());
				audioPlayer.playWavFile(file, true);
			}
		}
	}

	/**
	 * Passes the file with true to playWavFile, creating the player from the adapter first when
	 * needed.
	 */
	@Override public void stopPlayFile(File file) {
		if (audioPlayer != null) {
			audioPlayer.playWavFile(file, true);
		} else {
			if (getChatAdapter() != null) {
				audioPlayer = new AudioPlayer(getChatAdapter());
				audioPlayer.playWavFile(file, true);
			}
		}
	}

	/**
	 * Recording starts only when there is no active line. The layout is built inside the
	 * permission callback, and while it exists back presses go to its onExit until
	 * clearAudioMessage drops it.
	 */
	@Override public void openMessageRecorder() {
		if (ClientSingleton.getClassSingleton().getActiveLine() == null) {
			showAudioRecorderPermissionMessage(() -> {
				audiomessage = new AudioMessageLayout(RingotelChatActivity.this, currentMessageType);
				audiomessage.audioMessageUp();
			});
		}
	}

	/**
	 * A replied-to message is looked up from the end of the adapter list by id, or else handed to
	 * scrollToMessageItem with true. With search open the search closes and the list scrolls to
	 * the item. A file counts as loaded only when both the connector and FileLocation give an
	 * existing file. Missing files download at once with "autoloadmedia" true, or after asking. A
	 * loaded image whose name marks a reduced copy downloads its original. Other loaded files
	 * open, asking first unless autoload is on.
	 */
	@Override public void onListFragmentInteraction(final MessageInfo item) {
		Log.e(getClass().getSimpleName(), "onListFragmentInteraction item=" + item);
		if (item.getRepliedMessage() != null) {
			List<MessageInfo> items = chatMessagesPaneFragment.getListViewAdapter().getValues();
			for (int i = items.size() - 1; i >= 0; i--) {
				MessageInfo msg = items.get(i);
				if (item.getRepliedMessage().getId().equals(msg.getId())) {
					chatMessagesPaneFragment.scrollToPosition(i);
					return;
				}
			}
			chatMessagesPaneFragment.scrollToMessageItem(item.getRepliedMessage(), true);
		} else if (isSearchLayoutVisibility) {
			setSearchVisibility(View.GONE);
			chatMessagesPaneFragment.scrollToMessageItem(item, false);
		} else if (item instanceof FileInfo) {
			final FileInfo fileInfo = (FileInfo) item;
			boolean isFileNotLoaded = true;
			File file = null;
			try {
				file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);		
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (file != null) {//file has been loaded already
				file = FileLocation.getFile(fileInfo);
				if (file != null && file.exists()) isFileNotLoaded = false;
			}
			// Built before any setContent call below, so its clone keeps the content as it was
			// before the rename, which transferEnded can restore.
			final LoadFile loadFile = new LoadFile(item);
			if (isFileNotLoaded) {
				if (ClientSingleton.getClassSingleton().getClientConnector().getProperty("autoloadmedia") != null && (Boolean)ClientSingleton.getClassSingleton().getClientConnector().getProperty("autoloadmedia")) {
					fileInfo.setContent(getOriginalFileName(fileInfo.getContent()), fileInfo.getType());
					fileInfo.addTransfrerListener(loadFile);
					startReceiveFileDialog();
					SendRequest.loadFile(this, fileInfo);
				} else {
					final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(ClientSingleton.APPLICATION_NAME).setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("download_attachment"))).setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {}
					}).setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {	
							fileInfo.setContent(getOriginalFileName(fileInfo.getContent()), fileInfo.getType());
							fileInfo.addTransfrerListener(loadFile);
							startReceiveFileDialog();
							SendRequest.loadFile(RingotelChatActivity.this, fileInfo);
						}
					}).create();
					alertDialog.show();
					if (getResources().getBoolean(R.bool.is_rtl)) {
						TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
						if (textView != null) {
							textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
							textView.setTextDirection(View.TEXT_DIRECTION_RTL);
						}
					}
				}
			} else {//file exists locally
				if (fileInfo.isImage()) {
					if (file == null || !isNeedToLoadOriginal(file)) {
						openMessageFile(item);
					} else {
						if (!Boolean.TRUE.equals(ClientSingleton.getClassSingleton().getClientConnector().getProperty("autoloadmedia"))) {
							final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
									.setTitle(ClientSingleton.APPLICATION_NAME)
									.setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("download_attachment")))
									.setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {}
									}).setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("download_yes")), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											fileInfo.setContent(getOriginalFileName(fileInfo.getContent()), fileInfo.getType());
											File file = null;
											try {
												file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
											} catch (Exception e) {
												e.printStackTrace();
											}
											if (file != null) {
												FileUtils.deleteFile(file);
											}
											fileInfo.addTransfrerListener(loadFile);
											startReceiveFileDialog();
											SendRequest.loadFile(RingotelChatActivity.this, fileInfo);
										}
									}).create();
							alertDialog.show();
							if (getResources().getBoolean(R.bool.is_rtl)) {
								TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
								if (textView != null) {
									textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
									textView.setTextDirection(View.TEXT_DIRECTION_RTL);
								}
							}
						} else {
							fileInfo.setContent(getOriginalFileName(fileInfo.getContent()), fileInfo.getType());
							File file2 = null;
							try {
								file2 = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (file2 != null) {
								FileUtils.deleteFile(file2);
							}
							fileInfo.addTransfrerListener(loadFile);
							startReceiveFileDialog();
							SendRequest.loadFile(this, fileInfo);
						}
					}
				} else {
					if (Boolean.TRUE.equals(ClientSingleton.getClassSingleton().getClientConnector().getProperty("autoloadmedia"))) {
						openMessageFile(item);
					} else {
						final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).setTitle(ClientSingleton.APPLICATION_NAME).setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("open_attachment"))).setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int id) {}
						}).setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
							@Override public void onClick(DialogInterface dialog, int id) {
								openMessageFile(item);
							}
						}).create();
						alertDialog.show();
						if (getResources().getBoolean(R.bool.is_rtl)) {
							TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
							if (textView != null) {
								textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
								textView.setTextDirection(View.TEXT_DIRECTION_RTL);
							}
						}
					}
				}
			}
		} else {
			openMessageFile(item);
		}
	}

	/**
	 * Type 20 posts with a link open the JSON text when it has a "number" tag. Type 7, type 1 with
	 * code 8, and type 1 with a link open a location URI directly, or else each link in turn.
	 * Files play, open or go to the image viewer when present, and download when not. Type 10
	 * opens a contact profile. Any exception is logged.
	 */
	private void openMessageFile(final MessageInfo item) {
		try {
			String message = item.getContent();
			boolean hasUrlInMessageForOpen = false;
			if (message != null && (message.contains("www.") || message.contains("http://") || message.contains("https://"))) {
				hasUrlInMessageForOpen = true;
			}
			ClientSingleton.toLog(this.getClass().getSimpleName(), "openMessageFile messageInfo.getType()=" + item.getType() + " message=" + message);
			if (item.getType() == 20 && hasUrlInMessageForOpen) {
				if (JsonMessageParser.hasTag(message, "number\":\"")) {
					String url = JsonMessageParser.getJsonText(message);
					Uri uri = Uri.parse(url);
					if (canOpenUri(uri)) startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}

			} else if ((item.getType() == 7 || item.getType() == 1 && item.getCode() == 8) || (item.getType() == 1 && hasUrlInMessageForOpen)) {

				if (message.contains(ClientSingleton.LOCATION_PREFIX)) {// location message: open it directly
					Uri locationUri = Uri.parse(message);
					if (canOpenUri(locationUri)) startActivity(new Intent(Intent.ACTION_VIEW, locationUri));
				} else {
					if (message.startsWith("www.")) message = "http://" + message;

					int hstartIndex = message.indexOf("http://");
					if (hstartIndex == -1) hstartIndex = message.indexOf("https://");
					// open every link found in the message
					while (hstartIndex != -1) {
						int hendIndex = hstartIndex + 7;
						if (hendIndex < message.length()) {
							while (hendIndex < message.length()) {
								char ch = message.charAt(hendIndex);
								if (ch == ' ' || ch == '\"' || ch == '\'' || (item.getCode() != 8 && ch == ',') || ch == '\t' || ch == '\n' || ch == '\r' || ch == '\'' || ch == ')') {
									break;
								}
								hendIndex++;
							}
						}
						String url = message.substring(hstartIndex, hendIndex);
						MimeTypeMap.getSingleton();
						String extension = MimeTypeMap.getFileExtensionFromUrl(url);
						if (extension == null || extension.length() == 0) {
							int startExtIndex = url.lastIndexOf(".");
							if (startExtIndex != -1) {
								extension = url.substring(startExtIndex + 1);

							}
						}
						ClientSingleton.toLog(this.getClass().getSimpleName(), "openMessageFile url=" + url);
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						message = message.substring(hendIndex);
						hstartIndex = message.indexOf("http://");
						if (hstartIndex == -1) hstartIndex = message.indexOf("https://");
					}
				}
			} else if (item instanceof FileInfo) {
				FileInfo fileInfo = (FileInfo) item;
				File file = FileLocation.getFile(fileInfo);
				if (file != null && file.exists()) {//file has been loaded already
					if (MobileApplication.fileIsSound(fileInfo)) {
						if (audioPlayer != null) {
							audioPlayer.playWavFile(fileInfo);
						} else {
							if (getChatAdapter() != null) {
								audioPlayer = new AudioPlayer(getChatAdapter());
								audioPlayer.playWavFile(fileInfo);
							}
						}
					} else if (FileUtils.isGif(fileInfo.getContent()) || !fileInfo.isImage()) {
						FileUtils.openFile(this, file);
					} else {
						final Intent galleryIntent = new Intent(this, ImageViewActivity.class);
						galleryIntent.putExtra("name", getName());
						galleryIntent.putExtra("messageId", item.getId());
						galleryIntent.putExtra("sessionId", getSessionId());
						startActivityForResult(galleryIntent, 47);
					}
				} else {
					startReceiveFileDialog();
					fileInfo.addTransfrerListener(new LoadFile(item));
					SendRequest.loadFile(this, fileInfo);
				}
			} else {
				// The content "Desk <d7>" splits into the name "Desk" and the id "d7"; content
				// without "<" is used whole as the id. The lookup runs on its own thread; an
				// unknown id is retried with the sender id, and the parsed name fills a missing
				// one.
				if (item.getType() == 10) {
					new Thread(new Runnable() {
						@Override public void run() {
							try {
								String name = null;
								String contactId = item.getContent();
								if (contactId.indexOf("<") != -1) {
									name = contactId.substring(0, contactId.indexOf("<")).trim();
									contactId = contactId.substring(contactId.indexOf("<")).trim().replace("<", "").replace(">", "");
								}
								ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(contactId);
								Log.e("RingotelChatActivity", "messageInfo contactInfo=" + contactInfo + " contactId=" +contactId + " name=" + name + "\nmessageInfo.getSenderId()=" + item.getSenderId());
								if (contactInfo == null) {
									contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(contactId, item.getSenderId());
									Log.e("RingotelChatActivity", "messageInfo contactInfo=" + contactInfo + " contactInfo.getName()=" + contactInfo.getName());
								}
								if (name != null && contactInfo.getName() == null) contactInfo.setName(name);
								MobileApplication.callViewProfile(RingotelChatActivity.this, contactInfo);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reference lets onDestroy close its wait dialog and stop it when the screen goes away.
	 */
	@Override
	public void onRecordDetailsCall(MessageInfo messageInfo) {
		recordDetailsActivity = new RecordDetailsActivity(this, messageInfo, sessionInfo);
		recordDetailsActivity.show();
	}

	public FileTransferListener getLoadFileListener(MessageInfo item) {
		return new LoadFile(item);
	}

	/**
	 * The map runs from user id to phone. The field is emptied and the pane shown first. For each
	 * matching party a one-to-one session is found or created, and on failure that party is
	 * skipped. A user whose "extension" (or else "ext") equals the phone gets an internal message.
	 * Every other match gets an SMS through the trunk id passed in, else the first SMS trunk of
	 * the session, else null.
	 */
	public void sendSmsOrMessage(HashMap<String, String> map, String id) {
		final String text = etMessage.getText().toString();
		etMessage.setText("");
		displayView(0);
		map.forEach((userId, phone) -> {
			for (ContactInfo contactInfo : sessionInfo.getParties()
			) {
				if (ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(userId) && contactInfo != null) {
					SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(contactInfo);

					if (sessionInfo == null) {
						List<ContactInfo> participants = new ArrayList<>();
						participants.add(contactInfo);
						try {
							sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().createSession(participants, contactInfo.toString());
						} catch (Exception e) {
						}
					}

					if (sessionInfo == null) continue;
					if (contactInfo.isUser()) {
						String ext = (String) contactInfo.getProperty("extension");
						String userExt = java.util.Optional.ofNullable(ext).orElse((String) contactInfo.getProperty("ext"));
						if (java.util.Optional.ofNullable(userExt).isPresent() && phone.equals(userExt)) {
							SendRequest.sendMessage(this, text, sessionInfo);// send internal message
						} else {// send SMS
							if (id == null) {
								List<String> sipTrunks = ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForSMS(sessionInfo);
								if (sipTrunks == null || sipTrunks.isEmpty()) {
									AudioCaller.sendSMS(phone, text, null);
								} else {
									AudioCaller.sendSMS(phone, text, sipTrunks.get(0));
								}
							} else {
								AudioCaller.sendSMS(phone, text, id);
							}
						}
					} else {
						if (id == null) {
							List<String> sipTrunks = ClientSingleton.getClassSingleton().getClientConnector().getSIPTrunksForSMS(sessionInfo);
							if (sipTrunks == null || sipTrunks.isEmpty()) {
								AudioCaller.sendSMS(phone, text, null);
							} else {
								AudioCaller.sendSMS(phone, text, sipTrunks.get(0));
							}
						} else {
							AudioCaller.sendSMS(phone, text, id);
						}
					}
				}
			}
		});
	}
	
	/**
	 * External means the session is flagged external, its status is 6, or (one-party chat and
	 * contact not in the list) or admin chat, as Java groups && before ||. With no first party
	 * only the first two tests apply.
	 */
	private boolean isExternalChat() {
		Optional<ContactInfo> contactInfo = getContactInfo();
		final AtomicBoolean isContactApproved = new AtomicBoolean(false);
		final AtomicBoolean toExternal = new AtomicBoolean(false);
		final AtomicInteger contactInfoState = new AtomicInteger(-100);
		contactInfo.ifPresent(info -> {
			isContactApproved.set(MobileApplication.getInstance().isMemberOfList(info));
			toExternal.set(isClientsChat() && !isContactApproved.get() || isAdminChat());
			contactInfoState.set(info.getState());
		});

		Log.e("RingotelChatActivity", "toExternal=" + toExternal + " isContactApproved.get()=" + isContactApproved.get() + " contactInfoState=" + contactInfoState.get());

		return MobileApplication.getInstance().ifExternalSession(sessionInfo) || sessionInfo.getStatus() == 6 || toExternal.get();
	}
	
	/**
	 * Offline covers admin chats, states 0 and 3 and contacts without a number. Sessions with
	 * status 1, 2 or 3 ignore that and use !canMakeCall instead.
	 */
	private void checkOffline(ContactInfo contactInfo) {
		offline = (isAdminChat() || contactInfo.getState() == 0 || contactInfo.getState() == 3 || contactInfo.getNumber() == null);
		
		if (sessionInfo.getStatus() == 3 || sessionInfo.getStatus() == 2 || sessionInfo.getStatus() == 1) offline = !sessionInfo.canMakeCall();
	}

	/**
	 * For content with LOCATION_PREFIX the text after the last "/" is kept and a trailing quote
	 * dropped; other content is split whole. Example: "prefix/12.5,30.25\"" gives LatLng(12.5,
	 * 30.25). Bad numbers or a missing comma are caught and logged, so no address is requested.
	 */
	public void onLocationAddressRequest(MessageInfo messageInfo) {
		String message = messageInfo.getContent();
		if (message.contains(ClientSingleton.LOCATION_PREFIX)) {
			message = message.substring(message.lastIndexOf("/") + 1);
			if (message.endsWith("\"")) message = message.substring(0, message.length() - 1);
		}

		try {
			String[] latlng = message.split(",");
			LatLng location = new LatLng(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
			MobileApplication.toLog("RingotelChatActivity", "onLocationAddressRequest=" + location);
			ContactAddress.getContactAddress(this, location, messageInfo);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

    /**
     * The record button shows currentSendIcon, or the mic once typing has started when neither SMS
     * nor MMS is possible. The filter bar starts with only the "all" underline visible.
     */
    private void initSvnImages() {
        MobileApplication.getInstance().getImageCache();
        MyImageView v = findViewById(R.id.ibChatMenu);
        v.setOnClickListener(this);
        MobileApplication.setSvgToView(v, ClientSingleton.getClassSingleton().getRawResourceId("chat_menu_plus"));
        v.setBackground(getResources().getDrawable(R.drawable.round_button, getTheme()));

        v = findViewById(R.id.ivClose);
        MobileApplication.setSvgToView(v, ClientSingleton.getClassSingleton().getRawResourceId(!ClientSingleton.IS_DARK_THEME ? "chat_close" : "chat_close_night"));
        findViewById(R.id.ivClose).setOnClickListener(this);

        v = findViewById(R.id.ibAudioRecord);
        v.setOnClickListener(this);
        if (!canSendSMS() && !canSendMMS())
            MobileApplication.setSvgToView(v, !showKeyBoard ? currentSendIcon : ClientSingleton.getClassSingleton().getRawResourceId("chat_mic"));
        else
            MobileApplication.setSvgToView(v, currentSendIcon);
        v.setBackground(getResources().getDrawable(R.drawable.round_button, getTheme()));

        v = findViewById(R.id.ibStar);
        v.setOnClickListener(this);
        MobileApplication.setSvgToView(v, ClientSingleton.getClassSingleton().getRawResourceId("star_send"));
        v.setBackground(getResources().getDrawable(R.drawable.round_button, getTheme()));

        v = findViewById(R.id.ibAdmin);
        v.setOnClickListener(this);
        MobileApplication.setSvgToView(v, ClientSingleton.getClassSingleton().getRawResourceId("admin_message"));
        v.setBackground(getResources().getDrawable(R.drawable.round_button, getTheme()));

        v=(MyImageView)findViewById(R.id.ivFilterStar);
        MobileApplication.setSvgToView(v, ClientSingleton.getClassSingleton().getRawResourceId(!ClientSingleton.IS_DARK_THEME ? "filter_star_dark" : "filter_star_dark_night"));
        v.setOnClickListener(this);
        v=(MyImageView)findViewById(R.id.ivFilterCall);
        MobileApplication.setSvgToView(v, ClientSingleton.getClassSingleton().getRawResourceId(!ClientSingleton.IS_DARK_THEME ? "filter_calls_dark" : "filter_calls_dark_night"));
        v.setOnClickListener(this);
        v=(MyImageView)findViewById(R.id.ivFilterFiles);
        MobileApplication.setSvgToView(v, ClientSingleton.getClassSingleton().getRawResourceId(!ClientSingleton.IS_DARK_THEME ? "filter_files_dark" : "filter_files_dark_night"));
        v.setOnClickListener(this);
        v=(MyImageView)findViewById(R.id.ivFilterLinks);
        MobileApplication.setSvgToView(v, ClientSingleton.getClassSingleton().getRawResourceId(!ClientSingleton.IS_DARK_THEME ? "filter_links_dark" : "filter_links_dark_night"));
        v.setOnClickListener(this);

        findViewById(R.id.tvFilterAll).setOnClickListener(this);
        findViewById(R.id.vFilterAll).setVisibility(View.VISIBLE);
        findViewById(R.id.vFilterStar).setVisibility(View.GONE);
        findViewById(R.id.vFilterFiles).setVisibility(View.GONE);
        findViewById(R.id.vFilterLinks).setVisibility(View.GONE);
        findViewById(R.id.vFilterCall).setVisibility(View.GONE);
    }

    /**
     * Tells the other parties typing has stopped and cancels any pending start notice, so the next
     * change can announce typing again.
     */
    private void typingEnd() {
        SendRequest.sendTypingIndication(this, sessionInfo, false);
        nowTyping = false;
        typingText = "";
        mTypingHandler.removeCallbacks(updateTypingText);
    }

    /**
     * Each call restarts the 100 ms delay, so a quick run of changes produces one notice.
     */
    private void updateTyping() {
        mTypingHandler.removeCallbacks(updateTypingText);
        mTypingHandler.postDelayed(updateTypingText, 100);
    }

    /**
     * A non-empty draft is kept with addTypingMessage, the session list is told through
     * SESSION_UPDATED, and the caller gets ACTION_UPDATE_LIST before the screen closes.
     */
    public void closeChat() {
        if (etMessage != null && etMessage.getText() != null) {
            String s = etMessage.getText().toString();
            if (s.length() > 0) {
                MobileApplication.getInstance().addTypingMessage(getSessionId(), s);
            }
        }
        Intent intent = new Intent(IntentConstants.SESSION_UPDATED);
        intent.putExtra("sessionId", getSessionId());
        sendBroadcast(intent);
        makeAction(MainActivity.ACTION_UPDATE_LIST);
    }

    private void clearChat() {
        clearChat(null);
    }

    /**
     * null asks to clear the whole chat and a list asks for those messages. "No" clears the
     * selection only when a list was passed. "Yes" sends the delete, then tells the pane 700 ms
     * later to clear for this session id; failures there are logged.
     */
    public void clearChat(final List<MessageInfo> messages) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId(messages == null ? "chat_clear_all_message" : "chat_clear_message")))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), (dialog12, which) -> {
                    if (messages != null)
                        mHandler.postDelayed(() -> clearSelectedHolders(), 50);

                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), (dialog1, which) -> {

                    //clear all chat
                    if (messages == null) {
                        SendRequest.deleteMessages(RingotelChatActivity.this, sessionInfo);

                    } else {
                        SendRequest.deleteMessages(RingotelChatActivity.this, sessionInfo, messages);
                    }

                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        try {
                            chatMessagesPaneFragment.action(Constants.SESSION_CLEARE, new Intent().putExtra("sessionId", sessionInfo.getSessionId()));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }, 700);
                })
                .create();
        dialog.show();
        if (getResources().getBoolean(R.bool.is_rtl)) {
            TextView messageText = dialog.findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

    /**
     * Marks the "all" underline and sets CURRENT_FILTER to FILTER_ALL without reloading the list.
     */
    public void resetFilter(){
        findViewById(R.id.vFilterAll).setVisibility(View.VISIBLE);
        findViewById(R.id.vFilterStar).setVisibility(View.GONE);
        findViewById(R.id.vFilterFiles).setVisibility(View.GONE);
        findViewById(R.id.vFilterLinks).setVisibility(View.GONE);
        findViewById(R.id.vFilterCall).setVisibility(View.GONE);
        CURRENT_FILTER=FILTER_ALL;
    }

    /**
     * Any open search closes first. A repeated filter returns at once. Types 0, 1, 2 and 4 get
     * their own underline and every other value shows the links underline. The first call after
     * CURRENT_FILTER is -1 only records the type; later calls reload the adapter and hide a
     * visible filter bar 300 ms later.
     */
    private void setFilter(int type){
        if(isSearchLayoutVisibility){
            setSearchVisibility(View.GONE);
        }
        if(CURRENT_FILTER==type)
            return;

        if(type==FILTER_ALL) {
            findViewById(R.id.vFilterAll).setVisibility(View.VISIBLE);
            findViewById(R.id.vFilterStar).setVisibility(View.GONE);
            findViewById(R.id.vFilterFiles).setVisibility(View.GONE);
            findViewById(R.id.vFilterLinks).setVisibility(View.GONE);
            findViewById(R.id.vFilterCall).setVisibility(View.GONE);
        } else if(type==FILTER_STAR){
            findViewById(R.id.vFilterAll).setVisibility(View.GONE);
            findViewById(R.id.vFilterStar).setVisibility(View.VISIBLE);
            findViewById(R.id.vFilterFiles).setVisibility(View.GONE);
            findViewById(R.id.vFilterLinks).setVisibility(View.GONE);
            findViewById(R.id.vFilterCall).setVisibility(View.GONE);
        }else if(type==FILTER_FILES){
            findViewById(R.id.vFilterAll).setVisibility(View.GONE);
            findViewById(R.id.vFilterStar).setVisibility(View.GONE);
            findViewById(R.id.vFilterFiles).setVisibility(View.VISIBLE);
            findViewById(R.id.vFilterLinks).setVisibility(View.GONE);
            findViewById(R.id.vFilterCall).setVisibility(View.GONE);
        } else if(type==FILTER_CALLS){
            findViewById(R.id.vFilterAll).setVisibility(View.GONE);
            findViewById(R.id.vFilterStar).setVisibility(View.GONE);
            findViewById(R.id.vFilterFiles).setVisibility(View.GONE);
            findViewById(R.id.vFilterLinks).setVisibility(View.GONE);
            findViewById(R.id.vFilterCall).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.vFilterAll).setVisibility(View.GONE);
            findViewById(R.id.vFilterStar).setVisibility(View.GONE);
            findViewById(R.id.vFilterFiles).setVisibility(View.GONE);
            findViewById(R.id.vFilterLinks).setVisibility(View.VISIBLE);
            findViewById(R.id.vFilterCall).setVisibility(View.GONE);
        }
        if(CURRENT_FILTER==-1) {
            CURRENT_FILTER=type;
            return;
        }
        CURRENT_FILTER=type;
        try {
            getChatAdapter().reloadItems();
        } catch (Exception e){
            e.printStackTrace();
        }

        if(findViewById(R.id.chat_filters).getVisibility()==View.VISIBLE){
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.chat_filters).setVisibility(View.GONE);
                }
            },300);
        }

    }

    /**
     * A shown filter bar hides itself after 5000 ms if still visible; a bar already visible is
     * left with its current timer.
     */
    private void setFilterVisible(){
        if(findViewById(R.id.chat_filters).getVisibility()==View.GONE){
            findViewById(R.id.chat_filters).setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> {
                if(findViewById(R.id.chat_filters).getVisibility()==View.VISIBLE){
                    findViewById(R.id.chat_filters).setVisibility(View.GONE);
                }
            },5000);
        }
    }

    /**
     * Starts with the current session name. An empty entry changes nothing; otherwise the name is
     * set locally, sent, and the title redrawn at once.
     */
    private void changeSessionName() {
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final EditText etName = new AppCompatEditText(this);
        try {
            MobileApplication.getInstance().setCursorColor(etName, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        boolean isRtl = getResources().getBoolean(R.bool.is_rtl);
        if (isRtl) {
            etName.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            etName.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        layout.addView(etName);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 30, 0, 30);
        etName.setPadding(30, 20, 30, 20);
        etName.setLayoutParams(params);
        etName.setMinHeight(ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.item_dbline_height_dp));
        etName.setTextColor(getResources().getColor(R.color.textColor));
        etName.setHint(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_hint")));
        etName.setText(sessionInfo.toString());
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_title")))
                .setView(layout)
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_yes")), (dialog12, which) -> {
                    String name = etName.getText().toString();
                    if (name.length() > 0) {
                        sessionInfo.setName(name);
                        SendRequest.changeSessionName(RingotelChatActivity.this, sessionInfo);
                        showTitle();
                    }
                })
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), null).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negativeButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                int dimension = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                negativeButtonParams.setMargins(dimension, 0, dimension, 0);
                negativeButton.setLayoutParams(negativeButtonParams);
                negativeButton.setTextColor(ContextCompat.getColor(RingotelChatActivity.this, R.color.item_title));
            }
        });
        dialog.show();
        if (isRtl) {
            TextView messageText = dialog.findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

    /**
     * The positive button opens WebviewActivity with "onlineconnection" set to true; touching
     * outside does not close the dialog.
     */
    private void makeMobileCall() {
        String message = getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_message"));

        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_title")))
                .setMessage(message)
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), (dialog12, which) -> {
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_title1")), (dialog1, which) -> {
                    Intent intent = new Intent(RingotelChatActivity.this, WebviewActivity.class);
                    intent.putExtra("onlineconnection", true);
                    startActivity(intent);
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negativeButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                int dimension = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                negativeButtonParams.setMargins(dimension, 0, dimension, 0);
                negativeButton.setLayoutParams(negativeButtonParams);
                negativeButton.setTextColor(ContextCompat.getColor(RingotelChatActivity.this, R.color.item_title));
            }
        });
        dialog.show();
        if (getResources().getBoolean(R.bool.is_rtl)) {
            TextView messageText = dialog.findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

    /**
     * Shown only for chats with exactly one party and a status other than 3; it has only a dismiss
     * button.
     */
    private void alertSMSMessage() {
        if (!isClientsChat())
            return;
        String message = getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_sms_"));
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(message)
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), (dialog12, which) -> {
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negativeButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                int dimension = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                negativeButtonParams.setMargins(dimension, 0, dimension, 0);
                negativeButton.setLayoutParams(negativeButtonParams);
                negativeButton.setTextColor(ContextCompat.getColor(RingotelChatActivity.this, R.color.item_title));
            }
        });
        dialog.show();
        if (getResources().getBoolean(R.bool.is_rtl)) {
            TextView messageText = dialog.findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

    /**
     * Filters the picker lists from etSearch, lowercased: fragment 2 goes to the SMS-number
     * picker, every other fragment to the add-to-chat adapter for this session.
     */
    class SearchContactsWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            final String str = s.toString().toLowerCase();
            Log.e(getClass().getSimpleName(), "str=" + str);
            String find = s == null ? "" : str;
            if (currentFragment == 2) {
                sendSmsToContacts.updateData(find);
            } else {
                addToChatFragment.getAddToChatAdapter().updateData(getSessionId(), find);
            }
        }
    }

    /**
     * The chat-menu callbacks below map to actions in this class: location goes to the chat menu
     * and SMS sends the current field text with sendITSMS.
     */
    @Override
    public void sendLocation() {
        chatmenu.sendLocation();
    }

    @Override
    public void sendSms(String phone) {
        sendITSMS(etMessage.getText().toString());
    }

    /**
     * The chooser result comes back with request code 40 and is sent through the picked-content
     * path; a device without a matching activity leaves nothing to do.
     */
    public void showFileChooser() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(
                    Intent.createChooser(intent, getString(ClientSingleton.getClassSingleton()
                            .getStringResourceId("chooseafile"))), 40);
        } catch (android.content.ActivityNotFoundException ignored) {
        }
    }

    /**
     * The call callbacks do not call from here; they return ACTION_MAKE_AUDIO_CALL or
     * ACTION_MAKE_VIDEO_CALL with the session id and close, leaving the call to the caller.
     */
    @Override
    public void makeCall(String number) {
        makeAction(MainActivity.ACTION_MAKE_AUDIO_CALL);
    }

    @Override
    public void makeAudioCall(Object gi) {
        makeAction(MainActivity.ACTION_MAKE_AUDIO_CALL);
    }

    @Override
    public void makeVideoCall(Object gi) {
        makeAction(MainActivity.ACTION_MAKE_VIDEO_CALL);
    }

    @Override
    public void openCamera() {
        openBackCamera();
    }

    @Override
    public void openGallery() {
        showPicMultipleMediaChooser();
    }

    @Override
    public void openFileChooser() {
        showFileChooser();
    }

    /**
     * On "yes" a draft is kept, the session list is told, the session is closed on the server and
     * the caller gets ACTION_UPDATE_LIST.
     */
    private void leaveChat() {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_group_menu_item10_")))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (etMessage != null) {
                                    if (etMessage.getText() != null) {
                                        String data = etMessage.getText().toString();
                                        if (data.length() > 0) {
                                            MobileApplication.getInstance().addTypingMessage(getSessionId(), data);
                                        }
                                    }
                                }
                                Intent intent = new Intent(IntentConstants.SESSION_UPDATED);
                                intent.putExtra("sessionId", getSessionId());
                                sendBroadcast(intent);
                                SendRequest.closeSession(RingotelChatActivity.this, sessionInfo);
                                makeAction(MainActivity.ACTION_UPDATE_LIST);
                            }
                        })
                .create();
        alertDialog.setOnShowListener(dialog -> {
            final Button noButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams negativeButtonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int mar = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
            negativeButtonParams.setMargins(mar, 0, mar, 0);
            noButton.setLayoutParams(negativeButtonParams);
            noButton.setTextColor(ContextCompat.getColor(this, R.color.item_title));
        });
        alertDialog.show();
        if (getResources().getBoolean(R.bool.is_rtl)) {
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                textView.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

    /**
     * For a call it returns ACTION_MAKE_AUDIO_CALL 200 ms after confirmation. For a meeting, more
     * than one service opens a chooser and otherwise the first service is used; an empty list
     * throws in get(0), which the catch logs.
     */
    private void startConference(final boolean isMeeting) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("alert_dialog_title1")))
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId(
                        isMeeting ? "chat_group_menu_item12" : "chat_group_menu_item11")))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isMeeting) {
                                            makeAction(MainActivity.ACTION_MAKE_AUDIO_CALL);
                                        } else {
                                            final List<String> list = ClientSingleton.getClassSingleton().getClientConnector().getMeetingServices();
                                            if (list.size() > 1) {
                                                showMeetingServicesMenu(list);
                                            } else {
                                                try {
                                                    ClientSingleton.getClassSingleton().getClientConnector().createMeeting(sessionInfo, list.get(0));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }, 200);
                            }
                        })
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button noButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negativeButtonParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int mar = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                negativeButtonParams.setMargins(mar, 0, mar, 0);
                noButton.setLayoutParams(negativeButtonParams);
                noButton.setTextColor(ContextCompat.getColor(RingotelChatActivity.this, R.color.item_title));
            }
        });
        alertDialog.show();
        if (getResources().getBoolean(R.bool.is_rtl)) {
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                textView.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

    /**
     * True for names ending in ".jpg" whose rest FileUtils.isImage accepts (non-null); a name like
     * "x.png.jpg" is tested as "x.png".
     */
    private boolean isNeedToLoadOriginal(File file) {
        String fileName = file.getName().toLowerCase();
        return fileName.endsWith(".jpg") && FileUtils.isImage(fileName.substring(0,
                fileName.lastIndexOf(".jpg"))) != null;
    }

    /**
     * Example: "Pic.PNG.jpg" lowercases to "pic.png.jpg" and then "pic.png"; if isImage accepts
     * that, "pic.png" is returned in lower case, otherwise the argument comes back unchanged.
     */
    private String getOriginalFileName(String str) {
        String data = str.toLowerCase();
        if (data.endsWith(".jpg")) {
            data = data.substring(0, data.lastIndexOf(".jpg"));
        }
        String result = FileUtils.isImage(data);
        if (result == null) {
            return str;
        } else {
            return data;
        }
    }

    public void clearAudioMessage() {
        audiomessage = null;
    }

    /**
     * Skipped when no activity is resumed. After 3000 ms it shows the connection-lost banner when
     * the user state is 0 and hides it otherwise; the timer cancels itself after that one run.
     */
    private void setConnectionLost() {
        if (Foreground.currentResumedActivity == null) return;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                TimerExecutor.getInstance().runOnUiThread(() -> tvConnectionLost.setVisibility(
                        ClientSingleton.getClassSingleton().getClientConnector().getUserState() ==
                                0 ? View.VISIBLE : View.GONE));
                this.cancel();
                timer.cancel();
                timer.purge();
            }
        }, 3000);
    }

    /**
     * On API 33 and newer RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app. The
     * receiver stays registered until onDestroy.
     */
    private void initReceivers() {
        IntentFilter intentFilter = new IntentFilter(IntentConstants.REMOVED_MESSAGE);
        intentFilter.addAction(IntentConstants.CLIENT_STATE_CHANGED);
        intentFilter.addAction(IntentConstants.CALL_MESSAGE_RECEIVED);
        intentFilter.addAction(IntentConstants.UPDATED_MESSAGE);
        intentFilter.addAction(IntentConstants.MESSAGE_RECEIVED);
        intentFilter.addAction(IntentConstants.FILE_TRANSFER_STARTED);
        intentFilter.addAction(IntentConstants.FILE_TRANSFER_ENDED);
        intentFilter.addAction(IntentConstants.FILE_TRANSFER_ENDED_WITH_ERROR);
        intentFilter.addAction(IntentConstants.MESSAGES_LOADED);
        intentFilter.addAction(IntentConstants.SESSION_CREATED);
        intentFilter.addAction(IntentConstants.CONTACT_STATE_CHANGED);
        intentFilter.addAction(IntentConstants.SESSIONS_EVENT);
        intentFilter.addAction(IntentConstants.CONTACT_STATUS_CHANGED);
        intentFilter.addAction(IntentConstants.CONTACT_ADDED);
        intentFilter.addAction(IntentConstants.LOAD_LOCATION_IMAGE);
        intentFilter.addAction(IntentConstants.SESSION_UPDATED);
        intentFilter.addAction(Constants.OPEN_PROFILE);
        intentFilter.addAction(Constants.IMAGE_LOAD);
        intentFilter.addAction(Constants.ADD_HIDEN_MESSAGE);
        intentFilter.addAction(Constants.REMOVE_HIDEN_MESSAGE);
        intentFilter.addAction(Constants.REPAINT_CHAT_MESSAGE);
        intentFilter.addAction(Constants.ALERT_MESSAGE);
        intentFilter.addAction(Constants.LOCATION_PROVIDER);
        intentFilter.addAction(Constants.CALL_DROPPED);
        intentFilter.addAction(Constants.RELOAD_CALL_LAYOUT);
        intentFilter.addAction(Constants.ADD_CALL_LAYOUT);
        intentFilter.addAction(Constants.HIDE_KEYBOARD);
        intentFilter.addAction(Constants.ADDRESS_LOCATOR);
        intentFilter.addAction(Constants.CANCEL_CALL);
        intentFilter.addAction(Constants.ON_BACK_PRESSED);
        intentFilter.addAction("clearChatMEssagePane");
        chatBroadcastReceiver = new ChatBroadcastReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(chatBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(chatBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Sessions without an id fall back to their hashCode, so drafts, results and broadcasts still
     * get a stable key for this object.
     */
    private String getSessionId() {
        final String sid = sessionInfo.getSessionId();
        return sid == null ? String.valueOf(sessionInfo.hashCode()) : sid;
    }

    /**
     * True when the first party exists and is an admin; an empty party list gives false.
     */
    private boolean isAdminChat() {
        return Optional.ofNullable(!sessionInfo.getParties().isEmpty() &&
                sessionInfo.getParties().get(0).isAdmin()).orElse(false);
    }

    /**
     * A one-party chat with a status other than 3; groups and multi-party sessions give false.
     */
    private boolean isClientsChat() {
        return sessionInfo.getStatus() != 3 &&
                sessionInfo.getParties().size() == 1;
    }

    /**
     * First party's number, or "" when there is no party or no number.
     */
    private String getNumber() {
        return sessionInfo.getParties() != null && !sessionInfo.getParties().isEmpty()
                ? Optional.ofNullable(sessionInfo.getParties().get(0).getNumber()).orElse("")
                : "";
    }

    /**
     * First party when the list is non-empty, otherwise empty; many checks here treat that party
     * as the chat's contact.
     */
    private Optional<ContactInfo> getContactInfo() {
        return Optional.ofNullable(sessionInfo != null &&
                (sessionInfo.getParties() == null || sessionInfo.getParties().isEmpty()) ?
                null : sessionInfo.getParties().get(0));
    }

    /**
     * Needs an external session, a non-group chat and a first party the connector can text; no
     * first party gives false.
     */
    private boolean canSendSMS() {
        AtomicBoolean ab = new AtomicBoolean();
        getContactInfo().ifPresent(contactInfo -> ab.set(!sessionInfo.isGroup()
                && ClientSingleton.getClassSingleton().getClientConnector().canSendSMS(contactInfo)));
        return ClientSingleton.getClassSingleton().ifExternalSession(sessionInfo) && ab.get();
    }

    private boolean canSendMMS() {
        AtomicBoolean ab = new AtomicBoolean();
        getContactInfo().ifPresent(contactInfo -> ab.set(!sessionInfo.isGroup() &&
                ClientSingleton.getClassSingleton().getClientConnector().canSendMMS(contactInfo)));
        return ClientSingleton.getClassSingleton().ifExternalSession(sessionInfo) && ab.get();
    }

    /**
     * When the session prints as null or "null", the "empty_sessions" string is used as the name
     * for the image viewer.
     */
    private String getName() {
        String sessionName = sessionInfo.toString();
        if (sessionName == null || sessionName.equals("null")) {
            sessionName = getString(ClientSingleton.getClassSingleton().getStringResourceId("empty_sessions"));
            AtomicReference<String> sb = new AtomicReference<>();
            getContactInfo().ifPresent(contactInfo -> sb.set(contactInfo.toString()));
        }
        return sessionName;
    }

    private void setKeyBoardUp() {
        handlerAction(0);
    }

    public void setKeyBoardDown() {
        handlerAction(1);
    }

    /**
     * A message with arg1 set to the key goes to the main-looper handler, so this may be called
     * from any thread.
     */
    private void handlerAction(final int key) {
        Message mess = mChatHandler.obtainMessage();
        mess.arg1 = key;
        mChatHandler.sendMessage(mess);
    }

    /**
     * Sends the typing-stopped notice, empties the field and removes a pending reply, in that
     * order.
     */
    private void clearMessageField() {
        typingEnd();
        setEtMessage("");
        if (findViewById(R.id.llReplayLayout).getTag() != null) {
            try {
                clearReply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each service name is both label and value. A pick creates the meeting on a pool thread and
     * closes the menu at once.
     */
    private void showMeetingServicesMenu(List<String> list) {
        final List<MenuItemValue> menuItemValues = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            final String str = list.get(i);
            menuItemValues.add(new MenuItemValue(str, str));
        }
        adServices = MyMenu.getInstance(this)
                .setMenuTitleLabel(new MenuItemValue("Meeting Services", "Meeting Services"))
                .setItemTitles(menuItemValues)
                .setItemType(MyMenuItem.MENU_ITEM_WITHOUT_BORDER)
                .setOnItemClickListener(view -> {
                    MenuItemValue tag = (MenuItemValue) view.getTag();
                    ClientSingleton.toLog(MobileApplication.TAG_LOG, "showMeetingServicesMenu serviceName=" + tag);
                    ThreadPoolManager.getInstance().execute(() -> {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector()
                                    .createMeeting(sessionInfo, tag.getValue());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                    adServices.dismiss();
                }).build(true);
        try {
            adServices.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logging only. contact.get() is reached only for one-party chats, where a first party exists.
     */
    private void printSessionInfoData() {
        MobileApplication.toLog("RingotelChatActivity", "onCreateOptionsMenu=" + sessionInfo.toString()
                + "\nsessionInfo.getSessionId()=" + sessionInfo.getSessionId()
                + " sessionInfo.getParties()=" + sessionInfo.getParties() + " external=" + external
                + "\nsessionInfo.getPartyNumbers()=" + sessionInfo.getPartyNumbers()
                + "\nsessionInfo.getStatus()=" + sessionInfo.getStatus()
                + "\nsessionInfo.getDialogType()=" + sessionInfo.getDialogType()
                + "\nsessionInfo.isChannel()=" + sessionInfo.isChannel()
                + "\nsessionInfo.isPublic()=" + sessionInfo.isPublic()
                + "\nsessionInfo.isGroup()=" + sessionInfo.isGroup()
                + "\nsessionInfo.canChat()=" + sessionInfo.canChat()
                + "\nsessionInfo.canMakeCall()=" + sessionInfo.canMakeCall()
                + "\nsessionInfo.canMakeVideoCall()=" + sessionInfo.canMakeVideoCall()
                + "\nsessionInfo.getConferenceState()=" + sessionInfo.getConferenceState()
                + "\nsessionInfo.canSMS()=" + sessionInfo.canSMS()
                + "\nsessionInfo MobileApplication.hasMMSTrunks()=" + MobileApplication.hasMMSTrunks()
                + "\nsessionInfo MobileApplication.hasSMSTrunks()=" + MobileApplication.hasSMSTrunks()
                + "\nsessionInfo canSendMMS()=" + canSendMMS() + "\nsessionInfo canSendSMS()=" + canSendSMS()
                + "\nsessionInfo canChat()=" + MobileApplication.canChat()
                + "\ngetMeetingServices()=" + ClientSingleton.getClassSingleton().getClientConnector().getMeetingServices()
                + "\nisPinnedChat=" + ClientSingleton.getClassSingleton().isPinnedChat(sessionInfo)
                + "\nsessionInfo canGroup()=" + sessionInfo.canGroup());

        if (sessionInfo.isGroup())
            MobileApplication.toLog("RingotelChatActivity", "sessionInfo.getDialogType()="
                    + sessionInfo.getDialogType());
        final Optional<ContactInfo> contact = getContactInfo();
        if (sessionInfo.getParties() != null && isClientsChat()) {
            ContactInfo contactInfo = contact.get();
            MobileApplication.toLog("RingotelChatActivity", "onCreateOptionsMenu contactInfo=" + contactInfo.toString()
                    + "\nname=" + contactInfo.getName() + "\nMobileApplication.getContactStatus(contactInfo)=" + MobileApplication.getContactStatus(contactInfo)
                    + "\nContactInfo.getState()=" + contactInfo.getState() + "\nContactInfo.getStatus()=" + contactInfo.getStatus()
                    + "\ncanMakeCalls=" + contactInfo.canMakeCalls() + "\ncanReceiveCalls=" + contactInfo.canReceiveCalls()
                    + "\ncanReceiveVideoCalls=" + contactInfo.canReceiveVideoCalls() + "\ncanSMS=" + ClientSingleton.getClassSingleton().getClientConnector().canSendSMS(contactInfo)
                    + "\ncanMMS=" + ClientSingleton.getClassSingleton().getClientConnector().canSendMMS(contactInfo));
            MobileApplication.toLog("RingotelChatActivity", "onCreateOptionsMenu contactInfo=" + contactInfo
                    + " userId=" + ClientSingleton.getClassSingleton().getUserID(contactInfo) + " getId=" + contactInfo.getId()
                    + " getNumber=" + contactInfo.getNumber());
            MobileApplication.toLog("RingotelChatActivity", "onCreateOptionsMenu contactInfo=" + contactInfo.isPhone());
            MobileApplication.toLog("RingotelChatActivity", "onCreateOptionsMenu contactInfo.hasSMSNumber()=" + contactInfo.hasSMSNumber());
        }
    }

    /**
     * Callbacks this screen does not act on; they do nothing.
     */
    @Override
    public void getMobileCallLog() {
    }

    @Override
    public void onDownMotionEvent() {
    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
    }

    @Override
    public void onAvatarImagePress(ContactInfo ci) {
    }

    @Override
    public void onMessageSelected(int count) {
    }
    //endregion

    //region BroadcastReceiver

    class LoadFile implements FileTransferListener {

        /**
         * Keeps a clone, when cloning works, so later setContent calls on the shared FileInfo do
         * not change the content saved here.
         */
        public LoadFile(MessageInfo messageInfo) {
            try {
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

        /**
         * Closes the wait dialog and removes itself. A non-gif image that did not load gets its
         * saved content back; one that did load has the file named by the saved content deleted.
         * Either way the image viewer then opens with "noNeedLoading" and request 47. Other files
         * open unless they are sound.
         */
        @Override
        public void transferEnded(FileInfo currentTransfer) {
            closeWaitDialog();
            currentTransfer.removeTransfrerListener(this);
            Log.e(getClass().getSimpleName(), "transferEnded=" + messageInfo.getContent());
            if (!FileUtils.isGif(currentTransfer.getContent()) && currentTransfer.isImage()) {
                if (!currentTransfer.isLoaded()) {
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
                final Intent intent = new Intent(RingotelChatActivity.this, ImageViewActivity.class);
                intent.putExtra("name", getName());
                intent.putExtra("noNeedLoading", true);
                intent.putExtra("messageId", currentTransfer.getId());
                intent.putExtra("sessionId", getSessionId());
                startActivityForResult(intent, 47);
            }
            else {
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

    /**
     * Every broadcast first closes the wait dialog. Events with their own branch update title,
     * menu, input bar, location and holders; anything else goes to the pane's action method. A
     * failure there closes the screen only when there is no session.
     */
    class ChatBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            closeWaitDialog();
            String sessionId = intent.getStringExtra("sessionId");
            Log.e("RingotelChatActivity", "action =" + action + " updatedSession=" + updatedSession);
            if (IntentConstants.SESSION_CREATED.equals(action)) {
                // After a membership change the new session is opened through OPEN_SESSION and
                // this screen closes; otherwise the pane reloads its messages.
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
            else if (IntentConstants.SESSION_UPDATED.equals(action)) {
                // nothing to do
            }
            else if ("clearChatMEssagePane".equals(action)) {
                clearMessageField();
            }
            else if (IntentConstants.SESSIONS_EVENT.equals(action)) {
                int event = intent.getIntExtra("event", -1);
                String sessionID = intent.getStringExtra("sessionId");
                // Events for another session are ignored, and events without a sessionId are
                // handled as if they were for this one. Event 7 clears the list, 5 refreshes the
                // input controls, and 2 refreshes a one-party chat's subtitle, offline state and
                // menu.
                if (sessionID != null) {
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
                                currentMenu.clear();
                                onCreateOptionsMenu(currentMenu);
                            }
                        });
                }
            }
            else if (Constants.IMAGE_LOAD.equals(action)) {
                if (intent.hasExtra("contactId")) {
                    String contactId = intent.getStringExtra("contactId");
                    // Avatar loads go to whichever fragment is showing: the contacts picker for 1
                    // and 3, the SMS picker for 2, and the pane otherwise.
                    if (currentFragment == 1 || currentFragment == 3)
                        addToChatFragment.updateHolder(contactId);
                    else if (currentFragment == 2) {
                        sendSmsToContacts.updateHolder(contactId);
                    }
                    else {
                        chatMessagesPaneFragment.updateHolder(contactId);
                    }
                }
            }
            else if (Constants.FILE_LOADED.equals(action)) {
                String messageId = intent.getStringExtra("messageId");
                if (messageId == null)
                    return;
                // Sound files play, through a player made from the adapter if none exists. Files
                // that FileUtils.isImage accepts and that do not end in ".vcf" open directly.
                MessageInfo messageInfo = ClientSingleton.getClassSingleton().getClientConnector().getMessageInfo(messageId);
                closeWaitDialog();
                if (messageInfo == null)
                        return;

                FileInfo fileInfo = (FileInfo) messageInfo;
                if (MobileApplication.fileIsSound(fileInfo)) {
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
            else if (IntentConstants.CONTACT_STATE_CHANGED.equals(action) || IntentConstants.CONTACT_STATUS_CHANGED.equals(action) ) {
                String contactId = intent.getStringExtra("contactId");
                getContactInfo().ifPresent(contactInfo -> {
                    // Only changes for this chat's single contact matter: subtitle, offline flag
                    // and menu are rebuilt. A status change also refreshes the input bar and, for
                    // a usable session, hides the pane's button.
                    if (contactId != null && isClientsChat() && contactId.equals(contactInfo.getUserID())) {
                        String state = MobileApplication.getResourceStateString(contactInfo.getState());
                        TextView tvUserState = findViewById(R.id.tvUserState);
                        tvUserState.setText(state);
                        checkOffline(contactInfo);
                        if (currentMenu != null) {
                            currentMenu.clear();
                            onCreateOptionsMenu(currentMenu);
                        }

                        if (IntentConstants.CONTACT_STATUS_CHANGED.equals(action)) {
                            if (!sessionInfo.getParties().isEmpty()) {
                                setSendMessageViewVisibility();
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
            else if (IntentConstants.CLIENT_STATE_CHANGED.equals(action)) {
                setConnectionLost();
            }
            else if (Constants.CALL_DROPPED.equals(action)) {
                // nothing to do
            }
            else if (Constants.ADD_CALL_LAYOUT.equals(action)) {
                setKeyBoardDown();
            }
            else if (IntentConstants.LOAD_LOCATION_IMAGE.equals(action)) {
                if (chatMessagesPaneFragment != null) {
                    String messageId = intent.getStringExtra("messageId");
                    chatMessagesPaneFragment.setLocation(messageId);
                }
            }
            else if (Constants.HIDE_KEYBOARD.equals(action)) {
                setKeyBoardDown();
            }
            else if (Constants.ADDRESS_LOCATOR.equals(action)) {
                String address = intent.getStringExtra("address");
                if (address != null) {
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
            else if (Constants.CANCEL_CALL.equals(action)) {
                MobileApplication.toLog("RingotelChatActivity", "description=" + action + " MobileApplication.getInstance().isRegistered()=" + MobileApplication.getInstance().isRegisterred());
                if (intent.hasExtra("number"))
                    intent.getStringExtra("number");
                ClientSingleton.showAlert(RingotelChatActivity.this,
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("ServiceNotAvailable")),
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_warning")));
                return;
            }
            else if (Constants.OPEN_PROFILE.equals(action)) {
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
                    throw new RuntimeException(e);
                }
            }
            else if (Constants.ON_BACK_PRESSED.equals(action)) {
                if (showKeyBoard)
                    setKeyBoardDown();
            }
            else {
                try {
                    chatMessagesPaneFragment.action(action, intent);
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

        /**
         * A new, different text announces typing unless an indication is running, and an empty one
         * ends it. The first non-empty text switches the send icon and shows the keyboard. An "@"
         * at the start or after a space or line break opens the mention popup: "hi @" opens it,
         * "mail@" does not. While it shows, the text after the last "@" filters it; a trailing
         * space or line break closes it, and empty text resets it.
         */
        @Override
        public void afterTextChanged(Editable s) {
            try {
                String currentText = s.toString().toLowerCase();
                if (!currentText.equals(typingText) && !nowTyping) {
                    if (currentText.length() != 0)
                        updateTyping();
                    else
                        typingEnd();
                }
                if (s.length() > 0 && !showKeyBoard) {
                    showKeyBoard = true;
                    if (!canSendSMS() && !canSendMMS()) {
                        MobileApplication.setSvgToView((MyImageView) findViewById(R.id.ibAudioRecord), currentSendIcon);
                    }
                    handlerAction(0);
                }
                if (mentionsPopup == null)
                    return;
                if (!currentText.isEmpty() && mentionsPopup != null) {
                    char[] chars = s.toString().toCharArray();
                    char lastChar = chars[s.toString().length() - 1];
                    if ((lastChar != ' ' && lastChar != '\n') || !mentionsPopup.isShowing()) {
                        if (lastChar == '@') {
                            int myIndex = currentText.lastIndexOf("@");
                            // a mention starts at the beginning or after a space or a line break
                            if (myIndex == 0 || String.valueOf(currentText.toCharArray() [myIndex - 1]).equals(" ")
                            || currentText.toCharArray()[myIndex -1] == '\n') {
                                mentionsPopup.collectMentions(sessionInfo, currentText);
                                if (!mentionsPopup.isShowing())
                                    mentionsPopup.showAsDropDown(etMessage);
                            }
                        } else if (mentionsPopup.isShowing()) {
                            // the name as typed: the match on display names is case-sensitive
                            String typed = s.toString();
                            mentionsPopup.collectMentions(sessionInfo, typed.substring(typed.lastIndexOf("@") + 1));
                        }
                    }
                    else {
                        mentionsPopup.dismiss();
                    }
                }
                else {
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
        /**
         * arg1 0 shows the keyboard for the input field, 1 hides it, 2 clears the field, and 3
         * hides the keyboard, finishes after 100 ms and clears the field. Unknown codes are
         * consumed without action.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case 0:
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput (etMessage, 0);
                    break;
                case 1:
                    keyBoardDown();
                    break;
                case 3:
                    keyBoardDown();
                    TimerExecutor.getInstance().setMyAction(() -> finish()).startWithDelay(100);
                    // falls through
                case 2:
                    clearMessageField();
                    break;
            }
            return true;
        }

        /**
         * Focus moves to container_body after hiding, so the input field does not keep focus and
         * bring the keyboard back.
         */
        private void keyBoardDown() {
            try {
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById(R.id.etChatMessage).getWindowToken(), 0);
                findViewById(R.id.container_body).requestFocus();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    //endregion
}
