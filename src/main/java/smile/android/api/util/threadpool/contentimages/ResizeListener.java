package smile.android.api.util.threadpool.contentimages;

/**
 * Told the size of the picture an image layout got, in pixels.
 */
public interface ResizeListener {
    void resize(int width, int height);
}
