/*
 * Draws a span's text in white over a rounded rectangle filled with item_subject_blue, both colors
 * read once in the constructor. getSize reports the text's measured width rounded to whole pixels,
 * so the background is exactly as wide as the text. Both paint-state hooks shift the baseline by
 * 2.5 times the ascent.
 */
package smile.ringotel.it.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import smile.android.api.mainclasses.ClientSingleton;
import smile.ringotel.it.R;

public class RoundedBackgroundColorSpan extends ReplacementSpan {
    private final double ratio = 2.5;
    private int backgroundColor = 0;
    private int textColor = 0;

    public RoundedBackgroundColorSpan() {
        super();
        backgroundColor = ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.item_subject_blue);
        textColor = ContextCompat.getColor(ClientSingleton.getApplicationContext(), R.color.white);
    }

    @Override
    public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, @NonNull Paint paint) {
        // The background is inset 2 pixels at top and bottom: for top 0 and bottom 40, size is 36
        // and the rectangle spans 2 to 38.
        int size = (bottom - top) - 4;
        float width = measureText(paint, text, start, end);

        RectF rect = new RectF(x , top + 2, x + width,top +2 + size);

        paint.setColor(backgroundColor);
        canvas.drawRoundRect(rect, 25f, 25f, paint);

        paint.setColor(textColor);
        canvas.drawText(text, start, end, x, y, paint);
    }

    @Override
    public int getSize(@NonNull Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text, start, end));
    }

    private float measureText(Paint paint, CharSequence text, int start, int end) {
        return paint.measureText(text, start, end);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // ascent() is negative, so subtracting ascent times 2.5 adds to baselineShift: an ascent
        // of -20 gives +50.
        ds.baselineShift -= (int) (ds.ascent() * ratio);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.baselineShift -= (int) (paint.ascent() * ratio);
    }
}
