/*
 * Maps OBDInfo objects to rows of the OBDINFO table and back, on top of greenDAO's AbstractDao,
 * which calls the overrides here while inserting, updating, loading and tracking keys. Properties,
 * createTable, both bindValues methods and both readEntity methods share one column order: _id,
 * V_ID, ROTATE__SPEED, THROTTLE, INTAKE__PRESSURE. A column added or moved must therefore change
 * in all of them together. _queryM7VideoFile_MOBDInfoList lists the rows holding one V_ID through
 * a query that is built once and then reused by every thread.
 */
package com.lornenex.app.lib.parse.control.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.parse.control.entity.OBDInfo;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "OBDINFO".
 */
public class OBDInfoDao extends AbstractDao<OBDInfo, Long> {

    public static final String TABLENAME = "OBDINFO";

    /**
     * Properties of entity OBDInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column's position and is used as the cursor offset in
         * readEntity; the bind index in bindValues is that position plus one, so Throttle at 3 is
         * bound as parameter 4 and read at offset + 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property V_id = new Property(1, Long.class, "v_id", false, "V_ID");
        public final static Property Rotate_Speed = new Property(2, String.class, "Rotate_Speed", false, "ROTATE__SPEED");
        public final static Property Throttle = new Property(3, String.class, "Throttle", false, "THROTTLE");
        public final static Property Intake_Pressure = new Property(4, String.class, "Intake_Pressure", false, "INTAKE__PRESSURE");
    }

    /**
     * Stays null until the first call of _queryM7VideoFile_MOBDInfoList builds it under the DAO's
     * lock; later calls reuse it.
     */
    private Query<OBDInfo> m7VideoFile_MOBDInfoListQuery;

    public OBDInfoDao(DaoConfig config) {
        super(config);
    }

    public OBDInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // With ifNotExists true the statement does nothing when the table already exists; with
        // false it fails on an existing table. AUTOINCREMENT stops SQLite from reusing the key of
        // a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "\"OBDINFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"V_ID\" INTEGER," + // 1: v_id
                "\"ROTATE__SPEED\" TEXT," + // 2: Rotate_Speed
                "\"THROTTLE\" TEXT," + // 3: Throttle
                "\"INTAKE__PRESSURE\" TEXT);"); // 4: Intake_Pressure
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"OBDINFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, OBDInfo entity) {
        // The statement is reused from entity to entity, so earlier values are cleared first; any
        // field left null below then stays unbound, and SQLite stores NULL for it.
        stmt.clearBindings();

        Long id = entity.getId();
        // A null id leaves _id unbound, and SQLite then assigns a new key to the INTEGER PRIMARY
        // KEY column; updateKeyAfterInsert copies that key back into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long v_id = entity.getV_id();
        if (v_id != null) {
            stmt.bindLong(2, v_id);
        }

        String Rotate_Speed = entity.getRotate_Speed();
        if (Rotate_Speed != null) {
            stmt.bindString(3, Rotate_Speed);
        }

        String Throttle = entity.getThrottle();
        if (Throttle != null) {
            stmt.bindString(4, Throttle);
        }

        String Intake_Pressure = entity.getIntake_Pressure();
        if (Intake_Pressure != null) {
            stmt.bindString(5, Intake_Pressure);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, OBDInfo entity) {
        // Binds the same values as the DatabaseStatement overload, but through Android's
        // SQLiteStatement; both must keep the same indexes.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long v_id = entity.getV_id();
        if (v_id != null) {
            stmt.bindLong(2, v_id);
        }

        String Rotate_Speed = entity.getRotate_Speed();
        if (Rotate_Speed != null) {
            stmt.bindString(3, Rotate_Speed);
        }

        String Throttle = entity.getThrottle();
        if (Throttle != null) {
            stmt.bindString(4, Throttle);
        }

        String Intake_Pressure = entity.getIntake_Pressure();
        if (Intake_Pressure != null) {
            stmt.bindString(5, Intake_Pressure);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so the key is the column
        // at offset + 0, and a NULL key gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public OBDInfo readEntity(Cursor cursor, int offset) {
        // The isNull checks turn NULL columns into null fields instead of reading them as numbers
        // or strings.
        OBDInfo entity = new OBDInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // v_id
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Rotate_Speed
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Throttle
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4) // Intake_Pressure
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, OBDInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setV_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRotate_Speed(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setThrottle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIntake_Pressure(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(OBDInfo entity, long rowId) {
        // Stores the rowid of the new row as the entity's id and returns it as the key, so later
        // updates and deletes of this object reach that row.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(OBDInfo entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean hasKey(OBDInfo entity) {
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query listing the OBDInfo rows whose V_ID matches the given video id. */
    public List<OBDInfo> _queryM7VideoFile_MOBDInfoList(Long v_id) {
        // The lock stops two threads from building the query at the same time; only the first call
        // builds it.
        synchronized (this) {
            if (m7VideoFile_MOBDInfoListQuery == null) {
                QueryBuilder<OBDInfo> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.V_id.eq(null));
                queryBuilder.orderRaw("T.'_id' ASC");
                m7VideoFile_MOBDInfoListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own copy of the query, so the parameter set here
        // cannot change a list being read on another thread. Parameter 0 is the V_ID condition,
        // and every call sets it again to the v_id passed in.
        Query<OBDInfo> query = m7VideoFile_MOBDInfoListQuery.forCurrentThread();
        query.setParameter(0, v_id);
        return query.list();
    }

}
