package com.lornenex.app.lib.device.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.device.module.DeviceWiFiInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DEVICE_WI_FI_INFO".
 */
public class DeviceWiFiInfoDao extends AbstractDao<DeviceWiFiInfo, Long> {

    public static final String TABLENAME = "DEVICE_WI_FI_INFO";

    /**
     * Properties of entity DeviceWiFiInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Time = new Property(0, long.class, "time", true, "TIME");
        public final static Property Ssid = new Property(1, String.class, "ssid", false, "SSID");
        public final static Property Password = new Property(2, String.class, "password", false, "PASSWORD");
    }

    public DeviceWiFiInfoDao(DaoConfig config) {
        super(config);
    }

    public DeviceWiFiInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE_WI_FI_INFO\" (" + //
                "\"TIME\" INTEGER PRIMARY KEY NOT NULL ," + // 0: time
                "\"SSID\" TEXT ," + // 1: ssid
                "\"PASSWORD\" TEXT);"); // 2: password
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE_WI_FI_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceWiFiInfo entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getTime());
        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(2, ssid);
        }
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceWiFiInfo entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getTime());
        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(2, ssid);
        }
        String password = entity.getPassword();
        if (password != null) {
            stmt.bindString(3, password);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DeviceWiFiInfo readEntity(Cursor cursor, int offset) {
        DeviceWiFiInfo entity = new DeviceWiFiInfo( //
            cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DeviceWiFiInfo entity, int offset) {
        entity.setTime(cursor.getLong(offset + 0));
        entity.setSsid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPassword(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(DeviceWiFiInfo entity, long rowId) {
        entity.setTime(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DeviceWiFiInfo entity) {
        if(entity != null) {
            return entity.getTime();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DeviceWiFiInfo entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
