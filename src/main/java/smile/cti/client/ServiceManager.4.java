package smile.cti.client;
import java.io.File;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

import net.calrora.client.ios.CallKitAdapter;
import smile.cti.phone.PhoneDevice;
import smile.cti.phone.video.DisplayPane;

public abstract class ServiceManager {
	public static final SimpleDateFormat DAYTIME_FORMAT = new SimpleDateFormat("HH:mm");
	private boolean online, exited;
	protected ServerConnector server;
	protected ClientConnector client;
	private LineEventListener lineEventListener;
	private ContactInfo myInfo;
	private Map serviceProperties;
	private Map localProperties;
	private long lastSavedTime = -1, lastSavedTimeBak, deltaTime;
	private TimerTask saveTask;
	private Map<String, ContactInfo> numbers;
	protected FileLoader fileLoader;
	private File homedir;
	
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
	
	public void dropCall(LineInfo lineInfo, String reason) {
		server.dropCall(lineInfo.getName(), reason);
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
	
	public void setCaptureChannel(String deviceName, String captureFormat, String resolution) throws Exception {
		server.setCaptureChannel(deviceName, captureFormat, resolution);			
	}
	
	public String setCaptureChannel(String line, boolean grant) throws Exception {
		return server.setCaptureChannel(line, grant);			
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
	
	public boolean playFile(File file, int count, int mode, String deviceName) throws Exception {
		return server.playFile(file, count, mode, deviceName);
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
		} else if (name.equals("terminalType")) {
			setTerminalType(((Integer) value).intValue());
		} else if (name.equals("sharedocs")) {
			// stored only, no further action
		} else if (name.equals("exportContacts")) {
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
		} else if (name.equals("localcopy")) {
			// Turning local copy off clears the cache and the options that depend on it. These
			// direct puts trigger none of their own actions. Turning it on again after false saves
			// all messages.
			if (Boolean.FALSE.equals(value)) {
				deleteCache();
				localProperties.put("sharedocs", false);
				localProperties.put("savetogallery", false);
				localProperties.put("encrypt_data", null);
			} else if (Boolean.FALSE.equals(old)) {
				saveAllMessages();
			}
		} else if (name.equals("encrypt_data")) {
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
		} else if (name.equals("terminalType")) {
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
	public boolean onExit(final boolean unreg, final boolean c) {
		toLog("onExit unreg=" + unreg + " confirm=" + c + " online=" + online);
		server.clearLines();
		if (Boolean.FALSE.equals(localProperties.get("localcopy"))) {
			deleteCache();
		} else {
			deleteTmpDir();
		}
		// If unreg is false or there is no owner info, the server is only unregistered. Lines have
		// already been cleared and the cache or temp dir already deleted above.
		if (unreg && myInfo != null) {
			if (c) {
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
			if (c) {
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
			toLog("onExit unreg=" + unreg + " status=" + myInfo.getStatus() + " exited=" + exited + " c=" + c);
			// No exit confirmation: the session is handed back to reconnection and nothing is
			// saved or cleared.
			if (!exited && c) {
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
			if (start instanceof String) {
				String now = DAYTIME_FORMAT.format(new Date());
				String start_ = (String) start;
				String stop_ = (String) stop;
				if (stop_.compareTo(start_) > 0) {
					allow = Boolean.valueOf(now.compareTo(start_) > 0 && now.compareTo(stop_) < 0);					
				} else {
					allow = Boolean.valueOf(now.compareTo(start_) > 0 || now.compareTo(stop_) < 0);
				}
			} else if (start instanceof Number) {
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
	
}
