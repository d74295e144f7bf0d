/*
 * Holds one row of the contact picker list and paints it from whatever mItem currently is: name
 * text, avatar, a check mark when the item is in the fragment's shared static checkedItems
 * collection, an optional state icon, and a section header. The adapter must set mItem and
 * position before calling bind, since bind and its click listener read both fields. A tap asks the
 * fragment's adapter to flip the row's checked state. The holder never edits checkedItems itself,
 * so the check mark only changes when the row is bound again.
 */
package smile.ringotel.it.fragments.getselected.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.StringTokenizer;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.GetSelContactsFragment;

public class SelViewHolder extends RecyclerView.ViewHolder {
    public final TextView tvUserName;
    public final MyImageView ivContactState;
    public final MyImageView cbSelectItem;
    public final AvatarImageView ivAvatar;
    public final TextView mSectionName;

    public final View mView;
    public Object mItem;

    public int position;

    private final GetSelContactsFragment fragment;

    private final boolean isSearch;

    public SelViewHolder(GetSelContactsFragment fragment, View view, boolean isSearch) {
        super(view);
        // In right-to-left layouts the holder is marked not recyclable, so RecyclerView builds a
        // fresh row instead of reusing this one. In left-to-right layouts normal recycling
        // applies.
        setIsRecyclable(!ClientSingleton.getApplicationContext().getResources().getBoolean(R.bool.is_rtl));

        mView = view;
        this.fragment = fragment;
        this.isSearch = isSearch;

        ivContactState = view.findViewById(R.id.ivContactState);
        tvUserName = view.findViewById(R.id.tvContactDisplayName);
        mSectionName = view.findViewById(R.id.section_title);
        cbSelectItem = view.findViewById(R.id.cbSelectItem);
        ivAvatar = view.findViewById(R.id.ivAvatar);
    }

    public void bind(String sectionName, boolean isSectionHeader) {

        tvUserName.setText(mItem.toString());

        updateAvatar();

        boolean applyCheck = isContains(mItem);

        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        try {
            // A null bitmap clears the check mark, so a reused row does not keep a previous item's
            // mark. Errors while loading the SVG are printed and ignored, leaving the mark as it
            // was.
            cbSelectItem.setImageBitmap(applyCheck ? imageCache.getSvgBitmap(ClientSingleton
                    .getClassSingleton().getRawResourceId("ic_addcontact_check")) : null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // if sending contact which can only receive messages shows contact state for contact
        if (fragment.isOnlyCanReceiveMessages()) {
            if (ivContactState != null) {
                if (mItem instanceof ContactInfo) {
                    int idRes = MobileApplication.getImageCache().getResourceStateRID((ContactInfo) mItem);
                    // An id of -1 means the contact has no state image, so the icon is hidden but
                    // keeps its space. Visibility is only switched between VISIBLE and INVISIBLE,
                    // so an icon set to GONE elsewhere stays GONE.
                    if (idRes == -1) {
                        if (ivContactState.getVisibility() == View.VISIBLE) {
                            ivContactState.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        if (ivContactState.getVisibility() == View.INVISIBLE) {
                            ivContactState.setVisibility(View.VISIBLE);
                        }
                        MobileApplication.setSvgToView(ivContactState, idRes);
                    }
                } else {
                    // Items that are not ContactInfo, such as sessions, get the group image in
                    // place of a presence state.
                    if (ivContactState.getVisibility() == View.INVISIBLE) {
                        ivContactState.setVisibility(View.VISIBLE);
                    }
                    MobileApplication.setSvgToView(ivContactState,
                            ClientSingleton.getClassSingleton().getRawResourceId("ava_group"), 40);
                }
            }
        } else {
            if (ivContactState != null && ivContactState.getVisibility() == View.VISIBLE)
                ivContactState.setVisibility(View.INVISIBLE);
        }

        mView.setOnClickListener(v -> {
            // The new state is read from checkedItems at tap time, so a checked row is unchecked
            // and an unchecked row is checked. The index passed on is the position field stored on
            // the holder.
            boolean checked = !isContains(mItem);
            fragment.getAddToChatAdapter().setChecked(position, checked);
        });

        // Search results show no section headers, so the title view is left untouched. Otherwise
        // INVISIBLE keeps the header's space reserved on non-header rows.
        if (!isSearch) {
            mSectionName.setText(sectionName);
            mSectionName.setVisibility(isSectionHeader ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Scans every checked item and counts a match only when both objects are SessionInfo or both
     * are ContactInfo and they are equal. Other item types never match, and an empty collection
     * gives false.
     */
    private boolean isContains(Object o) {
        for (Object item : GetSelContactsFragment.checkedItems) {
            if (o instanceof SessionInfo && item instanceof SessionInfo && o.equals(item)) {
                return true;
            } else if (o instanceof ContactInfo && item instanceof ContactInfo && o.equals(item))
                return true;
        }
        return false;
    }

    public void updateAvatar() {
        // Posted to the UI thread and reads mItem when it runs, so if the holder is rebound before
        // then, the avatar shows the newer item.
        TimerExecutor.getInstance().runOnUiThread(() -> ivAvatar.setObjectInfo(mItem));
    }

    /**
     * Builds initials from the first letter of up to two space-separated words, upper-cased. For
     * "anna maria lee" the loop takes "a" and "m" and returns "AM"; a single word gives one
     * letter.
     */
    private String getContactChars() {
        StringTokenizer st = new StringTokenizer(mItem.toString(), " ");
        String contactChars = "";
        for (int i = 1; st.hasMoreTokens() && i <= 2; i++) {
            try {
                contactChars = contactChars + st.nextToken().substring(0, 1).toUpperCase();
            } catch (Exception e) {
            }
        }

        return contactChars;
    }

    public String getId() {
        // Returns the session id for sessions, the user id for contacts, and an empty string for
        // any other item type.
        String id = "";
        if (mItem instanceof SessionInfo) {
            id = ((SessionInfo) mItem).getSessionId();
        } else if (mItem instanceof ContactInfo) {
            id = ((ContactInfo) mItem).getUserID();
        }

        return id;
    }
}
