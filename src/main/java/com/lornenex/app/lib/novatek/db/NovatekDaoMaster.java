package com.lornenex.app.lib.novatek.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO of the camera command table "lornenex" (action name to command code).
 */
public class NovatekDaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        WiFiCommandDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        WiFiCommandDao.dropTable(db, ifExists);
    }

    public NovatekDaoMaster(SQLiteDatabase db) {
        this(new StandardDatabase(db));
    }

    public NovatekDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(WiFiCommandDao.class);
    }

    public NovatekDaoSession newSession() {
        return new NovatekDaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public NovatekDaoSession newSession(IdentityScopeType type) {
        return new NovatekDaoSession(db, type, daoConfigMap);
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

}
