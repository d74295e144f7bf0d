/*
 * Keeps the contact list shown by a RecyclerView and rebuilds it in three ways: a full reload
 * through ContactCollector, a local text search over the last full result, and a server lookup
 * that runs on its own thread. Full reloads and local searches each go through a PublishSubject
 * that is debounced, computed off the main thread and applied on the main thread. The server
 * lookup is handed back through a main-looper Handler. All three replace mValues, the list the
 * adapter draws, and use the isRefreshing flag so only one rebuild runs at a time. lastPrefix
 * remembers the newest search so a search blocked by a rebuild can be run again afterwards. The
 * section maps in mapIndexes decide which rows start a new letter section.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactlist;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.holder.ContactViewHolder;

/**
 * Also serves section names to ObservableRecyclerView for its fast-scroll index.
 */
public class ContactsRecyclerViewAdapter extends RecyclerView.Adapter<ContactViewHolder> implements ObservableRecyclerView.SectionedAdapter {

    /**
     * Rows currently drawn; every count, position and view type comes from this list.
     */
    private final List<ContactInfoObject> mValues = new ArrayList<>();
    /**
     * Source list that local searches filter; it is replaced by each full reload and by each
     * server lookup.
     */
    private final List<ContactInfoObject> mSearchValues = new ArrayList<>();
    /**
     * Four maps from section letter to the first position of that letter; a full reload replaces
     * the whole array, searches rebuild only index 2, and the size of index 0 is reported as the
     * parking count.
     */
    private LinkedHashMap<String, Integer>[] mapIndexes = new LinkedHashMap[4];
    private final ContactsFragment contactsFragment;
    /**
     * Holds only the most recently inflated row view.
     */
    private View mView;

    private DiffUtil.DiffResult productDiffResult;
    private ContactsDiffUtilCallback objectDiffUtilCallback;

    /**
     * View types: 0 is a placeholder row, 1 a contact row, 2 a row for the item modes 7, 8 and 9.
     */
    private final int VIEW_EMPTY_TYPE = 0;
    private final int VIEW_CONTACT_TYPE = 1;
    private final int VIEW_CONTACTS_LIST = 2;

    /**
     * Passed to ContactCollector.collect on every full reload.
     */
    private final List<String> lineInfoMembers = new ArrayList<>();
    /**
     * Copy of mValues taken before a rebuild, used as the old list when DiffUtil compares.
     */
    private final List<ContactInfoObject> oldContacts = new ArrayList<>();
    /**
     * Runs RefreshHandlerCallback on the main thread with the server lookup results in
     * Message.obj.
     */
    private final Handler mServiceHandler;
    /**
     * Reruns searchInList with the current lastPrefix on the main thread; returning false lets
     * Handler's own handleMessage run afterwards.
     */
    private final Handler mSearchHandler;
    /**
     * Newest search text; null means the full list is wanted.
     */
    private String lastPrefix;

    /**
     * True while a reload or search is computing or being applied; new requests are dropped while
     * it is set.
     */
    private boolean isRefreshing = false;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final CompositeDisposable disposablesSearch = new CompositeDisposable();
    /**
     * Created lazily by initObservable and initSearchObservable, and set back to null when their
     * pipeline fails so the next request builds a new one.
     */
    private PublishSubject<String> mPublishSubject, mPublishSearchSubject;

    public ContactsRecyclerViewAdapter(ContactsFragment contactsFragment) {
        mServiceHandler = new Handler(ClientSingleton.getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
        mSearchHandler = new Handler(ClientSingleton.getApplicationContext().getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(@NonNull Message msg) {
                searchInList(lastPrefix);
                return false;
            }
        });
        this.contactsFragment = contactsFragment;
        // Stable IDs come from getItemId, which uses the item's hashCode.
        setHasStableIds(true);
        // Starts with four empty maps so isContainsKey and setParkingCount work before the first
        // reload finishes.
        for (int i = 0; i < mapIndexes.length; i++) {
            mapIndexes[i] = new LinkedHashMap<>();
        }
    }

    public void firstUpdate() {
        collectContacts();
    }

    public void clearCachedValues() {
        oldContacts.clear();
    }

    /**
     * Clearing the flag also hides the fragment's progress bar; setting it leaves the bar
     * unchanged.
     */
    public void setRefreshing(boolean refreshing) {
        isRefreshing = refreshing;
        if (!isRefreshing)
            contactsFragment.setProgressBarVisibility(View.GONE);
    }

    /**
     * A null item only occurs for an empty list, and then the current time is returned as a
     * throwaway ID.
     */
    @Override
    public long getItemId(int position) {
        ContactInfoObject contactInfoObject = getItem(position);
        if (contactInfoObject == null){
            return System.currentTimeMillis();
        }
        return contactInfoObject.hashCode();
    }

    /**
     * While a search is set, searchInList("") clears it and reloads everything, unless a rebuild
     * is running, in which case nothing is done.
     */
    public void updateContactList() {
        if (lastPrefix != null) {
            searchInList("");
        } else collectContacts();
    }

    /**
     * Modes 7, 8 and 9 always get the list-row layout, even without contact info. Other modes get
     * the contact layout only when contact info is present. For example, mode 8 gives type 2, and
     * mode 1 with null contact info gives type 0.
     */
    @Override
    public int getItemViewType(int position) {
        ContactInfoObject contactInfoObject = getItem(position);
        if (contactInfoObject == null) return VIEW_EMPTY_TYPE;
        if (contactInfoObject.getMode() != 7 && contactInfoObject.getMode() != 8 &&
                contactInfoObject.getMode() != 9) {
            if (contactInfoObject.getContactInfo() != null) return VIEW_CONTACT_TYPE;
            else return VIEW_EMPTY_TYPE;
        } else return VIEW_CONTACTS_LIST;
    }

    /**
     * Update contact list
     */
    protected void collectContacts() {
        // A reload requested during another rebuild is dropped, not queued.
        if (isRefreshing) return;
        setRefreshing(true);

        // The snapshot is taken now, before the debounce, so the diff later compares against what
        // is on screen at the moment of the request.
        oldContacts.clear();
        oldContacts.addAll(mValues);

            // The pipeline is built once and reused; an error sets mPublishSubject to null, which
            // rebuilds it here.
            if (mPublishSubject == null) {
                initObservable();
            }
            // The value is only a trigger; the collector is always called with the empty prefix.
            mPublishSubject.onNext("");

    }

    /**
     * Builds the full-reload pipeline. Bursts within 200 ms collapse to one run, and switchMap
     * drops a run still in progress when a newer trigger arrives.
     */
    private void initObservable() {
        mPublishSubject = PublishSubject.create();
        disposables.add(mPublishSubject
                .debounce(200, TimeUnit.MILLISECONDS)
                .switchMap(prefix -> {
                    Pair<LinkedHashMap<String, Integer>[], List<ContactInfoObject>> pair;
                    try {
                        pair = ContactCollector.collect(prefix, lineInfoMembers, contactsFragment.getCurrentFilterMode(), false, true);
                    } catch (Exception e) {
                        setRefreshing(false);
                        resumePendingSearch();
                        return Observable.empty();
                    }
                    return Observable.just(pair);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .switchMap(pair -> {
                    // mSearchValues and mValues each get their own list, but both hold the same
                    // ContactInfoObject instances.
                    mSearchValues.clear();
                    mSearchValues.addAll(new ArrayList<>(pair.second));
                    mapIndexes = pair.first;
                    // Scrolling is stopped and recycled views are dropped before the list changes,
                    // so no old holder is reused against new positions.
                    contactsFragment.getRecyclerView().stopScroll();
                    contactsFragment.getRecyclerView().getRecycledViewPool().clear();
                    mValues.clear();
                    mValues.addAll(new ArrayList<>(pair.second));
                    long time = System.currentTimeMillis();
                    ClientSingleton.toLog(getClass().getSimpleName(), "collectContacts mValues=" + mValues.size() + " oldContacts=" + oldContacts.size());
                    // Fine-grained DiffUtil updates are used only when there was a previous list
                    // of equal size and the list has at most 2000 rows. Old 150 and new 150 rows
                    // are diffed; old 150 and new 151, or 2500 and 2500, fall through to a full
                    // rebind.
                    if (!oldContacts.isEmpty() && mValues.size() == oldContacts.size() && mValues.size() <= 2000) {
                        objectDiffUtilCallback = new ContactsDiffUtilCallback(mValues, oldContacts);
                        productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                        productDiffResult.dispatchUpdatesTo(ContactsRecyclerViewAdapter.this);
                        ClientSingleton.toLog(getClass().getSimpleName(), "collectContacts RefreshHandlerCallback done " + (System.currentTimeMillis() - time) + " ms");
                        setRefreshing(false);
                        resumePendingSearch();
                        return Observable.empty();
                    } else {
                        // Emitting true hands the work to the subscriber, which calls
                        // notifyDataSetChanged.
                        objectDiffUtilCallback = null;
                        productDiffResult = null;
                        return Observable.just(true);
                    }
                })
                .subscribe(result -> {
                    try {
                        contactsFragment.getRecyclerView().setVisibility(mValues.isEmpty() ? View.GONE : View.VISIBLE);
                        contactsFragment.getIndexLayoutManager().setVisibility(mValues.isEmpty() ? View.GONE : View.VISIBLE);
                        contactsFragment.setParkingCount(mapIndexes[0].size());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    contactsFragment.hideMainProgressBar();
                    if (mValues.size() > 0) contactsFragment.setBackTextViewVisibility();
                    contactsFragment.hideMainProgressBar();
                    if (mValues.size() > 0) contactsFragment.setBackTextViewVisibility();

                    ClientSingleton.toLog(getClass().getSimpleName(), "collectContacts RefreshHandlerCallback done ");
                    setRefreshing(false);
                    notifyDataSetChanged();
                    resumePendingSearch();
                }, err -> {
                    setRefreshing(false);
                    mPublishSubject = null;
                    err.printStackTrace();
                }));
    }

    /**
     * Scans every row, so with duplicate user IDs the last matching position is returned; -1 means
     * no match. Each match is also refreshed with update, passing its own contact info.
     */
    public synchronized int getPosition(String userId) throws Exception {
        if (userId == null || mValues == null) {
            return -1;
        }
        AtomicInteger finalPosition = new AtomicInteger(-1);
        IntStream.range(0, mValues.size()).forEach(i -> {
            // Checks the size again because the list can change while the scan runs.
            if (i < mValues.size()) {
                ContactInfoObject contactInfoObject = mValues.get(i);
                if (userId.equals(contactInfoObject.getUserID())) {
                    contactInfoObject.update(contactInfoObject.getContactInfo());
                    finalPosition.set(i);
                }
            }
        });
        return finalPosition.get();
    }

    /**
     * Returns the live list, not a copy; changes made by callers affect what is drawn.
     */
    public List<ContactInfoObject> getItems() {
        return mValues;
    }

    /**
     * Uppercase first character of the display text, such as "B" for "bob", or "" for empty text.
     */
    private String getSection(ContactInfoObject contactInfoObject) {
        String section = contactInfoObject.toString();
        if (section.length() == 0) return "";
        return section.substring(0, 1).toUpperCase();
    }

    /**
     * Each view type has its own layout; placeholder rows get no fragment.
     */
    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup v, int viewType) {
        if (viewType == VIEW_CONTACTS_LIST) {
            mView = LayoutInflater.from(v.getContext()).inflate(R.layout.fragment_contacts_links_item, v, false);
            return new ContactViewHolder(mView, contactsFragment, true);
        } else if (viewType == VIEW_CONTACT_TYPE) {
            mView = LayoutInflater.from(v.getContext()).inflate(R.layout.fragment_contacts_item, v, false);
            return new ContactViewHolder(mView, contactsFragment);
        } else {
            mView = LayoutInflater.from(v.getContext()).inflate(R.layout.fragment_contacts_empty_item, v, false);
            return new ContactViewHolder(mView, null, false);
        }
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        ContactInfoObject contactInfoObject = getItem(position);
        if (contactInfoObject == null) return;
        holder.mItem = contactInfoObject;
        // Placeholder holders take the plain bind. Contact holders get their section letter and
        // whether this position is the first of that letter, which decides if a header is shown.
        if (holder.isEmpty) holder.bind();
        else
            if (contactInfoObject.getContactInfo() != null) {
                String sectionName = getSection(contactInfoObject);
                holder.bind(sectionName, isContainsKey(sectionName, position));
            }
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position, List<Object> payloads) {
        // With no payload a full bind is done. Otherwise only the parts named by the payload codes
        // are refreshed.
        if (payloads.isEmpty())
            onBindViewHolder(holder, position);
        else {
            ContactInfoObject contactInfoObject = getItem(position);
            ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfoObject=" + contactInfoObject + " " + payloads);
            if (contactInfoObject.getContactInfo() != null) {
                holder.mItem = contactInfoObject;
                String sectionName = getSection(holder.mItem);
                holder.setSectionName(sectionName, isContainsKey(sectionName, position));
                // each payload is a change code that selects which part of the item to refresh
                for (int payloadType : (List<Integer>) (List) payloads) {
                    // Codes not listed here, such as 2, change nothing apart from the section
                    // header set above.
                    switch (payloadType) {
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
                        case 11:
                            holder.setName();
                            holder.updateSearchResultText();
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

    /**
     * Returns null only for an empty list; an index out of range still throws.
     */
    public ContactInfoObject getItem(int position) {
        if (mValues.isEmpty()) return null;
        return mValues.get(position);
    }

    /**
     * Gives lowercase letters to the fast scroller, unlike the uppercase keys used for headers;
     * "Bob" gives "b".
     */
    @Override
    public String getSectionName(int position) {
        if (position < 0) return "";
        ContactInfoObject contactInfoObject = getItem(position);
        if (contactInfoObject.getContactInfo() == null) return "";
        return contactInfoObject.toString().isEmpty() ? "" : contactInfoObject.toString().substring(0, 1).toLowerCase();
    }

    /**
     * Detaches listeners so a recycled view does not keep calling handlers bound to its previous
     * contact.
     */
    @Override
    public void onViewRecycled(ContactViewHolder holder) {
        holder.mView.setOnClickListener(null);
        holder.mView.setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    /**
     * Avatar and state are refreshed each time a row comes on screen, not only when it is bound.
     */
    @Override
    public void onViewAttachedToWindow(ContactViewHolder holder) {

        holder.updateAvatar();
        holder.setState();

        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ContactViewHolder holder) {

        super.onViewDetachedFromWindow(holder);
    }

    /**
     * Entry point for text search. The prefix is stored first, so a search blocked by a rebuild
     * can be resumed later with the newest text.
     */
    public void searchInList(String prefix) {
        this.lastPrefix = prefix;
        ClientSingleton.toLog(this.getClass().getSimpleName(), "search contacts searchInList prefix = " + prefix + " isRefreshing=" + isRefreshing);
        if (prefix == null || prefix.isEmpty()) {
            // During a rebuild an empty prefix is ignored; lastPrefix stays empty, so
            // resumePendingSearch does not trigger either.
            if (!isRefreshing) {
                this.lastPrefix = null;
                collectContacts();
            }
        } else {
            // Built lazily like the reload pipeline and rebuilt after an error.
            if (mPublishSearchSubject == null) {
                initSearchObservable();
            }
            mPublishSearchSubject.onNext(prefix);
        }
    }

    /**
     * Builds the local search pipeline. Typing within 300 ms collapses to one search, and a newer
     * prefix replaces a search that has not finished.
     */
    private void initSearchObservable() {
        mPublishSearchSubject = PublishSubject.create();
        disposablesSearch.add(mPublishSearchSubject
                .debounce(300, TimeUnit.MILLISECONDS)
                .switchMap(prefix -> {
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "search contacts prefix = " + prefix + " isRefreshing=" + isRefreshing);
                    // A search that arrives while a refresh is running is dropped here and run
                    // again once the refresh completes. The subscriber re-runs the search when
                    // lastPrefix has changed by the time a completed search is delivered.
                    if (isRefreshing) return Observable.empty();
                    // Marks the search as a rebuild here, after debounce, so calls to
                    // collectContacts are dropped until it is applied.
                    contactsFragment.setProgressBarVisibility(View.VISIBLE);
                    setRefreshing(true);
                    // Filtering runs as a parallel stream over mSearchValues on the debounce
                    // thread.
                    List<ContactInfoObject> contacts = mSearchValues
                            .parallelStream()
                            .filter(contactInfoObject -> {
                                final ContactInfo contactInfo = contactInfoObject.getContactInfo();
                                if (contactInfo == null) return false;
                                // A row matches if its text contains the prefix, if its
                                // description starts with it (both ignoring case), or if
                                // checkPhone accepts it. Rows with empty text or the exact text
                                // "IT Admin" never match. For prefix "al", "Alice" matches because
                                // "alice" contains "al".
                                boolean contains = !contactInfoObject.toString().isEmpty() && !"IT Admin".equals(contactInfoObject.toString()) && (
                                        contactInfoObject.toString().toLowerCase().contains(prefix.toLowerCase()) ||
                                                contactInfo.getDescription() != null && contactInfo.getDescription().toLowerCase().startsWith(prefix.toLowerCase()) ||
                                                ClientSingleton.getClassSingleton().checkPhone(contactInfo, prefix)
                                );
                                // Records the prefix on the shared object itself, so later binds
                                // can show the matched text.
                                if (contains) contactInfoObject.addSearchText(prefix);
                                return contains;
                            })
                            .collect(Collectors.toList());
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "search contacts contacts = " + contacts.size());
                    // Sorted after filtering, because the parallel stream can leave results out of
                    // order.
                    Collections.sort(contacts);
                    return Observable.just(new Pair<>(prefix, contacts));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    // The prefix that produced these results, compared below against the newest
                    // lastPrefix.
                    final String prefix = result.first;
                    contactsFragment.getRecyclerView().stopScroll();
                    contactsFragment.getRecyclerView().getRecycledViewPool().clear();
                    mValues.clear();
                    mValues.addAll(result.second);
                    // Rebuilds the search section map from the sorted results. Names of one
                    // character get no entry. Only the first position of a letter is stored, so for
                    // sorted "Adam", "Alice", "Bob" the map ends as A=0, B=2.
                    mapIndexes[2].clear();
                    for (int i = 0; i < mValues.size(); i++) {
                        final String name = mValues.get(i).toString();
                        if (name.length() > 1) {
                            final String section = name.substring(0, 1).toUpperCase();
                            if (!mapIndexes[2].containsKey(section) && !isContainsKey(section, i)) {
                                mapIndexes[2].put(section, i);
                            }
                        }
                    }
                    long time = System.currentTimeMillis();
                    // A full rebind, because search results can have any size and order compared
                    // with what was shown.
                    notifyDataSetChanged();

                    try {
                        if (contactsFragment != null) {
                            contactsFragment.getRecyclerView().setVisibility(mValues.isEmpty() ? View.GONE : View.VISIBLE);
                            contactsFragment.getIndexLayoutManager().setVisibility(mValues.isEmpty() ? View.GONE : View.VISIBLE);
                            contactsFragment.setParkingCount(mapIndexes[0].size());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (contactsFragment != null) {
                        contactsFragment.setProgressBarVisibility(View.GONE);
                        if (mValues.size() > 0) contactsFragment.setBackTextViewVisibility();
                    }

                    ClientSingleton.toLog(this.getClass().getSimpleName(), "collectContacts  done " + (System.currentTimeMillis() - time) + " ms");
                    ClientSingleton.toLog(this.getClass().getSimpleName(), "collectContacts  lastPrefix = " + lastPrefix + " prefix = " + prefix);

                    setRefreshing(false);
                    // If the user typed more while this search ran, the newest text is searched
                    // once this one is applied. The blocked search itself was dropped in the
                    // switchMap.
                    if (lastPrefix != null && !lastPrefix.equals(prefix)) {
                        Message message = mSearchHandler.obtainMessage();
                        mSearchHandler.sendMessage(message);
                    }
                }, err -> {
                    setRefreshing(false);
                    contactsFragment.setProgressBarVisibility(View.GONE);
                    mPublishSearchSubject = null;
                    err.printStackTrace();
                }));

    }

    /**
     * Reruns a search that was blocked by a rebuild. The message is posted, so it runs after the
     * current main-thread work and after isRefreshing has been cleared.
     */
    private void resumePendingSearch() {
        if (lastPrefix != null && !lastPrefix.isEmpty()) mSearchHandler.sendMessage(mSearchHandler.obtainMessage());
    }

    /**
     * True when any of the four maps stores this letter at exactly this position. For example,
     * with B=2 in one map, ("B", 2) is true and ("B", 3) is false.
     */
    @SuppressLint("NewApi")
    private boolean isContainsKey(String key, int position) {
        boolean result = false;
        for (LinkedHashMap<String, Integer> linkedHashMap : mapIndexes) {
            int pos = linkedHashMap.get(key) != null ? linkedHashMap.get(key) : -1;
            // Each map replaces the result of the one before, so the loop stops at the first
            // match.
            result = pos == position;
            if (result) break;
        }
        return result;
    }

    /**
     * Disposing both composites ends both pipelines; their subjects stay set, so later requests
     * are not applied.
     */
    public void onDestroy() {
        disposables.dispose();
        disposables.clear();
        disposablesSearch.dispose();
        disposablesSearch.clear();
    }

    private void print(ContactInfo contactInfo) {
        ClientSingleton.toLog(this.getClass().getSimpleName(), "contactInfo=" + contactInfo +
                " ClientSingleton.getClassSingleton().getUserID(contactInfo)=" + ClientSingleton.getClassSingleton().getUserID(contactInfo) +
                " getName=" + contactInfo.getName() +
                "\ngetStatus=" + contactInfo.getStatus() + " new getStatus=" + MobileApplication.getContactStatus(contactInfo) +
                "\ngetState=" + contactInfo.getState() +
                "\nisSlot=" + contactInfo.isSlot() +
                "\nisFavorite=" + contactInfo.isFavorite() + " isAdmin=" + contactInfo.isAdmin() +
                " contactInfo.isUser()=" + contactInfo.isUser() + " contactInfo.isPhone()=" + contactInfo.isPhone() +
                " contactInfo.canReceiveMessages()=" + contactInfo.canReceiveMessages() +
                " contactInfo.getLocalId()=" + contactInfo.getLocalId() +
                " contactInfo.getNumber()=" + contactInfo.getNumber() +
                " contactInfo.getPrimaryEmail()=" + contactInfo.getPrimaryEmail() +
                " contactInfo.getPrimaryPhoneNumber()=" + contactInfo.getPrimaryPhoneNumber()
        );
    }

    /**
     * Does nothing without a client connector or with an empty prefix.
     */
    public void searchContactsForITPhone(String prefix) {
        MobileApplication.toLog(this.getClass().getSimpleName(), "SearchTaskClass searchContacts search  prefix=" + prefix);
        if (ClientSingleton.getClassSingleton().getClientConnector() == null || prefix.isEmpty()) return;
        findContactsForITPhone(prefix);
    }

    /**
     * Asks the server for contacts on a new thread, then applies the results on the main thread
     * through mServiceHandler.
     */
    private void findContactsForITPhone(String prefix) {
        if (contactsFragment != null) {
            contactsFragment.setProgressBarVisibility(View.VISIBLE);
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<ContactInfoObject> contacts = new ArrayList<>();
                try {
                    List<String> ids = new ArrayList<>();
                    // The server is asked with the arguments 0 and 20 for this prefix.
                    List<ContactInfo> finded = ClientSingleton.getClassSingleton().getClientConnector().findContacts(prefix, 0, 20);
                    MobileApplication.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter finded=" + finded);
                    for (int i = 0; i < finded.size(); i++) {
                        ContactInfo contactInfo = finded.get(i);
                        // Skips contacts whose user ID has already been added, keeping the first
                        // one the server returned.
                        if (!ids.contains(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                            contacts.add(new ContactInfoObject(contactInfo));
                            ids.add(ClientSingleton.getClassSingleton().getUserID(contactInfo));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Collections.sort(contacts);
                // Section map and search source are updated on the main thread, so they are never
                // changed while a bind reads them.
                mServiceHandler.post(() -> {
                mapIndexes[2].clear();
                for (int i = 0; i < contacts.size(); i++) {
                    final String name = contacts.get(i).toString();
                    if (name.length() > 1) {
                        final String section = name.substring(0, 1).toUpperCase();
                        if (!mapIndexes[2].containsKey(section) && !isContainsKey(section, i)) {
                            mapIndexes[2].put(section, i);
                        }
                    }
                }
                // Later local searches filter these server results, not the full list.
                mSearchValues.clear();
                mSearchValues.addAll(contacts);
                MobileApplication.toLog(this.getClass().getSimpleName(), "ContactsRecyclerViewAdapter done contacts=" + contacts.size());
                // Handed on as a message so RefreshHandlerCallback replaces mValues on the main
                // looper.
                Message message = mServiceHandler.obtainMessage();
                message.obj = contacts;
                mServiceHandler.sendMessage(message);
                });
            }
        }).start();
    }

    /**
     * Applies a server lookup result from Message.obj as the new list.
     */
    class RefreshHandlerCallback implements Handler.Callback {

        @SuppressLint("NewApi")
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            contactsFragment.getRecyclerView().stopScroll();
            contactsFragment.getRecyclerView().getRecycledViewPool().clear();
            // Takes the snapshot here, at the moment of applying, unlike collectContacts, which
            // takes it when the request is made.
            oldContacts.clear();
            oldContacts.addAll(mValues);
            mValues.clear();
            if (msg.obj != null) mValues.addAll((ArrayList<ContactInfoObject>) msg.obj);
            long time = System.currentTimeMillis();
            ClientSingleton.toLog(this.getClass().getSimpleName(), "collectContacts mValues=" + mValues.size() + " oldContacts=" + oldContacts.size());
            // oldContacts is the snapshot of the list shown before this result.
            if (!oldContacts.isEmpty() && mValues.size() == oldContacts.size()) {
                // Unlike the full reload, this diff has no 2000-row cap; equal size with a
                // non-empty old list is enough.
                objectDiffUtilCallback = new ContactsDiffUtilCallback(mValues, oldContacts);
                productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                productDiffResult.dispatchUpdatesTo(ContactsRecyclerViewAdapter.this);
            } else {
                // Empty old list or a size change: for example 0 old rows and 12 new rows gives a
                // full rebind.
                objectDiffUtilCallback = null;
                productDiffResult = null;
                notifyDataSetChanged();
            }

            try {
                if (contactsFragment != null) {
                    contactsFragment.getRecyclerView().setVisibility(mValues.isEmpty() ? View.GONE : View.VISIBLE);
                    contactsFragment.getIndexLayoutManager().setVisibility(mValues.isEmpty() ? View.GONE : View.VISIBLE);
                    contactsFragment.setParkingCount(mapIndexes[0].size());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            contactsFragment.hideMainProgressBar();
            if (contactsFragment != null && mValues.size() > 0) contactsFragment.setBackTextViewVisibility();

            ClientSingleton.toLog(this.getClass().getSimpleName(), "collectContacts RefreshHandlerCallback done " + (System.currentTimeMillis() - time) + " ms");
            // Clears the flag, which also hides the progress bar shown by findContactsForITPhone.
            setRefreshing(false);
            // Returning true marks the message as handled, so Handler's own handleMessage is not
            // called.
            return true;
        }
    }

}
