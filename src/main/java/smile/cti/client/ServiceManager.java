package smile.cti.client;
import java.io.File;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.Vector;

import net.calrora.client.ios.CallKitAdapter;
import smile.util.MyLogger;
import smile.util.ResourceStore;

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
	private Map<String, ContactInfo> contacts;
	private Map<String, SessionInfo> sessions;
	private Map<String, File> tmpFiles;
	private Map<String, ContactInfo> numbers;
	private List<LineInfo> lines;
	private Map pushmessage;
	private Map serviceProperties;
	private Map timerTasks;
	private Map<String, Map> contactgroups;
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
	private int messagesByRequest = 25;
	private String userlogin;
	private List searhCallsResult;
	private List searhChatsResult;
	private String serverAddr;
	private KeyStore keyStore;
	private boolean startedOnline;
	private boolean ismobile;
	private Map serviceContactsSearch = new HashMap();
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
			LineInfo line = (LineInfo) lines.get(i);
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
	 * The same name serves as the stored pass and as the key for loadObjects. Loading runs only
	 * while numbers is null. A null name keeps the previous pass and loads with null.
	 */
	public void userRegistered(String name) {
		this.online = true;
		
		if (name != null) {
			this.pass = name.toCharArray();
		}
		if (numbers == null) {
			loadObjects(name != null ? name.toCharArray() : null);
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
			ContactInfo n = (ContactInfo) this.numbers.put(number, ci);
			// keep the previous owner of the number if it is more reachable than this one
			if (n != null && !n.equals(ci) && n.getState() != -1
					&& ci.getState() == -1 || n != null && !n.equals(ci)
							&& n.getStatus() >= 4
							&& ci.getStatus() < 4) {
				// Since && binds before ||, the old owner is restored when either (old state is
				// not -1 and new state is -1) or (old status is at least 4 and new status is below
				// 4). In that case, no normalized key is added for this contact.
				this.numbers.put(number, n);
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
		ContactInfo ci = (ContactInfo) numbers.get(number);
		// Only user or phone contacts count as internal.
		return ci != null && (ci.isUser() || ci.isPhone());
	}

}
