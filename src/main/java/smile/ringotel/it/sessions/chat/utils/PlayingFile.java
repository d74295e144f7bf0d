package smile.ringotel.it.sessions.chat.utils;

/**
 * The play state of an audio file of a chat: playing or not, and the position and length in ms.
 */
public class PlayingFile {

    public boolean playing;
    public int current;
    public int duration;

    @Override
    public String toString() {
        return "PlayingFile[playing=" + playing + " current=" + current + " duration=" + duration + "]";
    }
}
