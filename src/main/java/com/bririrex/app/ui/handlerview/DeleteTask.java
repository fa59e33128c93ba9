/*
 * Runs a batch delete of the owner's selected files in the background and reports success to the
 * owner. doPre shows the progress dialog and copies selectedFiles into pendingSet before
 * doBackground runs. A cloud album deletes remotely by id; otherwise the local data manager
 * deletes pendingSet and reports progress through ProgressCallback. Only a nonzero remote result
 * yields -1, which doPost turns into a failed finish.
 */
package com.bririrex.app.ui.handlerview;

import com.cam.pelnoren_app.R;
import com.bririrex.app.sdk.utils.bean.VTask;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.core.AppServices;
import app.media.MediaItem;

/**
 * 批量删除任务
 *
 */
class DeleteTask extends VTask<Void, Integer> {

    final AlbumListDisplay owner;
    HashSet<MediaItem> pendingSet;

    DeleteTask(AlbumListDisplay owner) {
        this.owner = owner;
    }

    @Override
    protected void doPre() {
        owner.showDownloadDialog(MessageFormat.format(owner.getString(R.string.dialog_operate_file_des),
            owner.getString(R.string.dialog_operate_file_delete)));
        // The copy fixes the total that ProgressCallback divides by, even if the owner's selection
        // changes later.
        pendingSet = new HashSet<MediaItem>();
        pendingSet.addAll(owner.selectedFiles);
    }

    @Override
    protected Integer doBackground(Void params) {
        if (owner.isFromCloudAlbum) {
            List<Integer> idList = new ArrayList<Integer>();
            // The cloud branch reads owner.selectedFiles directly, not the pendingSet copy.
            for (MediaItem item : owner.selectedFiles) {
                idList.add(item.id);
            }
            int rg = AppServices.getInstance().vodManager.deleteRemoteEvents(idList);
            if (rg != 0) {
                return -1;
            }
        } else {
            owner.dataManager.deleteEntitiesWithCallback(pendingSet, new ProgressCallback(DeleteTask.this));
        }
        return 0;
    }

    @Override
    protected void doPost(Integer result) {
        owner.onDeleteFinished(result == 0);
    }
}
