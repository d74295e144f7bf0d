/*
 * Binds rows of a contact picker list in two layouts: a plain label row that shows mItem's text
 * with its line made visible, and a contact row with name, state, avatar, section header and
 * chevron, where a tap passes mItem to the adapter's addContact. Callers set mItem before calling
 * either bind.
 */
package smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact.holder;

import android.view.View;
import android.widget.TextView;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.groupsessions.groupsessions.holders.ContactViewHolder;
import smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact.GetSelectedContactsAdapter;

public class ViewHolder extends ContactViewHolder {
    private GetSelectedContactsAdapter adapter;

    public TextView tvUserName;
    public TextView mSectionName;
    public ContactInfoObject mItem;
    public MyImageView cbSelectItem;
    private TextView tvLabel;
    private View llLine;

    /**
     * Label-row constructor; only bind() works on holders built here, since the contact-row views
     * and the adapter stay null.
     */
    public ViewHolder(View mView) {
        super(mView);
        this.mView = mView;
        mSectionName = mView.findViewById(R.id.section_title);
        tvLabel = mView.findViewById(R.id.tvLabel);
        llLine = mView.findViewById(R.id.llLine);
        this.mView.setWillNotDraw(false);
    }

    public void bind() {
        if (llLine.getVisibility() != View.VISIBLE) {
            llLine.setVisibility(View.VISIBLE);
        }
        tvLabel.setText(mItem.toString());
    }

    /**
     * Contact-row constructor; pair it with the three-argument bind, because tvLabel and llLine
     * are not looked up here.
     */
    public ViewHolder(View mView, GetSelectedContactsAdapter adapter) {
        super(mView);

        this.adapter = adapter;
        tvUserName = mView.findViewById(R.id.tvUserName);
        mSectionName = mView.findViewById(R.id.section_title);
        cbSelectItem = mView.findViewById(R.id.cbSelectItem);
    }

    public void bind(final String sectionName, boolean isVisible, int i) {
        cbSelectItem.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("dark_chevron_right")));

        this.tvUserName.setText(mItem.toString());

        setContactState(mItem.getContactInfo());
        updateAvatar(mItem.getContactInfo());

        mSectionName.setText(sectionName);
        // INVISIBLE rather than GONE keeps the header's space in the layout when the row does not
        // start a section.
        mSectionName.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);

        // The lambda reads the mItem field when tapped, not when bound, so it adds whatever item
        // the holder holds at that moment.
        mView.setOnClickListener(view -> adapter.addContact(mItem));
    }
}
