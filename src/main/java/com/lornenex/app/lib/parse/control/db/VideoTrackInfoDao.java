/*
 * Maps VideoTrackInfo objects to rows of the VIDEO_TRACK_INFO SQLite table through greenDAO's
 * AbstractDao, keyed by the nullable Long track_id. Writes go through the two bindValues
 * overloads, which fill statement slots 1 to 11 in the column order that createTable declares and
 * the Properties ordinals give. Reads go through readKey and readEntity, which use that same order
 * as offsets from a start column. After an insert, updateKeyAfterInsert copies the new row id into
 * the entity. A lazily built, cached query returns all track rows for one video_id.
 */
package com.lornenex.app.lib.parse.control.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.parse.control.entity.VideoTrackInfo;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

public class VideoTrackInfoDao extends AbstractDao<VideoTrackInfo, Long> {

    /**
     * Must match the quoted table name in createTable and dropTable, since those spell it out with
     * their own literal.
     */
    public static final String TABLENAME = "VIDEO_TRACK_INFO";

    /**
     * Properties of entity VideoTrackInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks this as the key property, mapped to the "_id" autoincrement primary
         * key. Each ordinal here is also the cursor offset used by readEntity and one less than
         * the bind index in bindValues, so adding or reordering a column means changing all three
         * places together.
         */
        public final static Property Track_id = new Property(0, Long.class, "track_id", true, "_id");
        public final static Property Latitude = new Property(1, float.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(2, float.class, "longitude", false, "LONGITUDE");
        public final static Property Rmc = new Property(3, String.class, "rmc", false, "RMC");
        public final static Property IsZXS = new Property(4, boolean.class, "isZXS", false, "IS_ZXS");
        public final static Property Video_id = new Property(5, Long.class, "video_id", false, "VIDEO_ID");
        public final static Property Speed = new Property(6, float.class, "speed", false, "SPEED");
        public final static Property Nsind = new Property(7, String.class, "nsind", false, "NSIND");
        public final static Property Ewind = new Property(8, String.class, "ewind", false, "EWIND");
        public final static Property Status = new Property(9, String.class, "status", false, "STATUS");
        public final static Property Angle = new Property(10, float.class, "angle", false, "ANGLE");
    }

    /**
     * Built on first use by _queryVideoParseStateInfo_MVideoTrackInfoList, then reused with a new
     * parameter on each call; creation is guarded by the lock on this DAO.
     */
    private Query<VideoTrackInfo> videoParseStateInfo_MVideoTrackInfoListQuery;

    public VideoTrackInfoDao(DaoConfig config) {
        super(config);
    }

    public VideoTrackInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this against a database that already has the table does
        // nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_TRACK_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: track_id
                "\"LATITUDE\" REAL NOT NULL ," + // 1: latitude
                "\"LONGITUDE\" REAL NOT NULL ," + // 2: longitude
                "\"RMC\" TEXT," + // 3: rmc
                "\"IS_ZXS\" INTEGER NOT NULL ," + // 4: isZXS
                "\"VIDEO_ID\" INTEGER NOT NULL ," + // 5: video_id
                "\"SPEED\" REAL NOT NULL ," + // 6: speed
                "\"NSIND\" TEXT," + // 7: nsind
                "\"EWIND\" TEXT," + // 8: ewind
                "\"STATUS\" TEXT," + // 9: status
                "\"ANGLE\" REAL NOT NULL );"); // 10: angle
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_TRACK_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoTrackInfo entity) {
        // The statement is reused between entities; clearing first makes every slot skipped below
        // for a null field bind as SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        Long track_id = entity.getTrack_id();
        // A null id leaves slot 1 NULL, so SQLite assigns the next autoincrement key on insert.
        if (track_id != null) {
            stmt.bindLong(1, track_id);
        }
        // Floats are widened to double for the REAL column; readEntity narrows them back with
        // getFloat, so a stored float round-trips unchanged.
        stmt.bindDouble(2, entity.getLatitude());
        stmt.bindDouble(3, entity.getLongitude());

        String rmc = entity.getRmc();
        if (rmc != null) {
            stmt.bindString(4, rmc);
        }
        // Stored as 1 or 0 in the INTEGER column; readEntity turns any nonzero value back into
        // true.
        stmt.bindLong(5, entity.getIsZXS() ? 1L : 0L);
        // The Long is unboxed here, so a null video_id throws NullPointerException; it must be set
        // before saving, matching the column's NOT NULL rule.
        stmt.bindLong(6, entity.getVideo_id());
        stmt.bindDouble(7, entity.getSpeed());

        String nsind = entity.getNsind();
        if (nsind != null) {
            stmt.bindString(8, nsind);
        }

        String ewind = entity.getEwind();
        if (ewind != null) {
            stmt.bindString(9, ewind);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(10, status);
        }
        stmt.bindDouble(11, entity.getAngle());
    }

    /**
     * Same bindings as the overload above, for greenDAO paths that pass a raw Android
     * SQLiteStatement; the two must be kept in step.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoTrackInfo entity) {
        stmt.clearBindings();

        Long track_id = entity.getTrack_id();
        if (track_id != null) {
            stmt.bindLong(1, track_id);
        }
        stmt.bindDouble(2, entity.getLatitude());
        stmt.bindDouble(3, entity.getLongitude());

        String rmc = entity.getRmc();
        if (rmc != null) {
            stmt.bindString(4, rmc);
        }
        stmt.bindLong(5, entity.getIsZXS() ? 1L : 0L);
        stmt.bindLong(6, entity.getVideo_id());
        stmt.bindDouble(7, entity.getSpeed());

        String nsind = entity.getNsind();
        if (nsind != null) {
            stmt.bindString(8, nsind);
        }

        String ewind = entity.getEwind();
        if (ewind != null) {
            stmt.bindString(9, ewind);
        }

        String status = entity.getStatus();
        if (status != null) {
            stmt.bindString(10, status);
        }
        stmt.bindDouble(11, entity.getAngle());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the cursor column where this entity's columns begin, 0 for a plain select.
        // isNull is checked because getLong on a NULL column returns 0, which would look like a
        // real key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public VideoTrackInfo readEntity(Cursor cursor, int offset) {
        // Argument order follows both the constructor parameters and the table's column order; the
        // id and the nullable TEXT columns are checked with isNull so NULL comes back as null.
        VideoTrackInfo entity = new VideoTrackInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // track_id
                cursor.getFloat(offset + 1), // latitude
                cursor.getFloat(offset + 2), // longitude
                cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // rmc
                cursor.getShort(offset + 4) != 0, // isZXS
                cursor.getLong(offset + 5), // video_id
                cursor.getFloat(offset + 6), // speed
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // nsind
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // ewind
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // status
                cursor.getFloat(offset + 10) // angle
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, VideoTrackInfo entity, int offset) {
        // Refills an existing object in place using the same column mapping as the constructor
        // call above; every field is overwritten.
        entity.setTrack_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setLatitude(cursor.getFloat(offset + 1));
        entity.setLongitude(cursor.getFloat(offset + 2));
        entity.setRmc(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsZXS(cursor.getShort(offset + 4) != 0);
        entity.setVideo_id(cursor.getLong(offset + 5));
        entity.setSpeed(cursor.getFloat(offset + 6));
        entity.setNsind(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setEwind(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setStatus(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setAngle(cursor.getFloat(offset + 10));
    }

    @Override
    protected final Long updateKeyAfterInsert(VideoTrackInfo entity, long rowId) {
        // Called by greenDAO after an insert; writes the row id SQLite returned back into the
        // entity so later updates and deletes find the row.
        entity.setTrack_id(rowId);
        return rowId;
    }

    @Override
    public Long getKey(VideoTrackInfo entity) {
        // Null-safe, unlike hasKey below, which dereferences entity directly.
        if (entity != null) {
            return entity.getTrack_id();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(VideoTrackInfo entity) {
        return entity.getTrack_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets greenDAO run UPDATE statements for these entities, matched by track_id.
        return true;
    }

    /**
     * Internal query to resolve the to-many relationship of VideoParseStateInfo.
     */
    public List<VideoTrackInfo> _queryVideoParseStateInfo_MVideoTrackInfoList(Long video_id) {
        // The lock covers only building and caching the query; running it happens outside.
        synchronized (this) {
            if (videoParseStateInfo_MVideoTrackInfoListQuery == null) {
                QueryBuilder<VideoTrackInfo> queryBuilder = queryBuilder();
                // null is only the initial value of parameter 0; each call replaces it with
                // setParameter below.
                queryBuilder.where(Properties.Video_id.eq(null));
                videoParseStateInfo_MVideoTrackInfoListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the query, so setting the parameter
        // does not disturb another thread running it at the same time. With video_id 42 the list
        // holds every row whose VIDEO_ID is 42, or is empty if none match; a null video_id matches
        // no rows, since VIDEO_ID = NULL is never true in SQL.
        Query<VideoTrackInfo> query = videoParseStateInfo_MVideoTrackInfoListQuery.forCurrentThread();
        query.setParameter(0, video_id);
        return query.list();
    }

}
