package com.lornenex.app.lib.parse.control.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Opens the track database (GPS, attitude, OBD and speed samples of videos).
 */
public class TrackSQLiteHelper extends DaoMaster.DevOpenHelper {
    public TrackSQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }
}
