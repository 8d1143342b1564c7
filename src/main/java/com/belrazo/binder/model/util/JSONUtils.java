package com.belrazo.binder.model.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON lookups that never return null, so nested reads can be chained without checks.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * A new empty object on every call, since JSONObject is mutable.
     */
    @NonNull
    public static JSONObject emptyJSONObject() {
        return new JSONObject();
    }

    /**
     * The object under key, or a new empty object when json is null or holds no object there.
     */
    @NonNull
    public static JSONObject optJSONObject(@Nullable JSONObject json, String key) {
        JSONObject result = json != null ? json.optJSONObject(key) : null;
        return result != null ? result : emptyJSONObject();
    }

    /**
     * The array under key, or a new empty array when json is null or holds no array there.
     */
    @NonNull
    public static JSONArray optJSONArray(@Nullable JSONObject json, String key) {
        JSONArray result = json != null ? json.optJSONArray(key) : null;
        return result != null ? result : new JSONArray();
    }
}
