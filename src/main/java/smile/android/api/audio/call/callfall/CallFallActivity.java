/*
 * Shows a call screen for the line whose hash arrives in the LINE_NAME intent extra, and closes at
 * once when no LineInfo matches that hash. On creation it sets the background for the current
 * orientation and inserts the view that FallCallFragment builds for the party number into the
 * buttons frame. It then shows the call_fall_title text and fills in the party's name, number and
 * avatar. Contact lookup and avatar decoding run on a TimerExecutor task, and that task posts
 * every view change back to the view. Destroying the activity calls onDisconnect on the fragment
 * if one was created.
 */
package smile.android.api.audio.call.callfall;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import java.io.File;

import smile.android.api.R;
import smile.android.api.activity.PermissionRequestActivity;
import smile.android.api.audio.call.connectionservice.ConnectionServiceController;
import smile.android.api.audio.call.fragments.FallCallFragment;
import smile.android.api.audio.call.layouts.CallLayoutNew;
import smile.android.api.contactbook.ContactBookPhones;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.TimerExecutor;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

public class CallFallActivity extends PermissionRequestActivity {

    private FallCallFragment fallCallFragment;

    private ImageView callLandscapeBackgroundImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.call_base_line_layout);

        int lineHash = getIntent().getIntExtra(ConnectionServiceController.LINE_NAME, -1);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "CallFallActivity lineHash=" + lineHash);

        // systemBarBackgroundsColor is inherited from PermissionRequestActivity; it is set before
        // the line check, so it is assigned even when the activity finishes immediately.
        systemBarBackgroundsColor = ClientSingleton.getClassSingleton().getColorResourceId("call_layout_status_bar");

        LineInfo lineInfo = ClientSingleton.getClassSingleton().getLineInfo(lineHash);
        ClientSingleton.toLog(this.getClass().getSimpleName(), "CallFallActivity lineInfo=" + lineInfo);
        // A missing extra gives -1, and whatever the hash, a null LineInfo makes the activity
        // finish without building any views.
        if (lineInfo == null) {
            finish();
        } else {
            ClientSingleton.toLog(this.getClass().getSimpleName(), "CallFallActivity lineInfo=" + lineInfo.getContacts() + " getPartyName = " + lineInfo.getPartyName() + " getPartyNumber = " + lineInfo.getPartyNumber());

            onChangeDisplayOrientation();

            fallCallFragment = new FallCallFragment(this);
            View callView = fallCallFragment.create(this, lineInfo.getPartyNumber());

            ConstraintLayout flButtonsFrame = findViewById(R.id.llButtonsFrame);
            flButtonsFrame.addView(callView);

            TextView tvCallState = findViewById(R.id.tvConnectedTime);
            tvCallState.setText(ClientSingleton.getClassSingleton().getStringResourceId("call_fall_title"));

            setCallInfo(lineInfo);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    private void onChangeDisplayOrientation(){
        // Portrait puts a drawable on callBackground. Landscape clears that and inserts a separate
        // image view at index 0 of mainScreen, so it draws behind the other children.
        if (ClientSingleton.getClassSingleton().getDisplayOrientation() == Configuration.ORIENTATION_PORTRAIT) {
            View callBackground = findViewById(R.id.callBackground);
            callBackground.setBackground(ContextCompat.getDrawable(ClientSingleton.getApplicationContext(), ClientSingleton.getClassSingleton().getDrawableResourceId("call_screen_background")));
        } else {
            View callBackground = findViewById(R.id.callBackground);
            callBackground.setBackground(null);

            // Created once and reused; removeView first detaches it from any earlier insertion,
            // because adding a view that already has a parent throws IllegalStateException.
            if (callLandscapeBackgroundImage == null) {
                callLandscapeBackgroundImage = ClientSingleton.getClassSingleton().getImageCache().getBackgroundImageView("android_call_failed_background_h");
            }
            RelativeLayout rlMainMenu = findViewById(R.id.mainScreen);
            rlMainMenu.removeView(callLandscapeBackgroundImage);
            if (ClientSingleton.getClassSingleton().getDisplayOrientation() != Configuration.ORIENTATION_PORTRAIT) {
                rlMainMenu.addView(callLandscapeBackgroundImage, 0);
            }
        }
    }

    private void setCallInfo(LineInfo lineInfo) {
        if (lineInfo == null) {
            return;
        }

        LinearLayout llKeyPad = findViewById(R.id.llKeypad);
        // The keypad is hidden so that only the caller details show.
        if (llKeyPad.getVisibility() != View.GONE) {
            llKeyPad.setVisibility(View.GONE);
        }

        TextView tvName = findViewById(R.id.tvConnectedUserName);
        tvName.setText(lineInfo.getPartyName());

        // With the mini call display the avatar view is removed from the layout and no background
        // task runs, so the number line also stays untouched.
        if (ClientSingleton.getClassSingleton().getImageCache().isMiniCallDisplay()) {
            View ivRTAvatar = findViewById(R.id.ivRTAvatar);
            ivRTAvatar.setVisibility(View.GONE);
        } else {
            // Runs off the UI thread, so views are changed only through post.
            TimerExecutor.getInstance().start(() -> {
                ContactInfo contactInfo = ClientSingleton.getClassSingleton().getContactInfo(lineInfo);
                if (contactInfo != null) {
                    // The number is shown only when it differs from the contact's user ID; a call
                    // to the contact's own ID therefore shows just the name.
                    if ((lineInfo.getPartyNumber() != null) && !lineInfo.getPartyNumber().equals(ClientSingleton.getClassSingleton().getUserID(contactInfo))) {
                        setConnectedUserNumber(lineInfo.getPartyNumber());
                    }
                } else {
                    // With no matching contact, the number line shows the line_message6 string
                    // instead of a number.
                    TextView tvNumber = findViewById(R.id.tvConnectedUserNumber);
                    tvNumber.post(() -> tvNumber.setText(R.string.line_message6));
                }

                if (contactInfo != null) {
                    if (contactInfo.hasAvatar()) {
                        File filePath = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
                        // If the avatar file does not exist, setAvatarBitmap is not called and the
                        // view keeps whatever image it had.
                        if (filePath.exists()) {
                            int sizeAvatar = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_avatar_size);
                            try {
                                // The avatar is decoded as a call_avatar_size square and rounded
                                // with 48; on any exception the default icon is used instead.
                                Bitmap bm = ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(filePath, sizeAvatar, sizeAvatar);
                                if (bm != null) {
                                    Bitmap rBitmap = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(48, bm);
                                    setAvatarBitmap(rBitmap);
                                }
                            } catch (Exception ex) {
                                setAvatarBitmap(getAvatarBitmap());
                                ClientSingleton.toLog(this.getClass().getSimpleName(), "Error in setCallInfo. file : " + filePath + "\nex:" + ClientApplication.errorToString(ex));
                            }
                        }
                    } else {
                        setAvatarBitmap(getAvatarBitmap());
                    }
                } else {
                    setAvatarBitmap(getAvatarBitmap());
                }
            });
        }
    }

    private void setAvatarBitmap(Bitmap rBitmap) {
        // A null bitmap leaves the view unchanged.
        if (rBitmap != null) {
            final MyImageView ivAvatar = findViewById(R.id.ivRTAvatar);
            ivAvatar.post(() -> ivAvatar.setImageBitmap(rBitmap));
        }
    }

    private Bitmap getAvatarBitmap() {
        // The SVG is rendered at the full call_avatar_size but rounded with half of it, so a
        // 96-pixel size gives a rounding argument of 48. If rounding throws, the unrounded bitmap
        // is returned.
        int height = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_avatar_size);
        height /= 2;
        int width = height;
        Bitmap bitmap = ClientSingleton.getClassSingleton().getImageCache().svgBitmapSmallLogo(R.raw.ic_call_avatar, ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.call_avatar_size));
        try {
            bitmap = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(width, bitmap);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return bitmap;
    }

    private void setConnectedUserNumber(String calledNumber) {
        String number = "";
        // Example: a 25-character number shows as empty text; a 15-character one is replaced by
        // the matching session's toString when getSessionInfo finds one; a 10-character one is
        // shown unchanged.
        if (calledNumber.length() < 20) {
            number = calledNumber;
            if (number.length() > 12) {
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton().getSessionInfo(calledNumber);
                if (sessionInfo != null) {
                    number = sessionInfo.toString();
                }
            }
        }
        ClientSingleton.toLog(this.getClass().getSimpleName(), "setConnectedUserNumber number=" + number);
        TextView tvNumber = findViewById(R.id.tvConnectedUserNumber);
        final String shownNumber = number;
        // Called from the TimerExecutor task, so the text is set through post; shownNumber is a
        // final copy that the lambda can capture.
        tvNumber.post(() -> tvNumber.setText(shownNumber));

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // fallCallFragment is still null when onCreate ended early because no line was found,
        // hence the check.
        if (fallCallFragment != null) {
            fallCallFragment.onDisconnect();
        }

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void preventClicks(View view) {
        return;
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void makeCall(final Intent data) {
        Object contact = ContactBookPhones.getPhoneContactInfo(this, data.getData());
        if (contact == null) {
            contact = "";
        }
        if ((contact instanceof String)) {
            ClientSingleton.showAlert(this, getString(R.string.contactbook_warning1) + " " + contact.toString() + " " + getString(R.string.contactbook_warning2), "Warning");
        } else {
            ContactInfo contactInfo = (ContactInfo) contact;

            Intent data1 = new Intent();
            data1.putExtra("callNumber", contactInfo.getPrimaryPhoneNumber());
            setResult(CallLayoutNew.ACTION_MAKE_CALL, data1);
            finish();
        }
    }

}
