package com.lorlabex.tools;

import org.json.JSONObject;

/**
 * JSONObject helpers that never throw.
 */
public final class JsonUtil {
    private JsonUtil() {}

    /**
     * Parses text into an object; an empty object for null or bad text.
     */
    public static JSONObject buildJSONObject(String text) {
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (Exception e) {
                // Only the text is logged, not the exception.
                KGLog.w("[sdk-log]", "[JsonUtil|buildJSONObject]==> bad json: " + text);
            }
        }
        // A new empty object, so callers can read keys without null checks.
        return new JSONObject();
    }

    /**
     * A new object holding the one pair.
     */
    public static JSONObject put(String key, Object value) {
        return put(new JSONObject(), key, value);
    }

    /**
     * Puts the pair into the object and returns the same object; errors are logged.
     */
    public static JSONObject put(JSONObject json, String key, Object value) {
        try {
            // A null key or a non-finite number throws here; the object is then returned
            // unchanged.
            json.put(key, value);
        } catch (Exception e) {
            KGLog.w("[sdk-log]", "[JsonUtil|put]==> key: " + key, e);
        }
        return json;
    }
}
