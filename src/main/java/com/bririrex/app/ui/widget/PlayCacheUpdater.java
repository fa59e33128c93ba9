/*
 * Runs on the app handler after the sport data has been analysed: it hands the original click on
 * to the operate bean, then shows or hides the sport switch according to the analysis result.
 */
package com.bririrex.app.ui.widget;

import android.view.View;

class PlayCacheUpdater implements Runnable{
    final PlayCallback playCallback;
    final Object result;
    PlayCacheUpdater(PlayCallback playCallback, Object result) {
        this.playCallback = playCallback;
        this.result = result;
    }
    @Override
    public void run() {
        playCallback.videoView.operateBean.onSportClick(playCallback.view, playCallback.videoView);
        playCallback.videoView.sportSwitch.setVisibility((Boolean) result ? View.VISIBLE : View.GONE);
    }

}
