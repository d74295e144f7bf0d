/*
 * A LinearLayout subclass that does not display itself: create() inflates a separate numpad view,
 * either the small or the full layout depending on isMiniCallDisplay, and returns it. A digit tap
 * appends its character to a scrollable dial field and sends it through the client connector on a
 * background thread. The close control hides the numpad through the controller, and reject
 * disconnects the active line before hiding it. create must run before clicks or
 * removeKeyBoardMargins, since both depend on the fields it sets.
 */
package smile.android.api.audio.call.fragments;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import smile.android.api.R;
import smile.android.api.audio.call.layouts.numpadinterfaces.ICallControllerInterface;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.LineInfo;

public class ToneKeypadFragment extends LinearLayout implements View.OnClickListener {
    /**
     * Set in create and used by the close and reject clicks to hide the numpad.
     */
    private ICallControllerInterface iCallControllerInterface;
    private TextView dialField;
    private View mView;

    /**
     * The constructors only pass their arguments to LinearLayout. No numpad view exists until
     * create is called.
     */
    public ToneKeypadFragment(Context context) {super(context);}

    public ToneKeypadFragment(Context context, AttributeSet attrs) {super(context, attrs);}

    public ToneKeypadFragment(Context context, AttributeSet attrs, int defStyleAttr) {super(context, attrs, defStyleAttr);}

    public ToneKeypadFragment(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {super(context, attrs, defStyleAttr, defStyleRes);}

    /**
     * Each call inflates a new view and replaces mView, dialField and the controller, so a
     * previously returned view is no longer tracked.
     */
    public View create(ICallControllerInterface iCallControllerInterface) {
        this.iCallControllerInterface = iCallControllerInterface;

        if(ClientSingleton.getClassSingleton().getImageCache().isMiniCallDisplay())
            mView = ClientSingleton.getClassSingleton().getActivity().getLayoutInflater().inflate(R.layout.add_call_numpad_view_small, null);
        else
            mView = ClientSingleton.getClassSingleton().getActivity().getLayoutInflater().inflate(R.layout.add_call_numpad_view, null);

        // The background drawable is looked up by the resource name "background_grdn" through the
        // singleton.
        mView.findViewById(R.id.llKeypadBackground).setBackground(ContextCompat.getDrawable(ClientSingleton.getApplicationContext(), ClientSingleton.getClassSingleton().getDrawableResourceId("background_grdn")));

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.ivCloseNumpad), R.raw.nav_back_night);
        setOnClickListeners(mView);

        dialField = mView.findViewById(R.id.tvDialField);
        dialField.setMovementMethod(new ScrollingMovementMethod());
        // The dial field starts empty on every create. The scrolling movement method lets long
        // digit strings scroll inside the text view.
        dialField.setText("");

        ClientSingleton.getClassSingleton().getImageCache().setSvgToMyView((MyImageView) mView.findViewById(R.id.ivNumpadReject), R.raw.call_reject);

        ClientSingleton.getClassSingleton().setButtonImage((MyImageView) mView.findViewById(R.id.iv0), R.raw.it_0);
        ClientSingleton.getClassSingleton().setButtonImage((MyImageView) mView.findViewById(R.id.iv1), R.raw.it_1);
        ClientSingleton.getClassSingleton().setButtonImage((MyImageView) mView.findViewById(R.id.iv2), R.raw.it_2);
        ClientSingleton.getClassSingleton().setButtonImage((MyImageView) mView.findViewById(R.id.iv3), R.raw.it_3);
        ClientSingleton.getClassSingleton().setButtonImage((MyImageView) mView.findViewById(R.id.iv4), R.raw.it_4);
        ClientSingleton.getClassSingleton().setButtonImage((MyImageView) mView.findViewById(R.id.iv5), R.raw.it_5);
        ClientSingleton.getClassSingleton().setButtonImage((MyImageView) mView.findViewById(R.id.iv6), R.raw.it_6);
        ClientSingleton.getClassSingleton().setButtonImage((MyImageView) mView.findViewById(R.id.iv7), R.raw.it_7);
        ClientSingleton.getClassSingleton().setButtonImage((MyImageView) mView.findViewById(R.id.iv8), R.raw.it_8);
        ClientSingleton.getClassSingleton().setButtonImage((MyImageView) mView.findViewById(R.id.iv9), R.raw.it_9);
        // iv01 and iv02 are the '*' and '#' keys, matching the mapping in onClick.
        ClientSingleton.getClassSingleton().setButtonImage((MyImageView) mView.findViewById(R.id.iv01), R.raw.it_01);
        ClientSingleton.getClassSingleton().setButtonImage((MyImageView) mView.findViewById(R.id.iv02), R.raw.it_02);

        return mView;
    }

    @Override
    public void onClick(View v) {
        ClientSingleton.toLog(toString(), "dialField=" + dialField + " v=" + v);

        // A key value of 0 means no digit was pressed, so the close, reject and any unknown ids
        // leave the field and the connector untouched. For example, tapping iv01 sets key='*', so
        // "*" is appended and sendTone('*') runs.
        int key = 0;
        if(v.getId() == R.id.iv1){ key = '1';}
        else if(v.getId() == R.id.iv2){ key = '2';}
        else if(v.getId() == R.id.iv3){ key = '3';}
        else if(v.getId() == R.id.iv4){ key = '4';}
        else if(v.getId() == R.id.iv5){ key = '5';}
        else if(v.getId() == R.id.iv6){ key = '6';}
        else if(v.getId() == R.id.iv7){ key = '7';}
        else if(v.getId() == R.id.iv8){ key = '8';}
        else if(v.getId() == R.id.iv9){ key = '9';}
        else if(v.getId() == R.id.iv01){ key = '*';}
        else if(v.getId() == R.id.iv0){ key = '0';}
        else if(v.getId() == R.id.iv02){ key = '#';}
        else if(v.getId() == R.id.llCloseNumpad){
            iCallControllerInterface.hideNumpad();
        }
        else if(v.getId() == R.id.ivNumpadReject){
            // Reject uses the singleton's active line, not a line bound to this keypad. When there
            // is no active line, the numpad is only hidden.
            LineInfo activeLine = ClientSingleton.getClassSingleton().getActiveLine();
            if(activeLine != null) ClientSingleton.getClassSingleton().disconnectCall(activeLine);
            iCallControllerInterface.hideNumpad();
        }

        if (dialField != null && key != 0){
            // Concatenating with "" turns the field's CharSequence into a String before the new
            // character is appended.
            String number = dialField.getText()+"";
            number += (char)key;
            dialField.setText(number);
            sendTone ((char) key);
        }
    }

    private void sendTone(final char c) {
        // sendDigit runs on the thread pool, off the click thread. Its exceptions are ignored, so
        // a digit whose send fails still stays in the field.
        ThreadPoolManager.getInstance().execute(() -> {
            try {
                ClientSingleton.getClassSingleton().getClientConnector().sendDigit(c);
            } catch (Exception ignore) {}
        });
    }

    /**
     * Does nothing before create has assigned the field.
     */
    public void clearDialField(){
        if(dialField != null)dialField.setText("");
    }

    /**
     * Requires create to have run first, because mView is dereferenced. LayoutParams.setMargins
     * takes pixels, so these margins do not scale with screen density. This method also hides the
     * reject row and gives the keyboard table a weight of 1.
     */
    public void removeKeyBoardMargins() {
        TableLayout tlKeyboard = mView.findViewById(R.id.tlKeyBoard);
        TableLayout.LayoutParams tableRowParams =
                new TableLayout.LayoutParams
                        (TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        tableRowParams.setMargins(20, 0, 20, 10);
        tlKeyboard.setLayoutParams(tableRowParams);

        LinearLayout llReject = mView.findViewById(R.id.lvNumpadReject);
        llReject.setVisibility(View.GONE);

        LinearLayout llTitle = mView.findViewById(R.id.llTitle);
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(20, 20, 20, 10);
        llTitle.setLayoutParams(linearLayoutParams);

        LinearLayout llDialField = mView.findViewById(R.id.llDialField);
        linearLayoutParams =
                new LinearLayout.LayoutParams
                        (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.setMargins(20, 10, 20, 10);
        llDialField.setLayoutParams(linearLayoutParams);
    }

    /**
     * The parameter shadows the field. This object is registered for the twelve keys, the close
     * control and the reject button.
     */
    private void setOnClickListeners(View mView) {

        mView.findViewById(R.id.iv1).setOnClickListener(this);
        mView.findViewById(R.id.iv2).setOnClickListener(this);
        mView.findViewById(R.id.iv3).setOnClickListener(this);
        mView.findViewById(R.id.iv4).setOnClickListener(this);
        mView.findViewById(R.id.iv5).setOnClickListener(this);
        mView.findViewById(R.id.iv6).setOnClickListener(this);
        mView.findViewById(R.id.iv7).setOnClickListener(this);
        mView.findViewById(R.id.iv8).setOnClickListener(this);
        mView.findViewById(R.id.iv9).setOnClickListener(this);
        mView.findViewById(R.id.iv0).setOnClickListener(this);

        mView.findViewById(R.id.iv01).setOnClickListener(this);
        mView.findViewById(R.id.iv02).setOnClickListener(this);

        mView.findViewById(R.id.llCloseNumpad).setOnClickListener(this);
        mView.findViewById(R.id.ivNumpadReject).setOnClickListener(this);

        // Containers swallow clicks so they don't reach the views beneath
        mView.findViewById(R.id.lv1).setOnClickListener(v -> {});
        mView.findViewById(R.id.lv2).setOnClickListener(v -> {});
        mView.findViewById(R.id.lv3).setOnClickListener(v -> {});
        mView.findViewById(R.id.lv4).setOnClickListener(v -> {});
        mView.findViewById(R.id.lv5).setOnClickListener(v -> {});
        mView.findViewById(R.id.lv6).setOnClickListener(v -> {});
        mView.findViewById(R.id.lv7).setOnClickListener(v -> {});
        mView.findViewById(R.id.lv8).setOnClickListener(v -> {});
        mView.findViewById(R.id.lv9).setOnClickListener(v -> {});
        mView.findViewById(R.id.lv0).setOnClickListener(v -> {});

        mView.findViewById(R.id.lv01).setOnClickListener(v -> {});
        mView.findViewById(R.id.lv02).setOnClickListener(v -> {});

        mView.findViewById(R.id.lvNumpadReject).setOnClickListener(v -> {});
    }
}
