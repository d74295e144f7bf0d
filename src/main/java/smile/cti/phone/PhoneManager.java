/*
 * Bridges a softphone's local phone-line ports to its SIP ports and keeps the SIP account
 * registered. The constructor sorts the resource manager's port drivers into SIP ports and
 * phone-line ports, builds one Line per device channel, and attaches an IPListener to each SIP
 * port and a PhoneListener to each phone-line port. Those listeners connect calls between the two
 * sides, then loop reading digits until the call ends, reporting every change through
 * lineStateChanged, which adjusts the device and the line and forwards to the ServiceManager.
 * Registration shares the running, connecting and reconnecting flags, and tryReconnect waits on
 * this object's monitor, which reconnect and isConnecting notify. Most other public methods
 * delegate directly to Lines, PhoneDevice or SipDevice.
 */
package smile.cti.phone;

import com.smile.telephony.CTIPort;
import com.smile.telephony.CallInfo;
import com.smile.telephony.Port;
import com.smile.telephony.PortEventListener;
import com.smile.telephony.ResourceManager;
import com.smile.telephony.sip.SipDevice;
import com.smile.telephony.sip.SipPort;

import java.io.File;
import java.io.OutputStream;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import smile.cti.client.PbxServiceManager;
import smile.cti.client.ServiceManager;
import smile.util.ConnectionInfo;
import smile.util.MimeMessage;
import smile.util.ResourceStore;

/**
 * The constructor installs this instance as SipDevice's device listener, so registration callbacks
 * such as onRegistrationFound and onRegistrationLost arrive here.
 */
public class PhoneManager implements com.smile.telephony.DeviceListener {

	/**
	 * Opening tags for the conference-control XML commands. The senders below append a value and
	 * the matching closing tag, and getConferenceControlActions searches replies for
	 * CC_RETURN_VALUE.
	 */
	public static final String CC_RETURN_VALUE = "<return_value>";
	public static final String CC_LAYOUT_TYPE = "<layout_type>";
	public static final String CC_ROOT_VIEW = "<root_view>";
	public static final String CC_BITRATE = "<bitrate>";
	public static final String CC_SELECT_ACTION = "<select_action>";
	public static final String CC_LAYOUT_MODE = "<layout_mode>";
	public static final String CC_GET_ACTIONS = "<get_actions>";
	public static final String CC_SELECT_ROOT = "<select_root>";

	private ResourceManager manager;
	private ServiceManager service;
	/**
	 * Drivers whose port is a SipPort. phoneLines below holds drivers whose port is a PhoneLine.
	 */
	private Vector iplines;
	private Vector phoneLines;
	/**
	 * Taken from the last PhoneLine driver the constructor finds. The constructor dereferences it
	 * right after the scan, so at least one such driver must exist.
	 */
	private PhoneDevice device;
	private Lines lines;
	/**
	 * Value 0 disconnects incoming SIP calls whose number ends in "***" (unless they start with
	 * "push"), 2 answers with video, and any value above 0 lets incomingCallRemoteAnswer answer a
	 * ringing line.
	 */
	private int autoanswerMode;
	/**
	 * Set by an incoming "push…***" SIP call; incomingCallRemoteAnswer clears it when it answers
	 * the next ringing phone line.
	 */
	private boolean pushcall;
	private String userid;
	/**
	 * Set when a transfer or an outgoing call targets this user's own id or extension. The next
	 * SIP call offered to an IPListener is then disconnected with cause 17, and the flag is
	 * cleared.
	 */
	private boolean selfcall;
	/**
	 * running means registration should be kept up; connecting is true only while register() runs;
	 * reconnecting is true while a tryReconnect loop is active.
	 */
	private boolean running;
	private boolean connecting;
	private boolean reconnecting;
	private boolean localConferenceMode;
	/**
	 * Line that hosts the local mixer conference. The first joinToLocalConference sets it, and it
	 * is cleared when that line's phone port closes.
	 */
	private Line conferenceLine;
	private boolean callWaiting;
	private CTIPort conferenceChannel;
	/**
	 * Start time of the last register() call. isConnecting treats a connecting flag older than 60
	 * s as stale.
	 */
	private long lastConnectTrial;
	/**
	 * Registration id of the main account. onRegistrationLost compares registration keys against
	 * it.
	 */
	private String trunkid;
	private ConnectionInfo connectionInfo;
	/**
	 * Maps the registration id returned by SipDevice.doRegistration to the extra trunk's
	 * ConnectionInfo.
	 */
	private HashMap trunks = new HashMap();
	/**
	 * Full registration ids reported by onRegistrationFound. onRegistrationLost ignores ids that
	 * are not in this set.
	 */
	private HashSet registrations = new HashSet();

	public PhoneManager(ServiceManager service) throws Exception {
		this.service = service;
		this.localConferenceMode = service.getLocalConferenceMode();
		this.manager = new ResourceManager(service.getClass().getName());

		// A null driver array aborts construction. Drivers that are neither SIP ports nor phone
		// lines are skipped and get no listener.
		CTIPort drivers[] = manager.getPortDrivers();
		if (drivers == null) {
			throw new Exception("Channels not available");
		}
		iplines = new Vector();
		phoneLines = new Vector();
		for (int i = 0; i < drivers.length; i++) {
			Port port = drivers[i].getPort();
			if (port instanceof SipPort) {
				iplines.addElement(drivers[i]);
			} else if (port instanceof PhoneLine) {
				device = ((PhoneLine) port).getDevice();
				phoneLines.addElement(drivers[i]);
			}
		}
		lines = new Lines(device);
		Vector channels = device.getLineChannels();
		// Each device channel gets the configured conference mode and a Line whose pane comes from
		// the service, keyed by the channel name.
		for (int i = 0; i < channels.size(); i++) {
			PhoneLine channel = (PhoneLine) channels.elementAt(i);
			channel.setConferenceMode(localConferenceMode);
			String name = channel.getName();
			lines.addLine(new Line(name, service.createLinePane(name, device)));
		}
		for (int i = 0; i < phoneLines.size(); i++) {
			CTIPort port = (CTIPort) phoneLines.elementAt(i);
			port.setPortEventListener(new PhoneListener(port));
		}
		for (int i = 0; i < iplines.size(); i++) {
			CTIPort port = (CTIPort) iplines.elementAt(i);
			port.setPortEventListener(new IPListener(port));
		}
		// A static setting, so registration events for every SipDevice registration come to this
		// instance.
		SipDevice.setDeviceListener(this);
	}

	public void closeAudioLines() {
		device.closeAudioLines();
	}

	public void resetAudioLines() throws Exception {
		device.resetAudioLines();
	}

	public PhoneDevice getDevice() {
		return device;
	}

	public Lines getLines() {
		return lines;
	}

	public void setAutoconnect(String lineName) {
		Line line = lines.getLine(lineName);
		if (line != null) {
			line.setAutoconnect();
		}
	}

	public void clearLines() {
		lines.clearLines();
	}

	public void register(ConnectionInfo connectionInfo) throws Exception {
		// Kept so that register() with no arguments, and tryReconnect, can repeat the registration
		// later.
		this.connectionInfo = connectionInfo;
		register();
	}

	/**
	 * Registers the main account with a blocking call. A null registered username is treated as a
	 * failure. On success, running is set and reconnecting is cleared. On any Throwable, only
	 * connecting is cleared before the error is rethrown, so the caller or the tryReconnect loop
	 * decides what happens next.
	 */
	public void register() throws Exception {
		try {
			connecting = true;
			lastConnectTrial = System.currentTimeMillis();
			trunkid = SipDevice.doRegistration(connectionInfo.getParameters(), true);
			userid = SipDevice.getRegisteredUsername();
			if (userid == null) {
				throw new Exception("userid is null");
			}
			running = true;
			reconnecting = false;
			connecting = false;
			// Runs only after every flag is updated, so the service sees a finished registration.
			service.userRegistered(SipDevice.getRemoteSecret());
		} catch (Throwable t) {
			connecting = false;
			throw t;
		}
		toLog("REGISTER userid=" + userid);
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public void setRegistrationPassword(String password) {
		SipDevice.setRegistrationPassword(password);
		connectionInfo.setPassword(password);
	}

	public void unregister(boolean fully) {
		// Clearing running makes a running tryReconnect loop stop after its current attempt or
		// wait.
		running = false;
		connecting = false;
		SipDevice.cancelRegistration(fully);
	}

	public void reconnect() {
		toLog("reconnect: connecting=" + connecting + " reconnecting=" + reconnecting);
		// Without an active reconnect loop, the registration is cancelled but not fully removed.
		// With one, notify cuts the loop's wait short so it retries at once.
		if (!reconnecting) {
			SipDevice.cancelRegistration(false);
		} else {
			synchronized (this) {
				notify();
			}
		}
	}

	public boolean isConnecting() {
		// connecting counts only for 60000 ms after the last trial; for example, diff 61000 with
		// connecting true returns false. When a reconnect loop is active, its wait is also cut
		// short.
		long diff = System.currentTimeMillis() - lastConnectTrial;
		toLog("isConnecting: connecting=" + connecting + " reconnecting=" + reconnecting + " diff=" + diff);
		if (connecting) {
			return diff < 60000;
		}
		if (reconnecting) {
			synchronized (this) {
				notify();
			}
			return true;
		}
		return false;
	}

	public boolean isReconnecting() {
		toLog("isReconnecting=" + reconnecting);
		return reconnecting;
	}

	public boolean tryReconnect() {
		// Forces running so that a reconnect also works after unregister, then starts the loop
		// with a 500 ms initial wait.
		running = true;
		return tryReconnect(500);
	}

	/**
	 * Test-and-set under the monitor ensures that only one loop runs at a time; a second caller
	 * returns false at once. The loop first waits sleeptime, then calls register() until it
	 * succeeds, waiting 3000 ms after each failure. It returns true whenever it ran, including
	 * when it stopped because running or reconnecting was cleared. It returns false if it was
	 * refused or the server answered "Forbidden".
	 */
	private boolean tryReconnect(long sleeptime) {
		toLog("tryReconnect running=" + running + " reconnecting=" + reconnecting);
		boolean start;
		synchronized (this) {
			start = !reconnecting && running;
			if (start) {
				reconnecting = true;
			}
		}
		if (start) {
			synchronized (this) {
				try {
					wait(sleeptime);
				} catch (InterruptedException ex) {
				}
			}
			while (running && reconnecting) {
				try {
					register();
					break;
				} catch (Exception e) {
					toLog("tryReconnect " + e + " sleeptime=3000" + " running=" + running + " reconnecting=" + reconnecting);
					String message = e.getMessage();
					// A "Forbidden" failure ends retrying: a PbxServiceManager gets onError, and
					// any other service is told to exit.
					if ("Forbidden".equals(message)) {
						if (service instanceof PbxServiceManager) {
							service.onError(message);
						} else {
							service.onExit(true, false);
						}
						reconnecting = false;
						return false;
					}
					// The flags are checked again because unregister or another thread may have
					// cleared them during register(); in that case the loop ends without waiting.
					if (running && reconnecting) {
						if (e instanceof ConcurrentModificationException) {
							service.toLog(e);
						}
						service.stateChanged(0);
						synchronized (this) {
							sleeptime = 3000;
							try {
								wait(sleeptime);
							} catch (InterruptedException ex) {
							}
						}
					} else {
						break;
					}
				}
			}
			// Reached after success or after the flags were cleared, so a later tryReconnect can
			// start again.
			reconnecting = false;
			return true;
		}
		return false;
	}

	public boolean onRegistrationLost(String id) {
		// A null id means the device itself went away; the service is marked exited and true is
		// returned.
		if (id == null) {
			service.setExited();
			return true;
		}
		if (!registrations.remove(id)) {
			return false;
		}
		// The registration key is the part before the first '/'; for example, "acct/1" gives
		// "acct". The full id was already removed from registrations above.
		id = id.substring(0, id.indexOf('/'));
		ConnectionInfo trunk = (ConnectionInfo) trunks.get(id);
		toLog("onRegistrationLost key=" + id + " running=" + running + " trunk=" + trunk + " trunkid=" + trunkid);
		if (trunk != null) {
			trunk.setState(false);
			return true;
		}
		// Keys that belong neither to a trunk nor to the main account are ignored.
		if (!id.equals(trunkid)) {
			return false;
		}
		connectionLost();
		// The lost main registration is retried in the background with a 3000 ms initial wait,
		// unless registration was stopped, is already in progress, or the service is offline.
		if (running && !connecting && !service.isOffline()) {
			new Thread() {
				public void run() {
					tryReconnect(3000);
				}
			}.start();
		}
		return running;
	}

	public void connectionLost() {
		service.connectionLost();
	}

	public void onRegistrationFound(String id) {
		// The full id is recorded so that a later loss of the same id is recognized.
		registrations.add(id);
		id = id.substring(0, id.indexOf('/'));
		ConnectionInfo trunk = (ConnectionInfo) trunks.get(id);
		toLog("onRegistrationFound key=" + id + " trunk=" + trunk + " trunkid=" + trunkid);
		if (trunk != null) {
			trunk.setState(true);
			return;
		}
		// Any key that is not a trunk is treated as the main account: the username is refreshed,
		// and connectionSet runs on its own thread, so this method returns without waiting for it.
		userid = SipDevice.getRegisteredUsername();
		new Thread() {
			public void run() {
				service.connectionSet();
			}
		}.start();
	}

	public long getLastRegistrationTime() {
		return SipDevice.getLastRegistrationTime();
	}

	public String getUserId() {
		return userid;
	}

	public void setStun(String server) {
		// Applies to the main registration's id, so it has effect only after register() has set
		// trunkid.
		SipDevice.setStun(trunkid, server);
	}

	/**
	 * An enabled trunk is registered and mapped by the id it gets. With block true, its state is
	 * set up at once; otherwise onRegistrationFound sets it later. A disabled trunk only has its
	 * registration cancelled, and its map entries stay.
	 */
	public void setTrunk(ConnectionInfo trunk, boolean block) throws Exception {
		if (trunk.isEnabled()) {
			String id = SipDevice.doRegistration(trunk.getParameters(), block);
			trunks.put(id, trunk);
			if (block) {
				trunk.setState(true);
			}
		} else {
			SipDevice.cancelRegistration(trunk.getParameters());
		}
	}

	public void removeTrunk(ConnectionInfo trunk) throws Exception {
		SipDevice.cancelRegistration(trunk.getParameters());
		trunk.setState(false);
		// Removes every key mapped to this exact object (compared by identity). Removal goes
		// through the iterator so the key-set walk stays valid.
		for (Iterator it = trunks.keySet().iterator(); it.hasNext();) {
			if (trunk == trunks.get(it.next())) {
				it.remove();
			}
		}
	}

	public HashMap getTrunks() {
		// Returns the live map, not a copy.
		return trunks;
	}

	public String sendMessage(String to, String subject, Object content, int contentType, String callId, String uri) throws Exception {
		return SipDevice.sendMessage(null, to, subject, content, contentType, callId, uri);
	}

	public int processMessage(MimeMessage message) {
		// These three methods return fixed values without using their arguments.
		return 0;
	}

	public boolean processTimeout(String callid) {
		return true;
	}

	public boolean processResponse(String callid, int code) {
		return true;
	}

	public void incomingCallPresent() {
		// Wakes ports waiting in the resource manager. Every makeCall variant, callToConference
		// and startSelectorConference call this after placing the call.
		manager.notifyWaitingPorts();
	}

	public Line getLine() {
		return lines.getLine();
	}

	public Line findLine(String number) {
		return lines.findLine(number);
	}

	private void lineStateChanged(int state, String number, String details, String lineName) {
		lineStateChanged(state, number, details, lines.getLine(lineName));
	}

	/**
	 * The device's local picture and the line list are adjusted by state code: state 3 enables the
	 * picture only when coming from 5, states 9 and 8 enable it, and state 5 disables it. States 8
	 * and 0 clear the line, and state 10 drops a parked line. The Line and then the service are
	 * always informed, in that order.
	 */
	public void lineStateChanged(int state, String number, String details, Line line) {
		int oldState = line.getState();
		toLog("lineStateChanged: " + line + " state=" + state + " d=" + details + " oldstate=" + oldState);
		if (state == 3) {
			if (oldState == 5) {
				device.setLocalPicture(true);
			}
		} else if (state == 9) {
			device.setLocalPicture(true);
		} else if (state == 5) {
			device.setLocalPicture(false);
		} else if (state == 8) {
			device.setLocalPicture(true);
			lines.clearLine(line, false);
		} else if (state == 0) {
			lines.clearLine(line, false);
		} else if (state == 10) {
			if (line.isPark()) {
				lines.dropCall(line.getName());
			}
		}
		// Leaving state 2 ends call waiting.
		if (oldState == 2 && callWaiting) {
			callWaiting = false;
		}
		line.lineStateChanged(state, details);
		service.lineStateChanged(state, number, details, line);
	}

	public Line setIncomingCall(String called, String calling, Map props) {
		return lines.setIncomingCall(called, calling, props);
	}

	public void setOutgoingCall(String lineName, String number, Map props) {
		lines.setOutgoingCall(lineName, number, props);
	}

	public void incomingCallLost(CallInfo info) {
	}

	public void setCapabilities(int type) throws Exception {
		// A null os.name counts as not Windows.
		boolean windows = false;
		String os = System.getProperty("os.name");
		if (os != null) {
			windows = (os.toLowerCase().indexOf("windows") != -1);
		}
		// Audio format list depends on the connection speed and the platform
		int audioCaps[];
		// Type 1 and type 2 each select a list that has one extra leading codec entry on Windows.
		// Any other type, for example 0, selects the fixed four-entry list.
		switch (type) {
		case 1:
			audioCaps = windows ? new int[] { 28164, 1284, 2308, 257, 3076, 25088, } : new int[] { 28164, 1284, 2308, 3076, 25088, };
			break;
		case 2:
			audioCaps = windows ? new int[] { 28166, 258, 3076, 25088, } : new int[] { 28166, 3076, 25088, };
			break;
		default:
			audioCaps = new int[] { 28162, 1282, 2306, 25088, };
			break;
		}
		SipDevice.setCapabilities(audioCaps);
	}

	public void setJitterBuffer(int bufferMs) {
		toLog("setJitterBuffer value=" + bufferMs);
		// The second argument is fixed at 32 * 30 = 960, whatever bufferMs is.
		SipDevice.setJitterBuffer(bufferMs, 32 * 30);
	}

	public void setEndpointProperty(String property, Object value) {
		SipDevice.setProperty(property, value);
	}

	public void makeCall(String dialnum, boolean video) {
		// The video mode is set before a line is chosen. If no line is available, nothing else
		// happens.
		device.setVideoMode(video ? 0 : -1);
		Line line = lines.makeCall(dialnum);
		toLog("makeCall " + dialnum + " line=" + line);
		if (line == null) {
			return;
		}
		line.setVideo(video);
		incomingCallPresent();
	}

	public void makeCall(String dialnum, Line line) {
		lines.makeCall(dialnum, line);
		incomingCallPresent();
	}

	/**
	 * Video forces mode 0. An audio answer on a named line uses mode 2 if that line is marked
	 * video, and -1 otherwise. With a null name, the ringing line is only marked for autoconnect,
	 * and the video mode is left unchanged unless video is true.
	 */
	public void answerCall(String lineName, boolean video) {
		if (video) {
			device.setVideoMode(0);
		} else if (lineName != null) {
			Line line = lines.getLine(lineName);
			device.setVideoMode(line.isVideo() ? 2 : -1);
		}
		if (lineName != null) {
			lines.answerCall(lineName);
		} else {
			Line line = lines.getRingingLine();
			if (line != null) {
				line.setAutoconnect();
			}
		}
	}

	public void forwardCall(String lineName, String number) {
		lines.forwardCall(lineName, number);
	}

	public void rejectCall(String lineName) {
		lines.rejectCall(lineName);
	}

	public void dropCall(String lineName) {
		lines.dropCall(lineName);
	}

	public void dropCall(String lineName, String number) {
		lines.dropCall(lineName, number);
	}

	public void transferCall(String number) {
		lines.transferCall(number);
		// Transferring to one's own id or extension sets selfcall, so the SIP call that results is
		// refused by IPListener.
		if (number.equals(userid) || number.equals(service.getUserExtension())) {
			selfcall = true;
		}
		toLog("transferCall number=" + number + " selfcall=" + selfcall);
	}

	public void transferCall(String number, String lineName) {
		lines.transferCall(number, lineName);
		if (number.equals(userid) || number.equals(service.getUserExtension())) {
			selfcall = true;
		}
		toLog("transferCall number=" + number + " lineName=" + lineName + " selfcall=" + selfcall);
	}

	public void transferCall2(String number) {
		// Unlike transferCall, this never sets selfcall.
		lines.transferCall2(number);
	}

	public void holdCall() {
		lines.holdCall();
	}

	public void resumeCall() {
		lines.resumeCall();
	}

	public void holdCall(String lineName) {
		lines.holdCall(lineName);
	}

	public void resumeCall(String lineName) {
		lines.resumeCall(lineName);
	}

	public void setActiveLine(String lineName) {
		lines.setActiveLine(lineName);
	}

	public void startVideo() {
		// Acts only when the mode actually changes, and then re-initiates the call with
		// "video_call".
		if (device.getVideoMode() != 0) {
			device.setVideoMode(0);
			lines.initCall("video_call");
		}
	}

	public void stopVideo() {
		if (device.getVideoMode() != -1) {
			device.setVideoMode(-1);
			lines.initCall("video_call");
		}
	}

	public boolean isCapturing() {
		return device.isCapturing();
	}

	public void setCapturing(boolean enable) {
		device.setCapturing(enable);
	}

	public void setVideoMode(int mode) {
		device.setVideoMode(mode);
	}

	public void processKey(char key) {
		lines.keyPressed(key);
	}

	public void processMenuCommand(String lineName, String command) {
		lines.menuCommand(lineName, command);
	}

	public void lineActionMenu(String lineName, int x, int y) {
		Line line = lines.getLine(lineName);
		if (line != null) {
			lines.lineActionMenu(line, x, y);
		}
	}

	/**
	 * Called by PhoneListener after the outbound leg answers, and returns whether that listener
	 * should report the connection and run its digit loop. If the line is already active, it
	 * returns true. If another active line is in state 3 or 5, the call is joined to it: in local
	 * conference mode through the mixer, returning false; otherwise through lines.join, returning
	 * true either way. In any other case, the line becomes the active line.
	 */
	private boolean channelConnected(CTIPort channel, String number) {
		Line line = lines.getLine(channel.getPortName());
		Line active = lines.getActiveLine();
		if (line == active) {
			return true;
		}
		if (active != null && (active.getState() == 3 || active.getState() == 5)) {
			if (localConferenceMode) {
				joinToLocalConference(channel, active, number);
				return false;
			} else {
				if (lines.join(active, line)) {
					conferenceCreated(channel, active);
					service.lineStateChanged(21, number, number, active);
				}
				return true;
			}
		}
		lines.setActiveLine(line);
		return true;
	}

	public void joinToLocalConference(CTIPort channel, Line active, String number) {
		toLog("joinToLocalConference channel=" + channel + "  line=" + active + " state=" + active.getState() + " number=" + number + " conferenceLine=" + conferenceLine);

		// The first join routes the channel to the mixer and records the conference line; later
		// joins only connect to that line.
		if (conferenceLine == null) {
			conferenceLine = active;
			channel.routeToMixer(null, 3);
			channel.connect(active.getName(), 1, "", "");
			conferenceCreated(channel, active);
		} else {
			channel.connect(active.getName(), 1, "", "");
		}
		service.lineStateChanged(21, number, number, active);
	}

	public void conferenceCreated(CTIPort channel, Line active) {
		active.lineStateChanged(5, "Connected");
		// The presence of the key "cti.VideoCodec2" in the call properties selects
		// "videoconference" as the reported detail.
		Map props = channel.getCallProperties();
		boolean videoconf = props.containsKey("cti.VideoCodec2");
		service.lineStateChanged(19, "", (videoconf ? "videoconference" : "conference"), active);
	}

	public void deleteLocalConference(CTIPort channel) {
		toLog("deleteLocalConference " + channel + " lines=" + channel.getConferencePorts());
		// Every port in the channel's conference is disconnected with cause 16.
		for (Enumeration e = channel.getConferencePorts().elements(); e.hasMoreElements();) {
			CTIPort con = (CTIPort) e.nextElement();
			con.disconnect(16);
		}
	}

	public boolean dropConnectedParty(String number) {
		boolean ret = false;
		// Every SIP port whose connected number equals number is disconnected, so one call can
		// drop several. Returns true if at least one matched. number must not be null.
		for (Enumeration e = iplines.elements(); e.hasMoreElements();) {
			CTIPort channel = (CTIPort) e.nextElement();
			toLog("dropConnectedParty " + "channel=" + channel + " connected=" + channel.getConnectedNumber() + " number=" + number);
			if (number.equals(channel.getConnectedNumber())) {
				channel.disconnect(16);
				ret = true;
			}
		}
		return ret;
	}

	public void joinToConference(String lineName) {
		// Requires an active line; its name becomes lineName1.
		joinToConference(lines.getActiveLine().getName(), lineName);
	}

	public void joinToConference(String lineName1, String lineName2) {
		Line activeLine = lines.getActiveLine();
		Line line1 = lines.getLine(lineName1);
		Line line2 = lines.getLine(lineName2);
		// If neither line is active, line1 becomes active, but activeLine still holds the line
		// captured at entry for the checks below.
		if (activeLine != line1 && activeLine != line2) {
			lines.setActiveLine(line1);
		}
		if (localConferenceMode) {
			// The port that is joined is lineName2's when line1 was active at entry, and
			// lineName1's otherwise. Its calling number is used, or its called number when the
			// calling number is empty. After the join, that port's call is disconnected with cause
			// 16.
			CTIPort channel = manager.getPortByName(line1 == activeLine ? lineName2 : lineName1);
			String number = channel.getCallingNumber();
			if (number.length() == 0) {
				number = channel.getCalledNumber();
			}
			joinToLocalConference(channel, activeLine, number);
			channel.disconnect(16);
		} else {
			// Outside local mode, the service hears about the conference only if lines.join
			// succeeds; the partner passed is the line that is not active after the join.
			if (lines.join(lineName1, lineName2)) {
				Line active = lines.getActiveLine();
				service.conferenceAdded(active, (active == line1) ? line2 : line1);
			}
		}
	}

	public void callToConference(String number) {
		toLog("callToConference " + number + " localConferenceMode=" + localConferenceMode);
		lines.makeCall(number, false);
		incomingCallPresent();
	}

	public String startSelectorConference(String number, boolean video) {
		device.setVideoMode(video ? 0 : -1);
		// A line is taken from Lines before dialing, and its name is returned so the caller can
		// refer to the conference.
		Line line = lines.getLine();
		lines.makeCall(number, line);
		incomingCallPresent();
		return line.getName();
	}

	public void stopSelectorConference(String line) {
	}

	public void setConnectedNumber(String lineName, String number) {
		lines.setConnected(lineName, number);
	}

	public void lineIdentityChanged(String called, String calling) {
		service.lineIdentityChanged(called, lines.getRingingLine());
	}

	public void incomingCallRemoteAnswer() {
		Enumeration e = phoneLines.elements();
		while (e.hasMoreElements()) {
			CTIPort port = (CTIPort) e.nextElement();
			Port p = port.getPort();
			// Only the first port in state RINGING is handled. pushcall takes priority over autoanswer
			// and is used once; autoanswer mode 2 answers with video.
			if (p.getState() != PhoneLine.RINGING) {
				continue;
			}
			if (pushcall) {
				pushcall = false;
				answerCall(port.getPortName(), false);
			} else if (autoanswerMode > 0) {
				answerCall(port.getPortName(), autoanswerMode == 2);
			}
			break;
		}
	}

	public void setAutoanswerMode(int autoanswerMode) {
		toLog("setAutoanswerMode " + autoanswerMode);
		this.autoanswerMode = autoanswerMode;
	}

	public int getAutoanswerMode() {
		return autoanswerMode;
	}

	public void setMaxIncomingLines(int maxinlines) {
		lines.setMaxinlines(maxinlines);
	}

	public void setRingtone(String ringtone) {
		device.setRingtone(ringtone);
	}

	public void setRingMode(int ringMode) {
		device.setRingMode(ringMode);
	}

	public int getMaxIncomingLines() {
		return lines.getMaxinlines();
	}

	/**
	 * Each key is optional. A failure to set an audio device is logged and skipped, so the
	 * remaining settings are still applied. AEC true with no "AEC tail" uses 0, and AEC false
	 * passes -1. "minjitter" defaults to 240 ms. The video capabilities are passed even when
	 * absent.
	 */
	public void setDeviceProperties(Map props) throws Exception {
		lines.setProperties(props);
		String sourceDevice = (String) props.get("Speaker device");
		if (sourceDevice != null) {
			try {
				device.setAudioSourceLine(sourceDevice);
			} catch (Exception ex) {
				ResourceStore.toLog(ex.toString());
			}
		}
		String destDevice = (String) props.get("Microphone device");
		if (destDevice != null) {
			try {
				device.setAudioTargetLine(destDevice);
			} catch (Exception ex) {
				ResourceStore.toLog(ex.toString());
			}
		}
		String pagingDevice = (String) props.get("Ring device");
		if (pagingDevice != null) {
			try {
				device.setPagingLine(pagingDevice);
			} catch (Exception ex) {
				ResourceStore.toLog(ex.toString());
			}
		}
		Boolean vad = (Boolean) props.get("VAD");
		if (vad != null) {
			device.setVAD(vad.booleanValue());
		}
		Boolean agcRecord = (Boolean) props.get("AGC IN");
		if (agcRecord != null) {
			device.setAGCRecord(agcRecord.booleanValue());
		}
		Boolean agcPlayback = (Boolean) props.get("AGC OUT");
		if (agcPlayback != null) {
			device.setAGCPlayback(agcPlayback.booleanValue());
		}
		Boolean aec = (Boolean) props.get("AEC");
		if (aec != null) {
			if (aec.booleanValue()) {
				Integer tail = (Integer) props.get("AEC tail");
				if (tail == null) {
					tail = 0;
				}
				device.setAEC(tail.intValue());
			} else {
				device.setAEC(-1);
			}
		}
		Integer minInterval = (Integer) props.get("minjitter");
		setJitterBuffer((minInterval == null) ? 240 : minInterval.intValue());
		// A missing or non-Integer "Connection speed" raises an exception that is caught, leaving
		// type 1.
		int type = 1;
		try {
			type = ((Integer) props.get("Connection speed")).intValue();
		} catch (Exception ex) {
		}
		setCapabilities(type);
		String cameraDevice = (String) props.get("Camera device");
		if (cameraDevice != null) {
			device.setCaptureChannel(cameraDevice, (String) props.get("Camera format"), (String) props.get("Video bitrate"));
		}
		device.setVideoCapabilities((Vector) props.get("Video capabilities"));
		Number recordLevel = (Number) props.get("Record level");
		if (recordLevel != null) {
			setRecordLevel(recordLevel.floatValue());
		}
		Number playbackLevel = (Number) props.get("Playback level");
		if (playbackLevel != null) {
			setPlaybackLevel(playbackLevel.floatValue());
		}
		Number ringLevel = (Number) props.get("Ring level");
		if (ringLevel != null) {
			setRingLevel(ringLevel.floatValue());
		}
	}

	public void setSystemSoundsDir(String directory) {
		device.setSystemSoundsDir(directory);
	}

	public String[] getCaptureDeviceNames() {
		return device.getCaptureDeviceNames();
	}

	public List getCameraFormats(String name) {
		return device.getCameraFormats(name);
	}

	public String getCaptureFormat() {
		return device.getCaptureFormat();
	}

	public String setCaptureChannel(String cameraDevice, boolean async) throws Exception {
		return device.setCaptureChannel(cameraDevice, async);
	}

	public void setCaptureChannel(String cameraDevice, String format, String bitrate) throws Exception {
		device.setCaptureChannel(cameraDevice, format, bitrate);
	}

	public int getVideoMode() {
		return device.getVideoMode();
	}

	public void setAudioSessionState(boolean active) {
		device.setAudioSessionState(active);
	}

	public void setAudioPlaybackChannel(String device_id) throws Exception {
		device.setAudioSourceLine(device_id);
	}

	public String getAudioPlaybackChannel() {
		return device.getAudioSourceLine();
	}

	public void setAudioPagingChannel(String device_id) throws Exception {
		device.setPagingLine(device_id);
	}

	public String getAudioPagingChannel() {
		return device.getPagingLine();
	}

	public void setAudioCaptureChannel(String device_id) throws Exception {
		device.setAudioTargetLine(device_id);
	}

	public String getAudioCaptureChannel() {
		return device.getAudioTargetLine();
	}

	public void setMute(boolean mute) {
		device.setMute(mute);
	}

	public boolean getMute() {
		return device.getMute();
	}

	public void setVAD(boolean vad) {
		device.setVAD(vad);
	}

	public void setPlaybackLevel(float gain) {
		device.setPlaybackLevel(gain);
	}

	public float getPlaybackLevel() {
		return device.getPlaybackLevel();
	}

	public float getRingLevel() {
		return device.getRingLevel();
	}

	public void setRingLevel(float gain) {
		device.setRingLevel(gain);
	}

	public void setRecordLevel(float gain) {
		device.setRecordLevel(gain);
	}

	public float getRecordLevel() {
		return device.getRecordLevel();
	}

	public int getFileDuration(File file) {
		return device.getFileDuration(file);
	}

	public boolean playFile(File file, int offset, int msec, String target) throws Exception {
		return device.playFile(file, offset, msec, target);
	}

	public void playFile(File file) throws Exception {
		device.playFile(file);
	}

	public void playTone(String tone, boolean ring) {
		if (ring) {
			device.playPagingTone(tone);
		} else {
			device.playTone(tone);
		}
	}

	public void stopPlay(String line) {
		device.stopPlay(line);
	}

	public void stopPlayRing() {
		device.stopPlayRing();
	}

	public void startRecord(OutputStream stream) {
		device.startRecord(stream, null);
	}

	public void stopRecord() {
		device.stopRecord(null);
	}

	public void call(String number, String option) {
		// Digits go to conferenceChannel when it is set, and otherwise through the device.
		if (conferenceChannel != null) {
			conferenceChannel.dial(number);
		} else {
			device.transmitDigits(number, option);
		}
	}

	public void setConferenceBitrate(int value, String targetNumber) {
		// Each of these setters wraps its value in an element and sends it to the port routed to
		// targetNumber.
		sendConferenceControl(CC_BITRATE + value + "</bitrate>", targetNumber);
	}

	public void addConferenceSpeaker(String number, String targetNumber) {
		sendConferenceControl("<microphone_on>" + number + "</microphone_on>", targetNumber);
	}

	public void removeConferenceSpeaker(String number, String targetNumber) {
		sendConferenceControl("<microphone_off>" + number + "</microphone_off>", targetNumber);
	}

	public void setConferenceMainSpeaker(String number, String targetNumber) {
		sendConferenceControl("<set_speaker>" + number + "</set_speaker>", targetNumber);
	}

	public void setConferenceSpeakersMode(int mode, String targetNumber) {
		sendConferenceControl("<speakers_mode>" + mode + "</speakers_mode>", targetNumber);
	}

	public void setConferencePromptMode(int mode, String targetNumber) {
		sendConferenceControl("<prompt_mode>" + mode + "</prompt_mode>", targetNumber);
	}

	public void setConferenceLayoutMode(int value, String targetNumber) {
		sendConferenceControl(CC_LAYOUT_MODE + value + "</layout_mode>", targetNumber);
	}

	public void setConferenceViewMode(int value, String targetNumber) {
		sendConferenceControl(CC_ROOT_VIEW + value + "</root_view>", targetNumber);
	}

	public void setConferenceLayout(int value, String targetNumber) {
		sendConferenceControl(CC_LAYOUT_TYPE + value + "</layout_type>", targetNumber);
	}

	public void setConferenceControl(int value, String targetNumber) {
		sendConferenceControl(CC_SELECT_ACTION + value + "</select_action>", targetNumber);
	}

	/**
	 * The port is looked up by targetNumber and its routed partner is used; if nothing is routed,
	 * nothing is sent. For example, setConferenceBitrate(512, n) sends
	 * "<conference_control><bitrate>512</bitrate></conference_control>" after the XML declaration.
	 */
	public void sendConferenceControl(String cmd, String targetNumber) {
		CTIPort port = manager.getPortByName(targetNumber);
		port = port.getRoutedPort();
		if (port == null) {
			return;
		}
		cmd = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><conference_control>" + cmd + "</conference_control>";
		((SipPort) port.getPort()).sendMediaControl(cmd);
	}

	public int getConferenceControlActions(int num, int id, String targetNumber) {
		CTIPort port = manager.getPortByName(targetNumber);
		port = port.getRoutedPort();
		if (port == null) {
			return -1;
		}
		String cmd = "<?xml version=\"1.0\" encoding=\"utf-8\" ?><conference_control>" + CC_GET_ACTIONS + "<x>" + num + "</x><y>" + id + "</y></get_actions></conference_control>";
		// The true argument makes this a request that waits for a reply; a null reply, like an
		// unrouted port, gives -1.
		cmd = ((SipPort) port.getPort()).sendMediaControl(cmd, true);
		if (cmd == null) {
			return -1;
		}
		// The integer is read between "<return_value>" and the next '<'; for example,
		// "…<return_value>3</return_value>…" gives 3.
		int start = cmd.indexOf(CC_RETURN_VALUE) + CC_RETURN_VALUE.length();
		int end = cmd.indexOf('<', start);
		return Integer.parseInt(cmd.substring(start, end));
	}

	public void toLog(String text) {
		ResourceStore.toLog(text);
	}

	/**
	 * One instance per SIP port. It handles an offered call (status 1) or a placed call (status
	 * 2), runs the digit loop while the call lasts, and always disconnects the port at the end,
	 * whatever the status.
	 */
	class IPListener implements PortEventListener {

		CTIPort channel;

		IPListener(CTIPort ch) {
			channel = ch;
		}

		public void processEvent(int status) {
			String number;
			Line line;
			toLog(channel + " event=" + status + " selfcall=" + selfcall);
			if (status == 1) {
				number = channel.getCallingNumber();
				// A call caused by dialing or transferring to oneself, or any call while the
				// service reports a SIP device, is refused with cause 17, and selfcall is cleared.
				if (selfcall || service.hasSIPDevice()) {
					channel.disconnect(17);
					selfcall = false;
					return;
				}
				try {
					line = setIncomingCall(channel.getCalledNumber(), number, channel.getCallProperties());
				} catch (IllegalStateException ex) {
					channel.disconnect(29);
					return;
				}
				if (line == null) {
					channel.disconnect(17);
					return;
				}
				// A line marked to reject is refused with cause 21 and freed again.
				if (line.getReject()) {
					channel.disconnect(21);
					lines.clearLine(line);
					return;
				}
				toLog(channel + " line=" + line + " auto=" + line.isAutoconnect() + " autoanswerMode=" + autoanswerMode);

				String target = "";
				String lineName = line.getName();
				// With autoconnect, the call goes to the first phone port in state IDLE, using target
				// "$TARGET$" and dial string "***". If no port is in state IDLE, it connects to the
				// line's own name with an empty target.
				if (line.isAutoconnect()) {
					// Route the call to the first idle phone line
					Enumeration e = phoneLines.elements();
					while (e.hasMoreElements()) {
						CTIPort port = (CTIPort) e.nextElement();
						if (port.getPort().getState() != PhoneLine.IDLE) {
							continue;
						}
						lineName = port.getPortName();
						lineStateChanged(0, number, number, line);
						target = "$TARGET$";
						break;
					}
				} else if (number.endsWith("***")) {
					// A "push" call is remembered so that incomingCallRemoteAnswer answers it.
					// With autoanswer mode 2, a call that carries a video codec starts the camera
					// named by the "livetvcamera" property in video mode 1, and capture errors are
					// only printed.
					if (number.startsWith("push")) {
						pushcall = true;
					} else if (autoanswerMode == 0) {
						toLog("IpThread " + channel + " autoanswerMode=" + autoanswerMode + " dropped");
						channel.disconnect(17);
						return;
					} else if (autoanswerMode == 2) {
						Map props = channel.getCallProperties();
						String codec = (String) props.get("cti.VideoCodec");
						if (codec != null) {
							String cameraDevice = (String) service.getProperty("livetvcamera");
							if (cameraDevice != null) {
								setVideoMode(1);
								try {
									setCaptureChannel(cameraDevice, false);
									setCapturing(true);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							}
						}
					}
				} else {
					String name = (String) channel.getCallInfo().getAttribute("cti.CallingName");
					// A normal incoming call reports state 2 before the port is connected.
					lineStateChanged(2, number, number, line);
				}
				// The call is connected to lineName, which may be the idle phone port chosen
				// above. The dial string is "***" for autoconnect and the calling number
				// otherwise. If the result is VOICE, the digit loop runs under the line's own
				// name. If the result is BUSY with cause 23, the forwarded number becomes the
				// origination number and the call is disconnected with cause 23.
				String result = channel.connect(lineName, 90, null, null, line.isAutoconnect() ? "***" : number, target);
				if (result.equals("VOICE")) {
					processCall(line.getName());
				} else if (result.equals("BUSY")) {
					if (channel.getCause() == 23) {
						channel.setOriginationNumber(channel.getForwardedNumber());
						channel.disconnect(23);
						toLog("IpThread " + channel + " processCall=GC_CALL_REDIRECTED status=" + channel.getPortStatus());
					}
				}
				toLog("IpThread " + channel + " inconf=" + channel.inConference() + " conferenceLine=" + conferenceLine);
				// After the call, an active local conference is told about this party with state
				// 22. Otherwise, a line with a conference id reports state 22 for the called
				// number and has its conference id cleared.
				if (conferenceLine != null) {
					service.lineStateChanged(22, number, number, conferenceLine);
				} else if (line.getConferenceId() != null) {
					service.lineStateChanged(22, channel.getCalledNumber(), channel.getCalledNumber(), line);
					line.setConferenceId(null);
				}
			} else if (status == 2) {
				// For a placed call, the line is found through the name of the port this channel
				// is routed to.
				String lineName = channel.getRoutedPortName();
				line = lines.getLine(lineName);
				number = channel.getConnectedNumber();
				setOutgoingCall(lineName, number, channel.getCallProperties());
				processCall(lineName);
				toLog("IpThread " + channel + " conf=" + channel.inConference() + " conferenceLine=" + conferenceLine);
				if (conferenceLine != null) {
					service.lineStateChanged(22, number, number, conferenceLine);
				} else if (line.getConferenceId() != null) {
					service.lineStateChanged(22, channel.getCallingNumber(), channel.getCallingNumber(), line);
					line.setConferenceId(null);
				}
			}
			channel.disconnect();
			toLog("IpThread " + channel + " channel.close()");
		}

		/**
		 * Reads one digit at a time until the port disconnects. A TERMINATION while the call is on
		 * hold, resumed or routed keeps waiting. Otherwise the loop waits 500 ms, checks routing
		 * once more, and returns, skipping the closing pause and log. DTMF characters signal line
		 * states: '~' gives 9, 'h' gives 4, '$' gives 10 and '%' gives 5, while '/' reports the
		 * connected party's identity. Any other character is ignored.
		 */
		private void processCall(String lineName) {
			Line line = lines.getLine(lineName);
			String result = "";
			while (!channel.isDisconnected()) {
				result = channel.getDigits(1, 1, "");
				if (result.equals("TERMINATION")) {
					toLog("IpThread " + channel + " processCall=TERM_TERMINATED status=" + channel.getPortStatus() + " isRouted=" + channel.isRouted());
					if (channel.getPortStatus().equals("on hold") || channel.getPortStatus().equals("resumed") || channel.isRouted()) {
						continue;
					}
					try {
						Thread.sleep(500);
					} catch (Exception ex) {
					}
					if (channel.isRouted()) {
						continue;
					}
					return;
				}
				if (result.equals("DISCONNECT")) {
					break;
				}
				if (result.equals("DTMF")) {
					char ch = channel.getDigitsBuffer().charAt(0);
					toLog(channel + " processCall=TERM_DTMF digit=" + ch);
					switch (ch) {
					case '~':
						lineStateChanged(9, channel.getConnectedNumber(), "Connected", lineName);
						break;
					case 'h':
						lineStateChanged(4, channel.getConnectedNumber(), "Connected", lineName);
						break;
					case '/':
						service.lineIdentityChanged(channel.getConnectedPartyNumber(), lines.getLine(lineName));
						break;
					case '$':
						lineStateChanged(10, channel.getConnectedNumber(), "Connected", lineName);
						break;
					case '%':
						lineStateChanged(5, channel.getConnectedNumber(), "Connected", lineName);
						break;
					}
				}
			}
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
			}
			toLog("IpThread " + channel + " processCall result=" + result + " dis=" + channel.isDisconnected());
		}

	}

	/**
	 * One instance per phone-line port. When the local line goes off hook (status 1), it dials the
	 * called number out over SIP; when a call reaches the line (status 2), it makes the line
	 * active. Both paths run the digit loop and then the same teardown.
	 */
	class PhoneListener implements PortEventListener {

		private CTIPort channel;

		PhoneListener(CTIPort ch) throws Exception {
			channel = ch;
		}

		public void processEvent(int status) {
			toLog(channel + " event=" + status + " state=" + reconnecting);
			if (status == 1) {
				// The local side is answered first. An empty called number skips straight to
				// teardown.
				channel.answerCall();

				// Extract destination number
				String calledNumber = channel.getCalledNumber();
				if (calledNumber.length() != 0) {
					String from = userid;
					String origin = calledNumber;
					int cut = calledNumber.indexOf("@");
					boolean conferenceCall = false;
					// Without '@': "TRUNK…*n" and "CONFERENCE…*n" keep everything after the first
					// '*' as the called number, and the latter also marks the call as a
					// conference; "n_x" keeps what comes before '_'. In each case origin keeps the
					// full string. For example, "TRUNK2*555" gives called "555".
					if (cut == -1) {
						if (calledNumber.startsWith("TRUNK")) {
							origin = calledNumber;
							calledNumber = calledNumber.substring(calledNumber.indexOf('*') + 1);
						} else if (calledNumber.startsWith("CONFERENCE")) {
							origin = calledNumber;
							calledNumber = calledNumber.substring(calledNumber.indexOf('*') + 1);
							conferenceCall = true;
						} else {
							cut = calledNumber.indexOf("_");
							if (cut != -1) {
								origin = calledNumber;
								calledNumber = calledNumber.substring(0, cut);
							}
						}
					} else {
						// A sip: or sips: URI keeps the called number and encodes origin, so
						// "sip:100@h" becomes "sip=100&h". Otherwise "200@h;300" gives from "300",
						// origin "200@h" and called "200"; without ';', origin stays "200@h".
						if (calledNumber.startsWith("sip:") || calledNumber.startsWith("sips:")) {
							origin = calledNumber.replace(':', '=').replace('@', '&');
						} else {
							String tmp = calledNumber.substring(cut + 1);
							String user = calledNumber.substring(0, cut);
							cut = tmp.indexOf(";");
							if (cut != -1) {
								from = tmp.substring(cut + 1);
								calledNumber = user + "@" + tmp.substring(0, cut);
							}
							origin = calledNumber;
							calledNumber = user;
						}
					}
					// A scheme-like prefix is dropped unless the number starts with "sip"; for
					// example, "tel:123" becomes "123".
					cut = calledNumber.indexOf(":");
					if (cut != -1 && !calledNumber.startsWith("sip")) {
						calledNumber = calledNumber.substring(cut + 1);
					}
					try {
						lineStateChanged(1, calledNumber, calledNumber, channel.getPortName());
						// Waits up to 25 × 300 ms = 7.5 s while registration is in progress,
						// before dialing.
						for (int i = 0; i < 25 && (connecting || reconnecting); i++) {
							try {
								Thread.sleep(300);
							} catch (InterruptedException ex) {
							}
						}
						// from can still be null if userid was null when it was read, so it is
						// read again.
						if (from == null) {
							from = userid;
						}
						// Dialing one's own id or extension sets selfcall, so IPListener refuses
						// the SIP call that comes back.
						selfcall = calledNumber.equals(userid) || calledNumber.equals(service.getUserExtension());
						channel.setCalledNumber(calledNumber);
						String result = null;
						String type;
						// At most 5 attempts are made. A BUSY with cause 23 or 22 retries to the
						// forwarded number, and the internal/external check is redone for it. Any
						// other result ends the loop.
						for (int i = 0; i < 5; i++) {
							type = service.isInternalNumber(origin) ? "INTERNAL" : "EXTERNAL";
							result = channel.connect(origin, 90, type, "\033,!", from);
							toLog("PhoneThread line=" + channel.getPortName() + " called=" + origin + " calling=" + from + " result=" + result + " cause=" + channel.getCause(result));
							if (!result.equals("BUSY")) {
								break;
							}
							if (channel.getCause() == 23 || channel.getCause() == 22) {
								origin = channel.getForwardedNumber();
							} else {
								break;
							}
						}
						if (result.equals("VOICE")) {
							// When channelConnected returns false (the call was merged into the
							// local mixer), neither the state report nor the digit loop runs.
							if (channelConnected(channel, calledNumber)) {
								if (conferenceCall) {
									lineStateChanged(5, calledNumber, "Conference", channel.getPortName());
								} else {
									lineStateChanged(3, calledNumber, "Connected", channel.getPortName());
								}
								processCall();
							}
						} else if (result.equals("DISCONNECT") || result.equals("TERMINATION")) {
							if (result.equals("DISCONNECT")) {
								// The cause is reset to 0 so that teardown does not report a
								// failure cause for an ordinary disconnect.
								channel.setCause(0);
							}
						} else {
							// Any other result reports state 18 with the cause description before
							// a tone is chosen.
							lineStateChanged(18, calledNumber, ServiceManager.getCauseDescription(channel.getCause(result)), channel.getPortName());
							// BUSY with cause 17, 21 or 19 plays Reorder. Other failures play the
							// SIT tone, except STOPPED, cause 19, or a calledNumber that is already
							// connected on another line that is active.
							if (result.equals("BUSY") && (channel.getCause() == 17 || channel.getCause() == 21 || channel.getCause() == 19)) {
								channel.playTone("Reorder", 2);
							} else if (!result.equals("STOPPED") && channel.getCause() != 19) {
								Line activeLine = lines.getActiveLine();
								if (!(lines.getLine(channel.getPortName()) == activeLine) && activeLine != null && calledNumber.equals(activeLine.getConnectedNumber())) {
								} else {
									channel.playTone("SIT Tone", 2);
								}
							}
						}
					} catch (Throwable t) {
						// Any error is only logged, so the teardown below still runs.
						toLog("processEvent: " + t);
					}
				}
			} else if (status == 2) {
				Line active = lines.getActiveLine();
				toLog("PhoneThread CONNECT line=" + channel.getPortName() + " activeLine=" + active + " calling=" + channel.getCallingNumber() + " called=" + channel.getCalledNumber());
				// The line becomes active only if some line is active already and it is a
				// different one.
				if (active != null) {
					Line line = lines.getLine(channel.getPortName());
					if (line != active) {
						lines.setActiveLine(line);
					}
				}
				lineStateChanged(3, channel.getCallingNumber(), "Connected", channel.getPortName());
				processCall();
			}
			toLog("PhoneThread close line=" + channel.getPortName() + " conferenceLine=" + conferenceLine);
			// If this port's line hosted the local conference, every conference port is dropped,
			// the conference is cleared, and state 20 is reported.
			if (lines.getLine(channel.getPortName()) == conferenceLine) {
				deleteLocalConference(channel);
				conferenceLine = null;
				lineStateChanged(20, "", "", channel.getPortName());
			}
			// A cause description is reported only for calls that never connected.
			String cause = channel.getConnectionTime() > 0 ? "" : ServiceManager.getCauseDescription(channel.getCause());
			// State 8 is reported before the port is disconnected, and state 0 after a 200 ms
			// pause. selfcall is cleared in between.
			lineStateChanged(8, "Disconnect", cause, channel.getPortName());
			channel.disconnect();
			selfcall = false;
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
			}
			lineStateChanged(0, "", "", channel.getPortName());
		}

		private void processCall() {
			boolean hold = false;
			boolean fax = false;
			// In local conference mode, '!' and '^' are passed to getDigits as the mask. '!'
			// toggles hold, reporting state 4 or 9, and '^' always resumes with state 9.
			String digitMask = localConferenceMode ? "!,^" : "";
			while (!channel.isDisconnected()) {
				String result = channel.getDigits(15, 3, digitMask);
				if (result.equals("FAX")) {
					lineStateChanged(12, "", "", channel.getPortName());
					fax = true;
				} else if (result.equals("DTMF")) {
					String digit = channel.getDigitsBuffer();
					String breakDigit = channel.getBreakDigit();
					toLog("PhoneThread " + channel + " result=TERM_DTMF number=" + digit + " breakDigit=" + breakDigit);
					// When the buffer is empty, the break digit is used. Each digit is then sent
					// on through connect with a 30 timeout, and errors are ignored.
					if (digit.length() == 0) {
						digit = breakDigit;
					}
					if (String.valueOf('!').equals(breakDigit)) {
						hold = !hold;
						lineStateChanged(hold ? 4 : 9, channel.getConnectedNumber(), "Connected", channel.getPortName());
					} else if (String.valueOf('^').equals(breakDigit)) {
						hold = false;
						lineStateChanged(9, channel.getConnectedNumber(), "Connected", channel.getPortName());
					}
					try {
						channel.connect(digit, 30, "", "");
					} catch (Exception ex) {
					}
				} else if (result.equals("TERMINATION")) {
					toLog("PhoneThread " + channel + " processCall=TERM_TERMINATED status=" + channel.getPortStatus() + " routed=" + channel.isRouted());
					// The TERMINATION that follows a fax reports state 13 and keeps the loop
					// running.
					if (fax) {
						lineStateChanged(13, "", "", channel.getPortName());
						fax = false;
						continue;
					}
					// Hold, resume or routing keeps the loop alive. Otherwise it waits 500 ms,
					// checks routing once more, and ends the loop if the port is still not routed.
					if (channel.getPortStatus().equals("on hold") || channel.getPortStatus().equals("resumed") || channel.isRouted()) {
						continue;
					}
					try {
						Thread.sleep(500);
					} catch (Exception ex) {
					}
					if (channel.isRouted()) {
						continue;
					}
					break;
				} else if (result.equals("DISCONNECT")) {
					break;
				}
			}
		}

	}

}
