/*
 * Builds the contact list used when picking people to add to a call, and marks where each letter
 * section starts. A filter string is pushed into a lazily built RxJava pipeline. After a 200 ms
 * pause in input, collect filters the contacts and groups them into at most four groups, each led
 * by a header row, then sorts each group and records the first position of each initial letter. On
 * the main thread the result replaces mValues and mapIndexes together before a full refresh.
 * Binding then reads mapIndexes to decide whether a row opens a letter section, and detaching from
 * the RecyclerView tears the pipeline down.
 */
package smile.android.api.audio.call.addtoconference.contactlist;

import android.util.Pair;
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
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import smile.android.api.R;
import smile.android.api.audio.call.addtoconference.OnListFragmentInteractionListener;
import smile.android.api.audio.call.addtoconference.contactlist.holder.ContactViewHolder;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;
import smile.cti.client.ContactInfo;

public class ContactsRecyclerViewAdapter extends RecyclerView.Adapter<ContactViewHolder>
        implements ObservableRecyclerView.SectionedAdapter {

    private final OnListFragmentInteractionListener mListener;
    private final List<ContactInfoObject> mValues = new ArrayList<>();
    /**
     * One map per group index 0 to 3, from an uppercase initial letter to the adapter position of
     * the first contact in that group starting with it; all four are refilled by each pipeline
     * result.
     */
    private final LinkedHashMap<String, Integer>[] mapIndexes = new LinkedHashMap[4];
    /**
     * Maps a contact's user ID to its adapter position, written by setMapIndex during each
     * collect.
     */
    private final Map<String, Integer> contactsIndexes = new HashMap<>();
    private PublishSubject<String> mPublishSubject;
    /**
     * Hands indexes from collect to the pipeline's map step; collect sets it just before
     * returning, so the map step pairs the list with the indexes built alongside it.
     */
    private LinkedHashMap<String, Integer>[] collectedIndexes;
    private CompositeDisposable disposables;
    /**
     * When false, park slots are left out of the list entirely.
     */
    private final boolean isWithParkSlotsMode;

    /**
     * Header rows, whose ContactInfoObject carries no ContactInfo, use the empty type; real
     * contacts use the contact type.
     */
    private final int VIEW_EMPTY_TYPE = 0;
    private final int VIEW_CONTACT_TYPE = 1;

    private View mView;

    /**
     * User IDs already on the line; collect drops non-slot contacts whose ID is in this list.
     */
    private List<String> lineInfoMembers = new ArrayList<>();
    List<ContactInfoObject> oldContacts = new ArrayList<>();

    private ContactsDiffUtilCallback objectDiffUtilCallback;

    /**
     * Stable ids make getItemId the row identity, and the four maps are created up front so the
     * subscriber can clear and refill them without null checks.
     */
    public ContactsRecyclerViewAdapter(final List<String> members, OnListFragmentInteractionListener listener, boolean isWithParkSlotsMode) {
        this.isWithParkSlotsMode = isWithParkSlotsMode;
        mListener = listener;
        lineInfoMembers = members;
        setHasStableIds(true);
        for (int i = 0; i < mapIndexes.length; i++)
            mapIndexes[i] = new LinkedHashMap<>();
    }

    @Override
    public long getItemId(int position) {
        ContactInfoObject object = getItem(position);

        // getItem returns null only when the list is empty; otherwise the row id is the item's
        // hash code.
        if (object == null) return System.currentTimeMillis();

        return object.hashCode();
    }

    public void updateContactList() {
        updateContactList("");
    }

    public void updateContactList(String aFilter) {
        ClientSingleton app = ClientSingleton.getClassSingleton();
        // Collection needs the connector, because collect calls
        // getClientConnector().canSeeUsers().
        if (app.getClientConnector() == null) return;
        collectContacts(aFilter);
    }

    @Override
    public int getItemViewType(int position) {
        ContactInfoObject item = getItem(position);
        if (item != null && item.getContactInfo() != null) return VIEW_CONTACT_TYPE;
        else return VIEW_EMPTY_TYPE;
    }

    public List<ContactInfoObject> getValues() {
        return mValues;
    }

    /**
     * Takes the first character in upper case, e.g. "alice" gives "A"; an empty name gives "",
     * which matches no map key because setMapIndex skips empty names.
     */
    private String getSection(ContactInfoObject contactInfoObject) {
        String objectName = contactInfoObject.toString();
        if (objectName.isEmpty()) return "";
        return objectName.substring(0, 1).toUpperCase();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Contact rows get the item layout with the listener; header rows get the empty layout
        // without one.
        if (viewType == VIEW_CONTACT_TYPE) {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_addcontacts_item, parent, false);
            return new ContactViewHolder(mView, mListener);
        } else {
            mView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_addempty_item, parent, false);
            return new ContactViewHolder(mView);
        }
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        ContactInfoObject contactInfo = getItem(position);

        if (contactInfo == null) return;
        holder.setItem(contactInfo);
        // Header rows, and holders that report empty, get a plain bind; contact rows get their
        // letter and whether this position is the first for that letter.
        if (contactInfo.getContactInfo() == null || holder.isEmpty()) holder.bind();
        else {
            String sectionName = getSection(contactInfo);
            holder.bind(position, sectionName, isContainsKey(sectionName, position));
        }
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position, List<Object> payloads) {
        // With no payloads this is a full bind; otherwise only the parts named by the payload
        // codes are refreshed.
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            ContactInfoObject item = getItem(position);
            // Partial updates touch contact rows only; header rows keep what they already show.
            if (item.getContactInfo() != null) {
                holder.setItem(item);
                String sectionName = getSection(holder.getItem());
                holder.setSectionName(sectionName, isContainsKey(sectionName, position));

                // payload codes: 0 avatar, 1 status, 3 state, 9 name
                for (Object o : payloads) {
                    // Codes other than 0, 1, 3 and 9 fall through and have no effect.
                    switch (((Integer) o)) {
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

    public ContactInfoObject getItem(int position) {
        // Returns null only for an empty list; on a non-empty list a position out of range makes
        // List.get throw.
        if (mValues.isEmpty()) return null;
        return mValues.get(position);
    }

    @Override
    public String getSectionName(int position) {
        // Negative positions give "". Contact rows also give "", so only header rows return a
        // letter, the first character of their text in lower case.
        if (position < 0) return "";
        ContactInfoObject infoObject = getItem(position);
        if (infoObject.getContactInfo() != null) return "";
        return infoObject.toString().substring(0, 1).toLowerCase();
    }

    @Override
    public void onViewRecycled(ContactViewHolder holder) {
        // Clears click and long-click listeners so a recycled view keeps no callbacks from its
        // previous item.
        holder.getView().setOnClickListener(null);
        holder.getView().setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(ContactViewHolder holder) {
        // Avatar and state are refreshed each time a row reaches the window, so reused rows show
        // current values even without a payload update.
        holder.updateAvatar();
        holder.setState();
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ContactViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Detaching the adapter from its RecyclerView tears down the whole filter pipeline. The
        // next collectContacts builds a fresh one, and a filter still pending in debounce is dropped.
        if (disposables != null) {
            disposables.clear();
            disposables.dispose();
            disposables = null;
        }
        mPublishSubject = null;
    }

    /**
     * Synchronized so that concurrent first calls cannot build two pipelines.
     */
    public synchronized void collectContacts(String aFilter) {
        if (mPublishSubject == null) initObservable();
        mPublishSubject.onNext(aFilter);
    }

    private void initObservable() {
        disposables = new CompositeDisposable();
        mPublishSubject = PublishSubject.create();
        // Debounce passes only the last filter of each 200 ms quiet spell, so typing "a", "al",
        // "ali" quickly collects "ali" once. switchMap drops a running collect when a newer filter
        // arrives. Errors in collect are logged and become an empty result, which keeps the outer
        // stream alive for later filters.
        disposables.add(
                mPublishSubject
                        .debounce(200, TimeUnit.MILLISECONDS)
                        .doOnError(throwable -> ClientSingleton.toLog(getClass().getSimpleName(), "Error in setContacts : " + ClientApplication.errorToString(throwable)))
                        .switchMap(filter -> Observable.fromCallable(() -> collect(filter))
                                .map(contacts -> new Pair<>(contacts, collectedIndexes))
                                .onErrorResumeNext(throwable -> {
                                    ClientSingleton.toLog(getClass().getSimpleName(), "Error in setContacts : " + ClientApplication.errorToString(throwable));
                                    return Observable.empty();
                                }))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(result -> {
                            // The list and the maps are swapped together on the main thread before
                            // the refresh, so binding always reads positions that match mValues.
                            mValues.clear();
                            mValues.addAll(result.first);
                            for (int i = 0; i < mapIndexes.length; i++) {
                                mapIndexes[i].clear();
                                mapIndexes[i].putAll(result.second[i]);
                            }
                            notifyDataSetChanged();
                        }, throwable -> ClientSingleton.toLog(getClass().getSimpleName(), "Error in setContacts : " + ClientApplication.errorToString(throwable)))
        );
    }

    /**
     * Checks all four group maps, since a position belongs to one group only. For example, if
     * group 3 maps "A" to 12, position 12 with section "A" gives true.
     */
    private boolean isContainsKey(String aSectionName, int position) {
        boolean isPresent = false;
        for (LinkedHashMap<String, Integer> map : mapIndexes) {
            isPresent = (map.get(aSectionName) != null ? (map.get(aSectionName)) : -1) == position;
            if (isPresent) break;
        }
        return isPresent;
    }

    /**
     * Runs on the pipeline's worker thread and returns the flat list of header and contact rows.
     * It also leaves a matching index array in collectedIndexes.
     */
    private List<ContactInfoObject> collect(String filter) throws Exception {
        List<ContactInfoObject> filteredContactInfoList = new ArrayList<>();
        LinkedHashMap<String, Integer>[] indexes = new LinkedHashMap[mapIndexes.length];
        for (int i = 0; i < indexes.length; i++)
            indexes[i] = new LinkedHashMap<>();

        long start = System.currentTimeMillis();
        Function<ContactInfo, Integer> groupFunction = getContactInfoIntegerFunction(
                ClientSingleton.getClassSingleton().getClientConnector().canSeeUsers());
        // Keeps contacts that can receive calls. Slots stay only in park-slot mode and when not
        // busy. Other contacts are dropped when already on the line, a feature, or of status 0.
        // Survivors need a non-zero contact status or a non-empty local id, then a
        // case-insensitive substring match on their text.
        Stream<ContactInfo> infoListByLabels =
                ClientSingleton.getClassSingleton().getContactInfosStream()
                        .parallel()
                        .filter(ContactInfo::canReceiveCalls)
                        .filter(user -> {
                            if (user.isSlot()) {
                                if (!isWithParkSlotsMode) return false;
                                if (user.getState() == ContactInfo.STATE_BUSY) return false;
                            } else {
                                if (!lineInfoMembers.isEmpty()
                                        && lineInfoMembers.contains(ClientSingleton.getClassSingleton().getUserID(user))) return false;
                                if (user.isFeature() || user.getStatus() == 0) return false;
                            }
                            return true;
                        })
                        .filter(contactInfo -> ClientSingleton.getClassSingleton().getContactStatus(contactInfo) != 0 || (contactInfo.getLocalId() != null && !contactInfo.getLocalId().isEmpty()))
                        .filter(cti -> {
                            if (filter.isEmpty()) return true;
                            else return cti.toString().toLowerCase().contains(filter.toLowerCase());
                        });

        // sorted() uses ContactInfo's natural order; groups with no members are absent from the
        // map.
        Map<Integer, List<ContactInfo>> collected = infoListByLabels.sorted().collect(Collectors.groupingBy(groupFunction));

        // Fixed order 0 to 3 puts groups as slots, favorites, members, rest. With 2 favorites and
        // 3 others, rows are header 0, contacts 1 to 2, header 3, contacts 4 to 6, so setMapIndex
        // receives 1 and then 4.
        for (int i = 0; i <= 3; i++) {
            List<ContactInfo> list = collected.get(i);
            if (list == null || list.isEmpty()) continue;

            ContactInfoObject group = new ContactInfoObject(i);
            filteredContactInfoList.add(group);
            List<ContactInfoObject> users = list.stream().map(info -> new ContactInfoObject(info))
                    .collect(Collectors.toList());
            // setMapIndex sorts users in place before they are appended, so the recorded positions
            // match the final order.
            setMapIndex(users, indexes[i], filteredContactInfoList.size());
            filteredContactInfoList.addAll(users);
        }
        collectedIndexes = indexes;
        ClientSingleton.toLog(getClass().getSimpleName(), "contacts: " + filteredContactInfoList.size() + " done: " + (System.currentTimeMillis() - start) + " ms");
        return filteredContactInfoList;
    }

    // Group index: 0 park slots, 1 favorites, 2 list members (only if users are visible), 3 the rest
    private Function<ContactInfo, Integer> getContactInfoIntegerFunction(boolean canSeeUsers) {
        // When users cannot be seen, group 2 is never produced, so no list-member header appears.
        if (canSeeUsers) {
            return cti -> {
                if (cti.isSlot()) return 0;
                if (cti.isFavorite()) return 1;
                if (ClientSingleton.getClassSingleton().isMemberOfList(cti)) return 2;
                else return 3;
            };
        } else {
            return cti -> {
                if (cti.isSlot()) return 0;
                if (cti.isFavorite()) return 1;
                else return 3;
            };
        }
    }

    /**
     * Entries whose text does not start with a Latin character (as isLatin defines it) sort before
     * Latin ones. Within the same kind, a primary-strength Collator for the default locale
     * compares them, so "bob" and "Bob" are equal.
     */
    private void sort(List<ContactInfoObject> someContacts) {
        Collections.sort(someContacts, new Comparator() {
            final Collator usCollator = Collator.getInstance();

            @Override
            public int compare(Object o1, Object o2) {
                usCollator.setStrength(Collator.PRIMARY);
                if (isLatin(o1.toString()) && !isLatin(o2.toString())) return 1;
                else if (!isLatin(o1.toString()) && isLatin(o2.toString())) return -1;
                else return usCollator.compare(o1.toString(), o2.toString());
            }
        });
    }

    /**
     * True when the first character is an ASCII letter or lies between '!' and '9', a range that
     * covers digits and common punctuation; an empty string is false.
     */
    private boolean isLatin(String item) {
        return !item.isEmpty() && ((item.charAt(0) >= 'A' && item.charAt(0) <= 'Z') || (item.charAt(0) >= 'a' && item.charAt(0) <= 'z')
                || (item.charAt(0) >= '!' && item.charAt(0) <= '9'));
    }

    /**
     * position is where the first item of someContacts will land. Sorted "Alex", "Ann", "Bob" at
     * position 4 give A→4 and B→6.
     */
    private void setMapIndex(List<ContactInfoObject> someContacts, LinkedHashMap<String, Integer> aMap, int position) {
        sort(someContacts);
        for (int i = 0; i < someContacts.size(); i++) {
            ContactInfoObject item = someContacts.get(i);
            String key = item.toString();
            if (key != null && !key.isEmpty()) key = String.valueOf(key.charAt(0)).toUpperCase();
            else key = null;
            // Only the first occurrence of each letter is kept, which after sorting is the start
            // of that letter's run.
            if (key != null && !aMap.containsKey(key)) aMap.put(key, position + i);
            contactsIndexes.put(ClientSingleton.getClassSingleton().getUserID(item), position + i);
        }
    }
}
