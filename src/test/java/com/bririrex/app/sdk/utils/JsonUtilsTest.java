package com.bririrex.app.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class JsonUtilsTest {
    public static class Item {
        public int id;
        public String name;
    }

    @Test
    public void generalSaveBodyUnpacksToTheSameValues() throws Exception {
        // Built as DeviceMsgHandlerHelper.buildParamsMap builds a general save; the camera answers
        // a query with the same two arrays in its reply's "data".
        JSONObject body = new JSONObject();
        JSONArray ints = new JSONArray();
        JSONArray strings = new JSONArray();
        body.put("int_params", ints);
        body.put("string_params", strings);
        ints.put(JsonUtils.createIntGeneralObj("speaker_turn", 3));
        strings.put(JsonUtils.createStringGeneralObj("image_quality",
                JsonUtils.turnInt2String(1, new int[]{0, 1, 2}, new String[]{"high", "middle", "low"})));
        strings.put(JsonUtils.createStringGeneralObj("wdr_enable", "on"));

        JSONObject flat = JsonUtils.unpackGeneralRes2Comm(new JSONObject(body.toString()));
        assertEquals(3, flat.optInt("speaker_turn"));
        assertEquals(1, JsonUtils.turnString2Int(flat, "image_quality", new String[]{"high", "middle", "low"}, new int[]{0, 1, 2}));
        assertTrue(JsonUtils.turn2Boolean(flat, "wdr_enable", "on"));
        assertFalse(JsonUtils.turn2Boolean(flat, "mic_switch", "on"));
        assertEquals(0, JsonUtils.turnString2Int(flat, "absent", new String[]{"na", "on"}, new int[]{5, 6}));
    }

    @Test
    public void queryKeysArePackedAsAList() throws Exception {
        JSONArray keys = new JSONObject(JsonUtils.packGeneralKey(new String[]{"record_status", "system_run_time"}))
                .getJSONArray("keys");
        assertEquals(2, keys.length());
        assertEquals("system_run_time", keys.getString(1));
    }

    @Test
    public void toObjectListMapsAServerArrayAndSkipsUnknownFields() throws Exception {
        List<Item> items = JsonUtils.toObjectList(JsonUtils.getObjectMapper(),
                "[{\"id\":7,\"name\":\"a\",\"extra\":1},{\"id\":8}]", ArrayList.class, Item.class);
        assertEquals(2, items.size());
        assertEquals(7, items.get(0).id);
        assertEquals("a", items.get(0).name);
        assertEquals(8, items.get(1).id);
    }
}
