/*
 * Shows the tick list of contacts for a group chat and lets its host drive it. newInstance puts
 * the starting members and the only-members flag into the arguments, and onCreate reads them back.
 * onCreateView then builds a GetCheckedContactsAdapter with them and the host taken in onAttach,
 * so loading starts as soon as the view is made. The host searches through setContacts and reads
 * ticks through getAddToChatAdapter. It calls addScrollListener once the adapter reports its first
 * rows.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;

/**
 * The list of contacts to tick for a group chat, with the alphabet index. The host must implement
 * OnAddContactListener.
 */
public class GetCheckedContactsFragment extends Fragment {

    /**
     * Argument keys shared by newInstance and onCreate.
     */
    private static final String ARG_MEMBERS = "arg_members";
    private static final String ARG_ONLY_MEMBERS = "arg_only_members";

    private final List<ContactInfo> members = new ArrayList<>();
    private boolean onlyMembers;
    private OnAddContactListener mListener;
    private GetCheckedContactsAdapter addToChatAdapter;
    private RecyclerView recyclerView;

    public GetCheckedContactsFragment() {
    }

    /**
     * members: the contacts ticked at the start; onlyMembers: list only them.
     */
    public static GetCheckedContactsFragment newInstance(List<ContactInfo> members, boolean onlyMembers) {
        GetCheckedContactsFragment fragment = new GetCheckedContactsFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList so it can be stored as a Serializable; a null members list
        // throws here.
        args.putSerializable(ARG_MEMBERS, new ArrayList<>(members));
        args.putBoolean(ARG_ONLY_MEMBERS, onlyMembers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fragment starts with no members and onlyMembers false.
        if (getArguments() != null) {
            List<ContactInfo> list = (List<ContactInfo>) getArguments().getSerializable(ARG_MEMBERS);
            if (list != null) {
                members.addAll(list);
            }
            onlyMembers = getArguments().getBoolean(ARG_ONLY_MEMBERS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);
        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // mListener is already set here because onAttach runs before onCreateView; the adapter
        // keeps its own reference to this host.
        addToChatAdapter = new GetCheckedContactsAdapter(members, mListener, onlyMembers);
        recyclerView.setAdapter(addToChatAdapter);
        IndexLayoutManager indexLayoutManager = view.findViewById(R.id.index_layout);
        indexLayoutManager.attach(recyclerView);
        return view;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public GetCheckedContactsAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }

    /**
     * Lists the contacts matching the search text. Valid after onCreateView.
     */
    public void setContacts(String searchText) {
        addToChatAdapter.setContacts(searchText);
    }

    /**
     * From now on, dragging the list hides the keyboard of the search field, so the whole list can
     * be seen.
     */
    public void addScrollListener() {
        // Each call adds a further listener to the list.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView view, int newState) {
                super.onScrollStateChanged(view, newState);
                // Only a finger drag counts, not a fling settling; when the fragment has no
                // activity nothing happens.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && getActivity() != null) {
                    View focus = getActivity().getCurrentFocus();
                    if (focus != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard is hidden using the focused view's window token, and focus
                        // is then cleared from that view.
                        imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                        focus.clearFocus();
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host lacking the interface fails at attach time rather than at the first callback.
        if (context instanceof OnAddContactListener) {
            mListener = (OnAddContactListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnAddContactListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity it left.
        mListener = null;
    }
}
