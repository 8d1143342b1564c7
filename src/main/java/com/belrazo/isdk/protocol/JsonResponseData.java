/*
 * Wraps one JSONObject from a reply and reads typed values by key, returning false, 0, null or an
 * empty list when the key is null, nothing is wrapped, or the value is missing. Nested objects and
 * arrays of objects come back wrapped in new instances, so callers walk a reply tree through
 * dataWithKey and datasWithKey, while dataSizeWithKey and getKeys report on the structure.
 */
package com.belrazo.isdk.protocol;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonResponseData {
    private JSONObject json;

    public JsonResponseData(JSONObject json) {
        this.json = json;
    }

    public boolean hasKey(String key) {
        if (key == null || json == null) {
            return false;
        }
        return json.has(key);
    }

    public boolean boolValueWithKey(String key) {
        if (key == null || json == null) {
            return false;
        }
        return json.optBoolean(key, false);
    }

    public String stringValueWithKey(String key) {
        if (key == null || json == null) {
            return null;
        }
        // The null fallback covers a missing key; other value types come back in string form, for
        // example a number 5 as "5".
        return json.optString(key, null);
    }

    public long longValueWithKey(String key) {
        if (key == null || json == null) {
            return 0;
        }
        return json.optLong(key, 0);
    }

    public int intValueWithKey(String key) {
        if (key == null || json == null) {
            return 0;
        }
        return json.optInt(key, 0);
    }

    public double doubleValueWithKey(String key) {
        if (key == null || json == null) {
            return 0;
        }
        return json.optDouble(key, 0);
    }

    @NonNull
    public List<JsonResponseData> datasWithKey(String key) {
        List<JsonResponseData> datas = new ArrayList<JsonResponseData>();
        if (key == null || json == null) {
            return datas;
        }

        JSONArray jsonArray = json.optJSONArray(key);
        if (jsonArray != null) {
            for (int index = 0; index < jsonArray.length(); index++) {
                // Elements that are not objects are skipped, so [{"a":1}, 5] yields a single
                // entry.
                JSONObject jsonObject = jsonArray.optJSONObject(index);
                if (jsonObject != null) {
                    JsonResponseData jsondata = new JsonResponseData(jsonObject);
                    datas.add(jsondata);
                }
            }
        }
        return datas;
    }

    public List<String> stringArrayValueWithKey(String key) {
        List<String> array = new ArrayList<>();
        if (key == null || json == null) {
            return array;
        }
        JSONArray jsonArray = json.optJSONArray(key);
        if (jsonArray != null) {
            for (int index = 0; index < jsonArray.length(); index++) {
                // Non-string elements come back in their string form.
                array.add(jsonArray.optString(index));
            }
        }

        return array;
    }

    public int dataSizeWithKey(String key) {
        if (key == null || json == null) {
            return 0;
        }
        JSONArray jsonArray = json.optJSONArray(key);
        // Counts every element, including those datasWithKey would skip.
        return jsonArray != null ? jsonArray.length() : 0;
    }

    public JsonResponseData dataWithKey(String key) {
        if (key == null || json == null) {
            return null;
        }

        JSONObject jsonObject = json.optJSONObject(key);
        if (jsonObject != null) {
            return new JsonResponseData(jsonObject);
        }

        return null;
    }

    public List<String> getKeys() {
        if (json == null) {
            // Unlike the other readers, this returns null rather than an empty list when nothing
            // is wrapped.
            return null;
        }

        Iterator<String> jsonIterator = json.keys();
        List<String> keys = new ArrayList<String>();
        while (jsonIterator.hasNext()) {
            keys.add(jsonIterator.next());
        }
        return keys;
    }

    @NonNull
    @Override
    public String toString() {
        if (json != null) {
            return json.toString();
        }
        // An empty string stands in for a missing object so that the NonNull contract holds.
        return "";
    }
}
