/*
 * Draws a faint ring, and over it an accent-coloured arc whose sweep is proportional to the stored
 * percentage, starting at the top. Each constructor runs init, so the paints are styled before the
 * first draw. changePercentage clamps the value and invalidates. onDraw recomputes the stroke
 * width and the square bounds from the current size on every pass.
 */
package smile.ringotel.it.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import smile.ringotel.it.R;

/**
 * A ring with a progress arc on it, drawn clockwise from the top. The audio message recorder shows
 * the seconds of the current minute and the loudness with it.
 */
public class CircleRoadProgress extends View {

    private final Paint roadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int percentage;

    public CircleRoadProgress(Context context) {
        super(context);
        init(context);
    }

    public CircleRoadProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CircleRoadProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        roadPaint.setStyle(Paint.Style.STROKE);
        roadPaint.setColor(ContextCompat.getColor(context, R.color.hint));
        // Set after setColor, because setColor also sets the alpha from the colour and would undo
        // this fading.
        roadPaint.setAlpha(80);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
    }

    /**
     * Shows the progress in percent; values above 100 fill the ring, below 0 empty it.
     */
    public void changePercentage(int percentage) {
        // Clamped to 0..100: 150 gives 100, and -5 gives 0.
        this.percentage = Math.max(0, Math.min(100, percentage));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        // A content area of zero or less, such as padding wider than the view, draws nothing.
        if (size <= 0) {
            return;
        }
        // A tenth of the square's side, at least 2 px: a 120 px side gives 12, and 15 px gives 2.
        float stroke = Math.max(2f, size / 10f);
        roadPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        // The square is centred in the content area and inset by half the stroke, because a stroke
        // is centred on its path. Example: width 200, height 120 and stroke 12 give left =
        // paddingLeft + 40 + 6.
        float left = getPaddingLeft() + (width - size) / 2 + stroke / 2;
        float top = getPaddingTop() + (height - size) / 2 + stroke / 2;
        bounds.set(left, top, left + size - stroke, top + size - stroke);
        canvas.drawArc(bounds, 0, 360, false, roadPaint);
        if (percentage > 0) {
            // Angles run clockwise from three o'clock, so -90 is the top; 25 percent sweeps 90
            // degrees.
            canvas.drawArc(bounds, -90, 360f * percentage / 100f, false, progressPaint);
        }
    }
}
