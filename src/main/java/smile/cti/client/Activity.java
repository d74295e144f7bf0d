package smile.cti.client;

import java.io.Serializable;
import java.util.Map;

/**
 * A contact activity: a call (type "inbound", "outbound", "missed", "callback"), a task, a
 * comment, a mail... Built from a server map with the keys id, type, userid, sessionid,
 * messageid, serviceid, owner, ownername, subject, comment, channel, url, file, ref, timestart,
 * timestop, timedue, updated (times in ms) and duration (seconds). Activities are equal by id.
 */
public class Activity implements Serializable {
	final static long serialVersionUID = 7741326001238711934L;

	private String id;
	private String type;
	private String userid;
	private String sessionid;
	private String messageid;
	private String serviceid;
	private String ownerid;
	private String ownername;
	private String subject;
	private String comment;
	private String channel;
	private String url;
	private String file;
	private String ref;
	private long timestart;
	private long timestop;
	private long timedue;
	private long updated;
	private long duration;

	public Activity(String type) {
		this.type = type;
		timestart = System.currentTimeMillis();
	}

	public Activity(Map attribs) {
		id = string(attribs, "id");
		type = string(attribs, "type");
		userid = string(attribs, "userid");
		sessionid = string(attribs, "sessionid");
		messageid = string(attribs, "messageid");
		serviceid = string(attribs, "serviceid");
		ownerid = string(attribs, "owner");
		ownername = string(attribs, "ownername");
		subject = string(attribs, "subject");
		comment = string(attribs, "comment");
		channel = string(attribs, "channel");
		url = string(attribs, "url");
		file = string(attribs, "file");
		ref = string(attribs, "ref");
		timestart = number(attribs, "timestart");
		timestop = number(attribs, "timestop");
		timedue = number(attribs, "timedue");
		updated = number(attribs, "updated");
		duration = number(attribs, "duration");
	}

	private static String string(Map map, String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * Numbers may come as Integer, Long or numeric strings; missing ones are 0.
	 */
	private static long number(Map map, String key) {
		Object value = map.get(key);
		if (value instanceof Number) return ((Number) value).longValue();
		if (value != null) {
			try {
				return Long.parseLong(value.toString().trim());
			} catch (NumberFormatException e) {
			}
		}
		return 0;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setUserId(String userid) {
		this.userid = userid;
	}

	public String getSessionId() {
		return sessionid;
	}

	public void setSessionId(String sessionid) {
		this.sessionid = sessionid;
	}

	public String getMessageId() {
		return messageid;
	}

	public String getServiceId() {
		return serviceid;
	}

	public String getOwnerId() {
		return ownerid;
	}

	public String getOwnerName() {
		return ownername;
	}

	public void setOwnerName(String ownername) {
		this.ownername = ownername;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getChannel() {
		return channel;
	}

	/**
	 * The link of the application that handled the activity.
	 */
	public String getApplicationUrl() {
		return url;
	}

	/**
	 * The server path of a call recording.
	 */
	public String getFile() {
		return file;
	}

	public String getRef() {
		return ref;
	}

	public long getTimestart() {
		return timestart;
	}

	public void setTimestart(long timestart) {
		this.timestart = timestart;
	}

	public void setTimestop(long timestop) {
		this.timestop = timestop;
	}

	public long getTimedue() {
		return timedue;
	}

	public void setTimedue(long timedue) {
		this.timedue = timedue;
	}

	/**
	 * The last change, else the start.
	 */
	public long getLastUpdatedTime() {
		return updated > 0 ? updated : timestart;
	}

	/**
	 * In ms: the given duration, else the time from start to stop, else 0.
	 */
	public long getAssignedDuration() {
		if (duration > 0) return duration * 1000;
		return timestop > timestart ? timestop - timestart : 0;
	}

	public boolean equals(Object obj) {
		if (obj == this) return true;
		return obj instanceof Activity && id != null && id.equals(((Activity) obj).id);
	}

	public int hashCode() {
		return id == null ? System.identityHashCode(this) : id.hashCode();
	}

	public String toString() {
		return type + (subject != null ? " " + subject : "") + (comment != null ? " (" + comment + ")" : "");
	}
}
