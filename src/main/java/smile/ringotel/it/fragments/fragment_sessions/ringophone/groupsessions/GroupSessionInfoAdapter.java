/*
 * Builds a two-section member list for a group chat screen: a header counting regular members
 * followed by those members, then a header counting admins followed by the admins. Data comes from
 * whichever of two host activities built the adapter. loadItems drops "Unknown" contacts and the
 * current user, splits out admins, sorts both lists and then appends the current user, and
 * collectValues flattens everything into mValues, which the RecyclerView reads. Header rows are
 * ViewContactInfo instances, which is how the view type is chosen. Contact rows wire call, chat
 * and profile actions only under the info activity, while header rows start the host's add-member
 * flow.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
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

import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.editgroup.PRGroupSessionInfoActivity;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.groupsessions.newgroup.PRNewSessionActivity;
import smile.ringotel.it.sessions.groupsessions.groupsessions.holders.ContactViewHolder;

public class GroupSessionInfoAdapter extends RecyclerView.Adapter<GroupSessionInfoAdapter.ViewHolder> {
    /**
     * View type codes; onCreateViewHolder picks a layout from them and ViewHolder keeps the value
     * as its mode.
     */
    private final int HEADER_TYPE = 0;
    private final int CONTACT_TYPE = 1;

    /**
     * Flattened rows in display order: members header, members, admins header, admins;
     * getItemCount and getItem read only this list.
     */
    private final List<ContactInfo> mValues = new ArrayList<>();
    /**
     * Members shown in the first section; rebuilt by loadItems and extended by collectValues.
     */
    private final List<ContactInfo> items = new ArrayList<>();
    /**
     * Admins shown in the second section; also consulted by bind and makeMenuDialog to decide
     * per-contact admin UI.
     */
    private final List<ContactInfo> admins  = new ArrayList<>();

    /**
     * Exactly one of these two hosts is set, depending on the constructor; every host lookup
     * branches on groupSessionInfoActivity being null.
     */
    private PRGroupSessionInfoActivity groupSessionInfoActivity;
    private PRNewSessionActivity newGroupSessionActivity;
    /**
     * Stays null under the new-group constructor, which is why bind checks it before the
     * all-admins test.
     */
    private SessionInfo sessionInfo;

    private final Handler mHandler = new Handler();

    /**
     * Fixed at 3 for a new group; otherwise copied from the session status once at construction,
     * so later status changes are not seen here.
     */
    private final int groupStatus;
    private View mView;

    /**
     * Holds the most recently created menu dialog so the menu's click handlers can dismiss it.
     */
    private AlertDialog menuAlertDialog;

    /**
     * The host must already hold a session, since its status is read immediately; the list is
     * loaded before the constructor returns.
     */
    public GroupSessionInfoAdapter(PRGroupSessionInfoActivity groupSessionInfoActivity) {
        this.groupSessionInfoActivity = groupSessionInfoActivity;
        this.sessionInfo = this.groupSessionInfoActivity.getSessionInfo();

        this.groupStatus = sessionInfo.getStatus();
        loadItems();
    }

    /**
     * Status 3 makes loadItems seed the admin list with the current user when the host supplies
     * none.
     */
    public GroupSessionInfoAdapter(PRNewSessionActivity newGroupSessionActivity) {
        this.newGroupSessionActivity = newGroupSessionActivity;

        this.groupStatus = 3;
        loadItems();
    }

    private List<ContactInfo> getItems() {
        return (groupSessionInfoActivity != null) ? groupSessionInfoActivity.getItems() : newGroupSessionActivity.getItems();
    }

    private List<String> getAdmins() {
        return (groupSessionInfoActivity != null) ? groupSessionInfoActivity.getAdmins() : newGroupSessionActivity.getAdmins();
    }

    private RecyclerView getRecyclerView() {
        return (groupSessionInfoActivity != null) ? groupSessionInfoActivity.getRecyclerView() : newGroupSessionActivity.getRecyclerView();
    }

    /**
     * Rebuilds admins and items from the host's contacts and admin ids, then refreshes mValues;
     * the current user is tracked by flags rather than by position so it can be placed after
     * sorting.
     */
    public void loadItems() {
        List<ContactInfo> _contacts = getItems();
        List<String> _admins = getAdmins();
        if(_contacts==null)
            _contacts = new ArrayList<ContactInfo>();
        if(_admins==null)
            _admins = new ArrayList<String>();
        // When creating a group with no admins yet, the current user becomes the sole admin id.
        if(_admins.isEmpty() && groupStatus==3){
            _admins.add(ClientSingleton.getClassSingleton().getClientConnector().getUserId());
        }
        admins.clear();
        items.clear();
        boolean isadmin = false;
        boolean ismember = false;

        // The current user never goes into items here but only sets ismember, so the user can be
        // appended exactly once after sorting.
        for(ContactInfo ci : _contacts){
            if (ci.toString().equals("Unknown")){
                continue;
            }

            // Membership is decided by comparing the resolved user id with the connector's own
            // user id.
            if (ClientSingleton.getClassSingleton().getUserID(ci).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())){
                ismember = true;
            }else{
                items.add(ci);
            }
        }

        // Scans from the end and removes only the first match of the current user's id, setting
        // isadmin so the user is appended later instead of being matched as a contact.
        if (!_admins.isEmpty()){
            for(int i = _admins.size() - 1; i >= 0; i--) {
                if(_admins.get(i).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())){
                    isadmin = true;
                    _admins.remove(i);
                    break;
                }
            }
        }

        // For new groups and non-public groups, admins are picked out of the member list itself;
        // the loop runs backward so removing index i does not shift entries not yet visited.
        if(groupSessionInfoActivity == null || !groupSessionInfoActivity.isPublicChannel()){
            List<String> adminsClone = new ArrayList<>();
            adminsClone.addAll(_admins);
            for(int i = items.size() - 1; i >= 0; i--) {
                ContactInfo ui = items.get(i);
                if (adminsClone.contains(ClientSingleton.getClassSingleton().getUserID(ui))){
                    admins.add(ui);
                }

                // A contact whose status is -1 is dropped from the members after the admin check,
                // so an admin with that status still appears under the admins header.
                if (MobileApplication.getContactStatus(ui) == -1) {
                    if (MobileApplication.getContactStatus(ui) == -1) {
                        items.remove(i);
                    }
                }
            }
        }else{
            // In a public channel, admins are looked up by id through the connector rather than
            // taken from the members, and ids with no contact are skipped.
            for (String itm : _admins){
                ContactInfo ci = ClientSingleton.getClassSingleton().getClientConnector().getContact(itm);
                if (ci != null){
                    admins.add(ci);
                }
            }
        }

        // Sorting comes before the current user is appended, so the user is always the last row of
        // each section it is added to.
        Collections.sort(admins);
        Collections.sort(items);
        // An admin user is added to both sections, since items receives the user whenever either
        // flag is set.
        if (isadmin || ismember) {
            ContactInfo userInfo = ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(false);
            if (isadmin) {
                admins.add(userInfo);
            }
            items.add(userInfo);
        }
        // An empty list means no extra contacts are merged in.
        collectValues(new ArrayList<ContactInfo>());
        // Public channels ask the host for their member list once the local rows are built.
        if(groupSessionInfoActivity != null && groupSessionInfoActivity.isPublicChannel()){
            groupSessionInfoActivity.getPublicMembers();
        }
    }

    /**
     * Flattens the two lists into mValues. For example, 3 members and 1 admin give 6 rows: header,
     * 3 members, header, 1 admin.
     */
    private void collectValues(List<ContactInfo> oldItems) {
        mValues.clear();
        boolean isPublicChannel = (groupSessionInfoActivity != null && groupSessionInfoActivity.isPublicChannel());

        //add old items to current new items
        for (ContactInfo ci : oldItems){
            // Only user contacts absent from both sections are added, and they land after the
            // sorted members and the appended current user, without re-sorting.
            if (!items.contains(ci) && !admins.contains(ci) && ci.isUser()){
                items.add(ci);
            }
        }

        ViewContactInfo mitem = new ViewContactInfo();
        // The members header label differs for public channels; both header labels end with the
        // current count of their section.
        mitem.setName(
                ClientSingleton.getApplicationContext().getString(
                        ClientSingleton.getClassSingleton().getStringResourceId((isPublicChannel)?"group_label11":"group_label7")
                ) +
                " " + items.size()
        );
        mitem.isadmin = false;
        mValues.add(mitem);

        mValues.addAll(items);

        mitem = new ViewContactInfo();
        mitem.setName(
                ClientSingleton.getApplicationContext().getString(
                        ClientSingleton.getClassSingleton().getStringResourceId("group_label6")
                ) +
                " " + admins.size()
        );
        mitem.isadmin = true;
        mValues.add(mitem);
        mValues.addAll(admins);

        // Posted to the main looper so the notification runs on the UI thread even when this is
        // called from elsewhere.
        new Handler(Looper.getMainLooper()).post(() -> {
            notifyDataSetChanged();
        });
    }

    /**
     * Merges extra contacts into the current sections without re-reading the host lists.
     */
    public void updateList(List<ContactInfo> oldItems) {
        collectValues(oldItems);
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are recognised by their class, not by position, so the two sections can be any
        // length.
        return (getItem(position) instanceof ViewContactInfo) ? HEADER_TYPE : CONTACT_TYPE;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inflated view is also stored in mView, which is overwritten on every call.
        if (viewType == HEADER_TYPE) {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rp_group_members_header, parent, false);
        } else {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rp_group_members_item, parent, false);
        }
        return new ViewHolder(mView, viewType);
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
     * Uses the first character of the row's name, lowercased, as its section key.
     */
    public String getSectionName(int position) {
        return getItem(position).getName().substring(0,1).toLowerCase();
    }

    /**
     * Walks the visible range with i as the adapter position and j as the child index, assuming
     * children are laid out in position order; the first row whose user id matches is rebound with
     * the new contact and the search stops.
     */
    public void reloadHolder(ContactInfo ci, RecyclerView recycler_view) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recycler_view.getLayoutManager();

        for (int i = layoutManager.findFirstVisibleItemPosition(), j = 0; i <= layoutManager.findLastVisibleItemPosition(); i++, j++) {
            final View view = layoutManager.getChildAt(j);

            if (view != null) {
                ContactInfo ui = getItem(i);
                // проверяем на соответствие
                if (ui.getUserID() != null && ClientSingleton.getClassSingleton().getUserID(ci).equals(ui.getUserID())) {
                    ViewHolder holder = (ViewHolder) recycler_view.getChildViewHolder(layoutManager.getChildAt(j));
                    if (holder != null) {
                        holder.bind(ci);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Checks every adapter position, but only attached holders are non-null; it does not stop at a
     * match, so a user shown in both sections has both avatars refreshed.
     */
    public void updateHolder(String userID) {
        for(int i = 0; i < getItemCount(); i++){
            ViewHolder holder = (ViewHolder) getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder != null) {
                ContactInfo ui = holder.mItem;
                if (userID.equals(ui.getUserID())) {
                    holder.updateAvatar(ui);
                }
            }
        }
    }

    /**
     * Marks a section header; isadmin records whether it opens the admins section, and the
     * constructor gives it a user id built from the current time.
     */
    class ViewContactInfo extends ContactInfo {
        public boolean isadmin;

        public ViewContactInfo() {
            super.setUserId(String.valueOf(System.currentTimeMillis()));
        }
    }

    public class ViewHolder extends ContactViewHolder {
        public ContactInfo mItem;
        public final TextView tvUserName;
        private final View mView;
        public final MyImageView ivAction;
        private final LinearLayout llAction;
        private final MyImageView ivOpenChat;
        private final MyImageView ivMakeCall;
        private final int mode;

        /**
         * Header and contact layouts share this holder; ivAction is set up only when the inflated
         * layout provides it.
         */
        public ViewHolder(View view, int mode) {
            super(view);

            mView = view;
            this.mode = mode;

            ivOpenChat = view.findViewById(R.id.ivOpenChat);
            ivMakeCall = view.findViewById(R.id.ivMakeCall);
            llAction = view.findViewById(R.id.llAction);
            ivAction = view.findViewById(R.id.ivAction);

            if (ivAction != null) {
                ivAction.setImageBitmap(MobileApplication.getInstance().getImageCache()
                        .getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_edit")));
            }

            tvUserName = view.findViewById(R.id.tvUserName);
        }

        /**
         * Header rows configure the add-member action and header styling; contact rows configure
         * size, avatar, state and per-contact actions.
         */
        public void bind(final ContactInfo ui) {
            mItem = ui;
            tvUserName.setText(ui.toString());

            if (mode == HEADER_TYPE) { // Header
                // Public channels never offer the header action.
                boolean isEditAvailable = (groupSessionInfoActivity == null || !groupSessionInfoActivity.isPublicChannel());
                if (!isEditAvailable) {
                    llAction.setVisibility(View.INVISIBLE);
                    llAction.setOnClickListener(null);
                } else if (groupStatus == 3) { // Create Group
                    llAction.setVisibility(View.VISIBLE);
                } else if (sessionInfo != null && ClientSingleton.getClassSingleton().isGroupWithAllAdmins(sessionInfo)) { // admin mode
                    llAction.setVisibility(View.VISIBLE);
                } else if (groupStatus == 1) {
                    llAction.setVisibility(((ViewContactInfo) ui).isadmin ? View.INVISIBLE : View.VISIBLE);
                } else {
                    llAction.setVisibility(View.INVISIBLE);
                }

                // The listener follows visibility; the header's isadmin flag tells the host which
                // section is being added to.
                if (llAction.getVisibility() == View.VISIBLE) {
                    llAction.setOnClickListener(view -> {
                        if(groupSessionInfoActivity != null){
                            groupSessionInfoActivity.onAddMember(((ViewContactInfo) ui).isadmin);
                        }else{
                            newGroupSessionActivity.onListFragmentInteraction(((ViewContactInfo) ui).isadmin);
                        }
                    });
                } else {
                    llAction.setOnClickListener(null);
                }

                tvUserName.setTextSize(14);

                int h = MobileApplication.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.start_button_height);

                tvUserName.setTextColor(ContextCompat.getColor(
                        ClientSingleton.getApplicationContext(),R.color.toolbarTitleColor)
                );
                // Headers use the start-button height and contact rows the call-item height, set
                // directly on the existing layout params.
                mView.getLayoutParams().height = h;
            } else {
                int h = MobileApplication.getInstance().getResources()
                        .getDimensionPixelSize(R.dimen.call_item_height);

                mView.getLayoutParams().height = h;
                tvUserName.setTextColor(ContextCompat.getColor(
                        ClientSingleton.getApplicationContext(),R.color.item_title)
                );
                tvUserName.setTextSize(16);

                // Avatar and state are deferred until the view has processed its layout pass and
                // use mItem at that moment, so a rebind before it runs shows the newer contact.
                mView.post(() -> {
                    updateAvatar(mItem);
                    setContactState(mItem);
                });

                final String userID = ClientSingleton.getClassSingleton().getUserID(ui);
                // The current user's own row gets no call, chat or profile actions.
                if (!userID.equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {

                    // Calling is offered only under the info activity and for contacts that can
                    // take calls.
                    if (groupSessionInfoActivity != null && ui.canMakeCalls()) {
                        if (ivMakeCall.getVisibility() != View.VISIBLE) {
                            ivMakeCall.setVisibility(View.VISIBLE);
                        }

                        List<String> phones_list = ui.getPhoneNumbers();
                        ivMakeCall.setImageBitmap(
                                ClientSingleton.getClassSingleton().getImageCache()
                                    .getSvgBitmap(
                                        ClientSingleton.getClassSingleton()
                                            .getRawResourceId((phones_list.size() > 1) ? "chat_phone_comby" : "chat_phone")
                                    )
                        );

                        ivMakeCall.setOnClickListener(v -> groupSessionInfoActivity.makeCall(ui, false));

                        // With more than one number, a long press passes true to makeCall, and the
                        // combined phone icon is shown.
                        if (phones_list.size() > 1) {
                            ivMakeCall.setOnLongClickListener(v -> {
                                groupSessionInfoActivity.makeCall(ui, true);
                                return true;
                            });
                        } else {
                            ivMakeCall.setOnLongClickListener(null);
                        }
                    } else {
                        if (ivMakeCall.getVisibility() != View.GONE) {
                            ivMakeCall.setVisibility(View.GONE);
                        }
                    }

                    // Profile and chat actions exist only under the info activity; the chat button
                    // is hidden when the contact cannot receive messages.
                    if(groupSessionInfoActivity != null){
                        mView.setOnClickListener(v -> {
                            Intent intent = new Intent(Constants.OPEN_PROFILE);
                            intent.putExtra("contactId", userID);
                            groupSessionInfoActivity.sendBroadcast(intent);
                        });
                        if (!ui.canReceiveMessages()) {
                            if ((ivOpenChat.getVisibility() != View.GONE)) {
                                ivOpenChat.setVisibility(View.GONE);
                            }
                        } else {
                            ivOpenChat.setImageBitmap(
                                    MobileApplication.getInstance().getImageCache()
                                            .getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("profile_caht"))
                            );

                            // A chat opens only when the connector returns a session; the session
                            // id extra is omitted when the session has none.
                            ivOpenChat.setOnClickListener(view -> {
                                SessionInfo session = ClientSingleton.getClassSingleton().getClientConnector()
                                        .getSession(ui);
                                if(session != null) {
                                    Intent intent = new Intent(Constants.OPEN_SESSION);
                                    if (session.getSessionId() != null) {
                                        intent.putExtra("sessionId", session.getSessionId());
                                    }
                                    intent.putExtra("contactId", userID);
                                    groupSessionInfoActivity.sendBroadcast(intent);
                                }
                            });

                            if ((ivOpenChat.getVisibility() != View.VISIBLE)) {
                                ivOpenChat.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    mView.setOnClickListener(null);
                    if (ivMakeCall.getVisibility() != View.GONE) {
                        ivMakeCall.setVisibility(View.GONE);
                    }
                    if (ivOpenChat.getVisibility() != View.GONE) {
                        ivOpenChat.setVisibility(View.GONE);
                    }
                }
                // The action area of a contact row is shown for any contact in admins, including
                // the same contact when it also appears in the members section.
                llAction.setVisibility((admins.contains(ui))? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Builds a per-contact menu inside the host activity, titled with the contact; the admin
     * option's label depends on whether the contact is already an admin.
     */
    private void makeMenuDialog(ContactInfo ui) {
        Activity activity = (groupSessionInfoActivity != null) ? groupSessionInfoActivity : newGroupSessionActivity;

        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.menu_group, activity.findViewById(R.id.llMenuGroup));

        ((TextView) dialogLayout.findViewById(R.id.tvMenuTitle)).setText(ui.toString());

        String sAdminMode = activity.getString(
                ClientSingleton.getClassSingleton().getStringResourceId("group_menu_1_0")
        );

        if (admins.contains(ui)) {
            sAdminMode = activity.getString(
                    ClientSingleton.getClassSingleton().getStringResourceId("group_menu_1_1")
            );
        }

        ((TextView) dialogLayout.findViewById(R.id.tvMenuAdmin)).setText(sAdminMode);

        // Each menu option dismisses the dialog if it is still showing.
        dialogLayout.findViewById(R.id.tvMenuAdmin).setOnClickListener(v -> {
            if (menuAlertDialog != null && menuAlertDialog.isShowing()) {
                menuAlertDialog.dismiss();
            }
        });

        dialogLayout.findViewById(R.id.tvMenuRemove).setOnClickListener(v -> {
            mHandler.postDelayed(() -> {
            }, 100);
            if (menuAlertDialog != null && menuAlertDialog.isShowing()) {
                menuAlertDialog.dismiss();
            }
        });


        dialogLayout.findViewById(R.id.tvMenuBlock).setOnClickListener(v -> {
            if (menuAlertDialog != null && menuAlertDialog.isShowing()) {
                menuAlertDialog.dismiss();
            }
        });

        // The dialog is recreated on each call and stored so the option handlers above can reach
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
                .setView(dialogLayout);

        menuAlertDialog = builder.create();
        // With a transparent window background, only the menu layout's own background is
        // drawn.
        menuAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        menuAlertDialog.show();
    }
}
