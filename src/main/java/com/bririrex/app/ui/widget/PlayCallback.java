/*
 * Receives the sport-data analysis result and posts a PlayCacheUpdater, so the view changes run on
 * the app handler. It then returns the view's current sport switch state at once.
 */
package com.bririrex.app.ui.widget;

import android.view.View;

import com.bririrex.app.sdk.utils.VCallBack;

import app.core.AppServices;

class PlayCallback implements VCallBack {
    final VVideoView videoView;
    final View view;
    PlayCallback(VVideoView videoView, View view) {
        this.videoView = videoView;
        this.view = view;
    }
    @Override
    public Object callBack(Object param) {
        AppServices.getInstance().handler.post(new PlayCacheUpdater(this, param));
        // This value is read before the posted update has run, so it reflects the switch state at
        // the time of the call.
        return videoView.sportSwitchOn;
    }

}
