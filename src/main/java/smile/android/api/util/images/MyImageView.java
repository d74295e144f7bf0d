package smile.android.api.util.images;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * The app's ImageView, which can also show a raw SVG resource.
 */
public class MyImageView extends ImageView {

    public MyImageView(Context context) {
        super(context);
    }

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the SVG rawId rendered size dp square, or at its own size when size is negative.
     */
    public void setImageBitmap(int rawId, int size) {
        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        if (size < 0) {
            setImageBitmap(imageCache.getSvgBitmap(rawId));
        } else {
            int px = Math.round(size * getResources().getDisplayMetrics().density);
            setImageBitmap(imageCache.svgToBitmap(rawId, px, px));
        }
    }
}
