/*
 * Shows a dialog-style menu for one chat message, built from a single layout whose rows onCreate
 * removes when the launching intent does not call for them. The lvLL41 row goes when there is no
 * message id, the call row when the number is absent or empty, and the send row unless the message
 * type is 2. onCreate reads every extra into fields. onClick turns the tapped row into a result
 * code, attaching the message id or dial number where needed, and then finishes. The text row
 * either copies the given text to the clipboard or, in paste mode, only reports that paste was
 * chosen.
 */
package smile.ringotel.it.sessions.chat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import smile.MainActivity;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * Dialog-style menu for one chat message. The chosen option goes back to the caller as the result
 * code, using the constants below; back and home return RESULT_CANCELED.
 */
public class MenuDialogActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Text placed on the clipboard when the text row is tapped in copy mode; it is null if the
     * intent does not carry it.
     */
    private String clippboardText = null;
    /**
     * SET_CLIPPBOARD_PRESSED means copy and any other value means paste; it is overwritten from
     * the intent in onCreate.
     */
    private int clippboardMode = SET_CLIPPBOARD_PRESSED;
    /**
     * Result codes passed to setResult, one for each menu action; the caller compares the result
     * code it receives against these values.
     */
    public static int SET_CLIPPBOARD_PRESSED = 1;
    public static int GET_CLIPPBOARD_PRESSED = 2;
    public static int COPY_TO_GALLERY = 3;
    public static int DIAL = 4;
    public static int SEND_FILE = 5;
    public static int MESSAGE_DELETE = 6;
    /**
     * Message type from the intent, defaulting to 1. onClick treats 1 as text, 2 keeps the send
     * row, and 2 or 7 together with isImage yields COPY_TO_GALLERY.
     */
    private int messageType = -1;
    private boolean isImage = false;
    private String call;
    private String messageId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custommenudialog);

        // The minimum width comes from the visible window frame: 95% of it in portrait and 65% in
        // landscape. For example, a 1080 px wide frame gives 1026 px in portrait.
        Rect displayRectangle = new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);

        LinearLayout llast = (LinearLayout) findViewById(R.id.llCustomMenuDialog);
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            llast.setMinimumWidth((int) (displayRectangle.width() * 0.95f));
        } else {
            llast.setMinimumWidth((int) (displayRectangle.width() * 0.65f));
        }


        Intent intent = getIntent();
        clippboardMode = intent.getIntExtra("clippboardMode", SET_CLIPPBOARD_PRESSED);
        clippboardText = intent.getStringExtra("clippboardText");
        messageType = intent.getIntExtra("messageType", 1);
        isImage = intent.getBooleanExtra("isImage", false);
        messageId = intent.getStringExtra("messageId");
        if (messageId == null) {
            llast.removeView(findViewById(R.id.lvLL41));
        }

        //set icon by theme and copy/paste text
        MyImageView ivDialogText = (MyImageView) findViewById(R.id.ivDialogText);
        TextView tvDialogText = (TextView) findViewById(R.id.tvDialogText);
        ImageCache imageCache = MobileApplication.getInstance().getImageCache();
        if (!ClientSingleton.IS_DARK_THEME) {
            ivDialogText.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("file")));
        } else {
            ivDialogText.setImageBitmap(imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("file_night")));
        }

        // The same row is labelled either copy or paste; onClick reads clippboardMode again to
        // decide which of the two actions runs.
        if (clippboardMode == SET_CLIPPBOARD_PRESSED) {
            tvDialogText.setText(ClientSingleton.getClassSingleton().getStringResourceId("menu_copy"));
        } else {
            tvDialogText.setText(ClientSingleton.getClassSingleton().getStringResourceId("menu_paste"));
        }

        call = intent.getStringExtra("call");
        // An absent or empty number removes the call row, so onClick never builds a tel: string
        // from an empty value.
        if (call == null || call.length() == 0) {
            llast.removeView(findViewById(R.id.llCall));
        }

        if (messageType != 2) {
            llast.removeView(findViewById(R.id.llSend));
        }

        // Listeners are attached after the rows are removed, so only views still in the layout
        // receive clicks.
        setOnClickListener();

        ClientSingleton.getClassSingleton().setStatusBarColor(this, MainActivity.statusBarColor, ClientSingleton.IS_DARK_THEME);
        if (!ClientSingleton.getClassSingleton().getImageCache().isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//disable landscape mode
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The result is set before finish so that it reaches the caller.
        setResult(RESULT_CANCELED);
        finish();
        super.onBackPressed();
    }

    /**
     * Every case falls through to the single finish call at the end, so any tap on a wired view
     * closes the dialog. A view whose id matches no case finishes with whatever result was set
     * before, which by default is RESULT_CANCELED.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                break;
            case R.id.ivSend:
            case R.id.tvSend: {
                Intent intent = new Intent();
                intent.putExtra("messageId", messageId);
                setResult(SEND_FILE, intent);
                break;
            }
            case R.id.ivDelete:
            case R.id.tvDelete: {
                Intent intent = new Intent();
                intent.putExtra("messageId", messageId);
                setResult(MESSAGE_DELETE, intent);
                break;
            }
            case R.id.ivDialogText:
            case R.id.tvDialogText:
                // In copy mode the text always goes to the clipboard. A result is set only for
                // text messages, or for image messages of type 2 or 7; any other type finishes
                // without a specific result.
                if (clippboardMode == SET_CLIPPBOARD_PRESSED) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", clippboardText);
                    clipboard.setPrimaryClip(clip);
                    if (messageType == 1) {//text
                        setResult(SET_CLIPPBOARD_PRESSED);
                    } else if ((messageType == 2 || messageType == 7) && isImage) {
                        Intent intent = new Intent();
                        intent.putExtra("messageId", messageId);
                        setResult(COPY_TO_GALLERY, intent);
                    }
                } else {
                    setResult(GET_CLIPPBOARD_PRESSED);
                }
                break;

            case R.id.ivCall:
            case R.id.tvCall:
                Intent intent = new Intent();
                // The number is returned as a tel: string, so "123" becomes "tel:123".
                intent.putExtra("number", "tel:" + call);
                setResult(DIAL, intent);
        }
        finish();
    }


    /**
     * Walks the descendants of the dialog layout returned by the application helper and makes each
     * MyImageView or TextView call onClick. Views of other types get no listener, and a null list
     * leaves every view unwired.
     */
    private void setOnClickListener() {
        ArrayList<View> childrenAll = MobileApplication.getInstance().getAllChildren(findViewById(R.id.llCustomMenuDialog));
        if (childrenAll != null) {
            for (View v : childrenAll) {
                if (v instanceof MyImageView) {
                    v.setOnClickListener(this);
                } else if (v instanceof MyImageView) {
                    v.setOnClickListener(this);
                } else if (v instanceof TextView) {
                    v.setOnClickListener(this);
                }

            }
        }
    }

}
