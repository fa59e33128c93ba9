package com.bririrex.app.sdk.utils;

import java.io.File;

import app.status.StorageManager;

/**
 * Moves of the app's media folders.
 */
public class FileOptUtils {

    /**
     * Media kept by older versions under the app's data folder (image/ and video/ package
     * folders) is moved into the DCIM folders the album scans. A package folder already in DCIM
     * is left as it is.
     */
    public static void moveOldFolderToDCIM() {
        moveChildren(StorageManager.dataImageDir, StorageManager.dcimImageDir);
        moveChildren(StorageManager.dataAltImageDir, StorageManager.dcimVideoDir);
    }

    private static void moveChildren(String fromDir, String toDir) {
        File from = new File(fromDir);
        File to = new File(toDir);
        if (from.equals(to)) {
            return;
        }
        File[] children = from.listFiles();
        if (children == null) {
            return;
        }
        to.mkdirs();
        for (File child : children) {
            File target = new File(to, child.getName());
            if (!target.exists() && !child.renameTo(target)) {
                VLog.w("FileOptUtils", "move failed: " + child);
            }
        }
    }
}
