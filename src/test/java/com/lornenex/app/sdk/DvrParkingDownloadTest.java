package com.lornenex.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.lornenex.app.DvrTestSupport;
import com.lornenex.app.lib.device.service.DeviceMessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Stream;

import standin.dvr.DvrCamera;
import standin.dvr.ShadowDeviceNativeManager;

/** Behind the authorization: when the camera announces parking captures, the socket service downloads them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowDeviceNativeManager.class,
        instrumentedPackages = "com.lornenex.app.lib.device.manager")
public class DvrParkingDownloadTest {
    private DvrCamera camera;

    @Before
    public void setUp() throws Exception {
        camera = DvrTestSupport.startCamera();
        DvrTestSupport.certify(camera);
    }

    @After
    public void tearDown() throws Exception {
        camera.stop();
    }

    @Test
    public void announcedParkingCapturesAreDownloaded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the phone's storage has room (Robolectric reports none unless told)
        ShadowStatFs.registerStats(app.getExternalFilesDir(null).getParentFile().getParentFile(), 100000, 90000, 90000);
        DvrCamera.CamFile capture = camera.addFile("A:\\CARDV\\PARK\\20240102_130000_001.JPG", "2024/01/02 13:00:00",
                new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, (byte) 0xFF, (byte) 0xD9});
        DvrTestSupport.startDownloadService();
        DvrTestSupport.startSocketService();
        // the camera announces the captures once the service's push link is up
        for (int i = 0; i < 50 && !camera.received.contains("8013"); i++) {
            camera.push("3020", "30");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }

        File downloads = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File[] got = new File[1];
        DvrTestSupport.waitFor(() -> (got[0] = downloaded(downloads)) != null);
        assertEquals(capture.data.length, got[0].length());
    }

    @Test
    public void theServiceStopsWhenTheCameraDropsThePushLink() throws Exception {
        DeviceMessageService service = DvrTestSupport.startSocketService();
        // the push link is up once a pushed parking announcement reaches the app
        for (int i = 0; i < 50 && !camera.received.contains("8013"); i++) {
            camera.push("3020", "30");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        assertTrue(camera.received.contains("8013"));
        camera.stop();
        DvrTestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private static File downloaded(File dir) {
        if (dir == null || !dir.exists()) {
            return null;
        }
        try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            return files.map(java.nio.file.Path::toFile).filter(f -> f.isFile() && f.length() > 0
                    && !f.getName().endsWith(".temp")).findFirst().orElse(null);
        } catch (java.io.IOException | java.io.UncheckedIOException e) {
            return null;
        }
    }
}
