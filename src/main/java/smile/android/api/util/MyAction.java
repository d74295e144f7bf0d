package smile.android.api.util;

/**
 * A deferred piece of work without arguments, run later by whoever holds it (a permission
 * answer, a timer, a file transfer).
 */
public interface MyAction {
    void execute();
}
