/*
 * Supplies rows for the selection list: contacts filtered by status and kind, plus group chats
 * when neither contacts-only nor receive-messages-only is set. Each updateData call starts an
 * AsyncTask whose doInBackground builds a sorted row list and an index of the first position for
 * each letter off the main thread. Its onPostExecute then swaps both into mValues and mMapIndex
 * and redraws. onBindViewHolder uses that index to flag the first row of each letter. setChecked
 * edits GetSelContactsFragment.checkedItems and redraws the affected rows.
 */
package smile.ringotel.it.fragments.getselected;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.getselected.holder.SelViewHolder;

public class GetSelContactsRecyclerViewAdapter extends RecyclerView.Adapter<SelViewHolder> {

    /**
     * The rows now shown: ContactInfo objects and, in mixed mode, SessionInfo objects. Replaced as
     * a whole on the UI thread in onPostExecute.
     */
    private final List mValues;
    /**
     * Parties of the loaded session other than its first, replaced only by a load that found a
     * session; CustomComparator reads it.
     */
    private final List members;
    /**
     * Maps a section letter to the position of the first row whose name starts with it, in row
     * order.
     */
    private final LinkedHashMap<String, Integer> mMapIndex;
    private final GetSelContactsFragment fragment;
    private final boolean isOnlyContacts;
    private final boolean isOnlyCanReceiveMessages;
    private final boolean isSingleSelection;
    private final boolean isSearch;
    private String[] mSections;
    private ArrayList<String> mSectionList;


    public GetSelContactsRecyclerViewAdapter(GetSelContactsFragment fragment, boolean isSearch, boolean isOnlyContacts, boolean isOnlyCanReceiveMessages, boolean isSingleSelection) {
        mValues = new ArrayList();
        members = new ArrayList();
        mMapIndex = new LinkedHashMap<>();
        this.isSearch = isSearch;
        this.fragment = fragment;
        this.isOnlyContacts = isOnlyContacts;
        this.isOnlyCanReceiveMessages = isOnlyCanReceiveMessages;
        this.isSingleSelection = isSingleSelection;
    }

    /**
     * Passes null for both the session id and the search, so the task applies no search filter and
     * skips the session step.
     */
    public void updateData() {
        new AsyckTaskClass().execute(null, null);
    }


    public void updateData(String sessiontId, String search) {
        new AsyckTaskClass().execute(sessiontId, search);
    }

    /**
     * Anything that is not a ContactInfo is cast to SessionInfo.
     */
    @SuppressWarnings("ConstantConditions")
    private String getId(Object item) {
        if (item instanceof ContactInfo) {
            return ((ContactInfo) item).getUserID();
        } else {
            return ((SessionInfo) item).getSessionId();
        }
    }

    /**
     * The upper-cased first character of toString. It must match the keys built in doInBackground
     * so the header check in onBindViewHolder finds them; e.g. "alice" gives "A".
     */
    private String getSection(Object item) {
        String name = item.toString();
        if (name.length() == 0) return "";

        return name.substring(0, 1).toUpperCase();
    }

    public List<ContactInfo> getValues() {
        return mValues;
    }

    @Override
    public SelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.getselcontactsitem, parent, false);
        return new SelViewHolder(fragment, view, isSearch);
    }

    @Override
    public void onBindViewHolder(SelViewHolder holder, int position) {

        Object object = getItem(position);
        String section = getSection(object);

        holder.mItem = object;
        holder.position = position;

        // The flag is true only when this row is the indexed first row for its letter; e.g. rows
        // Adam, Alice, Bob give A→0 and B→2, so only rows 0 and 2 are flagged.
        holder.bind(section, mMapIndex.get(section) != null && mMapIndex.get(section) == position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public Object getItem(int position) {
        //noinspection unchecked
        return mValues.get(getItemPosition(position));
    }

    /**
     * Identity mapping: an adapter position is used directly as the index into mValues.
     */
    private int getItemPosition(int position) {
        return position;
    }

    /**
     * Unchecking removes only this row's item from the checked items. In single-selection mode,
     * all earlier picks are removed first and their visible rows are redrawn.
     */
    @SuppressWarnings("unused")
    public void setChecked(int position, boolean checked) {
        Object object = getItem(getItemPosition(position));
        if (!checked) {
            remove(object);
        } else {
            if (isSingleSelection) {
                // Walks backward so that remove(i) never shifts entries not yet visited; each
                // removed pick's visible row is redrawn by id.
                for (int i = GetSelContactsFragment.checkedItems.size() - 1; i >= 0; i--) {
                    Object checkedItem = GetSelContactsFragment.checkedItems.remove(i);
                    String id = null;
                    if (checkedItem instanceof SessionInfo) {
                        id = ((SessionInfo) checkedItem).getSessionId();
                    } else {
                        if (checkedItem instanceof ContactInfo) {
                            id = ((ContactInfo) checkedItem).getUserID();
                        }
                    }
                    updateHolder(id);


                }
            }
            // Added after the clearing loop, so in single-selection mode the list then holds only
            // this item.
            GetSelContactsFragment.checkedItems.add(object);
            Log.e(getClass().getSimpleName(), "GetSelNumberFromContactsFragment.checkedItems=" + GetSelContactsFragment.checkedItems);
        }
        // Redraws the tapped row itself; rows of removed picks were handled in the loop above.
        notifyItemChanged(position);
    }

    /**
     * Drops every entry equal to object and of the same kind, walking backward so that removals
     * skip nothing; duplicates are all removed.
     */
    private void remove(Object object) {
        for (int i = GetSelContactsFragment.checkedItems.size() - 1; i >= 0; i--) {
            Object checkedItem = GetSelContactsFragment.checkedItems.get(i);
            if (object instanceof SessionInfo && checkedItem instanceof SessionInfo && object.equals(checkedItem)) {
                GetSelContactsFragment.checkedItems.remove(i);
            }
            if (object instanceof ContactInfo && checkedItem instanceof ContactInfo && object.equals(checkedItem)) {
                GetSelContactsFragment.checkedItems.remove(i);
            }
        }
    }

    /**
     * Null ids, from checked items that are neither a session nor a contact, are ignored. Only
     * bound, visible holders are compared, using the holder's own id.
     */
    private void updateHolder(String id) {
        if (id == null) {
            return;
        }

        for (int i = 0; i < getValues().size(); i++) {
            SelViewHolder holder = (SelViewHolder) fragment.getRecyclerView().findViewHolderForAdapterPosition(i);
            if (holder != null) {

                if (id.equals(holder.getId())) {
                    notifyItemChanged(i);
                }
            }
        }


    }

    /**
     * Each updateData call creates a new task. execute runs tasks one at a time on AsyncTask's
     * default serial executor, so loads finish in the order they were started.
     */
    class AsyckTaskClass extends AsyncTask<String, Void, List> {

        /**
         * Stays null when no session applies, which leaves the adapter's members list unchanged.
         */
        private List newMembers;
        private final LinkedHashMap<String, Integer> newIndex = new LinkedHashMap<>();

        @Override
        protected List doInBackground(String... strings) {
            String sessionId = strings[0];
            String search = strings[1];
            List rows = new ArrayList();
            try {
                List<ContactInfo> members = new ArrayList();
                // The value of getObjectParsel, either one contact or a list of them, names
                // contacts to leave out of the results.
                Object object = ClientSingleton.getClassSingleton().getObjectParsel();
                if (object != null) {
                    if (object instanceof ContactInfo) {
                        members.add((ContactInfo) object);
                    } else if (object instanceof List) {
                        members.addAll((List<ContactInfo>) object);
                    }
                }
                String myClientId = ClientSingleton.getClassSingleton().getClientConnector().getUserId();
                // Keeps contacts with a status above 0 that are neither an excluded member nor the
                // current user. In contacts-only mode it then keeps users only. In
                // receive-messages mode it keeps status 4 or higher that is neither a feature nor
                // a phone. Otherwise it drops BLF, speed dial, custom speed dial and slot entries.
                Stream<ContactInfo> contactInfoStream = ClientSingleton.getClassSingleton().getContactInfosStream()
                        .filter(i -> i.getStatus() > 0)
                        .filter(contact -> members.stream()
                                .map(v -> ClientSingleton.getClassSingleton().getUserID(v))
                                .noneMatch(e -> ClientSingleton.getClassSingleton().getUserID(contact).equals(e)))
                        .filter(contact -> !ClientSingleton.getClassSingleton().getUserID(contact).equals(myClientId) &&
                                (isOnlyContacts ? contact.isUser() : isOnlyCanReceiveMessages ? contact.getStatus() >= 4 && !contact.isFeature() && !contact.isPhone() :
                                        !(contact.isBlf() || contact.isSpeedDial() || contact.isCustomSpeedDial() || contact.isSlot())));

                if (search != null && !search.isEmpty()) {
                    // Contact matching is left to ClientSingleton.isContactInfoInTheList.
                    contactInfoStream = contactInfoStream.filter(i -> ClientSingleton.getClassSingleton().isContactInfoInTheList(i, search));
                }

                rows = contactInfoStream.collect(Collectors.toList());

                if (isOnlyContacts || isOnlyCanReceiveMessages) {
                    // Contacts-only results use ContactInfo's natural ordering.
                    Collections.sort(rows);
                } else {
                    // Group chats that allow chatting, matched by substring on the lower-cased
                    // name. The search text is used as given, so it must already be lower case to
                    // match.
                    List<SessionInfo> sessionInfoes = ClientSingleton.getClassSingleton().getSessiontInfosStream()
                            .filter(s -> s.isGroup() && s.canChat())
                            .filter(s -> search == null || search.isEmpty() || s.toString().toLowerCase().contains(search))
                            .collect(Collectors.toList());

                    if (!sessionInfoes.isEmpty()) {
                        rows.addAll(sessionInfoes);
                    }

                    // Mixed rows are sorted by toString, the same key that getSection and the
                    // letter index use, so rows of one letter stay together.
                    Collections.sort(rows, Comparator.comparing(Object::toString));
                }

                // For an existing session, its first party is dropped from the results. Its
                // remaining parties replace the members field on the UI thread.
                if (sessionId != null && !sessionId.isEmpty()) {
                    SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getExistSession(sessionId);
                    if (sessionInfo != null && !sessionInfo.getParties().isEmpty()) {
                        ContactInfo contactInfo = sessionInfo.getParties().get(0);
                        newMembers = new ArrayList(sessionInfo.getParties());
                        if (!newMembers.isEmpty()) {
                            newMembers.remove(contactInfo);
                        }
                        rows.remove(contactInfo);
                    }
                }
                // Records only the first position of each letter; e.g. rows Ann, Bea, Ben give A→0
                // and B→1. Names of zero or one character are not indexed.
                newIndex.clear();
                for (int i = 0; i < rows.size(); i++) {
                    String name = rows.get(i).toString();
                    if (name.length() > 1) {
                        String index = name.substring(0, 1).toUpperCase();
                        if (!newIndex.containsKey(index)) {
                            newIndex.put(index, i);
                        }
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                rows = new ArrayList<>();
                e.printStackTrace();
            } catch (Exception e) {
                // Any failure returns an empty list, so onPostExecute clears the rows instead of
                // keeping the previous ones.
                rows = new ArrayList<>();
                e.printStackTrace();
            }
            return rows;
        }

        /**
         * True for a MobileApplication.getContactStatus value from 3 to 5 inclusive, or exactly
         * 16.
         */
        private boolean isMember(ContactInfo contactInfo) {
            return MobileApplication.getContactStatus(contactInfo) > 2 && MobileApplication.getContactStatus(contactInfo) <= 5 || MobileApplication.getContactStatus(contactInfo) == 16;
        }


        @Override
        protected void onPostExecute(List result) {
            super.onPostExecute(result);

            Log.e(getClass().getSimpleName(), "result =" + result.size());
            if (result == null) {
                return;
            }
            try {
                // members is replaced only when this load found a session with parties.
                if (newMembers != null) {
                    members.clear();
                    members.addAll(newMembers);
                }
                // All state is swapped before notifyDataSetChanged, so the redraw sees one
                // consistent set of rows and index.
                mMapIndex.clear();
                mMapIndex.putAll(newIndex);
                mValues.clear();
                mValues.addAll(result);

                for (int i = 0; i < mValues.size(); i++) {
                    String id = getId(mValues.get(i));
                    for (int j = 0; j < members.size(); j++) {
                        if (id.equals(getId(members.get(j)))) {
                            break;
                        }
                    }
                }

            } catch (Exception ex) {
                // Errors are logged, and the list is still redrawn below.
                MobileApplication.errorToLog(ex);
            }
            notifyDataSetChanged();


        }
    }

    /**
     * Puts contacts found in members ahead of all others and orders each group by name; e.g.
     * members [Zoe] with Amy gives Zoe, Amy.
     */
    class CustomComparator implements Comparator<ContactInfo> {

        @SuppressWarnings("SimplifiableIfStatement")
        @Override
        public int compare(ContactInfo o1, ContactInfo o2) {
            if (members.contains(o1) && members.contains(o2)) {
                return o1.getName().compareTo(o2.getName());
            } else if (members.contains(o1) && !members.contains(o2)) {
                return -1;
            } else if (!members.contains(o1) && members.contains(o2)) {
                return 1;
            }
            return o1.getName().compareTo(o2.getName());
        }

    }
}
