package smile.ringotel.it.settings.sipaccounts.fragments.add_provider;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.SipAccountsActivity;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnProviderClickListener}
 * interface.
 */
public class CreateSipProviderFragment extends Fragment {


    /**
     * Set in onAttach. The host must be SipAccountsActivity, or the cast throws
     * ClassCastException. It is also the adapter's click listener.
     */
    private SipAccountsActivity activity;
    private CreateSipProviderAdapter providerAdapter;
    private RecyclerView recyclerView;
    private RelativeLayout sipProgressBar;


    public static CreateSipProviderFragment newInstance() {
        return new CreateSipProviderFragment();
    }

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CreateSipProviderFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sipaccounts_list, container, false);

        // Set the adapter
            Context context = view.getContext();

            // The adapter uses this fragment for the progress bar and for resources.
            // sipProgressBar must be assigned before updateItems runs, because updateItems sets
            // its visibility.
            providerAdapter = new CreateSipProviderAdapter(activity, this);


            sipProgressBar = (RelativeLayout) view.findViewById(R.id.sipProgressBar);

            recyclerView = (RecyclerView) view.findViewById(R.id.list);

            MyLinearLayoutManager _mLinearLayoutManager = new MyLinearLayoutManager(recyclerView);
            _mLinearLayoutManager.setAutoMeasureEnabled(false);
            _mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            _mLinearLayoutManager.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
            recyclerView.setLayoutManager(_mLinearLayoutManager);
            recyclerView.setHasFixedSize(true);

            // Keeps up to 50 item views cached off screen.
            recyclerView.setItemViewCacheSize(50);
            recyclerView.setDrawingCacheEnabled(true);
            recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
            recyclerView.setAdapter(providerAdapter);

        // A failure while loading is only logged, and the view is returned with an empty list.
        try {
            providerAdapter.updateItems();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Valid only after onCreateView; before that sipProgressBar is null.
     */
    public void setSipProgressBar(int _visibility) {
        sipProgressBar.setVisibility(_visibility);
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Read here so it is set before onCreateView passes it to the adapter.
        activity = (SipAccountsActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnProviderClickListener {
        void onProviderClickListener(ProviderHeader item);
    }


}
