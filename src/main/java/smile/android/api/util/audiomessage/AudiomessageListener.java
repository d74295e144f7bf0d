package smile.android.api.util.audiomessage;

/**
 * Follows the playback of audio files by path: where each one stands, when it starts and stops.
 */
public interface AudiomessageListener {

    int getCurrentPosition(String path);

    void setCurrentPosition(String path, int current);

    void setMediaDuration(long duration);

    void startPlaying(String path, int duration);

    void stopPlaying(String path);
}
