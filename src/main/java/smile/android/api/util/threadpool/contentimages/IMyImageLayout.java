package smile.android.api.util.threadpool.contentimages;

/**
 * Told when the file behind an image starts and ends loading.
 */
public interface IMyImageLayout {

    void transferStarted();

    void transferEnded();
}
