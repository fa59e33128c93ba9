package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.Device;
import app.update2.UpdateInfo;
import app.update3.UpdateManager;
import errors.CodeException;
import listeners.UploadCallback;
import standin.cloud.CloudUpdates;

/** The update check against the cloud, the package's download and its upload to the camera. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    private Stage stage;
    private UpdateManager updates;
    private Device camera;

    @Before
    public void setUp() throws Exception {
        stage = new Stage();
        updates = stage.app.fileManager;
        camera = stage.addCamera("12345678");
        // the check the app made on its own when the network came up has ended
        stage.waitFor(() -> !updates.checking, 5_000);
    }

    @After
    public void tearDown() {
        stage.close();
    }

    @Test
    public void aNewerFirmwareIsDownloadedAndSentToTheCamera() throws Exception {
        CloudUpdates.Release release = stage.cloud.updates.publish(camera.model, "v1.0.3.0", 100_000);
        updates.checkVersion(true);
        assertTrue(stage.waitFor(() -> {
            UpdateInfo info = updates.updateDao.queryByModel(camera.model);
            return info != null && info.isDownload;
        }, 10_000));

        final boolean[] sent = new boolean[1];
        updates.uploadDeviceFw(camera, new Upload() {
            @Override
            public void onSuccess(String path) {
                sent[0] = true;
            }
        });
        assertTrue(stage.waitFor(() -> sent[0], 10_000));
        assertEquals("v1.0.3.0", stage.camera.state.version);
        assertEquals(release.bytes.length, stage.camera.state.maintenance.received.length());
    }

    @Test
    public void aCorruptPackageIsNotSent() throws Exception {
        stage.cloud.updates.publish(camera.model, "v1.0.3.0", 100_000);
        updates.checkVersion(true);
        assertTrue(stage.waitFor(() -> updates.updateDao.queryByModel(camera.model) != null
                && updates.updateDao.queryByModel(camera.model).isDownload, 10_000));
        UpdateInfo info = updates.updateDao.queryByModel(camera.model);
        java.nio.file.Files.write(new java.io.File(info.localFilePath).toPath(), new byte[]{1, 2, 3});

        final boolean[] failed = new boolean[1];
        updates.uploadDeviceFw(camera, new Upload() {
            @Override
            public void onError(CodeException error) {
                failed[0] = true;
            }
        });
        assertTrue(stage.waitFor(() -> failed[0], 5_000));
        assertFalse(stage.camera.state.version.equals("v1.0.3.0"));
    }

    private abstract static class Upload implements UploadCallback {
        @Override
        public void onStart(long size) {
        }

        @Override
        public void onProgress(long bytes) {
        }

        @Override
        public void onSuccess(String path) {
        }

        @Override
        public void onError(CodeException error) {
        }
    }
}
