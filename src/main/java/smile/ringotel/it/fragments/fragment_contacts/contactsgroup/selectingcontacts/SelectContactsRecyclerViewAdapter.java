/*
 * Shows a list of contacts with a check mark on each row and keeps the set the user has picked.
 * updateList replaces the rows shown. searchInList filters against a snapshot taken on its first
 * call, and refreshList puts that snapshot back. checkedInfo holds the selection through
 * filtering, taps and selectAll, and each change reports the new count to the IFrameAction host.
 * The host can also report a user id, which checkSelected adds to the selection after a search.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup.selectingcontacts;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.importcontacts.IFrameAction;
import smile.ringotel.it.fragments.fragment_contacts.util.Utils;

public class SelectContactsRecyclerViewAdapter extends RecyclerView.Adapter<SelectContactsRecyclerViewAdapter.ContactInfoInfoViewHolder> implements ObservableRecyclerView.SectionedAdapter {

    private View mView;
    private final List<ContactInfoObject> mValues = new ArrayList<>();
    private final List<ContactInfoObject> mSearchValues = new ArrayList<>();
    /**
     * The selection holds object references matched with contains and remove, so it outlasts
     * filtering: a contact hidden by a search stays selected and is still returned by
     * getSelectedContacts.
     */
    private final List<ContactInfoObject> checkedInfo = new ArrayList<>();
    private final IFrameAction iFrameAction;

    private final int selectionMode = 0;

    public SelectContactsRecyclerViewAdapter(IFrameAction frameAction) {
        this.iFrameAction = frameAction;
        this.setHasStableIds(true);
    }

    @Override
    public long getItemId(final int i) {
        ContactInfoObject contact = getItem(i);
        if (contact == null) {
            // Only an empty list gives this time-based id, so an id stays stable only while the
            // row holds a contact; otherwise the contact's hashCode is widened to the long id.
            return System.currentTimeMillis();
        } else {
            return contact.hashCode();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void refreshList() {
        // Restores the unfiltered snapshot taken by the first search; before any search that
        // snapshot is empty, so this empties the list.
        updateList(mSearchValues);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateList(List<ContactInfoObject> objectList) {
        mValues.clear();
        mValues.addAll(objectList);
        // Only the notify is posted to the UI thread; mValues itself changes at once on the
        // calling thread.
        TimerExecutor.getInstance().runOnUiThread(() -> notifyDataSetChanged());
    }

    private void checkSelected() {
        // The host returns a user id, or null or empty when there is nothing to add; each visible
        // row with that id joins the selection once, and the count is reported only in that case.
        String userId = iFrameAction.wasUpdated();
        if (userId != null && !userId.isEmpty()) {
            for (ContactInfoObject contactsInfoObject : mValues) {
                if (contactsInfoObject.getUserID().equals(userId) && !checkedInfo.contains(contactsInfoObject)) {
                    checkedInfo.add(contactsInfoObject);
                }
            }
            iFrameAction.setSelectedObjectsCount(checkedInfo.size());
        }
    }

    public List<ContactInfoObject> getSelectedContacts() {
        return checkedInfo;
    }

    public void selectAll(boolean mode) {
        // Clearing first makes selectAll(false) empty the selection and selectAll(true) pick
        // exactly the rows visible now, so with a search active only the matching contacts are
        // selected.
        checkedInfo.clear();
        if (mode) {
            checkedInfo.addAll(this.mValues);
        }
        iFrameAction.setSelectedContactsCount(checkedInfo.size());
        this.notifyDataSetChanged();
    }

    private void setChecked(ContactInfoObject contact, int position, boolean mode) {
        if (mode) {
            // The contains check keeps a contact from entering the selection twice, so the
            // reported count matches distinct picks.
            if (!checkedInfo.contains(contact)) {
                checkedInfo.add(contact);
            }
        } else {
            checkedInfo.remove(contact);
        }
        Log.e(this.getClass().getSimpleName(), "setChecked mode=" + mode + " ContactInfoObject=" + contact + " " + checkedInfo);
        iFrameAction.setSelectedContactsCount(checkedInfo.size());
        // Only the tapped row is rebound, and bind redraws its check mark.
        this.notifyItemChanged(position);
    }

    public boolean isChecked(ContactInfoObject contact) {
        return checkedInfo.contains(contact);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public ContactInfoInfoViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
        mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.delete_contacts_fragment_item, parent, false);
        return new ContactInfoInfoViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(final ContactInfoInfoViewHolder holder, int position) {
        ContactInfoObject contact = getItem(position);
        if (contact == null) return;
        holder.mItem = contact;
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Nullable
    public ContactInfoObject getItem(int position) {
        // Returns null only for an empty list; a position past the end of a non-empty list goes to
        // List.get unchanged.
        if (mValues.isEmpty()) return null;
        return mValues.get(position);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(ContactInfoInfoViewHolder holder) {
        holder.updateAvatar();

        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ContactInfoInfoViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    public synchronized void searchInList(String mSearchText) {
        try {
            // The snapshot is only filled while empty, so the list present at the first search
            // stays the source for every later search; updateList doesn't change it.
            if (mSearchValues.isEmpty())
                mSearchValues.addAll(mValues);

            List<ContactInfoObject> list = Utils.findContacts(mSearchValues, mSearchText);
            mValues.clear();
            mValues.addAll(list);
            // Runs after filtering so a user id reported by the host is matched against the
            // freshly filtered rows.
            checkSelected();
            this.notifyDataSetChanged();
        } catch (Exception error) {
            MobileApplication.errorToLog(error);
        }
    }

    @NonNull
    @Override
    public String getSectionName(int position) {
        return "";
    }

    public class ContactInfoInfoViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public TextView tvContactName;
        public AvatarImageView ivAvatar;
        public ContactInfoObject mItem;
        private final MyImageView cbSelectItem;

        public ContactInfoInfoViewHolder(View view) {
            super(view);
            mView = view;
            tvContactName = (TextView) view.findViewById(R.id.tvContactName);
            ivAvatar = (AvatarImageView) view.findViewById(R.id.ivAvatar);
            cbSelectItem = (MyImageView) view.findViewById(R.id.cbSelectItem);
        }

        public void bind(int position) {
            nameChanged();
            avatarOnAttach();

            if (cbSelectItem.getVisibility() != View.VISIBLE)
                cbSelectItem.setVisibility(View.VISIBLE);

            boolean state = isChecked(mItem);

            // A checked row gets the check SVG from the image cache; an unchecked one gets a null
            // bitmap, which clears a check left over in a recycled view.
            cbSelectItem.setImageBitmap(!state ? null :
                    ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_addcontact_check")));

            // The listener keeps the position from this bind but reads mItem at tap time, flips
            // its selection, and setChecked rebinds that same position.
            mView.setOnClickListener(view -> {
                boolean selected = isChecked(mItem);
                setChecked(mItem, position, !selected);
            });
        }

        private void avatarOnAttach() {
            ivAvatar.post(() -> {
            });
        }

        public void nameChanged() {
            // mItem is read when the posted task runs, so if the holder is rebound first the label
            // shows the newer item.
            tvContactName.post(() -> tvContactName.setText(mItem.toString()));
        }

        public void updateAvatar() {
            // Skips holders not yet bound; onViewAttachedToWindow calls this, so the avatar is set
            // again each time the row comes on screen.
            if (ivAvatar != null && mItem != null) {
                ivAvatar.post(() -> {
                    ivAvatar.setObjectInfo(mItem.getContactInfo());
                });
            }
        }
    }
}
