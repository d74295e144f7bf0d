/*
 * Hosts the contact-selection list in a RecyclerView with a letter index bar. newInstance packs
 * the members, parties and public-only flag into arguments, and onCreate unpacks them.
 * onCreateView then builds a GetSelectedContactsAdapter from them. The host activity must
 * implement OnAddContactListener, and onAttach stores it as both the listener and the activity.
 * When that activity is PRCreateSessionActivity, scrolling toggles its create-session control.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.util.MyParsel;
import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createsession.PRCreateSessionActivity;

public class GetSelectedContactsFragment extends Fragment {

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_MEMBERS = "arg_members";
    private static final String ARG_PARTIES = "arg_parties";
    private static final String ARG_PUBLIC = "arg_public";
    private final int mColumnCount = 1;
    private OnAddContactListener mListener;
    private IndexLayoutManager mIndexLayoutManager;
    private final List<ContactInfo> mValues = new ArrayList<>();
    /**
     * Raw lists unpacked from the arguments. members go to the adapter as-is, and parties become
     * its items.
     */
    private final List members = new ArrayList();
    private final List parties = new ArrayList();
    private GetSelectedContactsAdapter addToChatAdapter;
    private boolean onlyPublic;
    private RecyclerView recyclerView;
    private Activity activity;

    public  RecyclerView getRecyclerView(){
        return recyclerView;
    }

    public GetSelectedContactsFragment() {
    }

    @SuppressWarnings("unused")
    public static GetSelectedContactsFragment newInstance(List members,
                                                          List parties, boolean onlyPublic) {
        GetSelectedContactsFragment fragment = new GetSelectedContactsFragment();
        Bundle args = new Bundle();
        MyParsel myMembrs = new MyParsel();
        myMembrs.setList(members);
        MyParsel partiesParcel = new MyParsel();
        partiesParcel.setList(parties);

        args.putSerializable(ARG_MEMBERS, myMembrs);
        args.putSerializable(ARG_PARTIES, partiesParcel);
        args.putBoolean(ARG_PUBLIC, onlyPublic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both lists stay empty and onlyPublic stays false.
        if (getArguments() != null) {
            MyParsel membersParcel = (MyParsel) getArguments().getSerializable(ARG_MEMBERS);
            members.addAll(membersParcel.getList());
            MyParsel partiesParcel = (MyParsel) getArguments().getSerializable(ARG_PARTIES);
            parties.addAll(partiesParcel.getList());

            onlyPublic =  getArguments().getBoolean(ARG_PUBLIC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);

        // Set the adapter
        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Reset from parties on every view creation, so a recreated view starts from the same
        // items.
        mValues.clear();
        mValues.addAll(parties);

        // activity is set in onAttach, which runs before onCreateView.
        if(activity instanceof PRCreateSessionActivity){
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The scroll listener is added only when there are parties to show.
            if(layoutManager instanceof LinearLayoutManager && !mValues.isEmpty()){
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager)layoutManager;
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // The create-session control is shown only while the list is scrolled to the top
                        int position = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                        // While the activity has a search string, the control's visibility is left
                        // unchanged.
                        if(!((PRCreateSessionActivity) activity).isHasSearchString()) {
                            if(position == 0){
                                ((PRCreateSessionActivity) activity).setCreateSessionVisibility(View.VISIBLE);
                            }else{
                                ((PRCreateSessionActivity) activity).setCreateSessionVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        }

        // The adapter copies these lists and keeps mListener as it is now, so it must be created
        // after onAttach.
        addToChatAdapter = new GetSelectedContactsAdapter(mValues, members, mListener, onlyPublic);
        recyclerView.setAdapter(addToChatAdapter);
        mIndexLayoutManager = view.findViewById(R.id.index_layout);
        // The index bar is attached only after the adapter is set on the RecyclerView.
        mIndexLayoutManager.attach(recyclerView);

        return view;
    }

    /**
     * Forwards the search to the adapter. It needs onCreateView to have run, since
     * addToChatAdapter is null before then.
     */
    public void setContacts(String searchText) {
        addToChatAdapter.setContacts(searchText);
    }

    public GetSelectedContactsAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not an OnAddContactListener is rejected with a RuntimeException. A host
        // that is one is also cast to Activity.
        if (context instanceof OnAddContactListener) {
            mListener = (OnAddContactListener) context;
            this.activity = (Activity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the fragment's reference is cleared. An existing adapter keeps its own listener.
        mListener = null;
    }

}
