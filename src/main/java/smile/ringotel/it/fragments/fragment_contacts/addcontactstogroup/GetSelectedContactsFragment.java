/*
 * Hosts the recycler view for choosing contacts and wires it to a GetSelectedContactsAdapter and a
 * side letter index. Callers fill in members and session parties with setMembers and
 * setSessionParties before the view is created. onCreateView copies the parties into mValues and
 * hands them, with the members, to a new adapter, which copies them again. The host activity must
 * implement OnAddToChatListFragmentInteractionListener; onAttach stores it for the adapter.
 * setContacts forwards a search text, and updateHolder refreshes avatars of bound rows for a given
 * user or session id.
 */
package smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.holder.ViewHolder;

public class GetSelectedContactsFragment extends Fragment {

    private static final String ARG_MODE = "arg_mode";
    private static final String ARG_CONTACTS = "arg_contacts";
    private final int mColumnCount = 1;
    private OnAddToChatListFragmentInteractionListener mListener;
    private ObservableRecyclerView recyclerview;
    private GetSelectedContactsAdapter mGetSelectedContactsAdapter;

    private IndexLayoutManager mIndexLayoutManager;

    private final List<ContactInfo> members = new ArrayList<>();
    private final List<ContactInfo> parties = new ArrayList<>();
    private final List<ContactInfo> mValues = new ArrayList<>();

    /**
     * Appends rather than replaces; only lists given before onCreateView reach the adapter.
     */
    public void setMembers(List<ContactInfo> members) {
        this.members.addAll(members);
    }

    public void setSessionParties(List<ContactInfo> parties) {
        this.parties.addAll(parties);
    }

    public RecyclerView getRecyclerView() {
        return recyclerview;
    }

    public static GetSelectedContactsFragment newInstance() {
        return new GetSelectedContactsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerview = view.findViewById(R.id.recyclerview);

        recyclerview.setLayoutManager(new MyLinearLayoutManager(context));
        mValues.clear();
        mValues.addAll(parties);
        // An empty parties list leaves the adapter to load the full contact list itself.
        mGetSelectedContactsAdapter = new GetSelectedContactsAdapter(mValues, members, mListener);
        recyclerview.setAdapter(mGetSelectedContactsAdapter);
        recyclerview.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerview.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerview.setPopupTextColor(getResources().getColor(R.color.listsColor));

        mIndexLayoutManager = (IndexLayoutManager) view.findViewById(R.id.index_layout);
        mIndexLayoutManager.attach(recyclerview);

        return view;
    }

    /**
     * Needs onCreateView to have run, because the adapter is created there.
     */
    public void setContacts(String search) {
        mGetSelectedContactsAdapter.setContacts(search);
    }

    public GetSelectedContactsAdapter getAddToChatAdapter() {
        return mGetSelectedContactsAdapter;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws when the host does not implement the listener, so this fragment can only be
        // attached to such a context.
        if (context instanceof OnAddToChatListFragmentInteractionListener) {
            mListener = (OnAddToChatListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The adapter keeps the listener it received at construction; only this field is cleared.
        mListener = null;
    }

    public interface OnAddToChatListFragmentInteractionListener {
        void onAddToChatListFragmentInteraction(int pos, boolean checked);

        void onAddToChatListFragmentInteraction(ContactInfo contactUser);
    }

    /**
     * Only rows with a bound holder are refreshed, because findViewHolderForAdapterPosition
     * returns null for rows that are not laid out.
     */
    public void updateHolder(String userId) {
        for (int i = 0; i < mGetSelectedContactsAdapter.getValues().size(); i++) {
            ViewHolder viewHolder = (ViewHolder) recyclerview.findViewHolderForAdapterPosition(i);
            if (viewHolder == null) {
                continue;
            }
            Object object = viewHolder.mItem;
            if (object instanceof ContactInfo) {
                ContactInfo contactUser = viewHolder.mItem;
                // Contact rows match on the user id that ClientSingleton gives for the contact.
                String mUserId = ClientSingleton.getClassSingleton().getUserID(viewHolder.mItem);
                if (userId.equals(mUserId)) {
                    viewHolder.avatarOnAttach();
                }
            } else {
                // Any other item is treated as a SessionInfo and matches either on its session id
                // or on the user id of its single party.
                SessionInfo sessionInfo = (SessionInfo) (Object) viewHolder.mItem;
                if (userId.equals(sessionInfo.getSessionId())) {
                    viewHolder.avatarOnAttach();
                } else if (sessionInfo.getParties().size() == 1 && userId.equals(sessionInfo.getParties().get(0).getUserID())) {
                    viewHolder.avatarOnAttach();
                }
            }
        }
    }

}
