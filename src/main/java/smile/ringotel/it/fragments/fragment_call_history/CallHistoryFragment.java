/*
 * Drives a dialer screen: a numpad above a call-history list that filters as a number is typed.
 * create caches the host MainActivity and wires each button. It also routes every numpad edit
 * through a watcher to searchCall and the adapter, then runs init to build the list and hide the
 * numpad before the first reload. Buttons place an audio call, open the system contacts editor, or
 * show either an SMS composer or an online-connection prompt, depending on the available trunks.
 * The shared context, keyboard and adapter fields are set in create, so handlers assume it has
 * run. History removal runs on an AsyncTask that reloads the list when it finishes.
 */
package smile.ringotel.it.fragments.fragment_call_history;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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

import org.apache.commons.lang3.StringUtils;

import smile.MainActivity;
import smile.ringotel.it.settings.webview.WebviewActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.HidingScrollListener;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_call_history.holder.ViewHolder;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;

/**
 * Before onViewCreated runs create, the keyboard, adapter and list fields are null. The methods
 * that check the adapter return early in that case. The rest, such as hideDialer and
 * makeClickCall, expect create to have run.
 */
public class CallHistoryFragment extends BaseFragment {

    public interface OnFragmentInteractionListener {
        void onMakeCallInteraction(String phone);
    }

    private MyImageView ibAddContact, ivPlus, ivSendSmsButton;
    /**
     * makeCall() dials this number and then resets it to null, so a second call does nothing until
     * it is set again.
     */
    private String phoneRequested;
    /**
     * Cached at the start of create. Every click handler, hideDialer, showDialer and the scroll
     * listener use it, so none of them may run before create.
     */
    private MainActivity context;
    private MyKeyboard keyboard;
    private LinearLayout llPlus;
    private RecyclerView recyclerView;
    /**
     * Built in init. The null checks in updateFragment, setCallIsHistory, searchCall, updateHolder
     * and isItemsListEmpty cover calls made before the view exists.
     */
    private CallHistoryRecyclerViewAdapter callHistoryRecyclerViewAdapter;


    public CallHistoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_tab_numpad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getArguments();
        // Wiring happens here and not in onCreateView, because create looks views up in the
        // already inflated tree.
        create(view);
    }

    @Override
    public void updateFragment() {
        // Reloads all rows with an empty argument, the same one the other refresh paths in this
        // class pass. It does nothing until init has built the adapter.
        if (callHistoryRecyclerViewAdapter != null)
            callHistoryRecyclerViewAdapter.setCallsItems("");
    }


    private void create(View view) {
        // Must come first: init calls hideDialer, and every handler set up below reads this field.
        this.context = getMainActivity();
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("numpad_delete,true"));
        Bitmap callBit = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("nav_audiocall,false"));
        keyboard = view.findViewById(R.id.keyboard);
        MyImageView ibCall = view.findViewById(R.id.ibCall);
        ibCall.setImageBitmap(callBit);
        ibCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The number is read only when the permission callback runs makeClickCall, not at
                // the moment of the tap.
                context.showOutgoingCallPermission(() -> makeClickCall());
            }
        });
        MyImageView ibBackArrow = view.findViewById(R.id.ivBackArrow);
        // The dark-theme flag selects between two backspace resources; the second argument asks
        // the cache for the non-default variant.
        Bitmap ic_delete = MobileApplication.getImageCache().getSvgBitmap(
                ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase_night") : ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase"), false);
        ibBackArrow.setImageBitmap(ic_delete);
        recyclerView = view.findViewById(R.id.list);
        view.findViewById(R.id.llCall).setVisibility(View.VISIBLE);

        keyboard = view.findViewById(R.id.keyboard);
        // Every change to the numpad text re-runs searchCall, including the setText("") calls
        // after dialing, sending or adding a contact, which reset the list to its full contents.
        keyboard.getEditText().addTextChangedListener(new SearchTextWatcher());
        llPlus = view.findViewById(R.id.llPlus);
        ivSendSmsButton = view.findViewById(R.id.ivSendSmsButton);
        Bitmap bitmap = MobileApplication.getImageCache().getSvgBitmap(
                ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("numpad_sms_night") : ClientSingleton.getClassSingleton().getRawResourceId("profile_sms"), false);
        ivSendSmsButton.setImageBitmap(bitmap);
        ivSendSmsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no digits typed, neither the SMS composer nor the connection prompt opens.
                if (keyboard.getEditText().getText().toString().isEmpty()) {
                    return;
                }
                // The numpad is hidden before either dialog appears, and the SMS path reopens it
                // only after its send button.
                hideDialer();
                // An empty result from getTrunksForIT(null) leads to makeMobileCall's prompt that
                // can open WebviewActivity; otherwise the SMS composer opens for the typed number.
                if (AudioCaller.getTrunksForIT(null).isEmpty()) {
                    makeMobileCall();
                } else {
                    onSendSmsToNumber();
                }
            }
        });

        ivPlus = view.findViewById(R.id.ivPlus);

        ibAddContact = view.findViewById(R.id.ibAddContact);
        bitmap = MobileApplication.getImageCache().getSvgBitmap(
                ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("numpad_add_contact_night") : ClientSingleton.getClassSingleton().getRawResourceId("numpad_add_contact"), false);
        ibAddContact.setImageBitmap(bitmap);
        ibAddContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without the contacts permission the tap does nothing, and the typed number stays
                // in place.
                if (context.checkCallExternalContactPermission()) {
                    String phone = keyboard.getEditText().getText().toString();
                    try {
                        Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT,
                                !phone.isEmpty() ? Uri.fromParts("tel", phone, null) : null);
                        intent.putExtra("force_create", true); // The key is ContactsContract.Intents.FORCE_CREATE, not in the SDK's public API.
                        // Because the request is started on the activity, result code 10011 is
                        // delivered to MainActivity's result handling rather than to this
                        // fragment.
                        getMainActivity().startActivityForResult(intent, 10011);
                    } catch (Exception e) {
                        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                        getMainActivity().startActivityForResult(intent, 10011);
                    }
                    // The field is cleared whichever intent was used, which also resets the list
                    // through the watcher.
                    keyboard.getEditText().setText("");
                }
            }
        });
        MyImageView ibHideKeyboard = view.findViewById(R.id.ibHideKeyboard);
        ImageCache imageCache1 = MobileApplication.getImageCache();
        ibHideKeyboard.setImageBitmap(imageCache1.getSvgBitmap(
                (!ClientSingleton.IS_DARK_THEME) ? ClientSingleton.getClassSingleton().getRawResourceId("menu_down") : ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night"), false));
        ibHideKeyboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyboard.getEditText().getText().length() != 0) //<-- we check is there anything to delete
                {
                    // Clearing the text fires the watcher, so the list goes back to its unfiltered
                    // state before the numpad hides.
                    keyboard.getEditText().setText("");
                }
                hideDialer();
            }
        });
        // init must run before updateFragment: it creates the adapter that updateFragment checks
        // for null, and its hideDialer call needs context, which is already set.
        init();
        updateFragment();
        try {
            // Errors are printed and ignored so that the views wired above stay usable.
            initContactsRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the contact-import row llPlus unless the connector property CONTACTS_EXPORTED is true.
     * It returns early with no connector, or before create has found llPlus.
     */
    public void initContactsRequest() throws Exception {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null)
            return;

        if (llPlus == null) {
            return;
        }

        MobileApplication.toLog(getClass().getSimpleName(), "CONTACTS_EXPORTED=" + ClientSingleton.getClassSingleton().getClientConnector().getProperty(Constants.CONTACTS_EXPORTED));
        // A missing property counts as not exported. A stored value that is not a Boolean makes
        // the cast throw, and the exception reaches the caller.
        if (ClientSingleton.getClassSingleton().getClientConnector().getProperty(Constants.CONTACTS_EXPORTED) == null ||
                !(Boolean) ClientSingleton.getClassSingleton().getClientConnector().getProperty(Constants.CONTACTS_EXPORTED)) {
            // The visibility check means the icon and the click listener are set only when the row
            // changes from hidden to visible, so repeated calls are cheap.
            if (llPlus.getVisibility() != View.VISIBLE) {
                llPlus.setVisibility(View.VISIBLE);
                Bitmap histBitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("numpad_activity"));
                ivPlus.setImageBitmap(histBitmap);
                ivPlus.setOnClickListener(view -> {
                    if (context.checkCallExternalContactPermission()) {
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                        // Opens the system contact picker; result code 10010 goes to
                        // MainActivity's result handling.
                        getMainActivity().startActivityForResult(intent, 10010);
                    }
                });
            }
        } else {
            if (llPlus.getVisibility() != View.GONE) {
                llPlus.setVisibility(View.GONE);
            }
        }
    }

    public void makeClickCall() {
        String phone = keyboard.getEditText().getText().toString();
        if (phone.isEmpty())
            return;
        // The number is passed on as typed; the other arguments are fixed at false and null.
        MobileApplication.makeAudioCall(getActivity(), phone, false, null);
        // Clearing the text after dialing fires the watcher, which reloads the full list.
        keyboard.getEditText().setText("");
    }

    public MyKeyboard getKeyboard() {
        return keyboard;
    }

    @Override
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    private void init() {
        recyclerView.setLayoutManager(new MyLinearLayoutManager(recyclerView));
        recyclerView.setHasFixedSize(true);
        // Keeps up to 50 off-screen row views ready for reuse, which means fewer rebinds while
        // scrolling.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The adapter receives this fragment, presumably so its rows can call the public click
        // hooks below.
        callHistoryRecyclerViewAdapter = new CallHistoryRecyclerViewAdapter(this);
        recyclerView.setAdapter(callHistoryRecyclerViewAdapter);
        HidingScrollListener scrollListener = new HidingScrollListener() {
            @Override
            public void onHide() {
                context.hideViews(null);
            }

            @Override
            public void onShow() {
                context.showViews(null);
            }

            @Override
            public void onStateIdle() {
                // Acts only while the numpad is hidden; with the numpad open, the host's views
                // stay as they are.
                if (keyboard.getVisibility() != View.GONE)
                    return;
                // Counts fully visible rows: with the first at 3 and the last at 9, i is 7, so a
                // list of 7 or fewer items fits on screen and the host's views are shown again.
                // When no row is fully visible, both calls return -1 and i is 1.
                int i = ((MyLinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() -
                        ((MyLinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() + 1;
                if (callHistoryRecyclerViewAdapter.getItemCount() <= i)
                    context.showViews(null);
            }
        };

        // setOnScrollListener replaces any earlier listener, unlike addOnScrollListener.
        recyclerView.setOnScrollListener(scrollListener);
        // The screen opens with the numpad hidden and the main action button visible.
        hideDialer();
    }


    public void updateCallIsHistory() {
        try {
            // Always reloads, because the false branch of setCallIsHistory skips the empty-list
            // check; any failure is printed instead of thrown.
            setCallIsHistory(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With true, it reloads only when the list has no items; with false, it always reloads. Both
     * paths then refresh the contact-import row, whose exception is passed to the caller.
     */
    public void setCallIsHistory(boolean isHistory) throws Exception {
        if (callHistoryRecyclerViewAdapter == null)
            return;
        if (isHistory) {
            if (callHistoryRecyclerViewAdapter.getItemCount() == 0) {
                callHistoryRecyclerViewAdapter.setCallsItems("");
                initContactsRequest();
            }
        } else {
            callHistoryRecyclerViewAdapter.setCallsItems("");
            initContactsRequest();
        }
    }

    public void onAvatarClick(SessionInfo sessionInfo) {
        context.openChatWithSessionInfo(sessionInfo);
    }

    public void onHideDialer() {
        hideDialer();
    }

    public void searchCall(String str) {
        Log.e(getClass().getSimpleName(), "searchCall str=" + str);
        if (callHistoryRecyclerViewAdapter == null)
            return;
        // An empty query reloads with the "onCreate" argument; any other text is handed to
        // collectInList for filtering. The watcher never passes null because Editable.toString()
        // returns a string.
        if (str.length() == 0) {
            callHistoryRecyclerViewAdapter.setCallsItems("onCreate");
        } else {
            callHistoryRecyclerViewAdapter.collectInList(str);
        }
    }

    public void hideDialer() {
        keyboard.setVisibility(View.GONE);
        // Hiding the numpad and showing the activity's main button go together; showDialer does
        // the reverse.
        context.setMainFabVisibility(View.VISIBLE);
    }

    public void showDialer() {
        context.makeAction(View.GONE, View.GONE);
        // new Handler() binds to the calling thread's looper, so the numpad appears on a later
        // turn of that looper, after makeAction has returned and the current message has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                keyboard.setVisibility(View.VISIBLE);
                context.setMainFabVisibility(View.GONE);
            }
        });
    }


    public void makeCall(ContactInfo contactInfo) {
        MobileApplication.makeAudioCall(getActivity(), contactInfo, false);
        // The numpad is cleared right away, without waiting for the outcome of the call.
        keyboard.getEditText().setText("");
    }


    public void makeCall() {
        if (phoneRequested == null)
            return;
        // ACTION_CALL dials directly through the system phone app, which needs the CALL_PHONE
        // permission at run time.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phoneRequested));
        getMainActivity().startActivity(intent);
        keyboard.getEditText().setText("");
        // Resetting the field stops a repeated makeCall() from dialing the same number again.
        phoneRequested = null;
    }

    private void makeMobileCall() {
        getMainActivity();
        String text = context.getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_message"));
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_title")))
                .setMessage(text)
                .setNegativeButton(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                    // Empty handler: the dialog closes on the tap, and the numpad stays hidden.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_title1")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(context, WebviewActivity.class);
                        // The extra is read by WebviewActivity; this class only sets it to true.
                        intent.putExtra("onlineconnection", true);
                        context.startActivity(intent);
                    }
                })
                .create();

        // Only outside touches are blocked; the back key can still cancel the dialog, because
        // cancelable is left at its default.
        alertDialog.setCanceledOnTouchOutside(false);

        // Dialog buttons exist only once the dialog is shown, so the negative button gets its
        // margins and color here.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface arg0) {
                Button button = ((AlertDialog) arg0).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(margin, 0, margin, 0);
                button.setLayoutParams(params);

                button.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });
        alertDialog.show();
    }

    public void onSendSmsToNumber() {
        try {
            // getCurrentFocus can return null, and showKeyboard would then throw; the catch lets
            // the composer still open.
            showKeyboard();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The composer's outer layout takes this fixed height; the two spacers below are 1 px high
        // each.
        int heightPx = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.send_log_height);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout topSpace = new LinearLayout(context);
        topSpace.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        layout.addView(topSpace);
        final EditText editText = new EditText(getActivity());
        try {
            MobileApplication.getInstance().setCursorColor(editText, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The weight of 1.0 lets the text box fill the height left between the two spacers.
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setPadding(30, 10, 30, 10);
        editText.setMaxLines(10);

        // The minimum height uses the big button dimension, so an empty box still has room to tap.
        int height = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_big_size);

        editText.setMaxLines(10);
        editText.setMinHeight(height);
        editText.setTextColor(getActivity().getResources().getColor(R.color.textColor));

        layout.addView(editText);

        LinearLayout bottomSpace = new LinearLayout(context);
        bottomSpace.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        layout.addView(bottomSpace);
        AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms_message")))
                .setView(layout)
                .setPositiveButton(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String text = editText.getText().toString();
                        // An empty message sends nothing, but the numpad still reopens below.
                        if (!text.isEmpty()) {
                            // The number is read again when the button is tapped, from the numpad
                            // text that was checked before the dialog opened.
                            String phone = keyboard.getEditText().getText().toString();
                            AudioCaller.sendSMS(context, phone, text, null);
                            keyboard.getEditText().setText("");
                            // Reloads the list after sending, so the new message can show in the
                            // history.
                            callHistoryRecyclerViewAdapter.setCallsItems("");
                        }
                        try {
                            hideSoftKeyboard(editText);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // The positive button always reopens the numpad, unlike the negative
                        // button, which leaves it hidden.
                        showDialer();
                    }
                })
                .setNegativeButton(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling drops the typed number, and through the watcher it also
                        // resets the list filter.
                        keyboard.getEditText().setText("");
                        try {
                            hideSoftKeyboard(editText);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                })
                .create();
        // Same button styling as in makeMobileCall, applied once the buttons exist.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button button = ((AlertDialog) arg0).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                params.setMargins(margin, 0, margin, 0);
                button.setLayoutParams(params);
                button.setTextColor(ContextCompat.getColor(context, R.color.item_title));
            }
        });
        alertDialog.show();
    }


    public void onAudioCallClick(SessionInfo sessionInfo) {
        MobileApplication.makeAudioCall(context, sessionInfo, false);
    }

    public void onSendSmsOrMessageClick(SessionInfo sessionInfo) {
        context.openChatWithSessionInfo(sessionInfo);
    }

    public void onInfoClick(SessionInfo sessionInfo) {
        // Sessions with no parties are ignored; otherwise only the first party is opened.
        if (sessionInfo.getParties().isEmpty()) return;
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        // The whole contact is stored on the application object before the activity starts; only
        // its user ID travels in the intent.
        MobileApplication.getInstance().setObjectParsel(contactInfo);
        Intent intent = new Intent(context, ContactProfileViewerActivity.class);
        intent.putExtra("contactId", sessionInfo.getParties().get(0).getUserID());
        // Result code 10004 comes back to the activity, not to this fragment.
        context.startActivityForResult(intent, 10004);
    }

    public void onVideoCallClick(SessionInfo sessionInfo) {
        AudioCaller.makeVideoCall(context, sessionInfo.getParties().get(0));
    }


    public void onListLongPressed(SessionInfo sessionInfo) {
        // Passes the resource ID of the removal prompt; the host activity builds the dialog from
        // it.
        context.onListLongPressed(sessionInfo, ClientSingleton.getClassSingleton().getStringResourceId("remove_call_dialog"));
    }

    public void removeCallHistory() {
        // AsyncTask.execute runs tasks one after another on its shared serial executor.
        new RemoveCallsTaskClass().execute();
    }

    class SearchTextWatcher implements TextWatcher {

        String number = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            number = s.toString().toLowerCase();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Lower-casing means letters reach collectInList case-folded; digits are unchanged.
            final String str = editable.toString().toLowerCase();

            searchCall(str);
        }
    }


    /**
     * An inner class, so it keeps a reference to this fragment and reads its adapter from the
     * background thread.
     */
    class RemoveCallsTaskClass extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // One connector call for each session in the adapter's current item list.
                for (SessionInfoObject objectInfo : callHistoryRecyclerViewAdapter.getItems()) {
                    ClientSingleton.getClassSingleton().getClientConnector().removeCallHistory(objectInfo.getSessionId());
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
        protected void onPostExecute(Void result) {
            setProgressBarVisibility(View.GONE);
            // Runs on the main thread after the background work, so the rows are rebuilt from what
            // remains.
            callHistoryRecyclerViewAdapter.setCallsItems("");
        }
    }


    public void setProgressBarVisibility(int visibility) {

    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the window of whichever view currently has focus; SHOW_FORCED keeps the keyboard up
        // until it is hidden explicitly.
        imm.toggleSoftInputFromWindow(context.getCurrentFocus().getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideSoftKeyboard(EditText editText) {
        // Focus is cleared first, and the EditText's own window token is then used to hide the
        // keyboard.
        editText.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    public void updateHolder(String sessionId) {
        if (callHistoryRecyclerViewAdapter == null)
            return;
        // Scans every position, but findViewHolderForAdapterPosition returns null for rows that
        // are not laid out, so only those rows get a refreshed avatar.
        for (int i = 0; i < callHistoryRecyclerViewAdapter.getValues().size(); i++) {
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                // sessionId must not be null, because equals is called on it for each row.
                if (sessionId.equals(holder.mItem.getSessionInfo().getSessionId())) {
                    holder.updateAvatar();
                }
            }
        }
    }



    @Override
    public boolean isItemsListEmpty() {
        // Also reports empty before init has created the adapter.
        return callHistoryRecyclerViewAdapter == null || callHistoryRecyclerViewAdapter.getItemCount() == 0;
    }

    /**
     * The list keeps no values besides its rows, so they are built again.
     */
    @Override
    public void clearCachedValues() {
        updateFragment();
    }
}
