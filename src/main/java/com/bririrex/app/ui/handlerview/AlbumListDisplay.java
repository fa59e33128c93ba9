/*
 * Shows the photos and videos of one album, event list or camera in a grid under sticky per-day
 * headers, with a select mode whose bottom menu shares, crops, filters, deletes or downloads the
 * selection. initAlbum, called directly or from readIntentArgs, wires the views, managers and
 * listeners. It then starts a first page capped at 40 rows per query, followed 200 ms later by a
 * full load. Both loads build the list off the UI thread from the flags read from the Intent, give
 * each item a day title, and swap the result into files for DayListAdapter. Download callbacks go
 * through weakHandler, which acts only in event views, and update matching rows, the batch
 * progress dialog and the downloaded-file caches that later loads merge back in. refresh removes
 * the listeners and stops the row tasks.
 */
package com.bririrex.app.ui.handlerview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.FileOptUtils;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VCallBack;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;
import com.bririrex.app.sdk.utils.VThreadUtil;
import com.bririrex.app.sdk.utils.bean.VItemTask;
import com.bririrex.app.ui.activity.AbsActionbarActivity;
import com.bririrex.app.ui.activity.ImagePagerActivity;
import com.bririrex.app.ui.activity.ImgFilterActivity;
import com.bririrex.app.ui.activity.LocalPlayerActivity;
import com.bririrex.app.ui.activity.MainActivity;
import com.bririrex.app.ui.activity.PlaybackDownOneFileActivity;
import com.bririrex.app.ui.activity.ShareVideoCropActivity;
import com.bririrex.app.ui.widget.gridview.StickyGrid.StickyGridHeadersGridView;
import com.bririrex.app.ui.widget.gridview.StickyGrid.StickyHeaderAdapter;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;

import app.config2.DeviceSupport;
import app.core.AppConfig;
import app.core.AppServices;
import app.device.Device;
import dialog.BottomDialog;
import dialog.DialogFactory;
import dialog.InfoDialog;
import dialog.ProgressDialog;
import app.download2.DownloadMgr;
import app.download2.MediaScanManager;
import app.ui3.WeakOwnerHandler;
import device.base.DeviceEventHandler;
import app.locale.TimeFormat;
import app.media.DeviceRecord;
import app.media.DownloadTask2;
import app.media.ImageItem;
import app.media.MediaItem;
import app.media.VideoItem;
import app.service.MsgListener;
import app.device3.DataListener;
import app.device4.VNetworkInfo;
import app.playback.DevFileInfo;
import prefs.Prefs;
import remote.CameraCommand;
import remote.RemoteCommandExecutor;
import sport.SportHandHelper;
import app.sport.SportFileUtils;
import app.status.StorageManager;
import app.status.WifiNetworkManager;
import task.WeakAsyncTask;
import app.livevideo.ThumbCache;
import app.welneria.NetworkUtils;
import app.welneria.ScreenUtils;
import app.welneria.ShareUtils;
import app.welneria.ToastUtils;
import app.events.VideoOperator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 相册每天的列表
 */
public class AlbumListDisplay extends AbsHandlerView implements MsgListener {

    private static final String TAG = "AlbumListDisplay";

    /**
     * Static, so the value read by the latest readIntentArgs is shared by every instance;
     * initAlbum uses it with uuid to find the device when the album id maps to none.
     */
    private static String bssid;

    /**
     * True whenever the Intent carries the delete-mode key, whatever its value; loads then read a
     * whole image or video table chosen by deleteModeType, and the bottom menu keeps only delete.
     */
    private   boolean isDeleteMode = false;
    public boolean isFromLocalAlbum = false;
    /**
     * Cloud mode loads remote events through vodManager, skips the remote-count check and the
     * auto-download restart, and ignores later reload requests.
     */
    boolean isFromCloudAlbum = false;
    private boolean isSelectMode = false;
    private boolean isFromCamera = false;
    private boolean isSpecialCam = false;
    /**
     * Event mode is the only mode in which weakHandler acts, so download progress, errors and
     * finishes reach the rows only here.
     */
    private boolean isFromEvent = false;
    private boolean isSnapshotEvent = false;
    private boolean isUrgentEvent = false;
    /**
     * Set by refresh; InitDataTask checks it so a first page that finishes after teardown is
     * dropped.
     */
    private boolean destroyed = false;

    /**
     * -1000 is the unset value. Loaders add the linked child's album only when
     * DeviceRecord.isValidAlbumId accepts the id, and initAlbum sets it only for event or
     * special-camera views whose device is a root with a child.
     */
    private int associateAlbumId = -1000;
    /**
     * In delete mode, 0 loads images and any other value loads videos.
     */
    private int deleteModeType;
    /**
     * Album id from the Intent or one of the negative codes the loaders test: -10 images of type
     * 0, -20 videos of type 0, -30 images and videos of event type 0; -1000 until set.
     */
    private int albumFileType = -1000;
    /**
     * Per-kind selection counts kept in step by item clicks and selectAll; updateBottomState
     * zeroes both when the set empties, and the share, crop and icon rules read the video count.
     */
    private int imageSelectedCount = 0;
    private int videoSelectedCount = 0;
    /**
     * Cell size in pixels, set by initDataManagers to one third of the screen width for both
     * sides.
     */
    private int itemWidth;
    private int itemHeight;

    private View remindTitleView;

    MediaScanManager dataManager;
    private DownloadMgr downloadManager;
    protected WifiNetworkManager taskManager;

    private Device device;
    private String uuid;
    /**
     * Download button mode chosen by updateDownMenu: 0 download all, 1 the un-down-all label, 2
     * download selected, 3 cancel. downloadSelectedFiles pauses for 1 and 3 and runs the batch for
     * 0 and 2.
     */
    private int downBtnMode;
    /**
     * Start of the current day from TimeUtils.weeHours; formatItemDate titles items created after
     * it, or with no time, as today.
     */
    private long todayStartTime;
    /**
     * Thumbnail cache directory of the device, written as a side effect of collectDeviceFiles;
     * buildCoverPath returns null while it is unset.
     */
    private String localDirPath;

    /**
     * Displayed list, replaced as a whole by the load tasks; the adapter, selection helpers and
     * download counters all read it.
     */
    private List<MediaItem> files;
    /**
     * Current selection; a HashSet, so MediaItem equality decides duplicates. exitSelectMode
     * clears it.
     */
    HashSet<MediaItem> selectedFiles;
    /**
     * Pending files of the running batch download; finishes and errors remove entries, and an
     * empty list ends the batch.
     */
    private List<MediaItem> tempUnDownFiles;
    /**
     * Batch size when the batch started, so the finished count shown is this value minus the files
     * still pending.
     */
    private int tempUnDownCount;
    /**
     * True from markBatchDownloading until resetDownloadState; progress, finish and error events
     * update the batch dialog and pending list only while it is set.
     */
    private boolean isTempDownloading;
    /**
     * Number of cancel callbacks to expect after a batch stops auto download, set to files.size()
     * in OperateDownloadTask; currentCancelCount counts them and both return to 0 once the count
     * is reached.
     */
    private int cancelDownloadSize;
    private int currentCancelCount;
    /**
     * device.autoDown read once in initAlbum; it decides whether a batch stops auto download and
     * whether startAutoDownload turns it back on.
     */
    private boolean autoDownload;

    /**
     * Items finished while this view is open, keyed by MediaItem.type: onDownloadFinished puts
     * images here and videos in associateDownloadedFiles. LoadDataTask merges both into event
     * lists, getDownloadedList reads them to skip finished files, and onDeleteFinished prunes
     * them.
     */
    protected SparseArray<List<MediaItem>> downloadedFiles;
    protected SparseArray<List<MediaItem>> associateDownloadedFiles;

    private TextView emptyView;
    private DayListAdapter adapter;
    private DeviceEventHandler downloadListener;
    protected OnFileSelectListener fileSelectListener;
    protected OnSelectCountListener fileSelectTypeListener;

    private InitDataTask initTask;
    private LoadDataTask loadTask;
    private BottomDialog bottomMenu;
    /**
     * Task group shared by every row's background tasks; refresh destroys the group so pending row
     * work stops.
     */
    private String groupName = VItemTask.obtainGroupName();
    private ProgressDialog downloadDialog;
    private DataListener downloadCallback;

    private StickyGridHeadersGridView gridView;
    private TextView btnIntoAlbum;
    private View bottomView;
    private View bottomMenuLayout;

    /**
     * Maps a fixed-format day key to its header index; rebuilt on every assignSectionTitles run.
     */
    private HashMap<String, Integer> dayIndexes = new HashMap<>();

    /**
     * Paths of videos whose tag was found visible. Only true values are stored, and access is
     * synchronized because the tag task reads it off the UI thread.
     */
    private HashMap<String,Boolean> existsCache = new HashMap<>();

    /**
     * Receives the messages posted by downloadListener. Messages are ignored unless isFromEvent is
     * set. Codes 1 to 4 run the progress, cancelled, error and finished handlers, and 5 reloads
     * the list. Any exception from a handler is logged and swallowed.
     */
    public WeakOwnerHandler<AlbumListDisplay> weakHandler = new WeakOwnerHandler<AlbumListDisplay>(this) {
        @Override
        public void handleMessage(Message msg) {
            if (isFromEvent) {
                try {
                    switch (msg.what) {
                        case 1:
                            onDownloadProgress((DownloadTask2) msg.obj);
                            break;
                        case 2:
                            onDownloadCancelled((DownloadTask2) msg.obj);
                            break;
                        case 3:
                            onDownloadError((DownloadTask2) msg.obj);
                            break;
                        case 4:
                            onDownloadFinished((DownloadTask2) msg.obj);
                            break;
                        case 5:
                            loadDataAsync(false);
                            break;
                    }
                } catch (Exception ex) {
                    VLog.e("AlbumListDisplay", ex);
                }
            }
        }
    };


    // 构造方法
    public AlbumListDisplay(Context context) {
        // Only inflates the grid layout into this view; adapter, gridView, the managers and the
        // collections stay null until initAlbum runs.
        super(context);
        View.inflate(context, R.layout.album_day_list_view_content_layout, this);
    }

    /**
     * Same inflation as the one-argument constructor, used when the view is inflated from XML with
     * attributes.
     */
    public AlbumListDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.album_day_list_view_content_layout, this);
    }

    public AlbumListDisplay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        View.inflate(context, R.layout.album_day_list_view_content_layout, this);
    }

    /**
     * Device names that carried an "S_" prefix, stored without it by collectDeviceFiles;
     * openPlaybackFile and the cover task add the prefix back when they address the device file.
     */
    private Map<String, Boolean> specialNames = new HashMap<String, Boolean>();

    /**
     * Creates InitDataTask once and runs it; the task reads the flags and managers that initAlbum
     * sets.
     */
    private void initLoadData() {
        if (initTask == null) {
            initTask = new InitDataTask(this);
        }
        initTask.execute();
    }

    /**
     * Creates LoadDataTask once and runs it for the uncapped query that replaces the first page.
     */
    private void loadFullData() {
        if (loadTask == null) {
            loadTask = new LoadDataTask(this);
        }
        loadTask.execute();
    }

    /**
     * In select mode bottomMenuLayout keeps its space as INVISIBLE; outside it the layout
     * collapses with GONE.
     */
    private void updateEmptyView() {
        if (isSelectMode()) {
            // 假如已经进入选择模式,判断底部拥有的状态
            bottomMenuLayout.setVisibility(View.INVISIBLE);
        } else {
            bottomMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the download button's label, colour, clickability and downBtnMode, and so decides what
     * downloadSelectedFiles does next. It depends on remote file counts and on the downloading and
     * downloaded flags of files and of the selection.
     */
    private void updateDownMenu() {
        if (bottomView == null || this.device == null) {
            return;
        }
        // Acts only when all three hold: select mode, special camera and event view; otherwise the
        // button is left as it was.
        if (!isSelectMode() || !isSpecialCam || !isFromEvent) {
            return;
        }
        // When nothing is left to fetch, because the remote count is 0 or every listed file is
        // downloaded, the label turns grey and clicks are disabled. downBtnMode is not changed
        // here.
        if (getRemoteFileNum() == 0 || getAllUnDownFinishList().size() == 0) {
            ((TextView) bottomView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_un_down_all);
            ((TextView) bottomView.findViewById(R.id.file_down_btn_tex)).setTextColor(getResources().getColor(R.color.gray_c4c4c4));
            bottomView.findViewById(R.id.file_down_btn_lay_txt).setClickable(false);
            return;
        }
        bottomView.findViewById(R.id.file_down_btn_lay_txt).setVisibility(View.VISIBLE);
        ((TextView) bottomView.findViewById(R.id.file_down_btn_tex)).setTextColor(getResources().getColor(R.color.black_2f));
        bottomView.findViewById(R.id.file_down_btn_lay_txt).setClickable(true);
        VLog.v(TAG, "updateDownMenu "
                + " isSelectDowning=" + isAllSelectedDownloading()
                + " UnDownFinish=" + getAllUnDownFinishList().size()
                + " Downloading=" + getDownloadingSize()
                + " AllFileDownloading=" + getAllfileDownloadingSize()
                + " isNeedDown=" + hasUnDownSelected());
        // An empty selection means the button acts on all files. It shows un-down-all, mode 1,
        // when every undownloaded file or every listed file is already downloading, and
        // download-all, mode 0, otherwise.
        if (selectedFiles.size() == 0) {
            if ((getAllfileDownloadingSize() == getAllUnDownFinishList().size()) || (getAllfileDownloadingSize() == files.size())) {
                ((TextView) bottomView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_un_down_all);
                downBtnMode = 1;
            } else {
                ((TextView) bottomView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_down_all);
                downBtnMode = 0;
            }
        } else {
            // A selection holding only downloaded files leaves the label and mode unchanged.
            if (!hasUnDownSelected()) {
                return;
            }
            // Cases are tried in order. Cancel, mode 3, wins when every selected file is
            // downloading but fewer than all undownloaded files; e.g. 2 selected and downloading
            // with 5 undownloaded. Then the selection's downloading count equal to all files or to
            // all undownloaded files gives 1. A selection not all downloading and smaller than the
            // undownloaded set gives 2, and anything else 0.
            if (isAllSelectedDownloading() && (getDownloadingSize() < getAllUnDownFinishList().size())) {
                ((TextView) bottomView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_down_cancel);
                downBtnMode = 3;
            } else if ((getDownloadingSize() == files.size()) || (getDownloadingSize() == getAllUnDownFinishList().size())) {
                ((TextView) bottomView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_un_down_all);
                downBtnMode = 1;
            } else if (!isAllSelectedDownloading() && (getSelectUnDownFinishList().size() < getAllUnDownFinishList().size())) {
                ((TextView) bottomView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_down);
                downBtnMode = 2;
            } else {
                ((TextView) bottomView.findViewById(R.id.file_down_btn_tex)).setText(R.string.album_fragment_select_file_down_all);
                downBtnMode = 0;
            }
        }
    }

    /**
     * 更新底部按钮状态
     */
    private void updateBottomIcons() {
        // Skipped for special cameras. Event views switch only the download and delete icons, by
        // whether anything is selected. Other views grey share and filter once more than one video
        // is selected, matching the click guard that allows share and crop outside the image album
        // only for at most one video.
        if (bottomView != null && !isSpecialCam) {
            if (isFromEvent) {
                if (videoSelectedCount >= 1 || imageSelectedCount >= 1) {
                    bottomView.findViewById(R.id.iv_file_down_icon).setBackgroundResource(R.drawable.file_down_click_img);
                    bottomView.findViewById(R.id.iv_file_delete_icon).setBackgroundResource(R.drawable.ic_file_delete_sel);
                } else {
                    bottomView.findViewById(R.id.iv_file_down_icon).setBackgroundResource(R.drawable.file_down_unclick_img);
                    bottomView.findViewById(R.id.iv_file_delete_icon).setBackgroundResource(R.drawable.ic_file_delete_nor);
                }
                return;
            }
            if (videoSelectedCount > 1) {
                ((ImageView) bottomView.findViewById(R.id.file_share_img)).setImageResource(R.drawable.mine_unshare_img);
                ((TextView) bottomView.findViewById(R.id.file_share_text)).setTextColor(getResources().getColor(R.color.gray_c4c4c4));
                ((ImageView) bottomView.findViewById(R.id.file_filter_img)).setImageResource(R.drawable.menu_video_filter_unable);
                ((TextView) bottomView.findViewById(R.id.file_filter_text)).setTextColor(getResources().getColor(R.color.gray_c4c4c4));
            } else {
                ((ImageView) bottomView.findViewById(R.id.file_share_img)).setImageResource(R.drawable.mine_share_img);
                ((TextView) bottomView.findViewById(R.id.file_share_text)).setTextColor(getResources().getColor(R.color.gray_80));
                ((ImageView) bottomView.findViewById(R.id.file_filter_img)).setImageResource(R.drawable.menu_video_filter_able);
                ((TextView) bottomView.findViewById(R.id.file_filter_text)).setTextColor(getResources().getColor(R.color.gray_80));
            }
        }
    }

    /**
     * 更新选择状态
     */
    private void updateBottomState() {
        // Runs after every selection change. The kind counts are zeroed when the set is empty
        // because clear paths do not touch them. In delete mode the bottom icons are left alone.
        // The select listener gets isSelectAll true only for a non-empty list that is fully
        // selected; e.g. 4 of 4 gives true, 0 of 0 gives false.
        int selectedCount = selectedFiles.size();
        videoSelectedCount = selectedCount !=0  ? videoSelectedCount : 0;
        imageSelectedCount = selectedCount !=0  ? imageSelectedCount : 0;
        if (!isDeleteMode) {
            updateBottomIcons();
        }
        updateDownMenu();
        updateEmptyView();
        if (fileSelectListener != null) {
            fileSelectListener.onSelectionChanged(selectedCount, isSelectMode, files.size() == 0 ? false : (selectedCount == files.size() ? true : false));
        }
        if (isSelectMode()) {
            if (fileSelectTypeListener != null) {
                fileSelectTypeListener.onSelectCountChanged(selectedCount, imageSelectedCount, videoSelectedCount);
            }
        }
    }

    /**
     * Sorts files by createTime ascending, with null entries comparing equal, refills fileNames
     * with their paths in that order, and returns the index of the path equal to fileName. It
     * returns 0 when nothing matches and the last matching index when several match.
     */
    private int sortAndCollectNames(List<MediaItem> files, List<String> fileNames, String fileName) {
        int pos = 0;
        Collections.sort(files, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem le, MediaItem re) {
                if(le == null || re == null) {
                    return 0;
                }
                if(le.createTime < re.createTime){
                    return -1;
                }else if(le.createTime > re.createTime){
                    return 1;
                }
                return 0;
            }
        });
        fileNames.clear();
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).path.equals(fileName)) {
                pos = i;
            }
            fileNames.add(files.get(i).path);
        }
        return pos;
    }

    /**
     * 分享选中的文件
     */
    private void shareSelectedFiles() {
        // Works on a sorted copy so the share order follows MediaItem's natural order;
        // undownloaded items are skipped.
        ArrayList<Uri> imagUris = new ArrayList<Uri>();
        ArrayList<Uri> shareUris = new ArrayList<Uri>();
        ArrayList<Long> durationLengths = new ArrayList<Long>();
        ArrayList<MediaItem> selectedBackupFiles = new ArrayList<MediaItem>(selectedFiles.size());
        selectedBackupFiles.addAll(selectedFiles);
        Collections.sort(selectedBackupFiles);// 排序
        for (MediaItem item : selectedBackupFiles) {
            if (!item.downloaded) {
                continue;
            }
            if (item.isVideo()) {
                shareUris.add(Uri.parse(VideoItem.toFileUri(item.path)));
                VideoItem video = (VideoItem) item;
                durationLengths.add(video.duration);
            } else {
                imagUris.add(Uri.parse(ImageItem.toFileUri(item.path)));
            }
        }
        boolean coexist = false;
        // durationList lines up with shareUris, so index 0 holds the first shared video's
        // duration.
        long[] durationList = new long[durationLengths.size()];
        for (int m = 0; m < durationLengths.size(); m++) {
            durationList[m] = durationLengths.get(m);
        }
        // Images are shared first: a single image goes through the share dialog, several through a
        // multi-share.
        if (!imagUris.isEmpty()) {
            if (imagUris.size() == 1) {
                ShareUtils.getInstance().showShareDialog(context, false, "", imagUris.get(0), ShareUtils.TYPE_IMAGE);
            } else {
                ShareUtils.getInstance().shareMultiple(context, false, "", imagUris, ShareUtils.TYPE_IMAGE);
            }
            coexist = true;
        }
        // If images were shared, the videos are dropped with a toast. With no images only the
        // first video is shared, and a toast warns when more were selected.
        if (!shareUris.isEmpty()) {
            if (coexist) {
                ToastUtils.showShort(R.string.album_msg_not_support_share_img_video);
            } else {
                if (shareUris.size() == 1) {
                    ShareUtils.getInstance().shareWithDuration(context, false, "", shareUris.get(0),durationList[0], ShareUtils.TYPE_VIDEO);
                } else {
                    ToastUtils.showLong(R.string.share_video_only_one_video_support);
                    ShareUtils.getInstance().shareWithDuration(context, false, "", shareUris.get(0),durationList[0], ShareUtils.TYPE_VIDEO);
                }
            }
        }
        // Select mode ends even when nothing downloaded was found to share.
        exitSelectMode();
    }

    /**
     * 调用编辑器裁切选择的视频
     */
    private void cropSelectedVideo() {
        ArrayList<Long> durationLengths = new ArrayList<Long>();
        ArrayList<MediaItem> selectedBackupFiles = new ArrayList<MediaItem>(selectedFiles.size());
        ArrayList<String> filePaths = new ArrayList<String>();
        selectedBackupFiles.addAll(selectedFiles);
        Collections.sort(selectedBackupFiles);// 排序
        // Only downloaded videos are handed to the editor; selected images are skipped.
        for (MediaItem item : selectedBackupFiles) {
            if (item.downloaded && item.isVideo()) {
                String absolutePath = VideoItem.toFileUri(item.path).replace("file://", "");
                filePaths.add(absolutePath);
                VideoItem video = (VideoItem) item;
                durationLengths.add(video.duration);
            }

        }
        // Paths and durations travel as parallel arrays under all_res_list and all_duration_list.
        // The crop screen is started even when no downloaded video was selected.
        long[] durationList = new long[durationLengths.size()];
        for (int m = 0; m < durationLengths.size(); m++) {
            durationList[m] = durationLengths.get(m);
        }
        String[] paths = filePaths.toArray(new String[filePaths.size()]);
        Intent intent = new Intent(context, ShareVideoCropActivity.class);
        intent.putExtra("all_res_list", paths);
        intent.putExtra("all_duration_list", durationList);
        context.startActivity(intent);
        exitSelectMode();
    }

    /**
     * 过滤图片
     */
    private void filterSelectedImage() {
        // Only the first downloaded image in sorted order goes to the filter screen, with a toast
        // if more were picked. With no usable image the toast tells a selection with undownloaded
        // files apart from one holding only videos, and select mode stays on.
        ArrayList<String> imageList = new ArrayList<String>();
        ArrayList<MediaItem> selectedBackupFiles = new ArrayList<MediaItem>(selectedFiles.size());
        selectedBackupFiles.addAll(selectedFiles);
        Collections.sort(selectedBackupFiles); // 排序
        boolean isHasUnDown = false;
        for (MediaItem item : selectedBackupFiles) {
            if (!item.downloaded) {
                isHasUnDown = true;
                continue;
            }
            if (!item.isVideo()) {
                imageList.add(item.path);
            }
        }
        if (!imageList.isEmpty()) {
            if (imageList.size() > 1) {
                ToastUtils.showShort(R.string.album_msg_not_support_share_multi_file);
            }
            Intent intent = new Intent(context, ImgFilterActivity.class);
            intent.putExtra("img_url", imageList.get(0));
            context.startActivity(intent);
        }
        if (imageList.isEmpty()) {
            if (isHasUnDown) {
                ToastUtils.showShort(R.string.album_msg_not_support_filter_incomplete_file);
            } else {
                ToastUtils.showShort(R.string.album_msg_not_support_filter_no);
            }
        } else {
            exitSelectMode();
        }
    }

    /**
     * Clock time of a timestamp as HH:mm:ss through TimeUtils; used for the per-row time label.
     */
    private String formatTime(long time) {
        return TimeUtils.format(time, "HH:mm:ss", true);
    }

    /**
     * Items created at or before the start of today are formatted with the given pattern. Items
     * with createTime 0 or below, or after that instant, get the localized today label. E.g.
     * todayStartTime - 1 is formatted, todayStartTime + 1 reads as today, and a null item gives
     * "".
     */
    private String formatItemDate(MediaItem item, String timeFormat) {
        if (item == null) {
            return "";
        }
        if (item.createTime <= todayStartTime && item.createTime > 0) {
            return TimeUtils.format(item.createTime, timeFormat, true);
        } else {
            return context.getString(R.string.date_today);
        }
    }

    /**
     * Builds the cover image path from the file name reformatted by SportFileUtils. Rear files of
     * a linked device use rootDir plus the child's trimmed bssid and drop everything from the
     * first "_A" on. Other files use localDirPath. The result is dir/name/name.jpg; e.g.
     * localDirPath "/t/" and name N give "/t/N/N.jpg". mkDir creates the folder first. It returns
     * null until localDirPath is set.
     */
    private String buildCoverPath(String fileName, boolean mkDir){
        if (localDirPath == null) {
            return null;
        }
        String fileName2 = SportFileUtils.formatTimestampFromName(fileName);
        String path;
        if (device.hasRelation() && MediaItem.isRearFile(fileName) && device.getFirstChild() !=null) {
            fileName2 = fileName2.split("_A")[0];
            path = StorageManager.rootDir + FileUtils.forceTrimFileName(device.getFirstChild().bssid) + "/" + fileName2;
        } else {
            path = localDirPath + fileName2;
        }
        if(mkDir) {
            FileUtils.createIfNoExists(path);
        }
        return path + "/" + fileName2 + ".jpg";
    }

    /**
     * Keeps only the date part of the saved time format, the text before the first space; e.g.
     * "yyyy/MM/dd HH:mm" gives "yyyy/MM/dd". An empty tag falls back to "yyyy/MM/dd".
     */
    private String formatDayTitle(MediaItem item) {
        String timeFormat = TimeFormat.getSavedTag();
        String[] timeFormats = timeFormat.split(" ");
        if (timeFormats.length > 0) {
            timeFormat = timeFormats[0];
        }
        if (StringUtils.isEmpty(timeFormat))
            timeFormat = "yyyy/MM/dd";
        return formatItemDate(item, timeFormat);
    }

    /**
     * Builds video items from the playback lists of the device and, for linked devices, its first
     * child, merged and sorted by DevFileInfo's own order. maxSize 0 keeps every entry; a positive
     * value keeps only the last maxSize entries. Items are produced from the end of the sorted
     * list backwards.
     */
    private Collection<? extends MediaItem> collectDeviceFiles(Device dev, int maxSize) {
        List<DevFileInfo> devList = new ArrayList<DevFileInfo>();
        devList.addAll(AppServices.getInstance().liveVideoService.getDevVideoFiles(dev));
        if (dev.hasRelation()) {
            List<DevFileInfo> slaveDevList = AppServices.getInstance().liveVideoService.getDevVideoFiles(dev.getFirstChild());
            VLog.v(TAG, "slaveDevList size" + slaveDevList.size());
            devList.addAll(slaveDevList);
        }
        Collections.sort(devList);

        List<VideoItem> vlist = new ArrayList<VideoItem>();
        ThumbCache tcache = AppServices.getInstance().liveVideoService.getThumbCache(dev);
        if (tcache != null) {
            localDirPath = tcache.cacheDir;
        }
        // localDirPath is written before this check, so covers can be built even when the list is
        // empty.
        if (devList.isEmpty()) {
            return vlist;
        }
        // With maxSize 40 and 50 entries, count is 10 and the loop walks indexes 49 down to 10,
        // keeping the last 40 in sorted order.
        int count = 0;
        // 超过有效个数
        if (maxSize > 0 && devList.size() > maxSize) {
            count = devList.size() - maxSize;
        }
        for (int i = devList.size() - 1; i >= count; i--) {
            DevFileInfo df = devList.get(i);
            // The span divided by scale must be positive or the entry is skipped; the kept value
            // is stored multiplied by 1000, e.g. a span of 30 at scale 1 gives 30000.
            long duration = (long) ((df.endTime - df.startTime) / df.scale);
            if (duration <= 0)
                continue;
            VideoItem vitem = null;
            // A name containing "S" must split on "S_" into exactly two parts, e.g. "S_X" gives ""
            // and "X"; the item uses the second part and specialNames records it. Other names
            // containing "S" give no item unless they are rear files.
            if (df.name.contains("S")) {
                String[] array = df.name.split("S_");
                if (array.length > 0 && array.length == 2) {// 先排除“S_”开头的噪点
                    vitem = new VideoItem(array[1], dev);
                    specialNames.put(array[1], true);
                }
            } else {
                vitem = new VideoItem(df.name, dev);
            }
            // Rear files are always rebuilt against the first child device, replacing any item
            // made above.
            if(MediaItem.isRearFile(df.name)) {
                vitem = new VideoItem(df.name,dev.getFirstChild());
            }
            if (vitem == null) continue;
            vitem.startTime = df.startTime;
            vitem.endTime = df.endTime;
            vitem.cacheImgUrl = buildCoverPath(df.name,false);
            // Marked downloaded when the file exists in the package directory of the owning
            // device, which is the child for rear files.
            String videoFilePath = StorageManager.getPackageDirFor(dev, 1) + df.name;
            if(MediaItem.isRearFile(df.name)) {
                videoFilePath = StorageManager.getPackageDirFor(dev.getFirstChild(), 1) + df.name;
            }
            VLog.v(TAG, "videoFilePath:" + videoFilePath);
            if (new File(videoFilePath).exists()) {
                vitem.downloaded = true;
            }
            if (duration > 0)
                vitem.duration = duration * 1000;
            // Every item from a device with a relation is flagged as associated, which makes
            // getView draw a front or rear badge.
            if(dev.hasRelation()) {
                vitem.isAssociateFile = true;
            }
            vlist.add(vitem);
        }
        return vlist;
    }

    /**
     * Cancel path of the batch dialog: the files still pending are paused, the batch state is
     * cleared and auto download is restarted.
     */
    private void dismissDownloadDialog() {
        downloadManager.pauseTasks(tempUnDownFiles);
        resetDownloadState();
        startAutoDownload();
    }

    /**
     * 获取所有未下载完成的文件列表
     */
    private List<MediaItem> getAllUnDownFinishList() {
        // Undownloaded entries of files in display order; rebuilt on every call, so callers may
        // change the result.
        List<MediaItem> list = new ArrayList<MediaItem>();
        for (MediaItem mediaItem : files) {
            if (!mediaItem.downloaded) {
                list.add(mediaItem);
            }
        }
        return list;
    }

    /**
     * 判断选中的文件是否都在下载中
     */
    private boolean isAllSelectedDownloading() {
        // Returns true for an empty selection, since no item fails the check.
        for (MediaItem mediaItem : selectedFiles) {
            if (!mediaItem.downloading) {
                return false;
            }
        }
        return true;
    }

    /**
     * 判断有无没下文件
     */
    private boolean hasUnDownSelected() {
        // True as soon as one selected item is not downloaded; false for an empty selection.
        for (MediaItem mediaItem : selectedFiles) {
            if (!mediaItem.downloaded) {
                return true;
            }
        }
        return false;
    }

    /**
     * 所有文件中下载中的个数
     */
    private int getAllfileDownloadingSize() {
        // Counts items of files flagged downloading; updateProgress refreshes those flags from the
        // download manager as rows are drawn.
        int downloadingSize = 0;
        for (MediaItem mediaItem : files) {
            if (mediaItem.downloading) {
                downloadingSize = downloadingSize + 1;
            }
        }
        return downloadingSize;
    }

    /**
     * 获取选择的文件中正在下载的文件个数
     */
    private int getDownloadingSize() {
        // Same count as the one above, limited to the selection.
        int downloadingSize = 0;
        for (MediaItem mediaItem : selectedFiles) {
            if (mediaItem.downloading) {
                downloadingSize = downloadingSize + 1;
            }
        }
        return downloadingSize;
    }

    /**
     * 获取远程相机的文件个数
     */
    private int getRemoteFileNum() {
        // Sum of the root's and first child's remoteFileNum, or 0 with no device;
        // downloadSelectedFiles leaves select mode when this is 0 outside the cloud album.
        if (device == null)
            return 0;
        Device slaveDev = device.getFirstChild();
        if (slaveDev != null) {
            return device.remoteFileNum + slaveDev.remoteFileNum;
        }
        return device.remoteFileNum;
    }

    /**
     * 获取选中的没下载的列表
     */
    private List<MediaItem> getSelectUnDownFinishList() {
        List<MediaItem> list = new ArrayList<MediaItem>();
        for (MediaItem mediaItem : selectedFiles) {
            if (!mediaItem.downloaded) {
                list.add(mediaItem);
            }
        }
        return list;
    }

    /**
     * 获得当前下载完成的文件列表(包括视频和图片)
     */
    private List<MediaItem> getDownloadedList() {
        // Concatenates the entries stored under keys 1 and 0 in both caches into a new list, so
        // callers may remove from it without touching the caches.
        List<MediaItem> fileList = new ArrayList<MediaItem>();
        List<MediaItem> lsImages = downloadedFiles.get(1);
        List<MediaItem> events = downloadedFiles.get(0);
        List<MediaItem> aLsImages = associateDownloadedFiles.get(1);
        List<MediaItem> aEvents = associateDownloadedFiles.get(0);
        if (lsImages != null && !lsImages.isEmpty()) {
            fileList.addAll(lsImages);
        }
        if (events != null && !events.isEmpty()) {
            fileList.addAll(events);
        }
        if (aLsImages != null && !aLsImages.isEmpty()) {
            fileList.addAll(aLsImages);
        }
        if (aEvents != null && !aEvents.isEmpty()) {
            fileList.addAll(aEvents);
        }
        VLog.v(TAG, "downloaded list size = " + fileList.size());
        return fileList;
    }

    /**
     * Ends a batch: counters zeroed, pending list cleared in place, and the preference flag set
     * false so cancel and error toasts show again.
     */
    private void resetDownloadState() {
        tempUnDownCount = 0;
        cancelDownloadSize = 0;
        currentCancelCount = 0;
        isTempDownloading = false;
        tempUnDownFiles.clear();
        Prefs.putValue("non_toast_cancel_download_tagboolean", Boolean.FALSE);
    }

    private void startAutoDownload() {
        if (isFromCloudAlbum) {
            return;
        }
        // Outside the cloud album, super download is switched off on a pool thread every time this
        // runs.
        VThreadPool.start(new SuperDownloadRunnable("super_download", device, false));
        // Auto download is restarted only when no batch is pending and it was on when the view
        // opened. One second later, every file not in the download caches is passed to
        // resumeTasks.
        if (tempUnDownFiles.isEmpty() && !isTempDownloading && autoDownload) {
            setAllDownloadFlag(true);// 启动自动下载
            VApplication.getApplication().globalUiHanlder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    List<MediaItem> downList = new ArrayList<MediaItem>(files.size());
                    downList.addAll(files);
                    List<MediaItem> downloadedList = getDownloadedList();
                    downList.removeAll(downloadedList);
                    if (!downList.isEmpty()) {
                        VLog.v(TAG, "restart auto download, downList = " + downList);
                        downloadManager.resumeTasks(downList);
                    }
                }
            }, 1000);
        }
    }

    /**
     * 设置所有设备（及第一个子设备）的自动下载标志
     */
    private void setAllDownloadFlag(boolean autoDown) {
        // Writes autoDown on every managed device and, for root nodes, on children.get(0) as well.
        if (AppServices.getInstance().deviceManager.getDevices() != null
                && AppServices.getInstance().deviceManager.getDevices().size() > 0) {
            for (Device dev : AppServices.getInstance().deviceManager.getDevices()) {
                dev.autoDown = autoDown;
                if (dev.isRootNode()) {
                    dev.children.get(0).autoDown = autoDown;
                }
            }
        }
    }

    private void initDataManagers() {
        // Fetches the shared managers and allocates new collections, so a second initAlbum drops
        // any selection, pending batch and downloaded caches.
        dataManager = AppServices.getInstance().mediaScanManager;
        downloadManager = dataManager.downloadManager;
        taskManager = AppServices.getInstance().phoneManager.statManager;
        files = new ArrayList<MediaItem>();
        selectedFiles = new HashSet<MediaItem>();
        tempUnDownFiles = new ArrayList<MediaItem>();
        downloadedFiles = new SparseArray<List<MediaItem>>();
        associateDownloadedFiles = new SparseArray<List<MediaItem>>();

        Date date = new Date();
        todayStartTime = TimeUtils.weeHours(date, 0).getTime();// 今天零点零分零秒

        // E.g. a 1080-pixel-wide screen gives 360 by 360 cells.
        int itemSpace = getResources().getDisplayMetrics().widthPixels;
        itemWidth = itemSpace / 3;
        itemHeight = itemSpace / 3;
    }

    private void initBottomMenu() {
        // One listener serves every bottom button and dispatches on view id. An empty selection is
        // refused with a toast except for the two download buttons, because downloadSelectedFiles
        // then selects every file.
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedFiles.isEmpty() && (v.getId()!= R.id.file_down_btn_lay_txt && v.getId()!= R.id.file_down_btn_lay)) {
                    ToastUtils.showShort(R.string.album_msg_select_zero);
                    return;
                }
                if (v.getId() == R.id.file_share_btn_lay) {
                    // Share runs only in the image album or with at most one selected video, the
                    // same rule updateBottomIcons shows by greying the button.
                    if ((albumFileType == -10) || (videoSelectedCount <= 1)) {
                        // A locked account gets its lock message, or a generic limit message when
                        // that message is empty, and select mode ends without sharing.
                        if (AppServices.getInstance().accountService.isAccountLocked()) {
                            if (!StringUtils.isEmpty(AppServices.getInstance().accountService.getLockMessage())) {
                                ToastUtils.showLong(MessageFormat.format(getString(R.string.limt_error_tip),
                                        AppServices.getInstance().accountService.getLockMessage()));
                            } else {
                                ToastUtils.showLong(R.string.account_share_commit_limt_error);
                            }
                            exitSelectMode();
                        } else {
                            shareSelectedFiles();
                        }
                    }
                }
                if (v.getId() == R.id.file_down_btn_lay|| v.getId() == R.id.file_down_btn_lay_txt) {
                    downloadSelectedFiles();
                }
                if (v.getId() == R.id.file_delete_btn_lay|| v.getId() == R.id.file_delete_btn_lay_txt) {
                    // On API level 30 and above, local-album deletes are handed to FileOptUtils
                    // with the Activity and request code 121; everything else goes through the
                    // confirm dialog and then deleteSelectedFiles.
                    if(isFromLocalAlbum && Build.VERSION.SDK_INT >= 30){
                        ArrayList<MediaItem> deleteItems = new ArrayList<MediaItem>(selectedFiles);
                        FileOptUtils.deleletFilesByMedia((Activity) context, 121,deleteItems);
                    }else {
                        confirmDelete();
                    }
                }
                if (v.getId() == R.id.file_filter_btn_lay) {
                    filterSelectedImage();
                }
                if (v.getId() == R.id.video_filter_btn_lay) {
                    if ((albumFileType == -10) || (videoSelectedCount <= 1)) {
                        cropSelectedVideo();
                    }
                }

            }
        };
        bottomView = View.inflate(context, R.layout.album_file_bottom_layout_2new, null);
        bottomView.findViewById(R.id.file_share_btn_lay).setOnClickListener(listener);
        bottomView.findViewById(R.id.file_down_btn_lay).setOnClickListener(listener);
        bottomView.findViewById(R.id.file_delete_btn_lay).setOnClickListener(listener);
        bottomView.findViewById(R.id.file_filter_btn_lay).setOnClickListener(listener);
        bottomView.findViewById(R.id.file_down_btn_lay_txt).setOnClickListener(listener);
        bottomView.findViewById(R.id.file_delete_btn_lay_txt).setOnClickListener(listener);
        bottomView.findViewById(R.id.video_filter_btn_lay).setOnClickListener(listener);

        // Event views show download and delete. Other non-delete views show delete, show share
        // only if AppConfig allows it, and show the photo filter only in the image album (-10).
        // Delete mode keeps only delete.
        if (isFromEvent) {
            bottomView.findViewById(R.id.download_btn_line).setVisibility(VISIBLE);
            bottomView.findViewById(R.id.file_down_btn_lay).setVisibility(VISIBLE);
            bottomView.findViewById(R.id.file_delete_btn_lay).setVisibility(VISIBLE);
        } else if (!isDeleteMode) {
            if (!AppConfig.isShareSupported()) {
                bottomView.findViewById(R.id.file_share_btn_lay).setVisibility(GONE);
                bottomView.findViewById(R.id.file_share_line).setVisibility(GONE);
            }else {
                bottomView.findViewById(R.id.file_share_btn_lay).setVisibility(VISIBLE);
                bottomView.findViewById(R.id.file_share_line).setVisibility(VISIBLE);
            }
            bottomView.findViewById(R.id.file_delete_btn_lay).setVisibility(VISIBLE);
            if (albumFileType != -10) {
                bottomView.findViewById(R.id.file_filter_btn_lay).setVisibility(GONE);
                bottomView.findViewById(R.id.file_filter_btn_line).setVisibility(GONE);
            } else {
                bottomView.findViewById(R.id.file_filter_btn_lay).setVisibility(VISIBLE);
                bottomView.findViewById(R.id.file_filter_btn_line).setVisibility(VISIBLE);
                // the photo album's filter is the photo filter: its video cut would take a photo for a video
                bottomView.findViewById(R.id.video_filter_btn_lay).setVisibility(GONE);
            }
        } else {
            bottomView.findViewById(R.id.file_filter_btn_lay).setVisibility(GONE);
            bottomView.findViewById(R.id.file_filter_btn_line).setVisibility(GONE);
            bottomView.findViewById(R.id.file_share_btn_lay).setVisibility(GONE);
            bottomView.findViewById(R.id.file_share_line).setVisibility(GONE);
            bottomView.findViewById(R.id.file_delete_btn_lay).setVisibility(VISIBLE);
        }
        // The bottom dialog is built once per initAlbum and offset by the navigation bar height
        // from ScreenUtils.
        bottomMenu = new BottomDialog((Activity) context, bottomView);
        int value = ScreenUtils.getNavBarHeight(AppServices.getInstance().context, false);
        bottomMenu.onAlphaChanged(value);
    }

    private void initDownloadListener() {
        // Each callback forwards its task to weakHandler with a what code: onOpen 2, onClose 3,
        // onError 1, onData 4, and onStatus does nothing. handleMessage then maps 1 to progress, 2
        // to cancelled, 3 to error and 4 to finished on the handler's thread.
        downloadListener = new DeviceEventHandler() {
            @Override
            public void onOpen(DownloadTask2 task) {
                Message msg = weakHandler.obtainMessage(2);
                msg.obj = task;
                weakHandler.sendMessage(msg);
            }

            @Override
            public void onClose(DownloadTask2 task) {
                Message msg = weakHandler.obtainMessage(3);
                msg.obj = task;
                weakHandler.sendMessage(msg);
            }

            @Override
            public void onError(DownloadTask2 task) {
                Message msg = weakHandler.obtainMessage(1);
                msg.obj = task;
                weakHandler.sendMessage(msg);
            }

            @Override
            public void onData(DownloadTask2 task) {
                Message msg = weakHandler.obtainMessage(4);
                msg.obj = task;
                weakHandler.sendMessage(msg);
            }

            @Override
            public void onStatus(DownloadTask2 task) {

            }
        };
        // Registered here and removed in refresh. The view also subscribes to message 197892,
        // which onDownloadFinished sends and msgArrival answers with a reload.
        downloadManager.registerListener(downloadListener);
        AppServices.getInstance().mediaScanManager.registerListener(197892, this);
    }

    /**
     * 下载选中的文件
     */
    private void downloadSelectedFiles() {
        // Starts or pauses downloads for the selection, or for all files when nothing is selected.
        // downBtnMode picks between pausing and the batch flow, and select mode always ends.
        if (!isFromCloudAlbum) {
            int remoteFileNum = getRemoteFileNum();
            if (remoteFileNum == 0) {// 不存在未下载的文件
                exitSelectMode();
                return;
            }
        }
        Device slaveDev = device.getFirstChild();
        // Continues for the cloud album or when the device or its first child is connected; the
        // empty branches only fall through. Otherwise a toast is shown and select mode ends.
        if ((isFromCloudAlbum) || (slaveDev != null && (slaveDev.isConnected || device.isConnected))) {
        } else if (!isFromCloudAlbum && device.isConnected) {

        } else {
            ToastUtils.showShort(R.string.comm_msg_device_connect);
            exitSelectMode();
            return;
        }
        // An empty selection stands for every listed file.
        if (selectedFiles.size() == 0) {
            for (MediaItem item : files) {
                selectedFiles.add(item);
            }
        }
        // Cloud batches append only undownloaded picks to the existing pending list. Other sources
        // replace the list with the whole selection and leave OperateDownloadTask to drop the
        // files already downloaded.
        if (isFromCloudAlbum) {
            // 实现批量下载
            for (MediaItem item : selectedFiles) {
                if (!item.downloaded) {
                    tempUnDownFiles.add(item);
                }
            }
            if (tempUnDownFiles.isEmpty()) { // 已选择的图片为已下载的图片
                exitSelectMode();
                ToastUtils.showLong("已选择的图片已下载");
                return;
            }
        } else {
            tempUnDownFiles = new ArrayList<MediaItem>(selectedFiles.size());
            tempUnDownFiles.addAll(selectedFiles);
        }
        // Modes 1 and 3 hand the selection straight to pauseTasks without the progress dialog.
        // Modes 0 and 2 run the batch flow in OperateDownloadTask.
        if (downBtnMode != 0 && downBtnMode != 2) {
            isTempDownloading = false;
            downloadManager.pauseTasks(tempUnDownFiles);

        } else {
            SystemUtils.asyncTaskExec(new OperateDownloadTask(this));
        }
        // tempUnDownFiles is a separate list, so clearing the selection here leaves the batch
        // intact.
        exitSelectMode();
    }

    private void deleteSelectedFiles() {
        // Only constructs a DeleteTask bound to this view; no further call is made here.
        new DeleteTask(this);
    }

    /**
     * Starts a batch: the flag is set, the cancel counters are cleared and the preference flag is
     * set true, which mutes the per-file cancel and error toasts.
     */
    private void markBatchDownloading() {
        isTempDownloading = true;
        cancelDownloadSize = 0;
        currentCancelCount = 0;
        Prefs.putValue("non_toast_cancel_download_tagboolean", Boolean.TRUE);
    }

    /**
     * Clears the batch, restarts auto download, then posts the finish message to the dialog with
     * auto dismiss.
     */
    private void finishBatchDownload() {
        resetDownloadState();
        startAutoDownload();
        updateDownloadDialog(true, getString(R.string.dialog_download_finish_des));
    }

    /**
     * Opens the tapped downloaded file among its own kind: videos in the local player, images in
     * the pager. Only downloaded files are listed.
     */
    private void openFile(MediaItem item) {
        String[] files;
        int pos = 0;
        ArrayList<String> items = new ArrayList<String>();
        ArrayList<String> fileNames = new ArrayList<String>();
        ArrayList<MediaItem> videoItems = new ArrayList<MediaItem>();
        // Walks only downloaded files, splitting videos from images; pos tracks the tapped item's
        // index within its own kind.
        for (MediaItem file : this.files) {
            if (!file.downloaded)
                continue;
            if (file.isVideo()) {
                fileNames.add(file.path);
                if (file.equals(item)) {
                    pos = fileNames.size() - 1;
                }
                videoItems.add(file);
            } else {
                items.add(file.path);
                if (file.equals(item)) {
                    pos = items.size() - 1;
                }
            }
        }
        // For videos pos is recomputed after sorting by creation time, so the player starts at the
        // tapped file in the sorted order.
        if (item.isVideo()) {
            pos = sortAndCollectNames(videoItems, fileNames, item.path);
            if (fileNames.isEmpty()) {
                return;
            }
            files = fileNames.toArray(new String[fileNames.size()]);
            Intent intent = new Intent(context, LocalPlayerActivity.class);
            intent.putExtra("extra", files);
            intent.putExtra("position", pos);
            context.startActivity(intent);
        } else {
            if (items.isEmpty()) {
                return;
            }
            files = items.toArray(new String[items.size()]);
            // Images open in the pager for a result with request code 0, together with the cloud
            // flag.
            Intent intent = new Intent(context, ImagePagerActivity.class);
            intent.putExtra("imgs_extr", files);
            intent.putExtra("img_pos", pos);
            intent.putExtra("is_from_cloud_album",isFromCloudAlbum);
            ((Activity) context).startActivityForResult(intent, 0);
        }
    }

    /**
     * Opens the single-file playback download screen for an undownloaded camera file. Rear files
     * of a linked device use the first child's uuid and bssid, and the others use the device's
     * own.
     */
    private void openPlaybackFile(MediaItem item, int position) {
        Intent intent = new Intent(context, PlaybackDownOneFileActivity.class);
        Device dev = device;
        if (device.hasRelation() && MediaItem.isRearFile(item.name)) {
            intent.putExtra("extra_uuid", device.getFirstChild().devUuid);
            dev = device.getFirstChild();
        } else {
            intent.putExtra("extra_uuid", device.devUuid);
        }
        intent.putExtra("extra_bssid", dev.bssid);
        intent.putExtra("key_video_cover_url", item.cacheImgUrl);
        // Restores the "S_" prefix for names recorded in specialNames.
        intent.putExtra("key_playback_name", specialNames.get(item.name) != null ? "S_" + item.name : item.name);
        // Grid position 0 is flagged as the newest playback file.
        intent.putExtra("key_newest_playback_file", position != 0 ? false : true);
        context.startActivity(intent);
        VLog.v(TAG, "playback file name = " + item.name + ", position = " + position);
    }

    /**
     * Posts to the global handler, so it may be called from any thread; nothing happens once the
     * dialog is gone or hidden. The title formats finished and total, e.g. 3 and 5.
     */
    void showBatchDownloadProgress(final int progress, final int finishLength, final int totalLength) {
        postToGlobalHandler(new Runnable() {
            @Override
            public void run() {
                if (downloadDialog == null || !downloadDialog.isShowing()) {
                    return;
                }
                downloadDialog.setProgress(progress, MessageFormat.format(getString(R.string.dialog_file_download_batch_title),
                        finishLength, totalLength));
            }
        });
    }

    /**
     * Creates a cancelable progress dialog with a maximum of 100 and keeps it in downloadDialog,
     * replacing any earlier reference.
     */
    void showDownloadDialog(String message) {
        downloadDialog = new ProgressDialog(context);
        downloadDialog.cancelable = true;
        downloadDialog.setMax(100);
        downloadDialog.setDesc(message);
        downloadDialog.setCallback(new VCallBack() {
            @Override
            public Object callBack(Object result) {
                // Cancelling the progress dialog, by its callback or by the back key, passes the
                // remaining files to pauseTasks. It then resets the batch state and restarts auto
                // download.
                dismissDownloadDialog();
                return null;
            }
        });
        downloadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returns false so the key still reaches the dialog's default handling after the
                // batch is paused.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissDownloadDialog();
                }
                return false;
            }
        });
        downloadDialog.show();
    }

    /**
     * Fixed-pattern key, so header grouping does not depend on the user's date format.
     */
    private String dayKey(MediaItem item) {
        return formatItemDate(item, "yyyy/MM/dd");
    }

    /**
     * Gives each item a display title and a header index, then sorts. Indexes count from 1 in
     * order of first appearance of each day key; e.g. days A, B, A get 1, 2, 1. Synchronized
     * because both load tasks call it from background threads and share dayIndexes.
     */
    private synchronized void assignSectionTitles(List<MediaItem> mList) {
        dayIndexes.clear();
        int index = 1;
        for (MediaItem item : mList) {
            item.dayTitle = formatDayTitle(item);
            String dayKey = dayKey(item);
            if (!dayIndexes.containsKey(dayKey)) {
                item.dayIndex = index;
                dayIndexes.put(dayKey, index);
                index++;
            } else {
                item.dayIndex = dayIndexes.get(dayKey);
            }
            // In event lists on thumb-mode devices every item becomes associated and is written
            // back through the image or video DAO, so this runs database updates on the loader
            // thread.
            if(isFromEvent && !item.isAssociateFile && device != null && DeviceSupport.isThumbModeDevice(device)) {
                item.isAssociateFile = true;
                if(item.isVideo()) {
                    AppServices.getInstance().mediaScanManager.videoDao.update((VideoItem) item);
                } else {
                    AppServices.getInstance().mediaScanManager.imageDao.update((ImageItem) item);
                }
            }
        }
        // Sorting after indexing keeps items with the same title together, so getHeaderId yields
        // contiguous sections.
        Collections.sort(mList, new DayTitleComparator());
    }

    /**
     * Orders by dayTitle descending as plain strings, with null titles comparing equal.
     * Collections.sort is stable, so items keep their load order within a day.
     */
    private class DayTitleComparator implements Comparator<MediaItem> {

        @Override
        public int compare(MediaItem lmItem, MediaItem rmItem) {
            if (lmItem == null || rmItem == null) {
                return 0;
            }
            if (rmItem.dayTitle != null && lmItem.dayTitle != null)
                return rmItem.dayTitle.compareTo(lmItem.dayTitle);
            return 0;
        }

    }

    /**
     * Static helper shared by the full load and the adapter. It returns false for a non-empty
     * list. Otherwise it picks the empty text by album code, then event kind, then special camera,
     * leaving the text unchanged when none applies. It then shows the empty view and hides the
     * grid.
     */
    private  static boolean showEmptyState(List<MediaItem> mList, AlbumListDisplay view) {
        if (!mList.isEmpty()) {
            return false;
        }
        if (view.albumFileType == -10) {
            view.emptyView.setText("暂无照片");
        } else if (view.albumFileType == -20) {
            view.emptyView.setText("暂无视频");
        } else if (view.albumFileType == -30) {
            view.emptyView.setText("暂无碰撞事件");
        } else if (view.isSnapshotEvent) {
            view.emptyView.setText("暂无抓拍事件");
        } else if (view.isUrgentEvent) {
            view.emptyView.setText("暂无碰撞事件");
        } else if (view.isSpecialCam) {
            view.emptyView.setText("暂无回放视频");
        }
        view.emptyView.setVisibility(View.VISIBLE);
        view.gridView.setVisibility(View.GONE);
        return true;
    }

    /**
     * Uncapped load that replaces the first page. The branches are tried in this order: delete
     * mode, cloud, event, special camera, then album code.
     */
    private static class LoadDataTask extends WeakAsyncTask<AlbumListDisplay, Object, List<MediaItem>> {

        LoadDataTask(AlbumListDisplay activity) {
            super(activity);
        }

        @Override
        protected List<MediaItem> doInBackground(Object param) {
            // Runs on a background thread and reads the view's fields directly.
            AlbumListDisplay data = activityRef.get();
            List<MediaItem> mList = new ArrayList<MediaItem>();
            Collection<? extends MediaItem> imageList = null;
            if (data.isDeleteMode) {
                if (data.deleteModeType == 0) {
                    imageList = data.dataManager.imageDao.queryAll();
                } else {
                    imageList = data.dataManager.videoDao.queryAll();
                }
                mList.addAll(imageList);
            } else if (data.isFromCloudAlbum) {
                // Cloud queries request up to 3000 remote events, passing 7 for urgent views and
                // 22 otherwise.
                imageList = AppServices.getInstance().vodManager.queryRemoteEvents(data.device, data.isUrgentEvent ? 7 : 22, 1, 3000);
                mList.addAll(imageList);
            } else if (data.isFromEvent) {
                // The snapshot and urgent blocks are independent, so a view with both flags lists
                // both.
                if (data.isSnapshotEvent) {
                    int[] types = new int[]{1};
                    // Snapshot lists merge the image cache under key 1, type-1 images of this
                    // album and the linked album, the video cache under key 1, then type-1 videos
                    // of both albums.
                    List<MediaItem> list = data.downloadedFiles.get(1);
                    if (list != null && !list.isEmpty()) {
                        mList.addAll(list);
                    }
                    VLog.v(TAG, "000 queryImageByAlbumIdAndType mlist.size = " + mList.size());
                    imageList = data.dataManager.imageDao.queryByAlbumIdAndType(data.albumFileType, types);
                    mList.addAll(imageList);
                    if (DeviceRecord.isValidAlbumId(data.associateAlbumId, true)) {
                        mList.addAll(data.dataManager.imageDao.queryByAlbumIdAndType(data.associateAlbumId, types));
                    }
                    VLog.v(TAG, "111 queryImageByAlbumIdAndType mlist.size = " + mList.size());

                    List<MediaItem> aLsImages = data.associateDownloadedFiles.get(1);
                    if (aLsImages != null && !aLsImages.isEmpty()) {
                        mList.addAll(aLsImages);
                    }
                    VLog.v(TAG, "222 queryImageByAlbumIdAndType mlist.size = " + mList.size());
                    imageList = data.dataManager.videoDao.queryByAlbumIdAndType(data.albumFileType, types);
                    mList.addAll(imageList);
                    if (DeviceRecord.isValidAlbumId(data.associateAlbumId, true)) {
                        mList.addAll(data.dataManager.videoDao.queryByAlbumIdAndType(data.associateAlbumId, types));
                    }
                }
                if (data.isUrgentEvent) {
                    int[] types = new int[]{0};
                    // Urgent lists do the same with key 0 and type 0.
                    List<MediaItem> list = data.downloadedFiles.get(0);
                    if (list != null && !list.isEmpty()) {
                        mList.addAll(list);
                    }
                    imageList = data.dataManager.imageDao.queryByAlbumIdAndType(data.albumFileType, types);
                    mList.addAll(imageList);
                    if (DeviceRecord.isValidAlbumId(data.associateAlbumId, true)) {
                        mList.addAll(data.dataManager.imageDao.queryByAlbumIdAndType(data.associateAlbumId, types));
                    }

                    List<MediaItem> aEvents = data.associateDownloadedFiles.get(0);
                    if (aEvents != null && !aEvents.isEmpty()) {
                        mList.addAll(aEvents);
                    }

                    imageList = data.dataManager.videoDao.queryByAlbumIdAndType(data.albumFileType, types);
                    mList.addAll(imageList);
                    if (DeviceRecord.isValidAlbumId(data.associateAlbumId, true)) {
                        imageList = data.dataManager.videoDao.queryByAlbumIdAndType(data.associateAlbumId, types);
                        mList.addAll(imageList);
                    }
                }
            } else if (data.isSpecialCam) {
                // maxSize 0 keeps every playback entry in the full load.
                imageList = data.collectDeviceFiles(data.device, 0);
                mList.addAll(imageList);
            } else if (data.albumFileType == -10) {
                imageList = data.dataManager.imageDao.queryByType(new int[]{0});
                mList.addAll(imageList);
            } else if (data.albumFileType == -20) {
                imageList = data.dataManager.videoDao.queryByType(new int[]{0});
                mList.addAll(imageList);
            } else if (data.albumFileType == -30) {
                mList.addAll(data.dataManager.imageDao.queryByEventType(0));
                imageList = data.dataManager.videoDao.queryByEventType(0);
                mList.addAll(imageList);
            } else {
                mList.addAll(data.dataManager.imageDao.queryAllByAlbumId(data.albumFileType));
                if (DeviceRecord.isValidAlbumId(data.associateAlbumId, true)) {
                    VLog.v(TAG, "imageDao.queryAllByAlbumId associateDev");
                    mList.addAll(data.dataManager.imageDao.queryAllByAlbumId(data.associateAlbumId));
                }
                imageList = data.dataManager.videoDao.queryAllByAlbumId(data.albumFileType);
                mList.addAll(imageList);
                if (DeviceRecord.isValidAlbumId(data.associateAlbumId, true)) {
                    VLog.v(TAG, "videoDao.queryAllByAlbumId associateDev");
                    mList.addAll(data.dataManager.videoDao.queryAllByAlbumId(data.associateAlbumId));
                }
            }
            // Titles and sorts on the background thread before the list reaches the UI thread.
            data.assignSectionTitles(mList);
            return mList;
        }

        @Override
        protected void onPostExecute(List<MediaItem> param) {
            // An empty result shows the empty view and leaves files unchanged. Otherwise the
            // adapter is invalidated before files is replaced and then told to redraw.
            VLog.v(TAG, "LoadDataTask mList size=" + param.size());
            AlbumListDisplay data = activityRef.get();
            if (showEmptyState(param, data))
                return;
            data.emptyView.setVisibility(View.GONE);
            data.gridView.setVisibility(View.VISIBLE);
            data.adapter.notifyDataSetInvalidated();
            data.files = param;
            data.adapter.notifyDataSetChanged();
        }

    }

    /**
     * Fast first page: each query is capped at 40 rows, event queries use type sets {1, 7} and {0,
     * 8}, and cloud asks for 100 events. No cached downloads are merged.
     */
    private static class InitDataTask extends WeakAsyncTask<AlbumListDisplay, Object, List<MediaItem>> {
        InitDataTask(AlbumListDisplay activity) {
            super(activity);
        }

        @Override
        protected List<MediaItem> doInBackground(Object param) {
            AlbumListDisplay data = activityRef.get();
            List<MediaItem> mList = new ArrayList<MediaItem>();
            Collection<? extends MediaItem> imageList = null;
            if (data.isDeleteMode) {
                if (data.deleteModeType == 0) {
                    imageList = data.dataManager.imageDao.queryTopSize(40);
                } else {
                    imageList = data.dataManager.videoDao.queryTopSize(40);
                }
                mList.addAll(imageList);
            } else if (data.isFromCloudAlbum) {
                imageList = AppServices.getInstance().vodManager.queryRemoteEvents(data.device, data.isUrgentEvent ? 7 : 22, 1, 100);
                mList.addAll(imageList);
            } else if (data.isFromEvent) {
                if (data.isSnapshotEvent) {
                    int[] types = new int[]{1, 7};
                    imageList = data.dataManager.imageDao.queryTopSizeByAlbumIdAndType(data.albumFileType, 40, types);
                    mList.addAll(imageList);
                    VLog.v(TAG, "111 queryTopSizeByAlbumIdAndType mlist.size = " + mList.size());
                    if (DeviceRecord.isValidAlbumId(data.associateAlbumId, true)) {
                        mList.addAll(data.dataManager.imageDao.queryTopSizeByAlbumIdAndType(data.associateAlbumId, 40, types));
                    }
                    imageList = data.dataManager.videoDao.queryTopSizeByAlbumIdAndType(data.albumFileType, 40, types);
                    mList.addAll(imageList);
                    VLog.v(TAG, "222 queryTopSizeByAlbumIdAndType mlist.size = " + mList.size());
                    if (DeviceRecord.isValidAlbumId(data.associateAlbumId, true)) {
                        mList.addAll(data.dataManager.videoDao.queryTopSizeByAlbumIdAndType(data.associateAlbumId, 40, types));
                    }
                }
                if (data.isUrgentEvent) {
                    int[] types = new int[]{0, 8};
                    imageList = data.dataManager.imageDao.queryTopSizeByAlbumIdAndType(data.albumFileType, 40, types);
                    mList.addAll(imageList);
                    VLog.v(TAG, "333 queryTopSizeByAlbumIdAndType mlist.size = " + mList.size());
                    if (DeviceRecord.isValidAlbumId(data.associateAlbumId, true)) {
                        mList.addAll(data.dataManager.imageDao.queryTopSizeByAlbumIdAndType(data.associateAlbumId, 40, types));
                    }
                    imageList = data.dataManager.videoDao.queryTopSizeByAlbumIdAndType(data.albumFileType, 40, types);
                    mList.addAll(imageList);
                    VLog.v(TAG, "444 queryTopSizeByAlbumIdAndType mlist.size = " + mList.size());
                    if (DeviceRecord.isValidAlbumId(data.associateAlbumId, true)) {
                        imageList = data.dataManager.videoDao.queryTopSizeByAlbumIdAndType(data.associateAlbumId, 40, types);
                        mList.addAll(imageList);
                    }
                }
            } else if (data.isSpecialCam) {
                // Special cameras also ask the device, and the child of a linked pair, for a fresh
                // playback list before the local list is read with a cap of 40.
                AppServices.getInstance().liveVideoService.queryPlaybackList(data.device);
                if (data.device.hasRelation()) {
                    RemoteCommandExecutor.executeCommand(data.device.getFirstChild(), CameraCommand.PLAYBACK_FILE_LIST_QUERY_POST_CAM, null);
                }
                imageList = data.collectDeviceFiles(data.device, 40);
                mList.addAll(imageList);
            } else if (data.albumFileType == -10) {
                imageList = data.dataManager.imageDao.queryTopSizeByType(40, new int[]{0});
                mList.addAll(imageList);
            } else if (data.albumFileType == -20) {
                imageList = data.dataManager.videoDao.queryTopSizeByType(40, new int[]{0});
                mList.addAll(imageList);
            } else if (data.albumFileType == -30) {
                mList.addAll(data.dataManager.imageDao.queryTopSizeByEventType(0, 40));
                imageList = data.dataManager.videoDao.queryTopSizeByEventType(0, 40);
                mList.addAll(imageList);
            } else {
                mList.addAll(data.dataManager.imageDao.queryTopSizeByAlbumId(data.albumFileType, 40));
                if (DeviceRecord.isValidAlbumId(data.associateAlbumId, true)) {
                    VLog.v(TAG, "imageDao.queryTopSizeByAlbumId associateDev");
                    mList.addAll(data.dataManager.imageDao.queryTopSizeByAlbumId(data.associateAlbumId, 40));
                }
                imageList = data.dataManager.videoDao.queryTopSizeByAlbumId(data.albumFileType, 40);
                mList.addAll(imageList);
                if (DeviceRecord.isValidAlbumId(data.associateAlbumId, true)) {
                    VLog.v(TAG, "videoDao.queryTopSizeByAlbumId associateDev");
                    mList.addAll(data.dataManager.videoDao.queryTopSizeByAlbumId(data.associateAlbumId, 40));
                }
            }
            data.assignSectionTitles(mList);
            return mList;
        }

        @Override
        protected void onPostExecute(List<MediaItem> param) {
            VLog.v(TAG, "init mList size=" + param.size());
            AlbumListDisplay data = activityRef.get();
            // Dropped if the view was collected or refresh already ran.
            if (data == null || data.destroyed) {
                return;
            }

            // Unlike the full load, an empty first page shows the empty view without setting its
            // text.
            if (param.isEmpty()) {
                data.emptyView.setVisibility(View.VISIBLE);
                data.gridView.setVisibility(View.GONE);
            } else {
                data.emptyView.setVisibility(View.GONE);
                data.gridView.setVisibility(View.VISIBLE);
                data.adapter.notifyDataSetInvalidated();
                data.files = param;
                data.adapter.notifyDataSetChanged();
            }
        }

    }

    /**
     * Per-row view cache with three background tasks. getView rebinds file and position, and the
     * download handlers find rows by file path. Field initializers run before the constructor
     * body, so the tasks take taskGroup from groupName before the constructor stores tag.
     */
    public class ItemHolder {
        int position;
        RelativeLayout coverLayout;
        ImageView coverImg;
        public ImageView videoTagImg;
        ImageView selectTagImg;
        public ImageView srCover;
        TextView durationText;
        TextView timeText;
        ImageView typeImg;
        View selectedMask;
        SimpleDownProgress downProgress;
        String taskGroup = groupName;
        MediaItem file;
        View downloadIcon;
        private VItemTask<VideoItem, String> durationTask = new VItemTask<VideoItem, String>(taskGroup) {
            @Override
            protected String doBackground(VideoItem param) {
                // Keeps the stored duration unless the file reports a positive one; the label text
                // comes from getDurationText either way.
                long duration = -1;
                try {
                    duration = VideoOperator.getVideoDuration(param.path);
                } catch (Exception e) {
                    VLog.e(TAG, e);
                }
                if (duration > 0) param.duration = duration;
                return param.getDurationText();
            }

            @Override
            protected void doPost(String param) {
                durationText.setText(param);
            }
        };
        private VItemTask<MediaItem, String> coverTask = new VItemTask<MediaItem, String>(taskGroup) {
            @Override
            protected String doBackground(MediaItem param) {
                // Returns a cover path to load, or null to clear the image. Each source tries an
                // existing cached file first.
                String coverPath = null;
                if (param == null || param.path == null) {
                    return null;
                }
                // Cloud items fall back to an image's attachVideoUrl, which may be null.
                if (isFromCloudAlbum) {
                    if (new File(param.cacheImgUrl).exists()) {
                        return param.cacheImgUrl;
                    }
                    if (param instanceof ImageItem) {
                        coverPath = ((ImageItem) param).attachVideoUrl;
                    }
                    return coverPath;
                } else if (isSpecialCam) {
                    // 相机视频缩略图就放在sd上 直接判断是否存在
                    if (new File(param.cacheImgUrl).exists()) {
                        return param.cacheImgUrl;
                    }
                    // Special cameras rebuild the cover path with the "S_" prefix restored and
                    // store it back on the item when the file exists.
                    String fileName = specialNames.get(param.name) != null ? "S_" + param.name : param.name;
                    coverPath = buildCoverPath(fileName,false);
                    if (coverPath != null && new File(coverPath).exists()) {
                        param.cacheImgUrl = coverPath;
                        return coverPath;
                    }
                } else {
                    // Local files get cacheThumb first, then the cached path is used only if the
                    // file exists.
                    param.cacheThumb();
                    if (new File(param.cacheImgUrl).exists()) {
                        return param.cacheImgUrl;
                    }
                }
                return null;
            }

            @Override
            protected void doPost(String param) {
                // Nothing is loaded once the Activity is finishing; Glide uses its automatic disk
                // cache strategy.
                if (param != null) {
                    // 页面关闭时不再加载
                    if (context instanceof Activity) {
                        if (((Activity) context).isFinishing()) {
                            return;
                        }
                    }
                    RequestOptions option = new RequestOptions();
                    option.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC);
                    Glide.with(context).load(param).apply(option).into(coverImg);
                } else {
                    try {
                        VLog.v(TAG, "fileCoverImg is null");
                        coverImg.setImageDrawable(null);
                    } catch (Exception e) {
                        VLog.e(TAG, e);
                    }
                }
            }
        };

        private VItemTask<VideoItem, VideoItem> videoTagTask = new VItemTask<VideoItem, VideoItem>(taskGroup) {
            @Override
            protected VideoItem doBackground(VideoItem param) {
                if (param == null)
                    return null;
                // A cached positive skips the track lookup; a missing path falls through to it.
                synchronized (existsCache) {
                    if (existsCache.containsKey(param.path)) {
                        if (existsCache.get(param.path)) {
                            param.videoTagVisible = true;
                            return param;
                        }
                    }
                }
                // Otherwise the tag is visible when SportHandHelper reports a track type of 0 or
                // more.
                param.videoTagVisible = SportHandHelper.getTrackDataType(param) < 0 ? false : true;
                return param;
            }

            @Override
            protected void doPre(VideoItem param) {
                // Runs before the background step: cached positives show at once, and other rows
                // hide the tag until the result arrives.
                if (param != null) {
                    boolean cached;
                    synchronized (existsCache) {
                        cached = existsCache.containsKey(param.path) && existsCache.get(param.path);
                    }
                    if (cached) {
                        videoTagImg.setVisibility(VISIBLE);
                        param.videoTagVisible = true;
                    } else {
                        videoTagImg.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            protected void doPost(VideoItem param) {
                // Only visible results are written into existsCache, so negatives are checked
                // again on every bind.
                if (param == null) {
                    videoTagImg.setVisibility(View.INVISIBLE);
                } else {
                    if (param.videoTagVisible) {
                        synchronized (existsCache) {
                            existsCache.put(param.path, true);
                        }
                    }
                    videoTagImg.setVisibility(param.videoTagVisible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        };

        public ItemHolder(String tag) {
            this.taskGroup = tag;
        }
    }

    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Special-camera lists have no select mode, so the long press is not consumed.
            if (isSpecialCam) {
                return false;
            }
            // enterSelectMode performs a click on v, so the pressed item becomes the first
            // selection.
            enterSelectMode(v);
            return true;
        }
    };

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ItemHolder holder = (ItemHolder) v.getTag();
            if (isSelectMode) {
                // Toggles membership and the matching kind count; the selection mask is shown only
                // outside event views.
                if (selectedFiles.contains(holder.file)) {
                    selectedFiles.remove(holder.file);
                    holder.selectTagImg.setBackgroundResource(R.drawable.ic_file_unselected);
                    holder.selectedMask.setVisibility(View.GONE);
                    if (holder.file.isVideo()) {
                        videoSelectedCount--;
                    } else {
                        imageSelectedCount--;
                    }
                } else {
                    selectedFiles.add(holder.file);
                    holder.selectTagImg.setBackgroundResource(R.drawable.ic_file_selected);
                    if (!isFromEvent) {
                        holder.selectedMask.setVisibility(View.VISIBLE);
                    }
                    if (holder.file.isVideo()) {
                        videoSelectedCount++;
                    } else {
                        imageSelectedCount++;
                    }
                }
                updateBottomState();

            } else {
                // Outside select mode a downloaded file opens; undownloaded ones need a device.
                MediaItem item = holder.file;
                if (item.downloaded) {
                    openFile(item);
                } else {
                    if (device == null)
                        return;
                    // Special cameras outside the cloud album open the playback screen when
                    // connected.
                    if ((!isFromCloudAlbum && isSpecialCam && device.isConnected)){
                        openPlaybackFile(holder.file, holder.position);
                    } else if ((isFromEvent && device.isConnected) || isFromCloudAlbum) {
                        // The downloading flag is flipped before choosing the call. When it
                        // becomes true the item goes to resumeTasks and the bar resets to 0. When
                        // it becomes false the item goes to pauseTasks and the bar shows -1.
                        holder.file.downloading = !holder.file.downloading;
                        ArrayList<MediaItem> downList = new ArrayList<MediaItem>();
                        downList.add(holder.file);
                        if (holder.file.downloading) {
                            downloadManager.resumeTasks(downList);
                            holder.downProgress.setProgress(0);
                            if (!isFromCloudAlbum && !taskManager.isCameraWifiConnected(device)) {
                                // 后台重连设备
                                NetworkUtils.connectDevice(getContext(), device, null, true);
                            }
                        } else {
                            downloadManager.pauseTasks(downList);
                            holder.downProgress.setProgress(-1);
                        }
                    } else {
                        ToastUtils.showShort(R.string.comm_msg_device_connect);
                    }
                }
            }
        }
    };

    /**
     * Grid adapter over files with sticky headers keyed by dayIndex. It remembers every holder it
     * creates so the download handlers can update visible rows.
     */
    private class DayListAdapter extends BaseAdapter implements StickyHeaderAdapter {

        /**
         * Every holder ever created; it grows only as new row views are inflated.
         */
        private HashSet<ItemHolder> holders = new HashSet<ItemHolder>();
        private int headerHeight;
        /**
         * Day label margins of 25 dp above and 15 dp below, converted to pixels once.
         */
        private int dayTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getResources().getDisplayMetrics());
        private int dayBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());

        /**
         * Sizes the cover to one cell and pulls the time label up by the header's extra height.
         */
        private void resizeItemViews(View parent, ItemHolder holder) {
            ViewGroup.LayoutParams layoutParams = holder.coverLayout.getLayoutParams();
            layoutParams.width = itemWidth;
            layoutParams.height = itemHeight;
            holder.coverLayout.setLayoutParams(layoutParams);

            ViewGroup.LayoutParams coverParams = holder.coverImg.getLayoutParams();
            coverParams.width = itemWidth;
            coverParams.height = itemHeight;
            holder.coverImg.setLayoutParams(coverParams);

            if (holder.timeText != null) {
                // The row view is measured once with a zero spec, which is MeasureSpec
                // UNSPECIFIED, and that height is cached for every row.
                if (headerHeight == 0) {
                    parent.measure(0, 0);
                    headerHeight = parent.getMeasuredHeight();
                }
                LinearLayout.LayoutParams tvParams = (LinearLayout.LayoutParams) holder.timeText.getLayoutParams();
                // E.g. header 500, cell 360 and a 25 dp margin of 75 pixels give a top margin of
                // -140 + 75 = -65.
                tvParams.topMargin = -(headerHeight - itemHeight) + dayTopMargin;
                tvParams.bottomMargin = dayBottomMargin;
                holder.timeText.setLayoutParams(tvParams);
            }
        }

        /**
         * Downloaded files show 100. Otherwise the item's downloading flag is refreshed from the
         * manager and shows the task's progress, 0 when no task is found, or -1 when not
         * downloading.
         */
        private void updateProgress(ItemHolder holder, MediaItem item) {
            int progress = -1;
            if (item.downloaded) {
                progress = 100;
            } else {
                item.downloading = downloadManager.isTaskDownloading(item);
                if (item.downloading) {
                    progress = 0;
                    DownloadTask2 task = downloadManager.findTask(item);
                    if (task != null) {
                        progress = task.getProgress();
                    }
                }
            }
            holder.downProgress.setProgress(progress);
        }

        /**
         * Returns a copy, so the handlers iterate a stable snapshot.
         */
        private List<ItemHolder> getHolders() {
            List<ItemHolder> list = new ArrayList<ItemHolder>();
            list.addAll(holders);
            return list;
        }

        /**
         * Select mode shows the select tag and the selected state. Outside it, special cameras
         * show the download icon for downloaded files and the tag is hidden.
         */
        private void updateSelectState(ItemHolder holder, MediaItem item) {
            if (isSelectMode) {
                holder.selectTagImg.setVisibility(View.VISIBLE);
                if (selectedFiles.contains(item)) {
                    holder.selectTagImg.setBackgroundResource(R.drawable.ic_file_selected);
                    if (!isFromEvent) {
                        holder.selectedMask.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.selectTagImg.setBackgroundResource(R.drawable.ic_file_unselected);
                    holder.selectedMask.setVisibility(View.GONE);
                }
            }
            else {
                if (isSpecialCam && holder.file.downloaded) {
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                } else if (isSpecialCam) {
                    holder.downloadIcon.setVisibility(View.GONE);
                }
                holder.selectTagImg.setVisibility(View.GONE);
            }
            // Event views show the download icon for downloaded items in both modes.
            if (isFromEvent) {
                if (item.downloaded) {
                    holder.downloadIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.downloadIcon.setVisibility(GONE);
                }
            }

        }

        @Override
        public View getHeaderView(int i, View convertView, ViewGroup parent) {
            View view = convertView;
            HeaderHolder holder = null;
            if (view == null) {
                holder = new HeaderHolder();
                view = View.inflate(context, R.layout.album_day_list_view_head_layout, null);
                holder.dateText = ((TextView) view.findViewById(R.id.date_tv));
                view.setTag(holder);
            } else {
                holder = (HeaderHolder) view.getTag();
            }
            if (i >= 0 && i < files.size()) {
                holder.dateText.setText(files.get(i).dayTitle);
            }
            return view;
        }

        @Override
        public long getHeaderId(int i) {
            return files.get(i).dayIndex;
        }

        @Override
        public MediaItem getItem(int position) {
            return files.get(position);
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public View getView(int location, View convertView, ViewGroup parent) {
            View view = convertView;
            ItemHolder holder = null;
            if (view == null) {
                holder = new ItemHolder(groupName);
                holders.add(holder);
                view = View.inflate(context, R.layout.album_grid_list_item, null);
                holder.timeText = (TextView) view.findViewById(R.id.tv_time);
                holder.downloadIcon = view.findViewById(R.id.iv_file_item_download);
                holder.coverLayout = ((RelativeLayout) view.findViewById(R.id.item_image_layout));
                holder.coverImg = ((ImageView) view.findViewById(R.id.file_cover_img));
                holder.downProgress = ((SimpleDownProgress) view.findViewById(R.id.down_progress));
                holder.selectedMask = view.findViewById(R.id.file_selected_mask);
                holder.selectTagImg = ((ImageView) view.findViewById(R.id.select_tag_img_new));

                holder.durationText = ((TextView) view.findViewById(R.id.video_durationg_txt));
                holder.srCover =  (ImageView) view.findViewById(R.id.file_sr_cover);
                holder.videoTagImg = (ImageView) view.findViewById(R.id.video_tag_img);
                holder.typeImg = (ImageView) view.findViewById(R.id.iv_type);
                resizeItemViews(view, holder);

                view.setOnLongClickListener(longClickListener);
                view.setOnClickListener(clickListener);
                view.setTag(holder);
            } else {
                holder = (ItemHolder) view.getTag();
            }
            MediaItem item = getItem(location);
            holder.position = location;
            holder.file = item;
            // Special-camera rows hide the select tag and the progress bar.
            if (isSpecialCam) {
                holder.selectTagImg.setVisibility(View.GONE);
                holder.downProgress.setVisibility(View.GONE);
            } else {
                updateProgress(holder, item);
            }
            // The row time comes from the timestamp parsed out of the normalized file name, not
            // from createTime.
            long timestamp = SportFileUtils.parseTimestamp(SportFileUtils.normalizeFileName(item.name));
            holder.timeText.setText(formatTime(timestamp));
            updateSelectState(holder, item);

            holder.coverTask.start(item);
            VLog.v(TAG, "isAssociateFile" + item.isAssociateFile + "file.name" + item.name);
            // Associated items show a rear badge for rear files and a front badge otherwise.
            if (item.isAssociateFile) {
                if (MediaItem.isRearFile(item.name)) {
                    holder.typeImg.setImageResource(R.drawable.ic_rear_img);
                } else {
                    holder.typeImg.setImageResource(R.drawable.ic_front_img);
                }
            }
            if (item.isVideo()) {
                // The tag is skipped only for special-camera lists that are neither from the
                // camera tab nor snapshot or urgent events. Camera-tab videos not yet downloaded
                // hide the tag; otherwise the tag task runs and names starting with "f_sport_"
                // show srCover.
                if (isFromCamera
                    || (!isFromCamera && !isSpecialCam)
                    || (isSpecialCam && (isSnapshotEvent || isUrgentEvent))) {
                    if ((isFromCamera) == true && item.downloaded == false) {
                        holder.videoTagImg.setVisibility(View.GONE);
                    } else if ((isFromCamera) == true && item.downloaded == true) {
                        holder.videoTagTask.start((VideoItem) item);
                        holder.srCover.setVisibility(item.name.startsWith("f_sport_") ? View.VISIBLE : View.GONE);
                    } else {
                        holder.videoTagTask.start((VideoItem) item);
                        holder.srCover.setVisibility(item.name.startsWith("f_sport_") ? View.VISIBLE : View.GONE);
                    }
                } else {
                    holder.videoTagImg.setVisibility(View.GONE);
                }
                holder.durationText.setVisibility(View.VISIBLE);
                // Every video starts a duration lookup; non-video rows hide the duration, tag and
                // sport cover.
                holder.durationTask.start((VideoItem) item);
            } else {
                holder.durationText.setVisibility(View.GONE);
                holder.videoTagImg.setVisibility(View.GONE);
                holder.srCover.setVisibility(View.GONE);
            }
            return view;
        }

        @Override
        public void notifyDataSetChanged() {
            VLog.v(TAG, "dayList notifyDataSetChanged size = " + files.size());
            super.notifyDataSetChanged();
            showEmptyState(files, AlbumListDisplay.this);
        }

    }

    /**
     * Pool job that switches super download on the root device on or off and logs the result.
     */
    private static final class SuperDownloadRunnable extends VRunnable {

        Device device;
        boolean isOpenSuperDownload;

        SuperDownloadRunnable(String name, Device pirm, boolean openSuperDownload) {
            super(name);
            device = pirm;
            isOpenSuperDownload = openSuperDownload;
        }

        @Override
        public void vrun() {
            boolean result = AppServices.getInstance().deviceManager.setSuperDownload(device.getRootDevice(), isOpenSuperDownload);
            VLog.v(TAG, "isOpenSuperDownload = " + isOpenSuperDownload + ", result = " + result);
        }

    }

    private static class HeaderHolder {
        TextView dateText;
    }

    /**
     * Batch download flow: onPreExecute shows the dialog and stops auto download, the background
     * step only waits, and onPostExecute starts the remaining downloads.
     */
    private static class OperateDownloadTask extends AsyncTask<Object, Void, Void> {
        private AlbumListDisplay activity;

        OperateDownloadTask(AlbumListDisplay activity) {
            this.activity = new WeakReference<AlbumListDisplay>(activity).get();
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Waits 500 ms on the background thread before onPostExecute runs.
            VThreadUtil.sleep(500);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Files already downloaded in this view are dropped from the batch first.
            activity.tempUnDownFiles.removeAll(activity.getDownloadedList());
            if (activity.tempUnDownFiles == null || activity.tempUnDownFiles.isEmpty()) {
                VLog.v(TAG, "all file is downloaded, close operate dialog");
                // Both calls post to the handler; the first shows success and clears
                // downloadDialog, so the posted dismiss then finds no dialog.
                activity.finishBatchDownload();
                activity.updateDownloadDialog(false, "");
                return;
            }
            // tempUnDownCount fixes the batch total, e.g. 5, and the dialog starts at 0 of 5.
            activity.tempUnDownCount = activity.tempUnDownFiles.size();
            activity.showBatchDownloadProgress(0, 0, activity.tempUnDownFiles.size());
            if (!activity.isFromCloudAlbum) {
                // Super download is switched on for the device outside the cloud album, before the
                // remaining files are resumed.
                VThreadPool.start(new SuperDownloadRunnable("super_download", activity.device, true));
            }
            VLog.v(TAG, "tempUnDownFileList:" + activity.tempUnDownFiles.size());
            activity.downloadManager.resumeTasks(activity.tempUnDownFiles);
            AppServices.getInstance().configManager.notifyMessage(327684, Boolean.FALSE);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the wait: shows the dialog and marks the batch.
            super.onPreExecute();
            activity.showDownloadDialog(
                    MessageFormat.format(activity.getString(R.string.dialog_operate_file_des), activity.getString(R.string.dialog_operate_file_download)));
            activity.markBatchDownloading();
            // 关闭自动下载
            if (!activity.isFromLocalAlbum && activity.device != null && activity.autoDownload) {
                activity.setAllDownloadFlag(false);
                activity.cancelDownloadSize = activity.files.size();
                activity.downloadManager.stopDeviceDownload(activity.device);
            }
        }
    }

    /**
     * On failure the dialog is dismissed and select mode ends. On success the deleted items are
     * dropped from the caches and from files, and a finish message is shown.
     */
    public void onDeleteFinished(boolean successful) {
        adapter.notifyDataSetInvalidated();
        if (!successful) {
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }
            exitSelectMode();
            return;
        }
        // Deleted items are removed, by equals, from both per-type download caches. This stops
        // the next reload from merging them back in.
        for (MediaItem mediaItem : selectedFiles) {
            List<MediaItem> downloadList = downloadedFiles.get(mediaItem.type);
            if (downloadList != null && !downloadList.isEmpty()) {
                Iterator<MediaItem> iterator = downloadList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals(mediaItem)) {
                        iterator.remove();
                    }
                }
                downloadedFiles.put(mediaItem.type, downloadList);
            }
            List<MediaItem> aDownloadList = associateDownloadedFiles.get(mediaItem.type);
            if (aDownloadList != null && !aDownloadList.isEmpty()) {
                Iterator<MediaItem> iterator = aDownloadList.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().equals(mediaItem)) {
                        iterator.remove();
                    }
                }
                associateDownloadedFiles.put(mediaItem.type, aDownloadList);
            }
        }
        // Must run before exitSelectMode, which clears selectedFiles.
        files.removeAll(selectedFiles);
        adapter.notifyDataSetChanged();
        // Creates and shows a dialog when none is open, so the finish message has somewhere to
        // appear.
        if (downloadDialog == null) {
            downloadDialog = new ProgressDialog(context);
            downloadDialog.show();
        }
        updateDownloadDialog(true, getString(R.string.dialog_delete_finish_des));
        exitSelectMode();
    }

    /**
     * The delete runs only after the confirm button; dismissing the dialog does nothing else.
     */
    private void confirmDelete() {
        final InfoDialog dialog = DialogFactory.createMessageDialog(context, context.getString(R.string.album_con_confirm_delete_file));
        dialog.cancelable = true;
        OnClickListener listener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteSelectedFiles();
            }
        };
        dialog.setConfirmClickListener(listener);
        dialog.show();
    }

    /**
     * Posts to the global handler. With autoDismiss the message is shown and the dialog closes
     * itself, otherwise it is dismissed at once. In both cases downloadDialog is cleared so later
     * updates are ignored.
     */
    private void updateDownloadDialog(final boolean autoDismiss, final String message) {
        postToGlobalHandler(new Runnable() {
            @Override
            public void run() {
                if (downloadDialog == null || !downloadDialog.isShowing()) {
                    return;
                }
                if (autoDismiss) {
                    downloadDialog.showSuccess(message);
                    downloadDialog.startAutoDismiss();
                } else {
                    downloadDialog.dismiss();

                }
                downloadDialog = null;
            }
        });
    }

    /**
     * During a batch with auto download on, cancels are counted until cancelDownloadSize is
     * reached; e.g. with 3 expected, the third cancel resets both counters to 0.
     */
    private void onDownloadCancelled(DownloadTask2 task) {
        if (device != null && isTempDownloading && cancelDownloadSize != 0 && autoDownload) {
            ++currentCancelCount;
            if (currentCancelCount >= cancelDownloadSize) {
                currentCancelCount = 0;
                cancelDownloadSize = 0;
            }
            VLog.v(TAG, "currentCancelDownloadSize = " + currentCancelCount + ", cancelDownloadSize = " + cancelDownloadSize);
        }
        // Every visible row bound to the task's path returns to -1 and drops its downloading flag.
        for (ItemHolder holder : adapter.getHolders()) {
            if (holder.file != null && task.path.equals(holder.file.path)) {
                holder.downProgress.setProgress(-1);
                holder.file.downloading = false;
                VLog.v(TAG, "download cancel");
            }
        }
        // The toast is muted while the batch preference flag is true.
        if (!(Boolean) Prefs.getValue("non_toast_cancel_download_tagboolean", Boolean.FALSE)) {
            ToastUtils.showShort(MessageFormat.format(context.getString(R.string.download_msg_cancel_down_success),
                    FileUtils.getFileName(task.path)));
        }
    }

    /**
     * A failed file leaves the batch as if finished, so the batch can still end; rows for the path
     * return to -1.
     */
    private void onDownloadError(DownloadTask2 task) {
        for (ItemHolder holder : adapter.getHolders()) {
            if (holder.file == null || !task.path.equals(holder.file.path)) {
                continue;
            }
            if (isTempDownloading) {
                tempUnDownFiles.remove(holder.file);
                if (tempUnDownFiles.isEmpty()) {
                    finishBatchDownload();
                } else {
                    // E.g. 5 in the batch with 2 still pending shows 3 of 5.
                    int finishSize = tempUnDownCount - tempUnDownFiles.size();
                    showBatchDownloadProgress(0, finishSize, tempUnDownCount);
                }
            }
            holder.downProgress.setProgress(-1);
        }
        if (!(Boolean) Prefs.getValue("non_toast_cancel_download_tagboolean", Boolean.FALSE)) {
            ToastUtils.showShort(MessageFormat.format(context.getString(R.string.download_msg_fiel_down_error), FileUtils.getFileName(task.path)));
        }
    }

    /**
     * Finished tasks are ignored here, and only rows bound to the task's path are updated.
     */
    private void onDownloadProgress(DownloadTask2 task) {
        if (task.isFinished()) {
            return;
        }
        for (ItemHolder holder : adapter.getHolders()) {
            if (holder.file == null || !task.path.equals(holder.file.path)) {
                continue;
            }
            if (isTempDownloading) {
                // The dialog shows the current file's percent with the finished count, e.g. 40
                // percent while 1 of 3 is done.
                showBatchDownloadProgress(task.getProgress(), tempUnDownCount - tempUnDownFiles.size(), tempUnDownCount);
            }
            holder.downProgress.setProgress(task.getProgress());
        }
    }

    /**
     * Only rows that currently have a holder bound to the task's path are processed. Each updates
     * the batch, marks the item downloaded, caches it by type and broadcasts the reload message.
     */
    private void onDownloadFinished(DownloadTask2 task) {
        for (ItemHolder holder : adapter.getHolders()) {
            if (holder.file == null || !task.path.equals(holder.file.path)) {
                continue;
            }
            if (isTempDownloading) {
                VLog.v(TAG, "tempUnDownFileList size = " + tempUnDownFiles.size());
                tempUnDownFiles.remove(holder.file);
                VLog.v(TAG, "remove after tempUnDownFileList size = " + tempUnDownFiles.size());
                if (tempUnDownFiles.isEmpty()) {
                    finishBatchDownload();
                } else {
                    int finishSize = tempUnDownCount - tempUnDownFiles.size();
                    showBatchDownloadProgress(0, finishSize, tempUnDownCount);
                }
            }
            holder.downProgress.setProgress(100);
            holder.file.downloading = false;
            holder.file.downloaded = true;
            List<MediaItem> downloadList = null;
            SparseArray<List<MediaItem>> temp = null;
            // Downloaded videos are cached in associateDownloadedFiles and images in
            // downloadedFiles, keyed by type (0 emergency, 1 snapshot), as the lists read them back.
            // An entry with the same fileName is not added twice.
            if (holder.file.isVideo()) {
                downloadList = associateDownloadedFiles.get(holder.file.type);
                temp = associateDownloadedFiles;
            } else {
                downloadList = downloadedFiles.get(holder.file.type);
                temp = downloadedFiles;
            }
            if (downloadList == null) {
                downloadList = new ArrayList<MediaItem>();
            }
            boolean isExist = false;
            for (MediaItem item : downloadList) {
                if (item.name.equals(holder.file.name)) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                downloadList.add(holder.file);
                temp.put(holder.file.type, downloadList);
            }
            // The cloud album redraws directly because it ignores reload requests.
            if (this.isFromCloudAlbum){
                adapter.notifyDataSetChanged();
            }
            // msgArrival receives this message and starts a reload outside the cloud album.
            AppServices.getInstance().mediaScanManager.notifyMessage(197892, null);
        }

    }

    public boolean isSelectMode() {
        return isSelectMode;
    }

    /**
     * Stops the thumbnailer, shows the bottom menu, tells the Activity and redraws. A given view
     * is clicked so its item is selected; a second call does nothing.
     */
    public void enterSelectMode(View clickV) {
        if (isSelectMode)
            return;
        isSelectMode = true;
        if (dataManager != null) {
            if (dataManager.thumbnailer != null) dataManager.thumbnailer.stop();
        }
        bottomMenu.scheduleShow();
        updateBottomState();
        ((AbsActionbarActivity) context).onMsg(16908802, true);
        if (clickV != null) {
            clickV.performClick();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Clears the selection and dismisses the menu, then restarts thumbnails; updateBottomState
     * zeroes the kind counts because the set is now empty.
     */
    public void exitSelectMode() {
        if (!isSelectMode)
            return;
        isSelectMode = false;
        selectedFiles.clear();
        bottomMenu.dismiss();
        dataManager.redoThumbnailsAsync();
        updateBottomState();
        ((AbsActionbarActivity) context).onMsg(16908802, false);
        adapter.notifyDataSetChanged();
    }

    /**
     * 设置文件被选的回调
     */
    public void setOnFileSelectListener(OnFileSelectListener fileSelectListener) {
        this.fileSelectListener = fileSelectListener;
    }

    /**
     * 设置文件被选的回调
     */
    public void setOnFileSelectTypeListener(OnSelectCountListener onFileSelectTypeListener) {
        this.fileSelectTypeListener = onFileSelectTypeListener;
    }

    public interface OnFileSelectListener {
        /**
         * updateBottomState computes isSelectAll as a non-empty list that is fully selected.
         */
        void onSelectionChanged(int size, boolean isSelectMode, boolean isSelectAll);
    }

    public interface OnSelectCountListener {
        /**
         * Called only in select mode, after the counts are updated.
         */
        void onSelectCountChanged(int size, int imageCount, int videoCount);
    }

    /**
     * Shows or hides the reminder title and lays the grid out below it.
     */
    public void setRemindTitleVisibility(int visibility) {
        remindTitleView.setVisibility(visibility);
        RelativeLayout.LayoutParams layoutParams =
                (RelativeLayout.LayoutParams) gridView.getLayoutParams();
        if(layoutParams!=null) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.ll_remind_title);
            gridView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Posts the redraw to the global UI handler, so it may be called from any thread.
     */
    public void refreshList() {
        VApplication.getApplication().globalUiHanlder.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void refresh() {
        destroyed = true;
        VItemTask.destroyTaskGroup(groupName);
        weakHandler.cancelAll();
        if (downloadManager != null) {
            downloadManager.unregisterListener(downloadListener);
        }
        AppServices.getInstance().mediaScanManager.unregisterListener(this);
        if(downloadCallback != null) {
            taskManager.removeListener(downloadCallback);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    /**
     * Reads every mode flag and the device ids from the Intent extras, then initializes. Flags
     * keep their defaults when extras are missing.
     */
    public void readIntentArgs(Intent intent) {
        if (intent == null)
            return;
        Bundle args = intent.getExtras();
        if (args != null) {
            albumFileType = args.getInt("file_list_key");
            // Delete mode depends only on the key's presence, not its value.
            isDeleteMode = args.containsKey("key_delete_mode_id");
            deleteModeType = args.getInt("key_delete_mode_type", 0);
            isSpecialCam = args.getBoolean("is_special_config_cam", false);
            isFromCamera = args.getBoolean("is_from_camerasfragment", false);
            isFromEvent = args.getBoolean("is_from_event", false);
            isSnapshotEvent = args.getBoolean("is_snapshot_event", false);
            isUrgentEvent = args.getBoolean("is_urgent_event", false);
            isFromLocalAlbum = args.getBoolean("is_from_local_album", false);
            isFromCloudAlbum = args.getBoolean("is_from_cloud_album", false);
            uuid = args.getString("extra_uuid");
            bssid = args.getString("extra_bssid");
            VLog.v(TAG, "getintent:" + isDeleteMode + " " + isSpecialCam + " " + isFromCamera + " " + isFromEvent + " " + isSnapshotEvent + " " +
                    isFromLocalAlbum + " " +isFromCloudAlbum + "bssid:"+bssid);
        }
        // initAlbum runs even without extras, with albumFileType at its current value.
        initAlbum(albumFileType);
    }

    /**
     * Order matters: initDataManagers must run before the device lookup, which needs dataManager,
     * and the views and adapter must exist before loading starts.
     */
    public void initAlbum(int albumId) {
        AppServices.getInstance().deviceManager.refreshDevices();
        VLog.v(TAG, "AlbumListDisplay init fileType=" + albumId);
        albumFileType = albumId;
        initDataManagers();
        // The album id is tried first; otherwise the device is looked up by the uuid and bssid
        // from the Intent.
        device = dataManager.getDeviceByAlbumId(albumFileType);
        if (device == null){
            VLog.v(TAG,"getDeviceByAlbumId mDev = null");
            device = AppServices.getInstance().deviceManager.findByGroupAndId(uuid,bssid);
        }
        if (device != null) {
            autoDownload = device.autoDown;
        }
        VLog.v(TAG, "init mDev = " + device);
        // Only event and special-camera views link a child album, and only for root devices with a
        // relation.
        if (isSpecialCam || isFromEvent) {
            if (device != null && device.hasRelation() && device.isRootNode()) {
                Device slaveMDev = device.getFirstChild();
                if (slaveMDev != null)
                    associateAlbumId = DeviceRecord.getAlbumsId(slaveMDev);// 父-子关联id
            }
        }
        emptyView = (TextView) findViewById(R.id.folder_layout_girdView_emptyview);
        remindTitleView = findViewById(R.id.ll_remind_title);
        btnIntoAlbum = (TextView) findViewById(R.id.btn_into_album);
        bottomMenuLayout = (View) findViewById(R.id.bottom_menu_layout);
        gridView = (StickyGridHeadersGridView) findViewById(R.id.gridview);
        adapter = new DayListAdapter();
        gridView.setAdapter(adapter);
        context.getString(R.string.comm_title_choice_nums);
        btnIntoAlbum.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        btnIntoAlbum.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("jac_is_show_album", 1);
                if (isSnapshotEvent) {
                    intent.putExtra("jac_show_album_index", 1);
                }
                if (isUrgentEvent) {
                    intent.putExtra("jac_show_album_index", 2);
                }
                context.startActivity(intent);
            }
        });
        // Loading starts before the bottom menu and download listener are built; its results
        // arrive later on the UI thread.
        loadDataAsync(true);
        initBottomMenu();
        initDownloadListener();
        // Event views dismiss an open download dialog with a toast whenever the network state
        // changes, connected or not.
        if (isFromEvent) {
            downloadCallback = new DataListener() {
                @Override
                public void onEntryUpdate(Device head) {
                }

                @Override
                public void onTaskUpdate(VNetworkInfo info) {
                }

                @Override
                public void onStateChanged(boolean connected) {
                    postToGlobalHandler(new Runnable() {
                        @Override
                        public void run() {
                            if (downloadDialog != null && downloadDialog.isShowing()) {
                                downloadDialog.dismiss();
                                downloadDialog = null;
                                ToastUtils.showLong("网络异常，文件下载失败！");
                            }
                        }
                    });
                }
            };
            taskManager.addListener(downloadCallback);
        }

    }

    @Override
    public void loadData() {
    }

    /**
     * The first load shows the capped page, then the full load 200 ms later. Later calls skip the
     * first page and are ignored in the cloud album.
     */
    public void loadDataAsync(boolean firstLoad) {
        if (firstLoad) {
            initLoadData();
            weakHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFullData();
                }
            }, 200);
        } else {
            if(isFromCloudAlbum){
                return;
            }
            loadFullData();
        }
    }

    @Override
    public void onResume() {
        Activity activity = (Activity) context;
        // Thumbnails are restarted only when the Activity is not finishing.
        if (!activity.isFinishing()) {
            AppServices.getInstance().mediaScanManager.redoThumbnailsAsync();
        }
    }

    /**
     * Lets the host toggle select mode; entering this way selects nothing.
     */
    public void onSelectModeChanged(boolean isSelectMode) {
        if (isSelectMode) {
            enterSelectMode(null);
        } else {
            exitSelectMode();
        }
    }

    @Override
    public boolean msgArrival(int msgId, Object param) {
        switch (msgId) {
            case 197892:
                loadDataAsync(false);
                break;
        }
        return false;
    }

    @Override
    public void hideOverlay() {
        loadDataAsync(false);
    }

    /**
     * Redraw that may be called before initAlbum; a null adapter is ignored.
     */
    public void notifyUpdateThumb() {
        VLog.v(TAG, "notifyUpdateThumb dayListAdapter = " + adapter);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns early when the sizes already match. Counts grow only for items the set did not hold;
     * e.g. 3 of 5 selected adds 2. In event select mode the download button is refreshed again
     * after the redraw.
     */
    public void selectAll() {
        if (selectedFiles.size() == files.size()) {
            return;
        }
        for (MediaItem media : files) {
            if (!selectedFiles.add(media)) {
                continue;
            }
            if (media.isVideo()) {
                videoSelectedCount++;
            } else {
                imageSelectedCount++;
            }
        }
        updateBottomState();
        adapter.notifyDataSetChanged();
        if (isFromEvent) {
            if (isSelectMode()) {
                updateDownMenu();
            }
        }
    }

    /**
     * updateBottomState zeroes the kind counts because the set is now empty.
     */
    public void clearSelection() {
        if (selectedFiles.size() == 0) {
            return;
        }
        selectedFiles.clear();
        updateBottomState();
        adapter.notifyDataSetChanged();
    }

}
