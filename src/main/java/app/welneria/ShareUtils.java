/*
 * Builds and shows the app's share panel on top of OnekeyShare, combining ShareSDK platforms with
 * installed apps that accept ACTION_SEND for images or videos. init must run first: it stores the
 * Context, creates the square-entry listener and square AppInfo, and fills the app lists. Each
 * show call adds the square entry, the last-used app and then the remaining apps as custom logos,
 * and opens the panel only once ensureInternet reports a connection. Taps lead to explicit intents
 * through ShareItemClickListener or sendMultipleTo; sport videos can be transcoded first by the
 * compress callbacks, which share loadingDialog with this class.
 */
package app.welneria;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;

import app.core.AppConfig;
import app.core.AppServices;
import app.device3.ConnectCallback;
import dialog.DialogUtils;
import app.events.VideoOperator;
import app.locale.LanguageMgr;
import app.media.VideoItem;
import prefs.Prefs;
import app.service.MsgListener;
import app.sport.SportFileUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ShareUtils implements MsgListener{
    /**
     * Set by init and used to start every share intent, so init must be called before any share or
     * startActivity is called on null.
     */
    Context context;
    /**
     * Created in init; carries uris, durations, share and resType for the square entry, which
     * showShareInner and shareMultiple fill in just before adding it.
     */
    public  ShareMenuClickListener shareClickListener;

    /**
     * Image apps minus blockedPackages, replaced by loadAppsForType in init; the image panel walks
     * it unless AppConfig.isSystemShareOnly is set.
     */
    private List<AppInfo> imageTargets = new ArrayList<AppInfo>();
    private List<AppInfo> videoTargets;
    /**
     * Every resolved app per MIME type, blocked packages included, ordered by sortByPriority;
     * videoAppList also backs the installed-app checks.
     */
    private List<AppInfo> imageAppList = new ArrayList<AppInfo>();
    private List<AppInfo> videoAppList = new ArrayList<AppInfo>();

    /**
     * Resource types passed by callers; any type other than TYPE_IMAGE is treated as video when
     * lists and last-used apps are picked.
     */
    public static int TYPE_IMAGE = 0;
    public static int TYPE_VIDEO = 1;
    public static int TYPE_TEXT = 2;
    public static String MIME_IMAGE = "image/*"; // 普通图片
    public static String MIME_VIDEO = "video/*"; // 普通video
    public static int MAX_PRIORITY = 999999;

    /**
     * Held while loadAppsForType fills the lists and while shareMultiple walks them.
     */
    private Object lock = new Object();
    private Platform[] cachedPlatforms;

    /**
     * Apps last shared to, per type; shown first next time only if that same AppInfo object is
     * still in the list, since AppInfo keeps Object.equals and contains compares identity.
     */
    AppInfo lastImageApp, lastVideoApp;

    /**
     * Package names kept out of imageTargets and the other target lists; filled in init from
     * AppConfig.isHideWechat and isHideWeibo before the lists load.
     */
    private List<String> blockedPackages = new ArrayList<String>();
    /**
     * Scratch list rebuilt on each shareMode 0 call.
     */
    private List<AppInfo> otherApps = new ArrayList<AppInfo>();

    /**
     * Entry for the square upload target, created in init and refreshed by msgArrival.
     */
    private AppInfo squareApp;

    /**
     * Shared with the compress tasks: the start tasks create it, and the progress, finish and
     * error tasks update or dismiss it.
     */
    DialogUtils loadingDialog = null;
    /**该字段不为-1时，下次分享时直接取该值*/
    private long pendingDuration = -1;
    /**
     * Any nonzero value shows the normal panel with the square entry; 0, set through
     * shareWithDurationAndMode, shows only other apps for one call, after which showShareInner
     * resets it to 1.
     */
    private int shareMode = 1;
    /**
     * ShareSDK platforms loaded in init and replaced by an empty array when null; their names are
     * hidden for videos, for system-share-only builds and for every multi-file share.
     */
    private Platform[] sdkPlatforms;

    /**
     * Asks the package manager for activities that accept ACTION_SEND with the default category
     * and the given MIME type, with no extra query flags.
     */
    private List<ResolveInfo> queryShareActivities(Context context, String shareType) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType(shareType);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> launchables = pm.queryIntentActivities(shareIntent, 0);

        return launchables;
    }

    /**
     * Returns the share targets for one MIME type, or null when the query itself returns null, in
     * which case the full lists are left untouched.
     */
    private List<AppInfo> loadAppsForType(String shareType) {
        synchronized (lock) {
            List<AppInfo> target = new ArrayList<AppInfo>();
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> launchables = queryShareActivities(context, shareType);
            if (launchables == null) {
                return null;
            }
            String packageName;
            for (ResolveInfo resInfo : launchables) {
                packageName = resInfo.activityInfo.packageName;
                AppInfo info = new AppInfo();
                info.packageName = packageName;
                info.className = resInfo.activityInfo.name;
                info.label = resInfo.loadLabel(pm).toString();
                info.icon = resInfo.loadIcon(pm);
                // Every resolved app goes into the full list before the block check, so
                // imageAppList and videoAppList still contain blocked packages.
                if (shareType.equals(ShareUtils.MIME_IMAGE)) {
                    imageAppList.add(info);
                } else if (shareType.equals(ShareUtils.MIME_VIDEO)) {
                    videoAppList.add(info);
                }
                // 去掉不需要显示的应用
                boolean nextFlag = false;
                // Blocked names match case-insensitively and only as whole package names.
                for (String pk : blockedPackages) {
                    if (pk.equalsIgnoreCase(packageName)) {
                        nextFlag = true;
                        break;
                    }
                }
                if (nextFlag) {
                    continue;
                }
                target.add(info);
            }

            // sortByPriority raises priorities on AppInfo objects that target shares, so the plain
            // sort of target that follows orders it the same way; other MIME types get their
            // priorities raised on target directly.
            if (shareType.equals(ShareUtils.MIME_IMAGE)) {
                sortByPriority(imageAppList);
                Collections.sort(target);
            } else if (shareType.equals(ShareUtils.MIME_VIDEO)) {
                sortByPriority(videoAppList);
                Collections.sort(target);
            } else {
                sortByPriority(target);
            }

            return target;
        }
    }

    /**
     * Click handler for the square entry: checkAndShare checks the share interval and login, then
     * the video crop screen opens.
     */
    public static class ShareMenuClickListener implements View.OnClickListener {
        public Context context;

        /**
         * One duration per shared file, set by showShareWithDuration and passed to the crop screen
         * as all_duration_list.
         */
        public long[] durations;
        public OnekeyShare share;
        public ArrayList<Uri> uris;
        public int resType;

        public ShareMenuClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(final View v) {
            // launchVideoCrop runs for every onResult, whatever pass holds; when checkAndShare
            // stops early on the interval, the callback is not handed to LoginChecker.
            LoginChecker.LoginCallback cb = new LoginChecker.LoginCallback() {
                @Override
                public void onResult(boolean pass) {
                    launchVideoCrop(v);
                }
            };
            checkAndShare(VApplication.getApplication().curActivity, cb);
        }

        public void launchVideoCrop(View v) {
            // At most 9 files go on: with 12 uris a toast shows the limit and the first 9 are
            // copied into a new list, detached from the subList view.
            if (uris.size() > 9) {
                String text = MessageFormat.format(
                        context.getString(R.string.svr_sync_max_img), 9);
                ToastUtils.showShort(text);
                List<Uri> tmp = uris.subList(0, 9);
                uris = new ArrayList<>();
                uris.addAll(tmp);
            }

            // Paths come from Uri.getPath, so the crop screen receives plain file paths.
            String[] res = new String[uris.size()];
            for (int i = 0; i < uris.size(); i++) {
                res[i] = uris.get(i).getPath();
            }
            // 仅视频进入裁剪分享界面
            if (resType != TYPE_IMAGE && resType == TYPE_VIDEO) {
                // Only videos open the crop screen; for images nothing happens after the trimming
                // above.
                AppServices.getInstance().countTracker.addCountInfo(new StatisticCountInfo(
                        StatisticConstant.STATISTIC_COUNT_INFO.MAIN_FUNCTION_SHARE_ONROAD_BEFORE));
                Intent intent = new Intent(context, ShareVideoCropActivity.class);
                intent.putExtra("all_res_list", res);
                intent.putExtra("all_duration_list", durations);
                intent.putExtra("extra_video_share", true);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from a Context that may not be an
                // Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }

    }

    /**
     * One share target: a resolved activity with its label, icon and a sort priority that starts
     * at -1.
     */
    public static class AppInfo implements Comparable<AppInfo> {
        public String packageName;
        public String className;
        public String label;
        public Drawable icon;
        public int priority = -1;

        @Override
        public int compareTo(AppInfo another) {
            if (this.priority > another.priority) {
                return -1;
            } else if (this.priority < another.priority) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("AppInfo [");
            sb.append("appPkgName=" + packageName);
            sb.append(", ");
            sb.append("appLauncherClassName=" + className);
            sb.append(", ");
            sb.append("appShowName=" + label);
            sb.append(", ");
            sb.append("appShowIcon=" + icon);
            sb.append("]");

            return sb.toString();
        }

    }

     private static ShareUtils instance = null;

     /**
      * Lazily created single instance; init(Context) still has to be called on it before sharing.
      */
     public static ShareUtils getInstance() {
     if (instance == null) {
     synchronized (ShareUtils.class) {
     if (instance == null) {
     instance = new ShareUtils();
     }
     }
     }

     return instance;
     }

    /**
     * Adds one custom logo whose tap goes to ShareItemClickListener with this file, type and text;
     * a null appInfo, such as an unset last-used app, adds nothing.
     */
    private void addAppEntry(final OnekeyShare share, final AppInfo appInfo, final String content,
            final Uri fileUri, final int resType) {
        if (appInfo == null) {
            return;
        }
        share.setCustomerLogo(ImgUtils.drawableToBitmap(appInfo.icon), appInfo.label,
                new ShareItemClickListener(this, fileUri, resType, appInfo, content));
    }

    /**
     * Multi-file version of addAppEntry: the tap sends all uris in one ACTION_SEND_MULTIPLE,
     * records the app as last used for its type and counts the share by package prefix.
     */
    private void addAppEntryWithUris(final OnekeyShare share, final AppInfo appInfo,
            final String content, final ArrayList<Uri> uris, final int resType) {
        if (appInfo == null) {
            return;
        }
        share.setCustomerLogo(ImgUtils.drawableToBitmap(appInfo.icon), appInfo.label,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendMultipleTo(appInfo, resType, uris, content);
                        if (resType == TYPE_IMAGE) {
                            lastImageApp = appInfo;
                        } else {
                            lastVideoApp = appInfo;
                        }
                        if (appInfo.packageName.startsWith("com.tencent.mm")) {
                            AppServices.getInstance().shareTracker.countShare("weixinVideo");
                        } else if (appInfo.packageName.startsWith("com.sina.weibo")) {
                            AppServices.getInstance().shareTracker.countShare("weiboVideo");
                        }
                    }
                });
    }

    /**
     * Raises each priority by a bonus chosen by package prefix, then sorts descending. From the
     * default -1, com.tencent.mm becomes 899, com.tencent.mobileqq only matches com.tencent and
     * becomes 599, and an unmatched package stays at -1. The com.youku bonus is a separate if,
     * applied before the else-if chain. Bonuses are added, not assigned, so they stack on any
     * earlier value.
     */
    private void sortByPriority(List<AppInfo> target) {
        for (AppInfo info : target) {
            if (info.packageName.startsWith("com.youku")) {
                info.priority += 1000;
            }
            if (info.packageName.startsWith("com.tencent.mm")) {
                info.priority += 900;
            } else if (info.packageName.startsWith("com.sina.weibo")) {
                info.priority += 800;
            } else if (info.packageName.startsWith("com.qzone")) {
                info.priority += 700;
            } else if (info.packageName.startsWith("com.tencent")) {
                info.priority += 600;
            } else if (info.packageName.startsWith("com.alibaba")) {
                info.priority += 500;
            } else if (info.packageName.startsWith("im.yixin")) {
                info.priority += 400;
            }
        }

        Collections.sort(target);
    }

    private void sendMultipleTo(AppInfo appInfo, int resType, ArrayList<Uri> uris, String content) {
        Intent sendIntent1 = new Intent(Intent.ACTION_SEND_MULTIPLE);
        ComponentName cn = new ComponentName(appInfo.packageName, appInfo.className);
        sendIntent1.setComponent(cn);
        if (resType == TYPE_IMAGE) {
            sendIntent1.setType("image/*");
            sendIntent1.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (resType == TYPE_VIDEO) {
            sendIntent1.setType("video/*");
            sendIntent1.putExtra(Intent.EXTRA_TEXT, content);
            sendIntent1.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else if (resType == TYPE_TEXT) {
            sendIntent1.setType("*/*");
            sendIntent1.putExtra(Intent.EXTRA_TEXT, content);
        }
        // NEW_TASK is needed because context is the one from init and may not be an Activity.
        sendIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sendIntent1);
    }

    /**
     * Returns false and toasts the remaining wait when the time stored under
     * onroad_share_last_time_taglong is too recent; otherwise defers to LoginChecker. Elapsed time
     * is in seconds and compared with getRefreshInterval: 30 s elapsed against 120 leaves 90,
     * formatted as 90000 ms. With no stored time the default 0 makes the elapsed time huge, so the
     * check passes.
     */
    public static boolean checkAndShare(Activity activity, LoginChecker.LoginCallback cb) {
        Long lastShareTime = (Long) Prefs.getValue("onroad_share_last_time_taglong", 0l);
        long interval = (System.currentTimeMillis() - lastShareTime) / 1000;
        long rule = AppServices.getInstance().accountService.getRefreshInterval();
        if (interval < rule) {
            long res = (rule - interval) * 1000;
            String info = String.format(
                    VApplication.getContext().getString(R.string.onroad_msg_share_timespan_hint),
                    TimeUtils.formatDurationTime(res));
            ToastUtils.showShort(info);
            return false;
        }

        return LoginChecker.checkLogin(activity, cb);
    }

    /**
     * Builds the single-file panel and opens it once the network is up; entries are added as the
     * square entry, then the last-used app, then the remaining apps.
     */
    private void showShareInner(final Context context, boolean silent, String content,
            final Uri fileUri, final int resType) {
        VLog.v("ShareUtils", "showShareInner GlobalConfig.isSupportShareDdpaiSquare() = "
                + AppConfig.isSupportShareDdpaiSquare() + ", flag = " + shareMode);
        final OnekeyShare share = new OnekeyShare();

        // The square entry needs shareClickListener and squareApp from init, and is left out in
        // shareMode 0.
        if (shareMode != 0 && AppConfig.isSupportShareDdpaiSquare()) {// 新增广场入口，置于第一个
            // The listener is shared by every panel, so its uris, share and resType are replaced
            // on each call.
            shareClickListener.uris = new ArrayList<Uri>();
            shareClickListener.uris.add(fileUri);
            shareClickListener.share = share;
            shareClickListener.resType = resType;
            share.setCustomerLogo(ImgUtils.drawableToBitmap(squareApp.icon), squareApp.label,
                    shareClickListener);
        }
        // For videos, and in system-share-only builds, every ShareSDK platform is hidden, leaving
        // only the custom logos.
        if (resType == TYPE_VIDEO || AppConfig.isSystemShareOnly()) {
            // 设置隐藏的平台
            if (sdkPlatforms != null) {
                for (Platform platform : sdkPlatforms) {
                    share.addHiddenPlatform(platform.getName());
                }
            }
        }
        share.disableSSOWhenAuthorize();
        share.setText(content);
        // The same encoded path is given as both image path and file path.
        share.setImagePath(fileUri.getEncodedPath());
        share.setFilePath(fileUri.getEncodedPath());
        // 设置分享回调函数
        share.setCallback(new PlatformActionListener() {
            @Override
            public void onError(Platform p, int arg1, Throwable error) {
                VLog.i("ShareUtils", "分享错误" + p.getName());
            }

            @Override
            public void onComplete(Platform p, int arg1, HashMap<String, Object> result) {
                VLog.i("ShareUtils", "分享成功" + p.getName());
                VLog.i("ShareUtils", "分享的资源" + result.toString());
                // Completion counts depend on the SDK platform name and resource type: a Wechat or
                // WechatMoments video counts weixinVideo, an image counts weixinImg.
                if (resType == TYPE_VIDEO) {
                    if (p.getName().equals("Wechat") || p.getName().equals("WechatMoments")) {
                        AppServices.getInstance().shareTracker.countShare("weixinVideo");
                    } else if (p.getName().equals("SinaWeibo")) {
                        AppServices.getInstance().shareTracker.countShare("weiboVideo");
                    }
                } else {
                    if (p.getName().equals("Wechat") || p.getName().equals("WechatMoments")) {
                        AppServices.getInstance().shareTracker.countShare("weixinImg");
                    } else if (p.getName().equals("SinaWeibo")) {
                        AppServices.getInstance().shareTracker.countShare("weiboImg");
                    }
                }
            }

            @Override
            public void onCancel(Platform p, int arg1) {
                VLog.i("ShareUtils", "分享取消" + p.getName());
            }
        });

        share.setSilent(silent);// 静默分享

        AppInfo info = null;
        // The last-used image app goes first when found in imageTargets, or in imageAppList for
        // system-share-only builds; videos check only videoAppList.
        if (resType == TYPE_IMAGE) {
            if ((AppConfig.isSystemShareOnly() && imageAppList.contains(lastImageApp))
                    || imageTargets.contains(lastImageApp)) {
                info = lastImageApp;
                addAppEntry(share, info, content, fileUri, resType);
            }
        } else {
            if (videoAppList.contains(lastVideoApp)) {
                info = lastVideoApp;
                addAppEntry(share, info, content, fileUri, resType);
            }
        }
        // Mode 0 lists the videoAppList apps other than three exact package names, whatever
        // resType is, then resets the mode so only this call is affected.
        if (shareMode == 0) {// 只显示其他图标部分,去除微信、微博、QQ
            Iterator<AppInfo> iterator = videoAppList.iterator();
            otherApps.clear();
            while (iterator.hasNext()) {
                AppInfo appInfo = (AppInfo) iterator.next();
                if (!(appInfo.packageName.equals("com.tencent.mm")
                        || appInfo.packageName.equals("com.sina.weibo")
                        || appInfo.packageName.equals("com.tencent.mobileqq"))) {
                    otherApps.add(appInfo);
                }
            }
            for (AppInfo appInfo : otherApps) {
                addAppEntry(share, appInfo, content, fileUri, resType);
            }
            shareMode = 1;
        } else {
            // Image panels walk imageAppList in system-share-only builds and imageTargets
            // otherwise, so blocked packages appear only in the first case; videos walk
            // videoAppList, which keeps blocked packages.
            Iterator<AppInfo> iterator = null;
            if (resType == TYPE_IMAGE) {
                iterator = AppConfig.isSystemShareOnly() ? imageAppList.iterator() : imageTargets.iterator();
            } else {
                iterator = videoAppList.iterator();
            }
            while (iterator.hasNext()) {
                AppInfo appInfo = (AppInfo) iterator.next();

                // The last-used app was already added above, so it is skipped here by activity
                // class name to avoid a second entry.
                if (resType == TYPE_IMAGE && lastImageApp != null
                        && appInfo.className.equals(lastImageApp.className)) {
                    continue;
                }
                if (resType == TYPE_VIDEO && lastVideoApp != null
                        && appInfo.className.equals(lastVideoApp.className)) {
                    continue;
                }
                // Instagram is dropped from video panels only when AppConfig.isFilterInstagram is
                // set.
                if (AppConfig.isFilterInstagram() && resType == TYPE_VIDEO
                        && "com.instagram.android".equalsIgnoreCase(appInfo.packageName)) {
                    continue;// 过滤Instagram的视频分享
                }

                addAppEntry(share, appInfo, content, fileUri, resType);
            }
        }

        // 网络可用后再弹出分享界面
        AppServices.getInstance().phoneManager.statManager.ensureInternet(new ConnectCallback() {
            @Override
            public boolean onPreConn(boolean isConnected, boolean isSwitching) {
                // Online: the panel opens at once. Offline: on SDK above 28 for the two listed
                // product types it toasts and opens anyway, returning true; otherwise a wait
                // dialog with timeout 25 appears and false is returned, leaving onConnectResult to
                // open the panel.
                if (isConnected) {
                    share.show(ShareUtils.this.context);
                } else {
                    if(Build.VERSION.SDK_INT>28 &&(AppConfig.productType==AppConfig.ProductType.Custom_exetetc_app
                            ||
                            AppConfig.productType==AppConfig.ProductType.Custom_pelnoren_app)){
                        ToastUtils.showShort(R.string.sim_no_network_tip);
                        share.show(ShareUtils.this.context);
                        return true;
                    }else{
                        String appString = context
                                .getString(R.string.comm_con_wait_internet_switch);
                        DialogUtils.createLoading(context, appString).showWithTimeout(25);
                    }
                }
                return isConnected;
            }

            @Override
            public boolean onConnecting() {
                return false;
            }

            @Override
            public void onConnectResult(boolean success, boolean isSwitching) {
                // Closes the wait dialog from onPreConn, then shows the panel on success or a
                // failure toast.
                DialogUtils.dismissLoading();
                if (success) {
                    share.show(ShareUtils.this.context);
                } else {
                    ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
                }
            }

            @Override
            public void onException(int e) {
            }

        });

    }

    /**
     * Stores the single duration for the crop screen only when the square entry is supported, then
     * builds the panel.
     */
    private void showShareWithDuration(Context context, boolean silent, String content,
                                       Uri fileUri, long duration, final int resType) {
        if (AppConfig.isSupportShareDdpaiSquare()) {
            shareClickListener.durations = new long[] { duration };
        }

        showShareInner(context, silent, content, fileUri, resType);
    }

    /**
     * Sends one file or text to the chosen activity through an explicit ACTION_SEND; types other
     * than the three known ones send no type or extras.
     */
    final void shareToThirdPlatform(AppInfo appInfo, int resType, Uri fileUri, String content) {
        VLog.v("ShareUtils", "shareThirdPlatform appInfo = " + appInfo + ", resType = " + resType
                + ", fileUri = " + fileUri + ", content = " + content);
        Intent sendIntent1 = new Intent(Intent.ACTION_SEND);
        ComponentName cn = new ComponentName(appInfo.packageName, appInfo.className);
        sendIntent1.setComponent(cn);
        if (resType == TYPE_IMAGE) {
            sendIntent1.setType("image/*");
            sendIntent1.putExtra(Intent.EXTRA_STREAM, fileUri);
        } else if (resType == TYPE_VIDEO) {
            sendIntent1.setType("video/*");
            sendIntent1.putExtra(Intent.EXTRA_TEXT, content);
            sendIntent1.putExtra(Intent.EXTRA_STREAM, fileUri);
        } else if (resType == TYPE_TEXT) {
            sendIntent1.setType("*/*");
            sendIntent1.putExtra(Intent.EXTRA_TEXT, content);
        }
        // CLEAR_TOP is added to NEW_TASK here, unlike sendMultipleTo.
        sendIntent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(sendIntent1);
    }

    /**
     * Must run before any share call: sets the Context and shareClickListener, fills
     * blockedPackages, the app lists and sdkPlatforms inside a VTask's doBackground, and builds
     * squareApp.
     */
    public void init(Context context) {
        this.context = context;
        shareClickListener = new ShareMenuClickListener(context);

        new VTask<Object, Integer>() {
            @Override
            protected Integer doBackground(Object p) {
                // Blocked packages are added before the lists load, since loadAppsForType reads
                // them while filtering.
                if (AppConfig.isHideWechat()) {
                    blockedPackages.add("com.tencent.mm");
                }
                if (AppConfig.isHideWeibo()) {
                    blockedPackages.add("com.sina.weibo");
                }
                imageTargets = loadAppsForType(ShareUtils.MIME_IMAGE); // 普通分享
                videoTargets = loadAppsForType(ShareUtils.MIME_VIDEO); // 普通分享

                cachedPlatforms = new Platform[0];
                // A failing first getPlatformList call is logged and tried once more; an exception
                // from the retry is not caught.
                try {
                    sdkPlatforms = ShareSDK.getPlatformList();
                } catch (Exception e) {
                    VLog.e("ShareUtils", e);
                    sdkPlatforms = ShareSDK.getPlatformList();
                }
                if (sdkPlatforms == null) {
                    sdkPlatforms = new Platform[0];
                }
                return null;
            }

            @Override
            protected void doPost(Integer p) {
            }
        };

        this.squareApp = new AppInfo();
        squareApp.icon = context.getResources().getDrawable(R.drawable.share_square_logo);
        squareApp.label = context.getString(R.string.upload_icon_name_square);
        squareApp.priority = MAX_PRIORITY;
        // Registers for message 65537, which msgArrival handles by reloading the square icon and
        // label.
        LanguageMgr.getInstance().addListener(65537, this);
    }

    /**
    * 分享
    *
    * @param silent 是否是静默分享（不需要编辑界面）
    * @param content 分享文档内容
    * @param fileUri 分享的文件
    * @param resType 分享资源类型
    */
    public void showShareDialog(final Context context, final boolean silent, final String content,
                                final Uri fileUri, final int resType) {
        // Videos with a smaller copy found by findThumbVideo let the user pick the original or the
        // smaller file; other videos share directly.
        if (resType == TYPE_VIDEO) {
            final String videoThumbPath = VideoItem.findThumbVideo(fileUri.toString());
            if (videoThumbPath != null) {
                // 让用户选择分享原视频或小尺寸视频
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        // Item 0 shares the original, item 1 the smaller file; any other index
                        // returns before pendingDuration is cleared.
                        switch (which) {
                            case 0:
                                showShareWithDuration(context, silent, content,
                                        fileUri, pendingDuration, resType);
                                break;
                            case 1:
                                showShareWithDuration(context, silent, content,
                                        Uri.parse(VideoItem.toFileUri(videoThumbPath)),
                                        pendingDuration, resType);
                                break;
                            default:
                                return;
                        }
                        // The duration is used once, then cleared to -1.
                        pendingDuration = -1l;
                    }
                };
                // Sizes are the file lengths: the scheme is stripped from the URI string to get a
                // path, and a missing file gives 0.
                File videoFile = new File(fileUri.toString().replace("file://", ""));
                long videoSize = videoFile.length();
                long videoThumbSize = new File(videoThumbPath).length();

                String[] langStrings;
                langStrings = new String[2];
                langStrings[0] = String.format(context.getString(
                        R.string.share_video_fhd), FileUtils.showFileSize(videoSize));
                langStrings[1] = String.format(context.getString(
                        R.string.share_video_nd), FileUtils.showFileSize(videoThumbSize));
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setItems(langStrings, onClickListener);
                builder.show();
            } else {
                showShareWithDuration(context, silent, content, fileUri, pendingDuration, resType);
                pendingDuration = -1;
            }
        } else {
            // Non-video shares ignore pendingDuration and leave it set; DDPai builds prepend two
            // tag strings to the text.
            String tag = "";
            if (AppConfig.productType == AppConfig.ProductType.DDPai) {
                tag += " #示例相机#";
            }
            if (AppConfig.productType == AppConfig.ProductType.DDPai) {
                tag += " [来自@示例相机] ";
            }

            showShareInner(context, silent, tag + content, fileUri, resType);
        }
    }

    /**
     * Stores the duration for the next dialog, then shows it; the video path clears it afterwards.
     */
    public void shareWithDuration(final Context context, boolean silent, String content,
            Uri fileUri, long duration, final int resType) {
        this.pendingDuration = duration;
        showShareDialog(context, silent, content, fileUri, resType);
    }

    /**
     * Like shareWithDuration, but also sets shareMode; 0 gives the other-apps-only panel for this
     * one share.
     */
    public void shareWithDurationAndMode(final Context context, boolean silent, String content,
                                         Uri fileUri, long duration, final int resType, int flag) {
        this.pendingDuration = duration;
        this.shareMode = flag;
        showShareDialog(context, silent, content, fileUri, resType);
    }

    /*
    * 多图分享
    */
    public void shareMultiple(final Context context, boolean silent, String content,
            final ArrayList<Uri> uris, final int resType) {

        // Multi-file panel: every ShareSDK platform is hidden, shareMode is not used, and each
        // entry sends all uris through sendMultipleTo.
        final OnekeyShare share = new OnekeyShare();

        // The square entry receives this exact uris list for launchVideoCrop; durations are not
        // set here.
        if (AppConfig.isSupportShareDdpaiSquare()) {// 新增广场入口，置于第一个
            shareClickListener.uris = uris;
            shareClickListener.share = share;
            shareClickListener.resType = resType;
            share.setCustomerLogo(ImgUtils.drawableToBitmap(squareApp.icon), squareApp.label,
                    shareClickListener);
        }

        if (sdkPlatforms != null) {
            for (Platform platform : sdkPlatforms) {
                share.addHiddenPlatform(platform.getName());
            }
        }

        share.setSilent(silent);// 静默分享

        // The lists are walked under lock, so this waits while loadAppsForType is filling them.
        synchronized(lock){
            AppInfo info = null;
            if (resType == TYPE_IMAGE) {
                if (imageAppList.contains(lastImageApp)) {
                    info = lastImageApp;
                    addAppEntryWithUris(share, info, content, uris, resType);
                }
            } else {
                if (videoAppList.contains(lastVideoApp)) {
                    info = lastVideoApp;
                    addAppEntryWithUris(share, info, content, uris, resType);
                }
            }

            Iterator<AppInfo> iterator = null;
            if (resType == TYPE_IMAGE) {
                // Unlike showShareInner, the full lists are walked here, so blocked packages are
                // included for both types.
                iterator = imageAppList.iterator();
            } else {
                iterator = videoAppList.iterator();
            }
            while (iterator.hasNext()) {
                AppInfo appInfo = (AppInfo) iterator.next();
                if (resType == TYPE_IMAGE && lastImageApp != null &&
                        appInfo.className.equals(lastImageApp.className)) {
                    continue;
                }
                if (resType == TYPE_VIDEO && lastVideoApp != null &&
                        appInfo.className.equals(lastVideoApp.className)) {
                    continue;
                }
                // Here Instagram is filtered for images as well as videos when isFilterInstagram
                // is set.
                if (AppConfig.isFilterInstagram() && (resType == TYPE_VIDEO || resType == TYPE_IMAGE) &&
                        "com.instagram.android".equalsIgnoreCase(appInfo.packageName)) {
                    continue;// 过滤Instagram
                }

                addAppEntryWithUris(share, appInfo, content, uris, resType);
            }
        }
        // 网络可用后再弹出分享界面
        AppServices.getInstance().phoneManager.statManager.ensureInternet(new ConnectCallback() {

            @Override
            public boolean onPreConn(boolean isConnected, boolean isSwitching) {
                // Same network gate as showShareInner but without the SDK and product-type case:
                // offline always waits for onConnectResult.
                if (isConnected) {
                    share.show(ShareUtils.this.context);
                } else {
                    String appString = context.getString(R.string.comm_con_wait_internet_switch);
                    DialogUtils.createLoading(context, appString).showWithTimeout(25);
                }
                return isConnected;
            }

            @Override
            public boolean onConnecting() {
                return false;
            }

            @Override
            public void onConnectResult(boolean success, boolean isSwitching) {
                DialogUtils.dismissLoading();
                if (success) {
                    share.show(ShareUtils.this.context);
                } else {
                    ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
                }
            }

            @Override
            public void onException(int e) {
            }

        });
    }

    // 使用第三方APP分享
    public void shareToApp(AppInfo appInfo, int resType, Uri fileUri, String content) {
        // Delegates to shareToThirdPlatform, which sends the file as given.
        shareToThirdPlatform(appInfo, resType, fileUri, content);
    }

    /**
     * 第三方平台分享，先压缩视频
     */
    public void shareToAppWithCompress(AppInfo appInfo, int resType, Uri fileUri, String path,
            String content) {
        // 1.校验第三方Client是否安装
        boolean contain = false;
        // Installed means a videoAppList entry with the same package name; the activity class is
        // not compared.
        for (AppInfo appInfo2 : videoAppList) {
            if (appInfo2.packageName.equals(appInfo.packageName)) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            ToastUtils.showShort(R.string.share_no_client);
            return;
        }

        // 2.检查文件是否存在
        boolean sportFlag = SportFileUtils.isSportFileName(FileUtils.getFileName(path));
        // Sport-named files are sent as their transcoded H.264 copy: an existing copy replaces
        // fileUri; otherwise transcoding starts, this call returns, and ThirdPartyCompressCallback
        // completes the share.
        if (sportFlag) {
            String shareFile = VideoOperator.getTempH264Path(path, false);
            if (!new File(shareFile).exists()) {
                VideoOperator.getInstance(context).transcodeVideoAsync(path, shareFile,
                        new ThirdPartyCompressCallback(this, shareFile, appInfo, resType, content, fileUri));
                return;
            } else {
                fileUri = Uri.parse(VideoItem.toFileUri(shareFile));
            }

        }

        shareToThirdPlatform(appInfo, resType, fileUri, content);
    }

    // 是否安装了该应用
    public boolean containsVideoApp(AppInfo appInfo) {
        // Same package-name check as shareToAppWithCompress, returning the result and toasting
        // when the app is missing.
        boolean contain = false;
        for (AppInfo appInfo2 : videoAppList) {
            if (appInfo2.packageName.equals(appInfo.packageName)) {
                contain = true;
                break;
            }
        }
        if (!contain) {
            ToastUtils.showShort(R.string.share_no_client);
        }
        return contain;
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        // Reloads the square icon and label from resources on message 65537; squareApp is null
        // only before init. Every message returns false.
        if (what == 65537) {
            if (squareApp != null) {
                squareApp.icon = context.getResources().getDrawable(R.drawable.share_square_logo);
                squareApp.label = context.getString(R.string.upload_icon_name_square);
            }
        }
        return false;
    }

}
