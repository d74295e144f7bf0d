/*
 * Shows a group session's participants as two sections, administrators first and then members,
 * each headed by a synthetic title row. The adapter is driven by either a group-info screen or a
 * new-group screen. Whichever one was passed to the constructor supplies the contacts, the admin
 * user IDs and the recycler view, and receives clicks on the title rows' add icon. loadItems
 * splits the contacts by matching user IDs, and collectValues flattens them with the titles into
 * mValues, which getItem and getItemCount read. reloadHolder and updateHolder rebind a row or
 * refresh avatars only for rows that currently have a view.
 */
package smile.ringotel.it.sessions.groupsessions;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.groupsessions.groupsessions.newgroup.NewGroupSessionActivity;

public class GroupSessionInfoAdapter extends RecyclerView.Adapter<GroupSessionInfoAdapter.ViewHolder> implements ObservableRecyclerView.SectionedAdapter {

    /**
     * Exactly one of these two hosts is set, depending on the constructor used; the other stays
     * null and the getters below branch on it.
     */
    private GroupSessionInfoActivity groupSessionInfoActivity;
    private NewGroupSessionActivity newGroupSessionActivity;
    /**
     * Flattened rows as displayed: admin title, admins, member title, members.
     */
    private final List<ContactInfo> mValues = new ArrayList<>();
    private final List<ContactInfo> items = new ArrayList<>();
    private final List<ContactInfo> admins = new ArrayList<>();
    private final Handler mHandler = new Handler();
    /**
     * Decides which title rows show the add icon in bind; it is fixed at construction and not
     * reread on reload.
     */
    private final int groupStatus;
    /**
     * Holds only the most recently inflated row view and is overwritten on each
     * onCreateViewHolder.
     */
    private View mView;

    public GroupSessionInfoAdapter(GroupSessionInfoActivity groupSessionInfoActivity) {
        this.groupSessionInfoActivity = groupSessionInfoActivity;
        groupStatus = groupSessionInfoActivity.getSessionStatus();
        loadItems();
    }

    public GroupSessionInfoAdapter(NewGroupSessionActivity newGroupSessionActivity) {
        this.newGroupSessionActivity = newGroupSessionActivity;
        // New-group mode uses status 3, which makes the add icon visible on both title rows.
        this.groupStatus = 3;
        loadItems();
    }

    private List<ContactInfo> getItems() {
        if(groupSessionInfoActivity != null) {
            return groupSessionInfoActivity.getItems();
        } else {
            return newGroupSessionActivity.getItems();
        }
    }

    private List<String> getAdmins() {
        if(groupSessionInfoActivity != null) {
            return groupSessionInfoActivity.getAdmins();
        } else {
            return newGroupSessionActivity.getAdmins();
        }
    }

    private RecyclerView getRecyclerView() {
        if(groupSessionInfoActivity != null) {
            return groupSessionInfoActivity.getRecyclerView();
        } else {
            return newGroupSessionActivity.getRecyclerView();
        }
    }

    /**
     * Casts to ViewContactInfo, so it may only be given a title row; it does nothing in new-group
     * mode.
     */
    private void onListIteraction(ContactInfo item) {
        if(groupSessionInfoActivity != null) {
            groupSessionInfoActivity.onListFragmentInteraction(((ViewContactInfo)item).isadmin);
        }
    }

    /**
     * Rebuilds both sections from the host's current lists and refreshes the whole list; a null
     * list from the host counts as empty.
     */
    public void loadItems() {
        List<ContactInfo> aitems = getItems();
        if(aitems == null) {
            aitems = new ArrayList<>();
        }
        List<String> aadmins = getAdmins();
        if(aadmins == null) {
            aadmins = new ArrayList<>();
        }
        admins.clear();
        items.clear();
        // Works on a copy, so removing admins below does not alter the host's list.
        items.addAll(aitems);
        List<String> localAdmins = new ArrayList<>();
        localAdmins.addAll(aadmins);
        // Move administrators out of the members list
        for (int i = items.size() - 1; i >= 0; i--) {
            ContactInfo c = items.get(i);
            String userId = ClientSingleton.getClassSingleton().getUserID(c);
            if (localAdmins.contains(userId)) {
                admins.add(c);
                items.remove(i);
            }
        }
        collectValues();
        notifyDataSetChanged();
    }

    /**
     * Fills mValues so that the admin title is always at 0 and the member title at admins.size() +
     * 1. For example, 2 admins and 3 members give 7 rows with titles at 0 and 3. Both titles are
     * added even when their section is empty, and their text is the label followed by the count in
     * parentheses.
     */
    private void collectValues() {
        mValues.clear();
        ViewContactInfo adminTitle = new ViewContactInfo();
        String adminsTitle = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label6"));
        adminTitle.setName(adminsTitle + "(" + admins.size() + ")");
        // isadmin on a title row records which section it heads; the click handlers pass it to the
        // host.
        adminTitle.isadmin = true;
        mValues.add(adminTitle);
        for (ContactInfo admin : admins) {
            mValues.add(admin);
        }
        ViewContactInfo membersTitle = new ViewContactInfo();
        String contactTitle = ClientSingleton.getApplicationContext().getString(ClientSingleton.getClassSingleton().getStringResourceId("group_label7"));
        membersTitle.setName(contactTitle + "(" + items.size() + ")");
        membersTitle.isadmin = false;
        mValues.add(membersTitle);
        for (ContactInfo item : items) {
            mValues.add(item);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_members_item, parent, false);
        return new ViewHolder(mView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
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
     * Uses the lower-cased first character of the row's name, so a row with an empty name makes
     * substring throw.
     */
    @Override
    public String getSectionName(int position) {
        return getItem(position).getName().substring(0, 1).toLowerCase();
    }

    /**
     * Marker type for title rows; bind checks for it with instanceof to choose the header layout.
     */
    class ViewContactInfo extends ContactInfo {
        public boolean isadmin;
        ViewContactInfo() {
            super();
            // Gives the title row a non-null user ID built from the current time, so reloadHolder
            // does not skip it but compares it like any contact.
            super.setUserId(String.valueOf(System.currentTimeMillis()));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public ContactInfo mItem;
        public final MyImageView ivAction;
        public final MyImageView ivContactState;
        public final TextView tvUserName;
        public View vTopBorder;
        public AvatarImageView ivAvatar;
        private final RelativeLayout llAvatarImage;

        public ViewHolder(View view) {
            super(view);

            // Rows are made non-recyclable when the RTL boolean resource is true.
            super.setIsRecyclable(!ClientSingleton.getApplicationContext().getResources().getBoolean(R.bool.is_rtl));

            mView = view;
            ivAction = (MyImageView) view.findViewById(R.id.ivAction);
            ivContactState = (MyImageView) view.findViewById(R.id.ivContactState);
            tvUserName = (TextView) view.findViewById(R.id.tvUserName);
            vTopBorder = view.findViewById(R.id.vTopBorder);
            ivAvatar = (AvatarImageView) view.findViewById(R.id.ivAvatar);
            llAvatarImage = (RelativeLayout) view.findViewById(R.id.llAvatarImage);
        }

        /**
         * Holders are reused across both row types, so each branch sets the visibility, height and
         * text size of every view it relies on. This keeps a title's layout from leaking into a
         * contact row and the other way round.
         */
        public void bind(ContactInfo item) {
            mItem = item;

            ImageCache imageCache = MobileApplication.getInstance().getImageCache();

            tvUserName.setText(item.toString());

            if (item instanceof ViewContactInfo) {
                if (llAvatarImage.getVisibility() != View.INVISIBLE) {
                    llAvatarImage.setVisibility(View.INVISIBLE);
                }

                if (ivContactState.getVisibility() != View.INVISIBLE) {
                    ivContactState.setVisibility(View.INVISIBLE);
                }

                // With status 3 both titles get the add icon, with status 1 only the member title
                // does, and with any other status neither does.
                if(groupStatus == 3) {
                    ivAction.setVisibility(View.VISIBLE);
                } else if(groupStatus == 1) {
                    ivAction.setVisibility(((ViewContactInfo) item).isadmin ? View.INVISIBLE : View.VISIBLE);
                } else {
                    ivAction.setVisibility(View.INVISIBLE);
                }

                if(ivAction.getVisibility() == View.VISIBLE) {
                    ivAction.setImageBitmap(MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("add_user_dark_night") : ClientSingleton.getClassSingleton().getRawResourceId("add_user_dark")));
                    // The host learns which section to add to from isadmin: true for the admin
                    // title and false for the member title.
                    ivAction.setOnClickListener((View v) -> {
                        if(groupSessionInfoActivity != null) {
                            groupSessionInfoActivity.onListFragmentInteraction(((ViewContactInfo) item).isadmin);
                        } else {
                            newGroupSessionActivity.onListFragmentInteraction(((ViewContactInfo) item).isadmin);
                        }
                    });
                }

                tvUserName.setTextSize(14);

                int dimenInPixels = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.start_button_height);
                // Changes the existing layout params in place, which works because
                // onCreateViewHolder inflates with the parent, so params are present.
                mView.getLayoutParams().height = dimenInPixels;

                vTopBorder.setVisibility(View.VISIBLE);

            } else {
                int dimenInPixels = MobileApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.call_item_height);
                mView.getLayoutParams().height = dimenInPixels;

                tvUserName.setTextSize(16);

                if (llAvatarImage.getVisibility() != View.VISIBLE) {
                    llAvatarImage.setVisibility(View.VISIBLE);
                }

                if (ivAction.getVisibility() != View.INVISIBLE) {
                    ivAction.setVisibility(View.INVISIBLE);
                }

                vTopBorder.setVisibility(View.GONE);

                // The state icon is hidden when the state is -1 or 0, when the contact status is 1
                // or 2, or when the contact reports itself as admin. Otherwise the cached state
                // bitmap is shown, and the icon is made invisible when the cache has none.
                int state = item.getState();
                if (state == -1 || state == 0 || MobileApplication.getContactStatus(item) == 1
                        || MobileApplication.getContactStatus(item) == 2
                        || item.isAdmin()) {

                    if (ivContactState.getVisibility() != View.GONE) {
                        ivContactState.setVisibility(View.GONE);
                    }
                } else {
                    Bitmap stateIcon = MobileApplication.getInstance().getImageCache().getResourceStateBitmap(item);

                    if (stateIcon != null) {
                        if (ivContactState.getVisibility() != View.VISIBLE) {
                            ivContactState.setVisibility(View.VISIBLE);
                        }
                        ivContactState.setImageBitmap(stateIcon);
                    } else {
                        if (ivContactState.getVisibility() != View.INVISIBLE) {
                            ivContactState.setVisibility(View.INVISIBLE);
                        }
                    }
                }

                // Posting here plus the post inside updateAvatar delays setObjectInfo by two
                // message-loop turns. It then reads mItem at that moment, so a holder rebound in
                // between shows the newer item's avatar.
                ivAvatar.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAvatar();
                    }
                });
            }
        }

        /**
         * Can be called from outside bind; it posts to the view so it can run from any thread that
         * reaches this method.
         */
        public void updateAvatar() {
            ivAvatar.post(() -> {
                ivAvatar.setObjectInfo(mItem);
            });
        }
    }

    /**
     * Requires a LinearLayoutManager. It assumes child i of the layout manager is the row at
     * position first + i; for example, with visible positions 4 to 6, children 0 to 2 are checked
     * against getItem(4) to getItem(6). The first row whose user ID matches the given contact is
     * rebound with the passed object, and the search stops. mValues itself is left unchanged.
     */
    public void reloadHolder(ContactInfo item, RecyclerView recyclerView) {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
        int firstListItemPosition = layoutManager.findFirstVisibleItemPosition();
        int lastListItemPosition = layoutManager.findLastVisibleItemPosition();

        int i = 0;

        for (int listItemPosition = firstListItemPosition; listItemPosition <= lastListItemPosition; listItemPosition++, i = i + 1) {
            // A missing child still advances both counters, which keeps i aligned with the adapter
            // position.
            if (layoutManager.getChildAt(i) != null) {
                ContactInfo ci = getItem(listItemPosition);
                if (ci.getUserID() == null) {
                    continue;
                }
                if (ClientSingleton.getClassSingleton().getUserID(item).equals(ci.getUserID())) {
                    ViewHolder holder = (ViewHolder) recyclerView.getChildViewHolder(layoutManager.getChildAt(i));
                    if (holder != null) {
                        holder.bind(item);
                    }
                    break;
                }
            }
        }
    }

    public void updateHolder(String avatarId) {
        for (int i = 0; i < mValues.size(); i++) {
            // findViewHolderForAdapterPosition returns null for positions without a laid-out view,
            // so off-screen rows are skipped and only on-screen avatars refresh.
            ViewHolder holder = (ViewHolder) getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder != null) {
                if (holder.mItem instanceof ContactInfo) {
                    ContactInfo info = holder.mItem;
                    // Title rows are compared too; their time-based IDs take part in the same
                    // equals check.
                    if (avatarId.equals(ClientSingleton.getClassSingleton().getUserID(holder.mItem))) {
                        holder.updateAvatar();
                    }
                } else {
                    SessionInfo info = (SessionInfo) (Object) holder.mItem;
                    if (avatarId.equals(info.getSessionId())) {
                        holder.updateAvatar();
                    } else if (info.getParties().size() == 1) {
                        ContactInfo contact = info.getParties().get(0);
                        if (avatarId.equals(ClientSingleton.getClassSingleton().getUserID(contact))) {
                            holder.updateAvatar();
                        }
                    }
                }
            }
        }
    }
}
