package smile.android.api.util;

/**
 * A deferred piece of work that takes two values when it runs, e.g. the trunk and the number
 * chosen in a menu.
 */
public interface MyActionWithParameters<A, B> {
    void execute(A first, B second);
}
