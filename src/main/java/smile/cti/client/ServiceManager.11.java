package smile.cti.client;

import com.smile.telephony.AudioConverter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import smile.util.Utils;

/**
 * Abstract base for a client that keeps sessions, contact and session avatars, local properties
 * and decrypted temporary copies of encrypted files.
 */
public abstract class ServiceManager {
	
	protected ClientConnector client;
	protected FileLoader fileLoader;
	private Map localProperties;
	
	private File filedir;
	
	private ContactInfo myInfo;
	private Map<String, SessionInfo> sessions;
	private boolean online;
	
	private Map<String, File> tmpFiles;
	
	private long deltaTime;
	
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
					ContactInfo contact = (ContactInfo) session.getParties().get(0);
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
				long date = getServerTime();
				contact.setImageTimestamp(date);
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
			if (session.getStatus() != 3) {
				if (session.getAdmins().contains(getUserId())) {
					session.setStatus(1);
				} else {
					session.setStatus(2);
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
			if (status >= -4 && status <= 3) {
				if (session.isChannel()) {
					status = -6;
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
				if (session.getStatus() < 4) {
					count += session.getNewMessagesCount();
				}
			}
		}
		return count;
	}
	
	protected Cipher getCipher(File f) throws Exception {
		String key = (String) localProperties.get("encrypt_data");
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
					f = decrypt(file, (String) localProperties.get("encrypt_data"));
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
		String key = (String) localProperties.get("encrypt_data");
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
		InputStream fis = new CipherInputStream(new FileInputStream(in), cipher);
		byte[] buff = new byte[1024];
		int len;
		
		while ((len = fis.read(buff)) != -1) {
			fos.write(buff, 0, len);
		}
		fis.close();
		fos.close();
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
			String key = (String) localProperties.get("encrypt_data");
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
			String key = (String) localProperties.get("encrypt_data");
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
				Map channel = (Map) states.get(i);
				setContactState(channel);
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
				SessionInfo session = (SessionInfo) sessions.get(s.get("id"));
				Integer status = (Integer) s.get("status");
				if (status != null && status == 10) {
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
			if (session != null && session.getStatus() != 5) {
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
		if (session != null && session.getStatus() != 5) {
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
		if (session != null && session.getStatus() != 5) {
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

}
