package smile.android.api.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Patterns;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import smile.android.api.R;
import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ClientConnector;
import smile.cti.client.FileInfo;

/**
 * Helpers of the chat screens: links in message text and their previews, the address of location
 * messages, file types and icons, files the user sent, and the device data reported to the server.
 * Link previews and location addresses are stored as local settings under the message id, so they
 * go away with the message (ClientSettings.removeParameter).
 */
public class ClientUtils {

    private static final String TAG = "ClientUtils";

    private static final Pattern LINK_PATTERN = Pattern.compile(
            "(?i)\\b((?:https?://|www\\.)[^\\s<>\"]+|" + Patterns.WEB_URL.pattern() + ")");

    /**
     * Files the user sent, by name, until the server confirms them (see transferComplete).
     */
    private static final Map<String, File> sentFiles = new ConcurrentHashMap<>();
    private static final Map<String, Object[]> linkMessages = new ConcurrentHashMap<>();

    private ClientUtils() {
    }

    // The methods below deal with links.

    /**
     * Whether the text is a web address (with or without its scheme).
     */
    public static boolean isLink(String text) {
        if (text == null) {
            return false;
        }
        String s = text.trim();
        return !s.isEmpty() && (s.toLowerCase(Locale.ROOT).startsWith("http://")
                || s.toLowerCase(Locale.ROOT).startsWith("https://")
                || s.toLowerCase(Locale.ROOT).startsWith("www.")
                || Patterns.WEB_URL.matcher(s).matches() && s.contains("."));
    }

    /**
     * Splits a message text into pieces, in order, so that every link is a piece of its own (the
     * pieces put together give the text back). A text without links gives an empty list; a text
     * that is one link gives that link alone.
     */
    public static List<String> bindLink(String text) {
        List<String> pieces = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return pieces;
        }
        Matcher matcher = LINK_PATTERN.matcher(text);
        int last = 0;
        boolean found = false;
        while (matcher.find()) {
            String link = matcher.group();
            // An e-mail address is not a link.
            if (matcher.start() > 0 && text.charAt(matcher.start() - 1) == '@' || !isLink(link)) {
                continue;
            }
            found = true;
            if (matcher.start() > last) {
                pieces.add(text.substring(last, matcher.start()));
            }
            pieces.add(link);
            last = matcher.end();
        }
        if (!found) {
            return new ArrayList<>();
        }
        if (last < text.length()) {
            pieces.add(text.substring(last));
        }
        return pieces;
    }

    /**
     * The preview of a link message (title, description, image), or null when it has none yet.
     */
    public static Object[] getLinkMessage(String messageId) {
        if (messageId == null) {
            return null;
        }
        Object[] preview = linkMessages.get(messageId);
        if (preview != null) {
            return preview;
        }
        String stored = ClientSettings.getLocalString(messageId, null);
        if (stored == null || !stored.startsWith("[")) {
            return null;
        }
        try {
            JSONArray array = new JSONArray(stored);
            preview = new Object[array.length()];
            for (int i = 0; i < array.length(); i++) {
                preview[i] = array.isNull(i) ? null : array.getString(i);
            }
            linkMessages.put(messageId, preview);
            return preview;
        } catch (Exception e) {
            return null;
        }
    }

    public static void setLinkMessage(String messageId, String[] preview) {
        if (messageId == null || preview == null) {
            return;
        }
        linkMessages.put(messageId, preview);
        JSONArray array = new JSONArray();
        for (String value : preview) {
            array.put(value == null ? org.json.JSONObject.NULL : value);
        }
        ClientSettings.setLocalParameter(messageId, array.toString());
    }

    // The methods below deal with locations.

    /**
     * The address found for a location message; until one is found the word for "location",
     * which makes the chat look the address up.
     */
    public static String getLocationMessage(String messageId) {
        String address = messageId != null ? ClientSettings.getLocalString(messageId, null) : null;
        if (address == null || address.isEmpty()) {
            return ClientSingleton.getApplicationContext().getString(R.string.chat_location);
        }
        return address;
    }

    public static void setLocationMessage(String messageId, String address) {
        if (messageId != null && address != null) {
            ClientSettings.setLocalParameter(messageId, address);
        }
    }

    // The methods below deal with files.

    /**
     * The extension of a file name, lower case, without the dot; "" when there is none.
     */
    public static String getFileType(String fileName) {
        if (fileName == null) {
            return "";
        }
        String name = fileName.trim();
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        name = name.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /**
     * The icon of a file type (raw resource "file_" + type), or null when the app has none.
     */
    public static Bitmap getFileExtBitmap(Context context, String fileType) {
        if (fileType == null || fileType.isEmpty()) {
            return null;
        }
        int resId = ClientSingleton.getClassSingleton().getRawResourceId("file_" + fileType);
        if (resId == 0) {
            return null;
        }
        return ClientSingleton.getClassSingleton().getImageCache().getSvgBitmap(resId);
    }

    /**
     * A content Uri other apps may read for the file of a file message.
     */
    public static Uri getFileUri(Context context, String content) throws Exception {
        if (content == null) {
            throw new FileNotFoundException("no file");
        }
        File file = new File(content);
        if (!file.exists()) {
            File sent = sentFiles.get(file.getName());
            if (sent != null && sent.exists()) {
                file = sent;
            } else {
                ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
                if (connector != null) {
                    file = new File(connector.getFilesDir(), file.getName());
                }
            }
        }
        if (!file.exists()) {
            throw new FileNotFoundException(content);
        }
        return ClientSingleton.getClassSingleton().getUriFromFile(file);
    }

    /**
     * An image or video the user is sending; the chat can show it from this file at once.
     */
    public static void sentImage(File file, String uri) {
        if (file != null) {
            sentFiles.put(file.getName(), file);
            ClientSingleton.toLog(TAG, "sentImage " + file + " uri=" + uri);
        }
    }

    /**
     * The server has the file of a sent message: when the message has no local copy yet, the file
     * the user sent is used, so it is not downloaded again.
     */
    public static void transferComplete(FileInfo fileInfo) {
        if (fileInfo == null) {
            return;
        }
        String name = fileInfo.getFileName();
        File sent = name != null ? sentFiles.remove(name) : null;
        if (sent == null && fileInfo.getContent() != null) {
            sent = sentFiles.remove(new File(fileInfo.getContent()).getName());
        }
        if (sent != null && sent.exists() && !fileInfo.exists()) {
            fileInfo.setFile(sent);
        }
    }

    // The methods below deal with the device.

    /**
     * Reports the device, the app version and what the app may do (permissions, notifications,
     * battery optimisation) to the server.
     */
    public static void sendDeviceData() {
        ClientConnector connector = ClientSingleton.getClassSingleton().getClientConnector();
        if (connector == null) {
            return;
        }
        Context context = ClientSingleton.getApplicationContext();
        Map<String, Object> props = new HashMap<>();
        props.put("manufacturer", Build.MANUFACTURER);
        props.put("model", Build.MODEL);
        props.put("os", "Android " + Build.VERSION.RELEASE);
        props.put("sdk", Build.VERSION.SDK_INT);
        props.put("version", ClientSingleton.getApplicationContext().getVersion());
        props.put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled());
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            props.put("ignoreBatteryOptimizations", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
        }
        Map<String, Object> permissions = new HashMap<>();
        for (String permission : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS}) {
            permissions.put(permission.substring(permission.lastIndexOf('.') + 1),
                    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        }
        props.put("permissions", permissions);
        try {
            connector.sendDeviceInfo(props);
        } catch (Exception e) {
            ClientSingleton.toLog(TAG, "sendDeviceInfo error: " + e);
        }
    }
}
