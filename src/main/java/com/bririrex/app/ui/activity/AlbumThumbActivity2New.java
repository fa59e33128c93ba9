/*
 * Album thumbnail screen built on AlbumListDisplay, with a custom action bar view that holds a
 * title or count, a select-all button and a cancel/back button. Select mode is toggled by those
 * buttons, by the back key, and by delete mode on resume. The selection callback updates the count
 * and the select-all label, and rebuilds the bar when hasSelection flips. onCreate registers the
 * activity with the device and media scan managers and onDestroy removes it; a device disconnect
 * closes the screen.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;

import java.text.MessageFormat;

import app.core.AppServices;
import app.device.Device;
import app.security.PlaybackListener;
import app.welneria.ToastUtils;

public class AlbumThumbActivity2New extends AbsActionbarActivity implements View.OnClickListener, PlaybackListener {
    private ActionBar actionBar;
    private AlbumListDisplay albumList;
    private TextView selectNumText;
    private View customSelectView;
    private TextView cancelBtn;
    private TextView selectAllBtn;
    /**
     * Set when the intent merely contains key_delete_mode_id, whatever its value; it enters select
     * mode on each resume and replaces the title with the image or video label.
     */
    private boolean deleteMode = false;
    /**
     * Only when this is true does the 197635 scan message refresh the list.
     */
    private boolean fromCameraFragment = false;
    /**
     * Mirrors the selectAll flag from the last selection callback, and decides whether a
     * select-all click selects or clears.
     */
    private boolean allSelected = false;
    /**
     * The selected flag from the last callback; the action bar is rebuilt only when it changes.
     */
    private boolean hasSelection = false;
    private RelativeLayout backLay;
    /**
     * 0 picks the image label and any other value picks the video label.
     */
    private int deleteModeType;

    /**
     * actionBar must be fetched before updateActionBarMenu, which dereferences it.
     */
    private void initActionBar() {
        actionBar = getSupportActionBar();
        updateActionBarMenu();
    }

    private void updateSelectAllText() {
        // Outside select mode the label is left unchanged.
        if (albumList.isSelectMode()) {
            selectAllBtn.setText(allSelected ? R.string.album_fragment_select_file_un_select
                    : R.string.comm_btn_check_all);
        }
    }

    @Override
    public void onDeviceDisconnected(Device device) {
        // The toast needs a device for its address; the screen finishes even when device is null.
        if (device != null) {
            ToastUtils.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getConnectAddress()));
        }
        finish();
    }

    @Override
    public void onStop2(Device device) {
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        // Only code 197635, registered in onCreate, is acted on, and false is returned for every
        // code.
        if (what == 197635) {
            if (fromCameraFragment) albumList.refreshList();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // The first back press only leaves select mode.
        if (albumList.isSelectMode()) {
            albumList.exitSelectMode();
            return;
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.custom_select_all) {
            if (allSelected) {
                albumList.clearSelection();
            } else {
                albumList.selectAll();
            }
        }
        else if (v.getId() == R.id.custom_select_cancel) {
            // Outside select mode the cancel button enters select mode; updateActionBarMenu
            // relabels it for each mode.
            if (albumList.isSelectMode()) {
                albumList.exitSelectMode();
            } else {
                albumList.enterSelectMode(null);
            }
        } else if (v.getId() == R.id.album_back_lay) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        albumList = new AlbumListDisplay(this);
        setContentView(albumList);

        AppServices.getInstance().deviceManager.addListener(this);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Presence alone enables delete mode.
            deleteMode = bundle.containsKey("key_delete_mode_id");
            fromCameraFragment = bundle.getBoolean("is_from_camerasfragment", false);
            deleteModeType = bundle.getInt("key_delete_mode_type", 0);
        }
        AppServices.getInstance().mediaScanManager.addMsgListener(197635, this);
        customSelectView = View.inflate(this, R.layout.album_custom_select_layout, null);
        cancelBtn = customSelectView.findViewById(R.id.custom_select_cancel);
        selectAllBtn = customSelectView.findViewById(R.id.custom_select_all);
        selectNumText = customSelectView.findViewById(R.id.custom_select_num);
        backLay = customSelectView.findViewById(R.id.album_back_lay);
        // Starts in the non-select layout, with select-all hidden and back shown.
        selectAllBtn.setVisibility(View.GONE);
        backLay.setVisibility(View.VISIBLE);
        cancelBtn.setOnClickListener(this);
        selectAllBtn.setOnClickListener(this);
        backLay.setOnClickListener(this);
        albumList.setOnFileSelectListener(new AlbumListDisplay.OnFileSelectListener() {
            @Override
            public void onSelectionChanged(int selectCount, boolean selected, boolean selectAll) {
                allSelected = selectAll;
                selectNumText.setText(MessageFormat.format(getString(R.string.comm_title_choice_nums), selectCount));
                updateSelectAllText();
                // Rebuilding only when the selected flag flips avoids resetting the custom view on
                // every count change.
                if(hasSelection != selected) {
                    hasSelection = selected;
                    updateActionBarMenu();
                }
            }
        });
        initActionBar();
        albumList.readIntentArgs(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        albumList.refresh();

        AppServices.getInstance().mediaScanManager.removeMsgListener(this);
        // Removes the listener added in onCreate; the cast gives the argument the static type
        // PlaybackListener for overload selection.
        AppServices.getInstance().deviceManager.removeListener((PlaybackListener) this);
    }

    @Override
    public boolean onHorizentalSlide(boolean leftToRight, int distance) {
        // A left-to-right slide finishes the activity only outside select mode, and returns true
        // only then.
        if(albumList != null && !albumList.isSelectMode()) {
            if(leftToRight){
                finish();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        albumList.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        albumList.onResume();
        if (deleteMode) {
            // The 20 ms post on the application's global handler enters select mode after resume
            // returns, and this repeats on every resume while deleteMode is set.
            VApplication.getApplication().globalUiHanlder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    albumList.enterSelectMode(null);
                }
            }, 20);
        }
    }

    @Override
    public void updateActionBarMenu() {
        // In select mode select-all is shown, back is hidden and cancel reads as back. Without
        // delete mode the title is left to the selection count text. Outside select mode the
        // layout is reversed, and the title is the delete-type label or the remote file list
        // title.
        if (albumList.isSelectMode()) {
            selectAllBtn.setVisibility(View.VISIBLE);
            backLay.setVisibility(View.GONE);
            if (deleteMode) {
                String deleteTypeString;
                if (deleteModeType == 0) {
                    deleteTypeString = getString(R.string.image_lable_descr_text);
                } else {
                    deleteTypeString = getString(R.string.main_fragment_video);
                }
                selectNumText.setText(deleteTypeString);
            }
            cancelBtn.setText(R.string.album_fragment_select_file_back);
        } else {
            if(deleteMode){
                String deleteTypeString;
                if (deleteModeType == 0) {
                    deleteTypeString = getString(R.string.image_lable_descr_text);
                } else {
                    deleteTypeString = getString(R.string.main_fragment_video);
                }
                selectNumText.setText(deleteTypeString);
            }else {
                selectNumText.setText(R.string.activity_title_remote_filelist);
            }
            selectAllBtn.setVisibility(View.GONE);
                        backLay.setVisibility(View.VISIBLE);
            cancelBtn.setText(R.string.share_already_select);
        }
        // Only the custom view is displayed, in place of the default title and home items.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        // The same view is attached again on every call, with full-size, horizontally centred
        // layout params.
        actionBar.setCustomView(customSelectView, layoutParams);
        // When the host is a Toolbar, its padding and content insets are zeroed so the custom view
        // spans the full width.
        if (customSelectView.getParent() instanceof Toolbar) {
            Toolbar toolbar = (Toolbar) customSelectView.getParent();
            toolbar.setPadding(0, 0, 0, 0);
            toolbar.setContentInsetsAbsolute(0, 0);
        }
    }
}
