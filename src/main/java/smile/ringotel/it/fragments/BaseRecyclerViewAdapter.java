/*
 * Keeps a RecyclerView of SessionInfo rows in step with lists fetched through updateFunction away
 * from the main thread. Search requests pass through a debounced subject: the prefix goes to
 * updateFunction, the result is either diffed against cachedValues (a snapshot of the last shown
 * list, rebuilt on a pool thread) or marked for a full refresh, and the main thread then swaps
 * mValues and notifies. A second debounced subject, firstUpdate, handles the initial load when no
 * row is fully visible. The isUpdating flag blocks new requests while one runs. Detaching disposes
 * both pipelines, and attaching rebuilds the search pipeline.
 */
package smile.ringotel.it.fragments;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.diffutils.SessionsDiffUtilCallback;
import smile.android.api.util.diffutils.SessionsListHeader;
import smile.android.api.util.recylcerview.MyLinearLayoutManager;
import smile.android.api.util.sessionutils.CachedSessionInfo;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.fragments.fragment_calls.CallsRecyclerViewAdapter;

public abstract class BaseRecyclerViewAdapter extends RecyclerView.Adapter<BaseViewHolder>  {

    /**
     * Maps a search prefix to the rows to show. Both pipelines call it off the main thread, and
     * firstUpdate calls it with an empty prefix.
     */
    private final Function<String, List<SessionInfo>> updateFunction;
    private final String TAG = getClass().getSimpleName();

    /**
     * Rows the adapter shows. getItemCount and getItem read it, and the pipelines replace its
     * contents before notifying.
     */
    private final List<SessionInfo> mValues = new ArrayList<>();
    /**
     * Snapshot of mValues taken after each refresh, with header mode and pinned state copied in.
     * It is the old list for every DiffUtil run, and when it is empty the search pipeline does a
     * full refresh.
     */
    private final List<CachedSessionInfo> cachedValues = new ArrayList<>();

    private RecyclerView recyclerView;
    private CompositeDisposable disposables;

    private DiffUtil.Callback objectDiffUtilCallback;
    /**
     * Set inside switchMap and read by the main-thread subscriber that follows. Null means
     * notifyDataSetChanged is used instead of dispatching a diff.
     */
    private DiffUtil.DiffResult productDiffResult;

    /**
     * Feeds prefixes into the pipeline built by initObservable. It is null until that runs, and it
     * is reset to null on error or detach.
     */
    private PublishSubject<String> mPublishSubject;
    /**
     * While true, updateItemsList and firstUpdate do nothing.
     */
    private boolean isUpdating = false;
    /**
     * Prefix of the previous search, used to detect a return from a filtered list to an empty
     * prefix.
     */
    private String lastPrefix = "";
    private final BaseFragment baseFragment;
    /**
     * Debounce delay in milliseconds. initObservable reads it once when it builds the pipeline, so
     * a change only applies to the next pipeline.
     */
    private final AtomicInteger debounceTime = new AtomicInteger(500);
    /**
     * Created lazily by firstUpdateObserver. It is set to null on pipeline error, on detach, or by
     * setUpdating, so the next call builds a new one.
     */
    private PublishSubject<Boolean> firstUpdate = null;

    public boolean isUpdating() {
        return isUpdating;
    }

    /**
     * Unlike setIsUpdating, this also drops the firstUpdate subject, so the next
     * firstUpdateObserver call creates a new one. It never touches the progress bar.
     */
    public void setUpdating(boolean updating) {
        isUpdating = updating;
        firstUpdate = null;
    }

    /**
     * Clearing the flag hides the fragment's progress bar. Setting it shows nothing.
     */
    public void setIsUpdating(boolean isUpdating) {
        this.isUpdating = isUpdating;
        if(!isUpdating) {
            baseFragment.setProgressBarVisibility(View.GONE);
        }
    }

    /**
     * The fragment must already hold its RecyclerView. disposables must exist before
     * firstUpdateObserver runs, because that method adds to it and immediately emits an
     * initial-load request.
     */
    public BaseRecyclerViewAdapter(Function<String, List<SessionInfo>> updateFunction, BaseFragment baseFragment) {
        this.updateFunction = updateFunction;
        this.baseFragment = baseFragment;
        recyclerView = baseFragment.getRecyclerView();
        disposables = new CompositeDisposable();
        firstUpdateObserver();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int position) {
        try {
            viewHolder.setItem(getItem(position));
            viewHolder.bind();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(BaseViewHolder viewHolder, int position, List<Object> payloads) {}

    /**
     * Requests a refresh with an empty prefix.
     */
    public void updateItemsList(){
        updateItemsList("");
    }

    /**
     * Skipped while a refresh runs or while the fragment frame is not resumed. The list counts as
     * not shown when rows exist but no snapshot does, or when no row is fully visible. In that
     * case, an empty prefix with a layout manager that shows no full row starts the initial-load
     * pipeline. Every other case is sent to the debounced search subject.
     */
    public void updateItemsList(String prefix){

        MobileApplication.toLog(getClass().getSimpleName(), "updateItemsList prefix="
                +prefix+" isUpdating() = "+isUpdating()
                +" baseFragment.isFrameResumed() = "+baseFragment.isFrameResumed());

        if(!isUpdating() && baseFragment.isFrameResumed()){

            // A null prefix is treated as empty.
            prefix = prefix != null ? prefix : "";

            // Rebuilds the search pipeline when an error or a detach left it unset.
            if(mPublishSubject == null || disposables == null)
                initObservable();

            if((cachedValues.isEmpty() && !mValues.isEmpty())
                    || (recyclerView.getLayoutManager() != null && ((MyLinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == -1))
            {

                if(!prefix.isEmpty() || recyclerView.getLayoutManager() == null || ((MyLinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() != -1)
                    mPublishSubject.onNext(prefix);
                else {
                    setIsUpdating(true);
                    firstUpdateObserver();
                }
            }

            else
                mPublishSubject.onNext(prefix);

        }
    }

    /**
     * Builds the cachedValues snapshot on a pool thread so the main thread does not wait. Failures
     * are only logged.
     */
    private void cachedItems(){

        ThreadPoolManager.getInstance().execute(
                ()-> {
                    try
                    {
                        cachedValues();
                    }
                    catch (Exception e){
                        ClientSingleton.toLog(getClass().getSimpleName(), "Error cachedItems : "+e.getMessage());
                    }
        });
    }

    /**
     * Builds the search pipeline. Prefixes are debounced, and switchMap fetches and diffs the
     * newest one. The main-thread subscriber then swaps mValues, notifies, scrolls to the top and
     * schedules a new snapshot. With the 500 ms delay, three letters typed quickly produce one
     * fetch, for the three-letter prefix.
     */
    private void initObservable(){
        mPublishSubject = PublishSubject.create();
        disposables.add(
            mPublishSubject
                    .debounce(debounceTime.get(), TimeUnit.MILLISECONDS)
                    .doOnError(e -> {
                        setIsUpdating(false);
                        e.printStackTrace();
                    })
                    .switchMap(prefix -> {
                        ClientSingleton.toLog(getClass().getSimpleName(),"makeList start debounceTime="+debounceTime);

                        // Puts the delay back to 500 ms. The running pipeline keeps the delay it
                        // was built with.
                        if(debounceTime.get() != 500)
                            debounceTime.set(500);

                        // Set here so updateItemsList ignores new calls until the subscriber or an
                        // error handler clears it.
                        setIsUpdating(true);

                        ClientSingleton.toLog(TAG, "collect items start");
                        List<SessionInfo> newItems = updateFunction.apply(prefix);
                        ClientSingleton.toLog(TAG, "collect items ="+newItems.size()+" cachedValues="+cachedValues.size()+" prefix="+prefix+" lastPrefix="+lastPrefix);

                        // This runs on the debounce scheduler thread, not the main thread. The new
                        // list replaces mValues on the main thread below, where the adapter is
                        // notified.
                        List<SessionInfo> values = new ArrayList<>(newItems);

                        // a full refresh is needed when there is nothing to diff against or the prefix changed too much
                        boolean update = cachedValues.isEmpty() || values.isEmpty() ||
                                (!(prefix.isEmpty() || prefix.length() >= 3) || (!lastPrefix.isEmpty() && prefix.isEmpty()));


                        // Examples of the rule above: lastPrefix "ab" to prefix "abc" is diffed,
                        // and "a" gets a full refresh because 1 or 2 characters always do. "abc"
                        // to "" refreshes fully because the prefix was just cleared, while "" to
                        // "" is diffed as long as the snapshot and result are non-empty.
                        if(!update) {
                            // The first argument is 1 for CallsRecyclerViewAdapter and 0 for any
                            // other subclass. cachedValues is the old list and values is the new
                            // one.
                            objectDiffUtilCallback = new SessionsDiffUtilCallback(this instanceof CallsRecyclerViewAdapter ? 1 : 0,
                                    cachedValues, values);
                            productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                        }
                        else
                            productDiffResult = null;

                        // Recorded after the diff decision, so the next request is compared with
                        // this prefix.
                        lastPrefix = prefix;
                        ClientSingleton.toLog(getClass().getSimpleName(),"collect done");
                        return Observable.just(values);
                    })
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(values -> {
                        // The new list is installed before notifying, so getItemCount already
                        // reports the new size when the diff or full refresh runs.
                        mValues.clear();
                        mValues.addAll(values);
                        // Animations are off during the swap and restored after. The recycled view
                        // pool is cleared so no old holder is reused.
                        recyclerView.setItemAnimator(null);
                        // An empty result takes the full refresh even when a diff was computed.
                        if (productDiffResult == null || mValues.isEmpty()) {
                            notifyDataSetChanged();
                            ClientSingleton.toLog(getClass().getSimpleName(),"notifyDataSetChanged done");
                        } else {
                            productDiffResult.dispatchUpdatesTo(this);
                            ClientSingleton.toLog(getClass().getSimpleName(),"dispatchUpdatesTo done");
                        }
                        recyclerView.getRecycledViewPool().clear();
                        recyclerView.clearFocus();
                        recyclerView.smoothScrollToPosition(0);
                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                        // Rebuilds the snapshot from the new mValues on a pool thread, ready for
                        // the next diff.
                        cachedItems();
                        ClientSingleton.toLog(getClass().getSimpleName(),"makeList done");
                        setIsUpdating(false);
                      }, e ->  {
                        ClientSingleton.toLog(TAG, "Error: " + ClientApplication.errorToString(e));
                        // The failed pipeline is dropped, so the next request builds a new one.
                        mPublishSubject = null;
                        setIsUpdating(false);
                      }, ()-> setIsUpdating(false)
                     )
        );
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    /**
     * Header rows keep their listeners. Other rows drop their click and long-click listeners and
     * call dispose before the holder is reused.
     */
    @Override
    public void onViewRecycled(BaseViewHolder viewHolder) {
        if(viewHolder.getItem().isPresent() && !(viewHolder.getItem().get() instanceof SessionsListHeader)){
            viewHolder.getImageView().setOnClickListener(null);
            viewHolder.getView().setOnClickListener(null);
            viewHolder.getView().setOnLongClickListener(null);
            viewHolder.dispose();
        }
        super.onViewRecycled(viewHolder);
    }

    /**
     * Refreshes the avatar each time a non-header row appears. Errors are printed.
     */
    @Override
    public void onViewAttachedToWindow(BaseViewHolder viewHolder) {
        try {
            if(viewHolder.getItem().isPresent() && !(viewHolder.getItem().get() instanceof SessionsListHeader))
                viewHolder.updateAvatar();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        super.onViewAttachedToWindow(viewHolder);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After this, disposables and both subjects are null, so re-attaching rebuilds the
        // pipeline through initObservable and the next firstUpdate builds a fresh subject.
        if(disposables != null){
            // Disposing the container stops both pipelines and any subscription made by
            // searchUpdateWithRequest.
            disposables.dispose();
            disposables.clear();
            disposables = null;
            mPublishSubject = null;
            firstUpdate = null;
        }
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    /**
     * Points the adapter at the RecyclerView it is attached to and builds the search pipeline if
     * none exists. The firstUpdate pipeline is built separately, by firstUpdateObserver.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        if(mPublishSubject == null) {
            if(disposables == null)
                disposables = new CompositeDisposable();
            initObservable();
        }
    }

    /**
     * Returns null for a position at or past the end. A negative position reaches List.get and
     * throws.
     */
    public SessionInfo getItem(int position) {
        if(position >= mValues.size())
            return null;
        return mValues.get(position);
    }

    /**
     * Both getters return the live mValues list, not a copy, so callers see and can change what
     * the adapter shows.
     */
    public List<SessionInfo> getValues() {
        return mValues;
    }

    public List<SessionInfo> getItems() {
        return mValues;
    }

    /**
     * Holds the adapter's lock so two snapshot builds never run at once. It iterates a copy of
     * mValues. Any failure leaves cachedValues empty, which makes the next search a full refresh.
     */
    private void cachedValues(){
        synchronized (this)
        {
            AtomicBoolean error = new AtomicBoolean(false);
            try
            {
                cachedValues.clear();
                for (SessionInfo sessionInfo : new ArrayList<>(mValues))
                {
                    CachedSessionInfo cachedSessionInfo = new CachedSessionInfo(sessionInfo);

                    // Header rows also copy their header mode into the snapshot.
                    if(sessionInfo instanceof SessionsListHeader)
                        cachedSessionInfo.setModeOfHeader(((SessionsListHeader) sessionInfo).getModeOfHeader());

                    // Pinned state is recorded as it is at snapshot time.
                    cachedSessionInfo.setPinned(ClientSingleton.getClassSingleton().isPinnedChat(sessionInfo));
                    cachedValues.add(cachedSessionInfo);
                }
            }
            catch (Throwable e){
                ClientSingleton.toLog(getClass().getSimpleName(), "Error cachedValues : "+e.getMessage());
                error.set(true);
            }
            if(error.get())
                cachedValues.clear();

            ClientSingleton.toLog(TAG, "cachedValues done "+cachedValues.size());
        }
    }

    /**
     * Starts the initial load only when idle, when a layout manager exists and shows no fully
     * visible row, and when the connector's getRegistered() returns 3.
     */
    public void firstUpdate(){
        ClientSingleton.toLog(getClass().getSimpleName(), "firstUpdate " +
                "findFirstCompletelyVisibleItemPosition="+recyclerView.getLayoutManager()+" "+
                (recyclerView.getLayoutManager() != null ?
                        ((MyLinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() : "-1")+
                " getRegistered() "+ ClientSingleton.getClassSingleton().getConnector().getRegistered());
        if(!isUpdating() && recyclerView.getLayoutManager() != null && ((MyLinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == -1 && ClientSingleton.getClassSingleton().getConnector().getRegistered() == 3) {
            setIsUpdating(true);
            firstUpdateObserver();
        }
    }

    /**
     * Builds the initial-load pipeline once per subject, then emits a request into it. Requests
     * within 400 ms collapse into one. switchMap fetches with an empty prefix only when mValues is
     * empty, and it always computes a diff against cachedValues. The subscriber dispatches that
     * diff after swapping mValues.
     */
    private void firstUpdateObserver(){
        if(firstUpdate == null) {
            firstUpdate = PublishSubject.create();
            disposables.add(
                    firstUpdate.debounce(400L, TimeUnit.MILLISECONDS)
                            .doOnError(e -> {
                                e.printStackTrace();
                                setIsUpdating(false);
                            })
                            .switchMap(o -> {
                                ClientSingleton.toLog(TAG, "firstUpdateObserver collect on init start ");
                                // The list is fetched only if it is empty. Otherwise the current
                                // mValues is diffed against the cached snapshot. The list replaces
                                // mValues on the main thread below, where the adapter is notified.
                                List<SessionInfo> values = new ArrayList<>(mValues);
                                if (values.isEmpty())
                                    values.addAll(updateFunction.apply(""));

                                ClientSingleton.toLog(TAG, "collect on init mValues =" + values.size());
                                if(!values.isEmpty())
                                    ClientSingleton.toLog(TAG, "collect on init mValues.get(0) =" + values.get(0));

                                objectDiffUtilCallback = new SessionsDiffUtilCallback(this instanceof CallsRecyclerViewAdapter ? 1 : 0,
                                        cachedValues, values);
                                productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                                ClientSingleton.toLog(TAG, "collect on init calculate done");
                                return Observable.just(values);
                            })
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(values -> {
                                        mValues.clear();
                                        mValues.addAll(values);
                                        recyclerView.setItemAnimator(null);
                                        baseFragment.hideMainProgressBar();
                                        // The diff is dispatched even for an empty list. The
                                        // snapshot is refreshed only when the list is non-empty.
                                        productDiffResult.dispatchUpdatesTo(this);
                                        if(!mValues.isEmpty())
                                            cachedItems();

                                        setIsUpdating(false);
                                        recyclerView.getRecycledViewPool().clear();
                                        recyclerView.smoothScrollToPosition(0);
                                        recyclerView.setItemAnimator(new DefaultItemAnimator());
                                        recyclerView.clearFocus();
                                    }
                                    ,
                                    e ->{
                                        e.printStackTrace();
                                        // Dropping the subject lets the next call build a new
                                        // pipeline.
                                        firstUpdate = null;
                                        setIsUpdating(false);
                                    })
            );
        }

        firstUpdate.onNext(true);
    }

    /**
     * Runs one request at once, without debouncing, using the given function instead of
     * updateFunction. Because Observable.just has no scheduler, the fetch and diff run on the
     * calling thread. mValues is filled directly, and only when it is empty. disposables must be
     * non-null at the time of the call.
     */
    public void searchUpdateWithRequest(String request, Function<String, List<SessionInfo>> updateFunction) {
        disposables.add(
                        Observable.just(request)
                                .doOnError(e -> {
                                    e.printStackTrace();
                                    setIsUpdating(false);
                                })
                                .switchMap(prefix -> {
                                    ClientSingleton.toLog(TAG, "collect on init start ");
                                    if(mValues.isEmpty())
                                        mValues.addAll(updateFunction.apply(prefix));

                                    ClientSingleton.toLog(TAG, "collect on init mValues =" + mValues.size());

                                    objectDiffUtilCallback = new SessionsDiffUtilCallback(this instanceof CallsRecyclerViewAdapter ? 1 : 0,
                                            cachedValues, mValues);
                                    productDiffResult = DiffUtil.calculateDiff(objectDiffUtilCallback);
                                    ClientSingleton.toLog(TAG, "collect on init calculate done");
                                    return Observable.just(true);
                                })
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(aBoolean -> {
                                            baseFragment.hideMainProgressBar();
                                            productDiffResult.dispatchUpdatesTo(this);
                                            setIsUpdating(false);
                                            if(!mValues.isEmpty())
                                                cachedItems();
                                        }
                                        ,
                                        e ->{
                                            e.printStackTrace();
                                            setIsUpdating(false);
                                        })
        );
    }

    /**
     * With the snapshot empty, the next search gets a full refresh.
     */
    public void clearCachedValues(){
        cachedValues.clear();
    }

    /**
     * mValues is cleared on the calling thread, and the adapter is notified later on the UI
     * thread.
     */
    public void clearItems() {
        mValues.clear();
        TimerExecutor.getInstance().runOnUiThread(() -> notifyDataSetChanged());
    }

    /**
     * Rebinds only the visible rows whose session id matches. Rows off screen pick up the change
     * when they are next bound.
     */
    public void updateCallIsHistory(SessionInfo sessionInfo){
        MyLinearLayoutManager lm = (MyLinearLayoutManager) recyclerView.getLayoutManager();
        if(lm != null){
            for (int i = lm.findFirstVisibleItemPosition(); i <= lm.findLastVisibleItemPosition(); i++) {
                View rowView = lm.findViewByPosition(i);

                if(rowView != null) {
                    BaseViewHolder holder = (BaseViewHolder) recyclerView.getChildViewHolder(rowView);
                    if (holder.getItem().isPresent() && holder.getItem().get().getSessionId().equals(sessionInfo.getSessionId()))
                        holder.bind();
                }
            }

        }
    }
}
