package smile.android.api.util.function;

/**
 * An action that takes one value, e.g. the text of a running call timer.
 */
public interface Consumer<T> {
    void accept(T t);
}
