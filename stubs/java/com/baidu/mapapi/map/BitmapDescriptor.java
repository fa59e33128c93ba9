// Stand-in for the Baidu map SDK (not served by any registry): a marker image, held by its
// resource id.
package com.baidu.mapapi.map;

public class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
