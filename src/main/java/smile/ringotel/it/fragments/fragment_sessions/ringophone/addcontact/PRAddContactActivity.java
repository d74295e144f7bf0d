package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.BaseActivity;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/*
    Activity for adding a contact to a list of checked contacts
 */
public class PRAddContactActivity extends BaseActivity implements OnAddContactListener, View.OnClickListener {

    // parties to the session
    @Override
    public List<ContactInfo> getParties() {
        // Backed by sessionInfo, which onCreate assigns only when the intent carries "sessionId".
        return sessionInfo.getParties();
    }
    // session
    private SessionInfo sessionInfo;
    // members of the session
    private final List<ContactInfo> members = new ArrayList<>();
    // is a scroll listener given?
    private boolean isAddScrollListener;
    // filter contacts to add only those that are not in a slot
    public static final String WITHOUT_SLOT_KEY = "isWithOutSlots";
    // filter contacts to add only those that are not a users
    public static final String WITHOUT_USERS_KEY = "isWithoutUsers";
    // include external contacts in the list
    public static final String WITH_EXTERNAL_CONTACTS_KEY = "isWithExternalContacts";
    // list of administrators
    private List<String> admins = new ArrayList<>();

    // get list of administrators
    @Override
    public List<String> getListOfAdmins() {
        return admins;
    }

    // true - administrators are being selected
    private boolean isAddAdministrators = false;

    @Override
    public boolean isAddAdministrators() {
        return isAddAdministrators;
    }

    // include external contacts
    private boolean isWithExternalContacts;

    @Override
    public boolean isWithExternalContacts() {
        return isWithExternalContacts;
    }

    // contacts to add only those that are not a users
    private boolean isWithOutUsers;

    @Override
    public boolean isWithOutUsers() {
        return isWithOutUsers;
    }

    // contacts to add only those that are not in a slot
    private boolean isWithOutSlots;

    @Override
    public boolean isWithOutSlots() {
        return isWithOutSlots;
    }

    // fragment with the list of possible contacts
    private GetCheckedContactsFragment addToChatFragment;

    // set a scroll interceptor to search for contacts in the list recycled view
    @Override
    public void addScrollListener() {
        // The flag makes this a one-time call per activity instance. It is never cleared, so only
        // the first call reaches the fragment.
        if (addToChatFragment != null && !isAddScrollListener) {
            isAddScrollListener = true;
            addToChatFragment.addScrollListener();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rp_add_contact_to_session_activity);
        // The keyboard stays hidden on entry even though the search field is part of the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        final Bundle bundle = getIntent().getExtras();
        // true - administrators are being selected
        isAddAdministrators = bundle.getBoolean("mode", false);
        isWithOutUsers = bundle.getBoolean(WITHOUT_USERS_KEY, false);
        isWithExternalContacts = bundle.getBoolean(WITH_EXTERNAL_CONTACTS_KEY, false);
        isWithOutSlots = bundle.getBoolean(WITHOUT_SLOT_KEY, false);

        // existing session
        if (getIntent().hasExtra("sessionId")) {
            // extract the session id from the intent
            String sessionInfoId = bundle.getString("sessionId");
            // get the current session
            sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionInfoId);
            // admins list
            MyParsel myParselAdmins = (MyParsel) bundle.getSerializable("admins");
            // if there is a list
            if (myParselAdmins != null) {
                // get it
                List<String> listAdmins = myParselAdmins.getList();
                // add to the list of administrators
                admins.addAll(listAdmins);
            } else {
                // get the list
                admins = sessionInfo.getAdmins();
            }
            // parties list from parsel
            MyParsel myParsel = (MyParsel) bundle.getSerializable("parties");
            // if there is a list
            if (myParsel != null) {
                // Each user id is resolved to a contact. An id whose lookup throws is skipped, so
                // members can end up shorter than the parcel list.
                List<String> list = myParsel.getList();
                List<ContactInfo> contactInfos = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    String user = list.get(i);
                    try {
                        contactInfos.add(ClientSingleton.getClassSingleton().getClientConnector().getContact(user));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                members.addAll(contactInfos);
            } else {
                // Without a "parties" parcel, the session's current parties become the preselected
                // members.
                members.addAll(sessionInfo.getParties());
            }
        } else {
            // no session
            if (bundle != null) {
                // admins list
                MyParsel myParselAdmins = (MyParsel) bundle.getSerializable("admins");
                // if there is a list
                if (myParselAdmins != null) {
                    // get it
                    List<String> listAdmins = myParselAdmins.getList();
                    // add to the list of administrators
                    admins.addAll(listAdmins);
                }
                // parties list from parsel
                MyParsel myParsel = (MyParsel) bundle.getSerializable("parties");
                Log.e(PRAddContactActivity.this.getClass().getSimpleName(), "addAdministrators=" + isAddAdministrators + " parsel=" + (myParsel != null ? myParsel.getList() : null));
                // if there is a list
                if (myParsel != null) {
                    List<String> list = myParsel.getList();
                    List<ContactInfo> contactInfos = new ArrayList<>();
                    // for all added parties - ignore ourselves
                    for (int i = 0; i < list.size(); i++) {
                        String user_id = list.get(i);
                        // ignore ourselves
                        if (!user_id.equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
                            try {
                                contactInfos.add(ClientSingleton.getClassSingleton().getClientConnector().getContact(user_id));
                            } catch (Exception e) {
                                MobileApplication.errorToLog(e);
                            }
                        }
                    }
                    members.addAll(contactInfos);
                }
            }
        }
        Log.e(PRAddContactActivity.this.getClass().getSimpleName(), "addAdministrators addAdministrators=" + isAddAdministrators + " members=" + members + " admins=" + admins);
        // init svn images in the main toolbar
        initSvnImages();
        // show the contacts fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction tr = fragmentManager.beginTransaction();
        // members must be complete before this call, because the fragment receives the list here
        // as its preselected set.
        addToChatFragment = GetCheckedContactsFragment.newInstance(members, false);
        // commitAllowingStateLoss lets the replace run even after state was saved. The trade-off
        // is that the transaction may be lost if the activity is restored.
        tr.replace(R.id.add_contact_container, addToChatFragment, "addToChatFragment").commitAllowingStateLoss();

        final EditText editText = (EditText) findViewById(R.id.etSearch);
        // Each text change is passed to addToChatFragment, so the watcher is attached only after
        // that field is assigned.
        editText.addTextChangedListener(new SearchTextWatcher());
        try {
            MobileApplication.getInstance().setCursorColor(editText, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }
        findViewById(R.id.llCreateSession).setVisibility(View.GONE);
    }

    /**
     * Filters the contact list by the search text
     */
    class SearchTextWatcher implements TextWatcher {
        String before = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            before = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString().toLowerCase();
            // before holds the raw previous text while str is lowercased. An edit that only
            // changes letter case, e.g. "ab" to "aB", can therefore compare equal and is not sent.
            if (before.equals(str)) {
                return;
            }
            String text = (s == null) ? "" : str;
            // The fragment always receives the lowercased query.
            addToChatFragment.setContacts(text);
        }
    }

    /**
     * Initializes all Svn images with set onclick listeners
     */
    private void initSvnImages() {
        // hide action icon
        findViewById(R.id.ivAction).setVisibility(View.GONE);
        // show done button
        findViewById(R.id.tvAction).setVisibility(View.VISIBLE);
        // for done button listener
        findViewById(R.id.tvAction).setOnClickListener(this);
        // set text to done button
        ((TextView) findViewById(R.id.tvAction)).setText(ClientSingleton.getClassSingleton().getStringResourceId("done"));
        // navigate back button
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        MyImageView ivBack = (MyImageView) findViewById(R.id.ivHome);
        ivBack.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_back")));
        // for back listener
        ivBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivHome) {
            // Back returns RESULT_CANCELED with no data.
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.tvAction) {
            // done button
            // get a list of added contacts to a group
            final List<ContactInfo> checkedContacts = addToChatFragment.getAddToChatAdapter().getCheckedContacts();
            // An empty selection returns RESULT_FIRST_USER with only the "admins" flag and no
            // "parties" extra. Callers must tell it apart from RESULT_OK.
            if (checkedContacts.isEmpty()) {
                Intent resultDataAddToGroup = new Intent();
                resultDataAddToGroup.putExtra("admins", isAddAdministrators);
                setResult(RESULT_FIRST_USER, resultDataAddToGroup);
                finish();
                return;
            }
            // put all checked contacts in parsel
            MyParsel myParsel = new MyParsel();
            for (ContactInfo contactInfo : checkedContacts) {
                myParsel.addObject(contactInfo);
            }
            // put parsel in intent
            Intent resultDataAddToGroup = new Intent();
            resultDataAddToGroup.putExtra("parties", myParsel);
            // The "admins" flag echoes the mode this screen was opened in. The caller uses it to
            // know whether the parcel holds administrators or members.
            resultDataAddToGroup.putExtra("admins", isAddAdministrators);
            // set result and return parsel
            setResult(RESULT_OK, resultDataAddToGroup);
            finish();
        }
    }

    /*
        Click on the list element - one check
     */
    @Override
    public void onAddContact(final int pos, boolean isCheck) {
        // pos is used as an index into the RecyclerView's attached child views. It counts from the
        // first row currently laid out, not from the adapter's first item.
        final View vi = addToChatFragment.getRecyclerView().getChildAt(pos);
        final ArrayList<View> list = MobileApplication.getInstance().getAllChildren(vi);
        if (list != null) {
            for (View item : list) {
                if (item instanceof MyImageView) {
                    MyImageView myImageView = (MyImageView) item;
                    if (myImageView.getId() == R.id.cbSelectItem) {
                        try {
                            // A null bitmap clears the check mark when isCheck is false.
                            myImageView.setImageBitmap(isCheck ? MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check")) : null);
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAddContact(Object item) {
    }

    @Override
    public void onAddMember(boolean isAddAdministrators) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
