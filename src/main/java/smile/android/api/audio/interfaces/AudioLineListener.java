package smile.android.api.audio.interfaces;

/**
 * A call screen that follows the audio state; the media session calls it when the speaker,
 * microphone mute or recording state changes (see MediaSessionBaseHelper.addAudioListener).
 */
public interface AudioLineListener {

    void setSpeakerphoneOn(boolean on);

    void setMicrophoneMute(boolean mute);

    void setLineRecordingMode();
}
