package smile.android.api.util.threadpool.profiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.files.FileLocation;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.SessionInfo;

/**
 * The avatar of a group being made or edited. It shows the session's avatar (or the default
 * group image) until a picture is picked; a picked picture is copied to a file, shown, and kept
 * as the file to upload.
 */
public class ProfileImageView extends ImageView {
    private volatile File avatarFile;

    public ProfileImageView(Context context) {
        super(context);
    }

    public ProfileImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProfileImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null for a session not created yet.
     */
    public void setSessionInfo(SessionInfo sessionInfo) {
        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        Bitmap bitmap = sessionInfo == null ? null : imageCache.getSessionInfoAvatar(sessionInfo);
        setImageBitmap(bitmap != null ? bitmap : imageCache.getDefaultGroupImage());
    }

    /**
     * The copy is made off the UI thread; until it is done getAvatarFile gives the earlier file.
     * A picture that cannot be read leaves everything as it was.
     */
    public void setUri(Uri uri) {
        if (uri == null) {
            return;
        }
        ThreadPoolManager.getInstance().execute(() -> {
            File file = new File(FileLocation.getCacheDirectory(), "avatar-" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContext().getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } catch (Exception e) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error setUri " + uri + " : " + e.getMessage());
                file.delete();
                return;
            }
            try {
                ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
                Bitmap bitmap = imageCache.getAvatarBitmap(file);
                if (bitmap == null) {
                    file.delete();
                    return;
                }
                Bitmap rounded = imageCache.getRoundedBitmap(bitmap);
                avatarFile = file;
                post(() -> setImageBitmap(rounded));
            } catch (Exception e) {
                ClientSingleton.toLog(getClass().getSimpleName(), "Error setUri " + uri + " : " + e.getMessage());
            }
        });
    }

    /**
     * The picked picture's file, or null when none was picked.
     */
    public File getAvatarFile() {
        return avatarFile;
    }
}
