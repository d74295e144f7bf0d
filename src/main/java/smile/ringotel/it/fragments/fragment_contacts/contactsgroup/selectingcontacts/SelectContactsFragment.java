/*
 * Lists the contacts of one group in a RecyclerView with selection and search, through
 * SelectContactsRecyclerViewAdapter. onAttach stores the host activity, and onCreateView builds
 * the list and attaches a text watcher to the activity's etSearch field. onViewCreated then loads
 * the group's contacts off the UI thread and hands them to the adapter. The activity toggles
 * select-all, reads the selection and pushes refreshed lists through the public methods, which all
 * pass straight to the adapter; selection counts and the contact id go back to the activity
 * through the IFrameAction methods.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.selectingcontacts;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.IFrameAction;

public class SelectContactsFragment extends Fragment implements IFrameAction {

    private RecyclerView recyclerView;
    private SelectContactsRecyclerViewAdapter selectContactsRecyclerViewAdapter;
    /**
     * Set in onAttach and null before it. onCreateView and the count callbacks rely on attach
     * having run first.
     */
    private SelectContactsActivity context;
    /**
     * Fixed when the fragment is constructed, either by newInstance or, on re-creation, from the
     * parcel slot.
     */
    private final ContactInfoObject contactsGroup;
    /**
     * Subscription of the background load, kept so onDestroyView can cancel it.
     */
    private Disposable disposable;

    /**
     * Used when the system re-creates the fragment, as after a rotation: the group is read from
     * the shared parcel slot, which the host activity also reads it from.
     */
    public SelectContactsFragment() {
        this((ContactInfoObject) ClientSingleton.getClassSingleton().getObjectParsel());
    }

    public SelectContactsFragment(ContactInfoObject contactsGroup) {
        this.contactsGroup = contactsGroup;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public void setProgressBarVisibility(int visibility) {
    }

    @Override
    public void setListViewVisibility(boolean visibility) {
        this.recyclerView.setVisibility(visibility ? View.GONE : View.VISIBLE);
    }

    /**
     * Like setSelectedObjectsCount, this goes to the activity, which posts the title change to the
     * UI thread, so it can be called from any thread.
     */
    @Override
    public void setSelectedContactsCount(int selectedCount) {
        context.setSelectedContactsCount(selectedCount);
    }

    @Override
    public String wasUpdated() {
        return context.wasUpdated();
    }

    @Override
    public void setSelectedObjectsCount(int selectedContactsCount) {
        context.setSelectedContactsCount(selectedContactsCount);
    }

    class SearchTextWatcher implements TextWatcher {
        String oldStr = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Keeps the text as it was before each edit, in lower case, so afterTextChanged can
            // tell whether the query really changed.
            oldStr = s.toString().toLowerCase();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String newStr = s.toString().toLowerCase();
            // Blank-to-blank edits, such as "  " to " ", and case-only edits, such as "Ann" to
            // "ann", are ignored. "a" to "" restores the full list, and "" to "a" searches for
            // "a".
            if (oldStr.trim().isEmpty() && newStr.trim().isEmpty()) {
                return;
            }
            if (oldStr.equals(newStr)) {
                return;
            }

            if (s == null) {
                newStr = "";
            }
            if (newStr.isEmpty()) {
                selectContactsRecyclerViewAdapter.refreshList();
            } else {
                selectContactsRecyclerViewAdapter.searchInList(newStr);
            }
        }
    }

    /**
     * The group is passed through the constructor and the args bundle stays empty, so after
     * re-creation the group comes from the parcel slot instead.
     */
    public static SelectContactsFragment newInstance(ContactInfoObject contactInfo) {
        SelectContactsFragment fragment = new SelectContactsFragment(contactInfo);
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tab_calls, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        // context is the host stored in onAttach, which runs before onCreateView.
        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);

        // A failure while setting up the adapter or the search field is logged, and the view is
        // still returned.
        try {
            selectContactsRecyclerViewAdapter = new SelectContactsRecyclerViewAdapter(this);
            recyclerView.setAdapter(selectContactsRecyclerViewAdapter);

            if (view.findViewById(R.id.fabKeyPad) != null) {
                view.findViewById(R.id.fabKeyPad).setVisibility(View.GONE);
            }

            // The search field belongs to the activity's layout, not this fragment's, so it is
            // looked up through the host. Its watcher filters this fragment's adapter.
            EditText searchText = (EditText) context.findViewById(R.id.etSearch);
            searchText.addTextChangedListener(new SearchTextWatcher());
            searchText.setTextColor(getActivity().getResources().getColor(ClientSingleton.getClassSingleton().getColorResourceId("textColor")));

            if (view.findViewById(R.id.keyboard) != null) {
                view.findViewById(R.id.keyboard).setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return view;
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        setProgressBarVisibility(View.VISIBLE);
        // Loads on the client's scheduler. Service-contact groups call getServiceContacts with an
        // empty query, and other groups copy their parties. Each contact is wrapped in
        // ContactInfoObject and sorted; sorting a parallel stream before collecting still gives a
        // list in sorted order. The result reaches updateList on the main thread, which also hides
        // the layout's progressBar if there is one.
        disposable = Observable.just(Boolean.valueOf(true))
                .observeOn(ClientSingleton.getClassSingleton().getMyScheduler())
                .flatMap(aBoolean -> Observable.just((contactsGroup.isServiceContact() ? new ArrayList<>(ClientSingleton.getClassSingleton().getServiceContacts(context, contactsGroup, "")) : new ArrayList<>(contactsGroup.getParties())).stream()
                        .parallel()
                        .map(contactInfo -> new ContactInfoObject(contactInfo))
                        .sorted()
                        .collect(Collectors.toList()))
                )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(contactInfoObjects -> {
                    if (view.findViewById(R.id.progressBar) != null) {
                        view.findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }
                    updateList(contactInfoObjects);
                });
    }

    @Override
    public void onDestroyView() {
        // Disposing here means a load that finishes after the view is gone does not touch it.
        if (disposable != null) {
            disposable.dispose();
        }
        super.onDestroyView();
    }

    /**
     * This method and the ones below pass straight to the adapter, which exists only after
     * onCreateView, so the activity must call them once the view has been created.
     */
    public void updateList(List<ContactInfoObject> groupList) {
        this.selectContactsRecyclerViewAdapter.updateList(groupList);
    }

    public void selectAll(boolean selectAll) {
        this.selectContactsRecyclerViewAdapter.selectAll(selectAll);
    }

    public List<ContactInfoObject> getSelectedContacts() {
        return this.selectContactsRecyclerViewAdapter.getSelectedContacts();
    }

    /**
     * Filters the same way a non-empty search query does.
     */
    public void setContacts(String query) {
        this.selectContactsRecyclerViewAdapter.searchInList(query);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host that implements OnListFragmentInteractionListener is accepted; any other
        // context makes attach fail with a RuntimeException. The host is stored as a
        // SelectContactsActivity.
        if (context instanceof OnListFragmentInteractionListener) {
            this.context = (SelectContactsActivity) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
