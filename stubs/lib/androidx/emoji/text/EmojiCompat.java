package androidx.emoji.text;

/**
 * Stand-in for androidx.emoji.text.EmojiCompat (androidx.emoji v1, not served by the registry
 * here). The work is handed on to its successor androidx.emoji2 (a dependency): init initialises
 * androidx.emoji2.text.EmojiCompat with the emoji2 configuration the v1 Config wraps, and the v1
 * InitCallbacks hear emoji2's callbacks.
 */
public class EmojiCompat {
    private static volatile EmojiCompat instance;

    private final androidx.emoji2.text.EmojiCompat delegate;

    private EmojiCompat(androidx.emoji2.text.EmojiCompat delegate) {
        this.delegate = delegate;
    }

    public static EmojiCompat init(Config config) {
        if (instance == null) {
            synchronized (EmojiCompat.class) {
                if (instance == null)
                    instance = new EmojiCompat(androidx.emoji2.text.EmojiCompat.init(config.delegate));
            }
        }
        return instance;
    }

    public abstract static class Config {
        final androidx.emoji2.text.EmojiCompat.Config delegate;

        protected Config(androidx.emoji2.text.EmojiCompat.Config delegate) {
            this.delegate = delegate;
        }

        public Config setReplaceAll(boolean replaceAll) {
            delegate.setReplaceAll(replaceAll);
            return this;
        }

        public Config registerInitCallback(final InitCallback initCallback) {
            if (initCallback == null)
                throw new NullPointerException("initCallback cannot be null");
            delegate.registerInitCallback(new androidx.emoji2.text.EmojiCompat.InitCallback() {
                @Override
                public void onInitialized() {
                    initCallback.onInitialized();
                }

                @Override
                public void onFailed(Throwable throwable) {
                    initCallback.onFailed(throwable);
                }
            });
            return this;
        }
    }

    public abstract static class InitCallback {
        public void onInitialized() {
        }

        public void onFailed(Throwable throwable) {
        }
    }
}
