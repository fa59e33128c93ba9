/*
 * Album list view that keeps its key-0 data in line with the media scan manager. readIntentArgs
 * registers for messages before the superclass reads the intent, and refresh unregisters.
 * msgArrival reloads on 197892. On 197894 it removes the given MediaItems from the key-0 lists of
 * downloadedFiles and associateDownloadedFiles, then reloads. On 197893 it deletes, off the UI
 * thread, database records of items that are not present as downloaded files, and reloads only if
 * a record was deleted.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.bririrex.app.sdk.utils.SystemUtils;

import app.core.AppServices;
import app.data.VImageDao;
import app.data.VVideoDao;
import app.media.MediaItem;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * 紧急视图
 */
public class UrgentEventView extends AlbumListDisplay {

    public UrgentEventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public UrgentEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UrgentEventView(Context context) {
        super(context);
    }

    @Override
    public void refresh() {
        super.refresh();
        AppServices.getInstance().mediaScanManager.unregisterMsgListener(this);
    }

    @Override
    public void readIntentArgs(Intent args) {
        AppServices.getInstance().mediaScanManager.registerMsgListener(197892, this);
        AppServices.getInstance().mediaScanManager.registerMsgListener(197894, this);
        super.readIntentArgs(args);
    }

    @Override
    public boolean msgArrival(int what, Object obj) {
        switch (what){
            case 197892:
                break;
            case 197893:
                if (obj != null) {
                    Collection<MediaItem> items = (Collection) obj;
                    final VVideoDao videoDao = AppServices.getInstance().mediaScanManager.videoDao;
                    final VImageDao imageDao = AppServices.getInstance().mediaScanManager.imageDao;
                    if (items.isEmpty()) {
                        return false;
                    }
                    // The work runs in an AsyncTask, so msgArrival returns false at once without
                    // waiting for the database.
                    SystemUtils.asyncTaskExec(new AsyncTask<Object, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Object[] objects) {
                            boolean dataChange = false;
                            for (MediaItem item : items) {
                                // A downloaded item whose file still exists keeps its record; any
                                // other item, including one not marked downloaded, is checked
                                // against the database.
                                if (item.downloaded) {
                                    if (new File(item.path).exists()){
                                        continue;
                                    }
                                }
                                //数据库记录
                                if (item.isVideo()) {
                                    // Items with no record are skipped, so dataChange turns true
                                    // only when a row was actually deleted. Three missing files
                                    // with one known path give one deletion and one reload.
                                    if (videoDao.findByPath(item.path) == null){
                                        continue;
                                    }
                                    videoDao.deleteByPath(item.path);
                                } else {
                                    if (imageDao.findByPath(item.path) == null){
                                        continue;
                                    }
                                    imageDao.deleteByPath(item.path);
                                }
                                dataChange = true;
                            }
                            return dataChange;
                        }

                        // Runs on the UI thread, and reloads only when something was deleted.
                        @Override
                        protected void onPostExecute(Boolean dataChange) {
                            super.onPostExecute(dataChange);
                            if (dataChange) {
                                // 逻辑源数据发生变化，
                                loadDataAsync(false);
                            }
                        }
                    });
                }
                return false;
            case 197894:
                if (obj != null) {
                    Collection<MediaItem> items = (Collection) obj;
                    if (items.isEmpty()) {
                        return false;
                    }
                    // Uses key 0 of both maps; a null or empty list is left alone.
                    List<MediaItem> mediaItems = downloadedFiles.get(0);
                    if (mediaItems != null && !mediaItems.isEmpty()) {
                        mediaItems.removeAll(items);
                    }
                    List<MediaItem> mediaItemsAssociate = associateDownloadedFiles.get(0);
                    if (mediaItemsAssociate != null && !mediaItemsAssociate.isEmpty()) {
                        mediaItemsAssociate.removeAll(items);
                    }
                    break;
                }
                return false;
            default:
                return false;
        }
        // Reached only through a break, from 197892 or after a non-empty 197894 removal.
        loadDataAsync(false);
        return false;
    }
}
