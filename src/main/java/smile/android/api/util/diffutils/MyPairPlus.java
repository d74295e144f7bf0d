/*
 * Mutable, serializable holder of three typed values and an optional exception, so one object can
 * carry several results together with a failure.
 */
package smile.android.api.util.diffutils;

import java.io.Serializable;

public class MyPairPlus<C,T,S> implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized forms compatible across builds; the held values
     * must also be serializable for writing to succeed.
     */
    static final long serialVersionUID = 5585198523581235555L;
    private C first;
    private T second;
    private S third;
    private Exception lastException = null;

    public Exception getLastException() {
        return lastException;
    }

    public void setLastException(Exception e) {
        this.lastException = e;
    }

    public boolean hasLastException() {
        return this.lastException != null;
    }

    public MyPairPlus() {
    }

    public MyPairPlus(C _first, T _second, S _third) {
        first = _first;
        second = _second;
        third = _third;
    }

    public C getFirst() { return first; }

    public void setFirst(C _first) {
        first = _first;
    }

    public T getSecond() {
        return second;
    }

    public void setSecond(T _second) {
        second = _second;
    }

    public S getThird() {
        return third;
    }

    public void setThird(S _third) {
        third = _third;
    }

    public boolean isValid() {
        // True only when all three values are non-null; a recorded exception does not affect the
        // result.
        return  (null != getFirst() && null != getSecond() && null != getThird());
    }
}
