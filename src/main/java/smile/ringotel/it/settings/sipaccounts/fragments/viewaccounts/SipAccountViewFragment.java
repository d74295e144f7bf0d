/*
 * Shows SIP trunks in a vertical RecyclerView backed by SAViewRecyclerViewAdapter. The fragment
 * also holds the progress overlay that the adapter's background task shows and hides. onAttach
 * must run before onCreateView, because the listener it stores is handed to the adapter there.
 * updateTrunks, addTrunk and getTrunks pass through to that adapter, so they need the view to
 * exist.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.viewaccounts;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;

public class SipAccountViewFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private final int mColumnCount = 1;

    private OnAccountEnabledFragmentInteractionListener mListener;
    private SAViewRecyclerViewAdapter saViewRecyclerViewAdapter;
    private RecyclerView recyclerView;
    private RelativeLayout sipProgressBar;
    private List<ContactInfo> members;

    public SipAccountViewFragment() {
    }

    @SuppressWarnings("unused")
    public static SipAccountViewFragment newInstance() {
        return new SipAccountViewFragment();
    }

    public RecyclerView getRecyclerView(){
        return recyclerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sipaccounts_list, container, false);

        sipProgressBar=view.findViewById(R.id.sipProgressBar);

        // Set the adapter
        view.getContext();

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        MyLinearLayoutManager layoutManager = new MyLinearLayoutManager(recyclerView);
        // Auto-measure is turned off on the layout manager before it is attached to the list.
        layoutManager.setAutoMeasureEnabled(false);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.setOverScrollMode(RecyclerView.OVER_SCROLL_ALWAYS);
        recyclerView.setLayoutManager(layoutManager);

        // Declares that adapter changes never change the RecyclerView's own size, so those changes
        // do not trigger a re-layout of the view itself.
        recyclerView.setHasFixedSize(true);
        // Up to 50 off-screen rows are kept bound before being handed to the recycled pool.
        recyclerView.setItemViewCacheSize(50);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);

        saViewRecyclerViewAdapter = new SAViewRecyclerViewAdapter(mListener, this);
        recyclerView.setAdapter(saViewRecyclerViewAdapter);

        // The first load is wrapped in a try so that a connector failure still lets the view be
        // returned.
        try{
            saViewRecyclerViewAdapter.updateItems();
        }catch (Exception e){e.printStackTrace();}

        return view;
    }

    /**
     * Called by the adapter's task with View.VISIBLE before loading and View.GONE afterwards.
     */
    public void setSipProgressBar(int visible){
        sipProgressBar.setVisibility(visible);
    }

    public void addTrunk(Map trunk){
        // There is no null guard here, so a call before onCreateView throws a
        // NullPointerException.
        saViewRecyclerViewAdapter.addTrunk(trunk);
    }

    public void updateTrunks(){
        try{
        // A call before the adapter exists throws a NullPointerException, which is caught and only
        // printed.
        saViewRecyclerViewAdapter.updateItems();
        }catch (Exception e){e.printStackTrace();}
    }

    public List<Map> getTrunks(){
        // Returns the adapter's live list, so the caller sees later refreshes.
        return saViewRecyclerViewAdapter.getValues();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnAccountEnabledFragmentInteractionListener) {
            mListener = (OnAccountEnabledFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Toggles pass the row's map and its holder; edit requests pass only the map.
     */
    public interface OnAccountEnabledFragmentInteractionListener {
        void onAccountEnabledFragmentInteractionListener(Map item, SAViewRecyclerViewAdapter.ViewHolder holder);
        void onAccountEditFragmentInteractionListener(Map item);
    }
}
