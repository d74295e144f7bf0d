/*
 * Turns content and document Uris into local file paths or local copies, and hands the resulting
 * files to chat transfer or to SMS/MMS sending. The main path runs sendFile(Uri) on the thread
 * pool, then getPath, which picks a strategy by provider authority using getDocumentId,
 * getDataColumn and getFileNameFromMediaStore; when that yields nothing, loadFromDrive copies the
 * stream; finally sendFile(File) rotates images by EXIF and routes the file. Other helpers
 * classify names by extension, copy and move files between storage directories, and delete files
 * or directory contents through Gutmann. The static flag isDirectoriesCreated makes setDirs push
 * directory locations into the ClientConnector once, until refreshDirectories clears it.
 */
package smile.android.api.util.files;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import smile.android.api.R;
import smile.android.api.audio.AudioCaller;
import smile.android.api.client.ClientSettings;
import smile.android.api.client.ClientUtils;
import smile.android.api.client.Foreground;
import smile.android.api.mainclasses.ClientApplication;
import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.MyAction;
import smile.android.api.util.loaders.ContentLoaderQueue;
import smile.android.api.util.secure.securedelete.Gutmann;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;
import smile.cti.client.SessionInfo;

/**
 * Almost all members are static; deleteImage, callBroadCast and getMimeType are instance methods
 * and need an object.
 */
public class FileUtils {

    /**
     * Type codes accepted by getOutputMediaFile; any other value makes it return null.
     */
    public static final int MEDIA_TYPE_IMAGE = 1;
    private static final int MEDIA_TYPE_VIDEO = 2;

    public static final String PROVIDER_INTERFACE = "android.content.action.DOCUMENTS_PROVIDER";
    /**
     * Path segment names matched by isDocumentUri and getDocumentId: document Uris look like
     * /document/{id} or /tree/{treeId}/document/{id}.
     */
    private static final String PATH_DOCUMENT = "document";
    private static final String PATH_TREE = "tree";
    private static final String PATH_IMAGES = "images";

    /**
     * isImage tries these in order and returns the first that matches after a dot, so order
     * decides which suffix is reported.
     */
    private static final String[] IMAGE_FILE_SUFFIXES = new String[] {"png",
            "gif", "jpg", "jpeg", "bmp", "ico", "cur", "xbm", "heic"};

    /**
     * Thumbnail names are an image extension followed by ".jpg", for example "photo.png.jpg";
     * isThumbnailImage matches on these.
     */
    private static final String[] THUMBNAILS_IMAGE_SUFFIXES = new String[] {
            "png.jpg", "gif.jpg", "jpg.jpg", "jpeg.jpg", "bmp.jpg", "ico.jpg",
            "cur.jpg", "xbm.jpg"};

    private static final String[] VIDEO_FILE_SUFFIXES = new String[] {"3gp",
            "mp3", "mp4", "mkv", "mov"};

    /**
     * Returns a local filesystem path for the Uri, or null when no strategy produces one; document
     * Uris are handled first, then plain content Uris, then file Uris.
     */
    @Nullable
    public static String getPath(final Context context, final Uri uri) {

        String path = null;
        // DocumentProvider
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                // Example: document id "primary:DCIM/a.jpg" splits into "primary" and
                // "DCIM/a.jpg", giving <external storage>/DCIM/a.jpg; ids on any volume other than
                // "primary" leave path null.
                final String docId = getDocumentId(uri);
                if (docId != null) {
                    final String[] split = docId.split(":", -1);
                    final String type = split[0];

                    if ("primary".equalsIgnoreCase(type)) {
                        path = Environment.getExternalStorageDirectory() + "/"
                                + split[1];
                    }
                }
            }
            // DownloadsProvider
            else if (isDownloadsDocument(uri)) {

                final String docId = getDocumentId(uri);

                if (docId != null) {
                    // -1 serves as the "did not parse" marker, so a document id of exactly "-1"
                    // also takes the fallback branch.
                    long id = -1;

                    try {
                        id = Long.valueOf(docId);
                    } catch (Exception e) {

                    }

                    if (id != -1) {
                        final Uri contentUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"),
                                Long.valueOf(docId));
                        path = getDataColumn(context, contentUri, null, null);
                    } else {
                        path = getDataColumn(context, uri, null, null);
                    }
                }
            }
            // MediaProvider
            else if (isMediaDocument(uri)) {
                // Media documents carry ids like "image:42"; getFileNameFromMediaStore maps the
                // type to a MediaStore collection and looks up that row.
                path = getFileNameFromMediaStore(uri);
            }
        }
        // MediaStore (and general)
        else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = getDataColumn(context, uri, null, null);
        }
        // File
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        }
        ClientSingleton.toLog("FileUtils", "sendFile path getPath fileName=" + path);
        // Last resort when no path was found but the Uri path ends in an image extension: the
        // bitmap is decoded through MediaStore and written to a new temp file in the cache
        // directory, whose path is returned.
        if (path == null && isImage(uri.getPath()) != null) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(context.getApplicationContext().getContentResolver(), uri);
                if (bitmap != null) {
                    // createTempFile adds its own random part to the timestamp prefix, so two
                    // calls in the same millisecond still get distinct files.
                    File file = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".jpg", FileLocation.getCacheDirectory());
                    file = getFileFromImage(context, file, bitmap);
                    ClientSingleton.toLog("FileUtils", "sendFile path getPath file.exists=" + file.exists());
                    if (file.exists()) {
                        ClientSingleton.toLog("FileUtils", "sendFile path getPath file.length=" + file.length());
                    }
                    path = file.getPath();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return path;
    }

    /**
     * Copies the content behind the Uri into app storage under the provider's display name and
     * returns that File; it returns null only when an exception escapes the setup block.
     */
    public static File loadFromDrive(Context context, Uri uri) {
        ClientSingleton.toLog("loadFromDrive","uri="+uri);

        ContentResolver contentResolver =
                context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        /*
        * Get the column indexes of the data in the Cursor,
        * * move to the first row in the Cursor, get the data,
        * * and display it.
        * */
        int nameIndex = 0;
        int sizeIndex = 0;
        String name = null;
        long total = 0;
        long size = 0;

        // Only the first row is read; size is used only for logging and does not limit the copy.
        if (cursor != null) {
            nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);

            ClientSingleton.toLog("loadFromDrive","returnCursor="+cursor);
            if (cursor.moveToFirst()) {
                name = cursor.getString(nameIndex);
                size = cursor.getLong(sizeIndex);
            }
            cursor.close();
        }
        // Keeping only the last path component and rejecting "", "." and ".." keeps the name
        // inside the storage directory; for example "../../x.pdf" becomes "x.pdf".
        if (name != null) {
            name = new File(name).getName();
            if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
                name = null;
            }
        }
        ClientSingleton.toLog("loadFromDrive","fileName="+name+" size="+size);
        File file = null;
        if (name != null) {
            InputStream input = null;
            OutputStream output = null;
            try {
                file = new File(FileLocation.getStorageDirectory(name),name);
                ClientSingleton.toLog("loadFromDrive","file="+file);
                try {
                    try {
                        // Persisting the grant fails with SecurityException when the Uri was not
                        // granted persistably; that is caught so the one-time read still proceeds.
                        context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    input = context.getContentResolver().openInputStream(uri);
                    ClientSingleton.toLog("loadFromDrive"," input="+input.available());
                    output = new FileOutputStream(file);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // When opening either stream failed, output stays null and nothing is copied, but
                // the File object is still returned, so callers check exists() before using it.
                if (output != null) {
                    try {
                        try {
                            byte[] buf = new byte[4 * 1024]; // or other buffer size
                            int read;
                            while ((read = input.read(buf)) != -1) {
                                output.write(buf, 0, read);
                                total += buf.length;
                            }
                            output.flush();
                        } finally {
                            output.close();
                        }
                        ClientSingleton.toLog("loadFromDrive"," output="+total);
                    } catch (Exception ex) {
                        ClientApplication.errorToLog(ex);
                    }
                }
                ClientSingleton.toLog("loadFromDrive","done file="+file+" exists = "+file.exists()+" length = "+file.length());
            } catch (Exception ex) {
                ClientApplication.errorToLog(ex);
                return null;
            } finally {
                // The input stream is closed here whether the copy succeeded, failed or returned
                // early.
                closeQuietly(input);
            }
        }
        return file;
    }

    /**
     * Reads the legacy "_data" column from the first row; returns null when the query yields no
     * row, the column is absent or any exception is raised, and the cursor is closed in every
     * case.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Purely structural check on path segments, with no provider lookup: /document/{id} (two
     * segments) or /tree/{tree}/document/{id} (four segments) count as document Uris.
     */
    public static boolean isDocumentUri(final Context context, final Uri uri) {
        final List<String> paths = uri.getPathSegments();
        if (paths.size() == 2 && PATH_DOCUMENT.equals(paths.get(0))) {
            // document
            return true;
        }
        return paths.size() == 4
                && PATH_TREE.equals(paths.get(0))
                && PATH_DOCUMENT.equals(paths.get(2));
    }

    /**
     * Example: /tree/X/document/Y gives "Y", /document/Y gives "Y", and a four-or-more segment
     * path whose second segment is "images" gives its fourth segment; every other shape gives
     * null.
     */
    public static String getDocumentId(Uri documentUri) {
        final List<String> paths = documentUri.getPathSegments();
        ClientSingleton.toLog("FileUtils","getDocumentId paths="+paths);
        if (paths.size() >= 4) {
            if (PATH_TREE.equals(paths.get(0))
                    && PATH_DOCUMENT.equals(paths.get(2))) {
                return paths.get(3);
            } else if (PATH_IMAGES.equals(paths.get(1))) {
                return paths.get(3);
            } else {
                return null;
            }
        } else if (paths.size() == 2 && PATH_DOCUMENT.equals(paths.get(0))) {
            // document
            return paths.get(1);
        }
        return null;
    }

    /**
     * Reads the whole stream one byte at a time, casting each byte to a char, and only logs the
     * result; a stream that cannot be opened ends the method silently.
     */
    public static void readVCardFile(Uri uri) {
        ContentResolver contentResolver = ClientSingleton.getClassSingleton().getContentResolver();
        InputStream in = null;
        try {
            in = contentResolver.openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (in == null) {
            return;
        }

        StringBuffer buf = new StringBuffer();
        int ch;
        try {
            while ((ch = in.read()) != -1) {
                buf.append((char) ch);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
        }
        Log.i("TAG", "data: " + new String(buf));
    }

    /**
     * Each of these authority checks is an exact string comparison, so a Uri with no authority
     * returns false.
     */
    public static boolean isStorageDocument(Uri uri) {
        return "com.google.android.apps.docs.storage".equals(uri.getAuthority());
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isMyMediaDocument(Uri uri) {
        return "smile.m1project.images".equals(uri.getAuthority());
    }

    /**
     * Create a file Uri for saving an image or video
     */
    public static Uri getOutputMediaFileUri(int type) throws Exception {
        return ClientSingleton.getClassSingleton().getUriFromFile(getOutputMediaFile(type));
    }

    /**
     * Create a File for saving an image or video
     */
    private static File getOutputMediaFile(int type){
        // Media goes into <public Pictures>/<app_name>, created on first use; a failing mkdirs
        // makes the method return null.
        final String appName = ClientSingleton.getApplicationContext().getString(R.string.app_name);

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), appName);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }

    /**
     * Copies the whole source through FileChannel.transferTo, replacing any content of destFile;
     * both channels are closed in finally even when the transfer throws.
     */
    private static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;
        source = new FileInputStream(sourceFile).getChannel();
        try {
            destination = new FileOutputStream(destFile).getChannel();
            source.transferTo(0, source.size(), destination);
            Log.e("FileUtils", "+inChannel.size()=" + source.size() + " outChannel.size()=" + destination.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

    /**
     * Returns the resolved path only when FileLocation.getFile yields a file that already exists;
     * otherwise null.
     */
    @Nullable
    public static String getCheckFilePath(@NonNull Context context, @NonNull String url) {
        File file = FileLocation.getFile(url, false);
        if (file != null && file.exists()) {
            return file.toString();
        }
        return null;
    }

    /**
     * Rotates synchronously. It then posts a MediaStore lookup of the newest image to the main
     * looper. If that image was taken within the last 15 seconds, the rotated photo is copied over that
     * entry's file. The method returns before the posted work runs.
     */
    public static File rotateAndSavePhoto(Context context, File tempphoto) throws Exception {
        final File photo = rotatePhoto(tempphoto);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE};
                    CursorLoader cursorLoader = new CursorLoader(ClientSingleton.getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                    // loadInBackground runs the query synchronously, here on the main thread
                    // because the Runnable was posted to the main looper.
                    Cursor cursor = cursorLoader.loadInBackground();
                    String path = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN);
                            // DATE_TAKEN is in epoch milliseconds; an image taken 10 s ago keeps
                            // its path, one taken 20 s ago clears it, so nothing is overwritten.
                            long date = cursor.getLong(columnIndex);
                            long interval = 15000L;// интервал 15 секунды
                            if ((System.currentTimeMillis() - date) > interval) {
                                path = null;
                            }
                        }
                        cursor.close();
                    }
                    if (path != null) {
                        File file = new File(path);
                        if (!file.exists())
                            file.createNewFile();
                        // The rotated bytes replace the content of the newest MediaStore image
                        // file.
                        copyFile(photo, file);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return photo;
    }

    /**
     * Looks through each DCIM subfolder for its most recently modified file; fileNew is reassigned
     * per non-empty folder, so it ends as the newest file of the last such folder in listing
     * order, and is returned only if modified under 60 s ago.
     */
    private static String findRecentDcimPhotoPath() {
        String photoPath = null;
        try {
            File dcimDir = new File(Environment.getExternalStorageDirectory() + File.separator + "DCIM");
            File[] dirbucket = dcimDir.listFiles();
            File fileNew = null;
            for (File folder : dirbucket) {
                if (folder.listFiles().length != 0) {
                    File file = folder.listFiles()[0];
                    for (File obj1 : folder.listFiles()) {
                        if (file.lastModified() < obj1.lastModified()) {
                            file = obj1;
                        }
                    }
                    fileNew = file;
                }
            }
            if (fileNew != null) {
                long interval = 60000;// интервал 1 минута
                if ((System.currentTimeMillis() - fileNew.lastModified()) < interval) {
                    photoPath = fileNew.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return photoPath;
    }

    /**
     * The media rescan is triggered only when Gutmann deletion reports success.
     */
    public void deleteImage(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (deleteFile(file)) {
                callBroadCast();
            }
        }
    }

    /**
     * From API 14 the external storage root is rescanned with a no-op completion callback; on
     * older releases a MEDIA_MOUNTED broadcast for that root is sent instead.
     */
    public void callBroadCast() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MediaScannerConnection.scanFile(ClientSingleton.getApplicationContext(), new String[]{Environment.getExternalStorageDirectory().toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                }
            });
        } else {
            ClientSingleton.getApplicationContext().sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
                    + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Resolves the target through FileLocation.getFile with its second argument true before
     * writing the bitmap.
     */
    public static File getFileFromImage(Context context, String filename, Bitmap bm) throws Exception {
        File file = FileLocation.getFile(filename, true);
        return getFileFromImage(context, file, bm);
    }

    /**
     * The whole bitmap is PNG-compressed into memory first and then written in one call; the
     * quality argument is ignored by the platform for the lossless PNG format.
     */
    public static File getFileFromImage(Context context, File file, Bitmap bm) throws Exception {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.PNG, 0, bytearrayoutputstream);
        byte[] byteArray = bytearrayoutputstream.toByteArray();

        FileOutputStream fileoutputstream = new FileOutputStream(file);
        fileoutputstream.write(byteArray);
        fileoutputstream.flush();
        fileoutputstream.close();
        return file;
    }

    /**
     * Writes the bytes to the file resolved from filename and marks it deleteOnExit; any exception
     * is logged and null is returned.
     */
    public static File getFileFromByteArray(Context context, byte[] bArr, String filename) {
        File file = null;
        try {
            file = FileLocation.getFile(filename, false);
            if (file == null || !file.exists()) {
                file.createNewFile();
            }
            file.deleteOnExit();
            FileOutputStream fileoutputstream = new FileOutputStream(file);
            fileoutputstream.write(bArr);
            fileoutputstream.flush();
            fileoutputstream.close();
        } catch (Exception ex) {
            ClientApplication.errorToLog(ex);
            file = null;
        }
        return file;
    }

    /**
     * Copies an asset into the audio store under its base name, for example "sounds/ring.wav"
     * becomes "ring.wav", replacing any earlier copy on each call.
     */
    public static File getWavFileFromAssets(String fileName) {
        final Context context = ClientSingleton.getApplicationContext();
        File file = null;
        if (fileName != null) {
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = context.getAssets().open(fileName);

                ClientSingleton.toLog("ClientUtils", "RingIn fileName=" + fileName);
                String filename = fileName.substring(fileName.lastIndexOf("/") + 1);
                ClientSingleton.toLog("ClientUtils", "RingIn filename=" + filename);
                file = new File(FileLocation.getAudioStoreDirectory(), filename);
                ClientSingleton.toLog("ClientUtils", "RingIn file=" + file);
                file.deleteOnExit();
            } catch (Exception ex) {
                ClientApplication.errorToLog(ex);
                return null;
            }
            try {
                outputStream = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[4 * 1024]; // or other buffer size
                    int read;
                    while ((read = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, read);
                    }
                    outputStream.flush();
                } finally {
                    outputStream.close();
                }
            } catch (Exception ex) {
                ClientApplication.errorToLog(ex);
            }
            try {
                if (inputStream != null)
                    inputStream.close();
            } catch (Exception ex) {
                ClientApplication.errorToLog(ex);
                return null;
            }
        }
        return file;
    }

    /**
     * Converts the stored file path to a Uri through getUriFromFile and resolves it via the
     * MediaStore lookup; both overloads synchronize on the class.
     */
    public synchronized static String getFileNameFromMediaStore(FileInfo itemmessage) throws Exception {
        File file = new File(itemmessage.getFilePath());
        Uri uri = ClientSingleton.getClassSingleton().getUriFromFile(file);
        return getFileNameFromMediaStore(uri);
    }

    /**
     * Example: document id "image:42" selects the Images collection and queries _id=42 for its
     * _data path; "video" and "audio" select their collections, other types use Downloads on API
     * 29+, and below 29 no collection is chosen and null is returned.
     */
    private synchronized static String getFileNameFromMediaStore(Uri uri) {
        String fileName = null;
        final String documentId = getDocumentId(uri);
        ClientSingleton.toLog("FileUtils", "getFileNameFromMediaStore uri=" + uri + " docId=" + documentId);
        if (documentId != null) {
            final String[] split = documentId.split(":");
            final String type = split[0];
            Uri contentUri = null;
            if ("image".equals(type)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(type)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(type)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                contentUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            }

            final String selection = "_id=?";
            final String[] selectionArgs = new String[]{
                    split[1]
            };
            if (contentUri != null)
                fileName = getDataColumn(ClientSingleton.getApplicationContext(), contentUri, selection, selectionArgs);
        }
        return fileName;
    }

    /**
     * The raw resource is copied only once. An existing file at user.home/rawPath is returned
     * without checking its content. On an IOException the partial file is deleted and the File is
     * returned anyway.
     */
    public static File getFileFromRaw(Context context, String rawPath, int resId) {
        String homePath = System.getProperty("user.home");
        File file = new File(homePath + File.separator + rawPath);
        if (file.exists()) return file;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = context.getResources().openRawResource(resId);
            out = new FileOutputStream(file);
            byte[] buff = new byte[1024];
            int read = 0;
            while ((read = in.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            ClientApplication.errorToLog(e);
            closeQuietly(out);
            closeQuietly(in);
            file.delete();
        }
        return file;
    }

    /**
     * Null is accepted, and an IOException from close is discarded so cleanup never throws.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Returns the matched extension without its dot, for example "A.JPEG" gives "jpeg", or null
     * when none matches; Locale.ROOT keeps lower-casing independent of the device language, such
     * as the Turkish dotted and dotless i.
     */
    public static String isImage(String filename) {
        for (int i = 0; i < IMAGE_FILE_SUFFIXES.length; i++) {
            if (filename.toLowerCase(Locale.ROOT).endsWith("." + IMAGE_FILE_SUFFIXES[i])) {
                return IMAGE_FILE_SUFFIXES[i];
            }
        }
        return null;
    }

    /**
     * Example: "x.png.jpg" matches, while a plain "x.jpg" does not because it would need
     * ".jpg.jpg"; lower-casing here uses the default locale.
     */
    public static boolean isThumbnailImage(String filename) {
        for (int i = 0; i < THUMBNAILS_IMAGE_SUFFIXES.length; i++) {
            if (filename.toLowerCase().endsWith("." + THUMBNAILS_IMAGE_SUFFIXES[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * The extension is everything after the last dot; a name with no dot passes the whole name,
     * because lastIndexOf returns -1 and the substring starts at 0. True when the mime type from
     * MimeTypeUtil contains "audio".
     */
    public static boolean isAudio(String filename) {

        boolean isAudio = false;

        String strType = null;

        // determine mime type
        strType = MimeTypeUtil.getType(filename.substring(filename.lastIndexOf(".") + 1));

        isAudio = strType != null && strType.indexOf("audio") != -1;

        return isAudio;
    }

    /**
     * Checks the extension only; the file content is not examined.
     */
    public static boolean isGif(String filename) {
        return filename.toLowerCase(Locale.ROOT).endsWith(".gif");
    }

    public static boolean isGif(File f) {
        FileInputStream fi;
        try {
            fi = new FileInputStream(f);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int k;
            while ((k = fi.read(buffer)) != -1) {
                os.write(buffer, 0, k);
            }
            fi.close();
            byte[] b = os.toByteArray();
            InputStream is = new BufferedInputStream(new ByteArrayInputStream(b));
            URLConnection.guessContentTypeFromStream(is);
            is.close();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The name is lower-cased before the extension is taken, then any mime type containing "video"
     * counts.
     */
    public static boolean isVideo(String filename) {
        filename = filename.toLowerCase(Locale.ROOT);

        boolean isVideo = false;
        String strType = null;

        // determine mime type
        strType = MimeTypeUtil.getType(filename.substring(filename.lastIndexOf(".") + 1));

        isVideo = strType != null && strType.contains("video");

        return isVideo;
    }

    /**
     * Content Uris ask the ContentResolver; all others derive the type from the Uri string's
     * extension through MimeTypeMap, which can yield null.
     */
    private String getMimeType(Uri uri) {
        String mimeType;
        if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver cr = ClientSingleton.getApplicationContext().getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension.toLowerCase());
        }
        return mimeType;
    }

    /**
     * Runs on the thread pool: wipes the contents of the external <app_name> folder, recreates the
     * store directories, then removes the ClientSettings entry keyed by the id of each message of
     * type 2 in every session.
     */
    public static void clearStoreDirectories() {
        ThreadPoolManager.getInstance().execute(() -> {
            String appName = ClientSingleton.getApplicationContext().getString(R.string.app_name);
            File storagedirectory = new File(Environment.getExternalStorageDirectory(), appName);
            if (storagedirectory.exists()) {
                try {
                    trimGutDirectory(storagedirectory);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Directories are recreated after the wipe so later writes find them present.
            FileLocation.createDirs();
            ClientSingleton.getClassSingleton().getSessiontInfosStream().forEach(sessionInfo -> {
                sessionInfo.getMessages().stream().filter(itemmessage -> itemmessage.getType() == 2).forEach(info -> ClientSettings.removeParameter(info.getId()));
            });
        });
    }

    /**
     * True only when the global external-storage flag is set and WRITE_EXTERNAL_STORAGE is
     * granted; any exception during the check yields false.
     */
    public static boolean isSaveFileOnExternalStore(boolean b) {
        try {
            return ClientApplication.SHARE_TO_EXTERNAL_STORE && (ContextCompat.checkSelfPermission(ClientSingleton.getApplicationContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setSaveFileOnExternalStore(boolean mode, final String authority) {
        ClientSingleton.toLog("FileUtils", "setSaveFileOnExternalStore mode=" + mode);
        // The thread is created but not started here.
        new Thread(() -> {
            // Old directory locations are captured before the storage caches are reset, so files
            // can be moved from where they were.
            final File profileImagesStoreDirectory = FileLocation.getProfileImagesStoreDirectory();
            final File imagesStoreDirectory = FileLocation.getImagesStoreDirectory();
            final File audioStoreDirectory = FileLocation.getAudioStoreDirectory();
            final File videoStoreDirectory = FileLocation.getVideoStoreDirectory();
            final File documentsStoreDirectory = FileLocation.getDocumentsStoreDirectory();
            FileLocation.storageDirectory = null;
            // The previous mode comes from the connector property "keySaveOnExternal", falling
            // back to the global flag when the property is unset.
            boolean oldMode = ClientSingleton.getClassSingleton().getClientConnector().getProperty("keySaveOnExternal") != null ? (boolean) ClientSingleton.getClassSingleton().getClientConnector().getProperty("keySaveOnExternal") : ClientApplication.SHARE_TO_EXTERNAL_STORE;

            // Migration runs unless both old and new mode are external and the directories check
            // passes; for example old=false, new=true migrates, while old=true, new=true with
            // valid directories does nothing.
            if (!(oldMode && mode) || !FileLocation.checkDirectories()) {
                final Context context = ClientSingleton.getApplicationContext();
                try {
                    ClientSingleton.getClassSingleton().getClientConnector().setProperty("keySaveOnExternal", mode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The new mode is set and the cached directories cleared before createDirs, so the
                // getters below return the new locations.
                ClientApplication.SHARE_TO_EXTERNAL_STORE = mode;
                ClientSingleton.getClassSingleton().refreshDirrectiries();
                FileLocation.directories.clear();
                FileLocation.filesStorageDirectory = null;
                FileLocation.createDirs();
                // Files are moved into the new locations first, then the old directories are wiped
                // through Gutmann.
                moveFiles(profileImagesStoreDirectory, FileLocation.getProfileImagesStoreDirectory());
                moveFiles(imagesStoreDirectory, FileLocation.getImagesStoreDirectory());
                moveFiles(audioStoreDirectory, FileLocation.getAudioStoreDirectory());
                moveFiles(videoStoreDirectory, FileLocation.getVideoStoreDirectory());
                moveFiles(documentsStoreDirectory, FileLocation.getDocumentsStoreDirectory());
                trimGutDirectory(profileImagesStoreDirectory);
                trimGutDirectory(imagesStoreDirectory);
                trimGutDirectory(audioStoreDirectory);
                trimGutDirectory(videoStoreDirectory);
                trimGutDirectory(documentsStoreDirectory);

                // When switching to internal storage, the external <app_name> folder is wiped as
                // well.
                if(!ClientApplication.SHARE_TO_EXTERNAL_STORE) {
                    String appName = ClientSingleton.getApplicationContext().getString(R.string.app_name);
                    File storagedirectory = new File(Environment.getExternalStorageDirectory(), appName);
                    if (storagedirectory.exists()) {
                        try {
                            trimGutDirectory(storagedirectory);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Notifying the roots Uri of the given documents authority lets document pickers
                // refresh the listed roots.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    Uri rootsUri = DocumentsContract.buildRootsUri(authority);
                    context.getContentResolver().notifyChange(rootsUri, null);
                }
                // setDirs pushes directories only while isDirectoriesCreated is false, so this
                // call has effect only after refreshDirectories has cleared the flag.
                setCreatedDirs();
                ClientSingleton.getClassSingleton().getClientConnector().getUserInfo(true);
            }
        });
    }

    /**
     * Processes only the top-level entries; each one is handed to its own thread, so the logged
     * count is of moves started, not finished.
     */
    private static void moveFiles(File fromDir, File toDir) {
        if (fromDir == null || toDir == null) return;
        File[] files = fromDir.listFiles();
        if (files == null || files.length == 0) return;
        int i = 0;
        for (int k = 0; k < files.length; k++) {
            File file = new File(toDir, files[k].getName());
            moveFile(files[k], file);
            i++;
        }
        ClientSingleton.toLog("FileUtils", "move " + i + " files to " + toDir.toString());
    }

    private static void moveFile(File src, File dst) {
        moveFile(null, src, dst);
    }

    /**
     * Starts a new thread and returns at once; the move finishes later on that thread.
     */
    private static void moveFile(final FileInfo fileInfo, final File src, final File dst) {
        Thread th = new Thread(new Runnable() {

            public void run() {
                move(fileInfo, src, dst);
            }
        });
        th.start();
    }

    /**
     * Copies only when the destination does not exist yet; whenever the destination exists
     * afterwards, whether just copied or already there, the provider is notified, the source is
     * Gutmann-deleted and the FileInfo is pointed at the destination with its type unchanged.
     */
    private static void move(FileInfo fileInfo, File src, File dst) {
        ClientSingleton.toLog("FileLocation", "moveFile dst=" + dst);
        ClientSingleton.toLog("FileLocation", "moveFile src=" + src);
        if (dst == null) {
            try {
                dst.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dst != null && src != null) {
            ClientSingleton.toLog("FileLocation", "moveFile dst.exists()=" + dst.exists());
            if (!dst.exists()) {

                try {
                    copyFile(src, dst);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (dst != null && dst.exists()) {
            ClientSingleton.toLog("FileLocation", "moveFile dst.exists()=" + dst.exists() + " " + dst.length());
            ContentLoaderQueue.providerNotification(dst);
            Gutmann.deleteFile(src);
            if (fileInfo != null) {
                fileInfo.setContent(dst.getAbsolutePath(), fileInfo.getType());
            }
        }
    }

    /**
     * Runs the move on a dedicated single-thread executor and blocks on get() until it completes;
     * exceptions escaping move surface as ExecutionException, and the executor is shut down either
     * way.
     */
    public static void moveTmpFile(final File src, final File dst) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            executor.submit(() -> {
                move(null, src, dst);
            }).get();
        } finally {
            executor.shutdown();
        }
        Log.e("FileUtils", "moveTmpFile done");
    }

    /**
     * Returns immediately; the Gutmann deletion runs on the thread pool.
     */
    public static void trimCache(final File dir) {
        ThreadPoolManager.getInstance().execute(() -> trimGutDirectory(dir));
    }

    public static void sendFile(File file, final SessionInfo session, int attachmentType) {
        sendFile(file, session, attachmentType, false);
    }

    /**
     * A null or missing file does nothing. Images and videos are registered through
     * ClientUtils.sentImage under their Uri string, images are then rotated per EXIF (which can
     * replace the file with a rotated copy in the images store), and the file goes to the SMS/MMS
     * shell when the session cannot chat, otherwise to the transfer queue.
     */
    public static void sendFile(File file, final SessionInfo session, int attachmentType, boolean isSendMMS) {
        ClientSingleton.toLog("FileUtils", "sendFile file=" + file + " isSendMMS=" + !session.canChat());
        if (file != null && file.exists()) {
            if (isImage(file.getAbsolutePath()) != null || isVideo(file.getAbsolutePath())) {
                try {
                    final String filename = ClientSingleton.getClassSingleton().getUriFromFile(file).toString();
                    ClientUtils.sentImage(file, filename);
                } catch (Exception ex) {
                    ClientApplication.errorToLog(ex);
                }
                if (isImage(file.getAbsolutePath()) != null) {
                    try {
                        file = rotatePhoto(file);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            if (!session.canChat()) {
                AudioCaller.sendShellSmsMms(Foreground.currentResumedActivity, session, file, isSendMMS, attachmentType);
            } else {
                ClientSingleton.getClassSingleton().getSessionInfoFileTransferListener().addFileToSend(session, file, attachmentType);
            }
        }
    }

    public static void sendFile(final Uri uri, final SessionInfo session, final int attachmentType) {
        sendFile(uri, session, false, attachmentType);
    }

    public static void sendFile(final Uri uri, final SessionInfo session, boolean isSendMMS, final int attachmentType) {
        sendFile(null, null, uri, session, isSendMMS, attachmentType);
    }

    /**
     * onAttach runs on the caller's thread before any work; resolution and sending run on the
     * thread pool, and onLoaded runs there afterwards even when no file was found.
     */
    public static void sendFile(MyAction onAttach, MyAction onLoaded, final Uri uri, final SessionInfo session, boolean isSendMMS, final int attachmentType) {
        if (onAttach != null)
            onAttach.execute();
        ThreadPoolManager.getInstance().execute(() -> {
            ClientSingleton.toLog("FileUtils", "sendFile start ");
            File file = null;
            try {
                // Uris with this photos-content prefix are read as a stream into a temp .jpg
                // instead of being resolved to a path.
                if (uri.toString().startsWith("content://com.google.android.apps.photos.content")) {
                    try {
                        InputStream is = ClientSingleton.getClassSingleton().getContentResolver().openInputStream(uri);
                        file = getFileFromInputStream(is);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    String fileName = getPath(ClientSingleton.getApplicationContext(), uri);
                    ClientSingleton.toLog("FileUtils", "sendFile path=" + fileName);
                    // On API 29+ a resolved path is used only if the file exists, otherwise the
                    // content is copied through loadFromDrive.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (fileName != null)
                            file = new File(fileName);
                        ClientSingleton.toLog("FileUtils", "sendFile file=" + file);
                        if (file == null || !file.exists()) {
                            file = loadFromDrive(ClientSingleton.getApplicationContext(), uri);
                        }
                    } else {
                        // Below API 29 the order is: the resolved path, then the Uri string itself
                        // treated as a path, then loadFromDrive; each step is kept only if its
                        // file exists.
                        if (fileName != null) {
                            file = new File(fileName);
                            ClientSingleton.toLog("FileUtils", "sendFile file=" + file + " file.exists=" + file.exists());
                            if (!file.exists()) {
                                file = null;
                            }
                        }
                        if (file == null) {
                            ClientSingleton.toLog("FileUtils", "sendFile uri=" + uri);
                            file = new File(uri.toString());
                            ClientSingleton.toLog("FileUtils", "sendFile file=" + file + " file.exists=" + file.exists());
                            if (!file.exists()) {
                                file = null;
                            }
                        }
                        if (file == null)
                            file = loadFromDrive(ClientSingleton.getApplicationContext(), uri);
                    }
                }
            } catch (Exception ex) {
                ClientApplication.errorToLog(ex);
            }
            ClientSingleton.toLog("FileUtils", "sendFile file=" + file + " onLoaded=" + onLoaded);
            sendFile(file, session, attachmentType, isSendMMS);
            if (onLoaded != null) {
                onLoaded.execute();
            }
        });
    }

    /**
     * Only names ending in "JPG" in any case are examined; EXIF orientations 90, 180 and 270 set
     * the rotation, and every other value, including mirrored ones, leaves 0, so the original file
     * is returned unchanged.
     */
    public static File rotatePhoto(File tempphoto) throws Exception {

        File photo = tempphoto;
        int rotate = 0;
        String path = tempphoto.getPath();
        if (path.toUpperCase().endsWith("JPG")) {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        }
        ClientSingleton.toLog("IMAGE", "rotateAndSaveImage tempphoto=" + tempphoto + " rotate=" + rotate);

        if (rotate != 0) {

            // The rotated copy goes to the images store under the same name; if that file cannot
            // be created, the unrotated original is returned.
            File storagedirectory = FileLocation.getImagesStoreDirectory();
            photo = new File(storagedirectory, tempphoto.getName());
            if (!photo.exists()) {
                if (!photo.createNewFile()) {
                    return tempphoto;
                }
            }

            // The source is decoded before the output stream is opened, because opening the stream
            // truncates the target, which is the source itself when tempphoto already lives in the
            // images store.
            Bitmap bitmap = BitmapFactory.decodeFile(path);

            android.graphics.Matrix matrix = new Matrix();
            matrix.postRotate(rotate);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            try {
                FileOutputStream fileOutputStream = new FileOutputStream(photo);
                // Re-encoding as JPEG at quality 85 writes pixels that are already upright.
                rotated.compress(Bitmap.CompressFormat.JPEG, 85, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return photo;
    }

    /**
     * Copies the stream into a new temp .jpg in the storage directory chosen for "tmp.jpg" and
     * closes the input; if the temp file cannot be created, null is returned and nothing is read.
     */
    public static File getFileFromInputStream(InputStream in) {
        File file = null;
        try {
            file = File.createTempFile("tmpfile", ".jpg", FileLocation.getStorageDirectory("tmp.jpg"));
            if (!file.exists()) {
                if (!file.createNewFile()) {
                    return null;
                }
            }
        } catch (Exception ex) {
            return file;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
        } catch (Exception ex) {
            ClientApplication.errorToLog(ex);
        }
        if (out != null) {
            try {
                try {
                    byte[] buf = new byte[4 * 1024]; // or other buffer size
                    int read;
                    while ((read = in.read(buf)) != -1) {
                        out.write(buf, 0, read);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } catch (Exception ex) {
                ClientApplication.errorToLog(ex);
            }
        }
        try {
            if (in != null)
                in.close();
        } catch (Exception ignored) {
        }
        return file;
    }

    /**
     * Opens the file in a chooser; the extension comes from MimeTypeMap, else from the text after
     * the last dot, else "txt".
     */
    public static void openFile(Context context, File file) throws IOException {
        ClientSingleton.toLog("CHAT", "openFile " + file.getAbsolutePath());

        final String filename = file.getAbsolutePath();
        String ext = MimeTypeMap.getFileExtensionFromUrl(filename);
        if (ext == null || ext.length() == 0) {
            int idx = filename.lastIndexOf(".");
            if (idx == -1)
                ext = "txt";
            else
                ext = filename.substring(idx + 1);
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        ClientSingleton.toLog("CHAT", "ext " + ext + " type " + type);
        if (type == null)
            type = "*/*";
        else {
            if (ext.equals("pdf")) {
                type = type.substring(0, type.indexOf("/")) + "/pdf";
            } else {
                type = type.substring(0, type.indexOf("/")) + "/*";
            }
        }

        try {
            ClientSingleton.toLog("CHAT", "ext " + ext + " type " + type + " file=" + file + " file.exists() = " + file.exists());
            ClientSingleton.toLog("CHAT", "Uri.fromFile(file) " + ClientSingleton.getClassSingleton().getUriFromFile(file));
            ClientSingleton.toLog("CHAT", "getTotalSpace " + file.getTotalSpace());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(ClientSingleton.getClassSingleton().getUriFromFile(file), type);
            // The read grant lets the chosen viewer open the app's Uri, and NO_HISTORY keeps that
            // viewer out of the back stack; any failure to start it is only printed.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(Intent.createChooser(intent, "Open File"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The array is sized from file.length() cast to int; when the file cannot be opened or read,
     * the zero-filled array of that length is returned.
     */
    public static byte[] loadFileToArray(File file) {
        byte[] bytes = new byte[(int) file.length()];
        try {
            BufferedInputStream bf = new BufferedInputStream(new FileInputStream(file));
            bf.read(bytes, 0, bytes.length);
            bf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /* Deletes the given file, or recursively the contents of
     * the given directory, using the Gutmann class.
     */
    public static void trimGutDirectory(File dir) {
        ClientSingleton.toLog("FileUtils", "DeleteGut trimDirectory dir = " + dir);
        deleteGutDir(dir);
    }

    /**
     * Recurses into subdirectories and deletes each file, but the directories themselves are not
     * deleted, so an empty folder tree remains. The result is that of the last entry processed,
     * and an empty directory returns false.
     */
    private static boolean deleteGutDir(File f1) {
        boolean b = false;
        if (f1 == null || !f1.isDirectory()) {
            b = deleteFile(f1);
            ClientSingleton.toLog("FileUtils", "DeleteGut delete file.isDirectory()=" + f1.isDirectory() + " file = " + f1 + " deleted " + b);
        } else {
            String[] files = f1.list();
            for (int k = 0; k < files.length; k++) {
                File file = new File(f1, files[k]);
                if (file.isDirectory()) {
                    b = deleteGutDir(file);
                    ClientSingleton.toLog("FileUtils", "DeleteGut deleteDirectory file.isDirectory()=" + file.isDirectory() + " file = " + file + " deleted " + b);
                } else {
                    b = deleteFile(file);
                    ClientSingleton.toLog("FileUtils", "DeleteGut delete file.isDirectory()=" + file.isDirectory() + " file = " + file + " deleted " + b);
                }
            }
        }
        return b;
    }

    /**
     * Example: "a.png.jpg" strips to "a.png", which is an image name, so false; "a.jpg" strips to
     * "a" and "a.pdf" keeps its name, both giving true.
     */
    public static boolean isOriginalFileName(String filename) {
        filename = filename.toLowerCase();
        if (filename.endsWith(".jpg"))
            filename = filename.substring(0, filename.lastIndexOf(".jpg"));
        return isImage(filename) == null;
    }

    /**
     * Valid directories are pushed at once; otherwise they are created and pushed only if no
     * earlier push happened.
     */
    public static void checkDirectories() {
        if (FileLocation.checkDirectories()) {
            setDirs();

        } else {
            if (FileLocation.createDirs() && !isDirectoriesCreated)
                setDirs();
        }
    }

    public static void setCreatedDirs() {
        setDirs();
    }

    /**
     * One-shot guard for setDirs: set true on the first push made with a connector, and cleared
     * only by refreshDirectories.
     */
    private static boolean isDirectoriesCreated = false;

    /**
     * With no connector yet, nothing happens and the flag stays false, so a later call can still
     * push the directories.
     */
    public static void setDirs() {
        if (ClientSingleton.getClassSingleton().getClientConnector() != null && !isDirectoriesCreated) {
            isDirectoriesCreated = true;
            ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
            connector.setDocumentsDir(FileLocation.getDocumentsStoreDirectory());
            connector.setCacheDir(FileLocation.getCacheDirectory());
            connector.setTempDir(FileLocation.getTempDirectory());
            connector.setImagesDir(FileLocation.getImagesStoreDirectory());
            connector.setAudioDir(FileLocation.getAudioStoreDirectory());
            connector.setVideoDir(FileLocation.getVideoStoreDirectory());
            connector.setAvatarsDir(FileLocation.getProfileImagesStoreDirectory());
            connector.setFilesDir(FileLocation.getFilesStorageDirectory());
            ClientSingleton.toLog("FileUtils", "setDirectories directories was setted");
        }
    }

    public static void refreshDirectories() {
        isDirectoriesCreated = false;
    }


    /**
     * Deletes a file using the Gutmann class.
     *
     * @param file the file to delete
     * @return the result of Gutmann.deleteFile
     */
    public static boolean deleteFile(File file) {
        return Gutmann.deleteFile(file);
    }


    private static void checkForLoad(SessionInfo sessionInfo) {
    }
}
