/*
 * Binds one call-history row. It fills the contact name, last-message text, time, duration,
 * call-result icon and avatar from the SessionInfoObject in mItem, and shows or hides a row of
 * action buttons when the row is tapped. The adapter must set mItem before calling bind, since
 * every fill step reads it. Name and avatar updates are posted to their views, so they run on the
 * main thread after the current pass rather than at once. Button taps report to the fragment taken
 * from the adapter, and each tap closes the action row again.
 */
package smile.ringotel.it.fragments.fragment_call_history.holder;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionInfoObject;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_call_history.CallHistoryFragment;
import smile.ringotel.it.fragments.fragment_call_history.CallHistoryRecyclerViewAdapter;
import smile.ringotel.it.sessions.chat.utils.MessageInfoDay;

public class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * Taken from the adapter when the holder is built; the avatar and row click handlers do
     * nothing when it is null.
     */
    private final CallHistoryFragment mListener;
    public final View mView;
    public SessionInfoObject mItem;

    public TextView tvUserName;
    public TextView tvLastMessage, tvLastMessageTime, tvCallDuration;
    public AvatarImageView ivAvatar;
    public MyImageView ivCallResult;

    public final MyImageView ibVideoCall;
    public final MyImageView ibAudioCall;
    public final MyImageView ibSendSms;
    public final MyImageView ibDelete;
    public final MyImageView ibInfo;
    public LinearLayout llActionButtons;
    private final CallHistoryRecyclerViewAdapter callHistoryRecyclerViewAdapter;
    /**
     * These are the name view's text colors as inflated. nameChanged puts them back before
     * choosing a status color, so a recycled holder does not carry the previous row's color.
     */
    private final ColorStateList defaultNameColors;

    public ViewHolder(View view, CallHistoryRecyclerViewAdapter callHistoryRecyclerViewAdapter) {
        super(view);

        mView = view;
        this.callHistoryRecyclerViewAdapter = callHistoryRecyclerViewAdapter;
        this.mListener = callHistoryRecyclerViewAdapter.getListener();

        tvLastMessageTime = view.findViewById(R.id.tvCallDate);
        tvCallDuration = view.findViewById(R.id.tvCallDuration);
        tvLastMessage = view.findViewById(R.id.tvCallType);
        tvUserName = view.findViewById(R.id.tvCallNumber);
        defaultNameColors = tvUserName.getTextColors();
        ivAvatar = view.findViewById(R.id.ivAvatar);
        ivCallResult = view.findViewById(R.id.ivCallResult);

        // Это для нижнего меню по клику на строку
        llActionButtons = view.findViewById(R.id.llActionButtons);
        ibVideoCall = view.findViewById(R.id.ibVideoCall);
        ibAudioCall = view.findViewById(R.id.ibAudioCall);
        ibSendSms = view.findViewById(R.id.ibSendSms);
        ibDelete = view.findViewById(R.id.ibDelete);
        ibInfo = view.findViewById(R.id.ibInfo);
    }

    /**
     * Fills all fields and then installs the avatar and row click handlers; mItem must already be
     * non-null.
     */
    public void bind(){
        setLastMessage();
        nameChanged();
        avatarOnAttach();

        ivAvatar.setOnClickListener(view -> {
            if (mListener != null) {
                mListener.onAvatarClick(mItem.getSessionInfo());
            }
        });

        // A tap opens the action row when it is hidden and closes it when it is shown. Icons,
        // button visibility and button listeners are set up on each opening, because the holder
        // may have been rebound to another item since it was last opened.
        mView.setOnClickListener(view -> {
            if (mListener != null) {
                if (llActionButtons.getVisibility() == View.GONE) {
                    callHistoryRecyclerViewAdapter.checkedHolders();

                    // Используем централизованный ImageCache для SVG иконок
                    ImageCache cache = MobileApplication.getImageCache();

                    // Загружаем иконки через общий кеш
                    Bitmap bitmapCall = cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("call_phone"), false);
                    ibAudioCall.setImageBitmap(bitmapCall);

                    Bitmap bitmapVideo = cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_video_call"), false);
                    ibVideoCall.setImageBitmap(bitmapVideo);

                    Bitmap bitmapContact = cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("call_contact"), false);
                    ibInfo.setImageBitmap(bitmapContact);

                    Bitmap bitmapSms = cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("call_message"), false);
                    ibSendSms.setImageBitmap(bitmapSms);

                    Bitmap bitmapDelete = cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("call_delete"), false);
                    ibDelete.setImageBitmap(bitmapDelete);

                    // The message button appears only when the session allows chat.
                    ibSendSms.setVisibility(mItem.getSessionInfo().canChat() ? View.VISIBLE : View.GONE);

                    // Call buttons are offered only for a single-party session whose contact is
                    // not approved or has a non-zero state. For example, an approved contact with
                    // state 0 gets no call buttons, and a session with two parties gets none
                    // either.
                    if (mItem.getPartySize() == 1) {
                        boolean isManual = !ClientSingleton.getClassSingleton().isContactInfoApproved(mItem.getSessionInfo().getParties().get(0)) || mItem.getSessionInfo().getParties().get(0).getState() != 0;
                        ibVideoCall.setVisibility(isManual ? View.VISIBLE : View.GONE);
                        ibAudioCall.setVisibility(isManual ? View.VISIBLE : View.GONE);
                    } else {
                        ibVideoCall.setVisibility(View.GONE);
                        ibAudioCall.setVisibility(View.GONE);
                    }

                    // A button that passed the party check is hidden again if the session cannot
                    // place that kind of call.
                    if (ibVideoCall.getVisibility() == View.VISIBLE) {
                        ibVideoCall.setVisibility(mItem.getSessionInfo().canMakeVideoCall() ? View.VISIBLE : View.GONE);
                    }
                    if (ibAudioCall.getVisibility() == View.VISIBLE) {
                        ibAudioCall.setVisibility(mItem.getSessionInfo().canMakeCall() ? View.VISIBLE : View.GONE);
                    }

                    llActionButtons.setVisibility(View.VISIBLE);
                    mListener.onHideDialer();

                    ibVideoCall.setOnClickListener(view1 -> {
                        mListener.onVideoCallClick(mItem.getSessionInfo());
                        hideActionButtons();
                    });
                    ibAudioCall.setOnClickListener(view1 -> {
                        mListener.onAudioCallClick(mItem.getSessionInfo());
                        hideActionButtons();
                    });
                    ibSendSms.setOnClickListener(view1 -> {
                        mListener.onSendSmsOrMessageClick(mItem.getSessionInfo());
                        hideActionButtons();
                    });
                    ibInfo.setOnClickListener(view1 -> {
                        mListener.onInfoClick(mItem.getSessionInfo());
                        hideActionButtons();
                    });
                    // Delete closes the row first, then passes the session to the fragment's
                    // long-press handler.
                    ibDelete.setOnClickListener(view1 -> {
                        hideActionButtons();
                        mListener.onListLongPressed(mItem.getSessionInfo());
                    });
                } else {
                    hideActionButtons();
                }
            }
        });

    }

    /**
     * Collapses the row and drops the audio, message and info listeners; bind sets fresh ones the
     * next time the row opens.
     */
    public void hideActionButtons() {
        llActionButtons.setVisibility(View.GONE);
        ibAudioCall.setOnClickListener(null);
        ibSendSms.setOnClickListener(null);
        ibInfo.setOnClickListener(null);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Chooses what the avatar shows, posted so it runs on the main thread. Statuses -3 to -6 can
     * stop early: a MessageInfoDay last message leaves the avatar as it was, and a session last
     * message of type 8 sets the session as the avatar. Otherwise status -1 makes the avatar
     * visible with the launcher icon, and any other status sets the session as the avatar.
     */
    private void avatarOnAttach(){
        ivAvatar.post(() -> {
            if (mItem.getStatus() == -3 || mItem.getStatus() == -4
                    || mItem.getStatus() == -5 || mItem.getStatus() == -6) {
                if (mItem.getLastMessage() != null && mItem.getLastMessage() instanceof MessageInfoDay) {
                    return;
                }
                MessageInfo lastMessageInfo = mItem.getSessionInfo().getLastMessage();
                if (lastMessageInfo != null && lastMessageInfo.getType() == 8) {
                    ivAvatar.setObjectInfo(mItem.getSessionInfo());
                    return;
                }
            }
            if(mItem.getStatus() == -1){
                if(ivAvatar.getVisibility() == View.GONE)
                    ivAvatar.setVisibility(View.VISIBLE);

                ImageCache cache = MobileApplication.getInstance().getImageCache();
                Bitmap bitmap = cache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_launcher"));
                ivAvatar.setImageBitmap(bitmap);
            }else {
                ivAvatar.setObjectInfo(mItem.getSessionInfo());
            }
        });

    }

    /**
     * The text color changes only when the contact status is STATUS_APPROVED. Any other status,
     * or a missing contact, gets the color the view had when the holder was created.
     */
    public void nameChanged(){
        // Text and color are set together in one posted task, so the name and its color never come
        // from two different items.
        tvUserName.post(() -> {
            tvUserName.setText(mItem.toString());
            tvUserName.setTextColor(defaultNameColors);
            String contactId = mItem.getContactId();
            if (contactId != null && !contactId.isEmpty()) {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(contactId);
                if (contactInfo != null) {
                    int contactStatus = MobileApplication.getContactStatus(contactInfo);
                    if (contactStatus == ContactInfo.STATUS_APPROVED) {
                        int colorResId;
                        // Approved users get white in the dark theme and item_title otherwise;
                        // approved non-users get item_not_user.
                        if (contactInfo.isUser()) {
                            colorResId = ClientSingleton.IS_DARK_THEME ? R.color.white : R.color.item_title;
                        } else {
                            colorResId = R.color.item_not_user;
                        }
                        tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), colorResId));
                    }
                }
            }
        });
    }

    /**
     * Does nothing until both the avatar view and mItem exist, so a call made before an item is
     * set is ignored.
     */
    public void updateAvatar(){
        if (ivAvatar != null && mItem != null) {
            ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem.getSessionInfo()));
        }
    }

    /**
     * Spannable and Spanned text is passed through as is, so its styling is kept. Any other object
     * is shown through toString, and null shows empty text.
     */
    private void setLastMessage(){
        if(mItem.getLastMessage() instanceof SpannableString){
            tvLastMessage.setText((SpannableString) mItem.getLastMessage());
        } else if (mItem.getLastMessage() instanceof Spanned){
            tvLastMessage.setText((Spanned) mItem.getLastMessage());
        } else {
            if (mItem.getLastMessage() != null) {
                tvLastMessage.setText(mItem.getLastMessage().toString());
            } else {
                tvLastMessage.setText("");
            }
        }
        // getLastMessageColor is used as a color resource id and resolved against the application
        // context.
        tvLastMessage.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), mItem.getLastMessageColor()));

        tvLastMessageTime.setText(mItem.getLastMessageTime());
        // A null duration clears the text.
        if(mItem.getCallDuration() != null) {
            tvCallDuration.setText(mItem.getCallDuration());
        } else {
            tvCallDuration.setText("");
        }

        // The call-result icon comes from the shared image cache. When no bitmap comes back, the
        // view keeps the image it already had.
        ImageCache cache = MobileApplication.getInstance().getImageCache();
        Bitmap bitmap = cache.getSvgBitmap(mItem.getIvCallResult());
        Log.e(this.getClass().getSimpleName(), "setLastMessage bitmap="+bitmap);
        if (bitmap != null) {
            Log.e(this.getClass().getSimpleName(), "setLastMessage bitmap.isRecycled()="+bitmap.isRecycled());
            ivCallResult.setImageBitmap(bitmap);
        }

    }

}
