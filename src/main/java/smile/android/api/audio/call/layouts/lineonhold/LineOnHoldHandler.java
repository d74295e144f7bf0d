/*
 * Draws one row of the call screen for a line other than the active one and offers four actions on
 * it. The constructor builds a party column and a button strip, then keeps the row hidden until
 * setLineInfo is given a line. Each button reads the row's line only when it is clicked, so the
 * same row can be reused for any line. The transfer button also asks the call controller for the
 * active line and moves that line to this one.
 */
package smile.android.api.audio.call.layouts.lineonhold;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.audio.call.layouts.BaseLineHandler;
import smile.android.api.audio.call.layouts.callutils.CallUtils;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

/**
 * One row of the call screen for a line that is not the active one: the party, the connection time
 * and buttons to swap to it, transfer the active line to it, join it into a conference or hang it
 * up. The row is visible only while it has a line.
 */
public class LineOnHoldHandler extends BaseLineHandler {

    /**
     * May be null; the transfer button then passes a null active line.
     */
    private final ICallControllerInterface callController;
    private final TextView tvName;
    private final TextView tvNumber;
    private final LinearLayout llButtons;

    /**
     * Builds the views in order: a vertical column of name, number and time that takes all spare
     * width (weight 1 with zero width), then a fixed strip of 40dp buttons at the end.
     */
    public LineOnHoldHandler(ICallControllerInterface callController) {
        super(ClientSingleton.getApplicationContext());
        this.callController = callController;
        Context context = getContext();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(4);
        setPadding(padding, padding, padding, padding);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout llInfo = new LinearLayout(context);
        llInfo.setOrientation(VERTICAL);
        tvName = newText(context, 16);
        tvNumber = newText(context, 13);
        TextView tvTime = newText(context, 13);
        // A generated id makes the time label findable by id; without it the label would have no
        // id to hand to the base class.
        tvTime.setId(View.generateViewId());
        llInfo.addView(tvName);
        llInfo.addView(tvNumber);
        llInfo.addView(tvTime);
        addView(llInfo, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        setTimeLabel(tvTime.getId());

        llButtons = new LinearLayout(context);
        llButtons.setOrientation(HORIZONTAL);
        // The line is fetched inside the listener, at click time, so a row whose line changed acts
        // on the new line.
        llButtons.addView(newButton(context, R.raw.ic_second_hold, v -> CallUtils.swapCall(getLineInfo())));
        llButtons.addView(newButton(context, R.raw.ic_second_trasfer, v -> {
            LineInfo active = callController != null ? callController.getActiveLineInfo() : null;
            CallUtils.transferCallTo(active, getLineInfo());
        }));
        llButtons.addView(newButton(context, R.raw.ic_second_conf, v -> CallUtils.joinToConference(getLineInfo())));
        // Drops nothing when the row has no line, for example after setLineInfo(null).
        llButtons.addView(newButton(context, R.raw.ic_second_hangup, v -> {
            LineInfo lineInfo = getLineInfo();
            if (lineInfo != null) {
                ClientSingleton.getClassSingleton().dropLine(lineInfo);
            }
        }));
        addView(llButtons);
        // The row starts hidden, so it never shows empty before its first line arrives.
        setVisibility(GONE);
    }

    /**
     * Shows the line, or hides the row for null and for a line that has ended.
     */
    @Override
    public boolean setLineInfo(LineInfo lineInfo) {
        // The base class decides whether there is a line; only then are the party texts read,
        // which keeps a null line from being dereferenced.
        boolean hasLine = super.setLineInfo(lineInfo);
        if (hasLine) {
            String name = lineInfo.getPartyName();
            String number = lineInfo.getPartyNumber();
            tvName.setText(name);
            // The number is left out when it is null or the same as the name: a party named
            // "Sales" with number "1001" shows both, a party whose name is "1001" shows only the
            // name.
            tvNumber.setText(number != null && !number.equals(name) ? number : "");
            tvNumber.setVisibility(TextUtils.isEmpty(tvNumber.getText()) ? GONE : VISIBLE);
        }
        setVisibility(hasLine ? VISIBLE : GONE);
        return hasLine;
    }

    /**
     * Hides or shows only the buttons; the party column stays as it is.
     */
    public void setButtonsViewVisibility(int visibility) {
        llButtons.setVisibility(visibility);
    }

    /**
     * Long names are cut to one line with an ellipsis at the end, so the buttons keep their room.
     */
    private TextView newText(Context context, int sizeSp) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    /**
     * When the image cache gives no bitmap the button stays empty but still reacts to clicks.
     */
    private ImageView newButton(Context context, int rawId, OnClickListener listener) {
        ImageView button = new ImageView(context);
        int size = dp(40);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = dp(4);
        button.setLayoutParams(params);
        button.setPadding(dp(4), dp(4), dp(4), dp(4));
        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(rawId);
        if (bitmap != null) {
            button.setImageBitmap(bitmap);
        }
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Converts dp to pixels for the current display and drops the fraction: on a density of 1.5,
     * dp(4) is 6 and dp(40) is 60.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
