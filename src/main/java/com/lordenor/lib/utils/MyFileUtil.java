/*
 * Static helpers that move media files between app-private storage, the shared MediaStore
 * collections and other apps. A name ending in "jpg" picks the image branch, and shareFile also
 * accepts "png"; every other name is treated as video. Each copy loop moves 4096-byte chunks until
 * read reports end of stream. copyPrivateToDICM rethrows copy failures. moveFile and uriToFile
 * instead return "" and delete the partial target. getUriFromDisplayName turns a display name into
 * a content URI, which deleteFileUsingDisplayName then deletes.
 */
package com.lordenor.lib.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.lordenor.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class MyFileUtil {
    private static final String TAG = "MyFileUtil";

    /**
     * Copies a private file into DCIM/<user>/<type> through MediaStore. Only names ending in "jpg"
     * go to the Images collection; every other name goes to Video. Example: user "a" and type "b"
     * give the relative path "DCIM/a/b". A failed copy removes the entry and throws, so the caller
     * keeps its source.
     */
    public static String copyPrivateToDICM(Context context, String sourcePath, String newFileName, String user, String type) throws IOException {
        Log.d("MyFileUtil", sourcePath + "," + newFileName);
        // The suffix is tested on the new name, not the source path. So "a.JPG" is an image, but
        // "a.jpeg" ends in "peg" and goes to Video.
        boolean isImg = newFileName.toLowerCase().endsWith("jpg");
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, newFileName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, isImg ? "image/*" : "video/*");
        contentValues.put(MediaStore.MediaColumns.TITLE, newFileName);
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + user + File.separator + type);
        Uri collectionUri = isImg ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = context.getContentResolver();
        // The entry is created before any bytes exist, so it must be removed on failure. A null
        // result means the insert failed, and then nothing is written.
        Uri uri = resolver.insert(collectionUri, contentValues);
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(new File(sourcePath));
            // With a null uri the output stream stays null and the copy loop is skipped entirely.
            if (uri != null) {
                outputStream = resolver.openOutputStream(uri);
            }
            if (outputStream != null) {
                int len;
                byte[] bytes = new byte[4096];
                while ((len = inputStream.read(bytes)) != -1) {
                    // Only len bytes are valid, since the last chunk is usually shorter than 4096.
                    outputStream.write(bytes, 0, len);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Deleting the half-written entry keeps an empty or truncated item out of the shared
            // collection.
            if (uri != null) resolver.delete(uri, null, null);
            throw e;
        } finally {
            // Close failures are only logged and do not change the returned value.
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // This is the path part of the content URI, for example "/external/images/media/<id>", not
        // a filesystem path.
        return uri.getPath();
    }

    /**
     * Queries the chosen collection for rows whose DISPLAY_NAME matches under LIKE and returns a
     * content URI for the first row's _ID, or null. No wildcards are added, so the whole name must
     * match, but % or _ inside displayName act as wildcards.
     */
    public static Uri getUriFromDisplayName(Context context, String displayName, boolean isImg) {
        String[] projection = new String[]{MediaStore.Images.Media._ID};
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(isImg ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?", new String[]{displayName}, null);

        // 拿到第一条
        cursor.moveToFirst();
        // With zero rows moveToFirst fails harmlessly, and this check sends control to the branch
        // that returns null.
        if (cursor.getCount() > 0) {
            int idColumn = cursor.getColumnIndex(projection[0]);
            long id = cursor.getLong(idColumn);
            cursor.close();
            return Uri.parse((isImg ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() : MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) + "/" + id);
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * Returns false when no row matches. Otherwise it returns true once delete returns, without
     * checking how many rows were removed. A SecurityException from the resolver reaches the
     * caller.
     */
    public static boolean deleteFileUsingDisplayName(Context context, String displayName, boolean isImg) throws SecurityException {
        Uri uri = getUriFromDisplayName(context, displayName, isImg);
        if (uri != null) {
            ContentResolver contentResolver = context.getContentResolver();
            try {
                // The id-specific URI is narrowed again by an exact DISPLAY_NAME match.
                contentResolver.delete(uri, MediaStore.MediaColumns.DISPLAY_NAME + "=?", new String[]{displayName});
            } catch (Exception e) {
                throw e;
            }
            return true;
        } else {
            return false;
        }
    }

    // 移动至新地址
    public static String moveFile(File file, String newPath) {
        // The target keeps the source name: newPath "/sdcard/x" and file "a.mp4" give
        // "/sdcard/x/a.mp4", and File joins the leading "/" into the child path.
        File newFile = new File(newPath, "/" + file.getName());
        File dirs = newFile.getParentFile();
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
        // An existing target counts as already moved. The source is deleted and the existing file
        // returned without comparing contents.
        if (newFile.exists()) {
            file.delete();
            return newFile.getAbsolutePath();
        }

        FileInputStream fileInputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            newFile.createNewFile();
            fileInputStream = new FileInputStream(file);
            fileOutputStream = new FileOutputStream(newFile);
            FileChannel inputChannel = fileInputStream.getChannel();
            FileChannel outputChannel = fileOutputStream.getChannel();
            ByteBuffer byteBuffer = ByteBuffer.allocate(4096);
            while (inputChannel.read(byteBuffer) != -1) {
                // flip exposes the bytes just read for writing, and clear resets the buffer for
                // the next read.
                byteBuffer.flip();
                outputChannel.write(byteBuffer);
                byteBuffer.clear();
            }
            fileOutputStream.flush();
            inputChannel.close();
            outputChannel.close();
            // The source is removed only after the whole copy finished without an IOException.
            file.delete();
        } catch (IOException e) {
            e.printStackTrace();
            // The partial target is removed and the source kept; "" tells the caller the move
            // failed.
            newFile.delete();
            return "";
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A close failure also yields "", since a return inside finally replaces the
                // normal result.
                return "";
            }
        }
        return newFile.getAbsolutePath();
    }

    // 分享
    public static void shareFile(String filePath, Activity activity) {
        File file = new File(filePath);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        boolean isImg = filePath.toLowerCase().endsWith("jpg") || filePath.toLowerCase().endsWith("png");
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType(isImg ? "image/*" : "video/*");
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        Intent shareIntent = Intent.createChooser(sendIntent, activity.getString(R.string.alert_share));
        activity.startActivity(shareIntent);
    }

    // 拷贝 uri 内容到临时文件
    public static String uriToFile(Context context, Uri uri, String fileName) {
        boolean isImg = fileName.toLowerCase().endsWith("jpg");
        // The copy goes to <external files>/Pictures/temp or Movies/temp, chosen by the "jpg"
        // suffix of fileName.
        File file = isImg ? new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "/temp/" + fileName) : new File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "/temp/" + fileName);
        File dirs = file.getParentFile();
        if (!dirs.exists()) {
            dirs.mkdirs();
        }

        // An existing file with this name is returned as is, so a repeated name reuses earlier
        // content instead of copying again.
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            file.createNewFile();
            inputStream = context.getContentResolver().openInputStream(uri);
            outputStream = new FileOutputStream(file);
            byte[] buff = new byte[4096];
            int n = 0;
            while ((n = inputStream.read(buff)) != -1) {
                outputStream.write(buff, 0, n);
            }
        } catch (IOException e) {
            // The partial file is removed and "" signals failure to the caller.
            file.delete();
            return "";
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        }
        return file.getAbsolutePath();
    }
}
