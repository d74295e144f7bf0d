package smile.cti.phone;

/**
 * Changes of the audio devices of the host, as an audio system reports them.
 */
public interface DeviceListener {

	void deviceAdded(String name);

	void deviceRemoved(String name);

	/**
	 * The audio line of the device could not be opened
	 */
	void lineUnavailableError(String name);
}
