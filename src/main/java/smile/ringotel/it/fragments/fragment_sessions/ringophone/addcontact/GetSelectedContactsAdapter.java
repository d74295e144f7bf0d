/*
 * Shows a selectable list of contacts and sessions, with a letter header on the first row of each
 * initial. It is built either from the given items as they are, or by a background AsyncTask that
 * filters, de-duplicates, searches and sorts them, then swaps the result into mValues on the main
 * thread. The checked list holds the user's selection and persists across refreshes. The members
 * list decides sort priority, and members are re-checked after every refresh.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.holder.ViewHolder;

public class GetSelectedContactsAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Rows in display order, read by getItemCount, getItem and getValues. Only the constructor and
     * onPostExecute replace its contents.
     */
    private final List mValues;
    /**
     * Selected items. Each item is held at most once, and the list is kept across refreshes, so it
     * can hold items that are no longer displayed.
     */
    private final List checked;
    /**
     * Items placed first by CustomComparator and forced into checked by onPostExecute.
     */
    private final List<ContactInfo> members;
    private final OnAddContactListener mListener;
    /**
     * Maps each upper-cased first letter to the position of its first row, for example
     * "Anna","Alex","Bob" gives A→0, B→2. Only that row is bound as a section header.
     */
    private LinkedHashMap<String, Integer> mMapIndex;
    private boolean withMembers;
    private ArrayList<String> mSectionList;
    private String[] mSections;
    /**
     * Source list the background task filters from. If it starts empty, the task fills it with the
     * staff contacts once.
     */
    private final List contacts;
    private DiffUtil.DiffResult productDiffResult;

    public GetSelectedContactsAdapter(List<ContactInfo> items,
                                      List<ContactInfo> members, OnAddContactListener listener, boolean onlyPublic) {
        this.mValues = new ArrayList<>();
        this.checked = new ArrayList<>();
        this.members = new ArrayList<>();
        this.mMapIndex = new LinkedHashMap<String, Integer>();
        this.withMembers = false;
        this.contacts = new ArrayList<>();

        mListener = listener;
        this.contacts.addAll(items);
        this.members.addAll(members);
        // withMembers is computed before the self-only check below, so it stays true even when
        // that check empties members.
        withMembers = !this.members.isEmpty();
        if (this.members.size() == 1) {
            if (this.members.get(0).getUserID().equals(ClientSingleton.getClassSingleton().getClientConnector().getUserId()))
                this.members.clear();
        }

        // In public-only mode the items are shown unfiltered and unsorted, and mMapIndex stays
        // empty, so no row gets a header.
        if(onlyPublic){
            this.mValues.addAll(this.contacts);
            notifyDataSetChanged();
        }else {
            setContacts();
        }

    }

    public boolean isWithMembers() {
        return withMembers;
    }

    public void setContacts() {
        setContacts("");
    }

    public void setContacts(String searchText) {

        // Without a client connector nothing is loaded and the current rows stay.
        if (ClientSingleton.getClassSingleton().getClientConnector() == null)
            return;

        // Each call starts a new task, and its result is applied only in onPostExecute.
        new AsyckTaskClass().execute(searchText);
    }

    public void addContact(Object item) {
        mListener.onAddContact(item);
    }

    public void unCheck() {
        this.checked.clear();
        fillSections();
        notifyDataSetChanged();
    }

    /**
     * Adds only the displayed rows that are not yet checked. Items checked earlier but not shown
     * stay checked.
     */
    public void setCheckedAll() {
        for (int i = 0; i < mValues.size(); i++) {
            if (!checked.contains(mValues.get(i)))
                checked.add(mValues.get(i));
        }
        fillSections();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds mMapIndex from the current rows with the same rule the background task uses, then
     * derives mSectionList and mSections sorted alphabetically, independent of row order.
     */
    private void fillSections() {

        mMapIndex = new LinkedHashMap<>();
        for (int i = 0; i < mValues.size(); i++) {
            Object entry = mValues.get(i);
            String item = entry.toString();
            // Text of length 0 or 1 gets no index entry, so such rows are never headers.
            if(item.length()>1) {
                String index = item.substring(0, 1).toUpperCase();

                if (mMapIndex.get(index) == null)
                    mMapIndex.put(index, i);
            }
        }
        Set<String> sectionLetters = mMapIndex.keySet();

        mSectionList = new ArrayList<>(sectionLetters);
        Collections.sort(mSectionList);

        mSections = new String[mSectionList.size()];
        mSectionList.toArray(mSections);
    }

    private String getSection(Object item) {
        String itemText = item.toString();
        if(itemText.length() == 0)
            return "";
        return itemText.substring(0,1).toUpperCase();
    }

    public List<ContactInfo> getValues() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_contact_item, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        Object itemObject = getItem(position);
        String section = getSection(itemObject);
        holder.mItem = itemObject;
        // A row is bound as a header only when its letter's first position equals this position. A
        // letter missing from the map becomes -1, which never matches.
        holder.bind(section, (mMapIndex.get(section) == null ? -1 : mMapIndex.get(section)) == position, position);

    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public Object getItem(int position){
        return mValues.get(position);
    }



    /**
     * Unchecking removes the item in either branch, and checking adds it only if absent. Only the
     * given row is redrawn.
     */
    public void setChecked(Object item, int position, boolean check) {
        if (!check) {
            if (!members.contains(item) || !check && checked.size() == 1) {
                checked.remove(item);
            }else{
                checked.remove(item);
            }
        } else {
            if (!checked.contains(item)) {
                checked.add(item);
            }
        }
        notifyItemChanged(position);
    }

    public boolean isChecked(Object contact) {
        return checked.contains(contact);
    }

    public List getCheckedContacts() {
        return checked;
    }

    /**
     * Orders members before non-members, and by toString within each group. For example, member
     * "Zed" sorts before non-member "Amy", and "Amy" before "Bob".
     */
    class CustomComparator implements Comparator<Object> {
        @Override
        public int compare(Object first, Object second) {

            if (members.contains(first) && members.contains(second)) {
                return first.toString().compareTo(second.toString());
            } else if (members.contains(first) && !members.contains(second)) {
                return -1;
            } else if (!members.contains(first) && members.contains(second)) {
                return 1;
            } else
                return first.toString().compareTo(second.toString());
        }
    }

    /**
     * Builds the filtered, sorted list and its index map off the main thread. onPostExecute then
     * hands both to the adapter.
     */
    class AsyckTaskClass extends AsyncTask<String, Void, List> {
        ContactsDiffUtilCallback objectDiffUtilCallback;
        final LinkedHashMap<String, Integer> mapIndex = new LinkedHashMap<>();

        @Override
        protected List doInBackground(String... strings) {
            String cs = strings[0];
            List contcts = new ArrayList();
            try {
                if (contacts.isEmpty()) {
                    contacts.addAll(MobileApplication.getStaffContacts());
                }
                // Holds user IDs and session IDs already added, so only the first occurrence of
                // each is kept.
                List ids = new ArrayList();
                for (int i = 0; i < contacts.size(); i++) {
                    Object o = contacts.get(i);
                    if (o instanceof ContactInfo) {
                        ContactInfo contactInfo = (ContactInfo) o;

                        // Skips a contact whose user ID was already added, and a contact with no
                        // name.
                        if (ids.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                            continue;
                        }

                        if (contactInfo.getName() == null || contactInfo.getName().length() == 0) {
                            continue;
                        }

                        // Drops a contact whose status and state are both -1, any contact whose
                        // status is 0, 1, 2 or 3, and any admin.
                        if (MobileApplication.getContactStatus(contactInfo) == -1 && contactInfo.getState() == -1)
                            continue;

                        if (MobileApplication.getContactStatus(contactInfo) == 0)
                            continue;

                        if (MobileApplication.getContactStatus(contactInfo) == 3)
                            continue;

                        if (MobileApplication.getContactStatus(contactInfo) == 1)
                            continue;

                        if (MobileApplication.getContactStatus(contactInfo) == 2)
                            continue;

                        if (contactInfo.isAdmin())
                            continue;

                        // With search text, a contact is kept when its toString, name, username or
                        // number, each lower-cased, contains the text as given. Sessions are never
                        // searched.
                        if (cs != null && !cs.isEmpty()) {
                            if (contactInfo.toString() != null && contactInfo.toString().toLowerCase().contains(cs) ||
                                    contactInfo.getName() != null && contactInfo.getName().toLowerCase().contains(cs) ||
                                    contactInfo.getUsername() != null && contactInfo.getUsername().toLowerCase().contains(cs) ||
                                    contactInfo.getNumber() != null && contactInfo.getNumber().toLowerCase().contains(cs)) {

                                ids.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                                contcts.add(contactInfo);
                            }
                        } else {
                            ids.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                            contcts.add(contactInfo);
                        }
                    } else {
                        // Any element that is not a ContactInfo is treated as a SessionInfo.
                        SessionInfo sessionInfo = (SessionInfo) o;
                        if (ids.contains(sessionInfo.getSessionId())) {
                            continue;
                        } else {
                            ids.add(sessionInfo.getSessionId());
                            contcts.add(sessionInfo);
                        }
                    }
                }
                // The index is built after sorting so its positions match the final row order.
                Collections.sort(contcts, new CustomComparator());
                mapIndex.clear();
                for (int i = 0; i < contcts.size(); i++) {
                    Object entry = contcts.get(i);
                    String item = entry.toString();
                    if(item.length()>1) {
                        String index = item.substring(0, 1).toUpperCase();

                        if (mapIndex.get(index) == null)
                            mapIndex.put(index, i);
                    }
                }
            } catch (IndexOutOfBoundsException  e){
                contcts = new ArrayList();
                e.printStackTrace();
            } catch (Exception e) {
                contcts = new ArrayList();
                e.printStackTrace();
            }

            return contcts;
        }

        @Override
        protected void onPostExecute(List result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }

            try {
                mValues.clear();
                mValues.addAll(result);
                // Replaces the adapter's map with the one built for this result.
                mMapIndex = mapIndex;
                // Every displayed member is checked, and every displayed non-member is unchecked,
                // so manual choices among displayed non-members are reset on each refresh.
                if (withMembers && !members.isEmpty()) {
                    for (int i = 0; i < mValues.size(); i++) {
                        ContactInfo contactInfo = (ContactInfo) mValues.get(i);
                        if (members.contains(contactInfo)) {
                            if (!checked.contains(contactInfo)) {
                                checked.add(contactInfo);
                            }
                        } else {
                            checked.remove(contactInfo);
                        }
                    }
                }
                if (objectDiffUtilCallback == null) {
                    notifyDataSetChanged();
                } else {
                    productDiffResult.dispatchUpdatesTo(GetSelectedContactsAdapter.this);
                }
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            // A full redraw always runs, even after an exception is logged.
            notifyDataSetChanged();
        }
    }
}
