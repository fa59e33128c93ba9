package com.bririrex.app.sdk.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.media.MediaItem;
import app.status.StorageManager;

/**
 * Moves of the app's media folders, and deletes of album files the system's media store holds.
 */
public class FileOptUtils {

    /**
     * Asks the system (Android 11 and later) to delete the files of the items from the media
     * store; the user confirms, and the activity gets requestCode back (RESULT_OK when deleted).
     */
    public static void deleletFilesByMedia(Activity activity, int requestCode, List<MediaItem> items) {
        List<Uri> uris = new ArrayList<>();
        Uri files = MediaStore.Files.getContentUri("external");
        for (MediaItem item : items) {
            try (Cursor cursor = activity.getContentResolver().query(files, new String[]{MediaStore.MediaColumns._ID},
                    MediaStore.MediaColumns.DATA + "=?", new String[]{item.path}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    uris.add(ContentUris.withAppendedId(files, cursor.getLong(0)));
                }
            }
        }
        if (uris.isEmpty()) {
            return;
        }
        PendingIntent request = MediaStore.createDeleteRequest(activity.getContentResolver(), uris);
        try {
            activity.startIntentSenderForResult(request.getIntentSender(), requestCode, null, 0, 0, 0);
        } catch (Exception e) {
            VLog.e("FileOptUtils", e);
        }
    }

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
