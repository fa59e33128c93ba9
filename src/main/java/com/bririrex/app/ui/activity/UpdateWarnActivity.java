package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.cam.pelnoren_app.R;

import app.callback.ResultCallback;

/**
 * Asks before a camera update (action_warn_type 1): resultCallback gets true to go on, false
 * when the user cancels or leaves.
 */
public class UpdateWarnActivity extends AbsActionbarActivity implements View.OnClickListener {
    public static ResultCallback resultCallback;

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_warn_activity_layout);
        findViewById(R.id.update_warn_continue).setOnClickListener(this);
        findViewById(R.id.update_warn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        answer(v.getId() == R.id.update_warn_continue);
        finish();
    }

    @Override
    public void onBackPressed() {
        answer(false);
        super.onBackPressed();
    }

    private void answer(boolean goOn) {
        ResultCallback callback = resultCallback;
        resultCallback = null;
        if (callback != null) {
            callback.callBack(goOn);
        }
    }
}
