package smile.cti.client;

/**
 * The service manager of ClientConnector's other modes (SIP_TV_MODE): the common ServiceManager
 * over a server connector.
 */
public class UnifiedServiceManager extends ServiceManager {

	public UnifiedServiceManager(ClientConnector client) throws Exception {
		super(client);
		setServerConnector(new ServerConnector(this));
	}
}
