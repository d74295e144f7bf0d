/*
 * Shows a dial pad over a call-history list that narrows as digits are typed, and starts calls,
 * SMS messages and contact actions from the typed number or from a list row. Each keystroke
 * reaches the list through SearchTextWatcher and searchCall. The call and SMS buttons check
 * AudioCaller.getTrunksForIT(null): if it returns trunks, the app places the call or sends the SMS
 * itself. If it returns none, they open a dialog that points to the mobile provider settings, and
 * the typed number is kept in phoneRequested until makeCall() dials it. onAttach must set context
 * before create runs, and create must find every view before init and hideDialer use them.
 */
package smile.ringotel.it.fragments.fragment_calls.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.apache.commons.lang3.StringUtils;

import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_calls.CallHistoryRecyclerViewAdapter;
import smile.ringotel.it.fragments.fragment_calls.MyKeyboard;
import smile.ringotel.it.fragments.fragment_calls.OnCallHistoryClick;
import smile.ringotel.it.fragments.fragment_calls.holder.ViewHolder;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.settings.webview.WebviewActivity;

/**
 * Serves as the list's click handler: the adapter is built with this fragment as its
 * OnCallHistoryClick, so row taps come back to the methods below.
 */
public class NumpadActivityFragment extends Fragment implements OnCallHistoryClick {
    private CallHistoryRecyclerViewAdapter callHistoryRecyclerViewAdapter;
    private MyKeyboard keyboard;
    private FloatingActionButton fabKeyPad;
    private RecyclerView recyclerView;
    private LinearLayout llPlus;
    private MyImageView ivPlus;
    private MyImageView ibAddContact;
    private MyImageView ivSendSmsButton;
    /**
     * The host activity, cast in onAttach; it stays null before attach, and every click handler
     * and dialog here reads it.
     */
    private CallsActivity context;
    /**
     * Holds a number the user asked to dial when no trunk was available; makeClickCall sets it,
     * and makeCall() dials it once and then sets it back to null.
     */
    private String phoneRequested;

    /**
     * Creates the fragment with no arguments, so nothing is passed in through a Bundle.
     */
    public static NumpadActivityFragment newInstance() {
        return new NumpadActivityFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Passes attachToRoot as false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_tab_numpad, container, false);

        Log.e(getClass().getSimpleName(), "onCreateView");

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.e(getClass().getSimpleName(), "onViewCreated");
        getArguments();
        // Finds the views, sets up the list and adapter, and loads the history, all from the
        // inflated layout.
        create(view);
    }

    /**
     * Reloads the full history through the adapter with an empty key; it does nothing while init
     * has not yet created the adapter.
     */
    public void updateFragment(){
        if (callHistoryRecyclerViewAdapter != null){
            callHistoryRecyclerViewAdapter.setCallsItems("");
        }
    }

    private void create(View view) {
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("numpad_delete"), true);
        Bitmap bitmapCall = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_audiocall"), false);
        keyboard = view.findViewById(R.id.keyboard);

        fabKeyPad = view.findViewById(R.id.fabKeyPad);
        Bitmap keypadIcon = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_keypad"));
        fabKeyPad.setImageBitmap(keypadIcon);
        fabKeyPad.setVisibility(View.VISIBLE);
        // Hides the button at once but posts the dial pad's show to the view's queue, so the pad
        // appears on a later frame.
        fabKeyPad.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                fabKeyPad.setVisibility(View.GONE);
                keyboard.post(() -> {
                    keyboard.setVisibility(View.VISIBLE);
                });
            }
        });

        MyImageView ibCall = view.findViewById(R.id.ibCall);
        ibCall.setImageBitmap(bitmapCall);
        // Does nothing for an empty number; with a number, it calls makeClickCall only if the
        // activity reports record-audio permission, and makeClickCall reads the field again
        // itself.
        ibCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String phoneNo = keyboard.getEditText().getText().toString();

                if (phoneNo.length() > 0) {
                    if (context.checkAudioRecordPermission(true)) {
                        makeClickCall();
                    }
                }
            }
        });

        MyImageView ivBackArrow = view.findViewById(R.id.ivBackArrow);

        // Picks the light or night icon from ClientSingleton.IS_DARK_THEME; the same pattern is
        // used for the SMS, add-contact and hide-keyboard icons below.
        Bitmap icon = MobileApplication.getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ?
                ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase") :
                ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase_night")
                , false);
        ivBackArrow.setImageBitmap(icon);

        recyclerView = view.findViewById(R.id.list);

        LinearLayout llCall = view.findViewById(R.id.llCall);
        llCall.setVisibility(View.VISIBLE);

        keyboard = view.findViewById(R.id.keyboard);

        keyboard.getEditText().addTextChangedListener(new SearchTextWatcher());

        llPlus = view.findViewById(R.id.llPlus);

        ivSendSmsButton = view.findViewById(R.id.ivSendSmsButton);
        Bitmap svgBitmap = MobileApplication.getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ?
                ClientSingleton.getClassSingleton().getRawResourceId("profile_sms") :
                ClientSingleton.getClassSingleton().getRawResourceId("numpad_sms_night")
                , false);
        ivSendSmsButton.setImageBitmap(svgBitmap);
        // With an empty number nothing happens; otherwise the dial pad hides first, then the SMS
        // dialog opens if any IT trunk exists, or the mobile-call dialog if none does.
        ivSendSmsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (keyboard.getEditText().getText().toString().isEmpty()) {
                    return;
                }
                hideDialer();
                if (!AudioCaller.getTrunksForIT(null).isEmpty()) onSendSmsToNumber();
                else makeMobileCall();
            }
        });

        ivPlus = view.findViewById(R.id.ivPlus);
        ibAddContact = view.findViewById(R.id.ibAddContact);
        Bitmap addContact = MobileApplication.getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ?
                ClientSingleton.getClassSingleton().getRawResourceId("numpad_add_contact") :
                ClientSingleton.getClassSingleton().getRawResourceId("numpad_add_contact_night")
                , false);
        ibAddContact.setImageBitmap(addContact);
        // Runs only when the activity grants contact permission; the typed number is then cleared
        // either way, so the field is empty when the contacts screen returns.
        ibAddContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (context.checkCallExternalContactPermission()) {
                    String str = keyboard.getEditText().getText().toString();
                    try {
                        // Passes a tel: URI built from the typed text, or a null URI when nothing
                        // is typed; results for request code 10011 go to the host activity, not to
                        // this fragment.
                        Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                                !str.isEmpty() ? Uri.fromParts("tel", str, null) : null);
                        //добавляет к интенту параметры для создания нового контакта
                        intent.putExtra("force_create", true); // The key is ContactsContract.Intents.FORCE_CREATE, not in the SDK's public API.
                        context.startActivityForResult(intent, 10011);
                    } catch (Exception e) {
                        // Runs if the first intent throws, and opens a blank insert-contact screen
                        // under the same request code.
                        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                        context.startActivityForResult(intent, 10011);
                    }
                    keyboard.getEditText().setText("");
                }
            }
        });

        MyImageView ibHideKeyboard = view.findViewById(R.id.ibHideKeyboard);
        Bitmap hideKeyboardIcon = MobileApplication.getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ?
                ClientSingleton.getClassSingleton().getRawResourceId("menu_down") :
                ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night")
                , false);

        ibHideKeyboard.setImageBitmap(hideKeyboardIcon);
        // Clears any typed text before hiding, and that clear goes through SearchTextWatcher, so
        // the list goes back to the full history.
        ibHideKeyboard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (keyboard.getEditText().getText().length() != 0) keyboard.getEditText().setText("");
                hideDialer();
            }
        });

        // The order matters: init needs recyclerView, keyboard and fabKeyPad already found, and
        // updateFragment needs the adapter that init creates.
        init();
        updateFragment();
        try {
            initContactsRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the pick-contact button from the connector's CONTACTS_EXPORTED property. When
     * it is true, llPlus is hidden; when it is null or false, llPlus is shown. The icon and click
     * handler are bound only when llPlus changes from not visible to visible, so repeated calls do
     * not rebind them. A property value that is not a Boolean makes the cast throw, and that
     * exception reaches the caller. Picked contacts come back to the activity under request code
     * 10010.
     */
    public void initContactsRequest() throws Exception {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        if (connector != null && llPlus != null) {
            MobileApplication.toLog(getClass().getSimpleName(), "CONTACTS_EXPORTED=" + connector.getProperty(Constants.CONTACTS_EXPORTED));
            if (connector.getProperty(Constants.CONTACTS_EXPORTED) != null && (Boolean) connector.getProperty(Constants.CONTACTS_EXPORTED)) {
                if (llPlus.getVisibility() != View.GONE) llPlus.setVisibility(View.GONE);
            } else {
                if (llPlus.getVisibility() != View.VISIBLE) {
                    llPlus.setVisibility(View.VISIBLE);
                    Bitmap svgBitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("numpad_activity"));
                    ivPlus.setImageBitmap(svgBitmap);
                    ivPlus.setOnClickListener((view) -> {
                        if (context.checkCallExternalContactPermission()) {
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            context.startActivityForResult(intent, 10010);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ignores an empty number. With no IT trunks, it stores the number and shows the mobile-call
     * dialog, leaving the field untouched. With trunks, it places an app audio call and clears the
     * field.
     */
    public void makeClickCall() {
        String phoneNo = keyboard.getEditText().getText().toString();
        if (phoneNo.isEmpty()) return;
        if (AudioCaller.getTrunksForIT(null).isEmpty()) {
            phoneRequested = phoneNo;
            makeMobileCall();
        } else {
            MobileApplication.makeAudioCall(getActivity(), phoneNo, false, null);
            keyboard.getEditText().setText("");
        }
    }


    public MyKeyboard getKeyboard() {
        return keyboard;
    }

    /**
     * Passes the text after each change, lower-cased, to searchCall; lower-casing leaves digits as
     * they are.
     */
    class SearchTextWatcher implements TextWatcher {
        String number = "";

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            number = s.toString().toLowerCase();
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        public void afterTextChanged(Editable s) {
            String str = s.toString().toLowerCase();
            searchCall(str);
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Sets up the list and its adapter, then ends in hideDialer, so the screen starts with the pad
     * closed and the keypad button showing.
     */
    private void init() {

        recyclerView.setLayoutManager(new MyLinearLayoutManager(recyclerView));
        recyclerView.setHasFixedSize(true);
        // Keeps up to 50 off-screen rows cached so that scrolling back does not rebind them.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        // The third argument is true in this screen; the adapter gets this fragment to report row
        // actions.
        callHistoryRecyclerViewAdapter = new CallHistoryRecyclerViewAdapter(recyclerView, this, true);
        recyclerView.setAdapter(callHistoryRecyclerViewAdapter);

        hideDialer();
    }

    /**
     * After a completed call, the list reloads only if it is empty. In every other case it reloads
     * each time, and the contacts-button check runs with each reload.
     */
    public void setCallIsHistory(boolean isCompletedCall) throws Exception {
        if (callHistoryRecyclerViewAdapter == null) return;
        if (isCompletedCall) {
            if (callHistoryRecyclerViewAdapter.getItemCount() == 0) {
                callHistoryRecyclerViewAdapter.setCallsItems("");
                initContactsRequest();
            }
        } else {
            callHistoryRecyclerViewAdapter.setCallsItems("");
            initContactsRequest();
        }
    }

    @Override
    public void onAvatarClick(SessionInfo sessionInfo) {
        createSession(sessionInfo);
    }

    @Override
    public void onHideDialer() {
        hideDialer();
    }

    /**
     * An empty string reloads the full list with the key "onCreate"; any other text filters it.
     * For example, typing "12" calls collectInList("12"), and deleting back to "" reloads
     * everything.
     */
    private void searchCall(String str) {
        Log.e(getClass().getSimpleName(), "searchCall str=" + str);
        if (callHistoryRecyclerViewAdapter == null) return;
        if (str.length() == 0) callHistoryRecyclerViewAdapter.setCallsItems("onCreate");
        else callHistoryRecyclerViewAdapter.collectInList(str);
    }

    /**
     * Hides the pad at once, but the keypad button's change is posted, so it lands after the
     * current frame; showDialer below does the reverse with the same timing.
     */
    private void hideDialer() {
        keyboard.setVisibility(View.GONE);
        fabKeyPad.post(() -> {
            fabKeyPad.setVisibility(View.VISIBLE);
        });
    }

    private void showDialer() {
        keyboard.setVisibility(View.VISIBLE);
        fabKeyPad.post(() -> {
            fabKeyPad.setVisibility(View.GONE);
        });
    }

    public void makeCall(ContactInfo contact) {
        MobileApplication.makeAudioCall(getActivity(), contact, false);
        keyboard.getEditText().setText("");
    }

    /**
     * Does nothing unless makeClickCall stored a number. Otherwise it dials that number through
     * the system dialer, for example "123" as the URI "tel:123". ACTION_CALL needs the CALL_PHONE
     * permission. The field and phoneRequested are both cleared, so the number is dialed only
     * once.
     */
    public void makeCall() {
        if (phoneRequested != null) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + this.phoneRequested));
            startActivity(callIntent);
            keyboard.getEditText().setText("");
            phoneRequested = null;
        }
    }

    /**
     * Tells the user that no trunk is set up. The negative button only dismisses the dialog, while
     * the positive one opens WebviewActivity with "onlineconnection" set to true.
     */
    private void makeMobileCall() {
        String message = context.getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_message"));
        String title = context.getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_title"));
        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setPositiveButton(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_title1")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent mobileProviderSettings = new Intent(context, WebviewActivity.class);
                        mobileProviderSettings.putExtra("onlineconnection", true);
                        context.startActivity(mobileProviderSettings);
                    }
                })
                .create();
        // Touching outside the dialog does not close it, so the user has to choose one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        // Restyles the negative button in onShow, because AlertDialog creates its buttons only
        // when shown and getButton returns null before that.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negativeButtonLL = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                negativeButtonLL.setMargins(MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin), 0,
                        MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin), 0);
                negativeButton.setLayoutParams(negativeButtonLL);
                negativeButton.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });
        dialog.show();
    }


    /**
     * Opens a dialog with a text box for an SMS to the typed number. The dial pad was already
     * hidden by the caller. The soft keyboard is toggled first, and a failure there is only
     * logged, so the dialog still opens.
     */
    private void onSendSmsToNumber() {
        try {
            showKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;
        int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
        int heightPx = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.send_log_height);

        // The container has a fixed height from send_log_height; the text box has weight 1 between
        // two 1-pixel spacers, so it takes the space that is left.
        LinearLayout llMessage = new LinearLayout(context);
        ViewGroup.LayoutParams linearLayoutParamsMessage = new ViewGroup.LayoutParams(MATCH_PARENT, heightPx);
        llMessage.setLayoutParams(linearLayoutParamsMessage);
        llMessage.setOrientation(LinearLayout.VERTICAL);

        LinearLayout llEmpty = new LinearLayout(context);
        ViewGroup.LayoutParams spacerParams = new ViewGroup.LayoutParams(MATCH_PARENT, 1);
        llEmpty.setLayoutParams(spacerParams);
        llMessage.addView(llEmpty);

        EditText messageText = new EditText(getActivity());
        try {
            MobileApplication.getInstance().setCursorColor(messageText, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        LinearLayout.LayoutParams paramsMessage = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, 1);
        messageText.setLayoutParams(paramsMessage);
        messageText.setGravity(Gravity.TOP | Gravity.LEFT);
        messageText.setPadding(30, 10, 30, 10);
        messageText.setMaxLines(10);
        int minHeight = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_big_size);
        messageText.setMaxLines(10);
        messageText.setMinHeight(minHeight);

        messageText.setTextColor(getActivity().getResources().getColor(R.color.textColor));
        llMessage.addView(messageText);

        LinearLayout llEmpty2 = new LinearLayout(context);
        spacerParams = new ViewGroup.LayoutParams(MATCH_PARENT, 1);
        llEmpty2.setLayoutParams(spacerParams);
        llMessage.addView(llEmpty2);


        AlertDialog dialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
            .setTitle(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms_message")))
            .setView(llMessage)
            .setPositiveButton(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String text = messageText.getText().toString();
                    // An empty message sends nothing and keeps the typed number. A message with
                    // text is sent to the dial-pad number, then the number is cleared and the full
                    // list reloaded.
                    if (!text.isEmpty()) {
                        String phoneNumber = keyboard.getEditText().getText().toString();
                        AudioCaller.sendSMS(context, phoneNumber, text, null);
                        keyboard.getEditText().setText("");
                        callHistoryRecyclerViewAdapter.setCallsItems("");
                    }
                    try {
                        hideSoftKeyboard(messageText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs whatever the text was, reopening the pad that the SMS button had
                    // hidden.
                    showDialer();
                }
            })
            .setNegativeButton(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Cancel clears the number but does not call showDialer, so the pad stays
                    // closed.
                    keyboard.getEditText().setText("");
                    try {
                        hideSoftKeyboard(messageText);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            })
            .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button negativeButton = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negativeButtonLL = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                negativeButtonLL.setMargins(MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin), 0,
                        MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin), 0);
                negativeButton.setLayoutParams(negativeButtonLL);
                negativeButton.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });
        dialog.show();
    }

    /**
     * Broadcasts OPEN_SESSION with the row's session id, then finishes the host activity 50 ms
     * later on the main thread. onSendSmsOrMessageClick below does the same steps.
     */
    public void createSession(SessionInfo sessionInfo) {
        Intent i = new Intent(Constants.OPEN_SESSION);
        i.putExtra("sessionId", sessionInfo.getSessionId());
        context.sendBroadcast(i);

        Handler handler = new Handler(Looper.getMainLooper());
        final Runnable r = new Runnable() {
            public void run() {
                context.finish();
            }
        };
        handler.postDelayed(r, 50);
    }

    @Override
    public void openChatWithSessionInfo(SessionInfo sessionInfo) {
    }

    @Override
    public void onCallLongClick(SessionInfo sessionInfoObject) {
    }

    @Override
    public void onAudioCallClick(SessionInfo sessionInfo) {
        // Rows with no parties are ignored; otherwise the call goes through the app with the whole
        // session.
        if (sessionInfo.getParties().isEmpty()) return;
        MobileApplication.makeAudioCall(context, sessionInfo, false);
    }

    @Override
    public void onSendSmsOrMessageClick(SessionInfo sessionInfo) {
        Intent i = new Intent(Constants.OPEN_SESSION);
        i.putExtra("sessionId", sessionInfo.getSessionId());
        context.sendBroadcast(i);

        Handler handler = new Handler(Looper.getMainLooper());
        final Runnable r = new Runnable() {
            public void run() {
                context.finish();
            }
        };
        handler.postDelayed(r, 50);
    }

    @Override
    public void onInfoClick(SessionInfo sessionInfo) {
        // Uses the first party only. It is handed over through setObjectParsel, and its user id is
        // also put in the intent; the profile returns under request code 10004.
        if (sessionInfo.getParties().isEmpty()) return;
        ContactInfo contact = sessionInfo.getParties().get(0);
        MobileApplication.getInstance().setObjectParsel(contact);
        Intent intent = new Intent(context, ContactProfileViewerActivity.class);
        intent.putExtra("contactId", sessionInfo.getParties().get(0).getUserID());
        context.startActivityForResult(intent, 10004);
    }

    /**
     * Asks for confirmation before deleting. On yes, the connector deletes the session and any
     * exception is only logged; the list is not reloaded from here.
     */
    @Override
    public void onListLongPressed(SessionInfo sessionInfo) {
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(ClientSingleton.APPLICATION_NAME)
                .setMessage(getString(ClientSingleton.getClassSingleton().getStringResourceId("remove_call_dialog")))
                .setNegativeButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("no")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                }).setPositiveButton(getString(ClientSingleton.getClassSingleton().getStringResourceId("yes")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            ClientSingleton.getClassSingleton().getClientConnector().deleteSession(sessionInfo);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).create().show();
    }

    @Override
    public void onVideoCallClick(SessionInfo sessionInfo) {
        // Starts a video call with the session's first party.
        AudioCaller.makeVideoCall(context, sessionInfo.getParties().get(0));
    }

    @Override
    public void checkedHolders() {
        // The loop looks up the holder of each row currently laid out and changes
        // nothing.
        RecyclerView.LayoutManager mLinearLayoutManager = recyclerView.getLayoutManager();
        for (int i = 0; i < mLinearLayoutManager.getChildCount(); i++) {
            View childView = mLinearLayoutManager.getChildAt(i);
            if (childView != null) {
                ViewHolder holder = (ViewHolder) recyclerView.getChildViewHolder(childView);
                if (holder != null) {
                }
            }
        }
    }

    @Override
    public void setProgressBarVisibility(int visibility) {

    }

    /**
     * Deletes the history of every row currently in the adapter, working off the main thread.
     */
    public void removeCallHistory() {
        new RemoveCallsTaskClass().execute();
    }

    /**
     * onPreExecute and onPostExecute run on the main thread around doInBackground; the progress
     * calls go to setProgressBarVisibility, which does nothing in this class.
     */
    class RemoveCallsTaskClass extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // Each removal has its own try, so a failing removal is logged and the rest still run.
            for (SessionInfoObject item : callHistoryRecyclerViewAdapter.getItems()) {
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().removeCallHistory(item.getSessionId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            setProgressBarVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {
            setProgressBarVisibility(View.GONE);
            // Reloads from the connector once every removal has been tried.
            callHistoryRecyclerViewAdapter.setCallsItems("");
        }

    }

    @Override
    public void smoothScrollToPosition(int position) {
        // Clears focus first, so a focused row does not work against the scroll.
        recyclerView.clearFocus();
        recyclerView.smoothScrollToPosition(position);
    }

    private void showKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus returns null when no view in the activity has focus; the caller catches
        // what this throws and goes on building the dialog.
        inputManager.toggleSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    private void hideSoftKeyboard(EditText editText) {
        // Clears focus before hiding, so the text box does not ask for the soft keyboard again.
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Refreshes only the avatar of rows whose item has this session id.
     * findViewHolderForAdapterPosition returns null for positions not laid out, and those are
     * skipped, so only rows on screen change. Rows whose item is empty map to null and never
     * match.
     */
    public void updateHolder(String sessionId) {
        if (callHistoryRecyclerViewAdapter == null) return;
        for (int i = 0; i < callHistoryRecyclerViewAdapter.getValues().size(); i++) {
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null && sessionId.equals(holder.getItem().map(SessionInfo::getSessionId).orElse(null))) {
                holder.updateAvatar();
            }
        }
    }

    public interface OnFragmentInteractionListener {
        void onMakeCallInteraction(String str);
    }

    /**
     * Called when a fragment is first attached to its context.
     * {@link #onCreate(Bundle)} will be called after this.
     */
    @Override
    public void onAttach(Context context1) {
        super.onAttach(context1);
        // Reads the activity through getActivity instead of the parameter; the host has to be a
        // CallsActivity, or the cast throws.
        context = (CallsActivity) getActivity();
    }

    /**
     * The number typed on the dial pad filters the list.
     */
    @Override
    public String getInputTextFromSearchEditText() {
        // Returns an empty string until create has found the keyboard view.
        return keyboard == null ? "" : keyboard.getEditText().getText().toString();
    }

    /**
     * The screen has no search field of its own; the rows show in full.
     */
    @Override
    public boolean isCompactSearchViewMode() {
        return false;
    }
}
