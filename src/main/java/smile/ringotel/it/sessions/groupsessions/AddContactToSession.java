/*
 * Lets the user pick contacts to add to a group session or, when the "mode" extra is true, pick
 * administrators among the session's parties, and returns the picked user IDs to the caller.
 * onCreate loads admin IDs and party IDs from the extras, or from the session when only sessionId
 * is given, into admins, members and parties. MyAsyncTask then builds the candidate list off the
 * UI thread and installs GetSelectedContactsFragment with it. Search text, check-all clicks and
 * avatar broadcasts are forwarded to that fragment once it exists. The done button returns the
 * checked contacts' user IDs with RESULT_OK.
 */
package smile.ringotel.it.sessions.groupsessions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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
import java.util.function.Predicate;
import java.util.stream.Collectors;

import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyParsel;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.GetSelectedContactsFragment;

public class AddContactToSession extends PermissionRequestActivity implements GetSelectedContactsFragment.OnAddToChatListFragmentInteractionListener, View.OnClickListener {

    private GetSelectedContactsFragment addToChatFragment;

    /**
     * Set from the "mode" extra. It decides whether passed IDs become candidates or preselected
     * members, which title is shown, and what the background task lists.
     */
    private boolean addAdministrators = false;

    private final Handler mHandler = new Handler();

    private AvatarBroadcastReceiver avatarBroadcastReceiver;

    private SessionInfo sessionInfo;

    /**
     * In administrator mode, parties is the candidate pool. members is handed to the fragment
     * through setMembers. admins holds user IDs, not contacts.
     */
    private final List<ContactInfo> parties = new ArrayList<>();
    private final List<ContactInfo> members = new ArrayList<>();
    private List<String> admins = new ArrayList<>();

    private final List<ContactInfo> contacts = new ArrayList<>();

    /**
     * Flips on every check-all click and drives whether the next click checks or unchecks
     * everything. Individual checks in the list do not update it.
     */
    private boolean isChecked = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_contact_to_session_activity);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Bundle bundle = getIntent().getExtras();

        // With a sessionId, missing "admins" or "parties" extras fall back to the session's own
        // lists. Without one, only the extras are used, and the lists stay empty when those extras
        // are absent.
        if (getIntent().hasExtra("sessionId")) {
            String sessionId = bundle.getString("sessionId");
            addAdministrators = bundle.getBoolean("mode", false);
            sessionInfo = ClientSingleton.getClassSingleton().getClientConnector().getSessionInfo(sessionId);

            MyParsel admins = (MyParsel) bundle.getSerializable("admins");
            if (admins != null) {
                List<String> adminsStrList = admins.getList();
                this.admins.addAll(adminsStrList);
            } else {
                // The field now refers to whatever list getAdmins returns, instead of the one
                // created at declaration.
                this.admins = sessionInfo.getAdmins();
            }

            MyParsel parties = (MyParsel) bundle.getSerializable("parties");
            if (parties != null) {
                List<String> partiesStrList = parties.getList();
                List<ContactInfo> selectedContacts = new ArrayList<>();
                for (int i = 0; i < partiesStrList.size(); i++) {
                    String str = partiesStrList.get(i);
                    // A party ID whose lookup throws is logged and skipped, so the remaining IDs
                    // are still resolved.
                    try {
                        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(str);
                        selectedContacts.add(contactInfo);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }

                // In normal mode the passed contacts are preselected members. In administrator
                // mode they form the candidate pool, and members are derived from admins later in
                // the background task.
                if (!addAdministrators) {
                    this.members.addAll(selectedContacts);
                } else {
                    this.parties.addAll(selectedContacts);
                }
            } else {
                if (!addAdministrators) {
                    this.members.addAll(sessionInfo.getParties());
                } else {
                    this.parties.addAll(sessionInfo.getParties());
                }
            }
        } else if (bundle != null) {
            addAdministrators = bundle.getBoolean("mode", false);

            MyParsel admins = (MyParsel) bundle.getSerializable("admins");
            if (admins != null) {
                List<String> adminsStrList = admins.getList();
                this.admins.addAll(adminsStrList);
            }

            MyParsel parties = (MyParsel) bundle.getSerializable("parties");
            if (parties != null) {
                List<String> partiesStrList = parties.getList();
                List<ContactInfo> selectedContacts = new ArrayList<>();
                for (int i = 0; i < partiesStrList.size(); i++) {
                    String str = partiesStrList.get(i);
                    try {
                        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(str);
                        selectedContacts.add(contactInfo);
                    } catch (Exception e) {
                        MobileApplication.errorToLog(e);
                    }
                }

                if (!addAdministrators) {
                    this.members.addAll(selectedContacts);
                } else {
                    this.parties.addAll(selectedContacts);
                }
            }
        }

        // The fragment is created only when this task finishes. Until then, the null checks on
        // addToChatFragment make check-all, done, search and avatar broadcasts do nothing.
        new MyAsyncTask().execute();

        initSvnImages();

        // The title string differs by mode: the administrator label when picking admins, the
        // search label otherwise.
        if (addAdministrators) {
            ((TextView) findViewById(R.id.tvTitle)).setText(getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label7_")));
        } else {
            ((TextView) findViewById(R.id.tvTitle)).setText(ClientSingleton.getClassSingleton().getStringResourceId("search_label1"));
        }

        EditText etSearch = findViewById(R.id.etSearch);
        etSearch.addTextChangedListener(new SearchTextWatcher());
        try {
            MobileApplication.getInstance().setCursorColor(etSearch, getResources().getColor(R.color.cursorColor));
        } catch (Exception e) {
            e.printStackTrace();
        }

        systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("profileTabColor");
        setStatusBarColor();
    }

    private void initSvnImages() {
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();

        MyImageView ivHome = findViewById(R.id.ivHome);
        ivHome.setOnClickListener(this);
        // The back and done icons pick their light or night SVG from IS_DARK_THEME. The check-all
        // and search icons use a single variant in both themes.
        ivHome.setImageBitmap(imageCache.getSvgBitmap(
                !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_back") :
                        ClientSingleton.getClassSingleton().getRawResourceId("nav_back_night")));

        MyImageView ivAction = findViewById(R.id.ivAction);
        ivAction.setImageBitmap(imageCache.getSvgBitmap(
                !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("nav_done") :
                        ClientSingleton.getClassSingleton().getRawResourceId("nav_done_night")));
        ivAction.setOnClickListener(this);

        MyImageView ivCheckAll = findViewById(R.id.ivCheckAll);
        ivCheckAll.setImageBitmap(imageCache.getSvgBitmap(
                ClientSingleton.getClassSingleton().getRawResourceId("chat_checkbox_dark")));
        ivCheckAll.setOnClickListener(this);

        MyImageView ivSearchButton = findViewById(R.id.ivSearchButton);
        ivSearchButton.setImageBitmap(imageCache.getSvgBitmap(
                ClientSingleton.getClassSingleton().getRawResourceId("search_img")));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ivHome) {
            // Back returns RESULT_CANCELED with no data, so the caller receives no selection.
            setResult(RESULT_CANCELED);
            finish();
        } else if (id == R.id.ivCheckAll) {
            if (addToChatFragment == null) {
                return;
            }
            // Alternates between checking and unchecking every row through the adapter, based only
            // on the isChecked toggle.
            if (!isChecked) {
                addToChatFragment.getAddToChatAdapter().setCheckedAll();
                isChecked = true;
            } else {
                addToChatFragment.getAddToChatAdapter().unCheck();
                isChecked = false;
            }
        } else if (id == R.id.ivAction) {
            if (addToChatFragment == null) {
                return;
            }
            List<ContactInfo> checkedContacts = addToChatFragment.getAddToChatAdapter().getCheckedContacts();
            MyParsel parties = new MyParsel();
            // A user ID is added only if it is not already in the list. For example, two checked
            // contacts with the same user ID produce one entry.
            for (ContactInfo contactInfo : checkedContacts) {
                if (!parties.getList().contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                    parties.addObject(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                    MobileApplication.toLog(this.toString(), "AddContact list contactInfo=" + contactInfo);
                }
            }

            Intent intent = new Intent();
            intent.putExtra("parties", parties);
            // In the result, "admins" carries the mode boolean. It tells the caller whether the
            // returned IDs are administrators or members, unlike the input "admins" extra, which
            // holds a MyParsel of IDs.
            intent.putExtra("admins", addAdministrators);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onAddToChatListFragmentInteraction(ContactInfo contact) {

    }

    /**
     * Redraws the checkbox of one row directly. pos is used as an index among the RecyclerView's
     * currently attached child views. The view with id cbSelectItem gets the check icon when
     * checked and a null image when unchecked.
     */
    @Override
    public void onAddToChatListFragmentInteraction(int pos, boolean isChecked) {
        View view = addToChatFragment.getRecyclerView().getChildAt(pos);
        List<View> list = MobileApplication.getInstance().getAllChildren(view);
        if (list != null) {
            for (View v : list) {
                if (v instanceof MyImageView) {
                    if (v.getId() == R.id.cbSelectItem) {
                        try {
                            ((MyImageView) v).setImageBitmap(isChecked ?
                                    MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check")) : null);
                        } catch (Exception e) {
                            MobileApplication.errorToLog(e);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // A new receiver is created and registered on every resume and unregistered in onPause, so
        // image broadcasts are handled only while the activity is in the foreground.
        initReceivers();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(avatarBroadcastReceiver);
    }

    private void initReceivers() {
        IntentFilter intentFilter = new IntentFilter(smile.android.api.client.Constants.IMAGE_LOAD);
        intentFilter.addAction(IntentConstants.CONTACT_IMAGE_CHANGED);
        avatarBroadcastReceiver = new AvatarBroadcastReceiver();
        // From Android 13, a receiver registered at runtime must state whether it is exported.
        // RECEIVER_EXPORTED lets broadcasts from outside the app reach it.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(avatarBroadcastReceiver, intentFilter, Context.RECEIVER_EXPORTED);
        else
            registerReceiver(avatarBroadcastReceiver, intentFilter);
    }

    class AvatarBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e(AvatarBroadcastReceiver.this.toString(), "action=" + action);
            if (smile.android.api.client.Constants.IMAGE_LOAD.equals(action) ||
                    IntentConstants.CONTACT_IMAGE_CHANGED.equals(action)) {
                if (addToChatFragment == null) {
                    return;
                }
                // contactId and sessionId are checked independently, so one intent carrying both
                // refreshes two holders.
                if (intent.hasExtra("contactId")) {
                    String contactId = intent.getStringExtra("contactId");
                    addToChatFragment.updateHolder(contactId);
                }
                if (intent.hasExtra("sessionId")) {
                    String sessionId = intent.getStringExtra("sessionId");
                    addToChatFragment.updateHolder(sessionId);
                }

            }
        }
    }

    class MyAsyncTask extends AsyncTask<Void, Void, List<ContactInfo>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected List<ContactInfo> doInBackground(Void... voids) {
            // The user filter applies in both branches. In normal mode, the extra step below also
            // drops admins for sessions whose status is 1.
            Predicate<ContactInfo> filter = MobileApplication.getContactInfoUserFilter();
            List<ContactInfo> result;
            if (addAdministrators) {
                // Runs off the UI thread and adds to members before onPostExecute reads it on the
                // UI thread. For example, parties A, B and C with admins holding only B's user ID
                // add B to members.
                members.addAll(parties.stream().filter(contactInfo ->
                        admins.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))).collect(Collectors.toList()));
                result = parties.stream().filter(filter).collect(Collectors.toList());
            } else {
                // Candidates here come from every contact known to ClientSingleton, not from the
                // session, so any contact passing the filters can be added as a member.
                result = ClientSingleton.getClassSingleton().getContactInfosStream()
                        .parallel().filter(filter)
                        .filter(contactInfo -> {
                            // in a session with status 1 the admins are left out of the list
                            if (sessionInfo != null && sessionInfo.getStatus() == 1 && admins != null) {
                                return !admins.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                            } else {
                                return true;
                            }
                        })
                        .collect(Collectors.toList());
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<ContactInfo> contactInfos) {
            // Cleared first so contacts holds only this run's result. That list is passed to the
            // fragment as the session parties.
            contacts.clear();
            contacts.addAll(contactInfos);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            addToChatFragment = GetSelectedContactsFragment.newInstance();
            addToChatFragment.setMembers(members);
            addToChatFragment.setSessionParties(contacts);
            ft.replace(R.id.container_body, addToChatFragment, "addToChatFragment");
            // commitAllowingStateLoss lets the replace go through even if the activity has already
            // saved its state. Because of that, the fragment change can be missing after a state
            // restore.
            ft.commitAllowingStateLoss();

            findViewById(R.id.progressBar).setVisibility(View.GONE);
            Log.e(getClass().getSimpleName(), "3=" + System.currentTimeMillis());
        }
    }

    class SearchTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // The query is lower-cased with the default locale before it reaches the fragment.
            String str = s.toString().toLowerCase();
            Log.e(getClass().getSimpleName(), "str=" + str);
            if (addToChatFragment != null) {
                // An empty search field passes an empty string to setContacts. Text typed before
                // the fragment exists is not forwarded, because of the null check above.
                addToChatFragment.setContacts(s == null ? "" : str);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
