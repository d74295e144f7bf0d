package smile.android.api.util.diffutils.parserutils;

import androidx.core.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import smile.android.api.mainclasses.ClientSingleton;
import smile.cti.client.ServiceManager;

/**
 * Reads the JSON contents of structured messages. A call (type 8) holds caller, called, party,
 * duration (seconds) and cause; an SMS or MMS holds number, text, from and content (the file);
 * a recording is named by file.
 */
public class JsonMessageParser {

    public static boolean hasTag(String content, String tag) {
        return content != null && tag != null && content.contains(tag);
    }

    public static JSONObject getJSONObject(String content) throws JSONException {
        if (content == null) {
            throw new JSONException("no content");
        }
        return new JSONObject(content);
    }

    public static String getJsonText(String content) {
        return getValue(content, "text");
    }

    public static String getJsonContent(String content) {
        return getValue(content, "content");
    }

    public static String getJsonFile(String content) {
        return getValue(content, "file");
    }

    public static String getJsonNumber(String content) {
        return getValue(content, "number");
    }

    public static String getJsonFrom(String content) {
        return getValue(content, "from");
    }

    /**
     * The text a message shows and, for a call, its duration in seconds (else 0). A call shows
     * the other party: "party" when given, else the called number of an outgoing call and the
     * caller of any other; with neither, "Unknown". An SMS or MMS shows its text, or its file
     * when it has no text. With isPreview only the first line of a text is kept.
     */
    public static Pair<String, Integer> getMessageString(String content, int status, boolean isPreview) throws JSONException {
        JSONObject json = getJSONObject(content);
        String text;
        int duration = 0;
        if (json.has("caller") || json.has("called") || json.has("party")) {
            text = json.optString("party", "");
            if (text.isEmpty()) {
                text = json.optString(isOutgoing(status) ? "called" : "caller", "");
            }
            if (text.isEmpty()) {
                text = "Unknown";
            }
            duration = json.optInt("duration", 0);
        } else {
            text = json.optString("text", "");
            if (text.isEmpty()) {
                text = json.optString("content", "");
            }
            if (isPreview && text.contains("\n")) {
                text = text.substring(0, text.indexOf('\n'));
            }
        }
        return new Pair<>(text, duration);
    }

    /**
     * The own side of a call: the caller of an outgoing call, the called number of any other.
     */
    public static String getCallerCalled(String content, int status) throws JSONException {
        return getJSONObject(content).optString(isOutgoing(status) ? "caller" : "called", "");
    }

    /**
     * The release cause as text, from the string named like the cause ("UserBusy"), or the
     * name itself when there is no such string. The text does not depend on the status.
     */
    public static String getCauseDescription(int causeCode, int status) {
        String name = ServiceManager.getCauseDescription(causeCode);
        if (name.isEmpty()) {
            return name;
        }
        int id = ClientSingleton.getClassSingleton().getStringResourceId(name);
        return id != 0 ? ClientSingleton.getApplicationContext().getString(id) : name;
    }

    /**
     * Statuses 6 (call made) and 0, 3, 4 (sent, delivered, read) are the own messages.
     */
    private static boolean isOutgoing(int status) {
        return status == 6 || status == 0 || status == 3 || status == 4;
    }

    /**
     * The value of key as text, "" when it is missing. Content that is no valid JSON is still
     * searched for "key":"value".
     */
    private static String getValue(String content, String key) {
        if (content == null) {
            return "";
        }
        try {
            return getJSONObject(content).optString(key, "");
        } catch (JSONException e) {
            return findValue(content, key);
        }
    }

    private static String findValue(String content, String key) {
        String tag = "\"" + key + "\":\"";
        int start = content.indexOf(tag);
        if (start == -1) {
            return "";
        }
        StringBuilder value = new StringBuilder();
        for (int i = start + tag.length(); i < content.length(); i++) {
            char c = content.charAt(i);
            if (c == '"') {
                break;
            }
            if (c == '\\' && i + 1 < content.length()) {
                char next = content.charAt(++i);
                switch (next) {
                    case 'n': value.append('\n'); break;
                    case 't': value.append('\t'); break;
                    case 'r': value.append('\r'); break;
                    case 'u':
                        if (i + 4 < content.length()) {
                            try {
                                value.append((char) Integer.parseInt(content.substring(i + 1, i + 5), 16));
                                i += 4;
                                break;
                            } catch (NumberFormatException ignored) {
                            }
                        }
                        value.append(next);
                        break;
                    default: value.append(next);
                }
            } else {
                value.append(c);
            }
        }
        return value.toString();
    }
}
