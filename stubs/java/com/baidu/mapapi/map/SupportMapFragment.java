// Stand-in for the Baidu map SDK (not served by any registry; a renderer): a fragment holding a
// MapView.
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return getMapView();
    }

    public MapView getMapView() {
        if (mapView == null) {
            mapView = new MapView(requireContext());
        }
        return mapView;
    }

    public BaiduMap getBaiduMap() {
        return getMapView().getMap();
    }
}
