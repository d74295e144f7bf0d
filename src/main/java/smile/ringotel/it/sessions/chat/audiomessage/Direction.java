package smile.ringotel.it.sessions.chat.audiomessage;

/**
 * Where a swipe on the record button went; center is a touch released where it began.
 */
public enum Direction {
    up,
    down,
    left,
    right,
    center
}
