/*
 * A down touch near the right edge is intercepted and starts a drag; each move goes through
 * scrollTo, which maps the touch height to a row, stores it in dragPosition, scrolls there and
 * asks for a redraw. draw places the thumb from the scroll offset and the bubble from
 * dragPosition; up or cancel ends the drag and redraws without the bubble.
 */
package smile.android.api.util.scrollrecyclerlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView with a fast-scroll thumb at its right edge. Dragging the thumb jumps through
 * the list; while dragging, an adapter that is a SectionedAdapter has the section of the row
 * reached shown in a bubble beside the thumb.
 */
public class ObservableRecyclerView extends RecyclerView {

    /**
     * Gives the section (usually the initial) a row belongs to.
     */
    public interface SectionedAdapter {
        String getSectionName(int position);
    }

    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint popupTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused in draw: it holds the thumb bounds first, then the bubble bounds.
     */
    private final RectF rect = new RectF();
    private boolean dragging;
    private int dragPosition;

    public ObservableRecyclerView(Context context) {
        super(context);
        init();
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        thumbPaint.setColor(Color.GRAY);
        popupPaint.setColor(Color.GRAY);
        popupTextPaint.setColor(Color.WHITE);
        popupTextPaint.setTextAlign(Paint.Align.CENTER);
        popupTextPaint.setTextSize(dp(28));
    }

    public void setThumbColor(int color) {
        thumbPaint.setColor(color);
        invalidate();
    }

    public void setPopupBgColor(int color) {
        popupPaint.setColor(color);
        invalidate();
    }

    public void setPopupTextColor(int color) {
        popupTextPaint.setColor(color);
        invalidate();
    }

    private boolean canFastScroll() {
        // There is nothing to scroll when the list is empty or its content fits the view.
        return getAdapter() != null && getAdapter().getItemCount() > 0
                && computeVerticalScrollRange() > computeVerticalScrollExtent();
    }

    private float getThumbTop() {
        int range = computeVerticalScrollRange() - computeVerticalScrollExtent();
        // Example at density 1: range 3000 minus extent 1000, with offset 500, gives fraction
        // 0.25; an 800 px view leaves 752 px of travel for the 48 dp thumb, so its top is 188.
        float fraction = range <= 0 ? 0 : (float) computeVerticalScrollOffset() / range;
        return fraction * (getHeight() - dp(48));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!canFastScroll()) {
            return;
        }
        float top = getThumbTop();
        rect.set(getWidth() - dp(6), top, getWidth(), top + dp(48));
        canvas.drawRoundRect(rect, dp(3), dp(3), thumbPaint);
        if (dragging && getAdapter() instanceof SectionedAdapter) {
            String section = null;
            try {
                // An adapter that throws, for example on a position dropped by a data change, just
                // shows no bubble this frame.
                section = ((SectionedAdapter) getAdapter()).getSectionName(dragPosition);
            } catch (RuntimeException ignored) {
            }
            if (section != null && !section.isEmpty()) {
                float size = dp(64);
                // The bubble is bottom-aligned with the thumb but its bottom is at least size, so
                // near the top it stays in view: a thumb at 0 ends at 48 dp, and the bubble spans
                // 0 to 64 dp.
                float bottom = Math.max(size, top + dp(48));
                rect.set(getWidth() - dp(16) - size, bottom - size, getWidth() - dp(16), bottom);
                canvas.drawRoundRect(rect, size / 2, size / 2, popupPaint);
                // Ascent is negative, so subtracting the mean of descent and ascent puts the
                // text's vertical middle on the bubble's center.
                float y = rect.centerY() - (popupTextPaint.descent() + popupTextPaint.ascent()) / 2;
                canvas.drawText(section, rect.centerX(), y, popupTextPaint);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // The touch zone is 24 dp wide, wider than the 6 dp thumb, and any height counts.
        // Returning true takes the gesture from the rows, so later events reach onTouchEvent.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && canFastScroll() && e.getX() > getWidth() - dp(24)) {
            dragging = true;
            scrollTo(e.getY());
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                scrollTo(e.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * The touch height picks the row at the same fraction of the list.
     */
    private void scrollTo(float y) {
        int count = getAdapter() == null ? 0 : getAdapter().getItemCount();
        if (count == 0) {
            return;
        }
        // Math.max(1, …) avoids dividing by a zero height before layout. Example: height 1000 and
        // count 9; y 500 gives 4.5, truncated to row 4; y 1000 gives 9, held at the last row, 8.
        float fraction = Math.max(0f, Math.min(1f, y / Math.max(1, getHeight())));
        dragPosition = Math.min(count - 1, (int) (fraction * count));
        // With a LinearLayoutManager, offset 0 puts the chosen row at the very top of the list.
        if (getLayoutManager() instanceof LinearLayoutManager) {
            ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(dragPosition, 0);
        } else {
            scrollToPosition(dragPosition);
        }
        invalidate();
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
