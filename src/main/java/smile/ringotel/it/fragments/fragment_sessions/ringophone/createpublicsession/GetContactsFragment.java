/*
 * Shows a searchable contact list with a letter index beside it, with rows supplied by
 * GetContactsRecyclerViewAdapter. onAttach takes the host as an OnSessionsListener, and
 * onCreateView passes that listener into a new adapter, so the fragment must be attached before
 * its view is built. Building the adapter starts a load with an empty query. setContacts forwards
 * search text to the adapter's debounced filter. updateHolder refreshes avatars on visible rows
 * whose contact or session id matches a given id.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.createpublicsession;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createpublicsession.sessionholder.ViewHolder;

/*
    Fragment with a searchable list of contacts
 */
public class GetContactsFragment extends Fragment {

    // index scroller for the recycled view
    private IndexLayoutManager mIndexLayoutManager;
    // fragment main view
    private View mView;
    // context
    private Context context;
    // activity interface
    private OnSessionsListener mListener;
    // adapter
    private GetContactsRecyclerViewAdapter addToChatAdapter;
    // list of contacts
    private RecyclerView recyclerView;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    // constructor
    public static GetContactsFragment newInstance() {
        // constructor
        return new GetContactsFragment();
    }

    // OnCreate method of the fragment
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // set the view, adapter and index scroller
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // view
        mView = inflater.inflate(R.layout.fragment_contactsimport_list, container, false);
        Context context = mView.getContext();
        recyclerView = (RecyclerView) mView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));
        // mListener must already be set by onAttach at this point, and constructing the adapter
        // triggers the first empty-query load.
        addToChatAdapter = new GetContactsRecyclerViewAdapter(mListener);
        recyclerView.setAdapter(addToChatAdapter);
        // index scroller
        mIndexLayoutManager = (IndexLayoutManager) mView.findViewById(R.id.index_layout);
        // Binds the letter index to this RecyclerView so picking a letter scrolls the list.
        mIndexLayoutManager.attach(recyclerView);
        mView.findViewById(R.id.fab).setVisibility(View.GONE);
        mView.findViewById(R.id.pbcontainer).setVisibility(View.GONE);
        return mView;
    }

    // update the adapter values
    public void setContacts(String query) {
        // addToChatAdapter is only created in onCreateView, so search text can reach it only after
        // the view exists.
        addToChatAdapter.setContacts(query);
    }

    // set listener
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without OnSessionsListener fails here at attach time.
        if (context instanceof OnSessionsListener) {
            mListener = (OnSessionsListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void updateHolder(String updatingID) {
        // Walks every adapter position, but only rows that currently have a holder are touched.
        for (int i = 0; i < addToChatAdapter.getValues().size(); i++) {
            // RecyclerView returns null for positions not laid out on screen, so those rows are
            // skipped.
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                if (holder.mItem instanceof ContactInfo) {
                    ContactInfo contactInfo = holder.mItem;
                    if (updatingID.equals(ClientSingleton.getClassSingleton().getUserID(holder.mItem))) {
                        // update avatar
                        holder.avatarOnAttach();
                    }
                } else {
                    // Any item that is not a ContactInfo is treated as a session and matched first
                    // by its session id.
                    SessionInfo sessionInfo = (SessionInfo) (Object) holder.mItem;
                    if (updatingID.equals(sessionInfo.getSessionId())) {
                        // update avatar
                        holder.avatarOnAttach();
                    } else {
                        // A session with a single party also matches that party's user id; for
                        // example, a session whose only party is "42" refreshes when updatingID is
                        // "42".
                        if (sessionInfo.getParties().size() == 1 && updatingID.equals(sessionInfo.getParties().get(0).getUserID())) {
                            holder.avatarOnAttach();
                        }
                    }
                }
            }
        }
    }
}
