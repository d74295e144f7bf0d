/*
 * Reports each real change of visibility made through setVisibility to one optional consumer, on
 * the calling thread, after the change is applied.
 */
package smile.android.api.util.viewers.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import smile.android.api.util.function.Consumer;

/**
 * A LinearLayout that tells a consumer each time its visibility changes through setVisibility.
 */
public class LinearLayoutWithVisibilityControl extends LinearLayout {
    private Consumer<Integer> visibilityConsumer;

    public LinearLayoutWithVisibilityControl(Context context) {
        super(context);
    }

    public LinearLayoutWithVisibilityControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutWithVisibilityControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVisibilityConsumer(Consumer<Integer> visibilityConsumer) {
        this.visibilityConsumer = visibilityConsumer;
    }

    public boolean hasVisibilityConsumer() {
        return visibilityConsumer != null;
    }

    @Override
    public void setVisibility(int visibility) {
        // The old visibility is read before the change, so setting the value the view already has
        // notifies nothing.
        boolean changed = getVisibility() != visibility;
        super.setVisibility(visibility);
        // The consumer gets the new value, for example View.GONE, only after super has applied it.
        if (changed && visibilityConsumer != null) {
            visibilityConsumer.accept(visibility);
        }
    }
}
