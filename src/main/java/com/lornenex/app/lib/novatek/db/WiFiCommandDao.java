package com.lornenex.app.lib.novatek.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.novatek.db.WiFiCommand;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "WI_FI_COMMAND".
 */
public class WiFiCommandDao extends AbstractDao<WiFiCommand, Long> {

    public static final String TABLENAME = "WI_FI_COMMAND";

    /**
     * Properties of entity WiFiCommand.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ActionName = new Property(1, String.class, "actionName", false, "ACTION_NAME");
        public final static Property ActionVal = new Property(2, String.class, "actionVal", false, "ACTION_VAL");
    }

    public WiFiCommandDao(DaoConfig config) {
        super(config);
    }

    public WiFiCommandDao(DaoConfig config, NovatekDaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"WI_FI_COMMAND\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"ACTION_NAME\" TEXT ," + // 1: actionName
                "\"ACTION_VAL\" TEXT);"); // 2: actionVal
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WI_FI_COMMAND\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WiFiCommand entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String actionName = entity.getActionName();
        if (actionName != null) {
            stmt.bindString(2, actionName);
        }
        String actionVal = entity.getActionVal();
        if (actionVal != null) {
            stmt.bindString(3, actionVal);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WiFiCommand entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        String actionName = entity.getActionName();
        if (actionName != null) {
            stmt.bindString(2, actionName);
        }
        String actionVal = entity.getActionVal();
        if (actionVal != null) {
            stmt.bindString(3, actionVal);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public WiFiCommand readEntity(Cursor cursor, int offset) {
        WiFiCommand entity = new WiFiCommand( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, WiFiCommand entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setActionName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setActionVal(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }

    @Override
    protected final Long updateKeyAfterInsert(WiFiCommand entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(WiFiCommand entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(WiFiCommand entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
