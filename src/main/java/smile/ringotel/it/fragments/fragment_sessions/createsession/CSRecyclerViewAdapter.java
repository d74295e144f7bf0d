/*
 * Adapter for the contact list on the create-session screen. setContacts starts a background task
 * that loads AddItemObject rows for a query and maps each upper-cased first letter to the first
 * row holding it. onPostExecute then swaps in the rows and that map on the main thread and redraws
 * the list. onBindViewHolder reads the map to decide which row opens a letter section, and row
 * clicks go to the OnSessionsListener passed in.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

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
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.ViewHolder;

/**
 * It shows contacts.
 */
public class CSRecyclerViewAdapter
        extends RecyclerView.Adapter<ViewHolder> {

    /**
     * This field is final, so clear and addAll in onPostExecute refill the same list that
     * getValues hands out.
     */
    private final List<AddItemObject> mValues = new ArrayList<>();
    /**
     * Maps an upper-cased first letter to its first row index, and each finished load replaces the
     * whole map. For rows "Alice", "Anna", "Bob" it holds A to 0 and B to 2.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();
    private final OnSessionsListener mListener;
    private ArrayList<String> mSectionList;
    private String[] mSections;

    private DiffUtil.DiffResult productDiffResult;

    public CSRecyclerViewAdapter(OnSessionsListener listener) {
        mListener = listener;
        // Starts the first load with an empty query as soon as the adapter exists.
        setContacts();
    }

    public void setContacts() {
        setContacts("");
    }

    public void setContacts(String query) {
        // Without a client connector no load is started and the current rows stay, so a new
        // adapter starts empty.
        if(MobileApplication.getInstance().getClientConnector() == null) {
            return;
        }
        // Each call starts a new task, and tasks replace the rows in the order they finish.
        new AsyckTaskClass().execute(new String[]{query});
    }

    private void fillSections() {
        mMapIndex = new LinkedHashMap<>();
        for (int x = 0; x < mValues.size(); x++) {
            String str = mValues.get(x).toString();
            if (str.length() > 1) {
                String ch = str.substring(0, 1);
                ch = ch.toUpperCase();
                // keep only the first position of each letter
                if (!mMapIndex.containsKey(ch)) {
                    mMapIndex.put(ch, x);
                }
            }
        }
        Set<String> sectionLetters = mMapIndex.keySet();
        // create a list from the set to sort
        mSectionList = new ArrayList<>(sectionLetters);
        Collections.sort(mSectionList);
        mSections = new String[mSectionList.size()];
        mSectionList.toArray(mSections);
    }

    /**
     * Returns the upper-cased first character of the row label, or an empty string for an empty
     * label; the result is matched against the keys of mMapIndex.
     */
    private String getSection(AddItemObject addItemObject) {
        String str = addItemObject.toString();
        if (str.length() == 0)
            return "";
        str = str.substring(0, 1);
        return str.toUpperCase();
    }

    public List<AddItemObject> getValues() {
        return this.mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactsaddtogroupitem, parent, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        AddItemObject addItemObject = getItem(position);
        if(addItemObject == null)
            return;
        String section = getSection(addItemObject);
        holder.mItem = addItemObject;
        // The header flag is true only on the row whose position equals the recorded first index
        // of its letter. With A to 0 and B to 2, rows 0 and 2 show headers and row 1 does not.
        // One-character labels are never recorded, so they never get a header.
        holder.bind(section, section != null && (mMapIndex.get(section) != null && mMapIndex.get(section) == position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public AddItemObject getItem(int position) {
        return mValues.get(position);
    }

    class AsyckTaskClass extends AsyncTask<String, Void, List<AddItemObject>> {
        ContactsDiffUtilCallback objectDiffUtilCallback;
        /**
         * Built off the main thread and handed to the adapter only in onPostExecute, so the
         * adapter never reads a map while it is being filled.
         */
        private final LinkedHashMap<String, Integer> mapIndex = new LinkedHashMap<>();
        @Override
        protected List doInBackground(String... strings) {
            MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter start");
            List<AddItemObject> tempMList = null;
            String query = strings[0];
            try {
                tempMList = MobileApplication.getAddItemsObjectList(query);
                mapIndex.clear();
                for (int x = 0; x < tempMList.size(); x++) {
                    String str = tempMList.get(x).toString();
                    // Labels of length 0 or 1 are skipped here.
                    if (str.length() > 1) {
                        String ch = str.substring(0, 1);
                        ch = ch.toUpperCase();
                        // keep only the first position of each letter
                        if (!mapIndex.containsKey(ch)) {
                            mapIndex.put(ch, x);
                        }
                    }
                }
                MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter done contacts=" + tempMList.size());
            } catch (IndexOutOfBoundsException e) {
                // Both catches replace the result with an empty list, so a failed load clears the
                // rows. This includes a null list failing at size().
                tempMList = new ArrayList<>();
                e.printStackTrace();
            } catch (Exception e) {
                tempMList = new ArrayList<>();
                e.printStackTrace();
            }
            return tempMList;
        }

        private boolean isMember(ContactInfo contactInfo) {
            if (MobileApplication.getContactStatus(contactInfo) > 2 && MobileApplication.getContactStatus(contactInfo) <= 5)
                return true;
            return
                    MobileApplication.getContactStatus(contactInfo) == 16;
        }

        @Override
        protected void onPostExecute(List<AddItemObject> result) {
            super.onPostExecute(result);
            if(result == null)
                return;
            try {
                mValues.clear();
                mValues.addAll(result);
                // The adapter takes this task's map by reference. Each task creates its own map,
                // so later loads never modify it.
                mMapIndex = mapIndex;
                if(objectDiffUtilCallback == null)
                    notifyDataSetChanged();
                else
                    productDiffResult.dispatchUpdatesTo(CSRecyclerViewAdapter.this);
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }

            // Always redraws the whole list after the swap, even when an error was logged above.
            notifyDataSetChanged();
        }
    }
}
