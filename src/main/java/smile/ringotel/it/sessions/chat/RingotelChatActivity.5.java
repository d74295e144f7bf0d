package smile.ringotel.it.sessions.chat;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.List;

import org.json.smile.JSONException;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.RingotelNotificationReceiver;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.scrollrecyclerlistview.ObservableScrollViewCallbacks;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;
import smile.ringotel.it.sessions.chat.chatfragment.OnChatItemClickListener;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;

public class RingotelChatActivity extends PermissionRequestActivity
        implements OnChatItemClickListener, ObservableScrollViewCallbacks, View.OnClickListener, MenuItem.OnMenuItemClickListener, View.OnTouchListener,
            PermissionRequestCallback {

    /**
     * Static, so the selection mode is shared by all instances of this activity.
     */
    public static boolean isMessageSelectedMenuMode;

    private final List<ViewHolder> selectedHolders;

    private Menu currentMenu;

    GetSelContactsFragment addToChatFragment;
    private int currentMessageType;

    private SessionInfo sessionInfo;

    /**
     * Toggles the holder: a second tap on a selected holder deselects it.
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
        // A duplicate add is ignored. The menu is rebuilt only on entering selection mode, not on
        // every add.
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

    private void setReplyMenuItemVisibility() {
        // currentMenu must already be set. findItem returns null when the current menu has no
        // reply item, and then nothing changes.
        MenuItem menuItem = currentMenu.findItem(R.id.action_reply);
        MobileApplication.toLog("RingotelChatActivity", "menuItem menuItem = " + menuItem);
        if (menuItem != null){
            MobileApplication.toLog("RingotelChatActivity", "menuItem sessionInfo.isChannel() = " + sessionInfo.isChannel() + " selectedHolders.isEmpty()=" + selectedHolders.isEmpty());
            if (sessionInfo.isChannel() && !selectedHolders.isEmpty()){
                // Only the first selected holder decides visibility. For example, code 0x20 shows
                // the item and 0x30 hides it.
                final MessageInfo messageInfo = selectedHolders.get(0).mItem;
                // Кнопка "ответить" видна только при установленном флаге 0x20 и снятом флаге 0x10
                menuItem.setVisible((messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0);
                MobileApplication.toLog("RingotelChatActivity", "menuItem visibility = " + ((messageInfo.getCode() & 0x20) != 0 && (messageInfo.getCode() & 0x10) == 0));
            } else {
                // In non-channel sessions, the item is hidden only when more than one message is
                // selected. With one message selected, its visibility is left as it was.
                if (selectedHolders.size() > 1){
                    if (menuItem.isVisible()) {
                        menuItem.setVisible(false);
                    }
                }
            }

        }
    }

    private void removeFromSelectedHolders(ViewHolder viewHolder){
        viewHolder.setBackground(false);
        selectedHolders.remove(viewHolder);
        // Removing the last holder leaves selection mode.
        if (selectedHolders.isEmpty()) clearSelectedHolders();
    }

    public void clearSelectedHolders(){
        for (ViewHolder viewHolder: selectedHolders){
            viewHolder.setBackground(false);
        }
        selectedHolders.clear();
        isMessageSelectedMenuMode = false;
        // The list and flag are reset immediately, but the menu is rebuilt 200 ms later on the
        // main thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> invalidateOptionsMenu(), 200);
        setKeyBoardDown();
    }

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
                        // The blocked check is made again at click time, so the action can differ
                        // from the label chosen when the dialog was built.
                        if (MobileApplication.getInstance().ifContactBlocked(sessionInfo)){
                            // The session is deleted before the contact is blocked. An exception
                            // from the delete skips the block and is only logged.
                            try {
                                SendRequest.deleteSession(RingotelChatActivity.this, sessionInfo);
                                SendRequest.blockContact(RingotelChatActivity.this, from);
                            } catch (Exception e) {
                                MobileApplication.errorToLog(e);
                            }
                        } else {
                            SendRequest.sendContactReject(RingotelChatActivity.this, sessionInfo);
                        }
                        makeAction(20);
                    }
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("rquested_contact_add")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SendRequest.sendContactAccept(RingotelChatActivity.this, from, getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_accept")));
                        makeAction(20);
                    }
                })
                .create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Styles the negative button with side margins and the item_title colour once the
                // dialog is shown.
                Button neutral = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams neutralLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                neutralLayoutParams.setMargins(margin, 0, margin, 0);
                neutral.setLayoutParams(neutralLayoutParams);
                neutral.setTextColor(ContextCompat.getColor(RingotelChatActivity.this, R.color.item_title));
            }
        });

        dialog.show();

        if (getResources().getBoolean(R.bool.is_rtl)){
            // For RTL
            TextView textView = dialog.findViewById(android.R.id.message);
            // The message view may be absent, so RTL alignment is applied only when it is found.
            if (textView!=null){
                textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                textView.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }
    }

    // Обновляет выбранное сообщение
    private void updateMessage(final MessageInfo messageInfo){
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        final AppCompatEditText etName = new AppCompatEditText(this);
        // A failure to set the cursor colour is only logged, and the dialog still opens.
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
        // These margins and the padding below are raw pixels, not dp.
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
                    // Empty input leaves the message unchanged, while whitespace-only input is
                    // still sent. The content is changed locally before the update request, and
                    // the message type is kept.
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
                Button neutral = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams neutralLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                neutralLayoutParams.setMargins(margin, 0, margin, 0);
                neutral.setLayoutParams(neutralLayoutParams);
                neutral.setTextColor(ContextCompat.getColor(RingotelChatActivity.this, R.color.item_title));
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
        Log.e("RingotelChatActivity", "sendMessageToContact addToChatFragment=" + addToChatFragment);
        // Nothing is sent unless the contact picker fragment has been set. The recipients come
        // from its static checkedItems list.
        if (addToChatFragment == null) return;
        List<?> checked = GetSelContactsFragment.checkedItems;
        // This is the same list object the activity holds, not a copy. The background loop sees
        // any change made to it, including clearSelectedHolders(), while it runs.
        final List<ViewHolder> selectedHolders = this.selectedHolders;

        ClientSingleton.toLog("RingotelChatActivity", "sendMessageToContact checked=" + checked + " selectedHolders = " + selectedHolders);

        // With no recipients checked, nothing is sent, checkedItems is left untouched and the view
        // does not change.
        if (checked.isEmpty()) return;

        TimerExecutor.getInstance().start(() -> {

            ClientSingleton.toLog("RingotelChatActivity", "sendMessageToContact selectedHolders=" + selectedHolders);
            MessageInfo messageInfo;
            // Messages form the outer loop and recipients the inner one. For example, 2 selected
            // messages and 3 recipients give 6 sends, grouped by message.
            for (ViewHolder viewHolder : selectedHolders){
                messageInfo = viewHolder.mItem;
                for (Object contactOrSession : checked) {
                    String toContact = String.valueOf(contactOrSession);
                    boolean ifOnContact = contactOrSession instanceof ContactInfo;
                    ClientSingleton.toLog("RingotelChatActivity", "sendMessageToContact +" + toContact + " (object instanceof ContactInfo)=" + ifOnContact);
                    // A contact is mapped to its session through the singleton first, then through
                    // the connector. A SessionInfo entry is used as is.
                    SessionInfo session = ifOnContact ? ClientSingleton.getClassSingleton().getSessionInfo((ContactInfo)contactOrSession) : (SessionInfo) contactOrSession;
                    if (session == null && ifOnContact) {
                        session = ClientSingleton.getClassSingleton().getClientConnector().getSession((ContactInfo)contactOrSession);
                    }
                    String sessionName = String.valueOf(session);
                    boolean addToFile = messageInfo instanceof FileInfo;
                    ClientSingleton.toLog("RingotelChatActivity", "session=" + sessionName + " (messageInfo instanceof FileInfo)=" + addToFile);
                    if (session != null) {
                        ClientSingleton.toLog("RingotelChatActivity", "session=" + session.getSessionId());
                    }
                    // Sends to every resolved session except one whose id equals getSessionId(). A
                    // session with a null id is always sent to, and an unresolved (null) session
                    // is skipped.
                    if (session != null && (session.getSessionId() == null || !session.getSessionId().equals(getSessionId()))) {
                        if (addToFile){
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
                                        // The listener removes itself first, so each transfer end
                                        // sends the file once and the listener is not kept on the
                                        // FileInfo afterwards.
                                        fileInfo.removeTransfrerListener(this);
                                        try {
                                            File file = MobileApplication.getInstance().getClientConnector().getFile(fileInfo);
                                            FileUtils.sendFile(ClientSingleton.getClassSingleton().getUriFromFile(file), session1, currentMessageType);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                // The listener is registered before the load starts so the end of
                                // the transfer is not missed. The send then happens later, after
                                // the code below has already cleared the selection.
                                ClientSingleton.getClassSingleton().getClientConnector().loadFile(fileInfo);
                            }
                        } else {
                            String text = messageInfo.getContent();
                            // This is the default forwarded text, e.g. content hi from a session
                            // whose toString() is Bob gives [Bob]:"hi".
                            String messageContent = "[" + sessionInfo.toString() + "]:\"" + text + "\"";
                            // For type 20, only the extracted text replaces the content, and only
                            // when the text":" tag is found. Otherwise the raw content is quoted.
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
            // Runs on the UI thread after every send has been dispatched. Pending file sends may
            // still complete after this.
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

    private void clearReply() {
        // Clearing the tag drops the message that was being replied to, and the layout is hidden
        // with empty labels.
        findViewById(R.id.llReplayLayout).setTag(null);
        findViewById(R.id.llReplayLayout).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tvReplayTitle)).setText("");
        ((TextView)findViewById(R.id.tvReplayLabel)).setText("");
    }

}
