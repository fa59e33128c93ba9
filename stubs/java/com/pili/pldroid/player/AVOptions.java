// Stand-in for the PLDroidPlayer SDK's AVOptions (com.pili.pldroid.player), which no registry
// serves: it only keeps the options the app sets.
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

public class AVOptions {
    private final Map<String, Integer> options = new HashMap<>();

    public void setInteger(String key, int value) {
        options.put(key, value);
    }

    public int getInteger(String key, int def) {
        Integer v = options.get(key);
        return v == null ? def : v;
    }
}
