/*
 * Builds a tickable contact list in a background task and feeds it to a RecyclerView. The
 * constructor copies the given contacts, decides which start ticked and at once calls setContacts,
 * which runs CollectTask. collect filters either the copied members or all contacts, drops
 * repeated user ids and sorts. onPostExecute then swaps the result into mValues and rebuilds
 * mMapIndex, the first row of each section letter. The rows get this adapter and use isChecked and
 * setChecked, while the host reads the final choice from getCheckedContacts. The first non-empty
 * result makes the host's addScrollListener run once.
 */
package smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.addcontact.holder.ViewHolder;

/**
 * The contacts to tick for a group chat, one section letter per first letter, the chosen ones
 * first. While administrators are chosen the list holds the chat's members and the current
 * administrators are ticked; otherwise it holds the company's users (and, if the host asks, the
 * other contacts with a phone number) and the members are ticked.
 */
public class GetCheckedContactsAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Rows shown, in order; replaced only in onPostExecute on the UI thread, the same thread that
     * binds rows and asks getItemCount.
     */
    private final List<ContactInfo> mValues = new ArrayList<>();
    /**
     * Private copy of the contacts passed in: the only source in onlyMembers mode, and the key for
     * sorting these contacts to the top.
     */
    private final List<ContactInfo> members = new ArrayList<>();
    /**
     * Ticked contacts; getCheckedContacts returns this very list, so a caller holding it sees
     * later ticks as well.
     */
    private final List<ContactInfo> checked = new ArrayList<>();
    /**
     * Section letter to the first row index with that letter, in row order; onBindViewHolder shows
     * a letter header only on that row.
     */
    private final LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();
    private final OnAddContactListener mListener;
    /**
     * False when the constructor got null members; exposed through isWithMembers.
     */
    private final boolean withMembers;
    /**
     * Forced true while administrators are chosen, so then only the chat's members are offered.
     */
    private final boolean onlyMembers;
    /**
     * Makes sure the host's addScrollListener is called at most once.
     */
    private boolean firstRowsShown;

    /**
     * members: the contacts chosen so far; null makes a list of single picks without ticks.
     * onlyMembers: list the given contacts only.
     */
    public GetCheckedContactsAdapter(List<ContactInfo> members, OnAddContactListener listener, boolean onlyMembers) {
        mListener = listener;
        withMembers = members != null;
        this.onlyMembers = onlyMembers || (listener != null && listener.isAddAdministrators());
        if (members != null) {
            this.members.addAll(members);
        }
        // In admin mode only members whose user id is in the host's admin list start ticked, and a
        // null admin list ticks none; otherwise every given member starts ticked.
        if (listener != null && listener.isAddAdministrators()) {
            List<String> admins = listener.getListOfAdmins();
            for (ContactInfo member : this.members) {
                if (admins != null && admins.contains(ClientSingleton.getClassSingleton().getUserID(member))) {
                    checked.add(member);
                }
            }
        } else {
            checked.addAll(this.members);
        }
        // First full load; with no client connector yet it does nothing and the list stays empty
        // until setContacts is called again.
        setContacts("");
    }

    public boolean isWithMembers() {
        return withMembers;
    }

    public boolean isChecked(ContactInfo contactInfo) {
        return checked.contains(contactInfo);
    }

    /**
     * Adding skips a contact already ticked; removing one that is not ticked changes nothing. Only
     * the row at position is redrawn, so position must be that contact's row.
     */
    public void setChecked(ContactInfo contactInfo, int position, boolean check) {
        if (check) {
            if (!checked.contains(contactInfo)) {
                checked.add(contactInfo);
            }
        } else {
            checked.remove(contactInfo);
        }
        notifyItemChanged(position);
    }

    public List<ContactInfo> getCheckedContacts() {
        return checked;
    }

    /**
     * Passes a single pick straight to the host; with no host it is dropped.
     */
    public void addContact(ContactInfo contactInfo) {
        if (mListener != null) {
            mListener.onAddContact(contactInfo);
        }
    }

    public List<ContactInfo> getValues() {
        return mValues;
    }

    /**
     * Lists the contacts matching the text (name, shown name or number); "" lists all. The list is
     * built off the UI thread.
     */
    public void setContacts(String searchText) {
        // Without a connector no task starts and the rows shown stay as they are.
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return;
        }
        // A null text is searched as "", which lists everything.
        new CollectTask().execute(searchText == null ? "" : searchText);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_contact_item, parent, false);
        return new ViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ContactInfo contactInfo = mValues.get(position);
        String section = getSection(contactInfo);
        holder.mItem = contactInfo;
        // The header letter shows only when this row is the one mMapIndex holds for its letter.
        Integer sectionPosition = mMapIndex.get(section);
        holder.bind(section, sectionPosition != null && sectionPosition == position, position);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * First character of the shown name, upper-cased; an empty name falls into the "" section.
     */
    private static String getSection(ContactInfo contactInfo) {
        String name = contactInfo.toString();
        return name.isEmpty() ? "" : name.substring(0, 1).toUpperCase();
    }

    private List<ContactInfo> collect(String searchText) {
        Predicate<ContactInfo> textFilter = ClientSingleton.getClassSingleton().getContactInfoByPrefixFilter(searchText);
        Stream<ContactInfo> source;
        if (onlyMembers) {
            source = new ArrayList<>(members).stream();
        } else {
            ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
            String myId = connector == null ? null : connector.getUserId();
            boolean withOutUsers = mListener != null && mListener.isWithOutUsers();
            boolean withExternal = mListener != null && mListener.isWithExternalContacts();
            boolean withOutSlots = mListener != null && mListener.isWithOutSlots();
            // From all contacts, keep those with a non-empty name that are not flagged admin and
            // are not the current user, and drop slots if the host asks. Users stay unless the
            // host leaves users out or their status is 3; non-users stay only if external contacts
            // are wanted, they are no feature and they have at least one number. A null host thus
            // gives users only.
            source = ClientSingleton.getClassSingleton().getContactInfosStream()
                    .filter(contactInfo -> contactInfo.getName() != null && !contactInfo.getName().isEmpty())
                    .filter(contactInfo -> !contactInfo.isAdmin())
                    .filter(contactInfo -> myId == null || !myId.equals(ClientSingleton.getClassSingleton().getUserID(contactInfo)))
                    .filter(contactInfo -> !withOutSlots || !contactInfo.isSlot())
                    .filter(contactInfo -> contactInfo.isUser()
                            ? !withOutUsers && MobileApplication.getContactStatus(contactInfo) != 3
                            : withExternal && !contactInfo.isFeature() && !contactInfo.getPhoneNumbers().isEmpty());
        }
        // User ids seen so far: the first contact with an id, in source order, is kept and later
        // ones with the same id are dropped.
        List<String> ids = new ArrayList<>();
        return source
                .filter(textFilter)
                .filter(contactInfo -> {
                    String id = ClientSingleton.getClassSingleton().getUserID(contactInfo);
                    if (ids.contains(id)) {
                        return false;
                    }
                    ids.add(id);
                    return true;
                })
                .sorted(Comparator.<ContactInfo, Boolean>comparing(contactInfo -> !members.contains(contactInfo))
                        .thenComparing(contactInfo -> contactInfo.toString().toLowerCase()))
                .collect(Collectors.toList());
    }

    /**
     * collect runs in doInBackground off the UI thread; onPostExecute runs on the UI thread, where
     * the rows may safely be replaced.
     */
    class CollectTask extends AsyncTask<String, Void, List<ContactInfo>> {

        @Override
        protected List<ContactInfo> doInBackground(String... strings) {
            try {
                return collect(strings[0]);
            } catch (Exception e) {
                // On failure the error is logged and null returned, so onPostExecute keeps the
                // previous rows.
                MobileApplication.errorToLog(e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ContactInfo> result) {
            if (result == null) {
                return;
            }
            mValues.clear();
            mValues.addAll(result);
            mMapIndex.clear();
            // putIfAbsent keeps the first row of each letter: rows Zoe, Adam, Zack give Z→0 and
            // A→1, so Zack gets no header.
            for (int i = 0; i < mValues.size(); i++) {
                mMapIndex.putIfAbsent(getSection(mValues.get(i)), i);
            }
            notifyDataSetChanged();
            // Only the first non-empty result, and only with a host, triggers addScrollListener.
            if (!firstRowsShown && !mValues.isEmpty() && mListener != null) {
                firstRowsShown = true;
                mListener.addScrollListener();
            }
        }
    }
}
