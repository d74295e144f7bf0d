/*
 * Backs a RecyclerView of call messages with CallHistoryHolder rows that reuse the activity-row
 * layout. loadItems replaces the whole list on the UI thread. onViewRecycled forwards to the
 * holder so its pending background bind is disposed when a row leaves the screen.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.rxjava3.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.MessageInfo;
import smile.ringotel.it.R;

public class CallHistoryItemAdapter  extends RecyclerView.Adapter<CallHistoryHolder> {
    private static final SimpleDateFormat S2FMT = new SimpleDateFormat("HH:mm dd/MM/yy");
    private final List<MessageInfo> mValues = new ArrayList<>();
    private final SimpleDateFormat S4FMT = new SimpleDateFormat("mm:ss");
    private final Calendar calendar = Calendar.getInstance();
    private Disposable disposable;

    /**
     * Copies the caller's list at once on the calling thread, so later changes to that list do not
     * reach the adapter; the swap and refresh are posted to the UI thread.
     */
    public void loadItems(List<MessageInfo> messageInfoList) {
        final List<MessageInfo> copy = new ArrayList<>(messageInfoList);
        TimerExecutor.getInstance().runOnUiThread(() -> {
            mValues.clear();
            mValues.addAll(copy);
            this.notifyDataSetChanged();
        });

    }


    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        if (disposable != null) disposable.dispose();
    }

    @NonNull
    @Override
    public CallHistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_activity_list_item, parent, false);
        return new CallHistoryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CallHistoryHolder holder, int position) {
        final MessageInfo item = getItem(position);
        // Null entries in the loaded list are skipped, leaving that row with whatever the reused
        // holder showed last.
        if (item != null)
            holder.bind(item);
    }

    public MessageInfo getItem(int pos) {
        return mValues.get(pos);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public void onViewRecycled(@NonNull CallHistoryHolder holder) {
        // Cancels the holder's pending work so it cannot update a row that is now bound to another
        // message.
        holder.onViewRecycled();
    }
}
