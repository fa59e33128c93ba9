package com.lornenex.app.lib.device.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.device.module.DeviceManagerInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DEVICE_MANAGER_INFO".
 */
public class DeviceManagerInfoDao extends AbstractDao<DeviceManagerInfo, Long> {

    public static final String TABLENAME = "DEVICE_MANAGER_INFO";

    /**
     * Properties of entity DeviceManagerInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, long.class, "id", true, "_id");
        public final static Property Manager = new Property(1, int.class, "manager", false, "MANAGER");
        public final static Property UseNet = new Property(2, int.class, "useNet", false, "USE_NET");
    }

    public DeviceManagerInfoDao(DaoConfig config) {
        super(config);
    }

    public DeviceManagerInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE_MANAGER_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"MANAGER\" INTEGER NOT NULL ," + // 1: manager
                "\"USE_NET\" INTEGER NOT NULL);"); // 2: useNet
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE_MANAGER_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceManagerInfo entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getManager());
        stmt.bindLong(3, entity.getUseNet());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceManagerInfo entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getManager());
        stmt.bindLong(3, entity.getUseNet());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DeviceManagerInfo readEntity(Cursor cursor, int offset) {
        DeviceManagerInfo entity = new DeviceManagerInfo( //
            cursor.getLong(offset + 0),
            cursor.getInt(offset + 1),
            cursor.getInt(offset + 2)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DeviceManagerInfo entity, int offset) {
        entity.setId(cursor.getLong(offset + 0));
        entity.setManager(cursor.getInt(offset + 1));
        entity.setUseNet(cursor.getInt(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(DeviceManagerInfo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DeviceManagerInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DeviceManagerInfo entity) {
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
