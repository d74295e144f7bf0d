/*
 * Displays the session list held by `BaseRecyclerViewAdapter`, filled through the search function
 * the fragment supplies. `SessionsListHeader` items use the header layout and a holder without a
 * listener, while sessions use the item layout and get the listener. Partial rebinds read integer
 * payload codes and call one holder refresh per code. Position lookups scan the whole list for a
 * session id or a contact id.
 */
package smile.ringotel.it.fragments.fragment_sessions;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.IntStream;

import smile.android.api.util.diffutils.SessionsListHeader;
import smile.android.api.util.sessionutils.SessionInfoUtils;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseRecyclerViewAdapter;
import smile.ringotel.it.fragments.BaseViewHolder;
import smile.ringotel.it.fragments.fragment_sessions.holder.ViewHolder;

public class SessionsRecyclerViewAdapter extends BaseRecyclerViewAdapter {

    private final SessionsFragment.OnListFragmentInteractionListener mListener;
    /**
     * `getItemViewType` returns this for header items and `VIEW_SESSION_TYPE` for sessions, and
     * `onCreateViewHolder` picks the layout from it.
     */
    private final int VIEW_EMPTY_TYPE = 0;
    private final int VIEW_SESSION_TYPE = 1;

    public SessionsRecyclerViewAdapter(
                                       Function<String, List<SessionInfo>> searchFunction,
                                       SessionsFragment.OnListFragmentInteractionListener listener,
                                       SessionsFragment fragment) {

        super(searchFunction, fragment);
        mListener = listener;
    }

    public void updateSessionInfoList(String inputText) {
        // The text is handed to the base class, which passes it to the search function.
        super.updateItemsList(inputText);
    }



    @Override
    public int getItemViewType(int position) {
        Object obj = getItem(position);
        if (obj instanceof SessionsListHeader) {
            return VIEW_EMPTY_TYPE;
        }
        return VIEW_SESSION_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType==VIEW_EMPTY_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_sessions_header_item, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_sessions_item, parent, false);
            return new ViewHolder(view, mListener);
        }
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder viewHolder, int position, List<Object> payloads) {
        ViewHolder holder = (ViewHolder) viewHolder;

        // A holder whose `getItem` returns null has never been filled, so it gets a full bind
        // instead of payload updates.
        if (holder.getItem() == null) {
            onBindViewHolder(holder, position);
            return;
        }

        // The holder gets the current item first, so the refresh methods below read the up-to-date
        // session.
        holder.setItem(getItem(position));

        // Payloads are cast without checking to integer codes and applied in order. With an empty
        // payload list only the item is replaced, and nothing is redrawn here. Unknown codes are
        // ignored.
        for (Integer updateCode : (List<Integer>) (Object) payloads) {

            switch (updateCode) {
                case 2:
                    holder.updateLastMessage();
                    break;
                case 3:
                    holder.updateSessionState();
                    break;
                case 11:
                    Log.e(getClass().getSimpleName(), "Constants.UPDATE_SEARCH_RESULT");
                    // Outside compact mode, code 11 runs `nameChanged`, then `setLastMessage`,
                    // then `nameChanged` again via case 7. In compact mode only the single
                    // `nameChanged` from case 7 runs.
                    if (!mListener.isCompactSearchViewMode()) {
                        holder.nameChanged();
                        holder.setLastMessage();
                    }
                    // falls through
                case 7:
                    holder.nameChanged();
                    break;
                case 5:
                    holder.setNewCount();
                    break;
                case 16:
                    holder.noDisturb();
                    break;
                case 0:
                case 4:
                    holder.updateAvatar();
                    break;
            }
        }
    }

    public void searchChatsAndMessages(String searchText, boolean isMessage) {
    }

    /**
     * The whole list is scanned, so with duplicate ids the last matching index wins. An item that
     * throws while being checked is skipped. Returns -1 for a null id, a null list or no match.
     */
    public synchronized int getPosition(String sessionId) {
        List<SessionInfo> infos = getItems();
        if (sessionId == null || infos == null) {
            return -1;
        }
        AtomicInteger pos = new AtomicInteger(-1);
        IntStream.range(0, infos.size()).forEach(i -> {
            try {
                if (sessionId.equals(infos.get(i).getSessionId())) {
                    pos.set(i);
                }
            } catch (Exception e) {

            }
        });
        return pos.get();
    }

    /**
     * Same last-match scan using `SessionInfoUtils.getContactId`. Here an exception while reading
     * an item is not caught.
     */
    public synchronized int getContactPosition(String contactId) {
        List<SessionInfo> infos = getItems();
        if (contactId == null || infos == null) {
            return -1;
        }
        AtomicInteger pos = new AtomicInteger(-1);
        IntStream.range(0, infos.size()).forEach(i -> {
            if (contactId.equals(SessionInfoUtils.getContactId(infos.get(i)))) {
                pos.set(i);
            }
        });
        return pos.get();
    }

    @Override
    public long getItemId(int position) {
        // An item missing at that position gets the current time as its id, so the id changes on
        // each call. Otherwise the item's `hashCode` is used.
        SessionInfo item = getItem(position);
        if (item == null) {
            return System.currentTimeMillis();
        }
        return item.hashCode();
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        ((ViewHolder) holder).bind();
        // Every holder is fully rebound with `bind` each time it is attached to the window, before
        // the base handling runs.
        super.onViewAttachedToWindow(holder);
    }
}
