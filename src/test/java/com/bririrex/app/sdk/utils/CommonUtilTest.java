package com.bririrex.app.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CommonUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static byte[] tar(String name, String content) throws Exception {
        byte[] data = content.getBytes(StandardCharsets.UTF_8);
        byte[] header = new byte[512];
        System.arraycopy(name.getBytes(StandardCharsets.UTF_8), 0, header, 0, name.length());
        byte[] size = String.format("%011o", data.length).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(size, 0, header, 124, size.length);
        header[156] = '0';
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header);
        out.write(data);
        out.write(new byte[(512 - data.length % 512) % 512 + 1024]);
        return out.toByteArray();
    }

    @Test
    public void unTarAndUnTarGzUnpackAndDeleteTheArchiveWhenAsked() throws Exception {
        File tarFile = tmp.newFile("t.tar");
        Files.write(tarFile.toPath(), tar("20240102/a.jpg", "thumb"));
        File dest = tmp.newFolder("out");
        assertTrue(CommonUtil.unTar(tarFile.getPath(), dest.getPath(), false));
        assertEquals("thumb", new String(Files.readAllBytes(new File(dest, "20240102/a.jpg").toPath()), StandardCharsets.UTF_8));
        assertTrue(tarFile.exists());

        File gz = tmp.newFile("t.tar.gz");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write(tar("b.txt", "gps"));
        }
        assertTrue(CommonUtil.doUnTarGz(gz.getPath(), dest.getPath(), true));
        assertTrue(new File(dest, "b.txt").exists());
        assertFalse(gz.exists());
        // a gzip is not a plain tar
        Files.write(gz.toPath(), new byte[]{31, -117, 8, 0});
        assertFalse(CommonUtil.unTar(gz.getPath(), dest.getPath(), false));
    }

    @Test
    public void versionsCompareByNumberPerPart() {
        assertTrue(CommonUtil.versionCompare("3.0.10.0", "3.0.2.0") > 0);
        assertEquals(0, CommonUtil.versionCompare("3.0.2", "3.0.2.0"));
        assertTrue(CommonUtil.versionCompare("2.9", "3.0.2.0") < 0);
    }
}
