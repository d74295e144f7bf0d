/*
 * Groups SIP accounts fetched from the client connector into titled sections and shows them in an
 * expandable list, one row per account with its name, enabled state, balance and an optional
 * payment link. collectTrunks fetches on a pool thread and passes the list to a main-looper
 * Handler, whose callback rebuilds the ordered title list and the title-to-accounts map, expands
 * every group and notifies the view. Rows are bound through ViewHolder, which can fetch a missing
 * balance on its own thread and store it back into the same account map, so later binds reuse it.
 * The row popup menu and the info dialog pass enable toggles and edit requests to the fragment's
 * listener.
 */
package smile.ringotel.it.settings.sipaccounts.fragments.group_trunks;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.Trunk;

/**
 * Group positions are indexes into expandableListTitles, and each title keys its child list in
 * mValues. Both are rebuilt together on the main thread, so the two always hold the same set of
 * titles.
 */
public class CustomExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Bound to the main looper, so RefreshHandlerCallback runs on the UI thread. Both the progress
     * message and the result message go through this one queue, which is FIFO, so the progress bar
     * is shown before the result is handled.
     */
    private final Handler mServiceHandler;
    /**
     * One popup window shared by all rows; opening a menu from any row replaces the reference, and
     * the switch and edit listeners dismiss whichever popup was opened last.
     */
    private PopupWindow popupWindow;
    private boolean isRefreshing;
    /**
     * Titles in the order each was first seen among the accounts; this order sets the group
     * positions.
     */
    private final List<String> expandableListTitles = new ArrayList<>();
    /**
     * Maps each group title to the account maps in that group, kept in the order the server
     * returned them.
     */
    private final HashMap<String, List> mValues = new HashMap<>();
    private final GroupTrunkFragment.OnAccountEnabledFragmentInteractionListener mListener;
    private final GroupTrunkFragment groupTrunkFragment;
    public CustomExpandableListAdapter(GroupTrunkFragment groupTrunkFragment, GroupTrunkFragment.OnAccountEnabledFragmentInteractionListener listener) {
        mServiceHandler = new Handler(ClientSingleton.getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
        this.groupTrunkFragment = groupTrunkFragment;
        mListener = listener;
    }

    public void collectTrunks() {
        // isRefreshing is reset in the handler's result branch, or on the main thread after a
        // failed fetch. A call made while a fetch is in flight is dropped.
        if (isRefreshing) return;
        isRefreshing = true;
        // The map is empty only on the first load or after a result with no accounts, so a refresh
        // over data already shown keeps the old rows without a spinner.
        if (mValues.size() == 0) {
            // arg1 == 100 asks the handler to show the progress bar
            Message msgSrv = mServiceHandler.obtainMessage();
            msgSrv.arg1 = 100;
            mServiceHandler.sendMessage(msgSrv);
        }
        // The connector call runs off the main thread; only the handler touches the adapter's
        // lists.
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                List<Map> numbers = ClientSingleton.getClassSingleton().getClientConnector().getSIPAccounts();
                // A message from obtainMessage has arg1 of 0, so the callback treats this one as a
                // result, not as a progress request.
                Message msgSrv = mServiceHandler.obtainMessage();
                msgSrv.obj = numbers;
                mServiceHandler.sendMessage(msgSrv);
            }catch (Exception e) {
                e.printStackTrace();
                // On failure the lists are left as they were, so the last loaded accounts stay on
                // screen.
                mServiceHandler.post(() -> {
                    isRefreshing = false;
                    groupTrunkFragment.setSipProgressBar(View.GONE);
                });
            }
        });
    }

    /**
     * Dispatches on arg1: 100 only shows the progress bar, and any other value is a fetch result
     * that replaces all groups.
     */
    class RefreshHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.arg1 == 100) {
                groupTrunkFragment.setSipProgressBar(View.VISIBLE);
            }
            else {

                // Cleared before the null check, so a null result empties the list rather than
                // keeping stale groups.
                mValues.clear();
                expandableListTitles.clear();

                if (msg.obj != null) {
                    // Copies the list, so grouping does not depend on later changes the connector
                    // makes to its own list.
                    List<Map> accounts = new ArrayList<>((List) msg.obj);

                    String ring_domain = "ringotel.co";
                    String it_domain = "intertelecom";
                    String it_group_title = MobileApplication.getInstance().getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("trunk_group_title_it"));

                    MobileApplication.toLog(getClass().getSimpleName(), "SIPS request mapAccount accounts="+accounts.size()+" ring_domain="+ring_domain+" it_domain="+it_domain);

                    List<Map> trunks = new ArrayList<>();
                    for (int i = 0; i < accounts.size(); i++) {
                        Map trunk = accounts.get(i);
                        MobileApplication.toLog(getClass().getSimpleName(), "SIPS request mapAccount "+i+" trunk="+trunk);
                        String provider = (String) trunk.get("provider");
                        String phoneNumber = (String) trunk.get("phone");
                        String domain = (String) trunk.get("domain");
                        String group_title;
                        // The domain is tested against the two substrings in a fixed order and the
                        // first match wins. For example, accounts A (other domain), B (first
                        // substring) and C (other domain) give titles [other, first] and mValues
                        // {other=[A, C], first=[B]}.
                        if (domain.contains(it_domain)) {
                            group_title = it_group_title;
                        }
                        else if (domain.contains(ring_domain)) {
                            group_title = MobileApplication.getInstance().getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("trunk_group_title_ring"));
                        }
                        else {
                            group_title = MobileApplication.getInstance().getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("trunk_group_title_other"));
                        }
                        // The contains check keeps each title once while preserving first-seen
                        // order; the map lookup below creates each group's list on first use.
                        if (!expandableListTitles.contains(group_title)) expandableListTitles.add(group_title);
                        List<Map> group_values = mValues.get(group_title);
                        if (group_values == null) {
                            group_values = new ArrayList<>();
                            mValues.put(group_title, group_values);
                        }
                        group_values.add(trunk);
                    }
                }

                MobileApplication.toLog(getClass().getSimpleName(),"SIPS expandableListTitles="+expandableListTitles+"\nmValues="+mValues);

                groupTrunkFragment.setSipProgressBar(View.GONE);

                // Every group is expanded after the rebuild, so all accounts are visible without
                // tapping the headers.
                if (groupTrunkFragment.getExpandableListView() != null) {
                    for (int i = 0; i < getGroupCount(); i++) {
                        groupTrunkFragment.getExpandableListView().expandGroup(i);
                    }
                }

                notifyDataSetChanged();

                long start = System.currentTimeMillis();
                long delay = System.currentTimeMillis() - start;
                ClientSingleton.toLog(getClass().getSimpleName(),"collectContacts RefreshHandlerCallback done "+delay+" ms");
                // Cleared only after the new data is in place, so a collectTrunks call made during
                // the rebuild is dropped rather than running a second fetch.
                isRefreshing = false;
            }
            return true;
        }
    }

    @Override
    public int getGroupCount() {
        return expandableListTitles.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An index out of range or a title missing from mValues both end in the catch and report
        // zero children.
        try {
            String key = expandableListTitles.get(groupPosition);
            int size = mValues.get(key).size();
            MobileApplication.toLog(getClass().getSimpleName(),"SIPS getChildrenCount key="+key+" size="+size);
            return size;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Past the end it returns an empty string rather than throwing, so getGroupView shows a
        // blank header.
        if (groupPosition >= expandableListTitles.size()) return "";
        else return expandableListTitles.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        try {
            // Any lookup failure returns null, which getChildView treats as "nothing to bind".
            return mValues.get(expandableListTitles.get(groupPosition)).get(childPosition);
        }
        catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are just positions. Because hasStableIds returns false, the list does not rely on
        // them staying tied to the same account across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only unique within one group, which is enough for unstable ids.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String listTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            // A recycled header view is reused as is; only its title text is reset.
            convertView = layoutInflater.inflate(R.layout.sip_list_group, parent, false);
        }
        TextView listTitleTextView = (TextView) convertView.findViewById(R.id.tvItemName);
        listTitleTextView.setText(listTitle);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        Object p_item = getChild(groupPosition, childPosition);
        Log.e(getClass().getSimpleName(), "trunk="+p_item);
        // With no child at this position, the recycled view is returned without being rebound.
        if (p_item != null) {
            @SuppressWarnings("unchecked") Map item  = (Map) p_item;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.switchitem_new, parent, false);
                ViewHolder viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // A recycled view can come back without a holder tag, so one is created and attached
            // here.
            if (holder == null) {
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            holder.bind(item);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches one row's widgets. The trunk field holds the account map currently bound, which lets
     * late balance results tell whether the row still shows the same account.
     */
    public class ViewHolder {

        public final View mView;
        private final TextView tvTrunkName;
        private final TextView tvBalance;
        private final TextView tvHtmlScore;
        private final TextView tvState;
        private final MyImageView ivInfo;
        private final MyImageView ivMenu;
        public Trunk mItem;
        /**
         * The account map now shown by this row. The same object is held in mValues, so writes to
         * it also change the adapter's data.
         */
        private Map trunk;

        public ViewHolder(View view) {

            mView = view;
            tvTrunkName = (TextView) view.findViewById(R.id.tvItemName);
            tvBalance = (TextView) view.findViewById(R.id.tvBalance);
            tvHtmlScore = (TextView) view.findViewById(R.id.tvHtmlScore);
            tvState = (TextView) view.findViewById(R.id.tvState);
            ivInfo = (MyImageView) view.findViewById(R.id.ivInfo);
            ivMenu = (MyImageView) view.findViewById(R.id.ivMenu);
        }

        @Override
        public String toString() {
            return super.toString();
        }

        public void bind(Map item) {

            trunk = item;

            MobileApplication.setSvgToView(ivMenu, !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_menu") : ClientSingleton.getClassSingleton().getRawResourceId("ic_nav_menu_night"));
            // The adm flag controls the info icon and the payment link. 0 hides both, a non-zero
            // value shows the icon and hides the link until a payment URL is set, and a missing
            // flag only hides the icon.
            if (item.get("adm") != null) {
                if (((int) item.get("adm")) == 0) {
                    if (ivInfo.getVisibility() != View.GONE) ivInfo.setVisibility(View.GONE);
                    if (tvHtmlScore.getVisibility() != View.GONE) tvHtmlScore.setVisibility(View.GONE);
                }
                else {
                    if (ivInfo.getVisibility() != View.VISIBLE) ivInfo.setVisibility(View.VISIBLE);
                    if (tvHtmlScore.getVisibility() != View.GONE) tvHtmlScore.setVisibility(View.GONE);
                    MobileApplication.setSvgToView(ivInfo, !ClientSingleton.IS_DARK_THEME ? ClientSingleton.getClassSingleton().getRawResourceId("menu_info") : ClientSingleton.getClassSingleton().getRawResourceId("menu_info_night"));
                }
            }
            else if (ivInfo.getVisibility() != View.GONE) ivInfo.setVisibility(View.GONE);

            // Listeners are set again on every bind; they read the trunk field, so they act on the
            // account bound most recently.
            ivInfo.setOnClickListener(view -> showInfo());

            ivMenu.setOnClickListener(view -> showPopUpMenu());

            // Label falls back from name to phone to user, taking the first non-null value.
            String userName = (String) item.get("name");
            if (userName == null) userName = (String) item.get("phone");
            if (userName == null) userName = (String) item.get("user");
            tvTrunkName.setText(userName);

            int state = 0;
            if (item.get("state") != null) state = (int) item.get("state");

            Log.e(getClass().getSimpleName(), "trunk="+trunk);
            setState(state);

            // With no cached balance, the connector is queried on a new thread; the result is
            // stored in the account map so later binds take the cached branch below.
            if (item.get("balance") == null) {
                new Thread(new Runnable() {
                    public void run() {

                        String provider = (String) item.get("provider");
                        String phone = (String) item.get("phone");
                        String domain = (String) item.get("domain");
                        // Both provider and phone are needed for the balance call; without them no
                        // fetch runs and the balance text stays blank from setState.
                        if (provider != null && phone != null) {
                            try {
                                Map balance = ClientSingleton.getClassSingleton().getClientConnector().getPhoneNumberBalance(provider, phone);
                                MobileApplication.toLog(getClass().getSimpleName(), "iterator userId="+phone+" provider="+provider+" balance ="+balance);
                                // Map writes and view updates are posted to the main thread, where
                                // binding also runs.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run()  {
                                        if (balance != null) {
                                            // Cached into the shared account map even if this row
                                            // has since been recycled, so the next bind of this
                                            // account does not fetch again.
                                            item.put("balance", balance);
                                            String payment_url = (String) balance.get("payment_url");
                                            Log.e(getClass().getSimpleName(), "trunk3="+payment_url);
                                            if (payment_url != null) item.put("payment_url", payment_url);
                                        }
                                        // After caching, views are updated only if this holder is
                                        // still bound to the same map; otherwise the row now shows
                                        // another account.
                                        if (trunk != item) return;
                                        int state = 0;
                                        if (item.get("state") != null) state = (int) item.get("state");
                                        setState(state);
                                        if (item.get("payment_url") != null) {
                                            String payment_url = (String) item.get("payment_url");
                                            try {
                                                setUrl(tvHtmlScore, payment_url, MobileApplication.getInstance().getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_online_score")));
                                            }
                                            catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                            }
                            catch (Exception ignored) {
                            }
                        }
                    }
                }).start();
            }
            else if (item.get("payment_url") != null) {
                // Balance already cached; setState above has filled in its text, so only the
                // payment link is left to set.
                String payment_url = (String) item.get("payment_url");
                try {
                    setUrl(tvHtmlScore, payment_url, MobileApplication.getInstance().getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("menu_online_score")));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Turns the whole label into one link to the URL, colored with the subject color. It
         * returns early when the bound account has adm 0, keeping the link hidden. Resource lookup
         * errors propagate to the caller.
         */
        private void setUrl(TextView textView, String url, String label) throws Exception {

            if (trunk.get("adm") != null && ((int) trunk.get("adm")) == 0) return;
            if (textView.getVisibility() != View.VISIBLE) textView.setVisibility(View.VISIBLE);

            SpannableString ss = new SpannableString(label);
            ss.setSpan(new URLSpan(url), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.item_subject)), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText(ss);

            // LinkMovementMethod is what makes the URLSpan react to taps; it is set only once per
            // recycled view.
            if (!(textView.getMovementMethod() instanceof LinkMovementMethod)) {
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        /**
         * Adds a ClickableSpan over the same range, with the same flags, as the given URLSpan. On
         * click it logs and sends a tracker event; the URLSpan stays in place.
         */
        protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
            int start = strBuilder.getSpanStart(span);
            int end = strBuilder.getSpanEnd(span);
            int flags = strBuilder.getSpanFlags(span);
            ClickableSpan trackerSpan = new ClickableSpan() {
                public void onClick(View view) {
                    MobileApplication.toLog(this.toString(), "cklick");
                    ClientApplication.sendTrackerCustomEvent("it_number_action", "top_up_number");
                }
            };
            strBuilder.setSpan(trackerSpan, start, end, flags);
        }

        /**
         * Balance text comes from the nested map under "balance", shown as its balance and
         * currency joined by a space; for example {balance=12.5, currency=USD} shows "12.5 USD".
         * Only state 1 shows the enabled label; any other value, including 0 and -2, shows the
         * disabled label. Exceptions are logged, not thrown.
         */
        public void setState(int state) {
            try {
                if (trunk.get("balance") != null) {
                    Map balance = (Map) trunk.get("balance");
                    if (balance.get("balance") != null) tvBalance.setText(balance.get("balance") + " " + balance.get("currency"));
                    else tvBalance.setText("");
                } else tvBalance.setText("");
                tvState.setText((state == 1) ? MobileApplication.getInstance().getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_enabled")) : MobileApplication.getInstance().getResources().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_disabled")));
            }
            catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
        }

        public void showPopUpMenu() {

            // A new popup is built on every tap and stored in the adapter field so the listeners
            // below can dismiss it.
            popupWindow = new PopupWindow(groupTrunkFragment.getSipActivity(),null,R.style.AppPopupMenu);
            LayoutInflater inflater = (LayoutInflater) groupTrunkFragment.getSipActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.switch_sip_menu, null);

            String item2 = groupTrunkFragment.getSipActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_information_4")).replace(":", "");
            TextView tvItemName2 = popupView.findViewById(R.id.tvItemName2);
            tvItemName2.setText(item2);

            SwitchCompat swSwitch = popupView.findViewById(R.id.swSwitch);
            // The switch starts checked only when the stored state is 1.
            int state = trunk.containsKey("state") ? ((int) trunk.get("state")) : 0;
            swSwitch.setChecked(state == 1);
            swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // For an account in state -2, toggling only resets the stored state to 0 and
                    // does not notify the listener. Any other state stores 1 or 0 and reports the
                    // change, together with this holder, to the listener.
                    if (trunk.get("state") != null && (int) trunk.get("state") == -2) {
                        trunk.put("state", 0);
                    }
                    else {
                        trunk.put("state", isChecked ? 1 : 0);
                        ClientSingleton.toLog(getClass().getSimpleName(), "swSwitch.isChecked()=" + swSwitch.isChecked() + " trunk=" + trunk);
                        mListener.onAccountEnabledFragmentInteractionListener(trunk, isChecked, ViewHolder.this);
                    }
                    // Dismissed in both branches, so one toggle closes the menu.
                    popupWindow.dismiss();
                }
            });

            // adm 1 labels the first item with the rename text and any other value with the
            // edit-trunk text; both open the same edit callback.
            int adm = trunk.containsKey("adm") ? ((int) trunk.get("adm")) : 0;
            String item1 = adm == 1 ? groupTrunkFragment.getSipActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("chat_change_name_title")) : groupTrunkFragment.getSipActivity().getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_edit_trunk"));
            TextView tvItemName1 = popupView.findViewById(R.id.tvItemName1);
            tvItemName1.setText(item1);
            LinearLayout llItemName1 = popupView.findViewById(R.id.llItemName1);
            llItemName1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MobileApplication.toLog(getClass().getSimpleName(), "setOnClickListener trunk keys=" + trunk.keySet());
                    mListener.onAccountEditFragmentInteractionListener(trunk);
                    popupWindow.dismiss();
                }
            });

            popupWindow.setFocusable(true);
            popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            popupWindow.setContentView(popupView);
            // The popup drops down below the menu icon, shifted by the given pixel offsets.
            popupWindow.showAsDropDown(ivMenu, -40, 18);
        }

        /**
         * Builds a three-paragraph HTML message whose colors follow the current theme and shows it
         * in a dialog with a single dismiss button.
         */
        private void showInfo() {

            String info;
            if (!ClientSingleton.IS_DARK_THEME) {
                info = "<font color=\"black\">"+getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_information_1"))+"<br/><br/></font>"+
                        "<font color=\"red\">"+getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_information_2"))+"<br/><br/></font>"+
                        "<font color=\"red\">"+getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_information_3"))+"<br/><br/>";
            }
            else {
                info = "<font color=\"#A5A8B8\">"+
                        getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_information_1"))+"<br/><br/></font>"+
                        "<font color=\"#E65D5D\">"+getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_information_2"))+"<br/><br/></font>"+
                        "<font color=\"#E65D5D\">"+getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_information_3"))+"<br/><br/>";
            }
            AlertDialog about_dialog = new AlertDialog.Builder(groupTrunkFragment.getSipActivity(), R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_information_0")))
                    .setMessage(Html.fromHtml(info))
                    .setNegativeButton(ClientSingleton.getClassSingleton().getStringResourceId("start_help_button"), (dialog, which) -> {})
                    .create();
            // Dialog buttons exist only once the dialog is shown, so their margins and text color
            // are set in the show listener.
            about_dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    Button btnNegative = ((AlertDialog)arg0).getButton(DialogInterface.BUTTON_NEGATIVE);
                    LinearLayout.LayoutParams negativeBtnLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    int margin = groupTrunkFragment.getSipActivity().getResources().getDimensionPixelSize(R.dimen.alertdialog_margin);
                    negativeBtnLP.setMargins(margin, 0, margin, 0);
                    btnNegative.setLayoutParams(negativeBtnLP);
                    btnNegative.setTextColor(ContextCompat.getColor(groupTrunkFragment.getSipActivity(), R.color.item_title));
                }
            });
            // Any exception from show is swallowed, and the dialog just does not appear.
            try {
                about_dialog.show();
            }
            catch (Exception ignored) {
            }
        }
        /**
         * Resolves string ids through the owning fragment.
         */
        private String getString(int name) {
            return groupTrunkFragment.getString(name);
        }
    }
}
