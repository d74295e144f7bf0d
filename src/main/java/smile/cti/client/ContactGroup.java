package smile.cti.client;

import java.io.File;
import java.util.Map;

/**
 * A group of contacts with its chat: a server map with "id", "name", "sessionid" and
 * "permanent" (a permanent group's chat is found by the group id, another one's by session).
 */
public class ContactGroup {

	private String id;
	private String name;
	private String sessionid;
	private boolean permanent;
	private File imageFile;

	public ContactGroup(Map group) {
		id = (String) group.get("id");
		name = (String) group.get("name");
		sessionid = (String) group.get("sessionid");
		permanent = Boolean.TRUE.equals(group.get("permanent"));
	}

	public String getId() {
		return id;
	}

	public String getSessionId() {
		return sessionid;
	}

	public boolean isPermanent() {
		return permanent;
	}

	public File getImageFile() {
		return imageFile;
	}

	protected void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}

	public String toString() {
		return name != null ? name : id;
	}
}
