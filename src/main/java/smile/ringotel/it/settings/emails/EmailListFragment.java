/*
 * Shows a RecyclerView whose adapter is created with the host as its listener and asked to reload
 * the channels on every resume. onAttach, which runs before onCreateView, requires the host to
 * implement the listener, so the adapter gets the host when the view is built.
 */
package smile.ringotel.it.settings.emails;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import smile.ringotel.it.R;

/**
 * The e-mail channels of the user, read from the server each time the list is shown. A tap opens
 * the channel's settings in the host, which must implement OnListFragmentInteractionListener.
 */
public class EmailListFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;
    /**
     * Kept as a field because onResume, which runs after onCreateView, refreshes it.
     */
    private EmailsRecyclerViewAdapter adapter;

    public EmailListFragment() {
    }

    public static EmailListFragment newInstance() {
        return new EmailListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sipaccounts_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        adapter = new EmailsRecyclerViewAdapter(mListener);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the list is reloaded each time the fragment
        // comes back to the foreground.
        adapter.updateEmails("");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // A host without the listener fails here, at attach, rather than at the first tap.
            throw new RuntimeException(context + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to the host after detach.
        mListener = null;
    }

    public interface OnListFragmentInteractionListener {

        /**
         * The settings map of the tapped channel.
         */
        void onEditEmailSettings(Map settings);
    }
}
