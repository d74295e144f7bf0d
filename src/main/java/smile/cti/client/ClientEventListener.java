/*
 * Callbacks through which the client core reports start-up, connection and assistant state,
 * contact and group changes, sessions, messages and loaded files to the user interface.
 */
package smile.cti.client;

import java.util.Map;

/**
 * What the client core tells the user interface (see ClientConnector).
 */
public interface ClientEventListener {

	void initOk();

	void initError(String info);

	void stateChanged(int state);

	void assistantStateChanged(int state, String info);

	void assistantCallState(int callState);

	void commandReceived(String command, Map params);

	void searchUpdated();

	void contactGroupsListChanged();

	void contactListUploaded();

	/**
	 * The one member that returns a value: the core asks the listener to resolve a contact from a
	 * key.
	 */
	ContactInfo findContact(String key);

	void contactAdded(ContactInfo contact);

	void contactRemoved(ContactInfo contact);

	void contactStatusChanged(ContactInfo contact);

	void contactImageChanged(ContactInfo contact);

	void groupAdded(ContactGroup group);

	void groupRemoved(ContactGroup group);

	void sessionCreated(SessionInfo session);

	void sessionUpdated(SessionInfo session);

	void sessionDeleted(SessionInfo session);

	void messageReceived(MessageInfo message, SessionInfo session);

	void messageUpdated(MessageInfo message, SessionInfo session);

	void messageDeleted(MessageInfo message, SessionInfo session);

	void messageQueueUpdated(MessageInfo message);

	void fileLoaded(FileInfo file);
}
