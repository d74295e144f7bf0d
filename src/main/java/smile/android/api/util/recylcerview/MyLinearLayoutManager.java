package smile.android.api.util.recylcerview;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * A vertical LinearLayoutManager for lists whose data is replaced from other threads. A layout
 * pass that finds the adapter out of step with the laid-out rows (IndexOutOfBoundsException,
 * "Inconsistency detected") is logged instead of crashing; the next pass lays the list out
 * again. Made for a RecyclerView, it also sets that view's over-scroll mode.
 */
public class MyLinearLayoutManager extends LinearLayoutManager {
    private RecyclerView recyclerView;

    public MyLinearLayoutManager(Context context) {
        super(context);
    }

    public MyLinearLayoutManager(RecyclerView recyclerView) {
        super(recyclerView.getContext());
        this.recyclerView = recyclerView;
    }

    /**
     * Only a manager made for a RecyclerView has a view to set.
     */
    public void setOverScrollMode(int overScrollMode) {
        if (recyclerView != null) {
            recyclerView.setOverScrollMode(overScrollMode);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "onLayoutChildren : " + e.getMessage());
        }
    }

    /**
     * Predictive animations replay old positions, which is what goes out of step here.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
