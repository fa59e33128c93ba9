/*
 * Maps GroupInfo objects to an SQLite table whose integer primary key _id is held in the entity's
 * timestamp field, for greenDAO's AbstractDao. Column order, Property ordinals, readEntity offsets
 * and bindValues parameters all follow one four-column order. isShowing is stored as 0 or 1, and
 * groupName may be NULL. Unlike the other DAOs here, this one keeps the DaoSession it was built
 * with and passes it to each entity greenDAO attaches, through __setDaoSession.
 */
package com.lornenex.app.lib.device.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.device.module.GroupInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class GroupInfoDao extends AbstractDao<GroupInfo, Long> {

    public static final String TABLENAME = "GROUP_INFO";
    public static void createTable(Database database, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The timestamp field is stored in _id, the rowid column, and IS_SHOWING holds a boolean
        // as the INTEGER 0 or 1.
        database.execSQL("CREATE TABLE " + constraint + "\"GROUP_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: timestamp
                "\"GROUP_NAME\" TEXT," + // 1: groupName
                "\"IS_SHOWING\" INTEGER NOT NULL ," + // 2: isShowing
                "\"MEDIA_TYPE\" INTEGER NOT NULL );"); // 3: mediaType
    }
    public static void dropTable(Database database, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"GROUP_INFO\"";
        database.execSQL(sql);
    }
    /** Properties of entity GroupInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * This property is named timestamp but bound to the _id column, so queries on Timestamp
         * compare against the primary key.
         */
        public static final Property Timestamp = new Property(0, long.class, "timestamp", true, "_id");
        public static final Property GroupName = new Property(1, String.class, "groupName", false, "GROUP_NAME");
        public static final Property IsShowing = new Property(2, boolean.class, "isShowing", false, "IS_SHOWING");
        public static final Property MediaType = new Property(3, int.class, "mediaType", false, "MEDIA_TYPE");
    }

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity passes null on.
     */
    private DaoSession daoSession;


    public GroupInfoDao(DaoConfig config) {
        super(config);
    }
    
    public GroupInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Properly re-arranges the given entity's keys to PK values and returns the key.
     *
     * @param entity the current entity available
     * @param rowId
     */
    @Override
    protected final Long updateKeyAfterInsert(GroupInfo entity, long rowId) {
        // Stores the new rowid in timestamp; for example, rowId 7 makes getTimestamp return 7 and
        // this method return 7L.
        entity.setTimestamp(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // _id is NOT NULL, so the key is read directly with getLong.
        return cursor.getLong(offset + 0);
    }

    @Override
    public Long getKey(GroupInfo entity) {
        if (entity != null) {
            return entity.getTimestamp();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(GroupInfo entity) {
        // The key is a primitive long with no null state, so hasKey throws for every entity.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override    
    public GroupInfo readEntity(Cursor cursor, int offset) {
        // isShowing is rebuilt by testing the stored integer against zero, so 1, or any other
        // non-zero value, reads as true.
        GroupInfo entity = new GroupInfo( //
            cursor.getLong(offset + 0), // timestamp
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupName
            cursor.getShort(offset + 2) != 0, // isShowing
            cursor.getInt(offset + 3) // mediaType
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupInfo entity, int offset) {
        // Refills an existing instance from the same four columns as the constructor overload;
        // keep the two in step.
        entity.setTimestamp(cursor.getLong(offset + 0));
        entity.setGroupName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIsShowing(cursor.getShort(offset + 2) != 0);
        entity.setMediaType(cursor.getInt(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, GroupInfo entity) {
        // Clearing first matters because groupName is skipped when null; otherwise the reused
        // statement would keep the previous entity's name.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getTimestamp());
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
        // The boolean becomes 1 or 0, matching how readEntity decodes it.
        stmt.bindLong(3, entity.getIsShowing() ? 1L: 0L);
        stmt.bindLong(4, entity.getMediaType());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, GroupInfo entity) {
        // Applies the same bindings through greenDAO's DatabaseStatement wrapper; both overloads
        // must stay identical.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getTimestamp());
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
        stmt.bindLong(3, entity.getIsShowing() ? 1L: 0L);
        stmt.bindLong(4, entity.getMediaType());
    }
    
    @Override
    protected final void attachEntity(GroupInfo entity) {
        // The base class attaches the entity first; only then is the stored session handed to it.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

}
