package smile.android.api.util.scrollrecyclerlistview;

/**
 * Which way a scroll moved the content when the finger went up.
 */
public enum ScrollState {
    STOP, UP, DOWN
}
