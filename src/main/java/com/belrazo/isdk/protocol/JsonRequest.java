/*
 * Builds the JSON body of an outgoing request in place. The constructor puts "type", and each
 * setter keeps a copy in a field and also writes the matching key into one shared JSONObject, so
 * the getters and the serialized text agree. Flags go under a nested "options" object, payload
 * values under "data", and filter names into a "filters" array. Whichever call touches one of
 * these containers first creates it, and later calls reuse it. toString renders the current state,
 * so it reflects only the calls made before it. JSON errors are logged, not thrown.
 */
package com.belrazo.isdk.protocol;

import android.os.Build;

import androidx.annotation.Nullable;

import com.belrazo.isdk.util.Log;
import com.belrazo.isdk.util.TextUtils;

import java.lang.reflect.Array;
import java.security.InvalidParameterException;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRequest {
    /**
     * Sentinel for JSON null: equals() is true for itself and for a plain null, and it prints as
     * "null". toJsonValue stores JSONObject.NULL wherever the input is null.
     */
    public static final Object NULL = new Object() {
        public boolean equals(Object o) {
            return o == this || o == null;
        }

        public int hashCode() {
            return super.hashCode();
        }

        public String toString() {
            return "null";
        }
    };

    /**
     * The single JSONObject that the setters and add methods write into and that toString
     * serializes; requestType, requestId, objectId and itemId mirror its top-level keys.
     */
    private JSONObject json;

    private String requestType;
    private String requestId;
    private String objectId;
    private String itemId;

    private boolean subscribed;
    private boolean silent;
    private boolean reportProgress;

    public JsonRequest(String type) {
        json = new JSONObject();
        requestType = type;

        try {
            json.put("type", type);
        } catch (JSONException e) {
            Log.w("JsonRequest", e.getMessage());
        }
    }

    /**
     * Converts a value into something JSONObject.put accepts; only addDataItem and addOptionItem
     * call it below KitKat, along with its own recursive calls. Collections and maps are wrapped,
     * arrays are copied element by element with each element converted recursively, and boxed
     * primitives and strings pass through. Other java.* types become their toString text, while
     * any other class, or any exception along the way, yields null, so put drops the key. For
     * example, new int[]{1, 2} becomes the JSONArray [1,2].
     */
    private static Object toJsonValue(Object o) {
        Object result = o;

        if (o == null) {
            result = JSONObject.NULL;
        } else if (o instanceof JSONArray || o instanceof JSONObject) {
            result = o;
        } else if (o.equals(NULL)) {
            result = o;
        } else {
            try {
                if (o instanceof Collection) {
                    result = new JSONArray((Collection) o);
                } else if (o.getClass().isArray()) {
                    result = new JSONArray();
                    int length = Array.getLength(o);
                    for (int i = 0; i < length; ++i) {
                        ((JSONArray) result).put(toJsonValue(Array.get(o, i)));
                    }
                } else if (o instanceof Map) {
                    result = new JSONObject((Map) o);
                } else if (o instanceof Boolean) {
                    result = o;
                } else if (o instanceof Byte) {
                    result = o;
                } else if (o instanceof Character) {
                    result = o;
                } else if (o instanceof Double) {
                    result = o;
                } else if (o instanceof Float) {
                    result = o;
                } else if (o instanceof Integer) {
                    result = o;
                } else if (o instanceof Long) {
                    result = o;
                } else if (o instanceof Short) {
                    result = o;
                } else if (o instanceof String) {
                    result = o;
                } else {
                    // Objects from java.* packages such as BigDecimal or Date are stringified;
                    // objects of any other package return null.
                    String packageName = o.getClass().getPackage().getName();
                    if (packageName.startsWith("java.")) {
                        result = o.toString();
                    } else {
                        result = null;
                    }
                }
            } catch (Exception e) {
                result = null;
            }
        }

        return result;
    }

    public void setType(String type) {
        // A null or empty type is rejected with InvalidParameterException, which leaves both the
        // previous type and the "type" key untouched.
        if (!TextUtils.isEmpty(type)) {
            this.requestType = type;

            try {
                json.put("type", requestType);
            } catch (JSONException e) {
                Log.w("JsonRequest", e.getMessage());
            }
        } else {
            throw new InvalidParameterException("type must not be null");
        }
    }

    public String getType() {
        return requestType;
    }

    public void setRequestId(String id) {
        // A null id stores null in the field, and JSONObject.put with a null value removes
        // "request_id" instead of writing JSON null; setObjectId and setItemId behave the same
        // way.
        this.requestId = id;
        try {
            json.put("request_id", requestId);
        } catch (JSONException e) {
            Log.w("JsonRequest", e.getMessage());
        }
    }

    public String getRequestId() {
        return this.requestId;
    }

    public void setObjectId(String id) {
        this.objectId = id;
        try {
            json.put("object_id", objectId);
        } catch (JSONException e) {
            Log.w("JsonRequest", e.getMessage());
        }
    }

    public String getObjectId() {
        return this.objectId;
    }

    public String getItemId() {
        return this.itemId;
    }

    /**
     * File creation and upload requests; FileUploadingMgr tracks them until they are done.
     */
    public boolean isFileUploading() {
        return "CREATE_FILE".equals(requestType) || "UPLOAD_ORIGINAL_FILE".equals(requestType);
    }

    public void setItemId(String id) {
        this.itemId = id;
        try {
            json.put("item_id", itemId);
        } catch (JSONException e) {
            Log.w("JsonRequest", e.getMessage());
        }
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribe(boolean subscribe) {
        this.subscribed = subscribe;
        // All flag setters share one nested object: the first call creates "options" and later
        // calls add keys to it, so setSubscribe(true) followed by setSilent(false) yields
        // {"is_subscribe":true,"silent":false}.
        try {
            JSONObject opt = null;
            if (!json.has("options")) {
                opt = new JSONObject();
                json.put("options", opt);
            } else {
                opt = json.getJSONObject("options");
            }
            opt.put("is_subscribe", subscribed);
        } catch (JSONException e) {
            Log.w("JsonRequest", e.getMessage());
        }
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
        try {
            JSONObject opt = null;
            if (!json.has("options")) {
                opt = new JSONObject();
                json.put("options", opt);
            } else {
                opt = json.getJSONObject("options");
            }
            opt.put("silent", silent);
        } catch (JSONException e) {
            Log.w("JsonRequest", e.getMessage());
        }
    }

    public boolean isReportProgress() {
        return reportProgress;
    }

    public void setReportProgress(boolean reportProgress) {
        this.reportProgress = reportProgress;
        try {
            JSONObject opt = null;
            if (!json.has("options")) {
                opt = new JSONObject();
                json.put("options", opt);
            } else {
                opt = json.getJSONObject("options");
            }
            opt.put("report_progress", reportProgress);
        } catch (JSONException e) {
            Log.w("JsonRequest", e.getMessage());
        }
    }

    public @Nullable JSONObject getData() {
        // Returns null when no "data" exists yet or when it holds something other than an object.
        return json.optJSONObject("data");
    }

    /**
     * Replaces any "data" built up by addDataItem; passing null removes the key, after which
     * hasData returns false.
     */
    public void setData(JSONObject data) {
        try {
            json.put("data", data);
        } catch (JSONException e) {
            Log.w("JsonRequest", e.getMessage());
        }
    }

    public boolean hasData() {
        return json.has("data");
    }

    public void addDataItem(String key, Object value) {
        try {
            JSONObject data = null;
            if (!json.has("data")) {
                data = new JSONObject();
                json.put("data", data);
            } else {
                data = json.getJSONObject("data");
            }

            // JSONObject.wrap exists only from KitKat on, so below that level toJsonValue performs
            // the conversion by hand.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                data.put(key, toJsonValue(value));
            } else {
                data.put(key, JSONObject.wrap(value));
            }
        } catch (JSONException e) {
            Log.w("JsonRequest", e.getMessage());
        }
    }

    public void addOptionItem(String key, Object value) {
        try {
            JSONObject opt = null;
            if (!json.has("options")) {
                opt = new JSONObject();
                json.put("options", opt);
            } else {
                opt = json.getJSONObject("options");
            }

            // Uses the same conversion rule as addDataItem but on the shared "options" object, so
            // a key named is_subscribe, silent or report_progress overwrites the value set by the
            // flag setters.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                opt.put(key, toJsonValue(value));
            } else {
                opt.put(key, JSONObject.wrap(value));
            }
        } catch (JSONException e) {
            Log.w("JsonRequest", e.getMessage());
        }
    }

    public void addFilter(String type) {
        try {
            JSONArray array = null;
            // Filters accumulate in call order and duplicates are kept: addFilter("a") twice
            // yields ["a","a"].
            if (!json.has("filters")) {
                array = new JSONArray();
                json.put("filters", array);
            } else {
                array = json.getJSONArray("filters");
            }
            array.put(type);
        } catch (JSONException e) {
            Log.w("JsonRequest", e.getMessage());
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
