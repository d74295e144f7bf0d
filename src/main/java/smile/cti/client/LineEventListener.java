package smile.cti.client;

/**
 * Changes of a phone line (see LineInfo).
 */
public interface LineEventListener {

	void stateChanged(LineInfo line);

	void identityChanged(LineInfo line);

	void setRecording(LineInfo line, boolean recording);
}
