/*
 * A dial-pad tab shows the call history list under a collapsible keypad, and the number typed on
 * the keypad filters that list as it changes. Each edit flows through SearchTextWatcher into
 * searchCall and then to the adapter, while the call, SMS and add-contact buttons act on the same
 * typed number. A handler on the main looper receives small arg1 codes from several methods, so
 * that keypad visibility, the contacts button and unread counters are changed on the UI thread.
 * create(), run from onViewCreated, sets the activity, keypad and adapter fields that almost every
 * other method reads, so those methods expect it to have run. Rows report taps back through the
 * OnCallHistoryClick callbacks, which open chats, profiles, calls or the delete screen.
 */
package smile.ringotel.it.fragments.fragment_calls;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import smile.MainActivity;
import smile.ringotel.it.settings.webview.WebviewActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.listeners.NewMessagesControl;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.HidingScrollListener;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_calls.deletecalls.DeleteCallsActivity;
import smile.ringotel.it.fragments.fragment_calls.holder.ViewHolder;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;

public class NumpadFragment extends BaseFragment implements OnCallHistoryClick {

    private LinearLayout llPlus;
    private MyKeyboard keyboard;
    private boolean isCallActivity;
    /**
     * The hosting activity, assigned at the start of create(); setCallIsHistory and
     * isCompactSearchViewMode check it for null because they can run before that.
     */
    private MainActivity context;
    /**
     * Read only by makeCall(), which dials it through the system tel: intent when it is non-null
     * and then clears it, so a stored number is dialled at most once.
     */
    private String phoneRequested;

    private MyImageView ivPlus;

    /**
     * Codes carried in Message.arg1 to mServiceHandler; they must stay distinct so the switch in
     * RefreshHandlerCallback can tell them apart.
     */
    private final int ACTION_REQUEST = 0;
    private final int ACTION_VISIBILITY = 1;
    private final int ACTION_NEW_COUNT = 2;

    /**
     * Kept in a field so the menu's own item listener can dismiss the menu after it has started an
     * import screen.
     */
    private MyMenu adTransfer;
    private CallHistoryRecyclerViewAdapter callHistoryRecyclerViewAdapter;

    private MyImageView ibAddContact;

    /**
     * Button for sending an SMS to the number entered on the keyboard.
     */
    private MyImageView ivSendSmsButton;

    /**
     * The flag goes into the arguments bundle rather than a field, so it survives fragment
     * recreation; onCreate reads it back under the same "isCallActivity" key.
     */
    public static NumpadFragment newInstance(boolean isCallActivity) {
        NumpadFragment fragment = new NumpadFragment();
        Bundle args = new Bundle();
        args.putBoolean("isCallActivity", isCallActivity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the plain constructor, and then the
        // flag keeps its default of false.
        if (getArguments() != null) {
            isCallActivity = getArguments().getBoolean("isCallActivity");
        }
        Log.e(getClass().getSimpleName(), "NumpadFragment onCreate");
    }

    @Override
    public void onDestroyView() {
        Log.e(getClass().getSimpleName(), "NumpadFragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.e(getClass().getSimpleName(), "NumpadFragment onDestroyView");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated without attaching it; the fragment manager adds it to the
        // container.
        View v = inflater.inflate(R.layout.fragment_tab_numpad, container, false);
        Log.e(getClass().getSimpleName(), "NumpadFragment onCreateView");
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.e(getClass().getSimpleName(), "NumpadFragment onViewCreated");
        getArguments();
        // All widget lookups and listeners are set up here, because the views exist only after
        // onCreateView has returned.
        create(view);
    }

    public CallHistoryRecyclerViewAdapter getCallHistoryRecyclerViewAdapter() {
        return callHistoryRecyclerViewAdapter;
    }

    @Override
    public void updateFragment() {
        // Reloads every row with an empty tag, whereas searchCall passes "onCreate" when the
        // filter is cleared; before create() there is no adapter and nothing happens.
        if (callHistoryRecyclerViewAdapter != null) callHistoryRecyclerViewAdapter.setCallsItems("");
    }

    private void create(View view) {

        // This must come first, because the listeners below and hideDialer() at the end all call
        // through context.
        context = getMainActivity();

        keyboard = view.findViewById(R.id.keyboard);
        // Every edit of the dial field, including the programmatic setText("") calls elsewhere in
        // this class, reaches searchCall, so clearing the number also resets the list.
        keyboard.getEditText().addTextChangedListener(new SearchTextWatcher());

        MyImageView ivBackArrow = (MyImageView) view.findViewById(R.id.ivBackArrow);
        // The theme flag picks the day or night backspace drawable by resource name.
        MobileApplication.setSvgToView(ivBackArrow, !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase") : ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase_night"));

        view.findViewById(R.id.llCall).setVisibility(View.VISIBLE);

        MyImageView ibCall = (MyImageView) view.findViewById(R.id.ibCall);
        MobileApplication.setSvgToView(ibCall, ClientSingleton.getClassSingleton().getRawResourceId("nav_audiocall"));

        // An empty number is ignored; otherwise the permission prompt runs makeClickCall, which
        // reads the field again at that moment instead of using callTo.
        ibCall.setOnClickListener(v -> {
            String callTo = keyboard.getEditText().getText().toString();
            Log.d(getClass().getSimpleName(), "number=" + callTo);
            if (!(callTo.length() > 0)) {
                return;
            }
            context.showOutgoingCallPermission(this::makeClickCall);
        });

        MyImageView ivDeleteNumber = (MyImageView) view.findViewById(R.id.ivBackArrow);
        MobileApplication.setSvgToView(ivDeleteNumber, !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase") : ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase_night"));

        // list
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // A failure in the base-class setup is printed and the rest of create() still runs.
        try {
            super.setRecyclerView(recyclerView, context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        llPlus = view.findViewById(R.id.llPlus);

        ivSendSmsButton = view.findViewById(R.id.ivSendSmsButton);
        MobileApplication.setSvgToView(ivSendSmsButton, !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("profile_sms") : ClientSingleton.getClassSingleton().getRawResourceId("numpad_sms_night"));
        ivSendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneNumber = keyboard.getEditText().getText().toString();

                if (phoneNumber.isEmpty()) {
                    return;
                }
                // With no trunks available show the mobile call dialog,
                // otherwise compose an SMS to the entered number.
                hideDialer();
                // The trunk list is fetched with a null argument, and only an empty result
                // switches the button from composing an SMS to the mobile-call dialog.
                if (AudioCaller.getTrunksForIT(null).isEmpty()) {
                    makeMobileCall();
                } else {
                    onSendSmsToNumber();
                }
            }
        });

        ivPlus = view.findViewById(R.id.ivPlus);
        ibAddContact = view.findViewById(R.id.ibAddContact);

        // The drawable name is chosen by the theme before it is resolved to a raw resource id.
        MobileApplication.setSvgToView(ibAddContact, ClientSingleton.getClassSingleton().getRawResourceId(!ClientSingleton.IS_DARK_THEME ? "numpad_activity" : "numpad_activity_night"));
        Log.e(getClass().getSimpleName(), "NumpadFragment ibAddContact.getVisibility() " + ibAddContact.getVisibility());
        // Initial state: the plus row starts hidden until initContactsRequest decides, and the
        // add-contact button is forced visible.
        if (llPlus.getVisibility() != View.GONE) {
            llPlus.setVisibility(View.GONE);
        }
        if (ibAddContact.getVisibility() != View.VISIBLE) {
            ibAddContact.setVisibility(View.VISIBLE);
        }

        // Nothing happens unless the activity grants the external-contact permission; the picker
        // is started from the activity, so request code 10010 comes back to MainActivity rather
        // than to this fragment.
        ibAddContact.setOnClickListener(v -> {
            if (context.checkCallExternalContactPermission()) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI);
                getMainActivity().startActivityForResult(intent,
                        10010);
            }
        });
        Log.e(getClass().getSimpleName(), "NumpadFragment llPlus.getVisibility() " + llPlus.getVisibility());

        MyImageView ibHideKeyboard = view.findViewById(R.id.ibHideKeyboard);
        MobileApplication.setSvgToView(ibHideKeyboard, !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("menu_down") : ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night"));
        // Clearing the text first fires the watcher, which restores the full list through
        // searchCall(""), before the keypad is hidden.
        view.findViewById(R.id.ibHideKeyboard).setOnClickListener(v -> {
            if (!(keyboard.getEditText().getText().length() == 0)) {
                keyboard.getEditText().setText("");
            }
            hideDialer();
        });

        /* Set the adapter */
        recyclerView.setLayoutManager(new MyLinearLayoutManager(recyclerView));
        recyclerView.setHasFixedSize(true);
        recyclerView.setDrawingCacheEnabled(false);
        // The adapter is stored in the field in the same expression, and this fragment is passed
        // as the receiver of its row callbacks.
        recyclerView.setAdapter(callHistoryRecyclerViewAdapter = new CallHistoryRecyclerViewAdapter(recyclerView, this, false));
        recyclerView.setOnScrollListener(new HidingScrollListener() {
            @Override
            public void onHide() {
                // Scrolling hides and shows the activity's surrounding views through the
                // HidingScrollListener callbacks.
                context.hideViews(null);
            }

            @Override
            public void onShow() {
                context.showViews(null);
            }

            @Override
            public void onStateIdle() {
                // This runs only while the keypad is hidden. count is the number of fully visible
                // rows: for first = 2 and last = 8, count = 8 − 2 + 1 = 7. With 7 or fewer items
                // the whole list fits, so the views are shown again instead of staying hidden with
                // nothing left to scroll.
                if (keyboard.getVisibility() != View.GONE) return;
                int count = ((MyLinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() - ((MyLinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() + 1;
                if (callHistoryRecyclerViewAdapter.getItemCount() <= count) {
                    context.showViews(null);
                }
            }
        });

        // The tab opens with the keypad closed and the main FAB visible, and then loads the rows.
        hideDialer();
        updateFragment();

        try {
            // This decides whether the plus row is visible; any exception is printed so that view
            // setup still finishes.
            initContactsRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.e(getClass().getSimpleName(), "NumpadFragment llPlus.getVisibility() " + llPlus.getVisibility());
        Log.e(getClass().getSimpleName(), "NumpadFragment callHistoryRecyclerViewAdapter created " + callHistoryRecyclerViewAdapter);
    }

    /**
     * With no services, it goes straight to the permission message and phone-book import.
     * Otherwise it builds a menu with the phone book first, followed by one entry per service,
     * taken from the service's "name" and "serviceid" keys.
     */
    private void requestContacts() {
        List<HashMap<String, String>> services = ClientSingleton.getClassSingleton().getClientConnector().getServices();
        if (services.isEmpty()) {
            context.showContactPermissionMessage(2, () -> {
                Intent importIntent = new Intent(context, ContactBookImportActivity.class);
                importIntent.putExtra("withDownLoad", false);
                context.startActivity(importIntent);
            });
        } else {
            List<MenuItemValue> listMenuItemValues = new ArrayList<>();

            MenuItemValue menuItem = new MenuItemValue(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_phones")));
            menuItem.setId("phone_book");
            listMenuItemValues.add(menuItem);

            for (int i = 0; i < services.size(); i++) {
                HashMap<String, String> service = services.get(i);
                MenuItemValue menuItemValue = new MenuItemValue(service.get("name"));
                menuItemValue.setId(service.get("serviceid"));
                listMenuItemValues.add(menuItemValue);
            }

            adTransfer = MyMenu.getInstance(context)
                    .setMenuTitleLabel(new MenuItemValue(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_contacts"))))
                    .setItemTitles(listMenuItemValues)
                    .setOnItemClickListener(v -> {
                        MenuItemValue menuItemValueTag = (MenuItemValue) v.getTag();
                        // The "phone_book" id separates the device address book, which is opened
                        // for result 10004, from a service import, which is opened without a
                        // result and carries the service id and title.
                        if ("phone_book".equals(menuItemValueTag.getId())) {
                            context.showContactPermissionMessage(2, () -> {
                                        Intent importIntent = new Intent(context, ContactBookImportActivity.class);
                                        importIntent.putExtra("withDownLoad", false);
                                        context.startActivityForResult(importIntent, 10004);
                                    }
                            );
                        } else {
                            Intent intent = new Intent(context, ContactBookImportActivity.class);
                            intent.putExtra("withDownLoad", false);
                            intent.putExtra("serviceId", menuItemValueTag.getId().toString());
                            intent.putExtra("title", menuItemValueTag.getTitle());
                            context.startActivity(intent);
                        }
                        // The menu is dismissed whichever entry was chosen.
                        adTransfer.dismiss();
                    })
                    .build().show();
        }
    }

    /**
     * With no connector it returns early and leaves the plus row as it is. A property that is
     * missing or true shows the row; only an explicit false hides it. A non-Boolean value would
     * throw at the cast, and every caller in this class catches that.
     */
    public void initContactsRequest() throws Exception {
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        if (clientConnector == null) return;

        MobileApplication.toLog(getClass().getSimpleName(), "CONTACTS_EXPORTED=" + clientConnector.getProperty(Constants.CONTACTS_EXPORTED));

        if (clientConnector.getProperty(Constants.CONTACTS_EXPORTED) == null || (Boolean) clientConnector.getProperty(Constants.CONTACTS_EXPORTED)) {
            if (llPlus.getVisibility() != View.VISIBLE) {
                llPlus.setVisibility(View.VISIBLE);
            }
        } else {
            if (llPlus.getVisibility() != View.GONE) {
                llPlus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The number is cleared only after the call is started, and the watcher then reloads the full
     * list.
     */
    public void makeClickCall() {
        String phone = keyboard.getEditText().getText().toString();
        if (phone.isEmpty()) {
            return;
        }
        MobileApplication.makeAudioCall(getActivity(), phone, false, null);
        keyboard.getEditText().setText("");
    }

    public MyKeyboard getKeyboard() {
        return keyboard;
    }

    public void updateCallIsHistory() {
        try {
            setCallIsHistory(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The rows are reloaded at once, and the contacts-button refresh is posted as ACTION_REQUEST,
     * so it runs on the main looper after the current work.
     */
    public void setCallIsHistory(boolean refreshContacts) {
        if (callHistoryRecyclerViewAdapter == null) return;
        callHistoryRecyclerViewAdapter.setCallsItems("");
        if (context == null) return;

        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = ACTION_REQUEST;
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Bound to the main looper, so messages posted from any thread, such as the sends in
     * sendDeliveryReport, touch views on the UI thread in the order they were sent.
     */
    private final Handler mServiceHandler = new Handler(Looper.getMainLooper(), new RefreshHandlerCallback());

    class RefreshHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // Every code, including unknown ones, returns true, which marks the message as
            // handled.
            switch (msg.arg1) {
                case ACTION_REQUEST:
                    try {
                        initContactsRequest();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_NEW_COUNT:
                    // For this code msg.obj holds the session id string set by sendDeliveryReport.
                    String sessionId = (String) msg.obj;
                    setNewCallsCounter(sessionId);
                    break;
                case ACTION_VISIBILITY:
                    // This is the delayed half of showDialer: the keypad opens and the FAB hides,
                    // the reverse of hideDialer.
                    keyboard.setVisibility(View.VISIBLE);
                    context.setMainFabVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    @Override
    public void onAvatarClick(SessionInfo item) {
        context.openChatWithSessionInfo(item);
    }

    @Override
    public void onHideDialer() {
        hideDialer();
    }

    class SearchTextWatcher implements TextWatcher {

        String number = "";

        public SearchTextWatcher() {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            number = s.toString().toLowerCase();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The text is lowercased before filtering, so the filter is fed lowercase text
            // whatever case was typed.
            final String str = s.toString().toLowerCase();
            searchCall(str);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    /**
     * An empty string restores the full list under the "onCreate" tag, and any other text narrows
     * it through collectInList; before create() the call is ignored.
     */
    public void searchCall(String str) {
        Log.e(getClass().getSimpleName(), "searchCall str=" + str);
        if (callHistoryRecyclerViewAdapter == null) return;
        if (str.length() == 0) {
            callHistoryRecyclerViewAdapter.setCallsItems("onCreate");
        } else {
            callHistoryRecyclerViewAdapter.collectInList(str);
        }
    }

    /**
     * Needs both keyboard and context, so it is valid only after create() has run.
     */
    public void hideDialer() {
        keyboard.setVisibility(View.GONE);
        context.setMainFabVisibility(View.VISIBLE);
    }

    /**
     * The activity's views are changed at once, but the keypad itself is opened on a later pass of
     * the main loop through ACTION_VISIBILITY.
     */
    public void showDialer() {
        context.makeAction(View.GONE, View.GONE);
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = ACTION_VISIBILITY;
        mServiceHandler.sendMessage(msg);
    }

    public void makeCall(ContactInfo contactInfo) {
        MobileApplication.makeAudioCall(getActivity(), contactInfo, false);
        // The dial field is cleared after the call is handed off, which also resets the list
        // filter.
        keyboard.getEditText().setText("");
    }

    public void makeCall() {
        if (phoneRequested != null) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // The stored number is appended to a tel: URI and dialled with ACTION_CALL by the
            // system dialer, not by the in-app call path.
            callIntent.setData(Uri.parse("tel:" + phoneRequested));
            getMainActivity().startActivity(callIntent);
            keyboard.getEditText().setText("");
            phoneRequested = null;
        }
    }

    /**
     * Tapping outside does not close this dialog. The negative button only closes it, and the
     * positive one opens WebviewActivity with "onlineconnection" set to true.
     */
    private void makeMobileCall() {

        MainActivity activity = getMainActivity();

        String message = context.getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_message"));

        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_title")))
                .setMessage(message)
                .setNegativeButton(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).setPositiveButton(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_title1")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, WebviewActivity.class);
                        intent.putExtra("onlineconnection", true);
                        context.startActivity(intent);
                    }
                }).create();

        alertDialog.setCanceledOnTouchOutside(false);

        // Dialog buttons exist only once the dialog is shown, so their margins and colour are
        // applied in the show listener.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {

                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margin, 0, margin, 0);
                negativeButton.setLayoutParams(layoutParams);

                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(activity, R.color.item_title));
            }
        });

        alertDialog.show();
    }

    /**
     * For each listed session with unread messages, it sends a read report and posts
     * ACTION_NEW_COUNT with the session id, so the row's counter updates on the main thread. Rows
     * with no SessionInfo are skipped, and checkNewMessages runs once afterwards, only if at least
     * one report was sent.
     */
    public void sendDeliveryReport() {
        if (callHistoryRecyclerViewAdapter == null) return;
        if (callHistoryRecyclerViewAdapter.getItems() == null) return;
        boolean needCheck = false;
        for (SessionInfoObject sessionInfoObject : callHistoryRecyclerViewAdapter.getItems()) {
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(sessionInfoObject.getSessionId());
            if (sessionInfo == null) continue;
            if ((sessionInfo.getNewMessagesCount() > 0)) {
                needCheck = true;
                ClientSingleton.getClassSingleton().getClientConnector().sendRead(sessionInfo);
                Message msg = mServiceHandler.obtainMessage();
                msg.obj = sessionInfo.getSessionId();
                msg.arg1 = ACTION_NEW_COUNT;
                mServiceHandler.sendMessage(msg);
            }
        }
        if (needCheck) NewMessagesControl.getInstance().checkNewMessages();
    }

    public void onSendSmsToNumber() {
        try {
            // The soft keyboard is toggled against the currently focused window; if that fails,
            // for example with no focused view, the error is printed and the dialog still opens.
            showKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The container height comes from send_log_height, and 1-pixel spacers sit above and below
        // the input.
        int height = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.send_log_height);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topSpace = new LinearLayout(context);
        topSpace.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        linearLayout.addView(topSpace);

        final EditText input = new EditText(getActivity());

        try {
            MobileApplication.getInstance().setCursorColor(input, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The field is full width, wraps its content and has weight 1.
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        input.setGravity(Gravity.TOP | Gravity.LEFT);
        // Raw pixel padding of 30 on each side and 10 at the top and bottom, not scaled by screen
        // density.
        input.setPadding(10 * 3, 10, 10 * 3, 10);
        input.setMaxLines(10);
        int minHeight = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_big_size);

        input.setMaxLines(10);
        input.setMinHeight(minHeight);
        input.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        linearLayout.addView(input);

        LinearLayout bottomSpace = new LinearLayout(context);
        bottomSpace.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        linearLayout.addView(bottomSpace);

        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms_message")))
                .setView(linearLayout)
                .setPositiveButton(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        String message = input.getText().toString();

                        // An empty message sends nothing, but the soft keyboard is still hidden
                        // and the keypad reopened. The number is read from the dial field at the
                        // moment of the click.
                        if (!message.isEmpty()) {

                            String number = keyboard.getEditText().getText().toString();
                            AudioCaller.sendSMS(context, number, message, null);
                            keyboard.getEditText().setText("");
                            callHistoryRecyclerViewAdapter.setCallsItems("");
                        }
                        try {
                            hideSoftKeyboard(input);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The keypad, hidden before this dialog opened, is brought back after
                        // every positive click.
                        showDialer();
                    }
                }).setNegativeButton(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                    // Cancelling clears the typed number and hides the soft keyboard, but unlike
                    // the positive button it does not reopen the keypad.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        keyboard.getEditText().setText("");
                        try {
                            hideSoftKeyboard(input);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).create();

        // Same button styling as the mobile-call dialog.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {

                Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                layoutParams.setMargins(margin, 0, margin, 0);
                negativeButton.setLayoutParams(layoutParams);

                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });

        alertDialog.show();
    }

    @Override
    public void openChatWithSessionInfo(SessionInfo sessionInfo) {
        context.openChatWithSessionInfo(sessionInfo);
    }

    @Override
    public void onAudioCallClick(SessionInfo item) {
        // A session with no parties has nobody to call, so the tap is ignored.
        if (item.getParties().isEmpty()) return;
        MobileApplication.makeAudioCall(getActivity(), item, false);
        keyboard.getEditText().setText("");
    }

    @Override
    public void onSendSmsOrMessageClick(SessionInfo sessionInfo) {
        context.openChatWithSessionInfo(sessionInfo);
    }

    @Override
    public void onInfoClick(SessionInfo sessionInfo) {

        // The first party is handed over through setObjectParsel, and its user id is passed as an
        // extra; the profile opens under the same request code 10004 as the phone-book import.
        if (sessionInfo.getParties().isEmpty()) return;
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        MobileApplication.getInstance().setObjectParsel(contactInfo);
        Intent profileIntent = new Intent(context, ContactProfileViewerActivity.class);
        profileIntent.putExtra("contactId", sessionInfo.getParties().get(0).getUserID());
        context.startActivityForResult(profileIntent, 10004);
    }

    @Override
    public void onVideoCallClick(SessionInfo sessionInfo) {
        // The video call is placed to the session's first party.
        AudioCaller.makeVideoCall(context, sessionInfo.getParties().get(0));
    }

    @Override
    public void onListLongPressed(SessionInfo sessionInfo) {
        // The removal prompt text depends on whether the client works with channels.
        context.onListLongPressed(sessionInfo,
                ClientSingleton.getClassSingleton().isWithChannels()
                        ? ClientSingleton.getClassSingleton().getStringResourceId("remove_chat_dialog")
                        : ClientSingleton.getClassSingleton().getStringResourceId("remove_call_dialog")
        );
    }

    @Override
    public void checkedHolders() {
        // The loop looks up the holder of each row attached to the layout manager and changes
        // nothing.
        RecyclerView.LayoutManager layoutManager=super.getRecyclerView().getLayoutManager();
        for(int i=0; i<layoutManager.getChildCount(); i++){
            View view=layoutManager.getChildAt(i);
            if(view==null) continue;
            ViewHolder viewHolder = (ViewHolder) super.getRecyclerView().getChildViewHolder(view);
            if(viewHolder==null) continue;
        }
    }

    /**
     * Removal runs on an AsyncTask, with the activity's progress bar shown around it.
     */
    public void removeCallHistory(){
        new RemoveCallsTaskClass().execute();
    }

    class RemoveCallsTaskClass extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // A single try wraps the whole loop, so an exception on one session stops the
                // removal of the rest; it is printed and onPostExecute still runs.
                for (SessionInfoObject sessionInfoObject:callHistoryRecyclerViewAdapter.getItems()) {
                    ClientSingleton.getClassSingleton().getClientConnector().removeCallHistory(sessionInfoObject.getSessionId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            setProgressBarVisibility(View.VISIBLE);
        }

        @Override
         protected void onPostExecute(Void aVoid)
        {
            setProgressBarVisibility(View.GONE);
            // The list is reloaded on the UI thread once the background removals have finished.
            callHistoryRecyclerViewAdapter.setCallsItems("");
        }
    }

    @Override
    public void setProgressBarVisibility(int visibility) {
        getMainActivity().setProgressBarVisibility(visibility);
    }

    @Override
    public void smoothScrollToPosition(int position) {
        super.getRecyclerView().clearFocus();
        super.getRecyclerView().smoothScrollToPosition(position);
    }

    @Override
    public void onCallLongClick(SessionInfo sessionInfoObject) {
        // The adapter's full values are handed over through setObjectParsel. The screen is started
        // from the fragment, so result 10016 comes back to this fragment.
        ClientSingleton.getClassSingleton().setObjectParsel(callHistoryRecyclerViewAdapter.getValues());
        Intent intent = new Intent(context, DeleteCallsActivity.class);
        intent.putExtra("sessionId", sessionInfoObject.getSessionId());
        startActivityForResult(intent, 10016);
    }

    public void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggles the soft keyboard for the window of the view that currently has
        // focus; with no focused view getCurrentFocus returns null and this throws.
        inputMethodManager.toggleSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideSoftKeyboard(EditText editText) {
        // Focus is cleared before the window token is used to hide the keyboard.
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public interface OnFragmentInteractionListener {

        /**
         * A host implementing this receives the number to call.
         */
        void onMakeCallInteraction(String number);
    }

    /**
     * It walks every adapter position, but findViewHolderForAdapterPosition returns null for rows
     * not laid out, so only on-screen rows refresh. sessionId must be non-null, and a holder
     * without an item maps to null and never matches.
     */
    public void updateHolder(String sessionId) {
        if (callHistoryRecyclerViewAdapter == null) return;
        for (int i = 0; i < callHistoryRecyclerViewAdapter.getValues().size(); i++) {
            ViewHolder viewHolder = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(i);
            if (viewHolder == null) continue;
            if (sessionId.equals(viewHolder.getItem().map(SessionInfo::getSessionId).orElse(null))) {
                viewHolder.updateAvatar();
                viewHolder.updateLastMessage();
            }
        }
    }

    /**
     * Same visible-rows-only match as updateHolder, used by ACTION_NEW_COUNT to redraw one
     * session's counter.
     */
    public void setNewCallsCounter(String sessionId) {
        if (callHistoryRecyclerViewAdapter == null) return;
        for (int i = 0; i < callHistoryRecyclerViewAdapter.getValues().size(); i++) {
            ViewHolder viewHolder = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(i);
            if (viewHolder == null) continue;
            if (sessionId.equals(viewHolder.getItem().map(SessionInfo::getSessionId).orElse(null))) {
                viewHolder.setNewCallsCounter();
            }
        }
    }

    @Override
    public boolean isItemsListEmpty() {
        // Before create() there is no adapter, and the list counts as empty.
        return callHistoryRecyclerViewAdapter == null || callHistoryRecyclerViewAdapter.getItemCount() == 0;
    }

    /**
     * The list keeps no values besides its rows, so they are built again.
     */
    @Override
    public void clearCachedValues() {
        updateFragment();
    }

    /**
     * The number typed on the dial pad filters the list.
     */
    @Override
    public String getInputTextFromSearchEditText() {
        return keyboard == null ? "" : keyboard.getEditText().getText().toString();
    }

    @Override
    public boolean isCompactSearchViewMode() {
        // Reports false until create() has set the activity.
        return context != null && context.isCompactSearchViewMode();
    }
}
