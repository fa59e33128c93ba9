package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.bririrex.app.VApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's key/value store, kept in one SharedPreferences file. A key's suffix names the type
 * its value is stored as: "_tagboolean", "_tagint", "_taglong", "_tagfloat", "_tagset"; any other
 * key stores a string.
 */
public class Prefs {
    public static final String FILE_NAME = "app_prefs";

    public static final String nameSuffix = "_wifi_name_tagstring";
    public static final String pairSuffix = "_wifi_pair_tagstring";
    public static final String mainSuffix = "_main_dev_tagstring";
    public static final String subSuffix = "_sub_dev_tagstring";
    /**
     * Per-camera keys: callers set them to the camera's BSSID plus the matching suffix.
     */
    public static String nameKey = nameSuffix;
    public static String pairKey = pairSuffix;
    public static String mainKey = mainSuffix;
    public static String subKey = subSuffix;

    private static SharedPreferences prefs() {
        return VApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or defValue when the key has none. A set comes back as a copy the caller
     * may change.
     */
    @SuppressWarnings("unchecked")
    public static Object get(String key, Object defValue) {
        Object value = prefs().getAll().get(key);
        if (value instanceof Set) {
            return new HashSet<>((Set<String>) value);
        }
        return value != null ? value : defValue;
    }

    public static Object getValue(String key, Object defValue) {
        return get(key, defValue);
    }

    /**
     * Stores value as the type the key's suffix names; a null value removes the key.
     */
    @SuppressWarnings("unchecked")
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value == null) {
            editor.remove(key);
        } else if (key.endsWith("_tagboolean")) {
            editor.putBoolean(key, (Boolean) value);
        } else if (key.endsWith("_tagint")) {
            editor.putInt(key, ((Number) value).intValue());
        } else if (key.endsWith("_taglong")) {
            editor.putLong(key, ((Number) value).longValue());
        } else if (key.endsWith("_tagfloat")) {
            editor.putFloat(key, ((Number) value).floatValue());
        } else if (key.endsWith("_tagset")) {
            editor.putStringSet(key, new HashSet<>((Set<String>) value));
        } else {
            editor.putString(key, String.valueOf(value));
        }
        editor.apply();
    }

    public static void putValue(String key, Object value) {
        put(key, value);
    }

    public static void setValue(String key, Object value) {
        put(key, value);
    }

    public static void putInt(String key, int value) {
        put(key, value);
    }
}
