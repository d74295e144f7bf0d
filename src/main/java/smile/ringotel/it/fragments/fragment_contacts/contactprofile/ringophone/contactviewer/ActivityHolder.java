/*
 * Fills one row of a contact's activity list from an Activity. bind maps the activity's type
 * string to a localized label and an SVG icon, shows the channel and subject when present, decodes
 * JSON-formatted subjects through JsonMessageParser, and sets date and time from the start
 * timestamp. When neither a channel nor a subject is left to show, it looks up the related
 * MessageInfo by message and service id. It then fills the channel line with the text
 * JsonMessageParser.getCallerCalled builds from that message. The holder keeps no state between
 * binds beyond its view references.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONException;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.Activity;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class ActivityHolder extends RecyclerView.ViewHolder {

    private final View mView;


    private final TextView tvType;
    private final TextView tvActivityDate;
    private final TextView tvActivityTime;
    private final TextView tvChannel;
    private final TextView tvSubject;
    private final TextView tvOwner;

    /**
     * Icon view; every bind sets its bitmap, so a recycled row never keeps the previous activity's
     * icon.
     */
    public MyImageView ivDesc;

    public ActivityHolder(@NonNull View view) {
        super(view);
        mView = view;
        tvType = view.findViewById(R.id.tvType);
        tvActivityDate = view.findViewById(R.id.tvActivityDate);
        tvActivityTime = view.findViewById(R.id.tvActivityTime);
        tvChannel = view.findViewById(R.id.tvChannel);
        tvSubject = view.findViewById(R.id.tvSubject);
        tvOwner = view.findViewById(R.id.tvOwner);
        ivDesc = view.findViewById(R.id.ivDesc);

    }

    /**
     * Every view is set on each call, with visibility set in both directions, because the holder
     * is reused for other rows. getType must not return null, since equals is called on it
     * directly. The message lookup near the end runs synchronously on the calling thread.
     */
    public void bind(final Activity currentActivity) {
        String _type = currentActivity.getType();
        String owner = currentActivity.getOwnerName();
        String subject = currentActivity.getSubject();
        currentActivity.getComment();
        String channel = currentActivity.getChannel();
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        // Default icon for any type that no branch below replaces, e.g. "meeting", "task",
        // "WebChat", "received" or "Skype". Those types also keep their raw type string as the
        // label, except Skype, which gets a localized label.
        Bitmap iconDesc = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("sms_inmessage"));
        if (_type.equals("inbound")) {
            _type = MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("session_message1"));
            iconDesc = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("incoming_phone"));
            // The duration suffix is added only when the assigned duration is positive, so a
            // zero-length inbound activity shows just the localized label.
            if (currentActivity.getAssignedDuration() > 0) {
                _type += " (" + ClientSingleton.getLifeTimeString(currentActivity.getAssignedDuration()) + ")";
            }

        } else if (_type.equals("outbound")) {
            _type = MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("session_message2"));
            iconDesc = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("outgoing_phone"));
            if (currentActivity.getAssignedDuration() > 0)
                _type += " (" + ClientSingleton.getLifeTimeString(currentActivity.getAssignedDuration()) + ")";
        } else if (_type.equals("missed")) {
            _type = MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("session_message3"));
            iconDesc = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("missed_phone"));

        } else if (_type.equals("comment") || _type.equals("update")) {

        } else if (_type.equals("Email")) {
            _type = MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("email_incoming"));
            iconDesc = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_email"));
        } else if (_type.equals("EmailOut")) {
            _type = MobileApplication.getApplicationString(ClientSingleton.getClassSingleton().getStringResourceId("email_outgoing"));
            iconDesc = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_email"));
        } else if (_type.equals("received") || _type.equals("sent")) {
        } else if (_type.equals("mail")) {
            // "mail" only gets the e-mail icon; its label stays the raw string "mail".
            iconDesc = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_email"));

        } else if (_type.equals("meeting")) {

        } else if (_type.equals("task")) {

        } else if (_type.equals("WebChat")) {

        } else if (_type.equals("FacebookMessenger")) {
            _type = MobileApplication.getApplicationString(
                    ClientSingleton.getClassSingleton().getStringResourceId("activity_messager"));
            iconDesc = imageCache.getSvgBitmap(
                    ClientSingleton.getClassSingleton().getRawResourceId("messenger"));
        } else if (_type.equals("Facebook")) {
            _type = MobileApplication.getApplicationString(
                    ClientSingleton.getClassSingleton().getStringResourceId("activity_facebook"));
            iconDesc = imageCache.getSvgBitmap(
                    ClientSingleton.getClassSingleton().getRawResourceId("ic_facebook"));
        } else if (_type.equals("Twitter")) {
            _type = MobileApplication.getApplicationString(
                    ClientSingleton.getClassSingleton().getStringResourceId("activity_twitter"));
            iconDesc = imageCache.getSvgBitmap(
                    ClientSingleton.getClassSingleton().getRawResourceId("ic_twitter"));
        } else if (_type.equals("Viber")) {
            _type = MobileApplication.getApplicationString(
                    ClientSingleton.getClassSingleton().getStringResourceId("activity_viber"));
            iconDesc = imageCache.getSvgBitmap(
                    ClientSingleton.getClassSingleton().getRawResourceId("ic_viber"));
        } else if (_type.equals("Skype")) {
            _type = MobileApplication.getApplicationString(
                    ClientSingleton.getClassSingleton().getStringResourceId("activity_skype"));
        }

        this.ivDesc.setImageBitmap(iconDesc);
        this.tvType.setText(_type);

        // A missing channel hides the line here, but the message lookup at the end can make it
        // visible again.
        if (channel == null) this.tvChannel.setVisibility(View.GONE);
        else {
            this.tvChannel.setVisibility(View.VISIBLE);
            this.tvChannel.setText(channel);
        }
        if (subject == null) this.tvSubject.setVisibility(View.GONE);
        else {
            // A subject that looks like a JSON object carrying a "number" key is treated as an
            // encoded message and replaced by the display string JsonMessageParser extracts, with
            // -1 passed as the status. If parsing throws, subject becomes null: the line stays
            // visible but shows empty text, and the null also triggers the lookup below.
            if (subject.startsWith("{") && subject.contains("\"number\":")) {
                Pair pair = null;
                try {
                    pair = JsonMessageParser.getMessageString(subject, -1, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                subject = (pair != null) ? (String) pair.first : null;
            }
            this.tvSubject.setVisibility(View.VISIBLE);
            this.tvSubject.setText(subject);
        }
        this.tvOwner.setText(owner);
        this.tvActivityDate.setText(ClientSingleton.getClassSingleton().getDateLabel(currentActivity.getTimestart()));
        this.tvActivityTime.setText(ClientSingleton.getClassSingleton().getTimeLabel(currentActivity.getTimestart()));
        // Uses the possibly reassigned subject, so both an absent subject and a failed JSON decode
        // lead here. Any exception from the connector or the parser is printed and swallowed,
        // leaving the rest of the row as already bound.
        if (channel == null && subject == null) {
            try {
                MessageInfo messageInfo = ClientSingleton.getClassSingleton().getConnector().getClientConnector().getMessageInfo(currentActivity.getMessageId(), currentActivity.getServiceId());
                if (messageInfo != null) {
                    channel = JsonMessageParser.getCallerCalled(messageInfo.getContent(), messageInfo.getStatus());
                    this.tvChannel.setVisibility(View.VISIBLE);
                    this.tvChannel.setText(channel.trim());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called by the adapter when the row is recycled; bind starts no asynchronous work, so there
     * is nothing to release.
     */
    public void onViewRecycled() {

    }
}
