/*
 * Builds the failed-call screen's row of three image buttons in code and handles all their taps in
 * one onClick. create must run before any tap, because it stores the party number and makes the
 * buttons that onClick compares the clicked view against. Each button finishes the host activity.
 * Calling again dials in the background. Writing opens the number's existing chat session, or asks
 * for a new one, by broadcast. onDisconnect detaches the listeners.
 */
package smile.android.api.audio.call.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import smile.android.api.R;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.SessionInfo;

/**
 * The buttons of the failed-call screen (CallFallActivity): call the number again, write to it or
 * close the screen.
 */
public class FallCallFragment implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    private Activity activity;
    private String partyNumber;
    private LinearLayout mView;
    private ImageView btCallAgain;
    private ImageView btMessage;
    private ImageView btClose;

    public FallCallFragment(Activity activity) {
        this.activity = activity;
    }

    /**
     * Replaces the activity given to the constructor; the buttons are sized and finished against
     * this one.
     */
    public View create(Activity activity, String partyNumber) {
        this.activity = activity;
        this.partyNumber = partyNumber;
        mView = new LinearLayout(activity);
        mView.setOrientation(LinearLayout.HORIZONTAL);
        mView.setGravity(Gravity.CENTER);
        btCallAgain = newButton(R.raw.call_phone);
        btMessage = newButton(R.raw.call_message);
        btClose = newButton(R.raw.call_reject);
        // Without a number there is nobody to call or write to.
        if (partyNumber == null || partyNumber.isEmpty()) {
            btCallAgain.setVisibility(View.GONE);
            btMessage.setVisibility(View.GONE);
        }
        mView.addView(btCallAgain);
        mView.addView(btMessage);
        mView.addView(btClose);
        return mView;
    }

    private ImageView newButton(int rawId) {
        ImageView button = new ImageView(activity);
        // 64 dp in pixels. Each button is that size square, with a quarter of it as margin on each
        // side, so 64 dp gives 16 dp margins.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, activity.getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.leftMargin = size / 4;
        params.rightMargin = size / 4;
        button.setLayoutParams(params);
        // Without a cached bitmap the button stays blank but still reacts to taps.
        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(rawId);
        if (bitmap != null) {
            button.setImageBitmap(bitmap);
        }
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View view) {
        if (view == btCallAgain) {
            ClientSingleton.toLog(TAG, "call again " + partyNumber);
            // Copied to a local so the background dial uses the number as it was at the tap; the
            // screen finishes without waiting for the call.
            final String number = partyNumber;
            TimerExecutor.getInstance().start(() -> ClientSingleton.getClassSingleton().getClientConnector().makeCall(number));
            activity.finish();
        } else if (view == btMessage) {
            SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(partyNumber);
            Intent intent = new Intent(Constants.OPEN_SESSION);
            // An existing session is opened by its id. Otherwise the broadcast carries the number
            // as contactId, with a request to create the session.
            if (sessionInfo != null && sessionInfo.getSessionId() != null) {
                intent.putExtra("sessionId", sessionInfo.getSessionId());
            } else {
                intent.putExtra("contactId", partyNumber);
                intent.putExtra(Constants.IS_CREATE_SESSION, true);
            }
            ClientSingleton.getApplicationContext().sendBroadcast(intent);
            activity.finish();
        } else if (view == btClose) {
            activity.finish();
        }
    }

    /**
     * The screen goes away: the buttons stop acting.
     */
    public void onDisconnect() {
        // mView is null until create has run, so this skips the case where the buttons were never
        // made.
        if (mView != null) {
            btCallAgain.setOnClickListener(null);
            btMessage.setOnClickListener(null);
            btClose.setOnClickListener(null);
        }
    }
}
