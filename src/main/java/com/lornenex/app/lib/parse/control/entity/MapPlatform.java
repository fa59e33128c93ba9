package com.lornenex.app.lib.parse.control.entity;

/**
 * Which map draws a video's track: chosen automatically, map SDK A or map SDK B.
 */
public enum MapPlatform {
    AUTO(0),
    BAIDU(1),
    GOOGLE(2);

    private final int value;

    MapPlatform(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
