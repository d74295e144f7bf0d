package smile.android.api.util.scrollrecyclerlistview;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Tells when a list scrolled far enough down to hide the surrounding controls (onHide) or up
 * to show them again (onShow), and when it came to rest (onStateIdle).
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {
    private static final int HIDE_THRESHOLD = 20;
    private int scrolledDistance = 0;
    private boolean controlsVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (controlsVisible && scrolledDistance > HIDE_THRESHOLD) {
            onHide();
            controlsVisible = false;
            scrolledDistance = 0;
        } else if (!controlsVisible && scrolledDistance < -HIDE_THRESHOLD) {
            onShow();
            controlsVisible = true;
            scrolledDistance = 0;
        }
        // Only movement towards the other state counts, so a turn starts the distance afresh.
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
            scrolledDistance += dy;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            onStateIdle();
        }
    }

    public abstract void onHide();

    public abstract void onShow();

    public abstract void onStateIdle();
}
