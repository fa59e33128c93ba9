package com.bririrex.app.sdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ad.AdDao;
import app.config3.AppConfigProvider;
import app.config4.VConfig;
import app.data.AlbumDao;
import app.data.VImageDao;
import app.data.VVideoDao;
import app.device.db.DeviceDao;
import app.feedback.FeedbackDao;
import app.feedback.FeedbackMsgDao;
import app.nao.ResfragProvider;
import app.nao.TrackPointDao;
import app.nao.TrackProvider;
import app.provider.dao.BoughtRatePlanDao;
import app.provider.dao.DevUserAuthorityDao;
import app.provider.dao.LocalSaveUserOptDao;
import app.provider.devuuid.DeviceUuidTable;
import app.statistics.StatisticCountTable;
import app.statistics.StatisticStatusTable;
import app.update.UpdateInfoProvider;

/** The URIs the DAOs build reach VYProvider (as the manifest registers it) and their own table. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VYProviderTest {
    /** Each DAO's URI with a column that only its own table has. */
    private static final Object[][] TABLES = {
            {DeviceDao.contentUri, "dev_uuid"},
            {AlbumDao.contentUri, "album_name"},
            {VVideoDao.contentUri, "codeRate"},
            {VImageDao.contentUri, "attachVideoName"},
            {UpdateInfoProvider.CONTENT_URI, "up_model"},
            {AppConfigProvider.CONTENT_URI, "language_tag"},
            {UserDao.CONTENT_URI, "user_login_name"},
            {ResfragProvider.storyUri, "enshrineCount"},
            {TrackProvider.trackUri, "peak_speed"},
            {TrackPointDao.CONTENT_URI, "img_loca_name"},
            {DeviceUuidTable.CONTENT_URI, "bindmac"},
            {FeedbackDao.feedbackUri, "faqLink"},
            {FeedbackMsgDao.msgUri, "interactContent"},
            {BoughtRatePlanDao.CONTENT_URI, "rateplan_simcard_iccid"},
            {AdDao.CONTENT_URI, "ad_image"},
            {LocalSaveUserOptDao.CONTENT_URI, "operate_type"},
            {DevUserAuthorityDao.CONTENT_URI, "user_nickname"},
            {StatisticCountTable.CONTENT_URI, "count"},
            {StatisticStatusTable.CONTENT_URI, "config_value"},
    };

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void eachUriReachesItsTable() {
        for (Object[] table : TABLES) {
            Uri uri = (Uri) table[0];
            String column = (String) table[1];
            ContentValues values = new ContentValues();
            values.put(column, "v");
            if (uri.equals(DeviceDao.contentUri)) {
                values.put("dev_wifi_bssid", "b");
            }
            // A table without the column refuses the row, so the insert only passes on its own table.
            resolver.insert(uri, values);

            Cursor rows = resolver.query(uri, new String[]{"_id"}, column + "=?", new String[]{"v"}, null);
            assertNotNull(uri.toString(), rows);
            assertEquals(uri.toString(), 1, rows.getCount());
            rows.moveToFirst();
            Uri item = Uri.withAppendedPath(uri, rows.getString(0));
            rows.close();

            Cursor one = resolver.query(item, new String[]{column}, null, null, null);
            assertEquals(item.toString(), 1, one.getCount());
            one.close();
        }
    }

    @Test
    public void anInsertReturnsTheUriOfTheRowTheDatabaseNumbered() {
        ContentValues values = new ContentValues();
        values.put("album_name", "a");
        resolver.insert(AlbumDao.contentUri, values);
        values.put("album_name", "b");
        Uri item = resolver.insert(AlbumDao.contentUri, values);

        Cursor row = resolver.query(item, new String[]{"album_name"}, null, null, null);
        assertEquals(item.toString(), 1, row.getCount());
        row.moveToFirst();
        assertEquals("b", row.getString(0));
        row.close();
    }

    @Test
    public void snapshotEventsOfTwoTypesAreListed() {
        // Undownloaded snapshots of types 1 and 7 in album 3, as the snapshot event list asks for them.
        for (int type : new int[]{1, 7}) {
            for (Uri uri : new Uri[]{VImageDao.contentUri, VVideoDao.contentUri}) {
                ContentValues values = new ContentValues();
                values.put("file_path", "/a/" + type + ".jpg");
                values.put("file_type", type);
                values.put("album_id", 3);
                values.put("is_deleted", 0);
                values.put("is_down_finish", 0);
                resolver.insert(uri, values);
            }
        }
        assertEquals(2, new VImageDao(RuntimeEnvironment.getApplication()).queryTopSizeByAlbumIdAndType(3, 40, new int[]{1, 7}).size());
        assertEquals(2, new VVideoDao(RuntimeEnvironment.getApplication()).queryByAlbumIdAndType(3, new int[]{1, 7}).size());
    }

    @Test
    public void configKeepsItsConnectAndDebugFlagsApart() {
        AppConfigProvider configs = new AppConfigProvider(RuntimeEnvironment.getApplication());
        VConfig config = new VConfig();
        config.autoConnect = true;
        config.enableDebug = false;
        configs.insert(config);
        VConfig stored = configs.queryAll().get(0);
        assertEquals(true, stored.autoConnect);
        assertEquals(false, stored.enableDebug);
    }

    @Test
    public void deletingATrackKeepsAnotherCameraPointsOfTheSameTime() {
        TrackPointDao points = new TrackPointDao(RuntimeEnvironment.getApplication());
        for (String camera : new String[]{"aa:aa", "bb:bb"}) {
            TrackPointData point = new TrackPointData();
            point.type = 4;
            point.time = 1700000030000L;
            point.devBssid = camera;
            points.insert(point);
        }
        // the first camera's minute-long drive, which the other camera drove at the same time
        MotionTrack drive = new MotionTrack();
        drive.devBssid = "aa:aa";
        drive.createTime = 1700000000000L;
        drive.totalTime = 60;
        new TrackProvider(RuntimeEnvironment.getApplication()).deleteTrack(drive);
        assertEquals(0, points.queryByDevice("aa:aa", 1700000000000L, 1700000060000L).size());
        assertEquals(1, points.queryByDevice("bb:bb", 1700000000000L, 1700000060000L).size());
    }

    @Test
    public void unknownUriIsRefused() {
        Uri unknown = DdpContract.contentUri.buildUpon().appendPath("push").build();
        try {
            resolver.query(unknown, null, null, null, null);
            fail("query on " + unknown);
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.insert(unknown, new ContentValues());
            fail("insert on " + unknown);
        } catch (UnsupportedOperationException expected) {
        }
        // Rows are changed through a table URI only: an item URI is refused as well.
        try {
            resolver.update(Uri.withAppendedPath(DeviceDao.contentUri, "1"), new ContentValues(), null, null);
            fail("update on an item uri");
        } catch (UnsupportedOperationException expected) {
        }
    }
}
