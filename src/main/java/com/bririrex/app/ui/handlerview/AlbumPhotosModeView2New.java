/*
 * Album list view fixed to entry key -10, the all-images entry in the folder grid, which reloads
 * its list through loadDataAsync(false) whenever the scan manager sends message 196611.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.util.AttributeSet;

import app.core.AppServices;

/**
 * 相册图片
 *
 */
public class AlbumPhotosModeView2New extends AlbumListDisplay {

    public AlbumPhotosModeView2New(Context ctx) {
        super(ctx);
        setupPhotoMode();
    }

    public AlbumPhotosModeView2New(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setupPhotoMode();
    }

    public void setupPhotoMode() {
        initAlbum(-10);
        AppServices.getInstance().mediaScanManager.addListener(196611, this);
    }

    /**
     * The base refresh runs first, then this view is removed from the scan manager so that
     * msgArrival stops receiving its messages.
     */
    @Override
    public void refresh() {
        super.refresh();
        AppServices.getInstance().mediaScanManager.removeListener(this);
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        switch (what) {
        case 196611:
            loadDataAsync(false);
            break;
        default:
            break;
        }
        return false;
    }
}
