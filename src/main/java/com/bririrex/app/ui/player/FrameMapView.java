/*
 * Middle map panel of the player: it looks up a GPS status icon, a location-mode button, a more
 * button with a one-time tip bubble, and a list of users sharing the device's stream. init must
 * run before use, because it binds the child views, reads the first-use preference and sets the
 * half-bottom content mode. GPS status updates set gpsActiveFlag and post START_REFRESH, so
 * uiHandler shows the more button only while GPS is active. Becoming visible schedules showMoreTip
 * two seconds later, and a five-second VTimer posts CANCEL_TIP to dismiss the tip. pause,
 * trimMemory and release tear down the timer and the popup.
 */
package com.bririrex.app.ui.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VTimer;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.PopupHelper;
import com.bririrex.app.ui.widget.VHorizontalListView;

import app.core.AppServices;
import app.device.Device;
import gps.GpsRmcInfo;
import gps.GpsTrack;
import gps.IntHolder;
import app.ui3.WeakOwnerHandler;
import prefs.Prefs;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * 视频播放中间view（地图视图）
 * 
 */
public class FrameMapView extends AbsFrameView<View> {
    private ImageView locationModeBtn;
    private ImageView gpsStatusView;
    private ImageView moreBtn;
    private RelativeLayout userInfoLayout;
    private TextView userStatisticsView;
    private VHorizontalListView shareUserList;
    private ShareUserAdapter shareUserAdapter;
    private Context hostContext;
    private boolean clickFlag;

    private boolean tipShown = false; // 是否显示过提示标记
    private PopupWindow moreTipPopup; // 提示气泡
    private VTimer moreTipTimer;
    private boolean firstUseFlag = true; // 是否首次使用详情视图标志
    private boolean gpsActiveFlag = true; //gps为有效设备标志

    public FrameMapView(Context context) {
        super(context, -1);
    }

    public FrameMapView(Context context, AttributeSet attrs) {
        super(context, attrs, -1);
    }

    public FrameMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle, -1);
    }

    /**
     * Posts START_REFRESH, which sets the more button's visibility from gpsActiveFlag; it does not
     * show the tip itself.
     */
    private void updateMoreTip() {
        uiHandler.sendEmptyMessage(START_REFRESH);
    }

    private void afterInit() {

    }

    /**
     * START_REFRESH updates the more button, and CANCEL_TIP dismisses the tip popup if it is
     * showing.
     */
    WeakOwnerHandler<FrameMapView> uiHandler = new WeakOwnerHandler<FrameMapView>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == START_REFRESH) {
                if (gpsActiveFlag) {
                    moreBtn.setVisibility(View.VISIBLE);
                } else {
                    moreBtn.setVisibility(View.GONE);
                }
            }
            else if(msg.what==CANCEL_TIP){
                // moreTipPopup is null when no tip has been created or after trimMemory or
                // release; the resulting exception is caught and logged, so pause can send
                // CANCEL_TIP whether or not a tip exists.
                try {
                    if (moreTipPopup.isShowing()) {
                        moreTipPopup.dismiss();
                    }
                }
                catch (Exception e) {
                    VLog.e("FrameMapView",e);
                }
            }
        }
    };

    /** more提示 **/
    private static final int CANCEL_TIP = 2;
    /** 刷新more按钮 **/
    private static final int START_REFRESH = 66;

    /**
     * 显示更多功能提示
     */
    private void showMoreTip() {
        // All conditions must hold: a host AbsActionbarActivity that is showing and not finishing,
        // the first-use flag, a visible more button, and active GPS. hostContext is set only by
        // init.
        if (hostContext!=null && hostContext instanceof AbsActionbarActivity && !((AbsActionbarActivity) hostContext).isFinishing()
                && ((AbsActionbarActivity) hostContext).isActivityShow() && firstUseFlag && moreBtn.getVisibility()==View.VISIBLE && gpsActiveFlag) {
            // The flag is cleared and saved to Prefs before the popup is shown, so neither this
            // instance nor a later init (which reads the saved false) shows the tip again.
            firstUseFlag = false;
            Prefs.put("app_first_use_player_detail_view_tagboolean", Boolean.FALSE);
            View parentLayoutView = View.inflate(hostContext, R.layout.sport_player_detail_view_tip, null);
            moreTipPopup = new PopupHelper().show(hostContext, moreBtn, parentLayoutView, 0);
            startMoreTipTimer();
        }
    }

    /**
     * Any earlier timer is cancelled first, so only one dismissal is pending; after 5000 ms the
     * task posts CANCEL_TIP instead of touching the popup from the timer task.
     */
    private void startMoreTipTimer() {
        cancelMoreTipTimer();
        moreTipTimer = new VTimer("more_tip_timer");
        moreTipTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            	uiHandler.sendEmptyMessage(CANCEL_TIP);
            }
        }, 5000);
    }

    private void cancelMoreTipTimer() {
        if (moreTipTimer != null) {
            // cancel and purge drop the scheduled task, and nulling the field lets the check above
            // skip it next time.
            moreTipTimer.cancel();
            moreTipTimer.purge();
            moreTipTimer = null;
        }
    }

    public void restoreState(Bundle state) {
    }

    /** Keeps whether the first-use tip was already shown. */
    public void saveState(Bundle state) {
        // Uses the same key as the Prefs entry that init reads.
        state.putBoolean("app_first_use_player_detail_view_tagboolean", firstUseFlag);
    }

    /** The page goes to the background: the tip and its timer are dropped. */
    public void pause() {
        cancelMoreTipTimer();
        // Dismissal goes through uiHandler like the timer's, so it is handled in the handler's
        // message order.
        uiHandler.sendEmptyMessage(CANCEL_TIP);
    }

    public void resume() {
        updateMoreTip();
    }

    /** Low memory: the tip popup is let go. */
    public void trimMemory() {
        // pause queues CANCEL_TIP, but the popup is dismissed and dropped right here; the queued
        // message then meets a null popup, and its exception is logged.
        pause();
        dismissMoreTip();
        moreTipPopup = null;
    }

    public void release() {
        // The timer is stopped before cancelAll, so it cannot post a fresh CANCEL_TIP after the
        // handler's queue is cleared.
        cancelMoreTipTimer();
        uiHandler.cancelAll();
        dismissMoreTip();
        moreTipPopup = null;
    }

    private void dismissMoreTip() {
        if (moreTipPopup != null && moreTipPopup.isShowing()) {
            moreTipPopup.dismiss();
        }
    }

    public void init(Context context, Bundle state) {
        // Until this is set, showMoreTip does nothing, because hostContext is null.
        this.hostContext = context;
        locationModeBtn = (ImageView) findViewById(R.id.location_mode_btn);
        gpsStatusView = (ImageView) findViewById(R.id.gps_status_iv);
        moreBtn = (ImageView) findViewById(R.id.iv_sport_more);
        FrameLayout fragmentAreaRl = (FrameLayout) findViewById(R.id.fragment_area_rl);
        // Defaults to true when nothing is stored, so the tip can show on first use.
        firstUseFlag = (Boolean) Prefs.get("app_first_use_player_detail_view_tagboolean", Boolean.TRUE);
        
        userInfoLayout = (RelativeLayout) findViewById(R.id.dinbo_user_info_layout);
        userStatisticsView = (TextView) findViewById(R.id.user_statistics_num);
        shareUserList=(VHorizontalListView) findViewById(R.id.horizontal_list_share_user);
        shareUserList.listView.setVerticalScrollBarEnabled(false);
        shareUserList.listView.setHorizontalScrollBarEnabled(false);
        shareUserAdapter=new ShareUserAdapter();
        // The adapter's constructor already loads the current device's share list when sharing.
        shareUserList.setAdapter(shareUserAdapter);
        
        afterInit();
        // Shows the count at once; the text is written only while the device is sharing.
        updateShareCount();
        
        /***** 切换到地图模式(半屏底部) *****/
        setContentMode(ContentMode.half_bottom);
        locationModeBtn.setImageResource(R.drawable.mapmode_sel_compass);
        setupClickListeners();
    }

    private void setupClickListeners() {
        locationModeBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                clickFlag = true;
                if (clickFlag != false)
                    clickFlag = false;
                else
                    clickFlag = true;
            }

        });

        /* more按钮点击事件 */
        moreBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean shown = tipShown;
            }
        });
    }

    @Override
    public void dispatchStart() {
        super.dispatchStart();
    }

    @Override
    public void onBeforeModeChange() {
    }

    @Override
    public void onAfterModeChange() {
        // showMoreTip runs 2000 ms later and checks the more button's visibility and the GPS flag
        // as they are at that moment, not now.
        uiHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                showMoreTip();
            }
        }, 2000);
    }

    public void onDataChanged() {
    }

    public void updateGpsStatus(IntHolder status) {
        // Any non-null value other than 0 and 3 marks GPS active; 1 shows the disabled icon, and
        // every other such value, e.g. 2, shows the normal one.
        if (status != null && status.value != 0 && status.value != 3) {
            gpsActiveFlag = true;
            if (status.value == 1) {
                gpsStatusView.setVisibility(View.VISIBLE);
                gpsStatusView.setImageResource(R.drawable.gps_status_disable);
            } else {
                gpsStatusView.setVisibility(View.VISIBLE);
                gpsStatusView.setImageResource(R.drawable.gps_status_nor);
            }
        } else {
            gpsStatusView.setVisibility(View.GONE);
            gpsActiveFlag = false;
        }
        // Re-posts START_REFRESH, so the more button follows the new gpsActiveFlag.
        updateMoreTip();
    }

    public void setLocationData(GpsTrack locationData) {
    }

    public void onSpeedChanged(GpsRmcInfo gpsRmcInfo) {
    }

    public void setShareUserListVisibility(boolean visible) {
        userInfoLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setmActivity(AbsActionbarActivity activity) {
    }

    @Override
    public void setContentMode(ContentMode mode) {
        super.setContentMode(mode);
    }

    public void updateShareCount() {
        // Example: three users in the share list display "3/10"; when the device is not sharing,
        // the text keeps its last value.
        Device playerState = AppServices.getInstance().deviceManager.getCurrentDevice();
        int shareUserCount;
        if(playerState!=null && playerState.vodDevice.isSharing()){
            shareUserCount=playerState.vodDevice.shareInfo.getShareUserList().size();
            userStatisticsView.setText(shareUserCount+"/10");
        }
    }
    
    public void refreshShareUsers(){
        updateShareCount();
        // The list is replaced before notifyDataSetChanged, so the views redraw from the new
        // users.
        shareUserAdapter.refreshUsers();
        shareUserAdapter.notifyDataSetChanged();
    }

    @Override
    public void setVisibility(int visibility) {
        // VISIBLE schedules the delayed tip through onAfterModeChange; any other value calls the
        // empty onBeforeModeChange.
        if (visibility == View.VISIBLE) {
            onAfterModeChange();
        } else {
            onBeforeModeChange();
        }
        super.setVisibility(visibility);
    }

    public void setMediaCtrl(MediaControllerBase mediaControl) {
    }

    public void setPlayTime(long playtimes) {
    }

    class ShareUserAdapter extends VHorizontalListView.HorizontalAdapter implements OnClickListener{
        /**
         * Starts empty and is replaced only while the device is sharing, so after sharing stops
         * the last list is kept.
         */
        private List<User> users=new ArrayList<User>();
        
        public ShareUserAdapter() {
            Device playerState = AppServices.getInstance().deviceManager.getCurrentDevice();
            if(playerState!=null && playerState.vodDevice.isSharing()){
                users=playerState.vodDevice.shareInfo.getShareUserList();
            }
        }
        
        @Override
        public View getItemView(int position, View convertView) {
            ShareUserViewHolder holder;
            // A new item view is inflated only when none is recycled; otherwise its holder is read
            // back from the view's tag.
            if(convertView==null){
                holder=new ShareUserViewHolder();
                VApplication.getApplication();
                // Inflated with the application context and no parent.
                View view=View.inflate(VApplication.getContext(), R.layout.device_share_user_list_item, null);
                holder.cover=(CircleNetworkImageView) view.findViewById(R.id.share_user_cover);
                holder.name=(TextView) view.findViewById(R.id.share_user_name);
                view.setTag(holder);
                convertView=view;
            }
            else{
                holder=(ShareUserViewHolder) convertView.getTag();
            }
            // getItem indexes users directly, so position must be below getCount.
            User user=(User) getItem(position);
            holder.cover.setImageURI(Uri.parse(user.localCoverPath));
            holder.name.setText(user.nickName);
            return convertView;
        }

        public void refreshUsers() {
            Device playerState = AppServices.getInstance().deviceManager.getCurrentDevice();
            if(playerState!=null && playerState.vodDevice.isSharing()){
                // The sharing check and the list both use the current device's share info.
                users=playerState.vodDevice.shareInfo.getShareUserList();
            }
        }
        
        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public Object getItem(int position) {
            return users.get(position);
        }

        @Override
        public void onClick(View v) {
        }
        
    }

    static class ShareUserViewHolder {
        CircleNetworkImageView cover;
        TextView name;
    }

}
