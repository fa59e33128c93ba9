/*
 * Shows one device's event albums as two swipeable pages, with snapshot events at index 0 and
 * urgent events at index 1, and a tab strip bound to the pager. onCreate resolves the device from
 * intent extras, builds both page views with their own argument intents, then wires the click,
 * tab, page and file-selection listeners. mCurrentTab, mIsSelectMode and mIsAllSelected are shared
 * state: tab and page callbacks move mCurrentTab, while the file-selection callback from either
 * page sets the select-mode flags and redraws the toolbar. When the page is opened from the cloud
 * album, a switched-on auto-download flag is turned off on entry and restored in onDestroy, and
 * onResume skips its connection check.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.ui.handlerview.AlbumListDisplay;
import com.bririrex.app.ui.handlerview.SnapshotEventView;
import com.bririrex.app.ui.handlerview.UrgentEventView;
import com.bririrex.app.ui.widget.MyViewPager;

import ddp.com.flyco.tablayout.SlidingTabLayout;

import app.core.AppServices;
import app.device.Device;
import app.device3.DefaultConnectCallback;
import app.download2.DeviceDownloadManager;
import app.media.DeviceRecord;
import app.welneria.ToastUtils;
import app.welneria.ViewUtils;
import app.security.PlaybackListener;

import dialog.DialogUtils;
import dialog.LoadingDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import ddp.com.flyco.tablayout.listener.OnTabSelectListener;

/**
 * 设备事件页面
 */
public class DeviceEventActivity extends DeviceAssociationActivity implements View.OnClickListener {

    /**
     * Its swiping is switched off by the file-select callback while select mode is active.
     */
    private MyViewPager mViewPager;

    private SnapshotEventView mSnapshotView;
    private UrgentEventView mUrgentView;
    /**
     * Holds the same two views in page order, so an index here matches mCurrentTab;
     * getCurrentDisplay and the adapter's getCount both depend on that order.
     */
    private List<AlbumListDisplay> mDisplays = new ArrayList<>();

    private TextView mSelectNumText;
    private SlidingTabLayout mTabLayout;
    private TextView mCancelOrSelectBtn;
    private TextView mExitOrAllBtn;

    /**
     * Starts at 0, so showSnapshotTab reloads the snapshot page only after the user has moved to
     * page 1 and come back.
     */
    private int mCurrentTab;
    /**
     * Mirrored from the last file-select callback; onBackPressed, onClick and toggleSelectAll
     * decide from these copies rather than asking the page.
     */
    private boolean mIsSelectMode;
    private boolean mIsAllSelected;

    // 事件类型标签标题
    private static final int[] mTabTitleIds = {
            R.string.album_snapshot_event,
            R.string.album_urgent_event,
    };

    // 当前事件对应的设备
    private Device mDevice;

    // 是否是从云相册跳转的
    private boolean mFromCloudAlbum;
    // 退出时，是否需要重置设备的自动下载开关
    private boolean mNeedRestoreDevice;

    /**
     * Swipes and tab taps both end in showSnapshotTab or showUrgentTab; any index other than 1
     * falls back to the snapshot page here.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                showSnapshotTab();
            } else if (position == 1) {
                showUrgentTab();
            } else {
                showSnapshotTab();
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * onTabSelect forwards the tapped tab index to selectTab; onTabReselect is left empty.
     */
    private OnTabSelectListener mTabSelectListener = new OnTabSelectListener() {
        @Override
        public void onTabSelect(int i) {
            selectTab(i);
        }

        @Override
        public void onTabReselect(int i) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_event);
        getSupportActionBar().hide();
        // initDevice has to run before initViews, because the page intents are filled from
        // mDevice.
        initDevice();
        initViews();
        initListener();
        // The internet check only matters for cloud album data, so a local connection never
        // triggers it.
        if (mFromCloudAlbum) {
            checkNetworkConnected();
        }
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call in initListener, so the activity stops receiving device
        // callbacks once it is gone.
        AppServices.getInstance().deviceManager.removeListener((PlaybackListener) this);
        if (mSnapshotView != null) {
            // Each page is refreshed before its reference is dropped; the nulled fields also make
            // the late network callback in checkNetworkConnected return early.
            mSnapshotView.refresh();
            mSnapshotView = null;
        }
        if (mUrgentView != null) {
            mUrgentView.refresh();
            mUrgentView = null;
        }
        if (mDisplays != null && !mDisplays.isEmpty()) {
            mDisplays.clear();
            mDisplays = null;
        }
        if (mDevice != null) {
            // The global cloud download flag is cleared whenever a device was found, but autoDown
            // is set back only if initDevice turned it off.
            DeviceDownloadManager.needDownCloud = false;
            if (mFromCloudAlbum && mNeedRestoreDevice) {
                mDevice.autoDown = true;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mDisplays != null && !mDisplays.isEmpty()) {
            // Pause and resume are forwarded to every page so each view can follow the activity
            // lifecycle.
            for (int i = 0; i < mDisplays.size(); i++) {
                mDisplays.get(i).onPause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mDisplays != null && !mDisplays.isEmpty()) {
            for (int i = 0; i < mDisplays.size(); i++) {
                mDisplays.get(i).onResume();
            }
        }
        // 从云相册跳转时，不要求设备已连接
        if (mFromCloudAlbum) {
            return;
        }
        // For local devices, the page closes on resume if the device is missing, reports itself
        // disconnected, or the phone is not on the camera's Wi-Fi.
        if (mDevice == null || !mDevice.isConnected || !netMgr.isCameraWifiConnected(mDevice)) {
            // 设备断开连接，直接返回
            VLog.v("DeviceEventActivity", "onResume device not connect, finish. mDevice = " + mDevice
                    + ", netMgr.isCameraWifiConnected(mDevice) = " + netMgr.isCameraWifiConnected(mDevice));
            finish();
        }
    }

    @Override
    public Device getCurrentDevice() {
        return mDevice;
    }

    @Override
    public void onDeviceDisconnected(Device device) {
        // Only a disconnect of this page's device counts; uuids are compared ignoring case, so
        // other devices dropping off are ignored.
        if (mDevice != null && device.devUuid.equalsIgnoreCase(mDevice.devUuid)) {
            ToastUtils.showLong(MessageFormat.format(getString(R.string.device_msg_disconncet), device.getConnectAddress()));
            finish();
        }
    }

    @Override
    public void onStop2(Device device) {

    }

    @Override
    public void onBackPressed() {
        // From select-all, the first back press clears the selection, and a later press leaves
        // select mode once the callback has reported mIsAllSelected as false; outside select mode,
        // back closes the page.
        if (mIsSelectMode) {
            if (mIsAllSelected) {
                toggleSelectAll();
            } else {
                handleCancelOrSelect();
            }
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The left button is an exit arrow normally and a select-all toggle in select mode; the
        // right button enters or leaves select mode.
        if (v.getId() == R.id.btn_exit_or_all) {
            if (mIsSelectMode) {
                toggleSelectAll();
            } else {
                finish();
            }
        }
        if (v.getId() == R.id.btn_cancel_or_select) {
            handleCancelOrSelect();
        }
    }

    private void initDevice() {
        // The device is looked up by the uuid and bssid extras; a miss closes the page at once.
        String address = getIntent().getStringExtra("extra_bssid");
        String uuid = getIntent().getStringExtra("extra_uuid");
        // 判断是否是从云相册跳转的
        mFromCloudAlbum = getIntent().getBooleanExtra("is_from_cloud_album", false);

        // 获取对应的设备
        mDevice = AppServices.getInstance().deviceManager.findByGroupAndId(uuid, address);
        if (mDevice == null) {
            VLog.v("DeviceEventActivity", "device is null");
            finish();
            return;
        }

        // Cloud handling runs only when a media scan manager exists.
        if (mFromCloudAlbum && AppServices.getInstance().mediaScanManager != null) {
            DeviceDownloadManager.needDownCloud = true;
            // 临时关闭自动下载，退出时恢复
            if (mDevice.autoDown) {
                mDevice.autoDown = false;
                mNeedRestoreDevice = true;
            }
            AppServices.getInstance().mediaScanManager.notifyConnected(mDevice);
        }
    }

    private void initViews() {
        mExitOrAllBtn = findViewById(R.id.btn_exit_or_all);
        mTabLayout = findViewById(R.id.event_tab_layout);
        mSelectNumText = findViewById(R.id.tv_select_num);
        mCancelOrSelectBtn = findViewById(R.id.btn_cancel_or_select);
        mViewPager = findViewById(R.id.event_view_pager);

        // Each page gets its own Intent carrying the same device extras plus a flag naming its
        // event type; empty strings stand in when mDevice is null.
        mSnapshotView = new SnapshotEventView(this);
        Intent snapshotIntent = new Intent();
        snapshotIntent.putExtra("is_from_event", true);
        snapshotIntent.putExtra("file_list_key", DeviceRecord.getAlbumsId(mDevice));
        snapshotIntent.putExtra("is_snapshot_event", true);
        snapshotIntent.putExtra("extra_bssid", mDevice != null ? mDevice.bssid : "");
        snapshotIntent.putExtra("extra_uuid", mDevice != null ? mDevice.devUuid : "");
        snapshotIntent.putExtra("is_from_cloud_album", mFromCloudAlbum);
        mSnapshotView.readIntentArgs(snapshotIntent);
        mSnapshotView.setRemindTitleVisibility(View.VISIBLE);
        mUrgentView = new UrgentEventView(this);
        Intent urgentIntent = new Intent();
        urgentIntent.putExtra("is_from_event", true);
        urgentIntent.putExtra("is_urgent_event", true);
        urgentIntent.putExtra("file_list_key", DeviceRecord.getAlbumsId(mDevice));
        urgentIntent.putExtra("extra_bssid", mDevice != null ? mDevice.bssid : "");
        urgentIntent.putExtra("extra_uuid", mDevice != null ? mDevice.devUuid : "");
        urgentIntent.putExtra("is_from_cloud_album", mFromCloudAlbum);
        mUrgentView.readIntentArgs(urgentIntent);
        mUrgentView.setRemindTitleVisibility(View.VISIBLE);

        // Add order fixes the page index: snapshot first, urgent second.
        mDisplays.add(mSnapshotView);
        mDisplays.add(mUrgentView);

        // The adapter is set first so the tab strip bound next sees both pages and their titles.
        mViewPager.setAdapter(new DevicePagerAdapter());
        mTabLayout.setViewPager(mViewPager);
    }

    private void initListener() {
        mExitOrAllBtn.setOnClickListener(this);
        mCancelOrSelectBtn.setOnClickListener(this);
        mSnapshotView.setOnFileSelectListener(mFileSelectListener);
        mUrgentView.setOnFileSelectListener(mFileSelectListener);
        mTabLayout.setOnTabSelectListener(mTabSelectListener);
        mViewPager.addOnPageChangeListener(mPageChangeListener);
        AppServices.getInstance().deviceManager.addListener((PlaybackListener) this);
    }

    /**
     * Unlike the page listener, indices other than 0 and 1 are ignored here.
     */
    private void selectTab(int position) {
        if (position == 0) {
            showSnapshotTab();
        } else if (position == 1) {
            showUrgentTab();
        }
    }

    /**
     * Not animated. Callers set mCurrentTab before calling this, so the onPageSelected fired by
     * setCurrentItem finds no change and does not load a second time.
     */
    private void setCurrentPage(int position) {
        if (mViewPager != null && mViewPager.getCurrentItem() != position) {
            mViewPager.setCurrentItem(position, false);
        }
    }

    /**
     * Data loads only on a real tab change; repeated selection of the current tab does nothing.
     */
    private void showSnapshotTab() {
        if (mCurrentTab != 0) {
            mCurrentTab = 0;
            setCurrentPage(mCurrentTab);
            mSnapshotView.loadDataAsync(false);
        }
    }

    private void showUrgentTab() {
        if (mCurrentTab != 1) {
            mCurrentTab = 1;
            setCurrentPage(mCurrentTab);
            mUrgentView.loadDataAsync(false);
        }
    }

    /**
     * Works on the page at mCurrentTab and picks clear or select-all from the last reported
     * mIsAllSelected.
     */
    private void toggleSelectAll() {
        AlbumListDisplay display = getCurrentDisplay();
        if (display != null) {
            if (mIsAllSelected) {
                display.clearSelection();
            } else {
                display.selectAll();
            }
        }
    }

    /**
     * Unlike toggleSelectAll, this asks the page itself whether it is in select mode instead of
     * reading mIsSelectMode.
     */
    private void handleCancelOrSelect() {
        AlbumListDisplay display = getCurrentDisplay();
        if (display != null) {
            if (display.isSelectMode()) {
                display.exitSelectMode();
            } else {
                display.enterSelectMode(null);
            }
        }
    }

    private void checkNetworkConnected() {
        // The Comparable serves as the async result callback, and its return value is 0 on both
        // paths. When internet is already available nothing else happens.
        netMgr.checkInternetAsync(new Comparable<Boolean>() {
            @Override
            public int compareTo(Boolean result) {
                if (result) {
                    return 0;
                }
                netMgr.ensureInternet(new DefaultConnectCallback() {
                    @Override
                    public boolean onPreConn(boolean result, boolean isEnd) {
                        // A failed pre-connect step replaces any loading dialog with a wait dialog
                        // asking the user to switch networks.
                        if (!result) {
                            LoadingDialog.dismissAll();
                            String msg = getString(R.string.comm_con_wait_internet_switch);
                            DialogUtils.createWaitDialog(DeviceEventActivity.this, msg).show(30);
                        }
                        return result;
                    }

                    @Override
                    public void onConnectResult(boolean result, boolean mobileNetUse) {
                        LoadingDialog.dismissAll();
                        // The activity may already be destroyed when this arrives; onDestroy nulls
                        // both views, which ends the callback here.
                        if (mSnapshotView == null || mUrgentView == null) {
                            return;
                        }
                        if (result) {
                            mSnapshotView.loadDataAsync(false);
                            mUrgentView.loadDataAsync(false);
                        } else {
                            ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
                        }
                    }
                });
                return 0;
            }
        });
    }

    private AlbumListDisplay.OnFileSelectListener mFileSelectListener =
            (num, isSelectMode, isAllSelect) -> {
                mIsSelectMode = isSelectMode;
                mIsAllSelected = isAllSelect;
                mViewPager.setScrollEenable(!mIsSelectMode);
                mSelectNumText.setText(MessageFormat.format(getString(R.string.album_select_num), num));
                updateSelectModeUi();
            };

    /**
     * Switches the header between two states. In select mode the tab strip gives way to the
     * selected count and the buttons become select-all/un-select and cancel; otherwise the arrow
     * icon and the select label return. The visibility checks skip redundant updates.
     */
    private void updateSelectModeUi() {
        if (mIsSelectMode) {
            if (mTabLayout.getVisibility() == View.VISIBLE) {
                mTabLayout.setVisibility(View.GONE);
            }
            if (mSelectNumText.getVisibility() == View.GONE) {
                mSelectNumText.setVisibility(View.VISIBLE);
            }
            mExitOrAllBtn.setText(mIsAllSelected ? R.string.album_fragment_select_file_un_select : R.string.comm_btn_check_all);
            ViewUtils.clearDrawable(this, mExitOrAllBtn);
            mCancelOrSelectBtn.setText(R.string.comm_cancel);
            mSnapshotView.setRemindTitleVisibility(View.GONE);
            mUrgentView.setRemindTitleVisibility(View.GONE);
        } else {
            if (mTabLayout.getVisibility() == View.GONE) {
                mTabLayout.setVisibility(View.VISIBLE);
            }
            if (mSelectNumText.getVisibility() == View.VISIBLE) {
                mSelectNumText.setVisibility(View.GONE);
            }
            mExitOrAllBtn.setText("");
            ViewUtils.setTextDrawable(this, mExitOrAllBtn, R.drawable.nv_arrow);
            mCancelOrSelectBtn.setText(R.string.share_already_select);
            mSnapshotView.setRemindTitleVisibility(View.VISIBLE);
            mUrgentView.setRemindTitleVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null for an out-of-range tab, and callers then do nothing.
     */
    private AlbumListDisplay getCurrentDisplay() {
        if (mCurrentTab >= 0 && mCurrentTab < mDisplays.size()) {
            return mDisplays.get(mCurrentTab);
        }
        return null;
    }

    /**
     * Hands out the two prebuilt page views instead of inflating new ones; destroyItem removes the
     * same view from the container by position.
     */
    private final class DevicePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = getPageView(position);
            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View pageView = getPageView(position);
            container.removeView(pageView);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its view, as returned by instantiateItem.
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return mDisplays.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            int titleRes;
            if (position == 0) {
                titleRes = mTabTitleIds[0];
            } else if (position == 1) {
                titleRes = mTabTitleIds[1];
            } else {
                titleRes = mTabTitleIds[0];
            }
            return DeviceEventActivity.this.getString(titleRes);
        }

        private View getPageView(int position) {
            View pageView;
            if (position == 0) {
                pageView = mSnapshotView;
            } else if (position == 1) {
                pageView = mUrgentView;
            } else {
                pageView = mSnapshotView;
            }
            return pageView;
        }
    }
}
