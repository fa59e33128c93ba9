package com.lornenex.app.lib.player.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.provider.Settings;
import android.view.OrientationEventListener;

import com.lornenex.app.lib.player.view.LivePlayer;

/**
 * Turns the live player's screen with the phone: landscape when the phone is held sideways,
 * portrait (unless only landscape turns are wanted) when upright, optionally only while the
 * system's auto-rotate is on.
 */
public class OrientationUtils2 {
    private final Activity mActivity;
    private final LivePlayer mPlayer;
    private boolean mEnable = true;
    private boolean mRotateWithSystem = true;
    private boolean mOnlyRotateLand;
    private OrientationEventListener mListener;

    public OrientationUtils2(Activity activity, LivePlayer player) {
        mActivity = activity;
        mPlayer = player;
    }

    public void setEnable(boolean enable) {
        mEnable = enable;
        if (mListener != null) {
            if (enable) {
                mListener.enable();
            } else {
                mListener.disable();
            }
        }
    }

    public void setRotateWithSystem(boolean rotateWithSystem) {
        mRotateWithSystem = rotateWithSystem;
    }

    public void setOnlyRotateLand(boolean onlyRotateLand) {
        mOnlyRotateLand = onlyRotateLand;
    }

    public void init() {
        mListener = new OrientationEventListener(mActivity.getApplicationContext()) {
            @Override
            public void onOrientationChanged(int rotation) {
                if (rotation == ORIENTATION_UNKNOWN) {
                    return;
                }
                boolean autoRotate = Settings.System.getInt(mActivity.getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
                if (mRotateWithSystem && !autoRotate) {
                    return;
                }
                if ((rotation >= 60 && rotation <= 120) || (rotation >= 240 && rotation <= 300)) {
                    mActivity.setRequestedOrientation(rotation <= 120
                            ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    mPlayer.setIfCurrentIsFullscreen(true);
                } else if (!mOnlyRotateLand && (rotation <= 30 || rotation >= 330)) {
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    mPlayer.setIfCurrentIsFullscreen(false);
                }
            }
        };
        if (mEnable) {
            mListener.enable();
        }
    }
}
