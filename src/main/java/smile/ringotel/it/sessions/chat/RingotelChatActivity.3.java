package smile.ringotel.it.sessions.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.activity.PermissionRequestCallback;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientUtils;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.files.FileUtils;
import smile.android.api.util.function.Optional;
import smile.android.api.util.scrollrecyclerlistview.ObservableScrollViewCallbacks;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatMessagesPaneFragmentR;
import smile.ringotel.it.sessions.chat.chatfragment.OnChatItemClickListener;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;
import smile.ringotel.it.sessions.chat.chatmenu.Chatmenu;
import smile.ringotel.it.sessions.chat.mention.MentionPopup;

public class RingotelChatActivity extends PermissionRequestActivity
        implements
        OnChatItemClickListener,
        ObservableScrollViewCallbacks,
        View.OnClickListener,
        MenuItem.OnMenuItemClickListener,
        View.OnTouchListener,
        PermissionRequestCallback{

    private ProgressDialog waitDialog;

    private Menu currentMenu;
    private int currentFragment;

    private ConstraintLayout bottomLayout;
    private Chatmenu chatmenu;
    private EditText etMessage;

    private final List<ViewHolder> selectedHolders;
    private boolean isSearchLayoutVisibility = false;
    private final List<ContactInfo> mentions;
    private int currentMessageType;
    private SessionInfo sessionInfo;
    boolean external;

    ChatMessagesPaneFragmentR chatMessagesPaneFragment;
    private MentionPopup mentionsPopup;
    private int currentPhoneIcon;
    private boolean offline;


    private void initAudioCallMenuItem(Menu menu) {
        MenuItem audio = menu.findItem(R.id.action_audiocall);

        // A group session without call rights hides the audio item whatever the icon.
        if (sessionInfo != null && sessionInfo.isGroup() && !sessionInfo.canMakeCall()) {
            audio.setVisible(false);
        } else {
            final Optional<ContactInfo> contactInfo = getContactInfo();
            final Bitmap svgBitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(currentPhoneIcon, false);
            Drawable floatActionButtonDrawable = new BitmapDrawable(getResources(), svgBitmap);

            audio.setIcon(floatActionButtonDrawable);

            // With a contact and the combined phone icon, a custom action view tells long press
            // from tap: a long press calls with the flag set to true, a tap goes through the group
            // check.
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
                    // Group sessions whose dialog type is not 3 go through makeAction(22) instead
                    // of calling the contact directly.
                    if (sessionInfo.isGroup() && sessionInfo.getDialogType() != 3) {
                        makeAction(22);
                    } else {
                        MobileApplication.makeAudioCall(this, contactInfo.get(), false);
                    }
                });
                if (!audio.isVisible()) {
                    audio.setVisible(true);
                }
            } else {
                // A status of -1 leaves the current visibility as it is.
                if (sessionInfo.getStatus() != -1) {
                    audio.setVisible(!offline && isClientsChat());
                }
                audio.setOnMenuItemClickListener(this);
            }
        }
    }

    public void onDeleteChat(int messageId, DialogInterface.OnClickListener yesDelClickListener) {
        final AlertDialog alert = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(messageId))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), (dialog, id) -> {
                })
                .setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), yesDelClickListener).create();
        // The message view is looked up only after show(), since the dialog's views exist only
        // once it is shown.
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


    private void setSearchVisibility(int visibility) {
        // Only VISIBLE counts as shown; INVISIBLE and GONE both mark search as hidden.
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

        // Fragments 1 and 3 swap the search menu item with the search line, so currentMenu must be
        // set there; other fragments hide or show the input area only when the session can chat,
        // send SMS or send MMS.
        if ((currentFragment == 1) || (currentFragment == 3)) {
            currentMenu.findItem(R.id.action_search).setVisible(!isSearchLayoutVisibility);
        } else {
            if (sessionInfo.canChat() || canSendSMS() || canSendMMS()) {
                setBottomLayoutVisibility(isSearchLayoutVisibility ? View.GONE : View.VISIBLE);
            }
        }
        chatmenu.chatmenuDown();
    }

    private void inflateMenu() {
        Toolbar chatToolbar;
        // Fragment 0 shows the toolbar and brings back a hidden input area when sending is
        // allowed; every other fragment hides the input area.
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
        // The overflow icon is tinted only when the toolbar has one.
        if (chatToolbar.getOverflowIcon() != null) {
            chatToolbar.getOverflowIcon().setColorFilter(ContextCompat.getColor(RingotelChatActivity.this, R.color.chat_menu_label), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Creates the progress dialog used while waiting.
     */
    private void initWaitDialog() {
        waitDialog = new ProgressDialog(this, R.style.ProgressDialogStyle);
        waitDialog.setTitle(ClientSingleton.APPLICATION_NAME);
    }

    public void closeWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            // Clearing the field makes the next wait dialog build a fresh instance.
            waitDialog = null;
        }
    }

    public void startReceiveFileDialog() {
        if (waitDialog == null) {
            initWaitDialog();
        }
        // Errors from show are caught and printed here, unlike in showWaitDialog.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        MobileApplication.toLog("RingotelChatActivity", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        switch (requestCode) {
            // message menu dialog
            case 43:
                clearSelectedHolders();
                if (resultCode == MenuDialogActivity.GET_CLIPPBOARD_PRESSED) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Only the first clip item is used; a URI is sent as a file, otherwise its
                    // text goes into the input field.
                    ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                    Uri uri = item.getUri();
                    if (uri != null) {
                        sendFile(uri, false);
                    } else {
                        setEtMessage(item.getText().toString());
                    }
                } else if (resultCode == MenuDialogActivity.MESSAGE_DELETE) {
                    String answer = intent.getStringExtra("messageId");
                    if (answer != null && answer.length() > 0) {
                        MessageInfo messageInfo = null;
                        // The counter is the match's index in getMessages(), and the list scrolls
                        // to that index before the delete request is sent.
                        int i = -1;
                        for (MessageInfo mi : sessionInfo.getMessages()) {
                            i++;
                            if (answer.equals(mi.getId())) {
                                chatMessagesPaneFragment.getRecyclerView().smoothScrollToPosition(i);
                                messageInfo = mi;
                                break;
                            }
                        }
                        if (messageInfo == null) {
                            // This return, like the ones for a missing id and a null intent, skips
                            // the super.onActivityResult call at the end of the method.
                            return;
                        }
                        SendRequest.deleteMessage(this, sessionInfo, messageInfo);
                        // The stored parameter keyed by the message id is removed together with
                        // the message.
                        ClientSettings.removeParameter(answer);
                    }
                } else if (resultCode == MenuDialogActivity.SEND_FILE) {
                    String answer = intent.getStringExtra("messageId");
                    if (answer != null && answer.length() > 0) {
                        MessageInfo messageInfo = null;
                        for (MessageInfo mi : sessionInfo.getMessages()) {
                            if (answer.equals(mi.getId())) {
                                messageInfo = mi;
                                break;
                            }
                        }
                        if (messageInfo == null) {
                            return;
                        }
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("plain/text");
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
                // Only code 47 with result 1 sends a message; it wraps the message in a ViewHolder
                // around a blank View so sendSelectedMessage finds it in selectedHolders.
                if (requestCode == 47 && resultCode == 1) {
                    String answer = intent.getStringExtra("messageId");
                    MessageInfo messageInfo = sessionInfo.getMessage(answer);
                    if (messageInfo != null) {
                        ViewHolder holder = new ViewHolder(new View(this));
                        holder.mItem = messageInfo;
                        selectedHolders.add(holder);
                    }
                    sendSelectedMessage();
                }

                // Codes 47 and 48 both reload the adapter on result 1, and a failed reload is only
                // printed.
                if (resultCode == 1) {
                    try {
                        getChatAdapter().reloadItems();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case 10004:
                if (intent == null) return;
                String path = intent.getStringExtra("contactId");
                // The result codes pick the action: 25 is an audio call with the long-click flag,
                // 29 passes the contact id back to the caller and closes, 21 is a video call and
                // 22 a plain audio call.
                if (resultCode == 25) {
                    boolean longCall = intent.getBooleanExtra("isLongClick", false);
                    String title = intent.getStringExtra("title");
                    if (title == null) {
                        title = sessionInfo.toString();
                    }
                    // Final copies are needed because title may be reassigned above and the lambda
                    // can only capture effectively final locals.
                    final boolean finalLongClick = longCall;
                    final String finalTitle = title;
                    showOutgoingCallPermission(() -> MobileApplication.makeAudioCall(RingotelChatActivity.this, path, finalLongClick, finalTitle));
                } else if (resultCode == 29) {
                    Intent dbClickIntent = new Intent();
                    dbClickIntent.putExtra("contactId", path);
                    setResult(29, dbClickIntent);
                    close();
                } else if (resultCode == 21) {
                    /* video call */
                    showOutgoingVideoCallPermission(() -> {
                        try {
                            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(path);
                            // An id with no known contact is still dialled, by the raw id.
                            if (contactInfo == null) {
                                AudioCaller.makeVideoCall(path);
                            } else {
                                AudioCaller.makeVideoCall(this, contactInfo);
                            }
                            closeChat();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                } else if (resultCode == 22) {
                    /* audio call */
                    showOutgoingCallPermission(() -> {
                        try {
                            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(path);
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
            case 44:
            case 42047:
                // Code 44 is the camera capture and reads the picture file; 40 and 42047 carry
                // picked content in the intent.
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
                    // A missing extra throws inside the try and is only printed; an empty name
                    // sends nothing.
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
        // The base handler still runs for every request code that reaches the end of the switch.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public void sendMessage(String message) {
        sendMessage(message, false);
    }

    private void sendMessage(final boolean systemMessage) {
        // The text is trimmed, so input that is empty or only spaces sends nothing.
        final String message = etMessage.getText().toString().trim();
        if (message.isEmpty()) {
            return;
        }
        if (sessionInfo == null) {
            return;
        }
        // External sessions go out as SMS, and an alert is shown instead when getTrunksForIT(null)
        // returns no trunks.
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

    private void sendITSMS(String message) {
        AudioCaller.sendSMS(this, sessionInfo, null, message);
        handlerAction(2);
    }

    private void sendMessage(String message, boolean systemMessage) {
        handlerAction(2);
        final List<String> ids = new ArrayList<>();
        for (ContactInfo contactInfo : mentions) {
            // A trailing space is added so a mention at the very end still matches, and the space
            // after the name keeps a prefix from matching: "@Ann " is not found in "hi @Anna ",
            // but is found in "hi @Ann".
            if ((message + " ").contains("@" + contactInfo.toString() + " ")) {
                ids.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
            }
        }
        Log.e(getClass().getSimpleName(), "sendMessage code=" + currentMessageType);
        // The mention list and popup are cleared only when no mention was found in the text; after
        // a send that carries mention ids, both keep their entries.
        if (ids.isEmpty()) {
            // A MessageInfo in the reply layout's tag makes the message go out as a reply to it.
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

    private void sendFileFromGoogleDrive(Uri fileUri, boolean b) {

        // The one-element array lets the completion lambda null out the dialog, since a captured
        // local must be effectively final.
        final ProgressDialog[] progressDialog = {new ProgressDialog(RingotelChatActivity.this, R.style.ProgressDialogStyle)};
        progressDialog[0].setTitle(ClientSingleton.APPLICATION_NAME);
        progressDialog[0].setMessage(RingotelChatActivity.this.getString(ClientSingleton.getClassSingleton().getStringResourceId("wait_loadfile")));

        // Dismissal is posted through runOnUiThread, so it lands on the UI thread whichever thread
        // FileUtils calls the callback from.
        FileUtils.sendFile(progressDialog[0]::show, () -> TimerExecutor.getInstance().runOnUiThread(() -> {
            progressDialog[0].dismiss();
            progressDialog[0] = null;
        }), fileUri, sessionInfo, b, currentMessageType);
        ClientApplication.sendTrackerCustomEvent("it_messengerAction", "send_file");
    }

    public void sendFile(Uri fileUri, boolean b) {
        FileUtils.sendFile(fileUri, sessionInfo, b, currentMessageType);
        ClientApplication.sendTrackerCustomEvent("it_messengerAction", "send_file");
    }

    /**
     * @param data - content for add
     * @purpose - add picked files in chat
     */
    private void getFromGoogle(Intent data) {
        if (data == null) return;
        if (data.getClipData() != null) {
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); i++) {
                sendFileFromGoogleDrive(clipData.getItemAt(i).getUri(), false);
                // Each picked item is followed by a 50 ms sleep on the calling thread, so 10 items
                // block it for 500 ms; an interrupt is printed and the loop goes on.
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

    private File pictureImagePath = null;

    public void openBackCamera() {
        // Names follow IMG_yyyyMMdd_HHmmss; createTempFile adds random characters before ".jpg",
        // so two shots in the same second still get different files.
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

        // The camera starts below only if a file exists at that point; a file created later in the
        // permission callback does not start it from here.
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
                // With EXTRA_OUTPUT the camera writes the picture into pictureImagePath, and the
                // field keeps that path until result 44 comes back.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(intent,
                        44);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
