/*
 * Shows a RecyclerView filled by MyItemRecyclerViewAdapter, which gets the host as its listener.
 * The host is checked in onAttach, which runs before onCreateView, so the adapter is built with
 * it. The list is set up once per view and is not reloaded on resume.
 */
package smile.ringotel.it.settings.headers;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.ringotel.it.R;

/**
 * The headers of the settings screen. A tap passes the row's position to the host, which must
 * implement OnListFragmentInteractionListener.
 */
public class HeadesFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    public HeadesFragment() {
    }

    public static HeadesFragment newInstance() {
        return new HeadesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sipaccounts_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setAdapter(new MyItemRecyclerViewAdapter(mListener));
        return view;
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

        void onListFragmentInteraction(int position);
    }
}
