/*
 * Feeds a RecyclerView that lists the members of a contact group, either while an existing group
 * is edited or while a new one is created. Each constructor sets one of the two activities, and
 * every lookup of items or of the RecyclerView goes to that activity. loadItems puts the
 * activity's member list, sorted, behind a header row that shows a label and the member count,
 * then posts notifyDataSetChanged to the UI thread. The inner ViewHolder binds the header to an
 * add-member action, and binds contact rows to their avatar, their presence state and, in edit
 * mode, a profile click. reloadHolder and updateHolder refresh one member's row in place without
 * rebuilding the list.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactsgroup;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.editgroup.PREditContactsGroupActivity;
import smile.ringotel.it.fragments.fragment_contacts.contactsgroup.newgroup.PRNewContactsGroupBaseActivity;

public class ContactsGroupInfoAdapter extends RecyclerView.Adapter<ContactsGroupInfoAdapter.ViewHolder>
{

    /**
     * After loadItems or clearItems, position 0 holds the header ViewContactInfo and the following
     * positions hold the members in sorted order.
     */
    private final List<ContactInfo> mValues = new ArrayList<>();
    private final int HEADER_TYPE = 0;
    private final int CONTACT_TYPE = 1;
    private final Handler mHandler = new Handler();

    private PRNewContactsGroupBaseActivity prNewContactsGroupActivity;
    private PREditContactsGroupActivity editContactsGroupActivity;
    /**
     * Keeps the last dialog built by makeMenuDialog so that its entry handlers can dismiss it.
     */
    private AlertDialog menuAlertDialog;

    /**
     * Overwritten by every onCreateViewHolder call, so it refers only to the row inflated most
     * recently.
     */
    private View mView;

    public ContactsGroupInfoAdapter(PREditContactsGroupActivity editContactsActivity)
    {
        this.editContactsGroupActivity = editContactsActivity;
        loadItems();

    }

    public ContactsGroupInfoAdapter(PRNewContactsGroupBaseActivity prNewContactsActivity)
    {
        this.prNewContactsGroupActivity = prNewContactsActivity;
        loadItems();
    }

    /** Возвращает массив объектов для заполнения адаптера
     */
    private List<ContactInfo> getItems(){
        // Edit mode wins when its activity is set; otherwise the new-group activity must be
        // non-null, or this call throws a NullPointerException.
        if(editContactsGroupActivity!=null){
            return editContactsGroupActivity.getItems();
        } else {
            return prNewContactsGroupActivity.getItems();
        }
    }

    private RecyclerView getRecyclerView(){
        if(editContactsGroupActivity!=null){
            return editContactsGroupActivity.getRecyclerView();
        } else {
            return prNewContactsGroupActivity.getRecyclerView();
        }
    }

    /** Заполнить базовые элементы адаптера для прорисовки
     */
    public void loadItems()
    {
        List<ContactInfo> mBasicValues = getItems();

        if(mBasicValues==null){
            mBasicValues = new ArrayList<>();
        }

        // Collections.sort reorders the activity's own list in place, using ContactInfo's natural
        // ordering.
        if(!mBasicValues.isEmpty()) {
            Collections.sort(mBasicValues);
        }

        mValues.clear();

        ViewContactInfo viewContactInfo = new ViewContactInfo();
        // The header label is the group_label7 string followed by the member count; for example,
        // three members give the label plus " 3" and an item count of 4.
        viewContactInfo.setName(ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label7")) + " " + mBasicValues.size());
        viewContactInfo.isadmin = false;
        mValues.add(viewContactInfo);

        mValues.addAll(mBasicValues);
        // The list is replaced at once, but the change notification runs on the UI thread through
        // TimerExecutor, so the RecyclerView learns of the new data only when that task runs.
        TimerExecutor.getInstance().runOnUiThread(() -> notifyDataSetChanged());
    }

    @Override
    public int getItemViewType(int position)
    {
        ContactInfo contactInfo = getItem(position);
        // The header is recognised by its class, not by its position.
        if(contactInfo instanceof ViewContactInfo) {
            return HEADER_TYPE;
        }
        return CONTACT_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if(viewType==HEADER_TYPE){
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rp_group_members_header, parent, false);
        } else {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rp_group_members_item, parent, false);
        }
        return new ViewHolder(mView, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ContactInfo mItem = getItem(position);
        if(mItem==null){
            return;
        }
        holder.bind(mItem);
    }

    @Override
    public int getItemCount()
    {
        return mValues.size();
    }

    public ContactInfo getItem(int position){
        return mValues.get(position);
    }

    public String getSectionName(int position) {
        // Takes the first character of the name in lower case, so every item, the header included,
        // needs a non-empty name.
        return getItem(position).getName().substring(0, 1).toLowerCase();
    }

    @Override
    public void onViewAttachedToWindow(ViewHolder holder)
    {
        // Every attach refreshes the avatar and presence, so a row scrolled back into view shows
        // current data even without a rebind.
        holder.updateHolder();

        super.onViewAttachedToWindow(holder);
    }


    public void clearItems(){
        mValues.clear();

        ViewContactInfo viewContactInfo = new ViewContactInfo();
        // Same header as in loadItems, but with a count of 0; the activity's own list is not
        // touched.
        viewContactInfo.setName(ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label7")) + " " + 0);
        viewContactInfo.isadmin = false;
        mValues.add(viewContactInfo);

        TimerExecutor.getInstance().runOnUiThread(() -> notifyDataSetChanged());
    }


    /** Update presence state
     */
    public void reloadHolder(ContactInfo mContactInfo, RecyclerView recyclerView) {
        // The cast requires that the RecyclerView uses a LinearLayoutManager.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int visibleItemPos = linearLayoutManager.findFirstVisibleItemPosition();
        // index counts children from the first visible one while visibleItemPos walks the matching
        // adapter positions, so getChildAt(index) pairs with getItem(visibleItemPos).
        int index = 0;
        while (visibleItemPos <= linearLayoutManager.findLastVisibleItemPosition()) {
            if (linearLayoutManager.getChildAt(index) != null) {
                ContactInfo contact = getItem(visibleItemPos);
                // The singleton's user ID for the update is compared with each visible item's ID;
                // only the first match is rebound, to the new ContactInfo object, and the loop
                // then stops.
                if (contact.getUserID() != null && ClientSingleton.getClassSingleton().getUserID(mContactInfo).equals(contact.getUserID())) {
                    ViewHolder viewHolder = (ViewHolder) recyclerView.getChildViewHolder(linearLayoutManager.getChildAt(index));
                    if (viewHolder != null) {
                        viewHolder.bind(mContactInfo);
                    }
                    return;
                }
            }
            index++;
            visibleItemPos++;
        }
    }

    public void updateHolder(String memberUserID) {
        List<ContactInfo> trustedMembers = getItems();
        int size = trustedMembers.size();
        // Every adapter position is visited, but findViewHolderForAdapterPosition returns only
        // holders that are laid out, so off-screen members are skipped here and refreshed later by
        // onViewAttachedToWindow.
        for (int postition = 0; postition < getItemCount(); postition++) {
            ViewHolder viewHolder = (ViewHolder) getRecyclerView()
                    .findViewHolderForAdapterPosition(postition);

            if (viewHolder == null) {
                continue;
            }


            ContactInfo mItem = viewHolder.mItem;

            // The header's user ID is the timestamp string set by ViewContactInfo, so it does not
            // equal a member ID passed in here.
            if(!memberUserID.equals(mItem.getUserID())){
                continue;
            }

            // Only the avatar is refreshed here; presence is refreshed by reloadHolder or by
            // updateHolder in the holder.
            viewHolder.updateAvatar(mItem);

        }
    }

    public class ViewHolder extends ContactViewHolder {
        public final TextView tvUserName;

        private final View mView;
        public ContactInfo mItem;
        public final MyImageView ivAction;
        private final MyImageView ivOpenChat;
        private final LinearLayout llAction;

        /**
         * The view type given at creation, HEADER_TYPE or CONTACT_TYPE, decides which branch bind
         * runs.
         */
        private final int mode;

        public ViewHolder(View view, int mode) {
            super(view);
            mView = view;
            this.mode = mode;

            ivOpenChat = view.findViewById(R.id.ivOpenChat);

            llAction = view.findViewById(R.id.llAction);

            ivAction = view.findViewById(R.id.ivAction);
            // Only layouts that contain ivAction get the edit icon, since the lookup returns null
            // for the others.
            if(ivAction!=null) {
                ivAction.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_edit")));
            }

            tvUserName = view.findViewById(R.id.tvUserName);

        }

        public void updateHolder(){
            updateAvatar(mItem);
            setContactState(mItem);
        }

        public void bind(final ContactInfo mItem) {
            this.mItem = mItem;

            tvUserName.setText(mItem.toString());

            if(mode == HEADER_TYPE){
                if(llAction.getVisibility()!=View.VISIBLE){
                    llAction.setVisibility(View.VISIBLE);
                }

                // A click on the header opens the add-member flow of whichever activity owns the
                // adapter and passes the header's isadmin flag, which loadItems and clearItems set
                // to false.
                llAction.setOnClickListener(v -> {
                    if(editContactsGroupActivity!=null){
                        editContactsGroupActivity.onAddMember(((ViewContactInfo)mItem).isadmin);
                    } else {
                        prNewContactsGroupActivity.onListFragmentInteraction(((ViewContactInfo)mItem).isadmin);
                    }

                });

                tvUserName.setTextSize(14);

                int mHeight = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.start_button_height);
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.toolbarTitleColor));

                // Row heights are written into the layout params on each bind because header and
                // contact rows use different dimensions and a holder's view keeps the last value
                // set.
                mView.getLayoutParams().height = mHeight;

            } else {
                if(llAction.getVisibility()!=View.GONE){
                    llAction.setVisibility(View.GONE);
                }

                int mHeight = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.call_item_height);
                mView.getLayoutParams().height = mHeight;

                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.item_title));
                tvUserName.setTextSize(16);
                // Fills the avatar and presence from the mItem that was just assigned.
                updateHolder();

                // Rows for the signed-in user, and every row in new-group mode, get no click
                // listener. The listener is cleared explicitly because a reused holder could still
                // carry the previous item's listener, and ivOpenChat is left as it is in this
                // case.
                if(ClientSingleton.getClassSingleton().getUserID(mItem).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())||
                        editContactsGroupActivity==null){
                    mView.setOnClickListener(null);
                    return;
                }

                if(ivOpenChat.getVisibility()!=View.GONE){
                    ivOpenChat.setVisibility(View.GONE);
                }

                // In edit mode, a tap on another member opens that member's profile through the
                // edit activity.
                mView.setOnClickListener(v -> {
                    editContactsGroupActivity.callTheProfile(mItem);
                });
            }

        }
    }

    /**
     * Placeholder for the header row; it extends ContactInfo so it can share mValues with the
     * members.
     */
    class ViewContactInfo extends ContactInfo{

        public boolean isadmin;

        public ViewContactInfo(){
            // Gives the header a non-null user ID taken from the current time, so reloadHolder's
            // null check passes for it and updateHolder compares it like any other ID.
            super.setUserId(String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Builds and shows a popup titled with the member's name, with admin, remove and block entries
     * whose handlers each dismiss the dialog.
     */
    private void makeMenuDialog(ContactInfo mItem) {
        // The activity that owns the adapter serves as the inflater and dialog context.
        Activity mActivity = editContactsGroupActivity != null ? editContactsGroupActivity : prNewContactsGroupActivity;

        View menuDialogView = mActivity.getLayoutInflater().inflate(R.layout.menu_group, mActivity.findViewById(R.id.llMenuGroup));
        ((TextView) menuDialogView.findViewById(R.id.tvMenuTitle)).setText(mItem.toString());

        String adminLabel = mActivity.getString(ClientSingleton.getClassSingleton().getStringResourceId("group_menu_1_0"));
        ((TextView) menuDialogView.findViewById(R.id.tvMenuAdmin)).setText(adminLabel);

        menuDialogView.findViewById(R.id.tvMenuAdmin).setOnClickListener(view -> {
            if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                menuAlertDialog.dismiss();
            }
        });

        menuDialogView.findViewById(R.id.tvMenuRemove).setOnClickListener(view -> {
            if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                menuAlertDialog.dismiss();
            }
        });

        menuDialogView.findViewById(R.id.tvMenuBlock).setOnClickListener(view -> {
            if (menuAlertDialog != null || menuAlertDialog.isShowing()) {
                menuAlertDialog.dismiss();
            }
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mActivity, R.style.AppCompatAlertDialogStyle).setView(menuDialogView);
        menuAlertDialog = alertDialog.create();
        // The dialog window gets a transparent background, so only the menu layout's own
        // background is drawn.
        menuAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuAlertDialog.show();
    }
}
