/*
 * Builds a phone dial pad as a custom LinearLayout: it inflates one of two keypad layouts, wires
 * twelve key views and an edit field, and turns key taps into characters inserted at the cursor. A
 * backspace icon deletes the character before the cursor on tap and clears the field on long
 * press. Long presses on two keys append ',' or '+'. A long press on the field opens a copy/paste
 * popup that works with the system clipboard. The field never raises the soft keyboard on focus,
 * so the on-screen keys stand in for it. Construction runs initView then init, and subclasses
 * change the layout by overriding initView.
 */
package smile.ringotel.it.fragments.fragment_dial;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

public class MyKeyboard extends LinearLayout implements View.OnClickListener, View.OnLongClickListener{

    private LinearLayout mButton9;
    private LinearLayout mButton8;
    private LinearLayout mButton7;
    private LinearLayout mButton6;
    private LinearLayout mButton5;
    private LinearLayout mButton4;
    private LinearLayout mButton3;
    private LinearLayout mButton2;
    private LinearLayout mButton1;
    private LinearLayout mButtonStar;
    private LinearLayout mButton0;
    private LinearLayout mButtonHash;
    /**
     * Shared with subclasses, which assign it in their own setup to the field in their layout.
     */
    protected EditText etDialField;

    InputConnection inputConnection;
    /**
     * Maps each key view's id to the character it types; onClick looks the tapped view up here.
     */
    SparseArray<String> keyValues = new SparseArray<String>();
    private Context context;


    /**
     * Both shorter constructors delegate to the three-argument one, which already stores the
     * context and builds the view.
     */
    public MyKeyboard(Context context) {
        this(context, null, 0);
        this.context = context;
    }

    public MyKeyboard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    /**
     * initView must run before init, because init looks up the key views in the layout that
     * initView inflates; without that layout the lookups return null and setting the listeners
     * fails.
     */
    public MyKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView(context);
        init();
    }

    /**
     * Overridable and called from the constructor, so an override runs before the subclass's own
     * fields are initialised.
     */
    public void initView(Context context) {
        // Picks the compact keypad layout when the shared image cache reports the mini call
        // display mode.
        if(ClientSingleton.getClassSingleton().getImageCache().isMiniCallDisplay())
            LayoutInflater.from(context).inflate(R.layout.numpad_keyboard_small, this, true);
        else
            LayoutInflater.from(context).inflate(R.layout.numpad_keyboard, this, true);
        initActionButtons();
    }

    public void init() {


        mButton1 = findViewById(R.id.tv1);
        mButton2 = findViewById(R.id.tv2);
        mButton3 = findViewById(R.id.tv3);
        mButton4 = findViewById(R.id.tv4);
        mButton5 = findViewById(R.id.tv5);
        mButton6 = findViewById(R.id.tv6);
        mButton7 = findViewById(R.id.tv7);
        mButton8 = findViewById(R.id.tv8);
        mButton9 = findViewById(R.id.tv9);
        mButton0 = findViewById(R.id.tv110);
        mButtonStar = findViewById(R.id.tv10);
        mButtonHash = findViewById(R.id.tv111);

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
        // Only 0 and * get long-press handling; see onLongClick.
        mButton0.setOnLongClickListener(this);
        mButtonStar.setOnLongClickListener(this);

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


    }

    private void initActionButtons() {
        etDialField = findViewById(R.id.tvDialField);
        Log.e(getClass().getSimpleName(), "initActionButtons R.id.tvDialField " + R.id.tvDialField);
        etDialField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                createPopup();
                return true;
            }
        });
        etDialField.setOnKeyListener(null);
        // Keeping the text selectable while no soft keyboard appears on focus leaves a visible
        // cursor that the keypad inserts at.
        etDialField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        etDialField.setTextIsSelectable(true);
        etDialField.setShowSoftInputOnFocus(false);
        MobileApplication.setSvgToView((MyImageView) findViewById(R.id.ibCall), ClientSingleton.getClassSingleton().getRawResourceId("nav_audiocall"));

        MobileApplication.setSvgToView((MyImageView) findViewById(R.id.ivBackArrow), !ClientSingleton.IS_DARK_THEME  ?
                ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase") :
                ClientSingleton.getClassSingleton().getRawResourceId("numpad_backspase_night"));

        MyImageView ivBackArrow = findViewById(R.id.ivBackArrow);
        // A long press on backspace clears the whole field.
        ivBackArrow.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                etDialField.setText("");
                return true;
            }
        });
        // Removes the single character before the selection end and puts the cursor there; for
        // example "1234" with the cursor at 4 becomes "123" with the cursor at 3. At position 0
        // nothing happens, and with a range selected only the character before its end is removed.
        ivBackArrow.setOnClickListener(view -> {
            int cursorPos = etDialField.getSelectionEnd();
            if (cursorPos > 0) {
                etDialField.setText(etDialField.getText().delete(cursorPos - 1, cursorPos));
                etDialField.setSelection(cursorPos - 1);
            }
        });
    }

    @Override
    public void onClick(View v) {
        //если текста нет, то задаём его, иначе вставляем символ в позицию курсора
        String  val = keyValues.get(v.getId());
        if(etDialField.getText() == null) {
            etDialField.setText(val);
        } else {
            // Inserts at the selection start rather than appending; for example "123" with the
            // cursor at 1 and key 5 pressed gives "1523".
            etDialField.getText().insert(etDialField.getSelectionStart(), val);
        }

    }

    public EditText getEditText(){
        return  etDialField;
    }

    @Override
    public boolean onLongClick(View v) {
        // A long press on * (tv10) appends a comma; the only other view registered, 0 (tv110),
        // appends '+'. Both add at the end of the text, not at the cursor.
        if(v.getId() == R.id.tv10)
            etDialField.append(",");
        else
            etDialField.append("+");
        return true;
    }





    /**
     * Paste replaces the whole field with the text of the first clip item; createPopup offers this
     * action only after isHasData has confirmed that item has non-empty text.
     */
    private void getFromClip(){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (clip != null) {
            String text = clip.getItemAt(0).getText().toString();
            etDialField.setText(text);
        }
    }

    private void setToClip(){
        // Copy does nothing when the field is empty, so the clipboard keeps its previous content.
        if (etDialField.getText().toString().length()==0){
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied Text 2131689575", etDialField.getText().toString());
        clipboard.setPrimaryClip(clip);
    }

    protected void createPopup() {
        final PopupMenu popupMenu = new PopupMenu(context, etDialField);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.copy_past_menu, popupMenu.getMenu());
        MenuItem pastItem = popupMenu.getMenu().findItem(R.id.action_past);
        // Paste is shown only when the clipboard holds text to paste.
        pastItem.setVisible(isHasData());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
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
        popupMenu.show();
    }

    /**
     * Returns true only when there is a primary clip whose first item has non-empty text.
     */
    private boolean isHasData(){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) {
            return false;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0){
            return false;
        }
        ClipData.Item item = clip.getItemAt(0);
        if (item.getText() == null || item.getText().length() == 0){
            return false;
        }
return true;

    }

    public void setText(String text){
        // One-shot listener: on the next focus change it moves the cursor to the end of the new
        // text after 50 ms, then unregisters itself. If the field already has focus, requestFocus
        // causes no focus change, so the listener stays registered until a later one.
        View.OnFocusChangeListener  onFocusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                etDialField.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        etDialField.setSelection(etDialField.getText().length());
                    }
                }, 50);
                etDialField.setOnFocusChangeListener(null);
                Log.e(MyKeyboard.this.getClass().getSimpleName(), "onFocusChangeListener hasFocus=" + hasFocus + " this.etDialField=" + etDialField.getSelectionEnd());
            }
        };
        // Registered before setText and requestFocus so that the focus change caused by
        // requestFocus is caught.
        etDialField.setOnFocusChangeListener(onFocusChangeListener);
        Log.e(getClass().getSimpleName(), "setText string=" + text);
        etDialField.setText(text);
        etDialField.requestFocus();

    }

    /**
     * Lets callers watch the field's text, for example to react to each key press.
     */
    public void addTextChangedListener(TextWatcher textWatcher){
        etDialField.addTextChangedListener(textWatcher);
    }
    public void preventClicks(View view)
    {
    }
}
