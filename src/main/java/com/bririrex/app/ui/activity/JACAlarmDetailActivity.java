/*
 * Shows one alarm event: it builds a VideoEvent from a JSON "message" extra or, when that extra is
 * empty, from a serialized "jac_alarm_detail" extra, then fills the event type, time, thumbnail
 * and video views. The thumbnail is read from a local cache file when one exists, otherwise from
 * the event's remote URL, and the remote image is also saved to that cache path. Tapping the image
 * opens a preview only once the cached file exists, and tapping the video area hands the video and
 * cover URLs to a VideoOperateBean. A delete menu item, shown for one product type, opens a
 * confirmation dialog.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import alarm.VideoEvent;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;

import app.core.AppConfig;
import app.core.AppServices;

import app.device.Device;

import dialog.DialogFactory;
import dialog.InfoDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.welneria.ScreenUtils;
import app.welneria.ToastUtils;

import app.operate.VideoOperateBean;

import org.json.JSONObject;

import app.status.StorageManager;

public class JACAlarmDetailActivity extends AbsActionbarActivity {
    private VideoEvent mJACAlarmInfo;
    private TextView mEventTypeTextView;
    private TextView mServerTimeTextView;
    private TextView mTimeTextView;
    private ImageView mImageView;
    private ImageView mShipingView;
    private RelativeLayout mVideoLy;
    private VideoOperateBean operateBean;
    /**
     * Local cache path of the thumbnail, set in showAlarmDetail; both the Glide save target and
     * openImagePreview use this same path.
     */
    private String mThumbUrl;

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    /**
     * Must run before initData, because showAlarmDetail writes into the views looked up here.
     */
    private void initView() {
        setContentView(R.layout.activity_jac_alarm_detail);
        mEventTypeTextView = findViewById(R.id.tv_jac_alarm_detail_event_type);
        mServerTimeTextView = findViewById(R.id.tv_jac_alarm_detail_server_time);
        mTimeTextView = findViewById(R.id.tv_jac_alarm_detail_time);
        mImageView = findViewById(R.id.iv_jac_alarm_detail);
        mShipingView = findViewById(R.id.iv_jac_alarm_detail_video);
        mVideoLy = findViewById(R.id.rl_jac_alarm_detail_video);
        mVideoLy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareAlarm();
            }
        });

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openImagePreview();
            }
        });
    }

    private void initData() {
        getSupportActionBar().setTitle(R.string.jac_title_msg_detail);
        setTitleCenter(getSupportActionBar() , getString(R.string.jac_title_msg_detail));
        // parseAlarmInfo returns non-null for any non-empty message, even when the JSON fails to
        // parse, so the serialized extra is used only when "message" is empty or missing.
        mJACAlarmInfo = parseAlarmInfo(getIntent().getStringExtra("message"));
        if(mJACAlarmInfo == null) {
            mJACAlarmInfo = (VideoEvent) getIntent().getSerializableExtra("jac_alarm_detail");
            // If neither extra yields an event, the views keep their layout defaults and mThumbUrl
            // stays null.
            if(mJACAlarmInfo != null) {
                showAlarmDetail(mJACAlarmInfo);
            }
        } else {
            showAlarmDetail(mJACAlarmInfo);
        }
        operateBean = new VideoOperateBean(this);
    }

    private void showAlarmDetail(VideoEvent jacAlarmFromJac) {
        VLog.v("JACAlarmDetailActivity" , "jacAlarmFromJac:" + jacAlarmFromJac);
        mEventTypeTextView.setText(getEventTypeName(jacAlarmFromJac.getEventType()));
        mServerTimeTextView.setText(TimeUtils.format(mJACAlarmInfo.getServerTime(), "MM/dd  HH:mm", true));
        mTimeTextView.setText(TimeUtils.getTimePlayBackSeekBar(jacAlarmFromJac.getTime(), true));
        Device device = AppServices.getInstance().deviceManager.getDevices().get(0);
        // The cache name comes from the HD URL's file name, so events that have no HD URL all map
        // to the same package directory path.
        String localUrl = StorageManager.getPackageDirFor(device, 0) + FileUtils.getFileName(mJACAlarmInfo.getHdUrl());
        // For an HD file named ABC.jpg the thumbnail path becomes the thumb directory plus
        // "ABC_thumb.JPG".
        mThumbUrl = StorageManager.getThumbDirForFile(localUrl) + FileUtils.getFileNameNoEx(FileUtils.getFileName(localUrl)) + "_thumb.JPG";
        VLog.v("JACAlarmDetailActivity" , "localUrl:" + localUrl + " thumbLocalUrl:" + mThumbUrl);
        File thumbFile = new File(mThumbUrl);
        // A cached file wins over the network; on the first visit the remote URL is shown while
        // the download below fills the cache.
        String url = thumbFile.exists() ? mThumbUrl : jacAlarmFromJac.getThumbnailUrl();
        loadThumbnail(url);
        // The image and video sections are hidden on their own, so an event may show either one,
        // both or neither.
        if(TextUtils.isEmpty(mJACAlarmInfo.getHdUrl())) {
            mImageView.setVisibility(View.GONE);
            findViewById(R.id.image_info).setVisibility(View.GONE);
        }
        if(TextUtils.isEmpty(mJACAlarmInfo.getVideoUrl())) {
            mVideoLy.setVisibility(View.GONE);
            findViewById(R.id.video_info).setVisibility(View.GONE);
        }
        //保存缩略图
        Glide.with(VApplication.getContext()).asBitmap().load(jacAlarmFromJac.getThumbnailUrl()).into(new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                try {
                    ImgUtils.saveBitmapToFile(resource , mThumbUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The same source, a local path or a remote URL, is loaded into both the image view and the
     * video cover view.
     */
    private void loadThumbnail(String url) {
        Glide.with(VApplication.getContext())
                .load(url)
                .into(mImageView);

        Glide.with(VApplication.getContext())
                .load(url)
                .into(mShipingView);
        adjustImageSize();
    }

    /**
     * 解析消息
     */
    private VideoEvent parseAlarmInfo(String message) {
        if (StringUtils.isEmpty(message)) {
            return null;
        }
        VideoEvent jacAlarm = new VideoEvent();
        try {
            JSONObject object = new JSONObject(message);
            jacAlarm.setTime(object.optLong("time"));
            jacAlarm.setServerTime(object.optLong("serverTime"));
            jacAlarm.setEventType(object.optInt("eventType"));
            JSONObject detailObj = object.optJSONObject("detail");
            jacAlarm.setStatus(detailObj.getInt("status"));
            jacAlarm.setThumbnailUrl(detailObj.getString("thumbnailurl"));
            jacAlarm.setHdUrl(detailObj.getString("hdurl"));
            jacAlarm.setVideoUrl(detailObj.getString("videourl"));
        } catch (Exception e) {
            VLog.v("JACAlarmDetailActivity" , e.toString());
        }
        return jacAlarm;
    }

    private String getEventTypeName(int eventType) {
        // This label is the default for any unknown code and is also the one case 7 returns, so
        // only 9, 22 and 23 give other labels.
        String typeName = "行车碰撞";
        switch (eventType) {
            case 7: {
                typeName = "行车碰撞";
                break;
            }
            case 9: {
                typeName = "停车碰撞";
                break;
            }
            case 22: {
                typeName = "记录仪抓拍";
                break;
            }
            case 23: {
                typeName = "停车拍照";
                break;
            }
            default: {
                break;
            }
        }
        return typeName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initData();
    }

    /** 调整图片显示区域 **/
    private void adjustImageSize() {
        DisplayMetrics localDisplayMetrics = ScreenUtils.getDisplayMetrics(this);
        Resources resources = getResources();
        int spacing = resources.getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        int width = localDisplayMetrics.widthPixels - (spacing * 2);
        int height = (width * 9) / 16;

        // Separate LayoutParams types are needed because mImageView sits in a LinearLayout and
        // mShipingView in a RelativeLayout.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(width, height);
        linearParams.leftMargin = spacing;
        linearParams.rightMargin = spacing;
        mImageView.setLayoutParams(linearParams);

        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(width, height);
        relativeParams.leftMargin = spacing;
        relativeParams.rightMargin = spacing;
        mShipingView.setLayoutParams(relativeParams);
    }

    private void openImagePreview() {
        File thumbFile = new File(mThumbUrl);
        // The preview opens only from the locally saved file, so a tap does nothing until the
        // Glide download in showAlarmDetail has written it.
        if(!thumbFile.exists()) {
            return;
        }
        String[] imgs = new String[] {mThumbUrl};
        Intent intent = new Intent(this, ImagePagerActivity.class);
        intent.putExtra("imgs_extr", imgs);
        intent.putExtra("img_pos", 0);
        intent.putExtra("hide_ctrlmenu", false);
        intent.putExtra("hide_title", true);
        // The event itself is passed along so the preview screen gets the same alarm details.
        intent.putExtra("jac_alarm_detail", mJACAlarmInfo);
        startActivity(intent);
    }

    /**
     * Despite its name, this copies the event's video and thumbnail URLs into operateBean and
     * triggers its play click, passing no views.
     */
    private void shareAlarm() {
        operateBean.videoUrl = mJACAlarmInfo.getVideoUrl();
        operateBean.coverUrl = mJACAlarmInfo.getThumbnailUrl();
        operateBean.onPlayClick(null , null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete item is only inflated for the Custom_jac_app product type, so the delete_menu
        // branch below can only be reached there.
        if (AppConfig.productType == AppConfig.ProductType.Custom_jac_app) {
            MenuInflater menuInflater = getMenuInflater();
            menuInflater.inflate(R.menu.menu_delete, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.delete_menu) {
            showDeleteConfirm();
            return true;
        }
        // Up navigation closes the screen, and the item still falls through to the superclass
        // handler.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void showDeleteConfirm() {
        InfoDialog mInfoDialog = DialogFactory.createMessageDialog(this, "确认删除该条消息？");
        // The dialog can be dismissed without confirming, which leaves the event untouched.
        mInfoDialog.cancelable = true;
        mInfoDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInfoDialog.dismiss();
                deleteAlarm();
            }
        });
        mInfoDialog.show();
    }

    private void deleteAlarm() {
        new VTask<Void, Integer>() {
            @Override
            protected Integer doBackground(Void v) {
                List<Long> idList = new ArrayList<>();
                idList.add(mJACAlarmInfo.getEventId());
                int result = AppServices.getInstance().shareTracker.deleteAlarms(idList);
                // Any non-zero result from deleteAlarms is reduced to -1, so doPost only tells
                // success from failure.
                return result == 0? 0 : -1;
            }

            @Override
            protected void doPost(Integer result) {
                if(result == 0) {
                    Intent intent = new Intent(JACAlarmDetailActivity.this , JACAlarmActivity.class);
                    // On success the deleted event is placed in the result intent under
                    // "delete_jac_alam" so the list screen can identify which entry was removed.
                    intent.putExtra("delete_jac_alam", mJACAlarmInfo);
                    JACAlarmDetailActivity.this.setResult(0 , intent);
                    JACAlarmDetailActivity.this.finish();
                } else {
                    ToastUtils.showLong("删除消息失败!");
                }
            }
        };
    }

}
