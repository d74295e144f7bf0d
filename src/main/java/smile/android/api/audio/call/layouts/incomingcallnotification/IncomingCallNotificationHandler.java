/*
 * Builds a horizontal banner in code, hidden at first, with name and number text and answer and
 * decline image buttons. setLineInfo keeps a line only when it rings and passes BaseLineHandler's
 * state filter. It then fills the text and shows or hides the banner to match. The buttons act on
 * the stored line: answering stops the ringtone, switches video using the call layout's first
 * line, then answers shortly after. Declining stops the ringtone and drops the line.
 */
package smile.android.api.audio.call.layouts.incomingcallnotification;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.audio.call.layouts.BaseLineHandler;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.LineInfo;

/**
 * The banner of the call screen for a line that rings while another call is going on. Answering
 * puts the current call on hold; declining drops the ringing line. The banner is visible only
 * while it has a ringing line.
 */
public class IncomingCallNotificationHandler extends BaseLineHandler {

    private final TextView tvName;
    private final TextView tvNumber;

    public IncomingCallNotificationHandler() {
        // Uses the application context, so no activity is needed to build the banner.
        super(ClientSingleton.getApplicationContext());
        Context context = getContext();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = dp(6);
        setPadding(padding, padding, padding, padding);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout llInfo = new LinearLayout(context);
        llInfo.setOrientation(VERTICAL);
        tvName = new TextView(context);
        tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tvName.setSingleLine(true);
        tvName.setEllipsize(TextUtils.TruncateAt.END);
        tvNumber = new TextView(context);
        tvNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tvNumber.setSingleLine(true);
        llInfo.addView(tvName);
        llInfo.addView(tvNumber);
        // Zero width with weight 1 lets the text column fill the space the two fixed-size buttons
        // leave, and long names end in an ellipsis.
        addView(llInfo, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        addView(newButton(context, R.raw.ic_second_pick_up, v -> answer()));
        addView(newButton(context, R.raw.ic_second_hangup, v -> decline()));
        setVisibility(GONE);
    }

    /**
     * Shows a ringing line (state 2); any other line or null hides the banner.
     */
    @Override
    public boolean setLineInfo(LineInfo lineInfo) {
        // The state check comes first, so super.setLineInfo, which stores the line and resets the
        // timer, runs only for a ringing line. State 2 also passes the base filter, which rejects
        // 0, 8 and 18.
        boolean ringing = lineInfo != null && lineInfo.getState() == 2 && super.setLineInfo(lineInfo);
        if (!ringing) {
            // Clears the stored line and the timer, so the buttons do nothing once the line stops
            // ringing.
            super.setLineInfo(null);
        } else {
            String name = lineInfo.getPartyName();
            String number = lineInfo.getPartyNumber();
            tvName.setText(name);
            // The number is shown only when it differs from the name: name and number both "1001"
            // show "1001" once.
            tvNumber.setText(number != null && !number.equals(name) ? number : "");
        }
        setVisibility(ringing ? VISIBLE : GONE);
        return ringing;
    }

    private void answer() {
        LineInfo lineInfo = getLineInfo();
        // A tap after the line was cleared finds no line and does nothing.
        if (lineInfo == null) {
            return;
        }
        ClientSingleton.getClassSingleton().stopRingtone();
        // The call layout's first line, or null when there is no call layout.
        LineInfo talkingLine = ClientSingleton.getClassSingleton().getCallLayout() != null
                ? ClientSingleton.getClassSingleton().getCallLayout().getFirstLineInfo() : null;
        // The video switch runs first; the answer follows 50 ms later, posted to this view.
        ClientSingleton.getClassSingleton().switchVideoCall(talkingLine);
        // The current call goes on hold when the other line is answered.
        postDelayed(() -> ClientSingleton.getClassSingleton().setOnAnswer(lineInfo, false), 50);
    }

    private void decline() {
        LineInfo lineInfo = getLineInfo();
        if (lineInfo == null) {
            return;
        }
        ClientSingleton.getClassSingleton().stopRingtone();
        ClientSingleton.getClassSingleton().dropLine(lineInfo);
    }

    private ImageView newButton(Context context, int rawId, OnClickListener listener) {
        ImageView button = new ImageView(context);
        // Square 44 dp buttons, each with a 6 dp gap on its left.
        int size = dp(44);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = dp(6);
        button.setLayoutParams(params);
        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(rawId);
        if (bitmap != null) {
            button.setImageBitmap(bitmap);
        }
        button.setOnClickListener(listener);
        return button;
    }

    /**
     * Converts dp to pixels with this view's display metrics.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
