package smile.android.api.util.scrollrecyclerlistview;

/**
 * Receives the scroll events of a scrollable view.
 */
public interface ObservableScrollViewCallbacks {

    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
