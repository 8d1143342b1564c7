package com.belrazo.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

public class JsonHelper {
    /**
     * Writes a list of maps as JSON array text, one object per map.
     */
    public static String stringify(List<Map<String, Object>> list) {
        JSONArray array = new JSONArray();
        if (list != null) {
            for (Map<String, Object> map : list) {
                array.put(new JSONObject(map));
            }
        }
        return array.toString();
    }
}
