/*
 * Backs the speed-dial picker's contact list and keeps the set of checked contacts. Each search
 * string is pushed into a PublishSubject that waits for 200 ms of quiet and then runs
 * ContactCollector.collect on RxJava's computation thread. The collector's pair of section index
 * maps and contact list goes to a main-looper Handler. RefreshHandlerCallback swaps both into the
 * adapter and redraws every row. Row taps go to the OnAddContactListener given at construction.
 */
package smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.ringotel.it.R;
import smile.ringotel.it.fragments.fragment_contacts.contactlist.ContactCollector;
import smile.ringotel.it.fragments.fragment_speed_dial.addspeeddialcontact.holder.ViewHolder;

public class GetSelectedContactsAdapter extends RecyclerView.Adapter<ViewHolder> {

    /**
     * Rows currently shown; replaced only on the main thread by RefreshHandlerCallback.
     */
    private final List<ContactInfoObject> mValues = new ArrayList<>();
    /**
     * Checked contacts in the order they were checked, without duplicates; getCheckedContacts
     * hands out this live list.
     */
    private final List checked = new ArrayList();

    /**
     * Four slots of maps from section letter to the row where that letter's header is drawn; slots
     * may be null, and each load replaces the whole array.
     */
    private LinkedHashMap<String, Integer>[] mapIndexes = new LinkedHashMap[4];
    private DiffUtil.DiffResult productDiffResult;

    private final int VIEW_EMPTY_TYPE = 0;
    private final int VIEW_CONTACT_TYPE = 1;

    /**
     * Carries collector results to the main thread, where the row list and RecyclerView
     * notifications are changed.
     */
    private final Handler mServiceHandler = new Handler(ClientSingleton.getApplicationContext().getMainLooper(), new RefreshHandlerCallback());
    private ArrayList<String> mSectionList;

    private final OnAddContactListener mListener;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private PublishSubject<String> mPublishSubject;

    /**
     * Read by the collector when a debounced query runs, not when it is submitted; the string-only
     * overload sets it to -1.
     */
    private int filterMode = -1;


    public GetSelectedContactsAdapter(OnAddContactListener listener) {
        mListener = listener;
        initObservable();
    }

    public void setContacts() {
        setContacts("");
    }

    /**
     * Stores the filter and loads with an empty query; the stored value also applies to later
     * searches through the two-argument overload.
     */
    public void setContacts(int  filterMode){
        this.filterMode = filterMode;
        setContacts("",filterMode);
    }

    public void setContacts(String filerName) {
        filterMode = -1;
        setContacts(filerName,-1);
    }

    /**
     * Does nothing while there is no client connector; otherwise the query joins the debounced
     * stream, and the filter used is whatever filterMode holds when the collector runs.
     */
    public void setContacts(String filerName,int  filterMode) {
        if (ClientSingleton.getClassSingleton().getClientConnector() == null)
            return;
        mPublishSubject.onNext(filerName);
    }

    /**
     * debounce drops any query followed by another within 200 ms, e.g. typing "a", "ab", "abc"
     * quickly loads only "abc". The collector's pair holds the index maps array first and the rows
     * second.
     */
    private void initObservable() {
        mPublishSubject = PublishSubject.create();
        disposables.add(mPublishSubject
                .debounce(200, TimeUnit.MILLISECONDS)
                .switchMap(s -> {
                    return Observable.just(ContactCollector.collect(s, new ArrayList(), filterMode,false,true));
                })
                .subscribe((resultPair) -> {
                    ClientSingleton.toLog(getClass().getSimpleName(), "reloadContactsList contactsList=" + ((List) resultPair.second).size());
                    Message msg = mServiceHandler.obtainMessage();
                    msg.obj = resultPair;
                    mServiceHandler.sendMessage(msg);
                }));
    }

    @Override
    public int getItemViewType(int position) {
        // A row without ContactInfo is a placeholder drawn with the empty layout.
        if (getItem(position).getContactInfo() != null) {
            return VIEW_CONTACT_TYPE;
        } else
            return VIEW_EMPTY_TYPE;
    }

    public void addContact(ContactInfoObject person) {
        mListener.onAddContact(person);
    }


    /**
     * The section key is the row text's first character in upper case, e.g. "anna" gives "A";
     * empty text gives "".
     */
    private String getSection(Object person) {
        String fl = person.toString();
        if (fl.length() == 0)
            return "";
        return fl.substring(0, 1).toUpperCase();
    }

    public List<ContactInfoObject> getValues() {
        return mValues;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only contact rows pass the adapter to their holder; placeholder holders are built
        // without it.
        if (viewType == VIEW_CONTACT_TYPE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.add_contact_item, parent, false);
            return new ViewHolder(view, this);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_contacts_empty_item, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ContactInfoObject person = getItem(position);
        holder.mItem = person;

        if (person.getContactInfo() == null) {
            holder.bind();
        } else {
            String section = getSection(person);
            // The letter header is shown only at the position stored for its letter in one of the
            // section index maps, so each section shows its own letters.
            boolean showLetter = false;
            for (LinkedHashMap<String, Integer> map : mapIndexes)
                showLetter |= map != null && map.get(section) != null && map.get(section) == position;
            holder.bind(section, showLetter,position);
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    public ContactInfoObject getItem(int n) {
        return mValues.get(n);
    }

    @SuppressLint("NotifyDataSetChanged")
    class RefreshHandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(android.os.Message msg) {
            // A null message empties the list but keeps the previous section maps.
            mValues.clear();
            if (msg.obj != null) {
                mapIndexes = (LinkedHashMap[]) ((Pair) msg.obj).first;
                mValues.addAll((List) ((Pair) msg.obj).second);
            }
            notifyDataSetChanged();

            return true;
        }
    }

    /**
     * Adding skips a contact already present, and removing an absent one changes nothing, so
     * repeated taps keep the list duplicate-free; only the given row is redrawn.
     */
    public void setChecked(Object person, int viewNumber, boolean checked) {
        if (!checked)
            this.checked.remove(person);
        else if (!this.checked.contains(person))
            this.checked.add(person);

        notifyItemChanged(viewNumber);
    }

    public boolean isChecked(Object person) {
        return checked.contains(person);
    }

    public List getCheckedContacts() {
        return checked;
    }

    /**
     * Stops the search stream so no further results are posted once the owner is gone.
     */
    public void onDestroy() {
        disposables.dispose();
        disposables.clear();
    }
}
