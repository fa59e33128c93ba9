/*
 * Maps PoseInfo objects to rows of the POSE_INFO table and back for greenDAO's AbstractDao, which
 * calls these overrides when it inserts, updates, loads and tracks keys. Each row has eight
 * columns in a fixed order: the _id key, the V_ID link, and six text values, ANGLE through
 * CEN_FORNT_REAR. That order is repeated in Properties, createTable, both bindValues methods and
 * both readEntity methods, so they must change together. _queryM7VideoFile_MPoseInfoList returns
 * the rows for one V_ID, sorted by _id, through a query built on first use and then shared.
 */
package com.lornenex.app.lib.parse.control.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.parse.control.entity.PoseInfo;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "POSE_INFO".
 */
public class PoseInfoDao extends AbstractDao<PoseInfo, Long> {

    public static final String TABLENAME = "POSE_INFO";

    /**
     * Properties of entity PoseInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Property positions run from 0 to 7 and must match the column order in createTable;
         * readEntity reads position n at offset + n, and bindValues binds it at index n + 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property V_id = new Property(1, Long.class, "v_id", false, "V_ID");
        public final static Property Angle = new Property(2, String.class, "Angle", false, "ANGLE");
        public final static Property Gradient = new Property(3, String.class, "Gradient", false, "GRADIENT");
        public final static Property Bend = new Property(4, String.class, "Bend", false, "BEND");
        public final static Property CenUpDown = new Property(5, String.class, "CenUpDown", false, "CEN_UP_DOWN");
        public final static Property CenRightLeft = new Property(6, String.class, "CenRightLeft", false, "CEN_RIGHT_LEFT");
        /**
         * The column name is spelled CEN_FORNT_REAR, and that exact name is what createTable
         * creates, so the two strings must match.
         */
        public final static Property CenForntRear = new Property(7, String.class, "CenForntRear", false, "CEN_FORNT_REAR");
    }

    /**
     * Holds the shared V_ID query; it is null until the first list call and is never reset after
     * that.
     */
    private Query<PoseInfo> m7VideoFile_MPoseInfoListQuery;

    public PoseInfoDao(DaoConfig config) {
        super(config);
    }

    public PoseInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // All six pose values are stored as TEXT, and only _id and V_ID are INTEGER; a null field
        // becomes SQL NULL, because no column has a NOT NULL constraint.
        db.execSQL("CREATE TABLE " + constraint + "\"POSE_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"V_ID\" INTEGER," + // 1: v_id
                "\"ANGLE\" TEXT," + // 2: Angle
                "\"GRADIENT\" TEXT," + // 3: Gradient
                "\"BEND\" TEXT," + // 4: Bend
                "\"CEN_UP_DOWN\" TEXT," + // 5: CenUpDown
                "\"CEN_RIGHT_LEFT\" TEXT," + // 6: CenRightLeft
                "\"CEN_FORNT_REAR\" TEXT);"); // 7: CenForntRear
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"POSE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PoseInfo entity) {
        // Clearing first means a value bound for the previous entity cannot carry over into a
        // field that is null on this one.
        stmt.clearBindings();

        Long id = entity.getId();
        // When the id is null, _id is left unbound, so SQLite assigns the key on insert, and
        // updateKeyAfterInsert then writes it into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long v_id = entity.getV_id();
        if (v_id != null) {
            stmt.bindLong(2, v_id);
        }

        String Angle = entity.getAngle();
        if (Angle != null) {
            stmt.bindString(3, Angle);
        }

        String Gradient = entity.getGradient();
        if (Gradient != null) {
            stmt.bindString(4, Gradient);
        }

        String Bend = entity.getBend();
        if (Bend != null) {
            stmt.bindString(5, Bend);
        }

        String CenUpDown = entity.getCenUpDown();
        if (CenUpDown != null) {
            stmt.bindString(6, CenUpDown);
        }

        String CenRightLeft = entity.getCenRightLeft();
        if (CenRightLeft != null) {
            stmt.bindString(7, CenRightLeft);
        }

        String CenForntRear = entity.getCenForntRear();
        if (CenForntRear != null) {
            // CenForntRear is the last field, at position 7, so it binds at index 8, the highest
            // index the statement uses.
            stmt.bindString(8, CenForntRear);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PoseInfo entity) {
        // Works like the DatabaseStatement overload, for an Android SQLiteStatement; both must
        // bind the same fields at the same indexes.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        Long v_id = entity.getV_id();
        if (v_id != null) {
            stmt.bindLong(2, v_id);
        }

        String Angle = entity.getAngle();
        if (Angle != null) {
            stmt.bindString(3, Angle);
        }

        String Gradient = entity.getGradient();
        if (Gradient != null) {
            stmt.bindString(4, Gradient);
        }

        String Bend = entity.getBend();
        if (Bend != null) {
            stmt.bindString(5, Bend);
        }

        String CenUpDown = entity.getCenUpDown();
        if (CenUpDown != null) {
            stmt.bindString(6, CenUpDown);
        }

        String CenRightLeft = entity.getCenRightLeft();
        if (CenRightLeft != null) {
            stmt.bindString(7, CenRightLeft);
        }

        String CenForntRear = entity.getCenForntRear();
        if (CenForntRear != null) {
            stmt.bindString(8, CenForntRear);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column so the caller can look up an entity by key without reading the
        // other seven columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public PoseInfo readEntity(Cursor cursor, int offset) {
        // Reads eight columns starting at offset; with offset 0 the columns are 0 to 7, in the
        // order of Properties. Each isNull check maps SQL NULL to a null field.
        PoseInfo entity = new PoseInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // v_id
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Angle
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // Gradient
                cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // Bend
                cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // CenUpDown
                cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // CenRightLeft
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7) // CenForntRear
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, PoseInfo entity, int offset) {
        // Overwrites every field of an existing entity from the cursor, including the id, using
        // the same positions as the constructor form.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setV_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setAngle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setGradient(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setBend(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCenUpDown(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCenRightLeft(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCenForntRear(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(PoseInfo entity, long rowId) {
        // rowId is the key SQLite gave the new row; it becomes the entity's id and is returned as
        // the key.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(PoseInfo entity) {
        // Returns null for a null entity rather than throwing.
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
    public boolean hasKey(PoseInfo entity) {
        // Needs a non-null entity; the result is false until an id has been set or assigned.
        return entity.getId() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query listing the PoseInfo rows whose V_ID matches the given video id. */
    public List<PoseInfo> _queryM7VideoFile_MPoseInfoList(Long v_id) {
        // The check and the build happen under the DAO's lock, so only one Query is ever created
        // for this field.
        synchronized (this) {
            if (m7VideoFile_MPoseInfoListQuery == null) {
                QueryBuilder<PoseInfo> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.V_id.eq(null));
                // Sorting by ascending _id returns rows in the order their keys were assigned.
                queryBuilder.orderRaw("T.'_id' ASC");
                m7VideoFile_MPoseInfoListQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own copy of the query, so the v_id set as parameter 0 on one thread
        // does not affect another thread's call.
        Query<PoseInfo> query = m7VideoFile_MPoseInfoListQuery.forCurrentThread();
        query.setParameter(0, v_id);
        return query.list();
    }

}
