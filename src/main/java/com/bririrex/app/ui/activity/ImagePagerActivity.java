/*
 * Shows a swipeable full-screen viewer over an array of local image paths, with an action bar and
 * a bottom menu for share, favourite, delete, filter and playing an attached video. onCreate reads
 * the paths and options from the intent extras and wires an ImagePagerAdapter, which loads each
 * page's bitmap through loadBitmap and records unreadable or vanished files by pager position.
 * Page changes go through updateForPosition, which refreshes the title and menu from the media
 * database record. Tapping a photo toggles the bars, and a delayed handler task hides them again.
 * When an alarm event is passed in, most actions are hidden and a button fetches the event's HD
 * picture after ensuring a connection.
 */
package com.bririrex.app.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.ImgUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.SystemUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.bean.VTask;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;

import dialog.DialogFactory;
import dialog.DialogUtils;
import dialog.DownloadDialog;
import dialog.InfoDialog;
import dialog.LoadingDialog;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import alarm.VideoEvent;

import org.videolan.libvlc.Util;

import app.ui3.WeakOwnerHandler;

import app.media.ImageItem;
import app.media.MediaItem;
import app.media.VideoItem;

import app.download2.MediaScanManager;

import app.welneria.ScreenUtils;
import app.welneria.SdkBootstrap;
import app.welneria.ShareUtils;
import app.welneria.ToastUtils;

import app.core.AppConfig;
import app.core.AppServices;


import app.device3.ConnectCallback;

import app.locale.LocaleFeatures;

import app.status.StorageManager;

public class ImagePagerActivity extends AbsMediaPageActivity implements PhotoViewPager.OnInterceptTouchListener, View.OnClickListener {
    /**
     * Paths shown by the pager, indexed by pager position; replaced on delete, on HD download
     * completion and on state restore, and saved in onSaveInstanceState.
     */
    private String[] imagePaths;
    private PhotoViewPager pager;
    /**
     * Media database and scan service taken from AppServices in onCreate; every record lookup in
     * this class goes through its imageDao or videoDao.
     */
    private MediaScanManager mediaManager = null;
    /**
     * Database record of the page last passed to updateForPosition, or null when that path has no
     * record; openFilter and openPlayer act only on it.
     */
    private ImageItem currentMedia = null;
    private View rootView;
    private DisplayMetrics displayMetrics = null;
    private View ctrlMenu;
    private ImageView faveImage;
    private TextView faveText;
    private InfoDialog confirmDeleteDialog;
    /**
     * Pager positions whose file did not exist when loadBitmap ran; it and missingPositions are
     * synchronized sets because loadBitmap fills them from the task's background step while UI
     * methods read them.
     */
    private Set<Integer> deletedPositions;
    /**
     * Pager positions whose record is marked not downloaded, so only a cached thumbnail could be
     * shown.
     */
    private Set<Integer> missingPositions;
    /**
     * Alarm event from the "jac_alarm_detail" extra; when non-null, the activity works in
     * HD-download mode and the play button stays hidden.
     */
    private VideoEvent jacAlarmDetail;
    /**
     * Local target path for the event's HD picture, built in onCreate only in alarm mode and
     * otherwise null.
     */
    private String hdPicLocalUrl;
    private LinearLayout downloadLayout;
    /** 是否直接隐藏工具栏 */
    private boolean hideCtrlMenu = false;
    /** 是否直接隐藏标题栏 */
    private boolean hideTitle = false;

    private ActionBar actionBar = null;
    private View currentView = null;
    /**
     * Only used to post and cancel hideControlsTask, so handleMessage is left empty; onDestroy
     * calls cancelAll on it.
     */
    public WeakOwnerHandler<ImagePagerActivity> handler = new WeakOwnerHandler<ImagePagerActivity>(this) {
        @Override
        public void handleMessage(Message msg) {
        }
    };
    /**
     * Delay in milliseconds before the shown bars are hidden again by hideControlsTask.
     */
    private long hideDelay = 4000;
    /**
     * True while the action bar and bottom menu are hidden; toggleControls flips it through
     * setControlsVisible.
     */
    private boolean controlsHidden = false;
    /**
     * Last system UI visibility seen by the listener; starts at -1 so the first reported value is
     * always handled.
     */
    private int lastUiVisibility = -1;
    /**
     * True when the "from_page" extra names any page other than the album thumbnail page;
     * confirmDelete then calls toggleFave instead of deleting the file.
     */
    private boolean fromOtherPage = false;
    private boolean fromCloudAlbum = false;

    /**
     * Attached to every page's PhotoView so that a tap on the photo shows or hides the bars.
     */
    private View.OnClickListener toggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleControls();
        }
    };

    /**
     * Passing true to setControlsVisible hides the bars, so this task is the auto-hide step
     * scheduled by scheduleAutoHide.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            setControlsVisible(true, true);
        }
    };

    @Override
    protected boolean isAutoRestoreAPDeviceWifi() {
        return false;
    }

    /**
     * With hideTitle set, the title is always blank; otherwise it is the file name of the given
     * path, or blank when the path is empty.
     */
    protected void updateTitle(String url) {
        if (hideTitle) {
            actionBar.setTitle("");
        } else if (!StringUtils.isEmpty(url)) {
            actionBar.setTitle(FileUtils.getFileName(url));
        } else {
            actionBar.setTitle("");
        }
    }

    /**
     * The first argument is stored as controlsHidden, so true hides the bars and false shows them;
     * animate only decides whether showing also schedules the auto-hide. After onDestroy clears
     * rootView, calls do nothing.
     */
    protected void setControlsVisible(boolean fromTap, boolean animate) {
        if (rootView == null) {
            return;
        }

        controlsHidden = fromTap;

        if (controlsHidden) {
            actionBar.hide();
            // Immersive system UI is changed only on ICS or later and where the screen utilities
            // report support; true is passed when hiding and false when showing.
            if (Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()) {
                ScreenUtils.setSystemUiVisible(this, pager, true, true);
            }
            // The fade-out is applied only when the menu was still visible, so a repeated hide
            // does not replay the animation.
            if (ctrlMenu.getVisibility() != View.GONE) {
                ctrlMenu.setVisibility(View.GONE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_bottom);
                ctrlMenu.setAnimation(animation);
            }
            // Any pending auto-hide is dropped because the bars are already hidden.
            cancelAutoHide();
        } else {
            if (Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()) {
                ScreenUtils.setSystemUiVisible(this, pager, false, true);
            }
            actionBar.show();
            // With the "hide_ctrlmenu" extra set, the bottom menu is never shown again, while the
            // action bar still comes back.
            if (!hideCtrlMenu) {
                ctrlMenu.setVisibility(View.VISIBLE);
                Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in_bottom);
                ctrlMenu.setAnimation(animation);
            }
            if (animate) {
                scheduleAutoHide();
            }
        }
    }

    private void cancelAutoHide() {
        handler.removeCallbacks(hideControlsTask);
    }

	/**
	 * An empty URL is only logged; otherwise a download dialog is created and started.
	 */
	protected void showDownloadCapture(String capture_path) {
        VLog.d("ImagePagerActivity", "showDownloadCapture url :" + capture_path);
        if (StringUtils.isEmpty(capture_path)) {
            VLog.v("ImagePagerActivity", "showDownloadCapture showDownloadCapture");
            return;
        }
        createDownDlgCapture(capture_path);

    }


    /**
     * Sizes the dialog from the screen: in portrait it is 93.6% wide and a quarter high (1080x1920
     * gives 1010x480, because the compound assignment truncates), and in landscape half wide and
     * 40% high (1920x1080 gives 960x432).
     */
    private void createDownDlgCapture(String url) {
        VLog.d("ImagePagerActivity", "createDownDlgCapture():");
        String content = getString(R.string.down_capture_progress_ing);

        final DisplayMetrics dm = ScreenUtils.getDisplayMetrics(this);
        final DownloadDialog downloadDialog = new DownloadDialog(this, 100, content);
        // 根据横竖屏设置下载弹窗大小
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        if (screenWidth < screenHeight) {
            screenWidth *= 0.936;
            downloadDialog.setSize(screenWidth, (int) (screenHeight * 0.25));
        } else {
            downloadDialog.setSize((int) (screenWidth * 0.5), (int) (screenHeight * 0.4));
        }
        downloadDialog.onProgress(100);
        // After the download the pager shows only the downloaded file, every page is rebuilt
        // through notifyDataSetChanged, and the download button is hidden.
        downloadDialog.callback = new DownloadDialog.FileCallback() {
            @Override
            public void onComplete(String filePath) {
                VLog.d("ImagePagerActivity", "downed:" + filePath.toString());
                imagePaths = new String[] { filePath };
                pager.getAdapter().notifyDataSetChanged();
                downloadLayout.setVisibility(View.GONE);
            }

        };
        // The download starts only while the activity is shown and not finishing, saving to
        // hdPicLocalUrl.
        if (isActivityShow() && !isFinishing()) {
            downloadDialog.download(url, hdPicLocalUrl, false, null);
        }
    }

    private void applyThemeBackground() {
        // The action bar gets the theme menu colour only when the resource updater's autoRefresh
        // is on and the product type is DDPai.
        if (AppServices.getInstance().resourceUpdater.autoRefresh) {
            if (AppConfig.productType == AppConfig.ProductType.DDPai) {
                actionBar.setBackgroundDrawable(ContextCompat.getDrawable(this, R.color.theme_menu_color));
            }
        }
    }

    /**
     * Removing first keeps at most one pending hide, so each call restarts the full hideDelay
     * countdown.
     */
    private void scheduleAutoHide() {
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, hideDelay);
    }

    /**
     * 适配器：分页图片查看
     */
    private class ImagePagerAdapter extends PagerAdapter {
        /**
         * The adapter keeps a PhotoView as the tag of each page layout; destroyItem,
         * setPrimaryItem, getTouchRegion and onDestroy all read it from there.
         */
        private LayoutInflater inflater = getLayoutInflater();

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Recycles the page's bitmap, unless it is already recycled, and releases the
            // PhotoView before removing the layout, so memory is freed as pages scroll out of
            // range.
            View currentView = (View) object;
            Object tag = currentView.getTag();
            if (null != tag && tag instanceof PhotoView) {
                PhotoView photoView = (PhotoView) tag;
                if (null != photoView.getPhoto() && !photoView.getPhoto().isRecycled()) {
                    photoView.getPhoto().recycle();
                }
                photoView.release();
            }
            ((ViewPager) container).removeView(currentView);
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public int getCount() {
            // Read fresh on each call, so replacing imagePaths and calling notifyDataSetChanged
            // changes the page count.
            return imagePaths == null ? 0 : imagePaths.length;
        }

        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            final View imageLayout = inflater.inflate(R.layout.image_listitem_pager_image, view, false);
            PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
            // Pages open at no more than their natural size, but the user can zoom in.
            imageView.setMaxInitialScale(1.0f);
            imageView.setZoomable(true);
            imageView.setOnClickListener(toggleListener);
            // The task's doBackground step produces the bitmap through loadBitmap, and an
            // OutOfMemoryError there only triggers a GC and leaves the page empty; doPost sets the
            // photo only for a non-null bitmap.
            new VTask<Object, Bitmap>() {
                @Override
                protected Bitmap doBackground(Object params) {
                    Bitmap bm = null;
                    try {
                        bm = loadBitmap(position);
                    } catch (OutOfMemoryError e) {
                        System.gc();
                    }
                    return bm;
                }

                @Override
                protected void doPost(Bitmap bm) {
                    if (bm != null) {
                        imageView.setPhoto(bm);
                    }
                }
            };
            // The PhotoView is stored as the tag so later callbacks can reach it from the page
            // object alone.
            imageLayout.setTag(imageView);
            ((ViewPager) view).addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        /**
         * When another page becomes primary, the previous page's zoom is reset so it is unzoomed
         * when the user swipes back.
         */
        @Override
        public void setPrimaryItem(View container, int position, Object object) {
            if (currentView != null && currentView != object && currentView.getTag() != null && currentView.getTag() instanceof PhotoView) {
                PhotoView photoView = (PhotoView) currentView.getTag();
                photoView.resetZoom();
            }
            currentView = (View) object;
            // The index check guards the lookups, since imagePaths can shrink before the pager
            // refreshes; missing takes priority over deleted, and at most one toast is shown.
            if (position < imagePaths.length) {
                if (missingPositions.contains(Integer.valueOf(position))) {
                    ToastUtils.showShort(R.string.album_thumb_not_exsit);
                    return;
                }
                if (deletedPositions.contains(Integer.valueOf(position))) {
                    ToastUtils.showShort(R.string.album_con_deleted_file);
                    return;
                }
            }
        }

        @Override
        public void startUpdate(View container) {
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged destroy and recreate every page, which delete
         * and HD download rely on to show the new array.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    /**
     * Tries the path itself at screen size and, on success, clears both flags for the position.
     * Otherwise it falls back to the database record's cached thumbnail, marks the position
     * missing when the record is not downloaded, and marks it deleted when the file is absent. An
     * OutOfMemoryError trims the cache, runs a GC and retries once at half size, for example
     * 540x960 on a 1080x1920 screen, and returns null if that fails too.
     */
    protected Bitmap loadBitmap(int position) {
        Bitmap bm = null;
        try {
            bm = ImgUtils.getImageThumbnail(imagePaths[position], displayMetrics.widthPixels, displayMetrics.heightPixels,
                    false);
            if (bm != null) {
                deletedPositions.remove(Integer.valueOf(position));
                missingPositions.remove(Integer.valueOf(position));
                return bm;
            }
            // Reached only when the path produced no thumbnail; a null record is just logged and
            // bm stays null unless the record's cache is decoded.
            MediaItem media = mediaManager.imageDao.findByPath(imagePaths[position]);
            if (null != media) {
                media.cacheThumb();
                bm = BitmapFactory.decodeFile(media.cacheImgUrl);
                if (!media.downloaded) {
                    missingPositions.add(Integer.valueOf(position));
                }
            } else {
                VLog.v("ImagePagerActivity", "getBitmapLocal file ==null");
            }
            if (!FileUtils.isFileExist(imagePaths[position])) {
                deletedPositions.add(Integer.valueOf(position));
            }
        } catch (OutOfMemoryError e) {
            // Any partly obtained bitmap is recycled before the retry so it does not add to memory
            // pressure.
            if (null != bm) {
                bm.recycle();
                bm = null;
            }
            SdkBootstrap.cacheManager.trimMemory();
            System.gc();
            try {
                bm = ImgUtils.getImageThumbnail(imagePaths[position], displayMetrics.widthPixels / 2,
                        displayMetrics.heightPixels / 2, false);
            } catch (OutOfMemoryError e2) {
                bm = null;
            }
        }
        return bm;
    }

    /**
     * 切换页面时更新标题
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        // Every page change refreshes the title, favourite state and play button for the new page.
        @Override
        public void onPageSelected(int position) {
            updateForPosition(position);
        }

    };

    /**
     * Does nothing for an empty list and clamps an out-of-range position to the last page (three
     * paths with position 5 gives 2). It updates currentMedia, writes back a record whose dirty
     * flag was set, and sets the favourite, play and title views; without a record it only sets
     * the title from hdPicLocalUrl.
     */
    private void updateForPosition(int position) {
        if (imagePaths.length == 0) {
            return;
        }
        if (position >= imagePaths.length) {
            position = imagePaths.length - 1;
        }
        currentMedia = mediaManager.imageDao.findByPath(imagePaths[position]);
        if (null != currentMedia) {
            if (currentMedia.dirty) {
                currentMedia.dirty = false;
                mediaManager.updateEntity(currentMedia);
            }

            if (currentMedia.isFave) {
                faveImage.setImageResource(R.drawable.comm_fave_btn);
                faveText.setText(getString(R.string.comm_btn_unfave));
            } else {
                faveImage.setImageResource(R.drawable.comm_unfave_btn);
                faveText.setText(getString(R.string.comm_btn_fave));
            }
            // The attached video is resolved again each time and kept only if its file still
            // exists on disk, so openPlayer never opens a vanished file.
            currentMedia.attachVideo = null;
            VideoItem videoItem = mediaManager.videoDao.findByPath(currentMedia.attachVideoUrl);
            if (null != videoItem) {
                File videoFile = new File(videoItem.path);
                if (videoFile.exists()) {
                    currentMedia.attachVideo = videoItem;
                }
            }
            // 有关联视频且不是报警图片时显示播放按钮
            if (currentMedia.attachVideo != null && jacAlarmDetail == null) {
                // 分割线删除
                findViewById(R.id.delete_play_line_img).setVisibility(View.GONE);
                findViewById(R.id.file_play_btn_lay).setVisibility(View.VISIBLE);
            } else {
                // 分割线删除
                findViewById(R.id.delete_play_line_img).setVisibility(View.GONE);
                findViewById(R.id.file_play_btn_lay).setVisibility(View.GONE);
            }
            // For the Custom_NE product, the title is a counter built from the pager's current
            // item rather than the position argument, for example "2/5" on the second of five
            // pages.
            if (AppConfig.productType == AppConfig.ProductType.Custom_NE && imagePaths.length > 0) {
                actionBar.setTitle((pager.getCurrentItem() + 1) + "/" + imagePaths.length);
            } else {
                actionBar.setTitle(FileUtils.getFileName(currentMedia.path));
            }
        } else {
            updateTitle(hdPicLocalUrl);
        }
    }

    /**
     * Flips the favourite icon and label first, then passes the negated isFave for the current
     * path to the media manager; it does nothing when the path has no database record.
     */
    private void toggleFave() {
        MediaItem media = mediaManager.imageDao.findByPath(imagePaths[pager.getCurrentItem()]);
        if (media == null) {
            return;
        }
        if (!media.isFave) {
            faveImage.setImageResource(R.drawable.comm_fave_btn);
            faveText.setText(getString(R.string.comm_btn_unfave));
        } else {
            faveImage.setImageResource(R.drawable.comm_unfave_btn);
            faveText.setText(getString(R.string.comm_btn_fave));
        }
        mediaManager.setVideoHiddenByPath(imagePaths[pager.getCurrentItem()], !media.isFave);
    }

    /**
     * Builds a fresh confirmation dialog on each call. On confirm it picks the toast, then drops
     * the current entry from the pager whichever toast was chosen, and closes the activity when
     * the last image goes.
     */
    private void confirmDelete() {
        final InfoDialog dialog = DialogFactory.createMessageDialog(this, getString(R.string.album_con_confirm_delete_file));
        dialog.cancelable = true;
        dialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int toastMsg;
                // From another page, confirming only calls toggleFave and no file is deleted, but
                // the success toast is still shown.
                if (fromOtherPage) {
                    toggleFave();
                    toastMsg = R.string.album_msg_all_file_deleted;
                } else if (!mediaManager.deleteVideoByPath(imagePaths[pager.getCurrentItem()])) {
                    toastMsg = R.string.comm_file_del_failed;
                } else {
                    toastMsg = R.string.album_msg_all_file_deleted;
                }
                ToastUtils.showShort(toastMsg);
                //删除了一张照片
                if (imagePaths.length <= 1) {
                    finish();
                } else {
                    // Copies the array around the removed index: with [a,b,c,d] and position 1, a
                    // is copied and then c,d are shifted left to give [a,c,d]; with position 3
                    // only the first copy runs and [a,b,c] remains.
                    int position = pager.getCurrentItem();
                    String[] newImagePaths = new String[imagePaths.length - 1];
                    System.arraycopy(imagePaths, 0, newImagePaths, 0, position);
                    if (position < imagePaths.length - 1) {
                        System.arraycopy(imagePaths, position + 1, newImagePaths, position,
                                imagePaths.length - position - 1);
                    }

                    imagePaths = newImagePaths;
                    pager.getAdapter().notifyDataSetChanged();
                    // After deleting the last page, the refresh targets the new last page
                    // (position minus one); otherwise the entry that moved into the same index.
                    if (position >= newImagePaths.length) {
                        updateForPosition(position - 1);
                    } else {
                        updateForPosition(position);
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.cancelable = true;
        dialog.show();
    }

    /**
     * Opens the filter screen with the record's path as "img_url"; it requires a record for the
     * page and is blocked with a toast when the page is flagged missing or deleted.
     */
    private void openFilter() {
        if (currentMedia == null) {
            return;
        }
        if (missingPositions.contains(Integer.valueOf(pager.getCurrentItem()))) {
            ToastUtils.showShort(R.string.album_thumb_not_exsit);
            return;
        }
        if (deletedPositions.contains(Integer.valueOf(pager.getCurrentItem()))) {
            ToastUtils.showShort(R.string.album_con_deleted_file);
            return;
        }

        Intent filterIntent = new Intent(this, ImgFilterActivity.class);
        filterIntent.putExtra("img_url", currentMedia.path);
        startActivity(filterIntent);
        VLog.v("ImagePagerActivity", "start to filter :" + currentMedia.path);
    }

    /**
     * Opens the local player on a one-element list holding the attached video, at index 0; this
     * only happens when updateForPosition found the video file on disk.
     */
    private void openPlayer() {
        if (currentMedia != null && currentMedia.attachVideo != null) {
            Intent intent = new Intent(this, LocalPlayerActivity.class);
            intent.putExtra("extra", new String[] { currentMedia.attachVideoUrl });
            intent.putExtra("position", 0);
            startActivity(intent);
            VLog.v("ImagePagerActivity", "start to play :" + currentMedia.attachVideoUrl);
        }
    }

    /**
     * Flagged pages are refused with the same toasts as openFilter; otherwise the current path is
     * shared as a file URI image.
     */
    private void shareFile() {
        if (missingPositions.contains(Integer.valueOf(pager.getCurrentItem()))) {
            ToastUtils.showShort(R.string.album_thumb_not_exsit);
            return;
        }
        if (deletedPositions.contains(Integer.valueOf(pager.getCurrentItem()))) {
            ToastUtils.showShort(R.string.album_con_deleted_file);
            return;
        }
        ShareUtils.getInstance().showShareDialog(this, false, "",
                Uri.parse(ImageItem.toFileUri(imagePaths[pager.getCurrentItem()])), ShareUtils.TYPE_IMAGE);
    }

    /**
     * Inverts the current state, and when the bars appear this also starts the auto-hide timer.
     */
    public void toggleControls() {
        setControlsVisible(!controlsHidden, true);
    }

    /**
     * 下载高清图
     */
    private void downloadHdPic() {
        // Runs only through the download button wired in onCreate's alarm branch, where
        // jacAlarmDetail is non-null; an empty HD URL is only logged.
        if (!StringUtils.isEmpty(jacAlarmDetail.getHdUrl())) {
            showDownloadCapture(jacAlarmDetail.getHdUrl());
        } else {
            VLog.v("ImagePagerActivity", "StringUtils.isEmpty(hdPicRemoteUrl)");
        }
    }

    /**
     * 连接设备并下载高清图
     */
    public void connectAndDownload() {
        // With a local connection, onPreConn downloads at once and returns true; otherwise it
        // closes loading dialogs, shows a waiting message for 5000 ms and returns false.
        // onConnectResult then downloads on a new connection or toasts the failure.
        AppServices.getInstance().phoneManager.statManager.ensureInternet(new ConnectCallback() {
            @Override
            public boolean onConnecting() {
                return false;
            }

            @Override
            public boolean onPreConn(boolean localConnect, boolean ignoreFailNotice) {
                if (localConnect) {
                    downloadHdPic();
                } else {
                    LoadingDialog.dismissAll();
                    DialogUtils.create(ImagePagerActivity.this,
                            getString(R.string.comm_con_wait_internet_switch)).dismissAfter(5000);
                }
                return localConnect;
            }

            @Override
            public void onConnectResult(boolean newConnect, boolean reconnect) {
                LoadingDialog.dismissAll();
                if (!newConnect) {
                    ToastUtils.showShort(R.string.comm_msg_net_connected_fail);
                } else {
                    downloadHdPic();
                }
            }

            @Override
            public void onException(int errorCode) {
            }

        });

    }

    /**
     * Asks the current page's PhotoView whether the point lies in its left and right regions and
     * combines the answers; with no primary page yet, the result is NONE.
     */
    @Override
    public PhotoViewPager.TouchRegion getTouchRegion(float x, float y) {
        boolean left = false;
        boolean right = false;

        if (currentView != null) {
            left = ((PhotoView) currentView.getTag()).inLeftRegion(x, y);
            right = ((PhotoView) currentView.getTag()).inRightRegion(x, y);
        }

        if (left) {
            if (right)
                return PhotoViewPager.TouchRegion.BOTH;
            else
                return PhotoViewPager.TouchRegion.LEFT;
        } else if (right)
            return PhotoViewPager.TouchRegion.RIGHT;
        else
            return PhotoViewPager.TouchRegion.NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Recycles and releases each remaining page's bitmap, then clears pager and rootView and
     * cancels the handler, so a late hideControlsTask finds rootView null and returns.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pager != null) {
            pager.destroyDrawingCache();
            for (int i = 0; i < pager.getChildCount(); i++) {
                Object tag = pager.getChildAt(i).getTag();
                if (null != tag && tag instanceof PhotoView) {
                    PhotoView photoView = (PhotoView) tag;
                    if (null != photoView.getPhoto() && !photoView.getPhoto().isRecycled()) {
                        photoView.getPhoto().recycle();
                    }
                    photoView.release();
                }
            }
            pager.removeAllViews();
            pager = null;
        }
        rootView = null;
        handler.cancelAll();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The media manager and display metrics must be set before the adapter is attached, since
        // loadBitmap and updateForPosition use them.
        mediaManager = AppServices.getInstance().mediaScanManager;
        setContentView(R.layout.image_activity_pager_layout);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        displayMetrics = ScreenUtils.getDisplayMetrics(this);
        // Both sets are created before the pager exists because the page-loading tasks write to
        // them.
        missingPositions = Collections.synchronizedSet(new HashSet<Integer>());
        deletedPositions = Collections.synchronizedSet(new HashSet<Integer>());
        rootView = findViewById(R.id.root);

        Bundle bundle = getIntent().getExtras();
        imagePaths = bundle.getStringArray("imgs_extr");
        int pagerPosition = bundle.getInt("img_pos", 0);
        hideCtrlMenu = bundle.getBoolean("hide_ctrlmenu", false);
        hideTitle = bundle.getBoolean("hide_title", false);
        // Absent "from_page" defaults to the album thumbnail page, which leaves fromOtherPage
        // false.
        fromOtherPage = !(bundle.getString("from_page", "AlbumThumbActivity").equals("AlbumThumbActivity"));
        fromCloudAlbum = bundle.getBoolean("is_from_cloud_album", false);
        downloadLayout = (LinearLayout) findViewById(R.id.ll_download_img);
        jacAlarmDetail = (VideoEvent) getIntent().getSerializableExtra("jac_alarm_detail");
        if (jacAlarmDetail != null) {
            VLog.v("ImagePagerActivity", "jacAlarm != null");
            // 滤镜
            findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
            findViewById(R.id.filter_share_line_img).setVisibility(View.GONE);
            // 收藏
            findViewById(R.id.file_fave_btn_lay).setVisibility(View.GONE);
            findViewById(R.id.fave_delete_line_img).setVisibility(View.GONE);
            // 分享
            findViewById(R.id.file_share_btn_lay).setVisibility(View.GONE);
            // 删除图片
            findViewById(R.id.file_delete_btn_lay).setVisibility(View.GONE);
            // 播放
            findViewById(R.id.file_play_btn_lay).setVisibility(View.GONE);
            // 判断展示下载按钮
            downloadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectAndDownload();
                }
            });
            // The HD target is the first device's package directory joined with the HD URL's file
            // name.
            hdPicLocalUrl = StorageManager.getPackageDirFor(AppServices.getInstance().deviceManager.getDevices().get(0),
                    0) + FileUtils.getFileName(jacAlarmDetail.getHdUrl());
            VLog.v("ImagePagerActivity", "hdPicLocalUrl:" + hdPicLocalUrl);
            MediaItem item = mediaManager.imageDao.findByPath(hdPicLocalUrl);
            // The download button stays hidden only if a full, non-thumbnail record exists and the
            // file is on disk.
            if (item != null && !item.thumbMode && FileUtils.isFileExist(hdPicLocalUrl)) {
                downloadLayout.setVisibility(View.GONE);
            } else {
                downloadLayout.setVisibility(View.VISIBLE);
            }

            // 如果不包含远程图片的话，就加载缩略图
            File hdFile = new File(hdPicLocalUrl);
            // Without the HD file, the first page shows its thumbnail: for a file named evt.jpg
            // the path becomes the thumbnail directory plus "evt_thumb.JPG".
            if (!hdFile.exists()) {
                String dirThumb = StorageManager.getThumbDirForFile(hdPicLocalUrl);
                String hdThumbUrl = dirThumb + FileUtils.getFileNameNoEx(FileUtils.getFileName(hdPicLocalUrl))
                        + "_thumb.JPG";
                imagePaths[0] = hdThumbUrl;
            }
        } else {
            downloadLayout.setVisibility(View.GONE);
        }

            if (fromCloudAlbum) {
                //删除图片
                findViewById(R.id.file_delete_btn_lay).setVisibility(View.GONE);
            }
        // A single-image viewer switches to the HD file whenever it already exists locally.
        if (imagePaths.length == 1 && null != hdPicLocalUrl && new File(hdPicLocalUrl).exists()) {
            imagePaths[0] = hdPicLocalUrl;
        }
        // Restored state wins over the extras, so a list shortened by deletes and its position
        // survive recreation.
        if (savedInstanceState != null) {
            pagerPosition = savedInstanceState.getInt("STATE_POSITION");
            String[] savedPaths = savedInstanceState.getStringArray("STATE_URLS");
            if (savedPaths != null) {
                imagePaths = savedPaths;
            }
        }

        actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        applyThemeBackground();

        ctrlMenu = findViewById(R.id.img_ctrl_menu);
        ctrlMenu.setVisibility(hideCtrlMenu ? View.GONE : View.VISIBLE);
        faveImage = (ImageView) findViewById(R.id.file_fave_btn_img);
        faveText = (TextView) findViewById(R.id.file_fave_btn_text);
        findViewById(R.id.file_filter_btn_lay).setOnClickListener(this);
        findViewById(R.id.file_share_btn_lay).setOnClickListener(this);
        findViewById(R.id.file_fave_btn_lay).setOnClickListener(this);
        findViewById(R.id.file_delete_btn_lay).setOnClickListener(this);
        findViewById(R.id.file_play_btn_lay).setOnClickListener(this);
        // 分割线删除
        findViewById(R.id.fave_delete_line_img).setVisibility(View.GONE);

        pager = (PhotoViewPager) findViewById(R.id.pager);
        // The explicit updateForPosition call fills the title and buttons for the start page
        // directly rather than depending on the change listener.
        pager.setAdapter(new ImagePagerAdapter());
        pager.setOnPageChangeListener(pageChangeListener);
        pager.setOnInterceptTouchListener(this);
        pager.setCurrentItem(pagerPosition);
        updateForPosition(pagerPosition);

        confirmDeleteDialog = DialogFactory.createMessageDialog(this, getString(R.string.album_con_confirm_delete_file));
        confirmDeleteDialog.cancelable = true;
        if (Util.isICSOrLater() && ScreenUtils.isImmersiveSupported()) {
            VLog.v("ImagePagerActivity", "set setOnSystemUiVisibilityChangeListener.");
            rootView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (lastUiVisibility == visibility)
                        return;
                    if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && controlsHidden) {
                        cancelAutoHide();
                        scheduleAutoHide();
                    }
                    lastUiVisibility = visibility;
                }
            });
        }

        // 不支持时隐藏滤镜
        if (!SystemUtils.supportsOpenGLES2(this) || !LocaleFeatures.isLocaleSupported(null)) {
            findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
            findViewById(R.id.filter_share_line_img).setVisibility(View.GONE);
        }

        isAutoGrivate = true;
        // This runs after the alarm and cloud-album branches, so for unsupported products it shows
        // the delete button even where those branches hid it.
        if (!AppConfig.isProductSupported()) {
            //隐藏滤镜、收藏、分享、播放等操作
            findViewById(R.id.file_filter_btn_lay).setVisibility(View.GONE);
            findViewById(R.id.filter_share_line_img).setVisibility(View.GONE);
            //收藏
            findViewById(R.id.file_fave_btn_lay).setVisibility(View.GONE);
            findViewById(R.id.fave_delete_line_img).setVisibility(View.GONE);
            //分享
            findViewById(R.id.file_share_btn_lay).setVisibility(View.GONE);
            //删除
            findViewById(R.id.file_delete_btn_lay).setVisibility(View.VISIBLE);
            findViewById(R.id.file_play_btn_lay).setVisibility(View.GONE);
            //分割线删除
            findViewById(R.id.fave_delete_line_img).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Refreshes the current page's record, since the filter or player screen may have changed it,
     * and hides the bars immediately.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateForPosition(pager.getCurrentItem());
        setControlsVisible(true, false);
    }

    /**
     * Dispatches bottom-menu taps by view id; other ids are ignored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.file_share_btn_lay) {
            shareFile();
        } else if (v.getId() == R.id.file_fave_btn_lay) {
            toggleFave();
        } else if (v.getId() == R.id.file_delete_btn_lay) {
            confirmDelete();
        } else if (v.getId() == R.id.file_play_btn_lay) {
            openPlayer();
        } else if (v.getId() == R.id.file_filter_btn_lay) {
            openFilter();
        }
    }

    /**
     * Saves the current path array and index, which onCreate reads back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("STATE_POSITION", pager.getCurrentItem());
        outState.putStringArray("STATE_URLS", this.imagePaths);
    }
}
