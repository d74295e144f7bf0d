package smile.android.api.client;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Actions of the broadcasts that tell the screens about client events. Each value is the
 * application package followed by a dot and the event name, so the values are distinct and are
 * built at run time: compare them with equals(), not in switch labels. The application context
 * must be set in ClientSingleton before this class is first used.
 */
public class IntentConstants {

    private static final String PREFIX = ClientSingleton.getApplicationContext().getPackageName() + ".";

    /**
     * The user's state changed; extras "state" and "isReload".
     */
    public static final String CLIENT_STATE_CHANGED = PREFIX + "clientStateChanged";
    public static final String REGISTERED_APP = PREFIX + "registeredApp";
    public static final String NOT_REGISTERED_APP = PREFIX + "notRegisteredApp";
    public static final String INIT_OK = PREFIX + "initOk";
    /**
     * Extra "error" holds the reason.
     */
    public static final String INIT_ERROR = PREFIX + "initError";
    public static final String SEARCH_UPDATED = PREFIX + "searchUpdated";
    public static final String GROUP_LIST_CHANGED = PREFIX + "groupListChanged";
    /**
     * Contact events carry the user id in "contactId".
     */
    public static final String CONTACT_ADDED = PREFIX + "contactAdded";
    public static final String CONTACT_REMOVED = PREFIX + "contactRemoved";
    public static final String CONTACT_STATUS_CHANGED = PREFIX + "contactStatusChanged";
    public static final String CONTACT_STATE_CHANGED = PREFIX + "contactStateChanged";
    public static final String CONTACT_IMAGE_CHANGED = PREFIX + "contactImageChanged";
    public static final String CONTACT_IMAGE_LOAD = PREFIX + "contactImageLoad";
    public static final String SERVICE_CONTACT_LIST_UPDATED = PREFIX + "serviceContactListUpdated";
    /**
     * Session events carry the session id in "sessionId".
     */
    public static final String SESSION_CREATED = PREFIX + "sessionCreated";
    public static final String SESSION_UPDATED = PREFIX + "sessionUpdated";
    public static final String SESSION_REMOVED = PREFIX + "sessionRemoved";
    public static final String SESSIONS_EVENT = PREFIX + "sessionsEvent";
    public static final String MESSAGES_LOADED = PREFIX + "messagesLoaded";
    public static final String MESSAGE_RECEIVED = PREFIX + "messageReceived";
    public static final String NOTIFY_MESSAGE_RECEIVED = PREFIX + "notifyMessageReceived";
    public static final String CALL_MESSAGE_RECEIVED = PREFIX + "callMessageReceived";
    public static final String UPDATED_MESSAGE = PREFIX + "updatedMessage";
    public static final String REMOVED_MESSAGE = PREFIX + "removedMessage";
    public static final String CLEAR_NOTIFICATION = PREFIX + "clearNotification";
    /**
     * File events carry the message id in "messageId".
     */
    public static final String FILE_LOADED = PREFIX + "clientFileLoaded";
    public static final String FILE_TRANSFER_STARTED = PREFIX + "fileTransferStarted";
    public static final String FILE_TRANSFER_ENDED = PREFIX + "fileTransferEnded";
    public static final String FILE_TRANSFER_ENDED_WITH_ERROR = PREFIX + "fileTransferEndedWithError";
    public static final String LOAD_LOCATION_IMAGE = PREFIX + "loadLocationImage";
}
