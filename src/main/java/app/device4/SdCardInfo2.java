/*
 * Reads free space under the data root from StatFs and, when an instance is built, starts a
 * background walk of the app root directory. A static flag keeps a second walk from starting while
 * one is pending, and clears once the walk ends.
 */
package app.device4;

import android.os.StatFs;

import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;
import com.bririrex.app.sdk.utils.VThreadPool;

import java.io.File;

import app.status.StorageManager;

/**
 * SD卡状态信息
 */
public class SdCardInfo2 {
    private long availableBytes;
    private static boolean initScheduled;
    
    public SdCardInfo2(){
        readStats();
        startSpaceScan();
    }
    
    private void readStats() {
        try {
            // On any failure availableBytes keeps its last value, which is 0 for a fresh instance.
            StatFs fs = new StatFs(StorageManager.dataRoot);
            long blockCount = fs.getBlockCount();
            long availBlocks = fs.getAvailableBlocks();
            long blockSize = fs.getBlockSize();
            // Free bytes are available blocks times block size, e.g. 1,000 blocks of 4,096 bytes
            // give 4,096,000.
            availableBytes = availBlocks * blockSize;

        } catch (Exception e) {
            VLog.e("SDCardInfo", e);
        }
    }

    public long getAvailableBytes() {
        return availableBytes;
    }

    /**
     * 空间检查
     */
    public boolean hasEnoughSpace(long minSpacedWanted) {
        refreshStats();
        // Whole megabytes come from two divisions by 1024, e.g. 5,242,880 bytes gives 5; the
        // result is true when the argument is 5 or more.
        return minSpacedWanted >= getAvailableBytes() / 1024 / 1024;
    }

    /**
     * 强制刷新存储状态
     */
    public void refreshStats() {
        readStats();
    }

    /**
     * 异步扫描应用数据存储占用空间
     */
    private static void startSpaceScan(){
        // A later instance built while a walk is still pending does not start another one.
        if(initScheduled){
            return;
        }
        initScheduled = true;
        VThreadPool.start(new VRunnable("statis_app_store_space_thread") {
            @Override
            public void vrun() {
                File f = new File(StorageManager.appRoot);
                if(!f.exists()){
                    // The root is created if it is absent, so the size walk has a directory to
                    // visit.
                    f.mkdirs();
                }
                FileUtils.getFileSize(f);
                initScheduled = false;
            }
        });
    }
}
