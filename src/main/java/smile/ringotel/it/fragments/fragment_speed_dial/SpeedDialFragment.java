/*
 * Shows the speed-dial tab: inflates the tab layout, then in onViewCreated builds the list with a
 * layout manager and a SpeedDialRecyclerViewAdapter that gets the main activity as its click
 * listener. The refresh hooks from BaseFragment (first update, update, state change) are forwarded
 * to that adapter. Each hook checks the adapter for null, so a call made before the view is
 * created, or after wiring failed before the adapter was built, does nothing.
 */
package smile.ringotel.it.fragments.fragment_speed_dial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import smile.MainActivity;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.scrollrecyclerlistview.SmoothScrollLinearLayoutManager;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;

/**
 * use the {@link SpeedDialFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SpeedDialFragment extends BaseFragment {
    /**
     * Set in create to the main activity, which the adapter receives for item interactions.
     */
    private OnSpeedDialFragmentInteractionListener mListener;
    private SpeedDialRecyclerViewAdapter contactsRecyclerViewAdapter;
    private SmoothScrollLinearLayoutManager linearLayoutManager;
    public SpeedDialFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SpeedDialFragment.
     */
    public static SpeedDialFragment newInstance() {
        return new SpeedDialFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container ,savedInstanceState);
        return inflater.inflate(R.layout.fragment_tab_speed_dial, container, false);
    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        getArguments();
        create(view);
    }
    @Override
    public void onResume() {
        super.onResume();
        // The first load is started on resume only while the activity reports tab 5 as current, so
        // resuming with another tab showing collects nothing.
        if(getMainActivity().getCurrentTab() == 5)firstUpdateOfFragment();
    }
    @Override
    public void firstUpdateOfFragment(){
        // The adapter itself checks whether anything is visible before it collects again.
        if(contactsRecyclerViewAdapter != null) contactsRecyclerViewAdapter.firstUpdate();
    }
    @Override
    public void updateFragment(){
        if(contactsRecyclerViewAdapter != null)contactsRecyclerViewAdapter.updateSpeedDialList();
    }


    /**
     * Called once per view from onViewCreated; the adapter field is assigned inline so the
     * fragment and the RecyclerView share one adapter instance.
     */
    private void create(View view){
        final MainActivity mainActivity = getMainActivity();
        mListener = mainActivity;
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewSpeedDial);
        try {
            recyclerView.setLayoutManager(new MyLinearLayoutManager(recyclerView));
            recyclerView.setAdapter(contactsRecyclerViewAdapter = new SpeedDialRecyclerViewAdapter(this, mListener));
            super.setRecyclerView(recyclerView,mainActivity);
        }catch (Exception e){
            // Any failure while wiring the list is only printed and raises the static needRefresh
            // flag on MainActivity.
            MainActivity.needRefresh = true;
            e.printStackTrace();
        }
    }

    @Override
    public boolean isItemsListEmpty() {
        // Reports non-empty regardless of what the adapter holds.
        return false;
    }
    @Override
    public void clearCachedValues(){}
    public void stateChanged(){
        // Rebinds every row with the current list, without collecting contacts again.
        if(contactsRecyclerViewAdapter != null) contactsRecyclerViewAdapter.updateBLFContact();
    }
}
