/*
 * Holds the views of one entry row in a contact profile list. The constructor looks each view up
 * once and exposes it as a public field, so the adapter can fill and wire it without further
 * lookups.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.R;

public class ViewHolder extends RecyclerView.ViewHolder {
    public TextView tvType;
    public TextView tvValue;
    public MyImageView ivAction;
    public MyImageView ivVideoCall;
    public LinearLayout llSendSmsTo;
    public MyImageView ivSendSmsTo;
    public MyImageView ivDeleteTrunk;
    public LinearLayout llOpenProfile;
    public LinearLayout llCopyLink;
    public View mView;

    /**
     * findViewById returns null for any id missing from the inflated layout, so a field can be
     * null when a row layout omits that view.
     */
    public ViewHolder(View view) {
        super(view);
        mView = view;

        tvType = (TextView) view.findViewById(R.id.tvType);
        tvValue = (TextView) view.findViewById(R.id.tvValue);
        ivAction = (MyImageView) view.findViewById(R.id.ivAction);
        ivVideoCall = (MyImageView) view.findViewById(R.id.ivVideoCall);
        llSendSmsTo = (LinearLayout) view.findViewById(R.id.llSendSmsTo);
        ivSendSmsTo = (MyImageView) view.findViewById(R.id.ivSendSmsTo);
        ivDeleteTrunk = (MyImageView) view.findViewById(R.id.ivDeleteTrunk);
        llOpenProfile = (LinearLayout) view.findViewById(R.id.llOpenProfile);
        llCopyLink = (LinearLayout) view.findViewById(R.id.llCopyLink);
    }
}
