/*
 * Lists SIP accounts and lets the host add or remove rows. newInstance stores a copy of the
 * accounts in the arguments, onCreate restores them into accounts, and onCreateView hands that
 * list and the attached host to SipAccountsRecyclerViewAdapter. addConnectionInfo and
 * removeConnectionInfo forward to the adapter, so they need the view to exist first.
 */
package smile.ringotel.it.fragments.sipaccount;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.ringotel.it.R;
import smile.util.ConnectionInfo;

/**
 * The list of SIP accounts. A tap or a long press on an account goes to the host, which must
 * implement OnListFragmentInteractionListener.
 */
public class SipAccountsFragment extends Fragment {

    private static final String ARG_ACCOUNTS = "accounts";

    /**
     * Restored in onCreate and handed to the adapter in onCreateView.
     */
    private final List<ConnectionInfo> accounts = new ArrayList<>();
    private OnListFragmentInteractionListener mListener;
    private SipAccountsRecyclerViewAdapter adapter;

    public SipAccountsFragment() {
    }

    public static SipAccountsFragment newInstance(List<ConnectionInfo> accounts) {
        SipAccountsFragment fragment = new SipAccountsFragment();
        Bundle args = new Bundle();
        // Copied into an ArrayList so it can be stored as a Serializable; a null list throws here.
        args.putSerializable(ARG_ACCOUNTS, new ArrayList<>(accounts));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments, or no list in them, leave accounts empty.
        if (getArguments() != null && getArguments().getSerializable(ARG_ACCOUNTS) != null) {
            accounts.addAll((List<ConnectionInfo>) getArguments().getSerializable(ARG_ACCOUNTS));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sipaccounts_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The host from onAttach is available here, since onAttach runs before onCreateView.
        adapter = new SipAccountsRecyclerViewAdapter(accounts, mListener);
        recyclerView.setAdapter(adapter);
        return view;
    }

    public void addConnectionInfo(ConnectionInfo connectionInfo) {
        // adapter is null until onCreateView has run, so both forwarding methods need the view
        // created first.
        adapter.addConnectionInfo(connectionInfo);
    }

    public void removeConnectionInfo(ConnectionInfo connectionInfo) {
        adapter.removeConnectionInfo(connectionInfo);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // A host lacking the interface fails at attach time.
            throw new RuntimeException(context + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it left.
        mListener = null;
    }

    /**
     * What the host does with a tapped or long-pressed account.
     */
    public interface OnListFragmentInteractionListener {

        void onListFragmentInteraction(ConnectionInfo item);

        void onListLongPressed(ConnectionInfo item);
    }
}
