/*
 * Shows one chat session's messages in a bottom-anchored RecyclerView inside a swipe-to-refresh
 * container, hosted by a RingotelChatActivity that must also be the OnChatItemClickListener.
 * onAttach stores that activity, and onCreateView then builds the list, the adapter, a floating
 * button and a floating day label, using the activity's main looper for delayed UI work. The
 * activity passes broadcast actions into action(), which drops those for other sessions and turns
 * the rest into adapter updates. Pulling down or searching asks SendRequest for older messages and
 * shows the refresh spinner; setToBottom and the scroll methods then position the list and clear
 * the spinner.
 */
package smile.ringotel.it.sessions.chat.chatfragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

import smile.android.api.client.Constants;
import smile.android.api.client.IntentConstants;
import smile.android.api.client.SendRequest;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.FileTransferListener;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.RingotelChatActivity;
import smile.ringotel.it.sessions.chat.chatfragment.holders.ViewHolder;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;
import smile.ringotel.it.utils.CustomLinearLayoutManager;

public class ChatMessagesPaneFragmentR extends Fragment {

    private final int mColumnCount = 1;
    private static final String ARG_SESSION_INFO = "column-count";
    private OnChatItemClickListener mClickListener;
    private CustomLinearLayoutManager mLayoutManager;
    private ChatListViewAdapterR chatListViewAdapter;
    /**
     * Comes from the fragment arguments in onCreate or from setSessionInfo. It must be set before
     * onCreateView, because the adapter, the button setup and action() all read it.
     */
    private SessionInfo sessionInfo;
    private RecyclerView listView;
    private View mView;
    /**
     * Set in onAttach and read by every Handler created here, so the view must not be built before
     * the fragment is attached.
     */
    private RingotelChatActivity mActivity;
    private final String TAG="ChatMPFragment";
    private final boolean loading=true;
    /**
     * Read only in onCreateView, so changing it after the view exists does not re-enable or
     * disable swiping.
     */
    public boolean isReportMode=false;
    private SwipeRefreshLayout swipeLayout;
    private MyLinearLayoutManager myLinearLayoutManager;
    /**
     * Set to true by onSwipe(true) while older messages are being requested, and cleared by
     * onSwipe(false) and the scroll methods.
     */
    private boolean messagesRequest=false;
    private FloatingActionButton fab;
    /**
     * Floating label that shows the date of the topmost visible message while the list scrolls.
     */
    private TextView tvDayShadowMessage;
    private FloatingActionButton trashFab;

    /**
     * If the fragment has arguments, onCreate later replaces the value stored here with the one
     * from the arguments.
     */
    public void setSessionInfo(SessionInfo sessionInfo){
        this.sessionInfo=sessionInfo;
    }

    public void setReportMode(boolean reportMode) {
        this.isReportMode = reportMode;
    }

    public ChatMessagesPaneFragmentR() {
    }

    public static ChatMessagesPaneFragmentR newInstance(SessionInfo sessionInfo) {
        ChatMessagesPaneFragmentR fragment = new ChatMessagesPaneFragmentR();
        Bundle args = new Bundle();
        // The SessionInfo is stored under ARG_SESSION_INFO, whose key string is "column-count".
        // onCreate reads the same key back, so the key and the cast there must change together.
        args.putSerializable(ARG_SESSION_INFO, sessionInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the no-argument constructor is used, and then sessionInfo keeps
        // whatever setSessionInfo stored.
        if (getArguments() != null) {
            sessionInfo=(SessionInfo) getArguments().getSerializable(ARG_SESSION_INFO);
        }
    }

    public RecyclerView getRecyclerView(){
        return listView;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.chat_messages_rfragment_list, container, false);
        swipeLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipelayout);
        // Set the adapter
        listView = (RecyclerView) mView.findViewById(R.id.chatrecyclerview);
        // The adapter receives mClickListener as it is at this moment, so onAttach must already
        // have run.
        chatListViewAdapter = new ChatListViewAdapterR(sessionInfo, mClickListener, this);
        myLinearLayoutManager = new MyLinearLayoutManager(listView.getContext());
        myLinearLayoutManager.setAutoMeasureEnabled(false);
        // With reverse layout, adapter position 0 is drawn at the bottom, so scrolling to position
        // 0 shows the bottom of the chat and higher positions lie further up.
        myLinearLayoutManager.setReverseLayout(true);
        myLinearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        listView.setLayoutManager(myLinearLayoutManager);
        // Up to 100 off-screen item views are kept without rebinding, which cuts rebinding during
        // fast scrolls through long chats.
        listView.setItemViewCacheSize(100);
        listView.setDrawingCacheEnabled(true);
        listView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        listView.setAdapter(chatListViewAdapter);
        // In report mode pull-to-refresh and the list are both disabled, so no older messages can
        // be requested from here.
        if(!isReportMode)
            swipeLayout.setOnRefreshListener(this::refreshItems);
        else{
            swipeLayout.setEnabled(false);
            listView.setEnabled(false);
        }
        tvDayShadowMessage=mView.findViewById(R.id.tvDayShadowMessage);
        fab = mView.findViewById(R.id.fab);
        // For a session with a pending contact request the button becomes an accept-request
        // action. In that case the scroll listener is never added, so the day label and automatic
        // button hiding stay inactive.
        if (MobileApplication.getInstance().ifContactRequested(sessionInfo)) {
            fab.setImageBitmap(MobileApplication.getInstance().getImageCache()
                    .getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("add_user_white")));
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the first party is offered, and its name is replaced by the session's
                    // text before the dialog opens; a session with no parties does nothing.
                    if(sessionInfo.getParties().size()>0) {
                        ContactInfo contactInfo = sessionInfo.getParties().get(0);
                        contactInfo.setName(sessionInfo.toString());
                        mClickListener.acceptRequestDialog(contactInfo);
                    }
                }
            });
            fab.show();
        }
        else {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Position 0 is the bottom of the reversed list.
                    listView.smoothScrollToPosition(0);
                }
            });
            listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Once scrolling stops, a visible label is hidden 3 seconds later. Each idle
                    // state posts its own delayed hide, and the repeated check inside it keeps
                    // extra posts harmless.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (tvDayShadowMessage.getVisibility() == View.VISIBLE) {
                            Handler handler = new Handler(mActivity.getMainLooper());
                            handler.postDelayed(()->{
                                if (tvDayShadowMessage.getVisibility() == View.VISIBLE)
                                    tvDayShadowMessage.setVisibility(View.GONE);
                                    }, 3000);
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    int firstVisibleItemPosition = myLinearLayoutManager.findFirstVisibleItemPosition();
                    // The button shows whenever the bottom item is not the first visible one,
                    // offering a jump back down.
                    if (firstVisibleItemPosition != 0) {
                        if (!fab.isShown())
                            fab.show();
                    } else {
                        fab.hide();
                    }
                    try {
                        int lastVisibleItemPosition = myLinearLayoutManager.findLastVisibleItemPosition();
                        if (lastVisibleItemPosition != RecyclerView.NO_POSITION) {
                            // In the reversed list the last visible position is the topmost row on
                            // screen. A non-message item at the bottom hides the label, and a day
                            // separator at the top hides it too because the separator already
                            // shows the date. Otherwise the label shows the date of that top
                            // message.
                            if (!(chatListViewAdapter.getItem(firstVisibleItemPosition) instanceof MessageInfo)) {
                                MobileApplication.toLog(getClass().getSimpleName(), "chatListViewAdapter.getItem(firstVisibleItemPosition)="+chatListViewAdapter.getItem(firstVisibleItemPosition));
                                if (tvDayShadowMessage.getVisibility() == View.VISIBLE)
                                    tvDayShadowMessage.setVisibility(View.GONE);
                            } else if (chatListViewAdapter.getItem(lastVisibleItemPosition) instanceof MessageInfoDay) {
                                if (tvDayShadowMessage.getVisibility() == View.VISIBLE)
                                    tvDayShadowMessage.setVisibility(View.GONE);
                            } else if (chatListViewAdapter.getItem(lastVisibleItemPosition) instanceof MessageInfo) {
                                MessageInfo messageInfo = chatListViewAdapter.getItem(lastVisibleItemPosition);
                                // The text changes only when the converted local time is positive;
                                // for other values the earlier text stays but the label is still
                                // shown.
                                if (ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(messageInfo.getTime()) > 0) {
                                    String label = MobileApplication.getInstance().getDateLabel(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(messageInfo.getTime()));
                                    tvDayShadowMessage.setText(label);
                                }
                                if (tvDayShadowMessage.getVisibility() == View.GONE)
                                    tvDayShadowMessage.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
            // Hidden at first because the list opens at the bottom.
            fab.hide();
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                ViewCompat.setBackgroundTintList(fab, ColorStateList.valueOf(this.getResources().getColor(R.color.chat_down)));
            } else {
                ViewCompat.setBackgroundTintList(fab, ColorStateList.valueOf(this.getResources().getColor(R.color.chat_down)));
            }
            // The icon depends on the theme: one resource for light and another for dark.
            fab.setPadding(0, 0, 0, 0);
            fab.setCompatElevation(0F);
            fab.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(!ClientSingleton.IS_DARK_THEME ?
                    ClientSingleton.getClassSingleton().getRawResourceId("menu_down") :
                    ClientSingleton.getClassSingleton().getRawResourceId("combobox_arrow_night")));
        }
        // Hides the day label 3 seconds after the view is created if something has shown it by
        // then.
        Handler handler = new Handler(mActivity.getMainLooper());
        handler.postDelayed(()->{
            if (tvDayShadowMessage.getVisibility() == View.VISIBLE)
                tvDayShadowMessage.setVisibility(View.GONE);
        }, 3000);

        // A failure while loading messages is printed, and the view is returned anyway with an
        // empty or partial list.
        try {
            chatListViewAdapter.loadMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mView;
    }

    public void showFab(boolean show) {
        if (show)
            fab.show();
        else
            fab.hide();
    }

    public boolean isFabShown(){
        return fab.isShown();
    }

    /**
     * While the search layout is visible, a pull is cancelled at once. Otherwise older messages
     * are requested and the spinner is cleared after 3 seconds whether or not a reply has arrived.
     */
    private void refreshItems() {
        if (mActivity.isSearchLayoutVisibility()) {
            onSwipe(false);
        } else {
            onSwipe(true);
            SendRequest.loadPreviousMessages(mActivity, sessionInfo);
            Handler handler = new Handler(mActivity.getMainLooper());
            handler.postDelayed(() -> {
                onSwipe(false);
            }, 3000);
        }
    }

    /**
     * Requests older messages around the searched one, then retries the scroll after 5 seconds
     * when delayFinded is true or 10 seconds when it is false. If the search layout is visible,
     * nothing is scheduled. With delayFinded false the pending search target is cleared first, so
     * setToBottom will not chase it again.
     */
    public void scrollToMessageItem(MessageInfo searchedMessageInfo, boolean delayFinded) {
        if (loadPreviousMessage(searchedMessageInfo))
            return;
        Handler handler = new Handler(mActivity.getMainLooper());
        handler.postDelayed(() -> {
            if (!delayFinded)
                getContextActivity().setSearchedMessageInfo(null);
            scrollToMessage(searchedMessageInfo);
        }, delayFinded ? 5000L : 10000L);
    }

    /**
     * Scans from the highest position, which is the top of the reversed list, for a matching id.
     * When no match is found only the spinner is cleared.
     */
    public void scrollToMessage(MessageInfo searchedMessageInfo){
        List list = chatListViewAdapter.getValues();
        int pos = -1;
        for (int ind = list.size() - 1; ind >= 0; ind--) {
            MessageInfo msgInfo = (MessageInfo) list.get(ind);
            if (searchedMessageInfo.getId().equals(msgInfo.getId())) {
                pos = ind;
                break;
            }
        }
        if (pos != -1) {
            scrollToPosition(pos);
        }
        onSwipe(false);
    }

    /**
     * Returns true when the request is skipped because the search layout is visible, which tells
     * the caller not to schedule a scroll.
     */
    private boolean loadPreviousMessage(MessageInfo messageInfo) {
        if (mActivity.isSearchLayoutVisibility()) {
            onSwipe(false);
            return true;
        } else {
            onSwipe(true);
            SendRequest.loadPreviousMessages(mActivity, sessionInfo, messageInfo);
            return false;
        }
    }

    /**
     * The view changes are posted to the swipe layout, so they run on its UI thread wherever the
     * call comes from. Swiping is disabled while refreshing so a second pull cannot start another
     * request.
     */
    public void onSwipe(boolean isRefreshing) {
        if (!isRefreshing) {
            swipeLayout.post(() -> {
                swipeLayout.setEnabled(true);
                swipeLayout.setRefreshing(false);
            });
            messagesRequest = false;
        } else {
            swipeLayout.post(() -> {
                swipeLayout.setEnabled(false);
                swipeLayout.setRefreshing(true);
            });
            messagesRequest = true;
        }
    }

    public ChatListViewAdapterR getListViewAdapter() {
        return chatListViewAdapter;
    }

    public void holderSelected(ViewHolder viewHolder){
        mActivity.holderSelected(viewHolder);
    }

    public void  addToSelectedHolders(ViewHolder viewHolder){
        mActivity.addToSelectedHolders(viewHolder);
    }

    @Override
    public void onAttach(final Context context) {
        // The host is cast before the listener check, so it must be a RingotelChatActivity and
        // also implement OnChatItemClickListener.
        mActivity=(RingotelChatActivity) context;
        super.onAttach(context);
        if (context instanceof OnChatItemClickListener) {
            mClickListener = (OnChatItemClickListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    public RingotelChatActivity getContextActivity(){
        return mActivity;
    }

    public void onExit() {
        chatListViewAdapter.onExit();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops any audio or file playback started by the adapter once the fragment leaves its
        // activity.
        mClickListener = null;
        if(chatListViewAdapter!=null)
            chatListViewAdapter.stopAllPlayingFiles();
    }

    public void onLocationAddressRequest(MessageInfo messageInfo) {
        if(mActivity instanceof RingotelChatActivity)
            mActivity.onLocationAddressRequest(messageInfo);
    }

    public void setLocation(String messageId){
        chatListViewAdapter.reloadHolder(messageId);
    }

    /**
     * Intents that carry a sessionId for another session are ignored, while intents without a
     * sessionId go on to the handling below. messageId may be null for actions that do not carry
     * one.
     */
    public void action(String action, Intent intent) {
        String messageId = intent.getStringExtra("messageId");
        if (intent.hasExtra("sessionId")) {
            String sessId = intent.getStringExtra("sessionId");
            if(IntentConstants.MESSAGE_RECEIVED.equals(action)
                    && intent.getIntExtra("status", -1) == 1
                    && sessionInfo.getProperty("nodisturb") != null) {
                ((Boolean) sessionInfo.getProperty("nodisturb")).booleanValue();
            }
            if (!sessionInfo.getSessionId().equals(sessId))
                return;
        }
        // For type 14 only the activity title is refreshed. Other received messages are added, and
        // acknowledged when status is 1, only when the device is unlocked and the app is in the
        // foreground, so otherwise the list is not changed here.
        if (IntentConstants.MESSAGE_RECEIVED.equals(action)) {
            int status = intent.getIntExtra("status", -1);
            int type = intent.getIntExtra("type", -1);
            if (type == 14) {
                mActivity.showTitle();
            } else if (!MobileApplication.getInstance().isDeviceLockedOrSecureOrInBackground()) {
                if (status == 1)
                    SendRequest.sendDeliveryReport(sessionInfo);
                mActivity.runOnUiThread(() -> {
                    chatListViewAdapter.addMessage(messageId);
                });
            }
        } else if (IntentConstants.CALL_MESSAGE_RECEIVED.equals(action)) {
            mActivity.runOnUiThread(() -> {
               chatListViewAdapter.addMessage(messageId);
            });
        }
        else if (IntentConstants.UPDATED_MESSAGE.equals(action)) {
            try {
                chatListViewAdapter.updateMessageStatus(messageId);
            } catch (Exception e) {
                ClientApplication.errorToLog(e);
            }
        }
        else if (IntentConstants.REMOVED_MESSAGE.equals(action)) {
            int type = intent.getIntExtra("type", -1);
            if (type == 14) {
                mActivity.showTitle();
            } else {
                chatListViewAdapter.removeMessage(messageId);
            }
        } else if (IntentConstants.MESSAGES_LOADED.equals(action) || Constants.SESSION_CLEARE.equals(action)) {
            // This action needs a sessionId naming an existing session equal to this one. The
            // reload is told whether a search target is still pending.
            String sessionId = intent.getStringExtra("sessionId");
            if (sessionId == null)
                return;
            SessionInfo sInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
            if (sInfo == null || !sInfo.getSessionId().equals(sessionInfo.getSessionId()))
                return;
            try {
                chatListViewAdapter.reloadItems(this.getContextActivity().getSearchedMessageInfo() != null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else if (IntentConstants.FILE_TRANSFER_STARTED.equals(action)){
            chatListViewAdapter.transferStarted(messageId);
        }
        else if (IntentConstants.FILE_TRANSFER_ENDED.equals(action) || Constants.FILE_LOADED.equals(action)){
            // The second argument is whether the intent has a "name" extra, while the error case
            // below always passes true.
            chatListViewAdapter.transferEnded(messageId, intent.hasExtra("name"));
        }
        else if (IntentConstants.FILE_TRANSFER_ENDED_WITH_ERROR.equals(action)){
            chatListViewAdapter.transferEnded(messageId, true);
        }
        else if (Constants.REMOVE_HIDEN_MESSAGE.equals(action)){
            chatListViewAdapter.removeHidenMessage(messageId, intent.getIntExtra("hashCode", -1));
        }
        else if (Constants.REPAINT_CHAT_MESSAGE.equals(action)){
            chatListViewAdapter.reloadHolder(messageId);
        }
        else if(IntentConstants.CONTACT_STATE_CHANGED.equals(action)){
            // Only state 1 triggers a rebind of the holders; other states are ignored.
            int state = intent.getIntExtra("state", 0);
            if(state == 1){
                chatListViewAdapter.reloadHolder();
            }
        }
    }

    public FileTransferListener getLoadFileListener(MessageInfo messageInfo) {
        return getContextActivity().getLoadFileListener(messageInfo);
    }

    /**
     * Positions the list after a batch of older messages arrives. With a pending search target it
     * scrolls to that message and clears the target, or, if the message has not loaded yet,
     * requests more around it and retries through scrollToMessageItem.
     */
    public void setToBottom(int total) {
        Log.e(TAG, "setToBottom messagesRequest=" + messagesRequest + " position="+total+
                " chatListViewAdapter.getItemCount()="+chatListViewAdapter.getItemCount()+" pos ="+(chatListViewAdapter.getItemCount() - total - 1)+
        " messagesRequest="+messagesRequest+" getSearchedMessageInfo()="+getContextActivity().getSearchedMessageInfo());
        MessageInfo searchedMessageInfo = getContextActivity().getSearchedMessageInfo();
        if(searchedMessageInfo != null) {
            List list = chatListViewAdapter.getValues();
            int pos = -1;
            for (int i = list.size() - 1; i >= 0; i--) {
                MessageInfo messageInfo = (MessageInfo) list.get(i);
                if (searchedMessageInfo.getId().equals(messageInfo.getId())) {
                    pos = i;
                    break;
                }
            }
            Log.e(TAG, "setToBottom index=" + pos);
            if(pos != -1){
                scrollToPosition(pos);
                this.getContextActivity().setSearchedMessageInfo(null);
                onSwipe(false);
                return;
            }
            scrollToMessageItem(searchedMessageInfo, false);
        }
        else {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                listView.clearFocus();
                messagesRequest = false;
                // For example, 50 items with total 20 gives position 29, while a result of 0 or
                // less scrolls to the bottom at position 0.
                int position = chatListViewAdapter.getItemCount() - total - 1;
                listView.smoothScrollToPosition(position > 0 ? position : 0);
                // The spinner is cleared 2 seconds later only if it is still spinning.
                if (swipeLayout.isRefreshing()) {
                    TimerExecutor.getInstance()
                            .setMyAction(
                                    () -> {
                                        onSwipe(false);
                                    }).
                            startWithDelayInGUIThread(2000L);
                }
            });
        }
    }

    /**
     * Runs on the UI thread and smooth-scrolls by calling the layout manager directly with a fresh
     * RecyclerView.State.
     */
    public void scrollToPosition(int selectedPosition){
        Log.e(TAG, "scrollToPosition messagesRequest=" + messagesRequest + " position="+selectedPosition+
                " chatListViewAdapter.getItemCount()="+chatListViewAdapter.getItemCount()+" pos ="+(chatListViewAdapter.getItemCount() - selectedPosition - 1)+
                " messagesRequest="+messagesRequest);
        TimerExecutor.getInstance().runOnUiThread(() -> {
            listView.clearFocus();
            messagesRequest = false;
            int max = chatListViewAdapter.getItemCount();
            myLinearLayoutManager.smoothScrollToPosition(listView, new RecyclerView.State(), selectedPosition);
        });
    }

    @Override
    public void onResume()
    {
        // The activity receives the adapter before the adapter resumes, so the activity's setup
        // runs first.
        if(mActivity instanceof RingotelChatActivity)
            mActivity.init(chatListViewAdapter);
        chatListViewAdapter.onResume();
        super.onResume();
    }

    /**
     * Walks every adapter position, but only holders currently bound on screen return non-null, so
     * only visible rows whose contact id matches refresh their avatar.
     */
    public void updateHolder(String oid) {
        if(oid == null)
            return;
        for(int ind = 0; ind < chatListViewAdapter.getValues().size(); ind++){
            ViewHolder viewHolder = (ViewHolder) getRecyclerView().findViewHolderForAdapterPosition(ind);
            if (viewHolder != null && viewHolder.getContactId() != null && oid.equals(viewHolder.getContactId())) {
                viewHolder.updateAvatar();
            }
        }
    }
}
