package com.lornenex.app.lib.parse.control.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1) of the track database "video_track_db".
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        AccSpeedInfoDao.createTable(db, ifNotExists);
        GPSInfoDao.createTable(db, ifNotExists);
        M7VideoFileDao.createTable(db, ifNotExists);
        OBDInfoDao.createTable(db, ifNotExists);
        PoseInfoDao.createTable(db, ifNotExists);
        VideoParseStateInfoDao.createTable(db, ifNotExists);
        VideoTrackInfoDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        AccSpeedInfoDao.dropTable(db, ifExists);
        GPSInfoDao.dropTable(db, ifExists);
        M7VideoFileDao.dropTable(db, ifExists);
        OBDInfoDao.dropTable(db, ifExists);
        PoseInfoDao.dropTable(db, ifExists);
        VideoParseStateInfoDao.dropTable(db, ifExists);
        VideoTrackInfoDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(AccSpeedInfoDao.class);
        registerDaoClass(GPSInfoDao.class);
        registerDaoClass(M7VideoFileDao.class);
        registerDaoClass(OBDInfoDao.class);
        registerDaoClass(PoseInfoDao.class);
        registerDaoClass(VideoParseStateInfoDao.class);
        registerDaoClass(VideoTrackInfoDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /** Calls createAllTables on a new database. */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            createAllTables(db, false);
        }
    }

    /** Drops and re-creates all tables on a schema upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }

        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            dropAllTables(db, true);
            onCreate(db);
        }
    }

}
