/*
 * Shows the call sessions that can be picked for deletion inside DeleteCallsActivity. The sessions
 * come from ClientSingleton's object slot in onCreate and are fed to a
 * DeleteCallsRecyclerViewAdapter built in onCreateView. They are filtered as the user types in the
 * activity's search field. Selection counts and the select-all switch pass between the adapter and
 * the activity through this fragment. The calls depend on order: onAttach stores the activity,
 * onCreateView uses it for the layout manager and the search field, and onViewCreated loads the
 * list into the adapter built there.
 */
package smile.ringotel.it.fragments.fragment_calls.deletecalls;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.OnListFragmentInteractionListener;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.IFrameAction;

public class DeleteCallsFragment extends Fragment implements IFrameAction {
    /**
     * Holds the handed-over sessions, filled once in onCreate and passed to the adapter in
     * onViewCreated.
     */
    private final List<SessionInfo> list = new ArrayList<>();
    /**
     * The host activity, set in onAttach. Selection counts and wasUpdated calls are forwarded to
     * it.
     */
    private DeleteCallsActivity context;
    private DeleteCallsRecyclerViewAdapter deleteCallsRecyclerViewAdapter;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private FloatingActionButton fabC;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public DeleteCallsFragment() {}

    public static DeleteCallsFragment newInstance() {
        DeleteCallsFragment fragment = new DeleteCallsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The sessions are handed over through a shared singleton slot. The slot is kept while
        // the screen is recreated (a rotation) and cleared in onDetach once the screen closes, so
        // it is not reused later. If it is null, the list stays empty.
        List objectsFromList = (List) ClientSingleton.getClassSingleton().getObjectParsel();
        if (objectsFromList != null){
            list.addAll(objectsFromList);
        }

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_calls, container, false);
        recyclerView = view.findViewById(R.id.list);
            // Uses the activity stored in onAttach, which runs before onCreateView.
            recyclerView.setLayoutManager(new MyLinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // Any exception during setup is printed, and the view is still returned.
        try {
            deleteCallsRecyclerViewAdapter = new DeleteCallsRecyclerViewAdapter(this);
            recyclerView.setAdapter(deleteCallsRecyclerViewAdapter);
            progressBar = (ProgressBar)view.findViewById(R.id.progressBar);

            fabC = (FloatingActionButton) view.findViewById(R.id.fabKeyPad);
            // The keypad button and the keyboard view are hidden when the layout contains them.
            if (fabC != null) fabC.setVisibility(View.GONE);

            // The search field belongs to the activity, not to this fragment's view. It can be
            // found because the activity sets its content view before adding the fragment.
            EditText searchEditText = (EditText) context.findViewById(R.id.etSearch);
            searchEditText.addTextChangedListener(new SearchTextWatcher());

            searchEditText.setTextColor(getActivity().getResources().getColor(ClientSingleton.getClassSingleton().getColorResourceId("textColor")));
            if (view.findViewById(R.id.keyboard) != null) {
                view.findViewById(R.id.keyboard).setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The progress bar is shown before the list is handed to the adapter. Hiding it is left to
        // later calls of setProgressBarVisibility.
        setProgressBarVisibility(View.VISIBLE);
        deleteCallsRecyclerViewAdapter.updateList(list);
    }

    public void selectAll(boolean isSelectAll) {
        deleteCallsRecyclerViewAdapter.selectAll(isSelectAll);
    }

    public List<SessionInfo> getSelectedSessions(){
        return deleteCallsRecyclerViewAdapter.getSelectedSessions();
    }

    @Override
    public void setListViewVisibility(boolean isEmpty) {
        recyclerView.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setProgressBarVisibility(int visibility) {
        if (progressBar != null){
            progressBar.setVisibility(visibility);
        }
    }

    @Override
    public void setSelectedContactsCount(int selectedCount) {
        // setSelectedContactsCount and setSelectedObjectsCount both forward the count to the
        // activity's toolbar title.
        context.setSelectedSessionsCount(selectedCount);
    }

    @Override
    public String wasUpdated() {
        return context.wasUpdated();
    }

    @Override
    public void setSelectedObjectsCount(int selectedCount) {
        context.setSelectedSessionsCount(selectedCount);
    }

    public void setContacts(String searchText) {
        deleteCallsRecyclerViewAdapter.searchInList(searchText);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnListFragmentInteractionListener, or attaching throws. The cast
        // then also requires the host to be a DeleteCallsActivity.
        if (context instanceof OnListFragmentInteractionListener) {
            this.context = (DeleteCallsActivity) context;
        } else {
            throw new RuntimeException(context + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        if (context.isFinishing()) ClientSingleton.getClassSingleton().setObjectParsel(null);
        super.onDetach();
    }

    /**
     * Compares the lowercased text before and after each edit. It reloads or filters the adapter
     * only when the text really changed.
     */
    class SearchTextWatcher implements TextWatcher {
        String oldStr = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Recorded before every edit, so afterTextChanged always compares against the text
            // just before that edit.
            oldStr = s.toString().toLowerCase();
        }

        @Override
        public void afterTextChanged(Editable s) {
            String newStr = s.toString().toLowerCase();
            // Skips edits where both texts are blank, such as "" to " ", and edits that only
            // change case, such as "Bob" to "bob". Clearing "ab" to "" reloads the full list,
            // while "ab" to "a" searches for "a". The text is not trimmed, so " a" is searched as
            // is.
            if (!(oldStr.trim().isEmpty() && newStr.trim().isEmpty())) {
                if (!oldStr.equals(newStr)) {
                    if (s == null) newStr = "";
                    if (newStr.isEmpty()) {
                        deleteCallsRecyclerViewAdapter.updateList();
                    } else {
                        deleteCallsRecyclerViewAdapter.searchInList(newStr);
                    }
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
    }
}
