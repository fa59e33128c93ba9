/*
 * Maps QueryLog objects to an SQLite table with an integer _id primary key, a nullable GROUP_NAME
 * text column and a QUERY_PAGE integer, for greenDAO's AbstractDao. Column order, Property
 * ordinals, readEntity offsets and bindValues parameters (ordinal + 1) follow the same
 * three-column order. After an insert, the new rowid is copied into the entity's id.
 */
package com.lornenex.app.lib.device.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.device.module.QueryLog;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class QueryLogDao extends AbstractDao<QueryLog, Long> {

    public static final String TABLENAME = "QUERY_LOG";
    public static void createTable(Database database, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, which makes it the table's rowid; unlike the FILE_PAGE_INFO
        // and GROUP_INFO tables, no AUTOINCREMENT is declared.
        database.execSQL("CREATE TABLE " + constraint + "\"QUERY_LOG\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: id
                "\"GROUP_NAME\" TEXT," + // 1: groupName
                "\"QUERY_PAGE\" INTEGER NOT NULL );"); // 2: queryPage
    }
    public static void dropTable(Database database, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"QUERY_LOG\"";
        database.execSQL(sql);
    }
    /** Properties of entity QueryLog.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * id is a primitive long and the key property, so it cannot be null.
         */
        public static final Property Id = new Property(0, long.class, "id", true, "_id");
        public static final Property GroupName = new Property(1, String.class, "groupName", false, "GROUP_NAME");
        public static final Property QueryPage = new Property(2, int.class, "queryPage", false, "QUERY_PAGE");
    }


    public QueryLogDao(DaoConfig config) {
        super(config);
    }
    
    public QueryLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Properly re-arranges the given entity's keys to PK values and returns the key.
     *
     * @param entity the current entity available
     * @param rowId
     */
    @Override
    protected final Long updateKeyAfterInsert(QueryLog entity, long rowId) {
        // Copies the rowid into id; for example, rowId 15 sets id to 15 and returns 15L.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }

    @Override
    public Long getKey(QueryLog entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(QueryLog entity) {
        // A primitive key has no null state, so hasKey throws for every entity.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override    
    public QueryLog readEntity(Cursor cursor, int offset) {
        // Reads id at offset, groupName at offset+1 (NULL becomes null) and queryPage at offset+2.
        QueryLog entity = new QueryLog( //
            cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupName
            cursor.getInt(offset + 2) // queryPage
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, QueryLog entity, int offset) {
        // Refills an existing instance in place from the same columns; keep it in step with the
        // constructor overload.
        entity.setId(cursor.getLong(offset + 0));
        entity.setGroupName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setQueryPage(cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, QueryLog entity) {
        // Clearing matters because a null groupName is not bound; without it, the previous row's
        // name would be reused.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
        // queryPage is an int widened to long for binding and read back with getInt.
        stmt.bindLong(3, entity.getQueryPage());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, QueryLog entity) {
        // Applies the same bindings through greenDAO's DatabaseStatement wrapper; both overloads
        // must stay identical.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
        stmt.bindLong(3, entity.getQueryPage());
    }

}
