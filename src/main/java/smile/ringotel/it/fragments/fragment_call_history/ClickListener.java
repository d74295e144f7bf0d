/*
 * Callbacks for a tap, a long press and a downward or upward fling on a list row at a position.
 */
package smile.ringotel.it.fragments.fragment_call_history;

import android.view.View;

public interface ClickListener {
    void onClick(View view, int position);

    void onLongClick(View view, int position);

    void onFlyDown(View view, int position);

    void onFlyUp(View view, int position);
}
