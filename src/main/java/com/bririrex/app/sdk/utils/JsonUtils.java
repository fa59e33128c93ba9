package com.bririrex.app.sdk.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * JSON helpers, and the packing of the camera's "general parameters".
 * <p>
 * A general save sends {"int_params":[{"key":k,"value":n},...],"string_params":[{"key":k,"value":s},...]}
 * (the callers build the two arrays from createIntGeneralObj / createStringGeneralObj); a general
 * query sends packGeneralKey(keys) = {"keys":[k,...]} and the camera answers, in the reply's
 * "data", the same two arrays as a save. unpackGeneralRes2Comm turns such a "data" object into
 * one flat object {k:value,...}.
 */
public class JsonUtils {
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** The shared mapper; unknown properties in server JSON are skipped. */
    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> List<T> toObjectList(ObjectMapper mapper, String json, Class<? extends Collection> collectionClass,
                                           Class<T> elementClass) throws IOException {
        return (List<T>) mapper.readValue(json,
                mapper.getTypeFactory().constructCollectionType(collectionClass, elementClass));
    }

    public static String packGeneralKey(String[] keys) {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        if (keys != null) {
            for (String key : keys) {
                array.put(key);
            }
        }
        try {
            json.put("keys", array);
        } catch (JSONException ignore) {
        }
        return json.toString();
    }

    public static JSONObject createIntGeneralObj(String key, Integer value) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("key", key);
        obj.put("value", value == null ? 0 : value.intValue());
        return obj;
    }

    public static JSONObject createStringGeneralObj(String key, String value) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("key", key);
        obj.put("value", value == null ? "" : value);
        return obj;
    }

    /** {"int_params":[{key,value}],"string_params":[{key,value}]} -> {key:value,...}; empty for null. */
    public static JSONObject unpackGeneralRes2Comm(JSONObject json) {
        JSONObject flat = new JSONObject();
        if (json == null) {
            return flat;
        }
        for (String arrayName : new String[]{"int_params", "string_params"}) {
            JSONArray array = json.optJSONArray(arrayName);
            if (array == null) {
                continue;
            }
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null || item.optString("key").isEmpty()) {
                    continue;
                }
                try {
                    flat.put(item.optString("key"), item.opt("value"));
                } catch (JSONException ignore) {
                }
            }
        }
        return flat;
    }

    /** Whether json[key] is onValue (for example "on"). */
    public static boolean turn2Boolean(JSONObject json, String key, String onValue) {
        return json != null && onValue != null && onValue.equals(json.optString(key));
    }

    /** json[key] looked up in strs gives the boolean at the same place; false when absent. */
    public static boolean turnString2Boolean(JSONObject json, String key, String[] strs, boolean[] values) {
        int i = indexOf(json, key, strs);
        return i >= 0 && i < values.length && values[i];
    }

    /** json[key] looked up in strs gives the int at the same place; 0 when absent. */
    public static int turnString2Int(JSONObject json, String key, String[] strs, int[] values) {
        int i = indexOf(json, key, strs);
        return i >= 0 && i < values.length ? values[i] : 0;
    }

    /** value looked up in values gives the string at the same place; null when absent. */
    public static String turnInt2String(int value, int[] values, String[] strs) {
        for (int i = 0; i < values.length && i < strs.length; i++) {
            if (values[i] == value) {
                return strs[i];
            }
        }
        return null;
    }

    private static int indexOf(JSONObject json, String key, String[] strs) {
        if (json == null || strs == null || !json.has(key)) {
            return -1;
        }
        String v = json.optString(key);
        for (int i = 0; i < strs.length; i++) {
            if (strs[i].equals(v)) {
                return i;
            }
        }
        return -1;
    }
}
