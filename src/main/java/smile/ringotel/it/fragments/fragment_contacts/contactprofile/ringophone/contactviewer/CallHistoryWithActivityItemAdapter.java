/*
 * Shows a contact's call history and activity feed together in one RecyclerView, newest first. The
 * constructor finds the one-party call session with that contact through ClientSingleton and takes
 * its messages of type 8. It adds the contact's activities, except those of type "update", and
 * sorts everything by time on the client scheduler. It then copies the result into mValues and
 * refreshes the view on the main thread. getItemViewType picks a holder by item class,
 * onBindViewHolder casts each item to match, and detaching from the RecyclerView disposes the
 * load.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.Activity;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;
import smile.ringotel.it.R;

public class CallHistoryWithActivityItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds MessageInfo and Activity items mixed in one list. It is written once, on the main
     * thread, when loading finishes.
     */
    private final List<Object> mValues;
    /**
     * View type codes. getItemViewType returns them and onCreateViewHolder uses them to choose the
     * holder class.
     */
    private final int MESSAGE_INFO_TYPE = 0;
    private final int ACTIVITY_TYPE = 1;
    private final SimpleDateFormat S4FMT = new SimpleDateFormat("mm:ss");
    private static final SimpleDateFormat S2FMT = new SimpleDateFormat("HH:mm dd/MM/yy");
    private final Calendar calendar = Calendar.getInstance();
    private final Disposable disposable;

    public CallHistoryWithActivityItemAdapter(ContactInfo contactInfo) {
        mValues = new ArrayList<>();
        List<Object> loaded = new ArrayList<>();
        // The list is built once, on the client scheduler, then added and the view is refreshed on
        // the main thread. Until that finishes, getItemCount() returns 0.
        disposable = Observable.just(true)
           .observeOn(ClientSingleton.getClassSingleton().getMyScheduler())
           .doOnError(object -> object.printStackTrace())
           .doOnNext(l -> {
               // Matches a session only if it has exactly one party and that party's user ID
               // equals the contact's. findAny means that if several sessions match, any one of
               // them may be used.
               Optional<SessionInfo> sessionInfo = ClientSingleton.getClassSingleton()
                       .getCalls()
                       .stream()
                       .filter(si -> si.getParties().size() == 1
                               && ClientSingleton.getClassSingleton().getUserID(contactInfo).equals(si.getParties().get(0).getUserID()))
                       .findAny();

               List<MessageInfo> messageInfoList = new ArrayList<>();
               sessionInfo.ifPresent(si -> messageInfoList.addAll(si.getMessages().stream()
                       .filter(mi -> mi.getType() == 8)
                       .collect(Collectors.toList())));
               loaded.addAll(messageInfoList);
               List<Activity> activities = contactInfo.getActivities();
               loaded.addAll(activities.stream()
                       .filter(a -> !a.getType().equals("update"))
                       .collect(Collectors.toList()));
               // newest first
               loaded.sort((o1, o2) -> {
                   try {
                       // The sort key is the send time for a message and the start time for an
                       // activity. Comparing l2 with l1 puts larger (later) times first, so 200
                       // comes before 100.
                       long l1 = o1 instanceof MessageInfo ? ((MessageInfo) o1).getTime() : ((Activity) o1).getTimestart();
                       long l2 = o2 instanceof MessageInfo ? ((MessageInfo) o2).getTime() : ((Activity) o2).getTimestart();
                       return Long.compare(l2, l1);
                   }
                   catch (Exception e){
                       return -1;
                   }
               });
           })
       .observeOn(AndroidSchedulers.mainThread())
           .subscribe(
                   l -> {
                       // loaded is filled on the client scheduler, but mValues is changed only
                       // here on the main thread, so the adapter never reads a list that is still
                       // being built.
                       mValues.addAll(loaded);
                       notifyDataSetChanged();
                   },
                   e -> e.printStackTrace()
           );
    }

    /**
     * Disposing stops the main-thread step from running after the view is gone. The list then
     * stays empty.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        if(disposable != null)
            disposable.dispose();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position) instanceof MessageInfo ? MESSAGE_INFO_TYPE : ACTIVITY_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_activity_list_item, parent, false);
        // Both holder types inflate the same item layout and differ only in how they bind.
        return viewType == MESSAGE_INFO_TYPE ? new CallHistoryHolder(view) : new ActivityHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder class follows from getItemViewType, so each cast matches the item at that
        // position. Any exception thrown while binding is caught, and that row is left unbound.
        Object object = getItem(position);
        try {
            if (holder instanceof CallHistoryHolder) {
                ((CallHistoryHolder) holder).bind((MessageInfo) object);
            } else {
                ((ActivityHolder) holder).bind((Activity) object);
            }
        }
        catch (Exception ignored){}
    }

    @Override
    public long getItemId(int i) {
        return 0L;
    }

    public Object getItem(int i) {
        return mValues.get(i);
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }
}
