package smile.ringotel.it.utils.combobox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A text field with a drop-down list of choices: the user picks from the list (the arrow opens
 * all of it) or types, and the list narrows to what matches. The chosen item is the one whose
 * text the field shows.
 */
public class ComboBox extends LinearLayout {

    private final AutoCompleteTextView autoCompleteTextView;
    private final ImageView dropDownButton;
    private final List<Object> items = new ArrayList<>();
    private OnPropDownClickListener listener;

    public ComboBox(Context context) {
        this(context, null);
    }

    public ComboBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        autoCompleteTextView = new AutoCompleteTextView(context);
        autoCompleteTextView.setSingleLine();
        autoCompleteTextView.setThreshold(1);
        addView(autoCompleteTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        dropDownButton = new ImageView(context);
        dropDownButton.setImageResource(android.R.drawable.arrow_down_float);
        dropDownButton.setOnClickListener(v -> {
            autoCompleteTextView.showDropDown();
            if (listener != null) {
                listener.onPropDownClickListener();
            }
        });
        addView(dropDownButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public AutoCompleteTextView getAutoCompleteTextView() {
        return autoCompleteTextView;
    }

    /**
     * The choices; each is shown by its toString().
     */
    public void setSuggestionSource(List<?> source) {
        items.clear();
        if (source != null) {
            items.addAll(source);
        }
        autoCompleteTextView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, new ArrayList<>(items)));
    }

    /**
     * Shows the choice at the position; a position outside the list leaves the field as it is.
     */
    public void setSelectedPosition(int position) {
        if (position >= 0 && position < items.size()) {
            autoCompleteTextView.setText(String.valueOf(items.get(position)), false);
        }
    }

    /**
     * The choice the field shows, or null when its text is none of them.
     */
    public Object getSelectionItem() {
        String text = autoCompleteTextView.getText().toString();
        for (Object item : items) {
            if (String.valueOf(item).equals(text)) {
                return item;
            }
        }
        return null;
    }

    public void setListener(OnPropDownClickListener listener) {
        this.listener = listener;
    }

    public interface OnPropDownClickListener {

        /**
         * The drop-down arrow was tapped.
         */
        void onPropDownClickListener();
    }
}
