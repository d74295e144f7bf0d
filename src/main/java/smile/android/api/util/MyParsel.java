package smile.android.api.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that travels as one Serializable extra between activities ("parties", "admins"). The
 * items must be serializable themselves.
 */
public class MyParsel<T> implements Serializable {
    static final long serialVersionUID = 3395784239175403522L;
    private List<T> list = new ArrayList<>();

    public List<T> getList() {
        return list;
    }

    /**
     * The items are copied, so later changes to the caller's list do not reach this one.
     */
    public void setList(List<T> list) {
        this.list = list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    public void addObject(T object) {
        list.add(object);
    }
}
