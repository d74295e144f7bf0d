/*
 * Fragment that holds the contact list for the create-chat screen. onAttach takes the host
 * activity as its OnSessionsListener, and onCreateView builds a recycler view with a fast-scroll
 * thumb, an alphabet index bar and a GetContactsRecyclerViewAdapter given that listener, so row
 * taps reach the activity. The host then drives it through setContacts for search and updateHolder
 * for avatar changes, both of which use the adapter created in onCreateView.
 */
package smile.ringotel.it.sessions.createsession;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.sessions.createsession.sessionholder.ViewHolder;

public class GetContactsFragment extends Fragment {


    private static final String ARG_CONTACTS = "arg_contacts";
    private final int mColumnCount = 1;
    private final List<ContactInfo> mValues = new ArrayList<>();
    private View mView;
    private Context context;

    /**
     * Side letter index bar, linked to the recycler view in onCreateView.
     */
    private IndexLayoutManager mIndexLayoutManager;
    private ObservableRecyclerView recyclerView;
    /**
     * Assigned in onAttach, which runs before onCreateView, so the adapter receives a non-null
     * listener.
     */
    private OnSessionsListener mListener;
    private TextInputEditText about;

    private GetContactsRecyclerViewAdapter addToChatAdapter;

    /**
     * Null until onCreateView has run.
     */
    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    public static GetContactsFragment newInstance() {
        return new GetContactsFragment();
    }

    public GetContactsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_contactsimport_list, container, false);
        Context context = mView.getContext();
        recyclerView = (ObservableRecyclerView) mView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));
        // Constructing the adapter immediately starts loading the unfiltered contact list.
        addToChatAdapter = new GetContactsRecyclerViewAdapter(mListener);
        recyclerView.setAdapter(addToChatAdapter);
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.textColor));
        mIndexLayoutManager = (IndexLayoutManager) mView.findViewById(R.id.index_layout);
        mIndexLayoutManager.attach(recyclerView);

        // The floating button and the progress container in the layout are hidden because this
        // screen does not use them.
        mView.findViewById(R.id.fab).setVisibility(View.GONE);
        mView.findViewById(R.id.pbcontainer).setVisibility(View.GONE);

        return mView;
    }


    /**
     * Depends on onCreateView having created the adapter; calling it earlier would dereference a
     * null adapter.
     */
    public void setContacts(String searchString) {
        addToChatAdapter.setContacts(searchString);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnSessionsListener; any other host makes attachment fail with a
        // RuntimeException.
        if (context instanceof OnSessionsListener) {
            mListener = (OnSessionsListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Walks every adapter position but refreshes only rows currently bound to a view, since
     * findViewHolderForAdapterPosition returns null for rows off screen; those pick up fresh data
     * when next bound. A row matches when the id equals its contact's user id, its session id, or
     * the user id of the only party of a one-party session. Example: id "42" refreshes a contact
     * row whose getUserID gives "42" and a session with exactly one party whose user id is "42".
     */
    public void updateHolder(String id) {
        for (int i = 0; i < addToChatAdapter.getValues().size(); i++) {
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                Object object = holder.mItem;
                if (object instanceof ContactInfo) {
                    ContactInfo contactInfo = (ContactInfo) object;
                    if (id.equals(ClientSingleton.getClassSingleton().getUserID(holder.mItem))) {
                        holder.updateAttach();
                    }
                } else {
                    SessionInfo sessionInfo = (SessionInfo) object;
                    if (id.equals(sessionInfo.getSessionId())) {
                        holder.updateAttach();
                    } else {
                        if (sessionInfo.getParties().size() == 1) {
                            ContactInfo contactInfo = sessionInfo.getParties().get(0);
                            if (id.equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                                holder.updateAttach();
                            }
                        }
                    }
                }
            }
        }
    }
}
