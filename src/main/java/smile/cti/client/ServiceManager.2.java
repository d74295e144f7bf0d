package smile.cti.client;

import java.io.File;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;
import smile.cti.phone.LinePane;
import smile.util.ConnectionInfo;
import smile.util.Utils;

public abstract class ServiceManager {
	
	protected ServerConnector server;
	
	protected ClientConnector client;
	
	private boolean startedOnline;
	
	private boolean online;
	
	protected FileLoader fileLoader;
	
	private File filedir;
	
	private File homedir;
	
	private List<LineInfo> lines;
	
	private Map localProperties;
	
	private ContactInfo myInfo;
	
	private Map<String, ContactInfo> contacts;
	
	private Map<String, SessionInfo> sessions;
	
	private Map<String, Map> contactgroups;
	
	private Map<String, File> tmpFiles;
	
	private long deltaTime;
	
	private TimerTask saveTask;
	
	private long lastSavedTime = -1;
	
	private long lastSavedTimeBak;
	
	private String userlogin;
	
	private char pass [];
	
	private KeyStore keyStore;
	
	private LineEventListener lineEventListener;
	
	protected boolean localConfmode;
	
	/**
	 * Saves are debounced: the first call schedules one write 3000 ms later, and calls made while
	 * it is pending only move lastSavedTime forward. The previous timestamp is kept so a failed
	 * write can roll it back. The timestamp only advances when online in a session that started
	 * online.
	 */
	private void saveObjects() {
		if (Boolean.FALSE.equals(localProperties.get("localcopy"))) return;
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
		if (Boolean.FALSE.equals(localProperties.get("localcopy"))) return;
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
			saveObject(file, map, (String)localProperties.get("encrypt_data"));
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
							   (String)localProperties.get("encrypt_data"));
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
			return (List)loadObject(file, (String)localProperties.get("encrypt_data"));
		} catch (Exception e) {
			toLog("loadSessionMessages: " + e);
			return new ArrayList();
		}
	}
	
	private void saveSessionMessages(SessionInfo session, List<MessageInfo> messages) {
		if (Boolean.FALSE.equals(localProperties.get("localcopy"))) return;
		if (messages.isEmpty() || !sessions.containsKey(session.getSessionId())) return;
		synchronized (session) {
			List stored = loadSessionMessages(session);
			// Without a stored file, the session's whole in-memory list is written as is.
			if (stored == null)
				stored = session.getMessages();
			else {
				//update messages
				for (int i = 0; i < messages.size(); i++) {
					MessageInfo m = (MessageInfo)messages.get(i);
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
				saveObject(new File(filedir, session.getSessionId()), stored, (String)localProperties.get("encrypt_data"));
				toLog(session + " saveSessionMessages " + messages.size() + " stored="+ stored.size());
			} catch (Exception e) {
				toLog(session + " saveSessionMessages sessionid=" + session.getSessionId() + " error=" + e);
				e.printStackTrace();
			}
		}
	}
	
	private void saveSessionMessage(SessionInfo session, MessageInfo message) {
		if (Boolean.FALSE.equals(localProperties.get("localcopy"))) return;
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
				saveObject(new File(filedir, session.getSessionId()), stored, (String)localProperties.get("encrypt_data"));
			} catch (Exception e) {
				toLog("saveSessionMessage: " + e);
			}
		}
	}
	
	private void removeSessionMessages(SessionInfo session, List<MessageInfo> messages) {
		if (Boolean.FALSE.equals(localProperties.get("localcopy"))) return;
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
				saveObject(new File(filedir, session.getSessionId()), stored, (String)localProperties.get("encrypt_data"));
			} catch (Exception e) {
				toLog("removeSessionMessages: " + e);
			}
		}
	}
	
	private void removeSessionMessage(SessionInfo session, MessageInfo message) {
		if (Boolean.FALSE.equals(localProperties.get("localcopy"))) return;
		synchronized (session) {
			List stored = loadSessionMessages(session);
			if (stored == null) return;
			stored.remove(message);
			try {
				saveObject(new File(filedir, session.getSessionId()), stored, (String)localProperties.get("encrypt_data"));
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
		if (Boolean.FALSE.equals(localProperties.get("localcopy"))) return;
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
			int c = 0;
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					c += clearDir(files[i]);
				} else {
					if (files[i].delete()) c++;
				}
			}
			n = c;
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
		params.put("type", localProperties.get("terminalType"));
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
	
	public int signIn(String termpass) throws Exception {
		return signIn(termpass, false);
	}

}
