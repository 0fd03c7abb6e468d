/*
 * Keeps the SDK's shared settings object and reads typed members from any JsonObject, returning
 * the caller's default whenever the object, the key or a value of the right type is missing. The
 * config getters are the same readers applied to the settings.
 */
package cn.norrovia.utils;

import cn.norrovia.base.ULLog;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ULTool {
    /**
     * Starts empty so that lookups made before NorroViaManager loads the file return their
     * defaults.
     */
    private static JsonObject config = new JsonObject();

    // the SDK's settings, loaded by NorroViaManager
    public static void setConfig(JsonObject settings) {
        // Passing null is allowed: member then yields null and every getter returns its default.
        config = settings;
    }

    public static String getConfigString(String key, String defaultValue) {
        return getString(config, key, defaultValue);
    }

    public static JsonObject getConfigJsonObject(String key, JsonObject defaultValue) {
        return getJsonObject(config, key, defaultValue);
    }

    // the key's value, or null when the object or the key is missing
    private static JsonValue member(JsonObject object, String key) {
        return object == null ? null : object.get(key);
    }

    // a string as is, any other value (a number, an object) as its JSON text
    public static String asString(JsonValue value, String defaultValue) {
        // A JSON null counts as missing.
        if (value == null || value.isNull()) {
            return defaultValue;
        }
        return value.isString() ? value.asString() : value.toString();
    }

    public static String getString(JsonObject object, String key, String defaultValue) {
        return asString(member(object, key), defaultValue);
    }

    public static int getInt(JsonObject object, String key, int defaultValue) {
        // The cast truncates toward zero, so "7.9" gives 7 and -2.5 gives -2; values past the int
        // range saturate at Integer.MAX_VALUE or Integer.MIN_VALUE.
        return (int) getDouble(object, key, defaultValue);
    }

    // a number or a numeric string
    public static double getDouble(JsonObject object, String key, double defaultValue) {
        JsonValue value = member(object, key);
        try {
            if (value != null && value.isNumber()) {
                return value.asDouble();
            }
            if (value != null && value.isString()) {
                // Trimming lets " 42 " read as 42.0; text such as "abc" throws and falls through
                // to the default.
                return Double.parseDouble(value.asString().trim());
            }
        } catch (NumberFormatException e) {
            ULLog.debug("ULTool", key + " is not a number:" + value);
        }
        return defaultValue;
    }

    public static boolean getBoolean(JsonObject object, String key, boolean defaultValue) {
        JsonValue value = member(object, key);
        // Only a real JSON boolean counts; the string "true" yields the default.
        return value != null && value.isBoolean() ? value.asBoolean() : defaultValue;
    }

    public static JsonObject getJsonObject(JsonObject object, String key, JsonObject defaultValue) {
        JsonValue value = member(object, key);
        return value != null && value.isObject() ? value.asObject() : defaultValue;
    }

    public static JsonArray getJsonArray(JsonObject object, String key, JsonArray defaultValue) {
        JsonValue value = member(object, key);
        return value != null && value.isArray() ? value.asArray() : defaultValue;
    }
}
