/*
 * Album list view fixed to entry key -20, the all-videos entry in the folder grid. It subscribes
 * to three scan-manager messages and one sport-track message, and each of them triggers the same
 * loadDataAsync(false) reload.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.util.AttributeSet;

import com.bririrex.app.sdk.utils.VLog;

import app.core.AppServices;

/**
 * 相册视屏
 *
 */
public class AlbumVideoModeView2New extends AlbumListDisplay {

    public AlbumVideoModeView2New(Context ctx) {
        super(ctx);
        setupVideoMode();
    }

    public AlbumVideoModeView2New(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setupVideoMode();
    }

    /**
     * initAlbum must run before the listeners are added, because any of these messages can trigger
     * a reload.
     */
    public void setupVideoMode() {
        initAlbum(-20);
        AppServices.getInstance().mediaScanManager.addListener(196611, this);
        AppServices.getInstance().mediaScanManager.addListener(197892, this);
        AppServices.getInstance().mediaScanManager.addListener(198657, this);

        AppServices.getInstance().sportTrackManager.addListener(18874386, this);
    }

    /**
     * Unregisters from both managers after the base refresh; leaving either registration in place
     * would keep reloads coming.
     */
    @Override
    public void refresh() {
        super.refresh();
        AppServices.getInstance().mediaScanManager.removeListener(this);
        AppServices.getInstance().sportTrackManager.removeListener(this);
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        VLog.v("AlbumListDisplay", "msgArrival "+what);
        switch (what) {
            case 196611:
            case 197892:
            case 198657:
            case 18874386:
                loadDataAsync(false);
                break;
            default:
                break;
        }
        return false;
    }
}
