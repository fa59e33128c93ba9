package settings;

import com.bririrex.app.sdk.utils.FileUtils;

import java.io.File;

import app.status.StorageManager;

/**
 * Removes what an earlier run left in the temporary compress folder (videos transcoded for
 * sharing).
 */
public class CacheCleaner {

    public static void clean() {
        clean(true);
    }

    /**
     * @param recreate whether the emptied folder is made again at once
     */
    public static void clean(boolean recreate) {
        FileUtils.DeleteFolder(StorageManager.compressDir, null);
        if (recreate) {
            new File(StorageManager.compressDir).mkdirs();
        }
    }
}
