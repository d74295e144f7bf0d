/*
 * Holds the messages of one sender in a group chat notification, together with the group id,
 * channel id and tap intent, which are set through chained setters after getInstance. getPerson
 * builds the sender lazily from the first message's sender id, looking up the contact and avatar
 * through ClientSingleton, and caches the result. addMessage clears that cache. build turns the
 * messages into a group-conversation MessagingStyle in which every message with text is attributed
 * to that one Person.
 */
package smile.android.api.notification;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat.MessagingStyle;
import androidx.core.app.Person;
import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ContactInfo;
import smile.cti.client.MessageInfo;

/**
 * One run of consecutive messages of the same sender in a group chat notification: the sender as a
 * Person and the messages as a MessagingStyle of that person (see NotificationsUtils.groupNotify).
 */
public class GroupNotificationData {

    private String groupId;
    private String channelId;
    private PendingIntent contentIntent;
    private final List<MessageInfo> messages = new ArrayList<>();
    private Person person;

    public static GroupNotificationData getInstance() {
        return new GroupNotificationData();
    }

    private GroupNotificationData() {
    }

    public GroupNotificationData setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public GroupNotificationData setChannelId(String channelId) {
        this.channelId = channelId;
        return this;
    }

    public String getChannelId() {
        return channelId;
    }

    public GroupNotificationData setContentIntent(PendingIntent contentIntent) {
        this.contentIntent = contentIntent;
        return this;
    }

    public PendingIntent getContentIntent() {
        return contentIntent;
    }

    public GroupNotificationData addMessage(MessageInfo messageInfo) {
        if (messageInfo != null) {
            messages.add(messageInfo);
            // Adding a message drops the cached Person, so the next getPerson call builds it again
            // from the first message.
            person = null;
        }
        return this;
    }

    /**
     * The sender of the messages.
     */
    public Person getPerson() {
        if (person == null) {
            // The sender is taken from the first message only; with no messages, both the name and
            // the key of the Person are null.
            String senderId = messages.isEmpty() ? null : messages.get(0).getSenderId();
            ContactInfo contactInfo = senderId != null ? ClientSingleton.getClassSingleton().getOriginator(senderId) : null;
            // The display name falls back to the raw sender id when no contact is found for it.
            Person.Builder builder = new Person.Builder()
                    .setName(contactInfo != null ? contactInfo.toString() : senderId)
                    .setKey(senderId);
            Bitmap avatar = getAvatar(contactInfo);
            if (avatar != null) {
                builder.setIcon(IconCompat.createWithBitmap(avatar));
            }
            person = builder.build();
        }
        return person;
    }

    /**
     * Returns null when there is no contact, the contact has no avatar, the file is missing or any
     * step throws; otherwise the avatar is loaded through the image cache at 96 by 96.
     */
    private static Bitmap getAvatar(ContactInfo contactInfo) {
        if (contactInfo == null || !contactInfo.hasAvatar()) {
            return null;
        }
        try {
            File file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contactInfo);
            if (file != null && file.exists()) {
                return ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(file, 96, 96);
            }
        } catch (Exception e) {
            ClientSingleton.toLog("GroupNotificationData", "avatar error " + e);
        }
        return null;
    }

    /**
     * The messages as a MessagingStyle whose messages are all from getPerson().
     */
    public MessagingStyle build() {
        Person sender = getPerson();
        MessagingStyle style = new MessagingStyle(sender).setGroupConversation(true);
        for (MessageInfo messageInfo : messages) {
            String text = NotificationsUtils.getMessage(messageInfo);
            // Messages whose text comes back null are left out, so the style can hold fewer
            // messages than were added.
            if (text != null) {
                style.addMessage(new MessagingStyle.Message(text, messageInfo.getTime(), sender));
            }
        }
        return style;
    }
}
