/*
 * Lists SIP trunks or accounts as maps, one row each with a name, a status or balance line and an
 * enable switch. updateItems first fills the list right away from the current user's "trunks"
 * property. If the user's state is non-zero, it then starts a background task that loads trunks
 * from the connector, or SIP accounts when there are none. That task attaches each account's
 * balance and replaces the list on the UI thread. Every list change is announced through
 * notifyDataSetChanged posted on mHandler. Toggling a row's switch writes "state" into its map and
 * reports the change to the listener.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.viewaccounts;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.Trunk;

public class SAViewRecyclerViewAdapter extends RecyclerView.Adapter<SAViewRecyclerViewAdapter.ViewHolder> {

    /**
     * Backing list shared by updateItems, addTrunk, the task's onPostExecute and callers of
     * getValues, which get the live list rather than a copy.
     */
    private final List<Map> mValues;
    private final SipAccountViewFragment sipAccountViewFragment;

    private final SipAccountViewFragment.OnAccountEnabledFragmentInteractionListener mListener;
    private final Handler mHandler;

    public SAViewRecyclerViewAdapter(SipAccountViewFragment.OnAccountEnabledFragmentInteractionListener listener, SipAccountViewFragment sipAccountViewFragment) {
        mValues=new ArrayList<>();
        // The Handler binds to the looper of the thread that builds the adapter, which is the main
        // thread when built in onCreateView.
        mHandler = new Handler();
        mListener = listener;
        this.sipAccountViewFragment=sipAccountViewFragment;
    }

    public void updateItems(){
        mValues.clear();
        ContactInfo me = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
        // A missing "trunks" property leaves the list empty, but it is still announced as changed.
        List trunks= (List) me.getProperty("trunks");
        if(trunks!=null) mValues.addAll(trunks);
        MobileApplication.toLog(getClass().getSimpleName(), "SIPS trunks=" + trunks);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
        // With state 0 only the cached property list is shown and no network refresh starts.
        if (me.getState()!=0)
            new updateItems().execute();
    }

    /**
     * Replaces the whole list rather than appending. With three rows showing, one row remains
     * after this call.
     */
    public void addTrunk(Map trunk){
        mValues.clear();

        mValues.add(trunk);

        for (int i=0; i<mValues.size(); i++){
            Map newTrunk=mValues.get(i);
            Log.e(getClass().getSimpleName(), "addTrunk trunk=" + newTrunk);
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    public List<Map> getValues(){
        return  mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.switchitem, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        // The position is stored on the holder so listener code can find the row again.
        Map item = getItem(position);
        viewHolder.position = position;
        viewHolder.bind(item);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public Map getItem(int position) {
        return  mValues.get(position);
    }

    /**
     * doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on it, so
     * the progress overlay and mValues are only touched there.
     */
    class updateItems extends AsyncTask<Void, Void, List> {

        @Override
        protected List doInBackground(Void... voids) {
            List<Map> mapAccounts=new ArrayList<>();
            try {
                List trunks= ClientSingleton.getClassSingleton().getClientConnector().getTrunks();
                // A null trunk list throws here; the outer catch then returns null.
                if(trunks.isEmpty()) {
                    // An empty trunk list falls back to the plain SIP accounts.
                    mapAccounts.addAll(ClientSingleton.getClassSingleton().getClientConnector().getSIPAccounts());
                } else {
                    mapAccounts.addAll(trunks);
                }
                MobileApplication.toLog(getClass().getSimpleName(), "SIPS request mapAccounts="+mapAccounts);

                // Each account with both "provider" and "phone" gets its balance map stored under
                // "balance", which changes the connector's maps in place. A failure for one
                // account is swallowed so the rest are still queried.
                for (int i = 0; i < mapAccounts.size(); i++) {
                    Map mapAccount = mapAccounts.get(i);
                    final String provider = (String) mapAccount.get("provider");
                    final String phone = (String) mapAccount.get("phone");
                    if (provider != null && phone != null) {
                        try {
                            Map accountStateDocument = ClientSingleton.getClassSingleton().getClientConnector().getPhoneNumberBalance(provider, phone);
                            MobileApplication.toLog(getClass().getSimpleName(), "iterator userId=" + phone + " provider=" + provider+" balance ="+accountStateDocument);
                            if (accountStateDocument != null) {
                                mapAccount.put("balance", accountStateDocument);
                            }
                        } catch (Exception e){
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A null result tells onPostExecute to keep the rows already shown.
                return null;
            }
            return mapAccounts;
        }

        @Override
        protected void onPreExecute() {
            sipAccountViewFragment.setSipProgressBar(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(List mapAccounts) {
            // On failure the overlay is hidden and the existing rows stay as they were.
            if (mapAccounts == null) {
                sipAccountViewFragment.setSipProgressBar(View.GONE);
                return;
            }
            // A non-null empty result clears the list, leaving zero rows.
            mValues.clear();
            if(!mapAccounts.isEmpty()) {
                mValues.addAll(mapAccounts);
                for (int i=0; i<mValues.size(); i++){
                    Map trunk=mValues.get(i);
                    MobileApplication.toLog(getClass().getSimpleName(), "SIPS updateItems trunk ("+i+")="+trunk);
                }
            }
            sipAccountViewFragment.setSipProgressBar(View.GONE);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout layout_item;
        public final TextView tvTrunkName;
        public final TextView tvStateItem;
        public final SwitchCompat swSwitch;

        public final View mView;
        /**
         * The map bound most recently. setState reads it, so calling setState before bind fails
         * inside its try and the error is only logged.
         */
        private Map trunk;
        public Trunk mItem;
        public int position;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            layout_item = view.findViewById(R.id.layout_item);
            tvTrunkName = view.findViewById(R.id.tvItemName);
            swSwitch = view.findViewById(R.id.swSwitch);
            tvStateItem = view.findViewById(R.id.tvSubject);
        }

        /**
         * A missing "state" counts as 0. A nested balance map with a "balance" key takes priority
         * over connection text. For example, {"balance":{"balance":5,"currency":"USD"}} shows
         * "<sip_balance>: 5 USD". {"state":1} with no balance shows the connected text and a
         * checked switch.
         */
        public void bind(final Map trunk) {
            this.trunk = trunk;
            int state = 0;

            tvTrunkName.setText((String) this.trunk.get("name"));
            if (trunk.get("state")!=null)
                state = (int) trunk.get("state");

            try{
                if (trunk.get("balance")!=null) {
                    Map accountStateDocument= (Map) trunk.get("balance");
                    if (accountStateDocument.get("balance") != null)
                        tvStateItem.setText(sipAccountViewFragment.getActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_balance")) + ": " + accountStateDocument.get("balance") + " " + accountStateDocument.get("currency"));
                    else
                        tvStateItem.setText(state==1?sipAccountViewFragment.getActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_connected")) : sipAccountViewFragment.getActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_notconnected")));
                } else
                    tvStateItem.setText(state==1?sipAccountViewFragment.getActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_connected")) : sipAccountViewFragment.getActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_notconnected")));
            } catch (Exception e){
                MobileApplication.errorToLog(e);
            }
            // The old listener is removed before setChecked so that setting the checked state on a
            // recycled row does not fire the previous row's listener.
            swSwitch.setOnCheckedChangeListener(null);
            swSwitch.setChecked(state==1);
            swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A stored state of -2 is only reset to 0, and the listener is not told.
                    if(trunk.get("state")!=null && ((int)trunk.get("state"))==-2){
                        trunk.put("state", 0);
                    } else {
                        // The new state is written into the map before the listener is called, so
                        // the listener sees 1 or 0 and can use this holder, for example to call
                        // setState.
                        trunk.put("state", isChecked?1:0);
                        ClientSingleton.toLog(getClass().getSimpleName(), "swSwitch.isChecked()=" + swSwitch.isChecked()+" trunk="+trunk);
                        mListener.onAccountEnabledFragmentInteractionListener(trunk, ViewHolder.this);
                    }
                }
            });
            layout_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MobileApplication.toLog(getClass().getSimpleName(), "setOnClickListener trunk keys="+trunk.keySet());
                    // Edit requests go out only when "adm" is present and equals 0. The value must
                    // be an Integer.
                    if (trunk.get("adm")!=null && (((Integer)trunk.get("adm"))==0)) {
                        mListener.onAccountEditFragmentInteractionListener(trunk);
                    }
                }
            });
        }
        /**
         * Rewrites only the status text from the given state, using the same priority as bind. The
         * switch and the map are left unchanged.
         */
        public void setState(int state){

            try{
                if (trunk.get("balance")!=null) {
                    Map accountStateDocument= (Map) trunk.get("balance");
                    if (accountStateDocument.get("balance") != null)
                        tvStateItem.setText(sipAccountViewFragment.getActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_balance")) + ": " + accountStateDocument.get("balance") + " " + accountStateDocument.get("currency"));
                    else
                        tvStateItem.setText(state==1?sipAccountViewFragment.getActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_connected")) : sipAccountViewFragment.getActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_notconnected")));
                } else
                    tvStateItem.setText(state==1?sipAccountViewFragment.getActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_connected")) : sipAccountViewFragment.getActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_notconnected")));
            } catch (Exception e){
                MobileApplication.errorToLog(e);
            }
        }

        @Override
        public String toString() {
            return super.toString();
        }
    }

}
