/*
 * Builds a RecyclerView list of group members in two sections, admins and other members, each
 * headed by a title row, for either an existing group's info screen or a new-session screen.
 * loadItems pulls contacts and admin IDs from whichever activity was passed in, drops the current
 * user, moves admins into their own list, and then calls collectValues. collectValues flattens the
 * headers and both lists into mValues, which every position-based method reads. Header rows are
 * ViewContactInfo entries, told apart by getItemViewType, and bind uses groupStatus to decide
 * whether a header offers its add action. updateList merges a list of public members into the
 * members section.
 */
package smile.ringotel.it.sessions.groupsessions.groupsessions;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.groupsessions.groupsessions.editgroup.GroupSessionInfoActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.holders.ContactViewHolder;
import smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup.NewSessionActivity;

public class GroupSessionInfoAdapter extends RecyclerView.Adapter<GroupSessionInfoAdapter.ViewHolder>{

    /**
     * Holds the dialog most recently built by makeMenuDialog; the menu click handlers reach the
     * dialog through this field when they run.
     */
    private AlertDialog menuAlertDialog;
    /**
     * Flattened rows in display order: admin header and admins (unless a new public channel), then
     * the member header and members. getItemCount and getItem read only this list.
     */
    private final List<ContactInfo> mValues = new ArrayList<>();
    /**
     * Members that are neither the current user nor admins, plus any public members merged later;
     * it keeps its contents between collectValues calls.
     */
    private final List<ContactInfo> items = new ArrayList<>();
    private final List<ContactInfo> admins = new ArrayList<>();
    /**
     * Session status from the info activity, or 3 for a new session; bind compares it with 3 and 1
     * to set header action visibility.
     */
    private final int groupStatus;

    /**
     * Only one of the two activity fields is set, by whichever constructor runs; the getters test
     * groupSessionInfoActivity first and otherwise use newSessionActivity.
     */
    private GroupSessionInfoActivity groupSessionInfoActivity;
    private NewSessionActivity newSessionActivity;
    private final Handler mHandler = new Handler();

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder and bind.
     */
    private final int HEADER_TYPE = 0;
    private final int CONTACT_TYPE = 1;

    public GroupSessionInfoAdapter(GroupSessionInfoActivity groupSessionInfoActivity){
        this.groupSessionInfoActivity = groupSessionInfoActivity;
        groupStatus = groupSessionInfoActivity.getSessionStatus();
        loadItems();
    }

    public GroupSessionInfoAdapter(NewSessionActivity newSessionActivity){
        this.newSessionActivity = newSessionActivity;
        // Status 3 makes both headers show their add action in bind.
        groupStatus = 3;
        loadItems();
    }

    private List<ContactInfo> getItems(){
        if (groupSessionInfoActivity != null){
            return groupSessionInfoActivity.getItems();
        } else{
            return newSessionActivity.getItems();
        }
    }

    private List<String> getAdmins(){
        if (groupSessionInfoActivity != null){
            return groupSessionInfoActivity.getAdmins();
        } else{
            return newSessionActivity.getAdmins();
        }
    }

    private RecyclerView getRecyclerView(){
        if (groupSessionInfoActivity != null){
            return groupSessionInfoActivity.getRecyclerView();
        } else{
            return newSessionActivity.getRecyclerView();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    public void loadItems(){
        // A null list from the activity is treated as empty, so the loop below simply does
        // nothing.
        List<ContactInfo> tmpItems = getItems();
        if (tmpItems == null){
            tmpItems = new ArrayList<>();
        }

        List<String> admins = getAdmins();
        if (admins == null){
            admins = new ArrayList<>();
        }

        // Both lists are cleared first, so calling loadItems again rebuilds from scratch instead
        // of appending duplicates.
        this.admins.clear();
        items.clear();
        items.addAll(tmpItems);

        List<String> adminIds = new ArrayList<>();
        adminIds.addAll(admins);

        // Walking backward lets remove(i) drop an entry without shifting the indices still to be
        // visited; with three items, removing index 2 leaves 0 and 1 where they were. Admins are
        // added in this backward order, so they end up reversed relative to the source list.
        for (int i= this.items.size()-1; i>=0; i--){
            ContactInfo contactInfo = this.items.get(i);
            Log.e(getClass().getSimpleName(), "contactInfo=" + contactInfo + " state=" + contactInfo.getState() + " status=" + MobileApplication.getContactStatus(contactInfo));
            // The signed-in user is left out of both sections.
            if (ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())){
                this.items.remove(i);
            } else if (adminIds.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))){
                this.admins.add(contactInfo);
                this.items.remove(i);
            } else if (MobileApplication.getContactStatus(contactInfo) == -1 && MobileApplication.getContactStatus(contactInfo) == -1){
                this.items.remove(i);
            }
        }

        // An empty list means no public members are merged at this point; the rows are built from
        // admins and items alone.
        collectValues(new ArrayList<>());

        // The rows already exist before getPublicMembers is called for a public channel.
        if (groupSessionInfoActivity != null && groupSessionInfoActivity.isPublicChannel()){
            groupSessionInfoActivity.getPublicMembers();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void collectValues(List<ContactInfo> publicMembers){
        mValues.clear();
        // Only a new public channel skips the admin header and admin rows; the info screen always
        // shows them.
        boolean isPublic = newSessionActivity != null && newSessionActivity.isPublicChannel();
        ViewContactInfo headerInfo;
        if (!isPublic) {
            headerInfo = new ViewContactInfo();
            // The header text is the "group_label6" string, a space and the admin count, for
            // example the label followed by " 2" with two admins.
            headerInfo.setName(ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label6")) + " " + admins.size());
            headerInfo.isadmin = true;
            mValues.add(headerInfo);
            mValues.addAll(admins);
        }

        for (ContactInfo publicMember: publicMembers){
            // Public members already in items are skipped, using ContactInfo equality, so repeated
            // updateList calls do not add the same member twice. The member count in the header
            // below includes them.
            if (items.contains(publicMember)) continue;
            items.add(publicMember);
        }

        headerInfo = new ViewContactInfo();
        headerInfo.setName(ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label7")) + " " + items.size());
        headerInfo.isadmin = false;
        mValues.add(headerInfo);
        mValues.addAll(items);
        // The change notice is posted to the main looper, so this method can be called from any
        // thread; the RecyclerView refreshes when the post runs.
        new Handler(Looper.getMainLooper()).post(()->{
            notifyDataSetChanged();
        });
    }

    public void updateList(List<ContactInfo> publicMembers){
        collectValues(publicMembers);
    }

    @Override
    public int getItemViewType(int position) {
        // Every ViewContactInfo row is a header; any other ContactInfo is a contact row.
        Object item = getItem(position);
        if (item instanceof ViewContactInfo){
            return HEADER_TYPE;
        } else{
            return CONTACT_TYPE;
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == HEADER_TYPE){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_members_header, parent, false);
        } else{
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_mem_item, parent, false);
        }
        // The holder keeps the view type so bind knows which layout's views it has.
        return new ViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.bind(getItem(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public ContactInfo getItem(int position) {
        return mValues.get(position);
    }

    /**
     * Requires a non-empty name at the position, since substring(0,1) throws on an empty string.
     * Header names always have text, because they end in a space and a count.
     */
    public String getSectionName(int position) {
        return getItem(position).getName().substring(0,1).toLowerCase();
    }

    /**
     * Steps through the visible adapter positions j alongside the child index i. With first
     * visible 4 and last 7, j runs 4 to 7 while i runs 0 to 3. The first row whose user ID matches
     * the contact is rebound with that contact, and the scan stops.
     */
    public void reloadHolder(ContactInfo contactInfo, @NonNull RecyclerView recyclerView){
        int i=0;
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        for (int j = linearLayoutManager.findFirstVisibleItemPosition(); j <= linearLayoutManager.findLastVisibleItemPosition(); j++) {
            if (linearLayoutManager.getChildAt(i) != null) {
                ContactInfo item = getItem(j);
                if (item.getUserID() != null && ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(item.getUserID())) {
                    ViewHolder holder = (ViewHolder) recyclerView.getChildViewHolder(linearLayoutManager.getChildAt(i));
                    if (holder != null) {
                        holder.bind(contactInfo);
                        // The method returns on the first match, whether or not a holder was
                        // found.
                        return;
                    } else {
                        return;
                    }
                }
            }
            i++;
        }
    }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
     * attached rows get their avatar refreshed. Every position is checked, so several rows with
     * the same user all update.
     */
    public void updateHolder(String userId) {
        for (int i=0; i<getItemCount(); i++) {
            ViewHolder holder = (ViewHolder) getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder != null) {
                ContactInfo contactInfo = holder.mItem;
                if (userId.equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                    holder.updateAvatar(holder.mItem);
                }
            }
        }
    }

    /**
     * The dialog is inflated from whichever activity is set and titled with the contact's text.
     */
    private void makeMenuDialog(ContactInfo contactInfo){
        Activity activity = groupSessionInfoActivity == null ? newSessionActivity : groupSessionInfoActivity;

        final View dialogView = activity.getLayoutInflater().inflate(R.layout.menu_group, activity.findViewById(R.id.llMenuGroup));
        TextView tvMenuTitle = dialogView.findViewById(R.id.tvMenuTitle);
        tvMenuTitle.setText(contactInfo.toString());

        String remove = activity.getString(ClientSingleton.getClassSingleton().getStringResourceId("group_menu_1_0"));
        String admin;
        // Admins get the "group_menu_1_1" label; other contacts get the same text as the remove
        // entry.
        if (admins.contains(contactInfo)){
            admin = activity.getString(ClientSingleton.getClassSingleton().getStringResourceId("group_menu_1_1"));
        } else {
            admin = remove;
        }
        TextView tvMenuAdmin = dialogView.findViewById(R.id.tvMenuAdmin);
        tvMenuAdmin.setText(admin);

        dialogView.findViewById(R.id.tvMenuAdmin).setOnClickListener(view -> {
            if (menuAlertDialog == null && menuAlertDialog.isShowing()) return;
            menuAlertDialog.dismiss();
        });

        dialogView.findViewById(R.id.tvMenuRemove).setOnClickListener(view -> {
            mHandler.postDelayed(() -> {
            }, 100);
            if (menuAlertDialog == null && menuAlertDialog.isShowing()) return;
            menuAlertDialog.dismiss();
        });

        dialogView.findViewById(R.id.tvMenuBlock).setOnClickListener(view -> {
            if (menuAlertDialog == null && menuAlertDialog.isShowing()) return;
            menuAlertDialog.dismiss();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).setView(dialogView);
        // The field is assigned before show, and the click handlers read it only when clicked, so
        // they see this dialog.
        menuAlertDialog = builder.create();
        // A Color.TRANSPARENT ColorDrawable draws nothing, so only the inflated menu layout's
        // own background shows.
        menuAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuAlertDialog.show();
    }

    // Section header entry shown above the admin and member lists
    class ViewContactInfo extends ContactInfo{

        /**
         * True on the admin header and false on the member header; bind passes it to onAddMember
         * or onListFragmentInteraction so the activity knows which section's action was tapped.
         */
        public boolean isadmin;

        public ViewContactInfo(){
            // A timestamp user ID gives headers a non-null ID, so reloadHolder's comparison can
            // run on header rows too.
            this.setUserId(String.valueOf(System.currentTimeMillis()));
        }

    }

    /**
     * One holder class serves both layouts; views missing from a layout come back null from
     * findViewById, hence the null checks.
     */
    public class ViewHolder extends ContactViewHolder {

        public final MyImageView ivAction;
        public final TextView tvUserName;
        private final MyImageView ivMenu;
        private final LinearLayout llAction;

        public ContactInfo mItem;
        public View mView;
        private final int viewType;

        public ViewHolder(@NonNull View mView, int viewType) {
            super(mView);
            this.mView = mView;
            this.viewType = viewType;
            ivMenu = mView.findViewById(R.id.ivOpenChat);
            if (ivMenu != null){
                ivMenu.setVisibility(View.INVISIBLE);
            }
            llAction = mView.findViewById(R.id.llAction);
            ivAction = mView.findViewById(R.id.ivAction);
            if (ivAction != null){
                ivAction.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_fab_edit")));
            }
            tvUserName = mView.findViewById(R.id.tvUserName);
        }

        public void bind(ContactInfo contactInfo){
            this.mItem = contactInfo;
            tvUserName.setText(mItem.toString());

            if (viewType == HEADER_TYPE){
                // Status 3 shows the add action on both headers, status 1 only on the member
                // header, and any other status hides it.
                if (groupStatus == 3){
                    llAction.setVisibility(View.VISIBLE);
                } else if (groupStatus == 1){
                    llAction.setVisibility(((ViewContactInfo) contactInfo).isadmin ? View.INVISIBLE : View.VISIBLE);
                } else{
                    llAction.setVisibility(View.INVISIBLE);
                }

                // Recycled holders may keep an old listener, so it is cleared whenever the action
                // is hidden.
                if (llAction.getVisibility() == View.VISIBLE){
                    llAction.setOnClickListener(view -> {
                        if (groupSessionInfoActivity != null){
                            groupSessionInfoActivity.onAddMember(((ViewContactInfo) contactInfo).isadmin);
                        } else{
                            newSessionActivity.onListFragmentInteraction(((ViewContactInfo) contactInfo).isadmin);
                        }
                    });
                } else {
                    llAction.setOnClickListener(null);
                }
                tvUserName.setTextSize(14);
                int px = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.start_button_height);
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.tabColor));
                // Header rows use the start_button_height dimension, while contact rows below use
                // call_item_height.
                mView.getLayoutParams().height = px;
            } else {
                int px = ClientSingleton.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.call_item_height);
                mView.getLayoutParams().height = px;
                tvUserName.setTextColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.item_title));
                tvUserName.setTextSize(16);
                // Avatar and state are applied after the view's next message and read mItem at
                // that time, so a rebind before then uses the newer contact.
                mView.post(() -> {
                    updateAvatar(mItem);
                    setContactState(mItem);
                });
                ivMenu.setOnClickListener(view -> makeMenuDialog(mItem));
                // On contact rows the action area is shown only for admins and removed from layout
                // for others.
                llAction.setVisibility(admins.contains(contactInfo) ? View.VISIBLE : View.GONE);
            }
        }
    }

}
