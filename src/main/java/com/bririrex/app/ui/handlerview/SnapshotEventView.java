/*
 * Album list view that reloads when the media scan manager reports changes, listening for messages
 * 197892 and 197894 from readIntentArgs until refresh unregisters it. On 197892 it just reloads.
 * On 197894 it removes the given MediaItems from the key-1 lists of downloadedFiles and
 * associateDownloadedFiles, then reloads. A null or empty collection is ignored.
 */
package com.bririrex.app.ui.handlerview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;

import app.core.AppServices;
import app.media.MediaItem;

import java.util.Collection;
import java.util.List;

public class SnapshotEventView extends AlbumListDisplay {

    public SnapshotEventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SnapshotEventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SnapshotEventView(Context context) {
        super(context);
    }

    @Override
    public void refresh(){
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
        switch (what) {
            case 197892:
                break;
            case 197894:
                if (obj != null) {
                    Collection<MediaItem> items = (Collection) obj;
                    if (items.isEmpty()) {
                        return false;
                    }
                    List<MediaItem> mediaItems = downloadedFiles.get(1);
                    // A missing or empty list is skipped, so no null list is dereferenced.
                    if (mediaItems != null && !mediaItems.isEmpty()) {
                        mediaItems.removeAll(items);
                    }
                    List<MediaItem> mediaItemsAssociate = associateDownloadedFiles.get(1);
                    if (mediaItemsAssociate != null && !mediaItemsAssociate.isEmpty()) {
                        mediaItemsAssociate.removeAll(items);
                    }
                    break;
                }
                return false;
            default:
                return false;
        }
        // Reached only through a break, from 197892 or after a non-empty removal.
        loadDataAsync(false);
        return false;
    }
}
