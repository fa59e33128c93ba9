package app.device;

import java.util.HashMap;

/**
 * <p>
 * Store string map and int map.
 * </p>
 *
 */
public class DeviceMaps {
    public HashMap<String, String> stringMap = new HashMap<String, String>();
    public HashMap<String, Integer> intMap = new HashMap<String, Integer>();



}
