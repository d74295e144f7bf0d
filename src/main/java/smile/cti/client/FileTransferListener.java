package smile.cti.client;

/**
 * The transfer of a file (see FileInfo).
 */
public interface FileTransferListener {

	void transferStarted(FileInfo file);

	void transferProgress(FileInfo file);

	void transferEnded(FileInfo file);
}
