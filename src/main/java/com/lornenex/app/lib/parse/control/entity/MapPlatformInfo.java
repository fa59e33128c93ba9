package com.lornenex.app.lib.parse.control.entity;

import java.util.List;

/**
 * A video's route for the map the user chose (MapPlatform value): the route line and its start
 * and end markers, for the Baidu map or the Google map. Null parts mean no track.
 */
public class MapPlatformInfo {
    private int mapPlatform;
    private List<com.baidu.mapapi.map.MarkerOptions> baiduMarkerOptionList;
    private com.baidu.mapapi.map.PolylineOptions baiduPolylineOptions;
    private List<com.google.android.gms.maps.model.MarkerOptions> googleMarkerOptionList;
    private com.google.android.gms.maps.model.PolylineOptions googlePolylineOptions;

    public int getMapPlatform() {
        return mapPlatform;
    }

    public void setMapPlatform(int mapPlatform) {
        this.mapPlatform = mapPlatform;
    }

    public List<com.baidu.mapapi.map.MarkerOptions> getBaiduMarkerOptionList() {
        return baiduMarkerOptionList;
    }

    public void setBaiduMarkerOptionList(List<com.baidu.mapapi.map.MarkerOptions> baiduMarkerOptionList) {
        this.baiduMarkerOptionList = baiduMarkerOptionList;
    }

    public com.baidu.mapapi.map.PolylineOptions getBaiduPolylineOptions() {
        return baiduPolylineOptions;
    }

    public void setBaiduPolylineOptions(com.baidu.mapapi.map.PolylineOptions baiduPolylineOptions) {
        this.baiduPolylineOptions = baiduPolylineOptions;
    }

    public List<com.google.android.gms.maps.model.MarkerOptions> getGoogleMarkerOptionList() {
        return googleMarkerOptionList;
    }

    public void setGoogleMarkerOptionList(List<com.google.android.gms.maps.model.MarkerOptions> googleMarkerOptionList) {
        this.googleMarkerOptionList = googleMarkerOptionList;
    }

    public com.google.android.gms.maps.model.PolylineOptions getGooglePolylineOptions() {
        return googlePolylineOptions;
    }

    public void setGooglePolylineOptions(com.google.android.gms.maps.model.PolylineOptions googlePolylineOptions) {
        this.googlePolylineOptions = googlePolylineOptions;
    }
}
