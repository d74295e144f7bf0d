/*
 * Shows the call history tab as a RecyclerView and refreshes it as calls and search text change.
 * The adapter pulls its rows through a callback that picks between two sources, depending on the
 * activity's compact search mode: header-grouped sessions or a merged local and server call
 * search. Long-press and info actions open menus and start other activities, passing objects
 * through a singleton parcel slot. Row badges are refreshed through a debounced RxJava subject
 * that is created in onResume and dropped in onPause. updateCallHandlers rebuilds the subject when
 * it is missing, and any refresh is skipped while the list is scrolling.
 */
package smile.ringotel.it.fragments.fragment_calls;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collector;
import java.util.stream.Collectors;

import org.json.JSONException;

import smile.MainActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsComparator;
import smile.android.api.util.diffutils.SessionsListHeader;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.HidingScrollListener;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_calls.deletecalls.DeleteCallsActivity;
import smile.ringotel.it.fragments.fragment_calls.holder.ViewHolder;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer.RingoContactProfileEditorActivity;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.ContactBookImportActivity;
import smile.ringotel.it.fragments.fragment_sessions.SessionsCollector;

public class CallsFragment extends BaseFragment implements OnCallHistoryClick {

    /**
     * Host activity, set in create() from getMainActivity(); almost every action delegates to it.
     */
    private      MainActivity                    context;
    private      MyMenu                          numberPhones,
                                                 adPhones,
                                                 adTransfer;

    /**
     * Created in create(), so it is null before onViewCreated runs; most public methods check it
     * for null first.
     */
    private      CallsRecyclerViewAdapter        callsRecyclerViewAdapter;
    /**
     * Read from the fragment arguments in onCreate; newInstance writes it there.
     */
    private      boolean                         isCallActivity;
    private      String                          phoneRequested;
    /**
     * Source for the debounced holder refresh; it is null between onPause and the next onResume or
     * updateCallHandlers call.
     */
    private      PublishSubject<Boolean>         updateHoldersPublishSubject;
    /**
     * Loading overlay whose visibility is switched with delays in setCallsItems and
     * searchUpdateWithRequest.
     */
    private      RelativeLayout                  loadingLabel;

    private final int                            ACTION_NEW_COUNT = 2;
    /**
     * Holds the one holder-refresh subscription; initUpdateHoldersObservable clears it before
     * adding a new one, so resuming never stacks subscriptions.
     */
    private final CompositeDisposable            disposables      = new CompositeDisposable();
    /**
     * True while the list is not idle, as set by the scroll listener; the debounced refresh
     * returns early while it is set, so holders are not rebound mid-scroll.
     */
    private       boolean                        isScrolling = false;


    public CallsFragment() {
    }

    /**
     * Reloads the adapter's items and then hides the loading overlay one second later on the GUI
     * thread. This runs only when the adapter already exists.
     */
    public void setCallsItems() {
        if (callsRecyclerViewAdapter != null) {
            callsRecyclerViewAdapter.updateItemsList();
            TimerExecutor.getInstance().setMyAction(() -> {
                setLoadingVisibility(loadingLabel, false);
            }).startWithDelayInGUIThread(1000);

        }
    }

    /**
     * Reloads the adapter's items filtered by the given text; it does nothing before the view has
     * been created.
     */
    public void setCallsItems(String str) {
        if (callsRecyclerViewAdapter != null)
            callsRecyclerViewAdapter.updateItemsList(str);
    }


    /**
     * Clears the adapter's updating flag.
     */
    public void setRefreshing() {
        if (callsRecyclerViewAdapter != null) {
            callsRecyclerViewAdapter.setIsUpdating(false);
        }
    }


    /**
     * Forces a redraw by hiding the list and showing it again 100 ms later on the GUI thread.
     * Nothing happens if the adapter has not been built yet.
     */
    public void setRefreshListView() {
        if (callsRecyclerViewAdapter != null) {
            recyclerView.invalidate();
            recyclerView.requestLayout();
            recyclerView.setVisibility(View.GONE);
            TimerExecutor.getInstance().setMyAction(() -> {
                recyclerView.setVisibility(View.VISIBLE);
            }).startWithDelayInGUIThread(100);
        }
    }

    /**
     * Stores the flag in the arguments Bundle rather than a field, so it survives when the system
     * recreates the fragment; onCreate reads it back.
     */
    public static CallsFragment newInstance(boolean isCallActivity) {
        CallsFragment fragment = new CallsFragment();
        Bundle arguments = new Bundle();
        arguments.putBoolean("isCallActivity", isCallActivity);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            isCallActivity = getArguments().getBoolean("isCallActivity");
        Log.e(this.getClass().getSimpleName(), "NumpadFragment onCreate");
    }

    @Override
    public void onDestroyView() {
        Log.e(this.getClass().getSimpleName(), "NumpadFragment onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.e(this.getClass().getSimpleName(), "NumpadFragment onDestroyView");
        super.onDestroy();
        disposables.dispose();
        disposables.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subject is set up again before the list update, because onPause dropped it.
        initUpdateHoldersObservable();
        updateFragment();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dropping the reference here makes a later updateCallHandlers call build a new
        // subscription instead of using a stale one.
        updateHoldersPublishSubject     = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_tab_calls, container, false);
        Log.e(this.getClass().getSimpleName(), "NumpadFragment onCreateView");
        return view;
    }

    @Override()
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.e(this.getClass().getSimpleName(), "NumpadFragment onViewCreated");
        // The returned arguments are not used; the flag was already read in onCreate.
        getArguments();
        create(view);
    }

    @Override
    public void updateFragment(){
        // Reloads only once the client reports it is registered, so an unregistered client never
        // fills the list.
        if (callsRecyclerViewAdapter != null && ClientSingleton.getClassSingleton().isRegisterred()){
            callsRecyclerViewAdapter.updateItemsList();
        }
    }

    @Override
    public void firstUpdateOfFragment(){
        if (callsRecyclerViewAdapter != null)
            callsRecyclerViewAdapter.firstUpdate();
    }

    @Override
    public boolean isItemsListEmpty(){
        // Returns false, not true, while the adapter does not yet exist.
        return callsRecyclerViewAdapter != null && callsRecyclerViewAdapter.getItems().isEmpty();
    }

    /**
     * Builds the whole view: the progress bar, the themed icons, the RecyclerView with its
     * adapter, and the scroll listener that hides or shows the host's views.
     */
    private void create (View root){
        context              = getMainActivity();

        View progress = root.findViewById(R.id.progressBar);
        setProgressBar(progress);
        // Stretch the progress view to the full screen height
        if (progress != null){
            // The progress view gets the full display height in pixels. For example, a
            // 2400-pixel-tall screen gives a match-parent by 2400 layout.
            int height = getMainActivity().getResources().getDisplayMetrics().heightPixels;
            progress.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }

        MyImageView backView = root.findViewById(R.id.ivBackArrow);
        // The light or night variant of the icon is chosen from IS_DARK_THEME.
        MobileApplication.setSvgToView(backView, !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase") : ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase_night"));

        RecyclerView recyclerView = root.findViewById(R.id.list);
        // An exception from setRecyclerView is only printed, so the rest of the setup still runs
        // with the local RecyclerView.
        try {
            setRecyclerView(recyclerView, context);
        } catch (Exception e){
            e.printStackTrace();
        }

        loadingLabel = root.findViewById(R.id.pbcontainer);

        MyImageView hideKeyboard = root.findViewById(R.id.ibHideKeyboard);
        MobileApplication.setSvgToView(hideKeyboard, !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("menu_down") : ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night"));

        recyclerView.setLayoutManager(new MyLinearLayoutManager(recyclerView));
        // Larger view cache only for non-RTL layouts
        if (!getResources().getBoolean(R.bool.is_rtl))
            recyclerView.setItemViewCacheSize(50);

        // The adapter gets a callback that returns the rows for a search text. In compact search
        // mode it uses the grouped session list with headers; otherwise it uses findInCalls, which
        // reads the search text from the activity and ignores inputText.
        callsRecyclerViewAdapter = new CallsRecyclerViewAdapter((inputText)->{
            ClientSingleton.toLog(getClass().getSimpleName(), "collect getMainActivity().isCompactSearchViewMode() =" + getMainActivity().isCompactSearchViewMode());
            return getMainActivity().isCompactSearchViewMode() ? getSessionsList(inputText) : findInCalls();
        },this, false);
        recyclerView.setAdapter(callsRecyclerViewAdapter);
        recyclerView.addOnScrollListener(new HidingScrollListener() {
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
                // When scrolling stops, the count of fully visible rows is compared with the item
                // count. For example, first 0 and last 4 give 5 rows, so an adapter with 5 or
                // fewer items makes the host show its hidden views again, because there is nothing
                // left to scroll.
                int lastItem =    ((MyLinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                int firstItem =   ((MyLinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                int visibleItemCount = lastItem - firstItem + 1;
                if (callsRecyclerViewAdapter.getItemCount() <= visibleItemCount){
                    context.showViews(null);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any state other than IDLE, such as dragging or settling, counts as scrolling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE)
                    isScrolling = false;
                else
                    isScrolling = true;
            }
        });
    }

    /**
     * Builds a flat list of sessions matching inputText, grouped by the integer key from
     * SessionsCollector. Only keys 0 and 1 are read, in that order. The stream runs in parallel
     * and is filtered through distinctByKey on the session id before grouping.
     */
    private List<SessionInfo> getSessionsList(String inputText) {
        List<SessionInfo> sessionInfoList = new ArrayList<>();
        Collector<SessionInfo, ?, Map<Integer, List<SessionInfo>>> sessionsInfoCollector = Collectors.groupingBy(SessionsCollector.getSessionInfoIntegerFunction());

        Map<Integer, List<SessionInfo>> sessionInfoMap = ClientSingleton.getClassSingleton().getCallsStream(inputText).parallel()
                .filter(ClientSingleton.getClassSingleton().distinctByKey(p -> p.getSessionId()))
                .sorted(new SessionsComparator(0))
                .collect(sessionsInfoCollector);

        // Tracks whether group 0 produced a header; group 1 gets its own header only in that case.
        boolean header = false;
        for (int key = 0; key < 2; key++){
            List<SessionInfo> list = sessionInfoMap.get(key);
            if (list != null && !list.isEmpty()){
                list.forEach(sessionViewValue -> {
                    // Each session is tagged with the search text before it is added.
                    sessionViewValue.setInputText(inputText);
                });
                // The sort is repeated per group, because groupingBy on a parallel stream does not
                // keep the encounter order inside each group.
                list.sort(new SessionsComparator(0));
                // Example: if group 0 has 3 sessions and group 1 has 2, the result is header(0), 3
                // sessions, header(1), 2 sessions. If group 0 is empty, the 2 sessions of group 1
                // appear with no header.
                if (key == 0 || header == true) {
                    try {
                        sessionInfoList.add(new SessionsListHeader(key));
                    } catch (Throwable ex) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error : " + ex.getMessage());
                    }
                    header = true;
                }
                sessionInfoList.addAll(list);
            }
        }
        return sessionInfoList;
    }

    /**
     * Merges the local calls matching the activity's search text with the server's search results,
     * then sorts the whole list with SessionsComparator(0).
     */
    private List<SessionInfo> findInCalls(){
        String inputText = getMainActivity().getInputTextFromSearchEditText();
        List<SessionInfo> calls = ClientSingleton.getClassSingleton().getCalls(inputText);
        // Last-call ids of the local results, used to drop server results that are already listed.
        List<String> idList = new ArrayList<>();
        calls.forEach(call->{
            if (call.getLastCall() != null){
                idList.add(call.getLastCall().getId());
            }
        });
        // A server result is kept only when four things hold: it has a last call, that call's id
        // is not already listed, its toString contains the search text, and the text also appears
        // in the parsed message, the title built by getTitle, or the activity data from
        // MobileApplication.
        calls.addAll(((List<SessionInfo>) ClientSingleton.getClassSingleton().getClientConnector().findInCalls(inputText,  false)).stream().filter((call) -> {
            MessageInfo messageInfo = call.getLastCall();
            if (messageInfo != null){
                if (idList.contains(call.getLastCall().getId())){
                    return false;
                }
                if (call.toString().contains(inputText)){
                    try {
                        String message = JsonMessageParser.getMessageString(messageInfo.getContent(), messageInfo.getStatus(), false).first;
                        String title = getTitle(messageInfo);
                        String activityData = MobileApplication.getInstance().getCallActivityData(call, inputText);
                        // The title and the activity data are separated by a newline only when
                        // both are non-empty.
                        if (!title.isEmpty() && !activityData.isEmpty())
                            title += "\n";
                        if (message.contains(inputText) || title.contains(inputText) || activityData.contains(inputText))
                            return true;
                    } catch (JSONException e) {
                    }
                }
            }
            return false;
        }).collect(Collectors.toList()));
        Collections.sort(calls, new SessionsComparator(0));
        return calls;
    }

    /**
     * Builds the number line for a call. It picks the first matching case: if both caller and
     * called numbers are set, the result is "caller ➔ called", so caller 100 and called 200 give
     * "100 ➔ 200". Otherwise status 5 with a caller gives just the caller, status 6 with a called
     * number gives just the called number, and any other case gives the party number. A null
     * result becomes an empty string.
     */
    private String getTitle(MessageInfo message){
        String callCallerNumber = message.getCallCallerNumber();
        String callCalledNumber = message.getCallCalledNumber();

        if (callCallerNumber != null && callCalledNumber != null){
            callCallerNumber = callCallerNumber + " \u2794 " +  callCalledNumber;
        } else if (callCallerNumber != null && message.getStatus() == 5){
            callCallerNumber = callCallerNumber;
        } else if (callCalledNumber != null && message.getStatus() == 6){
            callCallerNumber = callCalledNumber;
        } else {
            callCallerNumber = message.getCallPartyNumber();
        }
        return callCallerNumber == null ? "" : callCallerNumber;
    }


    /**
     * Offers a contact import source. With no services, it goes straight to the phone-book import
     * after the permission message. Otherwise it shows a menu with the phone book first, followed
     * by one entry per service. The import activity is always started with request code 10004.
     */
    private void requestContacts() {

        List<HashMap<String, Object>> services = ClientSingleton.getClassSingleton().getClientConnector().getServices();

        if (services.isEmpty()){
            context.showContactPermissionMessage(2, () -> {
                Intent	intent = new Intent(context, ContactBookImportActivity.class);
                intent.putExtra("withDownLoad", false);
                context.startActivityForResult(intent, 10004);
            });

        } else {
            List<MenuItemValue> titles = new ArrayList<>();
            MenuItemValue menuItemValue = new MenuItemValue(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_phones")));
            menuItemValue.setId("phone_book");
            titles.add(menuItemValue);
            for (int i = 0; i < services.size(); i++) {
                HashMap<String, Object> each = services.get(i);
                menuItemValue = new MenuItemValue((String) each.get("name"));
                // The service id is stored as the item id, and the click handler turns it back
                // into a String for the intent.
                menuItemValue.setId(each.get("serviceid"));
                titles.add(menuItemValue);
            }
            adTransfer = MyMenu.getInstance(context)
                    .setMenuTitleLabel(new MenuItemValue(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("tab_contacts"))))
                    .setItemTitles(titles)
                    .setOnItemClickListener(view -> {
                        MenuItemValue menuItemValue1 = (MenuItemValue)view.getTag() ;
                        // The phone book entry imports without download and goes through the
                        // permission message first; a service entry imports with download and
                        // passes the service id and title.
                        if ("phone_book".equals(menuItemValue1.getId())){
                            context.showContactPermissionMessage(2, () -> {
                                Intent	intent = new Intent(context, ContactBookImportActivity.class);
                                intent.putExtra("withDownLoad", false);
                                context.startActivityForResult(intent, 10004);
                            });
                        } else {
                            Intent	intent = new Intent(context, ContactBookImportActivity.class);
                            intent.putExtra("withDownLoad", true);
                            intent.putExtra("serviceId", menuItemValue1.getId().toString());
                            intent.putExtra("title", menuItemValue1.getTitle());
                            context.startActivityForResult(intent, 10004);
                        }
                        adTransfer.dismiss();
                    }).build().show();
        }
    }


    /**
     * Pushes a refresh request; bursts of calls within 200 ms collapse into one holder refresh.
     * The subject is built on demand when onPause has cleared it.
     */
    public void updateCallHandlers() {
        if (updateHoldersPublishSubject == null){
            initUpdateHoldersObservable();
        }
        updateHoldersPublishSubject.onNext(true);
    }

    @Override
    public void checkedHolders() {

    }

    @Override
    public void onAvatarClick(SessionInfo sessionInfo) {
        context.openChatWithSessionInfo(sessionInfo);
    }

    public void searchCall(String str) {
        if (callsRecyclerViewAdapter != null) {
            callsRecyclerViewAdapter.updateItemsList(str);
        }
    }

    @Override
    public void openChatWithSessionInfo(SessionInfo sessionInfo) {
        context.openChatWithSessionInfo(sessionInfo);
    }

    @Override
    public void onInfoClick(SessionInfo sessionInfo) {
        // Sessions with no parties are ignored; otherwise the first party's profile is opened,
        // with the contact also placed in the application's parcel slot.
        if (sessionInfo.getParties().isEmpty()) return;
        ContactInfo contactInfo = sessionInfo.getParties().get(0);
        MobileApplication.getInstance().setObjectParsel(contactInfo);
        Intent intent = new Intent(context, ContactProfileViewerActivity.class);
        intent.putExtra("contactId", sessionInfo.getParties().get(0).getUserID());
        context.startActivityForResult(intent, 10004);
    }

    public void updateCallIsHistory() {
        // The adapter may not be created yet
        try {
            callsRecyclerViewAdapter.updateItemsList();
        } catch (Exception e) {
        }
    }

    @Override
    public void onAudioCallClick(SessionInfo sessionInfo) {

    }

    @Override
    public void onVideoCallClick(SessionInfo sessionInfo) {
        // Always calls the first party; this expects the session to have at least one.
        AudioCaller.makeVideoCall(context, sessionInfo.getParties().get(0));
    }


    @Override
    public void onListLongPressed(SessionInfo info) {
        // The dialog text depends on whether channels are enabled: the chat removal text if so,
        // the call removal text if not.
        context.onListLongPressed(info, ClientSingleton.getClassSingleton().isWithChannels()? ClientSingleton.getClassSingleton().getStringResourceId("remove_chat_dialog"): ClientSingleton.getClassSingleton().getStringResourceId("remove_call_dialog"));
    }

    @Override
    public void smoothScrollToPosition(int pos) {
        // Focus is cleared before scrolling, so a focused child does not pull the list back.
        super.getRecyclerView().clearFocus();
        super.getRecyclerView().smoothScrollToPosition(pos);
    }

    /**
     * Shows a context menu for a call. Pin or unpin is always present, copy number only for
     * external sessions, create profile only for a non-group session whose first party has status
     * 0, and delete is always present. Clicks are matched by comparing the item title with these
     * texts.
     */
    @Override
    public void onCallLongClick(SessionInfo sessionViewValue) {
        boolean pinChat = ClientSingleton.getClassSingleton().isPinnedChat(sessionViewValue);
        String pinText = getString(ClientSingleton.getClassSingleton().getStringResourceId(pinChat ? "chat_unpin" : "chat_pin"));
        String copyNumberText = getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_copy_number"));
        String createProfileText = getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("profile_create"));
        String deleteText = getMainActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("profile_delete"));


        List<MenuItemValue> titles = new ArrayList<>();
        // The text is looked up just above, so the pin item is added in every case this method
        // reaches.
        if (pinText != null) {
            titles.add(new MenuItemValue(pinText, pinText));
        }

        if (sessionViewValue.isExternal()) {
            titles.add(new MenuItemValue(copyNumberText, copyNumberText));
        }


        if (!sessionViewValue.isGroup() &&
            sessionViewValue.getParties().get(0).getStatus() == 0){
            titles.add(new MenuItemValue(createProfileText, createProfileText));
        }


        titles.add(new MenuItemValue(deleteText, deleteText));

        adPhones = MyMenu.getInstance(getMainActivity())
                .setMenuTitleLabel(new MenuItemValue(sessionViewValue.toString(), sessionViewValue.toString()))
                .setItemTitles(titles)
                .setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER)
                .setOnItemClickListener(view -> {
                    MenuItemValue menuItemValue1 = (MenuItemValue) view.getTag();
                    if (menuItemValue1.getTitle().equals(deleteText)) {
                        // The adapter's current values go through the singleton parcel slot before
                        // DeleteCallsActivity starts; the result comes back to this fragment with
                        // code 10016.
                        ClientSingleton.getClassSingleton().setObjectParsel(callsRecyclerViewAdapter.getValues());
                        Intent intent = new Intent(context, DeleteCallsActivity.class);
                        intent.putExtra("sessionId", sessionViewValue.getSessionId());
                        startActivityForResult(intent, 10016);
                    } else if (pinText != null && menuItemValue1.getTitle().equals(pinText)) {
                        // The pinned state is read again at click time rather than taken from when
                        // the menu opened, and the flipped value is sent to the server through
                        // updateSession.
                        boolean pinChat1 = ClientSingleton.getClassSingleton().isPinnedChat(sessionViewValue);
                        ClientSingleton.toLog(getClass().getSimpleName(), "pinChat isPin 1 =" + pinChat1);
                        sessionViewValue.setProperty("PinChat", !pinChat1);
                        SendRequest.updateSession(getMainActivity(), sessionViewValue, -1, new HashSet<>(), false);
                    }
                    else if (menuItemValue1.getTitle().equals(createProfileText)) {
                        ContactInfo contactInfo = sessionViewValue.getParties().get(0);
                        contactInfo.setName(contactInfo.toString());
                        // Before the contact is handed to the activity, its name is set from its
                        // own toString and its status is set to 4.
                        contactInfo.setStatus(4);

                        getMainActivity().setContactInfo(contactInfo);
                        // The editor opens only when setContactInfo(true) returns true, and only
                        // after a 200 ms delay on the GUI thread, with the contact placed in the
                        // parcel slot first.
                        if (getMainActivity().setContactInfo(true)) {

                            TimerExecutor.getInstance().setMyAction(() -> {
                                ClientSingleton.getClassSingleton().setObjectParsel(contactInfo);
                                Intent intent2 = new Intent(getMainActivity(), RingoContactProfileEditorActivity.class);
                                getMainActivity().startActivityForResult(intent2, 10110);
                            }).startWithDelayInGUIThread(200);
                        }
                    } else
                    {
                        // The only item left is copy number, which puts the first party's number
                        // on the clipboard as plain text.
                        ClipboardManager clipboard = (ClipboardManager) getMainActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        Log.e(getClass().getSimpleName(), "clipboard = " + clipboard);
                        if (clipboard != null) {
                            ContactInfo contactInfo = sessionViewValue.getParties().get(0);
                            Log.e(getClass().getSimpleName(), "contactInfo = " + contactInfo);
                            String phoneNumber = contactInfo.getNumber();
                            Log.e(getClass().getSimpleName(), "phoneNumber = " + phoneNumber);
                            ClipData clip = ClipData.newPlainText("Copied Number", phoneNumber);
                            clipboard.setPrimaryClip(clip);
                        }
                    }
                    adPhones.dismiss();
                }).build().show();
    }

    @Override
    public String getInputTextFromSearchEditText() {
        return context.getInputTextFromSearchEditText();
    }

    @Override
    public void onSendSmsOrMessageClick(SessionInfo sessionInfo) {

    }

    @Override
    public void onHideDialer() {

    }

    @Override
    public boolean isCompactSearchViewMode() {
        return context.isCompactSearchViewMode();
    }

    /**
     * Toggles the soft keyboard for the window of the activity's focused view, so a view must hold
     * focus when this is called.
     */
    public void showKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.toggleSoftInputFromWindow(context.getCurrentFocus().getWindowToken(),
                InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Focus is cleared first, then the keyboard is hidden using the edit text's window token.
     */
    public void hideSoftKeyboard(EditText edit) {
        edit.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }


    /**
     * Checks every adapter position, but findViewHolderForAdapterPosition returns null for rows
     * not laid out. So only visible holders whose session id matches get their avatar and last
     * message refreshed.
     */
    public void updateHolder(String sessionId){
        if (callsRecyclerViewAdapter == null) return;
        for (int i = 0; i < callsRecyclerViewAdapter.getValues().size(); i++) {
            ViewHolder holder = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder != null) {
                holder.getItem().ifPresent(item->{
                    if (sessionId.equals(item.getSessionId())){
                        holder.updateAvatar();
                        holder.updateLastMessage();
                    }
                });
            }
        }
    }

    /**
     * Same walk as updateHolder, but it updates only the new-calls counter of the matching visible
     * holders.
     */
    public void setNewCallsCounter(String sessionId){
        if (callsRecyclerViewAdapter == null) return;
        for (int i = 0; i < callsRecyclerViewAdapter.getValues().size(); i++) {
            ViewHolder holder = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder != null) {
                holder.getItem().ifPresent(item->{
                    if (sessionId.equals(item.getSessionId())){
                        holder.setNewCallsCounter();
                    }
                });
            }
        }

    }


    /**
     * Replaces any earlier subscription with a new subject. Each request is debounced by 200 ms
     * and then handled on the main looper through a Handler post. The handler walks the visible
     * positions from first to last and refreshes each holder's new-calls counter. It stops as soon
     * as scrolling starts, and it skips positions beyond the adapter's item count.
     */
    private void initUpdateHoldersObservable() {
        disposables.clear();
        updateHoldersPublishSubject = PublishSubject.create();
        disposables.add(updateHoldersPublishSubject
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.from(new Handler(Looper.getMainLooper())::post))
                .subscribe(aBoolean -> {
                    if (callsRecyclerViewAdapter != null) {
                        if (isScrolling) return;
                        MyLinearLayoutManager linearLayoutManager = ((MyLinearLayoutManager) getRecyclerView().getLayoutManager());
                        if (linearLayoutManager != null) {
                            try {
                                int firstVisiblePositionX = linearLayoutManager.findFirstVisibleItemPosition();
                                // Both ends come from the layout manager and can be NO_POSITION
                                // (-1) on an empty list; the loop then runs once with -1, for
                                // which no holder is found.
                                int lastVisiblePositionX = linearLayoutManager.findLastVisibleItemPosition();
                                for (; firstVisiblePositionX <= lastVisiblePositionX; firstVisiblePositionX++) {
                                    if (isScrolling) return;
                                    if (firstVisiblePositionX < callsRecyclerViewAdapter.getItemCount() && getRecyclerView().findViewHolderForAdapterPosition(firstVisiblePositionX) != null) {
                                        ViewHolder holder = ((ViewHolder) getRecyclerView().findViewHolderForAdapterPosition(firstVisiblePositionX));
                                        if (holder != null) {
                                            holder.setNewCallsCounter();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                }));
    }


    /**
     * Forwards the updating flag to the adapter once it exists.
     */
    @Override
    public void setUpdating(boolean isUpdating) {
        if (callsRecyclerViewAdapter != null)
            callsRecyclerViewAdapter.setUpdating(isUpdating);
    }

    /**
     * Runs a search that also queries the server. The loading overlay is shown after 200 ms and
     * hidden after 4000 ms in every case, whenever the search itself ends. The adapter gets a
     * callback that calls findInCalls with the new text and the contact update flag.
     */
    @Override
    public void searchUpdateWithRequest(String newText, boolean updateContacts) {
        if (callsRecyclerViewAdapter != null) {
            TimerExecutor.getInstance().setMyAction(() -> {
                setLoadingVisibility(loadingLabel, true);
            }).startWithDelayInGUIThread(200);
            TimerExecutor.getInstance().setMyAction(() -> {
                setLoadingVisibility(loadingLabel, false);
            }).startWithDelayInGUIThread(4000);
            callsRecyclerViewAdapter.searchUpdateWithRequest(newText, (handler) -> {
                return ClientSingleton.getClassSingleton().getClientConnector().findInCalls(newText, updateContacts);
            });
        }
    }

    /**
     * Asks the adapter to clear its cached values; nothing happens before the adapter exists.
     */
    @Override
    public void clearCachedValues() {
        if (callsRecyclerViewAdapter != null) {
            callsRecyclerViewAdapter.clearCachedValues();
        }
    }


}
