/*
 * Builds and filters the contact list for the create-session screen. collectContacts runs on a
 * pool thread and splits eligible contacts into favorites, users and the rest. It sorts each
 * group, puts a header item before each non-empty group, and records where each initial letter
 * first appears and where each contact sits, then posts the new list to the main thread.
 * searchInList keeps a copy of the full list in mSearchValues and sends non-empty text through a
 * debounced RxJava subject, which replaces the rows with matches; empty text restores the copy and
 * reloads. onBindViewHolder uses the letter maps to mark the first row of each section.
 */
package smile.ringotel.it.fragments.fragment_sessions.createsession;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.android.api.util.threadpool.update.UpdateThreadPoolManager;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.util.Utils;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.createsession.sessionholder.ViewHolder;

public class CreateSessionRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Rows currently shown; the list load and the search replace its contents on the main thread.
     */
    private final List<AddItemObject> mValues = new ArrayList<>();
    /**
     * Copy of the full list taken by the first search, so later searches filter the complete set;
     * cleared on reload and on detach.
     */
    private final List<AddItemObject> mSearchValues = new ArrayList<>();
    /**
     * For each group, maps an uppercase initial to the adapter position of the first contact with
     * it; isContainsKey reads all three maps.
     */
    private LinkedHashMap<String, Integer> mMapIndexFavorites = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> mMapIndexMembers = new LinkedHashMap<>();
    private LinkedHashMap<String, Integer> mMapIndexNaMembers = new LinkedHashMap<>();
    /**
     * User id to adapter position, filled by setMapIndex and by the search, and read by
     * getPosition.
     */
    private final Map<String, Integer> contactsIndexes = new HashMap<>();
    private final OnSessionsListener mListener;
    private final int VIEW_EMPTY_TYPE = 0;
    private final int VIEW_CONTACT_TYPE = 1;
    private View mView;
    private PublishSubject<String> mPublishSubject;
    private CompositeDisposable disposables = new CompositeDisposable();
    List<AddItemObject> oldContacts = new ArrayList<>();

    public CreateSessionRecyclerViewAdapter(OnSessionsListener listener) {

        mListener = listener;
        // Stable ids make RecyclerView rely on getItemId giving the same id to the same row across
        // notifyDataSetChanged.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        AddItemObject addItemObject = getItem(position);
        if (addItemObject==null) {
        } else {
            if (addItemObject.getItem() instanceof ContactInfo) {
                return (addItemObject.getItem().hashCode());
            }
        }
        return Integer.MAX_VALUE + 1L + position;
    }

    public void updateContactList(){
        collectContacts();
    }

    @Override
    public int getItemViewType(int position) {
        // Header rows and the empty-list case use VIEW_EMPTY_TYPE, which selects the empty item
        // layout.
        AddItemObject addItemObject = getItem(position);
        if (addItemObject==null) {
        } else {
            if (addItemObject.getItem() instanceof ContactInfo) {
                return VIEW_CONTACT_TYPE;
            }
        }
        return VIEW_EMPTY_TYPE;
    }

    /**
     * Names starting with a non-Latin character sort before Latin ones, for example "Борис" before
     * "Anna". Within one class the collator uses PRIMARY strength, so case and accents are
     * ignored. Any exception, such as a non-contact item, makes compare return -1.
     */
    private void sort(final List<AddItemObject> items) throws Exception {
        Collections.sort(items, new Comparator<AddItemObject>() {
            final Collator usCollator = Collator.getInstance();

            public int compare(AddItemObject one, AddItemObject other) {
                try {
                    usCollator.setStrength(Collator.PRIMARY);

                    ContactInfo left = (ContactInfo) one.getItem();
                    ContactInfo right = (ContactInfo) other.getItem();
                    if (isLatin(left.toString()) && !isLatin(right.toString())) {
                        return 1;
                    } else if (!isLatin(left.toString()) && isLatin(right.toString())) {
                        return -1;
                    } else {
                        return usCollator.compare(left.toString(), right.toString());
                    }
                } catch (Exception e) {
                    return -1;
                }
            }
        });
    }

    /**
     * Counts the ASCII letters and the range '!'..'9' as Latin, which includes digits and most
     * punctuation. An empty string is not Latin.
     */
    private boolean isLatin(String value) {
        if (value.isEmpty()) {
            return false;
        }
        char c = value.charAt(0);
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '!' && c <= '9')) {
            return true;
        }
        return false;
    }

    private void collectContacts() {

        Log.e(this.getClass().getSimpleName(), "stateChanged collectContacts=");
        // The body runs on a pool thread. The group lists are synchronized because the parallel
        // stream's forEach adds to them from several threads.
        UpdateThreadPoolManager.getInstance().execute(() -> {
            final List<AddItemObject> ncontacts = new ArrayList<>();
            Log.e(this.getClass().getSimpleName(), "stateChanged collectContacts UpdateThreadPoolManager");
            // Without a connector ncontacts stays empty, and the post below still clears the shown
            // list.
            if (ClientSingleton.getClassSingleton().getClientConnector() != null) {
                try {

                    oldContacts.clear();
                    oldContacts.addAll(mValues);
                    final List<AddItemObject> lfavorites = Collections.synchronizedList(new ArrayList<>());
                    final List<AddItemObject> lmembers = Collections.synchronizedList(new ArrayList<>());
                    final List<AddItemObject> lnamembers = Collections.synchronizedList(new ArrayList<>());

                    ClientSingleton.toLog(this.getClass().getSimpleName(), "AsyckTaskClass canChat = " + ClientSingleton.getClassSingleton().getClientConnector().canChat());


                    if(MobileApplication.hasSMSTrunks()) {
                        // With SMS trunks, single-party sessions that pass the status and
                        // input-pane checks contribute their party, skipping features and slots
                        // and keeping only parties with an SMS number; distinctByKey keeps one
                        // entry per user id.
                        lnamembers.addAll(ClientSingleton.getClassSingleton().getSessiontInfosStream().parallel()
                                .filter(sessionInfo -> {
                                    if (sessionInfo.getStatus() == -3 && sessionInfo.getParties().size() == 1
                                            && ClientSingleton.getClassSingleton().isShowChatInputMessagePane(sessionInfo)) {
                                        return true;
                                    }
                                    return false;
                                }).map(sessionInfo -> {
                                    return sessionInfo.getParties().get(0);
                                }).filter(contactInfo -> {
                                    if (contactInfo.isFeature() || contactInfo.isSlot()) {
                                        return false;
                                    } else {
                                        return true;
                                    }
                                }).filter(contactInfo -> {
                                    return contactInfo.hasSMSNumber();
                                }).filter(ClientSingleton.getClassSingleton().distinctByKey(ContactInfo::getUserID)).map(AddItemObject::new).collect(Collectors.toList()));
                    }

                    // Drops status 0 contacts without a local id, users when the connector cannot
                    // chat, and contacts lacking a name, global id or display text; then keeps
                    // those that can receive messages or have an SMS number while trunks exist.
                    ClientSingleton.getClassSingleton().getContactInfosStream().parallel().filter(contactInfo -> {
                        if (contactInfo.getStatus() == 0 && ((contactInfo.getLocalId() == null) || contactInfo.getLocalId().isEmpty()))
                            return false;

                        if (!ClientSingleton.getClassSingleton().getClientConnector().canChat() && contactInfo.isUser())
                            return false;

                        if ((contactInfo.getName() == null) || contactInfo.getName().isEmpty() || "".equals(contactInfo.getName()) || contactInfo.getGlobalId() == null || contactInfo.toString().isEmpty()) {
                            return false;
                        }
                        return true;

                    }).filter(contactInfo -> {
                        return contactInfo.canReceiveMessages() || (contactInfo.hasSMSNumber() && MobileApplication.hasSMSTrunks());
                    }).forEach(contactInfo -> {
                        try {
                            // Favorites are checked first, so a favorite user goes only into the
                            // favorites group.
                            if (contactInfo.isFavorite()) {
                                lfavorites.add(new AddItemObject(contactInfo));
                            } else if (contactInfo.isUser()) {
                                lmembers.add(new AddItemObject(contactInfo));
                            } else {
                                lnamembers.add(new AddItemObject(contactInfo));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });

                    // Fresh maps on each build, so initials from an earlier build cannot mark rows
                    // in this one.
                    mMapIndexFavorites = new LinkedHashMap<>();
                    mMapIndexMembers = new LinkedHashMap<>();
                    mMapIndexNaMembers = new LinkedHashMap<>();

                    if (!lfavorites.isEmpty()) {
                        // The header is added first, so ncontacts.size() is already the first
                        // contact's position. Example: 3 favorites put the header at 0 and contacts
                        // at 1-3, then the members header at 4 and the first member at 5.
                        ncontacts.add(new AddItemObject(0));
                        setMapIndex(lfavorites, mMapIndexFavorites, ncontacts.size());
                        ncontacts.addAll(lfavorites);
                    }

                    if (!lmembers.isEmpty()) {
                        // Same pattern as the favorites: header first, so ncontacts.size() is the
                        // first member's position.
                        ncontacts.add(new AddItemObject(1));
                        setMapIndex(lmembers, mMapIndexMembers, ncontacts.size());
                        ncontacts.addAll(lmembers);
                    }

                    if (!lnamembers.isEmpty()) {
                        ncontacts.add(new AddItemObject(2));
                        setMapIndex(lnamembers, mMapIndexNaMembers, ncontacts.size());
                        ncontacts.addAll(lnamembers);
                    }

                    // Clearing the snapshot makes the next search copy the rebuilt list, not the
                    // old one.
                    if (!mSearchValues.isEmpty()) {
                        mSearchValues.clear();
                    }

                    Log.e(this.getClass().getSimpleName(), "stateChanged collectContacts cnts=" + ncontacts.size());
                } catch (Exception e) {
                    MobileApplication.errorToLog(e);
                }
            }
            // The swap and notifyDataSetChanged are posted to the main looper because RecyclerView
            // must be updated on the UI thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                mValues.clear();
                mValues.addAll(ncontacts);
                notifyDataSetChanged();
            });
        });
    }

    /**
     * Sorts list in place, then records positions offset by size, the adapter position of the
     * list's first item. Example: size 5 with sorted "Adam", "Alex", "Ben" maps A to 5 and B to 7,
     * and puts 5, 6 and 7 under the three user ids.
     */
    private void setMapIndex(final List<AddItemObject> list, final LinkedHashMap<String, Integer> map, int size) {
        try {
            // If sorting throws, the list keeps its current order and indexing still goes on.
            sort(list);
        } catch (Exception e) {
            e.printStackTrace();
        }

        for (int i = 0; i < list.size(); i++) {
            final AddItemObject addItemObject = list.get(i);
            if (addItemObject != null && addItemObject.getItem() instanceof ContactInfo) {
                String str = addItemObject.toString();
                String section = null;
                if (str != null && !str.isEmpty()) {
                    section = String.valueOf(str.charAt(0)).toUpperCase();
                }
                // Only the first contact of each letter is stored, so the map holds section
                // starts.
                if (section != null && !map.containsKey(section)) {
                    map.put(section, size + i);
                }

                contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID((ContactInfo) addItemObject.getItem()), size + i);
            }
        }
    }

    public int getPosition(final String key) {
        // Returns -1 for an unknown key.
        if (contactsIndexes.get(key) == null) {
            return -1;
        }
        return contactsIndexes.get(key);
    }

    public List<AddItemObject> getValues() {
        return mValues;
    }

    private String getSection(ContactInfo contactInfo) {
        String str = contactInfo.toString();
        // An empty display string gives "", which never matches a map key, since setMapIndex
        // stores only non-empty sections.
        return str.length() == 0 ? "" : str.substring(0, 1).toUpperCase();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Contact rows get the listener for taps; header rows use the empty item layout and no
        // listener.
        if (viewType == VIEW_CONTACT_TYPE) {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.contactsaddtogroupitem, parent, false);
            return new ViewHolder(mView, mListener);
        } else {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_contacts_empty_item, parent, false);
            return new ViewHolder(mView);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        AddItemObject addItemObject = getItem(position);
        // getItem returns null only when the list is empty.
        if (addItemObject==null) {
            return;
        }
        holder.mItem = addItemObject;

        if (addItemObject.getItem() instanceof ContactInfo) {
            String prefix = getSection((ContactInfo) addItemObject.getItem());
            // The flag is true when this position is the first of its letter in any group, so the
            // holder shows the letter only at a section start.
            holder.bind(prefix, isContainsKey(prefix, position));
        } else {
            holder.bind();
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public AddItemObject getItem(int index) {
        // An empty list gives null instead of throwing.
        return mValues.isEmpty() ? null : mValues.get(index);
    }

    public String getSectionName(int index) {
        // A negative index gives "" without touching the list.
        if (index < 0) {
            return "";
        }
        AddItemObject addItemObject = getItem(index);
        if (addItemObject.getItem() instanceof ContactInfo) {
            ContactInfo info = (ContactInfo) addItemObject.getItem();
            if (info.toString().isEmpty()) {
                return "";
            }
            return info.toString().substring(0, 1).toLowerCase();
        }
        return "";
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        Log.e(this.getClass().getSimpleName(), "collectContacts onAttachedToRecyclerView=" + mValues.size());
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        Log.e(this.getClass().getSimpleName(), "collectContacts onDetachedFromRecyclerView=" + mValues.size());
        // Disposes the search subscription and drops the subject and the snapshot, so a later
        // search builds a new chain through initObservable.
        if (disposables != null) {
            disposables.clear();
            disposables.dispose();
            disposables = null;
        }
        mPublishSubject = null;
        mSearchValues.clear();
    }

    public void searchContacts(String filterString) {
        searchInList(filterString);
    }

    /**
     * Synchronized, so the snapshot check and copy are not interleaved between calls.
     */
    public synchronized void searchInList(String prefix) {
        // Only the first search copies mValues; later ones keep filtering that same full set, not
        // the last results.
        if (mSearchValues.isEmpty()) {
            mSearchValues.addAll(mValues);
        }
        if (prefix.isEmpty()) {
            // After 200 ms on the GUI thread, restores the full list and then runs a reload, which
            // also clears the snapshot.
            TimerExecutor.getInstance().setMyAction(() -> {
                mValues.clear();
                mValues.addAll(mSearchValues);
                notifyDataSetChanged();
                collectContacts();
            }).startWithDelayInGUIThread(200);
            return;
        }

        // The subject is created lazily and again after an error or a detach has set it to null.
        if (mPublishSubject == null) {
            initObservable();
        }
        mPublishSubject.onNext(prefix);
    }

    private void initObservable() {
        mPublishSubject = PublishSubject.create();
        if (disposables == null) {
            disposables = new CompositeDisposable();
        }
        // debounce waits 200 ms, so only the text left after a pause is searched. switchMap drops
        // a search that is still pending when newer text arrives. The search and
        // notifyDataSetChanged run on the main thread.
        disposables.add(mPublishSubject.debounce(200, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).switchMap(prefix -> {
                    // Rebuilds the section data for the filtered list: all initials go into
                    // mMapIndexMembers at their result positions and the other maps are emptied.
                    // Results "Bob", "Bill", "Carl" give B at 0 and C at 2.
                    List result = Utils.findContactsInList(mSearchValues, prefix);
                    mMapIndexMembers.clear();
                    mMapIndexFavorites.clear();
                    mMapIndexNaMembers.clear();
                    for (int i = 0; i < result.size(); i++) {
                        AddItemObject addItemObject = (AddItemObject) result.get(i);
                        String section = addItemObject.toString().substring(0, 1).toUpperCase();
                        if (!mMapIndexMembers.containsKey(section)) {
                            mMapIndexMembers.put(section, i);
                        }
                        contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID((ContactInfo) addItemObject.getItem()), i);
                    }
                    Log.d(this.getClass().getSimpleName(), "searchInList prefix = " + prefix + " contacts = " + result);
                    mValues.clear();
                    mValues.addAll(result);
                    // The emitted list only triggers notifyDataSetChanged in the subscriber;
                    // mValues is already replaced.
                    return Observable.just(result);
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> notifyDataSetChanged(),
                        e -> {
                            e.printStackTrace();
                            // An error ends this chain; clearing the subject makes the next search
                            // build a new one.
                            mPublishSubject = null;
                        }));
    }

    /**
     * A missing key gives -1, which never equals a valid position, so only a recorded section
     * start returns true.
     */
    private boolean isContainsKey(String key, int index) {
        try {
            int indexMembers, indexFavorites, indexNoneMembers;
            indexMembers = mMapIndexMembers.get(key) == null ? -1 : mMapIndexMembers.get(key);
            indexFavorites = mMapIndexFavorites.get(key) == null ? -1 : mMapIndexFavorites.get(key);
            indexNoneMembers = mMapIndexNaMembers.get(key) == null ? -1 : mMapIndexNaMembers.get(key);

            if (indexMembers != index && indexFavorites != index && indexNoneMembers != index) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    private void print(final ContactInfo contactInfo) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo=" + contactInfo
                + " ClientSingleton.getClassSingleton().getUserID(contactInfo)=" + ClientSingleton.getClassSingleton().getUserID(contactInfo)
                + " getName=" + contactInfo.getName()
                + "getStatus=" + contactInfo.getStatus()+ "new getStatus=" + MobileApplication.getContactStatus(contactInfo)
                + "getState=" + contactInfo.getState()
                + "isAdmin=" + contactInfo.isAdmin()
                + " contactInfo.isUser()=" + contactInfo.isUser()
                + " contactInfo.isPhone()=" + contactInfo.isPhone()
                + " contactInfo.canReceiveMessages()=" + contactInfo.canReceiveMessages()
                + " contactInfo.getLocalId()=" + contactInfo.getLocalId()
                + " contactInfo.getNumber()=" + contactInfo.getNumber()
                + " contactInfo.getPrimaryEmail()=" + contactInfo.getPrimaryEmail()
                + " contactInfo.getPrimaryPhoneNumber()=" + contactInfo.getPrimaryPhoneNumber());
    }
}
