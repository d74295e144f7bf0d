package smile.cti.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import com.smile.telephony.sip.SipDevice;

import smile.cti.phone.PhoneDevice;
import smile.cti.phone.PhoneManager;
import smile.util.ConnectionInfo;
import smile.util.MimeMessage;

/**
 * The service manager's link to the server. Commands, indications and the server's pushes travel
 * as JSON bodies of SIP MESSAGE requests on the registered connection:
 * a command {"command":name,"id":id,"params":{...}} is answered by a MESSAGE
 * {"reply":id,"result":value} or {"reply":id,"error":text}; an indication has no id and no
 * answer; a push is {"command":name,"params":{...}} from the server.
 */
public class ServerConnector extends PhoneManager {

	/** The user part of the address that takes commands at the server. */
	static final String COMMAND_USER = "cmd";

	private final ServiceManager service;
	private final Map<String, Object[]> requests = new HashMap<String, Object[]>();
	private final ExecutorService pushes = Executors.newSingleThreadExecutor();
	private int lastRequestId;

	public ServerConnector(ServiceManager service) throws Exception {
		super(withPhone(service));
		this.service = service;
	}

	/**
	 * The phone's lines are registered before PhoneManager takes the ports.
	 */
	private static ServiceManager withPhone(ServiceManager service) {
		PhoneDevice.getInstance();
		return service;
	}

	public void register(String server, String login, char[] pass, String proxy, String title, boolean firstEntry) throws Exception {
		synchronized (requests) {
			oldRequests = lastRequestId;
		}
		ConnectionInfo info = new ConnectionInfo(server, login, login, new String(pass), null);
		info.setProxy(proxy);
		setEndpointProperty("productName", title);
		register(info);
	}

	/** The last request sent before the current registration began or the connection was lost. */
	private int oldRequests;

	@Override
	public void connectionLost() {
		synchronized (requests) {
			oldRequests = lastRequestId;
		}
		super.connectionLost();
	}

	/**
	 * A new registration: requests sent on the old connection are not answered any more; those
	 * sent since the registration began are.
	 */
	public void connectionSet() {
		synchronized (requests) {
			for (java.util.Iterator<Map.Entry<String, Object[]>> i = requests.entrySet().iterator(); i.hasNext();) {
				Map.Entry<String, Object[]> e = i.next();
				if (Integer.parseInt(e.getKey()) > oldRequests) continue;
				e.getValue()[1] = "NotConnected";
				i.remove();
			}
			requests.notifyAll();
		}
	}

	public Object sendCommand(String command, Map params, long timeout) throws Exception {
		String id;
		Object[] slot = new Object[2];
		synchronized (requests) {
			id = String.valueOf(++lastRequestId);
			requests.put(id, slot);
		}
		try {
			send(command, id, params);
			long end = System.currentTimeMillis() + timeout;
			synchronized (requests) {
				while (slot[0] == null && slot[1] == null) {
					long left = end - System.currentTimeMillis();
					if (left <= 0) {
						throw new Exception("Timeout");
					}
					requests.wait(left);
				}
			}
		} finally {
			synchronized (requests) {
				requests.remove(id);
			}
		}
		if (slot[1] != null) {
			throw new Exception((String) slot[1]);
		}
		return slot[0] == JSONObject.NULL ? null : slot[0];
	}

	public void sendIndication(String command, Map params) throws Exception {
		send(command, null, params);
	}

	private void send(String command, String id, Map params) throws Exception {
		JSONObject body = new JSONObject();
		body.put("command", command);
		if (id != null) {
			body.put("id", id);
		}
		body.put("params", toJson(params == null ? new HashMap() : params));
		if (sendMessage(COMMAND_USER, null, body.toString(), SipDevice.CONTENT_JSON, null, null) == null) {
			throw new IllegalStateException("NotConnected");
		}
	}

	/**
	 * Answers of the server's MESSAGE requests: replies wake their command, pushes go to the
	 * service manager in the order they came.
	 */
	public int processMessage(MimeMessage message) {
		if (!COMMAND_USER.equals(message.getSender())) {
			return super.processMessage(message);
		}
		try {
			JSONObject body = new JSONObject(message.getText());
			if (body.has("reply")) {
				synchronized (requests) {
					Object[] slot = requests.get(body.getString("reply"));
					if (slot != null) {
						if (body.has("error")) {
							slot[1] = body.getString("error");
						} else {
							Object result = body.has("result") ? fromJson(body.get("result")) : null;
							slot[0] = result == null ? JSONObject.NULL : result;
						}
						requests.notifyAll();
					}
				}
			} else {
				final String command = body.getString("command");
				final Map params = (Map) fromJson(body.optJSONObject("params") == null ? new JSONObject() : body.getJSONObject("params"));
				pushes.execute(new Runnable() {
					public void run() {
						try {
							service.processCommand(command, params);
						} catch (Exception e) {
							service.toLog(e);
						}
					}
				});
			}
			return 200;
		} catch (Exception e) {
			service.toLog(e);
			return 400;
		}
	}

	static Object toJson(Object value) throws Exception {
		if (value instanceof Map) {
			JSONObject obj = new JSONObject();
			for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				obj.put(String.valueOf(e.getKey()), toJson(e.getValue()));
			}
			return obj;
		}
		if (value instanceof Iterable) {
			JSONArray arr = new JSONArray();
			for (Object o : (Iterable) value) {
				arr.put(toJson(o));
			}
			return arr;
		}
		if (value instanceof Object[]) {
			return toJson(java.util.Arrays.asList((Object[]) value));
		}
		if (value instanceof char[]) {
			return new String((char[]) value);
		}
		return value == null ? JSONObject.NULL : value;
	}

	/**
	 * JSON to the types the callers cast to: Map, List, String, Boolean, Integer (a whole number
	 * that fits), Long, Double; JSON null is null.
	 */
	static Object fromJson(Object value) throws Exception {
		if (value instanceof JSONObject) {
			JSONObject obj = (JSONObject) value;
			Map map = new HashMap();
			for (Iterator it = obj.keys(); it.hasNext();) {
				String key = (String) it.next();
				map.put(key, fromJson(obj.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray arr = (JSONArray) value;
			List list = new ArrayList();
			for (int i = 0; i < arr.length(); i++) {
				list.add(fromJson(arr.get(i)));
			}
			return list;
		}
		if (value instanceof Number && !(value instanceof Double || value instanceof Float)) {
			long l = ((Number) value).longValue();
			return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
		}
		return value == JSONObject.NULL ? null : value;
	}
}
