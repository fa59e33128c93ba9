package com.lornenex.app.lib.device.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1) of the device database "lornenex.db".
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        DeviceFileInfoDao.createTable(db, ifNotExists);
        DeviceInfoDao.createTable(db, ifNotExists);
        FWVersionInfoDao.createTable(db, ifNotExists);
        FilePageInfoDao.createTable(db, ifNotExists);
        GroupInfoDao.createTable(db, ifNotExists);
        QueryLogDao.createTable(db, ifNotExists);
        DeviceManagerInfoDao.createTable(db, ifNotExists);
        DeviceVersionInfoDao.createTable(db, ifNotExists);
        DeviceWiFiInfoDao.createTable(db, ifNotExists);
        DvrInfoCmdInfoDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        DeviceFileInfoDao.dropTable(db, ifExists);
        DeviceInfoDao.dropTable(db, ifExists);
        FWVersionInfoDao.dropTable(db, ifExists);
        FilePageInfoDao.dropTable(db, ifExists);
        GroupInfoDao.dropTable(db, ifExists);
        QueryLogDao.dropTable(db, ifExists);
        DeviceManagerInfoDao.dropTable(db, ifExists);
        DeviceVersionInfoDao.dropTable(db, ifExists);
        DeviceWiFiInfoDao.dropTable(db, ifExists);
        DvrInfoCmdInfoDao.dropTable(db, ifExists);
    }

    public DaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(DeviceFileInfoDao.class);
        registerDaoClass(DeviceInfoDao.class);
        registerDaoClass(FWVersionInfoDao.class);
        registerDaoClass(FilePageInfoDao.class);
        registerDaoClass(GroupInfoDao.class);
        registerDaoClass(QueryLogDao.class);
        registerDaoClass(DeviceManagerInfoDao.class);
        registerDaoClass(DeviceVersionInfoDao.class);
        registerDaoClass(DeviceWiFiInfoDao.class);
        registerDaoClass(DvrInfoCmdInfoDao.class);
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
