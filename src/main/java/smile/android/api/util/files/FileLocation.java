package smile.android.api.util.files;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.FileInfo;

/**
 * Where the app keeps its files. The storage directory is the app's files directory, or an
 * app-named folder on external storage while files are shared there
 * (FileUtils.isSaveFileOnExternalStore). Under it: Images, Audio, Video, Documents,
 * ProfileImages and Files. FileUtils resets storageDirectory, filesStorageDirectory and
 * directories when the mode changes, so they are worked out again on the next call.
 */
public class FileLocation {
    public static File storageDirectory;
    public static File filesStorageDirectory;
    public static final Map<String, File> directories = new ConcurrentHashMap<>();

    private static final String IMAGES = "Images";
    private static final String AUDIO = "Audio";
    private static final String VIDEO = "Video";
    private static final String DOCUMENTS = "Documents";
    private static final String PROFILE_IMAGES = "ProfileImages";
    private static final String FILES = "Files";

    private static Context getContext() {
        return ClientSingleton.getApplicationContext();
    }

    public static synchronized File getStorageDirectory() {
        if (storageDirectory == null) {
            if (FileUtils.isSaveFileOnExternalStore(true)) {
                storageDirectory = new File(Environment.getExternalStorageDirectory(), getContext().getString(R.string.app_name));
            } else {
                storageDirectory = getContext().getFilesDir();
            }
        }
        mkdirs(storageDirectory);
        return storageDirectory;
    }

    /**
     * The directory a file of this name belongs in, by its type: audio, video, image, or else
     * the files directory.
     */
    public static File getStorageDirectory(String name) {
        return getDirectoryFor(name, true);
    }

    public static File getImagesStoreDirectory() {
        return getDirectory(IMAGES, true);
    }

    public static File getAudioStoreDirectory() {
        return getDirectory(AUDIO, true);
    }

    public static File getVideoStoreDirectory() {
        return getDirectory(VIDEO, true);
    }

    public static File getDocumentsStoreDirectory() {
        return getDirectory(DOCUMENTS, true);
    }

    public static File getProfileImagesStoreDirectory() {
        return getDirectory(PROFILE_IMAGES, true);
    }

    public static synchronized File getFilesStorageDirectory() {
        if (filesStorageDirectory == null) {
            filesStorageDirectory = getDirectory(FILES, true);
        }
        mkdirs(filesStorageDirectory);
        return filesStorageDirectory;
    }

    public static File getCacheDirectory() {
        File dir = getContext().getCacheDir();
        mkdirs(dir);
        return dir;
    }

    public static File getTempDirectory() {
        File dir = new File(getContext().getCacheDir(), "tmp");
        mkdirs(dir);
        return dir;
    }

    /**
     * The local file for a name; only its last path segment is used. With create the directory
     * is made when missing, without it a missing directory gives null. The file itself is never
     * created.
     */
    public static File getFile(String name, boolean create) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        String fileName = new File(name).getName();
        File dir = getDirectoryFor(fileName, create);
        return dir == null ? null : new File(dir, fileName);
    }

    /**
     * The message's own file when it has one, else where the connector stores it: its server
     * name in the directory of its type.
     */
    public static File getFile(FileInfo fileInfo) {
        if (fileInfo == null) {
            return null;
        }
        if (fileInfo.getFile() != null) {
            return fileInfo.getFile();
        }
        String name = fileInfo.getFilename();
        if (name == null || name.isEmpty()) {
            return null;
        }
        File dir = fileInfo.isAudio() ? getAudioStoreDirectory()
                : fileInfo.isVideo() ? getVideoStoreDirectory()
                : fileInfo.isImage() ? getImagesStoreDirectory()
                : getFilesStorageDirectory();
        return new File(dir, new File(name).getName());
    }

    /**
     * Makes every store directory; true when all exist afterwards.
     */
    public static boolean createDirs() {
        getImagesStoreDirectory();
        getAudioStoreDirectory();
        getVideoStoreDirectory();
        getDocumentsStoreDirectory();
        getProfileImagesStoreDirectory();
        getFilesStorageDirectory();
        return checkDirectories();
    }

    /**
     * True when every store directory exists; nothing is created.
     */
    public static boolean checkDirectories() {
        for (String name : new String[]{IMAGES, AUDIO, VIDEO, DOCUMENTS, PROFILE_IMAGES, FILES}) {
            File dir = getDirectory(name, false);
            if (dir == null || !dir.isDirectory()) {
                return false;
            }
        }
        return true;
    }

    private static File getDirectoryFor(String name, boolean create) {
        if (name != null) {
            if (FileUtils.isAudio(name)) {
                return getDirectory(AUDIO, create);
            } else if (FileUtils.isVideo(name)) {
                return getDirectory(VIDEO, create);
            } else if (FileUtils.isImage(name) != null) {
                return getDirectory(IMAGES, create);
            }
        }
        return getDirectory(FILES, create);
    }

    private static File getDirectory(String name, boolean create) {
        File dir = directories.get(name);
        if (dir == null) {
            dir = new File(getStorageDirectory(), name);
            directories.put(name, dir);
        }
        if (create) {
            mkdirs(dir);
        } else if (!dir.isDirectory()) {
            return null;
        }
        return dir;
    }

    private static void mkdirs(File dir) {
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            ClientSingleton.toLog("FileLocation", "can not create " + dir);
        }
    }
}
