package smile.ringotel.it.fragments.fragment_sessions.ringophone.createpublicsession;

import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.ContactInfoObject;
import smile.android.api.util.diffutils.ContactsDiffUtilCallback;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.sessions.createsession.sessionholder.OnSessionsListener;
import smile.ringotel.it.fragments.fragment_sessions.ringophone.createpublicsession.sessionholder.ViewHolder;

/*
    Adapter for the searchable list of contacts
 */
public class GetContactsRecyclerViewAdapter extends RecyclerView.Adapter<ViewHolder> {

    // activity interface
    private final OnSessionsListener mListener;
    // the initial list of values from the contact list
    private final List<ContactInfoObject> mValues = new ArrayList<>();
    // contacts observable search filter field
    private PublishSubject<String> mPublishSubject;
    // contacts operations
    private CompositeDisposable disposables;
    // operations with element arrays for using the index scroller
    private final LinkedHashMap<String, Integer> mMapIndex = new LinkedHashMap<>();
    // section names for the scroller
    private String[] mSections;
    // array of section names for the scroller
    private ArrayList<String> mSectionList;
    // Differentiating array with sets of changed data, comparing the previous and new values
    private DiffUtil.DiffResult productDiffResult;
    // diff util abstract custom class
    private ContactsDiffUtilCallback objectDiffUtilCallback;

    // initialize adapter
    public GetContactsRecyclerViewAdapter(OnSessionsListener listener) {
        // Starts the first, unfiltered load right away.
        mListener = listener;
        setContacts();
    }

    // load contacts with an empty filter
    public void setContacts() {
        setContacts("");
    }

    // initialize observable for processing search filter strings
    public void setContacts(String query) {
        // Without a connector the query is dropped and the search chain is not created, so the
        // list stays empty until a later call succeeds.
        if (ClientSingleton.getClassSingleton().getClientConnector() == null) {
            return;
        }
        // Created lazily, and created again after onDetachedFromRecyclerView has cleared it.
        if (mPublishSubject == null) {
            initObservable();
        }
        // Queries are debounced by 200 ms. Typing "a", "ab", "abc" less than 200 ms apart runs
        // only the "abc" search.
        mPublishSubject.onNext(query);
    }

    // first letter of the name as section
    private String getSection(ContactInfoObject value) {
        String name = value.toString();
        if (name.isEmpty()) {
            return "";
        }
        return name.substring(0, 1).toUpperCase();
    }

    // get contacts list
    public List<ContactInfoObject> getValues() {
        return mValues;
    }

    // initialize viewHolder
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.add_contact_item, parent, false);
        return new ViewHolder(view, mListener);
    }

    // put values in the holder
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        ContactInfoObject contactInfoObject = getItem(position);
        if (contactInfoObject == null) {
            return;
        }
        final String firstNameChar = getSection(contactInfoObject);
        holder.mItem = contactInfoObject.getContactInfo();
        // A row shows its section title only when it is the first row whose name starts with that
        // letter, as recorded in mMapIndex.
        holder.bind(firstNameChar, mMapIndex.get(firstNameChar) != null && mMapIndex.get(firstNameChar) == position, position);
    }

    // number of contacts in the list
    @Override
    public int getItemCount() {
        return mValues.size();
    }

    // get an element from the contacts list
    public ContactInfoObject getItem(int position) {
        return mValues.get(position);
    }

    // filter contacts and fill index scrollers for a fast jump between elements
    private void initObservable() {
        disposables = new CompositeDisposable();
        // initialize the observer. All elements go through and search elements based on the resulting contact list
        mPublishSubject = PublishSubject.create();
        // debounce emits on RxJava's computation scheduler, so the search and index below
        // run off the main thread. Only the subscribe block, which calculates the diff, runs on the main thread.
        disposables.add(mPublishSubject
                .debounce(200, TimeUnit.MILLISECONDS)
                .doOnError(throwable -> ClientSingleton.toLog(getClass().getSimpleName(), "Error in setContacts : " + ClientApplication.errorToString(throwable)))
                .switchMap(query -> {
                    List<ContactInfoObject> contactInfoList = MobileApplication.getContactInfoUsersList(query)
                            .stream()
                            .map(ContactInfoObject::new)
                            .collect(Collectors.toList());
                    // For each user, we add the first letter of the name to the index array
                    LinkedHashMap<String, Integer> mapIndex = new LinkedHashMap<>();
                    for (int x = 0; x < contactInfoList.size(); x++) {
                        String value = contactInfoList.get(x).toString();
                        // Names of a single character get no index entry, so they never show a
                        // section title themselves. For example, with ["B", "Bob"], "B" maps to 1
                        // and the title appears on "Bob".
                        if (value.length() > 1) {
                            String ch = value.substring(0, 1).toUpperCase();
                            // we remember the position of the first element corresponding to this letter
                            if (!mapIndex.containsKey(ch)) {
                                mapIndex.put(ch, x);
                            }
                        }
                    }
                    MobileApplication.toLog(getClass().getSimpleName(), "GetContactsRecyclerViewAdapter done contacts=" + contactInfoList.size());
                    return Observable.just(new Pair<>(contactInfoList, mapIndex));
                })
                // observe on main thread
                .observeOn(AndroidSchedulers.mainThread())
                // subscribe to an observer
                .subscribe(value -> {
                            List<ContactInfoObject> contactInfoList = value.first;
                            productDiffResult = null;
                            try {
                                // we fill the array with the differences between the previous array and the found contacts
                                objectDiffUtilCallback = new ContactsDiffUtilCallback(mValues, contactInfoList);
                                productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                            } catch (Exception e) {
                                ClientSingleton.toLog(getClass().getSimpleName(), "Error in setContacts : " + ClientApplication.errorToString(e));
                            }
                            mMapIndex.clear();
                            mMapIndex.putAll(value.second);
                            // set new contacts
                            mValues.clear();
                            mValues.addAll(contactInfoList);
                            // A full refresh is used when no diff result could be calculated.
                            if (productDiffResult == null) {
                                notifyDataSetChanged();
                            } else {
                                // add differences from the array of differences between the previous array and the found contacts
                                productDiffResult.dispatchUpdatesTo(this);
                            }
                        }
                        , throwable -> {
                            ClientSingleton.toLog(getClass().getSimpleName(), "Error in setContacts : " + ClientApplication.errorToString(throwable));
                        }));
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Disposing stops pending and future searches. Nulling the subject makes the next
        // setContacts build a new chain.
        if (disposables != null) {
            disposables.clear();
            disposables.dispose();
            disposables = null;
        }
        mPublishSubject = null;
    }
}
