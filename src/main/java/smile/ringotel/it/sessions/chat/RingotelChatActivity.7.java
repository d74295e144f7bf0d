package smile.ringotel.it.sessions.chat;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.activity.webview.WebviewActivity;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableScrollViewCallbacks;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.OnChatItemClickListener;

/**
 * Chat screen for one session. It handles its own clicks, menu items, touches, scroll callbacks
 * and permission results.
 */
public class RingotelChatActivity extends PermissionRequestActivity implements OnChatItemClickListener, ObservableScrollViewCallbacks, View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnTouchListener, PermissionRequestCallback {

    private SessionInfo sessionInfo;
    ChatMessagesPaneFragmentR chatMessagesPaneFragment;
    private EditText etMessage;

    private boolean showKeyBoard;
    private boolean nowTyping;
    private String typingText;
    /**
     * Used only to debounce the typing update: updateTyping reposts updateTypingText on it and
     * typingEnd cancels it.
     */
    private final Handler mTypingHandler;
    private final Handler mHandler;
    private int currentSendIcon;
    private boolean isSearchLayoutVisibility;
    private final Runnable updateTypingText;

    /**
     * Static, so it is shared by every instance of this screen and outlives a recreated activity.
     * -1 means no filter has been applied yet, and setFilter treats that first call differently.
     */
    public static int CURRENT_FILTER=-1;
    public static int FILTER_ALL=0;
    public static int FILTER_STAR=1;
    public static int FILTER_FILES=2;
    /**
     * Values are 0, 1, 2 and 4. Any other value passed to setFilter, for example 3, selects the
     * links indicator.
     */
    public static int FILTER_CALLS=4;

    /**
     * Sets up icons, click listeners and round backgrounds for the input bar and the filter bar.
     * Dark theme picks the "_night" variants. Only the "all" indicator is shown here, and
     * CURRENT_FILTER is left as it is.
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
        // Without SMS or MMS, the button shows the mic while the keyboard is up and
        // currentSendIcon otherwise. With either one, it always shows currentSendIcon.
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
     * Tells the server typing has stopped, resets local typing state, and drops any pending typing
     * update.
     */
    private void typingEnd() {
        SendRequest.sendTypingIndication(this, sessionInfo, false);
        nowTyping = false;
        typingText = "";
        mTypingHandler.removeCallbacks(updateTypingText);
    }

    /**
     * Debounce: each call cancels the pending update and waits 100 ms again. Calls 50 ms apart
     * never fire it until they stop.
     */
    private void updateTyping() {
        mTypingHandler.removeCallbacks(updateTypingText);
        mTypingHandler.postDelayed(updateTypingText, 100);
    }

    /**
     * Unsent text in the input is kept as a draft for this session before the update is broadcast.
     * Empty text stores no draft.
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
        makeAction(20);
    }

    private void clearChat() {
        clearChat(null);
    }

    /**
     * With null messages the whole chat is cleared; otherwise only the given messages are. The
     * prompt text depends on which case applies.
     */
    public void clearChat(final List<MessageInfo> messages) {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId(messages == null ? "chat_clear_all_message" : "chat_clear_message")))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), (dialog12, which) -> {
                    // Declining a partial delete still clears the selected items, 50 ms later.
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

                    // The local clear runs 700 ms after the delete request. Any exception from the
                    // fragment is caught and printed, so a late or failed refresh does not crash
                    // the screen.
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
        // The message view is looked up after show(), once the dialog's views are in place. The
        // null check covers a dialog whose message view is not found.
        if (getResources().getBoolean(R.bool.is_rtl)) {
            TextView messageText = dialog.findViewById(android.R.id.message);
            if (messageText != null) {
                messageText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                messageText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

    /**
     * Shows the "all" indicator and sets the filter without reloading the list or touching the
     * search layout.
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
     * The search layout is hidden even when the filter does not change.
     */
    private void setFilter(int type){
        if(isSearchLayoutVisibility){
            setSearchVisibility(View.GONE);
        }
        // Choosing the filter already active does nothing else, with no reload and no auto-hide.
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
        // The first filter ever applied only sets the indicators and the state. The list is not
        // reloaded, and the filter bar is not hidden.
        if(CURRENT_FILTER==-1) {
            CURRENT_FILTER=type;
            return;
        }
        CURRENT_FILTER=type;
        // A reload failure is caught and printed, so the indicators and CURRENT_FILTER stay on the
        // new type.
        try {
            getChatAdapter().reloadItems();
        } catch (Exception e){
            e.printStackTrace();
        }

        // After a real change, a visible filter bar closes 300 ms later.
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
     * Opens the filter bar only if it is hidden, and closes it again after 5 seconds if it is
     * still visible then. Calling it while the bar is open starts no new timer.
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
     * Prompts for a new session name, prefilled with sessionInfo.toString(). An empty entry
     * changes nothing. A non-empty one is set locally, sent to the server, and shown in the title.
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
                // The button styled here is the negative one, given side margins and the
                // item_title color.
                Button posButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                int dimension = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                positiveButtonLL.setMargins(dimension, 0, dimension, 0);
                posButton.setLayoutParams(positiveButtonLL);
                posButton.setTextColor(ContextCompat.getColor(RingotelChatActivity.this, R.color.item_title));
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
     * Confirming opens WebviewActivity with "onlineconnection" set to true. Cancelling does
     * nothing.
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
        // A touch outside does not close the dialog, so it has to be dismissed through a button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button posButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                int dimension = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                positiveButtonLL.setMargins(dimension, 0, dimension, 0);
                posButton.setLayoutParams(positiveButtonLL);
                posButton.setTextColor(ContextCompat.getColor(RingotelChatActivity.this, R.color.item_title));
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
     * Shown only when isClientsChat() is true. The dialog has just one dismiss button.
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
                Button posButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams positiveButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                int dimension = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                positiveButtonLL.setMargins(dimension, 0, dimension, 0);
                posButton.setLayoutParams(positiveButtonLL);
                posButton.setTextColor(ContextCompat.getColor(RingotelChatActivity.this, R.color.item_title));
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
}
