package smile.ringotel.it.sessions.chat;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.Constants;
import smile.android.api.client.Foreground;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.function.Optional;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.scrollrecyclerlistview.ObservableScrollViewCallbacks;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.ringotel.it.sessions.chat.audiomessage.AudioMessageLayout;
import smile.ringotel.it.sessions.chat.chatfragment.OnChatItemClickListener;
import smile.ringotel.it.sessions.chat.chatmenu.Chatmenu;
import smile.ringotel.it.sessions.chat.getselectednumbersforsms.GetSelNumberFromContactsFragment;

public class RingotelChatActivity extends PermissionRequestActivity implements OnChatItemClickListener,
        ObservableScrollViewCallbacks, View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnTouchListener,
        PermissionRequestCallback {
    private EditText etMessage;
    private SessionInfo sessionInfo;
    private Chatmenu chatmenu;
    private TextView tvConnectionLost;
    private AudioMessageLayout audiomessage;
    private MyMenu adServices;
    private ChatBroadcastReceiver chatBroadcastReceiver;
    private final Handler mChatHandler;
    GetSelContactsFragment addToChatFragment;
    private GetSelNumberFromContactsFragment sendSmsToContacts;
    private int currentFragment;
    boolean external;

    /**
     * Filters the contact pickers as the search text changes. The query is lowercased before use.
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
            // When currentFragment is 2, the query goes to the SMS number picker. Any other value
            // sends it to the add-to-chat adapter, keyed by this session.
            if (currentFragment == 2) {
                sendSmsToContacts.updateData(find);
            } else {
                addToChatFragment.getAddToChatAdapter().updateData(getSessionId(), find);
            }
        }
    }

    @Override
    public void sendLocation() {
        chatmenu.sendLocation();
    }

    @Override
    public void sendSms(String phone) {
        // Sends the current contents of the message field.
        sendITSMS(etMessage.getText().toString());
    }

    public void showFileChooser() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The result comes back in onActivityResult with request code 40. If no app can handle
            // GET_CONTENT, the tap is silently ignored.
            startActivityForResult(
                    Intent.createChooser(intent, getString(ClientSingleton.getClassSingleton()
                            .getStringResourceId("chooseafile"))), 40);
        } catch (android.content.ActivityNotFoundException ignored) {
        }
    }

    @Override
    public void makeCall(String number) {
        // Plain and audio calls share action 22. Video uses 21.
        makeAction(22);
    }

    @Override
    public void makeAudioCall(Object gi) {
        makeAction(22);
    }

    @Override
    public void makeVideoCall(Object gi) {
        makeAction(21);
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
                            // On confirm, the unsent text in the field is stored as a typing
                            // draft, but only when it is non-empty. Listeners then get
                            // SESSION_UPDATED for this id. The session is closed after that, and
                            // action 20 runs last.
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
                                makeAction(20);
                            }
                        })
                .create();
        // Buttons exist only once the dialog is shown, so the No button is restyled in the show
        // listener and not on the builder.
        alertDialog.setOnShowListener(dialog -> {
            final Button noButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
            LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            int mar = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
            positiveButtonLL.setMargins(mar, 0, mar, 0);
            noButton.setLayoutParams(positiveButtonLL);
            noButton.setTextColor(ContextCompat.getColor(this, R.color.item_title));
        });
        alertDialog.show();
        // findViewById on the dialog needs show() to have run first. In RTL layouts the message is
        // aligned to the start and set to right-to-left.
        if (getResources().getBoolean(R.bool.is_rtl)) {
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                textView.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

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
                                // Runs 200 ms after the tap, from mHandler, rather than inside the
                                // click callback. A non-meeting conference takes the same action
                                // code (22) as an audio call.
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isMeeting) {
                                            makeAction(22);
                                        } else {
                                            final List<String> list = ClientSingleton.getClassSingleton().getClientConnector().getMeetingServices();
                                            // Two or more meeting services open a picker. Exactly
                                            // one is used directly. With an empty list,
                                            // list.get(0) throws, and the catch below only logs
                                            // it, so nothing is created.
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
                LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int mar = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                positiveButtonLL.setMargins(mar, 0, mar, 0);
                noButton.setLayoutParams(positiveButtonLL);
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
     * True only for names ending in ".jpg" whose remainder is itself accepted by
     * FileUtils.isImage. For "photo.png.jpg" the check runs on "photo.png". Only the last ".jpg"
     * is stripped.
     */
    private boolean isNeedToLoadOriginal(File file) {
        String fileName = file.getName().toLowerCase();
        return fileName.endsWith(".jpg") && FileUtils.isImage(fileName.substring(0,
                fileName.lastIndexOf(".jpg"))) != null;
    }

    /**
     * Returns the lowercased name with a trailing ".jpg" removed when FileUtils.isImage accepts
     * it. Otherwise it returns the argument unchanged, with its original case. For example,
     * "Photo.PNG.jpg" becomes "photo.png" if accepted.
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

    /**
     * Drops this activity's reference to the audio message layout.
     */
    public void clearAudioMessage() {
        audiomessage = null;
    }

    private final Handler mHandler;

    /**
     * Does nothing when no activity is resumed. Otherwise it checks the user state once, after 3
     * seconds, and shows the banner only when that state is 0. The task cancels itself and its
     * Timer, so each call's timer thread ends after one run.
     */
    private void setConnectionLost() {
        if (Foreground.currentResumedActivity == null) return;
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer fires on its own thread, so the view change is posted to the UI
                // thread.
                TimerExecutor.getInstance().runOnUiThread(() -> tvConnectionLost.setVisibility(
                        ClientSingleton.getClassSingleton().getClientConnector().getUserState() ==
                                0 ? View.VISIBLE : View.GONE));
                this.cancel();
                timer.cancel();
                timer.purge();
            }
        }, 3000);
    }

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
        // Matched as an exact string, so the sender must use this same spelling.
        intentFilter.addAction("clearChatMEssagePane");
        chatBroadcastReceiver = new ChatBroadcastReceiver();
        // From API 33 a receiver flag is passed. RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out. Earlier versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(chatBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(chatBroadcastReceiver, intentFilter);
        }
    }

    /**
     * Falls back to the SessionInfo hash code when the session has no id yet. That key depends on
     * the object instance, so it will not match the id assigned later.
     */
    private String getSessionId() {
        final String sid = sessionInfo.getSessionId();
        return sid == null ? String.valueOf(sessionInfo.hashCode()) : sid;
    }

    /**
     * True only when there is at least one party and the first one is an admin. An empty party
     * list gives false.
     */
    private boolean isAdminChat() {
        return Optional.ofNullable(!sessionInfo.getParties().isEmpty() &&
                sessionInfo.getParties().get(0).isAdmin()).orElse(false);
    }

    /**
     * Requires status other than 3 and exactly one party. Group chats with several parties give
     * false.
     */
    private boolean isClientsChat() {
        return sessionInfo.getStatus() != 3 &&
                sessionInfo.getParties().size() == 1;
    }

    /**
     * Returns "" when parties are null or empty, or when the first party has no number.
     */
    private String getNumber() {
        return sessionInfo.getParties() != null && !sessionInfo.getParties().isEmpty()
                ? Optional.ofNullable(sessionInfo.getParties().get(0).getNumber()).orElse("")
                : "";
    }

    /**
     * Wraps the first party. It is empty when the party list is null or empty.
     */
    private Optional<ContactInfo> getContactInfo() {
        return Optional.ofNullable(sessionInfo != null &&
                (sessionInfo.getParties() == null || sessionInfo.getParties().isEmpty()) ?
                null : sessionInfo.getParties().get(0));
    }

    /**
     * True only for an external, non-group session whose first party the connector allows to
     * receive SMS. A session with no parties gives false.
     */
    private boolean canSendSMS() {
        AtomicBoolean ab = new AtomicBoolean();
        getContactInfo().ifPresent(contactInfo -> ab.set(!sessionInfo.isGroup()
                && ClientSingleton.getClassSingleton().getClientConnector().canSendSMS(contactInfo)));
        return ClientSingleton.getClassSingleton().ifExternalSession(sessionInfo) && ab.get();
    }

    /**
     * Same rule as canSendSMS, but using the connector's MMS check.
     */
    private boolean canSendMMS() {
        AtomicBoolean ab = new AtomicBoolean();
        getContactInfo().ifPresent(contactInfo -> ab.set(!sessionInfo.isGroup() &&
                ClientSingleton.getClassSingleton().getClientConnector().canSendMMS(contactInfo)));
        return ClientSingleton.getClassSingleton().ifExternalSession(sessionInfo) && ab.get();
    }

    /**
     * When the session's toString is null or the text "null", the localized "empty_sessions" label
     * is shown instead.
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
     * The code travels in arg1: 0 raises the keyboard and 1 lowers it. mChatHandler's
     * handleMessage acts on it.
     */
    private void handlerAction(final int key) {
        Message mess = mChatHandler.obtainMessage();
        mess.arg1 = key;
        mChatHandler.sendMessage(mess);
    }

    /**
     * Typing is ended before the text is cleared. A reply is cleared only when the reply layout
     * carries a tag. A failure there is logged and does not stop the clearing.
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
     * Each service name serves as both label and value. createMeeting runs on the thread pool, off
     * the UI thread. The menu is dismissed at once, without waiting for the meeting to be created.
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
        // If the menu fails to show, the error is only logged.
        try {
            adServices.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logging only: it writes session, permission and contact flags and changes no state.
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
        // isClientsChat requires exactly one party, so the contact Optional is present here and
        // get() has a value.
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
     * The callbacks below are empty, so this screen takes no action on those events.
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
}
