package com.bririrex.app.ui.service;

import android.content.Context;
import android.database.Cursor;

import app.device.db.DeviceDao;

/**
 * Opens the app database through its provider at start, so that creating or upgrading it runs
 * before the services read their tables.
 */
public class DatabaseService {

    public static void init(Context context) {
        Cursor cursor = context.getContentResolver().query(DeviceDao.contentUri, new String[]{"count(*)"}, null, null, null);
        if (cursor != null) {
            cursor.close();
        }
    }
}
