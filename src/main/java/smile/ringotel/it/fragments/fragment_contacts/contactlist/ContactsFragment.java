/*
 * Hosts the contacts tab. It inflates the layout, wires a RecyclerView to a
 * ContactsRecyclerViewAdapter and a letter index bar, and forwards refresh, search and per-contact
 * update requests to the adapter or to visible row holders. create runs from onViewCreated; until
 * it succeeds the adapter field is null and most public methods do nothing. Contacts are collected
 * again on each resume while the contacts tab is current.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.SmoothScrollLinearLayoutManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.holder.ContactViewHolder;

public class ContactsFragment extends BaseFragment {

    /**
     * Null until create succeeds, so the public methods check it before delegating.
     */
    private ContactsRecyclerViewAdapter contactsRecyclerViewAdapter;

    /**
     * Letter side bar attached to the list in create, shown or hidden by setSectionSelection.
     */
    private IndexLayoutManager mIndexLayoutManager;

    private SmoothScrollLinearLayoutManager linearLayoutManager;

    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Contacts are re-collected only when the contacts tab is showing. The adapter is null until
        // create() has run.
        if (getMainActivity().getCurrentTab() == MainActivity.CONTACTS_TAB && contactsRecyclerViewAdapter != null) {
            contactsRecyclerViewAdapter.collectContacts();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment's container attaches the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_tab_contacts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        create(view);
    }

    @Override
    public void updateFragment() {
        if (contactsRecyclerViewAdapter != null) contactsRecyclerViewAdapter.updateContactList();
    }

    @Override
    public boolean isItemsListEmpty() {
        return contactsRecyclerViewAdapter != null && contactsRecyclerViewAdapter.getItems().isEmpty();
    }

    public int getCurrentFilterMode() {
        return getMainActivity().getCurrentFilterMode();
    }

    /**
     * Sets up the progress bar, the list, the adapter and the index bar. If any step throws,
     * MainActivity.needRefresh is set and the fields assigned so far stay as they are, so the
     * adapter may remain null.
     */
    private void create(final View view) {

        final MainActivity mainActivity = getMainActivity();

        final View progressBar = view.findViewById(R.id.progressBar);

        super.setProgressBar(progressBar);

        if (progressBar != null) {
            // The progress bar is given the full display height in pixels.
            progressBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getMainActivity().getResources().getDisplayMetrics().heightPixels));
        }
        RecyclerView recyclerView = view.findViewById(R.id.contactsrecyclerC);
        try {
            MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(recyclerView);

            recyclerView.setLayoutManager(linearLayoutManager);
            // The larger view cache of 50 rows is only used outside right-to-left layouts.
            if (!getResources().getBoolean(R.bool.is_rtl)) {
                recyclerView.setItemViewCacheSize(50);
            }
            contactsRecyclerViewAdapter = new ContactsRecyclerViewAdapter(this);

            super.setRecyclerView(recyclerView, mainActivity);

            recyclerView.setAdapter(contactsRecyclerViewAdapter);

            mIndexLayoutManager = view.findViewById(R.id.index_layout);
            mIndexLayoutManager.attach(recyclerView);

            initImages(view);
        } catch (final Exception e) {
            MainActivity.needRefresh = true;
            e.printStackTrace();
        }
    }

    public void fabOnClickAction() {
        setRlButtonActionsVisibility(View.VISIBLE);
    }

    /**
     * Opens the system insert-contact screen with request code 10011. If starting it throws, it
     * falls back to the contact picker with request code 10009.
     */
    private static void startContactInsertOrPick(MainActivity mainActivity) {
        try {
            mainActivity.startActivityForResult(new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI), 10011);
        } catch (Exception e) {
            mainActivity.startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), 10009);
        }
    }

    public void setParkingCount(int count) {
        getMainActivity().setParkingCount(count);
    }

    /**
     * True when both READ_CONTACTS and WRITE_CONTACTS are granted. Before API 23 there are no
     * runtime permissions, so it returns true.
     */
    private boolean check() {
        final MainActivity mainActivity = getMainActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int readPermissionCheck = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.READ_CONTACTS);
            int writePermissionCheck = ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.WRITE_CONTACTS);

            List<String> listPermissionsNeeded = new ArrayList<>();

            if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.WRITE_CONTACTS);
            }
            if (readPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(Manifest.permission.READ_CONTACTS);
            }
            return listPermissionsNeeded.isEmpty();
        }
        return true;
    }

    public void setSectionSelection(boolean visibility) {
        if (visibility) {
            mIndexLayoutManager.show();
        } else {
            mIndexLayoutManager.hide();
        }
    }

    public void setBackTextViewVisibility() {
    }

    @Override
    public void firstUpdateOfFragment() {
        if (contactsRecyclerViewAdapter != null) contactsRecyclerViewAdapter.firstUpdate();
    }

    /**
     * Refreshes one contact's row in place. The position comes from the adapter and stays -1 if
     * the contact is not listed or the lookup throws. A row that is off screen has no holder and
     * is left as it is.
     */
    public void updateHolder(String contactID, int updateMode) {
        if (super.getRecyclerView() != null && contactsRecyclerViewAdapter != null) {
            int position = -1;

            try {
                position = contactsRecyclerViewAdapter.getPosition(contactID);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (position != -1) {
                ContactViewHolder contactViewHolder = (ContactViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(position);

                if (contactViewHolder == null) {
                    return;
                }

                // Mode 1 updates the status and state, 3 only the state, 0 the avatar, and 10
                // rebinds the whole row; any other mode does nothing.
                switch (updateMode) {
                    case 1:
                        contactViewHolder.setStatus();
                        // falls through to update the state as well
                    case 3:
                        contactViewHolder.setState();
                        break;

                    case 0:
                        contactViewHolder.updateAvatar();
                        break;

                    case 10:
                        contactsRecyclerViewAdapter.onBindViewHolder(contactViewHolder, position);
                        break;
                }
            }
        }
    }

    public IndexLayoutManager getIndexLayoutManager() {
        return mIndexLayoutManager;
    }

    /**
     * A non-empty prefix runs a search; null or empty reloads the full list.
     */
    public void updateContactList(final String prefix) {
        if (contactsRecyclerViewAdapter == null) return;

        ClientSingleton.toLog(getClass().getSimpleName(), "prefix=" + prefix);

        if (prefix != null && !prefix.isEmpty()) {
            contactsRecyclerViewAdapter.searchInList(prefix);
        } else {
            contactsRecyclerViewAdapter.updateContactList();
        }
    }

    public void updateContactList() {
        if (contactsRecyclerViewAdapter != null) contactsRecyclerViewAdapter.updateContactList();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contactsRecyclerViewAdapter != null)
            contactsRecyclerViewAdapter.onDestroy();
    }

    /**
     * Calls setState on every holder from the first to the last visible position, skipping
     * positions that have no bound holder.
     */
    public void updatesStates() throws Exception {
        if (getRecyclerView() != null) {
            LinearLayoutManager llm = (LinearLayoutManager) getRecyclerView().getLayoutManager();
            if (llm != null) {
                int first = llm.findFirstVisibleItemPosition();
                for (int i = first; i <= llm.findLastVisibleItemPosition(); i++) {
                    ContactViewHolder contactViewHolder = (ContactViewHolder) getRecyclerView().findViewHolderForAdapterPosition(i);
                    if (contactViewHolder != null) {
                        contactViewHolder.setState();
                    }
                }
            }
        }
    }

    @Override
    public void clearCachedValues() {
        if (contactsRecyclerViewAdapter != null) contactsRecyclerViewAdapter.clearCachedValues();
    }

    /**
     * Always passes false to the adapter.
     */
    public void setRefreshing() {
        if (contactsRecyclerViewAdapter != null) contactsRecyclerViewAdapter.setRefreshing(false);
    }

    /**
     * Forces a redraw by invalidating and re-laying out the list, hiding it, then showing it again
     * on the GUI thread 100 ms later.
     */
    public void setRefreshListView() {
        if (contactsRecyclerViewAdapter != null) {
            recyclerView.invalidate();
            recyclerView.requestLayout();
            recyclerView.setVisibility(View.GONE);

            TimerExecutor.getInstance().setMyAction(() -> {
                recyclerView.setVisibility(View.VISIBLE);
            }).startWithDelayInGUIThread(100);
        }
    }

    public void searchContactsForITPhone(String phoneNumber) {
        if (contactsRecyclerViewAdapter != null) contactsRecyclerViewAdapter.searchContactsForITPhone(phoneNumber);
    }
}
