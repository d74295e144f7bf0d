/*
 * Shows a list of contacts, each built from a ContactInfo, as rows with a name, a state icon, an
 * avatar and an open-chat icon. Tapping a row passes its contact to the listener's
 * onRemoveFromConference, and tapping the chat icon passes it to onOpenChat. The adapter keeps a
 * single backing list, mValues. Every position-based method reads from that list: item count, item
 * lookup, stable ids and fast-scroll section names. Each view holder reads the adapter's listener
 * and refreshes its views through posted runnables.
 */
package smile.android.api.audio.call.removefromconference;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;

/**
 * {@link RecyclerView.Adapter} that can display a {@link ContactInfoObject}.
 */
public class ContactsRecyclerViewAdapter extends RecyclerView.Adapter<ContactsRecyclerViewAdapter.ContactViewHolder> implements ObservableRecyclerView.SectionedAdapter {

    /**
     * Backing list for every position lookup; its order is the constructor's input order.
     */
    private List<ContactInfoObject> mValues = new ArrayList<>();
    private List<ContactInfoObject> mSearchValues = new ArrayList<>();
    private final List<ContactInfo> checkedContactInfo = new ArrayList<>();
    private final OnInteractionListener mListener;
    private View mView;

    public ContactsRecyclerViewAdapter(List<ContactInfo> itemList, OnInteractionListener listener) {
        mListener = listener;
        // Wraps each ContactInfo in its own ContactInfoObject and keeps the input order.
        this.mValues.addAll(itemList.stream().map(ContactInfoObject::new).collect(Collectors.toList()));
        Log.e(getClass().getSimpleName(),"ContactsRecyclerViewAdapter mValues = "+mValues);
        // Stable ids come from getItemId below, so they rely on the wrapper hashCode.
        setHasStableIds(true);
        notifyDataSetChanged();
    }

    /**
     * Returns the wrapper's hashCode, so an id stays stable only while that hash does. The
     * clock-time fallback is reached only when the list is empty, because getItem returns null
     * only then.
     */
    @Override
    public long getItemId(int position) {
        ContactInfoObject contactInfoObject;
        contactInfoObject = getItem(position);

        if(contactInfoObject == null){
            return System.currentTimeMillis();
        }else {
            return contactInfoObject.hashCode();
        }

    }

    /**
     * Puts names whose first character passes isLatin after all other names. Within a group, the
     * default-locale Collator at PRIMARY strength ignores case and accent differences. For
     * example, "Ivan" against "Борис" returns 1, so "Борис" comes first.
     */
    private void sort(List<ContactInfoObject> contacts){
        Collections.sort(contacts, new Comparator() {

            final Collator usCollator = Collator.getInstance();

            @Override
            public int compare(Object o1, Object o2) {
                usCollator.setStrength(Collator.PRIMARY);

                ContactInfoObject left = (ContactInfoObject) o1;
                ContactInfoObject right = (ContactInfoObject) o2;

                if(isLatin(left.toString())&& !isLatin(right.toString())) return 1;
                else if(!isLatin(left.toString())&& isLatin(right.toString())) return -1;
                else  return usCollator.compare(left.toString(), right.toString());
            }
        });
    }
    /**
     * The last range, '!' to '9', covers ASCII punctuation and the digits 0 to 9, so "5th Ave"
     * counts as Latin. An empty string counts as not Latin.
     */
    private boolean isLatin(String s){
        if (s.isEmpty()) return false;
        char c = s.charAt(0);
        return (c >= 'A' && c <= 'Z')||(c >= 'a' && c <= 'z')||(c >= '!' && c <= '9');
    }

    /**
     * Returns the backing list itself, so edits made by a caller change what the adapter shows,
     * without any notify call.
     */
    public List<ContactInfoObject> getValues(){
        return mValues;
    }

    /**
     * Returns the same list instance, not a copy.
     */
    public List<ContactInfo> getSelectedContacts(){
        return checkedContactInfo;
    }

    /**
     * mView is overwritten on each inflation, so it refers only to the most recently created row.
     */
    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_remove_contacts_from_item, parent, false);
        return new ContactViewHolder(mView);
    }

    /**
     * When the item or its ContactInfo is null, binding is skipped and the recycled holder keeps
     * whatever it showed before.
     */
    @Override
    public void onBindViewHolder(final ContactViewHolder holder, int position) {
        ContactInfoObject contactInfoObject = getItem(position);
        Log.e(getClass().getSimpleName(),"ContactsRecyclerViewAdapter contactInfoObject = "+contactInfoObject+" position = "+position);
        if(contactInfoObject == null) return;
        Log.e(getClass().getSimpleName(),"ContactsRecyclerViewAdapter contactInfoObject.getContactInfo() = "+contactInfoObject.getContactInfo());
        if(contactInfoObject.getContactInfo() != null){
            holder.mItem = contactInfoObject;
            holder.bind();
        }else return;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Returns null only for an empty list; on a non-empty list, an out-of-range position throws
     * from List.get.
     */
    public ContactInfoObject getItem(int position) {
        if(mValues.isEmpty()) return null;
        return mValues.get(position);
    }

    /**
     * Rows that have a ContactInfo give an empty section, and only rows without one give a letter.
     * For example, "Anna" gives "a"; an empty name would make substring throw.
     */
    @Override
    public String getSectionName(int position) {
        if (position < 0){
            return "";
        }
        ContactInfoObject contactInfoObject = getItem(position);
        if(contactInfoObject.getContactInfo() != null) {
            return "";
        }else{
            return contactInfoObject.toString().substring(0,1).toLowerCase();
        }
    }

    /**
     * Non-static inner class, so its click handlers read the adapter's mListener. The views are
     * looked up once, here in the constructor.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder {
        public View mView;

        public AvatarImageView ivAvatar;
        public MyImageView ivContactState;
        private LinearLayout llContactState;
        public MyImageView ivOpenChat;
        public LinearLayout llUserNameSingle;
        public TextView tvUserNameSingle;
        public ContactInfoObject mItem;

        public ContactViewHolder(View view) {
            super(view);
            Log.e(getClass().getSimpleName(),"ContactsRecyclerViewAdapter create ContactViewHolder");
            this.mView = view;

            this.ivAvatar = view.findViewById(R.id.ivAvatar);

            this.ivContactState = view.findViewById(R.id.ivSessionState);
            this.ivOpenChat = view.findViewById(R.id.ivOpenChat);
            this.llContactState = view.findViewById(R.id.llContactState);
            this.llUserNameSingle = view.findViewById(R.id.llUserNameSingle);
            this.tvUserNameSingle = view.findViewById(R.id.tvUserNameSingle);
        }

        /**
         * Click handlers are replaced on each bind and read mItem when clicked, so they act on the
         * item the holder holds at tap time. The chat icon is drawn from the shared image cache,
         * looked up by its raw resource name.
         */
        public void bind(){
            Log.e(getClass().getSimpleName(),"ContactsRecyclerViewAdapter bind ContactViewHolder");
            setName();
            setState();
            mView.setOnClickListener(v -> {
                Log.e(getClass().getSimpleName(),"ContactsRecyclerViewAdapter mListener = "+mListener+" mItem.getContactInfo()="+mItem.getContactInfo());
                if (null != mListener && mItem.getContactInfo() != null) {
                    mListener.onRemoveFromConference(mItem.getContactInfo());
                }
            });
            Bitmap openChatIcon = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(
                    ClientSingleton.getClassSingleton().getRawResourceId("profile_caht"));
            ivOpenChat.setImageBitmap(openChatIcon);
            ivOpenChat.setOnClickListener(v -> {
                if (null != mListener && mItem.getContactInfo() != null) {
                    mListener.onOpenChat(mItem.getContactInfo());
                }
            });
            updateAvatar();
        }

        /**
         * Posted to the view's queue, so the text is read from mItem when the runnable runs, not
         * when setName is called.
         */
        public void setName(){
            tvUserNameSingle.post(() -> tvUserNameSingle.setText(mItem.toString()));
        }

        /**
         * Toggles llContactState only between VISIBLE and INVISIBLE, so the row keeps its layout
         * space; a container set to GONE elsewhere stays GONE.
         */
        public void setState(){
            if(ivContactState == null ) return;
            ivContactState.post(() -> {
                int contactInfoState;
                if(mItem != null){
                    contactInfoState = mItem.getState();
                }else{
                    // STATE_UNDEFINED makes the first test below true at once, so the later mItem
                    // calls are never reached with a null item.
                    contactInfoState = ContactInfo.STATE_UNDEFINED;
                }
                // Hide the state icon for unknown state, non-member contacts in state 0, status 1/2 or admins
                if(contactInfoState == ContactInfo.STATE_UNDEFINED
                        || (contactInfoState == ContactInfo.STATE_OFFLINE
                                && !ClientSingleton.getClassSingleton().isMemberOfList(mItem.getContactInfo())
                        ) || mItem.getStatus() == ContactInfo.STATUS_REQUESTED
                        || mItem.getStatus() == ContactInfo.STATUS_WAITING
                        || mItem.getContactInfo().isAdmin()){
                    if(llContactState.getVisibility() == View.VISIBLE){
                        llContactState.setVisibility(View.INVISIBLE);
                    }
                }else{
                    int stateRID = ClientSingleton.getClassSingleton().getImageCache().getResourceStateRID(mItem.getContactInfo());
                    // A resource id of -1 from the cache, or a parking-slot item, hides the icon
                    // instead of drawing it.
                    if (stateRID != -1 && !mItem.isParkingSlot()) {
                        if(llContactState.getVisibility() == View.INVISIBLE){
                            llContactState.setVisibility(View.VISIBLE);
                        }
                        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView(ivContactState, stateRID);
                    }else if(llContactState.getVisibility() == View.VISIBLE) {
                        llContactState.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }

        /**
         * Skips when there is no avatar view or no item; otherwise it hands the ContactInfo to the
         * avatar view on its UI queue.
         */
        public void updateAvatar(){
            if(ivAvatar == null || mItem == null) return;
            ivAvatar.post(() -> {
                ivAvatar.setObjectInfo(mItem.getContactInfo());
            });
        }
    }
}
