/*
 * Maps M7VideoFile objects to rows of the M7_VIDEO_FILE table for greenDAO: a key, a name, a path
 * and an integer parse state. bindValues writes them into statement slots 1 to 4, and the
 * readEntity methods read them back from cursor columns offset+0 to offset+3, in the order set by
 * Properties and createTable. The key lives in the entity's v_id field but in the _id column, and
 * it is filled from the row id after insert. Each entity this DAO attaches is given the session,
 * through which it can reach other DAOs, such as the GPSInfo DAO that lists rows by this key.
 */
package com.lornenex.app.lib.parse.control.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.parse.control.entity.M7VideoFile;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "M7_VIDEO_FILE".
*/
public class M7VideoFileDao extends AbstractDao<M7VideoFile, Long> {

    public static final String TABLENAME = "M7_VIDEO_FILE";

    /**
     * Properties of entity M7VideoFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * v_id is the primary key but maps to the _id column. GPSInfo rows point back to it
         * through their V_ID column.
         */
        public final static Property V_id = new Property(0, Long.class, "v_id", true, "_id");
        public final static Property V_name = new Property(1, String.class, "v_name", false, "V_NAME");
        public final static Property V_path = new Property(2, String.class, "v_path", false, "V_PATH");
        /**
         * This is a primitive int mapped to a NOT NULL column, so unlike the other fields it is
         * never null.
         */
        public final static Property V_parse_state = new Property(3, int.class, "v_parse_state", false, "V_PARSE_STATE");
    }

    /**
     * Set only by the two-argument constructor. With the one-argument constructor it stays null,
     * and attachEntity passes that null on to the entity.
     */
    private DaoSession daoSession;

    public M7VideoFileDao(DaoConfig config) {
        super(config);
    }
    
    public M7VideoFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"M7_VIDEO_FILE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: v_id
                "\"V_NAME\" TEXT," + // 1: v_name
                "\"V_PATH\" TEXT," + // 2: v_path
                "\"V_PARSE_STATE\" INTEGER NOT NULL );"); // 3: v_parse_state
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"M7_VIDEO_FILE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, M7VideoFile entity) {
        stmt.clearBindings();
 
        Long v_id = entity.getV_id();
        if (v_id != null) {
            stmt.bindLong(1, v_id);
        }
 
        String v_name = entity.getV_name();
        if (v_name != null) {
            stmt.bindString(2, v_name);
        }
 
        String v_path = entity.getV_path();
        if (v_path != null) {
            stmt.bindString(3, v_path);
        }
        // There is no null check here because the parse state is a primitive and the column is NOT
        // NULL, so it is bound on every call.
        stmt.bindLong(4, entity.getV_parse_state());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, M7VideoFile entity) {
        // This uses the same slot layout as the DatabaseStatement version above, but for the plain
        // Android statement type.
        stmt.clearBindings();
 
        Long v_id = entity.getV_id();
        if (v_id != null) {
            stmt.bindLong(1, v_id);
        }
 
        String v_name = entity.getV_name();
        if (v_name != null) {
            stmt.bindString(2, v_name);
        }
 
        String v_path = entity.getV_path();
        if (v_path != null) {
            stmt.bindString(3, v_path);
        }
        stmt.bindLong(4, entity.getV_parse_state());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    @Override
    public M7VideoFile readEntity(Cursor cursor, int offset) {
        // The parse state is read with getInt and no isNull check, since its NOT NULL column
        // cannot hold NULL. The other three fields keep the null guard.
        M7VideoFile entity = new M7VideoFile(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // v_id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // v_name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // v_path
            cursor.getInt(offset + 3) // v_parse_state
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, M7VideoFile entity, int offset) {
        entity.setV_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setV_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setV_path(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setV_parse_state(cursor.getInt(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(M7VideoFile entity, long rowId) {
        entity.setV_id(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(M7VideoFile entity) {
        if(entity != null) {
            return entity.getV_id();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(M7VideoFile entity) {
        return entity.getV_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    @Override
    protected final void attachEntity(M7VideoFile entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }
    
}
