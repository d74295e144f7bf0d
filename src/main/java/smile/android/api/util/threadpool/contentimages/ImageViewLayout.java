package smile.android.api.util.threadpool.contentimages;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import smile.cti.client.FileInfo;

/**
 * The picture of an image or video message: a MyImageView that loads the file, with a
 * progress circle while the file is on its way. A ResizeListener hears the size of each
 * picture shown.
 */
public class ImageViewLayout extends FrameLayout implements IMyImageLayout {
    private MyImageView imageView;
    private ProgressBar progressBar;
    private ResizeListener resizeListener;

    public ImageViewLayout(Context context) {
        super(context);
        init(context);
    }

    public ImageViewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageViewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        imageView = new MyImageView(context);
        imageView.setParent(this, -1);
        imageView.setIMyImageLayout(this);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setFileInfo(FileInfo fileInfo) {
        imageView.setFileInfo(fileInfo);
    }

    /**
     * The size bounds the decoded picture; -1 leaves it to the image view.
     */
    public void setFileInfo(FileInfo fileInfo, int width, int height) {
        imageView.setImageWidth(width);
        imageView.setImageHeight(height);
        imageView.setFileInfo(fileInfo);
    }

    public void setResizeListener(ResizeListener resizeListener) {
        this.resizeListener = resizeListener;
    }

    public void removeResizeListener() {
        resizeListener = null;
    }

    public void setBrokenImageBitmap() {
        imageView.setBrokenImageBitmap();
    }

    /**
     * Called by the image view, possibly off the UI thread, whenever its picture changes; size
     * is (width, height) or null.
     */
    public void hasBitmap(boolean hasBitmap, Pair<Integer, Integer> size) {
        ResizeListener listener = resizeListener;
        post(() -> {
            if (hasBitmap) {
                progressBar.setVisibility(GONE);
            }
            if (listener != null && size != null) {
                listener.resize(size.first, size.second);
            }
        });
    }

    @Override
    public void transferStarted() {
        post(() -> progressBar.setVisibility(VISIBLE));
    }

    @Override
    public void transferEnded() {
        post(() -> progressBar.setVisibility(GONE));
    }
}
