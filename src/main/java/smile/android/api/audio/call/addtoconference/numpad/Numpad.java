/*
 * Builds the dial pad used during a call and animates it in and out. The constructor inflates the
 * pad layout into the llNumpad container and sets the close and reject icons. It registers this
 * object as the single click listener for the twelve keys, close and reject. Key presses append a
 * character to the dial field and pass it to the client connector's sendDigit. numpadUpDown
 * toggles the pad: showing places it below mainScreen down to the height given to setScreenHeight
 * and slides it up; hiding clears the field and slides it down, then sets it GONE.
 */
package smile.android.api.audio.call.addtoconference.numpad;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.cti.client.LineInfo;

public class Numpad implements View.OnClickListener {
    private final ViewGroup mainScreen;
    private final ViewGroup llNumpad;
    private LinearLayout llNumpadLayout;
    private final TextView dialField;
    /**
     * Bottom edge used when laying out the pad. It stays 0 until setScreenHeight is called, so a
     * show before that call gets a bottom edge of 0.
     */
    private int screenHeight = 0;
    /**
     * Set to true when a show starts. Set to false as soon as hiding starts, not when the
     * slide-down animation ends.
     */
    private boolean isNumpadShown;

    /**
     * Sets the screen height used as the bottom edge of the numpad layout.
     */
    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * parentView must contain mainScreen, llNumpad and ivNumpadReject. The pad starts with an
     * empty dial field and is treated as not shown until numpadUpDown is called.
     */
    public Numpad(View parentView) {

        this.mainScreen = parentView.findViewById(R.id.mainScreen);

        this.llNumpad = parentView.findViewById(R.id.llNumpad);

        this.llNumpadLayout = (LinearLayout) ClientSingleton.getClassSingleton().getActivity().getLayoutInflater().
                inflate(R.layout.add_call_numpad_view, llNumpadLayout, false);

        llNumpad.addView(llNumpadLayout);

        Bitmap chatCloseImage = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.chat_close, false);
        MyImageView ivCloseNumpad = llNumpadLayout.findViewById(R.id.ivCloseNumpad);
        ivCloseNumpad.setImageBitmap(chatCloseImage);

        setOnClickListeners(llNumpadLayout);
        this.dialField = this.llNumpadLayout.findViewById(R.id.tvDialField);
        this.dialField.setText("");
        this.isNumpadShown = false;

        MyImageView rejectBtn = parentView.findViewById(R.id.ivNumpadReject);
        Bitmap rejectImage = ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(R.raw.call_reject, false);
        rejectBtn.setImageBitmap(rejectImage);
    }

    @Override
    public void onClick(View v) {

        ClientSingleton.toLog(this.toString(), "dialField=" + dialField + " v=" + v);

        // digit stays 0 for the close and reject buttons, and that keeps them out of the
        // append-and-send block below. For example, tapping tv10 while the field shows "12" sets
        // digit to '*'. The field becomes "12*" and '*' goes to sendDigit.
        int digit = 0;
        if (v.getId() == R.id.tv1) {

            digit = '1';
        } else if (v.getId() == R.id.tv2) {

            digit = '2';
        } else if (v.getId() == R.id.tv3) {

            digit = '3';
        } else if (v.getId() == R.id.tv4) {

            digit = '4';
        } else if (v.getId() == R.id.tv5) {

            digit = '5';
        } else if (v.getId() == R.id.tv6) {

            digit = '6';
        } else if (v.getId() == R.id.tv7) {

            digit = '7';
        } else if (v.getId() == R.id.tv8) {

            digit = '8';
        } else if (v.getId() == R.id.tv9) {

            digit = '9';
        } else if (v.getId() == R.id.tv10) {

            // tv10 maps to '*', tv110 to '0' and tv111 to '#'. The other ids map to their own
            // digit.
            digit = '*';
        } else if (v.getId() == R.id.tv110) {

            digit = '0';
        } else if (v.getId() == R.id.tv111) {

            digit = '#';
        } else if (v.getId() == R.id.ivCloseNumpad) {

            hideNumpad();
        } else if (v.getId() == R.id.ivNumpadReject) {

            // Reject ends the client's current active line. If there is none, the tap does
            // nothing.
            LineInfo lineInfo = ClientSingleton.getClassSingleton().getActiveLine();
            if (lineInfo != null)
                ClientSingleton.getClassSingleton().disconnectCall(lineInfo);
        }

        if (dialField != null && digit != 0) {

            String str = dialField.getText().toString() + (char) digit;
            dialField.setText(str);
            // Any exception from sendDigit is swallowed, so the character stays in the field
            // whether or not it was sent.
            try {

                ClientSingleton.getClassSingleton().getClientConnector().sendDigit((char) digit);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Shows the pad if it is hidden, otherwise hides it. Callers can check isNumpadShown to tell
     * which one happened.
     */
    public void numpadUpDown() {

        if (!isNumpadShown) {

            // The pad spans mainScreen's width and runs from mainScreen's bottom down to
            // screenHeight. For example, a bottom of 800 with screenHeight 1920 gives a
            // 1120-pixel-tall area before the slide-up starts.
            final int left = mainScreen.getLeft();
            final int top = mainScreen.getBottom();
            final int right = mainScreen.getRight();
            final int bottom = screenHeight;

            llNumpadLayout.layout(left, top, right, bottom);
            llNumpadLayout.setVisibility(View.VISIBLE);

            final Animation animBottomUp = AnimationUtils.loadAnimation(
                    ClientSingleton.getApplicationContext(), R.anim.bottom_up);
            llNumpadLayout.startAnimation(animBottomUp);
            isNumpadShown = true;
        } else {

            hideNumpad();
        }
    }

    /**
     * Clears the dial field so the next show starts empty. Then it runs the slide-down animation
     * and hides the view only when that animation ends.
     */
    private void hideNumpad() {

        if (dialField != null) {

            dialField.setText("");
        }

        // The flag is cleared before the animation runs. A numpadUpDown call made during the
        // slide-down therefore starts a new show.
        isNumpadShown = false;

        final Animation animBottomDown = AnimationUtils.loadAnimation(
                ClientSingleton.getApplicationContext(), R.anim.bottom_down);
        animBottomDown.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {

                isNumpadShown = false;
                // The same bounds as the show path are applied again before the view is set GONE.
                llNumpadLayout.layout(mainScreen.getLeft(), mainScreen.getBottom(), mainScreen.getRight(), screenHeight);
                llNumpadLayout.setVisibility(View.GONE);
            }
        });
        llNumpadLayout.startAnimation(animBottomDown);
    }

    public boolean isNumpadShown() {

        return isNumpadShown;
    }

    /**
     * Every id looked up here must exist inside parentView. Otherwise findViewById returns null
     * and setting the listener throws.
     */
    private void setOnClickListeners(LinearLayout parentView) {

        parentView.findViewById(R.id.tv1).setOnClickListener(this);
        parentView.findViewById(R.id.tv2).setOnClickListener(this);
        parentView.findViewById(R.id.tv3).setOnClickListener(this);
        parentView.findViewById(R.id.tv4).setOnClickListener(this);
        parentView.findViewById(R.id.tv5).setOnClickListener(this);
        parentView.findViewById(R.id.tv6).setOnClickListener(this);
        parentView.findViewById(R.id.tv7).setOnClickListener(this);
        parentView.findViewById(R.id.tv8).setOnClickListener(this);
        parentView.findViewById(R.id.tv9).setOnClickListener(this);
        parentView.findViewById(R.id.tv10).setOnClickListener(this);
        parentView.findViewById(R.id.tv111).setOnClickListener(this);
        parentView.findViewById(R.id.tv110).setOnClickListener(this);
        parentView.findViewById(R.id.ivCloseNumpad).setOnClickListener(this);

        parentView.findViewById(R.id.ivNumpadReject).setOnClickListener(this);
    }


}
