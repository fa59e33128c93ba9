/*
 * Shows a finished video for saving and sharing: it plays the clip in an in-page player and hands
 * the file to other apps. onCreate must run initViews, then initData, then updateActionBarMenu,
 * then initPlayer, because each step reads fields that the step before it sets. Every share button
 * goes through the single onClick, which records a statistic and fills one reused
 * ShareUtils.AppInfo before passing the file to ShareUtils. Playback is registered with
 * VideoOperateMgr and follows the activity's pause and resume. Message id 2162689 is both listened
 * for and dispatched here, and closes the screen.
 */
package com.bririrex.app.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.cam.pelnoren_app.R;
import app.core.AppConfig;
import app.core.AppServices;
import app.events.VideoOperator;
import app.media.VideoItem;
import app.welneria.ScreenUtils;
import app.welneria.LoginChecker;
import app.welneria.ShareUtils;
import app.operate.VideoOperateMgr;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import app.ui.ImmersiveHelper;
import com.bririrex.app.ui.widget.VVideoView;
import dialog.DialogFactory;
import dialog.WechatJumpDialog;

public class SaveAndShareActivity extends AbsActionbarActivity implements View.OnClickListener {
    private ActionBar actionBar;
    private View customActionView;
    private VVideoView videoView;
    private String zipVideoPath;
    private long videoDuration;
    private String coverPath;
    private String resolution;

    private ImageView btnShareOnroad;
    private ImageView btnShareWechat;
    private ImageView btnShareWeibo;
    private ImageView btnShareQq;
    private ImageView btnShareFriend;
    private ImageView btnShareFacebook;
    private ImageView btnShareInstagram;
    private ImageView btnShareTwitter;
    private ImageView btnShareYoutube;
    private ImageView btnShareMore;
    private Button btnGoAlbum;
    private Context context;

    /**
     * One AppInfo is created in initData and reused by every share button. Each branch overwrites
     * packageName and className before using it, so no target from an earlier tap carries over.
     */
    private ShareUtils.AppInfo shareIntent;

    /**
     * Read from the launching intent in initData. It only changes the label of the album button;
     * the click still dispatches the same message.
     */
    private boolean isFromPlayback = false;

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_save_and_share);
        ImmersiveHelper.applyImmersive(this, getResources().getColor(R.color.color_black_1a1c1e));
        // The registration is undone in onDestroy. It lets this activity receive message id
        // 2162689 in msgArrival, including the copy it dispatches itself from the album button.
        AppServices.getInstance().videoOperator.addListener(2162689, this);
        // initViews must come first: initData writes to btnGoAlbum, updateActionBarMenu uses
        // actionBar, and initPlayer needs both videoView and the paths that initData reads.
        initViews();
        initData();
        updateActionBarMenu();
        initPlayer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player is released before the listener is removed.
        videoView.release();
        AppServices.getInstance().videoOperator.removeListener(this);
    }

    @Override
    public boolean msgArrival(int msgId, Object data) {

        super.msgArrival(msgId, data);
        // Any dispatch of 2162689 closes this screen, including the one from btn_go_album, so that
        // tap ends here after recording its statistic.
        if (msgId == 2162689){
            finish();
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.share_video_back_ly) {
            finish();
        } else if (v.getId() == R.id.btn_go_album) {
            AppServices.getInstance().countTracker.recordStatistic(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_PHONE));
            // The activity passes itself as the message data; other listeners registered for the
            // same id receive it as well.
            AppServices.getInstance().videoOperator.dispatchMessage(2162689, (Object) this);
        } else if (v.getId() == R.id.btn_share_more) {
            AppServices.getInstance().countTracker.recordStatistic(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_OTHER));
            // The "more" button does not pick a fixed target. It goes through saveToAlbum, which
            // calls shareWithDurationAndMode with the duration.
            saveToAlbum();
        } else if (v.getId() == R.id.btn_share_onroad) {
            AppServices.getInstance().countTracker.recordStatistic(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_ONROAD));
            // The callback calls onRoadChecked whatever isOk holds.
            ShareUtils.checkAndShare(this, new LoginChecker.LoginCallback() {
                @Override
                public void onResult(boolean isOk) {
                    onRoadChecked();
                }
            });
        } else if (v.getId() == R.id.btn_share_wechat) {
            AppServices.getInstance().countTracker.recordStatistic(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_FRIEND));
            shareIntent.packageName = "com.tencent.mm";
            shareIntent.className = "com.tencent.mm.ui.tools.ShareImgUI";
            shareVideo(shareIntent);
        } else if (v.getId() == R.id.btn_share_weibo) {
            AppServices.getInstance().countTracker.recordStatistic(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_WEIBO));
            shareIntent.packageName = "com.sina.weibo";
            shareIntent.className = "com.sina.weibo.composerinde.ComposerDispatchActivity";
            shareVideo(shareIntent);
        } else if (v.getId() == R.id.btn_share_qq) {
            AppServices.getInstance().countTracker.recordStatistic(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_QQ));
            shareIntent.packageName = "com.tencent.mobileqq";
            shareIntent.className = "com.tencent.mobileqq.activity.JumpActivity";
            shareVideo(shareIntent);
        } else if (v.getId() == R.id.btn_share_friend) {
            AppServices.getInstance().countTracker.recordStatistic(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_EDIT_FRIEND_CIRCLE));
            shareIntent.packageName = "com.tencent.mm";
            shareIntent.className = "com.tencent.mm.ui.LauncherUI";
            // Unlike the other buttons, this one shares nothing directly. It only opens the tip
            // dialog, and only when containsVideoApp reports the target as present; otherwise the
            // tap does nothing beyond the statistic.
            if (ShareUtils.getInstance().containsVideoApp(shareIntent)) {
                showWechatTip();
            }
        } else if (v.getId() == R.id.btn_share_facebook) {
            // From here on the branches record no statistic; they only set the target and share.
            shareIntent.packageName = "com.facebook.katana";
            shareIntent.className = "com.facebook.composer.shareintent.ImplicitShareIntentHandlerDefaultAlias";
            shareVideo(shareIntent);
        } else if (v.getId() == R.id.btn_share_twitter) {
            shareIntent.packageName = "com.twitter.android";
            shareIntent.className = "com.twitter.composer.ComposerShareActivity";
            shareVideo(shareIntent);
        } else if (v.getId() == R.id.btn_share_instagram) {
            shareIntent.packageName = "com.instagram.android";
            shareIntent.className = "com.instagram.share.common.ShareHandlerActivity";
            shareVideo(shareIntent);
        } else if (v.getId() == R.id.btn_share_youTube) {
            shareIntent.packageName = "com.google.android.youtube";
            shareIntent.className = "com.google.android.youtube.UploadIntentHandlingActivity";
            shareVideo(shareIntent);
        }
    }

    private void onRoadChecked() {
    }

    private void shareVideo(ShareUtils.AppInfo appInfo) {
        // The same path is given both as a parsed file URI and as a raw path, with an empty string
        // as the last argument.
        ShareUtils.getInstance().shareToAppWithCompress(appInfo, ShareUtils.TYPE_VIDEO, Uri.parse(VideoItem.toFileUri(zipVideoPath)), zipVideoPath, "");
    }

    private void initData() {
        shareIntent = new ShareUtils.AppInfo();
        context = this;
        // Missing extras fall back to false, 0 or null.
        boolean isPlaying = getIntent().getBooleanExtra("extra_video_flag", false);
        coverPath = getIntent().getStringExtra("extra_video_cover");
        String srcVideoPath = getIntent().getStringExtra("extra_src_video_path");
        zipVideoPath = getIntent().getStringExtra("extra_zip_video_path");
        resolution = getIntent().getStringExtra("extra_video_resolution");
        boolean hasAddWatermark = getIntent().getBooleanExtra("extra_video_filtered", false);
        videoDuration = getIntent().getLongExtra("extra_video_duration", 0);
        boolean isSport = getIntent().getBooleanExtra("extra_video_isopen_sport", false);

        isFromPlayback = getIntent().getBooleanExtra("extra_is_from_playback", false);
        if (isFromPlayback) {
            btnGoAlbum.setText(getString(R.string.back_to_playback));
        }
    }

    private void initPlayer() {
        DisplayMetrics dm = ScreenUtils.getDisplayMetrics(this);
        // The shorter screen side is used so the size is the same in portrait and landscape. For
        // example, 1080x2340 gives width 1080 and height 1080*9/16 = 607 after integer division.
        int width = Math.min(dm.widthPixels, dm.heightPixels);
        int height = width * 9 / 16;
        // The resolution string from the intent becomes a level that play receives as its maximum.
        int maxResolutionLevel = VideoOperator.getResolutionLevel(resolution);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
        params.width = width;
        params.height = height;
        videoView.setLayoutParams(params);

        // The view must be registered with VideoOperateMgr before play and seekAndPlay are called
        // on it, since onActivityPause and onActivityStart act on what was added for this
        // activity.
        VideoOperateMgr.getInstance().addOperateBean(this, videoView);
        VideoOperateMgr.getInstance().play(videoView, "file://" + zipVideoPath, maxResolutionLevel, false
                , videoDuration, coverPath, null, width, height);
        // Starts from position 0, so the preview always begins at the start of the clip.
        VideoOperateMgr.getInstance().seekAndPlay(videoView, zipVideoPath, 0, -1);
        // The player is limited to pause; full-screen play, the seek bar and the on-screen display
        // are switched off.
        videoView.setSupportPause(true);
        videoView.setSupportFullPlay(false);
        videoView.setSurfaceViewEnable(true);
        videoView.setIsSupportSeekBar(false);
        videoView.setSupportShowOsd(false);
    }

    private void initViews() {
        actionBar = getSupportActionBar();
        videoView = findViewById(R.id.sv_share_view);
        btnShareOnroad = findViewById(R.id.btn_share_onroad);
        btnShareWechat = findViewById(R.id.btn_share_wechat);
        btnShareWeibo = findViewById(R.id.btn_share_weibo);
        btnShareQq = findViewById(R.id.btn_share_qq);
        btnShareFriend = findViewById(R.id.btn_share_friend);
        btnShareFacebook = findViewById(R.id.btn_share_facebook);
        btnShareTwitter = findViewById(R.id.btn_share_twitter);
        btnShareInstagram = findViewById(R.id.btn_share_instagram);
        btnShareYoutube = findViewById(R.id.btn_share_youTube);
        btnShareMore = findViewById(R.id.btn_share_more);
        btnGoAlbum = findViewById(R.id.btn_go_album);

        btnShareOnroad.setOnClickListener(this);
        btnShareWechat.setOnClickListener(this);
        btnShareWeibo.setOnClickListener(this);
        btnShareQq.setOnClickListener(this);
        btnShareFriend.setOnClickListener(this);
        btnShareFacebook.setOnClickListener(this);
        btnShareTwitter.setOnClickListener(this);
        btnShareInstagram.setOnClickListener(this);
        btnShareYoutube.setOnClickListener(this);
        btnShareMore.setOnClickListener(this);
        btnGoAlbum.setOnClickListener(this);

        videoView.setSupportFullPlay(false);
        // In overseas builds the four buttons for international targets are shown and the four
        // domestic ones are removed with GONE, so they take no space in the layout.
        if (AppConfig.overseas) {
            btnShareFacebook.setVisibility(View.VISIBLE);
            btnShareTwitter.setVisibility(View.VISIBLE);
            btnShareInstagram.setVisibility(View.VISIBLE);
            btnShareYoutube.setVisibility(View.VISIBLE);

            btnShareWechat.setVisibility(View.GONE);
            btnShareWeibo.setVisibility(View.GONE);
            btnShareQq.setVisibility(View.GONE);
            btnShareFriend.setVisibility(View.GONE);
        }
    }

    private void saveToAlbum() {
        // Calls the share helper with true, an empty string, the file URI, the duration, the video
        // type and 0.
        ShareUtils.getInstance().shareWithDurationAndMode(this, true, ""
                , Uri.parse(VideoItem.toFileUri(zipVideoPath)), videoDuration, ShareUtils.TYPE_VIDEO, 0);
    }

    private void showWechatTip() {
        final WechatJumpDialog dialog = DialogFactory.createWechatDialog(context, getString(R.string.open_wechat_info_tip));
        // Tapping open dismisses the dialog before launching the target app.
        dialog.setOpenListener(v -> {
            dialog.dismiss();
            // The intent is built with ACTION_SEND, but setAction below replaces it with MAIN plus
            // the LAUNCHER category. The result opens the target app's launcher screen and carries
            // no file.
            Intent intent = new Intent(Intent.ACTION_SEND);
            ComponentName cop = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
            intent.setComponent(cop);
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            // Needed so the other app starts in its own task rather than on this activity's stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        });
        dialog.cancelable = true;
        dialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        VideoOperateMgr.getInstance().onActivityPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        VideoOperateMgr.getInstance().onActivityStart(this);
    }

    @Override
    public void updateActionBarMenu() {
        super.updateActionBarMenu();
        // Only the custom view is shown, so the title and home icon are replaced by the inflated
        // layout.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        customActionView = getLayoutInflater().inflate(R.layout.share_video_custom_layout ,null);
        ((TextView)customActionView.findViewById(R.id.share_video_back_tv)).setText(R.string.comm_btn_back);
        ((TextView)customActionView.findViewById(R.id.edit_title)).setText(R.string.video_share_save);
        ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.gravity = Gravity.CENTER_HORIZONTAL;
        actionBar.setCustomView(customActionView, layout);
        ViewParent parent = customActionView.getParent();
        // A Toolbar parent keeps default padding and content insets. Clearing them to 0 lets the
        // MATCH_PARENT custom view span the full width.
        if (parent instanceof Toolbar){
            Toolbar tBar = (Toolbar) parent;
            tBar.setPadding(0,0,0,0);
            tBar.setContentInsetsAbsolute(0,0);
        }
        // The back and save areas live in the custom action view, so they can be found only after
        // setCustomView has attached it. Back is routed to onClick; save is hidden but keeps its
        // space.
        findViewById(R.id.share_video_back_ly).setOnClickListener(this);
        findViewById(R.id.share_video_save_ly).setVisibility(View.INVISIBLE);
    }
}
