// Stand-in for the Baidu map SDK (not served by any registry): something drawn on the map.
package com.baidu.mapapi.map;

public class Overlay {
    final OverlayOptions options;

    Overlay(OverlayOptions options) {
        this.options = options;
    }
}
