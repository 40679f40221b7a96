// Stand-in for the SDK core's JSON wrapper (com.belrazo.isdk protocol) over org.json.
package com.belrazo.isdk.protocol;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class JsonObject {
    private final JSONObject json;

    public JsonObject(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public boolean has(String key) {
        return json.has(key);
    }

    /** "" when absent. */
    public String getString(String key) {
        return json.optString(key, "");
    }

    public int getInt(String key) {
        return json.optInt(key);
    }

    public long getLong(String key) {
        return json.optLong(key);
    }

    public boolean getBoolean(String key) {
        return json.optBoolean(key);
    }

    /** Null when absent or not an object. */
    public JsonObject getJsonObject(String key) {
        JSONObject value = json.optJSONObject(key);
        return value == null ? null : new JsonObject(value);
    }

    /** The objects of the array under key; empty when absent. */
    public List<JsonObject> getObjectList(String key) {
        List<JsonObject> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                list.add(new JsonObject(item));
            }
        }
        return list;
    }

    public List<JsonObject> getJsonObjectList(String key) {
        return getObjectList(key);
    }

    /** The strings of the array under key; empty when absent. */
    public List<String> getStringList(String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
