/*
 * The table is filled once, when the class loads. getType lowercases the extension, looks it up in
 * the table, and asks the platform's MimeTypeMap only for extensions the table lacks. A listed
 * extension therefore gets the same answer on every device.
 */
package smile.android.api.util.files;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types by file extension. The common types the chat sends are listed here, so the answer
 * does not depend on the platform's table; others are asked of MimeTypeMap.
 */
public class MimeTypeUtil {
    /**
     * The keys are lowercase extensions without a dot. The map is written only in the static
     * initializer, and getType only reads it afterwards.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        // Each entry is {extension, MIME type}, and several extensions can share a type: jpg and
        // jpeg both give image/jpeg, and ogg and oga both give audio/ogg.
        String[][] types = {
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"heic", "image/heic"}, {"heif", "image/heif"},
                {"svg", "image/svg+xml"},
                {"wav", "audio/x-wav"}, {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"aac", "audio/aac"},
                {"ogg", "audio/ogg"}, {"oga", "audio/ogg"}, {"opus", "audio/opus"}, {"amr", "audio/amr"},
                {"flac", "audio/flac"}, {"mid", "audio/midi"}, {"wma", "audio/x-ms-wma"},
                {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"mov", "video/quicktime"}, {"avi", "video/x-msvideo"},
                {"mkv", "video/x-matroska"}, {"webm", "video/webm"}, {"m4v", "video/x-m4v"}, {"mpg", "video/mpeg"},
                {"mpeg", "video/mpeg"},
                {"pdf", "application/pdf"}, {"txt", "text/plain"}, {"htm", "text/html"}, {"html", "text/html"},
                {"vcf", "text/x-vcard"}, {"csv", "text/csv"}, {"xml", "text/xml"}, {"json", "application/json"},
                {"zip", "application/zip"}, {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"apk", "application/vnd.android.package-archive"}
        };
        for (String[] type : types) {
            // put replaces an earlier value, so if an extension were listed twice, its last type
            // would win.
            TYPES.put(type[0], type[1]);
        }
    }

    /**
     * The extension is matched without case; null when the type is unknown.
     */
    public static String getType(String extension) {
        // A null or empty extension returns null at once, without asking the platform.
        if (extension == null || extension.isEmpty()) {
            return null;
        }
        // Locale.ROOT keeps lowercasing independent of the device language, so "GIF" becomes "gif"
        // even under a Turkish locale, where the default rules would turn 'I' into a dotless ı.
        String ext = extension.toLowerCase(Locale.ROOT);
        String type = TYPES.get(ext);
        // For example, "JPG" becomes "jpg" and is answered from the table as image/jpeg, while an
        // extension given with its dot, ".pdf", misses the table and the answer comes from
        // MimeTypeMap.
        return type != null ? type : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
