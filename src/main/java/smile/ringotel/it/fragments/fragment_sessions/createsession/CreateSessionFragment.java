/*
 * Shows the contacts a user can pick when creating a chat session. The host activity must be a
 * CreateSessionActivity that also implements OnSessionsListener. onAttach stores the host as
 * context and listener before onCreateView builds the recycler view, its adapter and the letter
 * index bar. onViewCreated then starts the list load. setContacts passes search text to the
 * adapter, and updateHolder refreshes the rows that match a session id.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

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
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.ViewHolder;

public class CreateSessionFragment extends Fragment {

    private static final String ARG_CONTACTS = "arg_contacts";
    private final int mColumnCount = 1;
    private View mView;
    private CreateSessionRecyclerViewAdapter addToChatAdapter;
    private OnSessionsListener mListener;
    private IndexLayoutManager mIndexLayoutManager;
    private ObservableRecyclerView recyclerView;
    /**
     * Set in onAttach; the cast there throws ClassCastException if the host is any other activity.
     */
    private CreateSessionActivity context;

    public CreateSessionFragment() {
    }

    public RecyclerView getRecyclerView(){
        return recyclerView;
    }

    public static CreateSessionFragment newInstance() {
        return new CreateSessionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_contactsimport_list, container, false);
        recyclerView = mView.findViewById(R.id.recyclerview);

        // Set the adapter
        recyclerView.setLayoutManager(new MyLinearLayoutManager(this.context));
        // mListener is already set here, because onAttach runs before onCreateView in the fragment
        // lifecycle.
        addToChatAdapter = new CreateSessionRecyclerViewAdapter(mListener);
        recyclerView.setAdapter(addToChatAdapter);

        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(this.getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(this.getResources().getColor(R.color.textColor));

        mIndexLayoutManager = mView.findViewById(R.id.index_layout);
        // Attaching links the index bar to this list, so the bar can drive scrolling by letter.
        mIndexLayoutManager.attach(recyclerView);

        // The layout is shared with another list screen, so its button and progress container are
        // hidden here.
        mView.findViewById(R.id.fab).setVisibility(View.GONE);
        mView.findViewById(R.id.pbcontainer).setVisibility(View.GONE);
        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The load runs on a pool thread, so the rows appear only after the adapter posts the
        // result back to the main thread.
        addToChatAdapter.updateContactList();
    }

    public void setContacts(String name) {
        // An empty name restores the full list and reloads it; other text is filtered after a 200
        // ms pause.
        addToChatAdapter.searchContacts(name);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = (CreateSessionActivity) context;
        mListener = (OnSessionsListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Only positions that have a bound view holder return non-null from
     * findViewHolderForAdapterPosition; other rows are skipped and show current state when bound.
     * A contact matches by its user id. A session matches by its own id or, when it has exactly
     * one party, by that party's user id, so a one-to-one session "s1" with party "u7" refreshes
     * for either "s1" or "u7".
     */
    public void updateHolder(String sessionId){
        for(int i = 0; i<addToChatAdapter.getValues().size(); i++){
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if(holder!=null){
                // mItem is assigned in the adapter's onBindViewHolder.
                AddItemObject itemObject = holder.mItem;
                if (itemObject.getItem() instanceof ContactInfo) {
                    ContactInfo contactInfo = (ContactInfo) itemObject.getItem();
                    if(sessionId.equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))){
                        holder.updateAttach();
                    }
                }else if (itemObject.getItem() instanceof SessionInfo) {
                    SessionInfo sinfo = (SessionInfo) itemObject.getItem();
                    if(sessionId.equals(sinfo.getSessionId())){
                        holder.updateAttach();
                    } else if(sinfo.getParties().size()==1 && sessionId.equals(sinfo.getParties().get(0).getUserID())){
                        holder.updateAttach();
                    }
                }
            }
        }
    }
}
