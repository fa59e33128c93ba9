package com.lornenex.app.lib.device.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.device.module.DeviceVersionInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DEVICE_VERSION_INFO".
 */
public class DeviceVersionInfoDao extends AbstractDao<DeviceVersionInfo, String> {

    public static final String TABLENAME = "DEVICE_VERSION_INFO";

    /**
     * Properties of entity DeviceVersionInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Mac = new Property(0, String.class, "mac", true, "MAC");
        public final static Property VersionCode = new Property(1, int.class, "versionCode", false, "VERSION_CODE");
        public final static Property OldVersionCode = new Property(2, int.class, "oldVersionCode", false, "OLD_VERSION_CODE");
        public final static Property DownloadUrl = new Property(3, String.class, "downloadUrl", false, "DOWNLOAD_URL");
        public final static Property FileCode = new Property(4, String.class, "fileCode", false, "FILE_CODE");
        public final static Property IsIgnore = new Property(5, int.class, "isIgnore", false, "IS_IGNORE");
    }

    public DeviceVersionInfoDao(DaoConfig config) {
        super(config);
    }

    public DeviceVersionInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE_VERSION_INFO\" (" + //
                "\"MAC\" TEXT PRIMARY KEY ," + // 0: mac
                "\"VERSION_CODE\" INTEGER NOT NULL ," + // 1: versionCode
                "\"OLD_VERSION_CODE\" INTEGER NOT NULL ," + // 2: oldVersionCode
                "\"DOWNLOAD_URL\" TEXT ," + // 3: downloadUrl
                "\"FILE_CODE\" TEXT ," + // 4: fileCode
                "\"IS_IGNORE\" INTEGER NOT NULL);"); // 5: isIgnore
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE_VERSION_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceVersionInfo entity) {
        stmt.clearBindings();
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(1, mac);
        }
        stmt.bindLong(2, entity.getVersionCode());
        stmt.bindLong(3, entity.getOldVersionCode());
        String downloadUrl = entity.getDownloadUrl();
        if (downloadUrl != null) {
            stmt.bindString(4, downloadUrl);
        }
        String fileCode = entity.getFileCode();
        if (fileCode != null) {
            stmt.bindString(5, fileCode);
        }
        stmt.bindLong(6, entity.getIsIgnore());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceVersionInfo entity) {
        stmt.clearBindings();
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(1, mac);
        }
        stmt.bindLong(2, entity.getVersionCode());
        stmt.bindLong(3, entity.getOldVersionCode());
        String downloadUrl = entity.getDownloadUrl();
        if (downloadUrl != null) {
            stmt.bindString(4, downloadUrl);
        }
        String fileCode = entity.getFileCode();
        if (fileCode != null) {
            stmt.bindString(5, fileCode);
        }
        stmt.bindLong(6, entity.getIsIgnore());
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public DeviceVersionInfo readEntity(Cursor cursor, int offset) {
        DeviceVersionInfo entity = new DeviceVersionInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0),
            cursor.getInt(offset + 1),
            cursor.getInt(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.getInt(offset + 5)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DeviceVersionInfo entity, int offset) {
        entity.setMac(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setVersionCode(cursor.getInt(offset + 1));
        entity.setOldVersionCode(cursor.getInt(offset + 2));
        entity.setDownloadUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setFileCode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIsIgnore(cursor.getInt(offset + 5));
     }

    @Override
    protected final String updateKeyAfterInsert(DeviceVersionInfo entity, long rowId) {
        return entity.getMac();
    }

    @Override
    public String getKey(DeviceVersionInfo entity) {
        if(entity != null) {
            return entity.getMac();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DeviceVersionInfo entity) {
        return entity.getMac() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
