/*
 * Shows the SIP trunk groups in an expandable list. onCreateView builds a
 * CustomExpandableListAdapter from this fragment and the host listener, then asks it to collect
 * trunks. onAttach must run first, because it stores the host activity and the listener that the
 * adapter receives. After the view exists, the host refreshes the list through updateTrunks and
 * shows or hides the progress overlay through setSipProgressBar.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.group_trunks;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.Map;

import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.SipAccountsActivity;

public class GroupTrunkFragment extends Fragment {
    private SipAccountsActivity activity;
    private OnAccountEnabledFragmentInteractionListener mListener;
    private CustomExpandableListAdapter expandableListAdapter;
    private ExpandableListView expandableListView;
    private RelativeLayout sipProgressBar;

    public GroupTrunkFragment() {
    }

    @SuppressWarnings("unused")
    public static GroupTrunkFragment newInstance() {
        return new GroupTrunkFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_sipaccounts_grouplist, container, false);
        sipProgressBar = view.findViewById(R.id.sipViewProgressBar);
        expandableListView = (ExpandableListView) view.findViewById(R.id.expandableListView);
        // The adapter gets the listener value stored by onAttach. Setting the field to null in
        // onDetach does not change the reference the adapter was given.
        expandableListAdapter = new CustomExpandableListAdapter(this, mListener);
        expandableListView.setAdapter(expandableListAdapter);
        // Expansion is toggled by hand here. Returning the result of collapseGroup or expandGroup
        // marks the click as handled, so the list's default toggle does not also run.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                if (expandableListView.isGroupExpanded(groupPosition)) {
                    return expandableListView.collapseGroup(groupPosition);
                } else {
                    return expandableListView.expandGroup(groupPosition);
                }
            }
        });
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Returning false leaves child clicks unhandled, so the default ExpandableListView
                // handling still applies.
                return false;
            }
        });

        expandableListAdapter.collectTrunks();

        return view;
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE. Before onCreateView the
     * overlay field is null, so calling this then throws a NullPointerException.
     */
    public void setSipProgressBar(int visible){
        sipProgressBar.setVisibility(visible);
    }

    /**
     * The null check turns a refresh requested before the view exists into a no-op.
     */
    public void updateTrunks(){
        if (expandableListAdapter!=null)
            expandableListAdapter.collectTrunks();
    }

    public ExpandableListView getExpandableListView(){
        return expandableListView;
    }
    public SipAccountsActivity getSipActivity(){return activity;}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast runs before the listener check, so a host that is not a SipAccountsActivity
        // fails with a ClassCastException.
        activity =(SipAccountsActivity)context;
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
     * The host receives switch toggles with the item map, the new checked state and the adapter's
     * row holder; edit requests carry only the item map.
     */
    public interface OnAccountEnabledFragmentInteractionListener {
        void onAccountEnabledFragmentInteractionListener(Map item, boolean switchChecked, CustomExpandableListAdapter.ViewHolder viewHolder);
        void onAccountEditFragmentInteractionListener(Map item);
    }
}
