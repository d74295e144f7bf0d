/*
 * Shows the members of one contact group in a searchable list and carries out the actions on them.
 * onCreate takes the group from the retained instance or the shared object slot, loads its members
 * on a background scheduler and passes sorted ContactInfoObject items to the adapter on the main
 * thread. Typing filters the adapter's list directly, or for service groups goes through a
 * debounced subject that queries the service again. Select, edit and profile screens are started
 * with request codes, and onActivityResult turns their result codes into calls, chats, deletions,
 * favourites or membership changes, most of which read the chosen contacts back from the shared
 * object slot.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.viewgroup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.internal.disposables.ListCompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import smile.android.api.activity.PermissionExtRequestCallback;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.eventexecutor.EventThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.IContactGroupInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.itphone.ContactProfileViewerActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.editgroup.PREditContactsGroupActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.selectingcontacts.SelectContactsActivity;
import smile.ringotel.it.fragments.fragment_contacts.sendcontact.SendContactActivity;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;

public class ViewContactsActivity extends PermissionRequestActivity  implements PermissionExtRequestCallback,
        IContactGroupInterface, View.OnClickListener {

    /**
     * Request code for the contact selection screen; its result codes 1, 2, 22 and 23 and
     * RESULT_OK are handled in onActivityResult.
     */
    private final int SHARE_CONTACTS = 1001;
    /**
     * Request code for the group edit screen; on return the group is read back from the shared
     * object slot whatever the result code.
     */
    private final int EDIT_CONTACTS = 1002;
    private RecyclerView recyclerView;
    /**
     * The group being shown. onCreate sets it, and menu building, loading, searching and every
     * group action read it, so it must not be null once onCreate has returned.
     */
    private ContactInfoObject contactsGroup;
    private ContactsBroadcastReceiver contactsBroadcastReceiver;
    private ViewContactsRecyclerViewAdapter viewContactsRecyclerViewAdapter;
    /**
     * Holds the search subscription made in initObservable, so onDestroy can dispose it.
     */
    private ListCompositeDisposable disposables;
    /**
     * Carries service-group search text into the debounced query chain; it is created in
     * initObservable before onCreate can push a saved prefix into it.
     */
    private PublishSubject<String> mPublishSubject;
    /**
     * Holds the subscription of the most recent loadContactsList call.
     */
    private Disposable disposable;

    /**
     * Sets the back icon, which routes clicks to onClick, and shows the search icon only as a
     * picture by removing its listener and making it unclickable.
     */
    private void setCurrentViewMode(){
        MyImageView ivHome = (MyImageView) findViewById(R.id.ivHome);
        ivHome.setImageBitmap(
                ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(
                        ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));
        ivHome.setOnClickListener(this);

        MyImageView ivSearch = findViewById(R.id.ivSearch);
        ivSearch.setImageBitmap(
                ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(
                        ClientSingleton.getClassSingleton().getRawResourceId("search_darken")));
        ivSearch.setOnClickListener(null);
        ivSearch.setClickable(false);

        findViewById(R.id.llWithBackground).setBackgroundResource(
                R.drawable.search_button_grdn);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.viewcontactsgroup, menu);
        // && binds tighter than ||, so delete and edit are hidden for every mode 9 group, and for
        // a mode 7 group only when it is a service contact.
        if (contactsGroup.getMode() == 9
                || contactsGroup.getMode() == 7
                && contactsGroup.isServiceContact()){
            menu.findItem(R.id.action_delete).setVisible(false);
            menu.findItem(R.id.action_edit).setVisible(false);
        }

        // Returning true makes the inflated menu visible; it relies on contactsGroup having been
        // set in onCreate.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // systemBarBackgroundsColor is a field of the parent activity, set here before the content
        // view is built.
        systemBarBackgroundsColor  = ClientSingleton.getClassSingleton().getColorResourceId("appBarColor");
        setContentView(R.layout.viewcontactsgroup);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Must run before the saved prefix is handled below, because a service-group prefix is
        // pushed straight into mPublishSubject.
        initObservable();
        // Registers this screen to receive the parent's permission callbacks, used later by the
        // call permission prompts.
        setPermissionExtRequestCallback(this);
        setCurrentViewMode();
        try {
            // The group is handed over through the shared parcel slot set by the launching screen.
            // A screen recreated after a turn keeps its group, since the slot may hold another
            // screen's object by then. Without a group the screen closes.
            contactsGroup =  (ContactInfoObject)(getLastCustomNonConfigurationInstance() != null
                    ? getLastCustomNonConfigurationInstance() : ClientSingleton.
                    getClassSingleton().getObjectParsel());
            ((TextView)findViewById(R.id.tvGroupName)).setText(contactsGroup.getGroupName());
        }catch (Exception e){
            // A missing slot object fails the cast or the getGroupName call, and the exception
            // lands here.
            ClientSingleton.toLog(MobileApplication.TAG_LOG, "Error : " + e.getMessage());
            finish();
            return;
        }

        final EditText etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new SearchContactsWatcher());
        etSearch.setTextColor(ContextCompat.getColor(this, ClientSingleton.
                getClassSingleton().getColorResourceId("textColor")));
        // Done on the keyboard clears the search, which through the watcher resets the filter, and
        // then hides the keyboard; returning false leaves the normal action handling in place.
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                etSearch.setText("");
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSearch.getWindowToken(), 0);
                etSearch.clearFocus();
            }
            return false;
        });

        recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(
                new MyLinearLayoutManager(this));
        // The list size does not depend on its items' content, so the view can skip measuring
        // again when items change.
        recyclerView.setHasFixedSize(true);
        viewContactsRecyclerViewAdapter = new ViewContactsRecyclerViewAdapter(this);
        recyclerView.setAdapter(viewContactsRecyclerViewAdapter);

        // Restores a search typed before the screen was recreated; onSaveInstanceState stores
        // "prefix" only when it was not empty.
        String filterPrefix = "";
        if (savedInstanceState != null) {
            filterPrefix = savedInstanceState.getString("prefix", "");
        }
        // Without a prefix the full member list is loaded. With one, a service group goes straight
        // to the debounced service query, while other groups load members and let the adapter
        // apply the prefix.
        if (filterPrefix.isEmpty()){
            loadContactsList(filterPrefix);
        }else {
            if(contactsGroup.isServiceContact()){
                mPublishSubject.onNext(filterPrefix);
            }else{
                loadContactsList(filterPrefix);
            }
        }
        // Keeps the keyboard closed when the screen opens, even though the search field is
        // present.
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setStatusBarColor(true);
    }

    /**
     * Builds the member list off the main thread and hands it to the adapter. When filterPrefix is
     * not empty, setValues gets it along with the list; otherwise the list replaces the shown one
     * unfiltered.
     */
    private void loadContactsList(final String filterPrefix){
        disposable = Observable.just(true).
                observeOn(ClientSingleton.getClassSingleton().getMyScheduler()).
                flatMap(aBoolean -> {
                    List<ContactInfo> members = new ArrayList<>();
                    if(contactsGroup.getMode() == 9){
                        members = new ArrayList<>(contactsGroup.getParties());
                    }else if (contactsGroup.getMode() == 7){
                        members = getServiceContacts("");
                    }else{
                        // The list id found from the group name is stored as the group's tag,
                        // which removeFromGroup later uses to update or delete that same list.
                        String id = ClientSingleton.getClassSingleton().getClientConnector().getContactListId(
                                contactsGroup.getGroupName());
                        contactsGroup.setTag(id);
                        List<String> list = new ArrayList(ClientSingleton.getClassSingleton().
                                getClientConnector().getContactList(contactsGroup.getGroupName()));
                        Log.e(getClass().getSimpleName(), "loadContactsList list.isEmpty() = " + list.isEmpty());
                        // Parties are cleared before the lookup, so when the stored list is empty
                        // the group is left with no parties and nothing is shown.
                        contactsGroup.getParties().clear();
                        if(!list.isEmpty()){
                            members = list.stream().
                                    map(userId -> {
                                        ContactInfo contact = null;
                                        try {
                                            contact = ClientSingleton.getClassSingleton().getContactByUserId(userId);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if(contact == null){
                                            contact = ContactInfo.createContact("Unknown");
                                        }
                                        Log.e(getClass().getSimpleName(), "loadContactsList contactInfo = " + contact + " "
                                                + contact.getClass());
                                        return contact;
                                    }).
                                    filter(contactInfo -> !"Unknown".
                                            equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))).
                                    collect(Collectors.toList());
                            contactsGroup.setParties(members);
                        }
                        Log.e(getClass().getSimpleName(), "loadContactsList contactsGroup = " + contactsGroup.getParties().isEmpty());
                    }
                    // Each member is wrapped in a ContactInfoObject and put in that type's natural
                    // order; the parallel stream still yields an ordered list because sorted and
                    // collect keep order.
                    return Observable.just(members.stream().
                            parallel().
                            map(ContactInfoObject::new).
                            sorted().
                            collect(Collectors.toList()));
                }).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(list -> {
                    // The subscriber runs on the main thread because it replaces the adapter's
                    // data.
                    if(!filterPrefix.isEmpty()){
                        viewContactsRecyclerViewAdapter.setValues(list, filterPrefix);
                    }else{
                        viewContactsRecyclerViewAdapter.setList(list);
                    }
                }, e -> ClientSingleton.toLog(MobileApplication.TAG_LOG, "Error loadContactsList : " + e.getMessage()));
    }

    private List<ContactInfo> getServiceContacts(String filterPrefix){
        // The service query takes this screen and the group along with the filter text; an empty
        // string asks for all contacts.
        return ClientSingleton.getClassSingleton().getServiceContacts(this, contactsGroup, filterPrefix);
    }

    /**
     * Used after the edit screen returns; unlike loadContactsList it marks each item with mode 8
     * before sorting and replacing the list.
     */
    private void setContacts (List<ContactInfo> members){
        Log.e(getClass().getSimpleName(), "setContacts members=" + members.isEmpty());
        List<ContactInfoObject> list = members.stream().
                parallel().
                map(c -> {
                    ContactInfoObject object = new ContactInfoObject(c);
                    object.setMode(8);
                    return object;
                }).
                sorted().
                collect(Collectors.toList());
        viewContactsRecyclerViewAdapter.setList(list);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The select and edit screens get the group through the shared object slot, not through
        // intent extras, so the slot is set just before each start.
        if (id == R.id.action_select) {
            ClientSingleton.getClassSingleton().setObjectParsel(contactsGroup);
            Intent intentSelect = new Intent(ClientSingleton.getApplicationContext(),
                    SelectContactsActivity.class);
            startActivityForResult(intentSelect, SHARE_CONTACTS);
        } else if (id == R.id.action_edit) {
            ClientSingleton.getClassSingleton().setObjectParsel(contactsGroup);
            Intent intent = new Intent(ClientSingleton.getApplicationContext(),
                    PREditContactsGroupActivity.class);
            startActivityForResult(intent, EDIT_CONTACTS);
        } else if (id == R.id.action_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this,
                    R.style.AppCompatAlertDialogStyle);
            builder.setTitle(ClientSingleton.APPLICATION_NAME).
                    setMessage(getString(ClientSingleton.getClassSingleton().
                            getStringResourceId("delete_contacts_group_w"))).
                    setNegativeButton(getString(ClientSingleton.getClassSingleton().
                            getStringResourceId("no")), (dialog, id1) -> {

                    }).
                    setPositiveButton(getString(ClientSingleton.getClassSingleton().
                            getStringResourceId("yes")), (dialog, id1) -> {
                        // The server delete runs on a pool thread. Whether or not it throws, the
                        // screen then closes with result 20 and the group's user id, so the caller
                        // can drop that group.
                        ThreadPoolManager.getInstance().execute(() -> {
                            try {
                                ClientSingleton.getClassSingleton().getClientConnector().deleteContactList(contactsGroup.getGroupId());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent data = new Intent();
                            data.putExtra("contactId", ClientSingleton.getClassSingleton().
                                    getUserID(contactsGroup));
                            closeActivity(20, data);
                        });
                    }).
                    create().show();
        }
        // Every menu item also goes through the parent's handling, including home and items not
        // handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        Log.e(getClass().getSimpleName(), "onActivityResult=" + requestCode + " resultCode=" + resultCode);
        switch (requestCode){
            // On RESULT_OK the whole service contact list is fetched again with an empty filter
            // and shown in the order the service returns it, without sorting.
            case 10001:
                if(resultCode == RESULT_OK){
                    List<ContactInfo> myList = getServiceContacts("");
                    viewContactsRecyclerViewAdapter.setList(new ArrayList(myList.stream().
                            map(contactInfo -> {
                                return new ContactInfoObject(contactInfo);
                            }).
                            collect(Collectors.toList())));
                }
                break;
            // The profile screen reports what the user chose as a result code and always passes
            // the contact through the "contactId" extra; without it nothing happens.
            case 10002: // from contact profile
                if(data == null)
                    return;
                // An AtomicReference is used because the id is read inside lambdas, which can only
                // capture effectively final variables.
                AtomicReference<String> id = new AtomicReference<>(data.
                        getStringExtra(
                                "contactId"));
                if(id.get() == null)
                    return;
                switch (resultCode){
                    // 21 starts a video call once the permission prompt succeeds; if the id
                    // matches no known contact, the call is made to the raw id string.
                    case 21:
                        showOutgoingVideoCallPermission(()-> {
                            try {
                                ContactInfo contactInfo =  ClientSingleton.getClassSingleton().
                                        getContactByUserId(id.get());
                                if(contactInfo == null){
                                    AudioCaller.makeVideoCall(id.get());
                                }else{
                                    AudioCaller.makeVideoCall(this, contactInfo);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        break;
                    // 22 starts an audio call with the contact found for the id, 24 opens a chat,
                    // and 25 starts an audio call straight to the id, passing the long-click flag
                    // from the extras.
                    case 22:
                        showOutgoingCallPermission(()-> {
                            try {
                                MobileApplication.makeAudioCall(this,
                                        ClientSingleton.getClassSingleton().getContactByUserId(id.get()),
                                        false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });
                        break;
                    case 24:
                        if(data.hasExtra("contactId")) {
                            // With "createSession" the chat reuses or builds a session through
                            // openChatByUserId; without it, the connector gives the session for
                            // the contact directly.
                            if(data.hasExtra("createSession")) {
                                openChatByUserId(id.get());
                            }else {
                                openChatByAction(id.get());
                            }
                        }
                        break;
                    case 25:
                        boolean isLongClick = data.getBooleanExtra("isLongClick", false);
                        showOutgoingCallPermission(()-> MobileApplication.
                                makeAudioCall(this, id.get(), isLongClick, null));
                        break;
                }
                break;
            // The select screen reports the chosen action as its result code. The helpers for
            // codes 1, 2, 22 and 23 read the chosen contacts from the shared object slot, which
            // must hold a List<ContactInfo> at that point.
            case SHARE_CONTACTS:
                if (resultCode == RESULT_OK){
                    // send contacts
                    startActivity(new Intent(this, SendContactActivity.class));
                }else if (resultCode == 1){
                    // delete
                    deleteContacts();
                }else if (resultCode == 2){
                    // mark as favorite
                    setFavorite(true);
                }else if (resultCode == 22){
                    // delete from group
                    if(contactsGroup.getMode() == 9){
                        // For a mode 9 group, removal means clearing the favourite flag; other
                        // groups rewrite their stored list on a pool thread, since the connector
                        // calls block.
                        setFavorite(false);
                    }else{
                        ThreadPoolManager.getInstance().execute(this::removeFromGroup);
                    }
                }else if (resultCode == 23){
                    // add to phonebook
                    importContacts();
                }
                break;
            case EDIT_CONTACTS:
                // The edit screen may have changed the group's name or members, so both the title
                // and the list are rebuilt from the group it left in the slot.
                contactsGroup = (ContactInfoObject)ClientSingleton.
                        getClassSingleton().getObjectParsel();
                ((TextView)findViewById(R.id.tvGroupName)).setText(contactsGroup.getGroupName());
                setContacts(contactsGroup.getParties());
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Gets the session for the contact from the connector and opens it; a failed lookup is only
     * printed and no chat opens.
     */
    private void openChatByAction(String contactId){
        try{
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(
                    contactId);
            SessionInfo sessionInfo =
                    ClientSingleton.getClassSingleton().getClientConnector().getSession(contactInfo);
            openChatWithSessionInfo(sessionInfo);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Returns false only for a null session. A session that has no id yet travels to the chat
     * screen through the shared object slot, and one with an id travels as the "sessionId" extra.
     */
    private boolean openChatWithSessionInfo(SessionInfo sessionInfo){
        if(sessionInfo == null)
            return false;
        ClientSingleton.getClassSingleton().hideCallView();
        Intent intent = new Intent(this, RingotelChatActivity.class);
        if(sessionInfo.getSessionId() == null){
            ClientSingleton.getClassSingleton().setObjectParsel(sessionInfo);
        }
        else{
            intent.putExtra("sessionId", sessionInfo.getSessionId());
        }

        startActivity(intent);
        return true;
    }

    /**
     * Tries in order an existing session for the user id, the session stored for a known contact,
     * and finally a session created by the connector. An unknown id gets a blank contact whose
     * "Phone" detail holds the id.
     */
    private boolean openChatByUserId(String userId){
        SessionInfo sessionInfo = null;
        try {
            sessionInfo =
                    ClientSingleton.getClassSingleton().getExistSessionInfoByUserId(userId);
        } catch (Exception e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error openChatByUserId : " +
                    ClientApplication.
                            errorToString(e));
        }
        // If an existing session was found and opened, the lookups below are skipped.
        if(openChatWithSessionInfo(sessionInfo)){
            return true;
        }
        try {
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactByUserId(userId);
            if(contactInfo == null){
                contactInfo = ContactInfo.createContact(null);
                contactInfo.addCustomDetail("Phone", userId);
            }else{
                sessionInfo =
                        ClientSingleton.getClassSingleton().getSessionInfo(contactInfo);
                MobileApplication.toLog(getClass().getSimpleName(),
                        "openChatByUserId find contactInfo=" + contactInfo + " sessionInfo=" + sessionInfo
                                + (sessionInfo == null ? "" : (" sessionInfo.getSessionId() = " + sessionInfo.getSessionId())));
            }
            if(sessionInfo == null) {
                sessionInfo =
                        ClientSingleton.getClassSingleton().getClientConnector().getSession(contactInfo);
                MobileApplication.toLog(getClass().getSimpleName(),
                        "openChatByUserId created sessionInfo=" + sessionInfo + " sessionInfo.getSessionId() = " + sessionInfo.getSessionId());
            }
            // Reaching this line counts as success even if openChatWithSessionInfo got null; false
            // is returned only when a lookup throws.
            openChatWithSessionInfo(sessionInfo);
            return true;
        } catch (Exception e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error openChatByUserId : " +
                    ClientApplication.
                    errorToString(e));
            return false;
        }
    }

    /**
     * Sends the selected contacts to the phonebook on a pool thread and then closes the screen
     * without a result.
     */
    private void importContacts(){
        ThreadPoolManager.getInstance().execute(()-> {
            List<ContactInfo> list = (List<ContactInfo>) ClientSingleton.
                    getClassSingleton().
                    getObjectParsel();
            Log.e(getClass().getSimpleName(), "importContacts list =" + list);
            SendRequest.sendContacts(this, list);
            finish();
        });
    }

    private void deleteContacts(){
        // delete contact from phonebook
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                R.style.AppCompatAlertDialogStyle);
        builder.setTitle(ClientSingleton.APPLICATION_NAME).
                setMessage(getString(ClientSingleton.getClassSingleton().
                        getStringResourceId("chat_clear_all_contacts"))).
                setNegativeButton(getString(ClientSingleton.getClassSingleton().
                        getStringResourceId("no")), (dialog, id) -> {

                }).
                setPositiveButton(getString(ClientSingleton.getClassSingleton().
                        getStringResourceId("yes")), (dialog, id) -> {
                    // After confirmation, the work goes through the event pool into the regular
                    // pool. Contacts that cannot be deleted are skipped, and a 50 ms pause
                    // separates the delete requests sent to the connector.
                    EventThreadPoolManager.getInstance().execute(() ->
                            ThreadPoolManager.getInstance().execute(() -> {
                                List<ContactInfo> list = (List<ContactInfo>) ClientSingleton.
                                        getClassSingleton().
                                        getObjectParsel();
                                Iterator<ContactInfo> iterator = list.iterator();
                                while (iterator.hasNext()){
                                    ContactInfo contactInfo = iterator.next();
                                    if(!contactInfo.canBeDeleted()){
                                        continue;
                                    }
                                    try {
                                        ClientSingleton.getClassSingleton().getClientConnector().
                                                deleteContact(contactInfo);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // All chosen ids, including skipped ones, are then taken out of
                                // the group before the screen closes.
                                removeFromGroup(list.stream().
                                        map(contactInfo1 -> ClientSingleton.getClassSingleton().getUserID(contactInfo1)).
                                        collect(Collectors.toList()));
                                finish();
                            }));
                }).
                create().show();
    }

    /**
     * Reads the chosen contacts from the shared object slot and removes their user ids from the
     * group; it runs on a pool thread.
     */
    private void removeFromGroup(){
        List<ContactInfo> list = (List<ContactInfo>) ClientSingleton.
                getClassSingleton().
                getObjectParsel();
        removeFromGroup(list.stream().
                map(contactInfo1 -> ClientSingleton.getClassSingleton().getUserID(contactInfo1)).
                collect(Collectors.toList()));
    }

    /**
     * Decides by count alone whether to delete or shrink the list: with 3 parties, removing 3 ids
     * deletes the whole stored list by its tag and closes the screen, while removing 1 saves the 2
     * that remain.
     */
    private void removeFromGroup(List<String> list){
        List<ContactInfo> updatedList;
        if(list.size() == contactsGroup.getParties().size()){
            // delete group
            try {
                ClientSingleton.getClassSingleton().getClientConnector().deleteContactList(
                        contactsGroup.getTag());
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }else {
            updatedList = setNewContactList(list);
        }
        // The remaining parties' user ids are sent to the connector with the list's tag and name;
        // a failure is only printed, and the local list has already changed by then.
        try {
            ClientSingleton.getClassSingleton().getClientConnector().updateContactList(
                    contactsGroup.getTag(), contactsGroup.getGroupName(),
                    updatedList.stream().
                            map(ContactInfo::getUserID).
                            collect(Collectors.toList()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private List<ContactInfo> setNewContactList(List<String> list){
        return updateContactInfoList(list);
    }

    /**
     * Keeps the parties whose user id is not in the given list: parties a, b, c minus [b] gives a,
     * c. It then stores them on the group, shows them sorted and returns them.
     */
    private List<ContactInfo> updateContactInfoList(List<String> list){
        List<ContactInfo> l = contactsGroup.getParties().stream().
                filter(contactInfo -> !list.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))).
                collect(Collectors.toList());
        Log.e(getClass().getSimpleName(), "onActivityResult list =" + l);
        contactsGroup.setParties(l);
        viewContactsRecyclerViewAdapter.setList(l.stream().
                parallel().
                map(ContactInfoObject::new).
                sorted().
                collect(Collectors.toList()));
        return l;
    }

    /**
     * Sets the flag on each chosen contact and sends its status with the new flag. A mode 9 group
     * then drops those contacts from its shown members; other groups send GROUP_LIST_CHANGED after
     * a 500 ms delay.
     */
    private void setFavorite(boolean favorite){
        List<ContactInfo> list = (List<ContactInfo>) ClientSingleton.
                getClassSingleton().
                getObjectParsel();
        Log.e(getClass().getSimpleName(), "onActivityResult list =" + list);
        list.forEach(contactInfo -> {
            contactInfo.setFavorite(favorite);
            Log.e(getClass().getSimpleName(), "onActivityResult contactInfo =" + contactInfo +
                    " " + contactInfo.isFavorite());
            SendRequest.updateContactStatus(contactInfo, contactInfo.getStatus());
        });
        if(contactsGroup.getMode() == 9){
            updateContactInfoList(list.stream().
                    map(contactInfo1 -> ClientSingleton.getClassSingleton().getUserID(contactInfo1)).
                    collect(Collectors.toList()));
        }else {
            TimerExecutor.getInstance().setMyAction(() -> {
                Intent iContactsChanged = new Intent(IntentConstants.GROUP_LIST_CHANGED);
                ClientSingleton.getApplicationContext().sendBroadcast(iContactsChanged);
            }).startWithDelay(500);
        }
    }

    /**
     * Hides the keyboard if a view has focus, then after 100 ms sets the result and finishes. The
     * Handler is tied to the main looper, so callers on pool threads still get setResult and
     * finish run on the main thread.
     */
    public void closeActivity(int resultCode, Intent data){
        View v = getCurrentFocus();
        if (v != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        new Handler(getMainLooper()).postDelayed(() -> {
            setResult(resultCode, data);
            finish();
        }, 100);
    }

    /**
     * Most of the list callbacks declared by IContactGroupInterface have empty bodies here;
     * callContactsGroupAction is the one that acts on a tapped item.
     */
    @Override
    public void onContactItemInteraction(ContactInfo contactInfo, boolean longClick) {

    }

    @Override
    public void onMakeCallInteraction(String phone) {

    }

    @Override
    public void addExternalContact() {

    }

    @Override
    public void makeExternalCall() {

    }

    @Override
    public void onListLongClickFragmentInteraction(ContactInfo contactInfo) {

    }

    @Override
    public void loadContactBook() {

    }

    @Override
    public void callContactsGroupAction(ContactInfoObject contactsGroup) {
        ContactInfo contactInfo = contactsGroup.getContactInfo();
        if(contactInfo == null){
            return;
        }
        // The profile screen gets the contact through the application's object slot and the user
        // id as an extra; its answer comes back under request code 10002.
        MobileApplication.getInstance().setObjectParsel(contactInfo);
        Intent intent = new Intent(ClientSingleton.getApplicationContext(),
                ContactProfileViewerActivity.class);
        intent.putExtra("contactId", ClientSingleton.getClassSingleton().
                getUserID(contactInfo));
        startActivityForResult(intent, 10002);
    }

    @Override
    public void onInviteContact() {

    }

    @Override
    public void contactBookImportAction(ContactInfoObject contactInfoObject) {

    }

    /**
     * Sets up the service search chain. debounce waits 500 ms after the last text, so typing "a",
     * "an", "ann" quickly sends one query, for "ann". The switchMap passes each value on
     * unchanged.
     */
    private void initObservable() {
        mPublishSubject = PublishSubject.create();
        disposables = new ListCompositeDisposable();

        disposables.add(
                mPublishSubject
                        .debounce(500, TimeUnit.MILLISECONDS)
                        .switchMap(o -> Observable.just(o))
                        .subscribe(
                                s -> {
                                    List<ContactInfo> myList = getServiceContacts(s);
                                    // The query runs on the debounce thread; the adapter's list is
                                    // replaced on the main thread, where the list view reads it.
                                    runOnUiThread(() -> viewContactsRecyclerViewAdapter.setValues(
                                            new ArrayList(myList.stream().
                                                    map(contactInfo -> {
                                                        return new ContactInfoObject(contactInfo);
                                                    }).
                                                    collect(Collectors.toList()))));
                                },
                                e -> {
                                    // An error ends the subscription, so later search text for a
                                    // service group no longer reaches the service.
                                    e.printStackTrace();
                                }
                        )
        );
    }

    @Override
    public void onDestroy() {
        // Disposing stops any pending debounced query from touching the adapter after the screen
        // is gone.
        if(disposables != null) {
            disposables.dispose();
            disposables.clear();
            disposables = null;
        }
        mPublishSubject = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    public void preventClicks(final View v){

    }

    class SearchContactsWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * The text is lowercased before use. Service groups send it to the debounced subject for a
         * new query, while other groups filter the already loaded list in the adapter at once.
         */
        public void afterTextChanged(Editable s) {
            String searchFilter = s.toString().toLowerCase();
            if(contactsGroup.isServiceContact()){
                mPublishSubject.onNext(searchFilter);
            }else{
                viewContactsRecyclerViewAdapter.searchInList(searchFilter);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The back icon closes the screen with result 19 and the group's user id, unlike the
        // system back key, which finishes without a result.
        if (v.getId() == R.id.ivHome) {
            Intent data = new Intent();
            data.putExtra("contactId", ClientSingleton.getClassSingleton().
                    getUserID(contactsGroup));
            setResult(19, data);
            finish();
        }
    }

    @Override
    public void onResume() {
        // The receiver is made and registered on each resume and unregistered in onPause, so
        // broadcasts reach it only while the screen is in front; the not-exported flag limits
        // delivery to this app.
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(IntentConstants.SERVICE_CONTACT_LIST_UPDATED);
        iFilter.addAction(Constants.OPEN_SESSION);
        contactsBroadcastReceiver = new ContactsBroadcastReceiver();
        ContextCompat.registerReceiver(this, contactsBroadcastReceiver, iFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver that onResume registered; the two calls must stay paired,
        // because unregistering a receiver that was never registered throws.
        unregisterReceiver(contactsBroadcastReceiver);
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(findViewById(R.id.etSearch).getWindowToken(), 0);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the group to the recreated screen, which reads it back in onCreate before it
        // checks the shared slot.
        return contactsGroup;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        EditText etSearch = findViewById(R.id.etSearch);
        // Only a non-empty search is saved, and onCreate treats a missing key as an empty prefix.
        if(etSearch != null && !etSearch.getText().toString().isEmpty()){
            savedInstanceState.putString("prefix", etSearch.getText().toString());
        }
    }

    class ContactsBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Two broadcasts are handled: a service list update, which takes the new contacts from
            // the shared object slot, and an open-session request carrying a contact id or a
            // session id.
            String action = intent.getAction();
            if(IntentConstants.SERVICE_CONTACT_LIST_UPDATED.equals(action)){
                try {
                    // Any exception here, such as the slot not holding a contact list, is
                    // swallowed and the shown list stays as it was.
                    List<ContactInfo> myList = (List<ContactInfo>)ClientSingleton.getClassSingleton().getObjectParsel();
                    viewContactsRecyclerViewAdapter.setList(
                            new ArrayList(myList.stream().
                                    map(contactInfo -> {
                                        return new ContactInfoObject(contactInfo);
                                    }).
                                    sorted().
                                    collect(Collectors.toList())));
                }catch(Exception e){

                }
            }else if(action.equals(Constants.OPEN_SESSION)){
                String contactId = intent.getStringExtra("contactId");
                // A contact id with no session id opens the contact's session. Otherwise a
                // non-empty session id is looked up: a private session opens, as does a public one
                // whose status is not 5; an unknown session, or a public one with status 5, opens
                // the chat screen with no extras.
                if (contactId != null && !intent.hasExtra("sessionId")){
                    openChatByAction(contactId);
                }else{
                    String sessionId = intent.getStringExtra(
                            "sessionId");
                    if(sessionId != null && !sessionId.isEmpty()) {
                        SessionInfo sessionInfo =
                                ClientSingleton.getClassSingleton().getSessionInfo(sessionId);
                        if(sessionInfo != null &&
                                (!sessionInfo.isPublic() ||
                                        (sessionInfo.isPublic() && sessionInfo.getStatus() != 5))) {
                            openChatWithSessionInfo(sessionInfo);
                        }else{
                            Intent openChatIntent = new Intent(ViewContactsActivity.this,
                                    RingotelChatActivity.class);
                            startActivity(openChatIntent);
                        }
                    }
                }
            }
        }
    }
}
