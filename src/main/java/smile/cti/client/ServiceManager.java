package smile.cti.client;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;

import com.smile.telephony.AudioConverter;
import com.smile.telephony.ToneGenerator;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import net.calrora.client.ios.CallKitAdapter;
import org.json.JSONObject;
import smile.cti.phone.Line;
import smile.cti.phone.LinePane;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;
import smile.util.ConnectionInfo;
import smile.util.MyLogger;
import smile.util.RedirectionException;
import smile.util.ResourceStore;
import smile.util.Utils;
import smile.web.client.HttpRequest;

/**
 * Abstract base for a client that keeps sessions, contact and session avatars, local properties
 * and decrypted temporary copies of encrypted files.
 */
public abstract class ServiceManager {

	/**
	 * One-shot timer task that uploads a contact list through setContacts. While online, it queues
	 * the same list again through uploadContacts whenever the upload was skipped or failed.
	 */
	class UploadContactsTask extends TimerTask {
		private Collection<ContactInfo> contactList;
		boolean shared;

		public void setContactList(Collection<ContactInfo> contactList, boolean shared) {
			this.contactList = contactList;
			this.shared = shared;
		}

		@Override
		public void run() {
			Collection<ContactInfo> uploaded;
			// Nothing is uploaded while a call is active. While offline, the upload runs only if
			// EXPORT_CONTACTS is not Boolean.TRUE. A skipped or failed upload leaves uploaded as
			// null.
			if (!hasActiveCalls() && (online
					|| !Boolean.TRUE.equals(getProperty(EXPORT_CONTACTS)))) {
				uploaded = this.contactList;
				try {
					setContacts(uploaded, shared);
				} catch (Exception e) {
					ResourceStore.error("setContacts", e);
					uploaded = null;
				}
			} else {
				uploaded = null;
			}
			// The task reference is cleared before any retry is queued below.
			ucTask = null;
			// retry while online if the list could not be uploaded
			if (online && !this.contactList.equals(uploaded)) {
				// uploaded is null after a skip or a failure, so equals is false and the list is
				// queued again. setContactList must be called before the task runs, or contactList
				// is null and this check throws.
				uploadContacts(this.contactList, shared);
			}
		}
	}

	public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat("HH:mm");
	public static final SimpleDateFormat DATETIME_FORMAT = new SimpleDateFormat("MM.dd HH.mm.ss");
	public static final String NAME_AVATAR = "$AVATAR$";
	public static final String VMAIL_GREETING = "$voicemail_greeting$.wav";
	public static final String PUSH_MESSAGE = "push_message";
	public static final int EVENT_MESSAGE_INCOMING_NEW = 1;
	public static final int EVENT_MESSAGE_INCOMING = 2;
	public static final int EVENT_MESSAGE_OUTGOING_NEW = 3;
	public static final int EVENT_MESSAGE_OUTGOING = 4;
	public static final int EVENT_CALL_INCOMING = 5;
	public static final int EVENT_CALL_OUTGOING = 6;
	public static final int EVENT_VIDEOCALL_INCOMING = 7;
	public static final int EVENT_VIDEOCALL_OUTGOING = 8;
	public static final int EVENT_CONFERENCE_CALL = 9;
	public static final int EVENT_CONFERENCE_CHAT = 10;
	/**
	 * These reuse the values 1 to 3, which the first message events also use, so a bare int cannot
	 * tell the two sets apart.
	 */
	public static final int EVENT_CONFERENCE_ADD = 1;
	public static final int EVENT_CONFERENCE_REMOVE = 2;
	public static final int EVENT_CONFERENCE_DROPPED = 3;
	public static final int EVENT_CALL_MISSED_NEW = 12;
	public static final int EVENT_CALL_INCOMING_MISSED = 13;
	public static final int EVENT_CALL_OUTGOING_MISSED = 14;
	public static final int EVENT_SUBSCRIPTION_REQUEST = 15;
	public static final int EVENT_SUBSCRIPTION_ACCEPT = 16;
	public static final int EVENT_SUBSCRIPTION_REJECT = 17;
	public static final int EVENT_INVITATION = 18;
	public static final int EVENT_INVITATION_ACCEPT = 19;
	public static final int EVENT_INVITATION_REJECT = 20;
	public static final int EVENT_LOG_ON = 21;
	public static final int EVENT_LOG_OFF = 22;

	public static final int ONE_YEAR = 1;
	public static final int ONE_MONTH = 2;
	public static final int ONE_WEEK = 3;
	public static final int ONE_DAY = 4;

	public static final String METHOD_GET_CONTACTS = "getContacts";
	public static final String METHOD_GET_GROUPS = "getGroups";
	public static final String METHOD_CREATE_CONTACT = "createContact";
	public static final String METHOD_UPDATE_CONTACT = "updateContact";
	public static final String METHOD_DELETE_CONTACT = "deleteContact";
	public static final String METHOD_UPDATE_CONTACT_INFO = "updateContactInfo";
	public static final String METHOD_UPDATE_CONTACT_STATUS = "updateContactStatus";
	public static final String METHOD_REGISTRATION_COMPLETE = "registrationComplete";
	public static final String METHOD_GET_MESSAGES = "getMessages";
	public static final String METHOD_SEND_MESSAGE = "sendMessage_";
	public static final String METHOD_UPDATE_MESSAGE = "updateMessage";
	public static final String METHOD_DELETE_MESSAGE = "deleteMessage";
	public static final String METHOD_MARK_MESSAGES = "markMessages";
	public static final String METHOD_DELETE_MESSAGES = "deleteMessages";
	public static final String METHOD_REMOVE_MESSAGES = "removeMessages";
	public static final String METHOD_OPEN_SESSION = "openSession";
	public static final String METHOD_CLOSE_SESSION = "closeSession";
	public static final String METHOD_DELETE_RECORD = "deleteRecord";
	public static final String METHOD_SET_PASSWORD = "setUserPassword";
	public static final String METHOD_UPDATE_USER_CONTACT = "updateUserContact";
	/**
	 * Same string as the property key EXPORT_CONTACTS. One names a method, the other a setting.
	 */
	public static final String METHOD_EXPORT_CONTACTS = "exportContacts";
	public static final String METHOD_ADD_USER_CONTACT = "addUserContact";
	public static final String METHOD_REMOVE_USER_CONTACT = "removeUserContact";
	public static final String METHOD_CREATE_GROUP = "createGroup";
	public static final String METHOD_DELETE_GROUP = "deleteGroup";
	public static final String METHOD_UPDATE_GROUP = "updateGroup";
	public static final String METHOD_SET_USERINFO = "setUserInfo";
	
	public static final String METHOD_FIND_CONTACT = "findContact";
	public static final String METHOD_UPDATE_CONTACTS = "updateContacts";
	public static final String METHOD_INVITE_CONTACT = "inviteContact";

	public static final String METHOD_DEVICE_INFO = "deviceInfo";

	public static final String METHOD_GET_MESSAGE = "getMessage";
	public static final String METHOD_SET_DEVICE_TOKEN = "setDeviceToken";
	public static final String METHOD_BILLING_EXTENSION = "billingExtension";
	public static final String METHOD_GET_USERINFO = "getUserInfo";
	public static final String METHOD_GET_CONTACT = "getContact";
	public static final String METHOD_SET_RECORDING_STATE = "setRecordingState";
	public static final String METHOD_SET_STATE = "setState";
	public static final String METHOD_DELETE_FILE = "deleteFile";
	public static final String METHOD_DELETE_FILES = "deleteFiles";

	public static final String METHOD_GET_USER_PROPERTIES = "getUserProperties";
	public static final String METHOD_SET_USER_PROPERTIES = "setUserProperties";
	public static final String METHOD_CUSTOM_EXTENSION = "customExtension";
	public static final String METHOD_GET_EVENTS = "getEvents";
	public static final String METHOD_GET_DEVICES = "getDevices";
	public static final String METHOD_REGISTRATION_REQUEST = "registrationRequest";
	public static final String METHOD_GET_SESSIONS = "getSessions";
	public static final String METHOD_GET_SESSION = "getSession";
	public static final String METHOD_GET_FILES = "getFiles";
	public static final String METHOD_CREATE_SESSION = "createSession";
	public static final String METHOD_DELETE_CALL_HISTORY = "deleteCallHistory";
	public static final String METHOD_LOAD_OBJECTS = "loadObjects";
	public static final String METHOD_CALL_REPORT = "callReport";
	public static final String METHOD_GET_CHANNEL_STATE = "getChannelState";
	public static final String METHOD_GET_CHAT_REQUEST = "getChatRequest";
	public static final String METHOD_ACCEPT_CHAT_REQUEST = "acceptChatRequest";
	public static final String METHOD_ACCEPT_TASK = "acceptTask";

	public static final String METHOD_UPDATE_SESSION = "updateSession";
	public static final String METHOD_SESSION_UPDATED = "sessionUpdated";
	public static final String METHOD_SESSION_DELETED = "sessionDeleted";
	public static final String METHOD_MESSAGE_UPDATED = "messageUpdated";
	public static final String METHOD_CONTACT_CREATED = "contactCreated";
	public static final String METHOD_CONTACT_UPDATED = "contactUpdated";
	public static final String METHOD_CONTACT_DELETED = "contactDeleted";
	public static final String METHOD_STATE_CHANGED = "stateChanged";
	public static final String METHOD_MESSAGE_TYPED = "messageTyped";
	public static final String METHOD_MESSAGE_SHOWN = "messageShown";
	public static final String METHOD_MESSAGE_DELIVERED = "messageDelivered";
	public static final String METHOD_MESSAGE_READ = "messageRead";
	public static final String METHOD_MESSAGE_DELETED = "messageDeleted";
	public static final String METHOD_IMAGE_CHANGED = "imageChanged";
	public static final String METHOD_CONTACT_REQUESTED = "contactRequested";
	public static final String METHOD_CONTACT_REQUEST = "contactRequest";
	public static final String METHOD_CONTACT_ACCEPT = "contactAccept";
	public static final String METHOD_CONTACT_ACCEPTED = "contactAccepted";
	public static final String METHOD_CONTACT_REJECT = "contactReject";
	public static final String METHOD_CONTACT_REJECTED = "contactRejected";

	public static final String METHOD_CONFERENCE_CREATED = "conferenceCreated";
	public static final String METHOD_CONFERENCE_DELETED = "conferenceDeleted";
	public static final String METHOD_CONFERENCE_UPDATED = "conferenceUpdated";
	public static final String METHOD_CONFERENCE_UPDATE_REQUEST = "conferenceUpdateRequest";
	
	public static final String METHOD_GET_CALLS = "getCalls";
	public static final String METHOD_GET_CONFERENCE_CALLS = "getConferenceCalls";

	public static final String METHOD_VOICE_RECORDING = "voiceRecording";
	public static final String METHOD_CHECK_UPDATES = "checkUpdates";
	public static final String METHOD_SPEAKER_STATE = "speakerState";
	public static final String METHOD_MICROPHONE_STATE = "microphoneState";

	public static final String METHOD_GET_MESSAGE_STATUS = "getMessageStatus";
	public static final String METHOD_SHARE_CONTACT = "shareContact";
	public static final String METHOD_GET_PROFILE = "getProfile";

	public static final String METHOD_MERGE_CONTACTS = "mergeContacts";

	public static final String LOCAL_COPY = "localcopy";
	public static final String TERMINAL_TYPE = "terminalType";
	public static final String VIDEO_CALL = "videocall";
	public static final String CONNECT_TO_M1 = "connecttom1";
	public static final String GSM_NUMBER = "gsm_number";
	public static final String AUTOLOAD_MEDIA = "autoloadmedia";
	public static final String APNS = "apns";
	public static final String APNS_DEV = "apns_dev";
	public static final String APNS_VOIP = "apns_voip";
	public static final String APNS_VOIP_DEV = "apns_voip_dev";
	public static final String GCM = "gcm";
	public static final String ENTER_KEY = "enterkey";
	public static final String LIVETV_CAMERA = "livetvcamera";
	public static final String SAVE_MEDIA_IN_CLOUD = "savemadiaincloud";
	public static final String SERVICE_TRUNK_NAME = "serviceTrunkName";
	public static final String EXPORT_CONTACTS = "exportContacts";
	public static final String POLICY_URL = "policy_url";
	public static final String ENCRYPT_DATA = "encrypt_data";
	public static final String NEARBY_USERS_LIST = "nearbyUsersList";
	public static final String SHOW_AVATAR = "showavatar";
	public static final String SHOW_STATUS = "showstatus";
	public static final String ALWAYS_ONLINE = "alwaysonline";
	public static final String CALL_FROM_PHONE = "callfromphone";
	public static final String OUTGOING_MESS_NOTIFY = "outgoingmessnotify";
	public static final String WIFI_POLICY = "wifipolicy";
	public static final String SHARE_DOCS = "sharedocs";
	public static final String SYSTEM_NOTIFY = "systemnotify";
	public static final String SEND_DELIVERY_REPORT = "senddeliveryreport";
	public static final String SAVE_TO_GALLERY = "savetogallery";
	public static final String INCLUSION_WINDOWS = "inclusionwindows";
	public static final String PREVIEW = "preview";
	public static final String NO_LOCAL_COPY = "nolocalcopy";
	public static final String APPLICATION_MODE = "application_mode";
	public static final String POPUP_WINDOWS = "popupwindows";
	public static final String UNLOCK_SCREEN = "unlockscreen";
	public static final String SHOW_PUSH_MESSAGES = "showpushmessages";
	public static final String SHOW_M1_TOOLBAR = "showm1toolbar";

	public static final int LOG_SIZE = 2500;

	protected ClientConnector client;
	protected ServerConnector server;
	protected boolean localConfmode;
	protected FileLoader fileLoader;

	private List providers;
	private List tags;
	private List subjects;
	private File homedir;
	private File filedir;
    /**
     * Contacts are keyed by local id when they have one, otherwise by id. After export, a contact
     * may also sit under its global id, so one contact can appear under two keys.
     */
    private Map<String, ContactInfo> contacts;
	private Map<String, SessionInfo> sessions;
	private Map<String, File> tmpFiles;
	private Map<String, ContactInfo> numbers;
	private List<LineInfo> lines;
	private Map pushmessage;
	private Map serviceProperties;
	private Map timerTasks;
	private Map<String, Map> contactgroups;

    /* Hash of Maps representing the service contacts */
    private Map serviceContacts;
	private ContactInfo myInfo;
	private boolean offline;
	private boolean online;
	private char[] pass;
	private boolean exited;

	/**
	 * Stays -1 until loadObjects sets it. It becomes 0 when there is no local copy or loading
	 * fails, and otherwise takes the stored timestamp if one exists.
	 */
	private long lastSavedTime = -1;
	private long lastSavedTimeBak;
	private TimerTask saveTask;
	private TimerTask unsentTask;
	private TimerTask logTask;
	private UploadContactsTask ucTask;
	private long deltaTime;
	private Map localProperties;
	/**
	 * Page size sent as limit when findMessages asks the server.
	 */
	private int messagesByRequest = 25;
	private String userlogin;
	private List searhCallsResult;
	private List searhChatsResult;
	private String serverAddr;
	private KeyStore keyStore;
	private boolean startedOnline;
	private boolean ismobile;
    /**
     * Last search prefix per service id, used to decide whether a narrower search can be served
     * from cache.
     */
    private Map serviceContactsSearch = new HashMap();
    /**
     * Service ids with a getServiceContacts request in flight.
     */
    private Set serviceContactsRequest = new HashSet();
	private LineEventListener lineEventListener;
	private boolean writelog;

	public boolean isMobileVersion() {
		return ismobile;
	}

	protected void setWritelog(boolean writelog) {
		this.writelog = writelog;
	}

	public ServiceManager(ClientConnector client) {
		this.client = client;
		lines = new Vector();
		timerTasks = new HashMap();
		serviceProperties = new HashMap();
		fileLoader = new FileLoader(this, 2);
		// For an application named "Foo", homedir is the user's home plus "/.foo". mkdir creates
		// only the last level, and its result is printed, not checked.
		homedir = new File(System.getProperty("user.home") + "/."
				+ client.getApplicationName().toLowerCase());
		System.err.println("ServiceManager homedir : " + homedir);
		if (!homedir.exists()) {
			System.err.println("ServiceManager homedir.mkdir() : "
					+ homedir.mkdir());
		}
		contacts = new HashMap();
		sessions = new HashMap();
		tmpFiles = new HashMap();
		contactgroups = new HashMap();
		// properties.ser is read from homedir first, then from its parent. Any failure, such as a
		// missing file or a different type, ends in an empty map.
		try {
			localProperties = (Map) loadObject(new File(homedir,
					"properties.ser"));
		} catch (Exception e) {
			try {
				localProperties = (Map) loadObject(new File(homedir
						.getParentFile(), "properties.ser"));
			} catch (Exception ee) {
				localProperties = new HashMap();
			}
		}
		String osname = System.getProperty("os.name").toLowerCase();
		// Mobile means os.name is exactly "ios" or the VM is Dalvik.
		ismobile = "ios".equalsIgnoreCase(osname)
				|| "dalvik".equalsIgnoreCase(System.getProperty("java.vm.name"));
		
		// The CallKit adapter is created only when os.name contains "ios" and the arch is not
		// x86_64. Every other case, the iOS x86_64 case included, turns writelog on instead.
		if (osname.indexOf("ios") != -1 && !"x86_64".equals(System.getProperty("os.arch"))) {
			lineEventListener = new CallKitAdapter(this);
		}

		else {
			writelog = true;
		}
		
		// The logger is linked before the first toLog call below.
		MyLogger.getInstance().setServiceManager(this);
		toLog(this + " created");
	}

	protected void setServerAddress(String url) {
		fileLoader.setServer(url, null);
	}

	protected void setServerConnector(ServerConnector server) {
		// server is assigned before initProperties runs.
		this.server = server;
		initProperties();
	}

	protected void applicationStateChanged(boolean resumed) {
		// The loop runs only on resume, and it moves lines in state 4 to state 9. A pause leaves
		// every line unchanged.
		for (int i = 0; resumed && i < lines.size(); i++) {
			LineInfo line = lines.get(i);
			if (line.getState() == 4) {
				line.setState(9);
			}
		}
	}

	protected void networkConnectionChanged() {
		// No reconnect while any call is active.
		if (!hasActiveCalls()) {
			reconnect();
		}
	}

	protected File getHomeDir() {
		return homedir;
	}

	private void setUserDir(String username, String subname) {
		// Everything from the first ':' on is dropped. For example, "user:5060" with subname "x"
		// gives homedir/user/x.
		int n = username.indexOf(':');
		if (n != -1) {
			username = username.substring(0, n);
		}
		username += "/" + subname;
		filedir = new File(homedir, username);
		if (!filedir.exists()) {
			filedir.mkdirs();
		}
	}

	/**
	 * The same secret serves as the stored pass and as the key for loadObjects. Loading runs only
	 * while numbers is null. A null secret keeps the previous pass and loads with null.
	 */
	public void userRegistered(String secret) {
		this.online = true;
		
		if (secret != null) {
			this.pass = secret.toCharArray();
		}
		if (numbers == null) {
			loadObjects(secret != null ? secret.toCharArray() : null);
		}
	}

	/**
	 * Loads the cached profile, contacts, sessions and groups from filedir/objects.ser and
	 * rebuilds the number index. Any Throwable resets the cache to empty maps and skips the
	 * indexing.
	 */
	private void loadObjects(char[] pass) {
		File f = new File(filedir, "objects.ser");
		String enc = (String) localProperties.get(ENCRYPT_DATA);
		toLog("loadObjects alg=" + enc + " pass=" + pass + " file=" + f
				+ " size=" + f.length() + " local="
				+ localProperties.get(LOCAL_COPY));
		try {
			if (enc != null) {
				// The return leaves numbers null, so a later userRegistered call with a name tries
				// again.
				if (pass == null) {
					return;
				}
				loadKeyStore(pass);
			}
			// numbers is set before the LOCAL_COPY check, so the early return below still counts
			// as loaded.
			numbers = new Hashtable();
			// With local copy turned off, the file is never read and everything starts empty.
			if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) {
				contacts = new HashMap();
				sessions = new HashMap();
				contactgroups = new HashMap();
				lastSavedTime = 0;
				return;
			}
			Map map = (Map) loadObject(f, enc);
			// timestamp and delta are optional. A missing key keeps the current value.
			Number ts = (Number) map.get("timestamp");
			if (ts != null) {
				lastSavedTime = ts.longValue();
			}
			Number dt = (Number) map.get("delta");
			if (dt != null) {
				deltaTime = dt.longValue();
			}
			myInfo = (ContactInfo) map.get("profile");
			// contacts and sessions are not null-checked. A missing key makes the log line below
			// throw, which ends in the reset branch.
			contacts = (Map) map.get("contacts");
			sessions = (Map) map.get("sessions");
			contactgroups = (Map) map.get("contactgroups");
			if (contactgroups == null) {
				contactgroups = new HashMap();
			}
			toLog("loadObjects: timestamp=" + lastSavedTime + " deltaTime="
					+ deltaTime + " t=" + ts + " contacts=" + contacts.size()
					+ " sessions=" + sessions.size());
		} catch (Throwable e) {
			toLog("loadObjects: " + e);
			resetCache(pass);
			contacts = new HashMap();
			sessions = new HashMap();
			numbers = new Hashtable();
			contactgroups = new HashMap();
			pushmessage = null;
			lastSavedTime = 0;
			deltaTime = 0;
			return;
		}
		// A contact that fails to index is skipped, so one bad entry cannot stop the rest.
		for (Iterator it = contactsIterator(); it.hasNext();) {
			ContactInfo ci = (ContactInfo) it.next();
			try {
				setNumbers(ci);
			} catch (Exception ee) {
				continue;
			}
		}
		// A pending push message is handled once, after the number index is filled, and then
		// cleared.
		if (pushmessage != null) {
			setIncomingMessage(pushmessage);
			pushmessage = null;
		}
		loadSessions();
		checkAvatars();
		toLog("loadObjects OK");
	}

	/**
	 * Sessions are processed in sorted order, with up to 200 messages loaded for each. An error
	 * stops the remaining sessions and is only logged.
	 */
	private void loadSessions() {
		try {
			List sessions = getSorted(sessionsIterator());
			for (int i = 0; i < sessions.size(); i++) {
				SessionInfo session = (SessionInfo) sessions.get(i);
				loadMessages(session, 200, true, 0);
				String id = session.getSessionId();
				if (id != null) {
					File ava = new File(client.getAvatarsDir(), id);
					// Empty avatar files are ignored.
					if (ava.exists() && ava.length() > 0) {
						session.setImageFile(ava);
					}
				}
			}
		} catch (Throwable e) {
			toLog("loadSessions: " + e);
		}
	}

	private void checkAvatars() {
		for (Iterator it = contactsIterator(); it.hasNext();) {
			ContactInfo ci = (ContactInfo) it.next();
			File f = new File(client.getAvatarsDir(), ci.getImageId());
			if (!f.exists() && ci.getLocalId() != null) {
				// Fallback avatar name: the local id plus "ava".
				f = new File(client.getAvatarsDir(), ci.getLocalId() + "ava");
			}
			if (f.exists() && f.length() > 0) {
				ci.setImageFile(f);
			}
		}
	}

	/**
	 * Deletes the cache and drops the key store before reloading the key store from pass. A reload
	 * failure is only logged, and keyStore stays null.
	 */
	private void resetCache(char[] pass) {
		deleteCache();
		keyStore = null;
		if (pass != null) {
			try {
				loadKeyStore(pass);
			} catch (Exception e) {
				toLog("loadKeyStore - " + e);
				e.printStackTrace();
			}
		}
	}

	private void setNumbers(ContactInfo ci) {
		// Deleted contacts are never indexed.
		if (ci.isDeleted()) {
			return;
		}

		String userId = ci.getUserID();
		if (userId != null) {
			numbers.put(userId, ci);
		}
		// BLF contacts are indexed by user id only.
		if (ci.isBlf()) {
			return;
		}
		String ext = (String) ci.getProperty("extension");
		if (ext == null) {
			// "extension" takes precedence over "ext".
			ext = (String) ci.getProperty("ext");
		}
		if (ext != null) {
			numbers.put(ext, ci);
		}
		String cc = client.getCountryCode();
		List list = getPhoneNumbers(ci);
		for (int j = 0; j < list.size(); j++) {
			String number = (String) list.get(j);
			ContactInfo previousOwner = this.numbers.put(number, ci);
			// keep the previous owner of the number if it is more reachable than this one
			if (previousOwner != null && !previousOwner.equals(ci) && previousOwner.getState() != ContactInfo.STATE_UNDEFINED
					&& ci.getState() == ContactInfo.STATE_UNDEFINED || previousOwner != null && !previousOwner.equals(ci)
							&& previousOwner.getStatus() >= 4
							&& ci.getStatus() < 4) {
				// Since && binds before ||, the old owner is restored when either (old state is
				// not -1 and new state is -1) or (old status is at least 4 and new status is below
				// 4). In that case, no normalized key is added for this contact.
				this.numbers.put(number, previousOwner);
			} else if (cc != null) {
				// The normalized form is indexed as well, but only when a country code is known.
				this.numbers.put(normalizePhoneNumber(number, cc), ci);
			}
		}
	}

	private void removeNumbers(ContactInfo ci) {
		String userId = ci.getUserID();
		if (userId != null) {
			numbers.remove(userId);
		}
		String ext = (String) ci.getProperty("extension");
		if (ext != null) {
			numbers.remove(ext);
		}
		String cc = client.getCountryCode();
		List list = getPhoneNumbers(ci);
		for (int j = 0; j < list.size(); j++) {
			String number = (String) list.get(j);
			numbers.remove(number);
			if (cc != null) {
				numbers.remove(normalizePhoneNumber(number, cc));
			}
		}
	}

	public boolean isInternalNumber(String number) {
		// The field is read once into a local. It stays null until objects are loaded, which makes
		// the result false.
		Map<String, ContactInfo> numbers = this.numbers;
		if (numbers == null) {
			return false;
		}
		ContactInfo ci = numbers.get(number);
		// Only user or phone contacts count as internal.
		return ci != null && (ci.isUser() || ci.isPhone());
	}
	
	/**
	 * Saves are debounced: the first call schedules one write 3000 ms later, and calls made while
	 * it is pending only move lastSavedTime forward. The previous timestamp is kept so a failed
	 * write can roll it back. The timestamp only advances when online in a session that started
	 * online.
	 */
	private void saveObjects() {
		if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) return;
		lastSavedTimeBak = lastSavedTime;
		if (online && startedOnline) lastSavedTime = getServerTime();
		if (saveTask == null) {
			saveTask = new TimerTask() {

				@Override
				public void run() {
					new Thread()
					{
						public void run() {
							saveObjects_();
							saveTask = null;
						}
					}.start();
				}
			};
			try {
				Utils.getTimer().schedule(saveTask, 3000);
			} catch (Exception e) {
				toLog("saveObjects() - " + e);
			}
		}
	}
	
	private void saveObjects_(){
		if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) return;
		Map map = new HashMap();
		map.put("profile", myInfo);
		map.put("contacts", contacts);
		map.put("sessions", sessions);
		map.put("timestamp", lastSavedTime);
		map.put("delta", new Long(deltaTime));
		map.put("contactgroups", contactgroups);
		toLog("saveObjects timestamp="+lastSavedTime);
		try {
			File file = new File(filedir, "objects.ser");
			saveObject(file, map, (String)localProperties.get(ENCRYPT_DATA));
			toLog("saveObjects file="+file+" size="+file.length());
		} catch (Throwable e) {
			toLog("saveObjects: " + e);
			// Rolling back keeps connectionSet asking the server for events from the last
			// timestamp that was actually written, so nothing is skipped after a failed save.
			lastSavedTime = lastSavedTimeBak;
		}
	}
	
	protected Iterator contactsIterator() {
		synchronized (contacts) {
			// Iterates a snapshot taken under the lock, so callers need no lock and cannot hit
			// concurrent modification. contacts must be a HashMap for this cast.
			return ((Map<String, ContactInfo>)((HashMap)contacts).clone()).values().iterator();
		}
	}
	
	protected Iterator sessionsIterator() {
		synchronized (sessions) {
			return ((Map<String, SessionInfo>)((HashMap)sessions).clone()).values().iterator();
		}
	}
	
	private void saveAllMessages() {
		saveObjects_();
		synchronized (sessions) {
			for (SessionInfo session : sessions.values()) 
				try {
					saveObject(new File(filedir, session.getSessionId()), 
							   session.getMessages(), 
							   (String)localProperties.get(ENCRYPT_DATA));
				} catch (Exception e) {
					toLog(session + " saveSessionMessages sessionid=" + session.getSessionId() + " error=" + e);
				}
		}
	}
	
	/**
	 * Returns null when there is no id or no file. Returns an empty list when the file cannot be
	 * read, so callers then overwrite that file.
	 */
	private List loadSessionMessages(SessionInfo session) {
		if (session.getSessionId() == null) return null;
		File file = new File(filedir, session.getSessionId());
		if (!file.exists()) return null;
		try {
			return (List)loadObject(file, (String)localProperties.get(ENCRYPT_DATA));
		} catch (Exception e) {
			toLog("loadSessionMessages: " + e);
			return new ArrayList();
		}
	}
	
	private void saveSessionMessages(SessionInfo session, List<MessageInfo> messages) {
		if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) return;
		if (messages.isEmpty() || !sessions.containsKey(session.getSessionId())) return;
		synchronized (session) {
			List stored = loadSessionMessages(session);
			// Without a stored file, the session's whole in-memory list is written as is.
			if (stored == null)
				stored = session.getMessages();
			else {
				//update messages
				for (int i = 0; i < messages.size(); i++) {
					MessageInfo m = messages.get(i);
					// Messages with status 8 are removed rather than merged. Matching uses
					// MessageInfo.equals.
					if (m.getStatus() == 8)
						stored.remove(messages.get(i));
					else {
						int j = stored.indexOf(m);
						if (j == -1)
							stored.add(m);
						else
							stored.set(j, m);
					}
				}
				//sort messages
				try {
					Collections.sort(stored);
				} catch (Exception e) {
					// If sorting fails, nothing is written.
					return;
				}
			}
			try {
				saveObject(new File(filedir, session.getSessionId()), stored, (String)localProperties.get(ENCRYPT_DATA));
				toLog(session + " saveSessionMessages " + messages.size() + " stored="+ stored.size());
			} catch (Exception e) {
				toLog(session + " saveSessionMessages sessionid=" + session.getSessionId() + " error=" + e);
				e.printStackTrace();
			}
		}
	}
	
	private void saveSessionMessage(SessionInfo session, MessageInfo message) {
		if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) return;
		synchronized (session) {
			List stored = loadSessionMessages(session);
			if (stored == null) stored = new Vector();
			int i = stored.indexOf(message);
			if (i == -1) {
				stored.add(message);
				// Only when a new message is appended does the message before it lose its menu.
				// Replacing an existing message leaves menus alone.
				if (stored.size() > 1) {
					MessageInfo pmsg = (MessageInfo)stored.get(stored.size() - 2);
					if (pmsg instanceof MenuInfo) ((MenuInfo)pmsg).removeMenu();
				}
			}
			else stored.set(i, message);
			try {
				saveObject(new File(filedir, session.getSessionId()), stored, (String)localProperties.get(ENCRYPT_DATA));
			} catch (Exception e) {
				toLog("saveSessionMessage: " + e);
			}
		}
	}
	
	private void removeSessionMessages(SessionInfo session, List<MessageInfo> messages) {
		if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) return;
		synchronized (session) {
			List stored = loadSessionMessages(session);
			if (stored == null) return;
			// A null list clears all stored messages of the session.
			if (messages == null)
				stored.clear();
			else
				for (int i = 0; i < messages.size(); i++)
					stored.remove(messages.get(i));
			try {
				saveObject(new File(filedir, session.getSessionId()), stored, (String)localProperties.get(ENCRYPT_DATA));
			} catch (Exception e) {
				toLog("removeSessionMessages: " + e);
			}
		}
	}
	
	private void removeSessionMessage(SessionInfo session, MessageInfo message) {
		if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) return;
		synchronized (session) {
			List stored = loadSessionMessages(session);
			if (stored == null) return;
			stored.remove(message);
			try {
				saveObject(new File(filedir, session.getSessionId()), stored, (String)localProperties.get(ENCRYPT_DATA));
			} catch (Exception e) {
				toLog("removeSessionMessage: " + e);
			}
		}
	}
	
	private void removeAllMessages() {
		synchronized (sessions) {
			for (SessionInfo session : sessions.values()) {
				session.removeAllMessages();
				new File(filedir, session.getSessionId()).delete();
			}
		}
	}
	
	/**
	 * Re-encrypts local data when the encryption setting changes. It returns only if newenc is
	 * non-null and unchanged. With both null it still runs and rewrites everything.
	 */
	private void restoreAll(String oldenc, String newenc) throws Exception {
		if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) return;
		if (newenc != null && newenc.equals(oldenc)) return;
		toLog("restoreAll oldenc="+oldenc+" newenc="+newenc+" keyStore="+keyStore+" pass="+pass);
		// The key store must be loaded before any decrypt or encrypt below.
		if (keyStore == null) {
			loadKeyStore(pass);
		}
		saveObjects_();
		synchronized (sessions) {
			for (SessionInfo session : sessions.values()) {
				File file = session.getImageFile();
				if (file != null && file.exists()) restore(file, oldenc, newenc);
				file = new File(filedir, session.getSessionId());
				if (!file.exists()) continue;
				try {
					// With no messages in memory, the cutoff is now, so every stored message is
					// kept. Otherwise only stored messages older than the first in-memory one are
					// prepended. This relies on the stored list being sorted by time.
					Long ts = System.currentTimeMillis();
					MessageInfo first = session.getFirstMessage();
					if (first != null) 
						ts = first.getTime();
					List stored = (List)loadObject(file, oldenc);
					if (stored != null) {
						List<MessageInfo> messages = new ArrayList<MessageInfo>();
						for (int i = 0; i < stored.size(); i++) {
							MessageInfo m = (MessageInfo)stored.get(i);
							if (m.getTime() >= ts) break;
							messages.add(m);
						}
						session.addMessages(messages, false);
					}
					List<MessageInfo> messages = session.getMessages();
					for (int i = 0; i < messages.size(); i++) {
						MessageInfo m = messages.get(i);
						if (m instanceof FileInfo) restore((FileInfo)m, oldenc, newenc);
					}
					// The merged in-memory list replaces the file, written with the new setting.
					saveObject(file, messages, newenc);
				} catch (Exception e) {
					toLog(session + " saveSessionMessages sessionid=" + session.getSessionId() + " error=" + e);
				}
			}
		}
		synchronized (contacts) {
			for (ContactInfo contact : contacts.values()) {
				File file = contact.getImageFile();
				if (file != null && file.exists()) restore(file, oldenc, newenc);
			}
		}
		File file = myInfo.getImageFile();
		if (file != null && file.exists()) restore(file, oldenc, newenc);
	}
	
	private void restore(FileInfo info, String oldenc, String newenc) {
		// The flag changes only when the file was actually rewritten.
		if (restore(info.getFile(), oldenc, newenc))
			info.setProperty("file-encrypted", newenc != null);
	}
	
	/**
	 * Returns true if the file was replaced by its decrypted copy or re-encrypted. A decrypted
	 * copy already in tmpFiles is reused instead of decrypting again. Any exception deletes the
	 * file.
	 */
	private boolean restore(File file, String oldenc, String newenc) {
		boolean res = false;
		if (file != null && file.exists()) {
			try {
				if (oldenc != null) {
					File f = tmpFiles.get(file.getPath());
					if (f == null) {
						f = decrypt(file, oldenc);
					}
					if (file.delete())
						if (f.renameTo(file)) res = true;
				}
				if (newenc != null) {
					saveFile(file, file, newenc);
					res = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
				file.delete();
			}
			toLog("restore="+res+" file="+file);
		}
		return res;
	}
	
	public String getApplicationName() {
		return client.getApplicationName();
	}
	
	public void setSystemSoundsDir(String soundsdir) {
		server.setSystemSoundsDir(soundsdir);
	}
	
	public Map sendCommand(String em, String command, Map params) throws Exception {
		return fileLoader.sendCommand(em, command, params);
	}
	
	public Object sendCommand(String command, Map params) throws Exception {
		// Default timeout is 10000 ms.
		return sendCommand(command, params, 10000);
	}
	
	public Object sendCommand(String command, Map params, long timeout) throws Exception {
		// When offline but still connecting, waits up to 5 s for connectionSet's notifyAll and
		// then re-checks.
		if (!online) {
			if (server.isConnecting()) {
				synchronized (this) {
					wait(5000);
				}
			}
			if (!online) throw new IllegalStateException("NotConnected");
		}
		return server.sendCommand(command, params, timeout);
	}
	
	public void sendIndication(String command, Map params) throws Exception {
		if (!online) {
			if (server.isConnecting()) {
				synchronized (this) {
					wait(5000);
				}
			}
			if (!online) throw new IllegalStateException("NotConnected");
		}
		server.sendIndication(command, params);
	}
	
	protected void processCommand(String command, Map params) throws Exception {
		toLog("processCommand "+command);
		if (command.equals("state")) {
			processState(params);
		} else if (command.equals("callinfo")) {
			processCallInfo(params); 
		} else if (command.equals("events")) {
			processEvents(params);
		} else if (command.equals("message")) {
			processMessage(params);
		} else if (command.equals("command")) {
			processCommand(params);
		} else if (command.equals("delivery")) {
			messageDelivered(params);
		} else if (command.equals("read")) {
			messageRead(params);
		} else if (command.equals("typing") || command.equals("messageTyped")) {
			messageTyped(params);
		} else if (command.equals("conferenceStart")) {
			processConferenceStart(params);
		} else if (command.equals("conferenceStop")) {
			processConferenceStop(params);
		} else if (command.equals("conferenceUpdate")) {
			processConferenceUpdate(params);
		} else if (command.equals("terminate")) {
			terminate(params);
		} else if (command.equals("trunkState")) {
			trunkState(params);
		} else if (command.equals("sessionUpdated")) {
			sessionUpdated(params);
		} else if (command.equals("sessionDeleted")) {
			sessionDeleted(params);
		} else if (command.equals("imageChanged")) {
			imageChanged(params);
		} else if (command.equals("messageUpdated")) {
			messageUpdated(params);
		} else if (command.equals("messageDeleted")) {
			messageDeleted(params);
		} else if (command.equals("contactRequested")) {
			contactRequested(params);
		} else if (command.equals("contactAccepted")) {
			contactAccepted(params);
		} else if (command.equals("contactRejected")) {
			contactRejected(params);
		} else if (command.equals("contactCreated")) {
			contactCreated(params);
		} else if (command.equals("contactUpdated")) {
			contactUpdated(params);
		} else if (command.equals("contactDeleted")) {
			contactDeleted(params);
		} else if (command.equals("voiceRecording")) {
			// If the indication is not applied, it is retried once after one second.
			if (!setRecordingIndication(params)) {
				Thread.sleep(1000);
				setRecordingIndication(params);
			}
		} else if (command.equals("conferenceCreated")) {
			conferenceCreated(params);
		} else if (command.equals("conferenceDeleted")) {
			conferenceDeleted(params);
		} else if (command.equals("conferenceUpdated")) {
			conferenceUpdated(params);
		} else if (command.equals("conferenceUpdateRequest")) {
			conferenceUpdateRequest(params);
		} else if (command.equals("contactGroupCreated") ||
				   command.equals("contactGroupUpdated") ||
				   command.equals("contactGroupDeleted")) {
			setContactGroup(params);
		} else if (command.equals("serviceContactDeleted")) {
			serviceContactDeleted(params);
		} else
			client.commandReceived(command, params);
	}
	
	public LinePane createLinePane(String lineName, LineEventListener lineEventListener) {
		LineInfo line = new LineInfo(lineName);
		lines.add(line);
		line.addLineEventListener(lineEventListener);
		// Each line gets its own listener plus the shared one, if one is set.
		if (this.lineEventListener != null) line.addLineEventListener(this.lineEventListener);
		return line;
	}
	
	public boolean getLocalConferenceMode() {
		return localConfmode;
	}
	
	protected List<LineInfo> getLines() {
		return lines;
	}
	
	public List<String> getLineNames() {
		List<String> list = new Vector<String>();
		for (int i = 0; i < lines.size(); i++) list.add(lines.get(i).getName());
		return list;
	}
	
	public LineInfo getLine(String name) {
		for (int i = 0; i < lines.size(); i++)
			if (name.equals(lines.get(i).getName())) return lines.get(i);
		return null;
	}
	
	protected long getLocalTime(long serverTime) {		
		// deltaTime is local minus server time. With deltaTime 2000, server time 1000 maps to
		// local 3000, and getServerTime does the reverse.
		return serverTime + deltaTime;
	}
	
	protected long getLocalTimeOffset() {		
		return deltaTime;
	}
	
	protected long getServerTime() {
		return System.currentTimeMillis() - deltaTime;
	}
	
	public void connectionSet() {
		// online is set and waiters in sendCommand/sendIndication are woken before the resync
		// below, so commands can run while events are still loading.
		server.connectionSet();
		online = true;
		synchronized (this) {
			notifyAll();
		}
		toLog("connectionSet lastSavedTime="+lastSavedTime+" startedOnline="+startedOnline+
			  " state="+(myInfo != null ? myInfo.getState() : null));
		if (startedOnline) {
			// Restores the last known state. A state of 0 is replaced with 1.
			if (myInfo != null && myInfo.getState() != 0)
				stateChanged(myInfo.getState());
			else
				stateChanged(1);
			client.connectionSet();
			if (lastSavedTime > 0) {
				// Fetch events from one second before the last save so events near that boundary
				// are not missed; handlers see those duplicates again.
				long since = lastSavedTime - 1000;
				long timeout = isMobileVersion() ? 10 * 60000 : 60000;
				// Retries every 500 ms while online. Each failure rewinds both saved timestamps to
				// the request time. Once the last registration is older than the timeout (10 min
				// on mobile, 1 min otherwise), the client goes offline.
				while (online) {
					try {
						Thread.sleep(500);
						getEvents(since);
						break;
					} catch (Exception e) {
						toLog(e);
						lastSavedTime = since;
						lastSavedTimeBak = since;
						if (System.currentTimeMillis() - server.getLastRegistrationTime() > timeout) {
							online = false;
							break;
						}
					}
				}
			}
		}
		// Unsent items are only rescheduled if the resync did not drop the connection.
		if (online) setUnsentTask(5000);
	}
	
	public void connectionLost() {
		online = false;
		client.stateChanged(0);
		// States 3 and 4 are kept across a connection loss; all others become 0.
		if (myInfo != null && myInfo.getState() != 3 && myInfo.getState() != 4)
			myInfo.setState(0);
		toLog("connectionLost");
	}
	
	public String getUserId() {
		return myInfo != null ? myInfo.getUserID() : null;
	}
	
	public String getUserExtension() {
		if (myInfo == null) return null;
		String ext = (String)myInfo.getProperty("extension");
		// Prefers the extension property and falls back to ext.
		if (ext == null) ext = (String)myInfo.getProperty("ext");
		return ext;
	}
	
	public int getUserState() {
		return myInfo != null ? myInfo.getState() : 0;
	}
	
	public ConnectionInfo getConnectionInfo() {
		return server.getConnectionInfo();
	}
	
	public void unregister() {
		server.unregister(true);
	}
	
	public void deleteTmpDir() {
		// Only top-level entries are deleted; a non-empty subdirectory stays.
		File[] files = client.getTempDir().listFiles();
		if (files != null) {
			int n = 0;
			for (int i = 0; i < files.length; i++) {
				if (files[i].delete()) n++;
			}
			toLog("deleteTmpDir delete "+n+" files from "+files.length);
		}
	}
	
	public void deleteUser(String termid) throws Exception {
		// Local data is removed before the server command, so it is gone even if the command
		// fails.
		deleteCache();
		filedir.delete();
		new File(homedir, "properties.ser").delete();
		Map params = new HashMap();
		if (termid != null) params.put("termid", termid);
		sendCommand("deleteUser", params);
	}
	
	private void deleteCache() {
		deleteTmpDir();
		removeAllMessages();
		clearDir(filedir);
		clearDir(client.getCacheDir());
		clearDir(client.getFilesDir());
	}
	
	/**
	 * Deletes files recursively but keeps the directories. The count includes nested files. A null
	 * dir returns 0 without logging.
	 */
	private int clearDir(File dir) {
		int n = 0;
		if (dir == null) return 0;
		File [] files = dir.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					n += clearDir(files[i]);
				} else {
					if (files[i].delete()) n++;
				}
			}
		}
		toLog("delete "+n+" files from "+dir);
		return n;
	}
	
	protected void reloadObjects() throws Exception {
		toLog("reloadObjects");
		Map params = new HashMap();		
		// since 0 requests a full load. The cache file is deleted only after the server answered,
		// so a failed request keeps the old cache.
		params.put("since", new Integer(0));
		params.put("termid", client.getTerminalId());
		params.put("devinfo", client.getTerminalInfo());
		params.put("type", localProperties.get(TERMINAL_TYPE));
		Map map = (Map)sendCommand("loadObjects", params);
		new File(filedir, "objects.ser").delete();
		// Timestamps are reset before initObjects so the following save writes the fresh state
		// with a new timestamp.
		lastSavedTimeBak = lastSavedTime = 0L;
		initObjects(map);
		saveObjects();
		client.initOk();
		toLog("reloadObjects OK");
	}
	
	public Map findLogin(String em, String login) throws Exception {
		Map params = new HashMap();
		params.put("login", login);
		return sendCommand(em, "findLogin", params);
	}
	
	public Map signUp(String em, Map params) throws Exception {
		// An existing login is closed and its terminal password dropped before registering again.
		if (userlogin != null) {
			onExit(false, false);
			localProperties.remove("termpass");
			startedOnline = false;
			userlogin = null;
		}
		String method;
		// Any of code, callback or oauth means the second registration step. Note that the
		// caller's params map is modified.
		if (params.containsKey("code") || params.containsKey("callback") || params.containsKey("oauth"))
			method = "registrationComplete";
		else
			method = "registrationRequest";
		if (method.equals("registrationRequest")) {
			params.put("termid", client.getTerminalId());
			params.put("devinfo", client.getTerminalInfo());
			params.put("language", Locale.getDefault().getLanguage());
		}
		else if (params.containsKey("oauth"))
			params.put("termid", client.getTerminalId());
		params.put("country", Locale.getDefault().getCountry());
		toLog("signUp method="+method+" params="+params);
		Map map = sendCommand(em, method, params);
		// termpass is removed from the result before logging and stored as a char array.
		String termpass = (String)map.remove("termpass");
		if (termpass != null) {
			localProperties.put("termpass", termpass.toCharArray());
			saveProperties();
		}
		Integer code = (Integer)map.get("code");
		// A result code of 0 creates the user's profile from the reply.
		if (code != null && code.intValue() == 0)
			myInfo = new ContactInfo(map, true);
		toLog("signUp result="+map+" myInfo="+myInfo);
		return map;
	}
	
	public Map getQRCodeInfo(File file) throws Exception {
		Map params = new HashMap();
		params.put("file", file);
		return sendCommand("shell.provider.example/support", "getQRCodeInfo", params);
	}
	
	public Map codeRequest(String em, Map params) throws Exception {
		return sendCommand(em, "codeRequest", params);
	}
	
	public Map resetPassword(String em, Map params) throws Exception {
		return sendCommand(em, "resetPassword", params);
	}
	
	public int signIn(String server) throws Exception {
		return signIn(server, false);
	}


    public int signIn(String server, boolean saveAccount) throws Exception {
        if (server == null) {
            server = (String) localProperties.get("server");
        }
        if (server == null) return 0;
        if (online && hasActiveCalls() && !saveAccount) {
            return 2;
        }
        String login;
        char[] pass;
        char[] termpass = (char[]) localProperties.get("termpass");
        if (termpass != null) {
            login = client.getTerminalId();
            pass = termpass;
        } else {
            login = (String) localProperties.get("login");
            pass = (char[]) localProperties.get("password");
        }
        Boolean signout = (Boolean) localProperties.get("signout");
        toLog("signIn login=" + login + " password=" + pass + " signout=" + signout);
        if (login == null) return 0;
        if (pass == null) return 1;
        if (signout != null) return 1;
        serverAddr = server;
        userlogin = (String) localProperties.get("login");
        if (userlogin == null) userlogin = login;
        setUserDir(server, userlogin);
        if ((numbers == null) && (localProperties.get(ENCRYPT_DATA) == null)) {
            if (!signIn(login, pass)) throw new Exception("Forbidden");
            new Thread() {
                public void run() {
                    loadObjects(null);
                }
            }.start();
        }
        boolean online = signIn(server, login, pass, (String) localProperties.get("proxy"), saveAccount);
        if (online) {
            if (startedOnline) return 2;
            // wait up to 10 seconds for the local copy to be loaded
            if (lastSavedTime == -1) {
                int i = 0;
                while (i++ < 50) {
                    Thread.sleep(200);
                    if (lastSavedTime != -1) break;
                }
            }
            if (localProperties.get(ENCRYPT_DATA) == null && lastSavedTime > 0) {
                new Thread() {
                    public void run() {
                        try {
                            initOnline(true);
                        } catch (Exception ex) {
                            toLog(ex);
                            initOffline(pass);
                            client.initError("CommunicationError");
                        }
                    }
                }.start();
                return 3;
            }
            try {
                initOnline(true);
                return 2;
            } catch (Exception e) {
                toLog(e);
                unregister();
                return 1;
            }
        }
        if (!Boolean.FALSE.equals(localProperties.get(LOCAL_COPY)) && localProperties.get(ENCRYPT_DATA) == null) {
            if (!signIn(login, pass) || !initOffline(pass)) {
                throw new Exception("Forbidden");
            }
            return 2;
        }
        return 1;
    }

    public boolean logIn(String server, String login, char[] pass, String proxy, boolean firstEntry) throws Exception {
        String err;
        if (server == null) throw new Exception("InvalidServer");
        if (userlogin != null && (!userlogin.equals(login) || !server.equals(serverAddr))) {
            onExit(true, false);
            localProperties.remove("termpass");
            startedOnline = false;
            numbers = null;
            lastSavedTime = 0;
        }
        userlogin = login;
        serverAddr = server;
        setUserDir(server, userlogin);
        char[] termPass = (char[]) localProperties.get("termpass");
        String terminalId;
        if (termPass != null && new String(termPass).equals(new String(pass)) && login.equals(localProperties.get("login"))) {
            terminalId = client.getTerminalId();
        } else {
            terminalId = login;
        }
        if ("".equals(proxy)) proxy = null;
        if (signIn(server, terminalId, pass, proxy, true)) {
            saveCredentials(server, login, pass, proxy, firstEntry);
            try {
                initOnline(true);
                return true;
            } catch (Exception e) {
                toLog(e);
                unregister();
                err = "CommunicationError";
            }
        } else {
            err = "NotConnected";
        }
        if ((numbers != null) && (!Boolean.FALSE.equals(localProperties.get(LOCAL_COPY)))) {
            if (signIn(terminalId, pass)) {
                saveCredentials(server, login, pass, proxy, firstEntry);
                if (initOffline(pass)) return true;
            }
        }
        throw new Exception(err);
    }

    private boolean signIn(String server, String login, char[] pass, String proxy, boolean firstEntry) throws Exception {
        boolean ok = signIn_(server, login, pass, proxy, firstEntry);
        if (!ok && proxy != null && proxy.length() > 0)
            ok = signIn_(server, login, pass, null, firstEntry);
        return ok;
    }

    private boolean signIn_(String server, String login, char[] pass, String proxy, boolean firstEntry) throws Exception {
        toLog("signIn login=" + login + " pass=" + pass + " domain=" + server + " proxy=" + proxy);
        try {
            this.pass = pass;
            this.server.register(server, login, pass, proxy, client.getProductTitle(), firstEntry);
            return true;
        } catch (Exception e) {
            client.stateChanged(0);
            String msg = e.getMessage();
            toLog("signIn: " + msg);
            toLog(e);
            String reportUrl = "reports.example/bugreport/" + server.substring(0, server.indexOf('.') != -1 ? server.indexOf('.') : server.length()) + "-" + login + "-" + client.getTerminalId() + ".txt";
            try {
                sendLog(reportUrl);
            } catch (Exception e2) {
            }
            if (msg != null && ("Forbidden".equals(msg) || "Unauthorized".equals(msg) ||
                    "Registration limit reached".equals(msg) || msg.contains("certificate")))
                throw e;
            return false;
        }
    }

    private boolean signIn(String login, char[] pass) {
        char[] termpass = (char[]) localProperties.get("termpass");
        if (termpass != null && login.equals(client.getTerminalId()) && String.valueOf(pass).equals(String.valueOf(termpass))) {
            return true;
        } else {
            char[] savedpass = (char[]) localProperties.get("password");
            if (savedpass != null && login.equals(localProperties.get("login")) && String.valueOf(pass).equals(String.valueOf(savedpass))) {
                return true;
            } else if (localProperties.get("passwords") != null) {
                Map passwords = (Map) localProperties.get("passwords");
                String savedpassword = (String) passwords.get(login);
                if (savedpassword != null) {
                    try {
                        return savedpassword.equals(hash(new String(pass)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        }
        return false;
    }

    protected void initProfile(Map profile) {
        toLog("initProfile: myInfo=" + myInfo + " " + profile);
        String termpass = (String) profile.remove("termpass");
        String pass = (String) profile.remove("password");
        ContactInfo myInfo = new ContactInfo(profile, true);
        File imgFile = null;
        if (this.myInfo != null) {
            if (this.myInfo.equals(myInfo)) {
                imgFile = this.myInfo.getImageFile();
                myInfo.setProperty("trunks", this.myInfo.getProperty("trunks"));
            }
        }
        long imgTime = myInfo.getImageTimestamp();
        if (imgTime > 0 && (imgFile == null || imgFile.lastModified() < imgTime)) {
            imgFile = new File(client.getAvatarsDir(), myInfo.getUserID() + "ava");
            loadFile(NAME_AVATAR, imgFile, myInfo);
        }
        myInfo.setImageFile(imgFile);
        this.myInfo = myInfo;
        String country = (String) profile.get("country");
        if (country != null) client.setCountryCode(country);
        ConnectionInfo con = server.getConnectionInfo();
        fileLoader.setServer(con.getServer(), con.getProxy());
        fileLoader.setUsername(con.getAuthName());
        fileLoader.setPassword(con.getPassword());
        if (termpass != null) {
            localProperties.put("termpass", termpass.toCharArray());
            if (con.getAuthName().equals(client.getTerminalId())) {
                server.setRegistrationPassword(termpass);
            }
            fileLoader.setUsername(client.getTerminalId());
            fileLoader.setPassword(termpass);
            toLog("registered auth=" + con.getAuthName() + " termid=" + client.getTerminalId());
        }
        if (pass != null) {
            fileLoader.setUsername(getUserId());
            fileLoader.setPassword(pass);
        }
        if (Boolean.TRUE.equals(this.myInfo.getProperty("norecents"))) {
            try {
                setProperty("includesCallsInRecents", Boolean.valueOf(false));
            } catch (Exception e) {
            }
        }
        Object accepted = this.myInfo.getProperty("acceptedCNs");
        if (accepted != null) {
            try {
                setProperty("acceptedCNs", accepted);
            } catch (Exception e) {
            }
        }
        toLog("initProfile " + this.myInfo + " termid=" + client.getTerminalId() + " status=" + this.myInfo.getStatus() + " state=" + this.myInfo.getState());
    }

    protected void initObjects(Map results) throws Exception {
        Object obj = results.get("service");
        if (obj != null) {
            serviceProperties = (Map) obj;
            Integer mod = (Integer) serviceProperties.get("mod");
            if (mod != null) {
                if ((mod.intValue() & 0x40) != 0) {
                    localProperties.put("application_mode", "channels");
                } else if ((mod.intValue() & 0x1000) != 0) {
                    localProperties.put("application_mode", "internal");
                } else if ((mod.intValue() & 0x80) == 0) {
                    localProperties.put("application_mode", "phones");
                }
            }
            Boolean encryption = (Boolean) serviceProperties.get("encryption");
            if (encryption != null) {
                localProperties.put(ENCRYPT_DATA, encryption.booleanValue() ? "AES" : null);
            }
            Boolean localCopy = (Boolean) serviceProperties.get(LOCAL_COPY);
            if (localCopy != null) {
                localProperties.put(LOCAL_COPY, localCopy);
            }
        } else {
            localProperties.remove("application_mode");
            localProperties.remove(ENCRYPT_DATA);
            localProperties.put(LOCAL_COPY, Boolean.valueOf(true));
        }
        Long systime = (Long) results.get("systime");
        if (systime != null) {
            deltaTime = System.currentTimeMillis() - systime.longValue();
            localProperties.put("deltaTime", Long.valueOf(deltaTime));
        }
        Boolean showStatus = (Boolean) localProperties.get("showstatus");
        initProfile((Map) results.get("profile"));
        Object obj_tr = results.get("trunks");
        if (obj_tr != null) {
            myInfo.setProperty("trunks", obj_tr);
        }
        obj_tr = results.get("devices");
        if (obj_tr != null) {
            myInfo.setProperty("devices", obj_tr);
        }
        initContacts((List) results.get("contacts"));
        toLog("Init Contacts " + contacts.size());
        initSessions((List) results.get("sessions"));
        toLog("Init Sessions " + sessions.size());
        checkSessions();
        Object obj_grp = results.get("contactgroups");
        if (obj_grp != null) {
            initContactGroups((List) obj_grp);
        }
        String stun = (String) results.get("stunserver");
        if (stun != null) {
            server.setStun(stun);
        }
        Object obj_confs = results.get("confs");
        if (obj_confs != null) {
            setConferenceStates((List) obj_confs);
        }
        Object obj_psp = results.get("providers");
        if (obj_psp != null) {
            this.providers = (List) obj_psp;
        }
        Object obj_tn = results.get("tones");
        if (obj_tn != null) {
            ToneGenerator.setTones((List) obj_tn);
        }
        synchronized (this) {
            notifyAll();
        }
        saveProperties();
    }

    protected void initOnline(boolean init) throws Exception {
        long lastTime = lastSavedTime;
        toLog("initOnline since " + lastTime);
        Map params = new HashMap();
        if (lastTime > 0 || !Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) {
            params.put("since", Long.valueOf(lastTime));
        }
        params.put("termid", client.getTerminalId());
        params.put("devinfo", client.getTerminalInfo());
        params.put("type", localProperties.get(TERMINAL_TYPE));
        params.put("signin", init ? Boolean.TRUE : Boolean.FALSE);
        Map results = (Map) sendCommand("loadObjects", params);
        if (myInfo != null && lastTime > 0) {
            Map profile = (Map) results.get("profile");
            // another user is signed in: reload everything and drop the cache
            if (!myInfo.getUserID().equals(profile.get("userid"))) {
                params.put("since", Integer.valueOf(0));
                toLog("initOnline since 0");
                results = (Map) sendCommand("loadObjects", params);
                deleteCache();
                myInfo = null;
                contacts = new HashMap();
                sessions = new HashMap();
                numbers = new Hashtable();
                contactgroups = new HashMap();
                lastTime = 0;
                lastSavedTimeBak = 0;
                lastSavedTime = 0;
            }
        }
        initObjects(results);
        if (lastTime == 0) {
            initLoad(0);
        } else {
            final long dt = lastTime;
            new Thread(new Runnable() {
                public void run() {
                    initLoad(dt);
                }
            }).start();
        }
        startedOnline = true;
        client.initOk();
        toLog("initOnline OK");
    }

    private void initLoad(long lastTime) {
        try {
            if (lastTime > 0 || !Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) {
                loadMessages(null, lastTime, 0, 0);
            }
            lastSavedTimeBak = lastSavedTime;
            lastSavedTime = getServerTime();
            saveObjects_();
        } catch (Exception e) {
            toLog(e);
        }
        loadAvatars();
    }

    protected boolean initOffline(final char[] pass) {
        if (numbers == null) loadObjects(pass);
        if (this.myInfo == null) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        if (this.myInfo == null) {
            return false;
        }
        // stays offline until the reconnect attempt completes without an error
        new Thread(new Runnable() {
            public void run() {
                offline = true;
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
                while (true) {
                    try {
                        client.stateChanged(0);
                        if (server.tryReconnect()) {
                            initOnline(false);
                            setUnsentTask(1000);
                        }
                        break;
                    } catch (Exception ex) {
                        toLog(ex);
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                    }
                }
                offline = false;
            }
        }).start();
        toLog("Inited Offline");
        return true;
    }

    public boolean isOffline() {
        return offline;
    }

    public void saveCredentials(String server, String login, char[] pass, String proxy, boolean firstEntry) {
        this.localProperties.put("server", server);
        this.localProperties.put("proxy", proxy);
        this.localProperties.put("login", login);
        this.localProperties.put("savepass", Boolean.valueOf(firstEntry));
        if (firstEntry) {
            this.localProperties.put("password", pass);
        } else {
            this.localProperties.remove("password");
        }
        this.localProperties.remove("signout");
        Map passwords = (Map) this.localProperties.get("passwords");
        if (passwords == null) {
            passwords = new HashMap();
            this.localProperties.put("passwords", passwords);
        }
        try {
            passwords.put(this.userlogin, hash(new String(pass)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        saveProperties();
    }

    public SessionInfo getSessionInfo(String sessionId) {
        return sessions.get(sessionId);
    }

    public SessionInfo getSession(ContactGroup cg) {
        SessionInfo pi;
        String sid = cg.getSessionId();
        if (sid != null) {
            pi = sessions.get(sid);
        } else {
            pi = null;
        }
        if (pi == null) {
            try {
                Map results;
                if (cg.isPermanent()) {
                    results = loadGroupSession(cg.getId());
                } else {
                    results = loadSession(cg.getId());
                }
                if (results.isEmpty()) return null;
                pi = createSession(results);
                sessions.put(pi.getSessionId(), pi);
                client.sessionCreated(pi);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return pi;
    }

    protected SessionInfo getSession(String pid) {
        SessionInfo pi = sessions.get(pid);
        if (pi == null) {
            try {
                if (pid == null) {
                    throw new NullPointerException();
                }
                Map results = loadSession(pid);
                if (!results.isEmpty()) {
                    pi = createNewSession(results);
                }
            } catch (Exception ex) {
                toLog(ex);
            }
        }
        return pi;
    }

    protected SessionInfo getSessionForSMS(String phone) {
        ContactInfo contact = findContactByPhoneNumber(phone);
        if (!contact.isGlobal()) {
            try {
                contact = getContactInfo(contact);
            } catch (Exception e) {
                toLog("getSessionForSMS: " + e);
            }
        }
        SessionInfo pi = findSession(contact);
        toLog("getSessionForSMS " + phone + " contact=" + contact + " valid=" + contact.isGlobal() + " session=" + pi);
        if (pi == null && contact.isGlobal()) {
            pi = loadSession(contact);
        }
        if (pi == null) {
            pi = new SessionInfo();
            pi.setStatus(contact.isUser() ? 0 : -4);
            List parties = new ArrayList();
            parties.add(contact);
            pi.setParties(parties);
        }
        return pi;
    }

    protected SessionInfo getSessionByPhoneNumber(String p, String domain) {
        if (myInfo == null) {
            synchronized (this) {
                try {
                    wait(1500);
                } catch (InterruptedException ex) {
                }
            }
        }
        if (p.startsWith("CHANNEL")) {
            String contactId = p.substring(7);
            ContactInfo ci = numbers.get(contactId);
            if (ci != null) {
                try {
                    ci = (ContactInfo) ci.clone();
                } catch (Exception e) {
                }
            } else {
                ci = findContact(contactId);
            }
            ci.setStatus(ContactInfo.STATUS_CHANNEL);
            SessionInfo psv = new SessionInfo();
            psv.addParty(ci);
            return psv;
        }
        SessionInfo pi;
        if ((p.length() > 20) && (p.indexOf('@') == -1)) {
            if (p.startsWith("P")) {
                p = p.substring(1);
            }
            pi = sessions.get(p);
            if (pi == null) {
                pi = findSessionByDialogId(p);
            }
        } else {
            pi = null;
        }
        if (pi == null) {
            ContactInfo contact = findContactByPhoneNumber(p, domain);
            if (!contact.isGlobal() || contact.isSlot()) {
                try {
                    contact = getContactInfo(contact);
                } catch (Exception e) {
                    toLog("getSessionByPhoneNumber: " + e);
                }
            }
            SessionInfo pi_ = findSession(contact);
            toLog("findSession=" + pi_);
            pi = pi_ != null ? pi_ : contact.isGlobal() ? loadSession(contact) : null;
            if (pi == null) {
                int status = contact.getState() != ContactInfo.STATE_UNDEFINED ? SessionInfo.SESSION_STATUS_CLIENT : SessionInfo.SESSION_STATUS_EXT;
                List parties_ = new ArrayList();
                parties_.add(contact);
                try {
                    pi = createSession(parties_, null, status);
                } catch (Exception e) {
                    toLog("getSessionByPhoneNumber: " + e);
                }
                if (pi == null) {
                    pi = new SessionInfo();
                    pi.addParty(contact);
                    pi.setStatus(status);
                }
            }
        }
        return pi;
    }

    protected SessionInfo findSessionByDialogId(String pid) {
        Iterator i = sessionsIterator();
        while (i.hasNext()) {
            SessionInfo pi = (SessionInfo) i.next();
            if (pid.equals(pi.getDialogId())) return pi;
        }
        try {
            Map params = new HashMap();
            params.put("dialogid", pid);
            Map map = (Map) sendCommand("getSession", params);
            if (map.isEmpty()) return null;
            SessionInfo sinf = createSession(map);
            synchronized (sessions) {
                sessions.put(sinf.getSessionId(), sinf);
            }
            return sinf;
        } catch (Exception e) {
            ResourceStore.error("findSessionByDialogId", e);
        }
        return null;
    }

    protected SessionInfo getSessionInfoByMessageId(String messageId) {
        Iterator i = sessionsIterator();
        while (i.hasNext()) {
            SessionInfo pi = (SessionInfo) i.next();
            try {
                MessageInfo mi = pi.getMessage(messageId);
                if (mi != null) return pi;
            } catch (Exception e) {
            }
        }
        return null;
    }

    protected MessageInfo getMessageInfo(String messageId) {
        Iterator i = sessionsIterator();
        while (i.hasNext()) {
            SessionInfo pi = (SessionInfo) i.next();
            MessageInfo mi = pi.getMessage(messageId);
            if (mi != null) return mi;
        }
        return null;
    }

    protected MessageInfo getMessageInfo(String messageId, String sessionId) {
        return getMessageInfo(messageId, sessions.get(sessionId));
    }

    protected MessageInfo getMessageInfo(String messageId, SessionInfo pi) {
        if (pi == null) return null;
        return pi.getMessage(messageId);
    }

    protected void removeMessageInfo(String messageId) {
        Iterator i = sessionsIterator();
        while (i.hasNext()) {
            SessionInfo pi = (SessionInfo) i.next();
            MessageInfo mi = pi.removeMessage(messageId);
            if (mi != null) {
                removeSessionMessage(pi, mi);
                return;
            }
        }
    }

    protected SessionInfo findSession(Collection<ContactInfo> parties) {
        Iterator i = sessionsIterator();
        while (i.hasNext()) {
            SessionInfo pi = (SessionInfo) i.next();
            if (pi.equalsContacts(parties)) return pi;
        }
        return null;
    }

    protected SessionInfo findSession(ContactInfo ci) {
        SessionInfo result = null;
        Iterator i = sessionsIterator();
        while (i.hasNext()) {
            SessionInfo pi = (SessionInfo) i.next();
            int status = pi.getStatus();
            if (status >= SessionInfo.SESSION_STATUS_REMOVED && status != SessionInfo.SESSION_STATUS_NOTAUTH) continue;
            List parties = pi.getParties();
            if (parties.size() == 1 && ci.equals(parties.get(0))) {
                if (ci.getId().equals(((ContactInfo) parties.get(0)).getId()) &&
                        (pi.getStatus() <= SessionInfo.SESSION_STATUS_CLIENT))
                    return pi;
                result = pi;
            }
        }
        return result;
    }

    public int putFile(FileInfo fi) throws Exception {
        return fileLoader.putFile(fi.getFilename(), fi.getFile(), fi);
    }

    public int putFile(String name, File file) throws Exception {
        return fileLoader.putFile(name, file, null);
    }

    public int putFile(String name, File file, FileInfo fi) throws Exception {
        return fileLoader.putFile(name, file, fi);
    }

    public int putContactImage(ContactInfo ci) throws Exception {
        return putFile(ci.equals(myInfo) ? NAME_AVATAR : ci.getGlobalId(), getAvatar(ci));
    }

    public int setVoicemailPrompt(File file) throws Exception {
        return fileLoader.putFile(VMAIL_GREETING, file, null);
    }
	
	public void deleteAvatar() throws Exception {
		File file = new File(client.getAvatarsDir(), getUserId() + "ava");
		file.delete();
		deleteFile(getUserId() + "-$AVATAR$");
	}
	
	public void deleteFile(String id) throws Exception {
		Map params = new HashMap();
		params.put("id", id);
		server.sendIndication("deleteFile", params);
	}
	
	public void deleteFiles() throws Exception {
		Map params = new HashMap();
		server.sendIndication("deleteFiles", params);
	}
	
	/**
	 * CallWaiting false forces 1 incoming line. true raises the server maximum to at least 2 (1
	 * becomes 2, 4 stays 4). When the key is absent, lines are not touched.
	 */
	public void setOwnerProperties(Map features) throws Exception {
		myInfo.setProperty("features", features);
		sendIndication("setProfile", myInfo.getProperties());
		Boolean b = (Boolean) features.get("CallWaiting");
		if (b != null) {
			int lines = server.getMaxIncomingLines();
			if (!b.booleanValue()) {
				lines = 1;
			} else if (lines < 2) {
				lines = 2;
			}
			setProperty("Incoming lines", lines, true);
		}
	}
	
	/**
	 * Falls back to the cached features when fetching the profile fails. A missing CallWaiting
	 * counts as true and is written back into the result.
	 */
	public Map getOwnerProperties() {
		Map features;
		try {
			Map profile = getProfile(new HashMap());
			features = (Map) profile.get("features");
		} catch (Exception e) {
			features = myInfo.getPropertiesMap("features");
		}
		Boolean b = (Boolean) features.get("CallWaiting");
		if (b == null) {
			b = Boolean.TRUE;
		}
		int lines = server.getMaxIncomingLines();
		if (!b.booleanValue()) {
			lines = 1;
		} else if (lines < 2) {
			lines = 2;
		}
		try {
			setProperty("Incoming lines", lines, true);
		} catch (Exception e) {
			// If the property action fails, the line count still reaches the server.
			server.setMaxIncomingLines(lines);
		}
		features.put("CallWaiting", b);
		myInfo.setProperty("features", features);
		return features;
	}
	
	public void setAssistentPhone(String number) throws Exception {
		Map props = new HashMap();
		if (number == null) {
			number = myInfo.getNumber();
		}
		props.put("followme", number);
		sendIndication("setProfile", props);
	}
	
	public void answerCall(String line, boolean videoMode) {
		server.answerCall(line, videoMode);
	}
	
	public void rejectCall(LineInfo lineInfo) {
		server.rejectCall(lineInfo.getName());
	}
	
	public void dropCall(LineInfo lineInfo) {
		server.dropCall(lineInfo.getName());
	}
	
	public void dropCall(LineInfo lineInfo, String number) {
		server.dropCall(lineInfo.getName(), number);
	}
	
	protected void makeCall(ContactInfo contactInfo, boolean videoMode) {
		// Users, phones and channels keep the video flag in one call. Other contacts go to the
		// video or plain variant.
		if (contactInfo.isUser() || contactInfo.isPhone() || contactInfo.isChannel()) {
			makeCall(contactInfo.getNumber(), videoMode);		
		} else {
			if (videoMode) {
				makeVideoCall(contactInfo.getNumber());
			} else {
				makeCall(contactInfo.getNumber());
			}
		}
	}
	
	public void makeConferenceCall(String number, boolean videoMode) {
		makeCall(number, videoMode);
	}
	
	public void transferCall(LineInfo lineInfo) {
		// Any line state other than 1 drops the call instead of transferring it.
		if (lineInfo.getState() != 1) {
			server.dropCall(lineInfo.getName());
		} else {
			server.transferCall2(lineInfo.getName());
		}
	}
	
	public void transferCall(ContactInfo contactInfo) {
		String number;
		// Slots transfer to their park number, others to their extension, falling back to the
		// contact number. Unlike the string overloads, no normalization is applied.
		if (!contactInfo.isSlot()) {
			number = (String) contactInfo.getProperty("extension");
		} else {
			number = (String) contactInfo.getProperty("park");
		}
		if (number == null) {
			number = contactInfo.getNumber();
		}
		server.transferCall(number);
	}
	
	public void transferCall(String number) {
		number = normalizePhoneNumber(number, client.getCountryCode());
		server.transferCall(number);
	}
	
	public void transferCall(String number, String lineName) {
		number = normalizePhoneNumber(number, client.getCountryCode());
		server.transferCall(number, lineName);
	}
	
	public void transferCall(String number, LineInfo lineInfo) {
		transferCall(number, lineInfo.getName());
	}
	
	public void holdCall() {
		server.holdCall();
	}
	
	public void holdCall(String line) {
		server.holdCall(line);
	}
	
	public void resumeCall() {
		server.resumeCall();
	}
	
	public void resumeCall(String line) {
		server.resumeCall(line);
	}
	
	public void makePushCall(SessionInfo info) {
		makeCall("wss:P" + info.getSessionId(), false);
	}
	
	public void setActiveLine(String line) {
		server.setActiveLine(line);		
	}

	public void processActionCommand(String line, String selector) {
		server.processMenuCommand(line, selector);
	}
	
	public void processActionKey(char key) {
		server.processKey(key);
	}
	
	public void showLineActionMenu(String line, int x, int y) {
		server.lineActionMenu(line, x, y);
	}
	
	public void callToConference(String number) {
		number = getTrunkNumber(number, null);
		server.callToConference(number);
	}
	
	public void joinToConference(ContactInfo contactInfo) {
		String number = contactInfo.getNumber();
		// Status below 4 dials the primary phone through a trunk. Otherwise the contact number is
		// used unchanged.
		if (contactInfo.getStatus() < 4) {
			number = contactInfo.getPrimaryPhoneNumber();
			number = getTrunkNumber(number, null);
		}
		server.callToConference(number);
	}
	
	public void joinToConference(String confNumber) {
		server.joinToConference(confNumber);
	}

	public String startSelectorConference(String number, boolean video) {
		return server.startSelectorConference(number, video);		
	}
	
	public void addConferenceSpeaker(String confId, String remoteID) {
		server.addConferenceSpeaker(confId, remoteID);
	}
	
	public void removeConferenceSpeaker(String confId, String remoteID) {
		server.removeConferenceSpeaker(confId, remoteID);
	}
	
	public void setConferenceMainSpeaker(String confId, String remoteID) {
		server.setConferenceMainSpeaker(confId, remoteID);
	}
	
	public void setConferenceSpeakersMode(int mode, String confId) {
		server.setConferenceSpeakersMode(mode, confId);
	}
	
	public void setConferencePromptMode(int mode, String confId) {
		server.setConferencePromptMode(mode, confId);
	}
	
	public void setConferenceLayoutMode(int mode, String confId) {
		server.setConferenceLayoutMode(mode, confId);
	}
	
	public void setConferenceViewMode(int mode, String confId) {
		server.setConferenceViewMode(mode, confId);
	}
	
	public void setConferenceLayout(int cols, String confId) {
		server.setConferenceLayout(cols, confId);
	}
	
	public int getConferenceControlActions(int mode, int type, String confId) {
		return server.getConferenceControlActions(mode, type, confId);
	}
	
	public void setConferenceControl(int action, String confId) {
		server.setConferenceControl(action, confId);
	}

	public void setConferenceBitrate(int bitrate, String confId) {
		server.setConferenceBitrate(bitrate, confId);
	}
	
	public boolean hasActiveCalls() {
		return server.getLines().getActiveLinesCount() > 0;
	}
	
	public String[] getCaptureDeviceNames() {
		return server.getCaptureDeviceNames();
	}
	
	public List getCameraFormats(String deviceName) {
		return server.getCameraFormats(deviceName);
	}

	public String getCaptureFormat() {
		return server.getCaptureFormat();
	}
	
	public void setCaptureChannel(String deviceName, String captureFormat, String bitrate) throws Exception {
		server.setCaptureChannel(deviceName, captureFormat, bitrate);			
	}
	
	public String setCaptureChannel(String deviceName, boolean async) throws Exception {
		return server.setCaptureChannel(deviceName, async);			
	}
	
	public boolean isCapturing() {
		return server.isCapturing();
	}
	
	public void setCapturing(boolean capturing) {
		server.setCapturing(capturing);
	}
	
	public void setVideoMode(int videoMode) {
		server.setVideoMode(videoMode);
	}
	
	public int getVideoMode() {
		return server.getVideoMode();
	}
	
	public void startVideo() {
		server.startVideo();
	}
	
	public void stopVideo() {
		server.stopVideo();
	}
	
	public void setDisplayChannel(DisplayPane display) {
		server.getDevice().setDisplayChannel(display);
	}
	
	public void setLocalView(DisplayPane display) {
		server.getDevice().setLocalView(display);
	}

	public void setAudioSessionState(boolean active) {
		server.setAudioSessionState(active);
	}
	
	public void setAudioPlaybackChannel(String name) throws Exception {
		server.setAudioPlaybackChannel(name);
	}
	
	public String getAudioPlaybackChannel() {
		return server.getAudioPlaybackChannel();
	}
	
	public void setAudioPagingChannel(String name) throws Exception {
		server.setAudioPagingChannel(name);
	}
	
	public String getAudioPagingChannel() {
		return server.getAudioPagingChannel();
	}
	
	public void setAudioCaptureChannel(String name) throws Exception {
		server.setAudioCaptureChannel(name);
	}
	
	public String getAudioCaptureChannel() {
		return server.getAudioCaptureChannel();
	}
	
	public int getFileDuration(File file) {
		return server.getFileDuration(file);
	}
	
	public boolean playFile(File file, int offset, int msec, String target) throws Exception {
		return server.playFile(file, offset, msec, target);
	}
	
	public void playTone(String tone, boolean toRinger) {
		server.playTone(tone, toRinger);
	}

	public void stopPlay(String line) {
		server.stopPlay(line);
	}

	public void stopPlayRing() {
		server.stopPlayRing();
	}

	public void startRecord(OutputStream os) {
		server.startRecord(os);
	}

	public void stopRecord() {
		server.stopRecord();
	}

	public void onMute(boolean mute) {
		this.server.setMute(mute);	
	}
	
	public void setMute(boolean mute) {
		// Only unmuting informs the CallKitAdapter, before the server is changed. onMute never
		// touches the adapter.
		if (!mute) {
			LineEventListener listener = this.lineEventListener;
			if (listener instanceof CallKitAdapter) {
				((CallKitAdapter) listener).unmute();
			}
		}
		this.server.setMute(mute);	
	}
	
	public boolean getMute() {
		return server.getMute();	
	}

	public void setVAD(boolean vad) {
		server.setVAD(vad);
	}
	
	public void setPlaybackLevel(float level) {
		server.setPlaybackLevel(level);
	}

	public float getPlaybackLevel() {
		return server.getPlaybackLevel();
	}
	
	public float getRingLevel() {
		return server.getRingLevel();
	}

	public void setRingLevel(float level) {
		server.setRingLevel(level);
	}
	
	public void setRecordLevel(float level) {
		server.setRecordLevel(level);
	}
	
	public float getRecordLevel() {
		return server.getRecordLevel();
	}
	
	public Object getServiceProperty(String name) {
		return serviceProperties.get(name);
	}
	
	public void setDeviceProperties() throws Exception {
		server.setDeviceProperties(localProperties);
	}
	
	public Map getProperties() {
		return localProperties;
	}
	
	public Object getProperty(String name) {
		// Read from the user settings, not local properties, and defaults to true.
		if (name.equals("showavatar")) {
			Object avatar = myInfo.getSettings().get(name);
			if (avatar == null) {
				avatar = Boolean.TRUE;
			}
			return avatar;
		}
		return localProperties.get(name);
	}
	
	public void setProperty(String name, Object value) throws Exception {
		setProperty(name, value, false);
	}
	
	/**
	 * The value is stored before any action runs, so it stays stored even if the action throws. It
	 * is saved to disk only when save is true and nothing threw.
	 */
	public void setProperty(String name, Object value, boolean save) throws Exception {
		toLog("setProperty " + name + "=" + value);
		Object old = localProperties.put(name, value);
		checkPropertyAction(name, value);
		if (name.equals("showstatus")) {
			// true publishes state 1 and false state 4.
			sendStateIndication(((Boolean) value).booleanValue() ? 1 : 4, "", -1, (String) localProperties.get("termid"));
		} else if (name.equals("Ring device")) {
			server.setAudioPagingChannel((String) value);
		} else if (name.equals("Speaker device")) {
			server.setAudioPlaybackChannel((String) value);
		} else if (name.equals("Microphone device")) {
			server.setAudioCaptureChannel((String) value);
		} else if (name.equals("VAD")) {
			server.setVAD(((Boolean) value).booleanValue());
		} else if (name.equals("Incoming lines")) {
			server.setMaxIncomingLines(((Integer) value).intValue());
		} else if (name.equals("Ring tone")) {
			server.setRingtone((String) value);
		} else if (name.equals("Play Ringtone")) {
			server.setRingMode(((Integer) value).intValue());
		} else if (name.equals(TERMINAL_TYPE)) {
			setTerminalType(((Integer) value).intValue());
		} else if (name.equals("sharedocs")) {
			// stored only, no further action
		} else if (name.equals(EXPORT_CONTACTS)) {
			if (value.equals(Boolean.FALSE)) {
				removeContacts();
			}
		} else if (name.equals("showavatar")) {
			setUserProperty(name, value);
		} else if (name.equals("push_message")) {
			// null is stored as an empty message. Push messages show only while the message is
			// empty.
			if (value == null) {
				value = "";
			}
			setUserProperty(name, value);
			localProperties.put("showpushmessages", Boolean.valueOf(value.toString().length() == 0));
		} else if (name.equals(LOCAL_COPY)) {
			// Turning local copy off clears the cache and the options that depend on it. These
			// direct puts trigger none of their own actions. Turning it on again after false saves
			// all messages.
			if (Boolean.FALSE.equals(value)) {
				deleteCache();
				localProperties.put("sharedocs", false);
				localProperties.put("savetogallery", false);
				localProperties.put(ENCRYPT_DATA, null);
			} else if (Boolean.FALSE.equals(old)) {
				saveAllMessages();
			}
		} else if (name.equals(ENCRYPT_DATA)) {
			// Receives both the previous and the new key.
			restoreAll((String) old, (String) value);
		} else if (name.equals("includesCallsInRecents")) {
			LineEventListener listener = this.lineEventListener;
			if (listener instanceof CallKitAdapter) {
				((CallKitAdapter) listener).includeCallsInRecents((Boolean) value);
			}
		} else if (name.equals("ringtoneSound")) {
			LineEventListener listener = this.lineEventListener;
			if (listener instanceof CallKitAdapter) {
				((CallKitAdapter) listener).setRingtoneSound((String) value);
			}
		}
		
		if (save) {
			saveProperties();
		}
	}
	
	/**
	 * The local settings change first and are restored to the old value (null included) if sending
	 * fails, so the local copy follows what the server accepted.
	 */
	private void setUserProperty(String name, Object value) throws Exception {
		Map settings = myInfo.getSettings();
		Object old = settings.get(name);
		settings.put(name, value);
		Map props = new HashMap();
		props.put("settings", settings);
		try {
			sendIndication("setUserInfo", props);
		} catch (Exception e) {
			settings.put(name, old);
			throw e;
		}
	}
	
	private void checkPropertyAction(String name, Object value) throws Exception {
		if (name.equals("Autoanswer")) {
			setAllowAutoanswer();
		} else if (name.equals("Autoanswer On") || name.equals("Autoanswer Off")) {
			setTimerTask(name, value);
			setAllowAutoanswer();
		} else if (name.equals(TERMINAL_TYPE)) {
			server.setAutoanswerMode(((Integer) value).intValue());
		} else if (name.equals("acceptedCNs")) {
			System.setProperty(name, String.valueOf(value));
		}
	}
	
	private void setShareDocs(boolean v) {
		if (client.getFilesDir().equals(client.getDocumentsDir())) {
			return;
		}
		if (!v) {
			File path = client.getDocumentsDir();
			File[] list = path.listFiles();
			for (int i = 0; i < list.length; i++) {
				File file = new File(client.getFilesDir(), list[i].getName());
				list[i].renameTo(file);
			}
		}
	}
	
	/**
	 * Failures are only logged, so callers cannot tell whether the save happened.
	 */
	public void saveProperties() {
		File file = new File(homedir, "properties.ser");
		try {
			saveObject(file, localProperties);
			file.setWritable(true, true);
		} catch (Exception e) {
			toLog("saveProperties - " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * Replays only checkPropertyAction for each stored property, not the actions in setProperty.
	 * The first exception ends the loop, and deltaTime is then not loaded.
	 */
	public void initProperties() {
		try {
			toLog("localProperties=" + localProperties);
			for (String name : (Set<String>) localProperties.keySet()) {
				Object value = localProperties.get(name);
				checkPropertyAction(name, value);
			}
			Number v = (Number) localProperties.get("deltaTime");
			if (v != null) {
				deltaTime = v.longValue();
			}
		} catch (Throwable e) {
			toLog("initProperties - " + e.getLocalizedMessage());
		}
	}
	
	public void onError(String message) {
		fileLoader.setUsername(null);
		client.initError(message);
	}
	
	public boolean onExit(boolean unreg) {
		return onExit(unreg, true);
	}
	
	/**
	 * Returns true only when sign-out finished. It returns false when, with confirmation, the
	 * client is still offline after a 3-second grace period, or when the server does not confirm
	 * the exit within 5 seconds.
	 */
	public boolean onExit(final boolean unreg, final boolean confirm) {
		toLog("onExit unreg=" + unreg + " confirm=" + confirm + " online=" + online);
		server.clearLines();
		if (Boolean.FALSE.equals(localProperties.get(LOCAL_COPY))) {
			deleteCache();
		} else {
			deleteTmpDir();
		}
		// If unreg is false or there is no owner info, the server is only unregistered. Lines have
		// already been cleared and the cache or temp dir already deleted above.
		if (unreg && myInfo != null) {
			if (confirm) {
				if (!online) {
					try {
						Thread.sleep(3000);
					} catch (Exception e) {
					}
				}
				// Checked again after the sleep, so a connection that comes back within 3 seconds
				// still allows a confirmed sign-out.
				if (!online) {
					return false;
				}
			}
			server.unregister(true);
			if (confirm) {
				// Same monitor as setExited. Testing exited inside the lock means a notifyAll that
				// came before wait() is not lost.
				synchronized (this) {
					if (!exited) {
						try {
							wait(5000);
						} catch (InterruptedException e) {
						}
					}
				}
			} else {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
			toLog("onExit unreg=" + unreg + " status=" + myInfo.getStatus() + " exited=" + exited + " c=" + confirm);
			// No exit confirmation: the session is handed back to reconnection and nothing is
			// saved or cleared.
			if (!exited && confirm) {
				new Thread() {
					public void run() {
						server.tryReconnect();
					}
				}.start();
				return false;
			}
			server.closeAudioLines();
			if (saveTask != null) {
				saveTask.cancel();
				saveTask = null;
			}
			// Keeps the previous save time before it is overwritten with server time.
			lastSavedTimeBak = lastSavedTime;
			lastSavedTime = getServerTime();
			fileLoader.setUsername(null);
			saveObjects_();
			numbers = null;
			localProperties.put("signout", Boolean.TRUE);
			saveProperties();
			// Reset so the next confirmed sign-out waits for a fresh exit notice.
			exited = false;
			return true;
		} else {
			server.unregister(unreg);
			return true;
		}
	}
	
	/**
	 * Wakes a confirmed onExit waiting on this object.
	 */
	public void setExited() {
		synchronized (this) {
			exited = true;
			notifyAll();
		}
	}
	
	public void reconnect() {
		server.reconnect();
	}
	
	public void onWakeUp() {
		try {
			server.resetAudioLines();
		} catch (Exception e) {
			toLog(e);
		}
		boolean sign = !online;
		long now = System.currentTimeMillis();
		toLog("onWakeUp online=" + online + " now=" + now + " lastSavedTime=" + lastSavedTime);
		// Missed events are fetched only when online and more than 30000 ms have passed since
		// lastSavedTime. A failed fetch falls back to a full sign-in.
		if (online && now - lastSavedTime > 30000) {
			try {
				getEvents(lastSavedTime);
			} catch (Exception e) {
				toLog(e);
				sign = true;
			}
		}
		
		if (sign) {
			// Sign-in runs on its own thread, so onWakeUp returns without waiting for it.
			new Thread() {
				public void run() {
					try {
						signIn(null);
					} catch (Exception e) {
						toLog(e);
					}
				}
			}.start();
		}
	}
	
	public PhoneDevice getPhoneDevice() {
		return server.getDevice();
	}
	
	public ContactInfo getUserInfo() {
		return getUserInfo(false);
	}
	
	/**
	 * Pauses once for 1 second when nothing is cached. A failed fetch is ignored and the previous
	 * value, possibly null, is returned.
	 */
	public ContactInfo getUserInfo(boolean refresh) {
		if (myInfo == null) {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {				
			}
		}
		if (refresh || myInfo == null) {
			try {
				Map props = new HashMap();
				Map profile = getProfile(props);
				ContactInfo ci = new ContactInfo(profile, true);
				if (myInfo != null) {
					// Image file and trunks are carried over from the previous info, not the
					// fetched profile.
					ci.setImageFile(myInfo.getImageFile());
					ci.setProperty("trunks", myInfo.getProperty("trunks"));
				}
				loadAvatar(ci);
				myInfo = ci;
			} catch (Exception e) {
			}
		}
		return myInfo;
	}
	
	public ContactInfo getOwner() {
		return myInfo;
	}
	
	public String getProductTitle() {
		return client.getProductTitle();
	}
	
	public Map getFallbackMode() {
		return (Map) myInfo.getProperty("fallback");
	}

	public List getEmergencyNumbers() {
		List list = (List) myInfo.getProperty("emergency");
		// A new empty list is returned each time and is not stored in the owner info.
		if (list == null) {
			list = new ArrayList();
		}
		return list;
	}
	
	public List getCustomPages() {
		List list = (List) myInfo.getProperty("custompages");
		if (list == null) {
			list = new ArrayList();
		}
		return list;
	}
	
	public List getContactLinks(ContactInfo contact) {
		List list = new ArrayList();
		Map links = contact.getLinks();
		for (String type : (Set<String>) links.keySet()) {
			String title = getServiceName(type);
			// Link types without a service name are left out.
			if (title == null) {
				continue;
			}
			Map service = new HashMap();
			service.put("title", title);
			service.put("url", links.get(type));
			list.add(service);
		}
		return list;
	}
	
	public String getConsentLink(ContactInfo contact, String profileId) {
		String link = "https://" + localProperties.get("server") +
				"/public/consent.html?basis=2&profileid=" + profileId +
				"&customerid=" + contact.getUserID() + 
				"&userid=" + getUserId();
		return link;

	}
	
	public void uploadCustomerConsent(ContactInfo contact, int basis, File file) throws Exception {
		Map params = new HashMap();
		params.put("customerid", contact.getUserID());
		params.put("basis", basis);
		params.put("file", file);
		fileLoader.postFile("setCustomerConsent", params);
		getContactInfo(contact);
	}
	
	/**
	 * Returns null when the response has no filename header; the temporary file is then left in
	 * place.
	 */
	public File downloadCustomerConsent(ContactInfo contact) throws Exception {
		String line = "consent?customerid=" + contact.getUserID();
		File file = File.createTempFile("aaa", "xxx");
		Map header = new HashMap();
		fileLoader.getFile(line, file, null, header);
		String fileName = (String) header.get("filename");
		if (fileName == null) {
			return null;
		}
		File dir = file.getParentFile();
		// Only the last path component of the header name is used. A name whose canonical parent
		// is not the temp directory gives null.
		File res = new File(dir, new File(fileName).getName());
		if (!dir.getCanonicalFile().equals(res.getCanonicalFile().getParentFile())) {
			return null;
		}
		file.renameTo(res);
		return res;
	}
	
	/**
	 * A missing "Autoanswer" counts as allowed. A schedule only narrows it, and "Autoanswer Off"
	 * must hold the same type as "Autoanswer On". A start of any other type, including null,
	 * leaves the flag as is.
	 */
	private void setAllowAutoanswer() {
		Boolean allow = (Boolean) localProperties.get("Autoanswer");
		if (allow == null) {
			allow = Boolean.TRUE;
		}
		if (allow.booleanValue()) {
			Object start = localProperties.get("Autoanswer On");
			Object stop = localProperties.get("Autoanswer Off");
			// Zero-padded 24-hour "HH:mm" strings compare correctly as text. Both bounds are
			// exclusive, so the start minute itself is outside the window.
			if (start instanceof String && stop instanceof String) {
				String now = DAYTIME_FORMAT.format(new Date());
				String start_ = (String) start;
				String stop_ = (String) stop;
				if (stop_.compareTo(start_) > 0) {
					allow = Boolean.valueOf(now.compareTo(start_) > 0 && now.compareTo(stop_) < 0);					
				} else {
					allow = Boolean.valueOf(now.compareTo(start_) > 0 || now.compareTo(stop_) < 0);
				}
			} else if (start instanceof Number && stop instanceof Number) {
				try {
					// The current time is cut to hours and minutes and parsed back with the same
					// format. Stored numbers must be in that same scale for the comparison to
					// hold.
					long now = DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
					long start_ = ((Number) start).longValue();
					long stop_ = ((Number) stop).longValue();
					if (stop_ > start_) {
						allow = Boolean.valueOf(now > start_ && now < stop_);
					} else {
						allow = Boolean.valueOf(now > start_ || now < stop_);
					}
				} catch (ParseException e) {
					throw new IllegalArgumentException(e.getLocalizedMessage());
				}
			}
		}
		server.setAutoanswerMode(allow.booleanValue() ? 1 : 0);
	}
	
	/**
	 * Sets the mode directly and ignores the stored schedule.
	 */
	protected void setAllowAutoanswer(boolean allow) {
		server.setAutoanswerMode(allow ? 1 : 0);
	}

    class MyTimerTask extends TimerTask {
        private String key;
        MyTimerTask(String key) {
            this.key = key;
        }
        public void run() {
            // "Autoanswer On" enables mode 1 only while the "Autoanswer" property is absent or
            // true. "Autoanswer Off" always sets mode 0.
            if (key.equals("Autoanswer On")) {
                Boolean b = (Boolean)localProperties.get("Autoanswer");
                if (b == null || b.booleanValue()) {
                    server.setAutoanswerMode(1);
                }
            } else if (key.equals("Autoanswer Off")) {
                server.setAutoanswerMode(0);
            }
        }
    }

    /**
     * Cancels any task already under key, so each key has at most one schedule; a null obj only
     * cancels. obj is either a Number in the same millisecond scale that DAYTIME_FORMAT.parse
     * returns, or an "HH:mm" string. The first run comes at the next such time of day, and then it
     * repeats every 24 hours.
     */
    private void setTimerTask(String key, Object obj) {
        TimerTask task = (TimerTask)timerTasks.remove(key);
        if (task != null) {
            task.cancel();
        }
        if (obj != null) {
            try {
                task = new MyTimerTask(key);
                long time = 0;
                if (obj instanceof Number) {
                    time = ((Number)obj).longValue();
                } else {
                    time = DAYTIME_FORMAT.parse((String)obj).getTime();
                }
                // The current time goes through format and parse so that both values share parse's
                // epoch day and time zone and the seconds are dropped. Their difference is then
                // the time left until the target. Example: target "07:30" at 22:15 gives
                // -53,100,000 ms, and adding a day makes it 33,300,000 ms (9h15m). A target equal
                // to the current minute gives 0, so the task runs at once.
                time -= DAYTIME_FORMAT.parse(DAYTIME_FORMAT.format(new Date())).getTime();
                if (time < 0) {
                    time += 24*60*60*1000; // next day
                }
                Utils.getTimer().schedule(task, time, 24*60*60*1000); // per day
                timerTasks.put(key, task);
            } catch (ParseException e) {
                // By this point the old task is already cancelled. The bad value is dropped from
                // localProperties and the parse failure is rethrown as IllegalArgumentException.
                localProperties.remove(key);
                throw new IllegalArgumentException(e.getLocalizedMessage());
            }
        }
    }

    public Object getBillingInfo(Map map) throws Exception {
        return sendCustomCommand("billingExtension", map);
    }

    public void sendDeviceInfo(Map map) throws Exception {
        sendIndication("deviceInfo", map);
    }

    public void sendCustomInfo(Map map) throws Exception {
        sendIndication("customExtension", map);
    }

    public Object getCustomInfo(Map map) throws Exception {
        return sendCustomCommand("customExtension", map);
    }

    private Object sendCustomCommand(String command, Map map) throws Exception {
        return sendCommand(command, map);
    }

    protected Map getProfile(Map map) throws Exception {
        return (Map)sendCommand("getProfile", map);
    }
    protected void initContactGroups(List list) {
        for (Map m : (List<Map>)list) {
            setContactGroup(m);
        }
    }

    /**
     * A map without a name deletes the group with that id. The listener is told after every single
     * map.
     */
    private void setContactGroup(Map map) {
        String id = (String)map.get("id");
        if (map.get("name") != null) {
            contactgroups.put(id, map);
        } else {
            contactgroups.remove(id);
        }
        client.contactGroupsListChanged();
    }

    protected Collection getContactGroupNames() {
        Collection names = new HashSet();
        for (Map map : contactgroups.values()) {
            String name = (String)map.get("name");
            if (name != null) {
                names.add(name);
            }
        }
        return names;
    }

    protected void initContacts(List list) {
        for (Map m : (List<Map>)list) {
            contactChanged(m, false);
        }
    }

    /**
     * Returns the group's own members list when it has one, so changes made by the caller change
     * the group. Otherwise it returns a new empty list that is not stored.
     */
    protected List getContactGroupList(String name) {
        for (Map m : contactgroups.values()) {
            if (name.equals(m.get("name"))) {
                List list = (List)m.get("members");
                return (list == null) ? new ArrayList() : list;
            }
        }
        return new ArrayList();
    }

    /**
     * Only the first group with a matching name is changed, and an id already present is not added
     * again.
     */
    protected void addToGroup(ContactInfo contact, String name) {
        String id = contact.getUserID();
        for (Map m : contactgroups.values()) {
            if (name.equals(m.get("name"))) {
                List list = (List)m.get("members");
                if (!list.contains(id)) {
                    list.add(id);
                }
                break;
            }
        }
    }

    protected void removeFromGroup(ContactInfo contact, String name) {
        for (Map m : contactgroups.values()) {
            if (name.equals(m.get("name"))) {
                List list = (List)m.get("members");
                list.remove(contact.getUserID());
                break;
            }
        }
    }

    public String getContactGroupId(String name) {
        for (Map m : contactgroups.values()) {
            if (name.equals(m.get("name"))) {
                return (String)m.get("id");
            }
        }
        return null;
    }
    /**
     * A skip of -1 or a limit of 0 or less leaves that key out of the request. Known contacts are
     * updated in place and returned as the same instances. Their status -1 is raised to 0, and new
     * contacts start at 0.
     */
    public List<ContactInfo> findContacts(String query, int skip, int limit)
            throws Exception {
        List<ContactInfo> contactslist = new Vector<ContactInfo>();
        Map map = new HashMap();
        map.put("user", query);
        if (skip != -1) {
            map.put("skip", Integer.valueOf(skip));
        }
        if (limit > 0) {
            map.put("limit", Integer.valueOf(limit));
        }
        List list = (List)sendCommand("findContact", map);

        for (int i = 0; i < list.size(); i++) {
            map = (Map)list.get(i);
            ContactInfo contact = new ContactInfo(map);
            ContactInfo other = findContactByUserId(contact.getUserID());
            if (other != null) {
                other.updateProperties(contact.getProperties());
                if (other.getStatus() == -1) {
                    other.setStatus(0);
                }
                contact = other;
            } else {
                contact.setStatus(0);
            }

            contactslist.add(contact);
            Object b = contact.getSettings().get("showavatar");
            // The avatar is loaded unless showavatar is exactly Boolean.FALSE, so a missing
            // setting means show.
            if (!Boolean.FALSE.equals(b)) {
                loadAvatar(contact);
            }
        }
        return contactslist;
    }

    public ContactInfo getContact(String contactId, String typeId)
            throws Exception {
        Map map = new HashMap();
        map.put("id", contactId);
        map.put("owner", typeId);
        map.put("country", client.getCountryCode());

        map = (Map)sendCommand("getContact", map);
        return addContactInfo(new ContactInfo(map), true);
    }

    public void sendContact(ContactInfo contact, SessionInfo session, int exid)
            throws Exception {
        String id = contact.getGlobalId();
        if (id == null) { // if CID unknown - create global CID
            id = createContact(contact, false);
        }
        MessageInfo msg = new MessageInfo();
        msg.setContent(contact.toString() + " <" + id + ">", 10);
        if (exid > 0) {
            msg.setCode(exid);
        }
        sendMessage(msg, session);
    }

    /**
     * The server command runs first, so if it throws, no local credential changes. The connection
     * password changes only when the auth name differs from the terminal id.
     */
    public void changePassword(String currentPassword, String newPassword)
            throws Exception {
        Map map = new HashMap();
        map.put("password", newPassword);
        map.put("oldpass", currentPassword);
        sendCommand("setUserPassword", map);
        ConnectionInfo info = server.getConnectionInfo();
        if (!info.getAuthName().equals(client.getTerminalId())) {
            info.setPassword(newPassword);
        }
        if (currentPassword.equals(fileLoader.getPassword())) {
            fileLoader.setPassword(newPassword);
        }
        Map passwords = (Map)localProperties.get("passwords");
        if (passwords != null) {
            passwords.remove(currentPassword);
            passwords.put(userlogin, hash(newPassword));
        }
        if (keyStore != null) {
            // The key store is saved again under the new password.
            saveKeystore(new File(filedir, ".k"), newPassword.toCharArray());
        }
    }

    public void addUserContact(Map contact) throws Exception {
        Map result = (Map)sendCommand("addUserContact", contact);
        // A nonzero code becomes an exception carrying the server's message.
        int c = ((Integer)result.get("code")).intValue();
        if (c != 0) {
            throw new Exception((String)result.get("message"));
        }
    }

    public void updateUserContact(Map contact) throws Exception {
        sendIndication("updateUserContact", contact);
    }

    public void removeUserContact(Map contact) throws Exception {
        sendIndication("removeUserContact", contact);
    }

    public void updatePersonalInfo(Map map) throws Exception {
        // "file" is taken out before sending, so the File never goes in the indication. An
        // otherwise empty map sends no indication.
        File file = (File)map.remove("file");
        // setUserInfo IND
        toLog("setUserInfo " + map);
        if (!map.isEmpty()) {
            sendIndication("setUserInfo", map);
            myInfo.updateUserDetails(map);
        }
        if (file != null) {
            putFile(NAME_AVATAR, file);
            setAvatar(myInfo, file);
        }
        saveObjects();
    }

    public void setUserProperties(Map map) throws Exception {
        // setUserProperties IND
        sendIndication("setUserProperties", map);
    }

    public List<Map> getDevices() throws Exception {
        List<Map> list = new Vector<Map>();
        List gList = (List)sendCommand("getDevices", new HashMap());
        for (int i = 0; i < gList.size(); i++) {
            list.add((Map) gList.get(i));
        }
        return list;
    }

    public Map getUserInfo(String tid) throws Exception {
        Map map = new HashMap();
        map.put("userid", tid);
        return (Map)sendCommand("getUserInfo", map);
    }

    /**
     * The lookup key is chosen in this order. First the global id, used when the contact is not a
     * slot and either has no serviceid or has a user id. Then the user id. Last the full details,
     * with a freshly computed hash.
     */
    public ContactInfo getContactInfo(ContactInfo contact) throws Exception {
        Map map = new HashMap();

        String id = contact.getGlobalId();
        if (id != null && id.length() > 0 && !contact.isSlot() &&
            (contact.getProperty("serviceid") == null || contact.getUserID() != null)) {

            map.put("id", id);
        } else {
            id = contact.getUserID();
            if (id != null && id.length() > 0) {
                map.put("userid", id);
            } else {
                contact.setHash();

                String name = contact.getName();
                if (name != null && name.length() > 0) {
                    map.put("name", name);
                }
                Map usinfo = contact.getCustomDetailsMap();
                // Custom details take priority, and user details are sent only when there are no
                // custom details.
                if (usinfo.isEmpty()) {
                    usinfo = contact.getUserDetailsMap();
                }
                map.put("extid", contact.getLocalId());
                map.put("usinfo", usinfo);
                map.put("country", client.getCountryCode());
                map.put("status", Integer.valueOf(contact.getStatus()));
                map.put("hash", contact.getHash());
            }
        }

        map = (Map)sendCommand("getContact", map);
        // An empty reply returns the caller's contact unchanged and caches nothing.
        if (map.isEmpty()) {
            return contact;
        } else {
            ContactInfo info = new ContactInfo(map);
            // For a non-slot contact the server copy keeps the local id, merges the caller's data
            // and falls back to the local name when the server name is empty.
            if (!contact.isSlot()) {
                info.setLocalId(contact.getLocalId());
                info.update(contact);

                if ("".equals(info.getName()) && !"".equals(contact.getName())) {
                    info.setName(contact.getName());
                }
            }
            return addContactInfo(info, true);
        }
    }

    public void updateContactStatus(ContactInfo contact, int status)
            throws Exception {
        Map map = new HashMap();
        map.put("id", contact.getGlobalId());
        map.put("userid", contact.getUserID());

        String name = contact.getName();
        if (!"".equals(name)) {
            map.put("name", name);
        }
        map.put("status", Integer.valueOf(status));
        sendIndication("updateContact", map);

        contact.setStatus(status);
        saveObjects();
    }

    /**
     * Only contacts with a global id are sent to the server, and nothing is sent when there are
     * none. The local status still changes for every cached contact.
     */
    public void updateContactsStatus(Collection<ContactInfo> contacts, int status)
            throws Exception {
        Map map = new HashMap();
        Set set = new HashSet();
        for (ContactInfo contact : contacts) {
            String gid = contact.getGlobalId();
            if (gid != null) {
                set.add(gid);
            }
        }
        if (!set.isEmpty()) {
            map.put("ids", set);
            map.put("status", Integer.valueOf(status));
            sendIndication("updateContacts", map);
        }
        for (ContactInfo contact : contacts) {
            ContactInfo c = this.contacts.get(contact.getId());
            if (c != null) {
                c.setStatus(status);
            }
        }
        saveObjects();
    }

    public List<ContactInfo> findContacts(Map map) throws Exception {
        List<ContactInfo> contactslist = new Vector<ContactInfo>();
        List list = (List)sendCommand("findContacts", map);
        for (int i = 0; i < list.size(); i++) {
            map = (Map)list.get(i);
            String userid = (String)map.get("userid");
            ContactInfo contact = findContactByUserId(userid);
            if (contact != null) {
                contact.updateProperties(map);
            } else {
                contact = new ContactInfo(map);
            }
            contactslist.add(contact);
        }
        return contactslist;
    }

    /**
     * "#a # b" gives the tags ["a", "b"]. Input with no tags returns an empty list without any
     * request. If the server search fails, the error is logged and the cached contacts are matched
     * locally.
     */
    public List<ContactInfo> findContactsByTag(String tags) {
        List<String> tagslist = new Vector<String>();
        String[] s = tags.split("#");
        for (int i = 0; i < s.length; i++) {
            String tag = s[i].trim();
            if (tag.length() > 0) {
                tagslist.add(tag);
            }
        }
        if (tagslist.isEmpty()) {
            return new ArrayList<ContactInfo>();
        }
        try {
            Map map = new HashMap();
            map.put("tags", tagslist);
            return findContacts(map);
        } catch (Exception e) {
            ResourceStore.error("findContactsByTag " + tags, e);
        }
        List<ContactInfo> results = new ArrayList<ContactInfo>();
        for (Iterator<ContactInfo> it = contactsIterator(); it.hasNext();) {
            ContactInfo contact = it.next();
            if (contact.hasTag(tagslist)) {
                results.add(contact);
            }
        }
        return results;
    }

    public ContactInfo mergeContacts(ContactInfo contact1, ContactInfo contact2)
            throws Exception {
        Map map = new HashMap();
        map.put("cid1", contact1.getUserID());
        map.put("cid2", contact2.getUserID());
        map = (Map)sendCommand("mergeContacts", map);
        ContactInfo contact = findContactByUserId((String)map.get("userid"));
        setServiceContact(contact);
        return contact;
    }

    /**
     * The contact goes into the cache by local id before the server call, so it stays cached even
     * if createContact fails. The global id returned by the server is stored on the contact.
     */
    public String createContact(ContactInfo contact, boolean permanent)
            throws Exception {
        String id = contact.getLocalId();
        if (null != id) {
            synchronized (contacts) {
                contacts.put(id, contact);
            }
        }
        Map map = new HashMap();
        map.put("id", contact.getGlobalId());
        map.put("name", contact.getName());
        map.put("extid", id);
        map.put("userid", contact.getUserID());
        map.put("usinfo", contact.getCustomDetailsMap());
        map.put("country", client.getCountryCode());
        map.put("hash", contact.setHash());
        map.put("status", Integer.valueOf(contact.getStatus()));
        map.put("shared", Boolean.valueOf(permanent));

        id = (String)sendCommand("createContact", map);
        contact.setGlobalId(id);
        return id;
    }

    public void updateContact(ContactInfo contact) throws Exception {
        Map map = new HashMap();
        map.put("id", contact.getGlobalId());
        map.put("userid", contact.getUserID());
        map.put("name", contact.getName());
        map.put("hash", contact.setHash());
        map.put("usinfo", contact.getCustomDetailsMap());
        int status = contact.getStatus();
        // Status 3 (blocked, as blockContact sets it) is sent as 4 for users and -1 otherwise, the
        // same values unblockContact uses. Saving a blocked contact therefore unblocks it.
        if (status == 3) {
            if (contact.isUser()) {
                status = 4;
            } else {
                status = -1;
            }
        }
        map.put("status", Integer.valueOf(status));
        contact.setUpdating(true);
        sendIndication("updateContact", map);
        contact.setUpdating(false);
        contact.setStatus(status);
    }

    public void shareContact(ContactInfo contact) throws Exception {
        Map map = new HashMap();
        map.put("id", contact.getGlobalId());
        map.put("userid", contact.getUserID());
        map.put("name", contact.getName());
        map.put("hash", contact.setHash());
        map.put("info", contact.getUserDetailsMap());
        map.put("usinfo", contact.getCustomDetailsMap());
        map.put("status", Integer.valueOf(contact.getStatus()));
        sendIndication("shareContact", map);
    }

    /**
     * The contact is always removed locally first. The server is told only when a global id is
     * known.
     */
    public void deleteContact(ContactInfo contact) throws Exception {
        removeContactInfo(contact);
        if (contact.getGlobalId() != null) {
            Map map = new HashMap();
            map.put("id", contact.getGlobalId());
            map.put("userid", contact.getUserID());
            sendIndication("deleteContact", map);
            deleteServiceContact(contact);
        }
    }

    public void blockContact(ContactInfo contact) throws Exception {
        Map map = new HashMap();
        int status = 3;
        map.put("id", contact.getGlobalId());
        map.put("userid", contact.getUserID());
        map.put("status", Integer.valueOf(status));
        sendIndication("updateContact", map);

        contact.setStatus(status);
        saveObjects();
    }

    public void unblockContact(ContactInfo contact) throws Exception {
        int status = contact.isUser() ?
                4 :
                    -1;

        Map map = new HashMap();
        map.put("id", contact.getGlobalId());
        map.put("userid", contact.getUserID());
        map.put("status", Integer.valueOf(status));
        sendIndication("updateContact", map);

        contact.setStatus(status);
        saveObjects();
    }

    /**
     * The request map becomes the stored group once the server id is added, so the members list
     * passed in is the one kept.
     */
    public String createContactGroup(String name, List members)
            throws Exception {
        Map map = new HashMap();
        map.put("name", name);
        map.put("members", members);
        String id = (String)sendCommand("createContactGroup", map);
        map.put("id", id);
        contactgroups.put(id, map);
        saveObjects();
        return id;
    }

    public void updateContactGroup(String id, String name, List list)
            throws Exception {
        Map map = new HashMap();
        map.put("id", id);
        map.put("name", name);
        map.put("members", list);
        sendIndication("updateContactGroup", map);
        contactgroups.put(id, map);
        saveObjects();
    }

    public void deleteContactGroup(String id) throws Exception {
        Map map = new HashMap();
        map.put("id", id);
        sendIndication("deleteContactGroup", map);
        contactgroups.remove(id);
        saveObjects();
    }

    public List<MessageInfo> getMessageQueue(String query) {
        List<MessageInfo> messages = new ArrayList<MessageInfo>();
        for (Iterator<SessionInfo> it=sessionsIterator(); it.hasNext();) {
            SessionInfo session = it.next();
            if (!session.isChannel()) {
                continue;
            }
            // A null or empty query matches every channel. Otherwise the query must be a substring
            // of one space-separated word of session.toString().
            boolean f = query != null && query.length() > 0;
            if (f) {
                String toString = session.toString();
                f = false;
                String[] q = toString.split(" ");
                for (int j = 0; j < q.length; j++) {
                    if (q[j].contains(query)) {
                        f = true;
                        break;
                    }
                }
                if (!f) continue;
            }
            List mlist = session.getMessages();
            for (int j = 0; j < mlist.size(); j++) {
                MessageInfo msg = (MessageInfo)mlist.get(j);
                // Only messages whose code is exactly 32 are queued. Each one is stamped with its
                // session id.
                if (msg.getCode() == 32) {
                    msg.setSessionId(session.getSessionId());
                    messages.add(msg);
                }
            }
        }
        return messages;
    }

    public List<MessageInfo> getArcMessages(String query) {
        return getMessages(128, query);
    }

    private List<MessageInfo> getMessages(int exCode, String query) {
        List<MessageInfo> messages = new ArrayList<MessageInfo>();
        for (Iterator<SessionInfo> it=sessionsIterator(); it.hasNext();) {
            SessionInfo session = it.next();
            // Sessions whose status is below 1 are ignored.
            if (session.getStatus() < 1) {
                continue;
            }
            boolean f = query != null && query.length() > 0;
            if (f) {
                String toString = session.toString();
                f = false;
                String[] s = toString.split(" ");
                for (int j = 0; j < s.length; j++) {
                    if (s[j].contains(query)) {
                        f = true;
                        break;
                    }
                }
                if (!f) continue;
            }
            List mlist = session.getMessages();
            for (int j = 0; j < mlist.size(); j++) {
                MessageInfo msg = (MessageInfo)mlist.get(j);
                // Every bit of exCode must be set in the message code. With exCode 128, code 130
                // matches and code 2 does not.
                if ((exCode & msg.getCode()) == exCode) {
                    msg.setSessionId(session.getSessionId());
                    messages.add(msg);
                }
            }
        }
        return messages;
    }

    protected List<SessionInfo> getChannelSessions(String s) {
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        for (Iterator<SessionInfo> it=sessionsIterator(); it.hasNext();) {
            SessionInfo session = it.next();
            if (!session.isChannel())
                continue;
            // by s
            if (s != null && s.length() > 0 &&
                    !session.toString().contains(s)) {
                continue;
            }
            list.add(session);
        }
        return list;
    }

    /**
     * s must not be null because it is lowercased first. A match means s is empty or starts the
     * session string or one of its space-separated words.
     */
    protected List<SessionInfo> getExternalSessions(int mode, String s) {
        s = s.toLowerCase();
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        for (Iterator<SessionInfo> it=sessionsIterator(); it.hasNext();) {
            SessionInfo session = it.next();
            // Sessions with no loaded messages and a zero message count are never listed.
            if (session.getMessages().isEmpty() && session.getMessagesCount() == 0) {
                continue;
            }
            String toString = session.toString().toLowerCase();
            int sessionStatus = session.getStatus();
            MessageInfo msg;
            // Mode 0 lists sessions with status -4 and -3 whole, while mode 1 lists only -4 whole.
            // A -3 session that is not listed whole is added as a clone that holds only its last
            // message for this mode.
            if ((mode == 0 && (sessionStatus == SessionInfo.SESSION_STATUS_EXT_CHAT ||
                               sessionStatus == SessionInfo.SESSION_STATUS_EXT)
                ||
                 mode == 1 && sessionStatus == SessionInfo.SESSION_STATUS_EXT_CHAT) &&
                    (s.length() == 0 ||
                    toString.startsWith(s) ||
                    toString.contains(" " + s)))
            {
                list.add(session);
            }

            else if (sessionStatus == SessionInfo.SESSION_STATUS_EXT &&
                    (s.length() == 0 ||
                    toString.startsWith(s) ||
                    toString.contains(" " + s)) &&
                    (msg = session.getLastMessage(mode)) != null)
            {
                try {
                    SessionInfo clone = session.clone();
                    List<MessageInfo> msglist = new ArrayList<MessageInfo>();
                    msglist.add(msg);
                    clone.setMessages(msglist);
                    list.add(clone);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * A query ending in its only space is trimmed, so "bob " becomes "bob". "bob work" becomes
     * owner prefix "bob" plus title prefix "work". A leading space (k == 0) leaves the whole query
     * as it is. query must not be null.
     */
    public List<SessionInfo> getChats(String query) {
        String qowner = null;
        if (query.length() > 0) {
            query = query.toLowerCase();
            int k = query.indexOf(' ');
            if (k == query.length()-1) {
                query = query.substring(0 , k);
            } else if (k > 0) {
                qowner = query.substring(0, k);
                query = query.substring(k+1);
            }
        }
        List<SessionInfo> list = new ArrayList<SessionInfo>();
        for (Iterator<SessionInfo> it=sessionsIterator(); it.hasNext();) {
            SessionInfo session = it.next();
            // Sessions with status 10 are skipped. A session with no last chat message is kept
            // only if it is a group.
            if (session.getStatus() == SessionInfo.SESSION_STATUS_DELETED) {
                continue;
            }
            MessageInfo msg = session.getLastChatMessage();
            if (msg == null && !session.isGroup()) {
                continue;
            }
            String toString = session.toString().toLowerCase();
            boolean filter = false;
            if (qowner != null) {
                // In owner mode the session string is split at its first space. The part before
                // must start with the owner and the part after with the title.
                int k = toString.indexOf(' ');
                if (k != -1) {
                    String qsowner = toString.substring(0, k);
                    String qstitle = toString.substring(k+1);
                    filter = qsowner.startsWith(qowner) &&
                            qstitle.startsWith(query);
                }
            }
            else if (query.length() == 0 ||
                    toString.startsWith(query) ||
                    toString.contains(" " + query)) {

                filter = true;
            }
            if (filter) {
                try {
                    // Clones are returned, so setMessages and setCompareType never touch the
                    // stored sessions.
                    SessionInfo clone = session.clone();
                    if (msg != null) {
                        List<MessageInfo> msglist = new ArrayList<MessageInfo>();
                        msglist.add(msg);
                        clone.setMessages(msglist);
                    }
                    list.add(clone);
                    clone.setCompareType(1);
                } catch (Exception e) {
                    toLog(e);
                }
            }
        }
        return list;
    }

    protected List<SessionInfo> getCalls(String text)
    {
        // A single trailing space is stripped. A space inside the query splits it: the first word
        // must prefix the session name's first word, and the rest must prefix the rest of the
        // name. A query without a space matches the start of any word in the name, or part of the
        // last call's number.
        int len = text.length(), idx;
        String firstWord = null, restOfQuery = null;
      if (len > 0) {
        text = text.toLowerCase();
        idx = text.indexOf(' ');
        if (idx == text.length() - 1) {
          text = text.substring(0, idx);
        } else if (idx > 0) {
          firstWord = text.substring(0, idx);
          restOfQuery = text.substring(idx + 1);
        }
      }
      List<SessionInfo> result = new ArrayList<SessionInfo>();
      for (Iterator it = sessionsIterator();it.hasNext();) {
        SessionInfo s = (SessionInfo) it.next();
          // Sessions with status 10 and sessions without a call are never listed. Each hit is a
          // clone that holds only its last call.
          if(s.getStatus() == SessionInfo.SESSION_STATUS_DELETED) {
            continue;
          }
        String str = s.toString().toLowerCase();
        MessageInfo last = s.getLastCall();
        if (last == null) {
          continue;
        }
        String partyNumber = last.getCallPartyNumber();
        if (text.length() != 0) {
          if(firstWord != null) {
            idx = str.indexOf(' ');
            if(idx == -1) {
              continue;
            }
            String nameFirst = str.substring(0, idx);
            String nameRest = str.substring(idx + 1);
            if (!nameFirst.startsWith(firstWord) || !nameRest.startsWith(restOfQuery)) {
              continue;
            }
          } else if (!str.startsWith(text) && !str.contains(' ' + text)) {
            if(partyNumber == null || !partyNumber.contains(text)) {
              continue;
            }
          }
        }
        try {
          SessionInfo ss = s.clone();
          List<MessageInfo> ml = new ArrayList<MessageInfo>();
          ml.add(last);
          ss.setMessages(ml);
          result.add(ss);
          ss.setCompareType(2);
        } catch (Exception e) {
          toLog(e);
        }
      }
      return result;
    }

  protected void checkSessions() throws Exception
  {
    for (Iterator it = sessionsIterator(); it.hasNext();) {
      SessionInfo s = (SessionInfo) it.next();
      List<ContactInfo> parties = s.getParties();
      for (int i = 0; i < parties.size(); i++) {
        ContactInfo party = parties.get(i);
        String userID = party.getUserID();
        if (userID != null) {
          // Parties are swapped for the shared contact registered under the same user id, so the
          // session listens to that instance.
          ContactInfo known = numbers.get(userID);
          if (known != null) {
            parties.set(i, known);
            party = known;
          }
        }
        party.addListener(s);
      }
    }
  }

  protected void initSessions(List list) throws Exception
  {
    Map newSessions = new HashMap();
    for (int i = 0; i < list.size(); i++) {
      Map map = (Map) list.get(i);
      Integer status = (Integer) map.get("status");
      // Status 10 entries remove the session with that id instead of adding it.
      if ((status != null) && (status.intValue() == 10)) {
        synchronized (sessions) {
          sessions.remove(map.get("id"));
        }
        continue;
      }
      SessionInfo s = createSession(map);
      Map topMap = (Map) map.get("top");
      if (topMap != null) {
        MessageInfo top = getMessageInfo(topMap, s);
        s.addMessage(top);
        saveSessionMessage(s, top);
      }
      newSessions.put(s.getSessionId(), s);
    }
    // New sessions are collected first and merged under one lock; a later entry with the same id
    // replaces an earlier one.
    synchronized (sessions) {
      sessions.putAll(newSessions);
    }
  }

  public List getFiles(String owner, String[] content_types) throws Exception
  {
    // With "sharedocs" set, files map to the documents dir; a null owner asks for every user's
    // files ("*").
    Boolean docs = (Boolean) localProperties.get("sharedocs");
    File dir = (docs != null) && docs.booleanValue() ?
        client.getDocumentsDir() : client.getFilesDir();
    Map request = new HashMap();
    request.put("userid", owner != null ? owner : "*");
    if (content_types != null) {
      request.put("filters", content_types);
    }
    List list = (List) sendCommand("getFiles", request);
    Vector<CloudFile> files = new Vector<CloudFile>();
    for (int i = 0; i < list.size(); i++) {
      Map map = (Map) list.get(i);
      String id = (String) map.get("id");
      String oid = (String) map.get("owner");
      CloudFile file = new CloudFile(dir, id, oid, getUserId().equals(oid));
      file.setSize(((Number) map.get("size")).longValue());
      file.setTimestamp((Long) map.get("time"));
      files.add(file);
    }
    return files;
  }

  private int loadMessages(SessionInfo session, long since, long till, int limit)
    throws Exception
  {
    Map params = new HashMap();
    if (session != null) {
      params.put("sessionid", session.getSessionId());
      // The group id is sent only for group or public sessions, and "till" only when positive.
      if (session.isGroup() || session.isPublic()) {
        params.put("groupid", session.getDialogId());
      }
    }
    params.put("since", since);
    if (till > 0) {
      params.put("till", till);
    }
    params.put("limit", limit);
    toLog(session + " loadMessages: since=" + since + " limit=" + limit);
    List messages = getMessages(params);
    toLog(session + " loadMessages: " + messages.size());
    if (!messages.isEmpty()) {
      if (session != null) {
        List<MessageInfo> loaded = new Vector<MessageInfo>();
        Map<String, MessageInfo> messages_map = new HashMap<String, MessageInfo>();
        Map repl_msgs = new HashMap();
        for (int i = 0; i < messages.size(); i++) {
          MessageInfo message = getMessageInfo((Map) messages.get(i), session,
              messages_map, messages.size(), repl_msgs);
          loaded.add(message);
          messages_map.put(message.getId(), message);
        }
        Map<String, List> tload = new HashMap<String, List>();
        for (Iterator it = repl_msgs.keySet().iterator();it.hasNext();) {
          String id = (String) it.next();
          List list = (List) repl_msgs.get(id);
          // Replies whose original is not yet in the session are fetched separately after the
          // batch is added.
          MessageInfo replied = session.getMessage(id);
          if (replied != null) {
            for (int i = 0; i < list.size(); i++) {
              MessageInfo mi = (MessageInfo) list.get(i);
              mi.setRepliedMessage(replied);
            }
          } else {
            tload.put(id, list);
          }
        }
        List added = session.addMessages(loaded, true);
        // Sessions with status -6 are not saved locally.
        if (session.getStatus() != SessionInfo.SESSION_STATUS_EXT_CHANNEL) {
          saveSessionMessages(session, added);
        }
        if (!tload.isEmpty()) {
          loadRepliedMessages(tload, session);
        }
        toLog(session + " loadMessages: since=" + since + " limit=" + limit + " new=" + messages.size() +
            " loaded=" + added.size() + " total=" + session.getMessages().size() + " toload=" + tload.size());
        return added.size();
      }
      // Without a session, messages go to general processing and 0 is returned.
      processMessages(messages, false);
    }
    return 0;
  }

  public List<Map> getMessages(Map m) throws Exception
  {
    return (List) sendCommand("getMessages", m);
  }

  public List<MessageInfo> getMessages(SessionInfo session)
  {
    List<MessageInfo> messages = session.getMessages();
    if (session.needMore()) {
      loadPreviousMessages(session, 0L);
    }
    return messages;
  }

  public void loadPreviousMessages(SessionInfo session, final long till)
  {
    // Loading needs a server session id; it runs on a new thread so the caller is not blocked.
    if (session.getSessionId() == null) {
      return;
    }
    new Thread() {
      public void run()
      {
        loadMessages(session, till);
      }
    }.start();
  }

  public void sendReminder(SessionInfo session, String text, long time)
  {
    MessageInfo mi = new MessageInfo();
    mi.setContent(text, 22);
    // Lifetime is in seconds until the reminder time; a time 90,000 ms ahead gives 90, and a past
    // time gives a negative value.
    mi.setLifetime((time - System.currentTimeMillis()) / 1000);
    sendMessage(mi, session);
  }

  public SessionInfo sendSMS(String phone, String text, String trunk)
  {
    SessionInfo session = getSessionForSMS(phone);
    sendSMS(session, phone, text, trunk);
    return session;
  }

  public void sendSMS(SessionInfo session, String phone, String text, String trunk)
  {
    MessageInfo mi = new MessageInfo();
    List list = (List) myInfo.getProperty("trunks");
    // When no trunk matches, the JSON starts with just "{" and carries no trunkid or from. The
    // "trunks" property must be present.
    String mtrunk = "{";
    for (int i = 0; i < list.size(); i++) {
      Map memma = (Map) list.get(i);
      String mname = (String) memma.get("name");
      if (Boolean.TRUE.equals(memma.get("sms")) && ((trunk == null) || (trunk.equals(mname)))) {
        mtrunk = "{\"trunkid\":\"" + memma.get("oid") + "\",\"from\":\"" + mname + "\",";
        break;
      }
    }
    // The JSON is built by hand, so double quotes in the text are replaced with U+201C. Example:
    // {"trunkid":"T1","from":"main","number":"...","text":"hi"}.
    text = text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    text = text.replace("\"", "\u201C");
    mi.setContent(mtrunk + "\"number\":\"" + normalizePhoneNumber(phone, null) +
        "\",\"text\":\"" + text + "\"}", 20);
    sendMessage(mi, session);
  }

  public SessionInfo sendMMS(String phone, File file, String trunk)
  {
    SessionInfo session = getSessionForSMS(phone);
    sendMMS(session, phone, file, trunk);
    return session;
  }

  public void sendMMS(SessionInfo session, String phone, File file, String trunk)
  {
    FileInfo fi = new FileInfo();
    fi.setFile(file);
    List list = (List) myInfo.getProperty("trunks");
    String mtrunk = "{";
    for (int i = 0; i < list.size(); i++) {
      Map memma = (Map) list.get(i);
      String mname = (String) memma.get("name");
      if (Boolean.TRUE.equals(memma.get("mms")) && ((trunk == null) || (trunk.equals(mname)))) {
        mtrunk = "{\"trunkid\":\"" + memma.get("oid") + "\",\"from\":\"" + mname + "\",";
        break;
      }
    }
    String s = (file instanceof CloudFile) ?
        ((CloudFile) file).getResourceName() :
        getUserId() + '-' + file.getName();
    fi.setContent(mtrunk + "\"number\":\"" + normalizePhoneNumber(phone, null) +
        "\",\"content\":\"" + s + "\"}", 20);
    sendMessage(fi, session);
  }

  private void sendFile(File file, SessionInfo session)
  {
    sendFile(file, session, 0);
  }

  public void sendFile(File file, SessionInfo session, int status)
  {
    FileInfo fi = new FileInfo();
    fi.setFile(file);
    // Cloud files (type 7) refer to an existing resource and are not uploaded by sendMessage_;
    // local files (type 2) are.
    if (file instanceof CloudFile) {
      fi.setContent(((CloudFile) file).getResourceName(), 7);
    } else {
      fi.setContent(file.getName(), 2);
    }
    fi.setCode(status);
    sendMessage(fi, session);
  }

  public SessionInfo sendMail(SessionInfo session, String to, String cc,
                              String bcc, String subject, String text, String html,
                              String tmplt, List<File> attach, FileTransferListener fti)
      throws Exception
  {
    EmailInfo ei = new EmailInfo(to, cc, bcc, subject, text, html, tmplt, attach);
    return sendMail(session, ei);
  }

  public SessionInfo sendMail(SessionInfo session, EmailInfo ei) throws Exception
  {
    String filename = System.currentTimeMillis() + ".eml";
    File file = new File(client.getCacheDir(), filename);
    ei.writeTo(file);
    ei.setFile(file);
    if (session == null) {
      session = getSession(ei);
    }
    sendMessage(ei, session);
    return session;
  }

  /**
   * Stores the message in the session locally without sending it
   */
  protected void saveMessage(MessageInfo message, SessionInfo session) throws Exception
  {
    if (session == null) {
      // With no session, the message must be an EmailInfo. Status -2 and lifetime -1 keep it local
      // and unsent.
      session = getSession((EmailInfo) message);
    }
    message.setStatus(-2);
    message.setTime(getServerTime());
    message.setLifetime(-1);
    message.setSenderId(getUserId());
    message.setId(Utils.generateGUID(getServerTime()));
    session.addMessage(message);
    toLog("saveMessage " + message + " time=" + message.getTime() +
        " sid=" + session.getSessionId() + " status=" + session.getStatus());
    saveSessionMessage(session, message);
  }

  protected void sendMessage(final MessageInfo messageInfo, final SessionInfo sessionInfo)
  {
    // Status 0 becomes -1 (pending until the server accepts it); any other preset status is kept.
    // The message is added to the session before sending, so it is visible at once.
    if (messageInfo.getStatus() == 0) {
      messageInfo.setStatus(-1);
    }
    messageInfo.setTime(getServerTime());
    messageInfo.setSenderId(getUserId());
    messageInfo.setId(Utils.generateGUID(getServerTime()));
    // Reminders (type 22) keep the lifetime set by sendReminder instead of the session's lifetime.
    if (messageInfo.getType() != 22) {
      messageInfo.setLifetime(sessionInfo.getMessageLifetime());
    }
    sessionInfo.addMessage(messageInfo);
    if (online) {
      new Thread() {
        public void run()
        {
          try {
            sendMessage_(messageInfo, sessionInfo);
          } catch (Exception e) {
            toLog("sendMessage - " + e);
            String errmsg = e.getMessage();
            // These two errors mean the session is gone: the message is dropped and the session is
            // set to 4. Other errors are retried after 5 seconds.
            if ("InvalidSession".equals(errmsg) ||
                    "ChatClosed".equals(errmsg)) {
              sessionInfo.removeMessage(messageInfo.getId());
              sessionInfo.setStatus(SessionInfo.SESSION_STATUS_REMOVED);
            } else {
              setUnsentTask(5000l);
            }
          }
        }
      }.start();
    } else {
      toLog("sendMessage " + messageInfo + " state=offline time=" + messageInfo.getTime());
      saveSessionMessage(sessionInfo, messageInfo);
      setUnsentTask(5000l);
    }
  }

  /**
   * Send new message
   */
  private void sendMessage_(MessageInfo message, SessionInfo session) throws Exception
  {
    if (session.getSessionId() == null) {
      // A session without an id is created on the server first; its id is copied into the caller's
      // session object, while the returned object is used for the rest of this send.
      if (session.getStatus() == SessionInfo.SESSION_STATUS_EXT) {
        session.setStatus(SessionInfo.SESSION_STATUS_EXT_CHAT);
      }
      SessionInfo si = getSessionInfo(session, message.getTrunkId());
      session.setSessionId(si.getSessionId());
      session = si;
    }
    message.setSessionId(session.getSessionId());
    Map mess = message.getMap();
    if (session.getStatus() == SessionInfo.SESSION_STATUS_SYSTEM) {
      List parties = new ArrayList();
      List<ContactInfo> cl = session.getParties();
      for (int i = 0; i < cl.size(); i++) {
        ContactInfo ci = cl.get(i);
        parties.add(ci.getUserID());
      }
      mess.put("dest", parties);
    }
    if (message instanceof FileInfo &&
            message.getType() != 7) {
      FileInfo fileInfo = (FileInfo) message;
      File file = fileInfo.getFile();
      toLog("sendingFile " + file);
      if (file == null) {
        return;
      }
      File copy = createNewFile(file.getName());
      if (Utils.copyFile(file, copy)) {
        fileInfo.setFile(copy);
        file = copy;
      }
      // Setting the file time and reading it back keeps the message time and the sent timestamp
      // equal to what the file system stored, since Java may truncate the modification time to the
      // platform's precision.
      file.setLastModified(message.getTime());
      message.setTime(file.lastModified());
      mess.put("timestamp", file.lastModified());
      fileInfo.addTransfrerListener(session);
      fileInfo.setLoading(true);
      try {
        int result = putFile(fileInfo);
        if (result == 200) {
          fileInfo.setLoaded();
        } else {
          fileInfo.cancel("Error " + result);
        }
      } catch (Exception e) {
        toLog("sendingFile " + e.toString());
        fileInfo.cancel(e.getLocalizedMessage());
        // A missing source file, or a message older than 24 hours (86,400,000 ms), is marked -3
        // and dropped without throwing, so no retry is scheduled for it; any other upload failure
        // throws below and is retried.
        if (e instanceof FileNotFoundException ||
                (getServerTime() - message.getTime()) > 24 * 60 * 60 * 1000) {
          fileInfo.removeTransfrerListener(session);
          fileInfo.setStatus(-3);
          return;
        }
      }
      fileInfo.removeTransfrerListener(session);
      if (fileInfo.isCancelled()) {
        throw new Exception(fileInfo.getErrorMessage());
      }
      if (message instanceof EmailInfo) {
        String name = getUserId() + '-' + fileInfo.getFile().getName();
        ((Map) mess.get("content")).put("file", name);
      }
      // With an encryption key, an '@'-prefixed encrypted copy goes to the cache dir. The plain
      // file is deleted only when it is also in the cache dir.
      File encfile = new File(client.getCacheDir(), '@' + file.getName());
      String key = (String) localProperties.get(ENCRYPT_DATA);
      if (key != null) {
        try {
          saveFile(file, encfile, key);
          fileInfo.setFile(encfile);
          fileInfo.setLoadedBytes(encfile.length());
          fileInfo.setProperty("file-encrypted", true);
          File parent = file.getParentFile();
          if (parent.equals(encfile.getParentFile())) {
            file.delete();
          }
        } catch (Exception ex) {
          toLog("saveFile " + file + " - " + ex);
        }
      }
    }
    sendIndication("sendMessage_", mess);
    if (message.getStatus() == -1) {
      message.setStatus(0);
      session.notifyMessageUpdated(message);
    }
    toLog("sendMessage " + message);
  }

  private void setUnsentTask(long time)
  {
    // Only one retry task can be pending; calls made while one is queued are ignored, even with a
    // different delay.
    if (unsentTask == null) {
      unsentTask = new TimerTask()
      {
        public void run()
        {
          new Thread() {
            public void run()
            {
              // The task is cleared before the check runs, so failures found during the check can
              // schedule the next retry. The check runs on its own thread so it does not hold up
              // the shared timer.
              unsentTask = null;
              checkUnsentMessages();
            }
          }.start();
        }
      };
      Utils.getTimer().schedule(unsentTask, time);
    }
  }

  private void checkUnsentMessages()
  {
    toLog("checkUnsentMessages online=" + online);
    // While offline this returns without rescheduling, so pending messages wait until something
    // else schedules the task.
    if (!online) {
      return;
    }
    boolean flag = false;
    for (Iterator it = sessionsIterator(); it.hasNext();) {
      SessionInfo s = (SessionInfo) it.next();
      List<MessageInfo> messages = s.getMessages();
      // Walking backwards keeps the indices of unvisited entries valid when a failed send removes
      // a message.
      for (int j = messages.size() - 1; j >= 0; j--) {
        MessageInfo mi = messages.get(j);
        if (mi.getStatus() == -1) {
          try {
            sendMessage_(mi, s);
          } catch (Exception e) {
            toLog("sendMessage: " + e);
            String errmsg = e.getMessage();
            if ("InvalidSession".equals(errmsg) ||
                    "ChatClosed".equals(errmsg)) {
              s.removeMessage(mi.getId());
              s.setStatus(SessionInfo.SESSION_STATUS_REMOVED);
            } else {
              flag = true;
            }
          }
        }
      }
      if (s.hasRead() && s.getNewMessagesCount() == 0) {
        try {
          sendRead(s);
        } catch (Exception e) {
        }
      }
    }
    for (Iterator it = contactsIterator(); it.hasNext();) {
      ContactInfo contact = (ContactInfo) it.next();
      if (contact.isUpdating()) {
        try {
          updateContact(contact);
        } catch (Exception e) {
          toLog("updateContact: " + e);
          flag = true;
        }
      }
    }
    if (flag) {
      setUnsentTask(30000l);
    }
  }

  private void getEvents(long since) throws Exception
  {
    Map params = new HashMap();
    params.put("since", since);
    params.put("now", System.currentTimeMillis());
    Integer terminalType = (Integer) localProperties.get(TERMINAL_TYPE);
    if (terminalType != null) {
      params.put("type", terminalType);
      params.put("termid", client.getTerminalId());
    }
    processEvents((Map) sendCommand("getEvents", params));
    saveObjects();
  }

  private Map loadSession(String sessionId) throws Exception
  {
    Map params = new HashMap();
    params.put("sessionid", sessionId);
    return (Map) sendCommand("getSession", params);
  }

  private Map loadGroupSession(String groupId) throws Exception
  {
    Map params = new HashMap();
    params.put("groupid", groupId);
    return (Map) sendCommand("getSession", params);
  }

  public SessionInfo getSession(EmailInfo ei) throws Exception
  {
    String to = ei.getTo();
    // Only the first recipient is used, cut at the first space, or else at the first comma, or
    // else at the first semicolon. An unknown address gets an ad hoc contact.
    int idx = to.indexOf(' ');
    if (idx == -1) {
      idx = to.indexOf(',');
    }
    if (idx == -1) {
      idx = to.indexOf(';');
    }
    if (idx != -1) {
      to = to.substring(0, idx);
    }
    ContactInfo contactInfo = null;
    for (Iterator it = contactsIterator(); it.hasNext();) {
      ContactInfo contact = (ContactInfo) it.next();
      if (contact.hasEmail(to)) {
        contactInfo = contact;
        break;
      }
    }
    if (contactInfo == null) {
      contactInfo = new ContactInfo();
      contactInfo.addCustomDetail("Email", to);
    }
    return getSession(contactInfo);
  }

  private SessionInfo loadSession(ContactInfo contact)
  {
    Map params = new HashMap();
    params.put("userid", contact.getUserID());
    SessionInfo ss = null;
    try {
      Map map = (Map) sendCommand("getSession", params);
      // Returns null when the server has no session ("id" missing) or the call fails.
      if (map.containsKey("id")) {
        ss = createSession(map);
        synchronized (sessions) {
          sessions.put(ss.getSessionId(), ss);
        }
        client.sessionCreated(ss);
      }
      toLog("loadSession for " + contact + " session=" + ss);
    } catch (Exception e) {
      toLog("getSession for " + contact + " - " + e);
    }
    return ss;
  }

  public SessionInfo getSession(ContactInfo contact)
  {
    // A non-global contact is replaced by the first registered contact matching one of its
    // numbers. Only global contacts are looked up on the server.
    if (!contact.isGlobal()) {
      List numbers = contact.getPhoneNumbers();
      for (int i = 0; i < numbers.size(); i++) {
        ContactInfo c = this.numbers.get(numbers.get(i));
        if (c != null) {
          contact = c;
          break;
        }
      }
    }
    SessionInfo ss = findSession(contact);
    if (ss == null && contact.isGlobal()) {
      ss = loadSession(contact);
    }
    // A missing or status 5 session gives a new local session without an id; sendMessage_ creates
    // it on the server. Contacts in state -1 start at -3, which becomes -4 on first send.
    if (ss == null || ss.getStatus() == SessionInfo.SESSION_STATUS_LEFT) {
      ss = new SessionInfo();
      ss.addParty(contact);
      if (contact.getState() == ContactInfo.STATE_UNDEFINED) {
        ss.setStatus(SessionInfo.SESSION_STATUS_EXT);
      }
    }
    toLog(contact + " getSession=" + ss + " STATUS=" + ss.getStatus());
    return ss;
  }

  public SessionInfo getSession(Collection<ContactInfo> contacts) throws Exception
  {
    SessionInfo session = findSession(contacts);
    if (session == null) {
      // Several contacts go straight to type 1; a single contact gets its type from the
      // two-argument form.
      if (contacts.size() > 1) {
        session = createSession(contacts, null, 1);
      } else {
        session = createSession(contacts, null);
      }
    }
    return session;
  }

  public SessionInfo createSession(Collection<ContactInfo> contacts, String topic) throws Exception
  {
    int type;
    if (contacts.isEmpty()) {
      try {
        throw new Exception();
      } catch (Exception e) {
        e.printStackTrace();
        throw e;
      }
    } else if (contacts.size() != 1) {
      type = 3;
    } else {
      ContactInfo contact = contacts.iterator().next();
      // A single contact in state -1 that is not in the contact list gets a local session with no
      // server call.
      if (contact.getState() != ContactInfo.STATE_UNDEFINED) {
        type = 0;
      } else if (!this.contacts.containsKey(contact.getId())) {
        SessionInfo session = new SessionInfo();
        session.addParty(contact);
        return session;
      } else {
        type = -3;
      }
    }
    return createSession(contacts, topic, type);
  }

  private SessionInfo getSessionInfo(SessionInfo sessionInfo, String trunkId)
      throws Exception {
    // An empty party list is rejected: the exception is printed with its stack trace and then
    // propagated to the caller.
    if(sessionInfo.getParties().isEmpty()) {
      try {
        throw new Exception();
      }
      catch(Exception e) {
        e.printStackTrace();
        throw e;
      }
    }
    ContactInfo contactInfo;
    List partyIds = new Vector();
    List<ContactInfo> parties = new Vector<>();
    for(ContactInfo info : sessionInfo.getParties()) {
      String userID = info.getUserID();
      if(userID != null) contactInfo = findContact(userID);
      else contactInfo = getContactInfo(info);
      partyIds.add(contactInfo.getUserID());
      parties.add(contactInfo);
    }
    sessionInfo.setParties(parties);

    int status = sessionInfo.getStatus();
    // With more than one party, a requested status of 0 is sent as 3.
    if(partyIds.size() > 1 && status == SessionInfo.SESSION_STATUS_CLIENT)
      status = SessionInfo.SESSION_STATUS_GROUP_MASTER;

    Map params = new HashMap();
    params.put("parties", partyIds);
    params.put("status", status);
    params.put("myname", myInfo.toString());
    if(trunkId != null) {
      Map attrs = new HashMap();
      attrs.put("trunkid", trunkId);
      params.put("properties", attrs);
    }

    Map response = (Map)sendCommand("createSession", params);
    String sessionId = (String)response.get("id");
    // The server may answer with the id of a session already held locally. In that case the new
    // object's messages and listeners are merged into the stored one, and the stored one is
    // returned, so callers must use the return value.
    SessionInfo existingSessionInfo = sessions.get(sessionId);
    if(existingSessionInfo == null) {
      sessionInfo.setSessionId(sessionId);
      sessionInfo.setCreated(getServerTime());
      sessionInfo.setStatus((Integer)response.get("status"));
      synchronized(sessions) {
        sessions.put(sessionId, sessionInfo);
      }
      client.sessionCreated(sessionInfo);
    }
    else {
      existingSessionInfo.addMessages(sessionInfo.getMessages(), false);
      existingSessionInfo.setSessionEventListeners(sessionInfo.getSessionEventListeners());
      // The client is notified with the passed object, which now carries the id, before the
      // reference switches to the stored session.
      sessionInfo.setSessionId(sessionId);
      client.sessionUpdated(sessionInfo);
      sessionInfo = existingSessionInfo;
    }
    // Dialog id, description and subject from the response only overwrite when present, and apply
    // to whichever object is returned.
    String temp = (String)response.get("dialogid");//check if there's a change
    if(temp != null) sessionInfo.setDialogId(temp);
    temp = (String)response.get("description");//check if there's a change
    if(temp != null) sessionInfo.setDescription(temp);
    temp = (String)response.get("subject");//check if there's a change
    if(temp != null) sessionInfo.setSubject(temp);
    return sessionInfo;
  }

    /**
     * Creates instance of session info object.
     *
     * @param parties list of parties
     * @param name session name
     * @param status session status, -1 if not set
     * @return SessionInfo
     * @throws Exception
     */
  protected SessionInfo createSession(Collection<ContactInfo> parties,
      String name, int status) throws Exception {
    // Parties without a user id are resolved through getContactInfo. Those still without one are
    // dropped, so the session can have fewer parties than given.
    List partyIDs = new Vector();
    List<ContactInfo> _parties = new Vector();
    for(ContactInfo info : parties) {
      String userId = info.getUserID();
      if(userId == null) {
        info = getContactInfo(info);
        userId = info.getUserID();
      }
      if(userId!=null){
        partyIDs.add(userId);
        _parties.add(info);
      }
    }
    Map params = new HashMap();
    params.put("parties", partyIDs);
    // -1 means no status is sent. The local status always comes from the server's reply.
    if(status != -1) params.put("status", status);
    if(name != null && name.length() > 0) params.put("name", name);
    params.put("myname", myInfo.toString());
    Map response = (Map)sendCommand("createSession", params);
    SessionInfo sessionInfo = createSessionInfo(response, _parties, name,
        (Integer)response.get("status"));
    client.sessionCreated(sessionInfo);
    return sessionInfo;
  }

  protected SessionInfo createPublic(String name, Collection<ContactInfo> parties,
      String description, File imageFile) throws Exception {
    long now = getServerTime();
    String imageId = null;
    if(imageFile != null) {
      String id = Utils.generateGUID(now);
      // The image is uploaded before the session is created. Its id is set only on HTTP 200;
      // otherwise the session is created without an image and no avatar is set.
      int status = putFile(id, imageFile);
      if(status == 200) imageId = getUserId() + "-" + id;
    }
    if(description == null) description = "";
    Map params = new HashMap();
    params.put("name", name);
    params.put("image", imageId);
    params.put("description", description);
    if(!(parties == null || parties.isEmpty())) {
      // A set, so duplicate user ids are sent once.
      Collection members = new HashSet();
      for(ContactInfo info : parties) {
        members.add(info.getUserID());
      }
      params.put("members", members);
    }
    Map response = (Map)sendCommand("createPublic", params);
    // The local copy starts with no parties, status 3 and dialog type 2.
    SessionInfo sessionInfo = createSessionInfo(response, new ArrayList(),
        name, SessionInfo.SESSION_STATUS_GROUP_MASTER);
    sessionInfo.setDialogType(SessionInfo.DIALOG_TYPE_PUBLIC);
    sessionInfo.setDescription(description);
    if(imageId != null) setAvatar(sessionInfo, imageFile);
    client.sessionCreated(sessionInfo);
    return sessionInfo;
  }

  protected List<SessionInfo> getPublicSessions() throws Exception {
    List<SessionInfo> pub = new ArrayList();
    List response = (List)sendCommand("getPublicSessions", new HashMap());
    for(int i=0; i<response.size(); i++) {
      SessionInfo sessionInfo = createSession((Map)response.get(i));
      pub.add(sessionInfo);
      if(sessionInfo.getImageId()!=null) loadAvatar(sessionInfo);
    }
    return pub;
  }

  protected void setPublicStatus(SessionInfo sessionInfo, boolean ready) throws Exception {
    Map params = new HashMap();
    params.put("id", sessionInfo.getSessionId());
    params.put("signed", ready);
    // The "admin" flag is sent only when signing in and the user is an admin of a public session.
    boolean admin = sessionInfo.isPublic() && sessionInfo.getAdmins().contains(getUserId());
    if(ready && admin) params.put("admin", true);
    sendIndication("setPublicStatus", params);
    // Resulting status: ready admin 3, ready non-admin 2, not ready 5.
    sessionInfo.setStatus(ready ? admin ? 3 : 2 : 5);
  }

  protected void deletePublic(SessionInfo sessionInfo) throws Exception {
    toLog("deletePublic "+sessionInfo+" admins="+sessionInfo.getAdmins()+" userid="+getUserId());
    if(!sessionInfo.getAdmins().contains(getUserId()))
      throw new Exception("InsuffiencePermissions");
    Map params = new HashMap();
    params.put("dialogid", sessionInfo.getDialogId());
    sendIndication("deletePublic", params);
    // Only the local state is persisted here; the session entry stays in the map.
    saveObjects();
  }

  protected List<ContactInfo> getPublicMembers(SessionInfo sessionInfo)
      throws Exception{
    Map params = new HashMap();
    params.put("dialogid", sessionInfo.getDialogId());
    List members = (List)sendCommand("getPublicMembers", params);
    List<ContactInfo> contacts = new ArrayList();
    for(int i=0; i<members.size(); i++)
      contacts.add(findContact((String)members.get(i)));
    return contacts;
  }

  public void setSessionProperty(SessionInfo sessionInfo, String key, Object value)
      throws Exception {
    // For dialog type 2, nodisturb maps to the public status with the value inverted, so true
    // signs the user out. The value must be a Boolean.
    if(key.equals(SessionInfo.NODISTURB)) {
      if(sessionInfo.getDialogType() == SessionInfo.DIALOG_TYPE_PUBLIC)
        setPublicStatus(sessionInfo, !((Boolean)value).booleanValue());
      else updateSessionProperty(sessionInfo, key, value);
    }
    else if(key.equals(SessionInfo.MESSAGE_TTL)) {
      // The TTL is changed locally only after the server accepts it, and the value must be an
      // Integer. Any other key stays local and is only persisted.
      Map params = new HashMap();
      params.put("sessionid", sessionInfo.getSessionId());
      params.put("messagettl", value);
      sendCommand("updateSession", params);
      sessionInfo.setMessageLifetime((Integer)value);
      saveObjects();
    }
    else {
      sessionInfo.setProperty(key, value);
      saveObjects();
    }
  }

  public void updateSessionProperty(SessionInfo sessionInfo, String key, Object value)
      throws Exception {
    // The old value is restored if the update fails, so local state matches the server.
    Object oldValue = sessionInfo.getProperty(key);
    try {
      sessionInfo.setProperty(key, value);
      sendSessionUpdate(sessionInfo, -1, null, false);
    }
    catch(Exception e) {
      sessionInfo.setProperty(key, oldValue);
      throw e;
    }
  }

  /**
   * Creates instance of session info object.
   *
   * @param response server response
   * @param parties list of parties
   * @param name session name
   * @param status session status
   * @return SessionInfo
   */
  private SessionInfo createSessionInfo(Map response, Collection<ContactInfo> parties,
      String name, int status) {
    String sessionId = (String)response.get("id");
    // The id is read from "id" and, failing that, from "sessionid".
    if(sessionId == null) sessionId = (String)response.get("sessionid");
    SessionInfo sessionInfo = new SessionInfo();
    sessionInfo.setSessionId(sessionId);
    String temp = (String)response.get("dialogid");//check if there's a change
    if(temp != null) sessionInfo.setDialogId(temp);
    Integer type = (Integer)response.get("type");
    if(type != null) sessionInfo.setDialogType(type);
    temp = (String)response.get("description");//check if there's a change
    if(temp != null) sessionInfo.setDescription(temp);
    temp = (String)response.get("subject");//check if there's a change
    if(temp != null) sessionInfo.setSubject(temp);
    if(name != null) sessionInfo.setName(name);
    sessionInfo.setStatus(status);
    long now = getServerTime();
    sessionInfo.setCreated(now);
    sessionInfo.setLastUpdated(now);

    List partyIDs = (List)response.get("parties");
    // Only given parties whose user id is in the response's list are added. An absent or empty
    // list adds none.
    if(partyIDs != null && !partyIDs.isEmpty()) {
      for(ContactInfo info : parties) {
        if(partyIDs.contains(info.getUserID()))
          sessionInfo.addParty(info);
      }
    }
    // Registering replaces any stored session with the same id. Writes lock on the map, as in
    // clearMissedCallsIndication.
    synchronized(sessions) {
      sessions.put(sessionInfo.getSessionId(), sessionInfo);
    }
    return sessionInfo;
  }

    /**
     * Updates session properties.
     *
     * @param sessionInfo SessionInfo
     * @param event event
     * @param parties list of parties
     * @param iconChanged needs to be updated or not
     * @throws Exception
     */
  public void sendSessionUpdate(SessionInfo sessionInfo, int event,
      Collection<ContactInfo> parties, boolean iconChanged) throws Exception {
    String imageId = null;
    if(iconChanged && sessionInfo.hasAvatar()) {
      // The avatar is uploaded under the session id. The image id becomes "<userId>-<sessionId>",
      // but it is stored locally only after updateSession returns.
      int status = putFile(sessionInfo.getSessionId(), getAvatar(sessionInfo));
      toLog("uploadIcon "+sessionInfo+" len="+sessionInfo.getImageFile().length()+" status="+status);
      imageId = getUserId() + "-" + sessionInfo.getSessionId();
    }
    // A session without an id is created on the server first. This may swap in the stored session
    // object, so the rest of the method works on that one.
    if(sessionInfo.getSessionId() == null)
      sessionInfo = getSessionInfo(sessionInfo, null);
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    String name = sessionInfo.getName();
    if(name != null && name.length() > 0) params.put("name", name);
    if(imageId != null) params.put("image", imageId);
    String description = sessionInfo.getDescription();
    if(description != null) params.put("description", description);
    params.put("properties", sessionInfo.getProperties());
    List<String> admins = sessionInfo.getAdmins();
    if(admins != null) params.put("admins", admins);
    // Party changes are sent only when both a list and an event are given. Event 0 replaces the
    // whole list, 1 adds, and any other value removes.
    if(parties != null && event != -1) {
      List partyIds = new Vector();
      Iterator it = parties.iterator();
      while(it.hasNext()) {
        ContactInfo info = (ContactInfo)it.next();
        partyIds.add(info.getUserID());
      }
      params.put("event", event);
      if(event == 0) params.put("parties", partyIds);
      else if(event == 1) params.put("add", partyIds);
      else params.put("remove", partyIds);
    }
    sendCommand("updateSession", params);
    if(imageId != null) {
      sessionInfo.setImageId(imageId);
      sessionInfo.setImageTimestamp(getServerTime());
    }
    if(parties != null && event != -1) {
      if(event == 0) sessionInfo.getParties().clear();
      Iterator it = parties.iterator();
      while(it.hasNext()) {
        // Locally only event 2 removes parties. Events 0 and 1 add them, and 0 clears the list
        // first. This runs only after updateSession succeeded.
        if(event == 2)
          sessionInfo.removeParty(((ContactInfo)it.next()).getUserID());
        else sessionInfo.addParty((ContactInfo)it.next());
      }
    }
    toLog(sessionInfo+"("+sessionInfo.hashCode()+")"+
        " updateSession params="+params+" STATUS="+
        sessionInfo.getStatus()+" parties="+sessionInfo.getParties());
    saveObjects();
  }

    /**
     * Opens session.
     *
     * @param sessionInfo SessionInfo
     * @throws Exception
     */
  public void openSession(SessionInfo sessionInfo) throws Exception {
    if(sessionInfo.getSessionId() == null)
      sessionInfo = getSessionInfo(sessionInfo, null);
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    sendCommand("openSession", params);
    sessionInfo.setStatus(SessionInfo.SESSION_STATUS_CLIENT);
    saveObjects();
  }

    /**
     * Closes session.
     *
     * @param sessionInfo SessionInfo
     * @param sync delete the session as well
     * @throws Exception
     */
  public void closeSession(SessionInfo sessionInfo, boolean sync)
      throws Exception {
    // A session without an id exists only locally, so only the null key is dropped and nothing is
    // sent.
    if(sessionInfo.getSessionId() == null) {
      sessions.remove(null);
      return;
    }
    if(sync) sessionInfo.getStatus();
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    // With sync the server deletes the session too, and it is removed locally through
    // sessionDeleted.
    params.put("delete", sync);
    sendIndication("closeSession", params);
    sessionInfo.setStatus(SessionInfo.SESSION_STATUS_LEFT);
    if(sync) sessionDeleted(sessionInfo.getSessionId());
  }

    /**
     * Returns message by id.
     *
     * @param messageId message id
     * @param sessionInfo SessionInfo
     * @return MessageInfo
     * @throws Exception
     */
  public MessageInfo getMessage(String messageId, SessionInfo sessionInfo) throws Exception {
    Map params = new HashMap();
    params.put("id", messageId);
    return getMessageInfo((Map)sendCommand("getMessage", params), sessionInfo);
  }

  public Map getMessageStatus(String messageId) throws Exception {
    Map params = new HashMap();
    params.put("messageid", messageId);
    List response = (List)sendCommand("getMessageStatus", params);
    Map status = new HashMap();
    for(int i=0; i<response.size(); i++) {
      Map map = (Map)response.get(i);
      String userId = (String)map.get("userid");
      // The current user's own entry is left out. Delivery times come back as longs keyed by user
      // id.
      if(!userId.equals(getUserId()))
        status.put(userId, ((Number)map.get("delivered")).longValue());
    }
    return status;
  }

  private void sendDeliveryReport(SessionInfo sessionInfo, MessageInfo message)
      throws Exception {
    // Reports are sent unless the property is explicitly false; a missing value counts as enabled.
    Boolean send = (Boolean)localProperties.get("senddeliveryreport");
    if(send != null && !send.booleanValue()) return;
    Map params = new HashMap();
    params.put("messageid", message.getId());
    params.put("sessionid", sessionInfo.getSessionId());
    sendIndication("messageDelivered", params);
    message.setDeliveryTime(getServerTime());
  }

    /**
     * Sends message delivered indication.
     *
     * @param sessionInfo SessionInfo
     * @param messages unread messages
     * @throws Exception
     */
  private void sendDeliveryReport(SessionInfo sessionInfo, List<MessageInfo> messages) throws Exception {
    Boolean send = (Boolean)localProperties.get("senddeliveryreport");
    if(send != null && !send.booleanValue()) return;
    List messageIds = new ArrayList();
    for(int i=0; i<messages.size(); i++)
      messageIds.add(messages.get(i).getId());
    toLog(sessionInfo+" sendDeliveryReport: messageIds="+messageIds);
    Map params = new HashMap();
    params.put("messageid", messageIds);
    params.put("sessionid", sessionInfo.getSessionId());
    sendIndication("messageDelivered", params);
    for(int i=0; i<messages.size(); i++)
      messages.get(i).setDeliveryTime(getServerTime());
  }

    /**
     * Sends message read indication.
     *
     * @param session SessionInfo
     */
  public void sendRead(final SessionInfo session) {
    // setRead marks messages read locally first and returns the newly read ones. The thread starts
    // only if there is something new or a pending read.
    final List messages = session.setRead(getServerTime());
    toLog(session+" sendRead messages="+messages.size());
    if(messages.isEmpty() && !session.hasRead()) return;
    (new Thread() {
      public void run() {
        try {
          // The network work runs off the caller's thread. readSent and saving happen only after
          // the indication goes out; a failure is logged and skips both.
          sendRead(session.getSessionId());
          session.readSent();
          if(!messages.isEmpty())
            saveSessionMessages(session, messages);
        }
        catch(Exception e) {
          toLog(session+" sendRead - "+e);
        }
      }
    }).start();
  }

  private void sendRead(String sessionId) throws Exception {
    Map params = new HashMap();
    params.put("sessionid", sessionId);
    sendIndication("messageRead", params);
  }

  public void clearMissedCallsIndication() {
    Map sessionMessages = new HashMap();
    // Missed calls are collected under the lock, and saving happens after it is released.
    synchronized(sessions) {
      for(SessionInfo sessionInfo : sessions.values()) {
        List<MessageInfo> missedCalls = sessionInfo.clearMissedCalls();
        if(!missedCalls.isEmpty())
          sessionMessages.put(sessionInfo, missedCalls);
      }
    }
    if(!sessionMessages.isEmpty()) {
      for(Object key : sessionMessages.keySet()) {
        saveSessionMessages((SessionInfo)key,
            (List<MessageInfo>)sessionMessages.get(key));
      }
      saveObjects();
    }
  }

   /**
   * Sends typing indication.
   *
   * @param sessionId session id
   * @param typing message typed or not
   * @throws Exception
   */
  public void sendTypingIndication(String sessionId, boolean typing)
      throws Exception {
    HashMap params = new HashMap();
    params.put("sessionid", sessionId);
    params.put("typing", typing);
    sendIndication("messageTyped", params);
  }

    /**
     * Updates message status and properties.
     *
     * @param sessionInfo SessionInfo
     * @param message MessageInfo
     * @throws Exception
     */
  public void updateMessage(SessionInfo sessionInfo, MessageInfo message) throws Exception {
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    params.put("id", message.getId());
    int code = message.getCode();
    if(getUserId().equals(message.getSenderId())) {
      params.put("content", message.getContent());
      // For the sender's own message, the content is sent too and bit 0x200 is set in the code
      // sent. The local code is unchanged.
      code |= 0x200;
    }
    params.put("code", code);
    sendIndication("updateMessage", params);
  }

    /**
     * Deletes message.
     *
     * @param sessionInfo SessionInfo
     * @param message MessageInfo
     * @throws Exception
     */
  public void deleteMessage(SessionInfo sessionInfo, MessageInfo message) throws Exception {
    if(message.canBeDeleted()) {
      // Only messages with status above -1 are reported to the server; the rest are removed
      // locally only. Non-deletable messages go through removeMessages instead.
      if(message.getStatus() > -1) {
        Map params = new HashMap();
        params.put("id", message.getId());
        sendIndication("deleteMessage", params);
      }
      sessionInfo.removeMessage(message.getId());
      removeSessionMessage(sessionInfo, message);
    }
    else {
      List<MessageInfo> messages = new Vector();
      messages.add(message);
      removeMessages(sessionInfo, messages);
    }
  }

    /**
     * Deletes all messages in session.
     *
     * @param sessionInfo SessionInfo
     * @throws Exception
     */
  public void deleteMessages(SessionInfo sessionInfo)
      throws Exception {
    Map params = new HashMap();
    params.put("sessionid", sessionInfo.getSessionId());
    sendIndication("deleteMessages", params);
    sessionInfo.removeAllMessages();
    // Also deletes the session's file, named by its id, under filedir.
    new File(filedir, sessionInfo.getSessionId()).delete();
  }

    public void removeCalls(String sessionId) throws Exception {
        Map sessionCalls = new HashMap();
        // A null id collects calls from all sessions and sends the indication with a null
        // sessionid. Nothing is sent if there are no calls.
        if(sessionId != null) {
            SessionInfo sessionInfo = sessions.get(sessionId);
            sessionCalls.put(sessionInfo, sessionInfo.getCalls());
        }
        else {
            Iterator it = sessionsIterator();
            while(it.hasNext()) {
                SessionInfo sessionInfo = (SessionInfo)it.next();
                sessionCalls.put(sessionInfo, sessionInfo.getCalls());
            }
        }
        List messageIds = new ArrayList();
        Iterator it = sessionCalls.values().iterator();
        while(it.hasNext()) {
            List calls = (List)it.next();
            for(int i=0; i<calls.size(); i++)
                messageIds.add(((MessageInfo)calls.get(i)).getId());
        }
        if(messageIds.isEmpty()) return;
        Map params = new HashMap();
        params.put("messages", messageIds);
        params.put("sessionid", sessionId);
        sendIndication("removeMessages", params);
        it = sessionCalls.keySet().iterator();
        while(it.hasNext()) {
            SessionInfo sessionInfo = (SessionInfo)it.next();
            sessionInfo.removeCalls();
            removeSessionMessages(sessionInfo, (List<MessageInfo>)sessionCalls.get(sessionInfo));
        }
    }

  public void removeMessages(SessionInfo sessionInfo, List<MessageInfo> messages) throws Exception {
    Map params = new HashMap();
    // With no session, or a session in status -5, the owning group or channel is looked up by the
    // first message id only. If none matches, no sessionid is sent, and every local message is
    // removed after the indication.
    if((sessionInfo == null || sessionInfo.getStatus() == SessionInfo.SESSION_STATUS_EXT_REQUEST) &&
        messages != null && !messages.isEmpty()) {
      Iterator it = sessionsIterator();
      while(it.hasNext()) {
        SessionInfo _sessionInfo = (SessionInfo)it.next();
        if((_sessionInfo.isGroup() || _sessionInfo.isChannel()) &&
            _sessionInfo.getMessage(messages.get(0).getId()) != null) {
          sessionInfo = _sessionInfo;
          break;
        }
      }
    }
    if(sessionInfo != null) params.put("sessionid", sessionInfo.getSessionId());
    List messageIds = new Vector();
    if(messages != null) {
      for(int i=0; i<messages.size(); i++)
        messageIds.add(messages.get(i).getId());
      params.put("messages", messageIds);
    }
    sendIndication("removeMessages", params);
    if(sessionInfo != null) {
      // A null message list removes all messages of the session.
      if(messages == null) sessionInfo.removeAllMessages();
      else {
        for(int i=0; i<messageIds.size(); i++)
          sessionInfo.removeMessage((String)messageIds.get(i));
      }
      removeSessionMessages(sessionInfo, messages);
    }
    else removeAllMessages();
  }

    /**
     * Marks message(s) with the given code.
     *
     * @param sessionInfo session, looked up by the first message if null
     * @param messages messages to mark
     * @param code code to set
     * @throws Exception
     */
  public void markMessages(SessionInfo sessionInfo,
      List<MessageInfo> messages, int code) throws Exception {
    Map params = new HashMap();
    // A null session is resolved through the first message of a group or channel, so messages must
    // then be non-empty.
    if(sessionInfo == null) {
      Iterator it = sessionsIterator();
      while(it.hasNext()) {
        SessionInfo _sessionInfo = (SessionInfo)it.next();
        if((_sessionInfo.isGroup() || _sessionInfo.isChannel()) &&
            _sessionInfo.getMessage(messages.get(0).getId()) != null) {
          sessionInfo = _sessionInfo;
          break;
        }
      }
    }
    params.put("sessionid", sessionInfo.getSessionId());
    params.put("code", code);
    if(messages != null) {
      // A single deletable message marked with code 1 is sent as updateMessage instead.
      if(code == 1 && messages.size() == 1 &&
          messages.get(0).canBeDeleted()) {
        MessageInfo message = messages.get(0);
        params.put("id", message.getId());
        sendIndication("updateMessage", params);
        return;
      }
      List messageIds = new Vector();
      for(int i=0; i<messages.size(); i++) {
        MessageInfo message = messages.get(i);
        messageIds.add(message.getId());
        // Code 128 also sets each message's local status to 2.
        if(code == 128)
          message.setStatus(2);
      }
      params.put("messages", messageIds);
    }
    sendIndication("markMessages", params);
  }

    /**
     * Removes call history.
     *
     * @param sessionId session id
     * @throws Exception
     */
  protected void removeCallHistory(String sessionId) throws Exception {
    // The session must be in the map. Nothing is sent when there is no call history.
    List messageIds = sessions.get(sessionId).removeCallHistory();
    if(messageIds.isEmpty()) return;
    Map params = new HashMap();
    params.put("sessionid", sessionId);
    params.put("messages", messageIds);
    sendIndication("removeMessages", params);
  }

    /**
     * Sets agent state.
     *
     * @param state agent state
     * @param note note text
     * @param timeout state timeout
     * @param termid terminal id
     * @throws Exception
     */
  public void sendState(int state, String note, int timeout, String termid) throws Exception {
    toLog("sendState "+state+" termid="+termid);
    // State 0 unregisters instead of sending a state.
    if(state == 0) unregister();
    else {
      if(!online) {
        // When offline and not already reconnecting, sign in and wait 500 ms. If still offline,
        // NotConnected is thrown.
        if(!server.isReconnecting()) {
          signIn(client.getServerAddress());
          //some pause
          try { Thread.sleep(500); } catch(Exception e) {}
        }
        if(!online && state != 0) {
          throw new Exception("NotConnected");
        }
      }
      // State 5 is sent as 4 and recorded as "callfromphone"; any other state clears that flag.
      boolean callFromPhone = state == 5;
      sendStateIndication(callFromPhone ? 4 : state, note, timeout, termid);
      localProperties.put("callfromphone", Boolean.valueOf(callFromPhone));
      saveProperties();
    }
  }

  public void sendStateIndication(int state, String note, int timeout, String termid) throws Exception {
    Map params = new HashMap();
    params.put("state", state);
    params.put("note", note);
    params.put("termid", termid);
    // The timeout is sent only when positive, while note and termid are always sent, even if null.
    if(timeout > 0) params.put("timeout", timeout);
    sendIndication("setState", params);
  }

    protected SessionInfo getPostSession(Map params) {
        String sessionId = (String)params.get("sessionid");
        SessionInfo sessionInfo = sessions.get(sessionId);
        // An unknown session is built here with status -6 but is not added to the map. Its
        // description holds the "serviceid" value.
        if(sessionInfo == null) {
            sessionInfo = new SessionInfo();
            sessionInfo.setSessionId(sessionId);
            ContactInfo info = findContact((String)params.get("userid"));
            sessionInfo.setName((String)params.get("name"));
            sessionInfo.addParty(info);
            sessionInfo.setSubject((String)params.get("subject"));
            sessionInfo.setDescription((String)params.get("serviceid"));
            String owner = (String)params.get("owner");
            // The owner becomes a second party unless it is the current user.
            if(owner != null && !owner.equals(getUserId()))
                sessionInfo.addParty(findContact(owner));
            sessionInfo.setProperty("post", params.get("post"));
            sessionInfo.setProperty("postid", params.get("postid"));
            sessionInfo.setStatus(SessionInfo.SESSION_STATUS_EXT_CHANNEL);
        }
        return sessionInfo;
    }

    protected SessionInfo getSession(ContactInfo contactInfo, Activity activity) {
        String sessionId = activity.getSessionId();
        SessionInfo sessionInfo = sessions.get(sessionId);
        if(sessionInfo == null) {
            sessionInfo = new SessionInfo();
            sessionInfo.setSessionId(sessionId);
            sessionInfo.setName(contactInfo.toString());
            sessionInfo.addParty(contactInfo);
            String owner = activity.getOwnerId();
            if(owner != null && !owner.equals(getUserId()))
                sessionInfo.addParty(findContact(owner));
            sessionInfo.setStatus(SessionInfo.SESSION_STATUS_EXT_CHANNEL);
        }
        return sessionInfo;
    }

    protected SessionInfo getChatRequest(MessageInfo message) throws Exception{
        ContactInfo contactInfo = findContact(message.getSenderId());
        // Code 32 gives status -5, which removeMessages treats as needing a lookup; anything else
        // gives -6. The session has no id and is not registered.
        int status = message.getCode()==32 ? SessionInfo.SESSION_STATUS_EXT_REQUEST : SessionInfo.SESSION_STATUS_EXT_CHANNEL;
        SessionInfo sessionInfo = new SessionInfo();
        sessionInfo.addParty(contactInfo);
        sessionInfo.addMessage(message);
        sessionInfo.setStatus(status);
        return sessionInfo;
    }

	protected SessionInfo acceptChatRequest(MessageInfo mi) throws Exception {
		String sessionId;
		SessionInfo sv;
		String mid = mi.getId();

		Map par = new HashMap();
		par.put("id", mid);
		Map resp = (Map)sendCommand("acceptChatRequest", par);

		SessionInfo channel = null;
		for (Iterator it=sessionsIterator(); it.hasNext(); ) {
			channel = (SessionInfo)it.next();
			if (channel.isChannel() && channel.getMessage(mid) != null) {
				break;
			}
			channel = null;
		}

		toLog("acceptChatRequest channel="+channel);

		mi.setCode(mi.getCode()|0x10);
		channel.notifyMessageUpdated(mi);

		if (resp.isEmpty()) {
			throw new Exception("RequestAlreadyAssigned");
		}

		sessionId = (String)resp.get("id");
		sv = sessions.get(sessionId);
		toLog("acceptChatRequest session="+sv);
		if (sv == null) {
			sv = createSession(resp);
			synchronized (sessions) {
				sessions.put(sv.getSessionId(), sv);
			}
		}
		sv.addMessage(mi);
		List messages = (List)resp.get("messages");
		if (messages != null) {
			for (int i=0; i<messages.size(); i++) {
				String id = (String)messages.get(i);
				if (!id.equals(mi.getId())) {
					MessageInfo m = channel.getMessage(id);
					if (m != null) {
						sv.addMessage(m);
					}
				}
			}
		}
		return sv;
	}
	protected SessionInfo getActivitySession(MessageInfo message) throws Exception {
		Map par = new HashMap();
		par.put("messageid", message.getId());
		Map ret = (Map)sendCommand("getActivitySession", par);
		return getSession((String)ret.get("sessionid"));
	}
	public void transferSession(SessionInfo s, ContactInfo c) throws Exception {
		Map par = new HashMap();
		par.put("sessionid", s.getSessionId());
		par.put("userid", c.getUserID());
		sendIndication("transferSession", par);
	}
	protected List getActivitySubjects(int cat) {
		try {
			Map par = new HashMap();
			if (cat != -1) {
				par.put("category", new Integer(cat));
			}
			subjects =(List)sendCommand("getActivitySubjects", par);
		} catch(Exception x) {
			subjects = new Vector();
		}
		return subjects;
	}
	protected List<String> getTags() {
		try {
			tags = (List)sendCommand("getTags", new HashMap());
		} catch(Exception x) {
			tags = new Vector<String>();
		}
		return tags;
	}
	protected void getActivities(ContactInfo c) throws Exception {
		if (!online) {
			return; // offline mode
		}
		Map par = new HashMap();
		par.put("userid", c.getUserID());
		List<Activity> uas = c.getActivities();
		if (!uas.isEmpty()) {
			par.put("since", uas.get(0).getLastUpdatedTime());
		}
		List as = (List)sendCommand("getActivities", par);
		if (as.isEmpty()) return;
		List<Activity> na = new ArrayList<Activity>();
		for (int i=0; i<as.size(); i++) {
			Activity a = new Activity((Map)as.get(i));
			String owner = a.getOwnerId();
			if (owner != null) {
				a.setOwnerName((owner.equals(getUserId())?myInfo:findContact(owner)).toString());
				na.add(a);
			}
		}
		c.addActivities(na);
		saveObjects();
	}
	protected void createActivity(ContactInfo c, String subject, String comment, long timedue) throws Exception {
		Map par = new HashMap();
		par.put("userid", c.getUserID());
		par.put("comment", comment);
		if (timedue != 0) {
			par.put("timedue", new Long(timedue));
		}
		Map ret = (Map)sendCommand("createActivity", par);
		String id = (String)ret.get("id");
		long start = ((Long)ret.get("timestart")).longValue();

		Activity na = new Activity(subject);
		na.setId(id);
		na.setComment(comment);
		na.setTimedue(timedue);
		na.setTimestart(start);
		c.addActivity(na);
	}
	protected void updateActivity(Activity a, boolean close) throws Exception {
		Map par = new HashMap();
		par.put("id", a.getId());
		par.put("subject", a.getSubject());
		par.put("comment", a.getComment());
		if (close) {
			long timestop = getServerTime();
			a.setTimestop(timestop);
			par.put("timestop", new Long(timestop));
		} else {
			long timedue = a.getTimedue();
			if (timedue > 0) {
				par.put("timedue", new Long(timedue)); 
			}
		}
		sendIndication("updateActivity", par);
		saveObjects();
	}
	protected void updateCallInfo(Activity a) throws Exception {
		Map par = new HashMap();
		String id = a.getId();
		if (id != null) {
			par.put("activityid", id);
		}
		par.put("subject", a.getSubject());
		par.put("comment", a.getComment());
		par.put("timestart", new Long(a.getTimestart()));
		par.put("ref", a.getRef());
		ResourceStore.toLog("updateCallInfo params = "+par);
		sendIndication("updateCallInfo", par);
		saveObjects();
	}
	protected void sendCallInfo(Map info, String userId) throws Exception {
		Map par = new HashMap();
		par.put("callinfo", info);
		par.put("userid", userId);
		sendIndication("sendCallInfo", par);
	}
	private void processCallInfo(Map info) {
		ResourceStore.toLog("processCallInfo "+info);
		for (int i=0; i<lines.size(); i++) {
			LineInfo line = lines.get(i);
			if (line.setCallInfo(info)) {
				ResourceStore.toLog("processCallInfo line="+line+" activity="+line.getActivity());
				break;
			}
		}
		String target = (String)info.get("run");
		if (target != null) {
			Map cp = new HashMap();
			cp.put("url", target);
			client.commandReceived("runApplication", cp);
		}
	}
	protected void processConferenceStart(Map map) {
		String confid = (String)map.get("id");
		List parties = (List)map.get("parties");
		Boolean video = (Boolean)map.get("video");
		SessionInfo sess = findSessionByDialogId(confid);
		if (sess != null) {
			sess.setConferenceState(video.booleanValue()?2:1);
		}
		ResourceStore.toLog("processConferenceStart "+map+" session="+sess);

		for (int i=0; i<lines.size(); i++) {
			LineInfo li = lines.get(i);
			if (!li.isConference()) continue;
			for (int j=0; j<parties.size(); j++) {
				String p = (String)parties.get(j);
				if (!p.equals(getUserId())) {
					ContactInfo n = findContact(p);
					li.addContactInfo(n);
				}
			}
			break;
		}
	}
	protected void processConferenceStop(Map map) {
		String confid = (String)map.get("id");
		SessionInfo sess = findSessionByDialogId(confid);
		if (sess != null) {
			sess.setConferenceState(0);
		}
	}
	protected void processConferenceUpdate(Map map) {
		toLog("processConferenceUpdate "+map);
		String confid = (String)map.get("id");
		String party = (String)map.get("number");
		Integer status = (Integer)map.get("state");
		SessionInfo sess = findSessionByDialogId(confid);
		if (sess != null) {
			sess.processConferenceUpdate(map);
		}
		if (status != null) {
			conferenceUpdated(confid, party, status.intValue()!=1?EVENT_CONFERENCE_REMOVE:EVENT_CONFERENCE_ADD);
		}
	}

	private void conferenceCreated(Map msg) {
		String cfid = (String)msg.get("id");
		String owner = (String)msg.get("owner");
		List parties = (List)msg.get("parties");

		String userid = getUserId();
		if (userid.equals(owner)) {
			return; // i'm owner
		}
		LineInfo li = null;
		for (int p=0; p<lines.size(); p++) {
			li = lines.get(p);
			if (li.containsParty(owner)) {
				break;
			}
			li = null;
		}
		// the owner is connected on one of my lines: add the other parties to it
		if (li != null) {
			for (int j=0; j<parties.size(); j++) {
				String p = (String)parties.get(j);
				if (!p.equals(userid)) {
					ContactInfo c = findContact(p);
					li.addContactInfo(c);
				}
			}
			li.setConferenceId(cfid, owner);
		}
	}
	private void conferenceUpdated(Map msg) {
		conferenceUpdated((String)msg.get("id"), (String)msg.get("party"), ((Integer)msg.get("event")).intValue());
	}
	private void conferenceUpdated(String conferenceId, String party, int event) {
		if (party.equals(getUserId())) {
			return; // myself
		}
		for (int p=0; p<lines.size(); p++) {
			LineInfo li = lines.get(p);
			toLog("conferenceUpdated line="+li+" conf="+li.getConferenceId());
			if (!conferenceId.equals(li.getConferenceId())) {
				continue;
			}
			ContactInfo c = findContact(party);
			if (event == EVENT_CONFERENCE_ADD) {
				li.addContactInfo(c);
				c.setConferenceState(1);
			} else {
				li.removeContactInfo(c);
				c.setConferenceState(0);
			}
			li.notifyListeners();
			break;
		}
	}
	private void conferenceDeleted(Map msg) {
		toLog("conferenceDeleted "+msg);
		String id = (String)msg.get("id");
		String owner = (String)msg.get("owner");

		for (int p=0; p<lines.size(); p++) {
			LineInfo li = lines.get(p);
			if (id.equals(li.getConferenceId())) {
				li.setConferenceId(null, null);
				server.setConnectedNumber(li.getName(), li.getConnectedNumber());
				break;
			}
		}
	}
	protected void conferenceUpdateRequest(Map par) {
		String id = (String)par.get("id");
		String src = (String)par.get("user");
		String dst = (String)par.get("party");
		String action = (String)par.get("action");
		for (int p=0; p<lines.size(); p++) {
			LineInfo li = lines.get(p);
			if (id.equals(li.getConferenceId())) {
				ContactInfo cc = findContact(dst);
				makeCall(cc, li.isVideoEnabled());
				break;
			}
		}
	}
	public void sendConferenceUpdateRequest(String conferenceId, String number) throws Exception {
		Map par = new HashMap();
		par.put("id", conferenceId);
		par.put("party", number);
		par.put("action", "add");
		sendIndication("conferenceUpdateRequest", par);
	}
	public String sendConferenceCreated(List parties, boolean video) throws Exception {
		Map par = new HashMap();
		par.put("parties", parties);
		par.put("owner", getUserId());
		par.put("media", video?1:0);
		return (String)sendCommand("conferenceCreated", par);
	}
	public void sendConferenceDeleted(String conferenceId) throws Exception {
		Map par = new HashMap();
		par.put("id", conferenceId);
		sendIndication("conferenceDeleted", par);
	}
	public void sendConferenceUpdated(String conferenceId, String party, int event) throws Exception {
		Map par = new HashMap();
		par.put("id", conferenceId);
		par.put("owner", getUserId());
		par.put("party", party);
		par.put("event", new Integer(event));
		sendIndication("conferenceUpdated", par);
	}
	public void addToConference(ContactInfo contact) throws Exception {
		if (localConfmode) {
			return;
		}
		for (int i=0; i<lines.size(); i++) {
			String confid = lines.get(i).getConferenceId();
			if (confid != null && confid.length() > 0) {
				conferenceAddParty(confid, contact.getUserID());
			}
		}
	}
	public void dropFromConference(ContactInfo contact) throws Exception {
		if (localConfmode) {
			server.dropConnectedParty(contact.getNumber());
			for (int i=0; i<lines.size(); i++) {
				LineInfo line = lines.get(i);
				if (line.removeContactInfo(contact)) {
					conferenceUpdated(line, contact.getNumber(), EVENT_CONFERENCE_REMOVE);
					break;
				}
			}
			return;
		}
		for (int i=0; i<lines.size(); i++) {
			String confid = lines.get(i).getConferenceId();
			if (confid != null && confid.length() > 0) {
				conferenceDropParty(confid, contact.getUserID());
			}
		}
	}
	public boolean isConferenceOwner() {
		for (int i=0; i<lines.size(); i++) {
			if (lines.get(i).getConferenceId() != null) {
				String owner = lines.get(i).getConferenceOwner();
				if (owner == null || owner.equals(getUserId())) {
					return true;
				}
			}
		}
		return false;
	}
	private void contactStatusChanged(ContactInfo ni) {
		if (!localConfmode && ni.getState() <= 1) {
			for (int i=0; i<lines.size(); i++) {
				LineInfo line = lines.get(i);
				if (line.getConferenceId() != null) {
					if (line.removeContactInfo(ni)) {
						conferenceUpdated(line, ni.getUserID(), EVENT_CONFERENCE_REMOVE);
						break;
					}
				}
			}
		}
		client.contactStatusChanged(ni);
	}
	protected void setLineSession(LineInfo line, String caller) {
		ContactInfo contact = numbers.get(caller);
		if (contact != null) {
			line.addContactInfo(contact);
		}
		SessionInfo sess = getSessionByPhoneNumber(caller, line.getState()==2?line.getCallerName():null);
		line.setSessionInfo(sess);
		if (sess.getStatus() > SessionInfo.SESSION_STATUS_CLIENT && sess.getStatus() < SessionInfo.SESSION_STATUS_REMOVED) {
			line.setConferenceId(sess.getDialogId(), line.getState()==1?getUserId():"");
		}
		toLog(line.getName()+" setSession="+sess+" status="+sess.getStatus()+" confid="+line.getConferenceId());
	}
	public void lineIdentityChanged(String number, Line line) {
		toLog("lineIdentityChanged number="+number+" line="+line);
		LineInfo linep = (LineInfo)line.getLinePane();
		if (number.equals(linep.getConnectedNumber())) {
			return;
		}
		SessionInfo si = linep.getSessionInfo();
		if (si != null && si.isGroup()) {
			return;
		}
		line.setConnectedNumber(number);
		linep.setSessionInfo(getSessionByPhoneNumber(number, ""), number);
	}
	public void lineStateChanged(int state, String number, String description, Line line) {
		LineInfo linep = (LineInfo)line.getLinePane();
		toLog("lineStateChanged state="+state+" number="+number+" description="+description
				+" line="+linep.getName()+" confid="+linep.getConferenceId()+" mode="+localConfmode);
		if (state == 1 || state == 2) {
			if (linep.getSessionInfo() == null) {
				setLineSession(linep, number);
			}
		} else if (state == 8) {
			if (linep.getConferenceId() != null && !localConfmode) {
				try {
					sendConferenceUpdated(linep.getConferenceId(), getUserId(), EVENT_CONFERENCE_DROPPED);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		} else if (state == 19) {
			if (linep.getConferenceId() == null) {
				conferenceCreated(linep, description.equals("videoconference"));
			}
		} else if (state == 18) {
			linep.setStateDescription(description);
		} else if (state == 21) {
			ContactInfo party = findContactByPhoneNumber(number, linep.getPartyName());
			toLog("findContactByPhoneNumber "+number+" contact="+party+" valid="+party.isValid());
			linep.addContactInfo(party);
			if (linep.getConferenceId() != null) {
				conferenceUpdated(linep, party.getUserID(), EVENT_CONFERENCE_ADD);
			} else {
				conferenceCreated(linep, linep.isVideoEnabled());
			}
		} else if (state == 22) {
			ContactInfo party = findContactByPhoneNumber(number, linep.getPartyName());
			if (linep.removeContactInfo(party)) {
				conferenceUpdated(linep, number, EVENT_CONFERENCE_DROPPED);
			}
		} else if (state == 20) {
			conferenceDeleted(linep.getConferenceId());
		}
	}
	public void conferenceAdded(Line line, Line newline) {
		LineInfo linep = (LineInfo)line.getLinePane();
		LineInfo lineinfo = (LineInfo)newline.getLinePane();
		for (ContactInfo party : lineinfo.getContacts()) {
			linep.addContactInfo(party);
			if (linep.getConferenceId() != null) {
				conferenceUpdated(linep, party.getUserID(), EVENT_CONFERENCE_ADD);
			}
		}
		if (linep.getConferenceId() == null) {
			if (lineinfo.isRecording()) {
				linep.setRecording(true); // before conferenceCreated()
			}
			conferenceCreated(linep, linep.isVideoEnabled());
		}
	}
	/* when parties from line are transferred to server */
	protected void conferenceCreated(LineInfo line, boolean videoflag) {
		try {
			String conferee = getUserId();
			List parties = new Vector();
			parties.add(conferee);
			for (ContactInfo contact : line.getContacts()) {
				parties.add(contact.getUserID());
			}
			String conferenceId = sendConferenceCreated(parties, videoflag);
			line.setConferenceId(conferenceId, conferee);
			toLog("conferenceCreated line="+line+" conf="+conferenceId+" parties="+parties);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	protected void conferenceDeleted(String conferenceId) {
		toLog("conferenceDeleted conf="+conferenceId);
		try {
			sendConferenceDeleted(conferenceId);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	protected void conferenceUpdated(LineInfo line, String party, int event) {
		try {
			sendConferenceUpdated(line.getConferenceId(), party, event);
			toLog("conferenceUpdated line="+line+" conf="+line.getConferenceId()+" party="+party+" event="+event);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	public void sendRecordingStateRequest(boolean on) throws Exception {
		Map par = new HashMap();
		par.put("rec", new Boolean(on));
		sendIndication("setRecordingState", par);
	}
	protected boolean setRecordingIndication(Map event) {
		Boolean on = (Boolean)event.get("rec");
		for (int i=0; i<lines.size(); i++) {
			LineInfo li = lines.get(i);
			if (li.getState() == 3 || li.getState() == 5 || li.getState() == 4) {
				li.setRecording(on.booleanValue());
				return true;
			}
		}
		return false;
	}
	public void deleteRecord(String id) throws Exception {
		Map par = new HashMap();
		par.put("id", id);
		sendIndication("deleteFile", par);
	}

	protected boolean isTrunksDisabled() {
		if (myInfo == null) return false;
		List trunks = (List)myInfo.getProperty("trunks");
		if (trunks == null || trunks.isEmpty()) return false;
		for (int i=0; i<trunks.size(); i++) {
			Map trunk = (Map)trunks.get(i);
			if (new Integer(1).equals(trunk.get("state"))) {
				return false;
			}
		}
		return true;
	}
	protected void trunkState(Map data) {
		toLog("trunkState: "+data+" myinfo="+myInfo);
		if (myInfo == null) {
			synchronized (this) {
				try {wait(500);} catch (Exception x) {;}
			}
		}
		List trunks = (List)myInfo.getProperty("trunks");
		if (trunks == null) {
			trunks = new ArrayList();
			myInfo.setProperty("trunks", trunks);
		}
		String trunkid = (String)data.get("oid");
		String trunkName = (String)data.get("name");
		Integer state = (Integer)data.get("state");
		if (state == null) {
			state = ((Boolean)data.get("enabled")).booleanValue()?new Integer(1):new Integer(0);
		}
		Map trunkFound = null;
		Map tRemove = null;
		// update if exists
		for (int i=0; i<trunks.size(); i++) {
			Map trunk = (Map)trunks.get(i);
			if (trunkid.equals(trunk.get("oid"))) {
				trunkFound = trunk;
				break;
			}
			// record with the same name is replaced by the new one
			if (trunkName != null && trunkName.equals(trunk.get("name"))) {
				tRemove = trunk;
			}
		}
		if (trunkFound != null) {
			trunkFound.put("state", state);
		} else {
			trunks.add(data);
			if (tRemove != null) {
				trunks.remove(tRemove);
			}
		}
		toLog("trunkState: trunks="+trunks);
	}
	protected String getTrunkNumber(String phoneNumber, String toptrunk) {
		if (phoneNumber.indexOf("@")>=0 || (toptrunk == null && (phoneNumber.indexOf("CHANNEL")>=0 || phoneNumber.indexOf('*')>0))) {
			return phoneNumber;
		}
		String defaultTrunk = (String)getProperty("serviceTrunkName");
		List trunks = null;
		if (myInfo != null) {
			trunks = (List)myInfo.getProperty("trunks");
		}
		if (toptrunk != null && toptrunk.equals(defaultTrunk)) {
			phoneNumber = normalizePhoneNumber(phoneNumber, client.getCountryCode());
		} else if (toptrunk != null || defaultTrunk == null) {
			if (trunks == null || trunks.isEmpty()) {
				phoneNumber = normalizePhoneNumber(phoneNumber, client.getCountryCode());
			} else if (toptrunk == null && trunks.size()>1) {
				phoneNumber = "TRUNK*"+normalizePhoneNumber(phoneNumber, client.getCountryCode());
			} else {
				for (int i=0; i<trunks.size(); i++) {
					Map trunk = (Map)trunks.get(i);
					if ((toptrunk==null || toptrunk.equals(trunk.get("name")))
						&& new Integer(1).equals(trunk.get("state"))) {
						String country = (String)trunk.get("country");
						if (country == null) {
							country = client.getCountryCode();
						}
						phoneNumber = "TRUNK"+trunk.get("oid")+"*"+normalizePhoneNumber(phoneNumber, country);
						break;
					}
				}
			}
		} else {
			phoneNumber = normalizePhoneNumber(phoneNumber, client.getCountryCode());
		}
		return phoneNumber;
	}
	public void makeCall(String phoneNumber) {
		if (phoneNumber.length() == 0)
			return;
		ContactInfo ci = numbers.get(phoneNumber);
		if (ci == null || !phoneNumber.equals(ci.getUserID())) {
			phoneNumber = getTrunkNumber(phoneNumber, null);
		}
		makeCall(phoneNumber, false);
	}
	public void makeVideoCall(String phoneNumber) {
		if (phoneNumber.length() == 0) return;
		ContactInfo ci = numbers.get(phoneNumber);
		if (ci == null || !phoneNumber.equals(ci.getUserID())) {
			phoneNumber = getTrunkNumber(phoneNumber, null);
		}
		makeCall(phoneNumber, true);
	}
	public void makeCall(String phoneNumber, String toptrunk, boolean videoflag) {
		if (phoneNumber.length() == 0) return;
		phoneNumber = getTrunkNumber(phoneNumber, toptrunk);
		makeCall(phoneNumber, videoflag);
	}
	private void makeCall(String number, boolean video) {
		if (!video && hasSIPDevice() && !number.equals(myInfo.getNumber()) && !hasActiveCalls()) {
			initCall(number);
		} else {
			server.makeCall(number, video);
		}
	}
	private void initCall(final String number) {
		new Thread(new Runnable() {
			public void run() {
				client.assistantCallState(0);
				Map m = new HashMap();
				m.put("termid", getUserId());
				m.put("tonumber", number);
				try {
					Integer r = (Integer)sendCommand("initCall", m);
					client.assistantCallState(r.intValue()==200?1:(r.intValue()==480?2:3));
				} catch (Exception x) {
					toLog(x);
					client.assistantCallState(3);
				}
			}
		}).start();
	}
	public boolean hasSIPDevice() {
		return Boolean.TRUE.equals(localProperties.get("callfromphone")) && getSIPDevice() != null;
	}
	
	public String getSIPDevice() {
		List list = (List)myInfo.getProperty("devices");
		if(list==null) return null;
		for(int i=0;i<list.size();++i) {
			Map map = (Map)list.get(i);
			int state = (Integer)map.get("state");
			// Returns the user agent of this user's own device entry with state 1.
			if(getUserId().equals(map.get("id")) && state==1) return (String)map.get("ua");
		}
		return null;
	}

	public List getTrunks() {
		if(myInfo==null) return new ArrayList();
		List trunks = (List)myInfo.getProperty("trunks");
		return trunks==null ? new ArrayList():trunks;
	}

	public List getTrunks(String dnis) {
		return getSIPTrunks(dnis);
	}
	
	public String getDefaultSIPTrunk() {
		String trunk = null;
		if(myInfo!=null) {
			List trunks = (List)myInfo.getProperty("trunks");
			if(trunks!=null) for(int i=0;i<trunks.size();++i) {
				Map map = (Map)trunks.get(i);
				// If several trunks are flagged default, the last one in the list wins.
				if(Boolean.TRUE.equals(map.get("default")))
					trunk = (String)map.get("name");
			}
		}
		return trunk==null ? (String)localProperties.get("serviceTrunkName") : trunk;
	}

	public void setDefaultSIPTrunk(String name) {
		List trunks = (List)myInfo.getProperty("trunks");
		if(trunks==null) return;
		for(int i=0;i<trunks.size();++i) {
			Map map = (Map)trunks.get(i);
			// Leaves exactly one trunk flagged when name matches, and none when it matches no
			// trunk.
			if(name.equals(map.get("name"))) map.put("default", true);
			else map.remove("default");
		}
		saveObjects();
	}
	
	public List getSIPTrunks(String dnis) {
		List trunks = new ArrayList();
		String stname = (String)getProperty("serviceTrunkName");
		if(stname!=null) trunks.add(stname);

		if(myInfo!=null) {
			String trunk_number = null;
			if(dnis!=null) {
				ContactInfo ci = numbers.get(dnis);
				if(ci!=null) {
					SessionInfo si = findSession(ci);
					if(si!=null) {
						MessageInfo smg = si.getLastCall(dnis);
						if(smg!=null) trunk_number = smg.getCallTrunkNumber();
					}
				}
			}
			List mtrunks = (List)myInfo.getProperty("trunks");
			if(mtrunks!=null) for(int i=0;i<mtrunks.size();++i) {
				Map map = (Map)mtrunks.get(i);
				Integer state = (Integer)map.get("state");
				if(state!=null && state.intValue()==1) {
					// A trunk whose number or user matches the trunk of the last call to dnis
					// replaces the whole list, including the service trunk. Only trunks with state
					// 1 are considered.
					if(trunk_number==null || (!trunk_number.equals(map.get("number")) && 
							!trunk_number.equals(map.get("user")))) {
						trunks.add(map.get("name"));
					}
					else {
						trunks.clear();
						trunks.add(map.get("name"));
						break;
					}
				}
			}
			toLog("getSIPTrunks number="+dnis+" trunkid="+trunk_number+" list="+trunks);
		}
		return trunks;
	}

	public List getSIPTrunksForSMS() {
		return getSIPTrunksForSMS(null);
	}

	public List getSIPTrunksForMMS() {
		return getSIPTrunksForMMS(null);
	}

	public List getSIPTrunksForSMS(SessionInfo si) {
		return getTrunksForSMS(si,"sms");
	}

	public List getSIPTrunksForMMS(SessionInfo si) {
		return getTrunksForSMS(si,"mms");
	}

	private List getTrunksForSMS(SessionInfo si, String field) {
		List trunks = new ArrayList();
		if(myInfo==null) return trunks;
		boolean phoneOnly = false;
		String rtrunk = null;
		if(si!=null) {
			MessageInfo mi = si.getLastMessage(20);
			if(mi!=null) rtrunk = mi.getTrunkId();
			List parties = si.getParties();
			phoneOnly = parties.size()==1 && ((ContactInfo)parties.get(0)).isPhone();
		}
		List vtrunks = (List)myInfo.getProperty("trunks");
		if(vtrunks!=null) for(int i=0;i<vtrunks.size();++i) {
			Map map = (Map)vtrunks.get(i);
			if(new Boolean(true).equals(map.get(field))) {
				// The trunk used by the session's last message is returned alone. For a single
				// phone party, only trunks that have a "user" entry qualify.
				if(rtrunk!=null && rtrunk.equals(map.get("oid"))) {
					trunks.clear();
					trunks.add(map.get("name"));
					break;
				}
				else if(!phoneOnly || map.containsKey("user")) trunks.add(map.get("name"));
			}
		}
		return trunks;
	}

	@SuppressWarnings("unchecked")
	public List getTrunksForSIPSimple() {
		List trunks = new ArrayList();
		List vtrunks = (List)myInfo.getProperty("trunks");
		if(vtrunks!=null) for(int i=0;i<vtrunks.size();++i) {
			Map map = (Map)vtrunks.get(i);
			if(new Boolean(true).equals(map.get("sms"))) {
				if(map.containsKey("user")) trunks.add(map.get("name"));
			}
		}
		return trunks;
	}

	@SuppressWarnings("unchecked")
	public List getSIPAccounts() throws Exception {
		Object o = sendCommand("getSIPAccounts",new HashMap());
		List ret = null;
		if(o instanceof List) {
			myInfo.setProperty("trunks",(List)o);
			ret = (List)o;
		}
		else ret = (List)myInfo.getProperty("trunks");
		return ret==null ? new ArrayList():ret;
	}

	public Map setSIPAccount(Map map) throws Exception {
		Map mi = (Map)sendCommand("setSIPAccount",map);
		if(mi==null) throw new Exception("CommunicationError");
		Integer state = (Integer)mi.get("state");
		// A state of -1 means the server refused the account. The caller's map is changed, kept in
		// the trunk list and saved.
		if(state!=null && state.intValue()!=-1) {
			map.put("oid",mi.get("id"));
			map.put("state",state);
			List trunks = (List)myInfo.getProperty("trunks");
			if(trunks==null) myInfo.setProperty("trunks", trunks = new ArrayList());
			trunks.add(map);
			saveObjects();
			return map;
		}
		else throw new Exception((String)mi.get("description"));
	}
	
	public void setSIPAccountState(String oid,int state) throws Exception {
		Map map = new HashMap();
		map.put("oid",oid);
		map.put("enabled",state!=0);
		// The local state changes only after the indication is sent. If sending throws, the stored
		// trunk list is left unchanged.
		sendIndication("setSIPAccountState",map);
		List trunks = (List)myInfo.getProperty("trunks");
		for(int i=0;i<trunks.size();++i) {
			map = (Map)trunks.get(i);
			if(oid.equals(map.get("oid"))) {
				map.put("state", state);
				break;
			}
		}
		saveObjects();
	}
	
	public void deleteSIPAccount(String oid) throws Exception {
		Map map = new HashMap();
		map.put("oid",oid);
		sendCommand("deleteSIPAccount",map);
		List trunks = (List)myInfo.getProperty("trunks");
		for(int i=0;i<trunks.size();++i) {
			map = (Map)trunks.get(i);
			if(oid.equals(map.get("oid"))) {
				// Only the first trunk with this oid is removed.
				trunks.remove(i);
				break;
			}
		}
		saveObjects();
	}

	public Map getSIPCredentials(boolean reset) throws Exception {
		Map map = new HashMap();
		map.put("reset",reset);
		return (Map)sendCommand("getSIPCredentials",map);
	}
	
	public List getEmailChannels() {
		List result = new Vector();
		String profileId = myInfo.getPrimaryEmail();
		boolean phc = profileId!=null && profileId.length()>0;
		if(online) try {
			
			Map intent = new HashMap();
			intent.put("type","Email");
			List l = (List)sendCommand("getChannels",intent);
			for(int i=0;i<l.size();++i) {
				Map map = (Map)l.get(i);
				result.add(map);
				// The private entry for the primary email is added only when the server returns no
				// channel with that profile id. It is also added when offline or when the request
				// fails.
				if(profileId!=null && profileId.equalsIgnoreCase((String)map.get("profileid")))
					phc = false;
			}
		}
		catch(Exception ex) {
			ResourceStore.error("getChannels",ex);
		}
		if(phc) {
			Map map = new HashMap();
			map.put("profileid",profileId);
			map.put("private",true);
			map.put("name",myInfo.toString());
			result.add(map);
		}
		return result;
	}
	
	public String setEmailChannel(Map map) throws Exception {
		Map intent = new HashMap();
		intent.put("type","Email");
		intent.put("name",map.get("name"));
		intent.put("profileid",map.get("username"));
		intent.put("enabled",map.get("enabled"));
		intent.put("properties",map);
		return (String)sendCommand("setChannel",intent);
	}
	
	public void deleteEmailChannel(String oid) throws Exception {
		Map map = new HashMap();
		map.put("oid",oid);
		sendCommand("deleteChannel",map);
	}
	
	public void setEmailSignature(String email, String text) {
		Map map = (Map)myInfo.getProperty("email_signatures");
		if(map==null) myInfo.setProperty("email_signatures", map=new HashMap());
		map.put(email, text);
		saveProperties();
		try {
			Map profile = new HashMap();
			profile.put("email_signatures", map);
			sendIndication("setProfile", profile);
		} catch (Exception e) {
			ResourceStore.error("setEmailSignature", e);
		}
	}
	
	public String getEmailSignature(String email) {
		Map map = (Map)myInfo.getProperty("email_signatures");
		return map==null ? null:(String)map.get(email);
	}
	
	public void mailRead(EmailInfo ei, SessionInfo si) {
		String sid = si.getSessionId();
		// Without its own session id, the session is resolved from the email.
		if(sid==null) {
			sid = ei.getSessionId();
			si = sessions.get(sid);
		}
		Map map = new HashMap();
		map.put("sessionid",sid);
		map.put("messageid",ei.getId());
		try {
			sendIndication("mailRead",map);
		}
		catch(Exception ex) {
			// When the indication cannot be sent, the read state is applied to the local session
			// and saved instead.
			saveSessionMessage(si,(MessageInfo)si.messageRead(map));
			client.sessionUpdated(si);
		}
	}

	public void adRead(MessageInfo mi,SessionInfo si) throws Exception {
		Map map = new HashMap();
		map.put("sessionid",si.getSessionId());
		List l = new ArrayList();
		l.add(mi.getId());
		map.put("messages",l);
		sendIndication("messageRead",map);
	}
	
	public void markSpam(MessageInfo mi) throws Exception {
		// The status is set locally before sending, so it stays set if sending throws.
		mi.setStatus(2);
		Map map = new HashMap();
		map.put("messageid",mi.getId());
		sendIndication("markSpam",map);
	}
	
	public void conferenceAddParty(String confid, String p) throws Exception {
		Map map = new HashMap();
		map.put("confid", confid);
		map.put("party",p);
		sendIndication("conferenceAddParty",map);
	}
	
	public void conferenceDropParty(String confid, String p) throws Exception {
		Map map = new HashMap();
		map.put("confid", confid);
		map.put("party",p);
		sendIndication("conferenceDropParty",map);
	}

	public void conferenceSetSpeaker(String confid, String p) throws Exception {
		Map map = new HashMap();
		map.put("confid", confid);
		map.put("party",p);
		sendIndication("conferenceSetSpeaker",map);
	}

	public void conferenceAddSpeaker(String confid, String p) throws Exception {
		Map map = new HashMap();
		map.put("confid", confid);
		map.put("party",p);
		sendIndication("conferenceAddSpeaker",map);
	}

	public void conferenceRemoveSpeaker(String confid, String p) throws Exception {
		Map map = new HashMap();
		map.put("confid", confid);
		map.put("party",p);
		sendIndication("conferenceRemoveSpeaker",map);
	}

	public void conferenceClose(String confid) throws Exception {
		Map map = new HashMap();
		map.put("confid", confid);
		sendIndication("conferenceClose",map);
	}

	public void conferenceSetOptions(Map opts) throws Exception {
		sendIndication("conferenceSetOptions",opts);
	}

	private Object loadObject(File f) throws Exception {
		return loadObject(new FileInputStream(f));
	}
	
	private Object loadObject(InputStream is) throws Exception {
		// The whole stream is read into memory and closed before deserializing.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for(int r=is.read(buf);r!=-1;r=is.read(buf)) {
	  		baos.write(buf,0,r);
	  	}
		is.close();
		ObjectInputStream ois = new ObjectInputStream(
			new ByteArrayInputStream(baos.toByteArray()));
		Object o = ois.readObject();
		ois.close();
		return o;
	}
	
	public void saveObject(File f, Object o) throws Exception {
		saveObject(new FileOutputStream(f), o);
	}
	
	public void saveObject(OutputStream os, Object o) throws Exception {
		// Holding the object's monitor keeps writers that lock the same object from changing it
		// during serialization. The given stream is closed afterwards.
		synchronized(o) {
			ObjectOutputStream oos = new ObjectOutputStream(
				new BufferedOutputStream(os,2000000));
			oos.writeObject(o);
			oos.flush();
			oos.close();
		}
	}

    public Object loadObject(File f, String t) throws Exception {
        InputStream is = new BufferedInputStream(new FileInputStream(f));
        // t is a Cipher transformation name, and null means plain data. Reading needs the same
        // transformation that was used for writing.
        if(t!=null) is = new CipherInputStream(is, getCipher(Cipher.DECRYPT_MODE,t));
        return loadObject(is);
    }

    public void saveObject(File f, Object o, String t) throws Exception {
        OutputStream os = new FileOutputStream(f);
        if(t!=null) os = new CipherOutputStream(os, getCipher(Cipher.ENCRYPT_MODE,t));
        saveObject(os, o);
    }

    public Object loadObject(String filename) throws Exception {
        // The encrypt_data property selects the transformation. Changing it makes files written
        // under the old value unreadable.
        return loadObject(new File(filedir, filename), (String)localProperties.get(ENCRYPT_DATA));
    }

    public void saveObject(String filename, Object o) throws Exception {
        saveObject(new File(filedir, filename), o, (String)localProperties.get(ENCRYPT_DATA));
    }

    protected Cipher getCipher(int mode, String transformation) throws Exception {
        // The key entry is protected by the terminal id, not by the keystore password. A different
        // terminal id cannot recover "fkey".
        KeyStore.ProtectionParameter protParam =
            new KeyStore.PasswordProtection(client.getTerminalId().toCharArray());
        KeyStore.SecretKeyEntry entry =
            (KeyStore.SecretKeyEntry)keyStore.getEntry("fkey", protParam);
        Cipher c = Cipher.getInstance(transformation);
        c.init(mode, entry.getSecretKey());
        return c;
    }

    protected void loadKeyStore(char chars[]) throws Exception {
        String t = KeyStore.getDefaultType();
        // JKS cannot hold secret key entries, so JCEKS is used in its place.
        if(t.equalsIgnoreCase("JKS"))
            t = "JCEKS";
        toLog("loadKeyStore type=" + t + " def=" + KeyStore.getDefaultType());
        keyStore = KeyStore.getInstance(t);
        // The first run creates ".k" with a fresh key. Losing this file makes all encrypted data
        // files unreadable.
        File f = new File(filedir, ".k");
        if(f.exists())
            loadKeystore(f, chars);
        else
            createKeyStore(f, chars);
    }

    private void loadKeystore(File f, char chars[]) throws Exception {
        InputStream is = new FileInputStream(f);
        try {
            keyStore.load(is, chars);
        } finally {
            is.close();
        }
    }

    private void createKeyStore(File f, char chars[]) throws Exception {
        keyStore.load(null, chars);
        byte key[] = Utils.generateCryptoKey(128);
        SecretKeySpec sks = new SecretKeySpec(key, "AES");
        KeyStore.SecretKeyEntry entry = new KeyStore.SecretKeyEntry(sks);
        KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(client.getTerminalId().toCharArray());
        keyStore.setEntry("fkey", entry, protParam);
        saveKeystore(f, chars);
    }

    private void saveKeystore(File file, char chars[]) throws Exception {
        FileOutputStream fos = new FileOutputStream(file);
        keyStore.store(fos, chars);
        fos.close();
    }

	private void loadAvatars() {
		List l = getSorted(sessionsIterator());
		for(int i=0;i<l.size();++i) {
			SessionInfo si = (SessionInfo)l.get(i);
			checkAvatar(si);
			// Avatar load failures are ignored so that one bad entry does not stop the rest.
			try {loadAvatar(si);} catch(Exception e) {}
		}
		l = getSorted(contactsIterator());
		for(int i=0;i<l.size();++i) {
			ContactInfo c = (ContactInfo)l.get(i);
			checkAvatar(c);
			try {loadAvatar(c);} catch(Exception e) {}
		}
	}
	
	public void loadMessages(SessionInfo si, long time) {
		// With a target time, the count is not limited and the time bound stops loading instead;
		// otherwise one page of messagesByRequest is loaded.
		int count = time>0 ? Integer.MAX_VALUE : messagesByRequest;
		loadMessages(si, count, time);
	}

	public void loadMessages(SessionInfo si, int count, long time) {
		loadMessages(si, count, false, time);
	}

	@SuppressWarnings("unchecked")
	private void loadMessages(SessionInfo si, int count, boolean unread, long time) {
		long messageTime = 0;
		List list = loadSessionMessages(si);
		int arrived = 0;
		// start from the locally stored messages
		if(list!=null && list.size()>0) {
			try {
				List toInsert = new Vector();
				long now = System.currentTimeMillis();	
				MessageInfo mi;
				// load the last count messages, then the unread ones before them
				if(unread) {
					int s = list.size();
					// The newest count stored messages are taken, newest first. With 40 stored and
					// count 25, start is 15, so indices 39 down to 15 are scanned.
					int start = Math.max(s-count,0);
					int i;
					for(i=s-1;i>=start;--i) {
						mi = (MessageInfo)list.get(i);
						if(mi.getType()!=14 && mi.getExpired()-now>0) {
							if(mi instanceof FileInfo) {
								checkFileInfo((FileInfo)mi);
							}
							toInsert.add(mi);
						}
					}
					// Continues below start only while messages have status 1 or 12. The first
					// message with any other status ends the scan.
					for(;i>=0;--i) {
						mi = (MessageInfo)list.get(i);
						int status = mi.getStatus();
						if(status==1 || status==12) {
							if(mi.getExpired()-now>0) {
								if(mi instanceof FileInfo) {
									checkFileInfo((FileInfo)mi);
								}
								toInsert.add(mi);
							}
						}
						else break;
					}
					// previous initial messages inserted/updated
					arrived = si.addMessages(toInsert,false).size();
					// Uses the accepted time of the newest stored message, not the oldest, even
					// when older messages were added.
					messageTime = ((MessageInfo)list.get(list.size()-1)).getAcceptedTime();
				}
				else {
					MessageInfo first = si.getFirstMessage();
					if(first==null) messageTime = System.currentTimeMillis();
					else if(first.getTime()>((MessageInfo)list.get(0)).getTime()) {
						int s = list.size();
						int start = 0;
						// Finds the stored messages older than the first shown one. With stored
						// times 10, 20, 30, 40 and the first shown at 35, start is 3, so the walk
						// begins at index 2.
						for(start=s;start>0;--start)
							if(first.getTime()>((MessageInfo)list.get(start-1)).getTime()) break;
						int end = 0;
						for(end=start-1;end>=0;--end) {
							mi = (MessageInfo)list.get(end);
							if(mi.getType()!=14) {
								if(mi.getExpired()-now>0) {
									if(mi instanceof FileInfo) {
										checkFileInfo((FileInfo)mi);
									}
									toInsert.add(mi);
								}
								// The message older than time is still added before stopping, so
								// one message before the requested time is included.
								if(mi.getTime()<time) break;
								// With no target time, one local batch is capped at 100 messages.
								if(time==0L && toInsert.size()>=100) break;
							}
						}
						arrived = si.addMessages(toInsert,true).size();
						// Older stored messages remain below end, so the server is not asked. end
						// is -1 when the scan reaches the start of the list, and 0 when it stops
						// at the oldest message; in both cases the server is asked.
						if(end>0) return;
						messageTime = ((MessageInfo)list.get(0)).getTime();
					}
					else messageTime = first.getTime();
				}
			} catch(Exception e) {
				toLog(si+" loadMessages - "+e.getMessage());
				toLog(e);
				messageTime = 0;
			}
		}
		else messageTime = 0;
		// Covers no stored messages, a failed local load, and the unread branch when it leaves
		// messageTime at 0. Server paging then starts at the first shown message, or at the
		// current time.
		if(messageTime==0) {
			MessageInfo first = si.getFirstMessage();
			messageTime = first==null ? System.currentTimeMillis():first.getTime();
		}
		// fetch older messages from the server when online
		if(!unread) {
			if(startedOnline && online) {
				try {
					arrived = loadMessages(si, messageTime, time, count);
				}
				catch(Exception ex) {
					toLog(ex);
				}
			}
			// Also reached when offline or after a server error, since arrived then holds only the
			// local count.
			if(arrived==0) si.messageNotLoaded();
		}
	}

	private void checkFileInfo(FileInfo fi) {
		File f = fi.getFile();
		if((f==null || !f.exists()) && fi.getFilename()!=null) {
			String name = f!=null ? f.getName():fi.getFilename();
			f = new File(client.getFileDir(fi), name);
			// Looks in the file directory first, then in the cache directory. The file is replaced
			// only when one of them exists.
			if(!f.exists()) f = new File(client.getCacheDir(), name);
			if(f.exists()) fi.setFile(f);
			toLog("checkFileInfo "+f+" exists="+f.exists());
		}
	}

	public List<MessageInfo> findMessages(final SessionInfo sessionInfo, Map params)
			throws Exception {
		Vector<MessageInfo> list = new Vector<MessageInfo>();
		String text = (String) params.get("find");
		String orig = (String) params.get("orig");
		Integer code = (Integer) params.get("code");
		Integer type = (Integer) params.get("type");	
		Long t = (Long) params.get("since");
		long time = System.currentTimeMillis();
		if (t == null) {
			t = time;
		}
		
		// The cache bound is the earlier of t and the oldest held message. The merge loop stops at
		// the first cached message at or past it, so the cache must be sorted by time.
		MessageInfo firstMessage = sessionInfo.getFirstMessage();
		if (firstMessage != null) {
			time = Math.min(t, firstMessage.getTime());
		}
		
		// merge cached messages that are older than the bound
		List<MessageInfo> l = loadSessionMessages(sessionInfo);
		if (l != null) {
			List<MessageInfo> listOfCached = new ArrayList<MessageInfo>();
			for (int i = 0; i < l.size(); i++) {
				MessageInfo m = l.get(i);
				if (m.getTime() >= time) {
					break;
				}
				listOfCached.add(m);
			}
			sessionInfo.addMessages(listOfCached, false);
		}
		
		List<MessageInfo> sessionMessages = sessionInfo.getMessages();
		for (int i = 0; i < sessionMessages.size(); i++) {
			MessageInfo messageInfo = sessionMessages.get(i);
			// Relies on session messages being in ascending time order. Everything from t on is
			// skipped.
			if (messageInfo.getTime() >= t) {
				break;
			}
			// Only the first non-null filter applies, in the order find, type, orig, code. With
			// none given, no local message is added.
			if (text != null) {
				if (messageInfo.getContent().toLowerCase().contains(text.toLowerCase()))
					list.add(messageInfo);
			} else
			if (type != null) {
				if (messageInfo.getType() == type.intValue())
					list.add(messageInfo);
			} else
			if (orig != null) {
				if (messageInfo.getSenderId().equals(orig))
					list.add(messageInfo);
			} else
			if (code != null) {
				// code is a bit mask, and any shared bit matches: code 6 matches message codes 2,
				// 4 or 7 but not 1 or 8.
				if ((messageInfo.getCode() & code.intValue()) != 0)
					list.add(messageInfo);
			}
			
			// File messages are checked whether or not they matched the filter.
			if (messageInfo instanceof FileInfo) {
				checkFileInfo((FileInfo) messageInfo);
			}
		}
		
		// Goes to the server only when online and fewer than 20 local matches were found.
		if (online && list.size() < 20) {
			// Moves the server bound back to the oldest message held, so the server is asked only
			// for older messages.
			if (!sessionMessages.isEmpty() && t > sessionMessages.get(0).getTime()) {
				t = sessionMessages.get(0).getTime();
			}
			String sessionId = sessionInfo.getSessionId();
			// These entries are written into the caller's map, so params comes back changed.
			params.put("sessionid", sessionId);
			params.put("since", t);
			params.put("limit", messagesByRequest);
			List<Map> messages = getMessages(params);
			for (int i = 0; i < messages.size(); i++) {
				Map messageMap = messages.get(i);
				MessageInfo messageInfo = getMessageInfo(messageMap, sessionInfo);
				// Each server message is put at index 0 in turn, so the server batch ends up ahead
				// of the local matches and in reverse of the order it was returned.
				list.insertElementAt(messageInfo, 0);
			}
		}
		
		toLog("findMessages since="+t+" list="+list.size());
		
		return list;
	}

	/**
	 * A prefix under 2 chars clears the cached result. The first longer prefix runs a local
	 * search, plus a server search in the background when all is set. Later calls only narrow the
	 * cached sessions, so new text that does not extend the first prefix finds nothing new.
	 */
	public List findInChats(final String prefix, boolean all) {
		if (prefix.length() < 2) {
			searhChatsResult = null;
			return new ArrayList();
		}
		List list = null;
		if (searhChatsResult == null) {
			list = localSearchMessages(prefix);
			searhChatsResult = list;
			if (all) {
				new Thread() {
					public void run() {
						try {
							List result = serverSearchMessages(prefix);
							// Only sizes are compared, so a server result of the same length as
							// the local one is discarded.
							if (result.size() != searhChatsResult.size()) {
								searhChatsResult = result;
								client.searchUpdated();
							}
						} catch (Exception e) {
							toLog(e);
						}
					}
				}.start();
			}
			return searhChatsResult;
		}
		
		String search = prefix.toLowerCase();
		list = new ArrayList();
		for (SessionInfo sessionInfo : (List<SessionInfo>) searhChatsResult) {
			MessageInfo msg = sessionInfo.getFirstMessage();
			if (msg == null) {
				continue;
			}
			String text = msg.getText().toLowerCase();
			// Word-start match: "wo" matches "hello world" through " wo", but "lo" does not.
			if (!text.startsWith(search) && !text.contains(" "+search)) {
				continue;
			}
			list.add(sessionInfo);
		}
		return list;
	}

	protected List serverSearchMessages(String prefix) throws Exception {
		List list = new ArrayList();
		Map params = new HashMap();
		params.put("text", prefix);
		List l = (List)sendCommand("searchMessages", params);
		for (int i = 0; i < l.size(); i++) {
			Map map = (Map) l.get(i);
			String sessionId = (String) map.get("sessionid");
			String text = (String) map.get("content");
			Long time = (Long) map.get("created");
			Integer type = (Integer) map.get("type");
			Integer status = (Integer) map.get("status");
			String name = (String) map.get("name");
			// A result with no name takes the known session's name. With neither, it is dropped.
			if (name == null) {
				SessionInfo sessionInfo = getSession(sessionId);
				if (sessionInfo != null) {
					name = sessionInfo.toString();
				}
			}
			if (name == null) {
				continue;
			}
			SessionInfo sessionInfo = new SessionInfo();
			sessionInfo.setSessionId(sessionId);
			sessionInfo.setName(name);
			String messageId = (String) map.get("id");
			String orig = (String) map.get("orig");
			MessageInfo message = new MessageInfo(messageId, orig, text, type
					.intValue(), status.intValue(), time.longValue());
			message.setSessionId(sessionId);
			sessionInfo.addMessage(message);
			list.add(sessionInfo);
		}
		return list;
	}

	private List localSearchMessages(String prefix) {
		String search = prefix.toLowerCase();
		List list = new ArrayList();
		for (Iterator it = sessionsIterator(); it.hasNext();) {
			SessionInfo sessionInfo = (SessionInfo)it.next();
			// Sessions with status 10 are left out of search.
			if (sessionInfo.getStatus() == SessionInfo.SESSION_STATUS_DELETED) {
				continue;
			}
			List<MessageInfo> messages = sessionInfo.getMessages();
			// A session yields one entry per matching message, so it can appear more than once.
			for (int n = 0; n < messages.size(); n++) {
				MessageInfo msg = messages.get(n);
				int type = msg.getType();
				if (type != 1 && type != 20) {
					continue;
				}
				String text = msg.getText().toLowerCase(); 
				if (!text.startsWith(search) && !text.contains(" "+search)) {
					continue;
				}
				SessionInfo newSessionInfo = new SessionInfo();
				newSessionInfo.setSessionId(sessionInfo.getSessionId());
				newSessionInfo.setName(sessionInfo.toString());
				newSessionInfo.addMessage(msg);
				// Sets the session id on the session's own message object, not on a copy.
				msg.setSessionId(sessionInfo.getSessionId());
				list.add(newSessionInfo);
			}
		}
		return list;
	}
	
	public List findInCalls(final String key, boolean all) {
		if (key.length() < 2) {
			searhCallsResult = null;
			return new ArrayList();
		}
		List list = null;
		if (searhCallsResult == null) {
			list = localSearchCalls(key);
			searhCallsResult = list;
			if (all) {
				new Thread() {
					public void run() {
						try {
							List result = serverSearchCalls(key);
							if (result.size() != searhCallsResult.size()) {
								searhCallsResult = result;
								client.searchUpdated();
							}
						} catch (Exception e) {
							toLog(e);
						}
					}
				}.start();
			}
			return searhCallsResult;
		}
		
		String search = key.toLowerCase();
		boolean numeric = true;
		try {
			Long.parseLong(key);
		} catch (Exception e) {
			numeric = false;
		}
		list = new ArrayList();
		for (SessionInfo sessionInfo : (List<SessionInfo>) searhCallsResult) {
			MessageInfo msg = sessionInfo.getFirstMessage();
			String text = msg.getContent().toLowerCase(); 
			// Numeric keys match anywhere in the content. Other keys match only after a space or a
			// double quote, which covers the start of a JSON string value: "an" matches
			// {"caller":"Anna"}.
			if ((numeric && text.contains(key)) || (!numeric && text.contains(" "+search))
					|| (text.contains('"'+search))) {
				list.add(sessionInfo);
			}
		}
		return list;
	}

	protected List serverSearchCalls(String key) throws Exception {
		List list = new ArrayList();
		Map params = new HashMap();
		params.put("text", key);
		List l = (List)sendCommand("searchCalls", params);
		for (int i = 0; i < l.size(); i++) {
			Map map = (Map) l.get(i);
			String sessionId = (String) map.get("sessionid");
			String text = (String) map.get("content");
			Long time = (Long) map.get("created");
			Integer status = (Integer) map.get("status");
			String messageId = (String) map.get("id");
			String name = (String) map.get("name");
			if (name == null) {
				SessionInfo sessionInfo = getSession(sessionId);
				if (sessionInfo != null) {
					name = sessionInfo.toString();
				}
			}
			if (name == null) {
				continue;
			}
			SessionInfo sessionInfo = new SessionInfo();
			sessionInfo.setSessionId(sessionId);
			sessionInfo.setName(name);
			MessageInfo message = new MessageInfo(messageId, null, text, 8, status
					.intValue(), time.longValue());
			message.setSessionId(sessionId);
			sessionInfo.addMessage(message);
			list.add(sessionInfo);
		}
		return list;
	}
	
	private List localSearchCalls(String prefix) {
		String search = prefix.toLowerCase();
		List list = new ArrayList();
		for (Iterator it = sessionsIterator(); it.hasNext();) {
			SessionInfo sessionInfo = (SessionInfo)it.next();
			if (sessionInfo.getStatus() == SessionInfo.SESSION_STATUS_DELETED) {
				continue;
			}
			List<MessageInfo> arr = sessionInfo.getMessages();
			// Walks from the end of the list and stops at the first match, so each session yields
			// at most one entry.
			for (int n = arr.size() - 1; n >= 0; n--) {
				MessageInfo msg = arr.get(n);
				int type = msg.getType();
				if (type != 8) {
					continue;
				}
				String subject = msg.getCallSubject(); 
				String comment = msg.getCallComment();
				String partyNumber = msg.getCallPartyNumber();
				// The party number may match anywhere, the subject and comment only at a word
				// start. A call is skipped only when none of the three matches.
				if ((partyNumber == null || !partyNumber.contains(search)) 
					&& (subject == null || (!subject.toLowerCase().startsWith(search) && !subject.toLowerCase().contains(" "+search)))
					&& (comment == null || (!comment.toLowerCase().startsWith(search) && !comment.toLowerCase().contains(" "+search)))
				) {
					continue;
				}
				SessionInfo newSessionInfo = new SessionInfo();
				newSessionInfo.setSessionId(sessionInfo.getSessionId());
				newSessionInfo.setName(sessionInfo.toString());
				newSessionInfo.addMessage(msg);
				list.add(newSessionInfo);
				break;
			}
		}
		return list;
	}
	
	public List<FileInfo> getImages(SessionInfo sessionInfo) {
		Vector<FileInfo> images = new Vector<FileInfo>();
		Long t = System.currentTimeMillis();
		MessageInfo firstMessage = sessionInfo.getFirstMessage();
		if (firstMessage != null) {
			t = firstMessage.getTime();
		}

		List<MessageInfo> l = loadSessionMessages(sessionInfo);
		if (l != null) {
			List<MessageInfo> listOfCached = new ArrayList<MessageInfo>();
			for (int i = 0; i < l.size(); i++) {
				MessageInfo m = l.get(i);
				if (m.getTime() >= t) {
					break;
				}
				listOfCached.add(m);
			}
			sessionInfo.addMessages(listOfCached, false);
		}
		
		List<MessageInfo> sessionMessages = sessionInfo.getMessages();
		for (int i = 0; i < sessionMessages.size(); i++) {
			MessageInfo messageInfo = sessionMessages.get(i);
			if (messageInfo instanceof FileInfo) {
				FileInfo fileInfo = (FileInfo) messageInfo;
				if (fileInfo.isImage()) {
					checkFileInfo(fileInfo);
					images.add(fileInfo);
				}
			}
		}
		return images;
	}

	public void setAutoconnect(LineInfo conInfo) {
		server.setAutoconnect(conInfo.getName());
	}
	
	public String getTrunkName(String dialogId, boolean multi) {
		if (dialogId == null || dialogId.length() == 0) {
			return null;
		}
		List trunks = getTrunks();
		// With multi false, at least two trunks are needed before a name is returned. With multi
		// true, one is enough.
		if (trunks.size() <= (multi ? 0 : 1)) {
			return null;
		}
		for (int i = 0; i < trunks.size(); i++) {
			Map trunk = (Map) trunks.get(i);
			if (dialogId.equals(trunk.get("number"))
			|| dialogId.equals(trunk.get("user"))
			|| dialogId.equals(trunk.get("oid"))) {
				return (String) trunk.get("name");
			}
		}
		return null;
	}

	public void logGSMCall(String number, int duration) {
		toLog("logGSMCall number="+number+" t="+duration);
		// -1 only passes the number to CallKit; no call record is sent.
		if (duration == -1) {
			LineEventListener listener = lineEventListener;
			if (listener instanceof CallKitAdapter) {
				((CallKitAdapter)listener).setGSMCall(number);
			}
			return;
		}
		SessionInfo si = getSessionByPhoneNumber(number, null);
		String gsm_number = (String) getProperty("gsm_number");
		if (gsm_number == null) {
			List<ContactInfo.Detail> arr = myInfo.getUserDetails();
			for (int i = 0; i < arr.size(); i++) {
				ContactInfo.Detail detail = arr.get(i);
				String label = detail.getLabel().toLowerCase();
				// A "mobile" label wins and ends the scan, while for "phone" labels the last one
				// seen is kept. A label holding both words takes the "phone" branch, so the scan
				// goes on.
				if (label.contains("phone")) {
					gsm_number = detail.toString();
				} else
				if (label.contains("mobile")) {
					gsm_number = detail.toString();
					break;
				}
			}
		}
		
		if (gsm_number == null || gsm_number.length() == 0) {
			gsm_number = "GSM";
		}
		Map map = new HashMap();
		map.put("called", number);
		map.put("caller", gsm_number);
		map.put("duration", duration);
		map.put("channel", "GSM");
		MessageInfo messageInfo = new MessageInfo();
		// The call record is sent as a type 8 message with status 6 whose content is this map as
		// JSON.
		messageInfo.setContent(new JSONObject(map).toString(), 8);
		messageInfo.setStatus(6);
		sendMessage(messageInfo, si);
	}

	protected void setIncomingCall(Map params) {
		String name = (String) params.get("name");
		String number = (String) params.get("number");
		if (number == null) {
			LineEventListener listener = lineEventListener;
			if (listener instanceof CallKitAdapter) {
				((CallKitAdapter)listener).reportIncomingCall("unknown");
			}
			return;
		}
		if (name == null) {
			name = number;
		}
		
		String userinfo = number;
		// Lookup order is exact number, then branch plus number, then a session whose dialog id
		// equals the number, which sets the name only. An empty number skips all lookups.
		if (numbers != null && number.length() > 0) {
			ContactInfo info = numbers.get(number);
			if (info == null && myInfo != null) {
				String branch = (String) myInfo.getProperty("branch");
				if (branch != null) {
					info = numbers.get(branch+number);
				}
			}
			if (info == null) {
				for (Iterator it = sessionsIterator(); it.hasNext();) {
					SessionInfo session = (SessionInfo)it.next();
					if (number.equals(session.getDialogId())) {
						name = session.toString();
						break;
					}
				}
			} else {
				name = info.toString();
				userinfo = (String) info.getProperty("extension");
				if (userinfo == null) {
					userinfo = (String) info.getProperty("ext");
				}
				// Without an extension, the shown party is the name when the number is the
				// contact's own user id, otherwise the number.
				if (userinfo == null) {
					if (number.equals(info.getUserID())) {
						userinfo = name;
					} else {
						userinfo = number;
					}
				}
			}

		}
		Line line = server.setIncomingCall(null, number, new HashMap());
		if (line != null) {
			LineInfo lineInfo = (LineInfo) line.getLinePane();
			lineInfo.setConnectedNumber(userinfo);
			lineInfo.setStateDescription(name);
			LineEventListener listener = lineEventListener;
			if (listener instanceof CallKitAdapter) {
				((CallKitAdapter)listener).incomingCall(lineInfo);
			}
		} else {
			LineEventListener listener = lineEventListener;
			if (listener instanceof CallKitAdapter) {
				((CallKitAdapter)listener).reportIncomingCall(number);
			}
		}
		toLog("setIncomingCall params="+params+" line="+line);
	}

	protected void setIncomingMessage(Map message) {
		String sessionId = (String) message.get("sessionid");
		SessionInfo sessionInfo = sessions.get(sessionId);
		if (sessionInfo != null) {
			// Status 1 is used unless the map carries an event, which takes precedence in
			// getMessageInfo.
			message.put("status", 1);
			MessageInfo messageInfo = getMessageInfo(message, sessionInfo);
			sessionInfo.addMessage(messageInfo);
			client.messageReceived(messageInfo, sessionInfo);
			toLog("setIncomingMessage "+messageInfo+" sessionInfo="+sessionInfo);
			try {
				// Blocks the calling thread for one second before the delivery report. A failure
				// here is only logged.
				Thread.sleep(1000);
				sendDeliveryReport(sessionInfo, messageInfo);
			} catch (Exception e) {
				toLog(sessionInfo+" sendDeliveryReport: "+e.toString());
			}
		} else
		if (numbers == null) {
			pushmessage = message;
		}
	}

	private MessageInfo getMessageInfo(Map map, SessionInfo sessionInfo) {
		return getMessageInfo(map, sessionInfo, null, 0, null);
	}

	private MessageInfo getMessageInfo(Map map, SessionInfo sessionInfo,
			Map dialogMsgMap, int level, Map loading) {
		MessageInfo messageInfo;
		// time and type are unboxed directly, so both must be present.
		Integer status = (Integer) map.get("event");
		if (status == null) {
			status = (Integer) map.get("status");
		}
		long time = ((Long) map.get("time")).longValue();
		String id = (String) map.get("id");
		if (id == null) {
			id = (String) map.get("mid");
		}
		String orig = (String) map.get("orig");
		// Defaults to empty so the getUserId comparisons below never meet null.
		if (orig == null) {
			orig = "";
		}
		int messageType = ((Integer) map.get("type")).intValue();
		String content = (String) map.get("content");
		// These types become FileInfo. Type 20 does so only when its content embeds a "content"
		// key, plain or escaped.
		if (messageType == 2 || messageType == 13 || 
				messageType == 6 || messageType == 7) {
			FileInfo fileInfo = new FileInfo(id, orig, content, messageType, status
					.intValue(), time);
			messageInfo = fileInfo;
			Number length = ((Number) map.get("length"));
			if (length != null) {
				fileInfo.setFileLength(length.longValue());
			}
		} else
		if (messageType == 5) {
			EmailInfo emailInfo = new EmailInfo(id, orig, content, messageType, status
				.intValue(), time);
			messageInfo = emailInfo;
			Number length = ((Number) map.get("length"));
			if (length != null) {
				emailInfo.setFileLength(length.longValue());
			}
		} else
		if (messageType == 17) {
			messageInfo = new MenuInfo(id, orig, content, messageType, status
					.intValue(), time);
		} else
		if (messageType == 20 && (content.contains("\"content\":\"") || content.contains("\\\"content\\\":\\\""))) {
			messageInfo = new FileInfo(id, orig, content, messageType, status
					.intValue(), time);
		} else {
			messageInfo = new MessageInfo(id, orig, content, messageType, status
					.intValue(), time);
		}
		messageInfo.setSessionId(sessionInfo.getSessionId());
		Integer t = (Integer) map.get("lifetime");
		if (t != null && t.intValue() > 0) {
			messageInfo.setLifetime(t.intValue());
		}
		t = (Integer) map.get("code");
		if (t != null) {
			messageInfo.setCode(t);
		}
		Number d = (Number) map.get("delivery");
		if (d != null) {
			messageInfo.setDeliveryTime(d.longValue());
		}
		List dest = (List) map.get("dest");
		if (dest != null) {
			messageInfo.setRecepients(dest);
		}
		List mentions = (List) map.get("mentions");
		if (mentions != null) {
			messageInfo.setMentions(mentions);
		}
		// File messages skip checkUpdateContent when sent by this user or built at level 100 or
		// above.
		if (!(messageInfo instanceof FileInfo) || (!orig.equals(getUserId())
				&& level < 100)) {
			checkUpdateContent(sessionInfo, messageInfo);
		}
		if (!orig.equals(getUserId())) {
			String extId = (String) map.get("extid");
			if (extId != null) {
				messageInfo.setChannel(extId);
			}
		}
		String subjid = (String) map.get("subjid");
		if (subjid != null) {
			messageInfo.setSubjectId(subjid);
		}
		String replied = (String) map.get("replied");
		// The replied message is looked up in dialogMsgMap, then by id. Failing both, the message
		// is queued in loading for one batch fetch, or fetched on its own thread with notification
		// only at level 0.
		if (replied != null) {
			MessageInfo msg = null;
			if (dialogMsgMap != null)
				msg = (MessageInfo) dialogMsgMap.get(replied);
			if (msg == null) {
				msg = getMessageInfo(replied, sessionInfo);
			}
			if (msg != null) {
				messageInfo.setRepliedMessage(msg);
			} else
			if (loading != null) {
				// collect messages waiting for the same replied message
				List list = (List) loading.get(replied);
				if (list == null) {
					list = new ArrayList<MessageInfo>();
					loading.put(replied, list);
				}
				list.add(messageInfo);
			} else {
				loadRepliedMessage(messageInfo, replied, sessionInfo, level == 0);
			}
		}
		return messageInfo;
	}
	
	/**
	 * Runs in the background and drops errors. The replied field is set even to null, but
	 * listeners are told only when a message was found.
	 */
	private void loadRepliedMessage(final MessageInfo messageInfo, final String replied, final SessionInfo sessionInfo, final boolean notify) {
		new Thread() {
			public void run() {
				try {
					MessageInfo repliedMessage = getMessage(replied, sessionInfo);
					messageInfo.setRepliedMessage(repliedMessage);
					if (repliedMessage != null && notify) {
						sessionInfo.notifyMessageUpdated(messageInfo);
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	/**
	 * map holds replied id to the list of messages waiting for it, with one request per id and
	 * failed ids skipped. Fetched messages are built at level 1 with no loading map, so their own
	 * replies are fetched singly without notification.
	 */
	private void loadRepliedMessages(final Map map, final SessionInfo sessionInfo) {
		new Thread() {
			public void run() {
				List<MessageInfo> repliedMessages = new ArrayList<MessageInfo>();
				for (Iterator it = map.keySet().iterator(); it.hasNext();) {
					String replied = (String) it.next();
					try {
						Map message = new HashMap();
						message.put("id", replied);
						message = (Map) sendCommand("getMessage", message);
						MessageInfo msg = getMessageInfo(message, sessionInfo, null, 1, null);
						if (msg != null) {
							List list = (List) map.get(replied);
							for (int i = 0; i < list.size(); i++)
								((MessageInfo)list.get(i)).setRepliedMessage(msg);
							repliedMessages.add(msg);
						}
					} catch (Exception e) {
					}
				}
				if (!repliedMessages.isEmpty()) {
					repliedMessages = sessionInfo.addMessages(repliedMessages, true);
					// Sessions with status -6 are not saved.
					if (sessionInfo.getStatus() != SessionInfo.SESSION_STATUS_EXT_CHANNEL) {
						saveSessionMessages(sessionInfo, repliedMessages);
					}
				}
			}
		}.start();
	}

	protected void loadAvatar(ContactInfo contact) {
		long ts = contact.getImageTimestamp();
		// A non-positive timestamp means there is no avatar to fetch.
		if (ts <= 0) {
			return;
		}
		File imageFile = contact.getImageFile();
		if (imageFile == null)
			imageFile = new File(client.getAvatarsDir(), contact.getImageId());
		toLog(contact+" loadAvatar file="+imageFile.getName()+" ex="+imageFile.exists()+" len="+imageFile.length()
			+" mod="+imageFile.lastModified()+" ts="+ts
			+" t="+(contact.getImageFile()==null?"":contact.getImageFile().lastModified())
			+" imageFile="+contact.getImageFile()
			+" contact.isCustom()="+contact.isCustom()+
			" id="+contact.getGlobalId()+" online="+online);
		// The local file counts as current when modified no earlier than the avatar timestamp.
		// Otherwise it is downloaded, but only while online.
		if (imageFile.exists() && imageFile.lastModified() >= ts) {
			if (!imageFile.equals(contact.getImageFile()))
				contact.setImageFile(imageFile);
			return;
		}
		if (!online)
			return;
		String filename;
		if (contact.isUser() || contact.isChannel() || contact.isPhone()) {
			String uid = contact.getUserID();
			if (contact.isChannel()) {
				uid = uid.substring(7);
			}
			filename = "$AVATAR$?userid="+uid;
		} else {
			// Contacts that are not users, channels or phones need a global id. Their file name is
			// then userId-globalId.
			if (contact.getGlobalId() == null)
				return;
			filename = getUserId()+"-"+contact.getGlobalId();
		}
		loadFile(filename, imageFile, contact);
	}
	
	private void checkAvatar(ContactInfo contact) {
		File file = contact.getImageFile();
		// If the stored path is gone, a file of the same name in the avatars directory is used
		// instead.
		if (file != null && !file.exists()) {
			File file1 = new File(client.getAvatarsDir(), file.getName());
			if (file1.exists()) {
				contact.setImageFile(file1);
			}
		}
	}
	
	private void checkAvatar(SessionInfo session) {
		File file = session.getImageFile();
		if (file != null && !file.exists()) {
			File file1 = new File(client.getAvatarsDir(), file.getName());
			if (file1.exists()) {
				session.setImageFile(file1);
			}
		}
	}
	
	/**
	 * Load icon of session
	 */
	protected void loadAvatar(SessionInfo session) {
		if (online) {
			long imgDate = session.getImageTimestamp();
			if (imgDate > 0) {
				File f = new File(client.getAvatarsDir(), session.getSessionId());
				// Reloads when the cached file is missing, empty or older than the session's image
				// timestamp.
				if (!f.exists() || f.length() == 0 || f.lastModified() < session.getImageTimestamp()) {
					if (session.getImageId() != null) {
						loadFile(session.getImageId(), f, session);
					}
				} else {
					session.setImageFile(f);
				}
			} else {
				// Without an image timestamp, a one-to-one session falls back to its single
				// party's avatar.
				if (!session.isGroup() && session.getParties().size() == 1) {
					ContactInfo contact = session.getParties().get(0);
					loadAvatar(contact);
				}
			}
		} else {
			// Offline, only a non-empty cached file is used and nothing is loaded.
			File f = new File(client.getAvatarsDir(), session.getSessionId());
			if (f.exists() && f.length() > 0) {
				session.setImageFile(f);
			}
		}
	}
	
	private void imageChanged(Map imgInfo) {
		String userid = (String) imgInfo.get("userid");
		if (userid != null) {
			ContactInfo contact;
			// An event for the own user id updates myInfo rather than a contact.
			if (userid.equals(getUserId())) {
				contact = myInfo;
			} else {
				contact = findContactByUserId(userid);
			}
			if (contact != null) {
				// Server time becomes the image timestamp before loading.
				contact.setImageTimestamp(getServerTime());
				loadAvatar(contact);
			}
		}
	}
	
	private void sessionUpdated(Map sinfo) throws Exception {
		String id = (String) sinfo.get("id");
		// "sessionid" is used when "id" is absent.
		if (id == null) {
			id = (String) sinfo.get("sessionid");
		}
		if (id != null) {
			SessionInfo session = getSession(id);
			if (session != null) {
				sessionUpdated(session, sinfo);
			}
		}
	}
	
	private void sessionUpdated(SessionInfo session, Map sinfo) throws Exception {
		String name = (String) sinfo.get("name");
		if (name != null) {
			session.setName(name);
		}
		String description = (String) sinfo.get("description");
		if (description != null) {
			session.setDescription(description);
		}
		String subject = (String) sinfo.get("subject");
		if (subject != null) {
			session.setSubject(subject);
		}
		String imageId = (String) sinfo.get("imgfile");
		// "imgfile" takes precedence over "image".
		if (imageId == null) {
			imageId = (String) sinfo.get("image");
		}
		if (imageId != null) {
			loadFile(imageId, new File(client.getAvatarsDir(), session.getSessionId()), session);
			Long imgdate = (Long) sinfo.get("imgdate");
			if (imgdate != null) {
				session.setImageTimestamp(imgdate);
			}
		}
		List admins = (List) sinfo.get("admins");
		if (admins != null) {
			session.setAdmins(admins);
			// Status 3 is kept as is; otherwise admins get 1 and others 2. A "status" entry in the
			// same map is applied later and overrides this.
			if (session.getStatus() != SessionInfo.SESSION_STATUS_GROUP_MASTER) {
				if (session.getAdmins().contains(getUserId())) {
					session.setStatus(SessionInfo.SESSION_STATUS_MASTER);
				} else {
					session.setStatus(SessionInfo.SESSION_STATUS_GROUP_CLIENT);
				}
			}
		}
		List parties = (List) sinfo.get("parties");
		if (parties != null) {
			List<ContactInfo> list = new ArrayList<ContactInfo>();
			for (int i = 0; i < parties.size(); i++) {
				String p = (String) parties.get(i);
				ContactInfo contact;
				// The own user id is skipped unless the session had no parties and two other
				// contacts are already collected; then it is added as a third entry.
				if (!p.equals(getUserId()) || 
						(session.getParties().isEmpty() && list.size() == 2 && i >= list.size() - 1)) {
					contact = findContactByUserId(p);
					if (contact == null) {
						contact = getContactInfo(new ContactInfo(p));
					}
					list.add(contact);
				}
			}
			session.setParties(list);
		}
		Integer status = (Integer) sinfo.get("status");
		if (status != null) {
			session.setStatus(status);
		}
		Integer type = (Integer) sinfo.get("type");
		if (type != null) {
			session.setDialogType(type);
		}
		Integer ttl = (Integer) sinfo.get("messagettl");
		if (ttl != null) {
			session.setMessageLifetime(ttl);
		}
		Map props = (Map) sinfo.get("properties");
		if (props != null) {
			session.setProperties(props);
		}
		client.sessionUpdated(session);
		saveObjects();
		toLog(session + "(" + session.hashCode() + ") sessionUpdated params=" + sinfo + " STATUS="+session.getStatus()+" parties="+session.getParties());
	}
	
	private void sessionDeleted(Map sinfo) {
		String id = (String) sinfo.get("id");
		sessionDeleted(id);
	}
	
	private void sessionDeleted(String sessionId) {
		SessionInfo session;
		synchronized(sessions) {
			// Only the removal is done under the lock; cleanup and notification follow outside it.
			session = sessions.remove(sessionId);
		}
		if (session != null) {
			session.removeAllMessages();
			File f = new File(filedir, sessionId);
			f.delete();
			client.sessionDeleted(session);
			saveObjects();
		}
	}

	protected Map getNewMessagesCount() {
		Map counts = new HashMap();
		Iterator iter = sessionsIterator();
		while (iter.hasNext()) {
			SessionInfo session = (SessionInfo) iter.next();
			int status = session.getStatus();
			// Only statuses -4 to 3 are counted, and every channel is bucketed under -6. Example:
			// two channels with 3 and 2 new messages give {-6: 5}.
			if (status >= SessionInfo.SESSION_STATUS_EXT_CHAT && status <= SessionInfo.SESSION_STATUS_GROUP_MASTER) {
				if (session.isChannel()) {
					status = SessionInfo.SESSION_STATUS_EXT_CHANNEL;
				}
				int count = session.getNewMessagesCount();
				if (count > 0) {
					Integer currentCount = (Integer)counts.get(status);
					if (currentCount == null) {
						currentCount = 0;
					}
					counts.put(status, currentCount + count);
				}
			}
		}
		return counts;
	}
	
	protected int getTotalNewMessagesCount() {
		int count = 0;
		synchronized(sessions) {
			Iterator iter = sessionsIterator();
			while (iter.hasNext()) {
				SessionInfo session = (SessionInfo) iter.next();
				// Unlike getNewMessagesCount, statuses below -4 are counted here too.
				if (session.getStatus() < SessionInfo.SESSION_STATUS_REMOVED) {
					count += session.getNewMessagesCount();
				}
			}
		}
		return count;
	}
	
	protected Cipher getCipher(File f) throws Exception {
		String key = (String) localProperties.get(ENCRYPT_DATA);
		Cipher cipher;
		if (key != null) {
			f.getParentFile();
			cipher = getCipher(Cipher.ENCRYPT_MODE, key);
		} else {
			cipher = null;
		}
		return cipher;
	}
	
	protected File getFile(FileInfo fileInfo) throws Exception {
		File file = fileInfo.getFile();
		if (file != null && file.exists() && file.length() != 0) {
			if (fileInfo.isThumbnail()) {
				// For a thumbnail, the full file in the client file directory is used when present
				// and non-empty.
				file = new File(client.getFileDir(fileInfo), fileInfo.getFilename());
				if (file.exists() && file.length() > 0) {
					fileInfo.setFile(file);
				} else {
					file = fileInfo.getFile();
				}
			}
			if (Boolean.TRUE.equals(fileInfo.getProperty("file-encrypted"))) {
				File f = tmpFiles.get(file.getPath());
				// Decrypted copies are cached in tmpFiles by encrypted path and rebuilt when
				// missing or empty.
				if (f == null || !f.exists() || f.length() <= 0) {
					f = decrypt(file, (String) localProperties.get(ENCRYPT_DATA));
					tmpFiles.put(file.getPath(), f);
					if (file.getName().toLowerCase().endsWith(".wav")) {
						try {
							// Duration is read from the decrypted copy; a failure leaves it unset.
							fileInfo.setMediaDuration(AudioConverter.getMediaDuration(f));
						} catch (Exception e) {
						}
					}
				} 
				file = f;
			}
		}
		return file;
	}

	public File getAvatar(ContactInfo contact) {
		synchronized (contact) {
			File file = getAvatar(contact.getImageFile());
			if (file == null && contact.hasAvatar()) {
				// Decryption failed, so the stored image file is deleted and the reference
				// cleared.
				contact.getImageFile().delete();
				contact.setImageFile(null);
			}
			return file;
		}
	}

	public File getAvatar(SessionInfo session) {
		synchronized (session) {
			File file = getAvatar(session.getImageFile());
			if (file == null && session.hasAvatar()) {
				session.getImageFile().delete();
				session.setImageFile(null);
			}
			return file;
		}
	}

	public File getAvatar(File file) {
		String key = (String) localProperties.get(ENCRYPT_DATA);
		if (file != null && key != null) {
			File f = tmpFiles.get(file.getPath());
			// A cached decrypted copy is reused when it still exists and is non-empty; a decrypt
			// failure yields null.
			if (f == null || !f.exists() || f.length() <= 0) {
				try {
					f = decrypt(file, key);
					tmpFiles.put(file.getPath(), f);
					file = f;
				} catch (Exception e) {
					file = null;
					toLog("getAvatar - " + e);
				}
			} else {
				file = f;
			}
		}
		return file;
	}

	private File decrypt(File in, String key) throws Exception {
		long t0 = System.currentTimeMillis();
		Cipher cipher = getCipher(Cipher.DECRYPT_MODE, key);
		File out = new File(client.getTempDir(), in.getName());
		FileOutputStream fos = new FileOutputStream(out);
		InputStream fis = null;
		try {
			fis = new CipherInputStream(new FileInputStream(in), cipher);
			byte[] buff = new byte[1024];
			int len;
		
			while ((len = fis.read(buff)) != -1) {
				fos.write(buff, 0, len);
			}
		} finally {
			if (fis != null) {
				fis.close();
			}
			fos.close();
		}
		long t1 = System.currentTimeMillis() - t0;
		// Only decrypts taking over 25 ms are logged.
		if (t1 > 25) {
			toLog("decrypt " + in.getName() + " len=" + in.length() + " out=" + out.length() + " t=" + t1);
		}
		return out;
	}

	public boolean isLoading(File file) {
		return fileLoader.isLoading(file);
	}

	/**
	 * Prepends underscores until the name is free on disk and not being loaded: "a.jpg", "_a.jpg",
	 * "__a.jpg".
	 */
	private File createNewFile(String filename) {
		File file;
		String prefix = "";
		String name = new File(filename).getName();
		do {
			file = new File(client.getCacheDir(), prefix + name);
			prefix = prefix + "_";
		} while (file.exists() || fileLoader.isLoading(file));
		return file;
	}
	
	protected void loadFile(FileInfo fileInfo) {
		loadFile(fileInfo, fileInfo.getFilename());
	}
	
	protected void loadFile(FileInfo fileInfo, String filename) {
		File file = createNewFile(filename);
		String filepath;
		if (file instanceof CloudFile) {
			filepath = ((CloudFile)file).getResourceName();
		} else {
			filepath = fileInfo.getFilename();
		}
		loadFile(filepath, file, fileInfo);
	}
	
	protected void loadFile(String filepath, File file, Object o) {
		fileLoader.load(filepath, file, o);
	}
	
	protected void fileLoaded(FileInfo fileInfo) {
		// The file was just replaced, so any decrypted copy of it is stale.
		tmpFiles.remove(fileInfo.getFile().getPath());
		SessionInfo session = null;

		synchronized (sessions) {
			Iterator<SessionInfo> iter = sessions.values().iterator();
			while (iter.hasNext()) {
				SessionInfo next = iter.next();
				if (next.containsMessage(fileInfo)) {
					session = next;
					break;
				}
			}
		}
		if (session != null) {
			saveSessionMessage(session, fileInfo);
		}
		client.fileLoaded(fileInfo);
	}
	
	protected void avatarLoaded(ContactInfo contact, File file) {
		clearAvacache(file);
		if (file.exists() && file.length() > 0) {
			contact.setImageFile(file);
			// A missing or empty download clears the image and sets the timestamp to 0.
			contact.setImageTimestamp(getServerTime());
		} else {
			contact.setImageFile(null);
			contact.setImageTimestamp(0);
		}
		client.contactImageChanged(contact);
	}
	
	protected void avatarLoaded(SessionInfo session, File file) {
		clearAvacache(file);
		if (file.exists() && file.length() > 0) {
			session.setImageFile(file);
			session.setImageTimestamp(getServerTime());
		} else {
			session.setImageFile(null);
			session.setImageTimestamp(0);
		}
		client.sessionUpdated(session);
	}
	
	private void clearAvacache(File file) {
		toLog("clearAvacache " + file + " exists=" + file.exists());
		tmpFiles.remove(file.getPath());
		String fn = file.getName();
		File[] files = file.getParentFile().listFiles();
		if (files == null) {
			return;
		}
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			// Deletes siblings whose names start with the file's name and are strictly longer. For
			// "abc" this removes "abc_1" but keeps "abc" itself.
			if (!f.getName().startsWith(fn) || f.getName().length() <= fn.length()) {
				continue;
			}
			boolean deleted = f.delete();
			toLog("clearAvacache file=" + f + " del=" + deleted);
		}
	}

	protected void setAvatar(ContactInfo contact, File f) throws Exception {
		if (f == null) {
			if (contact.hasAvatar()) {
				contact.getImageFile().delete();
			}
			contact.setImageFile(null);
		} else {
			File dest = new File(client.getAvatarsDir(), contact.getImageId());
			String key = (String) localProperties.get(ENCRYPT_DATA);
			// With a key set, the file is rewritten even onto itself, so the stored copy ends up
			// encrypted.
			if (!dest.equals(f) || key != null) {
				saveFile(f, dest, key);
			}
			contact.setImageFile(dest);
		}
	}
	
	protected void setAvatar(SessionInfo session, File f) throws Exception {
		if (f == null) {
			if (session.hasAvatar()) {
				session.getImageFile().delete();
			}
			session.setImageFile(null);
		} else {
			File dest = new File(client.getAvatarsDir(), f.getName());
			String key = (String) localProperties.get(ENCRYPT_DATA);
			if (!dest.equals(f) || key != null) {
				saveFile(f, dest, key);
			}
			session.setImageFile(dest);
		}
	}
	
	private void saveFile(File src, File dest, String encryptKey) throws Exception {
		File temp = null;
		File f = src;
		// Reading and writing the same path would truncate the source, so it is renamed aside, or
		// copied when the rename fails.
		if (src.equals(dest)) {
			// source and destination are the same file: move the source aside first
			temp = new File(client.getCacheDir(), System.currentTimeMillis() + ".tmp");
			if (!src.renameTo(temp)) {
				toLog("Could not rename " + src + " to " + temp);
				OutputStream os = new FileOutputStream(temp);
				InputStream is = new FileInputStream(f);
				byte[] bytes = new byte[4096];
				long count = f.length();
				int len;
				do {
					// Reads are capped at the bytes still expected, so exactly the source length
					// is copied; the loop also ends early at end of stream.
					len = is.read(bytes, 0, (int)Math.min(count, 4096));
					if (len == -1) {
						break;
					}
					os.write(bytes, 0, len);
					count -= len;
				} while (count > 0);
				is.close();
				os.close();
			}
			src = temp;
		}
		OutputStream os = new FileOutputStream(dest);
		if (encryptKey != null) {
			os = new CipherOutputStream(os, getCipher(Cipher.ENCRYPT_MODE, encryptKey));
		}
		InputStream is = new FileInputStream(src);
		byte[] bytes = new byte[4096];
		long count = src.length();
		int len;
		do {
			len = is.read(bytes, 0, (int)Math.min(count, 4096));
			if (len == -1) {
				break;
			}
			os.write(bytes, 0, len);
			count -= len;
		} while (count > 0);
		is.close();
		os.close();
		if (temp != null) {
			temp.delete();
		}
		// Drops the cached decrypted copy, which no longer matches dest.
		tmpFiles.remove(dest.getPath());
		toLog("saveFile " + src + " len=" + src.length() + " to " + dest + " len=" + dest.length());
	}
	
	private void processEvents(Map events) throws Exception {
		List states = (List) events.get("states");
		if (states != null) {
			for (int i = 0; i < states.size(); i++) {
				setContactState((Map) states.get(i));
			}
		}
		List contacts = (List) events.get("contacts");
		if (contacts != null) {
			for (Map c : (List<Map>)contacts) {
				contactChanged(c, true);
			}
		}
		List ss = (List) events.get("sessions");
		if (ss != null) {
			for (Map s : (List<Map>) ss) {
				// Status 10 deletes the session; otherwise a known id is updated and an unknown
				// one is created.
				SessionInfo session = sessions.get(s.get("id"));
				Integer status = (Integer) s.get("status");
				if (status != null && status == SessionInfo.SESSION_STATUS_DELETED) {
					sessionDeleted(s);
				} else if (session != null) {
					sessionUpdated(session, s);
				} else {
					createNewSession(s);
				}
			}
		}
		List messages = (List) events.get("messages");
		if (messages != null) {
			processMessages(messages, true);
		}
		List confs = (List) events.get("confs");
		if (confs != null) {
			setConferenceStates(confs);
		}
		List trunks = (List) events.get("trunks");
		if (trunks != null) {
			for (Map trunk : (List<Map>) trunks) {
				trunkState(trunk);
			}
		}
		List devices = (List) events.get("devices");
		if (devices != null) {
			myInfo.setProperty("devices", devices);
		}
		Integer state = (Integer) events.get("state");
		if (state != null) {
			stateChanged(state);
		}
		List contactgroups = (List) events.get("contactgroups");
		if (contactgroups != null) {
			initContactGroups(contactgroups);
		}
		Long systime = (Long) events.get("systime");
		if (systime != null) {
			// Offset of the local clock over the server clock, kept in the properties. Example:
			// local 1,000,500 ms and systime 1,000,000 ms give deltaTime 500.
			deltaTime = System.currentTimeMillis() - systime;
			localProperties.put("deltaTime", deltaTime);
			saveProperties();
		}
	}

	private void setConferenceStates(List confs) {
		for (int i = 0; i < confs.size(); i++) {
			Map ainfo = (Map) confs.get(i);
			String sessionId = (String) ainfo.get("id");
			SessionInfo session = sessions.get(sessionId);
			if (session == null) {
				session = findSessionByDialogId(sessionId);
			}
			toLog("setConferenceStates id=" + sessionId + " session=" + session + " params=" + ainfo);
			if (session != null) {
				session.setConferenceState(ainfo);
			}
		}
	}

	/**
	 * Groups messages by session, adds each group in one call, then sends one delivery report and
	 * at most one read notice per session.
	 */
	private void processMessages(List messages, boolean online) {
		Map<SessionInfo, List<MessageInfo>> map = new HashMap<SessionInfo,List<MessageInfo>>();
		Map<String, MessageInfo> cache = new HashMap<String, MessageInfo>();
		boolean check = false;
		for (int i = 0; i < messages.size(); i++) {
			Map event = (Map) messages.get(i);
			SessionInfo session = getSession((String) event.get("sessionid"));
			// Sessions in status 5 take no incoming messages.
			if (session != null && session.getStatus() != SessionInfo.SESSION_STATUS_LEFT) {
				MessageInfo msg = getMessageInfo(event, session, cache, messages.size(), null);
				List<MessageInfo> list = map.get(session);
				if (list == null) {
					list = new Vector<MessageInfo>();
					map.put(session, list);
				}
				list.add(msg);
				// Messages built so far in this batch, keyed by id, are handed to getMessageInfo
				// for the following events.
				cache.put(msg.getId(), msg);
				if (!check && msg.getCode() == 1048576) {
					check = true;
				}
			}
		}
		Iterator<SessionInfo> iter = map.keySet().iterator();
		while (iter.hasNext()) {
			List<MessageInfo> delivered = new Vector<MessageInfo>();
			SessionInfo session = iter.next();
			List<MessageInfo> list = map.get(session);
			List<MessageInfo> added = session.addMessages(list, online);
			boolean seen = false;
			for (int i = 0; i < added.size(); i++) {
				MessageInfo msg = added.get(i);
				// Types 16 and 18 are switched to status 2 only after the client is notified, but
				// they still go into the delivery report.
				if (msg.getStatus() == 1) {
					client.messageReceived(msg, session);
					if (msg.getType() == 16 ||
							msg.getType() == 18) {
						msg.setStatus(2);
					}
					delivered.add(msg);
				} else if (msg.getStatus() == 2) {
					seen = true;
				} else if (msg.getType() == 8) {
					// Only when online, a type 8 message in status 5 whose content has
					// "duration":0 and neither "cause":26 nor "cause":17 is moved to status 12 and
					// reported to the client.
					if (online && msg.getStatus() == 5 &&
							msg.getContent().contains("\"duration\":0") &&
							!msg.getContent().contains("\"cause\":26") && 
							!msg.getContent().contains("\"cause\":17")) {
						msg.setStatus(12);
					}
					if (msg.getStatus() == 12) {
						client.messageReceived(msg, session);
					}
				}
			}
			if (!delivered.isEmpty()) {
				try {
					sendDeliveryReport(session, delivered);
				} catch (Exception e) {
					toLog(session + " sendDeliveryReport: "+e.toString());
				}
			}
			if (seen) {
				try {
					sendRead(session.getSessionId());
				} catch (Exception e) {
					toLog(session + " sendRead: "+e.toString());
				}
			}
			client.sessionUpdated(session);
			saveSessionMessages(session, list);
		}
		// SIP accounts are fetched at most once per batch, however many messages carry this code.
		if (check) {
			try {
				getSIPAccounts();
			} catch (Exception e) {
				// ignore
			}
		}
	}

	private void processMessage(Map event) {
		SessionInfo session = getSession((String) event.get("sessionid"));
		if (session != null && session.getStatus() != SessionInfo.SESSION_STATUS_LEFT) {
			MessageInfo msg = getMessageInfo(event, session);
			if (msg.getStatus() == 5) {
				if (msg.getContent().contains("\"duration\":0")) {
					if (!msg.getContent().contains("\"cause\":26") && 
							!msg.getContent().contains("\"cause\":17")) {
						msg.setStatus(12);
					}
				}
			}
			boolean added = session.addMessage(msg);
			if (added) {
				if (msg.getStatus() == 1) {
					client.messageReceived(msg, session);
					if (msg.getType() == 16 ||
							msg.getType() == 18) {
						msg.setStatus(2);
					}
					// Types 16 and 18 were just set to status 2, so they get no delivery report
					// here; types 8 and 5 never do.
					if (msg.getType() != 8 &&
							msg.getType() != 5 &&
							online && msg.getStatus() == 1) {
						try {
							sendDeliveryReport(session, msg);
						} catch (Exception e) {
							toLog(session + " sendDeliveryReport: "+e.toString());
						}
					}
					if (msg.getCode() == 1048576) {
						try {
							getSIPAccounts();
						} catch (Exception e) {
							// ignore
						}
					}
				} else if (msg.getType() == 8) {
					client.messageReceived(msg, session);
				} else if (msg.getType() == 18 && 
						msg.getContent().contains("#yourphoto$")) {
					client.messageReceived(msg, session);
				}
				saveSessionMessage(session, msg);
				saveObjects();
			} else {
				msg = session.getMessage(msg.getId());
				if (msg != null) {
					saveSessionMessage(session, msg);
				}
			}
		}
	}

	protected void loadCallRecord(MessageInfo msg) {
		String path = msg.getActivity().getFile();
		if (path == null) {
			return;
		}
		// Only the last path segment is kept. Example: "/a/b/c.wav" is saved as c.wav and fetched
		// as "records/c.wav".
		int n = path.lastIndexOf("/");
		if (n != -1) {
			path = path.substring(n + 1);
		}
		final File file = new File(client.getAudioDir(), path);
		final String filepath = "records/" + path;
		TimerTask ttask = new TimerTask() {
			public void run() {
				loadFile(filepath, file, new FileInfo());
			}
		};
		// The record is fetched 3000 ms later on the shared timer.
		Utils.getTimer().schedule(ttask, 3000);
	}

	protected void setMessage(Map event) {
		SessionInfo session = getSession((String) event.get("sessionid"));
		if (session != null && session.getStatus() != SessionInfo.SESSION_STATUS_LEFT) {
			MessageInfo msg = getMessageInfo(event, session);
			session.addMessage(msg);
			saveSessionMessage(session, msg);
		}
	}

	private void processCommand(Map event) {
		SessionInfo session = new SessionInfo();
		MessageInfo msg = getMessageInfo(event, session);
		client.messageReceived(msg, session);
	}

	private void checkUpdateContent(SessionInfo session, MessageInfo msg)
	{
		if(msg instanceof FileInfo)
		{
			checkNeedLoadFile((FileInfo) msg, session);
		}
		else if(msg.getType() != 10)
		{
			int type = msg.getType();
			String text = "";
			if(type == 4)
			{
				String contacts = "";
				boolean stopped = false;
				String[] ids = msg.getContent().split(",");
				for(int i=0; i<ids.length; i++)
					if(ids[i].equals(getUserId()))
					{
						session.setStatus(SessionInfo.SESSION_STATUS_REMOVED);
						text = myInfo.getName();
						client.sessionUpdated(session);
						stopped = true;
						break;
					}
					else
					{
						if(ids[i].equals(msg.getSenderId()))
						{
							// sender has left by himself - no names are shown
							session.removeParty(ids[i]);
							stopped = true;
							break;
						}
						ContactInfo c = session.removeParty(ids[i]);
						if(c == null)
							c = findContact(ids[i]);
						if(contacts.length() > 0)
							contacts += ", ";
						contacts += c.toString();
					}
				// If the loop stopped on our id, text is our name. If it stopped on the sender's
				// id, text is empty. Parties listed earlier have already been removed either way.
				if(!stopped)
					text = contacts;
				msg.setContent(text, 4);
				return;
			}
			if(msg.getType() == 3)
			{
				String[] ids = msg.getContent().split(",");
				for(int i=0; i<ids.length; i++)
				{
					// Once our own id is found, the text becomes just our name. Ids after it are
					// not added as parties, but earlier ones already were.
					if(ids[i].equals(getUserId()))
					{
						text = myInfo.getName();
						break;
					}
					ContactInfo c = findContact(ids[i]);
					session.addParty(c);
					if(text.length() > 0)
						text += ", ";
					text += c.toString();
				}
				msg.setContent(text, 3);
				return;
			}
			if(msg.getType() == 12)
			{
				String content = msg.getContent();
				// Requires both "added:" and " removed:" in the content. For "added:a,b
				// removed:c", addPos is 6 and remPos is 9, so the added ids are "a,b" and the
				// removed ids are "c".
				int addPos = content.indexOf("added:") + 6;
				int remPos = content.indexOf(" removed:");
				String remContacts = content.substring(remPos + 9);

				String addContacts = "";
				String removeContacts = "";
				// Removed ids are handled before added ids. If our own id is among them, the
				// message becomes type 4 with our name, and no added party is applied.
				String[] ids = remContacts.split(",");
				for(int i=0; i<ids.length; i++)
				{
					if(ids[i].equals(getUserId()))
					{
						// we have been removed from conversation - show special message
						msg.setContent(myInfo.getName(), 4);
						return;
					}
					ContactInfo c = session.removeParty(ids[i]);
					if(c == null)
						c = findContact(ids[i]);
					if(removeContacts.length() > 0)
						removeContacts += ",";
					removeContacts += c.toString();
				}

				ids = content.substring(addPos, remPos).split(",");
				for(int i=0; i<ids.length; i++)
				{
					if(ids[i].equals(getUserId()))
					{
						msg.setContent(myInfo.getName(), 3);
						return;
					}
					ContactInfo c = findContact(ids[i]);
					session.addParty(c);
					if(addContacts.length() > 0)
						addContacts += ",";
					addContacts += c.toString();
				}

				// The rebuilt content keeps both markers but carries names instead of ids. Names
				// are joined by "," with no space, unlike types 3 and 4, which use ", ".
				msg.setContent("added:"+addContacts+" removed:"+removeContacts, 12);
			}
		}
	}

	private void checkNeedLoadFile(FileInfo fileInfo, SessionInfo session)
	{
		// never download files in non-online state, or if file has been already loaded
		if(!online || fileInfo.isLoaded() || (fileInfo.getStatus() != 1) || hasActiveCalls())
			return;

		String filename = fileInfo.getFilename();
		if(filename == null)
			return;
		// Files without an extension are never downloaded.
		if(filename.lastIndexOf('.') == -1)
			return;

		if(fileInfo.isSound())
		{
			if(session.isAutoPlayback())
				fileInfo.addTransfrerListener(new FileTransferListener()
				{
					public void transferStarted(FileInfo info)
					{
					}

					public void transferProgress(FileInfo info)
					{
					}

					public void transferEnded(FileInfo info)
					{
						if(info.isLoaded())
							try
							{
								server.playFile(info.getFile());
							}
							catch(Exception e)
							{
								toLog("backplayFile: " + e);
							}
					}
				});
			fileInfo.setLoading(true);
			loadFile(fileInfo);
		}
		else if(fileInfo.isImage())
		{
			// images are downloaded only if "preview" local property is not false
			Boolean preview = (Boolean) localProperties.get("preview");
			// A missing "preview" property counts as enabled.
			if(preview == null || preview)
			{
				fileInfo.setLoading(true);
				// The image is stored under the original name plus ".jpg", so "photo.png" becomes
				// "photo.png.jpg".
				loadFile(fileInfo, filename + ".jpg");
			}
		}
	}

	private void messageRead(Map info)
	{
		String sessionId = (String) info.get("sessionid");
		SessionInfo session = sessions.get(sessionId);
		if(session != null)
		{
			List<MessageInfo> updated = session.messageRead(info);
			if(!updated.isEmpty())
			{
				saveSessionMessages(session, updated);
				client.sessionUpdated(session);
			}
		}
		else
		{
			// no context supplied, call to all
			for(Iterator it = sessionsIterator(); it.hasNext();)
			{
				SessionInfo s = (SessionInfo) it.next();
				List<MessageInfo> updated = s.messageRead(info);
				if(!updated.isEmpty())
				{
					saveSessionMessages(s, updated);
					client.sessionUpdated(s);
				}
			}
		}
	}

	private void messageDelivered(Map info)
	{
		for(Iterator it = sessionsIterator(); it.hasNext();)
		{
			SessionInfo session = (SessionInfo) it.next();
			// Stops at the first session that reports either a single message or a non-empty list.
			// Sessions that return an empty list are passed over.
			Object updated = session.messageDelivered(info);
			if(updated instanceof MessageInfo)
			{
				saveSessionMessage(session, (MessageInfo) updated);
				return;
			}
			else if(updated instanceof List)
			{
				List msgList = (List) updated;
				if(!msgList.isEmpty())
				{
					saveSessionMessages(session, msgList);
					return;
				}
			}
		}
	}

	private void messageUpdated(Map info)
	{
		Object id = info.get("id");
		String sessionId = (String) info.get("sessionid");
		SessionInfo session = (sessionId != null) ? sessions.get(sessionId) : null;
		if(session == null)
		{
			// With no known session, the search stops at the first session that reports an updated
			// message.
			for(Iterator it = sessionsIterator(); it.hasNext();)
			{
				session = (SessionInfo) it.next();
				if(id instanceof List)
				{
					List list = session.messageUpdated(info, (List) id);
					if(list.size() > 0)
					{
						for(int i=0; i<list.size(); i++)
						{
							MessageInfo message = (MessageInfo) list.get(i);
							// Messages whose code has bit 0x20 set (for example 33) or equals
							// exactly 128 go to the queue listener. All others go to the session
							// listener.
							if((message.getCode() & 0x20) != 0 || message.getCode() == 128)
								client.messageQueueUpdated(message);
							else
								client.messageUpdated(message, session);
						}
						saveSessionMessages(session, list);
						break;
					}
				}
				else
				{
					MessageInfo message = session.messageUpdated(info, (String) id);
					if(message != null)
					{
						if((message.getCode() & 0x20) != 0 || message.getCode() == 128)
							client.messageQueueUpdated(message);
						else
							client.messageUpdated(message, session);
						saveSessionMessage(session, message);
						break;
					}
				}
			}
		}
		else
		{
			if(id instanceof List)
			{
				List list = session.messageUpdated(info, (List) id);
				if(list.size() > 0)
				{
					for(int i=0; i<list.size(); i++)
					{
						MessageInfo message = (MessageInfo) list.get(i);
						if((message.getCode() & 0x20) != 0 || message.getCode() == 128)
							client.messageQueueUpdated(message);
						else
							client.messageUpdated(message, session);
					}
					saveSessionMessages(session, list);
				}
			}
			else
			{
				MessageInfo message = session.messageUpdated(info, (String) id);
				if(message != null)
				{
					if((message.getCode() & 0x20) != 0 || message.getCode() == 128)
						client.messageQueueUpdated(message);
					else
						client.messageUpdated(message, session);
					saveSessionMessage(session, message);
				}
			}
		}
	}

	private void messageDeleted(Map info)
	{
		Object id = info.get("id");
		SessionInfo session;
		MessageInfo message;
		if(id instanceof String)
		{
			String messageId = (String) id;
			for(Iterator it = sessionsIterator(); it.hasNext();)
			{
				session = (SessionInfo) it.next();
				// A single id is removed from the first session that holds it only.
				message = session.removeMessage(messageId);
				if(message != null)
				{
					if((message.getCode() & 0x20) != 0)
						client.messageQueueUpdated(message);
					removeSessionMessage(session, message);
					client.messageDeleted(message, session);
					break;
				}
			}
		}
		else if(id instanceof List)
		{
			List messages = (List) id;
			for(Iterator it = sessionsIterator(); it.hasNext();)
			{
				session = (SessionInfo) it.next();
				List<MessageInfo> removedMessages = new ArrayList<MessageInfo>();
				// Walks the id list backwards so that messages.remove(i) does not shift ids not
				// yet visited. This mutates the caller's list, and an id found in one session is
				// not looked for in later ones.
				for(int i = messages.size() - 1; i >= 0; i--)
				{
					message = session.removeMessage((String) messages.get(i));
					if(message != null)
					{
						removedMessages.add(message);
						messages.remove(i);
						if((message.getCode() & 0x20) != 0)
							client.messageQueueUpdated(message);
						client.messageDeleted(message, session);
					}
				}
				// Runs for every session, including those where nothing was removed and the list
				// is empty.
				removeSessionMessages(session, removedMessages);
			}
		}
		else
		{
			String sessionId = (String) info.get("sessionid");
			if(sessionId != null)
			{
				session = sessions.get(sessionId);
				if(session != null)
					session.removeAllMessages();
				// delete local data stored for this session
				File sessionFile = new File(filedir, sessionId);
				// The session file is deleted only if its canonical path lies inside filedir, so
				// an id such as "../x" cannot reach outside it.
				if(isInsideDir(filedir, sessionFile))
					sessionFile.delete();
			}
			else
			{
				// With neither message ids nor a session id, every message is removed.
				removeAllMessages();
			}
		}
	}

	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			String base = ((dir != null) ? dir : new File("")).getCanonicalPath();
			// The trailing separator stops a sibling such as "/data/files2" from matching the base
			// "/data/files". A path that resolves to the directory itself is rejected. With a null
			// dir, the working directory is the base.
			if(!base.endsWith(File.separator))
				base += File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch(IOException e)
		{
			// When canonical paths cannot be resolved, the file is treated as outside the
			// directory, so nothing is deleted.
			return false;
		}
	}

	private void messageTyped(Map info)
	{
		String userId = (String) info.get("userid");
		String sessionId = (String) info.get("sessionid");
		SessionInfo session = sessions.get(sessionId);
		if(session != null)
		{
			Boolean typing = (Boolean) info.get("typing");
			// A missing "typing" flag means the user is typing.
			session.messageTyped(userId, (typing != null) ? typing : true);
		}
	}

	private void processState(Map state)
	{
		toLog("processState: " + state);

		String uid = (String)state.get("userid");
		String termid = (String)state.get("termid");
		if(uid != null && uid.equals(getUserId()))
		{
			Integer ws = (Integer)state.get("state");
			if(ws == null)
				return;

			Integer prevState = 0;
			if(termid == null)
			{
				myStateChanged(state);
			}
			else
			{
				// a device of our own user changed its state:
				// for a remote device the 'devices' property is updated
				if(!termid.equals(client.getTerminalId()))
				{
					ContactInfo ci = this.myInfo;
					if(ci != null)
					{
						List devices = (List)ci.getProperty("devices");
						int i=0;
						boolean updated = false;
						for( ; i<devices.size(); i++)
						{
							Map m = (Map)devices.get(i);
							if(termid.equals(m.get("id")))
							{
								updated = true;
								// we already know that device and change its state
								prevState = (Integer)m.get("state");
								m.put("state", ws);
								m.put("ua", state.get("devinfo"));
								break;
							}
						}

						if(!updated)
						{
							// new device in list
							Map m = new HashMap();
							m.put("id", termid);
							m.put("ua", state.get("devinfo"));
							m.put("state", ws);
							devices.add(m);
						}
					}
				}

				// prevState stays 0 for a device not yet in the list. A first report of state 1
				// from a new device therefore notifies the assistant.
				if(termid.equals(getUserId()) && (ws.intValue() == 0 || (ws.intValue() == 1 && prevState.intValue() == 0)))
				{
					client.assistantStateChanged(ws, (String)state.get("devinfo"));
				}

				// State 8 on any of our own devices is also applied to our own state.
				if(ws.intValue() == 8)
				{
					myStateChanged(state);
				}
			}
		}
		else if(uid == null && termid != null && termid.equals(client.getTerminalId()))
		{
			myStateChanged(state);
		}
		else
			setContactState(state);
	}

	public void stateChanged(int state)
	{
		client.stateChanged(state);
		ContactInfo ci = this.myInfo;
		if(ci != null)
			ci.setState(state);
	}

	protected void myStateChanged(Map state)
	{
		Integer ws = (Integer)state.get("state");
		// States up to 5 may also carry a note. For higher states any note is ignored.
		if(ws.intValue() <= 5)
		{
			stateChanged(ws.intValue());

			String note = (String)state.get("note");
			if(note != null)
			{
				ContactInfo ci = this.myInfo;
				if(ci != null)
					ci.setNote(note);
			}
		}
		else
		{
			client.stateChanged(ws.intValue());
			ContactInfo ci = this.myInfo;
			if(ci != null)
				ci.setState(ws.intValue());
		}
	}

	protected String getConnectedDeviceInfo()
	{
		ContactInfo ci = this.myInfo;
		if(ci == null)
			return null;

		List devices = (List)ci.getProperty("devices");
		if(devices != null)
		{
			for(int i=0; i<devices.size(); i++)
			{
				Map m = (Map)devices.get(i);
				String ttid = client.getTerminalId();
				// Returns the "ua" of the first other device in state 8.
				if(!ttid.equals(m.get("id")) && ((Integer)m.get("state")).intValue() == 8)
					return (String)m.get("ua");
			}
		}

		return null;
	}

	private SessionInfo createNewSession(Map data) throws Exception
	{
		SessionInfo session = createSession(data);
		synchronized(sessions)
		{
			// The session is registered before listeners are told, so lookups made from
			// sessionCreated find it.
			sessions.put(session.getSessionId(), session);
		}
		client.sessionCreated(session);
		// Public sessions load their history from timestamp 0.
		if(session.isPublic())
			loadPreviousMessages(session, 0L);
		return session;
	}

	private SessionInfo createSession(Map data) throws Exception
	{
		SessionInfo session = new SessionInfo();
		String sessionId = (String)data.get("id");
		session.setSessionId(sessionId);
		session.setDialogId((String)data.get("dialogid"));

		Integer status = (Integer)data.get("status");
		if(status != null)
			session.setStatus(status.intValue());

		Integer dialogType = (Integer)data.get("type");
		if(dialogType != null)
			session.setDialogType(dialogType.intValue());

		List parties = (List)data.get("parties");
		if(parties != null && !parties.isEmpty())
		{
			for(int i=0; i<parties.size(); i++)
			{
				String p = (String)parties.get(i);
				// our own user is skipped unless it is the last entry of a dialog with no other party added yet
				if(p.equals(getUserId()) && !(session.getParties().isEmpty() && parties.size() <= 2 && i >= parties.size() - 1))
					continue;

				ContactInfo ci = findContactByUserId(p);
				if(ci == null)
					ci = getContactInfo(new ContactInfo(p));

				// If contact is not user and we don't know his name - we will try to get to know it from local contact list
				if(!ci.isUser() && ci.getStatus() == 0 && "".equals(ci.getName()))
				{
					String number = ci.getPrimaryPhoneNumber();
					if(number != null)
					{
						ContactInfo clientContact = client.findContact(number);
						if(clientContact != null)
						{
							ci.setName(clientContact.getName());
							updateContact(ci);
						}
					}
				}
				session.addParty(ci);
			}
		}

		Object props = data.get("properties");
		if(props != null)
			session.setProperties((Map)props);

		Number created = (Number)data.get("created");
		if(created != null)
			session.setCreated(created.longValue());

		String createdBy = (String)data.get("createdby");
		if(createdBy != null)
			session.setCreatedBy(createdBy);

		String desc = (String)data.get("description");
		if(desc != null)
			session.setDescription(desc);
		String subject = (String)data.get("subject");
		if(subject != null)
			session.setSubject(subject);

		// Last-updated falls back to the creation time.
		Number updated = (Number)data.get("updated");
		if(updated != null)
			session.setLastUpdated(updated.longValue());
		else if(created != null)
			session.setLastUpdated(created.longValue());

		String name = (String)data.get("name");
		if(name != null && name.length() > 0)
			session.setName(name);

		List admins = (List)data.get("admins");
		if(admins != null)
			session.setAdmins(admins);

		Object top = data.get("top");
		if(top != null)
		{
			MessageInfo message = getMessageInfo((Map)top, session);
			session.addMessage(message);
		}

		Number imgDate = (Number)data.get("imgdate");
		// A missing image date is stored as 0.
		long imgTimestamp = (imgDate != null) ? imgDate.longValue() : 0;
		session.setImageTimestamp(imgTimestamp);

		String imgFile = (String)data.get("imgfile");
		if(imgFile != null && imgFile.length() > 0)
		{
			session.setImageId(imgFile);
			// The session avatar is stored in the avatars directory under the session id.
			loadFile(imgFile, new File(client.getAvatarsDir(), sessionId), session);
		}

		Integer messageTtl = (Integer)data.get("messagettl");
		if(messageTtl != null)
			session.setMessageLifetime(messageTtl);

		Integer messagesCount = (Integer)data.get("tm");
		if(messagesCount != null)
			session.setMessagesCount(messagesCount);
		Integer newMessagesCount = (Integer)data.get("nm");
		if(newMessagesCount != null)
			session.setNewMessagesCount(newMessagesCount);
		Integer missedCallsCount = (Integer)data.get("mc");
		if(missedCallsCount != null)
			session.setMissesCallsCount(missedCallsCount);
		return session;
	}

	private ContactInfo setContactState(Map state)
	{
		String user = (String)state.get("userid");
		// A contact is looked up by user id, then by "ext", then by "oid" in the contacts map. An
		// unknown contact leaves the state unapplied and returns null.
		if(user == null)
			user = (String)state.get("ext");

		ContactInfo ci = null;
		if(user != null)
		{
			ci = findContactByUserId(user);
		}
		else
		{
			String oid = (String)state.get("oid");
			if(oid != null)
				ci = contacts.get(oid);
		}

		if(ci == null)
			return null;

		Integer stateObj = (Integer)state.get("state");
		int ws;
		if(stateObj != null)
			ws = stateObj.intValue();
		else
		{
			Boolean enabled = (Boolean)state.get("enabled");
			// Without an explicit state, the "enabled" flag maps to 1 and its absence or false
			// maps to 0.
			ws = (enabled != null && enabled.booleanValue()) ? 1 : 0;
		}

		String note = (String)state.get("note");
		Number stime = (Number)state.get("stime");
		// Falls back to the server clock when no state time is supplied.
		ci.setStateTime((stime != null) ? stime.longValue() : getServerTime());

		if(note != null)
			ci.setNote(note);

		if(ws == 0)
		{
			// reset location of a contact in state 0
			ci.setProperty("location", null);
		}

		Number imgDate = (Number)state.get("imgdate");
		if(imgDate != null)
		{
			ci.setImageTimestamp(imgDate.longValue());
			loadAvatar(ci);
		}

		ci.setState(ws);
		// Only slot contacts notify the listener here.
		if(ci.isSlot())
			client.contactStatusChanged(ci);

		return ci;
	}

	private ContactInfo addContactInfo(String contactId, boolean success)
	{
		ContactInfo ci = new ContactInfo(contactId);
		try
		{
			return getContactInfo(ci);
		}
		catch(Exception e)
		{
			toLog("getContactInfo: " + e);
			// If the full lookup fails, the bare contact is registered locally instead.
			return addContactInfo(ci, success);
		}
	}

	protected ContactInfo addContactInfo(ContactInfo ni, boolean success)
	{
		String globalId = ni.getId();
		String userId = ni.getUserID();
		String localId = ni.getLocalId();
		ni.getStatus();

		boolean exists = false;
		// A contact is matched by global id first. Otherwise it is matched by phone numbers when
		// it has no user id, or by user id when it has one.
		ContactInfo ci = contacts.get(globalId);
		if(ci != null)
		{
			if(ci != ni)
			{
				removeNumbers(ci); // so it will become registered again
				ci.update(ni);
				ni = ci;
			}
		}
		else
		{
			// update existing contact, if any
			if(userId == null)
			{
				List<String> phoneNumbers = getPhoneNumbers(ni);
				for(int i = 0; i < phoneNumbers.size(); i++)
				{
					ci = numbers.get(normalizePhoneNumber(phoneNumbers.get(i), client.getCountryCode()));
					if(ci != null)
						break;
				}
			}
			else
				ci = findContactByUserId(userId);

			// Our own info is never merged into.
			if(ci != null && ci != ni && ci != myInfo)
			{
				globalId = ci.getId();
				toLog("findContactByUserId " + ci + " (" + ci.getCustomDetailsMap() + ")" + " status=" + ci.getStatus() + " id=" + globalId);
				removeNumbers(ci);
				ci.update(ni);
				ci.setGlobalId(globalId);
				ni = ci;
			}

			if(ci == null && localId != null)
			{
				ci = contacts.get(localId);
				if(ci != null && ci != ni)
				{
					ci.update(ni);
					ni = ci;
				}
			}

			if(globalId != null)
			{
				synchronized(contacts)
				{
					contacts.put(globalId, ni);
				}
			}
		}

		toLog("addContactInfo " + ni + " (" + ni.getUserDetailsMap() + ", " + ni.getCustomDetailsMap() + ")" + " status=" + ni.getStatus() + " id=" + globalId + " userid=" + userId + " c=" + ci + " e=" + (ci == ni ? true : exists));

		setNumbers(ni);

		// save object with internal local identifier so we could find objects in local contacts later
		if(localId != null)
		{
			// The local id key is written only if it already exists or "exportContacts" is not
			// TRUE.
			if(contacts.containsKey(localId) || !Boolean.TRUE.equals(getProperty(EXPORT_CONTACTS)))
				synchronized(contacts)
				{
					contacts.put(localId, ni);
				}
		}

		if(success)
		{
			if(ni.getId() == null)
			{
				// when adding contact from local phonebook we do not know its global id yet
				globalId = getUserId() + "-" + userId;
				ni.setGlobalId(globalId);
				synchronized(contacts)
				{
					contacts.put(globalId, ni);
				}
			}

			// contactAdded fires only when no existing contact was matched. A merge reports a
			// status change instead.
			if(ci == null)
				client.contactAdded(ni);
			else
				contactStatusChanged(ni);

			loadAvatar(ni);
			saveObjects();
		}

		return ni;
	}

	protected void removeContactInfo(ContactInfo contactInfo)
	{
		synchronized(contacts)
		{
			// Both keys are dropped, because a contact may be stored under its global id and its
			// local id.
			contacts.remove(contactInfo.getGlobalId());
			contacts.remove(contactInfo.getLocalId());
		}
		removeNumbers(contactInfo);
		removeFromSessions(contactInfo);
		client.contactRemoved(contactInfo);
		saveObjects();
	}

	protected ContactInfo findContact(String contactId)
	{
		ContactInfo ci = contacts.get(contactId);
		if(ci != null)
			return ci;
		if(contactId != null)
			ci = findContactByUserId(contactId);
		// An id found neither in contacts nor by user id creates and saves a new contact.
		if(ci == null)
			ci = addContactInfo(contactId, true);
		return ci;
	}

	/**
	 * Finds user contact by it's userId. userId should be global user name,
	 * in contrast to local contact's identifier
	 *
	 * @param userId global user name (userId parameter received from server)
	 * @return contact details
	 */
	public ContactInfo findContactByUserId(String userId)
	{
		// Returns null until the numbers map exists. Our own id maps to myInfo.
		if((userId == null) || (numbers == null))
			return null;

		if(userId.equals(getUserId()))
			return myInfo;

		return numbers.get(userId);
	}

	protected ContactInfo findContactByPhoneNumber(String number)
	{
		return findContactByPhoneNumber(number, null);
	}

	protected ContactInfo findContactByPhoneNumber(String number, String nameExtended)
	{
		// first, try to find in cached
		ContactInfo ci = null;
		ContactInfo mci = myInfo;
		if(mci != null)
		{
			String branch = (String)mci.getProperty("branch");
			// The branch-prefixed key is tried first. With branch "12" and number "305", the key
			// is "12305".
			if(branch != null)
				ci = numbers.get(branch+number);
		}
		if(ci == null)
		{
			ci = numbers.get(number);
			if(ci != null && !ci.isUser() && !ci.isPhone() && !ci.isFeature())
			{
				// A raw number entry that the contact no longer lists is dropped from the map.
				if(!getPhoneNumbers(ci).contains(number))
				{
					// incoming number has been registered for someone else - clean it
					numbers.remove(number);
					ci = null;
				}
			}
		}
		if(ci == null)
			ci = numbers.get(normalizePhoneNumber(number, client.getCountryCode()));

		// Contacts that are missing or have status 0 are refreshed from the local phonebook.
		if(ci == null || (ci.getStatus() == 0))
		{
			// update cached from local db
			ContactInfo lci = client.findContact(number);
			if(lci != null)
			{
				if(ci != null)
				{
					ci.update(lci);
				}
				else
				{
					// A local contact is used only if no extended name is given or the name ends
					// with the number.
					if((nameExtended == null) || nameExtended.endsWith(number))
						ci = lci;

				}
			}
		}

		if(ci == null)
		{
			// synthetic contact is returned if not found locally
			ci = ContactInfo.createContact(null);
			// Numbers containing '@' are stored as "sip" and all others as "phone".
			ci.addCustomDetail((number.indexOf('@') == -1) ? "phone" : "sip", number);
		}
		toLog("findContactByPhoneNumber" + " number=" + number + " name=" + nameExtended + " contact=" + ci + " status=" + ci.getStatus() + " valid=" + ci.isValid() + " global=" + ci.isGlobal() + " state=" + ci.getState());
		return ci;
	}

	public ContactInfo findContactInPhone(String number)
	{
		return client.findContact(number);
	}

	public ContactInfo setSpeedDialContact(String name, String speedDialNumber) throws Exception
	{
		ContactInfo ci = numbers.get(speedDialNumber);
		// A contact with status 3 is replaced by a new one.
		if((ci == null) || (ci.getStatus() == 3))
			ci = ContactInfo.createContact(null);

		// An existing name is kept, and the given name is used only when the name is empty.
		if("".equals(ci.getName()))
			ci.setName(name);
		ci.setSpeedDialNumber(speedDialNumber);
		if(ci.getGlobalId() != null)
			updateContact(ci);
		else
			createContact(ci, false);

		return ci;
	}

    public void deleteSpeedDialContact(ContactInfo contact) throws Exception {
        // Feature entries are deleted outright. For other contacts, only the custom speed dial is
        // removed and the contact is kept.
        if(contact.isFeature())
            deleteContact(contact);
        else {
            contact.deleteCustomSpeedDial();
            updateContact(contact);
        }
    }

    /*-----------------------------------------------------------------------
     * Contact handling
     *-----------------------------------------------------------------------
     */

    /**
     * Uploads contacts to the server
     */
    protected void uploadContacts(
            java.util.Collection<ContactInfo> contactList, boolean shared)
    {
        // Only one task is pending at a time. Calls made within the 500 ms window replace the list
        // and flag, so a burst of updates results in one upload of the latest list.
        if(ucTask == null) {
            ucTask = new UploadContactsTask();
            new java.util.Timer().schedule(ucTask, 500);
        }
        ucTask.setContactList(contactList, shared);
    }

    /**
     * The contacts from a client connector are copied to the service manager,
     * and exported to the service (ie. updated with the server version).
     *
     * @param contactList the contact list to set in the Service
     * @param shared true if this is a shared contact list
     */
    @SuppressWarnings("unchecked")
    protected void setContacts(Collection<ContactInfo> contactList, boolean shared) throws Exception {
        // A shared list is always exported, whatever the "exportContacts" property says.
        boolean exportList = Boolean.TRUE.equals(getProperty(EXPORT_CONTACTS)) || shared;
        java.util.Collection<ContactInfo> exportedContacts = new java.util.HashSet();
        HashSet<String> localIds = new HashSet();
        for(ContactInfo contactInfo:contactList) {
            contactInfo.setCountryCode(client.getCountryCode());
            String localId = contactInfo.getLocalId();
            if(localId != null) {
                localIds.add(localId);
                ContactInfo contact = contacts.get(localId);
                if(contact != null) {
                    contact.setLocalId(localId);
                    // Custom details are copied only when the incoming hash differs. The stored
                    // contact is then rehashed so that the next call with the same data is a
                    // no-op.
                    if(contactInfo.calculateHash() != contact.getHash()){
                        contact.setCustomDetails(contactInfo.getCustomDetails());
                        contact.setHash();
                        if(exportList && contact.getGlobalId() != null)
                            exportedContacts.add(contact);
                    }
                    // When exporting, a known contact without a global id is sent again so that
                    // the server assigns one. When not exporting, only the image file is taken
                    // from the incoming entry.
                    if(exportList) {
                        if(contact.getGlobalId() == null)
                            exportedContacts.add(contact);
                    }
                    else
                        contact.setImageFile(contactInfo.getImageFile());
                }
                else {
                    contactInfo.setHash();
                    synchronized(contacts) {
                        contacts.put(localId, contactInfo);
                    }
                    if(exportList)
                        exportedContacts.add(contactInfo);
                    else
                        addContactInfo(contactInfo, false);
                }
            }
            else {
                contactInfo.setHash();
                if(exportList)
                    exportedContacts.add(contactInfo);
                else
                    addContactInfo(contactInfo, false);
                if(contactInfo.getId() != null) {
                    synchronized(contacts) {
                        contacts.put(contactInfo.getId(), contactInfo);
                    }
                }
            }
        }

        toLog("setContacts: contactList="+contactList.size() +
              " exported="+exportedContacts.size() +
              " localIds="+localIds.size());
        // The removal pass runs only if at least one incoming contact had a local id, or if the
        // list is empty. A list made only of contacts without local ids never deletes anything. An
        // empty list makes every entry not keyed by its own global id a removal candidate.
        if(!localIds.isEmpty() || contactList.isEmpty()) {
            //
            // Remove contacts not in the new contact list
            //
            Map<String, ContactInfo> deleteList = new HashMap();
            synchronized(contacts) {
                for(String localId:contacts.keySet()) {
                    ContactInfo contact = contacts.get(localId);
                    // Because && binds tighter than ||, entries with a null key are always
                    // candidates. Entries keyed by their own global id are kept, and so are
                    // entries whose local id is still in the new list.
                    if(localId == null || !localId.equals(contact.getGlobalId()) &&
                                          !localIds.contains(contact.getLocalId()))
                        deleteList.put(localId, contact);
                }
            }

            HashSet<ContactInfo> deletedContacts = new HashSet();
            for(String localId:deleteList.keySet()) {
                synchronized(contacts) {
                    contacts.remove(localId);
                }
                ContactInfo localContact = deleteList.get(localId);
                ContactInfo globalContact = contacts.get(localContact.getGlobalId());
                // The key is already removed here. The contact counts as deleted only with a
                // status of 0 or less, and only if no entry under its global id belongs to a
                // different local id. Otherwise the key is dropped but the contact survives.
                if(localContact.getStatus() <= 0 &&
                   (globalContact == null || localId == null || localId.equals(globalContact.getLocalId())))
                {
                    deletedContacts.add(localContact);
                }
            }
            List deleteIds = new ArrayList();
            for(ContactInfo contact:deletedContacts) {
                removeContactInfo(contact);
                String id = contact.getGlobalId();
                if(id != null)
                    deleteIds.add(id);
            }

            // The server is told about deletions only when exporting, and only for contacts that
            // have a global id.
            if(exportList && !deleteIds.isEmpty()) {
                Map params = new HashMap();
                params.put("id", deleteIds);
                sendIndication("deleteContacts", params);
            }
        }

        if(!exportedContacts.isEmpty()) {
            //
            // Upload the local contact list as the service contact list
            //
            List contactList1 = new Vector();
            List uploadList = new Vector();
            for(ContactInfo contact:exportedContacts) {
                Map entry = new HashMap();
                entry.put("id", contact.getGlobalId());
                entry.put("name", contact.getName());
                entry.put("extid", contact.getLocalId());
                entry.put("userid", contact.getUserID());
                entry.put("usinfo", contact.getCustomDetailsMap());
                entry.put("info", contact.getUserDetailsMap());
                entry.put("page", contact.getProperty("page"));
                entry.put("serviceid", contact.getProperty("serviceid"));
                entry.put("hash", contact.getHash());
                contactList1.add(entry);
            }
            Map params = new HashMap();
            params.put("list", contactList1);
            params.put("shared", shared);
            params.put("country", client.getCountryCode());
            List exportedList = (List)sendCommand("exportContacts", params);
            ContactInfo contactAdded = null;

            for(Iterator i4=exportedList.iterator(); i4.hasNext();) {
                Map entry = (Map)i4.next();
                String localId = (String)entry.get("extid");
                String id = (String)entry.get("id");
                // The server echoes "extid" for contacts that came from a local entry. Entries
                // without it are looked up by their global id.
                ContactInfo contact = contacts.get(
                                            localId != null ? localId : id);

                if(contact != null) {
                    contact.updateProperties(entry);
                    ContactInfo contactById = contacts.get(id);
                    String dualLocalId = contactById != null ? contactById.getLocalId() : null;
                    // When no entry under the global id carries a local id, the local-id key is
                    // dropped.
                    if(dualLocalId == null && localId != null) {
                        synchronized(contacts) {
                            contacts.remove(localId);
                        }
                    }
                    contactAdded = addContactInfo(contact, false);
                    toLog("contactInfo="+contact + " (" + contact.hashCode() + ") id="+contact.getGlobalId() + " localid="+contact.getLocalId() +
                          " contact="+contactAdded+" ("+contactAdded.hashCode()+") id="+contactAdded.getGlobalId()+" id="+id+" lid="+dualLocalId);
                    // When the entry under the global id still carries a different local id, that
                    // local-id key is removed and the contact returned by addContactInfo replaces
                    // it under the global id.
                    if(dualLocalId != null && !id.equals(dualLocalId)) {
                        synchronized(contacts) {
                            contacts.remove(dualLocalId);
                        }
                        synchronized(contacts) {
                            contacts.put(id, contactAdded);
                        }
                    }

                    // Upload the avatar image if the contact has a new image
                    //
                    if(contactAdded.getImageFile() != null &&
                       contact.getImageTimestamp() <= 0 &&
                       contactAdded.getImageFile().length() > 0)
                        uploadList.add(contactAdded);
                }
            }
            // Contacts are queued only when their image file is non-empty and their image
            // timestamp is not positive. The uploads run on a separate thread, so this does not
            // wait for them.
            if(!uploadList.isEmpty())
                uploadIcons(uploadList);

            // Only the last contact processed by the export is reported to the client.
            if(contactAdded != null)
                client.contactAdded(contactAdded);
        }

        // Objects are saved and the client is notified even when nothing was exported or removed.
        saveObjects();
        client.contactListUploaded();
    }

    private void uploadIcons(List part) {
        new Thread() {
            public void run() {
                for(Iterator i=part.iterator(); i.hasNext();) {
                    ContactInfo contactInfo = (ContactInfo)i.next();
                    try {
                        int status = putContactImage(contactInfo);
                        ContactInfo contactInfo2 = contacts.get(contactInfo.getId());
                        // The image file is copied to the instance stored under this id when that
                        // is a different object. A failed upload is logged, and the rest are still
                        // tried.
                        if(contactInfo2 != null && contactInfo != contactInfo2)
                            contactInfo2.setImageFile(contactInfo.getImageFile());
                        toLog("uploadIcon "+contactInfo+" id="+contactInfo.getId()+" len="+contactInfo.getImageFile().length() + " status=" + status);
                    }
                    catch(Exception x) {
                        toLog("uploadIcon "+contactInfo +": "+x);
                    }
                }
            }
        }.start();
    }

    /**
     * Remove all contacts.
     */
    protected void removeContacts() throws Exception {
        // This goes straight to the server connector rather than through sendIndication.
        server.sendIndication("removeContacts", new HashMap());
    }

    /**
     * Set the current user's info.
     *
     * @param userInfo contains the user's property map
     */
    protected void setUserInfo(ContactInfo userInfo, boolean setImage) throws Exception {
        Map params = new HashMap();
        params.put("name", userInfo.getName());
        params.put("info", userInfo.getUserDetailsMap());
        sendIndication("setUserInfo", params);
        saveObjects();
        if(setImage)
            setAvatar(userInfo);
    }

    /**
     * Set the contact info for the specified contact.
     *
     * @param contactInfo contains the user's property map
     */
    protected void setContactInfo(ContactInfo contactInfo, boolean setImage) throws Exception {
        if(contactInfo.equals(myInfo)) {
            // For the current user, the detail map is sent as the indication itself, not wrapped
            // as in setUserInfo. Service contacts are written only for other contacts.
            sendIndication("setUserInfo", contactInfo.getUserDetailsMap());
            myInfo.setUserDetails(contactInfo.getUserDetails());
        }
        else {
            if(contactInfo.getGlobalId() != null)
                updateContact(contactInfo);
            else {
                // When there is no global id, an existing match by user id, then by local id,
                // supplies one. Without such a match, a new contact is created.
                ContactInfo contact = findContactByUserId(contactInfo.getUserID());
                if(contact == null)
                    contact = contacts.get(contactInfo.getLocalId());
                if(contact != null && contact.getGlobalId() != null) {
                    contactInfo.setGlobalId(contact.getGlobalId());
                    updateContact(contactInfo);
                }
                else
                    createContact(contactInfo, false);
            }
        }
        saveObjects();

        if(setImage)
            setAvatar(contactInfo);

        if(!contactInfo.equals(myInfo))
            setServiceContact(contactInfo);
    }

    /**
     * Set the contact avatar for the specified contact.
     *
     * @param contactInfo contains the contact's avatar image file
     */
    private void setAvatar(ContactInfo contactInfo) throws Exception {
        toLog("setAvatar "+contactInfo+" hasAvatar="+contactInfo.hasAvatar()+" my="+contactInfo.equals(myInfo));
        // Without an avatar, the current user's avatar is deleted. For other contacts, the file is
        // deleted only if they have a global id.
        if(contactInfo.hasAvatar()) {
            List l1 = new Vector();
            l1.add(contactInfo);
            uploadIcons(l1);
        }
        else if(contactInfo.equals(myInfo))
            deleteAvatar();
        else if(contactInfo.getGlobalId() != null)
            deleteFile(contactInfo.getGlobalId());
    }

    /** Get all contact services */
    protected List getServices() {
        List list = myInfo.getList("services");
        List list1 = new ArrayList();
        for(int i=0; i<list.size(); i++) {
            Map service = (Map)list.get(i);
            Integer types = (Integer)service.get("types");
            // Only services with any of the low four type bits set are returned, as maps rather
            // than names.
            if(types != null && (types.intValue() & 0x000f) != 0)
                list1.add(service);
        }
        return list1;
    }

    /** Get the names of the contact services of the given types */
    @SuppressWarnings("unchecked")
    protected List getServices(int type) {
        List list1 = new ArrayList();
        List list = myInfo.getList("services");
        if(list != null) {
            for(int i=0; i<list.size(); i++) {
                Map service = (Map)list.get(i);
                Integer types = (Integer)service.get("types");
                if(types != null && (types.intValue() & type) != 0)
                    list1.add(service.get("name"));
            }
        }
        return list1;
    }

    /** Get service identifier from name */
    protected String getServiceId(String service) {
        List list = myInfo.getList("services");
        if(list == null)
            return null;
        for(int i=0; i<list.size(); i++) {
            Map info = (Map)list.get(i);
            if(service.equals(info.get("name")))
                return (String)info.get("serviceid");
        }
        return null;
    }

    /** Get service name from identifier */
    protected String getServiceName(String id) {
        List list = myInfo.getList("services");
        if(list == null)
            return null;
        for(int i=0; i<list.size(); i++) {
            Map info = (Map)list.get(i);
            if(id.equals(info.get("serviceid")))
                return (String)info.get("name");
        }
        return null;
    }

    /**
     * Get all contacts matching the specified prefix in the specified
     * contacts service.
     *
     * @return the list of matching contacts
    */
    public List<ContactInfo> getServiceContacts(final String serviceid, String prefix,
                                                final ServiceContactsListener listener)
                                                throws Exception
    {
        if(serviceContacts == null) {
            try {
                // The cache is loaded once. A load failure is logged and replaced by an empty map.
                serviceContacts = (Map)loadObject("ServiceContacts");
            }
            catch(Exception x) {
                toLog("Loading ServiceContacts - " + x);
            }
            if(serviceContacts == null) {
                serviceContacts = new HashMap();
            }
        }

        // A one-character prefix filters the cache locally but is never sent to the server.
        boolean search = prefix != null && prefix.length() > 1;
        final Map params = new HashMap();
        params.put("serviceid", serviceid);
        if(search) 
            params.put("prefix", prefix);

        List result;
        Object cachedEntry = serviceContacts.get(serviceid);
        if(cachedEntry instanceof Map) {
            Map cachedMap = (Map)cachedEntry;
            final List cachedContacts = new ArrayList(cachedMap.values());
            final int count = cachedContacts.size();
            final long now = System.currentTimeMillis();
            String prefix0 = (String)serviceContactsSearch.get(serviceid);

            final Long time = (Long)serviceContacts.get(serviceid+"_ts");
                       
            // A search refreshes only when the prefix does not extend the previous search for this
            // service. For example, after "jo", "joh" is served from cache but "ja" is not. A
            // plain listing refreshes when the cache is older than 30 s or has no timestamp.
            if(search && (prefix0 == null || !prefix.startsWith(prefix0)) ||
               !search && (time == null || 
                           now - time.longValue() > 30000L
                          ))
            {
                // Refresh the cached contacts in the background
                new Thread() {
                    public void run() {
                        // This is an incremental fetch using "since". It applies with at least one
                        // cached contact and an age under 36,000,000 ms (10 h), or with more than
                        // 2000 contacts and an age under 360,000,000 ms (100 h). Otherwise the
                        // full list is downloaded, which clears deleted entries from the cache.
                        if(!search && time != null && 
                           (
                            count > 0 && now - time.longValue() < 36000000L ||
                            count > 2000 && now - time.longValue() < 360000000L
                           ))
                            params.put("since", time);
                        try {
                            List updated = getServiceContacts(serviceid, params);
                            listener.serviceContactsUpdated(updated, serviceid);
                        }
                        catch(Exception e) {
                            // Forgetting the prefix makes the next search for this service retry
                            // the server. Failures other than redirects are not reported to the
                            // listener.
                            serviceContactsSearch.remove(serviceid);
                            if(e instanceof RedirectionException)
                                listener.serviceAuthenticationRedirect(((RedirectionException)e).getLocation(), serviceid);
                        }
                    }
                }.start();
            }

            boolean numeric = false;

            if(prefix != null && prefix.length() > 0) {
                result = new ArrayList();
                try {
                    // A purely numeric prefix also matches phone numbers. Any prefix matches the
                    // start of the name, the start of any later word, or the start of the
                    // description.
                    Long.parseLong(prefix);
                    numeric = true;
                }
                catch(Exception _x) {
                }

                String lPrefix = prefix.toLowerCase();
                for(Iterator i=cachedContacts.iterator(); i.hasNext();) {
                    ContactInfo contact = (ContactInfo)i.next();
                    String name = contact.toString().toLowerCase();
                    String description  = contact.getDescription();
                    if(numeric && contact.findPhoneNumbers(lPrefix).length() > 0 ||
                       name.startsWith(lPrefix) ||
                       name.contains(" "+lPrefix) ||
                       description != null && description.toLowerCase().startsWith(lPrefix))
                    {
                        result.add(contact);
                    }
                }
            }
            else
                result = cachedContacts;
        }
        else
            result = getServiceContacts(serviceid, params);

        // The prefix is recorded even when the refresh runs in the background. A non-search call
        // clears it, so the next search always refreshes.
        if(search)
            serviceContactsSearch.put(serviceid, prefix);
        else
            serviceContactsSearch.remove(serviceid);

        return result;
    }

    @SuppressWarnings("unchecked")
    private List<ContactInfo> getServiceContacts(String serviceid, Map params)
                                                            throws Exception
    {
        toLog("getServiceContacts serviceid="+serviceid+" params="+params + " sr="+serviceContactsRequest);

        Object cachedEntry = serviceContacts.get(serviceid);
        Map contacts = !(cachedEntry instanceof Map) ? new HashMap() : (Map)cachedEntry;

        // Do not perform overlapping requests
        if(serviceContactsRequest.contains(serviceid))
            return new ArrayList();

        // The service is marked in flight until the command returns or throws. While it is marked,
        // other calls for it return an empty list without contacting the server.
        serviceContactsRequest.add(serviceid);
        Object list;
        try {
            // extra timeout at client side
            list = sendCommand("getServiceContacts", params, 60000);
            serviceContactsRequest.remove(serviceid);
        }
        catch(Throwable x) {
            serviceContactsRequest.remove(serviceid);
            throw x;
        }
        // A reply that is not a list is taken as a map carrying the redirect "location".
        if(!(list instanceof List)) {
            String location = (String)((Map)list).get("location");
            throw new RedirectionException(location);
        }

        // If this was a full contact list download, remove all deleted contacts from the cache
        if(!params.containsKey("prefix") && !params.containsKey("since"))
            contacts.clear();

        List result = new ArrayList();
        List reply = (List)list;

        for(int i=0; i<reply.size(); i++) {
            ContactInfo info = new ContactInfo((Map)reply.get(i));
            // An empty name marks a contact deleted on the server. It is dropped from the cache
            // and left out of the result.
            if("".equals(info.getName()))
                contacts.remove(info.getId()); // Remove from cache
            else {
                info.setProperty("serviceid", serviceid);
                contacts.put(info.getId(), info);
                result.add(info);
            }
        }
        serviceContacts.put(serviceid, contacts);
        // The timestamp is refreshed after every successful request, searches included. The cache
        // shares its map with these "_ts" entries.
        serviceContacts.put(serviceid+"_ts", System.currentTimeMillis());
        try {
            saveObject("ServiceContacts", serviceContacts);
        }
        catch(Exception x) {
            toLog("Saving ServiceContacts - " + x);
        }
        // A prefix search returns only this response's matches. Other requests return the whole
        // cached set for the service.
        return params.containsKey("prefix") ? result : new ArrayList(contacts.values());
    }

    /**
     * Set the contact for this service
     *
     * @param serviceid is the targeted contacts service
     * @param contactInfo contains the contact's info
     * @throws RedirectionException if the service redirects the contact
     */
    protected void setServiceContact(String serviceid, ContactInfo contactInfo) throws Exception {
        Map params = new HashMap();
        params.put("serviceid", serviceid);
        params.put("id", contactInfo.getId());
        params.put("userid", contactInfo.getUserID());
        params.put("name", contactInfo.getName());
        params.put("usinfo", contactInfo.getCustomDetailsMap());
        Map rmap = (Map)sendCommand("setServiceContact", params);
        String location = (String)rmap.get("location");
        if(location != null)
            throw new RedirectionException(location);
    }

    /**
     * Set the contact in services with write capabilities.
     *
     * @param contactInfo contains the contact's info
     */
    protected void setServiceContact(ContactInfo contactInfo) throws Exception {
        // The stored instance is preferred over the one passed in.
        ContactInfo contact = contacts.get(contactInfo.getId());
        if(contact != null)
            contactInfo = contact;

        List services = getServices();
        for(int i=0; i<services.size(); i++) {
            Map info = (Map)services.get(i);
            String options = (String)info.get("options");
            if(options != null && options.contains("write")) {
                try {
                    setServiceContact((String)info.get("serviceid"), contactInfo);
                }
                catch(RedirectionException x) {
                    // A redirect stops the loop and reaches the caller. Other failures are logged,
                    // and the remaining writable services are still tried.
                    throw x;
                }
                catch(Exception x) {
                    toLog(x);
                }
            }
        }
    }

    /**
     * Delete the contact from this service
     *
     * @param serviceid is the targeted contacts service
     * @param contactInfo contains the contact's info
     * @throws RedirectionException if the service redirects the contact
     */
    protected void deleteServiceContact(String serviceid, ContactInfo contactInfo) throws Exception {
        Map params = new HashMap();
        params.put("serviceid", serviceid);
        params.put("id", contactInfo.getId());
        params.put("userid", contactInfo.getUserID());
        Map rmap = (Map)sendCommand("deleteServiceContact", params);
        String location = (String)rmap.get("location");
        if(location != null)
            throw new RedirectionException(location);
    }

    /**
     * Delete the contact in services with delete capabilities.
     *
     * @param contactInfo contains the contact's info
     */
    protected void deleteServiceContact(ContactInfo contactInfo) throws Exception {
        List services = getServices();
        for(int i=0; i<services.size(); i++) {
            Map info = (Map)services.get(i);
            String options = (String)info.get("options");
            // Unlike setServiceContact, any failure here stops the loop.
            if(options != null && options.contains("delete"))
                deleteServiceContact((String)info.get("serviceid"), contactInfo);
        }
    }

    protected void serviceContactDeleted(Map indication) {
        // Nothing is cached before the first getServiceContacts call, so there is nothing to
        // remove.
        if(serviceContacts == null)
            return;

        String serviceid = (String)indication.get("serviceid");
        String contactId = (String)indication.get("contact_id");
        Map contacts = (Map)serviceContacts.get(serviceid);
        if(contacts != null) {
            try {
                // The cache is written only when an entry was actually removed.
                if(contacts.remove(contactId) != null)
                    saveObject("ServiceContacts", serviceContacts);
            }
            catch(Exception x) {
                toLog("Saving ServiceContacts - " + x);
            }
        }
    }

    public List getContacts() {
        // The set removes duplicates of a contact stored under more than one key. Contacts with an
        // empty name and the current user are left out.
        HashSet list = new HashSet();
        for(Iterator i=contactsIterator(); i.hasNext();) {
            ContactInfo contact = (ContactInfo)i.next();
            if(contact.getName().length() > 0 && !this.getUserId().equals(contact.getUserID()))
                list.add(contact);
        }
        return new ArrayList(list);
    }

    @SuppressWarnings("unchecked")
    public List getContacts(String name) {
        List list = new ArrayList();
        for(Iterator i=contactgroups.values().iterator(); i.hasNext(); ) {
            Map group = (Map)i.next();
            if(name.equals(group.get("name"))) {
                // Members are resolved through numbers, and unknown members are skipped. Groups
                // sharing the same name contribute all their members.
                for(Iterator j=((List)group.get("members")).iterator(); j.hasNext();) {
                    ContactInfo contact = numbers.get(j.next());
                    if(contact != null)
                        list.add(contact);
                }
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public List getSessions(String filter) {
        int p = filter.length();
        String e0 = null;
        String e1 = null;
        if(p > 0) {
            // support for two word filters
            filter = filter.toLowerCase();
            // A single trailing space is dropped, so "ann " matches like "ann". Only the first
            // space splits the filter; for example, "ann sm" gives "ann" and "sm", which together
            // match "anna smith".
            p = filter.indexOf(' ');
            if(p == filter.length()-1) {
                filter = filter.substring(0, p);
            }
            else if(p > 0) {
                e0 = filter.substring(0, p);
                e1 = filter.substring(p+1);
            }
        }

        List list = new ArrayList();
        for(Iterator i=sessionsIterator(); i.hasNext();) {
            SessionInfo session = (SessionInfo)i.next();
            // Sessions with status 10 are never listed, even with an empty filter.
            if(session.getStatus() == SessionInfo.SESSION_STATUS_DELETED)
                continue;
            if(filter.length() == 0) {
                list.add(session);
                continue;
            }
            String name = session.toString().toLowerCase();
            if(name.startsWith(filter) || name.contains(" "+filter))
                list.add(session);
            else if(e0 != null) {
                p = name.indexOf(' ');
                if(p > 0) {
                    String f0 = name.substring(0, p);
                    String f1 = name.substring(p+1);
                    if(f0.startsWith(e0) && f1.startsWith(e1))
                        list.add(session);
                }
            }
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    private List getSorted(Iterator i) {
        List list = new ArrayList();
        for(;i.hasNext();) {
            Object o = i.next();
            // Duplicates are found by equals. If the elements cannot be compared, the list keeps
            // its insertion order.
            if(!list.contains(o))
                list.add(o);
        }
        try {
            Collections.sort(list);
        }
        catch(Exception x) {
        }
        return list;
    }

    /**
     * Invite contact.
     *
     * @param destInfo the destination info
     * @param message message sent with the invitation
     *
     * @return invitation status
     */
    @SuppressWarnings("unchecked")
    public int inviteContact(ContactInfo destInfo, String message) throws Exception {
        Map params = new HashMap();
        params.put("userid", destInfo.getUserID());
        params.put("destname", destInfo.getName());
        params.put("origname", getOwner().getName());
        if(message != null)
            params.put("message", message);
        Map info = (Map)sendCommand("inviteContact", params);
        Integer status = (Integer)info.get("status");
        String contactId = (String)info.get("contactid");

        // Without a contact identifier the operation is complete
        if(contactId == null)
            return status;

        // These keys are removed before updateProperties so that they are not copied into the
        // contact.
        String sessionId = (String)info.remove("sessionid");
        String msgId = (String)info.remove("messageid");
        String serverMessage = (String)info.remove("message");

        destInfo.updateProperties(info);
        ContactInfo contactInfo = addContactInfo(destInfo, true);

        // The invitation resulted in a session invitation message
        //
        // Some invitations are not associated with a session
        if(sessionId != null) {
            Long created = (Long)info.get("created");
            // A missing creation time falls back to the server time.
            if(created == null)
                created = getServerTime();
            Long expired = (Long)info.get("expired");
            SessionInfo sessionInfo = sessions.get(sessionId);
            // An existing session is only reset to status 0. It is not announced to the client
            // again.
            if(sessionInfo != null)
                sessionInfo.setStatus(SessionInfo.SESSION_STATUS_CLIENT);
            else {
                sessionInfo = new SessionInfo();
                sessionInfo.setSessionId(sessionId);
                sessionInfo.setStatus(SessionInfo.SESSION_STATUS_CLIENT);
                sessionInfo.addParty(contactInfo);
                sessionInfo.setCreated(created);
                sessions.put(sessionId, sessionInfo);
                client.sessionCreated(sessionInfo);
            }
            if(msgId != null) {
                // The caller's message takes precedence over the text the server returned.
                String text = message == null ? serverMessage : message;
                MessageInfo msgInfo = new MessageInfo(msgId, getUserId(), text, 1, 3, created.longValue());
                if(expired != null)
                    msgInfo.setExpired(expired);

                sessionInfo.addMessage(msgInfo);
                client.messageReceived(msgInfo, sessionInfo);
            }
        }
        
        return status;
    }

	protected void sendContactAccept(String userid, String message) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userid", userid);
		args.put("message", message);
		Map result = (Map)sendCommand("contactAccept", args);
		String sessionid = (String)result.remove("sessionid");
		String messageid = (String)result.remove("messageid");
		String messageText = (String)result.remove("message");
		ContactInfo contactInfo = new ContactInfo(result);
		contactInfo = addContactInfo(contactInfo, true);
		
		SessionInfo sessionInfo = sessions.get(sessionid);

		if(sessionInfo != null) {
			sessionInfo.getParties().clear();
			sessionInfo.addParty(contactInfo);
			sessionInfo.setStatus(SessionInfo.SESSION_STATUS_CLIENT);
			
			if(message == null)
				message = messageText;
			
			MessageInfo msg = new MessageInfo(messageid, getUserId(), message, 1, 3, System.currentTimeMillis());
			sessionInfo.addMessage(msg);
			client.messageReceived(msg, sessionInfo);
		}
	}

	protected void sendContactReject(String userid) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("userid", userid);
		sendIndication("contactReject", args);
		ContactInfo ci = findContactByUserId(userid);
		
		if(ci != null) {
			ci.setStatus(3);
			contactStatusChanged(ci);
		}
	}

	private void contactRequested(Map args) {
		String fromUserId = (String)args.get("userid");
		String messageId = (String) args.get("messageid");
		ContactInfo contactInfo = findContactByUserId(fromUserId);
		
		if(contactInfo != null)
		{
			if(contactInfo.getStatus() == 3) {	
				try {
					sendContactReject(fromUserId);
				} catch (Exception e1) {
				}
				
				return;
			} else if(contactInfo.getStatus() >= 4) {
				try {
					sendContactAccept(fromUserId, null);
				} catch (Exception e1) {
				}
				
				return;
			}
		}
		else
		{
			contactInfo = new ContactInfo(args);
			contactInfo = addContactInfo(contactInfo, true);
		}
		
		contactInfo.setStatus(1);
		String message = (String) args.get("message");
		long time = (Long) args.get("time");
		String sessionId = (String) args.get("sessionid");
		SessionInfo sessionInfo = sessions.get(sessionId);
		if(sessionInfo == null) {
			sessionInfo = new SessionInfo();
			sessionInfo.setSessionId(sessionId);
			sessionInfo.setDialogId((String)args.get("dialogid"));
			sessionInfo.setStatus(SessionInfo.SESSION_STATUS_CLIENT);
			sessionInfo.addParty(contactInfo);
			sessionInfo.setCreated(time);
			sessionInfo.setLastUpdated(time);
			String name = (String)args.get("name");

			if(name == null || name.length() == 0)
				name = contactInfo.toString();
			
			sessionInfo.setName(name);
			sessions.put(sessionId, sessionInfo);
			client.sessionCreated(sessionInfo);
		}
		
		MessageInfo msg = new MessageInfo(messageId, fromUserId, message, 1, 1, time);
		Integer lifetime = (Integer) args.get("lifetime");
			
		if(lifetime != null && lifetime > 0)
			msg.setLifetime(lifetime);
			
		sessionInfo.addMessage(msg);
		
		client.contactAdded(contactInfo);
		client.messageReceived(msg, sessionInfo);
		saveSessionMessage(sessionInfo, msg);
	}

	private void contactAccepted(Map args)
	{
		String userId = (String) args.get("userid");
		ContactInfo contactInfo = findContactByUserId(userId);
		
		if(contactInfo == null) 
			return;

		contactInfo.setStatus(4);
		Integer state = (Integer) args.get("state");
		contactInfo.setState(state);
		String contactId = (String) args.get("contactid");
		
		if(contactId != null)
			contactInfo.setGlobalId(contactId);
		
		contactStatusChanged(contactInfo);
		String sessionId = (String) args.get("sessionid");
		SessionInfo sessionInfo = sessions.get(sessionId);
		
		if(sessionInfo != null)
			sessionInfo.setStatus(SessionInfo.SESSION_STATUS_CLIENT);
	}

	private void contactRejected(Map args)
	{		
		String userId = (String) args.get("userid");
		ContactInfo contactInfo = findContactByUserId(userId);
		
		if(contactInfo == null) 
			return;
		
		contactInfo.setStatus(-1);
		contactInfo.setState(0);
		
		contactStatusChanged(contactInfo);		
	}

	private void contactCreated(Map args) {
		ContactInfo contactInfo = new ContactInfo(args);
		contactInfo = addContactInfo(contactInfo, true);
	}
	
	private void contactUpdated(Map args) {
		ContactInfo contactInfo = new ContactInfo(args);
		contactInfo = addContactInfo(contactInfo, true);
	}
	
	protected void contactChanged(Map args, boolean unregister) {
		ContactInfo contactInfo = new ContactInfo(args);
		
		if(contactInfo.getStatus() == 3)
			removeContactInfo(contactInfo);
		else {
			contactInfo = addContactInfo(contactInfo, unregister);
		}
	}
	
	protected void contactDeleted(Map args)
	{
		String id = (String)args.get("id");
		
		if(id != null)
			removeContact(id);
		else {
			String userId = (String)args.get("userid");
				
			if(userId != null) {
				ContactInfo contactInfo = numbers.get(userId);
				
				if(contactInfo != null)
					removeContactInfo(contactInfo);
			}
		}
	}

	protected void removeContact(String id) {
		ContactInfo contactInfo = contacts.get(id);
		
		if(contactInfo != null)
			removeContactInfo(contactInfo);		
	}
	
	private void removeFromSessions(ContactInfo contactInfo) {
		String userID = contactInfo.getUserID();
		
		if(userID == null)
			return;
		
		for(Iterator it = sessionsIterator(); it.hasNext();) {
			SessionInfo si = (SessionInfo)it.next();
			
			if(si.getStatus() <= SessionInfo.SESSION_STATUS_CLIENT && si.getParty(userID) != null) {
				sessionDeleted(si.getSessionId());
				break;
			}
		}
	}

	private void terminate(Map args) {
		String termid = (String) args.get("termid");
		
		toLog("terminate "+args+" tid="+client.getTerminalId());
		
		if(termid == null || termid.equals(client.getTerminalId())) {
			unregister();
			deleteCache();
			filedir.delete();			
			System.exit(0);
		}
	}
	
	protected void setLocation(double latitude, double longitude) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		
		if(latitude != -1)
			args.put("latitude", latitude);
		
		if(longitude != -1)
			args.put("longitude", longitude);

		args.put("termid", client.getTerminalId());
		sendIndication("setLocation", args);		
	}
	
	protected List<ContactInfo> findNearbyUsers(double latitude, double longitude, int start, 
			int maxItems, int gender) throws Exception {

		List<ContactInfo> lst = new Vector<ContactInfo>();
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("termid", client.getTerminalId());
		
		if(start != -1)
			args.put("skip", start);
		
		if(maxItems > 0)
			args.put("limit", maxItems);
		
		if(gender != -1)
			args.put("gender", gender);
		
		if(latitude != -1)
			args.put("latitude", latitude);
		
		if(longitude != -1)
			args.put("longitude", longitude);
		
		List<Map> users = (List<Map>) sendCommand("findUsers", args);
		
		for(int i = 0; i < users.size(); i++) {
			ContactInfo contactInfo = new ContactInfo(users.get(i));
			ContactInfo existingContactInfo = findContactByUserId(contactInfo.getUserID());
			
			if(existingContactInfo != null) {
				existingContactInfo.updateProperties(contactInfo.getProperties());
				
				lst.add(existingContactInfo);
				loadAvatar(existingContactInfo);
			} else {
				contactInfo.setState(4);
				contactInfo.setStatus(0);
				lst.add(contactInfo);					
				loadAvatar(contactInfo);
			}
		}
		
		return lst;
	}

	protected void makeCall(SessionInfo sessionInfo, boolean withVideo) {
		if(sessionInfo.isGroup() && sessionInfo.getDialogType() != SessionInfo.DIALOG_TYPE_GROUP)
			makeConferenceCall(sessionInfo.getSessionId(), withVideo);
		else {
			String phoneNumber = sessionInfo.getPartyNumbers().get(0);		
			MessageInfo msg = sessionInfo.getLastCall();
		
			if(msg != null) {
				String number = msg.getCallPartyNumber();
			
				if(number != null)
					phoneNumber = number;
				
				number = msg.getCallTrunkNumber();
				List trunks = (List)myInfo.getProperty("trunks");
				
				// Call back through the same trunk if it is active
				if(trunks != null && number != null)
					for(int i = 0; i < trunks.size(); i++) {
						Map map = (Map)trunks.get(i);
						
						if(new Integer(1).equals(map.get("state")) &&
							(number.equals(map.get("number")) || number.equals(map.get("user")))) {
							String countryCode = (String)map.get("country");
							
							if(countryCode == null)
								countryCode = client.getCountryCode();
							
							makeCall("TRUNK"+map.get("oid")+"*"+normalizePhoneNumber(phoneNumber, countryCode), withVideo);
							return;
						}
					}
			}

			if(sessionInfo.getStatus() == SessionInfo.SESSION_STATUS_CLIENT)
				makeCall(sessionInfo.getParties().get(0), withVideo);
			else {
				if(sessionInfo.isExternal())
					phoneNumber = normalizePhoneNumber(phoneNumber, client.getCountryCode());
					
				makeCall(phoneNumber, withVideo);
			}
		}
	}
	
	protected boolean isTrunkEnabled(String from) {
		if(from != null && myInfo != null) {
			List trunks = (List)myInfo.getProperty("trunks");
			
			if(trunks != null)
				for(int i = 0; i < trunks.size(); i++) {
					Map map = (Map)trunks.get(i);
					
					if(new Integer(1).equals(map.get("state")) &&
							(from.equals(map.get("number")) || from.equals(map.get("user"))))
						return true;
				}
		}
		
		return false;
	}
	
	protected String createMeeting(SessionInfo sessionInfo, String serviceName) throws Exception {	
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("sessionid", sessionInfo.getSessionId());
		
		if(serviceName != null)
			args.put("serviceid", getServiceId(serviceName));
		
		Map map = (Map)sendCommand("createMeeting", args);

		return (String)map.get("url");
	}

	protected List<ContactInfo> getChannels(int start, int maxItems) throws Exception {
		List<ContactInfo> lst = new Vector<ContactInfo>();
		Map<String, Object> args = new HashMap<String, Object>();
		
		if(start != -1)
			args.put("skip", start);
		
		if(maxItems > 0)
			args.put("limit", maxItems);
		
		List<Map> channels = (List<Map>) sendCommand("getChannels", args);
		
		for(int i = 0; i < channels.size(); i++) {
			ContactInfo contactInfo = new ContactInfo(channels.get(i));
			contactInfo.setNumber(contactInfo.getUserID());
			contactInfo.setStatus(ContactInfo.STATUS_CHANNEL);
			lst.add(contactInfo);	
			loadAvatar(contactInfo);
		}
		
		return lst;
	}
	
	protected List getComments(String postid) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("postid", postid);
		
		return (List)sendCommand("getComments", args);
	}
	
	private void setTerminalType(int type) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("type", type);
		args.put("termid", client.getTerminalId());
		sendIndication("setTerminalType", args);
		
		server.setAutoanswerMode(type < 2 ? 0 : 2);
	}
	
	protected void setDeviceToken(String service, String token, int type) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("service", service);
		args.put("termid", client.getTerminalId());
		args.put("token", token);
		args.put("type", type);
		sendIndication("setDeviceToken", args);
	}
	
	// HMAC-SHA256 of the value keyed with the terminal id, Base64 encoded
	public String hash(String value) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		SecretKeySpec secretKeySpec = new SecretKeySpec(client.getTerminalId().getBytes("UTF-8"), "HmacSHA256");
		mac.init(secretKeySpec);
		mac.update(value.getBytes());
		byte[] digest = new byte[32];
		mac.doFinal(digest, 0);
		return Utils.encodeBase64String(digest);
	}
	
	public PhoneDevice getDevice() {
		return server.getDevice();
	}
	
	public List getProviders() {
		return providers;
	}
	
	public Map getOffer(String provider) throws Exception
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("provider", provider);
		Locale locale = Locale.getDefault();
		args.put("language", locale.getLanguage());
		args.put("country", locale.getCountry());
		return (Map)sendCommand("getOffer", args);
	}
	
	public Collection getPackagesList(String provider) throws Exception
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("provider", provider);
		return (Collection)sendCommand("getPackagesList", args);
	}
	
	public Collection getPhoneNumbers(String provider, String country, String city) throws Exception
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("provider", provider);
		args.put("country", country);
		args.put("city", city);
		return (Collection)sendCommand("getPhoneNumbers", args);
	}
	
	public Map getPhoneNumber(String provider, String number, String packageid) throws Exception
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("provider", provider);
		args.put("package_id", packageid);
		args.put("phone_number", number);
		return (Map)sendCommand("getPhoneNumber", args);
	}
	
	public Map connectPhoneNumber(String provider, String number, String packageid, String code) throws Exception
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("provider", provider);
		args.put("package_id", packageid);
		args.put("phone_number", number);
		args.put("code", code);
		return (Map)sendCommand("connectPhoneNumber", args);
	}
	
	public Map getPhoneNumberBalance(String provider, String number) throws Exception
	{
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("provider", provider);
		args.put("phone_number", number);
		return (Map)sendCommand("getPhoneNumberBalance", args);
	}
	
	public void toLog(Throwable e) {
		String errorstr = e.getLocalizedMessage();
		StackTraceElement[] st = e.getStackTrace();
		
		for(int i = 0; i < st.length; i++)
			errorstr += "\n"+st[i].toString();
		
		toLog(errorstr);
	}
	
	public void toLog(String data) {		
		synchronized(ResourceStore.LOG_FILE) {
			ResourceStore.toLog(data);
		}
	}
	
	public void sendLogFile() {
		if(writelog && ResourceStore.LOG_FILE.length() > LOG_SIZE && logTask == null) {
			toLog("sendLogFile");
			logTask = new TimerTask() {
				public void run() {		
					new Thread() {
						public void run() {
							sendLog();
							logTask = null;
						}
					}.start();
				}
			};
			
			try {
				Utils.getTimer().schedule(logTask, 3000);
			} catch (Exception e) {}
		}
	}
	
	private void sendLog() {
		if(online && startedOnline && !hasActiveCalls()) {
			File f = ResourceStore.getLog();

			if(f == null) {
				toLog("sending log "+f);
				return;
			}
			
			String userid = getUserId();
			String path = "bugreport/"+userid+"-"+client.getTerminalId()+".txt";
			
			try {
				toLog("sending log "+path+" ("+f.length()+" bytes)");
				fileLoader.putFile(path, f, null);
				toLog("sendLog "+f.length()+" bytes OK");
			} catch (Exception e) {
				toLog("sendLog: "+e);
			}
			
			f.delete();
		}
	}
	
	public boolean sendLog(String url) throws Exception {
		File f = ResourceStore.getLog();
		HttpRequest req = new HttpRequest("https://"+url);
		int responseCode = req.put(f);    		
		return responseCode == 200;
	}
	
	protected List<ContactGroup> getGroups() {
		return new ArrayList<ContactGroup>();
	}
	
	public List<String> checkUpdates(File filesdir) throws Exception {
		return checkUpdates(filesdir, null);
	}
	
	public List<String> checkUpdates(File filesdir, String group) throws Exception {
		String os = System.getProperty("os.name").toLowerCase();
		
		if(os.indexOf("windows") != -1)
			os = "windows";
       
		String arch = System.getProperty("os.arch").toLowerCase();
		List<String> lst = new Vector<String>();
		Map<String, Object> args = new HashMap<String, Object>();
		args.put("os", os);
		args.put("arch", arch);
		
		if(group != null)
			args.put("version", group);
		
		List<Map<String, Object>> list = (List<Map<String, Object>>)sendCommand("checkUpdates", args);
		
		for(int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			String file = (String)map.get("file");
			long date = (Long)map.get("date");
			File f = new File(filesdir, new File(file).getName());
			
			if(!f.exists() || f.lastModified() < date) {
				lst.add(file);
				toLog("checkUpdates: file="+file+" date="+date+" localModified="+f.lastModified());
			}
		}
		
		return lst;
	}
	
	public boolean loadUpdates(List<String> list, File filesdir, String userid) {
		return loadUpdates(list, filesdir, userid, null);
	}

	public boolean loadUpdates(List<String> list, File filesdir, String userid, String group) {
		toLog("loadUpdates: "+list);
		
		boolean success = false;
		
		try {
			String folder = "updates/";
			
			if(group != null)
				folder += group+"/";
			
			for(int i = 0; i < list.size(); i++) {
				String filename = list.get(i);
				File file = new File(filename);
				File localFile = File.createTempFile("xxx", ".tmp");
				int responseCode = fileLoader.getFile(folder+filename, localFile, null, new HashMap());
        	
				if(responseCode != 200)
					throw new Exception("Error status="+responseCode);
				
				File f = new File(filesdir, file.getName());
				File bakFile = File.createTempFile("xxx", ".bak");
				boolean existed = f.exists();
				
				if(f.exists() && !f.renameTo(bakFile))
						ResourceStore.error("Could not rename "+f+" to "+bakFile);
				
				FileOutputStream fos = null;
								
				try {
					FileInputStream fis = new FileInputStream(localFile);
					byte[] data = new byte[fis.available()];
					fis.read(data);
					fis.close();
					
					fos = new FileOutputStream(f);
					fos.write(data);
					fos.close();
					success = true;
				} catch (Exception e) {
					ResourceStore.error(e.toString());
					
					if(fos != null) {
						fos.close();
						f.delete();
					}
				}
				
				// Restore the backup if the new file could not be written
				if(!f.exists() && existed && bakFile.exists())
					bakFile.renameTo(f);
				else
					f.setLastModified(localFile.lastModified());					
			
				localFile.delete();
				toLog("Save "+f+" lastModified="+f.lastModified());
			}
		} catch (Exception e) {			
			ResourceStore.error("loadUpdates", e);		
		}
	
		return success;
	}

	public String normalizePhoneNumber(String number, String countryCode) {
		if(number.contains("@"))
			return number;
		
		return Utils.normalizePhoneNumber(number, countryCode);
	}
	
	public List<String> getPhoneNumbers(ContactInfo contactInfo) {
		List<String> lst = new ArrayList<String>();
		List<ContactInfo.Detail> details = contactInfo.getPhoneDetails();
		
		for(int i = 0; i < details.size(); i++)
			lst.add(String.valueOf(details.get(i).getValue()));
		
		return lst;
	}
	
	public void addTestCall(SessionInfo sessionInfo) {
		sessions.put(sessionInfo.getSessionId(), sessionInfo);
	}
	
	// Describes the call release cause given in its low 7 bits
	public static String getCauseDescription(int cause) {
		switch(cause & 0x7F) {
		case 0:
			return "";
			
		case 1:
			return "UserAbsent";
			
		case 2:
			return "NoRouteToNetwork";
			
		case 3:
			return "NoRouteToDestination";
			
		case 16:
			return "NoAnswer";
			
		case 17:
			return "UserBusy";
			
		case 19:
			return "NoAnswer";
			
		case 20:
			return "SubscriberAbsent";
			
		case 21:
			return "CallRejected";
			
		case 22:
		case 23:
			return "NumberChanged";
			
		case 26:
			return "AnsweredElsewhere";
			
		case 27:
			return "DestinationOutOfOrder";
			
		case 28:
			return "InvalidNumberFormat";
			
		case 31:
			return "UserAbsent";
			
		case 34:
			return "NoChannelAvailable";
			
		case 55:
			return "UserBusy";
			
		case 63:
			return "ServiceNotAvailable";

		default:
			return "CommunicationError";
		}
	}
	
	protected ContactGroup getGroup(String name) {
		return null;
	}
}
