/*
 * Fills a RecyclerView with provider entries fetched from the client connector, plus one trailing
 * entry made with the no-argument ProviderHeader constructor. updateItems fetches the list only
 * when the user state is non-zero, and collectProviders hands the results to the main looper for
 * display. Binding an entry whose id is not "-1" and that has no Provider yet starts a background
 * fetch of its offer. A tap on an entry forwards its header to the fragment's
 * OnProviderClickListener.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.add_provider;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.Provider;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.ProviderHeader;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ProviderHeader}.
 */
public class CreateSipProviderAdapter extends RecyclerView.Adapter<CreateSipProviderAdapter.ViewHolder> {

    /**
     * Changed only inside the runnable posted to the main looper. It is only ever appended to;
     * nothing here removes entries.
     */
    private final List<ProviderHeader> mValues = new ArrayList<ProviderHeader>();

    private final CreateSipProviderFragment.OnProviderClickListener mListener;
    private final CreateSipProviderFragment createSipProviderFragment;


    public CreateSipProviderAdapter(CreateSipProviderFragment.OnProviderClickListener listener, CreateSipProviderFragment createSipProviderFragment) {

        mListener = listener;
        this.createSipProviderFragment = createSipProviderFragment;

    }

    private void collectProviders() {
        // The progress bar is shown before the blocking getProviders call and hidden only in the
        // posted runnable.
        createSipProviderFragment.setSipProgressBar(View.VISIBLE);
        final List<ProviderHeader> pHeaderList = new ArrayList();
        try {

            MobileApplication.toLog(getClass().getSimpleName(), "SIPS request mValues="+mValues);

            List reslList = ClientSingleton.getClassSingleton().getClientConnector().getProviders();

            // Each element must be a Map. An exception stops the loop but keeps the headers
            // already built. For example, with three maps where the second fails, the list holds
            // the first header plus the trailing entry.
            for(int i=0; i<reslList.size(); i++) {

                Map _m = (Map)reslList.get(i);
                ProviderHeader pHeader = new ProviderHeader(_m);
                pHeaderList.add(pHeader);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The trailing entry is added outside the try, so the list is never empty, even when the
        // fetch fails.
        pHeaderList.add(new ProviderHeader());

        // notifyDataSetChanged and the visibility change must run on the UI thread, so the results
        // are posted to the main looper.
        new Handler(Looper.getMainLooper()).post(() -> {

            mValues.addAll(pHeaderList);

            createSipProviderFragment.setSipProgressBar(View.GONE);
            notifyDataSetChanged();

        });
    }

    public void updateItems() {

        // When getUserState() returns 0, nothing is fetched, the list stays empty and the progress
        // bar is left as it was.
        if(ClientSingleton.getClassSingleton().getClientConnector().getUserState()!=0)
            collectProviders();

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.simpleitem, parent, false);
        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        ProviderHeader item = getItem(position);
        holder.position = position;
        holder.bind(item);

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public ProviderHeader getItem(int position) {
        return mValues.get(position);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final LinearLayout layout_item;
        public final TextView tvTrunkName;
        public int position;

        public ViewHolder(View view) {
            super(view);
            mView = view;

            layout_item = (LinearLayout) view.findViewById(R.id.layout_item);
            tvTrunkName = (TextView) view.findViewById(R.id.tvItemName);

        }

        public void bind(final ProviderHeader providerHeader) {

            tvTrunkName.setText(providerHeader.toString());

            // Entries with id "-1" only get the title colour and never fetch an offer.
            if(!providerHeader.id.equals("-1")) {
                tvTrunkName.setTextColor(createSipProviderFragment.getContext().getResources().getColor(R.color.textColor));
                // The fetch starts only while provider is null, so binding again before a fetch
                // completes starts another fetch.
                if(providerHeader.provider==null) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            try {

                                Map offer = ClientSingleton.getClassSingleton().getClientConnector().getOffer(providerHeader.id);
                                MobileApplication.toLog(getClass().getSimpleName(), "offer="+offer);
                                Provider pr = new Provider(offer);
                                // setProvider is called on the background thread, not the UI
                                // thread.
                                providerHeader.setProvider(pr);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }).start();
                }

            }
            else {
                tvTrunkName.setTextColor(createSipProviderFragment.getContext().getResources().getColor(R.color.create_account_title_color));
            }

            // The header reaches the listener on tap whether or not its offer fetch has finished.
            layout_item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Notify the listener that an item has been selected.
                    mListener.onProviderClickListener(providerHeader);
                }
            });
        }

        @Override
        public String toString() {
            return super.toString();
        }

    }

}
