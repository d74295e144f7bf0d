/*
 * Backs a checkable contact list in which the given members start checked and sort first. The
 * constructor copies the given contacts and members and starts an AsyncTask. Its background step
 * sorts the contacts, filters them by search text and builds a letter-to-position index.
 * onPostExecute then swaps the results into mValues and mMapIndex and refreshes the list. The
 * checked list holds the selection: setChecked changes it one row at a time, setCheckedAll and
 * unCheck change it for all shown rows, and isChecked and getCheckedContacts read it.
 */
package smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.addcontactstogroup.holder.ViewHolder;

public class GetSelectedContactsAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Raw list that receives only ContactInfo objects from foundContacts, which is why every read
     * casts.
     */
    private final List mValues = new ArrayList<>();
    private final GetSelectedContactsFragment.OnAddToChatListFragmentInteractionListener mListener;
    /**
     * Current selection, in the order contacts were checked. getCheckedContacts returns this list
     * itself, not a copy.
     */
    private final List<ContactInfo> checked = new ArrayList<>();
    private final List<ContactInfo> members = new ArrayList<>();
    private DiffUtil.DiffResult productDiffResult;
    //fast scroller
    private String[] mSections;
    /**
     * Maps an upper-cased first letter to the position of the first row starting with it;
     * onBindViewHolder uses it to mark section starts.
     */
    private LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();
    private ArrayList<String> mSectionList;
    /**
     * True until the first load has applied the members to checked.
     */
    private boolean withMembers = false;
    /**
     * Contacts to choose from. When this list is empty, the first task fills it from
     * MobileApplication.
     */
    private final List<ContactInfo> contactInfoUsersList = new ArrayList<>();

    public GetSelectedContactsAdapter(List<ContactInfo> contactInfoUsersList, List<ContactInfo> members, GetSelectedContactsFragment.OnAddToChatListFragmentInteractionListener mListener) {
        this.mListener = mListener;
        this.contactInfoUsersList.addAll(contactInfoUsersList);
        this.members.addAll(members);
        this.withMembers = !members.isEmpty();
        MobileApplication.toLog(this.toString(), "members="+members + " contacts="+this.contactInfoUsersList);
        setContacts();
    }

    public void setContacts() {
        setContacts("");
    }


    public void setContacts(String searchText) {
        // Nothing is loaded while there is no client connector; otherwise each call starts a new
        // background task.
        if (MobileApplication.getInstance().getClientConnector() == null) return;
        new AsyckTaskClass().execute(searchText);
    }

    /**
     * Clears every check, members included, and rebuilds the section index from the current rows.
     */
    public void unCheck() {
        checked.clear();
        fillSections();
        notifyDataSetChanged();
    }

    /**
     * Adds each shown row that is not already checked, so contacts hidden by the search stay as
     * they were.
     */
    public void setCheckedAll() {
        for (int i = 0; i < mValues.size(); i++) {
            if (!checked.contains((ContactInfo) mValues.get(i)))
                checked.add((ContactInfo) mValues.get(i));
        }
        fillSections();
        notifyDataSetChanged();
    }

    /**
     * Indexes the same way as the background task: names of one character or fewer are skipped,
     * and each letter maps to its first position. Example: rows Alex, Anna, Bob give A→0 and B→2,
     * and mSections becomes [A, B].
     */
    private void fillSections() {
        mMapIndex = new LinkedHashMap<>();
        for (int x = 0; x < mValues.size(); x++) {
            ContactInfo contact = (ContactInfo) this.mValues.get(x);
            String contactName = contact.getName();
            if (contactName.length() <= 1) {
                continue;
            }
            String ch = contactName.substring(0, 1);
            ch = ch.toUpperCase();

            if (!mMapIndex.containsKey(ch)) {
                mMapIndex.put(ch, x);
            }
        }
        Set<String> sectionLetters = mMapIndex.keySet();
        ArrayList<String> sectionList = new ArrayList<>(sectionLetters);
        Collections.sort(sectionList);
        this.mSectionList = sectionList;
        mSections = new String[sectionList.size()];
        sectionList.toArray(mSections);

    }

    /**
     * Takes the first character of toString, upper-cased; an empty string gives an empty section.
     */
    private String getSection(ContactInfo contact) {
        String s = contact.toString();
        if (s.length() == 0) {
            return "";
        }
        return s.substring(0, 1).toUpperCase();
    }

    public List<ContactInfo> getValues() {
        return mValues;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.contactsaddtogroupitem, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ContactInfo contactInfo = getItem(position);
        if (contactInfo == null) {
            return;
        }
        // section_position stays -1 when the letter has no entry, so the row is not marked as a
        // section start.
        String section = getSection(contactInfo);
        holder.mItem = contactInfo;
        int section_position = -1;

        if (mMapIndex.get(section) != null){
            section_position = mMapIndex.get(section);
        }
        // Example: with A→0, row 0 is bound as a section start and row 1, another A name, is not.
        holder.bind(contactInfo, section, (section_position == position), position);
    }


    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public ContactInfo getItem(int position) {
        return (ContactInfo) mValues.get(position);
    }

    /**
     * Checking appends contactUser and unchecking removes it; then only row pos is rebound.
     */
    public void setChecked(ContactInfo contactUser, int pos, boolean checked) {
        if (!checked) {
            if (!members.contains(contactUser) && (checked || this.checked.size() != 1)) {
                this.checked.remove(contactUser);
            } else {
                this.checked.remove(contactUser);
            }
        }
        else this.checked.add(contactUser);
        notifyItemChanged(pos);
    }

    public boolean isChecked(ContactInfo contactUser) {
        return checked.contains(contactUser);
    }

    public List<ContactInfo> getCheckedContacts() {
        return checked;
    }

    /**
     * doInBackground loads and sorts contactInfoUsersList, then indexes the contacts that match the
     * search text; onPostExecute copies those into mValues on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    class AsyckTaskClass extends AsyncTask<String, Void, Void> {

        ContactsDiffUtilCallback objectDiffUtilCallback;
        LinkedHashMap<String, Integer> mapIndex = new LinkedHashMap<>();
        List<ContactInfo> foundContacts = new ArrayList<>();

        @Override
        protected Void doInBackground(String... strings) {

            MobileApplication.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter start");
            String searchText = strings[0];
            try {
                if (contactInfoUsersList.isEmpty()) {
                    contactInfoUsersList.addAll(MobileApplication.getContactInfoUsersList(""));
                }
                // Sorting happens in place on the adapter's list of contacts, with members first.
                Collections.sort(contactInfoUsersList, new CustomComparator());
                // Only the contacts that match the search text are listed; an empty text lists all.
                foundContacts = contactInfoUsersList.stream().filter(MobileApplication.getContactInfoByPrefixFilter(searchText)).collect(Collectors.toList());
                // The index is built over the filtered list, so its positions match the rows
                // onPostExecute will show.
                mapIndex.clear();
                for (int x = 0; x < foundContacts.size(); x++) {
                    ContactInfo contact = foundContacts.get(x);
                    String contactName = contact.getName();
                    if (contactName.length() <= 1) {
                        continue;
                    }
                    String ch = contactName.substring(0, 1);
                    ch = ch.toUpperCase();

                    if (!mapIndex.containsKey(ch)) {
                        mapIndex.put(ch, x);
                    }
                }
                MobileApplication.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts=" + contactInfoUsersList.size());
            }catch (IndexOutOfBoundsException e){
                e.printStackTrace();
            }catch(Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {

            try {
                // This runs on the main thread, so replacing mValues here and notifying below
                // keeps the data and the RecyclerView in step.
                mValues.clear();
                mValues.addAll(foundContacts);
                mMapIndex = mapIndex;
                // On the first load, makes the checks match membership: members are added and all
                // other shown contacts are removed. Later searches keep the user's checks.
                if (withMembers) {
                    for (int i = 0; i < mValues.size(); i++) {
                        ContactInfo contactUser = (ContactInfo) mValues.get(i);
                        if (members.contains(contactUser)) {
                            if (!checked.contains(contactUser))
                                checked.add(contactUser);
                        } else
                            checked.remove(contactUser);
                    }
                    withMembers = false;
                }
                if (objectDiffUtilCallback == null) {
                    notifyDataSetChanged();
                }else{
                    productDiffResult.dispatchUpdatesTo(GetSelectedContactsAdapter.this);
                }
            }catch(Exception ex){
                MobileApplication.errorToLog(ex);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Members sort before non-members, and names within each group use case-sensitive
     * String.compareTo, so Zoe sorts before anna. Each comparison scans members with contains.
     */
    class CustomComparator implements Comparator<ContactInfo> {
        @Override
        public int compare(ContactInfo o1, ContactInfo o2) {
            // Both are members: compare by name
            if (members.contains(o1) && members.contains(o2)) {
                return o1.getName().compareTo(o2.getName());
            }
            // Members come before non-members
            else if (members.contains(o1)) {
                return -1;
            }
            else if (members.contains(o2)) {
                return 1;
            }
            // Neither is a member: compare by name
            else {
                return o1.getName().compareTo(o2.getName());
            }
        }
    }

}
