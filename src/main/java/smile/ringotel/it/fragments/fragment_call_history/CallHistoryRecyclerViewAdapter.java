/*
 * Loads the call-history sessions shown in a RecyclerView and filters them. setCallsItems
 * schedules a progress bar when the list is empty, strips spaces and parentheses from the filter,
 * and runs makeList on a pool thread. makeList fetches calls from the client connector, drops some
 * single-party calls, sorts the rest newest first, then swaps the list on the UI thread and
 * applies either a DiffUtil result or a full refresh. collectInList filters locally over a
 * snapshot of the loaded rows. Binding, the getters and both rebuild paths all share mValues.
 */
package smile.ringotel.it.fragments.fragment_call_history;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.diffutils.SessionsDiffUtilCallback;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_call_history.holder.ViewHolder;

public class CallHistoryRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {
    /**
     * Fragment that supplies the RecyclerView, the main activity and the progress bar; view
     * holders reach it through getListener.
     */
    final  CallHistoryFragment mListener;
    /**
     * Rows currently bound; makeList and collectInList each replace its whole contents.
     */
    private final List<SessionInfoObject> mValues = new ArrayList<>();
    /**
     * Snapshot of mValues taken by the first collectInList after a rebuild, so each new local
     * filter starts from the full loaded list and not the previous match; makeList clears it.
     */
    private final List<SessionInfoObject> mListValues = new ArrayList<>();
   
    /**
     * Set on each rebuild. It is null when no diff is calculated for that rebuild.
     */
    private DiffUtil.DiffResult productDiffResult;
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.numpad_callhistory_fragment_item, parent, false);
        // The holder gets the adapter so it can reach the listener and the items.
        return new ViewHolder(view,this);
    }

    public CallHistoryFragment getListener() {
        return mListener;
    }

    public List<SessionInfoObject> getItems() {
        return mValues;
    }

    public CallHistoryRecyclerViewAdapter(CallHistoryFragment listener) {
        mListener = listener;

    }
    /**
     * The progress bar appears after 200 ms only if the list is empty at call time. The rebuild
     * itself runs on a pool thread. Exceptions from it are printed and the progress bar is hidden.
     */
    public void setCallsItems(String filter){
        // Tested on the caller's thread before the rebuild starts; makeList hides the bar later,
        // 1000 or 3000 ms after its swap.
        if(mValues.size()==0){
            new Handler(ClientSingleton.getApplicationContext().getMainLooper()).postDelayed(()->{
                mListener.setProgressBarVisibility(View.VISIBLE);
        }, 200);
        }

        if(filter!=null && !filter.isEmpty()){
            // Normalises the query the way stored names and numbers are compared, e.g. "(555) 12
            // 34" becomes "5551234".
            filter=filter.replaceAll("\\s+|\\(|\\)","");
        }
        String finalFilter = filter;

        UpdateThreadPoolManager.getInstance().execute(()->{
            try {
                makeList(finalFilter);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the list is left untouched and only the progress bar is hidden, after
                // 3000 ms.
                new Handler(Looper.getMainLooper()).postDelayed(() -> mListener.setProgressBarVisibility(View.GONE), 3000);
            }
        });
    }

    /**
     * Runs off the main thread and builds a fresh list, then posts the swap to the UI thread;
     * exceptions thrown before the post reach the catch in setCallsItems.
     */
    private void makeList(String filter) throws Exception{
        Handler handler =  new Handler(Looper.getMainLooper());

        List<SessionInfoObject> newValues = new ArrayList<>();
        boolean calculateDiff = false;
        if(ClientSingleton.getClassSingleton().getClientConnector()==null){
            // newValues stays empty; the list is emptied on the main thread below.
        }else{
            List<SessionInfo> clientConnectorCallSessionInfos
                    = ClientSingleton.getClassSingleton().getClientConnector().getCalls("onCreate".equals(filter)?"":filter);
            for (SessionInfo si:clientConnectorCallSessionInfos) {
                // A single-party call is kept only if its contact status or its state is not -1,
                // so both being -1 drops it; calls with any other party count are always kept.
                if(si.getParties().size()==1){
                    ContactInfo contactInfo=si.getParties().get(0);
                    if(MobileApplication.getContactStatus(contactInfo)!=-1||contactInfo.getState()!=-1) {
                        newValues.add(new SessionInfoObject(si, SessionInfoObject.SessionType.SESSION_CALL));
                    }
                }else {
                    newValues.add(new SessionInfoObject(si, SessionInfoObject.SessionType.SESSION_CALL));
                }
            }

            calculateDiff = true;
            try {
                // Sessions with a last message come before those without, and among those a larger
                // getLastMessageTimeL comes first, e.g. times 200 and 100 give 200 first; ties
                // return 0 and keep the fetch order.
                Collections.sort(newValues, (o1, o2) -> {
                    int result=0;

                    if (o1.getLastMessage() == null && o2.getLastMessage() == null) {
                        result= 0;
                    }
                    // o1.getLastMessage() is not null and o2.getLastMessage() is null
                    else if (o1.getLastMessage() != null && o2.getLastMessage() == null) {
                        result= -1;
                    }
                    else if (o1.getLastMessage() == null && o2.getLastMessage() != null) {
                        result= 1;
                    }
                    // Compare o1 and o2 lastMessages
                    else if (o1.getLastMessageTimeL() > o2.getLastMessageTimeL()) {
                        result= -1;
                    }
                    else if (o1.getLastMessageTimeL() < o2.getLastMessageTimeL()) {
                        result= 1;
                    }
                    return result;
                });
            } catch (Exception sortException) {
                try {
                    ClientSingleton.errorToLog(sortException);
                } catch (Exception e) {
                    // Logging failed: the diff is not calculated
                    e.printStackTrace();
                    calculateDiff = false;
                }
            }
        }
        final boolean finalCalculateDiff = calculateDiff;
        Log.e(this.getClass().getSimpleName(),"CONTROL 1 CallHistoryRecyclerViewAdapter setCallsItems  mValues="+ newValues.size());
        // The list is swapped on the UI thread, where the RecyclerView is notified in the same
        // step.
        mListener.getMainActivity().runOnUiThread(()->{
            // The list shown now is the diff baseline.
            List<SessionInfoObject> before_mValues = new ArrayList<>(mValues);
            // Dropping the snapshot makes the next collectInList copy the new list.
            mListValues.clear();
            mValues.clear();
            mValues.addAll(newValues);
            // Discards cached holders so no row is reused from before the swap.
            getListener().getRecyclerView().getRecycledViewPool().clear();
            productDiffResult = null;
            if (finalCalculateDiff) {
                try {
                    // Diff from the previous rows to the new ones; if it throws, productDiffResult
                    // stays null and the full refresh below is used.
                    productDiffResult = DiffUtil.calculateDiff(new SessionsDiffUtilCallback(before_mValues,mValues));
                }  catch (Exception e) {
                    e.printStackTrace();
                }
            }

            mListener.getRecyclerView().clearFocus();
            mListener.getRecyclerView().smoothScrollToPosition(0);
            // The diff is dispatched only when it exists and the filter is not the "onCreate"
            // sentinel; otherwise every row is rebound.
            if(productDiffResult!=null&&!"onCreate".equals(filter)){
                    productDiffResult.dispatchUpdatesTo(CallHistoryRecyclerViewAdapter.this);
            }else {
                CallHistoryRecyclerViewAdapter.this.notifyDataSetChanged();
            }
            new Handler(mListener.getMainActivity().getMainLooper())
                    .postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mListener.setProgressBarVisibility(View.GONE);
                        }
                    },mValues.size()==0?3000:1000);
        });


    }
    /**
     * Expects a non-null filter that is already lowercase and stripped of spaces and parentheses.
     * Only rows with a last message that are not a group and have one party survive, even when the
     * filter is empty. A row matches on its lowercased toString or on any of its contact's phone
     * numbers.
     */
    public void collectInList(String filter) {
        if (mListValues.isEmpty()) {
            mListValues.addAll(mValues);
        }
        List<SessionInfoObject> tempList = new ArrayList<>();
        outer:
        for (int i = 0; i < mListValues.size(); i++) {
            SessionInfoObject sessionInfoObject = mListValues.get(i);
            if (sessionInfoObject.getLastMessage() != null) {
                String lowerCase = sessionInfoObject.toString().toLowerCase();
                if(!sessionInfoObject.getSessionInfo().isGroup()&&sessionInfoObject.getPartySize()==1){
                    if (filter.length() != 0) {
                        // E.g. filter "555" matches a row whose toString is "Ann (555) 12" because
                        // it becomes "ann55512".
                        if(lowerCase.replaceAll("\\s+|\\(|\\)", "").contains(filter)){
                            tempList.add(sessionInfoObject);
                        }else {
                            ContactInfo contactInfo = sessionInfoObject.getSessionInfo().getParties().get(0);
                            List<ContactInfo.Detail> phoneDetails = contactInfo.getPhoneDetails();
                            for (ContactInfo.Detail d : phoneDetails) {
                                String phoneNumber;
                                // A detail value is either a Map whose "value" entry holds the
                                // number, or any object whose toString is used.
                                if (d.getValue()instanceof Map){
                                    phoneNumber =  (String) ((Map<?,?>)d.getValue()).get("value");
                                }else {
                                    phoneNumber =  d.getValue().toString();
                                }
                                if (phoneNumber != null && !phoneNumber.isEmpty()&&
                                        phoneNumber.replaceAll("\\s+|\\(|\\)", "").toLowerCase().contains(filter)) {
                                    tempList.add(sessionInfoObject);
                                    // Moves to the next session, so a contact with several
                                    // matching numbers is added only once.
                                    continue outer;
                                }
                            }
                        }
                    } else {
                        tempList.add(sessionInfoObject);
                    }
                }
            }
        }
        // Only the shown rows change; mListValues keeps the full list for the next query.
        mValues.clear();
        mValues.addAll(tempList);
        this.notifyDataSetChanged();
        MobileApplication.toLog(this.getClass().getSimpleName(),"setCallsItems mValues=" + mValues.size());
    }

    public SessionInfoObject getItem(int index) {
        return mValues.get(index);
    }

    public List<SessionInfoObject> getValues(){
        return mValues;
    }
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // A failing bind is printed rather than thrown, leaving that row as the holder last drew
        // it.
        try {
            holder.mItem = getItem(position);
            holder.bind();
        }  catch (Exception e) {
          e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Hides the action buttons on each holder currently attached to the layout manager that shows
     * them; detached or recycled holders are not visited.
     */
    public void checkedHolders(){
          for (int i = 0; i < getListener().getRecyclerView().getLayoutManager().getChildCount(); i++) {
            View view = getListener().getRecyclerView().getLayoutManager().getChildAt(i);
            if(view!=null){
                ViewHolder holder= (ViewHolder) getListener().getRecyclerView().getChildViewHolder(view);
                if(holder!=null){
                    if(holder.llActionButtons.getVisibility()== View.VISIBLE){
                        holder.hideActionButtons();
                    }
                }
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        try {
            // The avatar is refreshed on every attach, before the superclass call; any failure is
            // printed.
            holder.updateAvatar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onViewAttachedToWindow(holder);
    }
}
