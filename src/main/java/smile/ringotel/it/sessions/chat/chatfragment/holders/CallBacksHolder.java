/*
 * Renders a callback-request message. bind() parses the message's JSON content for a phone number,
 * text and begin/end timestamps. It fills the number, text and localized time rows, hides rows
 * whose value is missing, and sets the sender avatar. The phone icon starts an audio call to
 * whatever number the latest bind stored in the shared phone field. For non-GSM channels an
 * underlined assign link accepts the chat request on a background thread and broadcasts
 * OPEN_SESSION with the resulting session id. The link's final visibility depends only on the
 * item's code.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

public class CallBacksHolder extends ViewHolder {
    public final TextView tvSubject;
    public final LinearLayout llSubject;
    public final TextView tvCallNumber;
    public final TextView tvMessage;
    public final LinearLayout llMessage;
    public final TextView tvCallTime;
    public final TextView tvCallBeginTime;
    public final LinearLayout llCallBeginTime;
    public final TextView tvCallEndTime;
    public final LinearLayout llCallEndTime;
    public final TextView tvMessageTime;
    public final MyImageView ivDesc;
    public final AvatarImageView ivSenderAva;
    public final LinearLayout llBackground;
    private final ChatListViewAdapterR chatListViewAdapter;
    public final TextView tvShowDetails;
    public final View mView;
    /**
     * Written by bind() and read by the icon listener, which is set once in the constructor, so a
     * tap always dials the number of the item currently bound.
     */
    private String phone = "";

    public CallBacksHolder(View itemView, ChatListViewAdapterR chatListViewAdapter) {
        super(itemView, chatListViewAdapter);
        this.chatListViewAdapter = chatListViewAdapter;
        mView = itemView;

        tvCallNumber = (TextView) itemView.findViewById(R.id.tvCallNumber);
        tvCallTime = (TextView) itemView.findViewById(R.id.tvCallTime);
        llSubject = (LinearLayout) itemView.findViewById(R.id.llSubject);
        tvSubject = (TextView) itemView.findViewById(R.id.tvSubject);
        llMessage = (LinearLayout) itemView.findViewById(R.id.llMessage);
        tvMessage = (TextView) itemView.findViewById(R.id.tvMessage);
        llCallBeginTime = (LinearLayout) itemView.findViewById(R.id.llCallBeginTime);
        tvCallBeginTime = (TextView) itemView.findViewById(R.id.tvCallBeginTime);
        llCallEndTime = (LinearLayout) itemView.findViewById(R.id.llCallEndTime);
        tvCallEndTime = (TextView) itemView.findViewById(R.id.tvCallEndTime);
        tvMessageTime = (TextView) itemView.findViewById(R.id.tvMessageTime);
        ivDesc = (MyImageView) itemView.findViewById(R.id.ivDesc);
        ivSenderAva = (AvatarImageView) itemView.findViewById(R.id.ivAvatar);
        llBackground = (LinearLayout) itemView.findViewById(R.id.llBackground);
        ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);
        // The lambda reads phone at click time rather than at construction time, which is why one
        // listener serves every item this holder is recycled for.
        ivDesc.setOnClickListener((v) -> {
            MobileApplication.makeAudioCall(this.chatListViewAdapter.getContext(),phone, false,null);
        });
        tvShowDetails = (TextView) itemView.findViewById(R.id.tvShowDetails);

    }

    @Override
    public void bind() {
        // On GSM the link is hidden here and gets no new listener, but the check at the end of
        // bind() can still make it visible.
        if ("GSM".equals(mItem.getCallChannel())) {
            tvShowDetails.setVisibility(View.GONE);
        } else {
            tvShowDetails.setPaintFlags(tvShowDetails.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvShowDetails.setText(itemView.getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("callback_assign")));
            tvShowDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The accept and lookup run off the main thread; only the broadcast reaches
                    // the UI, through OPEN_SESSION.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SessionInfo info = null;
                                // if the request can't be accepted, fall back to the session the message already belongs to
                                try {
                                    // If both the accept and the fallback lookup give null,
                                    // nothing is broadcast and the tap has no visible effect.
                                    info = ClientSingleton.getClassSingleton().acceptChatRequest(mItem);
                                } catch (Exception e) {
                                    info = ClientSingleton.getClassSingleton().getSessionInfoByMessageId(mItem.getId());
                                }
                                try {
                                    // An exception from the broadcast is printed and does not
                                    // reach the outer catch.
                                    if (info != null) {
                                        Intent intent = new Intent(Constants.OPEN_SESSION);
                                        intent.putExtra("sessionId", info.getSessionId());
                                        chatListViewAdapter.getContext().sendBroadcast(intent);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            });

        }

        MobileApplication.setSvgToView(ivDesc, ClientSingleton.getClassSingleton().getRawResourceId("incoming_phone"));

        String text = "";
        long begin = 0;
        long end = 0;
        // Reset on each bind so that content without a "phone" key does not keep the previous
        // item's number for the call icon.
        phone = "";
        try {
            // Every key is optional. "subject" is read after "message", so it wins when both are
            // present: {"message":"hi","subject":"Re"} shows "Re". If the content is not valid
            // JSON, phone and text stay empty and both times stay 0, so the text and time rows are
            // hidden.
            JSONObject jsonObject = new JSONObject(mItem.getContent());
            if (jsonObject.has("phone")) {
                phone = jsonObject.getString("phone");
            }
            if (jsonObject.has("message")) {
                text = jsonObject.getString("message");
            }
            if (jsonObject.has("subject")) {
                text = jsonObject.getString("subject");
            }
            if (jsonObject.has("begin")) {
                begin = Long.parseLong(jsonObject.getString("begin"));
            }
            if (jsonObject.has("end")) {
                end = Long.parseLong(jsonObject.getString("end"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        tvCallNumber.setText(phone);
        // The subject row is always hidden, because the subject is shown in the message row
        // instead.
        if (llSubject.getVisibility() == View.VISIBLE) {
            llSubject.setVisibility(View.GONE);
        }
        // The row visibility is set in both directions because a recycled view may still show the
        // previous item's row.
        if (!text.isEmpty()) {
            if (llMessage.getVisibility() != View.VISIBLE) {
                llMessage.setVisibility(View.VISIBLE);
            }
            tvMessage.setText(text);
        } else {
            if(llMessage.getVisibility() == View.VISIBLE){
                llMessage.setVisibility(View.GONE);
            }
        }
        try {
            // A formatting failure is swallowed, leaving whatever text the recycled view already
            // had.
            tvMessageTime.setText(ClientSingleton.getClassSingleton().getDateTimeString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(mItem.getTime())));
        } catch (Exception e) {

        }
        // A time of 0 means the key was absent, and the matching row is hidden.
        if (begin != 0) {
            if(llCallBeginTime.getVisibility()!= View.VISIBLE){
                llCallBeginTime.setVisibility(View.VISIBLE);
            }
            try {
                String beginTimeLabel = ClientSingleton.getClassSingleton().getDateTimeString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(begin));
                tvCallBeginTime.setText(beginTimeLabel);
            } catch (Exception e) {

            }


        } else {
            if(llCallBeginTime.getVisibility()== View.VISIBLE){
                llCallBeginTime.setVisibility(View.GONE);
            }
        }
        if (end != 0) {
            if(llCallEndTime.getVisibility()!= View.VISIBLE){
                llCallEndTime.setVisibility(View.VISIBLE);
            }
            try {
                String endTimeLabel = ClientSingleton.getClassSingleton().getDateTimeString(ClientSingleton.getClassSingleton().getClientConnector().getLocalTime(end));
                tvCallEndTime.setText(endTimeLabel);
            } catch (Exception e) {

            }
        } else {
            if(llCallEndTime.getVisibility()== View.VISIBLE){
                llCallEndTime.setVisibility(View.GONE);
            }
        }


        // The bubble background is the same for every callback message, whatever its side.
        llBackground.setBackgroundResource(R.drawable.chatsendhidden);
        String senderId = mItem.getSenderId();
        ContactInfo originator = null;
        // A null or empty sender id skips the lookup and falls through to the default avatar.
        if (senderId != null && !senderId.isEmpty()) {
            originator = ClientSingleton.getClassSingleton().getOriginator(senderId);
        }
        if (originator != null) {
            try {
                ivSenderAva.setObjectInfo(originator);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                ivSenderAva.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // This runs last and overrides the channel branch above: the link shows only when the code
        // is exactly 32.
        tvShowDetails.setVisibility(mItem.getCode() == 32 ? View.VISIBLE : View.GONE);
    }
}
