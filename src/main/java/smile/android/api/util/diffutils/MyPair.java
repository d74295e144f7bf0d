/*
 * A mutable holder for two values that also carries an exception next to them, so a caller can
 * check hasLastException before trusting the values. It has no equals or hashCode of its own.
 */
package smile.android.api.util.diffutils;

import java.io.Serializable;

/**
 * Holds two values plus the last exception recorded while producing them. Serialization works
 * only if the held values are serializable.
 */
public class MyPair<F, S> implements Serializable {
    /**
     * A fixed id keeps the serialized form readable while the fields stay the same.
     */
    static final long serialVersionUID = 2874561938475610293L;
    private F first;
    private S second;
    /**
     * Null means no exception is recorded, and setLastException(null) clears it again.
     */
    private Exception lastException = null;

    public MyPair() {
    }

    public MyPair(F _first, S _second) {
        first = _first;
        second = _second;
    }

    public Exception getLastException() {
        return lastException;
    }

    public void setLastException(Exception e) {
        this.lastException = e;
    }

    public boolean hasLastException() {
        return this.lastException != null;
    }

    public F getFirst() {
        return first;
    }

    public void setFirst(F _first) {
        first = _first;
    }

    public S getSecond() {
        return second;
    }

    public void setSecond(S _second) {
        second = _second;
    }

    @Override
    public String toString() {
        // For example, first "a" and second 3 print as "(a, 3)".
        return "(" + first + ", " + second + ")";
    }
}
