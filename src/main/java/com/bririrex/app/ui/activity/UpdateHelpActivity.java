package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.cam.pelnoren_app.R;

/**
 * Help for the update step that failed: extra_help_index 0 download, 1 connect the camera, 2
 * upload, 3 wait for the restart.
 */
public class UpdateHelpActivity extends AbsActionbarActivity {

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_help_activity_layout);
        getSupportActionBar().setTitle(R.string.update_help_title);
        String[] texts = getResources().getStringArray(R.array.update_help_texts);
        ((TextView) findViewById(R.id.update_help_text)).setText(texts[getIntent().getIntExtra("extra_help_index", 0)]);
    }
}
