/*
 * Fills one row of the contacts RecyclerView from the public mItem field, which the caller must
 * set before binding. There are two layouts. The two-argument constructor builds a full contact
 * row, which bind(String, boolean) and rebind() fill in. The three-argument constructor builds a
 * label or menu row, which only the no-argument bind() fills in. The name, state, favorite,
 * search-text and avatar helpers each post their own task through TimerExecutor.runOnUiThread.
 * Those tasks read mItem when they run, not when they are posted. Visibility is changed only when
 * it differs from the current value.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist.holder;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.function.Supplier;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactsFragment;

public class ContactViewHolder extends RecyclerView.ViewHolder {
    public View mView;
    public ContactInfoObject mItem;
    /**
     * Set to true only by the three-argument constructor. Every view field that constructor does
     * not look up stays null.
     */
    public boolean isEmpty = false;
    /**
     * Reads the current search box text from the fragment's activity each time it is queried, not
     * once at construction. It is passed to every MobileApplication.setText call here.
     */
    private final Supplier<String> supplier = () -> this.contactsFragment.getMainActivity().getInputTextFromSearchEditText();
    private AvatarImageView ivAvatar;
    private MyImageView ivFavorite;
    private LinearLayout llMainPanel;
    private LinearLayout llUserNameSingle;
    private LinearLayout llUserNameDouble;
    private TextView tvUserName;
    private TextView tvUserNameSingle;
    private TextView tvUserGroup;

    private LinearLayout llContactState;
    private MyImageView ivContactState;

    private ContactsFragment contactsFragment;
    private boolean isShowSelection;
    private final TextView sectionName;
    private View tvDnD;
    private LinearLayout llLine;
    private TextView tvLabel;

    /**
     * Leaves tvLabel and llLine null, so the no-argument bind() cannot be used with a holder built
     * this way.
     */
    public ContactViewHolder(View view, ContactsFragment fragment) {
        super(view);
        mView = view;
        ivAvatar = (AvatarImageView) view.findViewById(R.id.ivAvatar);
        ivContactState = (MyImageView) view.findViewById(R.id.ivContactState);
        ivFavorite = (MyImageView) view.findViewById(R.id.ivFavorite);
        llMainPanel = (LinearLayout) view.findViewById(R.id.llMainPanel);
        llContactState = (LinearLayout) view.findViewById(R.id.llContactState);
        llUserNameSingle = (LinearLayout) view.findViewById(R.id.llUserNameSingle);
        llUserNameDouble = (LinearLayout) view.findViewById(R.id.llUserNameDouble);
        tvUserName = (TextView) view.findViewById(R.id.tvUserName);
        tvUserNameSingle = (TextView) view.findViewById(R.id.tvUserNameSingle);
        tvUserGroup = (TextView) view.findViewById(R.id.tvUserGroup);
        sectionName = (TextView) view.findViewById(R.id.section_title);
        contactsFragment = fragment;
        tvDnD = view.findViewById(R.id.tvDnD);
    }

    /**
     * Create holder for empty list
     */
    public ContactViewHolder(View view, ContactsFragment fragment, boolean isEmpty) {
        super(view);
        // The row is marked non-recyclable whenever the is_rtl boolean resource is true.
        super.setIsRecyclable(!ClientSingleton.getApplicationContext().getResources().getBoolean(R.bool.is_rtl));
        contactsFragment = fragment;
        mView = view;
        sectionName = (TextView) view.findViewById(R.id.section_title);
        tvLabel = (TextView) view.findViewById(R.id.tvLabel);
        llLine = (LinearLayout) view.findViewById(R.id.llLine);

        this.isEmpty = true;

        // Clears the will-not-draw flag so the system calls this view's onDraw, which it would
        // otherwise skip for a layout that draws nothing itself.
        mView.setWillNotDraw(false);
    }

    /**
     * Handles label rows. Mode 7 for a non-service contact wires the row to the contact book
     * import action. Mode 7 for a service contact, and modes 8 and 9, wire it to the contacts
     * group action. Any other mode attaches no listener and only shows or hides the separator
     * line. Every branch shows mItem.toString() as the label.
     */
    public void bind() {
        if (mItem.getMode() == 7 && !mItem.isServiceContact()) {
            MyImageView iv = mView.findViewById(R.id.ivMenuImportContacts);
            int resId = ClientSingleton.getClassSingleton().getRawResourceId("dark_chevron_right");
            MobileApplication.setSvgToView(iv, resId);
            tvLabel.setText(mItem.toString());
            mView.findViewById(R.id.llMenuImportContacts).setOnClickListener(v -> {
                contactsFragment.getMainActivity().contactBookImportAction(mItem);
            });
        } else if (mItem.getMode() == 7 || mItem.getMode() == 8 || mItem.getMode() == 9) {
            MyImageView iv = mView.findViewById(R.id.ivMenuImportContacts);
            int resId = ClientSingleton.getClassSingleton().getRawResourceId("dark_chevron_right");
            MobileApplication.setSvgToView(iv, resId);
            tvLabel.setText(mItem.toString());
            mView.findViewById(R.id.llMenuImportContacts).setOnClickListener(v -> {
                contactsFragment.getMainActivity().callContactsGroupAction(mItem);
            });
        } else {
            if (mItem.isHideLine()) {
                if (llLine.getVisibility() != View.GONE)
                    llLine.setVisibility(View.GONE);
            } else {
                if (llLine.getVisibility() != View.VISIBLE)
                    llLine.setVisibility(View.VISIBLE);
            }
            tvLabel.setText(mItem.toString());
        }
    }

    /**
     * The click listeners are replaced on every bind, and their lambdas read mItem when clicked. A
     * click therefore always acts on the item currently held, even after rebind().
     */
    public void bind(String section, boolean isShow) {

        isShowSelection = isShow;

        setName();
        setState();
        setStatus();
        updateAvatar();

        setSectionName(section, isShow);

        mView.setOnClickListener(v -> {
            try {
                // Any exception from the activity callback is logged and swallowed, so a failing
                // handler does not crash the list.
                contactsFragment.getMainActivity().onContactItemInteraction(mItem.getContactInfo(), false);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        });

        // Slots get no long-press menu. For slots the long press is left unconsumed, so
        // Android may also run the click listener on release.
        mView.setOnLongClickListener(v -> {
            if (!mItem.getContactInfo().isSlot()) {
                contactsFragment.getMainActivity().onListLongClickFragmentInteraction(mItem.getContactInfo());
                return true;
            }
            return false;
        });
    }

    /**
     * Refreshes row content without changing the section header or the listeners. It suits an item
     * whose data changed in place.
     */
    public void rebind() {
        setState();
        setName();
        setStatus();
        updateAvatar();
    }

    /**
     * A null tvUserName marks a holder from the empty-row constructor. Both name views get the
     * same text, and updateSearchResultText decides which container is visible.
     */
    public void setName() {
        if (tvUserName == null)
            return;

        TimerExecutor.getInstance().runOnUiThread(() -> {
            MobileApplication.setText(supplier, tvUserName, mItem.toString());
            MobileApplication.setText(supplier, tvUserNameSingle, mItem.toString());
        });
    }

    public void setSectionName(String section, boolean visible) {
        sectionName.setText(section);
        sectionName.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A favorite that is not a parking slot gets the star icon, sized to ivFavorite's current
     * width. That width can be zero before the first layout. updateSearchResultText runs even when
     * ivFavorite is null.
     */
    public void setStatus() {
        if (ivFavorite != null)
            TimerExecutor.getInstance().runOnUiThread(() -> {
                if (!mItem.isParkingSlot() && mItem.isFavorite()) {
                    int id = ClientSingleton.getClassSingleton().getRawResourceId("profile_star_blue");
                    // Only an INVISIBLE star is made visible; a star set to GONE elsewhere stays
                    // GONE.
                    if (ivFavorite.getVisibility() == View.INVISIBLE) {
                        ivFavorite.setVisibility(View.VISIBLE);
                    }
                    MobileApplication.setSvgToView(ivFavorite, id, ivFavorite.getWidth());
                } else {
                    if (ivFavorite.getVisibility() != View.INVISIBLE) {
                        ivFavorite.setVisibility(View.INVISIBLE);
                    }
                }
            });

        updateSearchResultText();
    }

    /**
     * Decides between the single-line name layout and the two-line layout with tvUserGroup
     * beneath. For example, empty search data on a non-member, non-admin contact with
     * STATUS_WAITING yields the waiting-for-auth string, so the two-line layout is shown.
     */
    public void updateSearchResultText() {
        if (tvUserGroup == null)
            return;

        TimerExecutor.getInstance().runOnUiThread(() -> {
            String resultText = mItem.getSearchData();

            // Search text wins. Otherwise a status label is shown only for contacts outside the
            // list with a status other than -1 who are not admins. The not-authorized, requested,
            // waiting and disabled statuses map to the four strings, and any other status gives no
            // label.
            if (resultText.isEmpty()) {
                if (!ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo())
                        && mItem.getStatus() != -1 && !mItem.getContactInfo().isAdmin()) {

                    mItem.getContactInfo().getDescription();
                    if (mItem.getStatus() == ContactInfo.STATUS_NOTAUTH) {
                        resultText = MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_noauth"));
                    } else if (mItem.getStatus() == ContactInfo.STATUS_REQUESTED) {
                        resultText = MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("requestAuth"));
                    } else if (mItem.getStatus() == ContactInfo.STATUS_WAITING) {
                        resultText = MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("requestWaitingForAuth"));
                    } else if (mItem.getStatus() == ContactInfo.STATUS_DISABLED) {
                        resultText = MobileApplication.getApplicationResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("contact_blocked"));
                    } else {
                        resultText = "";
                    }
                }
            }

            // An empty result hides the two-line container and shows the single-line one. Any text
            // does the reverse.
            if (resultText.isEmpty()) {
                if (llUserNameDouble.getVisibility() == View.VISIBLE)
                    llUserNameDouble.setVisibility(View.GONE);
                if (llUserNameSingle.getVisibility() == View.GONE)
                    llUserNameSingle.setVisibility(View.VISIBLE);
            } else {
                if (llUserNameDouble.getVisibility() == View.GONE)
                    llUserNameDouble.setVisibility(View.VISIBLE);
                if (llUserNameSingle.getVisibility() == View.VISIBLE)
                    llUserNameSingle.setVisibility(View.GONE);
            }

            MobileApplication.setText(supplier, tvUserGroup, resultText);
        });
    }

    /**
     * Does nothing at all, including the DnD label, when ivContactState is null, as it is in
     * empty-row holders.
     */
    public void setState() {

        if (ivContactState != null) {
            TimerExecutor.getInstance().runOnUiThread(() -> {
                // Checked inside the task because mItem can change between posting and running.
                if (mItem == null) return;

                int state = mItem.getState();
                ContactInfo contactInfo = mItem.getContactInfo();
                if (contactInfo != null) {
                    // Because && binds tighter than ||, the indicator hides when any of these
                    // holds: state -1; state 0 for a contact not in the list; status 1 or 2; or an
                    // admin contact. A list member with state 0 therefore falls through to the
                    // image cache lookup.
                    if (state == -1 || state == 0 && !ClientSingleton.getClassSingleton().isMemberOfList(contactInfo) || mItem.getStatus() == 1
                            || mItem.getStatus() == 2 || contactInfo.isAdmin()) {
                        if (llContactState.getVisibility() == View.VISIBLE) {
                            llContactState.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        int res = MobileApplication.getImageCache().getResourceStateRID(contactInfo);
                        // A cache result of -1 means there is no state resource. Parking slots
                        // never show the indicator.
                        if (res != -1 && !mItem.isParkingSlot()) {
                            if (llContactState.getVisibility() == View.INVISIBLE)
                                llContactState.setVisibility(View.VISIBLE);
                            Bitmap bmp = MobileApplication.getImageCache().getResourceStateBitmap(contactInfo);
                            // When the cache has no bitmap, the image view keeps whatever it
                            // showed before.
                            if (bmp != null)
                                ivContactState.setImageBitmap(bmp);
                        } else {
                            if (llContactState.getVisibility() == View.VISIBLE) {
                                llContactState.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                } else {
                    if (llContactState.getVisibility() == View.VISIBLE) {
                        llContactState.setVisibility(View.INVISIBLE);
                    }
                }

                // The tvDnD view is shown only when the item's state is 3 and is GONE otherwise.
                if(tvDnD !=  null) {
                    if(mItem.getState() ==3) {
                        if (tvDnD.getVisibility() != View.VISIBLE)
                            tvDnD.setVisibility(View.VISIBLE);
                    }else{
                        if (tvDnD.getVisibility() != View.GONE)
                            tvDnD.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public void updateAvatar() {
        // Skipped for empty-row holders, where ivAvatar is null, and when no item is set.
        if (ivAvatar == null || mItem == null)
            return;

        TimerExecutor.getInstance().runOnUiThread(() -> {
            // The second argument is true only while the item has search data. invalidate() then
            // forces the row to redraw.
            ivAvatar.setObjectInfo(mItem.getContactInfo(), !mItem.getSearchData().isEmpty());
            mView.invalidate();
        });
    }
}
