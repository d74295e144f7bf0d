/*
 * Holds the shared keys and codes the client passes between its parts. Most string keys are built
 * once, when the class is first loaded, by joining the application's package name to a fixed
 * suffix, so they differ per install package. The rest are plain literals or small ints that stay
 * the same on every build. Every key is compared by exact text, so a changed suffix stops matching
 * wherever the old value is still used. Loading the class calls
 * ClientSingleton.getApplicationContext(), so that context must be ready before any field here is
 * read.
 */
package smile.android.api.client;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * All fields are static and final and the class has no methods, so its only state is set by the
 * static initializer. If getApplicationContext() returns null at that moment, class loading fails
 * and every later use of Constants fails with it.
 */
public class Constants {
    /**
     * Two adjacent int codes, 7575 and 7576. They are kept distinct so that code comparing a
     * returned code can tell the two cases apart; a new code here must not reuse either value.
     */
    public static final int ACTION_MANAGE_OVERLAY_PERMISSION = 7575;
    public static final int ACTION_BATTARY_OPTIMIZATION = 7576;

    /**
     * The suffix is appended with no separator. For a package "com.example.app" the key becomes
     * "com.example.appsmile.uccproject.terminalID", so code that builds or matches this key by
     * hand must follow the same joining.
     */
    public static final String TERMINAL_ID = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.terminalID";
    public static final String INIT_APPLICATION = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.initApplication";
    /**
     * This suffix begins with a dot. For "com.example.app" the result is
     * "com.example.app.onStartLogin", which differs in form from the keys above that lack the dot.
     */
    public static final String START_LOGIN = ClientSingleton.getApplicationContext().getPackageName()+".onStartLogin";
    public static final String ON_EXIT = ClientSingleton.getApplicationContext().getPackageName()+".onExit";

    /**
     * Extra spaces between modifiers do not matter. The value follows the same no-dot joining as
     * TERMINAL_ID.
     */
    public static  final String DATA_LOADED = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.dataLoaded";
    public static final String ALERT_MESSAGE = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.alertMessage";
    public static final String PUSHSTARTED_INIT_OK = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.pushStartedInitOk";
    /**
     * Unlike its neighbours, this key holds only the suffix ".useAppForCall" and no package name.
     * Its value is therefore the same for every install, and any package scoping has to be added
     * where it is used.
     */
    public final static String USE_APP_FOR_CALL=".useAppForCall";
    public static final String SESSION_LISTENER_SET = ClientSingleton.getApplicationContext().getPackageName()+".sessionListenerSet";
    public static final String OPEN_PROFILE = ClientSingleton.getApplicationContext().getPackageName()+".openProfile";
    public static final String OPEN_SESSION = ClientSingleton.getApplicationContext().getPackageName()+".openSession";
    public static final String IS_CREATE_SESSION = ClientSingleton.getApplicationContext().getPackageName()+".isCreateSession";
    public static final String OPEN_SESSION_AFTER_SMS = ClientSingleton.getApplicationContext().getPackageName()+".openSessionAfterSMS";
    /**
     * The longest suffix here, joined with no dot. Any listener matching it must use this exact
     * constant rather than rebuilding the text.
     */
    public static final String LEAVE_SESSION = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.listener.leaveSession";
    public static final String SESSION_CLEARE = ClientSingleton.getApplicationContext().getPackageName()+".sessionCleare";
    public static final String OPEN_SESSIONS_FRAGMENT = ClientSingleton.getApplicationContext().getPackageName()+".openSessionsFragment";
    /**
     * The stored suffix is ".ifAvatarLoad", not the constant's name. Matching must go through this
     * field, since the name and the text differ.
     */
    public static final String GIF_AVATAR_LOAD = ClientSingleton.getApplicationContext().getPackageName()+".ifAvatarLoad";
    public static final String PHONE_CONTACTS_UPDATED = ClientSingleton.getApplicationContext().getPackageName()+".phoneContactUpdated";
    public static final String HIDE_WAIT_LAYOUT = ClientSingleton.getApplicationContext().getPackageName()+".hideWaitLayout";
    public static final String LINE_CONNECTED = ClientSingleton.getApplicationContext().getPackageName()+".main.LineConnected";
    public static final String LINE_DISCONNECTED = ClientSingleton.getApplicationContext().getPackageName()+".main.LineDisConnected";
    public static final String CALL_REPORT = ClientSingleton.getApplicationContext().getPackageName()+".main.callReport";
    public static final String RELOAD_PHONEBOOK_CONTACTS = ClientSingleton.getApplicationContext().getPackageName()+".main.reloadPhoneBookContacts";
    public static final String RELOAD_CONTACTS = ClientSingleton.getApplicationContext().getPackageName()+".main.reloadContacts";
    public static final String EXIT_DIALOG = ClientSingleton.getApplicationContext().getPackageName()+".main.exitDialog";
    public static final String ON_BACK_PRESSED = ClientSingleton.getApplicationContext().getPackageName()+".onBackPressed";
    /**
     * The suffix text is ".ocheckNewMessages", with the leading "o" kept exactly as written;
     * SET_NEW_MESSAGES on the next line uses a separate key.
     */
    public static final String CHECK_NEW_MESSAGES = ClientSingleton.getApplicationContext().getPackageName()+".ocheckNewMessages";
    public static final String SET_NEW_MESSAGES = ClientSingleton.getApplicationContext().getPackageName()+".setNewMessages";
    public static final String FILE_LOADED = ClientSingleton.getApplicationContext().getPackageName()+".fileLoaded";
    public static final String ADD_HIDEN_MESSAGE = ClientSingleton.getApplicationContext().getPackageName()+".addHidenMessage";
    public static final String SHOW_ALL_CHATS = ClientSingleton.getApplicationContext().getPackageName()+".showAllChats";
    public static final String REMOVE_HIDEN_MESSAGE = ClientSingleton.getApplicationContext().getPackageName()+".removeHidenMessage";
    public static final String PUSH_CALL_DISCONNECTED = ClientSingleton.getApplicationContext().getPackageName()+".disconnectedPushCall";
    public static final String  CLOSE_REMOVE_FROM_CONFERENCE = ClientSingleton.getApplicationContext().getPackageName()+".closeRemoveFromConference";
    public static final String  PUSH_CALL_CONNECTED = ClientSingleton.getApplicationContext().getPackageName()+".connectedPushCall";
    /**
     * Joined with no dot, like TERMINAL_ID, giving "<package>smile.uccproject.SipCredencials".
     */
    public static final String SIP_CRENENTIAL_STATE = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.SipCredencials";
    public static final String CANCEL_CALL = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.cancelCall";
    /**
     * These VIDEOCALL_ keys share a long dotted suffix except VIDEOCALL_OFF, which appends just
     * "videoCallOff". For "com.example.app" that becomes "com.example.appvideoCallOff".
     */
    public static final String VIDEOCALL_SWITCH_MICROPHONE = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.activities.VideoCall.switchMicrophone";
    public static final String VIDEOCALL_DISCONNECT = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.activities.VideoCall.disconnectCall";
    public static final String VIDEOCALL_OFF = ClientSingleton.getApplicationContext().getPackageName()+"videoCallOff";
    public static final String VIDEOCALL_REINIT_VIDEOPLAYER = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.activities.VideoCall.reinitVideoPlayer";
    public static final String GROUP_REMOVED = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.GroupRemoved";
    public static final String GROUP_UPDATED = ClientSingleton.getApplicationContext().getPackageName()+"smile.uccproject.GroupUpdated";

    /**
     * The dot-prefixed keys from here to ADD_AVATAR_NEXT follow the "<package>.<name>" form,
     * unless a suffix begins with another character.
     */
    public static final String REPAINT_CHAT_MESSAGE = ClientSingleton.getApplicationContext().getPackageName()+".repaintChatMessage";
    public static final String REPAINT_IMAGE_VIEWER = ClientSingleton.getApplicationContext().getPackageName()+".repaintImageViewer";
    public static final String REPAINT_ORIGINATOR = ClientSingleton.getApplicationContext().getPackageName()+".repaintOriginator";
    /**
     * Holds a key name only; the hash value it labels is supplied elsewhere.
     */
    public static final String LINE_INFO_HASH = ClientSingleton.getApplicationContext().getPackageName()+".lineInfoHashCode";
    public static final String IS_CONFERENCE_MODE = ClientSingleton.getApplicationContext().getPackageName()+".isConferenceMode";
    public static final String IS_TRANSFER_MODE = ClientSingleton.getApplicationContext().getPackageName()+".isTransferMode";
    public static final String IS_WITH_PARK_SLOTS_MODE = ClientSingleton.getApplicationContext().getPackageName()+".isWithParkSlotsMode";
    public static final String IS_VIDEO_MODE = ClientSingleton.getApplicationContext().getPackageName()+".isVideoMode";
    public static final String LINE_INFO = ClientSingleton.getApplicationContext().getPackageName()+".LineInfo";
    public static final String ON_SET_CALL_INFO = ClientSingleton.getApplicationContext().getPackageName()+".onSetCallInfo";
    public static final String IMAGE_LOAD = ClientSingleton.getApplicationContext().getPackageName()+".contactImadeLoad";
    public static final String LIVE_TV_CONNECTED = ClientSingleton.getApplicationContext().getPackageName()+".liveTVConnected";
    public static final String LIVE_TV_DISCONNECTED = ClientSingleton.getApplicationContext().getPackageName()+".liveTVDisconnected";
    public static final String BIG_SIZE = ClientSingleton.getApplicationContext().getPackageName()+".setBigSize";
    public static final String ADD_CONTACT_LAYOUT = ClientSingleton.getApplicationContext().getPackageName()+".addContactLayout";
    public static final String REMOVE_CONTACT_LAYOUT = ClientSingleton.getApplicationContext().getPackageName()+".removeContactLayout";
    public static final String RELOAD_CALL_LAYOUT = ClientSingleton.getApplicationContext().getPackageName()+".reloadCallLayout";
    public static final String ADD_CALL_LAYOUT = ClientSingleton.getApplicationContext().getPackageName()+".addCallLayout";
    public static final String ADD_CODE_LAYOUT = ClientSingleton.getApplicationContext().getPackageName()+".addCodeLayout";
    public static final String UPDATE_CODE_LAYOUT = ClientSingleton.getApplicationContext().getPackageName()+".updateCodeLayout";
    public static final String REMOVE_CODE_LAYOUT = ClientSingleton.getApplicationContext().getPackageName()+".removeCodeLayout";
    public static final String CHAT_GO_TO_BOTTOM_LIST = ClientSingleton.getApplicationContext().getPackageName()+".goToBottomList";
    public static final String CALL_DROPPED = ClientSingleton.getApplicationContext().getPackageName()+".callDropped";
    public static final String CALL_ANSWERED = ClientSingleton.getApplicationContext().getPackageName()+".callAnswered";
    public static final String CALL_INCOMING = ClientSingleton.getApplicationContext().getPackageName()+".callIncoming";
    /**
     * The suffix ".sendRegistrationLayout" is what a listener for SEND_REGISTRATION_CODE on the
     * next line must match, despite the constant's name.
     */
    public static final String TEL_SCHEME_NUMBER = ClientSingleton.getApplicationContext().getPackageName()+".telSchemeNumber";
    public static final String SEND_REGISTRATION_CODE = ClientSingleton.getApplicationContext().getPackageName()+".sendRegistrationLayout";
    public static final String START_VIDEOTRANSMIT = ClientSingleton.getApplicationContext().getPackageName()+".startVideoChanelTransmit";
    public static final String STOP_VIDEOTRANSMIT = ClientSingleton.getApplicationContext().getPackageName()+".stopVideoChanelTransmit";
    public static final String SET_LOCATION = ClientSingleton.getApplicationContext().getPackageName()+".setLocation";
    public static final String LOCATION_PROVIDER = ClientSingleton.getApplicationContext().getPackageName()+".locationProviderEnable";
    public static final String FIND_CONTACT_BY = ClientSingleton.getApplicationContext().getPackageName()+".findContactBy";
    public static final String REFRESH_ALL = ClientSingleton.getApplicationContext().getPackageName()+".refreshAll";
    public static final String HIDE_KEYBOARD = ClientSingleton.getApplicationContext().getPackageName()+".hideKeyboard";
    public static final String WIFI_IS_ON = ClientSingleton.getApplicationContext().getPackageName()+".wifiIsOn";
    public static final String WIFI_IS_OFF = ClientSingleton.getApplicationContext().getPackageName()+".wifiIsOff";
    public static final String ACTION_EXTRAS_REPLY = ClientSingleton.getApplicationContext().getPackageName()+".actionExtrasReply";
    /**
     * Private, so it is reachable only inside this class. Its text ".actionReply" is distinct from
     * ACTION_EXTRAS_REPLY above and from the unprefixed ACTION_REPLY further down.
     */
    private static final String ACTION_READ = ClientSingleton.getApplicationContext().getPackageName()+".actionReply";
    /**
     * These keys use "#" instead of "." after the package name, e.g. "com.example.app#yourgeo".
     * GEO_REQUEST, GEO_DISABLE and GET_LOCATION_REQUEST differ only in the text after "#".
     */
    public static final String GEO_REQUEST = ClientSingleton.getApplicationContext().getPackageName()+"#yourgeo";
    public static final String GEO_DISABLE = ClientSingleton.getApplicationContext().getPackageName()+"#geodisabled";
    /**
     * The two camera keys share "#yourphoto" and differ only after "$": "$front" for CAM1 and
     * "$back" for CAM2. Code that splits on "$" gets the camera side.
     */
    public static final String CAM1_PHOTO_REQUEST=ClientSingleton.getApplicationContext().getPackageName()+"#yourphoto$front";
    public static final String CAM2_PHOTO_REQUEST=ClientSingleton.getApplicationContext().getPackageName()+"#yourphoto$back";
    public static final String GET_LOCATION_REQUEST = ClientSingleton.getApplicationContext().getPackageName()+"#yourgeolocation";
    public static final String PHONE_CONTACT_ACCEPTED = ClientSingleton.getApplicationContext().getPackageName()+".phoneContactAccepted";
    public static final String ADDRESS_LOCATOR = ClientSingleton.getApplicationContext().getPackageName()+".addressLocatior";
    public static final String START_RINGTONE = ClientSingleton.getApplicationContext().getPackageName()+".startRingTone";
    public static final String STOP_RINGTONE = ClientSingleton.getApplicationContext().getPackageName()+".stopRingTone";
    public static final String ERROR_RINGTONE = ClientSingleton.getApplicationContext().getPackageName()+".errorRingTone";
    public static final String CONTACTS_EXPORTED = ClientSingleton.getApplicationContext().getPackageName()+".contactsWasExported";
    /**
     * Appended with no dot or "#", giving for example "com.example.appis.dark.ThemeMode".
     */
    public static final String IS_DARK_THEME = ClientSingleton.getApplicationContext().getPackageName()+"is.dark.ThemeMode";
    public static final String LOADING_PROGRESS_MESSAGE = ClientSingleton.getApplicationContext().getPackageName()+".loadingProgressMessage";
    /**
     * Four keys for queued loads: the "...ToLoad" pair and the "...ToNextLoad" pair, each split
     * into file and avatar. Spacing around "+" does not change the values.
     */
    public static final String ADD_FILE_TO_LOAD =ClientSingleton.getApplicationContext().getPackageName()+".addFileToLoad";
    public static final String ADD_AVATAR_TO_LOAD =ClientSingleton.getApplicationContext().getPackageName()+".addAvatarToLoad";
    public static final String ADD_FILE_NEXT = ClientSingleton.getApplicationContext().getPackageName() + ".addFileToNextLoad";
    public static final String ADD_AVATAR_NEXT= ClientSingleton.getApplicationContext().getPackageName() + ".addAvatarToNextLoad";

    /**
     * The int codes from here are not package-scoped and several share values. UPDATE_AVATAR and
     * PINNED_CHAT are both 0, and UPDATE_STATUS and UPDATE_UNPINNED_CHAT are both 1, so one switch
     * over mixed codes cannot tell them apart. The update codes run 0 to 5 and 7 to 11, with 6
     * unused here; NO_DISTURB is 16.
     */
    public static final  int NAME_CHANGED = 7;
    public static final int UPDATE_STATUS = 1;
    /**
     * Plain literal keys with no package prefix, identical on every install and across builds.
     */
    public static final String PIN_CHAT = "PinChat";
    public static final String OPEN_ANDROID_AUTO_PROPERTY = "openAndroidAutoProperty";
    public static final String IS_SHOW_CONTACTS_PERMISSION_MESSAGE = "isShowContactPermissionMessage";
    /**
     * Pinned is 0 and unpinned is 1, overlapping UPDATE_AVATAR and UPDATE_STATUS, so these must
     * stay in their own code space.
     */
    public static final int PINNED_CHAT = 0;
    public static final int UNPINNED_CHAT = 1;
    /**
     * Fixed action strings, not derived from the package name. Anything that matches them must use
     * the same literal text on every build.
     */
    public static final String ACTION_MARK_AS_READ = "ringotel.car.action.markAsRead";
    public static final String ACTION_REPLY = "ringotel.car.action.Reply";
    /**
     * Fixed names for two audio device roles, speaker and ring. Unlike the prefixed keys, they do
     * not change with the package.
     */
    public static final String SPEAKER_DEVICE ="smile.ringotel.SPEAKER_DEVICE";
    public static final String RING_DEVICE = "smile.ringotel.RING_DEVICE";

    /**
     * Another update code, 10, lying between UPDATE_NAME (9) and UPDATE_SEARCH_RESULT (11).
     */
    public static final int UPDATE_BIND = 10;
    public static final String FIRST_SMS_NUMBER = "firstSmsNumber";
    /**
     * Four fixed call-control action strings sharing one literal prefix and differing in the last
     * segment: answer, drop, stop ringtone and mute.
     */
    public static final String ACTION_ANSWER_CALL = "ringotel.action.AnswerCall";
    public static final String ACTION_DROP_CALL = "ringotel.action.DropCall";
    public static final String ACTION_STOP_RINGTONE = "ringotel.action.StopRingtone";
    public static final String ACTION_MUTE_CALL = "ringotel.action.MuteCall";
    /**
     * Value 16, above the 0 to 11 range of the update codes, so it does not collide with them.
     */
    public static final int NO_DISTURB = 16;
    /**
     * Three tracker action keys: number, messenger and trunk. The TRACKER_TYPE_ strings after them
     * are lowercase, underscore-separated literals, except "send_SMS" and "send_MMS", which keep
     * their uppercase letters.
     */
    public static final String TRACKER_NUMBER_ACTION = "it_number_action";
    public static final String TRACKER_MESSENGER_ACTION = "it_messengerAction";
    public static final String TRACKER_TRUNK_ACTION = "it_trunkAction";
    public static final String TRACKER_TYPE_AUTH_CALL="call_to_authorized";
    public static final String TRACKER_TYPE_NOTAUTH_CALL="call_to_not_authorized";
    public static final String TRACKER_TYPE_TOPUP_NUMBER = "top_up_number";
    public static final String TRACKER_TYPE_GET_NUMBER ="get_number";
    public static final String TRACKER_TYPE_SEND_SMS="send_SMS";
    public static final String TRACKER_TYPE_SEND_MMS = "send_MMS";
    public static final String TRACKER_TYPE_VIDEO_CALL = "video_call";
    public static final String TRACKER_TYPE_GSM_CALL = "gsm_call";
    public static final String TRACKER_TYPE_ADD_TRUNK = "add_sip_trunk";
    public static final String TRACKER_TYPE_DELETE_TRUNK = "delete_sip_trunk";
    public static final String TRACKER_TYPE_SEND_MESSAGE = "send_message";
    public static final String TRACKER_TYPE_SEND_FILE = "send_file";
    /**
     * UPDATE_IMAGE (8) and UPDATE_NAME (9) continue the update codes; UPDATE_SEARCH_RESULT is 11,
     * just after UPDATE_BIND.
     */
    public static final int UPDATE_IMAGE = 8;
    public static final int UPDATE_NAME = 9;
    public static final int UPDATE_SEARCH_RESULT = 11;
    /**
     * UPDATE_AVATAR is 0 and LOAD_NEW_AVATAR is 4, so an avatar refresh and a new-avatar load are
     * separate codes.
     */
    public static final int UPDATE_AVATAR = 0;
    public static final int LOAD_NEW_AVATAR=4;
    public static final int NEW_COUNT = 5;
    public static final int UPDATE_LAST_MESSAGE = 2;
    public static final int UPDATE_STATE = 3;
    /**
     * Plain literal keys; SWITCH_TO_CONTACTS and SWITCH_TO_SESSIONS, further down, form a pair.
     */
    public static final String SWITCH_TO_CONTACTS = "switchToContacts";
    public static final String IS_FAVORITE = "isFavorite";
    /**
     * Fixed action string sharing its literal prefix with ACTION_MARK_AS_READ and ACTION_REPLY.
     */
    public static final String ACTION_JOIN_MEETING = "ringotel.car.action.joinMeeting";
    /**
     * Keys for adding and removing an assistant line and for its call state. The three
     * ASSISTANT_STATE_ values after them are the state strings this code defines: dialing,
     * exception and no answer.
     */
    public static final String ADD_ASSISTANT_LINE = "add_assistant_line" ;
    public static final String REMOVE_ASSISTANT_LINE = "remove_assistant_line";
    public static final String ASSISTANT_CALL_STATE = "assistantCallState";
    public static final String ASSISTANT_STATE_DIALING = "assistant_state_dialing";
    public static final String ASSISTANT_STATE_EXCEPTION = "assistant_state_exception";
    public static final String ASSISTANT_STATE_NO_ANSWERED = "assistant_state_no_answered";
    public static final String SWITCH_TO_SESSIONS = "switchToSessions";
    /**
     * Literal key with mixed case, "clearChatMEssagePane", which must be matched exactly as
     * written.
     */
    public static final String CLEAR_CHAT_MESSAGE_PANE="clearChatMEssagePane";

    /** The native (GSM) phone's state as PhoneCallReceiver follows it. */
    public enum GSM_PHONE_STATE { IDLE, RINGING, OFFHOOK, HAS_EXTERNAL_CALL, HAS_NOT_EXTERNAL_CALL }
}
