/*
 * Binds one row of the calls list either to a SessionsListHeader, whose text goes into tvLabel, or
 * to a SessionInfo. For a session, bind fills the row from the item returned by getItem.
 * setLastMessage builds the subtitle, time and duration on a ThreadPoolManager thread and posts
 * them to the views, while nameChanged, avatarOnAttach and setSessionState write on the UI thread
 * through TimerExecutor. Each method reads mListener.isCompactSearchViewMode() when it runs.
 * Compact mode shows the coloured call label in llCallType; the other mode shows number and
 * activity text in llSearchCall. Taps, long presses and avatar taps go to the OnCallHistoryClick
 * listener with the item current at that moment.
 */
package smile.ringotel.it.fragments.fragment_calls.holder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicInteger;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsListHeader;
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

    private AvatarImageView ivAvatar;
    private MyImageView ivCallResult;
    private TextView tvUserName;
    private TextView tvLabel;
    public TextView tvLastMessageTime;
    private TextView tvLastMessage;
    private MyImageView ivType;
    private TextView tvCallDuration;
    private TextView tvMissedCalls;
    private OnCallHistoryClick mListener;
    private LinearLayout llSearchCall;
    private TextView tvSearchCall;
    private LinearLayout llType;
    private LinearLayout llCallType;

    /**
     * Header rows use this constructor, which looks up only tvLabel, so every other view field
     * stays null and bind must reach only its header branch for such a holder.
     */
    public ViewHolder(View mView) {
        super(mView);
        this.tvLabel = mView.findViewById(R.id.tvLabel);
    }

    /**
     * isCallsFragment is not stored here; every method reads the compact search mode from
     * mListener at the time it runs. Note the ids: tvLastMessage is R.id.tvCallType and tvUserName is
     * R.id.tvCallNumber.
     */
    public ViewHolder(View mView, OnCallHistoryClick mListener, boolean isCallsFragment) {
        super(mView);

        this.setView(mView);

        this.mListener = mListener;

        this.llCallType = mView.findViewById(R.id.llCallType);
        this.tvLastMessage = mView.findViewById(R.id.tvCallType);
        this.llSearchCall = mView.findViewById(R.id.llSearchCall);
        this.tvSearchCall = mView.findViewById(R.id.tvSearchCall);
        this.tvLastMessageTime = mView.findViewById(R.id.tvCallDate);
        this.tvCallDuration = mView.findViewById(R.id.tvCallDuration);
        this.tvUserName = mView.findViewById(R.id.tvCallNumber);
        this.tvMissedCalls = mView.findViewById(R.id.tvMissedCalls);
        this.ivAvatar = mView.findViewById(R.id.ivAvatar);
        setImageView(ivAvatar);
        this.ivCallResult = mView.findViewById(R.id.ivCallResult);
        this.ivType = mView.findViewById(R.id.ivType);
        this.llType = mView.findViewById(R.id.llType);

    }

    @Override
    public void bind() {

        // Headers only set tvLabel. Sessions refresh text, name, avatar and state icon first, and
        // then the listeners are set again on every bind. Each listener calls getItem() at click
        // time, so it acts on the item bound then.
        if (getItem().get() instanceof SessionsListHeader) {
            tvLabel.setText(getItem().get().toString());
        } else {
            setLastMessage();
            nameChanged();
            avatarOnAttach();
            ClientSingleton.getClassSingleton().isWithChannels();
            setSessionState();
            ivAvatar.setOnClickListener(v -> {
                if (mListener != null) {
                    getItem().ifPresent(sessionInfo -> mListener.onAvatarClick(sessionInfo));
                }
            });

            getView().setOnLongClickListener(v -> {
                if (mListener != null) {
                    getItem().ifPresent(sessionInfo -> mListener.onCallLongClick(sessionInfo));
                }
                // Returning true consumes the long press, so the ordinary click listener does not
                // fire after it.
                return true;
            });
            getView().setOnClickListener(v -> {
                if (mListener != null) {
                    getItem().ifPresent(sessionInfo -> mListener.openChatWithSessionInfo(sessionInfo));
                }
            });
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    private void avatarOnAttach() {
        if (getItem().isPresent()) {
            // Rows whose last message is a MessageInfoDay keep their avatar untouched.
            if (getItem().get().getLastMessage() != null && getItem().get().getLastMessage() instanceof MessageInfoDay) return;
            TimerExecutor.getInstance().runOnUiThread(() -> {
                // For statuses -3 to -6 whose last message has type 8, the avatar is set without
                // the compact-mode flag and the runnable stops there.
                if (getItem().isPresent() && (getItem().get().getStatus() == -3 || getItem().get().getStatus() == -4 || getItem().get().getStatus() == -5 || getItem().get().getStatus() == -6)) {
                    MessageInfo messageInfo = getItem().get().getLastMessage();
                    if (messageInfo != null && messageInfo.getType() == 8) {
                        ivAvatar.setObjectInfo(getItem().get());
                        return;
                    }
                }
                // Status -1 shows the app's launcher logo from the image cache, first making the
                // avatar visible if it was GONE. Every other item goes through setObjectInfo with
                // the compact flag.
                if (getItem().isPresent() && getItem().get().getStatus() == -1) {
                    if (ivAvatar.getVisibility() == View.GONE) {
                        ivAvatar.setVisibility(View.VISIBLE);
                    }
                    Bitmap staticLogo = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_launcher"));
                    ivAvatar.setImageBitmap(staticLogo);
                } else {
                    ivAvatar.setObjectInfo(getItem().get(), mListener.isCompactSearchViewMode());
                }
            });
        }
    }

    public void nameChanged() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            if (getItem().isPresent()) {
                // The name is the session's toString. setText also receives a supplier of the
                // search box text, which it calls itself.
                MobileApplication.setText(mListener::getInputTextFromSearchEditText, tvUserName, getItem().get().toString());
            }
        });
    }

    /**
     * The colour changes only when the contact is found and its status is STATUS_APPROVED.
     * Without a contact id the current colour is kept.
     */
    private void setUserNameColor(SessionInfo sessionInfo) {
        String userId = SessionInfoUtils.getContactId(sessionInfo);
        if (userId == null || userId.isEmpty()) {
            return;
        }
        ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(userId);
        if (contactInfo != null && MobileApplication.getContactStatus(contactInfo) == ContactInfo.STATUS_APPROVED) {
            // Users get MobileApplication's text fill colour; other approved contacts get
            // item_not_user.
            tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), contactInfo.isUser() ? MobileApplication.getTextFill() : R.color.item_not_user));
        }
    }

    @Override
    public void updateAvatar() {
        if (ivAvatar != null && getItem().isPresent()) {
            // The item is read again inside the UI-thread runnable, so the avatar reflects
            // whatever item is bound when the task runs.
            TimerExecutor.getInstance().runOnUiThread(() -> ivAvatar.setObjectInfo(getItem().get(), mListener.isCompactSearchViewMode()));
        }
    }

    @Override
    public void dispose() {

    }

    /**
     * Lighter refresh than bind: it redoes the subtitle, time, duration and state icon but leaves
     * the name, avatar and listeners as they are.
     */
    public void updateLastMessage() {
        setLastMessage();
        ClientSingleton.getClassSingleton().isWithChannels();
        setSessionState();
    }

    private void setLastMessage() {
        // Visibility toggles happen on the calling thread before the background work, so the right
        // container shows at once while its text is still the old one.
        if (mListener.isCompactSearchViewMode()) {
            if (llCallType.getVisibility() != View.VISIBLE) llCallType.setVisibility(View.VISIBLE);
            if (llSearchCall.getVisibility() != View.GONE) {
                llSearchCall.setVisibility(View.GONE);
            }
        } else {
            if (llCallType.getVisibility() != View.GONE) llCallType.setVisibility(View.GONE);
            if (llSearchCall.getVisibility() != View.VISIBLE) {
                llSearchCall.setVisibility(View.VISIBLE);
            }
        }
        // Strings and colours are computed off the UI thread, and the views are written only
        // inside the posted runnable.
        ThreadPoolManager.getInstance().execute(() -> {
            if (this.getItem().isPresent()) {
                SessionInfo sessionInfo = this.getItem().get();
                String lastMessage;
                if (!mListener.isCompactSearchViewMode()) {
                    String title = getTitle();
                    String callActivityData = MobileApplication.getInstance().getCallActivityData(sessionInfo, mListener.getInputTextFromSearchEditText());
                    // Title and activity text are joined with a newline only when both are
                    // non-empty. Title 100 ➔ 200 with data X gives two lines, an empty title gives
                    // just the data, and empty data gives just the title.
                    lastMessage = (!title.isEmpty() && !callActivityData.isEmpty() ? title + "\n" : title) + callActivityData;
                } else {
                    lastMessage = SessionInfoUtils.getCallLabel(sessionInfo);
                }
                int statusColor = ContextCompat.getColor(ClientSingleton.getApplicationContext(), SessionInfoUtils.getLastMessageColor(sessionInfo));
                int iVCallResult = SessionInfoUtils.getIvCallResult(sessionInfo);
                // -1 means no result icon, and ivCallResult is then left showing its previous
                // icon.
                if (iVCallResult != -1) {
                    MobileApplication.setSvgToView(ivCallResult, iVCallResult);
                }
                String lastMessageTime = SessionInfoUtils.getLastMessageTime(false, sessionInfo);
                String callDuration = SessionInfoUtils.getCallDuration(sessionInfo);
                if (tvLastMessage != null) {
                    // Posting to tvLastMessage runs the view updates on the UI thread. The mode is
                    // read again there to pick which text view receives lastMessage.
                    tvLastMessage.post(() -> {
                        if (!mListener.isCompactSearchViewMode()) {
                            MobileApplication.setText(mListener::getInputTextFromSearchEditText, tvSearchCall, lastMessage);
                        } else {
                            tvLastMessage.setText(lastMessage);
                            tvLastMessage.setTextColor(statusColor);
                        }
                        tvLastMessageTime.setText(lastMessageTime);
                        tvCallDuration.setText(callDuration);
                    });
                }
            } else {
                // Without an item the three texts are cleared, while tvSearchCall keeps its
                // previous text.
                if (tvLastMessage != null) {
                    tvLastMessage.post(() -> {
                        tvLastMessage.setText("");
                        tvLastMessageTime.setText("");
                        tvCallDuration.setText("");
                    });
                }
            }
        });
    }

    /**
     * Compares the number currently shown in tvMissedCalls with the item's missed-call count, and
     * posts a UI update only when they differ.
     */
    public void setNewCallsCounter() {
        if (tvMissedCalls == null) {
            return;
        }
        AtomicInteger missedCallsCount = new AtomicInteger(0);
        getItem().ifPresent(sessionInfo -> missedCallsCount.set(sessionInfo.getMissedCallsCount()));

        // An empty label counts as 0. Example: label 2 with count 3 posts an update that shows 3.
        // Label 2 with count 0 hides and empties the badge, so the next call reads 0 and posts
        // nothing.
        int intCount = tvMissedCalls != null && !tvMissedCalls.getText().toString().isEmpty() ? Integer.parseInt(tvMissedCalls.getText().toString()) : 0;
        if (intCount != missedCallsCount.get()) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                if (missedCallsCount.get() > 0) {
                    tvMissedCalls.setText(String.valueOf(missedCallsCount.get()));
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
        TimerExecutor.getInstance().runOnUiThread(() -> {
            // The AtomicInteger lets the lambda store its result; it stays -1 when there is no
            // item or the session has no state icon.
            AtomicInteger iVSessionState = new AtomicInteger(-1);
            getItem().ifPresent(sessionInfo -> iVSessionState.set(SessionInfoUtils.getIvSessionState(sessionInfo)));
            if (iVSessionState.get() != -1) {
                // A known state draws its icon at size 40. Otherwise llType becomes INVISIBLE
                // rather than GONE, so it keeps its layout space.
                MobileApplication.setSvgToView(ivType, iVSessionState.get(), 40);
                if (llType.getVisibility() != View.VISIBLE) {
                    llType.setVisibility(View.VISIBLE);
                }
            } else {
                if (llType.getVisibility() != View.INVISIBLE) {
                    llType.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Builds the first line of the non-compact subtitle from the last call, or from the last
     * message when there is no last call.
     */
    private String getTitle() {
        if (!getItem().isPresent()) {
            return "";
        }
        String title = "";
        SessionInfo sessionInfo = getItem().get();
        MessageInfo messageInfo = sessionInfo.getLastCall();
        if (messageInfo == null) {
            messageInfo = sessionInfo.getLastMessage();
        }
        String callerNumber = messageInfo.getCallCallerNumber();
        String calledNumber = messageInfo.getCallCalledNumber();
        // Example: caller 100 and called 200 give 100 ➔ 200. With only one number present, status
        // 5 keeps the caller and status 6 keeps the called number; anything else falls back to
        // getCallPartyNumber.
        if (callerNumber != null && calledNumber != null) {
            title = callerNumber + " \u2794 " + calledNumber;
        } else if (callerNumber != null && messageInfo.getStatus() == 5) {
            title = callerNumber;
        } else if (calledNumber != null && messageInfo.getStatus() == 6) {
            title = calledNumber;
        } else {
            title = messageInfo.getCallPartyNumber();
        }
        // A null party number becomes an empty string, which setLastMessage treats as no title.
        return title != null ? title : "";
    }

}
