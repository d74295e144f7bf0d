package smile.cti.phone;

import java.util.Map;
import java.util.Vector;

/**
 * A line of the phone as Lines and PhoneManager see it: its state and the call on it, shown by
 * its LinePane. The states: 0 idle, 1 dialing, 2 ringing, 3 connected, 4 on hold, 5 conference,
 * 8 disconnected, 9 resumed (becomes 3 or 5), 10 parked, 18 failed.
 */
public class Line {

	private final String name;
	private final LinePane pane;
	private int state;
	private String description;
	private String connectedNumber;
	private String callId;
	private String conferenceId;
	private final Vector parties = new Vector();
	private String recordingFile;
	private boolean auto;
	private boolean autoconnect;
	private boolean reject;
	private boolean hold;
	private boolean park;
	private boolean video;
	private boolean transferring;

	public Line(String name, LinePane pane) {
		this.name = name;
		this.pane = pane;
	}

	public String getName() {
		return name;
	}

	public LinePane getLinePane() {
		return pane;
	}

	public int getState() {
		return state;
	}

	public String getStateDescription() {
		return description;
	}

	public String getConnectedNumber() {
		return connectedNumber;
	}

	public void setConnectedNumber(String number) {
		connectedNumber = number;
	}

	/**
	 * The line is connected to number: it becomes the connected number and the state description
	 */
	public void setConnected(String number) {
		connectedNumber = number;
		description = number;
		pane.setStateDescription(number);
	}

	public String getCallId() {
		return callId;
	}

	public void setCallProperties(Map properties) {
		callId = (String) properties.get("cti.CallID");
		video = properties.get("cti.VideoCodec") != null;
		pane.setCallProperties(properties);
	}

	public String getConferenceId() {
		return conferenceId;
	}

	public void setConferenceId(String id) {
		conferenceId = id;
	}

	/**
	 * A new state set by Lines; for dialing and ringing the pane also gets the connected number
	 */
	public void setState(int state) {
		this.state = state;
		if (state == 1 || state == 2) {
			pane.setState(state, connectedNumber);
		} else {
			pane.setState(state);
		}
	}

	/**
	 * A state the call reached, reported by the phone
	 */
	public void lineStateChanged(int state, String details) {
		// Dialing again while the line is in a call transfers that call.
		if (state == 1 && (this.state == 3 || this.state == 4 || this.state == 5 || this.state == 10)) {
			transferring = true;
		}
		description = details;
		switch (state) {
		case 9:
			hold = false;
			this.state = inConference() ? 5 : 3;
			break;
		case 0:
			reset();
			this.state = 0;
			break;
		case 8:
			transferring = false;
			this.state = 8;
			break;
		default:
			this.state = state;
		}
		pane.setState(state, details);
	}

	private void reset() {
		description = null;
		connectedNumber = null;
		callId = null;
		conferenceId = null;
		recordingFile = null;
		parties.clear();
		auto = false;
		autoconnect = false;
		reject = false;
		hold = false;
		park = false;
		video = false;
		transferring = false;
	}

	/**
	 * Back to idle at once, whatever the call was
	 */
	public void clear() {
		reset();
		state = 0;
		pane.setState(0);
	}

	/**
	 * A line that holds a call: dialing on it, connected, held, in a conference or parked
	 */
	public boolean isConnected() {
		return state != 0 && state != 2 && state != 8 && state != 18;
	}

	public void setActive(boolean active) {
		pane.setActive(active);
	}

	/**
	 * The user took the line: an answering machine on it stops handling it
	 */
	public void setActive() {
		auto = false;
	}

	/**
	 * The call on the line is handled without the user (answering machine)
	 */
	public void setAuto() {
		auto = true;
	}

	/**
	 * The incoming call on the line is to be connected without ringing
	 */
	public void setAutoconnect() {
		autoconnect = true;
	}

	public boolean isAutoconnect() {
		return autoconnect;
	}

	public void setReject() {
		reject = true;
	}

	public boolean getReject() {
		return reject;
	}

	public void setPark() {
		park = true;
	}

	public boolean isPark() {
		return park;
	}

	public void setHold(boolean hold) {
		this.hold = hold;
		if (!isConnected()) {
			return;
		}
		state = hold ? 4 : inConference() ? 5 : 3;
		pane.setState(state);
	}

	public boolean isHold() {
		return hold;
	}

	public void setVideo(boolean video) {
		this.video = video;
		pane.setVideo(video);
	}

	public boolean isVideo() {
		return video;
	}

	/**
	 * The party of another line joined this line's call, which is a conference from now on
	 */
	public void setJoined(Line line) {
		parties.addElement(line.getConnectedNumber());
		state = 5;
		pane.setState(5, "Conference");
	}

	/**
	 * A party left the conference on this line
	 */
	public void dropParty(String number) {
		parties.removeElement(number);
		if (parties.isEmpty() && state == 5) {
			state = 3;
			pane.setState(3, "Connected");
		}
	}

	/**
	 * @return true when parties of other lines joined this line's call
	 */
	public boolean inConference() {
		return !parties.isEmpty();
	}

	public boolean isConference() {
		return inConference() || conferenceId != null || pane.isConference();
	}

	public boolean isTransferring() {
		return transferring && state == 1;
	}

	public boolean canBeTransferred() {
		return transferring;
	}

	public void setRecordingFile(String path) {
		recordingFile = path;
	}

	public void fireAction(String command) {
		pane.fireAction(command);
	}

	/**
	 * Show the menu of the line's actions (the item texts Lines.menuCommand takes)
	 *
	 * @param activeLine the active line
	 * @param forwards numbers a ringing call can be forwarded to, or null
	 * @param actionId not used
	 */
	public void showActionMenu(Line activeLine, int x, int y, Vector forwards, String actionId) {
		Vector items = new Vector();
		if (state == 2) {
			String[] menu = Lines.MENU_ITEMS1;
			for (int i = 0; i < menu.length; i++) {
				if (i != 3) {
					items.addElement(menu[i]);
				}
			}
			for (int i = 0; forwards != null && i < forwards.size(); i++) {
				items.addElement(menu[3] + forwards.elementAt(i));
			}
			pane.showAnswerActionMenu(x, y, items);
			return;
		}
		if (!isConnected()) {
			items.addElement(Lines.MENU_ITEMS0[0]);
		} else if (inConference()) {
			String[] menu = Lines.MENU_ITEMS3;
			for (int i = 0; i < menu.length; i++) {
				if (i != 0 || this != activeLine) {
					items.addElement(menu[i]);
				}
			}
		} else {
			String[] menu = Lines.MENU_ITEMS2;
			// A line the answering machine handles can be taken over.
			if (this != activeLine || auto) {
				items.addElement(menu[0]);
			}
			items.addElement(menu[1]);
			items.addElement(state == 4 ? menu[3] : menu[2]);
			if (activeLine != null && activeLine != this && activeLine.isConnected()) {
				items.addElement(menu[5]);
				items.addElement(menu[6]);
				items.addElement(menu[8]);
				items.addElement(menu[9]);
			}
			items.addElement(menu[7]);
		}
		pane.showActionMenu(x, y, items);
	}

	public String toString() {
		return name;
	}
}
