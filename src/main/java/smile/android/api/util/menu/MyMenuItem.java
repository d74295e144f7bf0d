/*
 * A horizontal LinearLayout holding a 24 dp icon, hidden until a bitmap is set, and a text that
 * takes the remaining width. The background is a rounded, transparent GradientDrawable that
 * setItemType replaces, with a 1 dp blue stroke for the bordered type. MyMenu configures rows
 * through the package-private setters and uses BLUE for its cancel row.
 */
package smile.android.api.util.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One button-like row of a menu: an optional icon and a text, with or without a blue rounded
 * border.
 */
public class MyMenuItem extends LinearLayout {
    public static final int MENU_ITEM_WITHOUT_BORDER = 0;
    public static final int MENU_ITEM_WITH_BLUE_BORDER = 1;
    static final int BLUE = Color.rgb(0x3d, 0x7b, 0xd9);

    private final ImageView icon;
    private final TextView text;

    public MyMenuItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Clickable and focusable so that the row itself receives the click and the pressed and
        // focused states.
        setClickable(true);
        setFocusable(true);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(16), dp(4), dp(16), dp(4));
        // LinearLayout params with side margins fit the vertical LinearLayout that MyMenu adds
        // rows to.
        setLayoutParams(params);

        icon = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(dp(24), dp(24));
        iconParams.rightMargin = dp(12);
        icon.setLayoutParams(iconParams);
        icon.setVisibility(GONE);
        addView(icon);

        text = new TextView(context);
        // A width of 0 with weight 1 gives the text all the width that the icon leaves.
        text.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(text);
        // Every row starts with the same rounded, borderless background.
        setItemType(MENU_ITEM_WITHOUT_BORDER);
    }

    public void setItemValue(String value) {
        text.setText(value);
    }

    public void setTextCentreAlignment(boolean centre) {
        // When not centred, the text starts at the leading edge and stays vertically centred.
        text.setGravity(centre ? Gravity.CENTER : Gravity.START | Gravity.CENTER_VERTICAL);
    }

    void setItemType(int type) {
        // A new drawable on each call, so changing the type drops an earlier stroke.
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(8));
        background.setColor(Color.TRANSPARENT);
        if (type == MENU_ITEM_WITH_BLUE_BORDER) {
            background.setStroke(dp(1), BLUE);
        }
        setBackground(background);
    }

    void setTextColor(int color) {
        text.setTextColor(color);
    }

    void setIcon(Bitmap bitmap) {
        icon.setImageBitmap(bitmap);
        // A null bitmap hides the icon, and its right margin with it, so the text starts at the
        // row's padding.
        icon.setVisibility(bitmap == null ? GONE : VISIBLE);
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
