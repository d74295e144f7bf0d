/*
 * Binds one row of a contact picker list: either a plain label row or a contact row with name,
 * status text, presence icon, avatar, section title and an action icon. The adapter is expected to
 * call setItem before bind or rebind, because the setters read mItem. Contact rows pass taps to
 * the OnListFragmentInteractionListener. In conference mode a tap toggles the contact's checked
 * state; otherwise a tap hands the contact to onTransferCall and a long press to
 * onListLongClickFragmentInteraction. Most view updates are posted to the target view, so they run
 * later on the UI thread rather than inside the bind call.
 */
package smile.android.api.audio.call.addtoconference.contactlist.holder;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.OnListFragmentInteractionListener;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;

public class ContactViewHolder extends RecyclerView.ViewHolder {

    private MyImageView cbSelectItem;
    /**
     * True only for holders made by the single-argument label constructor, whose contact-row views
     * stay null, so only the no-argument bind suits them.
     */
    private boolean isEmpty=false;

    public View getView() {
        return mView;
    }

    private View mView;

    public ContactInfoObject getItem() {
        return mItem;
    }

    public void setItem(ContactInfoObject mItem) {
        this.mItem = mItem;
    }

    /**
     * The row's data, set through setItem before binding; only setState and updateAvatar tolerate
     * it being null.
     */
    private ContactInfoObject mItem;

	private LinearLayout llContactState;
	private LinearLayout llUserNameSingle;
	private LinearLayout llUserNameDouble;

	private TextView tvUserName;
	private TextView tvUserNameSingle;
	private TextView tvUserGroup;
	private TextView tvLabel;
	private AvatarImageView ivAvatar;
	private MyImageView ivContactState;
	/**
	 * Final because both constructors assign it, so setSectionName works for label rows and
	 * contact rows alike.
	 */
	private final TextView mSectionName;

    private OnListFragmentInteractionListener mListener;

	/**
	 * Looks up every contact view once so binds do not repeat findViewById; views absent from the
	 * layout stay null, and the setters that check for null then skip their work.
	 */
	public ContactViewHolder(View view, OnListFragmentInteractionListener mListener) {
		super(view);
		mView = view;

		ivAvatar = view.findViewById(R.id.ivAvatar);
		ivContactState = view.findViewById(R.id.ivSessionState);
		llContactState = view.findViewById(R.id.llContactState);

		llUserNameSingle = view.findViewById(R.id.llUserNameSingle);
		llUserNameDouble = view.findViewById(R.id.llUserNameDouble);

		tvUserName = view.findViewById(R.id.tvUserName);
		tvUserNameSingle = view.findViewById(R.id.tvUserNameSingle);
		tvUserGroup = view.findViewById(R.id.tvUserGroup);
		mSectionName = view.findViewById(R.id.section_title);

		this.mListener = mListener;
		cbSelectItem = view.findViewById(R.id.cbSelectItem);
	}

	public ContactViewHolder(View view) {
		super(view);
		mView = view;
		tvLabel = view.findViewById(R.id.tvEmptyLabel);
		mSectionName = mView.findViewById(R.id.section_title);
		isEmpty=true;
	}

	/**
	 * Shows the item's toString in tvLabel, which only the single-argument constructor assigns.
	 */
	public void bind() {
		tvLabel.setText(mItem.toString());
	}

    public void bind(final int position, String sectionName, boolean showSection) {
        setName();
        setState();
        setStatus();
        setSectionName(sectionName, showSection);
        updateAvatar();

        // Conference mode turns the action icon into a checkbox: it shows the check bitmap when
        // the listener reports the contact as selected, and no bitmap otherwise.
        if (mListener.isConferenceMode()&&cbSelectItem!=null) {
            boolean result = mListener.isChecked(mItem.getContactInfo());
            cbSelectItem.setImageBitmap(result ? ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_addcontact_check) : null);

            // The click re-reads isChecked instead of using result, so a tap always flips the
            // current state even if it changed after binding; position is the value captured at
            // bind time.
            mView.setOnClickListener(v -> {
                boolean result2 = mListener.isChecked(mItem.getContactInfo());
                mListener.setChecked(mItem.getContactInfo(), position, !result2);
            });
        } else {
            if(cbSelectItem!=null) {
                List<String> numbers = mItem.getContactInfo().getPhoneNumbers();
                // Example: a contact with two phone numbers gets ic_add_phone_comby, and one with
                // a single number or none gets ic_addcontact_phone.
                cbSelectItem.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(numbers.size() > 1 ? R.raw.ic_add_phone_comby : R.raw.ic_addcontact_phone));
            }
            mView.setOnClickListener(v -> {
                if (mListener != null && mItem.getContactInfo() != null) {
                    // Exceptions from building the intent or from onTransferCall are logged and
                    // swallowed, so the row stays usable after a failed transfer.
                    try {
                        Intent contactItent = new Intent();
                        contactItent.putExtra("contactId", mItem.getContactInfo());

                        mListener.onTransferCall(contactItent);
                    }catch (Exception ex){
                        ClientSingleton.errorToLog(ex);
                    }
                }
            });
            mView.setOnLongClickListener(v -> {
                if (mListener != null && mItem.getContactInfo() != null) {
                    mListener.onListLongClickFragmentInteraction(mItem.getContactInfo());
                }
                // Returning true consumes the long press, so the view does not deliver a click on
                // release.
                return true;
            });
        }
    }


	/**
	 * Refreshes only the content after the contact's data changes; unlike bind, it keeps the
	 * section title and the click listeners already set.
	 */
	public void rebind() {
		setState();
		setName();
		setStatus();
		updateAvatar();
	}

    /**
     * Both name views get the same text because setStatus decides which of the single-line and
     * two-line layouts is visible.
     */
    public void setName() {
        if (tvUserName == null) { return; }

        tvUserName.post(new Runnable() {
            @Override
            public void run() {
                tvUserName.setText(mItem.toString());
            }
        });

        tvUserNameSingle.post(new Runnable() {
            @Override
            public void run() {
                tvUserNameSingle.setText(mItem.toString());
            }
        });
    }

    public void setSectionName(String sectionName, boolean visible) {
        mSectionName.setText(sectionName);
        mSectionName.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setStatus() {
        if (tvUserGroup == null) { return; }

        tvUserGroup.post(() -> {
            String status = null;
            // List members and admins always get the single-line layout, and tvUserGroup is left
            // unchanged.
            if (ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo()) || mItem.getContactInfo().isAdmin()) {
                if (llUserNameDouble.getVisibility() == View.VISIBLE) { llUserNameDouble.setVisibility(View.GONE); }
                if (llUserNameSingle.getVisibility() == View.GONE) { llUserNameSingle.setVisibility(View.VISIBLE); }
            } else {
                // The description is the default second line, and the status codes below replace
                // it. Example: STATUS_DISABLED shows contact_blocked, -1 shows phoneBooksContacts,
                // and any other code keeps the description.
                String description = mItem.getContactInfo().getDescription();
                status = description;

                if (mItem.getStatus() == -1) {
                    status = ClientSingleton.getApplicationContext().getString(R.string.phoneBooksContacts);
                } else if (mItem.getStatus() == ContactInfo.STATUS_NOTAUTH) {
                    status = ClientSingleton.getApplicationContext().getString(R.string.contact_noauth);
                } else if (mItem.getStatus() == ContactInfo.STATUS_REQUESTED) {
                    status = ClientSingleton.getApplicationContext().getString(R.string.requestAuth);
                } else if (mItem.getStatus() == ContactInfo.STATUS_WAITING) {
                    status = ClientSingleton.getApplicationContext().getString(R.string.requestWaitingForAuth);
                } else if (mItem.getStatus() == ContactInfo.STATUS_DISABLED) {
                    status = ClientSingleton.getApplicationContext().getString(R.string.contact_blocked);
                }

                // two-line layout only when there is a status text to show
                if (status != null && !status.isEmpty()) {
                    if (llUserNameDouble.getVisibility() == View.GONE) {
                        llUserNameDouble.setVisibility(View.VISIBLE);
                    }
                    if (llUserNameSingle.getVisibility() == View.VISIBLE) {
                        llUserNameSingle.setVisibility(View.GONE);
                    }
                } else {
                    if (llUserNameDouble.getVisibility() == View.VISIBLE) {
                        llUserNameDouble.setVisibility(View.GONE);
                    }
                    if (llUserNameSingle.getVisibility() == View.GONE) {
                        llUserNameSingle.setVisibility(View.VISIBLE);
                    }
                }
                tvUserGroup.setText(status);
            }
        });

	}

    public void setState() {
        if (ivContactState == null) { return; }

        ivContactState.post(() -> {
            int state = ContactInfo.STATE_UNDEFINED;
            if (mItem != null) {
                state = mItem.getState();
            }

            boolean visibleState = false;
            // The presence icon needs a known state, no pending authorization request and a
            // non-admin contact; an offline state counts only for list members, so an offline
            // contact outside the list gets no icon.
            if ((state != ContactInfo.STATE_UNDEFINED) && ((state != ContactInfo.STATE_OFFLINE) || ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo())) && (mItem.getStatus() != ContactInfo.STATUS_REQUESTED) && (mItem.getStatus() != ContactInfo.STATUS_WAITING) && !mItem.getContactInfo().isAdmin()) {
                int stateRes = ClientSingleton.getClassSingleton().getImageCache().getResourceStateRID(mItem.getContactInfo());
                // A stateRes of -1 means the image cache has no icon for this contact; parking
                // slots never show one.
                if ((stateRes != -1) && !mItem.isParkingSlot()) {
                    visibleState = true;
                    if (llContactState.getVisibility() == View.INVISIBLE) {
                        llContactState.setVisibility(View.VISIBLE);

                    }
                    ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivContactState, stateRes);
                }

            }
            // INVISIBLE rather than GONE keeps the icon's space, so the row text does not shift as
            // presence changes.
            if (!visibleState) {
                if (llContactState.getVisibility() == View.VISIBLE) {
                    llContactState.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void updateAvatar() {
        if (ivAvatar == null) { return; }
        final ContactViewHolder h = ContactViewHolder.this;
        if(mItem!=null && h.ivAvatar!=null)
            h.ivAvatar.post(() -> h.ivAvatar.setObjectInfo(mItem.getContactInfo()));

    }

    public boolean isEmpty() {
	    return isEmpty;
    }
}
