/*
 * Adapter that loads the filtered contact list off the main thread and shows each contact in a
 * ViewHolder row, marking the first row of each initial letter. setContacts starts an AsyncTask
 * whose doInBackground fetches the list for the search string and maps each initial to its first
 * position; onPostExecute then swaps the list and map in on the main thread and refreshes the
 * view. Each load diffs against a snapshot of the list taken in onPreExecute, and onBindViewHolder
 * uses the map to decide whether a row shows its section separator.
 */
package smile.ringotel.it.sessions.createsession;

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
import smile.ringotel.it.sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.sessions.createsession.sessionholder.ViewHolder;

public class GetContactsRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Untyped list that only ever receives ContactInfo objects, which is why getItem casts.
     */
    private final List mValues = new ArrayList<>();
    private ArrayList<String> mSectionList;
    private String[] mSections;
    /**
     * Maps an uppercase initial to the position of the first contact with that initial, in list
     * order; each finished load replaces it as a whole.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();

    private final OnSessionsListener mListener;

    public GetContactsRecyclerViewAdapter(OnSessionsListener listener) {
        this.mListener = listener;
        setContacts();
    }

    public void setContacts() {
        setContacts("");
    }

    /**
     * Does nothing while the client connector is null. Otherwise each call starts its own task,
     * and AsyncTask.execute runs such tasks one after another on its serial executor.
     */
    public void setContacts(String searchString) {
            if (MobileApplication.getInstance().getClientConnector() == null)
                return;
            new AsyckTaskClass().execute(new String[]{searchString});
    }

    /**
     * Rebuilds the index from mValues: names shorter than two characters are skipped, only the
     * first position of each uppercase initial is kept, and the sorted initials fill mSectionList
     * and mSections. Example: "anna", "Bob", "alex" give {A=0, B=1} and sections [A, B].
     */
    private void fillSections() {
        mMapIndex = new LinkedHashMap<>();
        for (int i = 0; i < mValues.size(); i++) {
            String chatName = ((ContactInfo) mValues.get(i)).getName();
            if (chatName.length() > 1) {
                String index = chatName.substring(0, 1).toUpperCase();
                if (!mMapIndex.containsKey(index)) {
                    mMapIndex.put(index, i);
                }
            }
        }
        Set<String> sectionLetters = mMapIndex.keySet();
        mSectionList = new ArrayList<>(sectionLetters);
        Collections.sort(mSectionList);

        mSections = new String[mSectionList.size()];
        mSectionList.toArray(mSections);
    }

    /**
     * Uses toString rather than getName, and returns an empty string for an empty display name so
     * substring is never called on it.
     */
    private String getSection(ContactInfo contactInfo) {
        String displayName = contactInfo.toString();
        if (displayName.length() == 0) {
            return "";
        } else {
            return displayName.substring(0, 1).toUpperCase();
        }
    }

    public List<ContactInfo> getValues() {
        return mValues;
    }

    class AsyckTaskClass extends AsyncTask<String, Void, List> {

        ContactsDiffUtilCallback objectDiffUtilCallback;
        DiffUtil.DiffResult diffResult;
        List shownValues;
        final LinkedHashMap<String, Integer> newMapIndex = new LinkedHashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The snapshot is taken on the main thread before the background work, so the diff
            // compares against what was shown when this load began.
            shownValues = new ArrayList<>(mValues);
        }

        @Override
        protected List<ContactInfo> doInBackground(java.lang.String... params) {
            MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter start");
            String filter = params[0];
            List<ContactInfo> contactInfoUsersList = new ArrayList<>();
            try {
                contactInfoUsersList = MobileApplication.getContactInfoUsersList(filter);
                newMapIndex.clear();
                for (int i = 0; i < contactInfoUsersList.size(); i++) {
                    ContactInfo contactInfo = contactInfoUsersList.get(i);
                    String chatName = contactInfo.getName();
                    // A one-letter name gets no entry, so its row never shows a separator.
                    if (chatName.length() > 1) {
                        String index = chatName.substring(0, 1).toUpperCase();
                        if (!newMapIndex.containsKey(index)) {
                            newMapIndex.put(index, i);
                        }
                    }
                }
                MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter done contacts=" + contactInfoUsersList.size());
            } catch (Exception e) {
                contactInfoUsersList = new ArrayList<>();
                e.printStackTrace();
                return contactInfoUsersList;
            }
            try {
                // If diffing fails diffResult stays null, and onPostExecute then falls back to a
                // full refresh.
                objectDiffUtilCallback = new ContactsDiffUtilCallback(shownValues, contactInfoUsersList);
                diffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
            } catch (Exception e) {
                //here is not need to handle exeption

            }

            return contactInfoUsersList;
        }

        /**
         * True when getContactStatus returns 3, 4, 5 or 16.
         */
        private boolean isMember(ContactInfo contact){
         return (MobileApplication.getContactStatus(contact) > 2 && MobileApplication.getContactStatus(contact) <=5)
                 || MobileApplication.getContactStatus(contact) == 16;
        }

        @Override
        protected void onPostExecute(List resultinfo) {
            super.onPostExecute(resultinfo);

            if (resultinfo == null)
                return;
            try {
                // If another load changed mValues after this task's snapshot, the computed diff no
                // longer matches the shown list, so a full notifyDataSetChanged is used instead of
                // dispatching it.
                boolean unchanged = mValues.equals(shownValues);
                mValues.clear();
                mValues.addAll(resultinfo);
                mMapIndex = newMapIndex;
                if (diffResult == null || !unchanged)
                    notifyDataSetChanged();
                else {
                    diffResult.dispatchUpdatesTo(GetContactsRecyclerViewAdapter.this);
                }
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contactsaddtogroupitem, parent, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ContactInfo contact = getItem(position);
        String section = getSection(contact);
        holder.mItem = contact;
        boolean separatorVisible = false;
        if (section != null){
            // Shows the separator only on the row whose position equals the first position stored
            // for its initial; with {A=0, B=2}, rows 0 and 2 show it and row 1 does not.
            separatorVisible = mMapIndex.get(section) != null && mMapIndex.get(section) == position;
        }
        holder.bind(section, separatorVisible, position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public ContactInfo getItem(int position) {
        return (ContactInfo) mValues.get(position);
    }
}
