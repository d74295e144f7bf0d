package smile.android.api.util.diffutils;

/**
 * Common part of the list items the adapters diff: the name shown and a mode that tells the
 * kind of row (ContactInfoObject uses 7, 2 and 8; sessions 0). Items sort by name, ignoring
 * case.
 */
public abstract class BaseInfoObject implements Comparable<BaseInfoObject> {
    private String name;
    private int mode;

    public BaseInfoObject(String name) {
        this(name, 0);
    }

    public BaseInfoObject(String name, int mode) {
        this.name = name;
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public long getId() {
        return hashCode();
    }

    @Override
    public int compareTo(BaseInfoObject other) {
        String a = name == null ? "" : name;
        String b = other.name == null ? "" : other.name;
        return a.compareToIgnoreCase(b);
    }
}
