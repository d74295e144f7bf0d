package smile.cti.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

/**
 * One message of a session. Messages are equal by id. The content is plain text, a file name or,
 * for structured types (calls 8, SMS 20, menus 17, e-mails 5), a JSON text that the getters below
 * read. Statuses: outgoing -1 pending, 0 sent, 3 delivered, 4 read; incoming 1 new, 2 read; calls
 * 6 made, 5 seen, 12 missed; 8 marks a deleted message.
 */
public class MessageInfo implements Serializable, Cloneable {
	final static long serialVersionUID = 5017392650183746921L;

	private String id;
	private String sessionid;
	private String senderid;
	private String content;
	private int type = 1;
	private int status;
	private long time;
	private int code;
	private int lifetime;
	private long deliveryTime;
	private long expired;
	private String channel;
	private String subjectid;
	private List recepients;
	private List mentions;
	private MessageInfo repliedMessage;

	private transient TimerTask expiredTask;
	private transient Map json;
	private transient Activity activity;

	public MessageInfo() {
	}

	public MessageInfo(String id, String senderId, String content, int type, int status, long time) {
		this.id = id;
		this.senderid = senderId;
		this.content = content;
		this.type = type;
		this.status = status;
		this.time = time;
	}

	/**
	 * The copy is shallow; it shares the recipient lists and the replied message.
	 */
	public MessageInfo clone() throws CloneNotSupportedException {
		return (MessageInfo) super.clone();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSessionId() {
		return sessionid;
	}

	public void setSessionId(String sessionId) {
		this.sessionid = sessionId;
	}

	public String getSenderId() {
		return senderid;
	}

	public void setSenderId(String senderId) {
		this.senderid = senderId;
	}

	public String getContent() {
		return content;
	}

	public int getType() {
		return type;
	}

	/**
	 * Content and type always change together.
	 */
	public void setContent(String content, int type) {
		this.content = content;
		this.type = type;
		json = null;
		activity = null;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * The time the server took the message at; the server stamps "time" when it accepts one.
	 */
	public long getAcceptedTime() {
		return time;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	/**
	 * Seconds the message lives after its time; 0 or less means it does not expire.
	 */
	public int getLifetime() {
		return lifetime;
	}

	public void setLifetime(long lifetime) {
		this.lifetime = (int) lifetime;
	}

	public long getDeliveryTime() {
		return deliveryTime;
	}

	public void setDeliveryTime(long deliveryTime) {
		this.deliveryTime = deliveryTime;
	}

	/**
	 * The time the message expires: the time given by the server, else time plus lifetime, else
	 * never (Long.MAX_VALUE).
	 */
	public long getExpired() {
		if (expired > 0) return expired;
		if (lifetime > 0) return time + lifetime * 1000L;
		return Long.MAX_VALUE;
	}

	public void setExpired(long expired) {
		this.expired = expired;
	}

	public TimerTask getExpiredTask() {
		return expiredTask;
	}

	public void setExpiredTask(TimerTask expiredTask) {
		this.expiredTask = expiredTask;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getSubjectId() {
		return subjectid;
	}

	public void setSubjectId(String subjectId) {
		this.subjectid = subjectId;
	}

	public List getRecepients() {
		return recepients;
	}

	public void setRecepients(List recepients) {
		this.recepients = recepients;
	}

	/**
	 * The user ids mentioned in the message; null clears them.
	 */
	public void setMentions(Collection mentions) {
		this.mentions = mentions == null ? null : new ArrayList(mentions);
	}

	public MessageInfo getRepliedMessage() {
		return repliedMessage;
	}

	public void setRepliedMessage(MessageInfo repliedMessage) {
		this.repliedMessage = repliedMessage;
	}

	/**
	 * Own messages (outgoing statuses) other than calls can be deleted for everyone.
	 */
	public boolean canBeDeleted() {
		return type != 8 && (status <= 0 || status == 3 || status == 4);
	}

	/**
	 * The searchable text: the "text" of an SMS (type 20), else the content; never null.
	 */
	public String getText() {
		if (type == 20) {
			Object text = getJson().get("text");
			if (text != null) return text.toString();
		}
		return content == null ? "" : content;
	}

	/**
	 * The trunk an SMS (type 20) went through, null for other messages.
	 */
	public String getTrunkId() {
		return type == 20 ? getString("trunkid") : null;
	}

	// Call messages (type 8) carry a JSON record: caller, called, duration (seconds), cause,
	// channel, trunk, subject, comment, file (the recording) and optionally an activity.

	public String getCallCallerNumber() {
		return getString("caller");
	}

	public String getCallCalledNumber() {
		return getString("called");
	}

	/**
	 * The other party of a call: "party" when given, else the called number of an outgoing call
	 * (status 6) and the caller of any other.
	 */
	public String getCallPartyNumber() {
		String party = getString("party");
		if (party != null) return party;
		return status == 6 ? getCallCalledNumber() : getCallCallerNumber();
	}

	public int getCallDuration() {
		return getInt("duration", 0);
	}

	public int getCallCauseCode() {
		return getInt("cause", 0);
	}

	public String getCallCauseDescription() {
		return getString("reason");
	}

	public String getCallChannel() {
		return getString("channel");
	}

	public String getCallTrunkNumber() {
		return getString("trunk");
	}

	public String getCallSubject() {
		return getActivity().getSubject();
	}

	public String getCallComment() {
		return getActivity().getComment();
	}

	/**
	 * The activity of a call message. It comes from the record's "activity" map, or else is built
	 * from the record itself (direction from the status). The same object is returned until the
	 * content changes, so edits to it stay visible.
	 */
	public Activity getActivity() {
		if (activity == null) {
			Map record = getJson();
			Object map = record.get("activity");
			Map attribs = new HashMap();
			attribs.put("type", status == 6 ? "outbound" : status == 12 ? "missed" : "inbound");
			attribs.put("timestart", time);
			attribs.put("messageid", id);
			attribs.put("ref", id);
			attribs.put("sessionid", sessionid);
			for (String key : new String[] {"subject", "comment", "file", "channel", "duration"})
				if (record.get(key) != null) attribs.put(key, record.get(key));
			if (map instanceof Map) attribs.putAll((Map) map);
			activity = new Activity(attribs);
		}
		return activity;
	}

	/**
	 * Takes over what a newer copy of this message changed. A status only moves forward (an
	 * outgoing 4 never returns to 3 or 0, an incoming 2 never to 1, a seen call never to
	 * missed). Returns true when anything changed.
	 */
	public boolean update(MessageInfo msg) {
		boolean changed = false;
		if (msg.status != status && advances(status, msg.status)) {
			status = msg.status;
			changed = true;
		}
		if (msg.content != null && (!msg.content.equals(content) || msg.type != type)) {
			setContent(msg.content, msg.type);
			changed = true;
		}
		if (msg.code != code) {
			code = msg.code;
			changed = true;
		}
		if (msg.deliveryTime > deliveryTime) {
			deliveryTime = msg.deliveryTime;
			changed = true;
		}
		if (msg.lifetime != lifetime) {
			lifetime = msg.lifetime;
			changed = true;
		}
		if (msg.recepients != null && !msg.recepients.equals(recepients)) {
			recepients = msg.recepients;
			changed = true;
		}
		if (msg.mentions != null && !msg.mentions.equals(mentions)) {
			mentions = msg.mentions;
			changed = true;
		}
		if (msg.repliedMessage != null && repliedMessage == null) {
			repliedMessage = msg.repliedMessage;
			changed = true;
		}
		return changed;
	}

	private static boolean advances(int from, int to) {
		switch (from) {
		case 4: return to != 3 && to != 0 && to != -1;
		case 3: return to != 0 && to != -1;
		case 0: return to != -1;
		case 2: return to != 1;
		case 5: return to != 12;
		default: return true;
		}
	}

	/**
	 * The message as sent to the server (the keys getMessageInfo reads back). A preset status
	 * above 0 (a call record is sent with 6) goes along; pending and sent ones do not.
	 */
	public Map getMap() {
		Map map = new HashMap();
		map.put("id", id);
		if (sessionid != null) map.put("sessionid", sessionid);
		if (senderid != null) map.put("orig", senderid);
		map.put("type", type);
		map.put("content", content);
		map.put("time", time);
		if (status > 0) map.put("status", status);
		if (code != 0) map.put("code", code);
		if (lifetime > 0) map.put("lifetime", lifetime);
		if (repliedMessage != null) map.put("replied", repliedMessage.getId());
		if (mentions != null && !mentions.isEmpty()) map.put("mentions", new ArrayList(mentions));
		if (subjectid != null) map.put("subjid", subjectid);
		return map;
	}

	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof MessageInfo) || id == null) return false;
		return id.equals(((MessageInfo) obj).getId());
	}

	public int hashCode() {
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	public String toString() {
		return getClass().getSimpleName() + "[" + id + " type=" + type + " status=" + status + "]";
	}

	/**
	 * The content read as a JSON object; an empty map when it is not one.
	 */
	protected Map getJson() {
		if (json == null) {
			Object o = null;
			if (content != null && content.trim().startsWith("{")) {
				try {
					o = parseJson(content);
				} catch (RuntimeException e) {
					o = null;
				}
			}
			json = o instanceof Map ? (Map) o : new HashMap();
		}
		return json;
	}

	protected String getString(String key) {
		Object value = getJson().get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Numbers may come as JSON numbers or numeric strings.
	 */
	protected int getInt(String key, int def) {
		Object value = getJson().get(key);
		if (value instanceof Number) return ((Number) value).intValue();
		if (value != null) {
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}

	// A small JSON reader and writer for the structured contents. Objects become LinkedHashMaps,
	// arrays ArrayLists, whole numbers Integer or Long, other numbers Double.

	static Object parseJson(String text) {
		int[] pos = {0};
		Object value = readValue(text, pos);
		skipSpace(text, pos);
		if (pos[0] != text.length()) throw new IllegalArgumentException("JSON: trailing text at " + pos[0]);
		return value;
	}

	private static void skipSpace(String s, int[] pos) {
		while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
	}

	private static Object readValue(String s, int[] pos) {
		skipSpace(s, pos);
		if (pos[0] >= s.length()) throw new IllegalArgumentException("JSON: unexpected end");
		char c = s.charAt(pos[0]);
		if (c == '{') {
			Map map = new LinkedHashMap();
			pos[0]++;
			skipSpace(s, pos);
			if (s.charAt(pos[0]) == '}') {
				pos[0]++;
				return map;
			}
			while (true) {
				skipSpace(s, pos);
				String key = readString(s, pos);
				skipSpace(s, pos);
				expect(s, pos, ':');
				map.put(key, readValue(s, pos));
				skipSpace(s, pos);
				if (s.charAt(pos[0]) == ',') {
					pos[0]++;
					continue;
				}
				expect(s, pos, '}');
				return map;
			}
		}
		if (c == '[') {
			List list = new ArrayList();
			pos[0]++;
			skipSpace(s, pos);
			if (s.charAt(pos[0]) == ']') {
				pos[0]++;
				return list;
			}
			while (true) {
				list.add(readValue(s, pos));
				skipSpace(s, pos);
				if (s.charAt(pos[0]) == ',') {
					pos[0]++;
					continue;
				}
				expect(s, pos, ']');
				return list;
			}
		}
		if (c == '"') return readString(s, pos);
		if (s.startsWith("true", pos[0])) {
			pos[0] += 4;
			return Boolean.TRUE;
		}
		if (s.startsWith("false", pos[0])) {
			pos[0] += 5;
			return Boolean.FALSE;
		}
		if (s.startsWith("null", pos[0])) {
			pos[0] += 4;
			return null;
		}
		int start = pos[0];
		while (pos[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos[0])) != -1) pos[0]++;
		String num = s.substring(start, pos[0]);
		if (num.length() == 0) throw new IllegalArgumentException("JSON: unexpected '" + c + "' at " + start);
		if (num.indexOf('.') == -1 && num.indexOf('e') == -1 && num.indexOf('E') == -1) {
			long l = Long.parseLong(num);
			if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) return (int) l;
			return l;
		}
		return Double.parseDouble(num);
	}

	private static void expect(String s, int[] pos, char c) {
		if (pos[0] >= s.length() || s.charAt(pos[0]) != c)
			throw new IllegalArgumentException("JSON: '" + c + "' expected at " + pos[0]);
		pos[0]++;
	}

	private static String readString(String s, int[] pos) {
		expect(s, pos, '"');
		StringBuilder sb = new StringBuilder();
		while (true) {
			char c = s.charAt(pos[0]++);
			if (c == '"') return sb.toString();
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			c = s.charAt(pos[0]++);
			switch (c) {
			case 'n': sb.append('\n'); break;
			case 'r': sb.append('\r'); break;
			case 't': sb.append('\t'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				sb.append((char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16));
				pos[0] += 4;
				break;
			default: sb.append(c);
			}
		}
	}

	static String toJson(Object value) {
		StringBuilder sb = new StringBuilder();
		writeJson(value, sb);
		return sb.toString();
	}

	private static void writeJson(Object value, StringBuilder sb) {
		if (value == null) {
			sb.append("null");
		} else if (value instanceof Map) {
			sb.append('{');
			Iterator it = ((Map) value).entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				writeJson(String.valueOf(e.getKey()), sb);
				sb.append(':');
				writeJson(e.getValue(), sb);
				if (it.hasNext()) sb.append(',');
			}
			sb.append('}');
		} else if (value instanceof Collection) {
			sb.append('[');
			Iterator it = ((Collection) value).iterator();
			while (it.hasNext()) {
				writeJson(it.next(), sb);
				if (it.hasNext()) sb.append(',');
			}
			sb.append(']');
		} else if (value instanceof Number || value instanceof Boolean) {
			sb.append(value);
		} else {
			String s = value.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
					else sb.append(c);
				}
			}
			sb.append('"');
		}
	}
}
