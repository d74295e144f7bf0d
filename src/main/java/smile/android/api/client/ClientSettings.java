package smile.android.api.client;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;

/**
 * Local settings of the application, kept in the default shared preferences of the application
 * context. A value stored under one type is converted when it is read as another, so "true"
 * written as a string reads as the boolean true.
 */
public class ClientSettings {

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_REG_ID_REMOVED = "registration_id_removed";

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ClientSingleton.getApplicationContext());
    }

    private static Object getValue(String key) {
        Map<String, ?> all = getPreferences().getAll();
        return all.get(key);
    }

    public static boolean getLocalBoolean(String key) {
        return getLocalBoolean(key, false);
    }

    public static boolean getLocalBoolean(String key, boolean defaultValue) {
        Object value = getValue(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public static int getLocalInteger(String key, int defaultValue) {
        Object value = getValue(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getLocalString(String key) {
        return getLocalString(key, null);
    }

    public static String getLocalString(String key, String defaultValue) {
        Object value = getValue(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    /**
     * Booleans, integers, longs and floats keep their type; any other value is stored as its
     * string form. A null value removes the key.
     */
    public static void setLocalParameter(String key, Object value) {
        SharedPreferences.Editor editor = getPreferences().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static void removeParameter(String key) {
        getPreferences().edit().remove(key).apply();
    }

    /**
     * Called when the user leaves the account: the stored push token is dropped and marked as
     * removed, so it is not sent again for the next account.
     */
    public static void onExitParameter() {
        getPreferences().edit()
                .remove(PROPERTY_REG_ID)
                .putBoolean(PROPERTY_REG_ID_REMOVED, true)
                .apply();
    }
}
