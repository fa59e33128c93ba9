package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;

import app.album.AbsVisibleFragment;
import app.album.AlbumFragment;
import app.album.AlbumFragment2;
import app.album.JacMainFragment;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.update.ui.UpdateCheckHandler;
import dialog.DialogFactory;
import dialog.InfoDialog;

/**
 * The home screen: the device tab (JacMainFragment) and the album tab (AlbumFragment2, or
 * AlbumFragment in the old style) under one action bar, with the tab bar at the bottom. The
 * hosted fragments talk to it through onMsg.
 */
public class MainActivity extends AbsActionbarActivity implements View.OnClickListener {
    private static final String TAG = "MainActivity";
    public static final int TAB_DEVICE = 0;
    public static final int TAB_ALBUM = 1;

    private AbsVisibleFragment[] fragments;
    private int currentTab = -1;
    private View tabBar;
    private TextView deviceTab;
    private TextView albumTab;
    private Menu menu;
    private UpdateCheckHandler updateChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity_layout);
        tabBar = findViewById(R.id.home_tab_bar);
        deviceTab = findViewById(R.id.home_tab_device);
        albumTab = findViewById(R.id.home_tab_album);
        deviceTab.setOnClickListener(this);
        albumTab.setOnClickListener(this);

        // A home screen made again (after a configuration change) finds its fragments restored.
        fragments = new AbsVisibleFragment[]{(AbsVisibleFragment) getSupportFragmentManager().findFragmentByTag("tab0"),
                (AbsVisibleFragment) getSupportFragmentManager().findFragmentByTag("tab1")};
        if (fragments[TAB_DEVICE] == null) {
            fragments = new AbsVisibleFragment[]{new JacMainFragment(),
                    AppConfig.isNewStyle() ? new AlbumFragment2() : new AlbumFragment()};
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < fragments.length; i++) {
                fragments[i].setVisible(false);
                ft.add(R.id.home_fragment_container, fragments[i], "tab" + i).hide(fragments[i]);
            }
            ft.commitNow();
        }
    }

    /**
     * The tabs' views exist from onStart on, so the first tab is shown here.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        handleIntent(getIntent());
        if (currentTab < 0) {
            showTab(TAB_DEVICE);
        }
    }

    /**
     * A start that reaches the open home screen brings its extras here; the intent is kept
     * because the album tab reads its start page from it.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * jac_is_show_album = 1 opens the album tab at page jac_show_album_index; is_need_check_update
     * asks the update server for new versions.
     */
    private void handleIntent(Intent intent) {
        if (intent.getIntExtra("jac_is_show_album", 0) == 1) {
            showTab(TAB_ALBUM);
            if (fragments[TAB_ALBUM] instanceof AlbumFragment2) {
                ((AlbumFragment2) fragments[TAB_ALBUM]).setCurrentPage(intent.getIntExtra("jac_show_album_index", 0));
            }
        }
        if (intent.getBooleanExtra("is_need_check_update", false)) {
            if (updateChecker == null) {
                updateChecker = new UpdateCheckHandler(this, null);
                updateChecker.onViewResumed();
            }
            updateChecker.checkVersion();
        }
    }

    private void showTab(int tab) {
        if (tab == currentTab) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < fragments.length; i++) {
            if (i == tab) {
                ft.show(fragments[i]);
            } else {
                ft.hide(fragments[i]);
            }
        }
        ft.commitNow();
        int oldTab = currentTab;
        currentTab = tab;
        if (oldTab >= 0) {
            fragments[oldTab].setVisible(false);
            fragments[oldTab].onVisibilityChanged(false);
        }
        fragments[tab].setVisible(true);
        fragments[tab].onVisibilityChanged(true);
        deviceTab.setSelected(tab == TAB_DEVICE);
        albumTab.setSelected(tab == TAB_ALBUM);
        refreshActionBar();
        supportInvalidateOptionsMenu();
    }

    /**
     * The album tab deletes through this activity (AlbumListDisplay asks the phone, request 121);
     * the answer goes on to the tab, which the activity's own request would not reach.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        fragments[TAB_ALBUM].onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The shown fragment's custom view, if it has one, takes the action bar's place; otherwise its
     * title, or the app's name.
     */
    private void refreshActionBar() {
        ActionBar ab = getSupportActionBar();
        if (ab == null || currentTab < 0) {
            return;
        }
        AbsVisibleFragment fragment = fragments[currentTab];
        View customView = fragment.getCustomView();
        if (customView != null) {
            if (customView.getParent() instanceof ViewGroup) {
                ((ViewGroup) customView.getParent()).removeView(customView);
            }
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayShowCustomEnabled(true);
            ab.setCustomView(customView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
            String title = fragment.getTitle();
            ab.setTitle(title != null ? title : getString(R.string.app_name));
        }
    }

    /**
     * android.R.id.checkbox: the device tab entered a connected camera, whose live view opens.
     * 16908801: the shown fragment changed its action bar. 16908802: the album entered (true) or
     * left (false) select mode, during which the tab bar is hidden.
     */
    @Override
    public void onMsg(int what, Object obj) {
        VLog.v(TAG, "onMsg " + what);
        switch (what) {
            case android.R.id.checkbox: {
                Device device = (Device) obj;
                Intent intent = new Intent(this, LivePlayerActivity.class);
                intent.putExtra("extra_uuid", device.getRootDevice().devUuid);
                intent.putExtra("extra_bssid", device.getRootDevice().bssid);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            }
            case 16908801:
                refreshActionBar();
                if (menu != null && currentTab >= 0) {
                    fragments[currentTab].onMenuChanged(menu, true);
                }
                break;
            case 16908802:
                tabBar.setVisibility(Boolean.TRUE.equals(obj) ? View.GONE : View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * A 4G camera's owner has not authorised this account.
     */
    public void showNotAuthorityTip() {
        InfoDialog dialog = DialogFactory.createMessageDialog(this, getString(R.string.home_not_authority_tip));
        dialog.setCancelVisible(false);
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        this.menu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_mine_msg) {
            startActivity(new Intent(this, JACAlarmActivity.class));
            return true;
        } else if (id == R.id.home_menu_events) {
            Device device = AppServices.getInstance().deviceManager.getCurrentDevice();
            Intent intent = new Intent(this, DeviceEventActivity.class);
            if (device != null) {
                intent.putExtra("extra_uuid", device.devUuid);
                intent.putExtra("extra_bssid", device.bssid);
            }
            startActivity(intent);
            return true;
        } else if (id == R.id.home_menu_settings) {
            startActivity(new Intent(this, SlideSettingActivity.class));
            return true;
        } else if (id == R.id.home_menu_about) {
            startActivity(new Intent(this, SlideAboutActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v == deviceTab) {
            showTab(TAB_DEVICE);
        } else if (v == albumTab) {
            showTab(TAB_ALBUM);
        }
    }

    /**
     * The shown fragment may use back itself (the album leaves select mode).
     */
    @Override
    public void onBackPressed() {
        if (currentTab >= 0 && fragments[currentTab].interceptsBack()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (updateChecker != null) {
            updateChecker.onViewResumed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (updateChecker != null) {
            updateChecker.onViewPaused();
        }
    }

    @Override
    protected void onDestroy() {
        if (updateChecker != null) {
            updateChecker.unregisterListeners();
        }
        super.onDestroy();
    }

    /**
     * The device tab connects to cameras on the user's request, so the home screen restores no
     * camera Wi-Fi by itself.
     */
    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }
}
