package smile.android.api.util.threadpool.avatarimages;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

/**
 * The image inside an AvatarImageView.
 */
public class AvatarImageViewStub extends ImageView {

    public AvatarImageViewStub(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A cached avatar can be recycled while still shown; that frame is skipped.
        try {
            super.onDraw(canvas);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
