/*
 * Fills the picker list from MobileApplication.getAddItemsObjectList on an AsyncTask. While it
 * runs, the task records for each upper-case first letter the position of the first name that
 * starts with it. onPostExecute then swaps that map and the new items into the adapter on the main
 * thread and notifies the list. onBindViewHolder uses the map to show a letter header only on the
 * first row of each letter. A failed load leaves the current list and map in place.
 */
package smile.ringotel.it.fragments.fragment_sessions.getcontacts;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.createsession.AddItemObject;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.ViewHolder;

public class GetContactsRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Final and changed in place, so the list returned by getValues always reflects the latest
     * load.
     */
    private final List<AddItemObject> mValues = new ArrayList<>();
    private ArrayList<String> mSectionList;
    /**
     * Maps each upper-case first letter to its first position. Each load replaces the whole map.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();
    private String[] mSections;
    private final OnSessionsListener mListener;
    private DiffUtil.DiffResult productDiffResult;

    public GetContactsRecyclerViewAdapter(OnSessionsListener listener) {
        mListener = listener;
        setContacts();
    }

    public void setContacts(){
        setContacts("");
    }
    public void setContacts(final String queryString) {
        // Without a client connector nothing loads and the current rows stay.
        if(MobileApplication.getInstance().getClientConnector() == null)
            return;
        // Each call needs a new task because an AsyncTask instance runs only once. If tasks
        // overlap, the one that finishes last sets the list.
        new AsyckTaskClass().execute(queryString);
    }

    /**
     * Rebuilds the letter map and a sorted letter array from mValues. For example, "Bob", "Al",
     * "Ann" gives B→0 and A→1, and sections [A, B].
     */
    private void fillSections() {
        mMapIndex = new LinkedHashMap<String, Integer>();
        for (int i = 0; i < mValues.size(); i++) {
            AddItemObject object = mValues.get(i);
            String name = object.toString();
            // One-character names get no index entry, so they never start a section here.
            if(name.length() > 1) {
                String index = name.substring(0, 1).toUpperCase();
                if (!mMapIndex.containsKey(index))
                    mMapIndex.put(index, i);
            }
        }
        Set<String> sectionLetters = mMapIndex.keySet();
        // create a list from the set to sort
        mSectionList = new ArrayList<String>(sectionLetters);
        Collections.sort(mSectionList);

        mSections = new String[mSectionList.size()];
        mSectionList.toArray(mSections);
    }

    private String getSection(AddItemObject object) {
        String name = object.toString();
        // An empty name yields an empty section, which never matches a map key.
        if(name.length() == 0){
            return "";
        }
        return name.substring(0, 1).toUpperCase();
    }
    public List<AddItemObject> getValues(){
        return mValues;
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactsaddtogroupitem, parent, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final AddItemObject currentItem = getItem(position);
        // getItem throws on an out-of-range position; this check only covers null entries in the
        // list.
        if (currentItem == null) return;

        final String section = getSection(currentItem);
        holder.mItem = currentItem;
        // The header shows only where the map holds this exact position. For example, with "A" at
        // 0 and "Ab" at 1, "A" gets no entry because it has one character, so the map holds A→1
        // and the header appears on row 1.
        holder.bind(section,
                (section != null && mMapIndex.get(section) != null && mMapIndex.get(section) == position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public AddItemObject getItem(int position) {
        return mValues.get(position);
    }

    class AsyckTaskClass extends AsyncTask<String, Void, List<AddItemObject>>{
        ContactsDiffUtilCallback objectDiffUtilCallback;
        /**
         * Filled on the background thread and handed to the adapter only after the task succeeds.
         */
        private final LinkedHashMap<String, Integer> newMapIndex = new LinkedHashMap<>();
        @Override
        protected List<AddItemObject> doInBackground(String... strings) {
            MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter start");

            // Only the first vararg is used as the query.
            final String query = strings[0];
            List<AddItemObject> contacts;
            try {
                contacts = MobileApplication.getAddItemsObjectList(query);
                // Cleared first so the positions match only the list returned by this load.
                newMapIndex.clear();
                for (int i = 0; i < contacts.size(); i++) {
                    AddItemObject object = contacts.get(i);
                    String name = object.toString();
                    if(name.length() > 1) {
                        String index = name.substring(0, 1).toUpperCase();
                        if (!newMapIndex.containsKey(index)) {
                            newMapIndex.put(index, i);
                        }
                    }
                }
                MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter done contacts=" + contacts.size());
            } catch (IndexOutOfBoundsException e) {
                contacts = null;
                e.printStackTrace();
            } catch (Exception e) {
                contacts = null;
                e.printStackTrace();
            }
            return contacts;
        }

        private boolean isMember(ContactInfo contactInfo) {
            return (MobileApplication.getContactStatus(contactInfo) > 2 && MobileApplication.getContactStatus(contactInfo) <= 5) || MobileApplication.getContactStatus(contactInfo) == 16;
        }

        @Override
        protected void onPostExecute(List<AddItemObject> contactInfos) {
            super.onPostExecute(contactInfos);
            if(contactInfos == null)
                return;
            // The map and list are swapped together on the main thread, so a bind never mixes old
            // positions with new items.
            mMapIndex = newMapIndex;
            try {
                mValues.clear();
                mValues.addAll(contactInfos);
                if(objectDiffUtilCallback == null)
                    GetContactsRecyclerViewAdapter.this.notifyDataSetChanged();
                else
                    productDiffResult.dispatchUpdatesTo(GetContactsRecyclerViewAdapter.this);
            } catch (Exception e) {
                // If the swap fails, the error is logged, but mMapIndex has already been replaced.
                MobileApplication.errorToLog(e);
            }
            // Runs after either branch, so every successful load ends with a full rebind.
            GetContactsRecyclerViewAdapter.this.notifyDataSetChanged();
        }

    }
}
