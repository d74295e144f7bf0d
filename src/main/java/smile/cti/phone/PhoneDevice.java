package smile.cti.phone;

import com.smile.telephony.AudioConverter;
import com.smile.telephony.CTIPort;
import com.smile.telephony.ResourceManager;
import com.smile.telephony.ToneGenerator;
import com.smile.telephony.sip.SipPort;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import com.lti.civil.CaptureException;
import com.lti.civil.CaptureObserver;
import com.lti.civil.CaptureStream;
import com.lti.civil.Image;

import smile.cti.client.LineEventListener;
import smile.cti.client.LineInfo;
import smile.cti.phone.audio.AudioSystem;
import smile.cti.phone.audio.impl.AudioDevice;
import smile.cti.phone.video.DisplayPane;
import smile.util.ResourceStore;

/**
 * The local phone: its lines (PhoneLine ports that PhoneManager drives), the user's actions on
 * them, and the microphone, speaker and camera of the host. Audio is 16 bit mono PCM at 8000 Hz.
 * There is one phone in the application; getInstance makes it and registers its lines with the
 * ResourceManager.
 */
public class PhoneDevice implements LineEventListener, DeviceListener, CaptureObserver {

	/** The number of lines of the phone */
	public static final int LINES = 4;

	private static final int SAMPLE_RATE = 8000;
	private static final int BYTES_PER_MS = SAMPLE_RATE * 2 / 1000;

	private static PhoneDevice instance;

	private final Vector channels = new Vector();
	private final AudioSystem audio;
	private volatile String activeLine;
	private final Set ringing = new HashSet();
	private final Set holdOnAnswer = new HashSet();
	private final Set offered = new HashSet();
	private final Set machines = new HashSet();
	private final Map machineCalls = new HashMap();
	private final Map refusals = new HashMap();

	private float playbackLevel = 1f;
	private float recordLevel = .5f;
	private float ringLevel = 1f;
	private int ringMode = 1;
	private String ringtone;
	private File soundsDir;
	private String greeting;
	private String holdGreeting;
	private String ansmPrompt;

	private InputStream sound;
	private Loop ringSound;
	private OutputStream recordStream;
	private boolean audioSession = true;

	private int videoMode = -1;
	private boolean capturing;
	private String captureDevice;
	private String captureFormat;
	private String captureBitrate;
	private Vector videoCapabilities;
	private DisplayPane display;
	private DisplayPane localView;
	private boolean localPicture;

	/**
	 * The phone of the application, made with its lines on first use. It must exist before a
	 * PhoneManager is made, which takes the lines from the ResourceManager.
	 */
	public static synchronized PhoneDevice getInstance() {
		if (instance == null) {
			instance = new PhoneDevice(LINES);
		}
		return instance;
	}

	private PhoneDevice(int count) {
		audio = new AudioDevice();
		audio.setDeviceListener(this);
		for (int i = 1; i <= count; i++) {
			PhoneLine line = new PhoneLine("line" + i, this);
			channels.addElement(line);
			ResourceManager.addPort(line);
		}
		// The pictures of the remote parties go to the display.
		SipPort.setPictureListener((port, nv21, width, height) -> {
			DisplayPane pane = display;
			if (pane != null && videoMode != 1) {
				pane.showImage(nv21, width, height);
			}
		});
	}

	public Vector getLineChannels() {
		return channels;
	}

	private PhoneLine getChannel(String name) {
		for (int i = 0; name != null && i < channels.size(); i++) {
			PhoneLine line = (PhoneLine) channels.elementAt(i);
			if (line.getName().equals(name)) {
				return line;
			}
		}
		return null;
	}

	// The methods below deal with calls.

	/**
	 * Dial number on the line; PhoneManager then wakes the line's driver
	 */
	public void makeCall(String number, String lineName) {
		PhoneLine line = getChannel(lineName);
		if (line == null || !line.dial(number)) {
			ResourceStore.toLog("makeCall " + number + ": line " + lineName + " is not free");
		}
	}

	/**
	 * The handset goes to the line; a line that rings is answered
	 */
	public void setActiveLine(String lineName) {
		activeLine = lineName;
		// The user takes over a call the answering machine has.
		synchronized (machines) {
			machines.remove(lineName);
		}
		PhoneLine line = getChannel(lineName);
		if (line != null && line.isRinging()) {
			line.answerRing();
		}
	}

	/**
	 * Answer the active line if it rings, else the first line that rings
	 */
	public void answerCall() {
		PhoneLine line = getChannel(activeLine);
		if (line != null && line.answerRing()) {
			return;
		}
		for (int i = 0; i < channels.size(); i++) {
			if (((PhoneLine) channels.elementAt(i)).answerRing()) {
				return;
			}
		}
	}

	/**
	 * Answer the ringing line and put the call on hold once it is connected
	 */
	public void answerOnHold(String lineName) {
		PhoneLine line = getChannel(lineName);
		if (line == null) {
			return;
		}
		synchronized (holdOnAnswer) {
			holdOnAnswer.add(lineName);
		}
		if (!line.answerRing()) {
			synchronized (holdOnAnswer) {
				holdOnAnswer.remove(lineName);
			}
		}
	}

	/**
	 * Answer the ringing line for the answering machine, which ends the call after maxtime ms.
	 * With screening the caller is heard on the speaker meanwhile.
	 */
	public void answerMachine(final String lineName, boolean screening, final int maxtime) {
		final PhoneLine line = getChannel(lineName);
		if (line == null || !line.answerRing()) {
			return;
		}
		final Object call = new Object();
		synchronized (machines) {
			machines.add(lineName);
			machineCalls.put(lineName, call);
		}
		ResourceStore.toLog("answerMachine line=" + lineName + " screening=" + screening + " prompt=" + ansmPrompt + " maxtime=" + maxtime);
		new Thread("AnsweringMachine-" + lineName) {
			public void run() {
				try {
					sleep(maxtime);
				} catch (InterruptedException ex) {
				}
				boolean mine;
				synchronized (machines) {
					mine = machineCalls.get(lineName) == call && machines.remove(lineName);
				}
				if (mine && line.isTalking()) {
					line.hangUp();
				}
			}
		}.start();
	}

	public void dropCall(String lineName) {
		PhoneLine line = getChannel(lineName);
		if (line != null && !refuseOffered(lineName, 17)) {
			// The two remote parties the line mixes stay connected with each other.
			if (line.getDriver() != null) {
				line.getDriver().bridgeParties();
			}
			line.hangUp();
		}
	}

	/**
	 * A call offered on the line (its pane shows it ringing) before the line itself rings is
	 * refused as soon as the line rings
	 *
	 * @return true when the refusal waits for the ring
	 */
	private boolean refuseOffered(String lineName, int cause) {
		PhoneLine line = getChannel(lineName);
		synchronized (offered) {
			if (line.isRinging() || !offered.contains(lineName)) {
				return false;
			}
			refusals.put(lineName, Integer.valueOf(cause));
			return true;
		}
	}

	/**
	 * Drop one party of the line's conference: the one connected to number, else the line's call
	 */
	public void dropCall(String lineName, String number) {
		PhoneLine line = getChannel(lineName);
		if (line == null) {
			return;
		}
		CTIPort driver = line.getDriver();
		if (number != null && driver != null) {
			for (Enumeration e = driver.getConferencePorts().elements(); e.hasMoreElements();) {
				CTIPort party = (CTIPort) e.nextElement();
				if (number.equals(party.getConnectedNumber())) {
					party.disconnect(16);
					return;
				}
			}
		}
		line.hangUp();
	}

	public void rejectCall(String lineName) {
		PhoneLine line = getChannel(lineName);
		if (line != null && !refuseOffered(lineName, 21)) {
			line.refuse(21);
		}
	}

	/**
	 * Send the ringing call to number; a connected call is transferred there
	 */
	public void forwardCall(String lineName, String number) {
		PhoneLine line = getChannel(lineName);
		if (line != null && !line.forward(number)) {
			transferCall(lineName, number);
		}
	}

	/**
	 * The hold key of the line: a connected call goes on hold, a held call is resumed. In local
	 * conference mode the line's driver sees the key ('!') and reports the hold itself.
	 */
	public void swapCall(String lineName) {
		PhoneLine line = getChannel(lineName);
		if (line == null) {
			return;
		}
		SipPort port = line.getRoutedSipPort();
		if (port == null) {
			return;
		}
		boolean hold = !line.isHeld();
		boolean local = line.getConferenceMode();
		if (port.hold(hold, !local)) {
			line.setHeld(hold);
			if (local) {
				line.keyPressed('!');
			}
		}
		ResourceStore.toLog("swapCall line=" + lineName + " hold=" + line.isHeld());
	}

	public void holdCall(String lineName) {
		swapCall(lineName);
	}

	/**
	 * Transfer the call of the active line to number
	 */
	public void transferCall(String number) {
		transferCall(activeLine, number);
	}

	/**
	 * Transfer the call of the line to number: its party is asked to call number (a leading '!'
	 * first puts the call on hold)
	 */
	public void transferCall(String lineName, String number) {
		PhoneLine line = getChannel(lineName);
		if (line == null) {
			return;
		}
		if (number.startsWith("!")) {
			number = number.substring(1);
			if (!line.isHeld()) {
				swapCall(lineName);
			}
		}
		SipPort port = line.getRoutedSipPort();
		boolean sent = port != null && port.refer(number);
		ResourceStore.toLog("transferCall line=" + lineName + " number=" + number + " sent=" + sent);
	}

	/**
	 * The party of lineName2 joins the call of lineName1, which mixes both; lineName2 is then
	 * free of its party. A held party is resumed.
	 *
	 * @return true when the party joined
	 */
	public boolean join(String lineName1, String lineName2) {
		PhoneLine line1 = getChannel(lineName1);
		PhoneLine line2 = getChannel(lineName2);
		if (line1 == null || line2 == null || line1 == line2 || line1.getRoutedSipPort() == null) {
			return false;
		}
		SipPort party = line2.getRoutedSipPort();
		if (party == null) {
			return false;
		}
		if (line2.isHeld() && party.hold(false, false)) {
			line2.setHeld(false);
		}
		CTIPort driver = line2.getDriver();
		driver.routeToMixer(lineName1, 3);
		String result = driver.connect(lineName1, 1, "", "");
		ResourceStore.toLog("join " + lineName1 + " " + lineName2 + " result=" + result);
		return "VOICE".equals(result);
	}

	/**
	 * The parties of all other lines with a call join the call of the active line
	 */
	public void makeConference() {
		for (int i = 0; i < channels.size(); i++) {
			PhoneLine line = (PhoneLine) channels.elementAt(i);
			if (!line.getName().equals(activeLine) && line.getRoutedSipPort() != null && join(activeLine, line.getName())) {
				line.hangUp();
			}
		}
	}

	/**
	 * Send the call's session again (after a change of the video mode)
	 */
	public void reinvite(String lineName) {
		PhoneLine line = getChannel(lineName);
		SipPort port = line == null ? null : line.getRoutedSipPort();
		if (port != null) {
			port.hold(line.isHeld(), false);
		}
	}

	/**
	 * A key pressed on the dial pad goes to the active line
	 */
	public void sendChar(char key) {
		PhoneLine line = getChannel(activeLine);
		if (line != null) {
			line.keyPressed(key);
		}
	}

	/**
	 * Send digits on the active line
	 *
	 * @param option not used
	 */
	public void transmitDigits(String digits, String option) {
		for (int i = 0; i < digits.length(); i++) {
			sendChar(digits.charAt(i));
		}
	}

	public void clearLine(String lineName) {
		PhoneLine line = getChannel(lineName);
		if (line != null && line.getState() == PhoneLine.IDLE) {
			line.setHeld(false);
		}
		synchronized (holdOnAnswer) {
			holdOnAnswer.remove(lineName);
		}
		synchronized (machines) {
			machines.remove(lineName);
		}
	}

	/**
	 * Fax needs a media stream, which the phone's calls do not carry
	 */
	public void startFax(String lineName) {
		ResourceStore.toLog("startFax line=" + lineName + ": no fax transmission");
	}

	public void stopFax(String lineName) {
		ResourceStore.toLog("stopFax line=" + lineName);
	}

	// The methods below deal with ringing.

	/**
	 * A call rings the line: the ring tone plays, or the call waiting tone while another line
	 * is in a call
	 */
	void ringStarted(PhoneLine line) {
		// The user refused the call or took the line before it rang.
		Integer cause;
		synchronized (offered) {
			cause = (Integer) refusals.remove(line.getName());
		}
		if (cause != null && line.refuse(cause.intValue())) {
			return;
		}
		if (line.getName().equals(activeLine) && line.answerRing()) {
			return;
		}
		boolean first;
		synchronized (ringing) {
			first = ringing.isEmpty();
			ringing.add(line);
		}
		if (!first || ringMode == 0) {
			return;
		}
		boolean busy = false;
		for (int i = 0; i < channels.size(); i++) {
			busy |= ((PhoneLine) channels.elementAt(i)).isTalking();
		}
		if (busy) {
			playTone("Call Waiting", 1);
			return;
		}
		byte[] pcm = null;
		File file = getSoundFile(ringtone);
		if (file != null) {
			try {
				pcm = readPcm(file, 0, 0);
			} catch (IOException ex) {
				ResourceStore.toLog("ringtone " + file + ": " + ex);
			}
		}
		if (pcm == null) {
			pcm = ToneGenerator.generate("Ringback", SAMPLE_RATE, 1);
		}
		Loop loop = new Loop(scale(pcm, ringLevel));
		synchronized (this) {
			ringSound = loop;
		}
		play(loop);
	}

	void ringStopped(PhoneLine line) {
		synchronized (ringing) {
			ringing.remove(line);
			if (!ringing.isEmpty()) {
				return;
			}
		}
		stopPlayRing();
	}

	public void stopPlayRing() {
		Loop loop;
		synchronized (this) {
			loop = ringSound;
			ringSound = null;
		}
		if (loop != null) {
			loop.stop();
			stopSound(loop);
		}
	}

	public void setRingMode(int ringMode) {
		this.ringMode = ringMode;
	}

	public void setRingtone(String ringtone) {
		this.ringtone = ringtone;
	}

	public void setSystemSoundsDir(String directory) {
		soundsDir = directory == null ? null : new File(directory);
	}

	public void setRingLevel(float gain) {
		ringLevel = gain;
	}

	public float getRingLevel() {
		return ringLevel;
	}

	/**
	 * The file of a sound: a path, else a name in the system sounds directory
	 */
	private File getSoundFile(String name) {
		if (name == null || name.length() == 0) {
			return null;
		}
		File file = new File(name);
		if (!file.isFile() && soundsDir != null) {
			file = new File(soundsDir, name);
		}
		return file.isFile() ? file : null;
	}

	// The methods below deal with greetings.

	public void setPlayGreeting(String file) {
		greeting = file;
	}

	public void setHoldGreeting(String file) {
		holdGreeting = file;
	}

	public void setAnsmPrompt(String file) {
		ansmPrompt = file;
	}

	// The methods below deal with sounds.

	private void play(InputStream is) {
		synchronized (this) {
			sound = is;
		}
		if (audioSession) {
			audio.startPlayback(is);
		}
	}

	private void stopSound(InputStream is) {
		synchronized (this) {
			if (sound != is) {
				return;
			}
			sound = null;
		}
		audio.stopPlayback();
	}

	/**
	 * Play a tone once on the speaker
	 */
	public void playTone(String tone) {
		playTone(tone, 1);
	}

	/**
	 * Play a tone count times on the speaker (a line's call progress tone)
	 */
	void playTone(String tone, int count) {
		byte[] pcm = ToneGenerator.generate(tone, SAMPLE_RATE, count);
		if (pcm != null) {
			play(new Pcm(scale(pcm, playbackLevel)));
		}
	}

	/**
	 * Play a tone on the ring device
	 */
	public void playPagingTone(String tone) {
		byte[] pcm = ToneGenerator.generate(tone, SAMPLE_RATE, 1);
		if (pcm != null) {
			play(new Pcm(scale(pcm, ringLevel)));
		}
	}

	public void playFile(File file) throws Exception {
		play(new Pcm(readPcm(file, 0, 0)));
	}

	/**
	 * Play a part of a WAV file
	 *
	 * @param offset where to start in ms
	 * @param msec how long to play in ms, 0 for up to the end
	 * @param target the playback device to play on, null for the current one
	 * @return false when the file holds nothing to play from offset
	 */
	public boolean playFile(File file, int offset, int msec, String target) throws Exception {
		byte[] pcm = readPcm(file, offset, msec);
		if (pcm.length == 0) {
			return false;
		}
		if (target != null && !target.equals(audio.getSourceLineName())) {
			audio.openPlaybackLine(target);
		}
		play(new Pcm(pcm));
		return true;
	}

	/**
	 * Stop what is played; line names the line the sound belongs to, null for any
	 */
	public void stopPlay(String line) {
		InputStream is;
		synchronized (this) {
			is = sound;
		}
		if (is != null && is != ringSound) {
			stopSound(is);
		}
	}

	/**
	 * @return the duration of a WAV file in ms, 0 when it is none
	 */
	public int getFileDuration(File file) {
		try {
			return (int) AudioConverter.getMediaDuration(file);
		} catch (IOException ex) {
			ResourceStore.toLog("getFileDuration " + file + ": " + ex);
			return 0;
		}
	}

	/**
	 * The samples of a WAV file (16 bit mono), or of a file of bare samples, from offset ms on
	 * for msec ms (0: up to the end)
	 */
	private static byte[] readPcm(File file, int offset, int msec) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		int start = 0;
		int end = bytes.length;
		if (bytes.length >= 12 && new String(bytes, 0, 4, "US-ASCII").equals("RIFF")) {
			int pos = 12;
			while (pos + 8 <= bytes.length) {
				long size = (bytes[pos + 4] & 0xff | (bytes[pos + 5] & 0xff) << 8 | (bytes[pos + 6] & 0xff) << 16 | (long) (bytes[pos + 7] & 0xff) << 24);
				if (new String(bytes, pos, 4, "US-ASCII").equals("data")) {
					start = pos + 8;
					end = (int) Math.min(bytes.length, start + size);
					break;
				}
				pos += 8 + size + (size & 1);
			}
		}
		start += offset * BYTES_PER_MS;
		if (msec > 0) {
			end = Math.min(end, start + msec * BYTES_PER_MS);
		}
		if (start >= end) {
			return new byte[0];
		}
		byte[] pcm = new byte[(end - start) & ~1];
		System.arraycopy(bytes, start, pcm, 0, pcm.length);
		return pcm;
	}

	private static byte[] scale(byte[] pcm, float gain) {
		if (gain == 1f) {
			return pcm;
		}
		byte[] out = new byte[pcm.length];
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			int v = (int) ((pcm[i + 1] << 8 | pcm[i] & 0xff) * gain);
			v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
			out[i] = (byte) v;
			out[i + 1] = (byte) (v >> 8);
		}
		return out;
	}

	/**
	 * Samples played once
	 */
	static class Pcm extends InputStream {
		private final byte[] pcm;
		private int pos;

		Pcm(byte[] pcm) {
			this.pcm = pcm;
		}

		public synchronized int read() {
			return pos < pcm.length ? pcm[pos++] & 0xff : -1;
		}

		public synchronized int read(byte[] b, int off, int len) {
			if (pos >= pcm.length) {
				return -1;
			}
			int n = Math.min(len, pcm.length - pos);
			System.arraycopy(pcm, pos, b, off, n);
			pos += n;
			return n;
		}

		public synchronized int available() {
			return pcm.length - pos;
		}
	}

	/**
	 * Samples played again and again until stopped
	 */
	static class Loop extends InputStream {
		private final byte[] pcm;
		private int pos;
		private boolean stopped;

		Loop(byte[] pcm) {
			this.pcm = pcm;
		}

		synchronized void stop() {
			stopped = true;
		}

		public synchronized int read() {
			if (stopped || pcm.length == 0) {
				return -1;
			}
			int b = pcm[pos++] & 0xff;
			pos %= pcm.length;
			return b;
		}

		public synchronized int read(byte[] b, int off, int len) {
			if (stopped || pcm.length == 0) {
				return -1;
			}
			int n = Math.min(len, pcm.length - pos);
			System.arraycopy(pcm, pos, b, off, n);
			pos = (pos + n) % pcm.length;
			return n;
		}
	}

	// The methods below deal with recording.

	/**
	 * Record the microphone into stream
	 *
	 * @param line the line the recording belongs to, null for none
	 */
	public void startRecord(OutputStream stream, String line) {
		synchronized (this) {
			recordStream = stream;
		}
		audio.startCapture(stream);
	}

	public void stopRecord(String line) {
		OutputStream stream;
		synchronized (this) {
			stream = recordStream;
			recordStream = null;
		}
		audio.stopCapture();
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException ex) {
				ResourceStore.toLog("stopRecord: " + ex);
			}
		}
	}

	/**
	 * Record the line's call into a WAV file at path
	 */
	public void startRecording(String lineName, String path) throws Exception {
		OutputStream os = new FileOutputStream(path);
		// The data size is left open (0xffffffff): readers take the rest of the file.
		byte[] header = new byte[44];
		put(header, 0, "RIFF");
		putInt(header, 4, -1);
		put(header, 8, "WAVEfmt ");
		putInt(header, 16, 16);
		header[20] = 1;
		header[22] = 1;
		putInt(header, 24, SAMPLE_RATE);
		putInt(header, 28, SAMPLE_RATE * 2);
		header[32] = 2;
		header[34] = 16;
		put(header, 36, "data");
		putInt(header, 40, -1);
		os.write(header);
		startRecord(os, lineName);
	}

	private static void put(byte[] b, int pos, String s) {
		for (int i = 0; i < s.length(); i++) {
			b[pos + i] = (byte) s.charAt(i);
		}
	}

	private static void putInt(byte[] b, int pos, int v) {
		for (int i = 0; i < 4; i++) {
			b[pos + i] = (byte) (v >> (8 * i));
		}
	}

	// The methods below deal with audio devices and levels.

	public String getAudioSourceLine() {
		return audio.getSourceLineName();
	}

	public void setAudioSourceLine(String name) throws Exception {
		audio.openPlaybackLine(name);
	}

	public String getAudioTargetLine() {
		return audio.getTargetLineName();
	}

	public void setAudioTargetLine(String name) throws Exception {
		audio.openCaptureLine(name);
	}

	public String getPagingLine() {
		return audio.getPagingLineName();
	}

	public void setPagingLine(String name) throws Exception {
		audio.setPagingLine(name);
	}

	public void closeAudioLines() {
		audio.closeCaptureLine();
		audio.closePlaybackLine();
	}

	/**
	 * Close the microphone and speaker and open them again
	 */
	public void resetAudioLines() throws Exception {
		String source = audio.getSourceLineName();
		String target = audio.getTargetLineName();
		closeAudioLines();
		if (source != null) {
			audio.openPlaybackLine(source);
		}
		if (target != null) {
			audio.openCaptureLine(target);
		}
	}

	/**
	 * The audio session of the application became active (audio runs) or inactive
	 */
	public void setAudioSessionState(boolean active) {
		audioSession = active;
		InputStream is;
		synchronized (this) {
			is = sound;
		}
		if (!active) {
			audio.stopPlayback();
			audio.stopCapture();
			return;
		}
		if (is != null) {
			audio.startPlayback(is);
		}
		if (recordStream != null) {
			audio.startCapture(recordStream);
		}
	}

	public void setMute(boolean mute) {
		audio.setMute(mute);
	}

	public boolean getMute() {
		return audio.getMute();
	}

	public void setVAD(boolean vad) {
		audio.setVAD(vad);
	}

	public void setAEC(int tail) {
		audio.setAEC(tail);
	}

	public void setAGCRecord(boolean agc) {
		audio.setCaptureAGC(agc);
	}

	public void setAGCPlayback(boolean agc) {
		audio.setPlaybackAGC(agc);
	}

	/**
	 * The speaker volume: the level of the playback device when there is one
	 */
	public void setPlaybackLevel(float gain) {
		playbackLevel = gain;
		if (audio.getSourceLineName() != null) {
			audio.setPlaybackLevel(gain);
		}
	}

	public float getPlaybackLevel() {
		return audio.getSourceLineName() != null ? audio.getPlaybackLevel() : playbackLevel;
	}

	public void setRecordLevel(float gain) {
		recordLevel = gain;
		audio.setCaptureLevel(gain);
	}

	public float getRecordLevel() {
		return audio.getTargetLineName() != null ? audio.getCaptureLevel() : recordLevel;
	}

	public void deviceAdded(String name) {
		ResourceStore.toLog("audio device added: " + name);
	}

	public void deviceRemoved(String name) {
		ResourceStore.toLog("audio device removed: " + name);
	}

	public void lineUnavailableError(String name) {
		ResourceStore.error("audio line unavailable: " + name);
	}

	// The methods below deal with video.

	/**
	 * @param mode -1 no video, 0 send and receive, 1 send only, 2 receive only
	 */
	public void setVideoMode(int mode) {
		videoMode = mode;
		SipPort.setVideoMode(mode);
	}

	public int getVideoMode() {
		return videoMode;
	}

	/**
	 * The cameras of the host: the JVM gives access to none
	 */
	public String[] getCaptureDeviceNames() {
		return new String[0];
	}

	public List getCameraFormats(String name) {
		return new ArrayList();
	}

	public String getCaptureFormat() {
		return captureFormat;
	}

	/**
	 * Take the camera of that name
	 *
	 * @return its picture format
	 */
	public String setCaptureChannel(String name, boolean async) throws Exception {
		setCaptureChannel(name, captureFormat, captureBitrate);
		return captureFormat;
	}

	public void setCaptureChannel(String name, String format, String bitrate) throws Exception {
		String[] names = getCaptureDeviceNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				captureDevice = name;
				captureFormat = format;
				captureBitrate = bitrate;
				return;
			}
		}
		throw new Exception("Camera not available: " + name);
	}

	public boolean isCapturing() {
		return capturing;
	}

	/**
	 * Start or stop sending the camera's pictures (handed in through onNewImage by the capture
	 * stream of the host's camera) on the calls with video
	 */
	public void setCapturing(boolean enable) {
		capturing = enable;
	}

	/**
	 * A picture of the camera (NV21): it goes to the remote party of each call that is not held
	 */
	public void onNewImage(CaptureStream sender, Image image) {
		if (!capturing || videoMode == -1 || videoMode == 2) {
			return;
		}
		for (int i = 0; i < channels.size(); i++) {
			PhoneLine line = (PhoneLine) channels.elementAt(i);
			SipPort port = line.getRoutedSipPort();
			if (port != null && !line.isHeld()) {
				port.sendPicture(image.getBytes(), image.getFormat().getWidth(), image.getFormat().getHeight());
			}
		}
	}

	public void onError(CaptureStream sender, CaptureException e) {
		ResourceStore.toLog("camera: " + e);
	}

	public void setVideoCapabilities(Vector capabilities) {
		videoCapabilities = capabilities;
	}

	/**
	 * Show or hide the local camera's picture
	 */
	public void setLocalPicture(boolean show) {
		localPicture = show;
		DisplayPane pane = localView;
		if (pane != null) {
			pane.setVisible(show);
		}
	}

	public void setDisplayChannel(DisplayPane pane) {
		display = pane;
	}

	public void setLocalView(DisplayPane pane) {
		localView = pane;
		if (pane != null) {
			pane.setVisible(localPicture);
		}
	}

	// The methods below deal with line events.

	/**
	 * Notes the lines whose pane shows an offered call; a line answered with answerOnHold goes on
	 * hold once it is connected
	 */
	public void stateChanged(LineInfo line) {
		synchronized (offered) {
			if (line.getState() == 2) {
				offered.add(line.getName());
			} else {
				offered.remove(line.getName());
				refusals.remove(line.getName());
			}
		}
		if (line.getState() != 3) {
			return;
		}
		boolean hold;
		synchronized (holdOnAnswer) {
			hold = holdOnAnswer.remove(line.getName());
		}
		if (hold) {
			swapCall(line.getName());
		}
	}

	public void identityChanged(LineInfo line) {
	}

	public void setRecording(LineInfo line, boolean recording) {
	}
}
