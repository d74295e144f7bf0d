package smile.android.api.util.threadpool.avatarimages;

import android.graphics.Bitmap;

import java.io.File;
import java.lang.ref.WeakReference;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ClientConnector;
import smile.cti.client.ContactInfo;
import smile.cti.client.SessionInfo;

/**
 * Puts the avatar of the object an AvatarImageView shows into the avatar cache and repaints the
 * view. The avatar file comes from the connector; when it is not on the device yet, the
 * connector is asked to load it and the view keeps its default image until then. A session
 * without its own avatar uses the one of its single party.
 */
public class AvatarImageRunnable implements Runnable {
    private final WeakReference<AvatarImageView> viewReference;
    private final Object objectInfo;
    private volatile boolean cancelled;

    AvatarImageRunnable(AvatarImageView view) {
        this.viewReference = new WeakReference<>(view);
        this.objectInfo = view.getObjectInfo();
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        if (cancelled || objectInfo == null) {
            return;
        }
        try {
            ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
            String key = null;
            File file = null;
            if (objectInfo instanceof SessionInfo && ((SessionInfo) objectInfo).hasAvatar()) {
                SessionInfo sessionInfo = (SessionInfo) objectInfo;
                key = sessionInfo.getSessionId();
                file = connector.getAvatar(sessionInfo);
                if (file == null || !file.exists()) {
                    connector.loadAvatar(sessionInfo);
                }
            } else {
                ContactInfo contactInfo = getContact();
                if (contactInfo != null && contactInfo.hasAvatar()) {
                    key = ClientSingleton.getClassSingleton().getUserID(contactInfo);
                    file = connector.getAvatar(contactInfo);
                    if (file == null || !file.exists()) {
                        connector.loadAvatar(contactInfo);
                    }
                }
            }
            if (cancelled || key == null || file == null || !file.exists()) {
                return;
            }
            ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
            Bitmap bitmap = imageCache.getAvatarBitmap(file);
            if (bitmap != null) {
                imageCache.putAvatarBitmap(key, bitmap);
            }
            AvatarImageView view = viewReference.get();
            // The view may have been given another object while this ran.
            if (!cancelled && view != null && view.getObjectInfo() == objectInfo) {
                view.setBitmap();
            }
        } catch (Exception e) {
            ClientSingleton.toLog(getClass().getSimpleName(), "Error avatar " + objectInfo + " : " + e.getMessage());
        }
    }

    private ContactInfo getContact() {
        if (objectInfo instanceof ContactInfo) {
            return (ContactInfo) objectInfo;
        }
        SessionInfo sessionInfo = (SessionInfo) objectInfo;
        if (!sessionInfo.isGroup() && sessionInfo.getParties().size() == 1) {
            return sessionInfo.getParties().get(0);
        }
        return null;
    }
}
