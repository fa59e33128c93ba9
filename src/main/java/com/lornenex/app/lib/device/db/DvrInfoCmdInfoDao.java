package com.lornenex.app.lib.device.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.device.module.DvrInfoCmdInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "DVR_INFO_CMD_INFO".
 */
public class DvrInfoCmdInfoDao extends AbstractDao<DvrInfoCmdInfo, Long> {

    public static final String TABLENAME = "DVR_INFO_CMD_INFO";

    /**
     * Properties of entity DvrInfoCmdInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property CmdId = new Property(0, Long.class, "cmdId", true, "CMD_ID");
        public final static Property Cmd = new Property(1, String.class, "cmd", false, "CMD");
        public final static Property Ssid = new Property(2, String.class, "ssid", false, "SSID");
    }

    public DvrInfoCmdInfoDao(DaoConfig config) {
        super(config);
    }

    public DvrInfoCmdInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DVR_INFO_CMD_INFO\" (" + //
                "\"CMD_ID\" INTEGER PRIMARY KEY ," + // 0: cmdId
                "\"CMD\" TEXT ," + // 1: cmd
                "\"SSID\" TEXT);"); // 2: ssid
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DVR_INFO_CMD_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DvrInfoCmdInfo entity) {
        stmt.clearBindings();
        Long cmdId = entity.getCmdId();
        if (cmdId != null) {
            stmt.bindLong(1, cmdId);
        }
        String cmd = entity.getCmd();
        if (cmd != null) {
            stmt.bindString(2, cmd);
        }
        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(3, ssid);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DvrInfoCmdInfo entity) {
        stmt.clearBindings();
        Long cmdId = entity.getCmdId();
        if (cmdId != null) {
            stmt.bindLong(1, cmdId);
        }
        String cmd = entity.getCmd();
        if (cmd != null) {
            stmt.bindString(2, cmd);
        }
        String ssid = entity.getSsid();
        if (ssid != null) {
            stmt.bindString(3, ssid);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public DvrInfoCmdInfo readEntity(Cursor cursor, int offset) {
        DvrInfoCmdInfo entity = new DvrInfoCmdInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DvrInfoCmdInfo entity, int offset) {
        entity.setCmdId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCmd(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setSsid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(DvrInfoCmdInfo entity, long rowId) {
        entity.setCmdId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DvrInfoCmdInfo entity) {
        if(entity != null) {
            return entity.getCmdId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DvrInfoCmdInfo entity) {
        return entity.getCmdId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
