/*
 * Maps GPSInfo objects to rows of the GPSINFO table and back for greenDAO. Properties and
 * createTable fix the ten columns and their order, bindValues writes an entity into statement
 * slots 1 to 10 in that order, and the readEntity methods rebuild or refill an entity from cursor
 * columns offset+0 to offset+9. An inserted row's _id is written back into the entity. Every field
 * except the key and V_ID is stored as text, so coordinates, speed and satellite counts reach
 * callers as strings. The query method fetches the rows whose V_ID equals a given M7VideoFile key.
 */
package com.lornenex.app.lib.parse.control.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.parse.control.entity.GPSInfo;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "GPSINFO".
*/
public class GPSInfoDao extends AbstractDao<GPSInfo, Long> {

    /**
     * This is the table name used in the SQL below, so other code can refer to it instead of
     * repeating the string.
     */
    public static final String TABLENAME = "GPSINFO";

    /**
     * Properties of entity GPSInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property's first argument is its column index, and it must match the order in
         * createTable, bindValues and readEntity, so adding a column means updating all four in
         * step. Only Id is the primary key, and it is stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * V_ID holds the key of the owning M7VideoFile row, and the relation query below filters
         * on it. The table declares no foreign key, so SQL does not check that the value names an
         * existing file.
         */
        public final static Property V_id = new Property(1, Long.class, "v_id", false, "V_ID");
        public final static Property NSInd = new Property(2, String.class, "NSInd", false, "NSIND");
        public final static Property EWInd = new Property(3, String.class, "EWInd", false, "EWIND");
        public final static Property Latitude = new Property(4, String.class, "Latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(5, String.class, "Longitude", false, "LONGITUDE");
        public final static Property Speed = new Property(6, String.class, "Speed", false, "SPEED");
        public final static Property Altitude = new Property(7, String.class, "Altitude", false, "ALTITUDE");
        public final static Property GPS_Sat_Num = new Property(8, String.class, "GPS_Sat_Num", false, "GPS__SAT__NUM");
        public final static Property Beidou_Sat_Num = new Property(9, String.class, "Beidou_Sat_Num", false, "BEIDOU__SAT__NUM");
    }

    /**
     * This query is built lazily on first use and then reused for every call. The null check and
     * the build both run while synchronized on this DAO.
     */
    private Query<GPSInfo> m7VideoFile_MGPSInfoListQuery;

    public GPSInfoDao(DaoConfig config) {
        super(config);
    }
    
    public GPSInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"GPSINFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"V_ID\" INTEGER," + // 1: v_id
                "\"NSIND\" TEXT," + // 2: NSInd
                "\"EWIND\" TEXT," + // 3: EWInd
                "\"LATITUDE\" TEXT," + // 4: Latitude
                "\"LONGITUDE\" TEXT," + // 5: Longitude
                "\"SPEED\" TEXT," + // 6: Speed
                "\"ALTITUDE\" TEXT," + // 7: Altitude
                "\"GPS__SAT__NUM\" TEXT," + // 8: GPS_Sat_Num
                "\"BEIDOU__SAT__NUM\" TEXT);"); // 9: Beidou_Sat_Num
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GPSINFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, GPSInfo entity) {
        // Clearing first matters because statements are reused. A null field is left unbound, and
        // without the clear that slot would keep the previous entity's value instead of becoming
        // NULL. For example, an entity with a null Speed leaves slot 7 empty and the row stores
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 NULL, so SQLite's AUTOINCREMENT picks the next _id.
        // updateKeyAfterInsert then copies that value into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long v_id = entity.getV_id();
        if (v_id != null) {
            stmt.bindLong(2, v_id);
        }        
 
        String NSInd = entity.getNSInd();
        if (NSInd != null) {
            stmt.bindString(3, NSInd);
        }
 
        String EWInd = entity.getEWInd();
        if (EWInd != null) {
            stmt.bindString(4, EWInd);
        }
 
        String Latitude = entity.getLatitude();
        if (Latitude != null) {
            stmt.bindString(5, Latitude);
        }
 
        String Longitude = entity.getLongitude();
        if (Longitude != null) {
            stmt.bindString(6, Longitude);
        }
 
        String Speed = entity.getSpeed();
        if (Speed != null) {
            stmt.bindString(7, Speed);
        }
 
        String Altitude = entity.getAltitude();
        if (Altitude != null) {
            stmt.bindString(8, Altitude);
        }
 
        String GPS_Sat_Num = entity.getGPS_Sat_Num();
        if (GPS_Sat_Num != null) {
            stmt.bindString(9, GPS_Sat_Num);
        }
 
        String Beidou_Sat_Num = entity.getBeidou_Sat_Num();
        if (Beidou_Sat_Num != null) {
            stmt.bindString(10, Beidou_Sat_Num);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, GPSInfo entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long v_id = entity.getV_id();
        if (v_id != null) {
            stmt.bindLong(2, v_id);
        }        
 
        String NSInd = entity.getNSInd();
        if (NSInd != null) {
            stmt.bindString(3, NSInd);
        }
 
        String EWInd = entity.getEWInd();
        if (EWInd != null) {
            stmt.bindString(4, EWInd);
        }
 
        String Latitude = entity.getLatitude();
        if (Latitude != null) {
            stmt.bindString(5, Latitude);
        }
 
        String Longitude = entity.getLongitude();
        if (Longitude != null) {
            stmt.bindString(6, Longitude);
        }
 
        String Speed = entity.getSpeed();
        if (Speed != null) {
            stmt.bindString(7, Speed);
        }
 
        String Altitude = entity.getAltitude();
        if (Altitude != null) {
            stmt.bindString(8, Altitude);
        }
 
        String GPS_Sat_Num = entity.getGPS_Sat_Num();
        if (GPS_Sat_Num != null) {
            stmt.bindString(9, GPS_Sat_Num);
        }
 
        String Beidou_Sat_Num = entity.getBeidou_Sat_Num();
        if (Beidou_Sat_Num != null) {
            stmt.bindString(10, Beidou_Sat_Num);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row. It is nonzero when the
        // row also carries other columns first; with offset 3, the key is read from column 3.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
 
    @Override
    public GPSInfo readEntity(Cursor cursor, int offset) {
        GPSInfo entity = new GPSInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // v_id
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // NSInd
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // EWInd
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // Latitude
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // Longitude
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // Speed
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // Altitude
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // GPS_Sat_Num
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9) // Beidou_Sat_Num
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GPSInfo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setV_id(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setNSInd(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEWInd(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setLatitude(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setLongitude(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSpeed(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAltitude(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setGPS_Sat_Num(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setBeidou_Sat_Num(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(GPSInfo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(GPSInfo entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(GPSInfo entity) {
        // Unlike getKey, this reads the id directly, so it needs a non-null entity. An entity not
        // yet inserted, whose id is still null, reports false.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the GPSInfo list of an M7VideoFile. */
    public List<GPSInfo> _queryM7VideoFile_MGPSInfoList(Long v_id) {
        synchronized (this) {
            if (m7VideoFile_MGPSInfoListQuery == null) {
                // The where clause is compiled once with a parameter in position 0. The actual
                // v_id is set on each call, so no new query has to be built.
                QueryBuilder<GPSInfo> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.V_id.eq(null));
                queryBuilder.orderRaw("T.'_id' ASC");
                m7VideoFile_MGPSInfoListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy tied to the calling thread, so setting the parameter
        // here does not disturb the same query running on another thread.
        Query<GPSInfo> query = m7VideoFile_MGPSInfoListQuery.forCurrentThread();
        query.setParameter(0, v_id);
        return query.list();
    }

}
