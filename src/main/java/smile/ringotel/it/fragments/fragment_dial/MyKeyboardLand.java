/*
 * Landscape variant of the dial pad: it swaps in landscape keypad layouts and binds the dial
 * field, call icon and backspace through their Land ids. Key wiring, the clipboard popup and
 * setText come from MyKeyboard, whose constructor calls this class's initView.
 */
package smile.ringotel.it.fragments.fragment_dial;

import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class MyKeyboardLand extends MyKeyboard{
    /**
     * Shadows MyKeyboard's context field; no constructor here sets it, and the inherited clipboard
     * and popup code reads the parent's field.
     */
    private Context context;


    /**
     * Each constructor passes straight to MyKeyboard's three-argument constructor, which runs
     * initView and then init.
     */
    public MyKeyboardLand(Context context) {
        super(context, null, 0);
    }

    public MyKeyboardLand(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public MyKeyboardLand(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initView(Context context) {
        if(ClientSingleton.getClassSingleton().getImageCache().isMiniCallDisplay())
            LayoutInflater.from(context).inflate(R.layout.numpad_keyboard_small_land, this, true);
        else
            LayoutInflater.from(context).inflate(R.layout.numpad_keyboard_land, this, true);
        // Resolves to this class's private initActionButtons, not the parent's, because a private
        // method is not overridden and the call is made from this class.
        initActionButtons();
    }


    /**
     * Same setup as the portrait version but against the landscape ids; the parent's
     * initActionButtons never runs for this class, so the portrait ids need not exist in the
     * landscape layouts.
     */
    private void initActionButtons() {
        etDialField = findViewById(R.id.tvDialFieldLand);
        etDialField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createPopup();
                return true;
            }
        });
        etDialField.setOnKeyListener(null);
        etDialField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etDialField.setTextIsSelectable(true);
        etDialField.setShowSoftInputOnFocus(false);
        MobileApplication.setSvgToView((MyImageView) findViewById(R.id.ibCallLand), ClientSingleton.getClassSingleton().getRawResourceId("nav_audiocall"));

        MobileApplication.setSvgToView((MyImageView) findViewById(R.id.ivBackArrowLand), !ClientSingleton.IS_DARK_THEME  ? ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase") :
                ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase_night"));

        MyImageView ivBackArrow = findViewById(R.id.ivBackArrowLand);
        ivBackArrow.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                etDialField.setText("");
                return true;
            }
        });
        // Same backspace rule as the portrait keypad: one character before the selection end is
        // removed, and nothing happens at position 0.
        ivBackArrow.setOnClickListener(view -> {
            int cursorPos = etDialField.getSelectionEnd();
            if (cursorPos > 0) {
                etDialField.setText(etDialField.getText().delete(cursorPos - 1, cursorPos));
                etDialField.setSelection(cursorPos - 1);
            }
        });
    }

    @Override
    public void addTextChangedListener(TextWatcher textWatcher){
        etDialField.addTextChangedListener(textWatcher);
    }
}
