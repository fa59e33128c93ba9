package com.bririrex.app.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Date;
import java.util.TimeZone;

public class FileNameRulesTest {
    @Test
    public void fileNamesSplitAsTheCallersExpect() {
        String path = "/sdcard/DCIM/app/20240102030405_60.mp4";
        assertEquals("20240102030405_60.mp4", FileUtils.getFileName(path));
        assertEquals("/sdcard/DCIM/app/20240102030405_60", FileUtils.getFileNameNoEx(path));
        assertEquals("mp4", FileUtils.getFileExtension(path));
        assertEquals("/sdcard/DCIM/app", FileUtils.getFileUrlNoName(path));
        assertEquals("thumbs_A", FileUtils.getUrlFileName("http://127.0.0.1/tmp/thumbs_A.tar"));
        assertEquals("/DCIM/MOVIE/a.mp4", FileUtils.getFilePathNoDriver("A:/DCIM/MOVIE/a.mp4"));
        assertEquals("", FileUtils.getFileExtension("/a.b/noext"));
        assertTrue(FileUtils.isVideo("x.MP4"));
        assertFalse(FileUtils.isAudio("x.mp4"));
    }

    @Test
    public void bssidFolderNameTurnsBackIntoTheBssid() {
        String bssid = "AA:bb:cc:dd:ee:0F";
        String folder = FileUtils.forceTrimFileName(bssid);
        assertEquals("AAbbccddee0F", folder);
        assertTrue(StringUtils.isAbleToWifiBssid(folder));
        assertEquals(bssid, StringUtils.toWifiBssid(folder));
        assertFalse(StringUtils.isAbleToWifiBssid("other"));
    }

    @Test
    public void stringRules() {
        assertEquals("", StringUtils.removeNull("null"));
        assertEquals("cam", StringUtils.removeDoubleQue("\"cam\""));
        assertTrue(StringUtils.isNumeric("20240102030405"));
        assertFalse(StringUtils.isNumbers("12a"));
        assertFalse(StringUtils.isAscallChars("名"));
        assertEquals("1.3", StringUtils.getOnePointNum(1.25001));
    }

    @Test
    public void timesFormatInGmtOrLocalAndDurationsAsClocks() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            long t = 1704164645000L; // 2024-01-02 03:04:05 GMT
            assertEquals("20240102030405", TimeUtils.format(t, "yyyyMMddHHmmss", false));
            assertEquals("2024-01-02 11:04:05", TimeUtils.formatFull(t, true));
            assertEquals("2024-01-02 00:00:00",
                    TimeUtils.formatFull(TimeUtils.weeHours(new Date(t), 0).getTime(), true));
        } finally {
            TimeZone.setDefault(saved);
        }
        assertEquals("01:05", TimeUtils.generateTime(65_000));
        assertEquals("1:01:05", TimeUtils.generateTime(3_665_000));
        assertEquals("61:05", TimeUtils.generateTimeMinSec(3_665_000));
        assertEquals("01:01:05", TimeUtils.formatDurationTime(3_665_000));
    }
}
