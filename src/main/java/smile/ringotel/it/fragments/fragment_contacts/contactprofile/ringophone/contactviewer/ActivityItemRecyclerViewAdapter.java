/*
 * Backs a RecyclerView of a contact's activities with ActivityHolder rows, binding by position
 * from a list that loadActivities replaces wholesale.
 */
package smile.ringotel.it.fragments.fragment_contacts.contactprofile.ringophone.contactviewer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.Activity;
import smile.ringotel.it.R;

public class ActivityItemRecyclerViewAdapter extends RecyclerView.Adapter<ActivityHolder> {

    /**
     * Read by RecyclerView callbacks and written only inside the task loadActivities posts to the
     * UI thread.
     */
    private final List<Activity> mValues = new ArrayList<>();

    /**
     * Filtering and sorting run on the calling thread and build a new list, so the caller's list
     * is left untouched. The comparator puts t1 before activity, giving descending start times,
     * e.g. starts 5 and 9 come out as 9, 5. An activity whose getType returns null would throw
     * here.
     */
    public void loadActivities(List<Activity> activities) {
        // newest first, "update" entries skipped
        final List<Activity> sorted = activities.stream().filter(activity -> activity.getType().equals("update") == false)
                .sorted((activity, t1) -> Long.compare(t1.getTimestart(), activity.getTimestart())).collect(Collectors.toList());
        // The swap runs on the UI thread so the list never changes under RecyclerView's layout;
        // clearing first means each call replaces the rows rather than appending.
        TimerExecutor.getInstance().runOnUiThread(() -> {
            mValues.clear();
            mValues.addAll(sorted);
            this.notifyDataSetChanged();
        });
    }

    @NonNull
    @Override
    public ActivityHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_activity_list_item, parent, false);
        return new ActivityHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ActivityHolder holder, int position) {
        holder.bind(mValues.get(position));
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }

    @Override
    public void onViewRecycled(@NonNull ActivityHolder holder) {
        holder.onViewRecycled();
    }
}
