/*
 * Chained setters collect the settings. build turns them into a vertical LinearLayout inside a
 * ScrollView in a title-less Dialog. Layout happens only in build, so setters called afterwards
 * change nothing until build runs again, except the click listener, which is read at click time.
 * show builds when needed, and dismiss acts only on a dialog that is showing. During build each
 * MenuItemValue gets its position, so the listener can read the position with getTag() and
 * getIndex().
 */
package smile.android.api.util.menu;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * A list menu in a dialog: a title (with the title item's value as a second line when it
 * differs), extra labels or views, one MyMenuItem per item and, unless withBottom(false), a
 * cancel row. Each row's tag is its MenuItemValue, so the click listener reads the choice with
 * view.getTag(). getInstance makes a new menu each time; build() creates the dialog, show()
 * opens it.
 */
public class MyMenu {
    private final Context context;
    private MenuItemValue titleLabel;
    /**
     * Holds a mix of Strings and Views, in the order they were added.
     */
    private final List<Object> extraLabels = new ArrayList<>();
    /**
     * A copy of the caller's list; setItemTitles clears it first, so a second call replaces the
     * items rather than appending.
     */
    private final List<MenuItemValue> items = new ArrayList<>();
    private int itemType = MyMenuItem.MENU_ITEM_WITHOUT_BORDER;
    private boolean withBottom = true;
    private boolean textCentreAlignment;
    private View.OnClickListener onItemClickListener;
    private Dialog dialog;

    private MyMenu(Context context) {
        this.context = context;
    }

    public static MyMenu getInstance(Context context) {
        return new MyMenu(context);
    }

    public MyMenu setMenuTitleLabel(MenuItemValue titleLabel) {
        this.titleLabel = titleLabel;
        return this;
    }

    /**
     * Lines under the title, in the order added.
     */
    public MyMenu addExtraLabel(String label) {
        extraLabels.add(label);
        return this;
    }

    public MyMenu addExtraLabel(View view) {
        if (view != null) {
            extraLabels.add(view);
        }
        return this;
    }

    /**
     * A null list leaves the menu with no items.
     */
    public MyMenu setItemTitles(List<MenuItemValue> items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        return this;
    }

    /**
     * MyMenuItem.MENU_ITEM_WITH_BLUE_BORDER or MENU_ITEM_WITHOUT_BORDER, for items that set no
     * border of their own.
     */
    public MyMenu setItemType(int itemType) {
        this.itemType = itemType;
        return this;
    }

    public MyMenu withBottom(boolean withBottom) {
        this.withBottom = withBottom;
        return this;
    }

    public MyMenu setTextCentreAlignment(boolean textCentreAlignment) {
        this.textCentreAlignment = textCentreAlignment;
        return this;
    }

    public MyMenu setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    /**
     * The dialog closes on a touch outside it only with build(true).
     */
    public MyMenu build() {
        return build(false);
    }

    public MyMenu build(boolean cancelOnTouchOutside) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(16), 0, dp(8));

        if (titleLabel != null) {
            TextView title = label(titleLabel.getTitle(), 18);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            content.addView(title);
            String subtitle = titleLabel.getValue();
            // For example, MenuItemValue("Call") has the same title and value, so it shows one
            // line. MenuItemValue("Ann", "+123") shows "+123" under "Ann".
            if (subtitle != null && !subtitle.isEmpty() && !subtitle.equals(titleLabel.getTitle())) {
                content.addView(label(subtitle, 14));
            }
        }
        for (Object extra : extraLabels) {
            if (extra instanceof View) {
                View view = (View) extra;
                // A View can have only one parent, and addView throws IllegalStateException
                // otherwise. This happens, for example, when build runs a second time with the
                // same views.
                if (view.getParent() instanceof ViewGroup) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                content.addView(view);
            } else {
                content.addView(label(extra.toString(), 14));
            }
        }
        for (int i = 0; i < items.size(); i++) {
            MenuItemValue value = items.get(i);
            // The index is set only here, so before build it stays -1.
            value.setIndex(i);
            MyMenuItem item = new MyMenuItem(context);
            item.setItemValue(value.getTitle());
            item.setTextCentreAlignment(textCentreAlignment);
            // An item's own border wins; -1 falls back to the menu's item type.
            item.setItemType(value.getItemBorder() != -1 ? value.getItemBorder() : itemType);
            if (value.getCustomItemColor() != 0) {
                // customItemColor is a color resource id, resolved here to the color itself.
                item.setTextColor(ContextCompat.getColor(context, value.getCustomItemColor()));
            }
            if (value.getImage() != null) {
                // The image name is turned into a raw resource id, and then into the SVG bitmap
                // for the icon.
                item.setIcon(ClientSingleton.getClassSingleton().getImageCache()
                        .getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId(value.getImage())));
            }
            item.setTag(value);
            // The listener field is read at click time, so a listener set after build still takes
            // effect. A click on an item does not close the dialog; the listener has to call
            // dismiss for that.
            item.setOnClickListener(v -> {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            });
            content.addView(item);
        }
        if (withBottom) {
            MyMenuItem cancel = new MyMenuItem(context);
            cancel.setItemValue(context.getString(android.R.string.cancel));
            cancel.setTextCentreAlignment(true);
            cancel.setTextColor(MyMenuItem.BLUE);
            // The cancel row only closes the dialog and does not call the item listener.
            cancel.setOnClickListener(v -> dismiss());
            content.addView(cancel);
        }

        // The ScrollView lets a long list scroll inside the dialog.
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);
        // Each build makes a new Dialog, and show and dismiss act on the latest one.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(scrollView);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        return this;
    }

    /**
     * Builds the menu first when build was not called.
     */
    public MyMenu show() {
        // Without an earlier build, the dialog is built with cancelOnTouchOutside false.
        if (dialog == null) {
            build();
        }
        dialog.show();
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private TextView label(String text, int sp) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        label.setPadding(dp(20), dp(4), dp(20), dp(8));
        return label;
    }

    private int dp(int value) {
        // For example, at density 2.0, dp(16) is 32 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
