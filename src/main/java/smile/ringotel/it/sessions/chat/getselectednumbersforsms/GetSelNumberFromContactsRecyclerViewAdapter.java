/*
 * Builds the rows of the number-picking list from the session's parties and turns row checks into
 * entries in GetSelNumberFromContactsFragment.checkedItems. updateData fills mValues with every
 * party except the client's own user, optionally narrowed by a filter. Each row's
 * SelNumberFromContactViewHolder gets its ContactInfo in onBindViewHolder. setChecked and
 * selectAllContacts write the map, keyed by user id, then notify the changed rows so the holders
 * redraw. The adapter reads the session through the fragment, so the fragment must have resolved
 * it before updateData runs.
 */
package smile.ringotel.it.sessions.chat.getselectednumbersforsms;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.stream.IntStream;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.menu.MenuItemValue;
import smile.android.api.util.menu.MyMenu;
import smile.android.api.util.menu.MyMenuItem;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.chat.getselectednumbersforsms.holder.SelNumberFromContactViewHolder;

public class GetSelNumberFromContactsRecyclerViewAdapter extends RecyclerView.Adapter<SelNumberFromContactViewHolder> {

    /**
     * Rows in display order, and positions index straight into it. updateData clears and refills
     * it in place; being final, it is never replaced.
     */
    private final List<ContactInfo> mValues = new ArrayList<>();

    private final GetSelNumberFromContactsFragment fragment;

    /**
     * Holds the phone menu opened by setChecked so that the menu's own click listener can dismiss
     * it.
     */
    private MyMenu adPhones;

    public GetSelNumberFromContactsRecyclerViewAdapter(GetSelNumberFromContactsFragment fragment) {
        this.fragment = fragment;
    }

    public void updateData(String filter) {

        Log.e(getClass().getSimpleName(), "updateData sessionInfo = " + fragment.getSessionInfo() + " " + filter);

        // With no session the old rows are kept: only the clear and refill are skipped, and the
        // notify still runs.
        if (fragment.getSessionInfo() != null) {

            mValues.clear();

            if (filter.isEmpty()) {
                for (ContactInfo contactInfo : fragment.getSessionInfo().getParties()) {
                    if (!ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
                        mValues.add(contactInfo);
                    }
                }
            } else {

                for (ContactInfo contactInfo : fragment.getSessionInfo().getParties()) {
                    if (!ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId())) {
                        // The filter "jo" keeps a party whose toString is "John" but drops one
                        // whose toString is "Ajo". The own-user check runs first, so the current
                        // user never appears, whatever the filter.
                        if (contactInfo.toString().toLowerCase().startsWith(filter.toLowerCase())) {
                            mValues.add(contactInfo);
                        }
                    }
                }

            }
        }

        Log.e(getClass().getSimpleName(), "updateData mValues = " + mValues);

        // A full refresh, since any number of rows may have been added or dropped.
        notifyDataSetChanged();
    }

    public List<ContactInfo> getValues() {
        return mValues;
    }

    @Override
    public SelNumberFromContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.getselnumberfromcontactsitem, parent, false);
        return new SelNumberFromContactViewHolder(fragment, view);

    }

    @Override
    public void onBindViewHolder(final SelNumberFromContactViewHolder holder, int position) {

        holder.mItem = getItem(position);

        holder.bind();
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Returns the position unchanged, so getItem indexes mValues directly.
     */
    private int getItemPosition(int position) {
        return position;
    }

    public ContactInfo getItem(int position) {
        return mValues.get(getItemPosition(position));
    }

    public void setChecked(ContactInfo contactInfo, boolean mode) {

        // Finds the row by user id rather than by object identity, so a different ContactInfo
        // instance for the same user still matches. The first match wins.
        OptionalInt optionalInt = IntStream.range(0, mValues.size())
                .filter(i -> ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(ClientSingleton.getClassSingleton().getUserID(mValues.get(i))))
                .findFirst();

        Log.e(getClass().getSimpleName(), "GetSelNumberFromContactsFragment optionalInt=" + optionalInt + " mode = " + mode);

        // A contact outside the current, possibly filtered, list changes nothing, not even an
        // uncheck.
        if (!optionalInt.isPresent()) {
            return;
        }

        int position = optionalInt.getAsInt();

        // Unchecking drops the user's entry, whatever number it held.
        if (!mode) {
            remove(contactInfo);
            Log.e(getClass().getSimpleName(), "GetSelNumberFromContactsFragment.checkedItems=" + GetSelNumberFromContactsFragment.checkedItems);
            notifyItemChanged(position);
        } else {

            List<MenuItemValue> listForMenu = ClientSingleton.getClassSingleton().getPhonesListForMenu(contactInfo);

            // The count decides how the number is chosen: with none the contact stays unchecked,
            // one is stored at once, and two or more, say 3, open a menu listing them.
            if (listForMenu.isEmpty()) {
                return;
            }

            if (listForMenu.size() == 1) {
                GetSelNumberFromContactsFragment.checkedItems.put(ClientSingleton.getClassSingleton().getUserID(contactInfo), listForMenu.get(0).getValue());
                notifyItemChanged(position);
            } else {

                ClientSingleton.toLog(getClass().getSimpleName(), "setChecked numbers = " + listForMenu);

                // The menu is built and shown on the UI thread. The position captured earlier is
                // the one notified after a pick, so it refers to the row as it stood when the
                // check began.
                TimerExecutor.getInstance().runOnUiThread(() ->
                        adPhones = MyMenu.getInstance(fragment.getContext())
                                .setMenuTitleLabel(new MenuItemValue(
                                        contactInfo.toString(),
                                        ClientSingleton.getClassSingleton().getStringResourceId("contactbook_warning3")))
                                .setItemTitles(listForMenu)
                                .setItemType(MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER)
                                .setOnItemClickListener(view -> {

                                    MenuItemValue mValue = (MenuItemValue) view.getTag();

                                    ClientSingleton.toLog(getClass().getSimpleName(), "setChecked choice = " + mValue);

                                    // A pick replaces any earlier number for this user, since the
                                    // map holds one number per user id.
                                    GetSelNumberFromContactsFragment.checkedItems.put(ClientSingleton.getClassSingleton().getUserID(contactInfo), mValue.getValue());
                                    notifyItemChanged(position);
                                    adPhones.dismiss();

                                })
                                .build()
                                .show()
                );

            }
        }

    }

    private void remove(ContactInfo contactInfo) {
        GetSelNumberFromContactsFragment.checkedItems.remove(ClientSingleton.getClassSingleton().getUserID(contactInfo));
    }

    public void selectAllContacts() {

        // Acts as a toggle over the listed contacts. For example, with 3 listed single-number
        // contacts, the first call checks all 3 and the second sees them all checked and
        // unchecks the listed contacts. Contacts hidden by the filter are left as they are.
        boolean allChecked = true;
        for (ContactInfo contactInfo : mValues) {
            // Only contacts with exactly one number count. A contact with none or several, for
            // example 3, is never checked here and does not stop the list from counting as all
            // checked.
            if (ClientSingleton.getClassSingleton().getPhonesListForMenu(contactInfo).size() == 1
                    && GetSelNumberFromContactsFragment.checkedItems.get(ClientSingleton.getClassSingleton().getUserID(contactInfo)) == null) {
                allChecked = false;
                break;
            }
        }

        // The uncheck pass removes every listed contact, including a several-number contact whose
        // number was picked from the menu. For example, with A (one number, checked) and B (three
        // numbers, picked earlier), both entries are removed.
        if (allChecked) {
            for (ContactInfo contactInfo : mValues) {
                remove(contactInfo);
            }
        } else {
            for (ContactInfo contactInfo : mValues) {
                List<MenuItemValue> phones = ClientSingleton.getClassSingleton().getPhonesListForMenu(contactInfo);

                if (phones.size() == 1 && GetSelNumberFromContactsFragment.checkedItems.get(ClientSingleton.getClassSingleton().getUserID(contactInfo)) == null) {
                    GetSelNumberFromContactsFragment.checkedItems.put(ClientSingleton.getClassSingleton().getUserID(contactInfo), phones.get(0).getValue());
                }
            }
        }

        // A full refresh, because any listed row may have changed state.
        notifyDataSetChanged();

    }
}
