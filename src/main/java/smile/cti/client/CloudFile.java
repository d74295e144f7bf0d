package smile.cti.client;

import java.io.File;

/**
 * A file kept by the server (see getFiles): the local file of that name in dir, with the size
 * and time the server reports. Its resource name is the server id.
 */
public class CloudFile extends File {
	final static long serialVersionUID = 1850274650021730047L;

	private final String resource;
	private final String owner;
	private final boolean own;
	private long size = -1;
	private long timestamp;

	public CloudFile(File dir, String id, String owner, boolean own) {
		super(dir, id);
		this.resource = id;
		this.owner = owner;
		this.own = own;
	}

	public String getResourceName() {
		return resource;
	}

	public String getOwner() {
		return owner;
	}

	public boolean isOwn() {
		return own;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp == null ? 0 : timestamp;
	}

	/**
	 * The server's size until the file is here.
	 */
	public long length() {
		return exists() || size < 0 ? super.length() : size;
	}

	public long lastModified() {
		return exists() || timestamp == 0 ? super.lastModified() : timestamp;
	}
}
