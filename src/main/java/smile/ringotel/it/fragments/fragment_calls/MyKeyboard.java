/*
 * Dial-pad view that inflates a twelve-key layout and types into its own text field instead of the
 * system keyboard. Each key tap looks up its view id in keyValues and inserts that character at
 * the cursor, and a long press on 0 puts a plus at the front. The back arrow deletes one character
 * or, on long press, clears the field. A long press on the field opens a copy/paste menu backed by
 * the system clipboard.
 */
package smile.ringotel.it.fragments.fragment_calls;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;

import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.R;

public class MyKeyboard extends LinearLayout implements View.OnClickListener, View.OnLongClickListener

{

    /**
     * Dial text field inside the inflated layout; every key, the back arrow and the copy/paste
     * menu read or change this one field, and getEditText hands it to outside code.
     */
    private EditText etDialField;
    private LinearLayout mButton0;
    private LinearLayout mButton1;
    private LinearLayout mButtonStar;
    private LinearLayout mButtonHash;
    private LinearLayout mButton2;
    private LinearLayout mButton3;
    private LinearLayout mButton4;
    private LinearLayout mButton5;
    private LinearLayout mButton6;
    private LinearLayout mButton7;
    private LinearLayout mButton8;
    private LinearLayout mButton9;
    InputConnection inputConnection;
    /**
     * Maps each key's view id to the character it types; onClick relies on every view registered
     * as a click listener having an entry here.
     */
    SparseArray<String> keyValues = new SparseArray<>();
    private Context context;


    /**
     * Only this constructor runs init, and the other two delegate here, so every instance inflates
     * the layout and wires its listeners before use.
     */
    public MyKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init(context, attrs);
    }

    public MyKeyboard(Context context) {
        this(context, null, 0);
        this.context = context;
    }

    public MyKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflates with attachToRoot true so the keys become children of this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.numpad_keyboard, this, true);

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

        // Only the 0 key gets a long-press handler; it is the key that types the plus sign.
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
        etDialField = (EditText)findViewById(R.id.tvDialField);
        // Long press on the field opens the copy/paste popup; returning true consumes the press so
        // no further long-press handling runs for it.
        etDialField.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View view) {
                createPopup();
                return true;
            }
        });

        etDialField.setOnKeyListener(null);
        etDialField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        // The field stays selectable so the user can place the cursor where onClick inserts and
        // the back arrow deletes.
        etDialField.setTextIsSelectable(true);

        // From API 21 the system keyboard stays hidden when the field gains focus, so input comes
        // only from this pad and the clipboard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etDialField.setShowSoftInputOnFocus(false);
        }
        MyImageView ivBackArrow = (MyImageView)findViewById(R.id.ivBackArrow);
        // Long press on the back arrow clears the whole field at once.
        ivBackArrow.setOnLongClickListener(new OnLongClickListener() {
            public boolean onLongClick(View view) {
                etDialField.setText("");
                return true;
            }
        });
        ivBackArrow.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                // Deletes the character just before the selection end, then puts the cursor back,
                // because setText moves it; e.g. text 123 with cursor at 3 becomes 12 with cursor
                // at 2. At position 0 nothing is removed.
                int selectionEnd = etDialField.getSelectionEnd();
                if(selectionEnd > 0)
                {
                    etDialField.setText(etDialField.getText().delete(selectionEnd - 1, selectionEnd));
                    etDialField.setSelection(selectionEnd - 1);
                }
            }
        });
    }

    public void preventClicks(View view){

    }

    /**
     * Inserts the tapped key's character at the selection start, so tapping 5 with text 12 and the
     * cursor at 1 gives 152; when the field has no Editable the character becomes the whole text.
     */
    public void onClick(View view) {
        String key = keyValues.get(view.getId());
        if(etDialField.getText() == null)
        {
            etDialField.setText(key);
        }
        else
        {
            int position = etDialField.getSelectionStart();
            etDialField.getText().insert(position, key);
        }
    }

    public EditText getEditText() { return etDialField; }

    /**
     * Prepends a plus at index 0 wherever the cursor is, e.g. 380 becomes +380. Returning true
     * consumes the long press, so the click that would type 0 is not also fired.
     */
    public boolean onLongClick(View view) {
        if(etDialField.getText() == null)
            etDialField.setText("+");
        else
            etDialField.getText().insert(0, "+");

        return true;
    }

    /**
     * Replaces the field's whole text with the text of the clipboard's first item; nothing happens
     * when there is no primary clip.
     */
    private void getFromClip() {
        ClipData data = ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        if(data != null)
        {
            String text = data.getItemAt(0).getText().toString();
            etDialField.setText(text);
        }
    }

    /**
     * Copies the full field text to the clipboard as a plain-text clip, and does nothing for an
     * empty field.
     */
    private void setToClip() {
        int length = etDialField.getText().toString().length();
        if(length == 0)
            return;
        ClipboardManager manager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text Telvora", etDialField.getText().toString());
        manager.setPrimaryClip(clip);
    }

    /**
     * Builds the copy/paste popup anchored to the field; the paste item is shown only when
     * isHasData finds clipboard text, and the two items route to getFromClip and setToClip.
     */
    private void createPopup() {
        PopupMenu popupMenu = new PopupMenu(context, etDialField);
        MenuInflater inflater =  popupMenu.getMenuInflater();
        inflater.inflate(R.menu.copy_past_menu, popupMenu.getMenu());
        Menu menu = popupMenu.getMenu();
        menu.findItem(R.id.action_past).setVisible(isHasData());

        PopupMenu.OnMenuItemClickListener listener = new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.action_past) {
                    getFromClip();
                } else if (itemId == R.id.action_copy) {
                    setToClip();
                }

                return true;
            }
        };

        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }

    /**
     * Returns true only when the clipboard has a primary clip whose first item has non-empty text;
     * no clip, zero items, null text or empty text all give false. The labeled block sets hasText
     * and noText as opposites, and the tail turns them into result.
     */
    private boolean isHasData() {
        boolean result = false;
        ClipboardManager manager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if(!manager.hasPrimaryClip())
            result = false;
        else {
            boolean hasText;
            boolean noText;
            check: {
                ClipData clip = manager.getPrimaryClip();
                if(clip != null && clip.getItemCount() != 0) {
                    ClipData.Item item = clip.getItemAt(0);
                    CharSequence text = item.getText();
                    if(text != null && item.getText().length() != 0) {
                        hasText = true;
                        noText = false;
                        break check;
                    }
                }

                hasText = false;
                noText = true;
            }

            result = false;
            if(!noText) {
                result = false;
                if(hasText)
                    result = true;
            }
        }

        return result;
    }
}
