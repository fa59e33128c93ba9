package com.bririrex.app.sdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.device.Device;
import app.device.db.DeviceDao;
import app.feedback.FeedbackMsgDao;

/** An install from before the added columns and tables is brought up to date when the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DatabaseUpgradeTest {

    @Test
    public void oldDatabaseGetsTheNewTablesAndColumnsAndKeepsItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        // Version 1 of ddp.db: the device table as first shipped, with one camera, and no feedback tables.
        SQLiteOpenHelper old = new SQLiteOpenHelper(context, "ddp.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE vdev (_id INTEGER PRIMARY KEY AUTOINCREMENT, logon_name VARCHAR,"
                        + " logon_pwd VARCHAR, version VARCHAR, dev_uuid VARCHAR NOT NULL, p2p_uuid VARCHAR,"
                        + " dev_name VARCHAR, ip_addr VARCHAR, dev_type TINYINT, dev_wifi_bssid VARCHAR,"
                        + " dev_wifi_ssid VARCHAR, dev_wifi_pwd VARCHAR, lastAccessDate BIGINT, mfgr VARCHAR,"
                        + " model VARCHAR, dev_update_url VARCHAR, mac_addr VARCHAR)");
                db.execSQL("INSERT INTO vdev (dev_uuid, dev_wifi_bssid, dev_wifi_ssid) VALUES (?, ?, ?)",
                        new Object[]{"uuid-1", "00:11:22:33:44:55", "CAM_OLD"});
                db.execSQL("CREATE TABLE valbum (_id INTEGER PRIMARY KEY AUTOINCREMENT, album_name VARCHAR,"
                        + " device_name VARCHAR, create_date BIGINT)");
                db.execSQL("CREATE TABLE vvideo (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_path VARCHAR,"
                        + " file_size BIGINT, file_type TINYINT, album_id TINYINT, new TINYINT, fave TINYINT,"
                        + " is_deleted TINYINT, is_down_finish TINYINT, location VARCHAR, longitude VARCHAR,"
                        + " latitude VARCHAR, create_date BIGINT, codeRate TINYINT)");
                db.execSQL("CREATE TABLE vimage (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_path VARCHAR,"
                        + " file_size BIGINT, file_type TINYINT, album_id TINYINT, is_new TINYINT, fave TINYINT,"
                        + " is_deleted TINYINT, is_down_finish TINYINT, location VARCHAR, longitude VARCHAR,"
                        + " latitude VARCHAR, create_date BIGINT, attachVideoName VARCHAR)");
                db.execSQL("CREATE TABLE vupdate (_id INTEGER PRIMARY KEY AUTOINCREMENT, up_model VARCHAR,"
                        + " up_version VARCHAR, download_url VARCHAR, md5_code VARCHAR)");
                db.execSQL("CREATE TABLE vconfig (_id INTEGER PRIMARY KEY AUTOINCREMENT, language_tag VARCHAR,"
                        + " country_tag VARCHAR, is_auto_down TINYINT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        old.getWritableDatabase().close();
        old.close();

        // The app opens it through the provider: the camera is read with the columns added since.
        Device device = new DeviceDao(context).queryByBssid("00:11:22:33:44:55");
        assertNotNull(device);
        assertEquals("uuid-1", device.devUuid);
        assertEquals("CAM_OLD", device.ssid);

        // The tables that did not exist are there.
        assertTrue(new FeedbackMsgDao(context).queryAll().isEmpty());

        SQLiteDatabase db = new DdpDatabaseHelper(context).getReadableDatabase();
        assertEquals(75, db.getVersion());
        Cursor columns = db.rawQuery("SELECT * FROM vvideo LIMIT 0", null);
        assertTrue(columns.getColumnIndex("obtain_thumburl") >= 0);
        columns.close();
    }
}
