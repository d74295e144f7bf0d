/*
 * Binds one row of a selectable contacts list: name, state icon, section title, avatar and a check
 * mark. The adapter passed to the constructor owns the selection. bind asks it whether mItem is
 * checked to draw the mark, and installs a click listener that flips that state through
 * adapter.setChecked. The avatar is filled in from mItem on the UI thread.
 */
package smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.holder;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.StringTokenizer;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.GetSelectedContactsAdapter;

public class ViewHolder extends RecyclerView.ViewHolder {

    public final View mView;

    public final TextView tvUserName;
    public final TextView mSectionName;

    public final AvatarImageView ivAvatar;

    public final MyImageView cbSelectItem;
    public final MyImageView ivContactState;

    private final GetSelectedContactsAdapter adapter;
    /**
     * The contact whose checked state and avatar this row shows. bind and the click listener read
     * this field, while bind's item argument feeds only the name and the state icon.
     */
    public ContactInfo mItem;

    public ViewHolder(View mView, GetSelectedContactsAdapter adapter) {
        super(mView);

        // Holders are not recycled when the is_rtl resource is true, so in right-to-left layouts a
        // row never reuses a holder bound to another contact.
        super.setIsRecyclable(!ClientSingleton.getApplicationContext().getResources().getBoolean(R.bool.is_rtl));

        this.mView = mView;
        this.adapter = adapter;

        this.ivContactState = mView.findViewById(R.id.ivContactState);

        this.tvUserName = mView.findViewById(R.id.tvUserName);
        this.mSectionName = mView.findViewById(R.id.section_title);

        this.cbSelectItem = mView.findViewById(R.id.cbSelectItem);

        this.ivAvatar = mView.findViewById(R.id.ivAvatar);
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public void bind(final ContactInfo item, String sectionName, boolean showSection, final int position) {

        MobileApplication.getInstance().getImageCache();
        this.tvUserName.setText(item.toString());

        // State -1 hides the icon, and INVISIBLE keeps its space so the name does not shift. The
        // visibility is only written when it differs from the current one.
        if (item.getState() == -1) {
            if (this.ivContactState.getVisibility() != View.INVISIBLE) {
                this.ivContactState.setVisibility(View.INVISIBLE);
            }
        } else {
            if (this.ivContactState.getVisibility() != View.VISIBLE) {
                this.ivContactState.setVisibility(View.VISIBLE);
            }
            this.ivContactState.setImageBitmap(MobileApplication.getImageCache().getResourceStateBitmap(item));
        }


        avatarOnAttach();

        String description = item.getDescription();

        if (MobileApplication.getContactStatus(item) == ContactInfo.STATUS_NOTAUTH) {
            description = MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("requestRejected"));
        } else if (MobileApplication.getContactStatus(item) == ContactInfo.STATUS_REQUESTED) {
            description = MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("requestAuth"));
        } else if (MobileApplication.getContactStatus(item) == ContactInfo.STATUS_WAITING) {
            description = MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("requestWaitingForAuth"));
        }


        this.mSectionName.setText(sectionName);
        // INVISIBLE rather than GONE keeps the title's space reserved in rows without a section
        // header.
        this.mSectionName.setVisibility(showSection ? View.VISIBLE : View.INVISIBLE);

        boolean checked = adapter.isChecked(this.mItem);

        try {
            // Checked rows get the check SVG. Unchecked rows get a null bitmap, so a reused view
            // shows no leftover mark. A failure loading the bitmap is only printed, and binding
            // carries on.
            this.cbSelectItem.setImageBitmap(checked ? MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check")) : null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The checked state is read at click time, so repeated clicks alternate. The position
        // passed on is the one captured at this bind.
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final boolean checked = adapter.isChecked(mItem);

                Log.e(getClass().getSimpleName(), "mItem=" + mItem + " checked=" + checked);

                adapter.setChecked(mItem, position, !checked);
            }
        });
    }

    public void avatarOnAttach() {
        TimerExecutor.getInstance().runOnUiThread(() -> {
            ivAvatar.setObjectInfo(mItem);
        });
    }

    /**
     * Builds initials from the first letter of up to two space-separated words of the contact's
     * text, upper-cased; for example "ann lee smith" gives "AL". A word that fails to yield a
     * letter is skipped.
     */
    private String getContactChars(final ContactInfo contact) {
        final StringTokenizer st = new StringTokenizer(contact.toString(), " ");
        String res = "";
        for (int i = 1; st.hasMoreTokens() && i <= 2; ++i) {
            try {
                res += st.nextToken().substring(0, 1).toUpperCase();
            } catch (Exception e) {
            }
        }
        return res;
    }
}
