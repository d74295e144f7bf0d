package smile.cti.client;

/**
 * The service manager of ClientConnector's IVIE_MODE: the common ServiceManager over a server
 * connector.
 */
public class IvieServiceManager extends ServiceManager {

	public IvieServiceManager(ClientConnector client) throws Exception {
		super(client);
		setServerConnector(new ServerConnector(this));
	}
}
