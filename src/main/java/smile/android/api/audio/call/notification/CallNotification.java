package smile.android.api.audio.call.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import java.io.File;
import java.util.function.Function;

import smile.android.api.R;
import smile.android.api.audio.call.notification.receivers.AnswerCallReceiver;
import smile.android.api.audio.call.notification.receivers.DropCallReceiver;
import smile.android.api.audio.call.notification.receivers.MuteCallReceiver;
import smile.android.api.audio.call.notification.receivers.StopRingtoneReceiver;
import smile.android.api.client.Constants;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.notification.NotificationsUtils;
import smile.android.api.push.firebase.PushLineInfo;
import smile.android.api.util.images.ImageCache;
import smile.cti.client.ContactInfo;
import smile.cti.client.LineInfo;
import smile.cti.client.SessionInfo;

@SuppressLint("NotificationPermission")
public class CallNotification {
    /**
     * Channel ids are built from the package name when the class loads, so the application context
     * must exist before first use. Ids persist on the device. A renamed id leaves its old channel
     * behind unless it is deleted in checkNotificationChannels, as the two OLD ids are.
     */
    private static final String CALL_NOTIFICATION_OLD_ID = ClientSingleton.getApplicationContext().getPackageName() + ".IT Phone.callNotification";
    private static final String CALL_NOTIFICATION_OLD10_ID = ClientSingleton.getApplicationContext().getPackageName() + ".IT Phone.callNotification10";
    public static final String CALL_NOTIFICATION_HIGH_ID = ClientSingleton.getApplicationContext().getPackageName() + ".IT Phone.callHighNotification";
    public static final String CALL_NOTIFICATION_LOW_ID = ClientSingleton.getApplicationContext().getPackageName() + ".IT Phone.callLowNotification";

    private static final Bitmap ic_not_answer = ImageCache.getSvgImage(R.raw.ic_not_answer_small);
    private static final Bitmap ic_not_hang_up = ImageCache.getSvgImage(R.raw.ic_not_hang_up_small);
    private static final Bitmap ic_not_mic_off = ImageCache.getSvgImage(R.raw.ic_not_mic_off_small);
    private static final Bitmap ic_not_mic_on = ImageCache.getSvgImage(R.raw.ic_not_mic_on_small);

    private static final Bitmap ic_not_answer_small = ImageCache.getSvgImage(R.raw.ic_not_answer, R.dimen.numpad_button_coner);
    private static final Bitmap ic_not_hang_up_small = ImageCache.getSvgImage(R.raw.ic_not_hang_up, R.dimen.numpad_button_coner);
    private static final Bitmap ic_not_mic_off_small = ImageCache.getSvgImage(R.raw.ic_not_mic_off, R.dimen.numpad_button_coner);
    private static final Bitmap ic_not_mic_on_small = ImageCache.getSvgImage(R.raw.ic_not_mic_on, R.dimen.numpad_button_coner);


    private static final Bitmap ic_hold_play = ImageCache.getSvgImage(R.raw.ic_play_arrow_night);
    private static final Bitmap ic_hold_pause = ImageCache.getSvgImage(R.raw.ic_pause_night);
    private static final Bitmap ic_default_avatar = ImageCache.getSvgImage(R.raw.ic_it_call_avatar);
    /**
     * Fixed request code for PendingIntents not tied to one line. With FLAG_UPDATE_CURRENT, a
     * later PendingIntent for an equal intent with this code replaces the extras of the earlier
     * one.
     */
    private static final int EMPTY_CODE = 13447;

    /**
     * Call this method before creating a notification from all other.
     * Must check and create (recreate) a notification channel if it is necessary.
     */
    @SuppressLint("MissingPermission")
    public static void checkNotificationChannels(){
        ClientSingleton.toLog("CallNotification"," checkNotificationChannels");
        android.app.NotificationManager notificationManager = (android.app.NotificationManager)
                ClientSingleton.getClassSingleton().getSystemService(ClientSingleton.getClassSingleton().NOTIFICATION_SERVICE);

        // Legacy channel ids are removed first, then missing current channels are created.
        // Existing channels are left untouched.
        if(notificationManager.getNotificationChannel(CALL_NOTIFICATION_OLD_ID) != null)
            notificationManager.deleteNotificationChannel(CALL_NOTIFICATION_OLD_ID);
        if(notificationManager.getNotificationChannel(CALL_NOTIFICATION_OLD10_ID) != null)
            notificationManager.deleteNotificationChannel(CALL_NOTIFICATION_OLD10_ID);
        if(notificationManager.getNotificationChannel(CALL_NOTIFICATION_HIGH_ID) == null) {
            createHighCallNotificationChannel();
        }
        if(notificationManager.getNotificationChannel(CALL_NOTIFICATION_LOW_ID) == null) {
            createLowCallNotificationChannel();
        }
        if(notificationManager.getNotificationChannel(NotificationsUtils.STR_ONGOING_NOTIFICATION_ID) == null) {
            NotificationsUtils.createNotificationChannel();
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createOldCallNotificationChannel(String channelId){
        String channelName = ClientSingleton.getClassSingleton().getResources().getString(R.string.notify_message__);
        int importance = android.app.NotificationManager.IMPORTANCE_LOW;
        android.app.NotificationManager notificationManager = (android.app.NotificationManager)
                ClientSingleton.getClassSingleton().getSystemService(ClientSingleton.getClassSingleton().NOTIFICATION_SERVICE);
        // Any existing channel with this id is deleted before it is created again with the
        // settings below.
        notificationManager.deleteNotificationChannel(channelId);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // A pattern of a single 0 is only a 0 ms initial delay with no on-period. Vibration is
        // enabled on the channel, but no vibration plays, and shouldVibrate() still reports true.
        notificationChannel.setVibrationPattern(new long[]{0});
        notificationChannel.enableVibration(true);
        notificationChannel.setSound(null, null);
        ClientSingleton.toLog("CallNotification",notificationChannel.toString());
        notificationManager.createNotificationChannel(notificationChannel);
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createLowCallNotificationChannel(){
        String channelName = ClientSingleton.getClassSingleton().getResources().getString(R.string.notify_message__);
        int importance = android.app.NotificationManager.IMPORTANCE_LOW;
        android.app.NotificationManager notificationManager = (android.app.NotificationManager)
                ClientSingleton.getClassSingleton().getSystemService(ClientSingleton.getClassSingleton().NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(CALL_NOTIFICATION_LOW_ID);
        NotificationChannel notificationChannel = new NotificationChannel(CALL_NOTIFICATION_LOW_ID, channelName, importance);

        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        notificationChannel.setVibrationPattern(new long[]{0});
        notificationChannel.enableVibration(true);
        notificationChannel.setSound(null, null);
        ClientSingleton.toLog("CallNotification","Create low notification channel = "+notificationChannel.toString());

        notificationManager.createNotificationChannel(notificationChannel);
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void createHighCallNotificationChannel(){
        String channelName = ClientSingleton.getClassSingleton().getResources().getString(R.string.notify_message__);
        int importance = android.app.NotificationManager.IMPORTANCE_HIGH;
        android.app.NotificationManager notificationManager = (android.app.NotificationManager)
                ClientSingleton.getClassSingleton().getSystemService(ClientSingleton.getClassSingleton().NOTIFICATION_SERVICE);
        notificationManager.deleteNotificationChannel(CALL_NOTIFICATION_HIGH_ID);
        // Logged after deletion, so this is expected to show null.
        ClientSingleton.toLog("CallNotification","Delete high notification channel = "+notificationManager.getNotificationChannel(CALL_NOTIFICATION_HIGH_ID));

        NotificationChannel notificationChannel = new NotificationChannel(CALL_NOTIFICATION_HIGH_ID, channelName, importance);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationChannel.setVibrationPattern(new long[]{0});
        notificationChannel.enableVibration(true);
        notificationChannel.setSound(null, null);
        // Bypassing Do Not Disturb is set here at creation time. checkDND recreates this channel
        // when policy access exists but the channel still reports canBypassDnd() false.
        notificationChannel.setBypassDnd(true);
        ClientSingleton.toLog("CallNotification","Create high notification channel = "+notificationChannel.toString());

        notificationManager.createNotificationChannel(notificationChannel);
    }

    public static Notification repaintForegroundNotification(LineInfo lineInfo) {
        return foregroundNotification(lineInfo, false);
    }

    public static Notification onStartServiceForegroundNotification(LineInfo lineInfo) {
        return foregroundNotification(lineInfo, true);
    }

    /**
     * Get Notification.Builder for old supported Android versions and for new (with notification channel),
     * if the channel was not created, create it
     *
     * @param isHighLevelNotification - use the high importance channel (public visibility on old versions)
     *
     * @return - Notification.Builder
     */
    private static Notification.Builder getBuilder(Context context, boolean isHighLevelNotification){
        Notification.Builder builder;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, visibility comes from the channel. Before O it is set on the builder,
        // and the car Bluetooth case is always public.
        if(Build.VERSION.SDK_INT  >= Build.VERSION_CODES.O) {
            String notificationChannelId = CALL_NOTIFICATION_LOW_ID;
            if(isHighLevelNotification) notificationChannelId = CALL_NOTIFICATION_HIGH_ID;
            if(notificationManager.getNotificationChannel(notificationChannelId) == null){
                if(isHighLevelNotification) {
                    createHighCallNotificationChannel();
                } else {
                    createLowCallNotificationChannel();
                }
            }
            builder = new Notification.Builder(context, notificationChannelId);
        }
        else{
            builder = new Notification.Builder(context);
            if(ClientSingleton.getClassSingleton().isAudioVideoCarBluetoothClass()) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            } else{
                builder.setVisibility(isHighLevelNotification ? Notification.VISIBILITY_PUBLIC : Notification.VISIBILITY_PRIVATE);
            }

        }
        return builder;
    }

    /**
     * Reads only the high channel. Returns false when that channel does not exist.
     */
    public static boolean shouldVibrate() {
        NotificationManager notificationManager = (NotificationManager) ClientSingleton.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = notificationManager
                .getNotificationChannel(CALL_NOTIFICATION_HIGH_ID);
        if(notificationChannel != null) {
            ClientSingleton.toLog("CallNotification","custom shouldVibrate ="+notificationChannel.shouldVibrate());
            return notificationChannel.shouldVibrate();
        }
        return false;
    }

    /**
     * Если есть доступ к "Не беспокоить", включаем режим приоритета и проверяем канал.
     */
    public static void checkDND(){
        NotificationManager notificationManager = (NotificationManager)
                ClientSingleton.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        ClientSingleton.toLog("CallNotification","notificationManager.isNotificationPolicyAccessGranted() = "+notificationManager.isNotificationPolicyAccessGranted()
                +" notificationManager.areNotificationsEnabled() = "+notificationManager.areNotificationsEnabled());
        if(notificationManager.isNotificationPolicyAccessGranted()){
            ClientSingleton.toLog("CallNotification","notificationManager.getCurrentInterruptionFilter() = "+notificationManager.getCurrentInterruptionFilter());
            // Any other filter, including INTERRUPTION_FILTER_ALL, is replaced by PRIORITY. This
            // runs only when notification policy access has been granted.
            if(notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_PRIORITY){
                notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
            }
            //Проверка если был получен доступ к DND, то нужно проверить что канал имеет canBypassDnd = true
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = notificationManager.getNotificationChannel(CALL_NOTIFICATION_HIGH_ID);
                ClientSingleton.toLog("CallNotification","canBypassDnd = "+(notificationChannel != null ? notificationChannel.canBypassDnd() : "null"));
                // A missing channel is not created here. Only an existing one that cannot bypass
                // DND is recreated.
                if(notificationChannel != null && !notificationChannel.canBypassDnd()) {
                    createHighCallNotificationChannel();
                }
            }
        }
    }

    public static boolean hasInterruptionPriority() {
        NotificationManager notificationManager = (NotificationManager)
                ClientSingleton.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // True for every filter except NONE, provided policy access is granted, so ALL and ALARMS
        // also count.
        return notificationManager.isNotificationPolicyAccessGranted() &&
                notificationManager.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_NONE;
    }

    public static Notification foregroundNotification(LineInfo lineInfo, boolean firstStart){
        Notification notification;
        ClientSingleton.toLog("CallNotification","foregroundNotification lineInfo="+lineInfo
                +" hashCode="+lineInfo.hashCode()+" lineInfo.getPartyName()="+lineInfo.getPartyName()+" lineInfo.getPartyNumber()="
                +lineInfo.getPartyNumber()+" isHighLevelNotification="+firstStart
                +" isDeviceLockedOrSecureOrInBackground = "+ClientSingleton.getClassSingleton().isDeviceLockedOrSecureOrInBackground());
        // In state 2, firstStart follows whether the app is in the background. In state 1 it is
        // forced false. Other states keep the caller's value. firstStart picks the channel in
        // getBuilder: true gives CALL_NOTIFICATION_HIGH_ID, false gives CALL_NOTIFICATION_LOW_ID.
        if(ClientSingleton.getClassSingleton().isNewCallNotification()) {
            boolean isLockedOrInBackground = false;
            if (lineInfo.getState() == 2) {
                firstStart = ClientSingleton.getClassSingleton().isAppInBackground();
            } else if(lineInfo.getState() == 1) {
                firstStart = false;
            }
            NotificationManager notificationManager = (NotificationManager)ClientSingleton.getClassSingleton()
                    .getSystemService(ClientSingleton.getClassSingleton().NOTIFICATION_SERVICE);
            //Удаление обычного уведомления при пуше перед отображение нестандартного
            notificationManager.cancel(lineInfo.hashCode());
            // Push placeholder lines, identified by PUSH_LINE_INFO_HASHCODE, are always treated as
            // locked or in the background.
            if(lineInfo.hashCode() == PushLineInfo.PUSH_LINE_INFO_HASHCODE ||
                    ClientSingleton.getClassSingleton().isDeviceLockedOrSecureOrInBackground() || ClientSingleton.getClassSingleton().isAppInBackground()) {
                isLockedOrInBackground = true;
            }
            notification = foregroundCallStyleNotification(lineInfo, firstStart, isLockedOrInBackground);
        } else {
            notification = foregroundCustomStyleNotification(lineInfo, firstStart);
        }
        // The channels are silent, and the built notification is also stripped of sound, vibration
        // and the insistent flag.
        removeSoundAndVibration(notification);
        ClientSingleton.toLog("CallNotification","notification="+notification);
        return notification;
    }

    /**
     * Legacy layout path used when new call notifications are off. The small and big RemoteViews
     * are filled separately because they use different view ids.
     */
    private static Notification foregroundCustomStyleNotification(LineInfo lineInfo, boolean isHighLevelNotification) {
        Context context = ClientSingleton.getApplicationContext();
        RemoteViews smallContentView = new RemoteViews(context.getPackageName(), R.layout.call_small_notification10);
        Notification.Builder builder = getBuilder(context, isHighLevelNotification);
        initRemoteView(lineInfo, smallContentView,true);
        RemoteViews bigContentView = new RemoteViews(context.getPackageName(), R.layout.call_big_notification10);
        initRemoteView(lineInfo, bigContentView,false);
        Notification notification = builder.setCategory(Notification.CATEGORY_CALL)
                               .setCustomContentView(smallContentView)
                               .setCustomBigContentView(bigContentView)
                               .setStyle(new Notification.DecoratedCustomViewStyle())
                               .setVisibility(Notification.VISIBILITY_PUBLIC)
                               .setSmallIcon(NotificationsUtils.getLogo())
                               .setDeleteIntent(getPendingIntentForAndroid10(context,
                                                                                    lineInfo,
                                                                                    false,
                                                                                    false,
                                                                                    EMPTY_CODE))
                               .setContentIntent(getContentIntent(context, EMPTY_CODE))
                               .setAutoCancel(false)
                               .build();
        removeSoundAndVibration(notification);
        return notification;
    }

    /**
     * Posts the call style notification under the foreground notification id,
     * unless the line is in state 8, 0 or 18.
     *
     * @param line is required
     */
    public static void foregroundNotification(LineInfo line){
        // Lines in states 8, 0 and 18 post nothing. Every other call posts under the same fixed
        // id, so each line replaces the previous notification rather than adding one. It always
        // uses the low channel and omits the stop-ringtone action.
        if(line.getState() != 8
                && line.getState() != 0
                && line.getState() != 18){
            Notification notification = foregroundCallStyleNotification(line);
            removeSoundAndVibration(notification);
            ClientSingleton.toLog("CallNotification","lineInfo.hashCode() notification="+notification);
            NotificationManager mNotificationManager =
                    (NotificationManager)ClientSingleton.getClassSingleton().getSystemService(ClientSingleton.getClassSingleton().NOTIFICATION_SERVICE);
            mNotificationManager.notify(1879048191, notification);
        }
    }

    private static Notification foregroundCallStyleNotification(LineInfo line) {
        return foregroundCallStyleNotification(line, false, false, false);
    }

    private static Notification foregroundCallStyleNotification(LineInfo line, boolean firstStart, boolean isLockedOrInBackground) {
        return foregroundCallStyleNotification(line, firstStart, isLockedOrInBackground, true);
    }

    private static Notification foregroundCallStyleNotification(LineInfo line, boolean firstStart, boolean isLockedOrInBackground, boolean showStopRingtoneAction) {
        ClientApplication context = ClientSingleton.getApplicationContext();
        SessionInfo sessionInfo = line.getSessionInfo();
        Bitmap avatar;
        // State 5 uses the conference image and, below, the conference title, whatever the session
        // holds.
        if(line.getState() == 5) {
            avatar = ClientSingleton.getClassSingleton().getImageCache().getDefaultCallConferenceImage();
        } else if(sessionInfo != null) {
            Bitmap bigPicture = NotificationsUtils.getInstance().getSessionAvatar(sessionInfo, true);
            // The avatar is the avatar_image_size dimension minus 15 px, square. For example, a
            // 120 px dimension gives 105×105.
            int size = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.avatar_image_size) - 15;
            avatar = ImageCache.getResizedBitmap(bigPicture, size, size);
        } else {
            avatar = ClientSingleton.getClassSingleton().getImageCache().getDefaultCallUserImage();
        }
        Icon avatarIcon = Icon.createWithBitmap(avatar);

        // Name fallback order: conference title, party name, session text, party number, and
        // finally line.toString() when all of these are null or empty.
        String callerName;
        if(line.getState() == 5){
            callerName = ClientSingleton.getApplicationContext().getString(R.string.line_message6);
        } else if(line.getPartyName() != null && !line.getPartyName().isEmpty()) {
            callerName = line.getPartyName();
        } else if(sessionInfo != null) {
            callerName = sessionInfo.toString();
        } else {
            callerName = line.getPartyNumber();
        }

        if(callerName == null || callerName.isEmpty()) callerName = line.toString();
        // The person key is the line hash, so repaints of the same line keep the same person.
        Person anotherSide = new Person.Builder().setName(callerName).setIcon(avatarIcon).setKey(String.valueOf(line.hashCode())).build();

        PendingIntent answerCallPendingIntent = getAnswerCallPendingIntent(line);
        PendingIntent dropCallPendingIntent = getDropCallPendingIntent(line);

        // Returns null when either the answer or the drop PendingIntent is null.
        if(answerCallPendingIntent != null && dropCallPendingIntent != null) {
            Notification.Builder builder = getBuilder(context, firstStart)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setSmallIcon(NotificationsUtils.getLogo())
                    .setOngoing(true)
                    .setContentIntent(getContentIntent(ClientSingleton.getApplicationContext(), line.hashCode()))
                    .setDeleteIntent(dropCallPendingIntent)
                    .setSound(null, null)
                    .setAutoCancel(false);
            //Timer options
            if(line.getState() == 2 || line.getState() == 1) {
                builder.setShowWhen(true);
            } else {
                if(line.getState() == 3) builder.setWhen(line.getConnectionStartTimestamp());
                builder.setUsesChronometer(true);
            }
            //Color options
            builder.setColor(ContextCompat.getColor(ClientSingleton.getApplicationContext(),
                    ClientSingleton.getClassSingleton().getColorResourceId("appBarColor"))).setColorized(true);

            // The full-screen intent uses EMPTY_CODE while the content intent uses
            // line.hashCode(). They are separate PendingIntents, so firing one does not consume
            // the other under FLAG_ONE_SHOT, unless the hash happens to equal EMPTY_CODE. The
            // high-priority flag is set only in state 2.
            builder.setFullScreenIntent(getContentIntent(context, EMPTY_CODE), line.getState() == 2);
            //Content options
            if(line.getState() == 2) {
                // Incoming style uses the drop intent as decline and the answer intent as answer.
                // Video is flagged only when the line has video enabled.
                if(showStopRingtoneAction) builder.addAction(getStopRingtoneAction(line));
                builder.setStyle(line.isVideoEnabled() ? Notification.CallStyle.forIncomingCall(anotherSide, dropCallPendingIntent, answerCallPendingIntent).setIsVideo(true) : Notification.CallStyle.forIncomingCall(anotherSide, dropCallPendingIntent, answerCallPendingIntent));
            } else {
                // State 1 gets no mute action, only the hang-up of the ongoing style.
                if (line.getState() != 1) builder.addAction(getMuteAction(line));
                builder.setStyle(Notification.CallStyle.forOngoingCall(anotherSide, dropCallPendingIntent));
            }
            builder.setContentText(getCallStateMessage(line));
            Notification notification = builder.build();
            removeSoundAndVibration(notification);
            return notification;
        }

        return null;
    }

    /**
     * Every button sends a media button broadcast rather than a direct intent. bt2 always sends
     * STOP. bt1 sends PLAY in state 2 and SKIP_TO_NEXT in the mute states. The big layout clicks
     * its llBt containers, the small one its bt buttons.
     */
    private static void initRemoteView(LineInfo line,
                                       RemoteViews remoteViews,
                                       boolean isSmallViewType){
        Log.e("CALL_NOT", "initRemoteView isSmallView="+isSmallViewType);
        Context context = ClientSingleton.getApplicationContext();

        PendingIntent stopIntent = buildMediaButtonPendingIntent(context,PlaybackStateCompat.ACTION_STOP);

        remoteViews.setTextViewText(R.id.tvName, ClientSingleton.getClassSingleton().getPartyNameFromConnectingLine(line));
        remoteViews.setTextViewText(R.id.tvCallState, getCallStateMessage(line));

        SessionInfo sInfo = line.getSessionInfo();
        Bitmap bigPicture = NotificationsUtils.getInstance().getSessionAvatar(sInfo);
        int size = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.avatar_image_size) - 15;
        bigPicture = ImageCache.getResizedBitmap(bigPicture, size , size);
        setImageViewBitmap(remoteViews, R.id.ivAvatar,bigPicture);

        if (line.getState() == 2) {
            PendingIntent answerIntent = buildMediaButtonPendingIntent(context,PlaybackStateCompat.ACTION_PLAY);

            if (!isSmallViewType) {
                remoteViews.setTextViewText(R.id.tvBt1, context.getString(R.string.answer_call));
                remoteViews.setOnClickPendingIntent(R.id.llBt1, answerIntent);
            } else{
                remoteViews.setOnClickPendingIntent(R.id.bt1, answerIntent);
            }
            setImageViewBitmap(remoteViews, R.id.bt1, isSmallViewType ? ic_not_answer_small : ic_not_answer);
        } else if(line.getState() == 1){
            // In state 1 the small view hides bt1. The other-state branch sets it visible again.
            if (isSmallViewType) remoteViews.setViewVisibility(R.id.bt1, View.GONE);
        } else{
            if (isSmallViewType) remoteViews.setViewVisibility(R.id.bt1, View.VISIBLE);
            PendingIntent muteIntent = buildMediaButtonPendingIntent(context,PlaybackStateCompat.ACTION_SKIP_TO_NEXT);
            if (!isSmallViewType) {
                remoteViews.setTextViewText(R.id.tvBt1, context.getString(ClientSingleton.getClassSingleton().isMicrophoneMute() ?
                        R.string.mute_off_call : R.string.mute_on_call));
                remoteViews.setOnClickPendingIntent(R.id.llBt1, muteIntent);
            } else{
                remoteViews.setOnClickPendingIntent(R.id.bt1, muteIntent);
            }

            Bitmap muteBitmap = null;
            setImageViewBitmap(remoteViews, R.id.bt1, muteBitmap);

            // The icon shows the action, not the state: while the microphone is live the mic-off
            // icon is shown.
            if(!ClientSingleton.getClassSingleton().isMicrophoneMute()) {
                muteBitmap =  isSmallViewType ? ic_not_mic_off_small : ic_not_mic_off;
            } else {
                muteBitmap = isSmallViewType ? ic_not_mic_on_small : ic_not_mic_on;
            }
            setImageViewBitmap(remoteViews, R.id.bt1, muteBitmap);
        }

        if(!isSmallViewType) {
            String text1 = context.getString(line.getState() == 2 ?
                    R.string.dismiss_call : R.string.drop_call);
            remoteViews.setTextViewText(R.id.tvBt2, text1);
            remoteViews.setOnClickPendingIntent(R.id.llBt2, stopIntent);
        } else {
            remoteViews.setOnClickPendingIntent(R.id.bt2, stopIntent);
        }
        setImageViewBitmap(remoteViews,R.id.bt2,isSmallViewType ? ic_not_hang_up_small : ic_not_hang_up);
    }

    /**
     * Failures are printed and not rethrown, so a bad bitmap leaves the view without an image
     * rather than stopping the notification.
     */
    private static void setImageViewBitmap(RemoteViews remoteViews, int viewId, Bitmap bitmap){
        try {
            remoteViews.setImageViewBitmap(viewId, null);
            remoteViews.setImageViewBitmap(viewId, bitmap);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    private static String getCallStateMessage(LineInfo line){
        Context context = ClientSingleton.getApplicationContext();
        String message;
        // A null line gets the same text as state 2. States 1 and 15 share one text, as do 4 and
        // 16. Unlisted states fall to line_message4.
        if (line == null) {
            message =  context.getString(R.string.line_message1);
        } else {
            switch (line.getState()) {
                case 1:
                case 15:
                    message =  context.getString(R.string.line_message2);
                    break;
                case 2:
                    message =  context.getString(R.string.line_message1);
                    break;
                case 4:
                case 16:
                    message =  context.getString(R.string.line_message5);
                    break;
                case 5:
                    message =  context.getString(R.string.line_message6);
                    break;
                default:
                    message =  context.getString(R.string.line_message4);
            }
        }
        return message;
    }
    /**
     * The request code is the media key code, so each action gets its own PendingIntent:
     * ACTION_STOP gives KEYCODE_MEDIA_STOP (86), ACTION_PLAY gives KEYCODE_MEDIA_PLAY (126),
     * ACTION_SKIP_TO_NEXT gives KEYCODE_MEDIA_NEXT (87). Returns null when no single media button
     * receiver is declared or the action has no key code.
     */
    private static PendingIntent buildMediaButtonPendingIntent(Context context, long action) {
        ComponentName mediaButtonReceiver = MediaButtonReceiver.getMediaButtonReceiverComponent(context);
        if (mediaButtonReceiver == null) {
            ClientSingleton.toLog("CallNotification", "A unique media button receiver could not be found in the given context, so couldn't build a pending intent.");
            return null;
        }
        int keyCode = PlaybackStateCompat.toKeyCode(action);
        if (keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            ClientSingleton.toLog("CallNotification", "Cannot build a media button pending intent with the given action: " + action);
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setComponent(mediaButtonReceiver);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // From Android S on, a PendingIntent must state its mutability, so FLAG_MUTABLE is passed
        // there and no flags before.
        return PendingIntent.getBroadcast(
                context, keyCode, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
    }

    public static Bitmap getContactInfoBitmap(ContactInfo contact){
        int imageWidth = ClientSingleton.getClassSingleton().getResources().getDimensionPixelSize(R.dimen.image_width);
        int radius = ImageCache.SMALL_RADIUS;
        Bitmap bigPicture = null;
        try {

            // A cached avatar is returned as it is. Only one loaded from file is rounded here. A
            // null contact, a failure or a missing file ends in the default avatar at imageWidth
            // square.
            if(contact != null) {
                bigPicture = ClientSingleton.getClassSingleton().getImageCache().getContactInfoAvatar(contact);
                if (bigPicture == null) {
                    if (contact.hasAvatar()) {
                        File file = ClientSingleton.getClassSingleton().getClientConnector().getAvatar(contact);
                        if (file.exists()) {
                            bigPicture = ClientSingleton.getClassSingleton().getImageCache().getProfileAvatar(file, imageWidth, imageWidth);
                        }
                    }
                    if (bigPicture != null)
                        bigPicture = ClientSingleton.getClassSingleton().getImageCache().getRoundedBitmap(radius, false, bigPicture);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bigPicture == null) {
            bigPicture = ImageCache.getResizedBitmap(ic_default_avatar, imageWidth, imageWidth);
        }
        return bigPicture;
    }

    private static PendingIntent getPendingIntentForAndroid10(Context context,
                                                              LineInfo lineInfo,
                                                              boolean isDropped,
                                                              boolean isAnswered,
                                                              int requestCode){
        String packageName = context.getPackageName();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(Constants.LINE_INFO_HASH, lineInfo.hashCode());
        intent.putExtra(Constants.CALL_ANSWERED, false);
        intent.putExtra(Constants.CALL_DROPPED, false);

        // Both flags are first written false, so the receiving activity always finds both extras.
        if(isAnswered) intent.putExtra(Constants.CALL_ANSWERED, true);

        if(isDropped) intent.putExtra(Constants.CALL_DROPPED, true);

        int flag0 = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        int flag1 = PendingIntent.FLAG_MUTABLE;

        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (flag0 | flag1) : flag0;
        return PendingIntent.getActivity(context, requestCode, intent, pendingIntentFlags);
    }

    private static PendingIntent getContentIntent(Context context, int requestCode) {
        int flag0 = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT;
        int flag1 = PendingIntent.FLAG_MUTABLE;

        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? (flag0 | flag1) : flag0;

        Intent intent = context
                .getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // Clearing the package leaves the intent explicit through its component. The launch flags
        // are replaced, not added to.
        intent.setPackage(null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        return PendingIntent.getActivity(
                ClientSingleton.getApplicationContext(),
                requestCode,
                intent,
                pendingIntentFlags
        );
    }

    private static Intent getAnswerCallIntent(LineInfo line) {
        return getCallIntent(line, AnswerCallReceiver.class);
    }

    private static PendingIntent getAnswerCallPendingIntent(LineInfo line) {
        return getCallPendingIntent(line, CallNotification::getAnswerCallIntent);
    }

    private static Intent getDropCallIntent(LineInfo line) {
        return getCallIntent(line, DropCallReceiver.class);
    }

    private static PendingIntent getDropCallPendingIntent(LineInfo line) {
        return getCallPendingIntent(line, CallNotification::getDropCallIntent);
    }

    private static Intent getMuteIntent(LineInfo line) {
        return getCallIntent(line, MuteCallReceiver.class);
    }

    private static PendingIntent getMutePendingIntent(LineInfo line) {
        return getCallPendingIntent(line, CallNotification::getMuteIntent);
    }

    private static Intent getStopRingtoneIntent(LineInfo line) {
        return getCallIntent(line, StopRingtoneReceiver.class);
    }

    private static PendingIntent getStopRingtonePendingIntent(LineInfo line) {
        return getCallPendingIntent(line, CallNotification::getStopRingtoneIntent);
    }

    /**
     * Answer, drop, mute and stop-ringtone intents share this action and, in getCallPendingIntent,
     * the request code line.hashCode(). They stay separate PendingIntents only because their
     * component classes differ. Two of them aimed at the same receiver would collapse into one,
     * and FLAG_UPDATE_CURRENT would overwrite its extras. The lineName extra holds line.hashCode()
     * as an int, not a name.
     */
    private static Intent getCallIntent(LineInfo line, Class<?> c) {
        return new Intent(ClientSingleton.getApplicationContext(), c)
                .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES)
                .setAction("ringotel.action.AnswerCall")
                .putExtra("lineName", line.hashCode());
    }

    /**
     * FLAG_ONE_SHOT makes each of these usable once. Every repaint builds them again, so an action
     * works again only after the notification is rebuilt.
     */
    private static PendingIntent getCallPendingIntent(LineInfo line, Function<LineInfo, Intent> f) {
        return PendingIntent.getBroadcast(ClientSingleton.getApplicationContext(),
                line.hashCode(),
                f.apply(line),
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Notification.Action getMuteAction(LineInfo line) {
        Log.d("CallNotification", "getStopRingtoneAction isRingtoneStopped = " + ClientSingleton.getClassSingleton().isRingtoneStopped());
        // Unmuted shows the mic-off icon with the mute-on text. Muted shows the mic-on icon with
        // the mute-off text.
        int imageId = !ClientSingleton.getClassSingleton().isMicrophoneMute() ? R.raw.ic_not_mic_off : R.raw.ic_not_mic_on;
        Icon ico = Icon.createWithBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(imageId));
        String muteText = ClientSingleton.getApplicationContext().getString(!ClientSingleton.getClassSingleton().isMicrophoneMute() ? R.string.mute_on_call : R.string.mute_off_call);
        return  new Notification.Action.Builder(ico, muteText, getMutePendingIntent(line)).build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static Notification.Action getStopRingtoneAction(LineInfo line) {
        Log.d("CallNotification", "getStopRingtoneAction isRingtoneStopped = " + ClientSingleton.getClassSingleton().isRingtoneStopped());
        // The speaker-on icon is shown while the ringtone has not been stopped.
        int imageId = !ClientSingleton.getClassSingleton().isRingtoneStopped() ? R.raw.call_speaker_on : R.raw.call_speaker_off;
        Icon ico = Icon.createWithBitmap(ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(imageId));
        String stopText = ClientSingleton.getApplicationContext().getString(R.string.silence);
        return  new Notification.Action.Builder(ico, stopText, getStopRingtonePendingIntent(line)).build();
    }

    /**
     * Removes sound, vibration and insistent flag from the notification and clears its defaults
     * @param notification
     */
    private static void removeSoundAndVibration(Notification notification){
        notification.sound = null;
        notification.vibrate = null;
        notification.defaults &= ~Notification.DEFAULT_SOUND;
        notification.defaults &= ~Notification.DEFAULT_VIBRATE;
        notification.flags &= ~Notification.FLAG_INSISTENT;
        notification.defaults = 0;
    }

}
