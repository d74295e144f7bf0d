package smile.cti.client;

/**
 * The conference of a session (see SessionInfo): its state and the status of each party.
 */
public interface ConferenceEventListener {

	void stateChanged(int state);

	void partyStatusChanged(ContactInfo party, String status);
}
