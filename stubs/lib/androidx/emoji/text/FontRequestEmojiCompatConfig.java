package androidx.emoji.text;

import android.content.Context;

import androidx.core.provider.FontRequest;

/**
 * Stand-in for androidx.emoji.text.FontRequestEmojiCompatConfig (androidx.emoji v1, not served by
 * the registry here): an EmojiCompat configuration that loads the emoji font from a font provider.
 * It wraps androidx.emoji2's FontRequestEmojiCompatConfig, which does the loading.
 */
public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {
    public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
        super(new androidx.emoji2.text.FontRequestEmojiCompatConfig(context, request));
    }
}
