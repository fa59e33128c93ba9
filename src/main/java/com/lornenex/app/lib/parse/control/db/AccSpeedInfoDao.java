package com.lornenex.app.lib.parse.control.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.parse.control.entity.AccSpeedInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "ACC_SPEED_INFO".
 */
public class AccSpeedInfoDao extends AbstractDao<AccSpeedInfo, Long> {

    public static final String TABLENAME = "ACC_SPEED_INFO";

    /**
     * Properties of entity AccSpeedInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property V_id = new Property(1, Long.class, "v_id", false, "V_ID");
        public final static Property Speed = new Property(2, String.class, "speed", false, "SPEED");
        public final static Property AccX = new Property(3, String.class, "accX", false, "ACC_X");
        public final static Property AccY = new Property(4, String.class, "accY", false, "ACC_Y");
        public final static Property AccZ = new Property(5, String.class, "accZ", false, "ACC_Z");
    }

    private Query<AccSpeedInfo> m7VideoFile_MAccSpeedInfoListQuery;

    public AccSpeedInfoDao(DaoConfig config) {
        super(config);
    }

    public AccSpeedInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"ACC_SPEED_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"V_ID\" INTEGER ," + // 1: v_id
                "\"SPEED\" TEXT ," + // 2: speed
                "\"ACC_X\" TEXT ," + // 3: accX
                "\"ACC_Y\" TEXT ," + // 4: accY
                "\"ACC_Z\" TEXT);"); // 5: accZ
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ACC_SPEED_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AccSpeedInfo entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long v_id = entity.getV_id();
        if (v_id != null) {
            stmt.bindLong(2, v_id);
        }
        String speed = entity.getSpeed();
        if (speed != null) {
            stmt.bindString(3, speed);
        }
        String accX = entity.getAccX();
        if (accX != null) {
            stmt.bindString(4, accX);
        }
        String accY = entity.getAccY();
        if (accY != null) {
            stmt.bindString(5, accY);
        }
        String accZ = entity.getAccZ();
        if (accZ != null) {
            stmt.bindString(6, accZ);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AccSpeedInfo entity) {
        stmt.clearBindings();
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        Long v_id = entity.getV_id();
        if (v_id != null) {
            stmt.bindLong(2, v_id);
        }
        String speed = entity.getSpeed();
        if (speed != null) {
            stmt.bindString(3, speed);
        }
        String accX = entity.getAccX();
        if (accX != null) {
            stmt.bindString(4, accX);
        }
        String accY = entity.getAccY();
        if (accY != null) {
            stmt.bindString(5, accY);
        }
        String accZ = entity.getAccZ();
        if (accZ != null) {
            stmt.bindString(6, accZ);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public AccSpeedInfo readEntity(Cursor cursor, int offset) {
        AccSpeedInfo entity = new AccSpeedInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0),
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1),
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2),
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3),
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4),
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5)
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AccSpeedInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setV_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setSpeed(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAccX(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAccY(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setAccZ(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }

    @Override
    protected final Long updateKeyAfterInsert(AccSpeedInfo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(AccSpeedInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AccSpeedInfo entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /** Internal query to resolve the AccSpeedInfo list of an M7VideoFile. */
    public List<AccSpeedInfo> _queryM7VideoFile_MAccSpeedInfoList(Long v_id) {
        synchronized (this) {
            if (m7VideoFile_MAccSpeedInfoListQuery == null) {
                QueryBuilder<AccSpeedInfo> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.V_id.eq(null));
                queryBuilder.orderRaw("T.'_id' ASC");
                m7VideoFile_MAccSpeedInfoListQuery = queryBuilder.build();
            }
        }
        Query<AccSpeedInfo> query = m7VideoFile_MAccSpeedInfoListQuery.forCurrentThread();
        query.setParameter(0, v_id);
        return query.list();
    }

}
