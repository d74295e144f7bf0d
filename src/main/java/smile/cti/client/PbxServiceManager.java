package smile.cti.client;

/**
 * The service manager of ClientConnector's PBX_MODE. Beside the common ServiceManager it takes
 * over other extensions' calls: pickup of a ringing call, barge-in and monitoring of a connected
 * one, each dialled as the PBX feature code followed by the extension.
 */
public class PbxServiceManager extends ServiceManager {

	static final String PICKUP_CODE = "*8";
	static final String BARGEIN_CODE = "*9";
	static final String MONITOR_CODE = "*7";

	public PbxServiceManager(ClientConnector client) throws Exception {
		super(client);
		setServerConnector(new ServerConnector(this));
	}

	public void callPickup(ContactInfo cinfo) {
		makeCall(PICKUP_CODE + cinfo.getNumber());
	}

	public void callBargein(ContactInfo cinfo) {
		makeCall(BARGEIN_CODE + cinfo.getNumber());
	}

	public void callMonitor(ContactInfo cinfo) {
		makeCall(MONITOR_CODE + cinfo.getNumber());
	}
}
