/*
 * attach keeps the list and re-reads sections after each of its layouts. update scans every
 * adapter position and stores the first position of each upper-cased section name, in list order.
 * It invalidates only when the letter list changes. onDraw splits the view's height into equal
 * slots, one per letter. onTouchEvent maps the touch's y to a slot and scrolls to that section.
 * sections and letters stay in the same order, so a slot index is valid for both.
 */
package smile.android.api.util.recylcerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import smile.android.api.util.scrollrecyclerlistview.ObservableRecyclerView;

/**
 * The alphabet strip beside a list. After attach it lists the sections of the list's adapter
 * (when that is an ObservableRecyclerView.SectionedAdapter) from top to bottom; touching a
 * letter scrolls the list to the first row of that section. The sections are read again
 * whenever the list lays itself out.
 */
public class IndexLayoutManager extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Insertion order follows the adapter, so the letters run top to bottom in list order; each
     * value is the section's first position.
     */
    private final Map<String, Integer> sections = new LinkedHashMap<>();
    /**
     * A separate copy of the keys, compared in update to detect a change and indexed by slot when
     * drawing and on touch.
     */
    private final List<String> letters = new ArrayList<>();
    private RecyclerView recyclerView;

    public IndexLayoutManager(Context context) {
        super(context);
        init();
    }

    public IndexLayoutManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndexLayoutManager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(11 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void attach(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Layout changes follow data changes, so the strip tracks the adapter without an adapter
        // observer.
        recyclerView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> update());
        update();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    private void update() {
        sections.clear();
        RecyclerView.Adapter adapter = recyclerView == null ? null : recyclerView.getAdapter();
        if (adapter instanceof ObservableRecyclerView.SectionedAdapter) {
            ObservableRecyclerView.SectionedAdapter sectioned = (ObservableRecyclerView.SectionedAdapter) adapter;
            for (int i = 0; i < adapter.getItemCount(); i++) {
                try {
                    String section = sectioned.getSectionName(i);
                    // For example, names "a", "A" and "b" at positions 0, 1 and 2 give A at 0 and
                    // B at 2; upper-casing makes "a" and "A" one letter.
                    if (section != null && !section.isEmpty() && !sections.containsKey(section.toUpperCase())) {
                        sections.put(section.toUpperCase(), i);
                    }
                } catch (RuntimeException ignored) {
                    // A row without a name has no section.
                }
            }
        }
        // Layouts happen often, so the view is redrawn only when the letters change.
        if (!letters.equals(new ArrayList<>(sections.keySet()))) {
            letters.clear();
            letters.addAll(sections.keySet());
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (letters.isEmpty()) {
            return;
        }
        float step = (float) getHeight() / letters.size();
        for (int i = 0; i < letters.size(); i++) {
            // Each letter is centred in its slot: subtracting half of ascent plus descent moves
            // the baseline so the glyph's middle sits at the slot centre. With a height of 260 and
            // 26 letters, the step is 10 and the first letter is centred at y 5.
            float y = step * i + step / 2 - (paint.descent() + paint.ascent()) / 2;
            canvas.drawText(letters.get(i), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (letters.isEmpty() || recyclerView == null) {
            // With no letters or no list, touches get the default handling.
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            // For example, with a height of 260, 26 letters and y 125, the index is 12 (12.5
            // truncated). A drag past either end is clamped to the first or last letter.
            int index = (int) (event.getY() / getHeight() * letters.size());
            index = Math.max(0, Math.min(letters.size() - 1, index));
            Integer position = sections.get(letters.get(index));
            if (position != null) {
                // scrollToPositionWithOffset puts the section's first row at the top, while
                // scrollToPosition only brings it into view.
                if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                } else {
                    recyclerView.scrollToPosition(position);
                }
            }
        }
        // Consuming ACTION_DOWN is what makes the following MOVE events arrive, so dragging along
        // the strip keeps scrolling.
        return true;
    }
}
