package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.holder;

import android.view.View;
import android.widget.TextView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.GetCheckedContactsAdapter;
import smile.ringotel.it.sessions.groupsessions.groupsessions.holders.ContactViewHolder;

/*
    View holder for each contact: checked or unchecked
 */
public class ViewHolder extends ContactViewHolder {

    /**
     * Check state lives in the adapter; the holder only reads and toggles it through this
     * reference.
     */
    private final GetCheckedContactsAdapter adapter;
    // contact
    public ContactInfo mItem;
    // section name
    public final TextView mSectionName;
    // contact name
    public final TextView tvUserName;
    // image of checked contact
    public final MyImageView cbSelectItem;

    public ViewHolder(View itemView, GetCheckedContactsAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        tvUserName = (TextView) itemView.findViewById(R.id.tvUserName);
        mSectionName = (TextView) itemView.findViewById(R.id.section_title);
        cbSelectItem = (MyImageView) itemView.findViewById(R.id.cbSelectItem);
    }

    // initialize
    public void bind(String value, boolean isSection, int pos) {
        tvUserName.setText(mItem.toString());
        updateHolder();
        mSectionName.setText(value);
        // if this element can be used as a section separator
        mSectionName.setVisibility(isSection ? View.VISIBLE : View.INVISIBLE);
        // if list with selected contacts
        if (adapter.isWithMembers()) {
            // if this contact belongs to a list of selected contacts
            if (adapter.isChecked(mItem)) {
                // show image
                try {
                    cbSelectItem.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_done")));
                } catch (Exception e) {
                    // do nothing
                }
            } else {
                // hide image
                cbSelectItem.setImageBitmap(null);
            }
            // The listener is replaced on every bind, so it always toggles the contact and
            // position of the latest bind.
            mView.setOnClickListener(v -> {
                // get check condition from adapter
                boolean isChecked = adapter.isChecked(mItem);
                // set it
                adapter.setChecked(mItem, pos, !isChecked);
            });
        } else {
            // hide image
            cbSelectItem.setVisibility(View.GONE);
            mView.setOnClickListener(v -> adapter.addContact(mItem));
        }
    }

    /*
         Updating holder data
     */
    public void updateHolder() {
        // set contact state
        setContactState(mItem);
        // update avatar
        updateAvatar(mItem);
        // if list with selected contacts
        if (adapter.isWithMembers()) {
            // Repeats the check-mark logic from bind, so state and avatar can be refreshed without
            // a full rebind.
            if (adapter.isChecked(mItem)) {
                // show image
                try {
                    cbSelectItem.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_done")));
                } catch (Exception e) {
                    // do nothing
                }
            } else {
                // hide image
                cbSelectItem.setImageBitmap(null);
            }
        }
    }
}
