/*
 * Shows a selectable list of contacts, and in some modes group chats, using
 * GetSelContactsRecyclerViewAdapter. newInstance stores the flags in the argument bundle, onCreate
 * reads them back, and onCreateView builds the adapter from them and starts its first background
 * load with an empty search. Picks are kept in the static checkedItems list, which the adapter
 * edits and which outlives any single fragment instance. In search mode the etAbout field is
 * focused and getRequestInfo reads it; otherwise an index bar is attached for jumping by letter.
 */
package smile.ringotel.it.fragments.getselected;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import smile.ringotel.it.fragments.getselected.holder.SelViewHolder;

/**
 * A fragment representing a list of contacts and group chats to select from.
 */
public class GetSelContactsFragment extends Fragment {

    private static final String ARG_CONTACTS = "arg_contacts";
    private final int mColumnCount = 1;
    /**
     * Shared by every instance and by the adapter, which adds and removes ContactInfo or
     * SessionInfo objects here; being static, it is not cleared when the fragment is recreated.
     */
    public static List checkedItems = new ArrayList();
    private GetSelContactsRecyclerViewAdapter addToChatAdapter;
    private Context context;
    private ObservableRecyclerView recyclerView;
    private TextInputEditText about;
    private String sessionId;
    private boolean isSearchMode = false;
    private boolean isOnlyContacts = false;
    private boolean isOnlyCanReceiveMessages;
    private IndexLayoutManager mIndexLayoutManager;
    private boolean isSingleSelection;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment.
     */
    public GetSelContactsFragment() {

    }


    @SuppressWarnings("unused")
    public static GetSelContactsFragment newInstance(boolean search, String sessionId, boolean isOnlyContacts) {
        // Passes true for isOnlyCanReceiveMessages and false for isSingleSelection, so several
        // items can be checked; the adapter applies isOnlyContacts before the receive-messages
        // rule.
        return newInstance(search, sessionId, isOnlyContacts, true, false);
    }

    @SuppressWarnings("unused")
    public static GetSelContactsFragment newInstance(boolean search, String sessionId, boolean isOnlyContacts, boolean isOnlyCanReceiveMessages, boolean isSingleSelection) {
        GetSelContactsFragment fragment = new GetSelContactsFragment();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate.
        args.putBoolean("search", search);
        args.putString("sessionId", sessionId);
        args.putBoolean("onlyContacts", isOnlyContacts);
        args.putBoolean("isOnlyCanReceiveMessages", isOnlyCanReceiveMessages);
        args.putBoolean("isSingleSelection", isSingleSelection);
        fragment.setArguments(args);

        return fragment;
    }

    public boolean isOnlyCanReceiveMessages() {
        return isOnlyCanReceiveMessages;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isSearchMode = getArguments().getBoolean("search");
            sessionId = getArguments().getString("sessionId");
            isOnlyContacts = getArguments().getBoolean("onlyContacts", false);
            // The true defaults apply only to a bundle that lacks these keys; with no bundle at
            // all, both fields keep their false initial values.
            isOnlyCanReceiveMessages = getArguments().getBoolean("isOnlyCanReceiveMessages", true);
            isSingleSelection = getArguments().getBoolean("isSingleSelection", true);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);

        // Set the adapter
        Context context = view.getContext();

        recyclerView = view.findViewById(R.id.recyclerview);//ObservableRecyclerView

        recyclerView.setLayoutManager(new MyLinearLayoutManager(context));
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        // The larger view cache is applied only when the layout is not right-to-left.
        if(!getResources().getBoolean(R.bool.is_rtl)) {
            recyclerView.setItemViewCacheSize(50);
        }
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.listsColor));
        // The adapter keeps this fragment so its holders and updateHolder can reach
        // getRecyclerView.
        addToChatAdapter = new GetSelContactsRecyclerViewAdapter(this, isSearchMode, isOnlyContacts, isOnlyCanReceiveMessages, isSingleSelection);
        recyclerView.setAdapter(addToChatAdapter);

        // The index bar is used only outside search mode; in search mode the text field is focused
        // instead.
        if (!isSearchMode){
            mIndexLayoutManager = view.findViewById(R.id.index_layout);
            mIndexLayoutManager.attach(recyclerView);
        }else{
            about = view.findViewById(R.id.etAbout);
            if(about != null) {
                about.requestFocus();
            }
        }

        // The adapter fills its rows in a background task, so the list stays empty until that
        // task's onPostExecute runs.
        addToChatAdapter.updateData(sessionId, "");

        return view;
    }

    @SuppressWarnings("unused")
    public GetSelContactsRecyclerViewAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }

    /**
     * Falls back to the hint when the field is empty. Requires about, which is assigned only in
     * search mode.
     */
    public String getRequestInfo() {
        String text = about.getText().toString();
        if (text.length() == 0){
            text = about.getHint().toString();
        }
        return text;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Scans every adapter position but touches only laid-out rows, since
     * findViewHolderForAdapterPosition returns null for the rest. A contact row matches on its
     * user id; a session row matches on its session id or, for a one-party session, on that
     * party's user id. E.g. with userId "u1", a chat whose only party is u1 also gets its avatar
     * refreshed.
     */
    public void updateHolder(String userId) {
        for (int i = 0; i < getAddToChatAdapter().getValues().size(); i++) {
            SelViewHolder holder = (SelViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                if (holder.mItem instanceof ContactInfo) {
                    ContactInfo contact = (ContactInfo) holder.mItem;
                    if (userId.equals(ClientSingleton.getClassSingleton().getUserID(contact))) {
                        holder.updateAvatar();
                    }
                } else {
                    // Any row that is not a contact is treated as a SessionInfo, matching what the
                    // adapter loads.
                    SessionInfo session = (SessionInfo) holder.mItem;
                    if (userId.equals(session.getSessionId())) {
                        holder.updateAvatar();
                    } else {
                        if (session.getParties().size() == 1 && userId.equals(session.getParties().get(0).getUserID())) {
                            holder.updateAvatar();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the list after each edit, using the lower-cased text as the filter; an empty field
     * reloads with no filter.
     */
    class SearchTextWatcher implements TextWatcher {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void afterTextChanged(Editable s) {
            String text = s.toString().toLowerCase();
            if (s == null || s.length() == 0) {
                getAddToChatAdapter().updateData(sessionId, "");
            }
            getAddToChatAdapter().updateData(sessionId, text);
        }
    }

}
