/*
 * Builds and posts the app's chat message notifications and its silent base notification, one
 * notification per conversation session. Callers hand a session to notifyMessage, which only emits
 * it into an Rx subject; the pipeline set up in initUpdateObserver delivers it on the client
 * scheduler to notify, which drops sessions with no id or with do-not-disturb set. notifySession
 * then picks the messages, attaches reply, read and join actions, fills a cached per-session
 * MessagingStyle and posts it under the session's creation time cast to int. The static style
 * cache and the set of notified sessions are shared with the clearNotification overloads, which
 * cancel those same ids and empty the cached styles.
 */
package smile.android.api.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationCompat.MessagingStyle;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.R;
import smile.android.api.audio.call.notification.CallNotification;
import smile.android.api.car.AutoConnectionDetector;
import smile.android.api.client.Constants;
import smile.android.api.client.RestartActivity;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.receivers.JoinMeetingReceiver;
import smile.android.api.car.MessageReadReceiver;
import smile.android.api.car.MessageReplyReceiver;
import smile.android.api.util.diffutils.parserutils.JsonMessageParser;
import smile.android.api.util.files.FileUtils;
import smile.cti.client.ContactInfo;
import smile.cti.client.EmailInfo;
import smile.cti.client.FileInfo;
import smile.cti.client.MessageInfo;
import smile.cti.client.SessionInfo;

/**
 * Used as a lazily created singleton through getInstance; the constructor is private and wires the
 * update pipeline straight away.
 */
public class NotificationsUtils {

    private final static String TAG = "NotificationsUtils";

    /**
     * Computed when the class loads, from the application context, so that context must exist
     * before anything touches this class. Chat notifications and the car conversation notification
     * both post on this channel.
     */
    public final static String STR_ONGOING_NOTIFICATION_ID =
            ClientSingleton.getApplicationContext().getPackageName() + ".IT Phone" + ".notificationsChannel";

    /**
     * Request code of the base notification's content intent, and the first id cancelled by
     * clearNotification().
     */
    public final static int FOREGROUND_NOTIFICATION_ID = -1342177281;
    /**
     * Id of the car conversation notification, so each call to sendNotificationForConversation
     * replaces the previous one; also the request code of a content intent built without a
     * session.
     */
    public final static int CALL_FOREGROUND_NOTIFICATION_ID = 1879048191;

    private static NotificationsUtils singleton;

    /**
     * Cache of one MessagingStyle per session id. Entries are created on a session's first
     * notification and are never removed here; clearing only empties their message lists, so later
     * notifications reuse the same Person, title and group flag.
     */
    private static final Map<String, MessagingStyle> sessionsNotificationStyle = new HashMap<>();
    /**
     * Sessions that currently have a posted notification, keyed by session id; filled just before
     * posting and emptied by the clear methods. clearNotification(SessionInfo, MessageInfo)
     * ignores sessions that are not in this map.
     */
    private static Map<String, SessionInfo> notifiedSessions = new HashMap<>();

    /**
     * Entry point of the update pipeline; notifyMessage only emits into it, and initUpdateObserver
     * subscribes the consumer that reaches notify.
     */
    private PublishSubject<SessionInfo> notificationObserver;

    private final Map<String, NotificationCompat.CarExtender> sessionsCarExtender = new HashMap<>();

    protected final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * initUpdateObserver reads the client singleton's scheduler, so the client singleton must
     * exist before the first getInstance call.
     */
    private NotificationsUtils() {
        initUpdateObserver();
    }

    /**
     * Registers the high-importance channel used by chat notifications, with public lockscreen
     * visibility, a red light, the default notification sound and vibration. notifySession calls
     * it again when the channel is missing or its vibration pattern has fewer than two entries.
     */
    public static void createNotificationChannel() {
        Context context = ClientSingleton.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Any existing channel with this id is deleted before the new one is created with the
        // settings below.
        notificationManager.deleteNotificationChannel(STR_ONGOING_NOTIFICATION_ID);
        CharSequence name = context
                .getResources()
                .getString(R.string.notify_message);

        NotificationChannel mChannel = new NotificationChannel(STR_ONGOING_NOTIFICATION_ID,
                name, NotificationManager.IMPORTANCE_HIGH);

        // Configure the notification channel.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.RED);

        Uri soundUri = null;

        // The sound is the system default notification ringtone, played with notification and
        // sonification audio attributes.
        soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        AudioAttributes att = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mChannel.setSound(soundUri, att);

        // Pattern in milliseconds: no initial delay, vibrate 200, pause 200, vibrate 200, which
        // gives two short pulses. Its four entries pass the length-two check in notifySession, so
        // the channel is not rebuilt again.
        mChannel.setVibrationPattern(
                new long[]{0, 200, 200, 200});
        mChannel.enableVibration(true);

        notificationManager.createNotificationChannel(mChannel);
        ClientSingleton.toLog(TAG, "createNotificationChannel notificationChannel created");
    }

    /**
     * Synchronized so that two threads cannot both see null and build two instances, each with its
     * own subject and subscription.
     */
    public static synchronized NotificationsUtils getInstance() {

        if (singleton == null) {
            singleton = new NotificationsUtils();
        }
        return singleton;
    }

    /**
     * Cancels the base notification and every session notification whose session the client still
     * knows, then empties every cached style and the notified map. The styles themselves stay in
     * the cache. Any exception is printed and swallowed.
     */
    public void clearNotification() {
        try {
            NotificationManager notificationManager
                    = (NotificationManager) ClientSingleton.getClassSingleton()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.cancel(FOREGROUND_NOTIFICATION_ID);
            sessionsNotificationStyle.forEach((sessionId, style) -> {
                SessionInfo sessionInfo = ClientSingleton.getClassSingleton()
                        .getSessionInfo(sessionId);
                if (sessionInfo != null) {
                    // The notification id is the session creation time truncated to int, the same
                    // cast used when posting, so this cancels the posted notification.
                    notificationManager.cancel((int) sessionInfo.getCreated());
                }
                // Emptying the shared style keeps old messages from showing again when
                // notifySession reuses it.
                style.getMessages().clear();
            });
            notifiedSessions.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes one session's notification: cancels its id, drops the session from the notified map
     * and empties its cached style. A null session does nothing, and exceptions are printed and
     * swallowed.
     */
    public static void clearNotification(SessionInfo sessionInfo) {
        if (sessionInfo != null) {
            try {
                NotificationManager notificationManager
                        = (NotificationManager) ClientSingleton.getClassSingleton()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel((int) sessionInfo.getCreated());
                notifiedSessions.remove(sessionInfo.getSessionId());
                Log.d(TAG, "clearNotification " + sessionInfo + " created: "
                        + (int) sessionInfo.getCreated() + " notifiedSessions="
                        + notifiedSessions.size());
                MessagingStyle messagingStyle = sessionsNotificationStyle
                        .get(sessionInfo.getSessionId());
                Log.d(TAG, "clearNotification messagingStyle " + messagingStyle);
                if (messagingStyle != null) {
                    messagingStyle.getMessages().clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes one message from a session's cached style by matching its timestamp against the
     * message time, and cancels the notification once the style has no messages left. Both
     * arguments must be non-null. While messages remain, the posted notification is left as it is
     * and only the cached style changes.
     */
    public static void clearNotification(SessionInfo sessionInfo, MessageInfo messageInfo) {
        if (!notifiedSessions.isEmpty() && (sessionInfo.getSessionId() != null)
                && notifiedSessions.containsKey(sessionInfo.getSessionId())) {
            MessagingStyle messagingStyle = sessionsNotificationStyle
                    .get(sessionInfo.getSessionId());
            Log.d(TAG, "clearNotification messagingStyle " + messagingStyle);

            if (messagingStyle != null) {
                List<NotificationCompat.MessagingStyle.Message> messages
                        = messagingStyle.getMessages();
                // Walks backwards so that removing index i does not shift entries still to be
                // checked; every message with an equal timestamp goes, so two messages from the
                // same millisecond are both removed.
                for (int i = messages.size() - 1; i >= 0; i--) {
                    if (messages.get(i).getTimestamp() == messageInfo.getTime()) {
                        messages.remove(i);
                    }
                }
                if (messages.isEmpty()) {
                    NotificationManager notificationManager
                            = (NotificationManager) ClientSingleton.getClassSingleton()
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel((int) sessionInfo.getCreated());
                    notifiedSessions.remove(sessionInfo.getSessionId());
                }
            }
        }
    }

    /**
     * Only emits into the subject; the notification is built later on the client scheduler, so
     * callers return at once and rapid calls pass through the debounce step first.
     */
    public void notifyMessage(final SessionInfo sessionInfo) {
        notificationObserver.onNext(sessionInfo);
    }

    /**
     * Synchronized so that two sessions arriving together do not interleave while the shared style
     * cache and notified map change.
     */
    private synchronized void notify(SessionInfo sessionInfo) {

        ClientSingleton.toLog(TAG, " notifyMessage = " + sessionInfo);

        // Sessions without an id are dropped, because the id keys the style cache, the notified
        // map and the intents.
        if (sessionInfo == null || sessionInfo.getSessionId() == null
                || sessionInfo.getSessionId().isEmpty()) {
            return;
        }

        // When present, the "nodisturb" property must hold a Boolean, or this cast throws. When it
        // is true, nothing is posted and any existing notification for the session is left
        // untouched.
        boolean noDisturb = sessionInfo.getProperty("nodisturb") != null
                && (Boolean) sessionInfo.getProperty("nodisturb");

        ClientSingleton.toLog(TAG,
                sessionInfo
                        + " notifyMessage noDisturb = "
                        + noDisturb
                        + " created="
                        + sessionInfo.getCreated()
        );

        if (noDisturb) {
            return;
        }

        Log.e(getClass().getSimpleName(), "NOTIFY sessionInfoList=" + notifiedSessions.size());
        notifySession(sessionInfo);
    }

    /**
     * Builds and posts the notification for one session. Order matters: the builder and channel
     * are set up first, then the message list is chosen, then actions are attached, then the
     * cached style is emptied and refilled from that list. Only if the style ends up non-empty is
     * the session recorded and the notification posted under its creation time cast to int.
     */
    private void notifySession(SessionInfo sessionInfo) {
        List<MessageInfo> messages = new ArrayList<>();
        NotificationManager notificationManager = (NotificationManager)
                ClientSingleton.getClassSingleton()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder
                = new NotificationCompat.Builder(ClientSingleton.getApplicationContext());

        Bitmap avatar = getSessionAvatar(sessionInfo);

        // The avatar is left off while the device is locked, secure or in the background, so no
        // contact picture shows in those states.
        if (avatar != null && !ClientSingleton.getClassSingleton().isDeviceLockedOrSecureOrInBackground()) {
            notificationBuilder.setLargeIcon(avatar);
        }
        notificationBuilder
                .setSmallIcon(getLogo())
                .setColor(ContextCompat.getColor(ClientSingleton
                        .getApplicationContext(), R.color.tabTextColor))
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // May be null when the package has no launch intent; in that case no content intent is
        // set.
        PendingIntent intent = getContentIntent(sessionInfo);

        // On ChromeOS the builder sound is cleared, and the sound is played through the media
        // player further down instead.
        if (ClientSingleton.getClassSingleton().isChromeOS())
            notificationBuilder.setSound(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String chanelId = NotificationsUtils.STR_ONGOING_NOTIFICATION_ID;
            NotificationChannel nc = notificationManager.getNotificationChannel(chanelId);

            // Reads the channel as it is before any rebuild. A missing channel, or one whose
            // vibration pattern has fewer than two entries, is created again with the full
            // settings.
            if (nc == null) {
                createNotificationChannel();
            } else if (nc.getVibrationPattern() == null || nc.getVibrationPattern().length < 2) {
                createNotificationChannel();
            }

            if (intent != null) {
                notificationBuilder.setContentIntent(intent);
            }
            notificationBuilder.setChannelId(chanelId);

            // Uses the channel read before the rebuild: when that channel existed with a pattern
            // of zero or one entries, one vibration is fired by hand for this notification. A null
            // pattern rebuilds the channel but fires no extra vibration.
            if (nc != null && nc.getVibrationPattern() != null && nc.getVibrationPattern().length < 2) {
                singleVibro(ClientSingleton.getApplicationContext());
            }
        } else {
            // Before Oreo there are no channels, so priority and the default sound and vibration
            // go on the notification itself.
            notificationBuilder.setPriority(Notification.PRIORITY_MAX)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            if (intent != null) {
                notificationBuilder.setContentIntent(intent);
            }
        }

        boolean showReplyAction = true;
        // Chooses what to show. A type-8 last message with status 12, or whose content holds
        // "duration":0, is shown alone and gets no reply or read action. A type-8 last message
        // that meets neither test leaves the list empty, so nothing is posted below. Any other
        // last message, or none, shows every status-1 message of the session, oldest first.
        MessageInfo lastMessage = sessionInfo.getLastMessage();
        if (lastMessage != null
                && lastMessage.getType() == 8) {
            if ((lastMessage.getStatus() == 12)
                    || lastMessage.getContent().contains("\"duration\":0")) {
                messages = Collections.singletonList(sessionInfo.getLastMessage());
                showReplyAction = false;
            }
        } else {
            // Locks the session's message list while it is streamed, so it cannot change during
            // the copy.
            synchronized (sessionInfo.getMessages()) {
                messages = sessionInfo.getMessages().stream()
                        .filter(m -> m.getStatus() == 1)
                        .peek(m -> Log.d(getClass().getSimpleName(), "notify messageInfo="
                                + m.getContent() + " type=" + m
                                .getType()))
                        .sorted((m1, m2) -> Long.compare(m1.getTime(), m2.getTime()))
                        .collect(Collectors.toList());
            }
        }

        if (showReplyAction) {

            // A reply action with inline text input is added only when the connector allows chat.
            if (ClientSingleton.getClassSingleton().getClientConnector().canChat()) {
                notificationBuilder.addAction(getActionReplyByRemoteInput(getRemoteInput(),
                        getReplyPendingIntent(sessionInfo)));
            }

            // With a car connected, the mark-as-read action is invisible, so it can be triggered
            // without showing a button; otherwise it is a visible button.
            if (AutoConnectionDetector.isAndroidAutoConnected) {
                notificationBuilder.addInvisibleAction(getReadActionIntent(getReadPendingIntent(sessionInfo)));
            } else {
                notificationBuilder.addAction(getReadActionIntent(getReadPendingIntent(sessionInfo)));
            }
        }

        // The style comes from the per-session cache, so its Person, title and group flag were
        // fixed on the session's first notification.
        AtomicReference<MessagingStyle> messagingStyle = getMessagingStyleForSession(sessionInfo);

        try {
            if (!ClientSingleton.getClassSingleton().getBooleanProperty("showm1toolbar")) {
                notificationBuilder.setAutoCancel(true);
            }
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        } catch (Exception e) {
        }

        // A type-23 last message also gets a join-meeting action, which is added even when the
        // reply and read actions were skipped.
        if (sessionInfo.getLastMessage() != null && sessionInfo.getLastMessage().getType() == 23) {
            notificationBuilder.addAction(getJoinMeetingAction(sessionInfo));
        }

        // The builder keeps this style object and reads its messages only when build() runs, so
        // clearing and refilling the style below still shapes this notification.
        notificationBuilder
                .setAutoCancel(true)
                .setStyle(messagingStyle.get());

        // Emptied before refilling so the notification shows exactly the chosen list, not messages
        // left over from the session's previous post.
        messagingStyle.get().getMessages().clear();

        // Group sessions take the per-sender path only on Oreo and later; before that they go
        // through directNotify, which prefixes each line with the sender's name.
        boolean supportsOreoNotifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        if (sessionInfo.isGroup() && supportsOreoNotifications) {
            groupNotify(sessionInfo, notificationBuilder, messagingStyle, messages);
        } else {
            directNotify(sessionInfo, notificationBuilder, messagingStyle, messages);
        }

        // No message survived the text conversion, so nothing is posted and the session is not
        // marked as notified.
        if (messagingStyle.get().getMessages().isEmpty()) {
            return;
        }

        if (ClientSingleton.getClassSingleton().isChromeOS()) {
            ClientSingleton.getClassSingleton().playNotificationWithMediaPlayer();
        }

        areNotificationsEnabled();

        // Recorded before posting so that the clear methods can find the session by its id.
        notifiedSessions.put(sessionInfo.getSessionId(), sessionInfo);
        // The id is the session creation time cast to int, that is, its low 32 bits; the clear
        // methods use the same cast, so they cancel this notification.
        notificationManager.notify((int) sessionInfo.getCreated(),
                notificationBuilder.build());
    }

    /**
     * Splits the ordered messages into runs of consecutive messages from the same sender, one
     * GroupNotificationData per run. It then copies every message of each run's built style into
     * the shared style and adds each run's person to the builder. Example: senders A, A, B, A give
     * three runs, A with two messages, then B, then A again. Because the list starts empty, the
     * first message always opens a run.
     */
    private synchronized void groupNotify(SessionInfo sessionInfo,
                                          NotificationCompat.Builder notificationBuilder,
                                          AtomicReference<MessagingStyle> messagingStyle,
                                          List<MessageInfo> messages) {
        List<GroupNotificationData> notificationDataList = new ArrayList<>();
        String sender = "";
        String conversationId = sessionInfo.getSessionId();
        for (MessageInfo messageInfo : messages) {
            if (!notificationDataList.isEmpty() && sender.equals(messageInfo.getSenderId())) {
                notificationDataList.get(notificationDataList.size() - 1).addMessage(messageInfo);
            } else {
                notificationDataList.add(GroupNotificationData.getInstance()
                        .setGroupId(conversationId)
                        .setChannelId(STR_ONGOING_NOTIFICATION_ID)
                        .setContentIntent(getContentIntent(sessionInfo))
                        .addMessage(messageInfo));
                sender = messageInfo.getSenderId();
            }
        }

        // The title is the session's string form.
        notificationBuilder.setContentTitle(String.valueOf(sessionInfo));
        for (GroupNotificationData notificationData : notificationDataList) {
            MessagingStyle messagingStyleNew = notificationData.build();
            notificationBuilder.addPerson(notificationData.getPerson());
            for (MessagingStyle.Message message : messagingStyleNew.getMessages()) {
                messagingStyle.get().addMessage(message);
            }
        }
    }

    /**
     * Adds each message in order to the cached style, all attributed to the style's own user
     * Person, which represents the session.
     */
    private synchronized void directNotify(SessionInfo sessionInfo,
                                           NotificationCompat.Builder notificationBuilder,
                                           AtomicReference<MessagingStyle> messagingStyleRef,
                                           List<MessageInfo> messages) {
        MessagingStyle messagingStyle = messagingStyleRef.get();
        Person user = messagingStyle.getUser();

        messages.forEach(messageInfo -> {
            addMessageFromMessageInfo(sessionInfo, messagingStyleRef, user, messageInfo);
        });
    }

    /**
     * Works out the display text of one message and adds it to the style under the given person,
     * with the message time as timestamp. Type 23 shows the join-meeting string; status 12, or
     * content holding "duration":0, shows the line_message3 string; anything else uses getMessage.
     * A null text adds nothing, which can leave the style empty.
     */
    private void addMessageFromMessageInfo(SessionInfo sessionInfo,
                                           AtomicReference<MessagingStyle> messagingStyleRef,
                                           Person user,
                                           MessageInfo messageInfo) {
        String messageText;
        if (messageInfo.getType() == 23) {
            messageText = ClientSingleton.getApplicationContext().getString(R.string.create_join_meeting);
        } else if ((messageInfo.getStatus() == 12
                || messageInfo.getContent().contains("\"duration\":0"))) {
            messageText = ClientSingleton.getApplicationContext().getString(R.string.line_message3);
        } else {
            messageText = getMessage(messageInfo);
            // Before Oreo, group sessions use this path, so the sender's contact is prefixed to
            // the text, as in "Ann: hello". If the lookup fails or finds no contact, the plain
            // text is kept.
            if (sessionInfo.isGroup()
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                ContactInfo contact = null;
                try {
                    contact = ClientSingleton.getClassSingleton()
                            .getContactByUserId(messageInfo.getSenderId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (contact != null) {
                    messageText = contact + ": " + messageText;
                }
            }
        }
        if (messageText != null) {
            MessagingStyle.Message message = new MessagingStyle.Message(messageText,
                    messageInfo.getTime(), user);
            messagingStyleRef.get().addMessage(message);
        }
    }

    /**
     * Returns the session's cached style, or creates and caches a new one. A new style's Person is
     * named after the session's string form, falling back to the first party and then to
     * "Contact", and uses the session avatar as icon and the session id as key. A conversation
     * title is set for groups, or when a car is connected at creation time. The AtomicReference is
     * only a holder passed to the fill methods.
     */
    @NonNull
    private AtomicReference<MessagingStyle> getMessagingStyleForSession(SessionInfo sessionInfo) {
        AtomicReference<MessagingStyle> messagingStyle = new AtomicReference<>();

        if (sessionsNotificationStyle.containsKey(sessionInfo.getSessionId())) {
            messagingStyle.set(sessionsNotificationStyle.get(sessionInfo.getSessionId()));
        } else {
            String senderInfo = sessionInfo.toString();
            if (senderInfo == null || senderInfo.isEmpty()) {
                if (sessionInfo.getParties() != null && !sessionInfo.getParties().isEmpty()) {
                    ContactInfo firstParty = sessionInfo.getParties().get(0);
                    senderInfo = firstParty.toString();
                } else {
                    senderInfo = "Contact";
                }
            }
            IconCompat icon = IconCompat
                    .createWithBitmap(getSessionAvatar(sessionInfo));
            Person user = new Person.Builder()
                    .setName(senderInfo)
                    .setImportant(true)
                    .setIcon(icon)
                    .setKey(sessionInfo.getSessionId())
                    .build();

            MessagingStyle messagingStyleNew = new MessagingStyle(user)
                    .setGroupConversation(sessionInfo.isGroup());

            if (sessionInfo.isGroup() || AutoConnectionDetector.isAndroidAutoConnected) {
                messagingStyleNew.setConversationTitle(senderInfo);
            }

            sessionsNotificationStyle.put(sessionInfo.getSessionId(), messagingStyleNew);
            messagingStyle.set(messagingStyleNew);
        }
        return messagingStyle;
    }

    /**
     * The large icon of a conversation notification: the avatar of the session.
     */
    public static Bitmap getLargeBitmap(SessionInfo sessionInfo) {
        return getInstance().getSessionAvatar(sessionInfo);
    }

    /**
     * Same as the two-argument form with callUser false.
     */
    public Bitmap getSessionAvatar(SessionInfo sessionInfo) {
        return getSessionAvatar(sessionInfo, false);
    }

    /**
     * Looks for an avatar in this order: the image cached under the session id; for non-group
     * sessions, the image cached under the first party's user id; then a default image. The
     * default is the group image for groups, or for one-to-one sessions the call-user image when
     * callUser is true and the user image otherwise. A null session returns the default user
     * image. Non-group sessions must have at least one party, since the first is read without a
     * check.
     */
    public Bitmap getSessionAvatar(SessionInfo sessionInfo, boolean callUser) {
        Bitmap avatar = null;
        if (sessionInfo == null) {
            return ClientSingleton.getClassSingleton().getImageCache().getDefaultUserImage();
        }
        avatar = ClientSingleton.getClassSingleton()
                .getImageCache()
                .getAvatarFromBitmap(sessionInfo.getSessionId());
        if (avatar == null && !sessionInfo.isGroup()) {
            ContactInfo party = sessionInfo.getParties().get(0);
            String userId = ClientSingleton.getClassSingleton().getUserID(party);
            avatar = ClientSingleton.getClassSingleton()
                    .getImageCache()
                    .getAvatarFromBitmap(userId);
        }

        if (avatar == null) {
            if (sessionInfo.isGroup()) {
                avatar = ClientSingleton.getClassSingleton().getImageCache().getDefaultGroupImage();
            } else {
                if (callUser) {
                    avatar = ClientSingleton.getClassSingleton()
                            .getImageCache().getDefaultCallUserImage();
                } else {
                    avatar = ClientSingleton.getClassSingleton()
                            .getImageCache().getDefaultUserImage();
                }
            }
        }
        return avatar;
    }

    /**
     * Turns a message into a short preview. The type branch runs first, then any positive lifetime
     * replaces the whole result with notify_message6, and finally JSON payloads are rewritten as
     * shown below.
     */
    public static String getMessage(MessageInfo messageInfo) {
        String s = messageInfo.getContent();

        Context ctx = ClientSingleton.getApplicationContext();
        if (messageInfo instanceof EmailInfo) {
            EmailInfo emailInfo = (EmailInfo) messageInfo;
            if (emailInfo.getSubject() == null || emailInfo.getSubject().length() == 0)
                s = emailInfo.getText();
            else
                s = emailInfo.getSubject();
        } else if (messageInfo.getType() == 13) {
            s = ctx.getResources().getString(R.string.notify_message1);
        } else if (messageInfo.getType() == 2) {
            // Type-2 messages are expected to be FileInfo instances; this cast throws otherwise.
            FileInfo fileInfo = (FileInfo) messageInfo;
            // Content holding "-rec-" or "-rec1" is treated like a sound file.
            if (fileInfo.isSound() || (s.contains("-rec-") || s.contains("-rec1") || s.contains("-rec-1"))) {
                s = ctx.getResources().getString(R.string.notify_message1);
            } else {
                if (FileUtils.isImage(messageInfo.getContent()) != null)
                    s = ctx.getResources().getString(R.string.notify_message3);
                else
                    s = ctx.getResources().getString(R.string.notify_message2);
            }
        } else if (messageInfo.getType() == 10) {
            // Keeps only the text before the first "<", so "Ann <101>" becomes "Ann".
            if (s.contains("<"))
                s = s.substring(0, s.indexOf("<")).trim();
            if (messageInfo.getStatus() == 9)
                s = ClientSingleton.getApplicationContext().getString((messageInfo.getStatus() == 1 ||
                        messageInfo.getStatus() == 2) ? R.string.chat_contact_phone :
                        R.string.chat_contact_phone_) + ": " + s;
            else
                s = ClientSingleton.getApplicationContext().getString((messageInfo.getStatus() == 1 ||
                        messageInfo.getStatus() == 2) ? R.string.chat_contact_info :
                        R.string.chat_contact_info_) + ": " + s;
        } else if (messageInfo.getType() == 11 ||
                s.startsWith(ClientSingleton.LOCATION_PREFIX)) {
            s = ctx.getResources().getString(R.string.notify_message4);
        } else if (messageInfo.getType() != 20 &&
                s.contains("[\"") && s.contains("\"]")) {
            s = ctx.getResources().getString(R.string.notify_message5);
        }

        if (messageInfo.getLifetime() > 0) {
            s = ctx.getResources().getString(R.string.notify_message6);
        }

        // An email with null text and an empty subject can reach here as null; null is returned
        // and the caller adds no message.
        if (s == null) return null;
        // Content naming the conference caller becomes the plain word "Conference".
        if (s.contains("\"caller\":\"Conference\"")) {
            s = "Conference";
        } else if (s.contains("\"phone\":")) {
            try {
                // Example: {"phone":"555"} becomes "555 : " followed by the callback_mess string.
                // A parse failure is printed and the text is left unchanged.
                JSONObject messageContainer = new JSONObject(s);
                if (messageContainer.has("phone"))
                    s = messageContainer.get("phone").toString() + " : " + ClientSingleton.getApplicationContext().getString(R.string.callback_mess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (s.contains("\"subject\":") || s.contains("\"number\"") || s.contains("\"post\"")) {
            try {
                JSONObject messageContainer = new JSONObject(s);
                // Without "number" or "from", the text is the subject, or else the text field.
                // With either key, it becomes "sms: " plus the text, or "mms: " plus the picture
                // string when only content is present. Example: {"number":"1","text":"hi"} gives
                // "sms: hi".
                if ((!messageContainer.has("number")) && (!messageContainer.has("from"))) {
                    if (messageContainer.has("subject")) {
                        s = (messageContainer.get("subject")).toString();
                    } else if (messageContainer.has("text")) {
                        s = (messageContainer.get("text")).toString();
                    } else if (messageContainer.has("post") && messageContainer.has("subject")) {
                        s = messageContainer.getString("subject");
                    }
                } else {
                    if (messageContainer.has("text")) {
                        s = "sms: " + messageContainer.getString("text");
                    } else if (messageContainer.has("content")) {
                        s = "mms: " + ClientSingleton.getApplicationContext().getString(R.string.notify_message3);
                    }
                }

                // A name field is prefixed, so {"name":"Bob","subject":"Hi"} gives "Bob : Hi".
                if (messageContainer.has("name")) {
                    s = (messageContainer.get("name")).toString() + " : " + s;
                }
            } catch (JSONException e) {
                e.printStackTrace();

                // When the content is not valid JSON but holds a text field, JsonMessageParser
                // pulls that text out instead.
                if (s.contains("\"text\"")) {
                    s = "sms: " + JsonMessageParser.getJsonText(s);
                }
            }
        }
        return s;
    }

    /**
     * Opens the app's launcher activity with the session id as an extra, or
     * "openAndroidAutoProperty" when there is no usable session. The request code is the session's
     * creation time cast to int, or CALL_FOREGROUND_NOTIFICATION_ID without a session, so each
     * session keeps its own PendingIntent. Returns null when the package has no launch intent.
     */
    private PendingIntent getContentIntent(SessionInfo sessionInfo) {
        Intent launchIntent = ClientSingleton.getClassSingleton().getPackageManager()
                .getLaunchIntentForPackage(ClientSingleton.getApplicationContext().getPackageName());

        if (launchIntent == null) {
            return null;
        }

        // Oreo and later start the activity in a new task; older versions bring an existing
        // instance to the top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        if (sessionInfo != null && sessionInfo.getSessionId() != null
                && sessionInfo.getSessionId().length() > 0)
            launchIntent.putExtra("sessionId", sessionInfo.getSessionId());
        else
            launchIntent.putExtra("sessionId", "openAndroidAutoProperty");

        // One-shot with update-current: a repeat for the same session replaces the extras, and the
        // intent can fire once.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;

        // Android 12 and later require every PendingIntent to state its mutability, so the mutable
        // flag is added there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        return PendingIntent.getActivity(
                ClientSingleton.getApplicationContext(),
                sessionInfo != null ? (int) sessionInfo.getCreated()
                        : CALL_FOREGROUND_NOTIFICATION_ID, launchIntent, flags);
    }

    private Intent getMessageReplyIntent(SessionInfo sessionInfo) {
        return new Intent(ClientSingleton.getApplicationContext(),
                MessageReplyReceiver.class)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction("ringotel.car.action.Reply")
                .putExtra("sessionId", sessionInfo.getSessionId());
    }

    /**
     * The request code is the session's hashCode. The read and join intents use the same code but
     * target other receivers with other actions, so the system keeps them as separate
     * PendingIntents.
     */
    private PendingIntent getReplyPendingIntent(SessionInfo sessionInfo) {
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(
                ClientSingleton.getApplicationContext(),
                sessionInfo.hashCode(), getMessageReplyIntent(sessionInfo),
                flags);
    }

    /**
     * The typed reply comes back in the result bundle under Constants.ACTION_EXTRAS_REPLY.
     */
    private RemoteInput getRemoteInput() {
        return new RemoteInput.Builder(Constants.ACTION_EXTRAS_REPLY)
                .setLabel(ClientSingleton.getApplicationContext()
                        .getString(R.string.message_reply)).build();
    }

    /**
     * Builds a plain reply action with inline input for the session, without a semantic action or
     * the no-UI flag.
     */
    private Action getReplyActionIntent(RemoteInput remoteInput, SessionInfo sessionInfo) {
        return new NotificationCompat.Action.Builder(getLogo(),
                ClientSingleton.getApplicationContext().getString(R.string.message_reply),
                getReplyPendingIntent(sessionInfo))
                .addRemoteInput(remoteInput)
                .build();
    }

    private Action getActionReplyByRemoteInput(RemoteInput remoteInput, PendingIntent replyIntent) {
        Action.Builder b = new Action.Builder(
                getLogo(),
                ClientSingleton.getApplicationContext().getString(R.string.message_reply),
                replyIntent).addRemoteInput(remoteInput);

        // The reply semantic action and the no-UI flag let the system and car surfaces send the
        // reply straight to the broadcast without opening the app.
        b.setSemanticAction(Action.SEMANTIC_ACTION_REPLY);
        b.setShowsUserInterface(false);
        return b.build();
    }

    private Intent getMessageReadIntent(SessionInfo sessionInfo) {
        return new Intent(ClientSingleton.getApplicationContext(),
                MessageReadReceiver.class)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction("ringotel.car.action.markAsRead")
                .putExtra("sessionId", sessionInfo.getSessionId());
    }

    /**
     * Broadcast to JoinMeetingReceiver carrying the session id; its flags follow the same rules as
     * the other action intents.
     */
    private PendingIntent getJoinMeetingIntent(SessionInfo sessionInfo) {
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        Intent joinMeetingIntent = new Intent(ClientSingleton.getApplicationContext(),
                JoinMeetingReceiver.class)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction("ringotel.car.action.joinMeeting")
                .putExtra("sessionId", sessionInfo.getSessionId());

        return PendingIntent.getBroadcast(
                ClientSingleton.getApplicationContext(),
                sessionInfo.hashCode(), joinMeetingIntent,
                flags);
    }

    /**
     * Join action labelled with the join-meeting string, with no semantic action.
     */
    private Action getJoinMeetingAction(SessionInfo sessionInfo) {
        PendingIntent joinMeetingIntent = getJoinMeetingIntent(sessionInfo);
        Action.Builder b = new Action.Builder(
                getLogo(),
                ClientSingleton.getApplicationContext().getString(R.string.create_join_meeting),
                joinMeetingIntent);

        return b.build();
    }

    private PendingIntent getReadPendingIntent(SessionInfo sessionInfo) {
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(
                ClientSingleton.getApplicationContext(),
                sessionInfo.hashCode(), getMessageReadIntent(sessionInfo),
                flags);
    }

    /**
     * Marked as mark-as-read with no UI, so it can fire without opening the app.
     */
    private Action getReadActionIntent(PendingIntent readIntent) {
        Action.Builder b = new Action.Builder(
                getLogo(),
                ClientSingleton.getApplicationContext().getString(R.string.message_mark_as_read),
                readIntent);

        b.setSemanticAction(Action.SEMANTIC_ACTION_MARK_AS_READ);
        b.setShowsUserInterface(false);
        return b.build();
    }

    /**
     * Posts one car-style unread conversation holding the given text, titled with the application
     * name, on the chat channel. It always uses CALL_FOREGROUND_NOTIFICATION_ID, so each call
     * replaces the previous one instead of adding a notification.
     */
    public void sendNotificationForConversation(String triggeringMessage) {

        getRemoteInput();

        NotificationCompat.CarExtender.UnreadConversation.Builder unreadConvBuilder =
                new NotificationCompat.CarExtender.UnreadConversation.Builder(
                        ClientSingleton.APPLICATION_NAME)
                        .setLatestTimestamp(System.currentTimeMillis())
                        .addMessage(triggeringMessage);

        // There is no session here, so the intent carries the "openAndroidAutoProperty" extra and
        // uses CALL_FOREGROUND_NOTIFICATION_ID as its request code.
        PendingIntent contentIntent = getContentIntent(null);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(ClientSingleton.getApplicationContext(),
                        STR_ONGOING_NOTIFICATION_ID)
                        .setAutoCancel(true)
                        .setSmallIcon(getLogo())
                        .setContentText(triggeringMessage)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(ClientSingleton.APPLICATION_NAME)
                        .extend(new NotificationCompat.CarExtender()
                                .setUnreadConversation(unreadConvBuilder.build())
                                .setColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(),
                                        R.color.colorAccent)));

        if (contentIntent != null) {
            notificationBuilder.setContentIntent(contentIntent);
        }

        NotificationManager notificationManager = (NotificationManager)
                ClientSingleton.getClassSingleton()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(CALL_FOREGROUND_NOTIFICATION_ID, notificationBuilder.build());

        Log.d(TAG, "Conversation message");
    }

    /**
     * Changes the given notification in place: no sound, no vibration, no insistent repeat and no
     * default sound, light or vibration.
     */
    public void removeSoundAndVibration(android.app.Notification notification) {
        notification.sound = null;
        notification.vibrate = null;
        notification.flags &= ~android.app.Notification.FLAG_INSISTENT;
        notification.defaults = 0;
    }

    /**
     * Small icon shared by every notification and action built here.
     */
    public static int getLogo() {
        return R.drawable.it_notification_logo;
    }

    /**
     * Fires one vibration through the client singleton unless the ringer is silent. On Oreo and
     * later, the chat channel must also exist and allow vibration; before Oreo it vibrates
     * whenever the ringer is not silent.
     */
    private void singleVibro(Context context) {
        final AudioManager audioManager = (AudioManager) ClientSingleton.getClassSingleton()
                .getSystemService(Context.AUDIO_SERVICE);

        ClientSingleton.toLog(TAG, "singleVibro audioManager.getRingerMode()="
                + audioManager.getRingerMode());

        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            return;
        }

        NotificationManager nm =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nc = nm.getNotificationChannel(STR_ONGOING_NOTIFICATION_ID);
            if (nc != null) {
                boolean shouldVibrate = nc.shouldVibrate();
                ClientSingleton.toLog(TAG, "singleVibro shouldVibrate=" + shouldVibrate);

                if (shouldVibrate) {
                    ClientSingleton.getClassSingleton().singleVibro();
                }
            }
        } else {
            ClientSingleton.getClassSingleton().singleVibro();
        }
    }

    /**
     * Builds the silent base notification with the app name and the "notify" text, which opens
     * RestartActivity when tapped. On Oreo and later it goes to the low-importance call channel,
     * created if missing. Before Oreo it is low-priority, private, auto-cancelling and in the
     * service category.
     */
    public android.app.Notification getBaseNotification() {

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(ClientSingleton.getApplicationContext());

        notificationBuilder
                .setSmallIcon(getLogo())
                .setColor(ContextCompat.getColor(ClientSingleton
                        .getApplicationContext(), R.color.tabTextColor))
                .setContentTitle(ClientSingleton.getClassSingleton()
                        .getResources().getString(R.string.app_name))
                .setContentText(ClientSingleton.getClassSingleton()
                        .getResources().getString(R.string.notify));

        // A failure loading the large icon is logged, and the notification is built without it.
        try {
            notificationBuilder.setLargeIcon(ClientSingleton.getClassSingleton()
                    .getImageCache().getImage(getLogo()));
        } catch (Exception e) {
            ClientApplication.errorToLog(e);
        }

        Intent returnToActivityIntent = new Intent(ClientSingleton.getApplicationContext(),
                RestartActivity.class);

        // There is no one-shot flag here, so the same intent works on every tap.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(ClientSingleton.getApplicationContext(),
                FOREGROUND_NOTIFICATION_ID,
                returnToActivityIntent, flags);

        notificationBuilder
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setDefaults(0);

        // Public lockscreen visibility is set only when the "popupwindows" property is false.
        if (!ClientSingleton.getClassSingleton().getBooleanProperty("popupwindows"))
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationBuilder.setContentIntent(pendingIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ((NotificationManager) ClientSingleton
                    .getClassSingleton().getSystemService(Context.NOTIFICATION_SERVICE));

            notificationBuilder.setContentIntent(pendingIntent);
            NotificationChannel notificationChannel =
                    nm.getNotificationChannel(CallNotification.CALL_NOTIFICATION_LOW_ID);
            if (notificationChannel == null) {
                CallNotification.createLowCallNotificationChannel();
            }
            notificationBuilder.setChannelId(CallNotification.CALL_NOTIFICATION_LOW_ID);
        } else {
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setCategory(android.app.Notification.CATEGORY_SERVICE);
            notificationBuilder.setPriority(Notification.PRIORITY_LOW);
            notificationBuilder.setVisibility(Notification.VISIBILITY_PRIVATE);
            notificationBuilder.setVibrate(new long[]{0L});
        }

        // Sound and vibration are stripped after build, so the base notification stays silent
        // whatever the channel or defaults say.
        Notification notification = notificationBuilder.build();
        removeSoundAndVibration(notification);

        return notification;
    }

    /**
     * Returns false if notifications are off for the app or, on Oreo and later, if any of the
     * app's channels is blocked with importance none; each check is logged.
     */
    private boolean areNotificationsEnabled() {
        Context context = ClientSingleton.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            ClientSingleton.toLog(TAG, "manager.areNotificationsEnabled()="
                    + manager.areNotificationsEnabled());

            if (!manager.areNotificationsEnabled()) {
                return false;
            }

            // A blocked channel anywhere in the app counts, so a blocked call channel makes this
            // false even when the chat channel is open.
            List<NotificationChannel> channels = manager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                ClientSingleton.toLog(TAG, "areNotificationsEnabled channels=" + channel.getName()
                        + " channel.getImportance()=" + channel.getImportance());
                if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }

            return true;
        } else {
            boolean notificationsEnabled = NotificationManagerCompat
                    .from(context).areNotificationsEnabled();

            ClientSingleton.toLog(TAG, "areNotificationsEnabled=" + notificationsEnabled);

            return notificationsEnabled;
        }
    }

    /**
     * Sets up the subject and its pipeline on the client scheduler. Errors are printed, and
     * emissions pass through the client's debounceTime transformer with 100 ms, whose callback
     * logs and calls notify. Each item that reaches the subscriber is posted again onto the same
     * scheduler before notify runs, and errors in that inner step are printed without ending the
     * outer subscription.
     */
    private void initUpdateObserver() {
        notificationObserver = PublishSubject.create();
        Scheduler scheduler = ClientSingleton.getClassSingleton()
                .getMyScheduler();
        notificationObserver
                .doOnError((e) -> e.printStackTrace())
                .compose(ClientSingleton.getClassSingleton()
                        .debounceTime(100L,
                                TimeUnit.MILLISECONDS, scheduler,
                                (s) -> {
                                    ClientSingleton.toLog(TAG, "Notification Utils: "
                                            + s
                                            + " @ T="
                                            + scheduler.now(TimeUnit.MILLISECONDS));
                                    notify(s);
                                }))
                .subscribe(
                        (s) -> Observable.just(s)
                                .observeOn(scheduler)
                                .subscribe(this::notify,
                                        (e) -> e.printStackTrace()),
                        (e) -> e.printStackTrace(),
                        () -> ClientSingleton.toLog(TAG, "Done  @ T="
                                + scheduler
                                .now(TimeUnit.MILLISECONDS)));
    }

    /**
     * Plain holder for the parts of one notification: sender, title, text, session, contact, and
     * the pushStarted and silent flags. All fields are public and are first set by the
     * constructor.
     */
    static class NotifyData {
        public String sender;
        public String title;
        public String message;
        public SessionInfo sessionInfo;
        public ContactInfo contactInfo;
        public boolean isPushStarted;
        public boolean silent;

        public NotifyData(String sender, String message, String title, SessionInfo sessionInfo,
                          ContactInfo contactInfo, boolean isPushStarted, boolean silent) {
            this.sender = sender;
            this.title = title;
            this.message = message;
            this.sessionInfo = sessionInfo;
            this.contactInfo = contactInfo;
            this.isPushStarted = isPushStarted;
            this.silent = silent;
        }
    }
}
