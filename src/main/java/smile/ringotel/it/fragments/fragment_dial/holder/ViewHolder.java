/*
 * Binds one call-history session to a list row: bind fills the label, name, avatar and
 * session-state icon, and routes avatar and row clicks to the listener. The label text is built on
 * a thread pool and then posted to the view. Avatar, name, state icon and missed-call badge are
 * set through runnables on the UI thread. The listener's compact-search flag picks which of two
 * label layouts is shown, and its search text is passed along when name and label text are set.
 * Most deferred tasks read the bound item when they run, not when they are queued.
 */
package smile.ringotel.it.fragments.fragment_dial.holder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.sessionutils.SessionInfoUtils;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.BaseViewHolder;
import smile.ringotel.it.fragments.fragment_calls.OnCallHistoryClick;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;

public class ViewHolder extends BaseViewHolder {

    /**
     * Container for the label used in compact search mode; setLastMessage shows it there and hides
     * it otherwise.
     */
    private final LinearLayout llCallType;
    private final TextView tvLastMessage;
    /**
     * Container for the label used outside compact search mode; its visibility is always the
     * opposite of llCallType's.
     */
    private final LinearLayout llSearchCall;
    private final TextView tvSearchCall;
    public TextView tvLastMessageTime;
    private final TextView tvCallDuration;
    private final TextView tvUserName;
    /**
     * Badge whose text setNewCallsCounter parses back as the last count shown, so it must hold
     * only digits or be empty.
     */
    private final TextView tvMissedCalls;
    private final AvatarImageView ivAvatar;
    private final MyImageView ivCallResult;
    private final MyImageView ivType;
    private final LinearLayout llType;

    /**
     * The click handlers check it for null, but setLastMessage, nameChanged and updateAvatar call
     * it directly, so binding needs a non-null listener.
     */
    private final OnCallHistoryClick mListener;

    /**
     * Looks up every child view once. setImageView hands the avatar view to the base holder.
     */
    public ViewHolder(View itemView, final OnCallHistoryClick listener, boolean isCompactSearch) {
        super(itemView);
        setView(itemView);

        this.mListener = listener;

        llCallType = itemView.findViewById(R.id.llCallType);
        tvLastMessage = itemView.findViewById(R.id.tvCallType);

        llSearchCall = itemView.findViewById(R.id.llSearchCall);
        tvSearchCall = itemView.findViewById(R.id.tvSearchCall);

        tvLastMessageTime = (TextView) itemView.findViewById(R.id.tvCallDate);
        tvCallDuration = (TextView) itemView.findViewById(R.id.tvCallDuration);

        tvUserName = (TextView) itemView.findViewById(R.id.tvCallNumber);
        tvMissedCalls = (TextView) itemView.findViewById(R.id.tvMissedCalls);

        ivAvatar = itemView.findViewById(R.id.ivAvatar);
        setImageView(ivAvatar);
        ivCallResult = itemView.findViewById(R.id.ivCallResult);
        ivType = itemView.findViewById(R.id.ivType);
        llType = itemView.findViewById(R.id.llType);
    }

    @Override
    public void bind() {
        setLastMessage();
        nameChanged();
        avatarOnAttach();

        ClientSingleton.getClassSingleton().isWithChannels();
        setSessionState();

        ivAvatar.setOnClickListener(view -> {
            if (mListener != null) {
                getItem().ifPresent(mListener::onAvatarClick);
            }
        });

        getView().setOnClickListener(view -> {
            if (mListener != null) {
                getItem().ifPresent(mListener::onAudioCallClick);
            }
        });
    }

    @Override
    public void dispose() {
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Only the avatar is set here; name and label are handled by their own methods.
     */
    private void avatarOnAttach() {
        //Для разделителя дня аватар не меняется
        SessionInfo si =  getItem().isPresent() ? getItem().get() : null;
        boolean isDayStub = si != null && si.getLastMessage() != null && si.getLastMessage() instanceof MessageInfoDay;
        if (isDayStub) { return; }
        // Runs on the UI thread and reads the item again there. If the row was rebound in the
        // meantime, the newer item is used.
        TimerExecutor.getInstance().runOnUiThread(() -> {
            getItem().ifPresent(sessionInfo -> {
                // For statuses -3 to -6 whose last message has type 8, the avatar is set from the
                // item and the method returns before the -1 check.
                if (sessionInfo.getStatus() == -3 ||
                        sessionInfo.getStatus() == -4 ||
                        sessionInfo.getStatus() == -5 ||
                        sessionInfo.getStatus() == -6) {
                    MessageInfo messageInfo = sessionInfo.getLastMessage();
                    boolean isGreenIndicator = messageInfo != null && messageInfo.getType() == 8;
                    if (isGreenIndicator) {
                        ivAvatar.setObjectInfo(getItem().get());
                        return;
                    }
                }
                //Для статуса -1 устанавливается иконка приложения
                if (sessionInfo.getStatus() == -1) {
                    // A view hidden as GONE is made visible again before the launcher bitmap is
                    // drawn into it.
                    if (ivAvatar.getVisibility() == View.GONE) {
                        ivAvatar.setVisibility(View.VISIBLE);
                    }
                    ImageCache ic = MobileApplication.getInstance().getImageCache();
                    Bitmap bm = ic.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_launcher"));
                    ivAvatar.setImageBitmap(bm);
                }
                else {
                    ivAvatar.setObjectInfo(sessionInfo);
                }
            });
        });
    }

    /**
     * The text is the item's toString. get() is called without a presence check, so this must run
     * only while an item is bound, or the Optional throws NoSuchElementException on the UI thread.
     */
    public void nameChanged() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            StringBuilder sb = new StringBuilder();
            sb.append(getItem().get().toString());
            MobileApplication.setText(mListener::getInputTextFromSearchEditText, tvUserName, sb.toString());
        });
    }

    private void applyContactNameColor(SessionInfo sessionInfo) {
        String partyNumber = SessionInfoUtils.getContactId(sessionInfo);
        if (partyNumber != null && !partyNumber.isEmpty()) {
            ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(partyNumber);
            if (contactInfo != null && MobileApplication.getContactStatus(contactInfo) == 4) {
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), !contactInfo.isUser() ? R.color.item_not_user : MobileApplication.getTextFill()));
            }
        }
    }

    /**
     * Unlike avatarOnAttach, this passes the compact-search flag and skips the day-separator and
     * status -1 handling.
     */
    public void updateAvatar() {
        if (ivAvatar != null && getItem().isPresent()) {
            TimerExecutor.getInstance().runOnUiThread(() -> ivAvatar.setObjectInfo(getItem().get(), mListener.isCompactSearchViewMode()));
        }
    }

    /**
     * Refreshes only the label, times and state icon; the name, avatar and click listeners are
     * left as they are.
     */
    public void updateLastMessage() {
        setLastMessage();
        ClientSingleton.getClassSingleton().isWithChannels();
        setSessionState();
    }

    /**
     * The visibility toggles run at once on the calling thread and touch a view only when its
     * state differs.
     */
    private void setLastMessage() {

        if (mListener.isCompactSearchViewMode()){
            if (llCallType.getVisibility() != View.VISIBLE){
                llCallType.setVisibility(View.VISIBLE);
            }
            if (llSearchCall.getVisibility() != View.GONE){
                llSearchCall.setVisibility(View.GONE);
            }
        } else {
            if (llCallType.getVisibility() != View.GONE){
                llCallType.setVisibility(View.GONE);
            }
            if (llSearchCall.getVisibility() != View.VISIBLE){
                llSearchCall.setVisibility(View.VISIBLE);
            }
        }

        // String building and lookups run off the UI thread; only the final view updates are
        // posted back.
        ThreadPoolManager.getInstance().execute(() -> {
            if (getItem().isPresent()) {
                SessionInfo sessionInfo = getItem().get();
                String lastMessageStr;
                if (!mListener.isCompactSearchViewMode()){
                    StringBuilder listSb = new StringBuilder();
                    String title = getTitle();
                    String data = MobileApplication.getInstance().getCallActivityData(sessionInfo, mListener.getInputTextFromSearchEditText());
                    // The newline is added only when both parts are non-empty. For example, title
                    // "101 ➔ 202" and data "3 min" give "101 ➔ 202\n3 min", while an empty title
                    // gives just "3 min".
                    if (!title.isEmpty() && !data.isEmpty()) {
                        title += "\n";
                    }
                    lastMessageStr = listSb.append(title).append(data).toString();
                } else {
                    lastMessageStr = SessionInfoUtils.getCallLabel(sessionInfo);
                }

                int colorResID = SessionInfoUtils.getLastMessageColor(sessionInfo);
                int iconId = SessionInfoUtils.getIvCallResult(sessionInfo);
                final int colorFill = ContextCompat.getColor(ClientSingleton.getApplicationContext(), colorResID);
                // An icon id of -1 means no icon is set, so whatever the view showed before stays.
                if (iconId != -1) {
                    MobileApplication.setSvgToView(ivCallResult, iconId);
                }
                String lastMessageTime = SessionInfoUtils.getLastMessageTime(false, sessionInfo);
                final String callDuration = SessionInfoUtils.getCallDuration(sessionInfo);
                final String newLastMessageStr = lastMessageStr;
                // post runs the block on the UI thread. The compact flag is read again here to
                // choose the target text view.
                tvLastMessage.post(() -> {
                    if (!mListener.isCompactSearchViewMode()){
                        MobileApplication.setText(mListener::getInputTextFromSearchEditText, tvSearchCall, newLastMessageStr);
                    } else {
                        tvLastMessage.setText(newLastMessageStr);
                        tvLastMessage.setTextColor(colorFill);
                    }
                    tvLastMessageTime.setText(lastMessageTime);
                    tvCallDuration.setText(callDuration);
                });
            } else {
                // With no item, the compact label, time and duration are cleared; tvSearchCall
                // keeps its text.
                tvLastMessage.post(() -> {
                    tvLastMessage.setText("");
                    tvLastMessageTime.setText("");
                    tvCallDuration.setText("");
                });
            }
        });
    }

    /**
     * Updates the view only when the shown count differs from the item's. Example: badge "3" and
     * item count 0 hide the badge and clear it; the next call parses "" as 0 and queues nothing.
     * With no item the count is taken as 0.
     */
    public void setNewCallsCounter() {
        if (tvMissedCalls == null) {
            return;
        }
        final AtomicInteger currentCountValue = new AtomicInteger(0);
        getItem().ifPresent(sessionInfo -> currentCountValue.set(sessionInfo.getMissedCallsCount()));

        int lastCount = !tvMissedCalls.getText().toString().isEmpty() ? Integer.parseInt(tvMissedCalls.getText().toString()) : 0;
        if (lastCount != currentCountValue.get()) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                if (currentCountValue.get() > 0) {
                    tvMissedCalls.setText(String.valueOf(currentCountValue.get()));
                    tvMissedCalls.setVisibility(View.VISIBLE);
                } else {
                    tvMissedCalls.setVisibility(View.GONE);
                    tvMissedCalls.setText("");
                }
            });
        }
    }

    private void setSessionState() {
        if (ivType == null) {
            return;
        }

        // Icon id -1, including the case where no item is bound, hides the type container instead
        // of drawing an icon.
        TimerExecutor.getInstance().runOnUiThread(() -> {
            int iconId = -1;
            if (getItem().isPresent()) {
                SessionInfo sessionInfo = getItem().get();
                iconId = SessionInfoUtils.getIvSessionState(sessionInfo);
            }
            if (iconId != -1) {
                MobileApplication.setSvgToView(ivType, iconId, 40);
                if (llType.getVisibility() != View.VISIBLE) {
                    llType.setVisibility(View.VISIBLE);
                }
            } else if (llType.getVisibility() != View.INVISIBLE) {
                llType.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Uses the last call when there is one, otherwise the last message; one of them must be
     * non-null, because the message is dereferenced.
     */
    private String getTitle() {
        if (!getItem().isPresent()) return "";
        // An AtomicReference serves as a mutable holder, since the lambda may capture only
        // effectively final locals.
        final AtomicReference<String> title = new AtomicReference<>("");
        getItem().ifPresent(sessionInfo -> {
            MessageInfo messageInfo = sessionInfo.getLastCall() != null ? sessionInfo.getLastCall() : sessionInfo.getLastMessage();
            String caller = messageInfo.getCallCallerNumber();
            String called = messageInfo.getCallCalledNumber();

            // Example: caller "101" and called "202" give "101 ➔ 202". Caller alone with status 5
            // gives "101", called alone with status 6 gives "202", and any other case falls back
            // to the party number.
            if (caller != null && called != null) {
                title.set(caller + " ➔ " + called);
            } else if (caller != null && messageInfo.getStatus() == 5) {
                title.set(caller);
            } else if (called != null && messageInfo.getStatus() == 6) {
                title.set(called);
            } else {
                title.set(messageInfo.getCallPartyNumber());
            }
        });
        return title.get();
    }
}
