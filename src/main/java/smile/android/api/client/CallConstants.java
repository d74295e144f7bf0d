package smile.android.api.client;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Call commands passed to the call screens, the media session and its notification, and used as
 * broadcast actions. Each value is the application package followed by a dot and the command
 * name; the values are built at run time, so compare them with equals().
 */
public class CallConstants {

    private static final String PREFIX = ClientSingleton.getApplicationContext().getPackageName() + ".call.";

    public static final String GOT_INCOMING_CALL = PREFIX + "gotIncomingCall";
    public static final String GOT_OUTGOING_CALL = PREFIX + "gotOutgoingCall";
    public static final String GOT_CONNECT_CALL = PREFIX + "gotConnectCall";
    public static final String GOT_CONNECT2_CALL = PREFIX + "gotConnect2Call";
    public static final String GOT_ON_CONFERENCE = PREFIX + "gotOnConference";
    public static final String GOT_ON_HOLD = PREFIX + "gotOnHold";
    public static final String GOT_DISCONNECT_CALL = PREFIX + "gotDisconnectCall";
    public static final String GOT_SHOW_SCREEN = PREFIX + "gotShowScreen";
    public static final String GOT_HIDE_SCREEN = PREFIX + "gotHideScreen";
    public static final String GOT_SHOW_END_CALL = PREFIX + "gotShowEndCall";
    public static final String GOT_VIDEO_CALL = PREFIX + "gotVideoCall";
    public static final String GOT_CREATE_SESSION = PREFIX + "gotCreateSession";
    public static final String GOT_OPEN_PROFILE = PREFIX + "gotOpenProfile";
    public static final String GOT_MUTING_CALL = PREFIX + "gotMutingCall";
    public static final String GOT_SPEAKER_CALL = PREFIX + "gotSpeakerCall";
}
