/*
 * Maps VideoParseStateInfo objects to rows of VIDEO_PARSE_STATE_INFO for greenDAO's AbstractDao,
 * using v_id as the _id key, followed by name, path and a parse-state integer. Unlike the other
 * DAOs here, it keeps the DaoSession it was constructed with and hands it to each entity as the
 * base class attaches it. The parse state is a primitive int in a NOT NULL column, so it is always
 * written and read, with no null branch.
 */
package com.lornenex.app.lib.parse.control.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.parse.control.entity.VideoParseStateInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "VIDEO_PARSE_STATE_INFO".
 */
public class VideoParseStateInfoDao extends AbstractDao<VideoParseStateInfo, Long> {

    public static final String TABLENAME = "VIDEO_PARSE_STATE_INFO";

    /**
     * Properties of entity VideoParseStateInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * v_id is this entity's primary key and is stored in the _id column, so here V_id means
         * the row's own key, not a link to another row.
         */
        public final static Property V_id = new Property(0, Long.class, "v_id", true, "_id");
        public final static Property V_name = new Property(1, String.class, "v_name", false, "V_NAME");
        public final static Property V_path = new Property(2, String.class, "v_path", false, "V_PATH");
        /**
         * Declared as int.class, not Integer, which matches the NOT NULL column in createTable.
         */
        public final static Property V_parse_state = new Property(3, int.class, "v_parse_state", false, "V_PARSE_STATE");
    }

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity passes that null on.
     */
    private DaoSession daoSession;


    public VideoParseStateInfoDao(DaoConfig config) {
        super(config);
    }

    public VideoParseStateInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // V_PARSE_STATE is NOT NULL, so an insert must always bind it; bindValues does this
        // without checking for null.
        db.execSQL("CREATE TABLE " + constraint + "\"VIDEO_PARSE_STATE_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: v_id
                "\"V_NAME\" TEXT," + // 1: v_name
                "\"V_PATH\" TEXT," + // 2: v_path
                "\"V_PARSE_STATE\" INTEGER NOT NULL );"); // 3: v_parse_state
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"VIDEO_PARSE_STATE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, VideoParseStateInfo entity) {
        // Old bindings are cleared; a null v_id leaves _id unbound, so SQLite picks the key, and a
        // null name or path becomes NULL.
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
        // Always bound, because the getter returns a primitive int; a parse state of 0 is stored
        // as 0, not NULL.
        stmt.bindLong(4, entity.getV_parse_state());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, VideoParseStateInfo entity) {
        // Mirrors the DatabaseStatement overload for Android's SQLiteStatement, with the same four
        // indexes.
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
    protected final void attachEntity(VideoParseStateInfo entity) {
        // The base class does its own attach step first, and then the entity gets this DAO's
        // session.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /**
     * @inheritdoc
     */
    @Override
    public VideoParseStateInfo readEntity(Cursor cursor, int offset) {
        // Columns 0 to 2 go through isNull checks, but column 3 is read directly with getInt,
        // since the NOT NULL column always holds a value.
        VideoParseStateInfo entity = new VideoParseStateInfo( //
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // v_id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // v_name
                cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // v_path
                cursor.getInt(offset + 3) // v_parse_state
        );
        return entity;
    }

    /**
     * @inheritdoc
     */
    @Override
    public void readEntity(Cursor cursor, VideoParseStateInfo entity, int offset) {
        entity.setV_id(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setV_name(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setV_path(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        // Refills the parse state without a null check, for the same NOT NULL reason as the
        // constructor form.
        entity.setV_parse_state(cursor.getInt(offset + 3));
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final Long updateKeyAfterInsert(VideoParseStateInfo entity, long rowId) {
        // The rowid SQLite assigns on insert becomes the entity's v_id, so later updates find the
        // row by that key.
        entity.setV_id(rowId);
        return rowId;
    }

    /**
     * @inheritdoc
     */
    @Override
    public Long getKey(VideoParseStateInfo entity) {
        if (entity != null) {
            return entity.getV_id();
        } else {
            return null;
        }
    }

    /**
     * @inheritdoc
     */
    @Override
    public boolean hasKey(VideoParseStateInfo entity) {
        // Needs a non-null entity; true once v_id has been set or assigned on insert.
        return entity.getV_id() != null;
    }

    /**
     * @inheritdoc
     */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
