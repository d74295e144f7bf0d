/*
 * Rows are built from a private copy of the detail list. Each bind first hides every action view,
 * then shows only those the value calls for, trying link, then e-mail, then phone number. Taps
 * hand the value to the hosting CallInterface. Links are opened with a view intent or copied, and
 * each copy goes to the clipboard with a confirming alert.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.contactdetails.DetailValue;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.CallInterface;
import smile.ringotel.it.fragments.fragment_contacts.contactprofile.ViewHolder;

/**
 * The details of a contact on its profile, one row each: label and value. A phone number row
 * offers a call, a video call and an SMS, an e-mail row a mail, and a link row (detail type -10,
 * the contact's web pages) opens or copies the link. The actions go to the screen when it is a
 * CallInterface; a long press copies any value.
 */
public class ProfileDetailAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Detail type of the contact's web page rows.
     */
    public static final int LINK_DETAIL = -10;

    private final Context context;
    /**
     * Filled once in the constructor, so later changes to the caller's list do not reach the rows.
     */
    private final List<DetailValue> details = new ArrayList<>();
    private final ContactInfo contactInfo;
    private final CallInterface mListener;
    private final ImageCache imageCache;

    public ProfileDetailAdapter(Context context, List<DetailValue> details, ContactInfo contactInfo) {
        this.context = context;
        this.details.addAll(details);
        this.contactInfo = contactInfo;
        // Null when the context is not a CallInterface. E-mail and phone rows then show no
        // actions, while link rows and the long-press copy still work.
        this.mListener = context instanceof CallInterface ? (CallInterface) context : null;
        imageCache = MobileApplication.getImageCache();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_data_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final DetailValue detail = details.get(position);
        // A null value is shown and acted on as an empty string, which passes neither the e-mail
        // nor the phone test.
        final String value = detail.getValue() == null ? "" : detail.getValue();
        holder.tvType.setText(detail.getLabel());
        holder.tvValue.setText(value);

        // Holders are recycled, so every action view is hidden first. Otherwise a phone row's call
        // buttons could stay on a row later bound to a plain field.
        setVisibility(holder.ivAction, View.GONE);
        setVisibility(holder.ivVideoCall, View.GONE);
        setVisibility(holder.llSendSmsTo, View.GONE);
        setVisibility(holder.llOpenProfile, View.GONE);
        setVisibility(holder.llCopyLink, View.GONE);
        setVisibility(holder.mView.findViewById(R.id.llTrunk), View.GONE);

        holder.mView.setOnLongClickListener(v -> {
            copyValue(value);
            return true;
        });

        if (detail.getDetailType() == LINK_DETAIL) {
            setVisibility(holder.llOpenProfile, View.VISIBLE);
            setVisibility(holder.llCopyLink, View.VISIBLE);
            holder.llOpenProfile.setOnClickListener(v -> openLink(value));
            holder.llCopyLink.setOnClickListener(v -> copyValue(value));
        } else if (mListener != null && isEmail(value)) {
            showAction(holder.ivAction, "profile_email", v -> mListener.onSendEmail(value));
        } else if (mListener != null && isPhoneNumber(value)) {
            showAction(holder.ivAction, "profile_custom_call", v -> {
                // With trunks available the call goes through makeAudioCall, titled with the
                // contact's text; otherwise it goes through onContactCall.
                if (ClientSingleton.getClassSingleton().hasTrunksForCalls()) {
                    mListener.makeAudioCall(value, false, contactInfo.toString());
                } else {
                    mListener.onContactCall(value);
                }
            });
            showAction(holder.ivVideoCall, "profile_video_call", v -> mListener.onContactVideoCall(value));
            // The SMS container and its icon are shown together, and only for contacts that are
            // not administrators.
            if (!contactInfo.isAdmin()) {
                setVisibility(holder.llSendSmsTo, View.VISIBLE);
                showAction(holder.ivSendSmsTo, "profile_sms", v -> mListener.onSendSms(value));
            }
        }
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

    /**
     * A null view is skipped. Only an ImageView receives the icon, though any view gets the click
     * listener.
     */
    private void showAction(View view, String icon, View.OnClickListener listener) {
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        if (view instanceof android.widget.ImageView) {
            ((android.widget.ImageView) view).setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId(icon), false));
        }
        view.setOnClickListener(listener);
    }

    private static void setVisibility(View view, int visibility) {
        // Changes visibility only when it differs, and skips views the layout lacks, such as a
        // missing llTrunk.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    private void openLink(String url) {
        String link = url.contains("://") ? url : "http://" + url;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // The context may not be an activity, and starting an activity from another context needs
        // a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // no installed app handles this link
        }
    }

    private void copyValue(String value) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // With no clipboard service nothing is copied and no alert is shown.
        if (clipboard == null) {
            return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("Copied Contact Detail", value));
        ClientSingleton.showAlert(context,
                context.getString(ClientSingleton.getClassSingleton().getStringResourceId("value_copied")),
                context.getString(ClientSingleton.getClassSingleton().getStringResourceId("warning_info")));
    }

    private static boolean isEmail(String value) {
        return value.contains("@") && !value.startsWith("sip:");
    }

    /**
     * Digits with the usual phone punctuation, or an extension such as *21 or #5.
     */
    private static boolean isPhoneNumber(String value) {
        // Whole-string match that needs a digit after an optional +, * or # and an optional
        // opening bracket: "+1 (555) 123-4567" passes, while "ext 5" and "" fail.
        return value.matches("[+*#]?\\(?[0-9][0-9 ()\\-*#.]*");
    }
}
