/*
 * Ties one VVideoView to a video's metadata and to the manager's shared player. setVideoInfo fills
 * the fields, draws the duration and resolution labels, loads the cover and returns the view to
 * its idle cover state. A sport click may first show a flow reminder, then asks the manager to
 * start playing and subscribes to flow changes. attachOperate, resetState and restoreState switch
 * the attached flag that gates later releases and reminders, and each notifies the activity's
 * PlayerOperateListener found in manager.listeners. A play click instead opens
 * NetworkPlayerActivity with the video details as extras.
 */
package app.operate;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.RemoteUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.ui.activity.NetworkPlayerActivity;
import com.bririrex.app.ui.widget.VVideoView;

import app.core.AppServices;
import dialog.DialogFactory;
import dialog.FlowRemindDialog;
import app.events.VideoOperator;
import app.flow.FlowController;
import app.welneria.ColorUtils;
import app.welneria.ScreenUtils;

public class VideoOperateBean implements FlowController.FlowListener {
	private static String TAG = "VideoOperateBean";
    
    /**
     * Identity of the bean: equals and hashCode use only this view, and the second constructor
     * links the view back to this bean.
     */
    public VVideoView videoView;
    /**
     * At most one reminder is kept; each new one dismisses the previous before replacing it.
     */
    private FlowRemindDialog remindDialog;
    public long         durationMs;
    public Activity activity;
    public VideoOperateMgr manager;
    
    /**
     * Position in ms that reachedSeekLimit compares against; -1 means no limit is set.
     */
    public long         pendingSeekMs = -1;

    public String videoUrl;
    public String sportUrl;
    /**
     * Half the cover size, set in setVideoInfo and used to request a downscaled cover image.
     */
    private int thumbWidth;
    private int thumbHeight;
    public String coverUrl;
    public String coverAveColor;
    public int coverWidth;
    public int coverHeight;

    /**
     * Sent to NetworkPlayerActivity as extra_video_not_need_sport; stays true unless setNeedSport
     * changes it.
     */
    boolean noSportNeeded = true;
    boolean compressed;

    public String thumbnail;
    public boolean autoPlay;
    public boolean minimized;
    /**
     * True between attachOperate and resetState or restoreState; it gates flow reminders during
     * playback and whether the manager must release this bean.
     */
    private boolean attached;

    /**
     * Leaves manager and videoView null, so only members that tolerate them, such as
     * openNetworkPlayer while attached is false, work on such a bean.
     */
    public VideoOperateBean(Activity activity){
        this.activity = activity;
    }
    
    public VideoOperateBean(VideoOperateMgr manager, Activity activity, VVideoView view) {
        this.manager   = manager;
        this.activity  = activity;
        this.videoView = view;

        videoView.setOperateBean(this);
    }

    /**
     * Shows buffering progress: below 100, e.g. 40, the cache view shows 40; at 100 or more it is
     * hidden with -1. The duration text is hidden either way.
     */
    public void setProgress(int progress) {
        videoView.timeText.setVisibility(View.GONE);
        if (progress >= 100) {
            videoView.updatePlayCacheView(false, -1);
        } else {
            videoView.updatePlayCacheView(true, progress);
        }
    }

    /**
     * Called with the reported byte delta; the dialog work is posted to the app handler because it
     * touches views.
     */
    @Override
    public void onFlowChanged(long deltaBytes) {
        VLog.v(TAG, "onRemind:" + deltaBytes);
        AppServices.getInstance().handler.post(new VRunnable("onRemind "+deltaBytes) {
            @Override
            public void vrun() {
                // Skips the reminder when the activity is gone or finishing, or when this bean no
                // longer holds the player.
                if(activity != null && !activity.isFinishing() && attached) {
                    if(remindDialog != null) {
                        remindDialog.dismiss();
                    }
                    remindDialog = DialogFactory.createFlowRemindDialog(activity,true);

                    // The factory may return null, in which case no reminder is shown and playback
                    // continues.
                    if (remindDialog != null) {
                        remindDialog.setConfirmListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Confirm only closes the dialog, leaving playback running.
                                remindDialog.dismiss();

                            }
                        });

                        remindDialog.setCancelListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                remindDialog.dismiss();

                                // Cancel gives the shared player back to the manager.
                                manager.releaseBean(VideoOperateBean.this);
                            }
                        });
                        remindDialog.show();
                    }
                } else {
                    VLog.v(TAG, "activity INVALID");
                }
            }
        });

    }
    
    public void onPlayClick(View view, VVideoView playerView) {
        // Reminds only when the bean is not already playing inline and the flow manager asks for
        // it; if no dialog can be built, the player opens straight away.
        if(!attached && AppServices.getInstance().flowManager.shouldRemind(videoUrl)) {
            if(remindDialog != null){
                remindDialog.dismiss();
            }
            remindDialog = DialogFactory.createFlowRemindDialog(activity,false);
            
            if (remindDialog != null) {
                remindDialog.setConfirmListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        remindDialog.dismiss();
                        openNetworkPlayer();

                    }
                });
                remindDialog.show();
                return;
            }
        }
        openNetworkPlayer();
    }

    private void openNetworkPlayer(){
        // A bean built without a manager skips the listener lookup and goes straight to the
        // activity launch.
        PlayerOperateListener listener = null;
        if(manager != null){
            listener = manager.listeners.get(activity);
        }
        if (listener != null) {
            listener.onJump(activity, videoView, videoUrl);
        }
        // attached can only be true after attachOperate, which already used manager, so manager is
        // non-null here.
        if(attached)
            manager.releaseBean(this);

        // The extras carry the URLs, duration, cover details and both flags stored on this bean.
        Intent intent = new Intent(activity, NetworkPlayerActivity.class);
        intent.putExtra("extra_video_URL", videoUrl);
        intent.putExtra("extra_sport_URL", sportUrl);
        intent.putExtra("extra_sport_duration", durationMs);
        intent.putExtra("extra_video_is_compress", compressed);
        intent.putExtra("extra_video_not_need_sport", noSportNeeded);
        intent.putExtra("extra_video_cover_URL", coverUrl);
        intent.putExtra("extra_video_cover_ImageAve", coverAveColor);
        intent.putExtra("extra_video_cover_coverW", coverWidth);
        intent.putExtra("extra_video_cover_coverH", coverHeight);

        activity.startActivity(intent);
    }

    public void setThumbnail(String path){
        thumbnail = path;
        // While attached, the new path is pushed to the manager at once.
        if(attached)
            manager.setFilePath(path, true);
    }

    public void setNeedSport(boolean need){
        noSportNeeded = need;
    }

    public void loadCover(String cover, int res){
        // An empty cover keeps the previously stored coverUrl.
        if (!StringUtils.isEmpty(cover)) {
            coverUrl = cover;
        }
        DisplayMetrics metrics = ScreenUtils.getDisplayMetrics(activity);
        Math.min(metrics.widthPixels, metrics.heightPixels);
        // Network covers go through Glide at half the cover size, with the average colour as
        // placeholder; other paths are decoded off the main thread.
        if(StringUtils.isNetworkUrl(coverUrl)){
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
            options.placeholder(new ColorDrawable(Color.parseColor("#"+ColorUtils.normalizeHexColor(coverAveColor))));
            Glide.with(activity).load(RemoteUtils.getImgDownUrls(coverUrl, thumbWidth, thumbHeight)).apply(options).into(videoView.coverImage);
        } else {
            SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Bitmap>(){
                // Captures the URL at task creation so the result can be matched against it later.
                String path = coverUrl;
                @Override
                protected Bitmap doInBackground(Object... params) {
                    try{
                        return ImgUtils.getImageThumbnail(path, thumbWidth, thumbHeight);
                    } catch (OutOfMemoryError e) {
                        // On OutOfMemoryError no thumbnail is returned, which clears the image if
                        // the URL still matches.
                        System.gc();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Bitmap result) {
                    // Drops a result when the bean was given a different cover meanwhile, so a
                    // slow decode cannot overwrite a newer image.
                    if (path != null && path.equals(coverUrl)) {
                        videoView.coverImage.setImageBitmap(result);
                    }
                }
            });
        }
    }
    
    public void setVideoInfo(String videoUrl, String sportUrl, long duration, int res, boolean isCompressed, String coverUrl, String aveColor, int coverW, int coverH) {
        this.videoUrl   = videoUrl;
        this.durationMs = duration;
        this.coverUrl = coverUrl;
        this.coverAveColor = aveColor;
        this.coverWidth = coverW;
        this.coverHeight = coverH;
        // Thumbnail size is half the cover, truncated: 720x1280 gives 360x640, and a width of 301
        // gives 150.
        this.thumbWidth = (int)(coverW*0.5f);
        this.thumbHeight = (int)(coverH*0.5f);
        this.compressed = isCompressed;
        this.sportUrl = sportUrl;
        
        // Fields are set first because loadCover reads coverUrl and the thumbnail size.
        updateTimeAndResolution(duration, res, isCompressed);
        loadCover(coverUrl, res);
        // Shows the cover again and unsubscribes from flow changes, returning the view to its idle
        // state.
        restoreFullScreen(true);
    }

    private void updateTimeAndResolution(long durationMs, int res, boolean compressed){
        videoView.timeText.setText(TimeUtils.format(durationMs,"mm:ss",true));
        // res above 1 gets a label and compress text, 4 or more also the HD tip; e.g. 3 gets a
        // label without the tip, while 0 or 1 clears all three.
        if (res > 1) {
            videoView.setResolutionTitle(VideoOperator.getResolutionLabel(res));
            if(res >= 4){//高清
                videoView.setHdVideoPlayTipVisiable(true);
            }else {
                videoView.setHdVideoPlayTipVisiable(false);
            }
            //设置压缩标志
            setCompressText(compressed);
        }else{
            videoView.setResolutionTitle(null);
            videoView.setHdVideoPlayTipVisiable(false);
            videoView.setCompressTvTitle(null);
        }
    }

    private void restoreFullScreen(boolean autoPlay){
        // Undoes attachOperate and resetState: time, background and cover are visible again, the
        // cache view is reset with -1 and the surface is disabled.
        videoView.timeText.setVisibility(View.VISIBLE);
        videoView.videoInfoLayout.setBackgroundResource(R.drawable.content_video_bg_img);
        videoView.coverImage.setVisibility(View.VISIBLE);
        videoView.updatePlayCacheView(true,-1);
        videoView.setSurfaceViewEnable(false);
        // Stops onFlowChanged callbacks until showOperateView subscribes again.
        AppServices.getInstance().flowManager.removeListener(this);
    }

    public void onSportClick(View view, VVideoView playerView) {
        // Unlike onPlayClick, this checks for a reminder even when already attached.
        if(AppServices.getInstance().flowManager.shouldRemind(videoUrl)){
            if(remindDialog != null){
                remindDialog.dismiss();
            }
            remindDialog = DialogFactory.createFlowRemindDialog(activity,false);

            if (remindDialog != null) {
                remindDialog.setConfirmListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        remindDialog.dismiss();
                        showOperateView();

                    }
                });
                remindDialog.show();
                return;
            }
        }
        showOperateView();

    }

    private void showOperateView(){
        // Needs a manager; passes prepare as true, while attachOperate passes false.
        PlayerOperateListener listener = manager.listeners.get(activity);
        if (listener != null) {
            listener.onModeSwitch(activity, videoView, videoUrl, true);
        }

        // Starts playback through the manager, then subscribes so flow changes during playback
        // reach onFlowChanged.
        manager.startPlayer(this, -1);
        AppServices.getInstance().flowManager.addListener(this);
    }
    
    private void setCompressText(boolean isCompressed){
    	if (isCompressed) {
            videoView.setCompressTvTitle(activity.getResources().getString(R.string.video_compress_text));
        }else{
            videoView.setCompressTvTitle(activity.getResources().getString(R.string.video_nocompress_text));
        }
    }
    
    public boolean reachedSeekLimit(long currentMs){
        // -1 is the no-limit marker; with pendingSeekMs 5000, 4999 gives false and 5000 gives
        // true.
        if(pendingSeekMs == -1) {
            return false;
        }

        return (currentMs >= pendingSeekMs);
    }

    public void onCloseClick(View view, VVideoView playerView) {
        // Pausing is left to the manager.
        manager.pauseBean(VideoOperateBean.this);
    }

    public void setMinimized(boolean minimize){
        minimized = minimize;
        // Stores the flag before asking the manager to prepare this bean.
        manager.prepare(this);
    }

    public boolean isMinimized(){
        return minimized;
    }
    public void resetState(){
        videoView.timeText.setVisibility(View.GONE);
        videoView.coverImage.setVisibility(View.GONE);
        videoView.videoInfoLayout.setBackgroundResource(0);
        // Views without OSD support show the plain cache view; others mirror the shared player's
        // current state.
        if(!videoView.supportShowOsd)
            videoView.updatePlayCacheView(true,-1);
        else
            videoView.updatePlayerStatus(manager.getPlayer().getState());

        // Cleared before the listener is told, so its callback runs with the bean already
        // detached.
        attached = false;

        PlayerOperateListener listener = manager.listeners.get(activity);
        if (listener != null) {
            listener.onModeReset(activity, videoView, videoUrl);
        }
    }
    /**
     * Two beans are equal when they wrap the same view, whatever video they hold; null views are
     * equal to each other.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (VideoOperateBean.class != obj.getClass())
            return false;
        VideoOperateBean other = (VideoOperateBean) obj;
        if (videoView == null) {
            if (other.videoView != null)
                return false;
        } else if (!videoView.equals(other.videoView))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals: only the view contributes, and a null view hashes to 31.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((videoView == null) ? 0 : videoView.hashCode());
        return result;
    }

    /**
     * Switches the view to inline playback: duration text, background and cache view are hidden,
     * while the cover stays until hideCover.
     */
    public void attachOperate() {
        videoView.timeText.setVisibility(View.GONE);
        videoView.videoInfoLayout.setBackgroundResource(0);
        videoView.updatePlayCacheView(false,-1);

        // Marks this bean as holding the player, enabling flow reminders and release on jump or
        // cancel.
        attached = true;

        PlayerOperateListener listener = manager.listeners.get(activity);
        if (listener != null) {
            listener.onModeSwitch(activity, videoView, videoUrl, false);
        }
    }

    public void restoreState() {
        // Also unsubscribes from flow changes before onResume is called.
        restoreFullScreen(autoPlay);
        attached = false;

        PlayerOperateListener listener = manager.listeners.get(activity);
        if (listener != null) {
            listener.onResume(activity, videoView, videoUrl);
        }
    }

    public void hideCover() {
        videoView.coverImage.setVisibility(View.GONE);
    }
}
