/*
 * Supplies a RecyclerView with a fixed list of two settings header rows, each built from a
 * localized title, an empty summary and an SVG icon resolved through the client singleton. The
 * constructor fills three parallel lists in the same order, so index i in each list describes the
 * same row. Binding renders the icon bitmap from the application image cache and the title, and
 * forwards a tap on the row container to the listener as that row's position.
 */
package smile.ringotel.it.settings.headers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class MyItemRecyclerViewAdapter extends RecyclerView.Adapter<MyItemRecyclerViewAdapter.ViewHolder> {

    /**
     * Row titles; its size is the item count, so the other two lists must hold at least as many
     * entries or binding fails with an index error.
     */
    private final List<String> mValues;
    private final List<String> mSummaries;
    private final List<Integer> mIcons;
    /**
     * May be null, in which case taps on rows are ignored.
     */
    private final HeadesFragment.OnListFragmentInteractionListener mListener;

    public MyItemRecyclerViewAdapter(HeadesFragment.OnListFragmentInteractionListener listener) {
        mValues = new ArrayList<>();
        mSummaries = new ArrayList<>();
        mIcons = new ArrayList<>();

        // Index 0 is the other-properties header and index 1 the privacy-policy header; the
        // listener receives these indices, so reordering the adds changes which action a tap
        // triggers.
        mValues.add(MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("other_properties")));
        mValues.add(MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("privacy_policy")));
        mSummaries.add("");
        mSummaries.add("");
        // Icons are kept as raw resource ids and turned into bitmaps only at bind time through
        // getSvgBitmap.
        mIcons.add(ClientSingleton.getClassSingleton().getRawResourceId("menu_settings"));
        mIcons.add(ClientSingleton.getClassSingleton().getRawResourceId("chat_gallery"));
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.setting_header_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        String header = mValues.get(position);
        String summary = mSummaries.get(position);
        int icon = mIcons.get(position);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        holder.ivAvattar.setImageBitmap(imageCache.getSvgBitmap(icon));
        holder.tvUserName.setText(header);

        // Setting the listener on every bind replaces the one left by an earlier bind of a
        // recycled holder, so the reported position matches the row currently shown.
        holder.card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final MyImageView ivAvattar;
        public final TextView tvUserName;
        public final LinearLayout card_view;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            // Child views are looked up once per holder, so binding does not repeat findViewById.
            ivAvattar = (MyImageView) view.findViewById(R.id.ivAvattar);
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            card_view = (LinearLayout) view.findViewById(R.id.card_view);
        }

    }
}
