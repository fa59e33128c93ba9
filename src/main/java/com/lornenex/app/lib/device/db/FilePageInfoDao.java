/*
 * Maps FilePageInfo objects to an SQLite table of three integer columns whose primary key is _id,
 * for greenDAO's AbstractDao. The column order in createTable, the Property ordinals, the
 * readEntity offsets and the bindValues parameters (ordinal + 1) line up and must change together.
 * After an insert, greenDAO passes the new rowid to updateKeyAfterInsert, which stores it in the
 * entity.
 */
package com.lornenex.app.lib.device.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.device.module.FilePageInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class FilePageInfoDao extends AbstractDao<FilePageInfo, Long> {

    public static final String TABLENAME = "FILE_PAGE_INFO";
    public static void createTable(Database database, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is declared INTEGER PRIMARY KEY, which makes it the table's rowid. All three columns
        // are NOT NULL and come from primitive fields.
        database.execSQL("CREATE TABLE " + constraint + "\"FILE_PAGE_INFO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," + // 0: id
                "\"PAGE_SIZE\" INTEGER NOT NULL ," + // 1: pageSize
                "\"TOTAL\" INTEGER NOT NULL );"); // 2: total
    }
    public static void dropTable(Database database, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FILE_PAGE_INFO\"";
        database.execSQL(sql);
    }
    /** Properties of entity FilePageInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The key property is a primitive long, so an entity never has a null id.
         */
        public static final Property Id = new Property(0, long.class, "id", true, "_id");
        public static final Property PageSize = new Property(1, int.class, "pageSize", false, "PAGE_SIZE");
        public static final Property Total = new Property(2, int.class, "total", false, "TOTAL");
    }


    public FilePageInfoDao(DaoConfig config) {
        super(config);
    }
    
    public FilePageInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Properly re-arranges the given entity's keys to PK values and returns the key.
     *
     * @param entity the current entity available
     * @param rowId
     */
    @Override
    protected final Long updateKeyAfterInsert(FilePageInfo entity, long rowId) {
        // Writes the rowid back so the entity carries its key for later update or delete calls;
        // for example, rowId 42 sets id to 42 and returns 42L.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key column is NOT NULL, so it is read with getLong and needs no null check.
        return cursor.getLong(offset + 0);
    }

    @Override
    public Long getKey(FilePageInfo entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(FilePageInfo entity) {
        // A primitive id has no null state to test, so any caller of hasKey gets this exception
        // instead of an answer.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override    
    public FilePageInfo readEntity(Cursor cursor, int offset) {
        // Reads three consecutive columns starting at offset: id at offset, pageSize at offset+1
        // and total at offset+2.
        FilePageInfo entity = new FilePageInfo( //
            cursor.getLong(offset + 0), // id
            cursor.getInt(offset + 1), // pageSize
            cursor.getInt(offset + 2) // total
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FilePageInfo entity, int offset) {
        // Refills an existing instance in place from the same three columns; keep it in step with
        // the constructor overload above.
        entity.setId(cursor.getLong(offset + 0));
        entity.setPageSize(cursor.getInt(offset + 1));
        entity.setTotal(cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, FilePageInfo entity) {
        // Clears leftover bindings of the reused statement, then binds all three values, id
        // included, since none of them can be null.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getPageSize());
        stmt.bindLong(3, entity.getTotal());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, FilePageInfo entity) {
        // Mirrors the SQLiteStatement overload through greenDAO's DatabaseStatement wrapper; keep
        // both in step.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getId());
        stmt.bindLong(2, entity.getPageSize());
        stmt.bindLong(3, entity.getTotal());
    }

}
