/*
 * Supplies the rows of a call-history list on top of BaseRecyclerViewAdapter, which receives the
 * session lookup function and the host fragment. Each position is typed as a header row or a
 * session row, and each type gets its own layout and holder. Partial rebinds read change codes
 * from the payloads and refresh only the avatar, the last message or the name.
 */
package smile.ringotel.it.fragments.fragment_calls;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.function.Function;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsListHeader;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.BaseRecyclerViewAdapter;
import smile.ringotel.it.fragments.BaseViewHolder;
import smile.ringotel.it.fragments.fragment_calls.holder.ViewHolder;

public class CallsRecyclerViewAdapter extends BaseRecyclerViewAdapter {
    private final OnCallHistoryClick mListener;
    private final boolean isCallsFragment;
    private final int VIEW_EMPTY_TYPE = 0, VIEW_SESSION_TYPE = 1;


    public CallsRecyclerViewAdapter(Function<String, List<SessionInfo>> sessionsProvider, OnCallHistoryClick listener, boolean isCallsFragment) {
        super(sessionsProvider, (BaseFragment) listener);
        //load durations
        ClientSingleton.getClassSingleton().getCalls().parallelStream().forEach(session -> {
            MessageInfo lastCall = session.getLastCall();
            if (lastCall != null) {
                lastCall.getCallDuration();
            }
        });
        mListener = listener;
        this.isCallsFragment = isCallsFragment;
    }


    @Override
    public int getItemViewType(int position) {
        SessionInfo sessionInfo = getItem(position);
        // A missing item and a SessionsListHeader both get the header type, so a position that
        // getItem cannot resolve still gets a holder.
        if (sessionInfo == null || sessionInfo instanceof SessionsListHeader) {
            return VIEW_EMPTY_TYPE;
        }
        return VIEW_SESSION_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_EMPTY_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_sessions_header_item, parent, false);
            // Header holders are built without the listener and without the isCallsFragment flag.
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.numpad_callhistory_fragment_item, parent, false);
            return new ViewHolder(view, mListener, isCallsFragment);
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position, List<Object> payloads) {
        ViewHolder viewHolder = (ViewHolder) holder;
        // With no payloads the full bind runs. Otherwise only the parts named by the codes are
        // refreshed.
        if(payloads.isEmpty()){
            onBindViewHolder(viewHolder, position);
        } else {
            SessionInfo item = getItem(position);
            // A position that no longer resolves leaves the holder as it was.
            if (item == null) {
                return;
            }
            viewHolder.setItem(item);
            // payload values are change-event codes
            for (int payload : (List<Integer>) (List<?>) payloads) {
                // Codes 0 and 4 both refresh the avatar, 2 and 3 the last message, and 7 the name.
                // Any other code is ignored, and a payload list such as [0, 7] runs both updates
                // in order.
                switch (payload) {
                    case 0:
                        viewHolder.updateAvatar();
                        break;
                    case 2:
                    case 3:
                        viewHolder.updateLastMessage();
                        break;
                    case 4:
                        viewHolder.updateAvatar();
                        break;
                    case 7:
                        viewHolder.nameChanged();
                        break;
                }
            }
        }
    }
}
