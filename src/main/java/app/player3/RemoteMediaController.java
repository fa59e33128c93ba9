/*
 * Drives the control overlay for a remote device's live stream: a root view, hidden at first,
 * whose mic, share, snapshot, stop-share and back buttons all report to onClick. Clicks that talk
 * to the device run a VodService call inside an AsyncTask and then update icons or show toasts on
 * the UI thread. show or showFor makes the overlay visible and posts message 1 to a handler that
 * hides it after the timeout. setDeviceInfo must run before any device button is used, and
 * setFrameView and setStreamInfo before the mic and snapshot paths that read them.
 */
package app.player3;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.vod.model.VodDevice;
import com.bririrex.app.sdk.bz.vod.service.VodService;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.RemoteLiveQiniuPlayerActivity;
import com.bririrex.app.ui.player.RemoteFrameVerticalShowView;

import app.core.AppServices;
import app.device.Device;
import app.status.StorageManager;
import app.welneria.ToastUtils;
import app.ui3.WeakOwnerHandler;
import app.download.callback.ResultListener;
import dialog.DialogFactory;
import dialog.InfoDialog;
import dialog.ShareDialog;
import listeners.DownloadListener;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * setClickListeners registers this object as the listener of every button, so all button handling
 * goes through onClick by view id.
 */
public class RemoteMediaController implements View.OnClickListener {
    public int displayMode;
    /**
     * Found in findViews; onConfigChange shows it only in the full-screen layout.
     */
    public LinearLayout controlBar;
    private String logTag = "VyRemoteMediaCtrller";
    private View rootView;
    private RemoteFrameVerticalShowView frameView;

    /**
     * Order matters: findViews ends in onConfigChange, which casts rootView's parent to
     * LinearLayout, so rootView must already sit in a LinearLayout; setClickListeners must follow
     * findViews or the button fields would still be null.
     */
    public RemoteMediaController(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
        this.rootView.setVisibility(View.GONE);
        initService();
        findViews();
        setClickListeners();
    }

    private ImageView micButton;
    private ImageView shareButton;
    private ImageView snapshotButton;
    private ImageView devResButton;
    private ImageView stopShareButton;
    private ImageView backButton;

    /**
     * Used as a plain Context and also cast to activity types in showThumb, onClick and the
     * snapshot callback.
     */
    private Context context;
    private VodService vodService;
    /**
     * Empty hooks that showFor calls before and after the root view turns visible.
     */
    public void onPrepareShow(){}
    public void onShow(){}

    /**
     * Current mic state as shown on the icon; the mic click sends micOpen while this is true and
     * micClose otherwise.
     */
    private boolean isMute = false;

    private ShareDialog shareDialog;
    private Device deviceInfo;
    private VodDevice vodDevice;
    /**
     * Time of the last accepted snapshot click; it starts at 0, so the first click always passes
     * the 1000 ms check.
     */
    private long lastCaptureTime;
    /**
     * Callback handed to requestWithCallback when a snapshot file is saved; null until
     * setStreamInfo is called.
     */
    private DownloadListener streamInfo;

    private void setClickListeners() {
        micButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        devResButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        stopShareButton.setOnClickListener(this);
    }

    /**
     * Dismisses and drops a share dialog still on screen before building a new one, so repeated
     * taps don't leave two open at once.
     */
    private void showShareDialog(Device device) {
        if(shareDialog != null && shareDialog.isShowing()){
            shareDialog.dismiss();
            shareDialog = null;
        }
        shareDialog = new ShareDialog(context,device);
        shareDialog.show();
    }

    /**
     * Builds the target name from the local time of the call, then runs the download on a pooled
     * thread with streamInfo as its callback.
     */
    private void saveSnapshot(final String url) {
        String fileDir = StorageManager.getPackageDirFor(this.deviceInfo, 0);
        // The name is "A_", a 14-digit yyyyMMddHHmmss stamp and ".jpg", appended to fileDir with
        // no separator added here; two saves in the same second get the same name.
        final String fileName = fileDir + "A_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".jpg";

        VThreadPool.start(new VRunnable("live_map_init_thread") {
            @Override
            public void vrun() {
                vodService.requestWithCallback(url, fileName, streamInfo);
            }
        });
    }

    private void initService() {
        vodService = AppServices.getInstance().vodManager;
    }

    /**
     * Forwards the cover URL only when the context is the live player activity, is shown and is
     * not finishing, so a thumbnail that arrives after the screen closes is dropped.
     */
    private void showThumb(String url) {
        if(context instanceof RemoteLiveQiniuPlayerActivity &&
                ((RemoteLiveQiniuPlayerActivity)context).isActivityShow() &&
                !((RemoteLiveQiniuPlayerActivity)context).isFinishing()) {
            ((RemoteLiveQiniuPlayerActivity) context).showCaptureThumb(url);
        }

    }

    /**
     * Ends by applying the non-full-screen layout, so the overlay starts with the control bar
     * hidden.
     */
    private void findViews() {
        micButton = (ImageView) rootView.findViewById(R.id.menu_player_mic);
        shareButton = (ImageView) rootView.findViewById(R.id.menu_share);
        snapshotButton = (ImageView) rootView.findViewById(R.id.menu_snapshot);
        devResButton = (ImageView) rootView.findViewById(R.id.menu_dev_res);
        stopShareButton = (ImageView) rootView.findViewById(R.id.stop_share_btn);
        backButton = (ImageView) rootView.findViewById(R.id.title_back);
        controlBar = (LinearLayout)rootView.findViewById(R.id.control_bar_lay);
        onConfigChange(false);
    }

    /**
     * setLiveState runs off the UI thread; a result of 0 counts as success and any other code as
     * failure, each reported with a long toast.
     */
    private void stopSharing() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Integer>() {
            @Override
            protected Integer doInBackground(Object... arg) {
                return vodService.setLiveState(vodDevice, true);
            }

            @Override
            protected void onPostExecute(Integer ret) {
                if (ret == 0) {
                    ToastUtils.showLong(R.string.vod_stop_shared_succeed_text);
                } else {
                    ToastUtils.showLong(R.string.vod_stop_shared_failed_text);
                }
            }
        });
    }

    /**
     * Stopping happens only after the user confirms; the dialog is dismissed before the background
     * call starts, and cancelable is set on it.
     */
    private void confirmStopSharing() {
        final InfoDialog dialog = DialogFactory.createMessageDialog(context, context.getString(R.string.vod_stop_shared_confirm_text));
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                stopSharing();
            }
        });
        dialog.cancelable = true;
        dialog.show();
    }

    private boolean isShowing = false;

    public void show() {
        showFor(5000);
    }

    public void showFor(int timeout) {
        onPrepareShow();
        isShowing = true;
        rootView.setVisibility(View.VISIBLE);
        // Removing pending message 1 before posting restarts the countdown: show at t=0 with 5000
        // and again at t=3000 hides at t=8000, not 5000. A timeout of 0 leaves the overlay up
        // until hide is called.
        handler.removeMessages(1);
        if (timeout != 0) {
            handler.sendMessageDelayed(handler.obtainMessage(1), timeout);
        }
        onShow();
    }

    /**
     * A pending auto-hide message is not removed here; when it fires it calls hide(false) again,
     * which leaves the view GONE.
     */
    public void hide(boolean forbidResume) {
        onVisibilityChanged(forbidResume);
        rootView.setVisibility(View.GONE);
        isShowing = false;
    }

    /**
     * Maps an outside view's id onto the matching button and fires its click, so the same onClick
     * path runs; the object argument is unused and any other id, title_back included, does
     * nothing.
     */
    public void clickButton(View button, Object object) {
        if (button.getId() == R.id.menu_player_mic) {
            micButton.performClick();
        } else if (button.getId() == R.id.menu_share) {
            shareButton.performClick();
        } else if (button.getId() == R.id.menu_snapshot) {
            snapshotButton.performClick();
        } else if (button.getId() == R.id.menu_dev_res) {
            devResButton.performClick();
        } else if (button.getId() == R.id.stop_share_btn) {
            stopShareButton.performClick();
        }
    }

    /**
     * Full screen sets the parent LinearLayout to MATCH_PARENT height and shows the control bar;
     * otherwise the parent's height becomes 0 and the bar is hidden. The stop-share button is GONE
     * in both cases. The changed params are set back on the parent so the new height takes effect.
     */
    public void onConfigChange(boolean isFullScreen) {
        VLog.d(logTag, "onConfigChange isLandscape:" + isFullScreen);
        ViewGroup.LayoutParams params = ((LinearLayout) rootView.getParent()).getLayoutParams();
        if (isFullScreen) {
            controlBar.setVisibility(View.VISIBLE);
            stopShareButton.setVisibility(View.GONE);
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            controlBar.setVisibility(View.GONE);
            stopShareButton.setVisibility(View.GONE);
            context.getResources().getDisplayMetrics();
            params.height = 0;
        }
        ((LinearLayout) rootView.getParent()).setLayoutParams(params);
    }

    /**
     * item must not be null, since its vodDevice is read at once; the device commands in onClick,
     * stopSharing and refreshShareIcon all use the cached vodDevice.
     */
    public void setDeviceInfo(Device item) {
        deviceInfo = item;
        vodDevice = item.vodDevice;
    }

    public void onVisibilityChanged(boolean visible) {}

    public boolean isAvailable() {
        return true;
    }
    public void setFrameView(RemoteFrameVerticalShowView frameView){
        this.frameView = frameView;
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * true means muted and shows player_sel_mic_off; the drawable is swapped only when the state
     * actually changes.
     */
    public void setMicMute(boolean isMicMute) {
        VLog.v(logTag, "isMute = " + isMute + ", isMicMute = " + isMicMute);
        if (isMute != isMicMute) {
            isMute = isMicMute;
            micButton.setImageResource(isMicMute ? R.drawable.player_sel_mic_off : R.drawable.player_sel_mic_on);
        }
    }
    public void setStreamInfo(DownloadListener streamInfo) {
        this.streamInfo = streamInfo;
    }

    /**
     * Handles only what == 1, the auto-hide that showFor posts; other messages are ignored.
     */
    private WeakOwnerHandler<RemoteMediaController> handler = new WeakOwnerHandler<RemoteMediaController>(this){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                hide(false);
            }
        }
    };
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_back) {
            // The back button only calls enableAutoGrivate(false, false) on the live player
            // activity; with any other context it does nothing here.
            if (context instanceof RemoteLiveQiniuPlayerActivity) {
                ((RemoteLiveQiniuPlayerActivity) context).enableAutoGrivate(false, false);
            }
        } else if (v.getId() == R.id.menu_player_mic) {
            // The command depends on isMute as read in the background; only a result of 0 flips
            // both the frame view and this icon to the opposite state, so on failure the UI keeps
            // the old state and a toast is shown.
            AsyncTask<Object, Void, Integer> asyncTask = new AsyncTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... arg) {
                    return vodService.sendCommand(vodDevice, isMute ? "micOpen" : "micClose");
                }

                @Override
                protected void onPostExecute(Integer result) {
                    if(result == 0){
                        frameView.setMicMute(!isMute);
                        setMicMute(!isMute);

                    }else{
                        ToastUtils.showLong(R.string.comm_msg_set_failed);
                    }
                }
            };
            SystemUtils.asyncTaskExec(asyncTask);
        } else if (v.getId() == R.id.menu_share) {
            showShareDialog(deviceInfo);
        } else if (v.getId() == R.id.menu_snapshot) {
            VLog.v(logTag, "R.id.menu_snapshot");
            // Throttles snapshots against the last accepted click: accepted at 5000 ms, a click at
            // 5800 is dropped (800 <= 1000) and one at 6200 goes through (1200 > 1000).
            if (System.currentTimeMillis() - lastCaptureTime <= 1000) {
                VLog.v(logTag, "capture too frequence, return.");
                return;
            }

            lastCaptureTime = System.currentTimeMillis();
            // Every accepted attempt is counted here; success is counted separately, only on the
            // cover URL path below.
            AppServices.getInstance().countTracker.record(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.REMOTE_TAKE_PICTURE));

            AsyncTask<Object, Void, Integer> task1 = new AsyncTask<Object, Void, Integer>() {
                @Override
                protected Integer doInBackground(Object... arg) {
                    // captureImage gets the listener and a value of 20000; onFinish and onError
                    // toast a failure, while onSuccess parses the reply on the UI thread.
                    return vodService.captureImage(vodDevice, new ResultListener() {
                        @Override
                        public void onFinish() {
                            ToastUtils.showLong(R.string.snapshot_failed);
                            VLog.i(logTag, "startRemoteCapture onTimeOut");
                        }

                        @Override
                        public void onSuccess(final String msg) {
                            VLog.v(logTag, "startRemoteCapture onResponse msg = " + msg);
                            ((AbsActionbarActivity) context).runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    JSONObject object;
                                    try {
                                        object = new JSONObject(msg);
                                        String url = object.optString("url");
                                        String covurl = object.optString("covurl");
                                        // A non-empty url wins and is downloaded through
                                        // saveSnapshot; only when url is empty is covurl shown as
                                        // a thumbnail and counted as a success, and a reply with
                                        // neither is just logged.
                                        if (!StringUtils.isEmpty(url)) {
                                            saveSnapshot(url);
                                        } else if (!StringUtils.isEmpty(covurl)) {
                                            showThumb(covurl);
                                            AppServices.getInstance().countTracker.record(new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.REMOTE_TAKE_PICTURE_SUCCESS));
                                        } else {
                                            VLog.v(logTag, "StringUtils.isEmpty(url)");
                                        }
                                    } catch (JSONException e) {
                                        VLog.e(logTag, e.toString());
                                        ToastUtils.showLong(R.string.snapshot_failed);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError() {
                            ToastUtils.showLong(R.string.snapshot_failed);
                            VLog.i(logTag, "startRemoteCapture onError");
                        }
                    }, 20 * 1000);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // The direct return of captureImage is checked apart from the listener: any
                    // nonzero value toasts a failure.
                    if(result != 0){
                        ToastUtils.showLong(R.string.snapshot_failed);
                    }
                }
            };
            SystemUtils.asyncTaskExec(task1);
        } else if (v.getId() == R.id.menu_dev_res) {
        }else if(v.getId() == R.id.stop_share_btn){
            // Asks for confirmation only while the device is sharing; otherwise it tells the user
            // the device is not shared.
            if (vodDevice.isSharing()) {
                confirmStopSharing();
            } else {
                ToastUtils.showLong(R.string.vod_not_shared_text);
            }
        }
    }

    /**
     * queryShareState runs first in the background; the icon is then chosen from the vodDevice
     * flags in priority order: isPublic gives the stranger icon, else isShared gives the friends
     * icon, else the normal one.
     */
    public void refreshShareIcon() {
        SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... arg) {//获取共享信息
                return AppServices.getInstance().vodManager.queryShareState(vodDevice) == 0;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(vodDevice.isPublic) {
                    shareButton.setImageResource(R.drawable.player_sel_share_stranger);
                }else if(vodDevice.isShared) {
                    shareButton.setImageResource(R.drawable.player_sel_share_friends);
                }else {
                    shareButton.setImageResource(R.drawable.player_sel_share_nor);
                }
            }
        });
    }

}
