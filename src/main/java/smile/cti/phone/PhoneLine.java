package smile.cti.phone;

import com.smile.telephony.CTIPort;
import com.smile.telephony.CallInfo;
import com.smile.telephony.Port;
import com.smile.telephony.sip.SipPort;

/**
 * A line of the local phone as a port: the user dials on it, a call routed to it rings it until
 * the user answers. Its driver (PhoneManager.PhoneListener) connects it to a SIP port.
 */
public class PhoneLine extends Port {

	/** The number the user dialed waits for the driver */
	public static final int DIALING = 1;
	/** Off hook in a call */
	public static final int TALKING = 3;
	/** On hook, no call */
	public static final int IDLE = 4;
	/** A call routed to the line rings it */
	public static final int RINGING = 8;

	private final PhoneDevice device;
	private String dialed;
	private boolean ringEnded;
	private String ringResult;
	private boolean conferenceMode;
	private boolean held;

	public PhoneLine(String name, PhoneDevice device) {
		super(name);
		this.device = device;
		state = IDLE;
	}

	public PhoneDevice getDevice() {
		return device;
	}

	/**
	 * In local conference mode the line's calls are mixed by the phone itself
	 */
	public synchronized void setConferenceMode(boolean localConference) {
		conferenceMode = localConference;
	}

	synchronized boolean getConferenceMode() {
		return conferenceMode;
	}

	/**
	 * The user dialed a number on the idle line; the driver takes it with acceptCall
	 *
	 * @return false when the line is busy
	 */
	synchronized boolean dial(String number) {
		if (state != IDLE) {
			return false;
		}
		dialed = number;
		state = DIALING;
		return true;
	}

	/**
	 * The user answers the ringing line
	 */
	synchronized boolean answerRing() {
		if (state != RINGING || ringResult != null) {
			return false;
		}
		ringResult = "VOICE";
		notifyAll();
		return true;
	}

	/**
	 * The user refuses the ringing line
	 *
	 * @param cause 17 busy, 21 rejected
	 */
	synchronized boolean refuse(int cause) {
		if (state != RINGING || ringResult != null) {
			return false;
		}
		setCause(cause);
		ringResult = "BUSY";
		notifyAll();
		return true;
	}

	/**
	 * The user sends the ringing call on to another number
	 */
	synchronized boolean forward(String number) {
		if (state != RINGING || ringResult != null) {
			return false;
		}
		setForwardedNumber(number);
		setCause(23);
		ringResult = "BUSY";
		notifyAll();
		return true;
	}

	/**
	 * The user hangs up: a ringing call is refused as busy, a dialed number not yet taken is
	 * forgotten, a call in progress ends
	 */
	void hangUp() {
		synchronized (this) {
			if (state == RINGING) {
				refuse(17);
				return;
			}
			if (state == IDLE) {
				return;
			}
			boolean taken = dialed == null;
			state = IDLE;
			dialed = null;
			held = false;
			if (!taken) {
				return;
			}
		}
		callEnded(16);
	}

	/**
	 * A key pressed on the line in a call goes to its driver as a digit
	 */
	void keyPressed(char key) {
		if (isTalking()) {
			digitReceived(key);
		}
	}

	synchronized boolean isRinging() {
		return state == RINGING;
	}

	synchronized boolean isTalking() {
		return state == TALKING;
	}

	synchronized boolean isHeld() {
		return held;
	}

	synchronized void setHeld(boolean held) {
		this.held = held;
	}

	/**
	 * @return the SIP port the line's call is routed to, or null
	 */
	SipPort getRoutedSipPort() {
		CTIPort driver = getDriver();
		CTIPort routed = driver == null ? null : driver.getRoutedPort();
		if (routed != null && routed.getPort() instanceof SipPort) {
			return (SipPort) routed.getPort();
		}
		return null;
	}

	protected synchronized CallInfo acceptCall() {
		if (state == DIALING && dialed != null) {
			CallInfo info = new CallInfo(getName(), dialed);
			dialed = null;
			return info;
		}
		// A ring that ended without an answer is taken as a call with no number, so that the
		// driver ends the line.
		if (ringEnded) {
			ringEnded = false;
			return new CallInfo(getName(), "");
		}
		return null;
	}

	protected synchronized void answer() {
		if (state == DIALING) {
			state = TALKING;
		}
	}

	/**
	 * Ring the line until the user answers or refuses, the call is dropped or timeout passes. A
	 * calling number ending in "***" (but for "push" calls) is connected without ringing.
	 */
	protected String placeCall(String number, String calling, CallInfo info, int timeout) {
		synchronized (this) {
			if (state != IDLE) {
				setCause(17);
				return "BUSY";
			}
			held = false;
			if (calling != null && calling.endsWith("***") && !calling.startsWith("push")) {
				state = TALKING;
				return "VOICE";
			}
			state = RINGING;
			ringResult = null;
		}
		device.ringStarted(this);
		String result;
		synchronized (this) {
			long end = System.currentTimeMillis() + Math.max(timeout, 1) * 1000L;
			while (ringResult == null) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				try {
					wait(left);
				} catch (InterruptedException e) {
					break;
				}
			}
			result = ringResult == null ? "NOANSWER" : ringResult;
			ringResult = null;
			if (result.equals("VOICE")) {
				state = TALKING;
			} else {
				state = IDLE;
				ringEnded = true;
			}
		}
		device.ringStopped(this);
		if (!result.equals("VOICE")) {
			incomingCall();
		}
		return result;
	}

	protected void drop(int cause) {
		synchronized (this) {
			if (state == RINGING) {
				if (ringResult == null) {
					ringResult = "STOPPED";
					notifyAll();
				}
				return;
			}
			state = IDLE;
			dialed = null;
			held = false;
		}
	}

	protected void playTone(String tone, int count) {
		device.playTone(tone, count);
	}
}
