/*
 * A custom dial pad view that inflates its keypad layout and types into its own dial field at the
 * cursor. Each key's view id maps to a character in keyValues, so one onClick serves all twelve
 * keys, and a long press on 0 puts "+" at the front. The system keyboard is suppressed on API 21+
 * while the field stays selectable. The back arrow deletes the character before the cursor, and a
 * long press on it clears the field. A long press on the field opens a copy/paste popup backed by
 * the system clipboard, which offers paste only when the clipboard holds non-empty plain text.
 */
package smile.ringotel.it.fragments.fragment_call_history;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;

import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.R;

public class MyKeyboard extends LinearLayout implements
        View.OnClickListener, View.OnLongClickListener {

    private LinearLayout mButton1;
    private LinearLayout mButton2;
    private LinearLayout mButton3;
    private LinearLayout mButton4;
    private LinearLayout mButton5;
    private LinearLayout mButton6;
    private LinearLayout mButton7;
    private LinearLayout mButton8;
    private LinearLayout mButton9;
    private LinearLayout mButton0;
    private LinearLayout mButtonStar;
    private LinearLayout mButtonHash;
    /**
     * Used for the clipboard service and the popup; the three-argument constructor sets it before
     * init, and the shorter constructors chain to it.
     */
    private Context context;

    private EditText etDialField;


    /**
     * Maps a key's view id to the character it enters; onClick looks it up by the clicked view's
     * id.
     */
    SparseArray<String> keyValues = new SparseArray<>();
    InputConnection inputConnection;
    public MyKeyboard(Context context) {
        this(context, null);
        this.context=context;
    }

    public MyKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context=context;
    }

    public MyKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // Inflate the layout
        LayoutInflater.from(context).inflate(R.layout.numpad_keyboard, this, true);

        // Find the keypad buttons
        mButton1 = (LinearLayout) findViewById(R.id.tv1);
        mButton2 = (LinearLayout) findViewById(R.id.tv2);
        mButton3 = (LinearLayout) findViewById(R.id.tv3);
        mButton4 = (LinearLayout) findViewById(R.id.tv4);
        mButton5 = (LinearLayout) findViewById(R.id.tv5);
        mButton6 = (LinearLayout) findViewById(R.id.tv6);
        mButton7 = (LinearLayout) findViewById(R.id.tv7);
        mButton8 = (LinearLayout) findViewById(R.id.tv8);
        mButton9 = (LinearLayout) findViewById(R.id.tv9);
        mButton0 = (LinearLayout) findViewById(R.id.tv110);
        mButtonStar = (LinearLayout) findViewById(R.id.tv10);
        mButtonHash = (LinearLayout) findViewById(R.id.tv111);


        mButton1.setOnClickListener(this);
        mButton2.setOnClickListener(this);
        mButton3.setOnClickListener(this);
        mButton4.setOnClickListener(this);
        mButton5.setOnClickListener(this);
        mButton6.setOnClickListener(this);
        mButton7.setOnClickListener(this);
        mButton8.setOnClickListener(this);
        mButton9.setOnClickListener(this);
        mButton0.setOnClickListener(this);
        mButtonStar.setOnClickListener(this);
        mButtonHash.setOnClickListener(this);
        // Only the 0 key gets the long-click listener, so the class's onLongClick serves just that
        // key.
        mButton0.setOnLongClickListener(this);


        keyValues.put(R.id.tv1, "1");
        keyValues.put(R.id.tv2, "2");
        keyValues.put(R.id.tv3, "3");
        keyValues.put(R.id.tv4, "4");
        keyValues.put(R.id.tv5, "5");
        keyValues.put(R.id.tv6, "6");
        keyValues.put(R.id.tv7, "7");
        keyValues.put(R.id.tv8, "8");
        keyValues.put(R.id.tv9, "9");
        keyValues.put(R.id.tv110, "0");
        keyValues.put(R.id.tv10, "*");
        keyValues.put(R.id.tv111, "#");

        etDialField =findViewById(R.id.tvDialField);
        etDialField.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    createPopup();
                    return true;
                }
            });
        etDialField.setOnKeyListener(null);
        etDialField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etDialField.setTextIsSelectable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Keeps the system keyboard from opening when the field gains focus; below API 21 this
            // is not applied.
            etDialField.setShowSoftInputOnFocus(false);
        }

        MyImageView ivBack= findViewById(R.id.ivBackArrow);
        ivBack.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
               etDialField.setText("");
                return true;
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes one character before the selection end, e.g. "123" with the cursor at 2
                // becomes "13" with the cursor at 1; nothing happens at position 0, and a selected
                // range loses only its last character.
                int cursorPos = etDialField.getSelectionEnd();
                if (cursorPos > 0) {
                    etDialField.setText(etDialField.getText().delete(cursorPos - 1, cursorPos));
                    etDialField.setSelection(cursorPos - 1);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Inserts at the selection start, so any selected text is kept and the key's character
        // goes in front of it.
        String chars = keyValues.get(v.getId());
        if(etDialField.getText() == null){
            etDialField.setText(chars);
        }else {
            etDialField.getText().insert(etDialField.getSelectionStart(),
                    chars);
        }
    }

    public EditText getEditText(){
        return etDialField;
    }

    @Override
    public boolean onLongClick(View v) {
        if(etDialField.getText() == null){
            etDialField.setText("+");
        }else {
            etDialField.getText().insert(0,
                    "+");
        }
        return true;
    }

    /**
     * Replaces the whole field with the first clip item's text; it is only reached through the
     * paste item, which isHasData shows only for non-empty plain text.
     */
    private void getFromClip() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clip = clipboard.getPrimaryClip();
        ClipData.Item item = clip.getItemAt(0);

        String text = item.getText().toString();

        etDialField.setText(text);
    }

    /**
     * Copies the whole field as plain text; an empty field leaves the clipboard unchanged.
     */
    private void setToClip() {
        String etPhoneDialFieldText = etDialField.getText().toString();
        if (etPhoneDialFieldText.length() == 0)
            return;

        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text Ringotel", etPhoneDialFieldText);
        clipboard.setPrimaryClip(clip);
    }

    private void createPopup() {
        PopupMenu popup = new PopupMenu(context, etDialField);
        //Inflating the Popup using xml file
        popup.getMenuInflater().inflate(R.menu.copy_past_menu, popup.getMenu());
        MenuItem itemPast = popup.getMenu().findItem(R.id.action_past);
        // The paste entry is hidden unless the clipboard currently holds usable text.
        itemPast.setVisible(isHasData());

        //registering popup with OnMenuItemClickListener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.action_copy) {
                    setToClip();
                } else if (itemId == R.id.action_past) {
                    getFromClip();
                }
                return true;
            }
        });

        popup.show(); //showing popup menu
    }

    /**
     * True only when there is a primary clip described as plain text, it has at least one item,
     * and that first item's text is non-null and non-empty.
     */
    private boolean isHasData() {

        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);

        boolean hasContent = false;

        if (clipboard.hasPrimaryClip()) {
            if(clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData cdata = clipboard.getPrimaryClip();

                if (cdata.getItemCount() == 0) {
                    return false;
                }

                ClipData.Item citem = cdata.getItemAt(0);
                hasContent = citem.getText() != null && citem.getText().length() != 0;
            }
        }
        return hasContent;
    }


    public void preventClicks(View view) {
        return;

    }
}
