package smile.android.api.util.viewers.movie;

/**
 * A list adapter that can redraw the row of one message, given the message or its id.
 */
public interface AdapterListener {
    void reloadHolder(Object obj);
}
