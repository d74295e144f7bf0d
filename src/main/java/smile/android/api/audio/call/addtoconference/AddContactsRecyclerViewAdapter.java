/*
 * Feeds a RecyclerView with contacts that can be added to a call or, in conference mode, ticked
 * for a conference. Contacts are gathered off the main thread, either from the client connector's
 * contact list (collectContacts) or from a connector search (findContacts). They are filtered,
 * sorted and indexed into two maps: one from first letter to the first row with that letter, and
 * one from user ID to row. The finished list goes to the main thread, which replaces mValues and
 * then either dispatches a DiffUtil result or does a full refresh. View holders show name, status
 * line, presence state and avatar, and either report taps through the fragment listener or toggle
 * the shared selection list.
 */
package smile.android.api.audio.call.addtoconference;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.avatarimages.AvatarImageView;
import smile.cti.client.ContactInfo;

public class AddContactsRecyclerViewAdapter extends RecyclerView.Adapter<AddContactsRecyclerViewAdapter.AddContactViewHolder> {

    /**
     * Holds the old and new lists of the last diff so DiffUtil can compare them.
     */
    private ContactsDiffUtilCallback objectDiffUtilCallback;
    /**
     * Last inflated row view; each onCreateViewHolder call overwrites it.
     */
    private View mView;
    /**
     * Raw list behind every position-based call; only ContactInfo objects are put into it here,
     * yet getItemViewType still checks the type of each row.
     */
    private final List mValues = new ArrayList();
    /**
     * Maps an uppercased first letter to the first row that starts with it; LinkedHashMap keeps
     * letters in the order the rows were walked. isContainsKey reads it to decide which rows show
     * a section header.
     */
    private final LinkedHashMap<String, Integer> mMapIndexMembers = new LinkedHashMap<>();
    private boolean isFragmentResumed = false;
    /**
     * User ID mapped to row position. It is cleared and rebuilt with each new list.
     */
    private final Map<String, Integer> contactsIndexes = new HashMap<String, Integer>();
    /**
     * View type for rows whose item is not a ContactInfo; they use the empty layout.
     */
    private final int VIEW_EMPTY_TYPE = 0;
    private final int VIEW_CONTACT_TYPE = 1;
    /**
     * Written on the worker thread and read by the main-thread runnable posted afterwards; null
     * means the next refresh is a full notifyDataSetChanged.
     */
    private DiffUtil.DiffResult productDiffResult;
    /**
     * User IDs already on the line; contacts with these IDs are left out. The constructor replaces
     * this default with the caller's list.
     */
    private List<String> lineInfoMembers = new ArrayList<String>();
    private RecyclerView recyclerView;
    /**
     * Contacts ticked in conference mode. Membership goes through List.contains, so ContactInfo
     * equality decides what counts as a duplicate.
     */
    private final List<ContactInfo> checkedContactInfo=new ArrayList<ContactInfo>();

    private final OnListFragmentInteractionListener mListener;
    /**
     * Conference mode turns a row tap into a selection toggle; otherwise a tap asks the listener
     * for a transfer.
     */
    private final boolean isConferenceMode;
    /**
     * Decides whether a contact must accept video calls or plain calls to be listed.
     */
    private final boolean isVideoMode;

    /**
     * Keeps the given member list by reference, so changes the caller makes to it later affect the
     * next reload.
     */
    public AddContactsRecyclerViewAdapter(List<String> lineInfoMembers, OnListFragmentInteractionListener listener, boolean isConferenceMode, boolean isVideoMode) {
        mListener = listener;
        this.lineInfoMembers = lineInfoMembers;
        this.isConferenceMode = isConferenceMode;
        this.isVideoMode = isVideoMode;
    }

    /**
     * Reloads with no text filter.
     */
    public void setContactList(){
        setContactList("");
    }

    /**
     * Does nothing when there is no client connector; otherwise it starts an asynchronous reload,
     * so the list changes only after the worker posts back. Passing "notify" loads without a
     * filter and forces a full notifyDataSetChanged instead of a diff.
     */
    public void setContactList(String prefix) {
        if (ClientSingleton.getClassSingleton().getClientConnector() != null) {
            collectContacts(prefix);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        // A null item, which getItem returns for an empty list, also maps to the empty type.
        if(getItem(position) instanceof ContactInfo)
        return VIEW_CONTACT_TYPE;

        return VIEW_EMPTY_TYPE;
    }

    /**
     * Sorts in place. Names that start with a Latin letter, a digit or ASCII punctuation go after
     * all others, so "Борис" comes before "Anna". Within each group a default-locale Collator at
     * PRIMARY strength sets the order, so case and accents are ignored and "anna" ties with
     * "Anna".
     */
    private void sort(List<ContactInfo> contacts) {
                Collections.sort(contacts, new Comparator() {
                    final Collator usCollator = Collator.getInstance();

                    @Override
                    public int compare(Object o1, Object o2) {
                        // The strength is set again on every compare, with the same effect each
                        // time.
                        usCollator.setStrength(Collator.PRIMARY);
                        ContactInfo ti1 = (ContactInfo) o1;
                        ContactInfo ti2 = (ContactInfo) o2;
                        if (isLatin(ti1.toString()) && !isLatin(ti2.toString()))
                            return 1;
                        else if (!isLatin(ti1.toString()) && isLatin(ti2.toString()))
                            return -1;
                        return usCollator.compare(ti1.toString(), ti2.toString());
                    }
                });
    }

    /**
     * && binds tighter than ||, so this is true for a status from 1 to 5 that is not
     * STATUS_DISABLED, for STATUS_FAVORITE, or for any admin.
     */
    private boolean isMember(ContactInfo ti) {
        return !(ti.getStatus() == ContactInfo.STATUS_DISABLED)
                && ti.getStatus() >= 1
                && ti.getStatus() <= 5
                || (ti.getStatus() == ContactInfo.STATUS_FAVORITE
                    || ti.isAdmin());
    }

    /**
     * Empty text counts as non-Latin, so contacts with an empty display string sort into the first
     * group.
     */
    private boolean isLatin(String text) {
        //От "a" до "z" - ASCII  от 97 до 122
        //От "A" до "Z" - ASCII  от 65 до 90

        if (text.isEmpty()) return false;
        char firstA = text.charAt(0);
        // In ASCII, 33 to 57 runs from '!' to '9', so digits and common punctuation count as Latin
        // too.
        return firstA >= 65 && firstA <= 90 || firstA >= 97 && firstA <= 122 || firstA>=33 && firstA<=57;
    }

    /**
     * Worker-thread reload like collectContacts, but with no text filter and no duplicate check.
     * It keeps contacts that are not slots, are not on the line and can take this mode's call
     * kind, and it indexes them by getName. It then swaps mValues and posts the refresh.
     */
    private void pbxCollectContacts(final String prefix){
        final Handler handler = new Handler(Looper.getMainLooper());
        final String filterPrefix = prefix.toLowerCase().trim();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<ContactInfo> contacts=new ArrayList<ContactInfo>();
                    final List<ContactInfo> oldContacts = new ArrayList<ContactInfo>();

                    oldContacts.addAll(mValues);

                    for (final Iterator i = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos(); i.hasNext(); ) {
                        final ContactInfo ti = (ContactInfo) i.next();

                        // Line members and slots are skipped; the rest are kept only if they can
                        // take this mode's call kind.
                        if (!lineInfoMembers.isEmpty() && lineInfoMembers.contains(ClientSingleton.getClassSingleton().getUserID(ti))
                                || ti.isSlot()) {
                            //skip
                        } else if (isVideoMode && ti.canReceiveVideoCalls() || !isVideoMode && ti.canReceiveCalls()){
                            contacts.add(ti);
                        }
                    }

                    mMapIndexMembers.clear();
                    contactsIndexes.clear();
                    for (int position = 0; position < contacts.size(); position++) {
                        final ContactInfo ti = contacts.get(position);
                        final String key = ti.getName();
                        String index = "";
                        // Names of at most one character get no section entry but still get a
                        // position.
                        if (key.length() > 1) {
                            index = key.substring(0, 1).toUpperCase();

                            if (!mMapIndexMembers.containsKey(index))
                                mMapIndexMembers.put(index, position);
                        }
                        contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(ti), position);
                    }

                    // Same diff rule as in collectContacts: a diff only for a non-empty list no
                    // more than about ten times the old size.
                    if (!contacts.isEmpty() && (!contacts.isEmpty() || !oldContacts.isEmpty()) && contacts.size() / (oldContacts.isEmpty() ? 1 : oldContacts.size()) <= 10) {
                        objectDiffUtilCallback = new ContactsDiffUtilCallback(oldContacts, contacts);
                        productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                    }
                    else {
                        productDiffResult = null;
                    }

                    sort(contacts);
                    mValues.clear();
                    mValues.addAll(contacts);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (productDiffResult != null && !"notify".equals(filterPrefix)) {
                                productDiffResult.dispatchUpdatesTo(AddContactsRecyclerViewAdapter.this);
                            } else {
                                notifyDataSetChanged();
                            }

                            ClientSingleton.toLog(this.getClass().getSimpleName(), "Contacts adapter mValues=" + mValues.size());
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Starts a new thread on each call, so two quick calls can finish in either order. The worker
     * reads mValues as the old list, builds the new one from the connector, fills both maps and
     * the optional diff, then posts two runnables to the main looper: the first swaps mValues, the
     * second refreshes. A Handler runs them in posting order, so the refresh sees the new list.
     */
    private void collectContacts(final String prefix) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final String filterPrefix = prefix.toLowerCase().trim();
        new Thread(new Runnable() {
            @Override
            public void run() {

                // With no connector, the list is cleared on the main thread and the refresh below
                // falls back to notifyDataSetChanged.
                if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
                    productDiffResult = null;
                    handler.post(() -> mValues.clear());
                } else {
                    try {
                        List<ContactInfo> contacts = new ArrayList<ContactInfo>();
                            final List<ContactInfo> oldContacts = new ArrayList<ContactInfo>();
                        final List<String> uids = new ArrayList<String>();
                        List<ContactInfo> cnts = new ArrayList<ContactInfo>();

                        // Snapshot of the current rows, taken on the worker thread, used as the
                        // old side of the diff.
                        oldContacts.addAll(mValues);

                        for (final Iterator i = ClientSingleton.getClassSingleton().getClientConnector().getContactInfos(); i.hasNext(); ) {
                            final ContactInfo ti = (ContactInfo) i.next();

                            // A contact is dropped if it is already on the line, is a slot, cannot
                            // take this mode's call kind, repeats a user ID already accepted, has
                            // an empty display string, or has status 0 with no local ID.
                            if (!lineInfoMembers.isEmpty() && lineInfoMembers.contains(ClientSingleton.getClassSingleton().getUserID(ti))
                                    || ti.isSlot() ||
                                    (isVideoMode ? !ti.canReceiveVideoCalls() : !ti.canReceiveCalls()) ||
                                    uids.contains(ClientSingleton.getClassSingleton().getUserID(ti)) ||
                                    ti.toString() == null || ti.toString().isEmpty() ||
                                    (!lineInfoMembers.isEmpty() && lineInfoMembers.contains(ClientSingleton.getClassSingleton().getUserID(ti))) ||
                                    (ti.getStatus() == 0 && (ti.getLocalId() == null || ti.getLocalId().isEmpty()))) {
                                //skip
                            } else {
                                // A non-empty prefix other than "notify" is a case-insensitive
                                // substring match on display string, name, username or number, so
                                // "ann" matches "Joanna". In both branches a contact also needs a
                                // name other than "" and a global ID. Its user ID is then recorded
                                // to block duplicates.
                                if (filterPrefix != null && !filterPrefix.isEmpty() && !"notify".equals(filterPrefix)) {
                                    if (((ti.toString() != null && ti.toString().toLowerCase().contains(filterPrefix)) ||
                                            (ti.getName() != null && ti.getName().toLowerCase().contains(filterPrefix)) ||
                                            (ti.getUsername() != null && ti.getUsername().toLowerCase().contains(filterPrefix)) ||
                                            (ti.getNumber() != null && ti.getNumber().toLowerCase().contains(filterPrefix))) && !"".equals(ti.getName()) && ti.getGlobalId() != null) {
                                        uids.add(ClientSingleton.getClassSingleton().getUserID(ti));
                                        cnts.add(ti);
                                    }
                                } else if (!"".equals(ti.getName()) && ti.getGlobalId() != null) {
                                    uids.add(ClientSingleton.getClassSingleton().getUserID(ti));
                                    cnts.add(ti);
                                }

                            }
                        }

                        // Both maps are cleared even when no contact passes, so stale sections and
                        // positions disappear.
                        mMapIndexMembers.clear();
                        contactsIndexes.clear();

                        if (!cnts.isEmpty()) {
                            // Sorting comes before indexing, so stored positions match the rows
                            // that will be shown.
                            sort(cnts);

                            for (int position = 0; position < cnts.size(); position++) {
                                ContactInfo ti = cnts.get(position);

                                String index = "";
                                String nameStr = ti.toString();
                                // One-character names get no section entry, while getSection still
                                // returns their letter. isContainsKey therefore never matches
                                // them, and their header stays hidden.
                                if (nameStr.length() > 1) {
                                    index = nameStr.substring(0, 1).toUpperCase();

                                    if (!mMapIndexMembers.containsKey(index))
                                        mMapIndexMembers.put(index, contacts.size() + position);
                                }
                                contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(ti), contacts.size() + position);
                            }
                            contacts.addAll(cnts);
                        }

                        ClientSingleton.toLog(this.getClass().getSimpleName(), "Contacts mValues=" + contacts.size()
                                + " oldContacts=" + oldContacts.size()+" (cnts.size()/(oldContacts.isEmpty()?1:oldContacts.size()))="+(contacts.size()/(oldContacts.isEmpty()?1:oldContacts.size())));

                        // A diff is computed only when the new list is non-empty and the integer
                        // quotient new size / old size is at most 10, with an empty old list
                        // counted as 1. For example, old 5 and new 40 give 8, so a diff; old 2 and
                        // new 30 give 15, so a full refresh; old 0 and new 11 give 11, so a full
                        // refresh.
                        if (!contacts.isEmpty() && (!contacts.isEmpty() || !oldContacts.isEmpty()) && contacts.size() / (oldContacts.isEmpty() ? 1 : oldContacts.size()) <= 10) {
                            objectDiffUtilCallback = new ContactsDiffUtilCallback(oldContacts, contacts);
                            productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                        }
                        else {
                            productDiffResult = null;
                        }


                        // mValues is replaced on the main thread, ahead of the refresh runnable
                        // posted below.
                        handler.post(() -> {
                            mValues.clear();
                            mValues.addAll(contacts);
                        });

                    }catch (Exception e){
                        // Any failure drops the diff, so the refresh below becomes a full
                        // notifyDataSetChanged, and mValues keeps its old content.
                        productDiffResult = null;
                        e.printStackTrace();
                    }
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The "notify" prefix always forces a full refresh, even when a diff was
                        // computed.
                        if (productDiffResult != null && !"notify".equals(filterPrefix)) {
                            productDiffResult.dispatchUpdatesTo(AddContactsRecyclerViewAdapter.this);
                        }
                        else {
                            notifyDataSetChanged();
                        }
                        ClientSingleton.toLog(this.getClass().getSimpleName(), "Contacts adapter mValues=" + mValues.size());
                    }
                });
            }
        }).start();
    }


    /**
     * Returns the row of a contact by user ID from the last indexing pass, or -1 when the ID is
     * unknown.
     */
    public int getPosition(final String s) {
        if (contactsIndexes.get(s) == null) {
            return -1;
        }
        return contactsIndexes.get(s);
    }


    public void onResume() {
        isFragmentResumed = true;
    }

    public void onPause() {
        isFragmentResumed = false;
    }

    /**
     * Returns the backing list itself, not a copy, so callers see later reloads.
     */
    public List<ContactInfo> getValues(){
        return mValues;
    }

    /**
     * Returns the live selection list that conference-mode taps add to and remove from.
     */
    public List<ContactInfo> getSelectedContacts(){return checkedContactInfo;}

    /**
     * The section is the uppercased first character of the display string, or "" when that string
     * is empty.
     */
    private String getSection(ContactInfo ti) {
        String str = ti.toString();
        if (str.length() == 0)
            return "";
        String firstLetter = str.substring(0, 1);
        return firstLetter.toUpperCase();
    }

    /**
     * Contact rows get the full item layout and the listener. Other rows get the empty layout,
     * whose holder has only a section title and is flagged isEmpty.
     */
    @Override
    public AddContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_CONTACT_TYPE) {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_addcontacts_item, parent, false);
            return new AddContactViewHolder(mView, mListener);
        }
        else{
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_addempty_item, parent, false);
            return new AddContactViewHolder(mView);
        }
    }

    @Override
    public void onBindViewHolder(final AddContactViewHolder holder, int position) {
        final Object object = getItem(position);

        // Empty-layout holders and non-contact items are left as inflated.
        if (object == null || holder.isEmpty || !(object instanceof ContactInfo))
            return;

        final ContactInfo ti = (ContactInfo)object;
        String section = getSection(ti);

        holder.mItem = ti;
        // isContainsKey is true only for the first row of each letter. With Alex(0), Anna(1) and
        // Boris(2), headers show on rows 0 and 2.
        holder.bind(ti, position, section, isContainsKey(section, position));

    }

    @Override
    public void onBindViewHolder(AddContactViewHolder holder, int position, List<Object> payloads) {

        // With no payload, the row gets a full bind. Otherwise the section header is re-evaluated
        // and only the parts named by the payload codes are refreshed.
        if (payloads.isEmpty())
            onBindViewHolder(holder, position);
        else {
            if (getItem(position) instanceof ContactInfo) {
            holder.mItem = (ContactInfo) getItem(position);
            String section = getSection(holder.mItem);
            holder.setSectionName(section, isContainsKey(section, position));
            // payloads carry the codes of the changed contact fields
            for (Object payload : payloads) {
                // Payloads must be Integers because the cast unboxes them; a code with no case,
                // such as 2, does nothing.
                switch ((int) payload) {
                    case 0:
                        holder.updateAvatar();
                        break;
                    case 1:
                        holder.setStatus();
                        break;
                    case 3:
                        holder.setState();
                        break;
                    case 9:
                        holder.setName();
                        break;
                }
            }
        }
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public Object getItem(int position) {
        // Returns null only for an empty list; a position out of range still throws from List.get.
        if(mValues.isEmpty()) return null;
        return mValues.get(position);
    }

    @Override
    public void onViewRecycled(AddContactViewHolder holder) {
        // Listeners are removed only for holders that have ivAvatar, which are the contact rows;
        // bind sets them again when the holder is reused.
        if (holder.ivAvatar != null) {
            holder.ivAvatar.setOnClickListener(null);
            holder.mView.setOnClickListener(null);
            holder.mView.setOnLongClickListener(null);
        }
        super.onViewRecycled(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView=recyclerView;
    }

    @Override
    public void onViewAttachedToWindow(AddContactViewHolder holder) {
        // A row coming back on screen gets its avatar and presence refreshed even without a new
        // bind.
        holder.updateAvatar();
        holder.setState();
        super.onViewAttachedToWindow(holder);
    }

    public void searchContacts(String search) {
        ClientSingleton.toLog(this.getClass().getSimpleName(),  "SearchTaskClass searchContacts search " + " prefix="+search);

        // An empty search or a missing connector leaves the list as it is; otherwise the connector
        // search replaces the list asynchronously.
        if (ClientSingleton.getClassSingleton().getClientConnector() != null && !search.isEmpty()) {
            findContacts(search);
        }
    }

    /**
     * Filters the rows already in mValues on the calling thread, then replaces them and calls
     * notifyDataSetChanged, so it must run on the main thread. The prefix is matched as given
     * against lowercased fields, so it should already be lowercase. A null or empty prefix skips
     * every row and leaves the list empty.
     */
    public void searchInList(String prefix) {
        try {
            List<ContactInfo> contacts = new ArrayList<ContactInfo>();
            final List<String> uids = new ArrayList<String>();

            ClientSingleton.toLog(this.getClass().getSimpleName(), "SearchTaskClass Contacts doInBackground contacts=" + contacts.size());

            for (int i = 0; i < mValues.size(); i++) {
                if (mValues.get(i) instanceof ContactInfo) {
                    ContactInfo ti = (ContactInfo) mValues.get(i);

                    // A row is dropped when its user ID was already taken, its name is null, empty
                    // or "IT Admin", or its display string is empty.
                    if (uids.contains(ClientSingleton.getClassSingleton().getUserID(ti))
                            || ti.getName() == null || ti.getName().isEmpty()
                            || "IT Admin".equals(ti.getName())
                            || uids.contains(ClientSingleton.getClassSingleton().getUserID(ti))
                            || ti.toString() == null || ti.toString().isEmpty()
                            || prefix == null || prefix.isEmpty()) {

                    } else if ((ti.toString().toLowerCase().contains(prefix)
                            || (ti.getName() != null && ti.getName().toLowerCase().contains(prefix))
                            || (ti.getUsername() != null && ti.getUsername().toLowerCase().contains(prefix))
                            || (ti.getNumber() != null && ti.getNumber().toLowerCase().contains(prefix))
                    )) {
                        uids.add(ClientSingleton.getClassSingleton().getUserID(ti));
                        contacts.add(ti);
                    }
                }
            }

            // Uses ContactInfo's natural ordering, not the Latin-last comparator in sort().
            Collections.sort(contacts);

            mMapIndexMembers.clear();
            contactsIndexes.clear();

            for (int position = 0; position < contacts.size(); position++) {
                final ContactInfo ti = contacts.get(position);
                String key = ti.getName();

                // The section key falls back to the username when the name is missing.
                if (key == null || key.isEmpty())
                    key = ti.getUsername();

                String index = "";
                if (key.length() > 1) {
                    index = key.substring(0, 1).toUpperCase();

                    if (!mMapIndexMembers.containsKey(index))
                        mMapIndexMembers.put(index, position);
                }
                contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(ti), position);
            }

            ClientSingleton.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts=" + contacts.size());
            mValues.clear();
            mValues.addAll(contacts);
            notifyDataSetChanged();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches on a new thread and always replaces the list afterwards. If the search throws,
     * contacts keeps whatever was added before the failure, which may be nothing, and the view
     * shows that.
     */
    private void findContacts(final String prefix) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactInfo> contacts = new ArrayList<ContactInfo>();
                try {
                    final List<String> uids = new ArrayList<String>();

                    // A null result fails at cnts.size() and lands in the catch below.
                    final List<ContactInfo> cnts = ClientSingleton.getClassSingleton().getClientConnector().findContacts(prefix, 0, 20);

                    ClientSingleton.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter finded=" + cnts);

                    for (int i = 0; i < cnts.size(); i++) {
                        ContactInfo ti = cnts.get(i);

                        // Keeps the first result for each user ID.
                        if (!uids.contains(ClientSingleton.getClassSingleton().getUserID(ti))) {
                            contacts.add(ti);
                            uids.add(ClientSingleton.getClassSingleton().getUserID(ti));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                Collections.sort(contacts);

                mMapIndexMembers.clear();
                contactsIndexes.clear();

                for (int position = 0; position < contacts.size(); position++) {
                    ContactInfo ti = contacts.get(position);
                    String index = "";
                    String key = ti.getName();

                    if (key == null || key.isEmpty())
                        key = ti.getUsername();

                    if (key.length() > 1) {
                        index = key.substring(0, 1).toUpperCase();
                        if (!mMapIndexMembers.containsKey(index))
                            mMapIndexMembers.put(index, position);
                    }
                    contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(ti), position);
                }

                ClientSingleton.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts=" + contacts.size());

                // The list swap and notifyDataSetChanged run together in one main-thread runnable.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mValues.clear();
                        mValues.addAll(contacts);
                        notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * True when pos is the first row stored for key. A missing key gives -1, which never equals a
     * row, and any exception becomes false.
     */
    private boolean isContainsKey(String key, int pos) {
        try {
            int index = mMapIndexMembers.get(key) != null ? mMapIndexMembers.get(key) : -1;
            return index == pos;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Inner class, so it reads the adapter's mode flags and selection list directly.
     */
    class AddContactViewHolder extends RecyclerView.ViewHolder {
        private ContactInfo mItem;
        public AvatarImageView ivAvatar;
        private MyImageView ivContactState;
        private LinearLayout llContactState;
        private LinearLayout llUserNameSingle;
        private LinearLayout llUserNameDouble;
        public TextView tvUserName;
        private TextView tvUserNameSingle;
        private TextView tvUserGroup;
        private final TextView mSectionName;
        private OnListFragmentInteractionListener mListener;
        private MyImageView cbSelectItem;
        /**
         * True only for holders built for the empty layout; onBindViewHolder skips them.
         */
        public boolean isEmpty=false;
        public View mView;
        private boolean isShowSelection;
        private int position;

        /**
         * Holder for the empty layout. Only the section title is looked up, so the other view
         * fields stay null, and the null checks in the setters turn those calls into no-ops.
         */
        public AddContactViewHolder(View view) {
            super(view);
            mView = view;

            mSectionName = mView.findViewById(R.id.section_title);

            isEmpty=true;
        }

        /**
         * Looks up every view of the contact layout. cbSelectItem is null-checked in bind, so a
         * layout without it still binds.
         */
        public AddContactViewHolder(View view, OnListFragmentInteractionListener listener) {
            super(view);
            mView = view;
            ivAvatar = view.findViewById(R.id.ivAvatar);
            ivContactState = view.findViewById(R.id.ivSessionState);
            llContactState = view.findViewById(R.id.llContactState);
            llUserNameSingle = view.findViewById(R.id.llUserNameSingle);
            llUserNameDouble = view.findViewById(R.id.llUserNameDouble);
            tvUserName = view.findViewById(R.id.tvUserName);
            tvUserNameSingle = view.findViewById(R.id.tvUserNameSingle);
            tvUserGroup = view.findViewById(R.id.tvUserGroup);
            mSectionName = view.findViewById(R.id.section_title);
            mListener = listener;
            cbSelectItem=view.findViewById(R.id.cbSelectItem);
        }

        /**
         * position records where the row was bound; the selection click refreshes the current adapter position.
         */
        public void bind(ContactInfo ti, int position, String sectionName, boolean isShow) {
            mItem = ti;
            this.isShowSelection = isShow;
            this.position = position;
            setName();
            setState();
            setStatus();
            updateAvatar();

            setSectionName(sectionName, isShow);

            // In conference mode the trailing icon shows a check for selected contacts and nothing
            // otherwise. A tap flips the contact's place in the selection list and rebinds the
            // row.
            if (isConferenceMode && cbSelectItem != null) {
                boolean isChecked=isChecked(mItem);
                cbSelectItem.setImageBitmap(!isChecked ? null : ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_addcontact_check));
                mView.setOnClickListener((view)->{
                    boolean isChecked1=isChecked(mItem);
                    // getAdapterPosition is read at click time, so the rebind reaches the row's
                    // current place even if it moved after bind.
                    setChecked(mItem, getAdapterPosition(), !isChecked1);//onClick change resource
                });
            }
            else {
                // Outside conference mode the icon is a phone, and a tap hands the contact to
                // onTransferCall inside an Intent under "contactId".
                if (cbSelectItem != null){
                    cbSelectItem.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.ic_addcontact_phone));
                }
                mView.setOnClickListener((view)->{
                    if(mListener!=null) {
                        try {
                            Intent intent = new Intent();
                            intent.putExtra("contactId", mItem);
                            mListener.onTransferCall(intent);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                mView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (mListener != null) {
                            mListener.onListLongClickFragmentInteraction(mItem);
                        }
                        // Returning true consumes the long click, so the tap handler does not
                        // also run.
                        return true;
                    }
                });
            }
        }

        public void bind(){
        }

        /**
         * Both name views get the display string. Posting runs the update on the UI thread and
         * reads mItem only when it runs, so a rebind before then shows the newer item.
         * tvUserNameSingle is taken to exist whenever tvUserName does.
         */
        public void setName(){
            if (tvUserName == null)
                return;
            tvUserName.post(new Runnable() {
                @Override
                public void run() {
                    tvUserName.setText(mItem.toString());
                }
            });
            tvUserNameSingle.post(new Runnable() {
                @Override
                public void run() {
                    tvUserNameSingle.setText(mItem.toString());
                }
            });
        }

        public void setSectionName(String sectionName, boolean isShow) {
            // INVISIBLE keeps the header's space, so rows keep the same height whether the header
            // shows or not.
            mSectionName.setText(sectionName);
            if (isShow) {
                mSectionName.setVisibility(View.VISIBLE);
            } else {
                mSectionName.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Members of the list and admins get the single-line name layout; others get the two-line
         * layout with a status line. Visibility is changed only when it differs from the target.
         */
        public void setStatus() {
            if (tvUserGroup == null)
                return;
            tvUserGroup.post(new Runnable() {
                @Override
                public void run() {
                    if (ClientSingleton.getClassSingleton().isMemberOfList(mItem) || (mItem.isAdmin())) {
                        if (llUserNameDouble.getVisibility() == View.VISIBLE)
                            llUserNameDouble.setVisibility(View.GONE);
                        if (llUserNameSingle.getVisibility() == View.GONE)
                            llUserNameSingle.setVisibility(View.VISIBLE);
                    } else {
                        String status = mItem.getDescription();

                        // Known statuses replace the description with a fixed string; status -1
                        // shows the phone-book label.
                        if (mItem.getStatus() == ContactInfo.STATUS_NOTAUTH) {
                            status = ClientSingleton.getApplicationContext().getString(R.string.contact_noauth);
                        }else if (mItem.getStatus() == ContactInfo.STATUS_REQUESTED) {
                            status = ClientSingleton.getApplicationContext().getString(R.string.requestAuth);
                        }else if (mItem.getStatus() == ContactInfo.STATUS_WAITING) {
                            status = ClientSingleton.getApplicationContext().getString(R.string.requestWaitingForAuth);
                        }else if (mItem.getStatus() == -1) {
                            status = ClientSingleton.getApplicationContext().getString(R.string.phoneBooksContacts);
                        }
                        else if (mItem.getStatus() == ContactInfo.STATUS_DISABLED) {
                            status = ClientSingleton.getApplicationContext().getString(R.string.contact_blocked);
                        }

                        // With no description and no known status, the line shows the contact
                        // label followed by the app name.
                        if (status == null || status.isEmpty()) {
                            status = ClientSingleton.getApplicationContext().getString(R.string.contact_contact) + " " + ClientSingleton.getApplicationContext().getString(R.string.app_name);
                        }

                        if (llUserNameDouble.getVisibility() == View.GONE)
                            llUserNameDouble.setVisibility(View.VISIBLE);
                        if (llUserNameSingle.getVisibility() == View.VISIBLE)
                            llUserNameSingle.setVisibility(View.GONE);
                        tvUserGroup.setText(status);
                    }
                }
            });
        }

        /**
         * The indicator hides for an unknown or offline state, for pending requests in either
         * direction, and for admins. Otherwise it shows the cached state bitmap, or hides again
         * when the cache has none.
         */
        public void setState(){
            if (ivContactState != null) {
                ivContactState.post(new Runnable() {
                    @Override
                    public void run() {
                        int resState = mItem != null ? mItem.getState() : ContactInfo.STATE_UNDEFINED;
                        // A null mItem yields STATE_UNDEFINED, which short-circuits before
                        // getStatus is called.
                        if (resState == ContactInfo.STATE_UNDEFINED || resState == ContactInfo.STATE_OFFLINE || mItem.getStatus() == ContactInfo.STATUS_REQUESTED|| mItem.getStatus() == ContactInfo.STATUS_WAITING|| (mItem.isAdmin())) {
                            if (llContactState.getVisibility() == View.VISIBLE)
                                llContactState.setVisibility(View.INVISIBLE);
                        } else {
                            if (llContactState.getVisibility() == View.INVISIBLE)
                                llContactState.setVisibility(View.VISIBLE);
                            final Bitmap resourceBitmap = ClientSingleton.getClassSingleton().getImageCache().getResourceStateBitmap(mItem);
                            if (resourceBitmap == null) {
                                if (llContactState.getVisibility() == View.VISIBLE)
                                    llContactState.setVisibility(View.INVISIBLE);
                            } else {
                                if (llContactState.getVisibility() == View.INVISIBLE)
                                    llContactState.setVisibility(View.VISIBLE);
                                ivContactState.setImageBitmap(resourceBitmap);
                            }
                        }
                    }
                });
            }
        }

        public void updateAvatar() {
            if (ivAvatar == null || ivAvatar == null) return;
            // Posting defers the avatar load to the UI thread, and setObjectInfo gets whatever
            // mItem is when the runnable runs.
            ivAvatar.post(() -> ivAvatar.setObjectInfo(mItem));
        }
    }

    /**
     * Adds the contact without duplicates or removes it, then notifyItemChanged rebinds the row so
     * bind redraws the check icon from isChecked. Removing a contact that was not selected only
     * triggers the rebind.
     */
    private void setChecked(final ContactInfo contact,final int position, final boolean isCheckedNow) {
        if(isCheckedNow) {
            if (!checkedContactInfo.contains(contact))
                checkedContactInfo.add(contact);
        }
        else{
            checkedContactInfo.remove(contact);
        }
        notifyItemChanged(position);
    }

    public boolean isChecked(ContactInfo ci){
        // Relies on equals through List.contains, the same test setChecked uses.
        return checkedContactInfo.contains(ci);
    }
}
