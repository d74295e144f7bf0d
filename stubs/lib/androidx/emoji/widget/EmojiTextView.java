package androidx.emoji.widget;

import android.content.Context;
import android.text.InputFilter;
import android.widget.TextView;

import androidx.emoji2.viewsintegration.EmojiTextViewHelper;

/**
 * Stand-in for androidx.emoji.widget.EmojiTextView (androidx.emoji v1, not served by the registry
 * here): a TextView that draws emoji with EmojiCompat. The work is handed on to androidx.emoji2's
 * EmojiTextViewHelper (emoji2-views-helper, a dependency), which wraps the view's transformation
 * method and input filters.
 */
public class EmojiTextView extends TextView {
    private EmojiTextViewHelper emojiTextViewHelper;

    public EmojiTextView(Context context) {
        super(context);
        getEmojiTextViewHelper().updateTransformationMethod();
    }

    @Override
    public void setFilters(InputFilter[] filters) {
        super.setFilters(getEmojiTextViewHelper().getFilters(filters));
    }

    @Override
    public void setAllCaps(boolean allCaps) {
        super.setAllCaps(allCaps);
        getEmojiTextViewHelper().setAllCaps(allCaps);
    }

    // TextView's constructor calls setFilters/setAllCaps before this class's fields are set,
    // so the helper is made on first use.
    private EmojiTextViewHelper getEmojiTextViewHelper() {
        if (emojiTextViewHelper == null)
            emojiTextViewHelper = new EmojiTextViewHelper(this);
        return emojiTextViewHelper;
    }
}
