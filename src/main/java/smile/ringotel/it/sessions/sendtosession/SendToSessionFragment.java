/*
 * Hosts the recycler list of contacts and sessions that SendToSessionActivity picks from, backed
 * by a SendToSessionRecyclerViewAdapter. newInstance stores the search flag and session id as
 * arguments, and onCreate reads them back. onCreateView builds the list, sets it up for index
 * scrolling or for a search field, and asks the adapter to load data for the session. The host
 * must implement OnAddToChatListFragmentInteractionListener, and it reaches the list and the
 * adapter through the public getters.
 */
package smile.ringotel.it.sessions.sendtosession;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.util.recylcerview.IndexLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;

public class SendToSessionFragment
        extends Fragment {
    private static final String ARG_CONTACTS = "arg_contacts";
    /**
     * Static, so it is shared by all instances; each onCreate overwrites it from the arguments,
     * and newInstance always stores false.
     */
    public static boolean withSessions;
    private final int mColumnCount = 1;
    private final List<ContactInfo> members = new ArrayList<>();
    private final List<ContactInfo> mValues = new ArrayList<>();
    private TextInputEditText about;
    private Context context;
    private boolean isSearchMode = false;
    private String sessionId;
    private OnAddToChatListFragmentInteractionListener mListener;
    private SendToSessionRecyclerViewAdapter addToChatAdapter;
    private ObservableRecyclerView recyclerView;

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public SendToSessionFragment() {
    }

    @SuppressWarnings("unused")
    public static SendToSessionFragment newInstance(boolean isSearchMode, String sessionId) {
        SendToSessionFragment fragment = new SendToSessionFragment();
        Bundle args = new Bundle();
        args.putBoolean("search", isSearchMode);
        args.putString("sessionId", sessionId);
        args.putBoolean("withSessions", false);
        fragment.setArguments(args);
        Log.e("GetSelNumberFromContactsFragment", "GetSelContactsActivity sid=" + sessionId);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: false flags and a null session id.
        if (getArguments() != null) {
            withSessions = getArguments().getBoolean("withSessions");
            isSearchMode = getArguments().getBoolean("search");
            sessionId = getArguments().getString("sessionId");
        }
        Log.e("GetSelNumberFromContactsFragment", "GetSelContactsActivity sessionId=" + sessionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.getsel_contacts_fragment_list, container, false);
        Context context = view.getContext();
        // recyclerView and addToChatAdapter are set only here, so their getters return null until
        // the view has been created.
        recyclerView = view.findViewById(R.id.recyclerview);
        // Set the adapter
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        addToChatAdapter = new SendToSessionRecyclerViewAdapter(isSearchMode);
        recyclerView.setAdapter(addToChatAdapter);
        recyclerView.setThumbColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupBgColor(getResources().getColor(R.color.colorPrimary));
        recyclerView.setPopupTextColor(getResources().getColor(R.color.textColor));
        // Search mode skips the index scroller and focuses the etAbout field instead. Its Done key
        // finishes the host activity, and other editor actions return false for default handling.
        if (!isSearchMode) {
            final IndexLayoutManager layoutManager = (IndexLayoutManager) view.findViewById(R.id.index_layout);
            layoutManager.attach(recyclerView);
        } else {
            about = (TextInputEditText) view.findViewById(R.id.etAbout);
            if (about != null) {
                about.requestFocus();
                about.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            getActivity().finish();
                            return true;
                        }
                        return false;
                    }
                });
            }
        }
        // Data is loaded only after the adapter is attached and the list is configured.
        addToChatAdapter.updateData(sessionId);
        return view;
    }

    public SendToSessionRecyclerViewAdapter getAddToChatAdapter() {
        return addToChatAdapter;
    }

    /**
     * Returns the typed text, or the field's hint when that text is empty. It returns an empty
     * string when there is no field, which is the case outside search mode.
     */
    public String getRequestInfo() {
        if (about == null) {
            return "";
        }
        String request = about.getText().toString();
        if (request.length() == 0) {
            request = about.getHint().toString();
        }
        return request;
    }

    @Override
    public void onAttach(Context context) {
        // Fails fast with a RuntimeException when the host does not implement the listener, so
        // mListener is non-null while the fragment is attached; onDetach clears it.
        super.onAttach(context);
        if (context instanceof OnAddToChatListFragmentInteractionListener) {
            mListener = (OnAddToChatListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Returns a new watcher on each call; nothing in this class attaches it to a field.
     */
    public SearchTextWatcher getSearchTextWatcher() {
        return new SearchTextWatcher();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnAddToChatListFragmentInteractionListener {
        void onAddToChatListFragmentInteraction(ContactInfo item);
        void onAddToChatListFragmentInteraction(int position, boolean visible);
    }

    /**
     * Filters the adapter's rows on every edit, by case-insensitive substring: contacts match by
     * name and other rows by toString. Example: typing "Bo" keeps "Bob" and "Robot".
     */
    private class SearchTextWatcher
            implements TextWatcher {

        public SearchTextWatcher() {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String txt = s.toString().toLowerCase();
            // With empty text every name contains the empty string, so the loop below adds every
            // index and its final update lists all rows.
            if ((s==null) || (s.length() == 0)) {
                getAddToChatAdapter().updateVisibleRows(null);
            }
            List<Integer> visbleRowsIndexes = new ArrayList<>();
            List values = getAddToChatAdapter().getValues();
            for (int i = 0, n = values.size(); i < n; i++) {
                String name = (values.get(i) instanceof ContactInfo) ? ((ContactInfo)values.get(i)).getName() : values.get(i).toString();
                if (name.toLowerCase().contains(txt.toLowerCase())) {
                    visbleRowsIndexes.add(i);
                }
            }
            getAddToChatAdapter().updateVisibleRows(visbleRowsIndexes);
        }
    }
}
