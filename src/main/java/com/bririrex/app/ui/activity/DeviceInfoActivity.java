/*
 * Shows information about one device: its software version, a logo scaled to the screen width,
 * either a single version area or a main/sub camera version block, and, for type 0 devices, the
 * run time and a history of logons. onCreate finds the device from intent extras and binds views
 * and static text. onResume starts loadLogonList, which fetches logon records and run time on a
 * background thread and passes the records to LogonListAdapter through mLogonList. The history
 * list starts hidden, and tapping its header toggles it. The Volvo layout variant also hides the
 * hotline, email and website rows.
 */
package com.bririrex.app.ui.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;

import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import app.device.FileInfo;
import app.device2.DeviceManager2;

import java.util.List;

/**
 * 设备信息页面
 */
public class DeviceInfoActivity extends AbsActionbarActivity {
    private ImageView mLogoImg;
    private TextView mRunTimeText;
    private View mLogonTimeDivider;
    private View mLogonArea;
    private ListView mLogonListView;
    private TextView mLoginInfoText;
    private View mHorLine;
    private View mWarnArea;
    private LogonListAdapter mLogonAdapter;
    /**
     * 系统信息布局及子布局
     */
    private View mSysInfoLayout;
    private LinearLayout mVersionLayout;
    /**
     * 双摄版本展示相关
     */
    private TextView mMainCameraName;
    private TextView mMainCameraVersion;
    private TextView mSubCameraName;
    private TextView mSubCameraVersion;
    private ImageView mSubCameraStatus;

    private Device mDevice;
    /**
     * Replaced only in onPostExecute on the UI thread; the adapter reads it on each call.
     */
    private List<FileInfo> mLogonList;
    private DeviceManager2 mDeviceManager;
    private Context mContext;

    private ImageView mLogonDetailIcon;

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppConfig.isVolvo() ? R.layout.devinfo_activity_volvo_layout : R.layout.devinfo_activity_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getSupportActionBar().setTitle(R.string.setting_title_device_info);
        setGestureEnable(true);
        mContext = this;
        mDeviceManager = AppServices.getInstance().deviceManager;
        String deviceUuid = getIntent().getStringExtra("extra_uuid");
        String bssid = getIntent().getStringExtra("extra_bssid");
        // Looked up by the uuid and bssid extras; every later step reads fields of this device.
        mDevice = mDeviceManager.findByGroupAndId(deviceUuid, bssid);

        mSysInfoLayout = findViewById(R.id.sysinfo_layout);
        // System info is shown only for type 0, the same condition that gates loadLogonList in
        // onResume.
        if (mDevice.type != 0) {
            mSysInfoLayout.setVisibility(View.GONE);
        }

        mLogoImg = findViewById(R.id.devinfo_logo_img);
        mRunTimeText = findViewById(R.id.system_runing_time);
        mLogonTimeDivider = findViewById(R.id.time_logon_arae_divider_img);
        mLogonArea = findViewById(R.id.logon_area);
        mLoginInfoText = findViewById(R.id.login_info);
        mHorLine = findViewById(R.id.hor_line);
        mWarnArea = findViewById(R.id.warn_area);
        mLogonListView = findViewById(R.id.logon_list);
        mLogonListView.setVerticalScrollBarEnabled(false);
        // Hidden until the expand row is tapped.
        mLogonListView.setVisibility(View.GONE);

        mVersionLayout = findViewById(R.id.ll_x2p_version);
        mMainCameraName = findViewById(R.id.main_camera_name);
        mMainCameraVersion = findViewById(R.id.main_camera_version);
        mSubCameraName = findViewById(R.id.sub_camera_name);
        mSubCameraVersion = findViewById(R.id.sub_camera_version);
        mSubCameraStatus = findViewById(R.id.sub_camera_status);

        mLogonDetailIcon = findViewById(R.id.logon_detail);
        //点击 切换历史登入记录的展示与隐藏
        findViewById(R.id.logon_detail_expand).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Visibility flips first, then the icon is chosen from the new state: the close
                // icon while the list shows, the open icon while it is hidden.
                mLogonListView.setVisibility(mLogonListView.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE);
                mLogonDetailIcon.setImageDrawable(getResources().getDrawable((mLogonListView.getVisibility() == View.VISIBLE)
                        ? R.drawable.comm_expand_close1 : R.drawable.comm_expand_open1));
            }
        });

        mLogonAdapter = new LogonListAdapter();
        // The header row goes in before any adapter is set; the adapter is attached later, once
        // records arrive.
        mLogonListView.addHeaderView(View.inflate(mContext,
                AppConfig.isVolvo() ? R.layout.devinfo_listitem_logon_head_volvo : R.layout.devinfo_listitem_logon_head,
                null));
        //软件版本号展示
        TextView softVersionText = findViewById(R.id.device_software_version_text);
        softVersionText.setText(mDevice.version);
        adjustLogoHeight();
        updateCameraInfo();
        if (AppConfig.isVolvo()) {
            findViewById(R.id.version_hotline_line).setVisibility(View.GONE);
            findViewById(R.id.hotline_area_lay).setVisibility(View.GONE);
            findViewById(R.id.hotline_email_line).setVisibility(View.GONE);
            findViewById(R.id.email_area_lay).setVisibility(View.GONE);
            findViewById(R.id.email_website_line).setVisibility(View.GONE);
            findViewById(R.id.website_area_lay).setVisibility(View.GONE);
        }
    }

    // 版本信息展示
    private void updateCameraInfo() {
        // A device that is not a relay root shows the single version area; a relay root shows main
        // and sub camera rows instead.
        if (!mDevice.isRelayRoot()) {
            findViewById(R.id.version_area_lay).setVisibility(View.VISIBLE);
            mVersionLayout.setVisibility(View.GONE);
            return;
        }
        findViewById(R.id.version_area_lay).setVisibility(View.GONE);
        mVersionLayout.setVisibility(View.VISIBLE);
        mMainCameraName.setText(DeviceSupport.stripModelPrefix(mDevice.ssid, mDevice));
        mMainCameraVersion.setText(mDevice.version);
        Device subCamera = mDevice.getFirstChild();
        if (subCamera != null) {
            // The sub camera's model is the fallback name when it has no device name; with no
            // child camera, the sub rows keep their layout defaults.
            if (StringUtils.isEmpty(subCamera.deviceName)) {
                mSubCameraName.setText(subCamera.model);
            } else {
                mSubCameraName.setText(subCamera.deviceName);
            }
            mSubCameraVersion.setText(subCamera.version);
            // The status image reflects the sub camera's hasConfig flag.
            mSubCameraStatus.setImageResource(subCamera.hasConfig ? R.drawable.comm_select_btn : R.drawable.comm_checkbox);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 回退按键操作
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private String getLogonInfoText() {
        // The current logon is shown as name and time on two lines.
        return mDevice.fileInfo.fileName + "\n" + mDevice.fileInfo.fileTime;
    }

    /**
     * Height follows the logo's aspect ratio across the shorter screen side, plus 5 pixels.
     * Example: a 200x100 logo on a 1080x1920 screen gives 1080*100/200+5 = 545. Integer division
     * rounds down.
     */
    private void adjustLogoHeight() {
        Drawable logoDrawable = getResources().getDrawable(R.drawable.device_info_logo);
        int logoImgHeight = logoDrawable.getIntrinsicHeight();
        int logoImgWidth = logoDrawable.getIntrinsicWidth();
        DisplayMetrics display = getResources().getDisplayMetrics();
        int screenWidth = display.widthPixels;
        int screenHeight = display.heightPixels;
        int actualWidth = screenWidth > screenHeight ? screenHeight : screenWidth;
        mLogoImg.getLayoutParams().height = (actualWidth * logoImgHeight) / logoImgWidth + 5;
    }

    private void loadLogonList() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Void>() {
            // Starts from the current list, so nothing is lost if no fetch happens.
            private List<FileInfo> logonList = mLogonList;

            @Override
            protected void onPreExecute() {
                // The current-logon area is revealed only for a connected device.
                if (mDevice.isConnected) {
                    mLoginInfoText.setText(getLogonInfoText());
                    mLogonTimeDivider.setVisibility(View.VISIBLE);
                    mLogonArea.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected Void doInBackground(Object... params) {
                // This runs off the UI thread. The list is handed to the adapter in onPostExecute,
                // and stays unchanged when the device is not connected.
                if (mDevice.isConnected) {
                    logonList = mDeviceManager.getLogonInfo(mDevice);
                    mDeviceManager.queryRunTime(mDevice);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void resu) {
                mLogonList = logonList;
                mLogonAdapter.notifyDataSetChanged();
                if (mLogonList != null && mLogonList.size() > 0) {
                    ViewGroup.LayoutParams layoutParams = mLogonListView.getLayoutParams();
                    // One row height per record plus one for the header, plus one pixel per record
                    // and 7 more. Example: 48px rows and 3 records give 48*4+3+7 = 202.
                    layoutParams.height = (getResources().getDimensionPixelSize(R.dimen.devinfo_logon_info_listitem_height) * (mLogonList.size() + 1))
                            + mLogonList.size() + 7;
                    mLogonListView.setLayoutParams(layoutParams);
                    FileInfo topItemInfo = mLogonList.get(0);
                    mLogonListView.setAdapter(mLogonAdapter);
                    // The separator and warning show when the newest record's fileUrl differs from
                    // the device's current logon.
                    mHorLine.setVisibility(topItemInfo.fileUrl.equals(mDevice.fileInfo.fileUrl) ? View.GONE : View.VISIBLE);
                    mWarnArea.setVisibility(topItemInfo.fileUrl.equals(mDevice.fileInfo.fileUrl) ? View.GONE : View.VISIBLE);
                }
                if (mDevice.isConnected) {
                    // devRunTime is scaled by 1000 before formatting; for example, 90 becomes 90000.
                    String runTimeStr = TimeUtils.formatDurationTime(mDevice.params.devRunTime * 1000);
                    mRunTimeText.setText(runTimeStr);
                } else {
                    // A disconnected device shows a not-connected message instead of a run time.
                    mRunTimeText.setText(getString(R.string.comm_other_decice_not_connected1));
                }
            }
        });
    }

    private class LogonListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // With no records yet, the list reports no rows, and getItem returns null.
            return mLogonList == null ? 0 : mLogonList.size();
        }

        @Override
        public Object getItem(int position) {
            return mLogonList == null ? null : mLogonList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            Object item = getItem(position);
            ViewHolder holder;
            // Rows are inflated once and their text views cached in a ViewHolder tag, so recycled
            // rows only get new text.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.devinfo_listitem_logon_normal, null);
                holder = new ViewHolder();
                holder.nameText = convertView.findViewById(R.id.logon_name_text);
                holder.dateText = convertView.findViewById(R.id.dev_date_text);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            FileInfo fileInfo = (FileInfo) item;
            holder.nameText.setText(fileInfo.fileName);
            holder.dateText.setText(fileInfo.fileTime);

            return convertView;
        }
    }

    /**
     * Holds the two text views of one logon row.
     */
    static class ViewHolder {
        TextView nameText;
        TextView dateText;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on each resume, so the history and run time are fetched again every time the page
        // returns to the front.
        if (mDevice.type == 0) {
            loadLogonList();
        }
    }
}
