/*
 * Backs a RecyclerView of call sessions. setCallsItems builds the list on a pool thread through
 * makeList, and collectInList filters a snapshot of it by a search string. Both send the new list
 * to a main-thread handler, which swaps it into mValues and applies the precomputed DiffUtil
 * result or redraws everything. The isSessionsUpdating flag, claimed through startUpdate and
 * released by the handler, lets only one build or search run at a time. Binding passes each item's
 * session to the holder, and payload-only binds refresh just the avatar, the last message or the
 * name.
 */
package smile.ringotel.it.fragments.fragment_calls;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.diffutils.SessionsDiffUtilCallback;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_calls.holder.ViewHolder;

public class CallHistoryRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * The handler clears this list and then points the field at the newly built one. A list
     * obtained earlier from getItems or getValues therefore ends up empty.
     */
    private List<SessionInfoObject> mValues = new ArrayList<>();
    /**
     * This is a snapshot of the full list taken by the first search. It is cleared whenever a list
     * built by makeList is applied, so the next search takes a fresh copy.
     */
    private final List<SessionInfoObject> mListValues = new ArrayList<>();
    private final OnCallHistoryClick mListener;
    private final RecyclerView recyclerView;
    /**
     * Bound to the main looper, so list swaps and notify calls happen on the UI thread even when
     * the message is sent from a pool thread.
     */
    private final Handler mServiceHandler = new Handler(ClientSingleton.getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
    private final boolean isCallsFragment;

    public CallHistoryRecyclerViewAdapter(RecyclerView recyclerView, OnCallHistoryClick listener, boolean isCallsFragment) {
        this.recyclerView = recyclerView;
        mListener = listener;
        this.isCallsFragment = isCallsFragment;

    }

    private SessionsDiffUtilCallback objectDiffUtilCallback;
    private DiffUtil.DiffResult productDiffResult;
    /**
     * Set when a build starts and cleared in handleMessage, or on the main thread when a build
     * fails. A request that arrives while one is pending is dropped, not queued.
     */
    volatile boolean isSessionsUpdating = false;

    /**
     * Synchronized so the check and the set happen as one step: two threads cannot both see false
     * and both start a build.
     */
    private synchronized boolean startUpdate() {
        if(isSessionsUpdating) return false;
        isSessionsUpdating = true;
        return true;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.numpad_callhistory_fragment_item, parent, false);
        return new ViewHolder(view, mListener, isCallsFragment);
    }

    public List<SessionInfoObject> getItems(){
        return mValues;
    }

    /**
     * The progress bar is shown only while the list is empty. Whitespace and round brackets are
     * stripped, so "(050) 12 34" becomes "0501234". The markers "onCreate" and "notify" contain
     * none of these and pass through unchanged.
     */
    public void setCallsItems(String phoneNumber) {
        if(mValues.size() == 0)
            mListener.setProgressBarVisibility(View.VISIBLE);

        String actualPhone = phoneNumber;
        // Если номер телефона передан, очищаем его от лишних символов
        if (actualPhone != null && !actualPhone.isEmpty()) {
            // Убираем пробелы и скобки
            actualPhone = actualPhone.replaceAll("\\s+|\\(|\\)", "");
        }

        String finalPhone = actualPhone;
        // The build runs on the pool thread. Exceptions are printed and the pending state is reset.
        UpdateThreadPoolManager.getInstance().execute(() -> {
            try{
                makeList(finalPhone);
            } catch (Exception e) {
                e.printStackTrace();
                mServiceHandler.post(() -> {
                    mListener.setProgressBarVisibility(View.GONE);
                    isSessionsUpdating = false;
                });
            }
        });
    }

    private void makeList(String phoneNumber) throws Exception {
        // Returns without sending a message if another build or search holds the flag; that
        // request's message later hides the progress bar.
        if(!startUpdate()) return;
        productDiffResult = null;
        List<SessionInfoObject> tempList = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        ClientConnector clientConnector = ClientSingleton.getClassSingleton().getClientConnector();
        if(clientConnector != null) {
            // The markers "onCreate" and "notify" fetch calls with an empty filter; any other
            // value is used as the filter.
            List<SessionInfo> collectedInfo = ClientSingleton.getClassSingleton().getClientConnector().getCalls(!"onCreate".equals(phoneNumber) && !"notify".equals(phoneNumber) ? phoneNumber : "");
            for (SessionInfo info : collectedInfo) {
                // Entries with neither a name nor a text form are skipped. keys lets each session
                // id appear once, and the row is built from the full SessionInfo looked up by that
                // id.
                if (info.getName() != null && !info.getName().isEmpty() || info.toString() != null && !info.toString().isEmpty()) {
                    if (!keys.contains(info.getSessionId())) {
                        keys.add(info.getSessionId());
                        SessionInfo sessionInfo = clientConnector.getSessionInfo(info.getSessionId());
                        if (isCallsFragment || !ClientSingleton.getClassSingleton().isWithChannels()) {
                            // Обычные вызовы
                            tempList.add(new SessionInfoObject(sessionInfo, SessionInfoObject.SessionType.SESSION_CALL));
                        } else {
                            // Chatter
                            tempList.add(new SessionInfoObject(sessionInfo, SessionInfoObject.SessionType.SESSION_CALL));
                        }
                    }
                }
            }

            // Outside the calls fragment, and when channels are on, other known sessions not yet
            // listed are appended as well.
            if (!isCallsFragment && ClientSingleton.getClassSingleton().isWithChannels()) {
                Iterator iterator = clientConnector.getSessionInfos();
                for (; iterator.hasNext(); ) {
                    SessionInfo info = (SessionInfo) iterator.next();
                    // Sessions with status 10 are left out, and their ids are not recorded.
                    if (!keys.contains(info.getSessionId()) && info.getStatus() != 10) {
                        // The id is recorded before the filter below, so a skipped session is also
                        // never added later in this pass.
                        keys.add(info.getSessionId());
                        // Skip sessions with non-negative status or without messages
                        if (info.getStatus() >= 0
                                || info.getMessages() == null
                                || info.getMessages().isEmpty()   // Нет сообщений
                        ) {
                            continue;
                        }
                        if (!ClientSingleton.getClassSingleton().getBooleanProperty(Constants.SHOW_ALL_CHATS) && info.getMessages().isEmpty()) {
                            continue;
                        }
                        tempList.add(new SessionInfoObject(info, SessionInfoObject.SessionType.SESSION_CALL));
                    }
                }
            }

            try {
                try {
                    // Items with a last message come first, newest first, and items without one go
                    // last; times 200 and 100 sort as 200, 100. If sorting throws, the error is
                    // logged and the list stays in its collected order.
                    Collections.sort(tempList, (o1, o2) -> {
                        if (o1.getLastMessage() == null && o2.getLastMessage() == null)
                            return 0;
                        else if (o1.getLastMessage() != null && o2.getLastMessage() == null)
                            return -1;
                        else if (o1.getLastMessage() == null && o2.getLastMessage() != null)
                            return 1;
                        else if (o1.getLastMessageTimeL() > o2.getLastMessageTimeL()) {
                            return -1;
                        } else if (o1.getLastMessageTimeL() < o2.getLastMessageTimeL()) {
                            return 1;
                        } else return 0;
                    });
                } catch (Exception e) {
                    ClientSingleton.errorToLog(e);
                }

                // For "onCreate" no diff is made and the handler redraws every row. Otherwise the
                // diff against the current mValues is computed here, off the main thread.
                if("onCreate".equals(phoneNumber)) productDiffResult = null;
                else {
                    objectDiffUtilCallback = new SessionsDiffUtilCallback(mValues, tempList);
                    productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Sent even when there is no connector, in which case the empty list clears the rows. what
        // stays 0, which tells the handler to drop the search snapshot; arg1 is 1 only for
        // "onCreate", which forces a full redraw.
        Message message = mServiceHandler.obtainMessage();
        message.obj = tempList;
        message.arg1 = "onCreate".equals(phoneNumber) ? 1 : 0;
        mServiceHandler.sendMessage(message);
    }


    /**
     * Runs on the caller's thread and is dropped if a build holds the flag. Only single-party,
     * non-group items with a last message are kept, and an empty query keeps all of them. The
     * query is compared as given against the lower-cased name with spaces and brackets removed,
     * then against the first party's phone details, so letters in it must already be lower case to
     * match.
     */
    public void collectInList(String charSequence) {
        if(!startUpdate()) return;
        if(mListValues.isEmpty()) mListValues.addAll(mValues);
        List<SessionInfoObject> tempList = new ArrayList<>();
        SessionInfoObject object;
        for(int i = 0; i < mListValues.size(); i++){
            object = mListValues.get(i);
            if(object == null || object.getLastMessage() == null) continue;

            String name = object.toString().toLowerCase();
            if(object.getSessionInfo().isGroup() || object.getPartySize() != 1) continue;
            if(charSequence.length() == 0){
                tempList.add(object);
            }else{
                if(name.replaceAll("\\s+|\\(|\\)", "").contains(charSequence)){
                    tempList.add(object);
                }else{
                    // Проверяем номера телефонов в карточке
                    List<ContactInfo.Detail> details = object.getSessionInfo().getParties().get(0).getPhoneDetails();
                    search:
                    for(ContactInfo.Detail detail : details){
                        // A detail value may be a map, whose "value" entry is used, or any other
                        // object, which is used through toString.
                        String phoneNumber = (detail.getValue() instanceof Map) ? (String)((Map) detail.getValue()).get("value") : detail.getValue().toString();
                        if(phoneNumber == null || phoneNumber.isEmpty()) continue;
                        phoneNumber = phoneNumber.replaceAll("\\s+|\\(|\\)", "").toLowerCase();
                        if(phoneNumber.contains(charSequence)){
                            tempList.add(object);
                            // The labeled break stops at the first matching number, so an item is
                            // added only once.
                            break search;
                        }
                    }
                }

            }

        }

        objectDiffUtilCallback = new SessionsDiffUtilCallback(mValues, tempList);
        productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);

        MobileApplication.toLog(this.getClass().getSimpleName(), "search mValues="+tempList.size());

        Message message = mServiceHandler.obtainMessage();
        message.obj = tempList;
        message.arg1 = "onCreate".equals(charSequence) ? 1 : 0;
        // what 1 keeps the search snapshot, so later searches filter the same full list rather
        // than the last result.
        message.what = 1;
        mServiceHandler.sendMessage(message);

    }

    public SessionInfoObject getItem(int position){
        return mValues.get(position);
    }

    public List<SessionInfoObject> getValues(){
        return mValues;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        try{
            // The holder gets its item (setItem) before bind(), which reads it. Exceptions are
            // swallowed so one bad row does not stop the list.
            holder.setItem(getItem(position).getSessionInfo());

            holder.bind();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * An empty payload list falls back to the full bind. Otherwise each payload is taken as an int
     * flag: 0 and 4 refresh the avatar, 2 and 3 the last message, 7 the name, and any other value
     * is ignored. Unlike the full bind, this path has no try block, so a payload that is not an
     * Integer throws here.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {

        if(payloads.isEmpty()){
            onBindViewHolder(holder, position);
        }else{
            holder.setItem(getItem(position).getSessionInfo());
            int flag;
            for(Object object : payloads){
                flag = (int)object;
                switch (flag){
                    case 0:
                    case 4:
                        holder.updateAvatar();
                    break;
                    case 2:
                    case 3:
                        holder.updateLastMessage();
                    break;
                    case 7:
                        holder.nameChanged();
                    break;
                }
            }
        }

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * The avatar is refreshed each time a row is attached; errors are printed and the attachment
     * goes on.
     */
    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        try {
            holder.updateAvatar();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Применяет в главном потоке список, собранный в makeList или collectInList
     */
    class RefreshHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message message) {
            mListener.setProgressBarVisibility(View.GONE);
            try {
                if (message.what == 0) mListValues.clear();
                mValues.clear();
                recyclerView.getRecycledViewPool().clear();
                // If obj is null, mValues stays as the cleared list, so the view shows no rows.
                if (message.obj != null) mValues = (ArrayList<SessionInfoObject>) message.obj;
                if (productDiffResult != null && message.arg1 == 0) {
                    productDiffResult.dispatchUpdatesTo(CallHistoryRecyclerViewAdapter.this);
                } else {
                    notifyDataSetChanged();
                }

            } catch (Exception e) {
                notifyDataSetChanged();
                e.printStackTrace();
            }
            isSessionsUpdating = false;
            return true;
        }
    }


}
