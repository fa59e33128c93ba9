package com.bririrex.app.sdk.provider;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import app.config4.VConfig;
import app.core.AppServices;
import app.device2.DeviceManager2;
import app.device3.PhoneManager;
import app.download2.MediaScanManager;
import app.media.ImageItem;
import app.media.VideoItem;
import app.status.StorageManager;

/** Files the media scan finds in a camera's folders come back from the tables the album reads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaScanAlbumTest {

    private static void write(String dir, String name) throws IOException {
        new File(dir).mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(new byte[4096]);
        out.close();
    }

    @Test
    public void scannedVideoAndPhotoAreReadBackByTheAlbum() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppServices services = AppServices.getInstance();
        services.context = context;
        services.phoneManager = new PhoneManager(context);
        new StorageManager(services.phoneManager, context).updateStoragePaths();
        // The app's folders, as the phone manager's start makes them.
        services.phoneManager.setConfigStore(new VConfig());
        services.phoneManager.storageManager.init();
        services.deviceManager = new DeviceManager2(context);
        MediaScanManager scan = new MediaScanManager(context);
        services.mediaScanManager = scan;

        // A camera's package folders, as the download leaves them.
        write(StorageManager.getPackageDir("001122334466", 1), "20240101120000_0060.mp4");
        write(StorageManager.getPackageDir("001122334466", 0), "N_20240101120005.jpg");

        scan.onRelease();
        scan.onStart3();

        // The album's video folder and photo folder (AlbumListDisplay / AlbumThumbActivity).
        List<VideoItem> videos = scan.videoDao.queryAll();
        assertEquals(1, videos.size());
        assertEquals("20240101120000_0060.mp4", videos.get(0).name);
        assertEquals(60000, videos.get(0).duration);
        List<ImageItem> photos = scan.imageDao.queryByType(new int[]{0});
        assertEquals(1, photos.size());
        assertEquals(1, photos.get(0).type);
        assertEquals(4096, photos.get(0).fileSize);
    }

    @Test
    public void theMainPackageGetsItsFoldersWithoutASuffix() {
        Context context = RuntimeEnvironment.getApplication();
        File files = new File(context.getExternalFilesDir(null).getParentFile().getParentFile(), "com.bririrex.vcameraclient/files");
        new StorageManager(null, new ContextWrapper(context) {
            @Override
            public File getExternalFilesDir(String type) {
                return files;
            }
        }).updateStoragePaths();

        assertEquals(files.getPath() + "/", StorageManager.appRoot);
        assertEquals(StorageManager.dataRoot + "/DCIM/", StorageManager.dcimAppDir);
        new StorageManager(null, context).updateStoragePaths();
    }
}
