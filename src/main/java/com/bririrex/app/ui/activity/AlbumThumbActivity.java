/*
 * Shows an album's media as a vertical list of day sections, each a four-column grid of
 * thumbnails, and lets the user open, download, share, favorite, filter or delete items. onCreate
 * reads the launch extras, sizes the grid, builds the day adapter and calls loadFiles. The loader
 * groups the queried items by date label into filesByDay and fileList, and DayListAdapter renders
 * those through one DayFilesAdapter per day. A long press starts a selection mode that fills
 * selectedFiles and drives the action-mode title and the bottom bar, whose buttons act on that set
 * and then leave the mode. Download callbacks are posted through uiHandler, which updates matching
 * thumbnail holders; the listener is registered in onResume and removed in onStop and onDestroy.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ActionMode;

import com.cam.pelnoren_app.R;
import com.bririrex.app.VApplication;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VItemTask;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.widget.gridview.NoScrollGridView;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;

import app.core.AppServices;
import app.device.Device;
import dialog.BottomDialog;
import dialog.DialogFactory;
import dialog.LoadingDialog;
import dialog.MessageDialog;
import app.ui3.WeakOwnerHandler;
import device.base.DeviceEventHandler;
import app.locale.LocaleFeatures;
import app.download2.DownloadMgr;
import app.download2.MediaScanManager;
import app.media.DeviceRecord;
import app.media.DownloadTask2;
import app.media.ImageItem;
import app.media.MediaItem;
import app.media.VideoItem;
import app.welneria.NetworkUtils;
import app.welneria.ShareUtils;
import app.welneria.ToastUtils;
import app.events.VideoOperator;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Most state here is shared by the adapters, the click listeners and the loader tasks; the
 * loader's background step builds a fresh map, and only its doPost step writes filesByDay and
 * fileList.
 */
public class AlbumThumbActivity extends AbsActionbarActivity {
    private static final String TAG = "AlbumThumbActivity";
    private DisplayMetrics displayMetrics;
    private MediaScanManager dataManager;
    private ListView daysList;
    /**
     * Keys are the exact strings returned by dateLabel, so any lookup (as in openFile) must build
     * its key with dateLabel too, or it will miss.
     */
    private HashMap<String, List<MediaItem>> filesByDay;
    private DayListAdapter dayAdapter;
    /**
     * Flat copy of every loaded item across all days; selectAll copies from it, and deleteSelected
     * and favoriteSelected shrink it and close the screen once it is empty.
     */
    private List<MediaItem> fileList;
    private HashSet<MediaItem> selectedFiles; // 当前多选中选择的文件列表
    private ActionMode actionMode;
    private String actionTitleFormat;
    private MessageDialog confirmDialog;
    private DownloadMgr taskManager;
    /**
     * Keeps -1000 only when the intent has no extras at all; Bundle.getInt returns 0 when the key
     * is missing. In loadFiles, -10, -20, -30 and -40 choose special queries and any other value
     * is used as an album id; -40 also changes the favorite icon and the favorite action.
     */
    private int albumId = -1000; // 当前查看file所属的相册ID
    /** 是否显示为删除模式, 不为空时表示删除特定的文件数据 **/
    private boolean deleteMode = false;
    /** 删除模式下的文件类型 0照片 其他视频 **/
    private int deleteModeType;
    // 标记是否关联视频端的图片
    private boolean associateDev = false;
    // 关联的相册id,与连接的端成对关系
    private int associatedAlbumId = -1000;
    private Device device;
    private String fromActivity;
    private Date today;
    /**
     * Computed once in initLayoutSizes, so date labels keep the same split for as long as this
     * screen stays open.
     */
    private long todayStartMillis;
    private boolean busy = false;
    private String title = "";
    /**
     * One group name per activity instance, passed to every ThumbHolder's tasks so that onDestroy
     * can end them all with a single destroyTaskGroup call.
     */
    private String groupName = VItemTask.obtainGroupName();
    /**
     * Set equal to thumbSize in initLayoutSizes and applied both to each cover image and to its
     * progress overlay, so the two stay the same height.
     */
    private int gridItemHeight;
    private int gridPaddingVertical;
    private DeviceEventHandler downloadListener;
    private int thumbSize;
    private int columnSpacing;
    private int gridWidth;
    private View bottomLayout;
    private BottomDialog bottomBar;
    /**
     * While true, taps toggle selection instead of opening or downloading, and a right swipe does
     * not close the screen.
     */
    private boolean inSelectionMode = false;
    /**
     * Runs download updates on the handler's thread: what 1 is progress, 2 cancel, 3 error, 4
     * finished, and 5 reloads the full file list without the quick first pass.
     */
    public WeakOwnerHandler<AlbumThumbActivity> uiHandler = new WeakOwnerHandler<AlbumThumbActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1: // 下载进度
                        onDownloadProgress((DownloadTask2) msg.obj);
                        break;
                    case 2: // 下载取消
                        onDownloadCancelled((DownloadTask2) msg.obj);
                        break;
                    case 3: // 下载出错
                        onDownloadError((DownloadTask2) msg.obj);
                        break;
                    case 4: // 下载完成
                        onDownloadFinished((DownloadTask2) msg.obj);
                        break;
                    case 5: // 重新加载文件数据
                        loadFiles(false);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                VLog.e(TAG, e);
            }

        }
    };
    /**
     * Returns true so the long press is consumed and does not also fire the click listener;
     * enterSelectionMode then clicks the view itself.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            enterSelectionMode(view);
            return true;
        }
    };
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the ThumbHolder set in DayFilesAdapter.getView, so holder.file is the
            // item currently bound to this recycled cell.
            ThumbHolder holder = (ThumbHolder) view.getTag();
            // Each tap flips one item's membership in selectedFiles and its check mark, then
            // refreshes the count shown in the action bar.
            if (inSelectionMode) {
                if (selectedFiles.contains(holder.file)) {
                    selectedFiles.remove(holder.file);
                    holder.selectTagImage.setVisibility(View.GONE);
                } else {
                    selectedFiles.add(holder.file);
                    holder.selectTagImage.setVisibility(View.VISIBLE);
                }
                updateTitleCount();
            } else {
                // 防止重复点击
                if (busy) {
                    return;
                }
                // busy is cleared below unless a file is opened. After opening a file it stays
                // set until onResume or onStop clears it, which blocks a second open while the
                // viewer starts.
                busy = true;
                MediaItem item = holder.file;
                // Opening a downloaded file leaves busy set; each of the other branches below
                // clears it before returning.
                if (item.downloaded) {
                    openFile(item);
                } else if (device != null) {
                    // Only a connected device can start or pause a download; otherwise the user
                    // just gets a toast.
                    if (device.isConnected) {
                        // 切换状态
                        holder.file.downloading = !holder.file.downloading;
                        // 设置到下载task中
                        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
                        items.add(holder.file);
                        // 如果是下载中
                        if (holder.file.downloading) {
                            taskManager.resumeTasks(items);
                            holder.downProgress.setProgress(0);
                            // Starting a download also makes sure the phone is on the camera's
                            // Wi-Fi, connecting when it is not.
                            if (!netMgr.isCameraWifiConnected(device)) {
                                NetworkUtils.connectDevice(getContext(), device, null, true);
                            }
                        } else {
                            taskManager.pauseTasks(items);
                            holder.downProgress.setProgress(-1);
                        }
                    } else {
                        ToastUtils.showShort(R.string.comm_msg_device_connect);
                    }
                    busy = false;
                } else {
                    busy = false;
                }
            }
        }
    };

    /**
     * 使用文件路径列表来显示
     */
    private int sortAndFindIndex(List<MediaItem> imgs, ArrayList<String> arrayList, String path) {
        // Sorts the given list in place, oldest createTime first, so the caller's day list in
        // filesByDay is reordered as well; null entries compare as equal to anything.
        Collections.sort(imgs, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem lhs, MediaItem rhs) {
                if (lhs == null || rhs == null)
                    return 0;
                if (lhs.createTime < rhs.createTime)
                    return -1;
                if (lhs.createTime > rhs.createTime)
                    return 1;
                return 0;
            }
        });
        // Stays 0 when no path matches; if several entries share the path, the last one wins
        // because the loop never breaks.
        int index = 0;
        arrayList.clear();
        for (int i = 0; i < imgs.size(); i++) {
            if (imgs.get(i).path.equals(path)) {
                index = i;
            }
            arrayList.add(imgs.get(i).path);
        }
        return index;
    }

    /**
     * Items created at or before the start of today get a formatted year-month-day label; items
     * after that, and items with a createTime of 0 or less, all get the "today" string.
     */
    private String dateLabel(MediaItem item) {
        if (item == null) {
            return "";
        }
        long begin = item.createTime;
        if (begin <= todayStartMillis && begin > 0) {
            return TimeUtils.format(begin, "yyyy年MM月dd日", true);
        } else {
            return getString(R.string.date_today);
        }
    }

    /**
     * Resets share, favorite and delete to visible first, so the state from an earlier call never
     * lingers. Delete mode then hides share, favorite and filter; otherwise filter shows only when
     * hasMore is true and the locale check passes.
     */
    private void updateBottomButtons() {
        if(bottomLayout == null)
            return;
        bottomLayout.findViewById(R.id.file_share_btn_lay).setVisibility(View.VISIBLE);
        bottomLayout.findViewById(R.id.file_fave_btn_lay).setVisibility(View.VISIBLE);
        bottomLayout.findViewById(R.id.file_delete_btn_lay).setVisibility(View.VISIBLE);

        if (deleteMode) {
            bottomLayout.findViewById(R.id.file_share_btn_lay).setVisibility(View.GONE);
            bottomLayout.findViewById(R.id.file_fave_btn_lay).setVisibility(View.GONE);
            bottomLayout.findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
        } else {
            // hasMore is set by loadFiles only when an image query returned rows, so an album
            // holding only videos never shows the filter button.
            boolean showEditButton = hasMore && LocaleFeatures.isLocaleSupported(null);
            bottomLayout.findViewById(R.id.file_filter_btn_lay)
                    .setVisibility(showEditButton ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    /**
     * 进入多选模式
     */
    private void enterSelectionMode(View view) {
        // 如果已经在多选模式,则不再执行任何操作
        if (inSelectionMode) {
            return;
        }
        // The flag is set before the click below, so performClick takes the selection branch of
        // clickListener and marks the long-pressed item as the first selection.
        inSelectionMode = true;
        bottomBar.scheduleShow();
        // 不选中任何文件
        selectAll(false);
        // 暂停缩略图扫描
        if (AppServices.getInstance().mediaScanManager.thumbnailer != null)
            AppServices.getInstance().mediaScanManager.thumbnailer.stop();
        // The callback's onDestroyActionMode leaves selection mode, or closes the screen in delete
        // mode, whenever the action bar is dismissed.
        actionMode = startSupportActionMode(new ActionModeCallback());
        // onResume passes null in delete mode, which opens selection mode with nothing selected.
        if (view != null)
            view.performClick();
    }

    /**
     * Appends each item to the list for its dateLabel key, creating the list on first use, then
     * sorts every day list by MediaItem's own natural ordering.
     */
    private void groupByDate(List<MediaItem> sortedList, HashMap<String, List<MediaItem>> groupBy) {
        for (MediaItem item : sortedList) {
            String key = dateLabel(item);
            List<MediaItem> items = null;
            if (groupBy.containsKey(key)) {
                items = groupBy.get(key);
            } else {
                items = new ArrayList<>();
                groupBy.put(key, items);
            }
            items.add(item);
        }

        // assure list sorted
        for (String key : groupBy.keySet()) {
            List<MediaItem> list = groupBy.get(key);
            Collections.sort(list);
        }
    }

    // 下载任务取消
    private void onDownloadCancelled(DownloadTask2 task) {
        // Matches holders by file path, because a DownloadTask2 carries only the path; every
        // visible or recycled holder bound to that path is reset to not downloading.
        List<ThumbHolder> holders = dayAdapter.getAllHolders();
        for (ThumbHolder dayFileHolder : holders) {
            if (dayFileHolder.file != null && task.path.equals(dayFileHolder.file.path)) {
                dayFileHolder.file.downloading = false;
                dayFileHolder.downProgress.setProgress(-1);
            }
        }
        ToastUtils.showShort(MessageFormat.format(getString(R.string.download_msg_cancel_down_success),
                FileUtils.getFileName(task.path)));
    }

    /**
     * true adds every loaded item, false clears the set; both refresh the title count and redraw
     * the grids so the check marks follow.
     */
    private void selectAll(boolean check) {
        if (check) {
            for (MediaItem item : fileList) {
                selectedFiles.add(item);
            }
        } else {
            selectedFiles.clear();
        }
        updateTitleCount();
        dayAdapter.notifyDataSetChanged();
    }

    /**
     * Also creates the shared collections and looks up the managers, so it must run before
     * anything else in onCreate touches dataManager or the lists.
     */
    private void initLayoutSizes() {
        // 获取窗口配置
        displayMetrics = getResources().getDisplayMetrics();
        setGestureEnable(true);
        // 初始化组件
        dataManager = AppServices.getInstance().mediaScanManager;
        taskManager = dataManager.downloadManager;
        filesByDay = new HashMap<String, List<MediaItem>>();
        fileList = new ArrayList<MediaItem>();
        selectedFiles = new HashSet<MediaItem>();

        today = new Date();
        todayStartMillis = TimeUtils.weeHours(today, 0).getTime();

        int hSpacing = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        int option = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        columnSpacing = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        // 缩略图网格的宽度与间距
        gridWidth = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - hSpacing - option;
        gridPaddingVertical = getResources().getDimensionPixelSize(R.dimen.onroad_category_listitem_spacing);
        // Four columns with three gaps between them: for a 1080-pixel short side and a 10-pixel
        // spacing, (1080 - 30 - 10 - 10) / 4 = 257 pixels, with the integer division dropping the
        // fraction.
        thumbSize = (Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels) - columnSpacing * 3 - hSpacing
                - option) / 4;
        gridItemHeight = thumbSize;
    }

    /**
     * Builds a new dialog on each call; confirming deletes the selection, closes the dialog and
     * then leaves selection mode.
     */
    private void confirmDelete() {
        final MessageDialog confirmDialog = DialogFactory.createMessageDialog(this,
                getString(R.string.album_con_confirm_delete_file));
        confirmDialog.cancelable = true;
        confirmDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
                confirmDialog.dismiss();
                exitSelectionMode(true);
            }
        });
        confirmDialog.show();
    }

    /**
     * Must run after albumId is read in onCreate, because the favorite icon chosen below depends
     * on it.
     */
    private void initBottomBar() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every bottom-bar action needs at least one selected item, so the handlers below
                // can rely on a non-empty selectedFiles.
                if (selectedFiles.isEmpty()) {
                    ToastUtils.showShort(R.string.album_msg_select_zero);
                    return;
                }

                if (v.getId() == R.id.file_share_btn_lay) {
                    shareSelected();
                } else if (v.getId() == R.id.file_fave_btn_lay) {
                    favoriteSelected();
                } else
                if (v.getId() == R.id.file_delete_btn_lay) {
                    confirmDelete();
                } else if (v.getId() == R.id.file_filter_btn_lay) {
                    filterSelected();
                }
            }
        };

        //显示的底部主界面布局
        bottomLayout = View.inflate(this, R.layout.album_file_bottom_layout, null);
        bottomLayout.findViewById(R.id.file_share_btn_lay).setOnClickListener(listener);
        bottomLayout.findViewById(R.id.file_fave_btn_lay).setOnClickListener(listener);
        bottomLayout.findViewById(R.id.file_delete_btn_lay).setOnClickListener(listener);
        bottomLayout.findViewById(R.id.file_filter_btn_lay).setOnClickListener(listener);
        //初始化生成的底部弹出窗对象
        bottomBar = new BottomDialog(this, bottomLayout);
        ImageView imageView = (ImageView)bottomLayout.findViewById(R.id.file_fave_btn_img);
        // Album -40 shows the filled icon, because there the same button removes the selected
        // items from this list instead of adding them.
        imageView.setImageResource(albumId == -40 ? R.drawable.mine_collect_save_img : R.drawable.mine_collect_img);
        updateBottomButtons();
    }

    // 下载状态回调转到界面线程处理
    private void initDownloadListener() {
        // Download callbacks are not delivered on the UI thread here, so each one posts its task
        // to uiHandler under a fixed what code; onStatus posts nothing.
        downloadListener = new DeviceEventHandler() {
            @Override
            public void onOpen(DownloadTask2 task) {
                Handler handler = uiHandler;
                handler.sendMessage(handler.obtainMessage(2, task));
            }

            @Override
            public void onClose(DownloadTask2 task) {
                Handler handler = uiHandler;
                handler.sendMessage(handler.obtainMessage(3, task));
            }

            @Override
            public void onError(DownloadTask2 task) {
                Handler handler = uiHandler;
                handler.sendMessage(handler.obtainMessage(1, task));
            }

            @Override
            public void onData(DownloadTask2 task) {
                Handler handler = uiHandler;
                handler.sendMessage(handler.obtainMessage(4, task));
            }

            @Override
            public void onStatus(DownloadTask2 task) {}
        };
    }

    /**
     * Shares the downloaded items in sorted order: images go first, as a single item or as
     * several, and videos are shared only when no image was shared.
     */
    private void shareSelected() {
        ArrayList<Uri> imgShareUris = new ArrayList<>();
        ArrayList<Uri> videoShareUris = new ArrayList<>();
        ArrayList<Long> vDuration = new ArrayList<>();
        boolean hasNoComplete = false;
        ArrayList<MediaItem> items = new ArrayList<MediaItem>(selectedFiles.size());
        items.addAll(selectedFiles);
        Collections.sort(items);
        // 分配文件类型
        for (MediaItem item : items) {
            // Files that are not downloaded yet are skipped and only remembered, so the final
            // toast can explain an empty share.
            if (!item.downloaded) {
                hasNoComplete = true;
                continue;
            }
            if (item.isVideo()) {
                videoShareUris.add(Uri.parse(VideoItem.toFileUri(item.path)));
                vDuration.add(((VideoItem) item).duration);
            } else {
                imgShareUris.add(Uri.parse(ImageItem.toFileUri(item.path)));
            }
        }
        // Copies the durations to a primitive array because shareWithDuration takes a long; the
        // index of each duration matches its entry in videoShareUris.
        long[] duration = new long[vDuration.size()];
        for (int i = 0; i<vDuration.size();i++){
            duration[i] = vDuration.get(i);
        }
        boolean shared = false;
        // With 1 image, showShareDialog is used; with 2 or more, shareMultiple sends them all in
        // one share.
        if (!imgShareUris.isEmpty()) {
            shared = true;
            if (imgShareUris.size() == 1) {
                ShareUtils.getInstance().showShareDialog(this, false, "", imgShareUris.get(0),
                        ShareUtils.TYPE_IMAGE);
            } else {
                ShareUtils.getInstance().shareMultiple(this, false, "", imgShareUris, ShareUtils.TYPE_IMAGE);
            }
        }
        // Images and videos are never shared together: when images were already shared, the videos
        // are dropped and the user gets a toast.
        if (!videoShareUris.isEmpty()) {
            if (shared) {
                ToastUtils.showShort(R.string.album_msg_not_support_share_img_video);
            } else {
                // Only one video can be shared, so with 3 selected videos the user sees a toast
                // and just the first one in sorted order is sent.
                if (videoShareUris.size() == 1){
                    ShareUtils.getInstance().shareWithDuration(this, false, "", videoShareUris.get(0),duration[0], ShareUtils.TYPE_VIDEO);
                }else {
                    ToastUtils.showLong(R.string.share_video_only_one_video_support);
                    ShareUtils.getInstance().shareWithDuration(this, false, "", videoShareUris.get(0),duration[0], ShareUtils.TYPE_VIDEO);
                }
            }

        }
        // Stays in selection mode only when every selected file was incomplete, so the user can
        // change the selection; otherwise the mode ends.
        if (hasNoComplete && imgShareUris.isEmpty() && videoShareUris.isEmpty()) {
            ToastUtils.showShort(R.string.album_msg_not_support_share_incomplete_file);
        } else {
            exitSelectionMode(true);
        }
    }

    /**
     * MessageFormat puts the selection size in the title pattern's first argument, so with 3 items
     * selected that placeholder reads 3.
     */
    private void updateTitleCount() {
        if (actionMode != null) {
            String title = MessageFormat.format(actionTitleFormat, selectedFiles.size());
            actionMode.setTitle(title);
        }

    }

    /**
     * finishMode is false when the action mode is already ending, as in onDestroyActionMode, so
     * finish is not requested a second time.
     */
    private void exitSelectionMode(boolean finishMode) {
        // Finishing the action mode runs onDestroyActionMode, which calls back in here with false,
        // or closes the activity in delete mode.
        if (actionMode != null && finishMode) {
            actionMode.finish();
        }
        inSelectionMode = false;
        bottomBar.dismiss();
        selectedFiles.clear();
        dayAdapter.notifyDataSetChanged();
    }

    private void deleteSelected() {
        // Invalidates before the lists change so the grids do not draw removed items during the
        // update.
        dayAdapter.notifyDataSetInvalidated();
        for (MediaItem item : selectedFiles) {
            fileList.remove(item);
        }
        // Deletes the stored entities through the scan manager; fileList above only affects what
        // this screen holds in memory.
        dataManager.deleteEntities(selectedFiles);
        selectedFiles.clear();
        ToastUtils.showShort(R.string.album_msg_all_file_deleted);
        // When the last item is gone there is nothing left to show, so the screen closes.
        if (fileList.isEmpty()) {
            finish();
        } else {
            dayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Outside album -40 this passes the whole selection to setEntitiesHidden with true; inside -40
     * it clears isFave, removes the items from this list and passes false.
     */
    private void favoriteSelected() {
        // The incomplete-file toast shows at most once because of the break, and it does not stop
        // the setEntitiesHidden call below.
        if (albumId != -40) {
            for (MediaItem item : selectedFiles) {
                if (!item.downloaded) {
                    ToastUtils.showShort(R.string.album_msg_not_support_fave_incomplete_file);
                    break;
                }
            }
            dataManager.setEntitiesHidden(selectedFiles, true);
        } else {
            // In album -40 the items leave the list at once, and emptying the list closes the
            // screen as in deleteSelected.
            dayAdapter.notifyDataSetInvalidated();
            for (MediaItem item : selectedFiles) {
                item.isFave = false;
                fileList.remove(item);
            }
            dataManager.setEntitiesHidden(selectedFiles, false);
            selectedFiles.clear();
            if (fileList.isEmpty()) {
                finish();
            } else {
                dayAdapter.notifyDataSetChanged();
            }

        }
        // In album -40 selectedFiles is already empty here, so this call just finishes the action
        // mode and hides the bar.
        exitSelectionMode(true);
    }

    /**
     * Opens the image filter screen for one downloaded image; videos and incomplete files are
     * skipped.
     */
    private void filterSelected() {
        // 选择图片
        ArrayList<String> imgShareUris = new ArrayList<>();
        boolean hasNoComplete = false;
        ArrayList<MediaItem> items = new ArrayList<MediaItem>(selectedFiles.size());
        items.addAll(selectedFiles);
        Collections.sort(items);
        // 分配文件类型
        for (MediaItem item : items) {
            if (!item.downloaded) {
                hasNoComplete = true;
                continue;
            }
            if (!item.isVideo()) {
                imgShareUris.add(item.path);
            }
        }
        // With several usable images a toast says only one is supported, and the first one in
        // sorted order is still opened.
        if (!imgShareUris.isEmpty()) {
            if (imgShareUris.size() > 1){
                ToastUtils.showShort(R.string.album_msg_not_support_share_multi_file);
            }
            // The filter screen gets a file path, not a URI, under the "img_url" extra.
            Intent intent = new Intent(this , ImgFilterActivity.class);
            intent.putExtra("img_url",imgShareUris.get(0));
            startActivity(intent);
        }
        // When no image qualifies, the toast says whether incomplete files were the reason, and
        // selection mode stays open.
        if (imgShareUris.isEmpty()) {
            if (hasNoComplete){
                ToastUtils.showShort(R.string.album_msg_not_support_filter_incomplete_file);
            }else {
                ToastUtils.showShort(R.string.album_msg_not_support_filter_no);
            }

        } else {
            exitSelectionMode(true);
        }
    }

    /**
     * Written from both loader passes and read by updateBottomButtons after the full load.
     */
    private boolean hasMore;

    /**
     * async true builds a quick task that loads at most 40 rows per query; outside delete mode it
     * stops there. Otherwise, and whenever async is false, a second task loads every matching row.
     */
    private void loadFiles(final boolean async) {
        hasMore = false;
        // hasMore is cleared up front, so a reload whose image queries return nothing hides the
        // filter button again.
        if (async) {
            // 先加载最近的部分文件
            new VTask<Object, HashMap<String, List<MediaItem>>>() {
                @Override
                protected HashMap<String, List<MediaItem>> doBackground(Object param) {
                    HashMap<String, List<MediaItem>> fileByDay = new HashMap<String, List<MediaItem>>();
                    List<MediaItem> items = new ArrayList<MediaItem>();
                    List<?> list = null;
                    // Delete mode ignores albumId and loads either all images (type 0) or all
                    // videos (any other type).
                    if (deleteMode) {
                        if (deleteModeType == 0) {
                            list = dataManager.imageDao.queryTopSize(40);
                        } else {
                            list = dataManager.videoDao.queryTopSize(40);
                        }
                        items.addAll((List<MediaItem>) list);
                    } else {
                        // -10 loads only images, -20 only videos, -30 event type 0 from both
                        // tables, -40 flag true from both, and any other id that album, plus the
                        // linked child album when associateDev is set.
                        if (albumId == -10) {
                            list = dataManager.imageDao.queryTopSize(40);
                            if (list != null && list.size() > 0) {
                                items.addAll((List<MediaItem>) list);
                                hasMore = true;
                            }
                        } else if (albumId == -20) {
                            list = dataManager.videoDao.queryTopSize(40);
                            items.addAll((List<MediaItem>) list);
                        } else if (albumId == -30) {
                            list = dataManager.imageDao.queryTopSizeByEventType(0, 40);
                            if (list != null && list.size() > 0) {
                                items.addAll((List<MediaItem>) list);
                                hasMore = true;
                            }
                            items.addAll(dataManager.videoDao.queryTopSizeByEventType(0, 40));
                        } else if (albumId == -40) {
                            // 展示收藏的文件
                            list = dataManager.imageDao.queryTopByFlag(true, 40);
                            if (list != null && list.size() > 0) {
                                items.addAll((List<MediaItem>) list);
                                hasMore = true;
                            }
                            list = dataManager.videoDao.queryTopByFlag(true, 40);
                            items.addAll((List<MediaItem>) list);
                        } else {
                            list = dataManager.imageDao.queryTopSizeByAlbumId(albumId, 40);
                            if (list != null && list.size() > 0) {
                                items.addAll((List<MediaItem>) list);
                                hasMore = true;
                            }
                            // The linked child album is added only when associateDev is set and
                            // DeviceRecord accepts associatedAlbumId, which keeps the -1000
                            // default out of the query.
                            if (associateDev && DeviceRecord.isValidAlbumId(associatedAlbumId, true)) {
                                VLog.v(TAG, "imageDao.queryTopSizeByAlbumId associateDev");
                                list = dataManager.imageDao.queryTopSizeByAlbumId(associatedAlbumId, 40);
                                if (list != null && list.size() > 0) {
                                    items.addAll((List<MediaItem>) list);
                                    hasMore = true;
                                }
                            }
                            items.addAll(dataManager.videoDao.queryTopSizeByAlbumId(albumId, 40));
                            if (associateDev && DeviceRecord.isValidAlbumId(associatedAlbumId, true)) {
                                VLog.v(TAG, "videoDao.queryTopSizeByAlbumId associateDev");
                                list = dataManager.videoDao.queryTopSizeByAlbumId(associatedAlbumId, 40);
                                items.addAll((List<MediaItem>) list);
                            }
                        }
                    }
                    // Groups into a local map, so filesByDay is not touched until doPost swaps in
                    // the new result.
                    groupByDate(items, fileByDay);
                    return fileByDay;
                }

                @Override
                protected void doPost(HashMap<String, List<MediaItem>> result) {
                    // The quick pass does not close the screen when nothing is found and does not
                    // update the bottom buttons; the full pass below handles both.
                    dayAdapter.notifyDataSetInvalidated();
                    filesByDay.clear();
                    filesByDay.putAll(result);
                    fileList.clear();
                    for (List<MediaItem> dayFiles : result.values()) {
                        fileList.addAll(dayFiles);
                    }
                    dayAdapter.refreshDays();
                }
            };
            // 删除模式下继续加载全部文件
            if (!deleteMode)
                return;
        }

        // Runs the same album selection as the quick pass, without the 40-row caps, and finishes
        // the activity when nothing is found at all.
        new VTask<Object, HashMap<String, List<MediaItem>>>() {
            @Override
            protected HashMap<String, List<MediaItem>> doBackground(Object param) {
                HashMap<String, List<MediaItem>> fileByDay = new HashMap<String, List<MediaItem>>();
                List<MediaItem> items = new ArrayList<MediaItem>();
                List<?> list = null;
                if (deleteMode) {
                    if (deleteModeType == 0) {
                        list = dataManager.imageDao.queryAll();
                    } else {
                        list = dataManager.videoDao.queryAll();
                    }
                    items.addAll((List<MediaItem>) list);
                } else {
                    if (albumId == -10) {
                        list = dataManager.imageDao.queryAll();
                        if (list != null && list.size() > 0) {
                            items.addAll((List<MediaItem>) list);
                            hasMore = true;
                        }
                    } else if (albumId == -20) {
                        list = dataManager.videoDao.queryAll();
                        items.addAll((List<MediaItem>) list);
                    } else if (albumId == -30) {
                        list = dataManager.imageDao.queryByEventType(0);
                        if (list != null && list.size() > 0) {
                            items.addAll((List<MediaItem>) list);
                            hasMore = true;
                        }
                        items.addAll(dataManager.videoDao.queryByEventType(0));
                    } else if (albumId == -40) {
                        // 展示收藏的文件
                        list = dataManager.imageDao.queryAllByFlag(true);
                        if (list != null && list.size() > 0) {
                            items.addAll((List<MediaItem>) list);
                            hasMore = true;
                        }
                        list = dataManager.videoDao.queryAllByFlag(true);
                        items.addAll((List<MediaItem>) list);
                    } else {
                        list = dataManager.imageDao.queryAllByAlbumId(albumId);
                        if (list != null && list.size() > 0) {
                            items.addAll((List<MediaItem>) list);
                            hasMore = true;
                        }
                        if (associateDev && DeviceRecord.isValidAlbumId(associatedAlbumId, true)) {
                            VLog.v(TAG, "imageDao.queryAllByAlbumId associateDev");
                            list = dataManager.imageDao.queryAllByAlbumId(associatedAlbumId);
                            if (list != null && list.size() > 0) {
                                items.addAll((List<MediaItem>) list);
                                hasMore = true;
                            }
                        }
                        items.addAll(dataManager.videoDao.queryAllByAlbumId(albumId));
                        if (associateDev && DeviceRecord.isValidAlbumId(associatedAlbumId, true)) {
                            VLog.v(TAG, "videoDao.queryAllByAlbumId associateDev");
                            list = dataManager.videoDao.queryAllByAlbumId(associatedAlbumId);
                            items.addAll((List<MediaItem>) list);
                        }
                    }
                }
                groupByDate(items, fileByDay);
                return fileByDay;
            }

            @Override
            protected void doPost(HashMap<String, List<MediaItem>> result) {
                // A null or empty result means the album has nothing to show, so the screen closes
                // instead of drawing an empty list.
                if (result == null || result.isEmpty()) {
                    finish();
                } else {
                    dayAdapter.notifyDataSetInvalidated();
                    filesByDay.clear();
                    filesByDay.putAll(result);
                    fileList.clear();
                    for (List<MediaItem> dayFiles : result.values()) {
                        fileList.addAll(dayFiles);
                    }
                    dayAdapter.refreshDays();
                }
                // Runs after every full load, because hasMore may have changed.
                updateBottomButtons();
            }
        };
    }

    /**
     * Marks each matching holder's item as downloaded so a later tap opens it, and fills its
     * progress bar to 100.
     */
    private void onDownloadFinished(DownloadTask2 task) {
        List<ThumbHolder> holders = dayAdapter.getAllHolders();
        for (ThumbHolder dayFileHolder : holders) {
            if (dayFileHolder.file != null && task.path.equals(dayFileHolder.file.path)) {
                dayFileHolder.file.downloading = false;
                dayFileHolder.file.downloaded = true;
                dayFileHolder.downProgress.setProgress(100);
            }
        }
    }

    private void onDownloadProgress(DownloadTask2 task) {
        // A finished task is left to onDownloadFinished, so a late progress event cannot overwrite
        // the 100 shown there.
        if (task.isFinished())
            return;
        List<ThumbHolder> holders = dayAdapter.getAllHolders();
        for (ThumbHolder dayFileHolder : holders) {
            if (dayFileHolder.file != null && task.path.equals(dayFileHolder.file.path)) {
                dayFileHolder.downProgress.setProgress(task.getProgress());
            }
        }
    }

    /**
     * Hides the progress bar with -1 for every holder of that path, then shows a toast with the
     * file name.
     */
    private void onDownloadError(DownloadTask2 task) {
        List<ThumbHolder> holders = dayAdapter.getAllHolders();
        for (ThumbHolder dayFileHolder : holders) {
            if (dayFileHolder.file != null && task.path.equals(dayFileHolder.file.path)) {
                dayFileHolder.downProgress.setProgress(-1);
            }
        }
        ToastUtils.showShort(MessageFormat.format(getString(R.string.download_msg_fiel_down_error),
                FileUtils.getFileName(task.path)));
    }

    /**
     * Images open in a pager over every image on screen; videos open in the player with only the
     * videos and images of the same day.
     */
    private void openFile(MediaItem sourceItem) {
        if (!sourceItem.isVideo()) {
            // getAllFiles follows dateKeys, the same order as the list on screen, so the pager
            // order matches what the user sees.
            List<MediaItem> items = dayAdapter.getAllFiles();
            List<MediaItem> imgsList = new ArrayList<>();
            ArrayList<String> imgs = new ArrayList<String>();
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).isVideo()){
                    imgs.add(items.get(i).path);
                    imgsList.add(items.get(i));
                }
            }
            int index = 0;
            // Uses equals, so the position is found even when sourceItem is a different instance
            // from the one in the list; if nothing matches, the pager opens at 0.
            for (int i = 0; i < imgsList.size(); i++) {
                if (sourceItem.equals(imgsList.get(i))) {
                    index = i;
                    break;
                }
            }

            String[] array = imgs.toArray(new String[imgs.size()]);
            Intent intent = new Intent(this, ImagePagerActivity.class);
            intent.putExtra("imgs_extr", array);
            intent.putExtra("img_pos", index);
            startActivityForResult(intent, 0);
        } else {
            // Rebuilds the key with dateLabel, the same function that grouped filesByDay, so the
            // lookup finds the day the video was listed under.
            String day = dateLabel(sourceItem);
            ArrayList<String> paths = new ArrayList<String>();
            int pos = 0;
            // sortAndFindIndex reorders this day's list in place and fills paths with all of that
            // day's items, oldest first, returning where the tapped video sits.
            if (filesByDay.containsKey(day)) {
                pos = sortAndFindIndex(filesByDay.get(day), paths, sourceItem.path);
                String[] array = paths.toArray(new String[paths.size()]);
                Intent intent = new Intent(this, LocalPlayerActivity.class);
                intent.putExtra("extra", array);
                intent.putExtra("position", pos);
                startActivity(intent);
            } else {
                // When the day is missing from filesByDay, the player gets just this one file at
                // position 0.
                String[] array = new String[] { sourceItem.path };
                Intent intent = new Intent(this, LocalPlayerActivity.class);
                intent.putExtra("extra", array);
                intent.putExtra("position", 0);
                startActivity(intent);
            }

        }
    }

    @Override
    public boolean msgArrival(int msgId, Object data) {
        // 198657 is the id this activity registers with dataManager in onCreate; the grids are
        // redrawn on the global UI handler, and false is returned.
        if (msgId == 198657) {
            VApplication.getApplication().globalUiHanlder.post(new Runnable() {
                @Override
                public void run() {
                    dayAdapter.notifyDataSetChanged();
                }
            });
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.album_activity_thumb_preview_layout);
        // initLayoutSizes comes first because dataManager, the lists and the sizes are all used by
        // the steps below.
        initLayoutSizes();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            albumId = extras.getInt("file_list_key");
            // Delete mode depends only on whether the key is present; its value is never read.
            deleteMode = extras.containsKey("key_delete_mode_id");
            deleteModeType = extras.getInt("key_delete_mode_type", 0);
            associateDev = extras.getBoolean("is_from_camerasfragment", false);
        }
        // Looks up the device that owns this album; for the special negative ids the result may be
        // null, which turns off downloading and the menu.
        device = dataManager.getDeviceByAlbumId(albumId);
        title = getIntent().getStringExtra("title_key");
        if (associateDev) {
            // Only a root device with a relation links to an album: its first child's album is
            // merged into the list, and the title becomes the device album tab text.
            if (device != null && device.hasRelation() && device.isRootNode()) {
                Device childDev = device.getFirstChild();
                if (childDev != null) {
                    associatedAlbumId = DeviceRecord.getAlbumsId(childDev);
                }
                title = getResources().getString(R.string.device_list_album_tab_text);
            }
        }
        getSupportActionBar().setTitle(title);
        fromActivity = getIntent().getStringExtra("from_which_activity");
        actionTitleFormat = getString(R.string.comm_title_choice_nums);
        daysList = (ListView) findViewById(R.id.alumb_days_list);
        // The adapter must exist before loadFiles, because both loader doPost steps write through
        // it.
        dayAdapter = new DayListAdapter();
        daysList.setAdapter(dayAdapter);
        daysList.setVerticalScrollBarEnabled(false);
        confirmDialog = DialogFactory.createMessageDialog(this, getString(R.string.album_con_confirm_delete_file));
        confirmDialog.cancelable = true;
        // In delete mode this quick load also runs the full load; otherwise onResume starts the
        // full load.
        loadFiles(true);
        // Created after loadFiles, so the buttons hold their default state until the full load's
        // doPost updates them.
        initBottomBar();
        initDownloadListener();
        // Lets msgArrival redraw the grids when the scan manager reports that message id;
        // onDestroy unregisters it.
        dataManager.registerListener(198657, this);
    }

    /**
     * The auto-download menu appears only for a device album, and not when the screen was opened
     * from the remote live player.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (device != null) {
            if (fromActivity == null || !"RemoteLivePlayerActivity".equalsIgnoreCase(fromActivity)) {
                getMenuInflater().inflate(R.menu.album_select_opt_menu, menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends every thumbnail and duration task started under this activity's group, unregisters
        // both listeners and drops any messages still queued in uiHandler.
        VItemTask.destroyTaskGroup(groupName);
        dataManager.unregisterListener(this);
        uiHandler.cancelAll();
        if (taskManager != null) {
            taskManager.unregisterListener(downloadListener);
        }
    }

    /**
     * A right swipe closes the screen, except during selection, where the swipe is ignored.
     */
    @Override
    public boolean onHorizentalSlide(boolean slideRight, int distance) {
        if (!inSelectionMode && slideRight) {
            finish();
            return true;
        }
        return false;
    }

    /**
     * The download item flips autoDown on the device, and on a root node also on its first child,
     * then starts or stops their downloads when connected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_download) {
            if (device != null) {
                device.autoDown = !device.autoDown;
                VLog.v(TAG, device.deviceName + ", set isAutoDown: " + device.autoDown);
                Device childDev;
                // A root node's first child is toggled along with it; children.get(0) expects the
                // root to have at least one child.
                if (device.isRootNode()) {
                    childDev = device.children.get(0);
                    childDev.autoDown = !childDev.autoDown;
                } else {
                    childDev = null;
                }
                item.setIcon(device.autoDown ? R.drawable.nav_stop_nor : R.drawable.nav_download_nor);
                // autoDown is flipped even when the device is offline; the user then gets only a
                // toast, and the new value applies once it connects.
                if (device.isConnected) {
                    VLog.d(TAG, "after set mDev.isAutoDown:" + device.autoDown);
                    if (device.autoDown) {
                        taskManager.getDeviceMgr(device).restartDownload();
                        if (!netMgr.isCameraWifiConnected(device)) {
                            NetworkUtils.connectDevice(this, device, null, true);
                        }
                    } else {
                        taskManager.stopDeviceDownload(device);
                    }
                    if (childDev != null && childDev.isConnected) {
                        VLog.d(TAG, "after set childDev.autoDown:" + childDev.autoDown);
                        if (childDev.autoDown) {
                            taskManager.getDeviceMgr(childDev).restartDownload();
                        } else {
                            taskManager.stopDeviceDownload(childDev);
                        }
                    }
                    dayAdapter.notifyDataSetChanged();
                } else {
                    ToastUtils.showShort(R.string.comm_msg_device_connect);
                }
            }
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Thumbnail scanning was stopped on entering selection mode, so leaving the screen for good
     * restarts it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            AppServices.getInstance().mediaScanManager.redoThumbnailsAsync();
        }
    }

    /**
     * Shows the stop icon while auto download is on and the download icon while it is off, under
     * the same conditions as onCreateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (device != null) {
            if (fromActivity == null || !"RemoteLivePlayerActivity".equalsIgnoreCase(fromActivity)) {
                menu.findItem(R.id.menu_download)
                        .setIcon(device.autoDown ? R.drawable.nav_stop_nor : R.drawable.nav_download_nor);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Cleared on each return from another screen, which allows the next tap after a file was
        // opened.
        busy = false;
        super.onResume();
        taskManager.registerListener(downloadListener);
        // Delete mode goes straight into selection after a 20 ms delay instead of reloading; the
        // files come from the load started in onCreate.
        if (deleteMode) {
            VApplication.getApplication().globalUiHanlder.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterSelectionMode(null);
                    dayAdapter.notifyDataSetChanged();
                }
            }, 20L);
        } else {
            // A full reload on each resume picks up files downloaded or deleted while another
            // screen was on top.
            loadFiles(false);
        }
    }

    /**
     * busy is cleared here as well, and the download listener is removed so no updates arrive
     * while the screen is hidden.
     */
    @Override
    protected void onStop() {
        busy = false;
        super.onStop();
        if (taskManager != null) {
            taskManager.unregisterListener(downloadListener);
        }
    }

    /**
     * One row per date label. dayHolders keeps every row holder ever created, so getAllHolders can
     * reach recycled grids as well.
     */
    private class DayListAdapter extends BaseAdapter {
        List<String> dateKeys = new ArrayList<>();
        Set<DayHolder> dayHolders = new HashSet<>();
        /**
         * Puts "today" first and every other label after it in reverse string order; zero-padded
         * year-month-day labels compare by date, so newer days come first.
         */
        Comparator<String> groupComparator = new Comparator<String>() {
            String today = getString(R.string.date_today);

            @Override
            public int compare(String lhs, String rhs) {
                if (lhs.equals(rhs))
                    return 0;
                if (lhs.equals(today))
                    return -1;
                if (rhs.equals(today))
                    return 1;
                return rhs.compareTo(lhs);
            }
        };

        @Override
        public int getCount() {
            return dateKeys.size();
        }

        @Override
        public String getItem(int position) {
            return dateKeys.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from the label's hash, so they stay stable while the same days are
            // shown.
            return getItem(position).hashCode();
        }

        /**
         * Sizes the nested grid to hold every row, because the grid does not scroll inside the
         * list.
         */
        private void updateGridHeight(DayHolder dayHolder) {
            // Rounds up to whole rows: 9 files give 9 / 4 = 2 plus 1 for the remainder, so 3 rows.
            int lns = dayHolder.dayFiles.size() / 4;
            if (dayHolder.dayFiles.size() % 4 > 0) {
                lns += 1;
            }
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dayHolder.gridView.getLayoutParams();
            params.width = gridWidth;
            // 行高 * 行数 + 行间距 + 上下边距
            params.height = gridItemHeight * lns + ((lns - 1) * columnSpacing)
                    + gridPaddingVertical;
            // For 3 rows the height is 3 item heights plus 2 gaps plus the vertical padding.
            dayHolder.gridView.setLayoutParams(params);
        }

        /**
         * Recycled rows keep their grid and adapter; only the label, the file list and the height
         * change for the new position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DayHolder dayHolder = null;
            View itemView;
            if (convertView == null) {
                dayHolder = new DayHolder();
                // Each new row holder is recorded for getAllHolders; recycled rows reuse the one
                // saved in the view tag.
                dayHolders.add(dayHolder);
                itemView = View.inflate(AlbumThumbActivity.this, R.layout.album_day_files_list_item, null);
                dayHolder.dateText = (TextView) itemView.findViewById(R.id.date_tv);
                dayHolder.gridView = (NoScrollGridView) itemView.findViewById(R.id.gridview);
                dayHolder.fileAdapter = new DayFilesAdapter(dayHolder);
                dayHolder.gridView.setNumColumns(4);
                dayHolder.gridView.setAdapter(dayHolder.fileAdapter);
                dayHolder.gridView.setVerticalScrollBarEnabled(false);
                itemView.setTag(dayHolder);
            } else {
                itemView = convertView;
                dayHolder = (DayHolder) itemView.getTag();
            }
            dayHolder.dateKey = getItem(position);
            dayHolder.dateText.setText(dayHolder.dateKey);
            // Invalidates the grid before swapping in the new day's list so it does not draw the
            // old day's items during the change.
            dayHolder.fileAdapter.notifyDataSetInvalidated();
            dayHolder.dayFiles = filesByDay.get(dayHolder.dateKey);
            updateGridHeight(dayHolder);
            dayHolder.fileAdapter.notifyDataSetChanged();
            return itemView;
        }

        /**
         * Rebuilds the row keys from filesByDay and sorts them, so it must run after filesByDay
         * holds the new result.
         */
        public void refreshDays() {
            dateKeys.clear();
            dateKeys.addAll(filesByDay.keySet());
            Collections.sort(dateKeys, groupComparator);
            notifyDataSetChanged();
        }

        /**
         * Collects the thumbnail holders from every grid; download updates search this list by
         * path, and more than one holder may match.
         */
        public List<ThumbHolder> getAllHolders() {
            List<ThumbHolder> list = new ArrayList<>();
            for (DayHolder dayHolder : dayHolders) {
                list.addAll(dayHolder.fileAdapter.holders);
            }
            return list;
        }

        /**
         * Flattens filesByDay in dateKeys order; labels with no list are skipped, and an exception
         * is logged rather than thrown, returning whatever was collected.
         */
        public List<MediaItem> getAllFiles() {
            List<MediaItem> list = new ArrayList<>();
            try {
                for (String key : dateKeys) {
                    List<MediaItem> dayFiles = filesByDay.get(key);
                    if (dayFiles != null) {
                        list.addAll(dayFiles);
                    }
                }
            }catch (Exception e){
                VLog.e(TAG,e);
            }
            return list;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

    }

    /**
     * Row state for one day: the label and grid views, the file list the grid reads from, and that
     * grid's adapter.
     */
    public static class DayHolder {
        public TextView dateText;
        private List<MediaItem> dayFiles = new ArrayList<>();
        public NoScrollGridView gridView;
        private String dateKey;
        public DayFilesAdapter fileAdapter;

    }

    /**
     * Cell state for one thumbnail: its views, the item it currently shows, and two reusable tasks
     * that load the duration and the cover image.
     */
    public static class ThumbHolder {
        public ImageView coverImage;
        public ImageView faveTagImage;
        public ImageView selectTagImage;
        public TextView durationText;
        public ImageView videoTagImage;
        public VItemTask<VideoItem, String> infoTask;
        public VItemTask<MediaItem, Bitmap> thumbTask;
        public SimpleDownProgress downProgress;

        public int position;
        public MediaItem file;
        String groupName;

        public ThumbHolder(String groupName1) {
            // Reads the duration from the file itself; a positive value is stored in the item for
            // later calls, and otherwise the item's own duration text is used.
            infoTask = new VItemTask<VideoItem, String>(groupName1) {
                @Override
                protected String doBackground(VideoItem param) {
                    long duration = -1;
                    try{
                        duration = VideoOperator.getVideoDuration(param.path);
                    }catch (Exception e){
                        VLog.e(TAG,e);
                    }
                    // 取到时长时更新缓存
                    if (duration > 0) {
                        param.duration = duration;
                        return TimeUtils.generateTimeMinSec(duration);
                    }
                    return param.getDurationText();
                }

                @Override
                protected void doPost(String result) {
                    durationText.setText(result);
                }
            };

            // Creates the cached thumbnail first and then decodes that cached file, so cacheImgUrl
            // must be set by cacheThumb.
            thumbTask = new VItemTask<MediaItem, Bitmap>(groupName1) {
                @Override
                protected Bitmap doBackground(MediaItem params) {
                    try {
                        if (params == null || params.path == null)
                            return null;
                        params.cacheThumb();
                        return BitmapFactory.decodeFile(params.cacheImgUrl);
                    } catch (OutOfMemoryError error) {
                        System.gc();
                        VLog.e(TAG, "OutOfMemoryError");
                    }catch (Exception e){
                        VLog.e(TAG, e);
                    }
                    return null;
                }

                @Override
                protected void doPost(Bitmap result) {
                    // A null bitmap clears the cover, so a recycled cell does not keep showing the
                    // previous item's picture.
                    if (result != null) {
                        coverImage.setImageBitmap(result);
                    } else {
                        try {
                            coverImage.setImageDrawable(null);
                        }catch (Exception e){
                            VLog.e(TAG,e);
                        }
                    }
                }
            };
            this.groupName = groupName1;
        }
    }

    /**
     * Controls the selection action bar; it adds no menu actions, and closing it is the only event
     * handled.
     */
    public class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            item.getItemId();
            // Returns false for every item, as there are no action items to handle.
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (deleteMode)
                finish();
            else
                exitSelectionMode(false);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // false because nothing in the menu changes after creation.
            return false;
        }
    }

    /**
     * Grid adapter for one day, reading its files from the DayHolder it was made with, so changing
     * that holder's dayFiles changes what the grid shows.
     */
    private class DayFilesAdapter extends BaseAdapter {

        private DayHolder day;
        /**
         * Keeps every cell holder this grid creates, so download updates can reach cells that have
         * been recycled.
         */
        private HashSet<ThumbHolder> holders = new HashSet<ThumbHolder>();

        public DayFilesAdapter(DayHolder dayHolder) {
            this.day = dayHolder;
        }

        @Override
        public int getCount() {
            // Returns 0 for a null or empty day list, so a row without files draws no cells.
            if (day.dayFiles == null || day.dayFiles.isEmpty()) {
                return 0;
            }
            return day.dayFiles.size();
        }

        @Override
        public MediaItem getItem(int position) {
            return day.dayFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            ThumbHolder thumbHolder = null;
            // New cells get the shared click and long-click listeners and carry their holder as
            // the view tag, which clickListener reads back.
            if (itemView == null) {
                thumbHolder = new ThumbHolder(groupName);
                holders.add(thumbHolder);
                itemView = View.inflate(AlbumThumbActivity.this, R.layout.album_griditem_file_layout, null);
                thumbHolder.coverImage = (ImageView) itemView.findViewById(R.id.file_cover_img);
                thumbHolder.faveTagImage = (ImageView) itemView.findViewById(R.id.fave_tag_img);
                thumbHolder.selectTagImage = (ImageView) itemView.findViewById(R.id.select_tag_img);
                thumbHolder.videoTagImage = (ImageView) itemView.findViewById(R.id.video_tag_img);
                thumbHolder.durationText = (TextView) itemView.findViewById(R.id.video_durationg_txt);
                thumbHolder.downProgress = (SimpleDownProgress) itemView.findViewById(R.id.down_progress);
                itemView.setOnLongClickListener(longClickListener);
                itemView.setOnClickListener(clickListener);

                itemView.setTag(thumbHolder);
            } else {
                thumbHolder = (ThumbHolder) itemView.getTag();
            }
            // Sizes are set again on each bind, so recycled cells always match the current
            // gridItemHeight.
            adjustSizes(thumbHolder);
            MediaItem item = getItem(position);
            thumbHolder.position = position;
            thumbHolder.file = item;
            // The cover tag holds the bound position, and file is replaced, so clicks and download
            // matches always use the item currently shown.
            thumbHolder.coverImage.setTag(position);
            updateProgress(thumbHolder, item);
            updateTags(thumbHolder, item);
            // The same holder task is restarted with the new item on each bind, so a recycled cell
            // loads the cover for what it shows now.
            thumbHolder.thumbTask.start(item);
            // 视频文件
            if (item.isVideo()) {
                // Only video cells show the video mark and the duration, and only they start the
                // duration task.
                thumbHolder.videoTagImage.setVisibility(View.VISIBLE);
                thumbHolder.durationText.setVisibility(View.VISIBLE);
                thumbHolder.infoTask.start((VideoItem) item);
            } else {
                thumbHolder.videoTagImage.setVisibility(View.GONE);
                thumbHolder.durationText.setVisibility(View.GONE);
            }
            return itemView;
        }

        /**
         * Matches the progress overlay's height to the cover, so the bar covers the whole
         * thumbnail.
         */
        private void adjustSizes(ThumbHolder thumbHolder) {
            ViewGroup.LayoutParams layoutParams = thumbHolder.coverImage.getLayoutParams();
            layoutParams.height = gridItemHeight;
            thumbHolder.coverImage.setLayoutParams(layoutParams);

            layoutParams = thumbHolder.downProgress.getLayoutParams();
            layoutParams.height = gridItemHeight;
            thumbHolder.downProgress.setLayoutParams(layoutParams);
        }

        /**
         * Progress 100 means downloaded and -1 hides the bar; an active task shows its current
         * progress, or 0 until the task can be found.
         */
        private void updateProgress(ThumbHolder thumbHolder, MediaItem item) {
            if (item.downloaded) {
                thumbHolder.downProgress.setProgress(100);
            } else {
                // Rereads the download state from the task manager on each bind and stores it in
                // the item, so clickListener toggles from the current value.
                item.downloading = taskManager.isTaskDownloading(item);
                if (item.downloading) {
                    DownloadTask2 task = taskManager.findTask(item);
                    thumbHolder.downProgress.setProgress(task != null ? task.getProgress() : 0);
                } else {
                    thumbHolder.downProgress.setProgress(-1);
                }
            }
        }

        /**
         * Redraws the favorite and selection marks from the item and selectedFiles on each bind,
         * so recycled cells never keep a stale mark.
         */
        private void updateTags(ThumbHolder fileHolder, MediaItem item) {
            // 收藏标记
            if (item.isFave) {
                fileHolder.faveTagImage.setVisibility(View.VISIBLE);
            } else {
                fileHolder.faveTagImage.setVisibility(View.GONE);
            }
            // 选中标记
            if (selectedFiles.contains(item)) {
                fileHolder.selectTagImage.setVisibility(View.VISIBLE);
            } else {
                fileHolder.selectTagImage.setVisibility(View.GONE);
            }

        }
    }

}
