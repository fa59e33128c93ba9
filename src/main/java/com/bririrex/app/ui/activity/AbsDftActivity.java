/*
 * Runs the window transitions and foreground-time counting shared by activities. The four getters
 * name the open and close animations: onCreate applies the open pair before super.onCreate, and
 * finish applies the close pair after super.finish. onResume records a timestamp that onPause
 * turns into whole seconds on screen, and subclasses change the animations by overriding the
 * getters.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;

import app.core.AppServices;

public class AbsDftActivity extends AppCompatActivity {

    private long resumeTime;
    private long pauseTime;
    private int onlineSeconds;

    public int getCloseEnter() {
        return R.anim.window_fade_close_enter;
    }

    public int getCloseExit() {
        return R.anim.window_fade_close_exit;
    }

    public int getOpenEnter() {
        return R.anim.window_fade_open_enter;
    }

    public int getOpenExit() {
        return R.anim.window_fade_open_exit;
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(getCloseEnter(), getCloseExit());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(getOpenEnter(), getOpenExit());
        super.onCreate(savedInstanceState);
    }


    @Override
    protected void onPause() {
        super.onPause();
        pauseTime = System.currentTimeMillis();
        if (AppServices.getInstance().countTracker != null) {
            // Integer division truncates, so resuming at 10,000 ms and pausing at 12,500 ms logs 2
            // seconds, while a stay under one second gives 0 and logs nothing.
            onlineSeconds = (int) ((pauseTime - resumeTime) / 1000);
            if (onlineSeconds > 0) {
                AppServices.getInstance().countTracker.log(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.OTHER_ONLINE_TIME, onlineSeconds));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTime = System.currentTimeMillis();
    }

}
