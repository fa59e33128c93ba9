package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import errors.CodeException;
import listeners.DownloadListener;
import standin.camera.CameraStandIn;

/** A block whose connection drops goes on from the byte it had reached, by an HTTP Range request. */
@RunWith(RobolectricTestRunner.class)
public class FwDownloaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private CameraStandIn camera;

    @After
    public void stop() {
        camera.stop();
    }

    @Test
    public void goesOnFromWhereTheConnectionDropped() throws Exception {
        camera = new CameraStandIn(tmp.newFolder("sd"), "probe").start();
        File rec = camera.state.recordings.record(new Date(), 50, 2000);
        File local = new File(tmp.newFolder("phone"), rec.getName());
        final String[] saved = new String[1];

        FwDownloader downloader = new FwDownloader("http://127.0.0.1:" + camera.httpPort() + "/" + rec.getName(), local, 1);
        camera.state.recordings.dropNextAfter(30000);
        downloader.start(new DownloadListener() {
            public void onProgress(long bytes) {
            }

            public void onSuccess(String path) {
                saved[0] = path;
            }

            public void onError(CodeException error) {
            }

            public boolean isCancelled() {
                return false;
            }
        });

        assertEquals(local.getCanonicalPath(), saved[0]);
        assertArrayEquals(Files.readAllBytes(rec.toPath()), Files.readAllBytes(local.toPath()));
        // the size probe, the request that dropped, and the one that went on from there
        assertEquals(java.util.Arrays.asList("", "bytes=0-99999", "bytes=30000-99999"), camera.state.recordings.ranges);
    }
}
