/*
 * Shows call sessions in a list where the user picks which to delete, and keeps the picks in a
 * shared selection list. updateList(List) posts work to a main-looper Handler, which appends
 * sessions and then sends an empty message. RefreshHandlerCallback handles that message: it
 * switches list and progress visibility through IFrameAction and then refreshes the RecyclerView.
 * Row clicks toggle entries in checkedInfo and report the new count back. searchInList filters
 * from a snapshot in mSearchValues, and updateList() with no arguments restores the full list from
 * that snapshot.
 */
package smile.ringotel.it.fragments.fragment_calls.deletecalls;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsListHeader;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.sessionutils.SessionInfoUtils;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.IFrameAction;

public class DeleteCallsRecyclerViewAdapter extends RecyclerView.Adapter<DeleteCallsRecyclerViewAdapter.SessionInfoViewHolder>  implements ObservableRecyclerView.SectionedAdapter   {

    /**
     * Null items and SessionsListHeader items both use this type and get the header layout; every
     * other item uses VIEW_SESSION_TYPE.
     */
    private final int VIEW_EMPTY_TYPE = 0;
    private final int VIEW_SESSION_TYPE = 1;
    private View mView;

    private DiffUtil.DiffResult productDiffResult;
    /**
     * mValues holds the rows currently shown; getItemCount, getItem and selectAll all read it.
     */
    private final List<SessionInfo> mValues = new ArrayList<>();
    /**
     * Snapshot taken the first time searchInList runs while it is empty, so later searches always
     * filter the full set rather than the previous result.
     */
    private final List<SessionInfo> mSearchValues = new ArrayList<>();
    /**
     * Selection set; membership uses SessionInfo.equals, and getSelectedSessions hands out this
     * same list object, so callers see later changes.
     */
    private final List<SessionInfo> checkedInfo = new ArrayList<>();
    private final int selectionMode = 0;
    private final IFrameAction iFrameAction;
    private final Handler mServiceHandler;

    public DeleteCallsRecyclerViewAdapter(IFrameAction iFrameAction) {
        // Bound to the main looper, so RefreshHandlerCallback and every posted Runnable run on the
        // UI thread; refreshes are plain empty messages.
        mServiceHandler = new Handler(ClientSingleton.getApplicationContext().getMainLooper(),
                new RefreshHandlerCallback());
        this.iFrameAction = iFrameAction;
        this.setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        SessionInfo sessionInfo = this.getItem(position);
        // Uses the item's hashCode as the stable id; when the list is empty getItem returns null
        // and the current time is used instead.
        return sessionInfo == null ? System.currentTimeMillis(): sessionInfo.hashCode();
    }

    public void updateList(){
        // With productDiffResult null, the callback falls back to a full notifyDataSetChanged.
        productDiffResult = null;
        mValues.clear();
        mValues.addAll(mSearchValues);
        Message message = mServiceHandler.obtainMessage();
        mServiceHandler.sendMessage(message);
    }

    public void updateList(final List<SessionInfo> sessionInfos){
        // The list work runs on the main thread through mServiceHandler. The visible refresh is
        // then posted through mServiceHandler as well.
        mServiceHandler.post(() ->{
            SessionInfo sessionInfo;

            // Without a client connector the list is cleared and redrawn at once; the message
            // below still goes out so visibility is updated.
            if(ClientSingleton.getClassSingleton().getClientConnector() == null) {
                mValues.clear();
                notifyDataSetChanged();
            } else {
                ClientSingleton.toLog(getClass().getSimpleName(), "SearchTaskClass updateList SessionInfos="+sessionInfos.size());

                // Appends to whatever mValues already holds.
                mValues.addAll(sessionInfos);
            }
            Message message = mServiceHandler.obtainMessage();
            mServiceHandler.sendMessage(message);

            // pre-select the session that was just updated
            String ID = iFrameAction.wasUpdated();
            // Every session whose id equals the updated id is added once. For example, two rows
            // with id "a" and an empty selection give a count of 2, reported through
            // setSelectedObjectsCount rather than the setSelectedContactsCount used elsewhere.
            if(ID != null && !ID.isEmpty()){
                for(int j = 0; j < mValues.size(); j++){
                    sessionInfo = mValues.get(j);
                    if(sessionInfo.getSessionId() != null && sessionInfo.getSessionId().equals(ID)){
                        if(!checkedInfo.contains(sessionInfo))
                            checkedInfo.add(sessionInfo);
                    }
                }
                iFrameAction.setSelectedObjectsCount(checkedInfo.size());
            }
        });
    }

    public List<SessionInfo> getSelectedSessions() {
        return checkedInfo;
    }

    /**
     * Replaces the selection with every row in mValues, which after a search is only the filtered
     * rows; passing false leaves nothing selected.
     */
    public void selectAll(boolean all){
        checkedInfo.clear();
        if(all){
            checkedInfo.addAll(mValues);
        }
        iFrameAction.setSelectedContactsCount(checkedInfo.size());
        this.notifyDataSetChanged();
    }

    /**
     * Adding skips duplicates, and removing an absent item changes nothing; afterwards only the
     * row at pos is redrawn.
     */
    private void setChecked(SessionInfo sessionInfo, int pos, boolean check) {
        if(check) {
            if(!checkedInfo.contains(sessionInfo))
                checkedInfo.add(sessionInfo);
        }
        else
            checkedInfo.remove(sessionInfo);
        iFrameAction.setSelectedContactsCount(checkedInfo.size());
        this.notifyItemChanged(pos);
    }

    public boolean isChecked(SessionInfo sessionInfo) {
        return checkedInfo.contains(sessionInfo);
    }

    class RefreshHandlerCallback implements Handler.Callback {

        public RefreshHandlerCallback() {
        }

        @Override
        public boolean handleMessage(Message message){
            try{
                if (iFrameAction != null){
                    // An empty mValues is passed as true, so the frame decides what to show for an
                    // empty list.
                    iFrameAction.setListViewVisibility(mValues.isEmpty());
                    iFrameAction.setProgressBarVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Log.e(getClass().getSimpleName(), "collectContacts mValues="+mValues.size());

            if(productDiffResult == null)
                notifyDataSetChanged();
            else
                productDiffResult.dispatchUpdatesTo(DeleteCallsRecyclerViewAdapter.this);

            return true;
        }
    }

    @Override
    public int getItemViewType(int position) {
        SessionInfo sessionInfo = getItem(position);
        // A null item occurs only when mValues is empty.
        return sessionInfo == null ? VIEW_EMPTY_TYPE : (sessionInfo instanceof SessionsListHeader) ? VIEW_EMPTY_TYPE : VIEW_SESSION_TYPE;
    }

    @Override
    public SessionInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The header holder binds only tvLabel; every other view field stays null.
        if(viewType  == VIEW_EMPTY_TYPE) {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sessions_header_item, parent, false);
            return new SessionInfoViewHolder(mView, true);
        }
        mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.numpad_callhistory_fragment_item, parent, false);
        return new SessionInfoViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(SessionInfoViewHolder viewHolder, final int position) {
        SessionInfo sessionInfo = getItem(position);
        // Rows with no item are left unbound.
        if(sessionInfo == null)
            return;
        viewHolder.mItem = sessionInfo;
        viewHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public SessionInfo getItem(int position) {
        // Returns null only for an empty list; any other out-of-range position throws
        // IndexOutOfBoundsException from ArrayList.get.
        if(mValues.isEmpty())
            return null;
        return mValues.get(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(SessionInfoViewHolder viewHolder) {
        // Avatars are loaded when a row becomes visible, not in bind.
        viewHolder.updateAvatar();
        super.onViewAttachedToWindow(viewHolder);
    }

    @Override
    public void onViewDetachedFromWindow(SessionInfoViewHolder viewHolder) {
        super.onViewDetachedFromWindow(viewHolder);
    }
    
    public class SessionInfoViewHolder extends RecyclerView.ViewHolder {

        private View mView;
        private AvatarImageView ivAvatar;
        private MyImageView ivCallResult;
        private TextView tvUserName;
        private TextView tvLastMessage;
        private TextView tvLastMessageTime;
        private MyImageView cbSelectItem;
        private TextView tvCallDuration;
        private SessionInfo mItem;
        private TextView tvLabel;
        private ColorStateList defaultNameColors;

        public SessionInfoViewHolder(View itemView, boolean header) {
            super(itemView);
            tvLabel = itemView.findViewById(R.id.tvLabel);
        }

        public SessionInfoViewHolder(final View view) {
            super(view);
            mView = view;
            tvLastMessageTime = view.findViewById(R.id.tvCallDate);
            tvCallDuration = view.findViewById(R.id.tvCallDuration);
            tvLastMessage = view.findViewById(R.id.tvCallType);
            tvUserName = view.findViewById(R.id.tvCallNumber);
            // Captured before any recoloring so nameChanged can restore the layout's original
            // colors on a recycled holder.
            defaultNameColors = tvUserName.getTextColors();
            ivAvatar = view.findViewById(R.id.ivAvatar);
            ivCallResult = view.findViewById(R.id.ivCallResult);
            cbSelectItem = view.findViewById(R.id.cbSelectItem);
            // The missed-call count, end margin and type area are hidden for every row in this
            // list.
            view.findViewById(R.id.tvMissedCalls).setVisibility(View.GONE);
            view.findViewById(R.id.llEndMargin).setVisibility(View.GONE);
            view.findViewById(R.id.llType).setVisibility(View.GONE);
        }

        public void bind(final int position){
            // Header rows show the header's text and skip selection handling.
            if(getItem(position) instanceof SessionsListHeader){
                tvLabel.setText(getItem(position).toString());
                return;
            }
            setLastMessage();
            nameChanged();
            if(cbSelectItem.getVisibility() != View.VISIBLE)
                cbSelectItem.setVisibility(View.VISIBLE);
            boolean checked = isChecked(mItem);
            // An unchecked row gets a null bitmap, so the same view serves as an empty box.
            cbSelectItem.setImageBitmap(!checked ? null :
                    ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check")));
            // The position captured at bind time is the one later passed to notifyItemChanged.
            mView.setOnClickListener(view -> {
                boolean checkedNow = isChecked(mItem);
                setChecked(mItem, position, !checkedNow);
            });
        }

        public void nameChanged(){
            TimerExecutor.getInstance().runOnUiThread(() -> {
                // Resetting to the default color first keeps a recycled row from keeping a
                // previous contact's color.
                tvUserName.setText(mItem.toString());
                tvUserName.setTextColor(defaultNameColors);

                String id = SessionInfoUtils.getContactId(mItem);
                // Without a contact id the name keeps its default color.
                if(id.isEmpty())
                    return;
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(id);
                if(contactInfo != null){
                    // Only STATUS_APPROVED recolors the name. Otherwise the default color stays.
                    if(MobileApplication.getContactStatus(contactInfo) == ContactInfo.STATUS_APPROVED) {
                        // Users get the app text fill, and non-user contacts get item_not_user;
                        // either resource id is resolved to a color int through ContextCompat.
                        int color = contactInfo.isUser() ? MobileApplication.getTextFill() : R.color.item_not_user;
                        color = ContextCompat.getColor(ClientSingleton.getApplicationContext(), color);
                        tvUserName.setTextColor(color);
                    }
                }
            });
        }

        public void updateAvatar(){
            // Header holders have no avatar view, and mItem is null before the first bind.
            if(ivAvatar == null || mItem == null)
                return;
            TimerExecutor.getInstance().runOnUiThread(() -> {
                ivAvatar.setObjectInfo(mItem);
            });
        }

        private void setLastMessage(){
            // Spanned text is shown as given. Plain text has the call duration appended after a
            // space, so "X" with duration "D" becomes "X D", and with no duration "X " keeps the
            // trailing space. A null value clears the line.
            Object lastMessage = SessionInfoUtils.getLastMessage(false, mItem);
            if(lastMessage instanceof SpannableString)
                tvLastMessage.setText((SpannableString)lastMessage);
            else if(lastMessage instanceof Spanned)
                tvLastMessage.setText((Spanned)lastMessage);
            else {
                if(lastMessage != null) {
                    lastMessage = lastMessage.toString() + " " + (SessionInfoUtils.getCallDuration(mItem) == null ? "" : SessionInfoUtils.getCallDuration(mItem));
                    tvLastMessage.setText(lastMessage.toString());
                }
                else
                    tvLastMessage.setText("");
            }
            tvLastMessage.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), SessionInfoUtils.getLastMessageColor(mItem)));
            tvLastMessageTime.setText(SessionInfoUtils.getLastMessageTime(false, mItem));
            int resId = SessionInfoUtils.getIvCallResult(mItem);
            // -1 means no result icon, and the view keeps whatever it showed before.
            if(resId != -1)
                MobileApplication.setSvgToView(ivCallResult, resId);
        }
    }

    /**
     * synchronized keeps two searches from filling mSearchValues or mValues at once. The query has
     * spaces and parentheses removed, so "(12) 34" becomes "1234", and is then matched as a
     * substring of each session's lowercased text.
     */
    public synchronized void searchInList(String txt) {
        try {
            if (mSearchValues.isEmpty())
                mSearchValues.addAll(mValues);
            List<SessionInfo> searchResults = new ArrayList<>();
            if (txt != null && !txt.isEmpty())
                txt = txt.replaceAll("\\s+|\\(|\\)", "");
            for (int i = 0; i < mSearchValues.size(); i++) {
                SessionInfo callInfo = mSearchValues.get(i);
                // Sessions with empty display text are never returned.
                if (callInfo.toString().isEmpty())
                    continue;
                // A null or empty query matches nothing, so the shown list becomes empty.
                if (txt != null && !txt.isEmpty() && callInfo.toString().toLowerCase().contains(txt)) {
                    searchResults.add(callInfo);
                }
            }
            // Matches are ordered by SessionInfo's natural ordering before replacing mValues.
            Collections.sort(searchResults);
            mValues.clear();
            mValues.addAll(searchResults);
            notifyDataSetChanged();
        } catch (Exception e) {
            // An exception before the clear leaves mValues as it was.
            MobileApplication.errorToLog(e);
        }
    }

    @Override
    public String getSectionName(int rawPosition){
        // Every position gets the same empty section name.
        return "";
    }
}
