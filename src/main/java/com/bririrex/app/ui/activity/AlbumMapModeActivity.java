/*
 * Full-screen host for AlbumMapModeView. It forwards pause, resume, low memory and state saving to
 * the view, and reloads the view's data on every resume.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.cam.pelnoren_app.R;
import com.bririrex.app.ui.handlerview.AlbumMapModeView;

public class AlbumMapModeActivity extends InternetNeedActivity {
    private AlbumMapModeView mapView;
    private ActionBar actionBar;

    private void setActionBarTitle() {
        actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.album_btn_custom_map));
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onConnectionStateChanged(boolean connected) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view receives savedInstanceState here and writes its state back in
        // onSaveInstanceState.
        mapView = new AlbumMapModeView(this, savedInstanceState);
        setContentView(mapView);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        setActionBarTitle();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.refresh();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.trimMemory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes the activity and still passes the item to the parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        // The data is reloaded on every resume, not only on the first one.
        mapView.loadData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.saveState(outState);
    }
}
