/*
 * Feeds SessionInfo items into rows inflated from the numpad call-history item layout, using the
 * item-getter function held by the base adapter. Each row gets a ViewHolder that carries the click
 * listener and the calls-fragment flag. Binding either rebuilds the whole row or, when change
 * payloads arrive, refreshes only the parts that the payload codes name.
 */
package smile.ringotel.it.fragments.fragment_dial;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.function.Function;

import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.BaseRecyclerViewAdapter;
import smile.ringotel.it.fragments.BaseViewHolder;
import smile.ringotel.it.fragments.fragment_calls.OnCallHistoryClick;
import smile.ringotel.it.fragments.fragment_dial.holder.ViewHolder;

public class DialRecyclerViewAdapter extends BaseRecyclerViewAdapter {

    private final OnCallHistoryClick mListener;
    private final boolean isCallsFragment;

    /**
     * The listener must also be a BaseFragment, because the base constructor receives it through a
     * cast that throws otherwise.
     */
    public DialRecyclerViewAdapter(Function<String, List<SessionInfo>> itemGetter,
                                   OnCallHistoryClick listener, boolean isCallsFragment) {
        super(itemGetter, (BaseFragment)listener);
        this.mListener = listener;
        this.isCallsFragment = isCallsFragment;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.numpad_callhistory_fragment_item, parent, false);
        return new ViewHolder(view, mListener, isCallsFragment);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads) {
        ViewHolder viewHolder = (ViewHolder) holder;
        SessionInfo item;
        // With no payloads the row is fully rebound through the two-argument overload; otherwise
        // only partial updates run.
        if (payloads.isEmpty()) {
            onBindViewHolder(viewHolder, position);
        } else {
            item = getItem(position);
            // A position with no item leaves the row as it was.
            if (null == item) {
                return;
            }
            viewHolder.setItem(item);
            // payload codes: 0 and 4 - avatar, 2 and 3 - last message, 7 - name
            for (int message : (List<Integer>)(List)payloads) {
                switch (message) {
                    case 0:
                    case 4:
                        viewHolder.updateAvatar();
                    break;

                    case 2:
                    case 3:
                        viewHolder.updateLastMessage();
                    break;

                    case 7:
                        viewHolder.nameChanged();
                    break;
                }
            }
        }
    }

    @Override
    public void clearItems() {
        // Clears the base adapter's cached values as well as its items, so a cleared list keeps no
        // cached state.
        super.clearCachedValues();
        super.clearItems();
    }

}
