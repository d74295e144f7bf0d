/*
 * A fragment that shows the session list in a `RecyclerView` and forwards refresh requests to its
 * adapter. `create`, run from `onViewCreated`, builds the adapter around a search function. That
 * function calls `SessionsCollector.collect` with either the adapter's text or the search box
 * text. Until then the adapter is null, and every public update method returns early. Per-row
 * updates map a session or contact id to an adapter position and refresh only a holder that is
 * currently bound. Header rows are always skipped. The loading indicator is shown and hidden
 * through delayed GUI-thread actions from `TimerExecutor`.
 */
package smile.ringotel.it.fragments.fragment_sessions;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsComparator;
import smile.android.api.util.diffutils.SessionsListHeader;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseFragment;
import smile.ringotel.it.fragments.fragment_sessions.holder.ViewHolder;

public class SessionsFragment extends BaseFragment {
    private final boolean isAttach;
    /**
     * Null until `create` runs, and each caller checks it first.
     */
    private SessionsRecyclerViewAdapter sessionsRecyclerViewAdapter;

    /**
     * Root view saved in `onViewCreated`, used later to find the logo and the loading container.
     */
    private View mView;

    private int currentTab;
    /**
     * The main activity is passed in this role to the adapter. The two search methods decide which
     * text the adapter's search function uses.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(SessionInfo item);
        void onAvatarPressed(SessionInfo item);
        void onListLongPressed(SessionInfo item);
        void onListFragmentInteraction(SessionInfo item, MessageInfo messageInfo);
        String getInputTextFromSearchEditText();
        boolean isCompactSearchViewMode();
    }


    public SessionsFragment() {
        this.isAttach = false;
    }

    public static SessionsFragment newInstance() {
        return new SessionsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_tab_sessions, container, false);
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getArguments();
        mView = view;
        // Building the list here ensures the inflated view and its `RecyclerView` already exist.
        create(view);
    }

    @Override
    public void firstUpdateOfFragment() {
        if (sessionsRecyclerViewAdapter != null) {
            sessionsRecyclerViewAdapter.firstUpdate();
        }
    }

    @Override
    public void updateFragment() {
        if (sessionsRecyclerViewAdapter != null) {
            // An empty text makes `collect` return the full, unsearched list.
            sessionsRecyclerViewAdapter.updateSessionInfoList("");
        }
    }

    public void create(View contextView) {
        // When the pane is hidden, the logo becomes `INVISIBLE` and keeps its space. `hideLogo`
        // uses `GONE` instead.
        if (MobileApplication.isHidePane() && contextView.findViewById(R.id.ivBottomLogo)!=null)
            contextView.findViewById(R.id.ivBottomLogo).setVisibility(View.INVISIBLE);

        super.setProgressBar(contextView.findViewById(R.id.progressBar));
        RecyclerView mRecyclerView = contextView.findViewById(R.id.sessionsrecycler0);
        // The larger view cache of 50 is applied only to layouts that are not right-to-left.
        if (!getResources().getBoolean(R.bool.is_rtl)) {
            mRecyclerView.setItemViewCacheSize(50);
        }
        // In compact search mode the text passed in is used, and a failure yields an empty list.
        // Otherwise the passed text is ignored in favour of the search box text. On failure the
        // list stays empty, and the whole result, headers included, is sorted again with the same
        // comparator.
        sessionsRecyclerViewAdapter = new SessionsRecyclerViewAdapter(text -> {
            List<SessionInfo> list = new ArrayList<>();
            Log.e(getClass().getSimpleName(), "SessionsRecyclerViewAdapter getMainActivity().isCompactSearchViewMode() = "+getMainActivity().isCompactSearchViewMode());
            if (getMainActivity().isCompactSearchViewMode()) {
                try {
                    list = SessionsCollector.collect(text);
                } catch (Exception e) {
                    list = new ArrayList<>();
                }
            } else {
                String inputText = getMainActivity().getInputTextFromSearchEditText();
                try {
                    list.addAll(SessionsCollector.collect(inputText));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Collections.sort(list, new SessionsComparator(1));
            }
            return list;
        }, getMainActivity(), this);
        mRecyclerView.setLayoutManager(new MyLinearLayoutManager(mRecyclerView));
        mRecyclerView.setAdapter(sessionsRecyclerViewAdapter);
        try {
            // A failure in the base setup is only printed, so the images are still initialised.
            super.setRecyclerView(mRecyclerView, getMainActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
        initImages(contextView);
    }
    public void hideLogo() {
        // Does nothing before `onViewCreated` has saved the root view.
        if (mView!=null) {
            View ivBottomLogo = mView.findViewById(R.id.ivBottomLogo);
            if (ivBottomLogo!=null && ivBottomLogo.getVisibility()!= View.GONE)
                ivBottomLogo.setVisibility(View.GONE);
        }
    }

    /**
     * `getContactPosition` returns the last row whose contact matches, or -1.
     * `findViewHolderForAdapterPosition` returns null for rows that are not laid out, so
     * off-screen rows are left alone.
     */
    public void updateHolderState(final String contactId) {
        if (sessionsRecyclerViewAdapter == null) {
            return;
        }
        int contactPosition = sessionsRecyclerViewAdapter.getContactPosition(contactId);
        if (contactPosition==-1) {
            return;
        }
        ViewHolder holder = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(contactPosition);
        if (holder==null || (holder.getItem().isPresent() && holder.getItem().get() instanceof SessionsListHeader)) {
            return;
        }
        holder.updateSessionState();
    }

    /**
     * Same lookup as `updateHolderState`, but it refreshes the row's last message instead of its
     * state.
     */
    public void updateHolderStatus(final String contactId) {
        if (sessionsRecyclerViewAdapter == null) {
            return;
        }
        int contactPosition = sessionsRecyclerViewAdapter.getContactPosition(contactId);
        if (contactPosition==-1) {
            return;
        }
        ViewHolder holder = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(contactPosition);
        if (holder==null || (holder.getItem().isPresent() && holder.getItem().get() instanceof SessionsListHeader)) {
            return;
        }
        holder.updateLastMessage();
    }

    /**
     * The session id is resolved with `getPosition`. `what` then selects the refresh: 7 for the
     * name, 0 or 4 for the avatar, 2 for a full bind, 3 for the state, 5 for `setNewCount` and 16
     * for `noDisturb`. Other codes do nothing.
     */
    public void updateHolder(final String sessionId, int what) {
        if (sessionsRecyclerViewAdapter == null) {
            return;
        }
        int position = sessionsRecyclerViewAdapter.getPosition(sessionId);
        if (position==-1) {
            return;
        }
        ViewHolder holder = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(position);
        if (holder==null || (holder.getItem().isPresent() && holder.getItem().get() instanceof SessionsListHeader)) {
            return;
        }

        switch (what) {
            case 7:
                holder.nameChanged();
                break;
            case 0:
            case 4:
                holder.updateAvatar();
                break;
            case 2:
                holder.bind();
                break;
            case 3:
                holder.updateSessionState();
                break;
            case 5:
                holder.setNewCount();
                break;
            case 16:
                holder.noDisturb();
                break;
            default:
                break;
        }
    }

    public void updateCountOfHolders() {
        if (sessionsRecyclerViewAdapter == null) {
            return;
        }
        // Walks every adapter position, but only bound holders come back non-null and get their
        // count refreshed.
        for (int i=0; i<sessionsRecyclerViewAdapter.getItemCount(); i++) {
            ViewHolder holder = (ViewHolder) super.getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder==null || (holder.getItem().isPresent() && holder.getItem().get() instanceof SessionsListHeader)) {
                continue;
            }
            holder.setNewCount();
        }
    }

    /**
     * Only visible rows are refreshed. An empty list reports -1 for both bounds, which yields a
     * null holder that is skipped.
     */
    public void updateStates() throws Exception {
        if (recyclerView==null) {
            return;
        }
        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (lm==null) {
            return;
        }
        int first = lm.findFirstVisibleItemPosition();
        int last = lm.findLastVisibleItemPosition();

        for (int i=first; i<=last; i++) {
            ViewHolder holder = (ViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
            if (holder==null || (holder.getItem().isPresent() && holder.getItem().get() instanceof SessionsListHeader)) {
                continue;
            }
            holder.updateSessionState();
        }
    }




    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public boolean isItemsListEmpty() {
        // Returns false while the adapter does not exist, so an uncreated fragment does not count
        // as empty.
        return sessionsRecyclerViewAdapter != null && sessionsRecyclerViewAdapter.getItems().isEmpty();
    }


    public void updateSessionInfoList(String inputText) {
        if (sessionsRecyclerViewAdapter != null) {
            sessionsRecyclerViewAdapter.updateSessionInfoList(inputText);
            // The loading container is hidden one second after the refresh is requested, on the
            // GUI thread.
            TimerExecutor.getInstance().setMyAction(() -> setLoadingVisibility(mView.findViewById(R.id.pbcontainer), false)).startWithDelayInGUIThread(1000);
        }
    }

    /**
     * Returns -1 both when the adapter is missing and when the id is not in the list.
     */
    public int getPosition(String sessionId) {
        if (sessionsRecyclerViewAdapter != null) {
            return sessionsRecyclerViewAdapter.getPosition(sessionId);
        } else {
            return -1;
        }
    }


    @Override
    public void searchUpdateWithRequest(String searchText, boolean isSearchMessages) {
        if (sessionsRecyclerViewAdapter != null) {
            // The indicator appears after 200 ms and is hidden after 4000 ms, whether or not
            // results have arrived. The query function ignores its argument and searches with
            // `searchText` and `isSearchMessages`.
            TimerExecutor.getInstance().setMyAction(() -> setLoadingVisibility(mView.findViewById(R.id.pbcontainer), true)).startWithDelayInGUIThread(200);
            TimerExecutor.getInstance().setMyAction(() -> setLoadingVisibility(mView.findViewById(R.id.pbcontainer), false)).startWithDelayInGUIThread(4000);
            sessionsRecyclerViewAdapter.searchUpdateWithRequest(searchText, query -> ClientSingleton.getClassSingleton().getClientConnector().findInChats(searchText, isSearchMessages));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void setRefreshing() {
        if (sessionsRecyclerViewAdapter != null) {
            // Clears the adapter's updating flag through `setIsUpdating(false)`.
            sessionsRecyclerViewAdapter.setIsUpdating(false);
        }
    }

    public void setRefreshListView() {
        if (sessionsRecyclerViewAdapter != null) {
            // Forces a redraw by hiding the list and making it visible again 100 ms later on the
            // GUI thread.
            recyclerView.invalidate();
            recyclerView.requestLayout();
            recyclerView.setVisibility(View.GONE);
            TimerExecutor.getInstance().setMyAction(() ->
                    recyclerView.setVisibility(View.VISIBLE)
            ).startWithDelayInGUIThread(100);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setUpdating(boolean set) {
        if (sessionsRecyclerViewAdapter != null) {
            sessionsRecyclerViewAdapter.setUpdating(set);
        }
    }

    @Override
    public void clearCachedValues() {
        if (sessionsRecyclerViewAdapter != null) {
            sessionsRecyclerViewAdapter.clearCachedValues();
        }
    }
}
