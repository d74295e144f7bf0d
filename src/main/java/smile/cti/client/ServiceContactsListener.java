package smile.cti.client;

import java.util.List;

/**
 * Answers of a background search of a service's contacts (see ServiceManager).
 */
public interface ServiceContactsListener {

	void serviceContactsUpdated(List contacts, String serviceId);

	void serviceAuthenticationRedirect(String location, String serviceId);
}
