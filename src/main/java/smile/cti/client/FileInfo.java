package smile.cti.client;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import smile.util.ResourceStore;

/**
 * A message that carries a file (types 2 file, 6, 7 cloud file, 13 voice message, 20 MMS), and the
 * state of its transfer. Listeners hear transferStarted when loading starts, transferProgress for
 * each byte count and transferEnded once the file is loaded or the transfer is cancelled.
 */
public class FileInfo extends MessageInfo {
	final static long serialVersionUID = -2803914517660192134L;

	private File file;
	private String filename;
	private long fileLength;
	private long mediaDuration;
	private boolean loaded;
	private Map properties = new HashMap();

	private transient long loadedBytes;
	private transient boolean loading;
	private transient boolean cancelled;
	private transient String errorMessage;
	private transient List<FileTransferListener> listeners;

	public FileInfo() {
	}

	public FileInfo(String id, String senderId, String content, int type, int status, long time) {
		super(id, senderId, content, type, status, time);
	}

	/**
	 * The copy has no transfer listeners and its own properties.
	 */
	public FileInfo clone() throws CloneNotSupportedException {
		FileInfo copy = (FileInfo) super.clone();
		copy.listeners = null;
		copy.properties = new HashMap(properties);
		return copy;
	}

	public File getFile() {
		return file;
	}

	/**
	 * An existing file also gives the length when none is known yet.
	 */
	public void setFile(File file) {
		this.file = file;
		if (file != null && fileLength <= 0 && file.exists()) fileLength = file.length();
	}

	/**
	 * The name of the file on the server. A name set with setFileName wins. An MMS (type 20) names
	 * it in the "content" of its JSON, a cloud file (type 7) is its content. Any other file is
	 * stored as "sender-name", the name being that of the content (or of the local file).
	 */
	public String getFilename() {
		if (filename != null) return filename;
		if (getType() == 20) return getSMSFile();
		if (getType() == 7) return getContent();
		String name = getContent() != null ? new File(getContent()).getName()
				: file != null ? file.getName() : null;
		if (name == null) return null;
		String sender = getSenderId();
		return sender != null && sender.length() > 0 ? sender + '-' + name : name;
	}

	public void setFileName(String filename) {
		this.filename = filename;
	}

	/**
	 * The plain name: that of the local file, else the last part of the server name.
	 */
	public String getFileName() {
		if (file != null) return file.getName();
		String name = getFilename();
		return name == null ? null : name.substring(name.lastIndexOf('/') + 1);
	}

	/**
	 * The local path: the file's, else the content (which may hold a path).
	 */
	public String getFilePath() {
		return file != null ? file.getPath() : getContent();
	}

	public boolean exists() {
		return file != null && file.exists() && file.length() > 0;
	}

	/**
	 * The file link of an MMS (type 20): the "content" of its JSON.
	 */
	public String getSMSFile() {
		return getType() == 20 ? getString("content") : null;
	}

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

	public long getLoadedBytes() {
		return loadedBytes;
	}

	public void setLoadedBytes(long loadedBytes) {
		this.loadedBytes = loadedBytes;
		for (FileTransferListener listener : listeners())
			try {
				listener.transferProgress(this);
			} catch (Exception e) {
				ResourceStore.error(this + ": transferProgress", e);
			}
	}

	public long getMediaDuration() {
		return mediaDuration;
	}

	public void setMediaDuration(long mediaDuration) {
		this.mediaDuration = mediaDuration;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	public void setProperty(String key, Object value) {
		properties.put(key, value);
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Starting a transfer clears an earlier cancel and tells the listeners.
	 */
	public void setLoading(boolean loading) {
		this.loading = loading;
		if (loading) {
			cancelled = false;
			errorMessage = null;
			loadedBytes = 0;
			for (FileTransferListener listener : listeners())
				try {
					listener.transferStarted(this);
				} catch (Exception e) {
					ResourceStore.error(this + ": transferStarted", e);
				}
		}
	}

	/**
	 * The transfer is done: the file is complete.
	 */
	public void setLoaded() {
		loaded = true;
		loading = false;
		if (file != null && file.exists()) {
			fileLength = file.length();
			loadedBytes = fileLength;
		}
		transferEnded();
	}

	/**
	 * The transfer failed or was stopped; getErrorMessage tells why.
	 */
	public void cancel(String errorMessage) {
		cancelled = true;
		loading = false;
		this.errorMessage = errorMessage;
		transferEnded();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	private void transferEnded() {
		for (FileTransferListener listener : listeners())
			try {
				listener.transferEnded(this);
			} catch (Exception e) {
				ResourceStore.error(this + ": transferEnded", e);
			}
	}

	/**
	 * Listeners may remove themselves while being told.
	 */
	private synchronized List<FileTransferListener> listeners() {
		return listeners == null ? new ArrayList<FileTransferListener>() : new ArrayList<FileTransferListener>(listeners);
	}

	public synchronized void addTransfrerListener(FileTransferListener listener) {
		if (listeners == null) listeners = new ArrayList<FileTransferListener>();
		if (listener != null && !listeners.contains(listener)) listeners.add(listener);
	}

	public synchronized void removeTransfrerListener(FileTransferListener listener) {
		if (listeners != null) listeners.remove(listener);
	}

	/**
	 * A preview: the local copy is the server file saved under its name plus ".jpg".
	 */
	public boolean isThumbnail() {
		String name = getFilename();
		return file != null && name != null && file.getName().endsWith(new File(name).getName() + ".jpg");
	}

	/**
	 * Voice messages (type 13) and recordings (".wav").
	 */
	public boolean isSound() {
		return getType() == 13 || hasExtension("wav");
	}

	public boolean isAudio() {
		return isSound() || hasExtension("mp3", "m4a", "aac", "ogg", "oga", "opus", "amr", "flac", "mid", "wma");
	}

	public boolean isVideo() {
		return hasExtension("mp4", "3gp", "mov", "avi", "mkv", "webm", "m4v", "mpg", "mpeg");
	}

	public boolean isImage() {
		return hasExtension("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "heif");
	}

	private boolean hasExtension(String... extensions) {
		String name = getFilename();
		if (name == null) name = getContent();
		if (name == null) return false;
		name = name.toLowerCase();
		for (String ext : extensions)
			if (name.endsWith("." + ext)) return true;
		return false;
	}

	/**
	 * Adds the file length when known.
	 */
	public Map getMap() {
		Map map = super.getMap();
		if (fileLength > 0) map.put("length", fileLength);
		return map;
	}
}
