/*
 * Renders one chat message row as text and handles its assign and delete taps. The constructor
 * looks up the row's optional views once. bind() reads the current item (mItem) and the adapter's
 * session, passes the comment flag to the base bind, and then picks the text by message type:
 * SMS-style JSON, contact card, party added or removed, or plain text with an optional quote.
 * Channel sessions add a reply prompt and a reply-status line, and a replied-to message fills a
 * preview block. Rows are reused, so bind hides or shows the optional views again on every call
 * instead of relying on their earlier state.
 */
package smile.ringotel.it.sessions.chat.chatfragment.holders;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.chatfragment.ChatListViewAdapterR;

/**
 * Many view fields are null-checked before use, so a layout that lacks those views can still be
 * bound by this holder.
 */
public class TextViewHolder extends BaseHolder implements View.OnClickListener {

    private final TextView     tvSender;
    private final TextView     ivSender;
    private final TextView     tvTimeSender;
    public final LinearLayout  llDesc;
    public final LinearLayout  llIvReply;
    public final LinearLayout  llMessage;
    public final LinearLayout  llChannelMessage;
    public final TextView      tvChannelMessage;
    public final LinearLayout  llChannelLabels;
    public final TextView      tvReply;
    public final LinearLayout  llBackground;
    public final LinearLayout  lbChannelMessage;
    public final MyImageView   ivDesc;
    public final MyImageView   ivReply;
    public final TextView      tvQuoteMessage;
    private final LinearLayout llReplayMessageLayout;

    public TextViewHolder(View v, ChatListViewAdapterR chatListViewAdapter) {
        super(v, chatListViewAdapter);
        MobileApplication.getApplicationResources().getDimensionPixelSize(R.dimen.chat_imagepane_margin);

        tvSender = v.findViewById(R.id.tvSender);
        ivSender = v.findViewById(R.id.ivSender);
        tvTimeSender = v.findViewById(R.id.tvTimeSender);
        llDesc = v.findViewById(R.id.llDesc);
        llIvReply = v.findViewById(R.id.llIvReply);
        llMessage = v.findViewById(R.id.llMessage);
        llChannelMessage = v.findViewById(R.id.llChannelMessage);
        tvChannelMessage = v.findViewById(R.id.tvChannelMessage);
        llChannelLabels = v.findViewById(R.id.llChannelLabels);
        tvReply = v.findViewById(R.id.tvReply);
        // The reply label does not depend on the message, so it is underlined and filled once
        // here; the HTML font tag colours the localized "message_reply" text.
        if (tvReply != null) {
            tvReply.setPaintFlags(tvReply.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            tvReply.setText(Html.fromHtml("<font color=\"#252B40\">" + itemView.getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("message_reply"))
                    + " </font>"));
        }
        llBackground = v.findViewById(R.id.llBackground);

        lbChannelMessage = v.findViewById(R.id.lbChatMessage);

        ivDesc = v.findViewById(R.id.ivDesc);
        ivReply = v.findViewById(R.id.ivReply);
        tvQuoteMessage = v.findViewById(R.id.tvQuoteMessage);
        llReplayMessageLayout = itemView.findViewById(R.id.llReplayMessageLayout);
    }

    public TextView getTextView() {
        return tvMessage;
    }

    @Override
    public void onClick(final View v) {
        // Only these two view ids trigger an action; a click from any other view is ignored.
        switch (v.getId()) {
            case R.id.tvAssing:
                chatListViewAdapter.assignMessage(mItem);
                break;
            case R.id.ivTrashE:
                ClientSingleton.toLog(getClass().getSimpleName(),"onClick R.id.ivTrashE");
                // Removal runs on a new thread so the connector call stays off the UI thread; its
                // failures are only printed, and nothing is removed when the adapter has no
                // session.
                new Thread(() ->  {
                        if (chatListViewAdapter.getSessionInfo() != null) {
                            List<MessageInfo> list = new ArrayList<>();
                            list.add(mItem);
                            try {
                                ClientSingleton.getClassSingleton().getClientConnector().removeMessages(chatListViewAdapter.getSessionInfo(),list);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }}).start();
                break;
        }
    }

    @Override
    public void bind() {
        MessageInfo message = mItem;
        // Dialog type 3 marks a group dialog; comment detection below applies only there.
        boolean isGroup = chatListViewAdapter.getSessionInfo().getDialogType() == 3;
        // In group dialogs (type 3), code 1024 or a mention of a party or of the user binds the
        // row as a comment: comment background and a comment suffix on the sender label.
        boolean isComment = isGroup && (message.getCode() == 1024 || hasMentions(message.getContent()));
        super.bind(isComment);
        // The default colour is set on every bind so that a reused row loses the item_attribute
        // colour an awaiting-reply channel message may have applied.
        setFontTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.item_subject));

        if (chatListViewAdapter.getSessionInfo().isChannel()) {
            // Awaiting reply means bit 0x20 is set and bit 0x10 is clear. For example, code 0x20
            // (32) qualifies but 0x30 (48) does not. getRecipientMessage uses the same test, so
            // the reply prompt and the status line agree.
            if ((message.getCode() & 0x20) != 0 && (message.getCode() & 0x10) == 0) {
                if (llIvReply != null) {
                    llIvReply.setVisibility(View.VISIBLE);
                }
                if (tvReply != null) {
                    tvReply.setOnClickListener(v -> chatListViewAdapter.assignMessage(message));
                }
                if (ivReply != null) {
                    MobileApplication.setSvgToView(ivReply, ClientSingleton.getClassSingleton().getRawResourceId("groupsms_reply"));
                    ivReply.setOnClickListener(v -> chatListViewAdapter.assignMessage(message));
                }
                llBackground.setBackgroundResource(R.drawable.chatsendhidden);
                setFontTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(),R.color.item_attribute));
            } else if (llChannelLabels != null && llIvReply != null) {
                // This hides llIvReply. The awaiting-reply branch above shows it again on a later
                // bind.
                llIvReply.setVisibility(View.GONE);
                tvReply.setOnClickListener(null);
                ivReply.setOnClickListener(null);
            }
            if (llChannelMessage != null) {
                if (tvChannelMessage != null) {
                    // Every channel message gets the status line, whether it is awaiting a reply
                    // or not.
                    tvChannelMessage.setText(getRecipientMessage());
                    if (llChannelMessage.getVisibility() == View.GONE) {
                        llChannelMessage.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // llDesc is hidden first, and only the SMS and contact-card branches show it again, so
        // other message types never keep an icon from a reused row.
        if ((llDesc != null)
                && (llDesc.getVisibility() == View.VISIBLE)) {
            llDesc.setVisibility(View.GONE);
        }

        String tmpMessage = message.getContent();
        // The branch is taken for type 20 or for any content containing the JSON number tag, so
        // such content on another type also renders as an SMS. Each field stays empty when its tag
        // is missing; content with number and from tags but no text tag binds an empty body.
        if ((message.getType() == 20)
                || (JsonMessageParser.hasTag(tmpMessage, "number\":\""))) {
            String number = "";
            String senderFrom = "";
            String text = "";

            if (JsonMessageParser.hasTag(tmpMessage, "number\":\"")) {
                number = JsonMessageParser.getJsonNumber(tmpMessage);
            }
            if (JsonMessageParser.hasTag(tmpMessage, "from\":\"")) {
                senderFrom = JsonMessageParser.getJsonFrom(tmpMessage);
            }
            if (JsonMessageParser.hasTag(tmpMessage, "text\":\"")) {
                text = JsonMessageParser.getJsonText(tmpMessage);
            }

            // The sender label, its icon and its time are shown or hidden together, and they are
            // shown only when the JSON carries a non-empty from field.
            if (!senderFrom.isEmpty() && tvSender != null) {
                if (tvSender.getVisibility() != View.VISIBLE) {
                    tvSender.setVisibility(View.VISIBLE);
                    ivSender.setVisibility(View.VISIBLE);
                    tvTimeSender.setVisibility(View.VISIBLE);
                }
                String name = itemView.getContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("sms_from")) + " " + senderFrom;
                tvSender.setText(name);
            } else if (tvSender != null && tvSender.getVisibility() != View.GONE) {
                tvSender.setVisibility(View.GONE);
                ivSender.setVisibility(View.GONE);
                tvTimeSender.setVisibility(View.GONE);
            }

            if (tvOriginator != null) {
                tvOriginator.setText(!number.isEmpty() ? number : "");
            }


            if ((llDesc != null) &&
                    (llDesc.getVisibility() == View.GONE)) {
                llDesc.setVisibility(View.VISIBLE);
            }
            MobileApplication.setSvgToView(ivDesc, ClientSingleton.getClassSingleton().getRawResourceId("sms_inmessage"));
            setContent(text);
        } else if (message.getType() == 10) {
            // Contact-card content is cut at its first '<' and trimmed, so "Alice <100>" becomes
            // "Alice".
            if (tmpMessage.contains("<")) {
                tmpMessage = tmpMessage.substring(0, tmpMessage.indexOf("<")).trim();
            }
            // Statuses 1 or 2 select the plain resource names and any other status selects the
            // underscore-suffixed names. Inside this status-9 branch that always yields
            // "chat_contact_phone_".
            if (mItem.getStatus() == 9) {
                setContent(ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId((mItem.getStatus() == 1 || mItem.getStatus() == 2) ? "chat_contact_phone" : "chat_contact_phone_"))
                        + ": " + tmpMessage);
            } else {
                setContent(ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId((mItem.getStatus() == 1 || mItem.getStatus() == 2) ? "chat_contact_info" : "chat_contact_info_"))
                        + ": " + tmpMessage);
            }
            if ((llDesc != null) &&
                    (llDesc.getVisibility() == View.GONE)) {
                llDesc.setVisibility(View.VISIBLE);
            }
            MobileApplication.setSvgToView(ivDesc, ClientSingleton.getClassSingleton().getRawResourceId("ava_user"),60);
        } else if (message.getType() == 3 || message.getType() == 4) {
            // Type 3 prefixes the added-user label. For type 4, empty content means the user left,
            // built from "i_am" and "chat_user_left"; otherwise the removed-user label precedes
            // the name.
            if (message.getType() == 3) {
                tmpMessage = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_user_added")) + " " + tmpMessage;
            } else if (message.getType() == 4) {
                if (tmpMessage.length() == 0) {
                    tmpMessage = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("i_am")) + " " + ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_user_left"));
                } else {
                    tmpMessage = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_user_removed")) + " " + tmpMessage;
                }
            }
            setContent(tmpMessage);
        } else {
            // Fixed English handshake texts are swapped for localized strings; status 1 or 2
            // chooses the unsuffixed accepted-message variant.
            if (tmpMessage.equals("contact accepted") || tmpMessage.startsWith("I have added you")) {
                tmpMessage = mItem.getStatus() == 1 || mItem.getStatus() == 2 ?
                        ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_accepted_message")) :
                        ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_accepted_message_"));
            } else if (tmpMessage.trim().startsWith("Hello! Please add me to your")) {
                tmpMessage = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("add_invite"));
            }
            if (tvQuoteMessage != null && message.getCode() == 2) {

                // Code 2 marks quoted content ending at the last "\"]". Because index is at most
                // length minus two when found, the length test always passes and only index != -1
                // decides.
                int index = tmpMessage.lastIndexOf("\"]");
                if (index + 1 <= tmpMessage.length() && index != -1) {
                    String originalMessage = null;
                    try {
                        // cut off the quote end marker and drop the leading character and first quote sign
                        originalMessage = tmpMessage.substring(0, index);
                        // Trace: for ["abc"] ok, index is 5, the cut gives ["abc, the first quote
                        // is at 1, and the result is "" + "abc" = abc. When the first quote is at
                        // position 0, substring(1, 0) throws, the error is logged and the quote
                        // view gets an empty string.
                        originalMessage = originalMessage.substring(1, tmpMessage.indexOf("\"")) + originalMessage.substring(tmpMessage.indexOf("\"") + 1);
                    } catch (Exception e) {
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error : " + TextViewHolder.class.getSimpleName() + " mContent " + tmpMessage + " " + e.getMessage());
                    }
                    tvQuoteMessage.setText(originalMessage != null ? originalMessage : "");
                    // The message body still gets the full text, quote markup included; only
                    // tvQuoteMessage shows the extracted part.
                    setContent(tmpMessage);
                } else {
                    setContent(tmpMessage);
                }
            } else {
                setContent(tmpMessage);
            }
        }

        if (llReplayMessageLayout != null) {
            if (mItem.getRepliedMessage() != null) {
                MessageInfo tmpMessageReplay = mItem.getRepliedMessage();
                String tmpContentReplayMessage = tmpMessageReplay.getContent();
                // A replied-to SMS (type 20) previews only its JSON text field; other types, or
                // SMS content without a text tag, preview the raw content.
                if (tmpMessageReplay.getType() == 20) {

                    String content = tmpMessageReplay.getContent();
                    if (content != null &&
                            JsonMessageParser.hasTag(content, "text\":\"")) {
                        tmpContentReplayMessage = JsonMessageParser.getJsonText(content);
                    }
                }

                String senderId = mItem.getRepliedMessage().getSenderId();
                ContactInfo tmpContactInfo = null;
                try {
                    // The sender is looked up by user id among the session's parties first, then
                    // through the connector. Any exception leaves the contact null, and the title
                    // then falls back to the session's own text.
                    for (ContactInfo party : chatListViewAdapter.getSessionInfo().getParties()) {
                        if (party.getUserID().equals(senderId)) {
                            tmpContactInfo = party;
                            break;
                        }
                    }
                    if (tmpContactInfo == null) {
                        tmpContactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(senderId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String title;
                if (tmpContactInfo != null) {
                    title = tmpContactInfo.toString();
                } else {
                    title = chatListViewAdapter.getContext().getSessionInfo().toString();
                }

                TextView tvReplayTitleLabel = llReplayMessageLayout.findViewById(R.id.tvReplayTitleLabel);
                tvReplayTitleLabel.setText(title);

                TextView tvReplayTextLabel = llReplayMessageLayout.findViewById(R.id.tvReplayTextLabel);
                tvReplayTextLabel.setText(tmpContentReplayMessage);
                if (llReplayMessageLayout.getVisibility() != View.VISIBLE) {
                    llReplayMessageLayout.setVisibility(View.VISIBLE);
                }

            } else if (llReplayMessageLayout.getVisibility() != View.GONE) {
                llReplayMessageLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Despite its name, the parameter is a resolved colour value from ContextCompat.getColor, not
     * a resource id. It is applied to the time, originator and, when present, the channel status
     * line.
     */
    private void setFontTextColor(int colorId) {
        tvMessageTime.setTextColor(colorId);
        tvOriginator.setTextColor(colorId);
        if (tvChannelMessage != null) {
            tvChannelMessage.setTextColor(colorId);
        }
    }

    /**
     * Builds the channel status line: the no-reply label while awaiting a reply, otherwise the
     * replied-by label followed by the first recipient's contact text.
     */
    private String getRecipientMessage() {
        StringBuilder strBuilder = new StringBuilder();
        boolean awaitingReply = false;

        if ((mItem.getCode() & 0x20) != 0 && (mItem.getCode() & 0x10) == 0) {
            awaitingReply = true;
        }

        int id = awaitingReply ? ClientSingleton.getClassSingleton().getStringResourceId("attribute_task_no_reply")
                : ClientSingleton.getClassSingleton().getStringResourceId("attribute_task_replied_by");
        strBuilder.append(ClientSingleton.getApplicationContext().getString(id));

        // Recipients are consulted only once the message has been replied to. With recipients [u1,
        // u2] the line reads "<replied-by label> <contact of u1>", and u2 is ignored.
        if (mItem.getRecepients() != null && !awaitingReply) {
            // only the first recipient is shown
            Iterator<?> iterator = mItem.getRecepients().iterator();
            if (iterator.hasNext()) {
                try {
                    // The recipient's toString() is used as the contact id. When no contact is
                    // found, or the lookup throws, the line keeps just the label.
                    ContactInfo tmpContactInfo = ClientSingleton.getClassSingleton().getClientConnector().getContact(iterator.next().toString());
                    if (tmpContactInfo != null) {
                        strBuilder.append(" ").append(tmpContactInfo);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return strBuilder.toString();
    }

    @SuppressLint("NewApi")
    public boolean hasMentions(String m) {
        if (m.contains("@")) {
            SessionInfo sessionInfo = chatListViewAdapter.getSessionInfo();
            List<ContactInfo> contacts = new ArrayList<>(sessionInfo.getParties());
            contacts.add(ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false));
            // The match needs only an "@" somewhere and a contact's text anywhere in the content;
            // they need not be adjacent. For example, "mail a@b about Bob" matches a party whose
            // toString() is "Bob".
            return contacts.stream().parallel().anyMatch((c) -> m.contains(c.toString()));
        } else {
            return false;
        }
    }
}
