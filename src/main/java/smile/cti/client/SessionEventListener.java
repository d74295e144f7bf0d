package smile.cti.client;

import java.util.List;

/**
 * Changes of one session (see SessionInfo). Session events: 1 parties, 2 party state, 3 image,
 * 4 name or data, 5 status, 6 no more history, 7 history cleared.
 */
public interface SessionEventListener {

	void sessionEvent(int event, SessionInfo session);

	void messagesLoaded(List<MessageInfo> messages, SessionInfo session);

	void messageReceived(MessageInfo message, SessionInfo session);

	void messageUpdated(MessageInfo message, SessionInfo session);

	void messageRemoved(MessageInfo message, SessionInfo session);
}
