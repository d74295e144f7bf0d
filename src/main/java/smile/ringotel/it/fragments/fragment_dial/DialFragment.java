/*
 * Runs a dial pad screen: the typed digits filter a list of past calls, and the buttons place
 * audio, emergency, mobile or SMS actions for the number. Both the portrait and landscape keypads
 * feed a text watcher into a debounced subject that onResume creates and onPause disposes. That
 * subject calls searchCall, which hands the filter to the list adapter. Keypad visibility changes,
 * contact-export checks and counter updates are posted to a Handler on the main looper, so that
 * view work runs on the UI thread. The keyboard field always points at the pad for the current
 * orientation, and onChangeDisplayOrientation moves the shared list and the typed text between the
 * two layouts.
 */
package smile.ringotel.it.fragments.fragment_dial;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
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
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONException;

import smile.MainActivity;
import smile.ringotel.it.settings.webview.WebviewActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsComparator;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.HidingScrollListener;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_calls.deletecalls.DeleteCallsActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;
import smile.ringotel.it.fragments.fragment_calls.OnCallHistoryClick;
import smile.ringotel.it.fragments.fragment_dial.holder.ViewHolder;

/**
 * A tab fragment that also serves as the call-history click target for its adapter; the adapter
 * reports avatar, call, info and long-press events back here.
 */
public class DialFragment extends BaseFragment implements OnCallHistoryClick{

    /**
     * Codes carried in Message.arg1 to pick the branch in RefreshHandlerCallback; they must stay
     * distinct because the switch matches on the value alone.
     */
    private final int ACTION_REQUEST = 0;
    private final int ACTION_VISIBILITY = 1;
    private final int ACTION_NEW_COUNT = 2;

    /**
     * Created in onResume and set to null in onPause, so text edits made while paused are dropped
     * by the watcher's null check instead of starting a search.
     */
    private PublishSubject<String> keyboardViewEditObserver;
    private CompositeDisposable disposable;

    private MyMenu adTransfer;
    private MyImageView ivSendSmsButton,ivPlus,ibAddContact;
    private LinearLayout llPlus;
    private RelativeLayout loadingLabel;
    /**
     * Read from the "isCallActivity" argument in onCreate; it stays false when the fragment was
     * built without arguments.
     */
    private boolean isCallActivity;
    private FloatingActionButton fabKeyPad;
    /**
     * Alias for whichever pad the current orientation shows. Every read of the typed number, and
     * every show or hide, goes through this field.
     */
    private MyKeyboard keyboard;
    private MyKeyboard keyboardPortrait;
    private MyKeyboardLand keyboardLandscape;
    private View mView;
    private LinearLayout recyclerview;
    private LinearLayout recyclerviewLand;
    private RecyclerView recyclerviewList;

    /**
     * makeCall() acts only while this is non-null and resets it to null after starting the call,
     * so each requested number is dialed at most once.
     */
    private String phoneRequested;

    private DialRecyclerViewAdapter dialRecyclerViewAdapter;
    /**
     * Kept up to date by the list's scroll listener; while it is true the counter refresh skips
     * its work or stops partway.
     */
    private boolean isScrolling = false;
    /**
     * Debounced trigger for refreshing the counters of visible rows; onPause sets it to null and
     * updateCallHandlers recreates it on demand.
     */
    private PublishSubject<Boolean> updateHoldersPublishSubject;

    public DialFragment() {
    }

    /**
     * Reloads the adapter, then hides the loading label after one second on the GUI thread. Does
     * nothing before create() has built the adapter.
     */
    public void setCallsItems(){
        if(dialRecyclerViewAdapter != null) {
            dialRecyclerViewAdapter.updateItemsList();
            TimerExecutor.getInstance().setMyAction(() -> {
                        setLoadingVisibility(loadingLabel,false);
                    }
            ).startWithDelayInGUIThread(1000);
        }
    }
    /**
     * Filtered reload that does not touch the loading label.
     */
    public void setCallsItems(String text){
        if(dialRecyclerViewAdapter != null)
            dialRecyclerViewAdapter.updateItemsList(text);
    }
    /**
     * A number arriving from a scheme link opens the pad with that number filled in; see
     * ACTION_VISIBILITY.
     */
    public void setSchemeNumber(String scheme){
        showDialer(scheme);
    }



    /**
     * Passes one changed session to the adapter; it is ignored until the adapter exists.
     */
    public void updateCallIsHistory(SessionInfo sessionInfo){
        if(dialRecyclerViewAdapter != null) {
            dialRecyclerViewAdapter.updateCallIsHistory(sessionInfo);
        }
    }

    /**
     * Stores the flag in the arguments Bundle so it is still there when the system recreates the
     * fragment; onCreate reads it back.
     */
    public static DialFragment newInstance(boolean argumentCallActivity) {
        DialFragment fragment = new DialFragment();
        Bundle args = new Bundle();
        args.putBoolean("isCallActivity", argumentCallActivity);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isCallActivity = getArguments().getBoolean("isCallActivity");
        }

        Log.e(getClass().getSimpleName(), "DialFragment onCreate");

    }


    @Override
    public void onDestroyView() {
        Log.e(getClass().getSimpleName(), "DialFragment onDestroyView");

        super.onDestroyView();

    }
    @Override
    public void onDestroy() {
        Log.e(getClass().getSimpleName(), "DialFragment onDestroyView");
        super.onDestroy();
        // Ends the counter-refresh subscription that initUpdateHoldersObservable keeps in the
        // fragment-wide composite.
        disposables.dispose();
        disposables.clear();

    }


    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread whichever thread
     * sent the message.
     */
    private final Handler mServiceHandler = new Handler(Looper.getMainLooper(),new RefreshHandlerCallback());

    /**
     * Dispatches posted work by arg1: ACTION_REQUEST rechecks the contacts-export flag,
     * ACTION_VISIBILITY opens the pad, and ACTION_NEW_COUNT updates one row's counter.
     */
    class RefreshHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message message) {
            // Only arg1 is used to choose the branch; what obj holds depends on that branch.
            int action = message.arg1;
            switch(action){
                case ACTION_REQUEST:
                    try {
                        // Exceptions from the export check are printed and swallowed so that one
                        // failure does not stop the handler.
                        initContactsRequest();
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ACTION_VISIBILITY:
                    if(keyboard != null){
                        keyboard.setVisibility(View.VISIBLE);
                        // obj is the scheme number set by showDialer. An empty string keeps what
                        // is already typed: showDialer("") leaves "12" in place, while
                        // showDialer("555") replaces it with 555.
                        if(!message.obj.toString().isEmpty())
                            keyboard.setText(message.obj.toString());
                        // The floating keypad button and the pad are shown in turn; hideDialer
                        // does the reverse.
                        fabKeyPad.setVisibility(View.GONE);
                    }
                    break;
                case ACTION_NEW_COUNT:
                    // obj must be a String session id here, or the cast throws.
                    String session_id = (String) message.obj;
                    setNewCallsCounter(session_id);
                    break;
                default:
                    break;

            }
            // Returning true tells the Handler the message was consumed.
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The counter subject is rebuilt because onPause set it to null.
        initUpdateHoldersObservable();
        // A fresh composite is needed each time, since onPause disposes the previous one and a
        // disposed composite cannot hold new subscriptions.
        disposable = new CompositeDisposable();
        keyboardViewEditObserver = PublishSubject.create();
        // A 200 ms debounce collapses fast typing: "1", "12", "123" entered less than 200 ms apart
        // produce one searchCall("123") on the main thread.
        disposable.add(
                keyboardViewEditObserver
                        .debounce(200,TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::searchCall,
                                throwable -> Log.e("ERROR","ERROR LISTENING: " + throwable.getMessage())
                        )
        );
        // onPause cleared the adapter, so when digits are still typed the filtered list is rebuilt
        // from them straight away.
        if(!keyboard.getEditText().getText().toString().isEmpty()){
            if(dialRecyclerViewAdapter != null)
                dialRecyclerViewAdapter.updateItemsList(keyboard.getEditText().getText().toString());
        }

        // The pad reappears 100 ms after resuming, replacing the floating button that was visible
        // while the pad was hidden.
        TimerExecutor.getInstance().setMyAction(() ->  {
                    fabKeyPad.setVisibility(View.GONE);
                    keyboard.setVisibility(View.VISIBLE);
                }
        ).startWithDelayInGUIThread(100);
    }

    @Override
    public void onPause() {
        super.onPause();
        if(disposable != null) {
            disposable.dispose();
            disposable.clear();
            disposable = null;
        }

        // With these set to null, the watcher stops emitting and updateCallHandlers knows it has
        // to rebuild its subject.
        keyboardViewEditObserver = null;
        updateHoldersPublishSubject= null;

        // Clear the typed number if the fragment stays paused for a minute
        TimerExecutor.getInstance().setMyAction( () -> {
                    // The check runs when the timer fires, so a fragment resumed within the minute
                    // keeps its digits.
                    if(!isResumed()){
                        keyboard.setText("");
                    }
                }
        ).startWithDelayInGUIThread(60*1000);

        // The list is emptied while paused. onResume refills it only from non-empty typed text;
        // otherwise setCallsItems or updateFragment reload it.
        dialRecyclerViewAdapter.clearItems();
        keyboard.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Only the two keypads are wired here; the rest of the view setup waits for onViewCreated,
        // which calls create().
        View v = inflater.inflate(R.layout.fragment_tab_dial, container, false);

        Log.e(getClass().getSimpleName(), "DialFragment onCreateView");

        keyboardPortrait = v.findViewById(R.id.keyboard);
        // Each pad gets its own watcher, so the before-change snapshot is tracked separately for
        // each pad.
        keyboardPortrait.addTextChangedListener(new KeyboardEditViewWatcher());

        // Portrait is the starting pad; create() switches to landscape when the display is not in
        // portrait.
        keyboard = keyboardPortrait;

        keyboardLandscape = v.findViewById(R.id.keyboardLand);
        keyboardLandscape.addTextChangedListener(new KeyboardEditViewWatcher());
        // The landscape pad stays hidden until onChangeDisplayOrientation shows its container.
        keyboardLandscape.setVisibility(View.GONE);

        return v;
    }

    /**
     * Sends the pad text to the search subject only when an edit actually changed it.
     */
    class KeyboardEditViewWatcher implements TextWatcher {
        private String oldString = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Snapshot of the text before the edit, compared in afterTextChanged.
            oldString = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String input = s.toString();
            Log.e(getClass().getSimpleName(),"afterTextChanged input = "+input);
            // An edit that leaves the text the same is skipped. For example, copying "555" into a
            // pad that already shows "555" during an orientation switch starts no search.
            if(!input.equals(oldString)){
                if(keyboardViewEditObserver != null) {
                    keyboardViewEditObserver.onNext(input);
                }
            }
        }
    }

    @Override
    public void onViewCreated(View mView, Bundle savedInstanceState) {
        Log.e(getClass().getSimpleName(), "DialFragment onViewCreated");
        // All view lookups and listeners are wired in create() once the inflated view exists.
        create(mView);
    }

    @Override
    public void checkedHolders() {
    }

    @Override
    public void updateFragment() {
        // The list is reloaded only while the client is registered, so an unregistered client
        // keeps the current rows.
        if (dialRecyclerViewAdapter != null && ClientSingleton.getClassSingleton().isRegisterred()) {
            dialRecyclerViewAdapter.updateItemsList();
        }
    }
    @Override
    public void firstUpdateOfFragment() {
        if (dialRecyclerViewAdapter != null) {
            // First-time load of the adapter, followed by opening the pad with no preset number.
            dialRecyclerViewAdapter.firstUpdate();
        }
        showDialer();
    }

    @Override
    public boolean isItemsListEmpty(){
        // Returns false while the adapter does not exist, so "empty" means an existing adapter
        // with no items.
        return (dialRecyclerViewAdapter != null && dialRecyclerViewAdapter.getItems().isEmpty());
    }

    /**
     * Wires every child view and listener. It relies on onCreateView having already set
     * keyboardPortrait and keyboardLandscape, and it must run before any handler message touches
     * fabKeyPad or llPlus.
     */
    private void create(View mView) {
        this.mView = mView;

        fabKeyPad = mView.findViewById(R.id.fabKeyPad);
        fabKeyPad.setImageBitmap(ImageCache.getSvgImage(ClientSingleton.getClassSingleton().getRawResourceId("ic_keypad")));
        fabKeyPad.setOnClickListener(s -> showDialer());

        recyclerview = mView.findViewById(R.id.recyclerview);
        recyclerviewLand = mView.findViewById(R.id.recyclerviewLand);
        recyclerviewList =  mView.findViewById(R.id.list);

        keyboardPortrait.findViewById(R.id.llCall).setVisibility(View.VISIBLE);
        // Each call button reads from its own pad, so a call always uses the digits shown on
        // screen in that orientation.
        keyboardPortrait.findViewById(R.id.ibCall).setOnClickListener(view -> {
            onClickAction(keyboardPortrait);
        });

        keyboardLandscape.findViewById(R.id.llCallLand).setVisibility(View.VISIBLE);
        keyboardLandscape.findViewById(R.id.ibCallLand).setOnClickListener(view -> {
            onClickAction(keyboardLandscape);
        });

        try{
            // The base class keeps this list; later getRecyclerView calls in updateHolder and the
            // counter refresh depend on it. Failures are printed and setup continues.
            super.setRecyclerView(recyclerviewList, getMainActivity());
        }catch (Exception e){
            e.printStackTrace();
        }

        loadingLabel = mView.findViewById(R.id.pbcontainer);

        llPlus = mView.findViewById(R.id.llPlus);

        ivSendSmsButton = mView.findViewById(R.id.ivSendSmsButton);
        // When no trunks come back for a null argument, the SMS button opens the mobile-call
        // dialog instead of the SMS composer.
        sendSMSAction(AudioCaller.getTrunksForIT(null).isEmpty());

        ivPlus = mView.findViewById(R.id.ivPlus);

        ibAddContact = mView.findViewById(R.id.ibAddContact);
        // The add-contact button may be missing from the layout. When it is present it replaces
        // llPlus, although initContactsRequest, called later in create(), can show llPlus again.
        if(ibAddContact != null) {
            MobileApplication.setSvgToView(
                    ibAddContact,
                    ClientSingleton.getClassSingleton().getRawResourceId(!ClientSingleton.IS_DARK_THEME ? "numpad_activity" : "numpad_activity_night")
            );

            Log.e(getClass().getSimpleName(), "DialFragment ibAddContact.getVisibility() " + ibAddContact.getVisibility());

            if (llPlus.getVisibility() != View.GONE)
                llPlus.setVisibility(View.GONE);

            if (ibAddContact.getVisibility() != View.VISIBLE)
                ibAddContact.setVisibility(View.VISIBLE);

            ibAddContact.setOnClickListener(view -> {
                // The contact picker opens only once the activity reports that the contacts
                // permission is granted.
                if (getMainActivity().checkCallExternalContactPermission()) {
                    // This is started from the activity, so the pick result with code
                    // PICK_CONTACT_REQUEST goes to the activity, not to this fragment.
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    getMainActivity().startActivityForResult(intent, MainActivity.PICK_CONTACT_REQUEST);
                }
            });
        }

        // The hide-pad icon follows the light or dark theme flag.
        MobileApplication.setSvgToView(
                ((MyImageView)mView.findViewById(R.id.ibHideKeyboard)),
                !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("menu_down") : ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night")
        );
        mView.findViewById(R.id.ibHideKeyboard).setOnClickListener(view -> {
            hideDialer();
        });

        recyclerviewList.setLayoutManager(new MyLinearLayoutManager(recyclerviewList));
        // A 50-row view cache is set only for left-to-right layouts; right-to-left keeps the
        // default cache.
        if(!getResources().getBoolean(R.bool.is_rtl))
            recyclerviewList.setItemViewCacheSize(50);
        // The lambda ignores its text argument. findInCalls reads the filter straight from the
        // active pad, so the adapter's source always matches what is typed.
        dialRecyclerViewAdapter = new DialRecyclerViewAdapter(newText -> findInCalls(), this,false);

        recyclerviewList.setAdapter(dialRecyclerViewAdapter);

        // Hides or shows the activity's bars in step with scrolling, and tracks whether the list
        // is moving.
        recyclerviewList.addOnScrollListener(new HidingScrollListener() {
            @Override
            public void onHide() {
                getMainActivity().hideViews(null);
            }

            @Override
            public void onShow() {
                getMainActivity().showViews(null);
            }

            @Override
            public void onStateIdle() {
                // With the pad hidden and every row fully visible, nothing can scroll the bars
                // back into view, so they are shown. Example: rows 0 to 4 fully visible gives 4 -
                // 0 + 1 = 5, and a list of 5 or fewer items shows the bars.
                if(keyboard.getVisibility() == View.GONE) {

                    int visibleItems =
                            ((MyLinearLayoutManager)recyclerviewList.getLayoutManager()).findLastCompletelyVisibleItemPosition()
                                    -
                                    ((MyLinearLayoutManager)recyclerviewList.getLayoutManager()).findFirstCompletelyVisibleItemPosition()
                                    + 1;

                    if (dialRecyclerViewAdapter.getItemCount() <= visibleItems) {
                        getMainActivity().showViews(null);
                    }

                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any state other than idle, whether dragging or settling, counts as scrolling.
                isScrolling =  (newState != RecyclerView.SCROLL_STATE_IDLE );
            }
        });

        try {
            // llPlus is assigned by now, so the export check can change its visibility.
            initContactsRequest();
        }
        catch(Exception e) {
            e.printStackTrace();
        }

        // A fragment created in landscape moves its list and text into the landscape layout right
        // away.
        if(ClientSingleton.getClassSingleton().getDisplayOrientation() != Configuration.ORIENTATION_PORTRAIT)
            onChangeDisplayOrientation();

    }

    /**
     * Reads the pad whose button was pressed. An empty number does nothing; otherwise the call
     * starts once the activity has handled the outgoing-call permission.
     */
    private void onClickAction(MyKeyboard pad){
        String phone = pad.getEditText().getText().toString();

        ClientSingleton.toLog(getClass().getSimpleName(),"onClickAction number="+phone);

        if(!phone.isEmpty())
            getMainActivity().showOutgoingCallPermission(() -> makeClickCall(phone));
    }

    /**
     * Sets the themed SMS icon and binds the button to either the mobile-call dialog or the SMS
     * composer, chosen once in create().
     */
    private void sendSMSAction(boolean withMobileCall){
        MobileApplication.setSvgToView(( ivSendSmsButton ), !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("profile_sms") : ClientSingleton.getClassSingleton().getRawResourceId("numpad_sms_night"));

        ivSendSmsButton.setOnClickListener(view -> {
            // With no digits typed the button does nothing and the pad stays open.
            if(keyboard.getEditText().getText().toString().isEmpty())
                return;

            hideDialer();

            if(withMobileCall)
                makeMobileCall();
            else
                onSendSmsToNumber();

        });

    }

    /**
     * Builds the filtered history: first the singleton's calls matching the filter, then connector
     * matches whose last call is not already in the list, all sorted by SessionsComparator(0). An
     * empty filter gives an empty list without querying either source.
     */
    private List<SessionInfo> findInCalls(){
        String filter = keyboard.getEditText().getText().toString();

        if(filter.isEmpty())
            return new ArrayList<>();

        List<SessionInfo> list = ClientSingleton.getClassSingleton().getCalls(filter);
        // Ids of the last calls from the first source. A connector session is dropped when its
        // last call id is in this list, so the same call is not listed twice.
        List<String> idsList = new ArrayList<>();
        list.forEach(sessionInfo -> {
            MessageInfo lastMessageInfo = sessionInfo.getLastCall();
            if(lastMessageInfo != null)
                idsList.add(lastMessageInfo.getId());
        });

        // Connector results; those with no last call are always discarded by the filter below.
        List<SessionInfo> calls  = ClientSingleton.getClassSingleton().getClientConnector().findInCalls(filter,false);
        list.addAll(calls.stream().filter(sessionInfo ->  {
                    MessageInfo messageInfo = sessionInfo.getLastCall();
                    if(messageInfo == null)
                        return false;
                    if(idsList.contains(sessionInfo.getLastCall().getId()))
                        return false;
                    // Only sessions whose string form contains the filter reach the detailed
                    // check; all others are rejected without parsing.
                    if(sessionInfo.toString().contains(filter))
                        try{
                            // The message text comes from the JSON content. A JSONException falls
                            // through to false, so a row that cannot be parsed is excluded.
                            String content = JsonMessageParser.getMessageString(messageInfo.getContent(),messageInfo.getStatus(),false).first;
                            String number = getTitle(messageInfo);
                            String nameString = MobileApplication.getInstance().getCallActivityData(sessionInfo,filter);

                            // When both parts exist, a newline is appended to the number, for
                            // example "100 ➔ 200\n"; the name is still matched on its own.
                            if(!number.isEmpty() &&
                                    !nameString.isEmpty())
                                number += "\n";

                            if(content.contains(filter) ||
                                    number.contains(filter) ||
                                    nameString.contains(filter))
                                return true;
                        }catch(JSONException je){
                        }
                    return false;
                })
                .collect(Collectors.toList()));

        // Both sources are merged before sorting, so the order is fixed by SessionsComparator(0)
        // and not by where a row came from.
        Collections.sort(list,new SessionsComparator(0));

        return list;
    }

    /**
     * Chooses the number shown for a call. Caller "100" with called "200" gives "100 ➔ 200". A
     * caller with no called number and status 5 keeps the caller. Otherwise, a called number with
     * status 6 is used, else the party number. A null result becomes "".
     */
    private String getTitle(MessageInfo item){
        String title = item.getCallCallerNumber();
        String calledNumber  =  item.getCallCalledNumber();
        if(title != null && calledNumber != null){
            title += " ➔ "+calledNumber;
        }
        else if(title == null || item.getStatus() != 5){
            if(calledNumber != null && item.getStatus() == 6){
                title = calledNumber;
            }
            else{
                title = item.getCallPartyNumber();
            }

        }

        return title == null ? "" : title;
    }

    /**
     * With no directory services, it goes straight to importing the phone book after the
     * permission message. Otherwise it shows a menu with the phone book first, followed by one
     * entry per service.
     */
    private void requestContacts(){
        List<HashMap> mlist = ClientSingleton.getClassSingleton().getClientConnector().getServices();
        if(mlist.isEmpty()){
            getMainActivity().showContactPermissionMessage(2,() -> {
                Intent intent = new Intent(getMainActivity(), ContactBookImportActivity.class);
                intent.putExtra("withDownLoad",false);
                getMainActivity().startActivityForResult(intent, 10004);
            } );

        }
        else{
            List<MenuItemValue> menuItemList = new ArrayList<>();

            // The fixed id "phone_book" is how the click handler tells the local book from the
            // services.
            MenuItemValue menuLocalPhoneBookItem = new MenuItemValue(getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_phones")));
            menuLocalPhoneBookItem.setId("phone_book");
            menuItemList.add(menuLocalPhoneBookItem);

            for(int i=0;i<mlist.size();i++){
                HashMap hashMap = mlist.get(i);
                // Service entries take their title from "name" and their id from "serviceid".
                final MenuItemValue menuItem = new MenuItemValue((String) hashMap.get("name"));
                menuItem.setId(hashMap.get("serviceid"));
                menuItemList.add(menuItem);
            }
            adTransfer = MyMenu.getInstance(getMainActivity())
                    .setMenuTitleLabel(new MenuItemValue(getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_contacts"))))
                    .setItemTitles(menuItemList)
                    .setOnItemClickListener(activityView -> {

                        final MenuItemValue menuItemValue = (MenuItemValue)activityView.getTag();

                        // Local import passes withDownLoad=false behind the permission message. A
                        // service import passes withDownLoad=true with the service id and title.
                        // Both use request code 10004.
                        if("phone_book".equals(menuItemValue.getId())){
                            getMainActivity().showContactPermissionMessage(2,() -> {
                                Intent intent = new Intent(getMainActivity(), ContactBookImportActivity.class);
                                intent.putExtra("withDownLoad",false);
                                getMainActivity().startActivityForResult(intent, 10004);
                            } );

                        }else{
                            Intent intent = new Intent(getMainActivity(), ContactBookImportActivity.class);
                            intent.putExtra("withDownLoad",true);
                            intent.putExtra("serviceId",menuItemValue.getId().toString());
                            intent.putExtra("title",menuItemValue.getTitle());
                            getMainActivity().startActivityForResult(intent, 10004);
                        }

                        // The menu is dismissed after either choice.
                        adTransfer.dismiss();

                    })
                    .build();
            adTransfer.show();
        }


    }

    /**
     * llPlus is hidden only when CONTACTS_EXPORTED is explicitly false; a missing property or true
     * shows it. Nothing happens before create() has set llPlus or while there is no connector.
     */
    public void initContactsRequest() throws Exception {

        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();

        if(clientConnector != null && llPlus != null) {

            MobileApplication.toLog(getClass().getSimpleName(), "CONTACTS_EXPORTED="+clientConnector.getProperty(Constants.CONTACTS_EXPORTED));

            // The property is cast to Boolean, so it must hold a Boolean whenever it is set.
            if (clientConnector.getProperty(Constants.CONTACTS_EXPORTED) != null && (Boolean) clientConnector.getProperty(Constants.CONTACTS_EXPORTED) == false) {
                if (llPlus.getVisibility() != View.GONE)
                    llPlus.setVisibility(View.GONE);
            } else {
                if (llPlus.getVisibility() != View.VISIBLE)
                    llPlus.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Calls the number shown on the active pad.
     */
    public void makeClickCall(){
        String phone = keyboard.getEditText().getText().toString();
        makeClickCall(phone);
    }
    /**
     * An empty number is ignored. A speed-dial contact flagged as emergency whose speed-dial
     * number matches exactly, or a number the singleton treats as emergency, goes to the emergency
     * call path; anything else is offered to all trunks.
     */
    public void makeClickCall(String phone){

        if(phone.isEmpty())
            return;

            //emergency calls
        boolean emergency =  ClientSingleton.getClassSingleton()
                    .getContactInfosStream()
                    .filter(contactInfo ->
                            contactInfo.isSpeedDial() &&  contactInfo.isEmergencyNumber() && phone.equals(contactInfo.getSpeedDialNumber())
                    )
                    .findAny()
                    .isPresent();

        if(emergency || ClientSingleton.getClassSingleton().isEmergencyNumber(phone)){
            MobileApplication.makeEmergencyCall(phone);
        }
            //audio calls
        else{
            MobileApplication.makeAudioCallWithAllTrunks(getActivity(),phone);
        }
        // The pad is cleared after either kind of call.
        keyboard.getEditText().setText("");

    }

    public MyKeyboard getKeyboard(){
        return keyboard;
    }


    /**
     * Does nothing while digits are typed, so a history refresh does not replace a filtered list.
     * The parameter does not affect the result.
     */
    public void setCallIsHistory(boolean isCallHistory) {
        if(dialRecyclerViewAdapter == null)
            return;
        if(!keyboard.getEditText().getText().toString().isEmpty())
            return;

        dialRecyclerViewAdapter.updateItemsList();

        // A detached fragment has no activity, so the export recheck is skipped after the reload.
        if(getMainActivity() == null)
            return;
        Message msg = mServiceHandler.obtainMessage();
        // This queues initContactsRequest on the main looper.
        msg.arg1 = ACTION_REQUEST;
        mServiceHandler.sendMessage(msg);
    }


    /**
     * Counters are refreshed only when no filter is typed, or before the pad exists. The subject
     * is rebuilt if onPause set it to null, and the debounce turns a burst of calls into one
     * refresh.
     */
    public void updateCallHandlers() {
        if(keyboard == null || keyboard.getEditText().getText().toString().isEmpty()) {
            if (updateHoldersPublishSubject == null)
                initUpdateHoldersObservable();
            updateHoldersPublishSubject.onNext(true);
        }
    }

    @Override
    public void onAvatarClick(SessionInfo sessionInfo) {
        getMainActivity().openChatWithSessionInfo(sessionInfo);
    }

    @Override
    public void onHideDialer() {
        hideDialer();
    }

    /**
     * Target of the debounced text subject; it ignores text that arrives before the adapter
     * exists.
     */
    public void searchCall(String text) {
        if(dialRecyclerViewAdapter != null)
            dialRecyclerViewAdapter.updateItemsList(text);
    }

    /**
     * Counterpart of ACTION_VISIBILITY: the pad is hidden and the floating button brings it back.
     */
    public void hideDialer() {
        keyboard.setVisibility(View.GONE);
        fabKeyPad.setVisibility(View.VISIBLE);
    }

    public void showDialer(){
        showDialer("");
    }

    /**
     * The pad is opened through the main-looper Handler, so this can be called off the UI thread.
     * Nothing is posted before the pad has been inflated.
     */
    public void showDialer(String schemeNumber) {
        if(keyboard != null){
            Message message = mServiceHandler.obtainMessage();
            message.arg1 = ACTION_VISIBILITY;
            message.obj = schemeNumber;
            mServiceHandler.sendMessage(message);
        }
    }


    /**
     * Calls the contact directly, then clears the pad.
     */
    public void makeCall(ContactInfo ci) {
        MobileApplication.makeAudioCall(getActivity(),ci,false);
        keyboard.getEditText().setText("");
    }

    /**
     * Hands phoneRequested to the system dialer as a tel: URI through ACTION_CALL, which on
     * Android requires the CALL_PHONE permission.
     */
    public void makeCall() {
        if (phoneRequested != null) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneRequested));
            getMainActivity().startActivity(intent);
            keyboard.getEditText().setText("");
            phoneRequested = null;
        }
    }

    /**
     * Explains that mobile calls are unavailable. The positive button opens WebviewActivity with
     * onlineconnection=true, and the negative button only dismisses.
     */
    private void makeMobileCall(){
        MainActivity activity = getMainActivity();

        final String message = getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_message"));

        AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity(),R.style.AppCompatAlertDialogStyle).setTitle(getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("mobile_call_title")))
                .setMessage(message)
                .setNegativeButton(getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_title1")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getMainActivity(), WebviewActivity.class);
                        intent.putExtra("onlineconnection", true);
                        getMainActivity().startActivity(intent);
                    }
                })
                .create()
        ;

        // Touching outside does not close the dialog, so the user has to pick a button.
        alertDialog.setCanceledOnTouchOutside(false);

        // AlertDialog buttons exist only once the dialog is shown, so the negative button's
        // margins and colour are set in this listener.
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negativeButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                negativeButtonLL.setMargins(margin, 0, margin, 0);
                button.setLayoutParams(negativeButtonLL);
                button.setTextColor(ContextCompat.getColor(activity, R.color.item_title));
            }
        });

        alertDialog.show();
    }

    // Вызов SMS вью
    public void onSendSmsToNumber() {

        // The soft keyboard is forced open before the dialog appears; failures are printed and the
        // dialog still opens.
        try{
            showKeyboard();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        // A vertical container sized from send_log_height, with 1-pixel lines above and below the
        // input.
        int height = MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.send_log_height);

        LinearLayout ll = new LinearLayout(getMainActivity());
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height ));
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout llLine = new LinearLayout(getMainActivity());
        llLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1 ));
        ll.addView(llLine);
        // Multi-line message input, at least button_big_size tall and limited to 10 lines.
        final EditText editText = new EditText(getActivity());
        try{
            MobileApplication.getInstance().setCursorColor(editText,getResources().getColor(R.color.cursorColor));
        }
        catch(Exception e){
            e.printStackTrace();
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        editText.setLayoutParams(params);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setPadding(30,10,30,10);
        editText.setMaxLines(10);
        int minHeight = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.button_big_size);
        editText.setMaxLines(10);
        editText.setMinHeight(minHeight);
        editText.setTextColor(ContextCompat.getColor(getActivity(), R.color.textColor));
        ll.addView(editText);
        // Focus goes to the message field so the forced keyboard types into it.
        editText.requestFocus();
        llLine = new LinearLayout(getMainActivity());
        llLine.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1 ));
        ll.addView(llLine);

        AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity(),R.style.AppCompatAlertDialogStyle).setTitle(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms_message")))
                .setView(ll)
                .setPositiveButton(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("send_sms")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty message sends nothing. The number is read from the active pad
                        // when the button is clicked, and the pad is cleared only after a send.
                        String message = editText.getText().toString();
                        if(!message.isEmpty()){
                            String number = keyboard.getEditText().getText().toString();
                            AudioCaller.sendSMS(getMainActivity(), number, message,null);
                            keyboard.getEditText().setText("");
                        }

                        try{

                            hideSoftKeyboard(editText);
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }

                        // sendSMSAction hid the pad, so it is reopened 300 ms later, after the
                        // soft keyboard is hidden.
                        TimerExecutor.getInstance().setMyAction( () -> {
                                    showDialer();
                                }
                        ).startWithDelayInGUIThread(300);



                    }
                })
                .setNegativeButton(getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_no")), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel only hides the soft keyboard; the pad stays hidden until the
                        // floating button is pressed.
                        try{
                            hideSoftKeyboard(editText);
                        }
                        catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                })
                .create()
        ;

        // Same button styling as in makeMobileCall, applied once the buttons exist.
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
                LinearLayout.LayoutParams negativeButtonLL = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                int margin = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                negativeButtonLL.setMargins(margin, 0, margin, 0);
                button.setLayoutParams(negativeButtonLL);
                button.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.item_title));
            }
        });

        alertDialog.show();
    }

    @Override
    public void openChatWithSessionInfo(SessionInfo sessionInfo) {
        getMainActivity().openChatWithSessionInfo(sessionInfo);
    }

    @Override
    public void onAudioCallClick(SessionInfo sessionInfo) {
        // Sessions without parties are ignored, since there is nobody to call.
        if(sessionInfo.getParties().isEmpty())
            return;
        MobileApplication.makeAudioCall(getActivity(),sessionInfo,false);
    }

    @Override
    public void onSendSmsOrMessageClick(SessionInfo sessionInfo) {
        getMainActivity().openChatWithSessionInfo(sessionInfo);
    }

    @Override
    public void onInfoClick(SessionInfo sessionInfo) {
        // The first party is handed over through setObjectParsel, and its user id is passed as
        // contactId, with request code 10004.
        if (sessionInfo.getParties().isEmpty()) return;
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        MobileApplication.getInstance().setObjectParsel(contactInfo);
        Intent intent = new Intent(getMainActivity(), ContactProfileViewerActivity.class);
        intent.putExtra("contactId",sessionInfo.getParties().get(0).getUserID());
        getMainActivity().startActivityForResult(intent,10004);
    }

    @Override
    public void onVideoCallClick(SessionInfo sessionInfo) {
        // Video calls always go to the first party of the session.
        ContactInfo ci = sessionInfo.getParties().get(0);
        AudioCaller.makeVideoCall(getMainActivity(),ci);
    }

    @Override
    public void onListLongPressed(SessionInfo sessionInfo) {
        // The confirmation text depends on whether the client works with channels.
        getMainActivity().onListLongPressed(
                sessionInfo,
                ClientSingleton.getClassSingleton().isWithChannels() ? ClientSingleton.getClassSingleton().getStringResourceId("remove_chat_dialog") : ClientSingleton.getClassSingleton().getStringResourceId("remove_call_dialog")
                );
    }

    @Override
    public void smoothScrollToPosition(int position) {
        // Focus is cleared first so a focused row cannot pull the scroll back.
        super.getRecyclerView().clearFocus();
        super.getRecyclerView().smoothScrollToPosition(position);
    }

    @Override
    public void onCallLongClick(SessionInfo sessionInfo) {
        // The adapter's current values are handed over before the delete screen starts. Code
        // DELETE_CALL_ACTIVITY returns to this fragment.
        ClientSingleton.getClassSingleton().setObjectParsel(dialRecyclerViewAdapter.getValues());

        Intent intent = new Intent(getMainActivity(), DeleteCallsActivity.class);
        intent.putExtra("sessionId",sessionInfo.getSessionId());
        startActivityForResult(intent, MainActivity.DELETE_CALL_ACTIVITY);

    }

    @Override
    public String getInputTextFromSearchEditText() {
        return getMainActivity().getInputTextFromSearchEditText();
    }

    @Override
    public boolean isCompactSearchViewMode() {
        return getMainActivity().isCompactSearchViewMode();
    }

    /**
     * Forces the soft keyboard for the window of the activity's focused view; the SMS dialog calls
     * this before it opens.
     */
    public void showKeyboard(){
        ((InputMethodManager)getMainActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .toggleSoftInputFromWindow(getMainActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.SHOW_FORCED, 0);
    }
    /**
     * Clearing focus and hiding by the field's window token closes the keyboard that the SMS input
     * opened.
     */
    public void hideSoftKeyboard(EditText editText){
        editText.clearFocus();
        InputMethodManager imm = ((InputMethodManager)getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }


    /**
     * Visits positions 0 to size-1. Only rows currently attached return a holder, and a row whose
     * session id matches redraws its avatar and last message.
     */
    public void updateHolder(String session_id){
        if(dialRecyclerViewAdapter == null)
            return;
        for(int i=0;i <dialRecyclerViewAdapter.getValues().size();i++){
            ViewHolder viewHolder = ((ViewHolder)super.getRecyclerView().findViewHolderForAdapterPosition(i));
            if(viewHolder != null)
                viewHolder.getItem().ifPresent(sessionInfo -> {
                    if (session_id.equals(sessionInfo.getSessionId())) {
                        viewHolder.updateAvatar();
                        viewHolder.updateLastMessage();
                    }
                });
        }
    }

    /**
     * Same walk as updateHolder, but only the matching row's new-call counter is updated.
     */
    public void setNewCallsCounter(String session_id) {
        if(dialRecyclerViewAdapter == null)
            return;
        for(int i=0;i <dialRecyclerViewAdapter.getValues().size();i++){
            ViewHolder viewHolder = ((ViewHolder)super.getRecyclerView().findViewHolderForAdapterPosition(i));
            if(viewHolder != null)
                viewHolder.getItem().ifPresent(sessionInfo -> {
                    if (session_id.equals(sessionInfo.getSessionId()))
                        viewHolder.setNewCallsCounter();
                });
        }
    }

    /**
     * Lives as long as the fragment and holds the single counter-refresh subscription.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Clearing first leaves at most one live subscription, since each call creates a new subject.
     */
    private void initUpdateHoldersObservable(){
        disposables.clear();
        updateHoldersPublishSubject = PublishSubject.create();

        disposables.add(
                updateHoldersPublishSubject
                        .debounce(200,TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(tick -> {
                            // A refresh that arrives while scrolling is dropped; the next trigger
                            // after scrolling stops does the work.
                            if(dialRecyclerViewAdapter != null && !isScrolling) {
                                MyLinearLayoutManager linearLayoutManager = ((MyLinearLayoutManager) getRecyclerView().getLayoutManager());
                                if(linearLayoutManager != null) {
                                    try {
                                        int fromPos = linearLayoutManager.findFirstVisibleItemPosition();
                                        int toPos = linearLayoutManager.findLastVisibleItemPosition();
                                        // This refreshes the counters of the rows between the
                                        // first and last visible positions, end inclusive. For
                                        // example, first 3 and last 7 visits 3 to 7. With an empty
                                        // list both positions are -1, so the loop does not run. It
                                        // stops as soon as a scroll starts.
                                        while (fromPos >= 0 && fromPos <= toPos) {
                                            if (isScrolling)
                                                break;
                                            // The position is checked against the current item
                                            // count because the adapter can shrink between the
                                            // layout query and this loop.
                                            if (fromPos < dialRecyclerViewAdapter.getItemCount()
                                                    && getRecyclerView().findViewHolderForAdapterPosition(fromPos) != null) {
                                                ViewHolder viewHolder = (ViewHolder) getRecyclerView().findViewHolderForAdapterPosition(fromPos);
                                                if (viewHolder != null)
                                                    viewHolder.setNewCallsCounter();
                                            }
                                            fromPos++;
                                        }

                                    } catch (Exception e) {

                                    }
                                }


                            }
                        }, e -> {
                            e.printStackTrace();
                        })
        );
    }

    @Override
    public void setUpdating(boolean isUpdating) {
        // Forwards the updating flag to the adapter once it exists.
        if(dialRecyclerViewAdapter != null)
            dialRecyclerViewAdapter.setUpdating(isUpdating);
    }


    @Override
    public void searchUpdateWithRequest(String schemeName,boolean isRefreshData) {

        if(dialRecyclerViewAdapter != null){

            // The loading label appears after 200 ms and is hidden after 4 s by timer, whether or
            // not the request has finished.
            TimerExecutor.getInstance().setMyAction( () -> {
                        setLoadingVisibility(loadingLabel, true);
                    }
            ).startWithDelayInGUIThread(200);

            TimerExecutor.getInstance().setMyAction(() -> {
                        setLoadingVisibility(loadingLabel, false);
                    }
            ).startWithDelayInGUIThread(4000);//4 sec

            // Runs the connector search for the scheme name, refreshing data when isRefreshData is
            // set.
            ClientSingleton.getClassSingleton().getClientConnector().findInCalls(schemeName,isRefreshData);
        }

    }

    @Override
    public void clearCachedValues() {
        // Forwards the cache reset to the adapter once it exists.
        if(dialRecyclerViewAdapter != null)
            dialRecyclerViewAdapter.clearCachedValues();
    }

    //показываем нужную разметку.
    public void onChangeDisplayOrientation() {
        Log.e(getClass().getSimpleName(), "onChangeDisplayOrientation getDisplayOrientation = "+ClientSingleton.getClassSingleton().getDisplayOrientation());
        // In both branches the list is removed from both containers before it is re-added at index
        // 0. Android throws if addView gets a view that still has a parent, and this way it works
        // whichever container held the list.
        if(ClientSingleton.getClassSingleton().getDisplayOrientation() == Configuration.ORIENTATION_PORTRAIT){
            View view = mView.findViewById(R.id.fragment_dial_view_land);
            if(view.getVisibility() != View.GONE)
                view.setVisibility(View.GONE);
            recyclerviewLand.removeView(recyclerviewList);
            recyclerview.removeView(recyclerviewList);
            recyclerview.addView(recyclerviewList,0);
            // Copying the text fires the receiving pad's watcher, which starts a search unless the
            // text is unchanged; only after that does keyboard switch to the new pad.
            keyboardPortrait.getEditText().setText(keyboardLandscape.getEditText().getText());
            view = mView.findViewById(R.id.fragment_dial_view);
            if(view.getVisibility() != View.VISIBLE)
                view.setVisibility(View.VISIBLE);
            keyboard = keyboardPortrait;
        }
        else{
            View view = mView.findViewById(R.id.fragment_dial_view);
            if(view.getVisibility() != View.GONE)
                view.setVisibility(View.GONE);
            recyclerview.removeView(recyclerviewList);
            recyclerviewLand.removeView(recyclerviewList);
            recyclerviewLand.addView(recyclerviewList,0);
            keyboardLandscape.getEditText().setText(keyboardPortrait.getEditText().getText());
            view = mView.findViewById(R.id.fragment_dial_view_land);
            if(view.getVisibility() != View.VISIBLE)
                view.setVisibility(View.VISIBLE);
            keyboard = keyboardLandscape;
        }

    }

    /**
     * Callback contract with one method that receives the number to call.
     */
    public interface OnFragmentInteractionListener {
        void onMakeCallInteraction(String number);
    }

}
