package smile.ringotel.it.sessions.chat.utils;

import smile.cti.client.MessageInfo;

/**
 * The day line between the messages of a chat. Its content is the day's label; its kind is
 * TYPE_DAY, which the message list shows as a date line.
 */
public class MessageInfoDay extends MessageInfo {

    public static final int TYPE_DAY = 1001;

    public MessageInfoDay(String dayLabel) {
        super(null, null, dayLabel, TYPE_DAY, 0, 0);
    }
}
