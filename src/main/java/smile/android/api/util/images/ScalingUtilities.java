package smile.android.api.util.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;

import java.io.InputStream;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Decodes images no larger than needed and scales bitmaps. FIT keeps the whole image inside the
 * box; CROP fills the box exactly and cuts off what sticks out, centred. A size of -1 (or any
 * size not above 0) means no limit.
 */
public class ScalingUtilities {
    /**
     * Widths from this one up are decoded at full size.
     */
    public static final int MAX_WIDTH = 1024;

    public enum ScalingLogic {
        CROP, FIT
    }

    public static Bitmap extractThumbnail(String path, int width, int height) {
        return extractThumbnail(path, width, height, false);
    }

    /**
     * Null when the file does not decode. With crop the result is exactly width x height.
     */
    public static Bitmap extractThumbnail(String path, int width, int height, boolean crop) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return scale(BitmapFactory.decodeFile(path, options), width, height, crop);
    }

    /**
     * As for a path, read through the content resolver; null when the stream cannot be read.
     */
    public static Bitmap extractThumbnail(Uri uri, int width, int height) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = ClientSingleton.getApplicationContext().getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            try (InputStream in = ClientSingleton.getApplicationContext().getContentResolver().openInputStream(uri)) {
                return scale(BitmapFactory.decodeStream(in, null, options), width, height, false);
            }
        } catch (Exception e) {
            ClientSingleton.toLog("ScalingUtilities", "Error extractThumbnail " + uri + " : " + e.getMessage());
            return null;
        }
    }

    private static Bitmap scale(Bitmap decoded, int width, int height, boolean crop) {
        if (decoded == null || width <= 0 || height <= 0) {
            return decoded;
        }
        Bitmap scaled = createScaledBitmap(decoded, width, height, crop ? ScalingLogic.CROP : ScalingLogic.FIT);
        if (scaled != decoded) {
            decoded.recycle();
        }
        return scaled;
    }

    /**
     * The source is kept; the result is a new bitmap unless the source already has the size.
     */
    public static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (src == null || dstWidth <= 0 || dstHeight <= 0 || src.getWidth() <= 0 || src.getHeight() <= 0) {
            return src;
        }
        float srcAspect = (float) src.getWidth() / src.getHeight();
        float dstAspect = (float) dstWidth / dstHeight;
        Rect srcRect = new Rect(0, 0, src.getWidth(), src.getHeight());
        int width = dstWidth;
        int height = dstHeight;
        if (scalingLogic == ScalingLogic.CROP) {
            if (srcAspect > dstAspect) {
                int srcWidth = Math.round(src.getHeight() * dstAspect);
                int left = (src.getWidth() - srcWidth) / 2;
                srcRect.set(left, 0, left + srcWidth, src.getHeight());
            } else {
                int srcHeight = Math.round(src.getWidth() / dstAspect);
                int top = (src.getHeight() - srcHeight) / 2;
                srcRect.set(0, top, src.getWidth(), top + srcHeight);
            }
        } else if (srcAspect > dstAspect) {
            height = Math.max(1, Math.round(dstWidth / srcAspect));
        } else {
            width = Math.max(1, Math.round(dstHeight * srcAspect));
        }
        if (srcRect.width() == width && srcRect.height() == height && srcRect.width() == src.getWidth()
                && srcRect.height() == src.getHeight()) {
            return src;
        }
        Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(scaled).drawBitmap(src, srcRect, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    /**
     * The width that keeps the image's proportions at the given height.
     */
    public static int calculateImageWidth(BitmapFactory.Options options, int height) {
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return height;
        }
        return Math.max(1, Math.round((float) options.outWidth * height / options.outHeight));
    }

    /**
     * The largest power of two that still decodes the image at least as large as the request;
     * 1 without a limit.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth <= 0 || reqHeight <= 0) {
            return sampleSize;
        }
        int width = options.outWidth;
        int height = options.outHeight;
        while (width / (sampleSize * 2) >= reqWidth && height / (sampleSize * 2) >= reqHeight) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
