/*
 * Lists SIP accounts in a RecyclerView and forwards taps and long presses on a row to the listener
 * supplied by the accounts fragment. The adapter keeps the list it is given, so adding or removing
 * through it also changes the caller's list, and each change redraws the whole list. Every row
 * shows the account's toString text beside a fixed phone image, with font and color chosen from
 * the account's enabled and default flags.
 */
package smile.ringotel.it.fragments.sipaccount;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.util.ConnectionInfo;

public class SipAccountsRecyclerViewAdapter extends RecyclerView.Adapter<SipAccountsRecyclerViewAdapter.ViewHolder> {

    /**
     * After construction this is the caller's own list; it supplies every bound position and the
     * item count.
     */
    private List<ConnectionInfo> mValues = new ArrayList<>();
    /**
     * May be null, in which case taps and long presses do nothing.
     */
    private final SipAccountsFragment.OnListFragmentInteractionListener mListener;

    public SipAccountsRecyclerViewAdapter(List<ConnectionInfo> items, SipAccountsFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    public void addConnectionInfo(ConnectionInfo connectionInfo) {
        // Duplicates are found with equals, so an account already present is not added twice. The
        // list is refreshed either way.
        if (!mValues.contains(connectionInfo))
            mValues.add(connectionInfo);
        notifyDataSetChanged();
    }

    public void removeConnectionInfo(ConnectionInfo connectionInfo) {
        // Matches by id rather than equals and walks backwards. If several entries share the id,
        // only the last one is removed; nothing is removed when none match.
        for (int i = mValues.size() - 1; i >= 0; --i)
            if (mValues.get(i).getId().equals(connectionInfo.getId())) {
                mValues.remove(i);
                break;
            }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_sipaccounts_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Stored on the holder so the listeners below read the account bound most recently at the
        // moment of the tap.
        holder.mItem = mValues.get(position);
        holder.mContentView.setText(holder.mItem.toString());

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        // Every row gets the same grey phone image. Loading errors are printed, and the row keeps
        // whatever image it had.
        try {
            ((MyImageView) holder.mView.findViewById(R.id.id))
                    .setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().
                            getRawResourceId("phoneava_grey")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Enabled accounts use the medium font, colored primary when default and black otherwise.
        // Disabled ones use medium for the default and regular for the rest, colored with the hint
        // color when default and trblack otherwise.
        if (holder.mItem.isEnabled()) {
            holder.mContentView.setTypeface(Typeface.create(MobileApplication.
                            getApplicationResources().getString(
                            ClientSingleton.getClassSingleton().getStringResourceId("font_medium")),
                    Typeface.NORMAL));

            holder.mContentView.setTextColor(MobileApplication.getApplicationResources().getColor(
                    holder.mItem.isDefault() ? R.color.colorPrimary : R.color.black));
        } else {
            holder.mContentView.setTypeface(Typeface.create(holder.mItem.isDefault() ?
                            MobileApplication.getApplicationResources().
                                    getString(ClientSingleton.getClassSingleton().getStringResourceId(
                                            "font_medium")) :
                            MobileApplication.getApplicationResources().
                                    getString(ClientSingleton.getClassSingleton().getStringResourceId(
                                    "font_regular")),
                    Typeface.NORMAL));
            holder.mContentView.setTextColor(MobileApplication.getApplicationResources().getColor(
                    holder.mItem.isDefault() ? R.color.hint : R.color.trblack));
        }

        // New listeners are set on every bind, replacing those left by the previous item shown in
        // this row.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });

        holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != mListener) {
                    mListener.onListLongPressed(holder.mItem);
                }
                // Returning true consumes the long press, so the view does not also deliver its
                // normal click.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Inner holder caching the row root and its text view; mItem is set on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final TextView mContentView;
        public ConnectionInfo mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = view.findViewById(R.id.content);
        }
    }
}
