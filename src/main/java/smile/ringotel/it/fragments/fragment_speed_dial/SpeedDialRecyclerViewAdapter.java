/*
 * Builds a grid of speed-dial and BLF contacts, three per row, under one header per group.
 * updateSpeedDialList pushes a signal into a PublishSubject; the subscription debounces signals by
 * 200 ms and then runs collectContacts, which filters the client's contacts, splits and sorts them
 * into two groups and turns each group into rows. The resulting list is posted to a Handler on the
 * main looper, which replaces mValues and calls notifyDataSetChanged only when the new list
 * differs in shape or content. Rows are SpeedDialItem[] and use the contact layout, while group
 * headers are single SpeedDialItem objects that use the empty-item layout.
 */
package smile.ringotel.it.fragments.fragment_speed_dial;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_speed_dial.holder.SpeedDialViewHolder;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.OnSpeedDialFragmentInteractionListener;
import smile.ringotel.it.fragments.fragment_speed_dial.utils.SpeedDialItem;

/**
 * {@link RecyclerView.Adapter} that can display a { SpeedDialItem}.
 */
public class SpeedDialRecyclerViewAdapter extends RecyclerView.Adapter<SpeedDialViewHolder> {
    /**
     * Returned for every item that is not a row array, so group headers get this type as well.
     */
    public static final int VIEW_EMPTY_TYPE = -1;
    private View mView;
    /**
     * Holds header SpeedDialItem objects and SpeedDialItem[] rows in display order; it is only
     * ever replaced by a new list on the main thread, never changed in place.
     */
    private   List mValues;
    private final OnSpeedDialFragmentInteractionListener mListener;
    private final SpeedDialFragment contactsFragment;
    private final Handler mServiceHandler;
    private final CompositeDisposable disposables;
    private final int TITLE_ = 0,SEGMENTS_SIZE = 2;
    private final LinkedHashMap<String, Integer>[] mapIndexes = new LinkedHashMap[SEGMENTS_SIZE];
    private final int VIEW_CONTACT_TYPE = 1;
    /**
     * Created on the first updateSpeedDialList call, not in the constructor.
     */
    private PublishSubject<String> mPublishSubject;
    public SpeedDialRecyclerViewAdapter(SpeedDialFragment contactsFragment, OnSpeedDialFragmentInteractionListener listener) {
        mValues = new ArrayList();
        // Bound to the main looper so that the list swap and the notify calls run on the UI
        // thread, even though collection runs on the debounce thread.
        mServiceHandler = new Handler(ClientSingleton.getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
        disposables = new CompositeDisposable();
        mListener = listener;
        this.contactsFragment = contactsFragment;
        // Ids come from the items' hashCode in getItemId.
        setHasStableIds(true);
        for (int d = 0; d < mapIndexes.length; d++) {
            mapIndexes[d] = new LinkedHashMap<String, Integer>();
        }
    }
    public void updateBLFContact(){
        notifyDataSetChanged();
    }
    private void initObservable(){
        mPublishSubject = PublishSubject.create();
        // A burst of calls less than 200 ms apart gives a single collection after the burst ends;
        // because the time-based debounce emits on RxJava's computation scheduler, collectContacts
        // runs off the UI thread and its result is handed to the Handler.
        disposables.add(mPublishSubject
                .debounce(200, TimeUnit.MILLISECONDS)
                .switchMap(ignored ->
                        Observable.just(collectContacts()))
                .subscribe(
                        contacts -> {
                            ClientSingleton.toLog(getClass().getSimpleName(), "collectSpeedDial list ="+contacts.size());
                            Message msg = mServiceHandler.obtainMessage();
                            msg.obj = contacts;
                            mServiceHandler.sendMessage(msg);
                        },
                        e -> e.printStackTrace()
                )
        );
    }
    @Override
    public long getItemId(int position) {
        final Object item = getItem(position);
        // An item is null only when mValues is empty, and then the current time is used as the id.
        return item == null ? System.currentTimeMillis() : item.hashCode();
    }
    public void updateSpeedDialList() {
        if(mPublishSubject == null)initObservable();
        // The string payload is ignored; only the signal matters.
        mPublishSubject.onNext("add");
    }
    @Override
    public int getItemViewType(int position) {
        final Object item = getItem(position);
        // Rows built by getLineMembers are arrays and get the contact layout; headers fall through
        // to VIEW_EMPTY_TYPE.
        if (item instanceof SpeedDialItem[]) {
            return VIEW_CONTACT_TYPE;
        }
        return VIEW_EMPTY_TYPE;
    }
    private void sort(List<ContactInfoObject> contacts) {
        Collections.sort(contacts, new Comparator() {
            private final Collator usCollator = Collator.getInstance();
            @Override
            public int compare(Object o1, Object o2) {
                usCollator.setStrength(Collator.PRIMARY);
                ContactInfoObject first = (ContactInfoObject) o1;
                ContactInfoObject second = (ContactInfoObject) o2;
                if (isLatin(first.toString()) && !isLatin(second.toString()))
                    return 1;
                if (!isLatin(first.toString()) && isLatin(second.toString()))
                    return -1;
                return usCollator.compare(first.toString(), second.toString());
            }
        });
    }
    private boolean isLatin(String name) {
        if (name.isEmpty()) return false;
        char symbol = name.charAt(0);
        return (symbol >= 'A' && symbol <= 'Z') || (symbol >= 'a' && symbol <= 'z') || (symbol >= '!' && symbol <= '9');
    }
    /**
     * Returns an empty list when there is no client connector, and the handler then clears the
     * grid if rows were shown.
     */
    private List collectContacts() {
        final long t = System.currentTimeMillis();
        final List newList = new ArrayList();
        if(ClientSingleton.getClassSingleton().getClientConnector() != null){
            try {
                final List blfList = new ArrayList();
                final List speedDialList = new ArrayList();
                ClientSingleton.getClassSingleton().getContactInfosStream()
                        .filter(contactInfo -> (contactInfo.isBlf() || contactInfo.isSpeedDial()) && contactInfo.getStatus() != 3)
                        .peek(contactInfo -> Log.e(getClass().getSimpleName(), "contactInfo = "+ contactInfo + " isBlf="+contactInfo.isBlf() + " isSpeedDial="+contactInfo.isSpeedDial() + " getStatus=" + contactInfo.getStatus() + " isEmergencyNumber="+contactInfo.isEmergencyNumber() + " getState="+ contactInfo.getState()))
                        .forEach(contactInfo -> {
                            // A contact flagged as both BLF and speed dial goes only into the BLF
                            // group.
                            if (contactInfo.isBlf()) {
                                blfList.add(new SpeedDialItem(contactInfo));
                            } else if (contactInfo.isSpeedDial()) {
                                speedDialList.add(new SpeedDialItem(contactInfo));
                            }
                        });
                for (LinkedHashMap<String, Integer> mapIndex : mapIndexes) {
                    mapIndex.clear();
                }
                if (!blfList.isEmpty()) {
                    // Uses the natural order of SpeedDialItem; a sort failure is only printed, so
                    // the group is still shown.
                    try {Collections.sort(blfList);
                    }catch (Exception e ) {e.printStackTrace();}
                    // The header goes in front of the group's rows; an empty group gets neither
                    // header nor rows.
                    newList.add(new SpeedDialItem(ContactInfoObject.BLF_SEGMENT));
                    newList.addAll(getLineMembers(blfList));
                    Log.e(getClass().getSimpleName(), "blf " + blfList);

                }
                if (!speedDialList.isEmpty()) {
                    try { Collections.sort(speedDialList);
                    }catch (Exception e ) {e.printStackTrace();}
                    newList.add(new SpeedDialItem(ContactInfoObject.SPEED_DIAL_SEGMENT));
                    newList.addAll(getLineMembers(speedDialList));
                }
            } catch (Exception e) {
                MobileApplication.errorToLog(e);
            }
            ClientSingleton.toLog(getClass().getSimpleName(), "collectContacts total size=" + newList.size()+" done: "+ (System.currentTimeMillis() - t) + " ms");
        }
        return newList;
    }

    /**
     * Packs items into rows of three and pads the last row with nulls: seven items give rows
     * [0,1,2], [3,4,5] and [6,null,null], and an empty source gives no rows.
     */
    public List<SpeedDialItem[]> getLineMembers(List <SpeedDialItem> sourceList){
        final List<SpeedDialItem[]> lineMemberList = new ArrayList<>();
        for(int i = 0;i<sourceList.size();i=i+3){
            lineMemberList.add(new SpeedDialItem[]{sourceList.get(i), (i + 1)< sourceList.size() ? sourceList.get(i + 1) : null, (i + 2) < sourceList.size() ? sourceList.get(i + 2) : null});
        }
        return lineMemberList;
    }
    public List getValues() {
        return mValues;
    }
    @Override
    public SpeedDialViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows get a holder wired to the listener; headers get a holder built without it.
        if (viewType == VIEW_CONTACT_TYPE) {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_speeddial_item, parent, false);
            return new SpeedDialViewHolder(mView, mListener);
        } else {
            mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_contacts_empty_item, parent, false);
            return new SpeedDialViewHolder(mView);
        }
    }
    @Override
    public void onBindViewHolder(SpeedDialViewHolder holder, int position) {
        final Object item = getItem(position);
        // Happens only when mValues is empty.
        if (item == null) {
            return;
        }
        // A header is bound as a single item; anything else is assumed to be a row array.
        if (item instanceof SpeedDialItem) {
            holder.bind((SpeedDialItem) item);
        } else {
            holder.bind((SpeedDialItem[]) item);
        }
    }
    @Override
    public int getItemCount() {
        return mValues.size();
    }
    public Object getItem(int position) {
        // Returns null on an empty list; otherwise position must be within mValues.
        return mValues.isEmpty() ? null : mValues.get(position);
    }
    @Override
    public void onViewRecycled(SpeedDialViewHolder holder) {
        // Removes the click handlers so a recycled view does not act for its old item.
        holder.getView().setOnClickListener(null);
        holder.getView().setOnLongClickListener(null);
        super.onViewRecycled(holder);
    }

    public void onDestroy() {
        // After this, updateSpeedDialList has no effect: an existing subject has no live
        // subscriber, and a subscription added later is disposed right away by the disposed
        // container.
        disposables.dispose();
        disposables.clear();
    }
    class RefreshHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            // A message without a list only rebinds the current rows.
            if(msg.obj != null){
                final List newContacts = (ArrayList)msg.obj;
                // A different row count replaces the list outright.
                if(newContacts.size()!= mValues.size()){
                    mValues = new ArrayList(newContacts);;
                    notifyDataSetChanged();
                } else {
                    // With equal sizes, positions are compared in order, and the first mismatch in
                    // kind (row or header), row length or slot content replaces the whole list;
                    // header entries are not compared by content, and when nothing differs,
                    // mValues stays and nothing is notified.
                    for(int i =0;i<newContacts.size();i++){
                        if((mValues.get(i) instanceof SpeedDialItem[]) != (newContacts.get(i) instanceof SpeedDialItem[])){
                            mValues = new ArrayList(newContacts);
                            notifyDataSetChanged();
                            return true;
                        }
                        if(mValues.get(i) instanceof SpeedDialItem[]){
                            final SpeedDialItem[] oldValues = (SpeedDialItem[]) mValues.get(i);
                            final SpeedDialItem[] newValues = (SpeedDialItem[]) newContacts.get(i);
                            if(oldValues.length != newValues.length){
                                mValues = new ArrayList(newContacts);
                                notifyDataSetChanged();
                                return true;
                            }
                            for(int j = 0;j < oldValues.length;j++){
                                // Two empty slots match, a filled slot against an empty one is a
                                // change, and two filled slots are compared with equals.
                                if(oldValues[j] == null && newValues[j] == null) continue;
                                if(oldValues[j] == null && newValues[j] != null || oldValues[j] != null && newValues[j] == null || !oldValues[j].equals(newValues[j])) {
                                    mValues = new ArrayList(newContacts);
                                    notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                    }
                }
            } else notifyDataSetChanged();
            return true;
        }
    }
    public void firstUpdate(){
        // Collects again only when a layout manager is set and no item is fully visible, for
        // example when the list is still empty; the cast relies on the fragment having set a
        // MyLinearLayoutManager.
        if(contactsFragment.getRecyclerView().getLayoutManager() != null && ((MyLinearLayoutManager) contactsFragment.getRecyclerView().getLayoutManager()).findFirstCompletelyVisibleItemPosition() == RecyclerView.NO_POSITION)
            updateSpeedDialList();

    }
}
