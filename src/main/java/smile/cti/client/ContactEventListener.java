package smile.cti.client;

/**
 * Changes of a contact (see ContactInfo).
 */
public interface ContactEventListener {

	void statusChanged(ContactInfo contact);

	void stateChanged(ContactInfo contact);

	void imageLoaded(ContactInfo contact);

	void dataChanged(ContactInfo contact);
}
