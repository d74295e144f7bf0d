/*
 * Shows a searchable list of contacts and sessions to pick from, with an index view linked to the
 * list. onAttach takes the host as the OnSessionsListener. onCreateView then builds the adapter
 * with that listener, and the adapter starts loading at once. setContacts re-runs the load with a
 * query string, and updateHolder refreshes the avatar on visible rows whose item matches an id.
 * Both rely on onCreateView having run, since that is where the adapter and list are created.
 */
package smile.ringotel.it.fragments.fragment_sessions.getcontacts;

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
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.ViewHolder;

/**
 * A fragment representing a list of Items.
 */
public class GetContactsFragment extends Fragment {

    private final int mColumnCount = 1;
    private static final String ARG_CONTACTS = "arg_contacts";
    private OnSessionsListener mListener;
    private View mView;
    private ObservableRecyclerView recyclerView;
    private final List<ContactInfo> mValues = new ArrayList<>();
    private GetContactsRecyclerViewAdapter addToChatAdapter;
    private Context context;
    private IndexLayoutManager mIndexLayoutManager;
    private TextInputEditText about;

    /**
     * Returns null before onCreateView has run.
     */
    public RecyclerView getRecyclerView() { return recyclerView; }
    public GetContactsFragment() {

    }

    /**
     * Creates the fragment without an arguments bundle.
     */
    public static GetContactsFragment newInstance(){
        return new GetContactsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_contactsimport_list, container, false);
        // Set the adapter
        Context contex = mView.getContext();
        recyclerView = (ObservableRecyclerView) mView.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new MyLinearLayoutManager(contex));
        // onAttach runs before onCreateView, so mListener already holds the host here. The
        // adapter's constructor starts a load with an empty query.
        addToChatAdapter = new GetContactsRecyclerViewAdapter(mListener);
        recyclerView.setAdapter(addToChatAdapter);
        // Colours the list's fast-scroll thumb and popup to match the app theme.
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.textColor));

        mIndexLayoutManager = (IndexLayoutManager) mView.findViewById(R.id.index_layout);
        // Links the index view to the same RecyclerView the adapter fills.
        mIndexLayoutManager.attach(recyclerView);

        // The shared layout includes a floating button and a progress container, and this screen
        // hides both.
        mView.findViewById(R.id.fab).setVisibility(View.GONE);
        mView.findViewById(R.id.pbcontainer).setVisibility(View.GONE);

        return mView;
    }

    /**
     * Throws NullPointerException if called before onCreateView, because the adapter does not
     * exist yet.
     */
    public void setContacts(String t){
        addToChatAdapter.setContacts(t);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement OnSessionsListener fails when it attaches, not later when
        // a row is clicked.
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
     * Walks every adapter position. findViewHolderForAdapterPosition returns null for rows that
     * are not laid out, so only on-screen rows are refreshed. Other rows pick up new data the next
     * time they are bound.
     */
    public void updateHolder(String id) {
        for (int i = 0; i < addToChatAdapter.getValues().size(); i++) {
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if(holder == null)
                continue;
            Object item = holder.mItem.getItem();
            if(item instanceof ContactInfo){
                ContactInfo ci = (ContactInfo) item;
                // A contact matches when its user id, as resolved by ClientSingleton, equals id.
                if(id.equals(ClientSingleton.getClassSingleton().getUserID(ci)))
                    holder.updateAttach();
            }
            else{
                // Any item that is not a contact is treated as a session.
                SessionInfo si = (SessionInfo) item;
                if(id.equals(si.getSessionId()))
                    holder.updateAttach();
                else {
                    // A one-party session also matches through its only party. For example, a chat
                    // whose single party has user id "42" refreshes when id is "42".
                    if(si.getParties().size() == 1){
                        ContactInfo ci = si.getParties().get(0);
                        if(id.equals(ci.getUserID()))
                            holder.updateAttach();
                    }
                }
            }
        }

    }
}
