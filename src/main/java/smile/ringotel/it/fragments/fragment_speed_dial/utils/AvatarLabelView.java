/*
 * Avatar widget for a speed-dial slot: for BLF contacts it shows a lazily added image of the line
 * state, and for speed-dial contacts it paints up to two initials centred on its own canvas.
 * setObjectInfo picks the mode and must be called before the view draws. setWillNotDraw(false) in
 * every constructor lets onDraw run even though a LinearLayout normally skips it when it has no
 * background.
 */
package smile.ringotel.it.fragments.fragment_speed_dial.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.StringTokenizer;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.ringotel.it.R;

public class AvatarLabelView extends LinearLayout {

    private final Rect bounds = new Rect();
    private Paint paint;
    private ContactInfo objectInfo;
    private ImageView imageView;
    /**
     * Scratch state reused by getContactChars on each draw.
     */
    StringTokenizer stringTokenizer;
    String ret = "";

    public AvatarLabelView(Context context) {
        super(context);
        this.setWillNotDraw(false);
    }

    public AvatarLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
    }

    public AvatarLabelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            // Initials are painted only for speed-dial contacts and before children are
            // dispatched, so a visible state image sits above them. A RuntimeException, including
            // a NullPointerException while objectInfo is still unset, skips this frame's drawing.
            if (objectInfo.isSpeedDial()) {
                drawCenter(canvas, getContactChars());
            }
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void setBLFState() {
        setGravity(Gravity.CENTER);
        // The ImageView is created and added once, then reused on later binds.
        if (imageView == null) {
            imageView = new ImageView(getContext());
            addView(imageView);
        }
        imageView.setVisibility(VISIBLE);

        // BLF state: 0 - not available, 4 - off, anything else - on
        int resourceRaw;
        if (objectInfo.getState() == 0) {
            resourceRaw = R.raw.speeddial_na;
        } else if (objectInfo.getState() == 4) {
            resourceRaw = R.raw.speeddial_off;
        } else {
            resourceRaw = R.raw.speeddial_on;
        }
        imageView.setImageBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(resourceRaw));
    }

    private void drawCenter(Canvas canvas, String object) {
        this.paint = new Paint();
        this.paint.setColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(), ClientSingleton.getClassSingleton().getColorResourceId("avatar_text")));
        this.paint.setTextSize(ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(ClientSingleton.getClassSingleton().getDimenResourceId("item_title")));
        this.paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // The clip bounds give the area to centre in; bounds is then overwritten with the text's
        // own box, measured relative to its baseline.
        canvas.getClipBounds(this.bounds);

        int cHeight = this.bounds.height();
        int cWidth = this.bounds.width();
        this.paint.setTextAlign(Paint.Align.LEFT);
        this.paint.getTextBounds(object, 0, object.length(), this.bounds);
        // Example: a 100x100 clip and text bounds left 2, width 40, top -20, bottom 0 give x = 50
        // - 20 - 2 = 28 and baseline y = 50 + 10 - 0 = 60, so the glyphs span 30 to 70 across and
        // 40 to 60 down.
        float x = cWidth / 2f - this.bounds.width() / 2f - this.bounds.left;
        float y = cHeight / 2f + this.bounds.height() / 2f - this.bounds.bottom;
        canvas.drawText(object, x, y, this.paint);
    }

    public Object getObjectInfo() {
        return objectInfo;
    }

    public void setObjectInfo(ContactInfo objectInfo) {
        this.objectInfo = objectInfo;
        if (objectInfo.isBlf()) {
            setBLFState();
        } else {
            // Switching a reused view away from BLF hides the old state image; invalidate makes
            // onDraw repaint with the new contact.
            if (imageView != null) {
                imageView.setVisibility(GONE);
            }
            invalidate();
        }
    }

    private String getContactChars() {
        ret = "";
        // Splits on spaces only and takes the first letter of at most two tokens, so "red team
        // lead" yields "RT" and a one-word name yields one letter; the tokenizer skips empty
        // tokens, and any failure on a token is ignored.
        stringTokenizer = new StringTokenizer(objectInfo.toString(), " ");
        int i = 1;
        while (stringTokenizer.hasMoreTokens() && i <= 2) {
            try {
                ret += stringTokenizer.nextToken().substring(0, 1).toUpperCase();
            } catch (Exception ignore) {
            }
            i++;
        }
        return ret;
    }
}
