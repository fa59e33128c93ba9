/*
 * Maps DeviceFileInfo objects to rows of the DEVICE_FILE_INFO SQLite table through greenDAO's
 * AbstractDao, keyed by the text NAME column. Four pieces depend on one shared column order:
 * Properties holds each column's ordinal, createTable defines the columns, bindValues writes
 * fields into 1-based statement slots, and readEntity reads them back from 0-based cursor columns
 * plus an offset. Changing one column means changing all four in the same way.
 * _queryGroupInfo_FileList builds a single query the first time it is called, caches it, and
 * reuses it for every later call, with a separate copy on each thread.
 */
package com.lornenex.app.lib.device.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.device.module.DeviceFileInfo;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** DAO for table "DEVICE_FILE_INFO".*/
public class DeviceFileInfoDao extends AbstractDao<DeviceFileInfo, String> {

    /**
     * The same table name also appears as a literal inside the SQL strings of createTable and
     * dropTable, so a rename has to update those strings as well.
     */
    public static final String TABLENAME = "DEVICE_FILE_INFO";

    /**
     * Properties of entity DeviceFileInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The Property arguments are ordinal, Java type, property name, primary-key flag and
         * column name. The ordinal is the cursor column relative to offset and is one less than
         * the bind index. For example, GroupName has ordinal 18, so it is bound at index 19 and
         * read at offset + 18. Name is the only property whose key flag is true.
         */
        public final static Property Name = new Property(0, String.class, "name", true, "NAME");
        /**
         * Despite its name, Id is an ordinary NOT NULL long column and is not the key; rows are
         * identified by Name.
         */
        public final static Property Id = new Property(1, long.class, "id", false, "ID");
        public final static Property Length = new Property(2, long.class, "length", false, "LENGTH");
        public final static Property DataSource = new Property(3, String.class, "dataSource", false, "DATA_SOURCE");
        public final static Property AbsolutePath = new Property(4, String.class, "absolutePath", false, "ABSOLUTE_PATH");
        public final static Property Time = new Property(5, long.class, "time", false, "TIME");
        public final static Property CreateTime = new Property(6, String.class, "createTime", false, "CREATE_TIME");
        public final static Property StrLength = new Property(7, String.class, "strLength", false, "STR_LENGTH");
        public final static Property LocalPath = new Property(8, String.class, "localPath", false, "LOCAL_PATH");
        public final static Property ThumbnailPath = new Property(9, String.class, "thumbnailPath", false, "THUMBNAIL_PATH");
        public final static Property DownloadState = new Property(10, int.class, "downloadState", false, "DOWNLOAD_STATE");
        public final static Property IsLocked = new Property(11, int.class, "isLocked", false, "IS_LOCKED");
        public final static Property FileType = new Property(12, int.class, "fileType", false, "FILE_TYPE");
        public final static Property DownloadedProgress = new Property(13, long.class, "downloadedProgress", false, "DOWNLOADED_PROGRESS");
        public final static Property StrDownloadedProgress = new Property(14, String.class, "strDownloadedProgress", false, "STR_DOWNLOADED_PROGRESS");
        /**
         * Each boolean property is stored as INTEGER: bindValues writes 1 or 0, and readEntity
         * treats any nonzero value as true.
         */
        public final static Property IsInternal = new Property(15, boolean.class, "isInternal", false, "IS_INTERNAL");
        public final static Property EnableSelector = new Property(16, boolean.class, "enableSelector", false, "ENABLE_SELECTOR");
        public final static Property IsSelected = new Property(17, boolean.class, "isSelected", false, "IS_SELECTED");
        public final static Property GroupName = new Property(18, String.class, "groupName", false, "GROUP_NAME");
        public final static Property ViewType = new Property(19, int.class, "viewType", false, "VIEW_TYPE");
        public final static Property Use = new Property(20, int.class, "use", false, "USE");
    }

    /**
     * Starts as null and is built once by _queryGroupInfo_FileList while holding the lock on this
     * DAO; it stays cached for the life of the DAO.
     */
    private Query<DeviceFileInfo> groupInfo_FileListQuery;

    public DeviceFileInfoDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * This constructor passes the DaoSession to AbstractDao; the one-argument constructor gives it
     * only the configuration.
     */
    public DeviceFileInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists set to true, the statement begins CREATE TABLE IF NOT EXISTS
        // "DEVICE_FILE_INFO", so calling it again is harmless. Primitive fields get NOT NULL
        // INTEGER columns, and String fields get TEXT columns that accept NULL.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE_FILE_INFO\" (" + //
                "\"NAME\" TEXT PRIMARY KEY NOT NULL ," + // 0: name
                "\"ID\" INTEGER NOT NULL ," + // 1: id
                "\"LENGTH\" INTEGER NOT NULL ," + // 2: length
                "\"DATA_SOURCE\" TEXT," + // 3: dataSource
                "\"ABSOLUTE_PATH\" TEXT," + // 4: absolutePath
                "\"TIME\" INTEGER NOT NULL ," + // 5: time
                "\"CREATE_TIME\" TEXT," + // 6: createTime
                "\"STR_LENGTH\" TEXT," + // 7: strLength
                "\"LOCAL_PATH\" TEXT," + // 8: localPath
                "\"THUMBNAIL_PATH\" TEXT," + // 9: thumbnailPath
                "\"DOWNLOAD_STATE\" INTEGER NOT NULL ," + // 10: downloadState
                "\"IS_LOCKED\" INTEGER NOT NULL ," + // 11: isLocked
                "\"FILE_TYPE\" INTEGER NOT NULL ," + // 12: fileType
                "\"DOWNLOADED_PROGRESS\" INTEGER NOT NULL ," + // 13: downloadedProgress
                "\"STR_DOWNLOADED_PROGRESS\" TEXT," + // 14: strDownloadedProgress
                "\"IS_INTERNAL\" INTEGER NOT NULL ," + // 15: isInternal
                "\"ENABLE_SELECTOR\" INTEGER NOT NULL ," + // 16: enableSelector
                "\"IS_SELECTED\" INTEGER NOT NULL ," + // 17: isSelected
                "\"GROUP_NAME\" TEXT," + // 18: groupName
                "\"VIEW_TYPE\" INTEGER NOT NULL ," + // 19: viewType
                "\"USE\" INTEGER NOT NULL );"); // 20: use
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, SQLite reports an error when the table is absent, and execSQL passes
        // that error on as an exception.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE_FILE_INFO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceFileInfo entity) {
        // Null String fields are skipped, not bound, so clearing first resets every slot to NULL.
        // Without this step, a reused statement would keep the previous entity's value in any slot
        // this entity leaves empty.
        stmt.clearBindings();
 
        String name = entity.getName();
        if (name != null) {
            // Slot 1 is the NAME key column. The bind indices from here to 21 follow the
            // createTable column order, shifted up by one.
            stmt.bindString(1, name);
        }
        // Primitive fields cannot be null, so they are bound every time without a check.
        stmt.bindLong(2, entity.getId());
        stmt.bindLong(3, entity.getLength());
 
        String dataSource = entity.getDataSource();
        if (dataSource != null) {
            stmt.bindString(4, dataSource);
        }
 
        String absolutePath = entity.getAbsolutePath();
        if (absolutePath != null) {
            stmt.bindString(5, absolutePath);
        }
        stmt.bindLong(6, entity.getTime());
 
        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(7, createTime);
        }
 
        String strLength = entity.getStrLength();
        if (strLength != null) {
            stmt.bindString(8, strLength);
        }
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(9, localPath);
        }
 
        String thumbnailPath = entity.getThumbnailPath();
        if (thumbnailPath != null) {
            stmt.bindString(10, thumbnailPath);
        }
        stmt.bindLong(11, entity.getDownloadState());
        stmt.bindLong(12, entity.getIsLocked());
        stmt.bindLong(13, entity.getFileType());
        stmt.bindLong(14, entity.getDownloadedProgress());
 
        String strDownloadedProgress = entity.getStrDownloadedProgress();
        if (strDownloadedProgress != null) {
            stmt.bindString(15, strDownloadedProgress);
        }
        // Each boolean is written as 1L or 0L to fit its INTEGER column.
        stmt.bindLong(16, entity.getIsInternal() ? 1L: 0L);
        stmt.bindLong(17, entity.getEnableSelector() ? 1L: 0L);
        stmt.bindLong(18, entity.getIsSelected() ? 1L: 0L);
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(19, groupName);
        }
        stmt.bindLong(20, entity.getViewType());
        // Index 21 is USE, the last of the 21 columns.
        stmt.bindLong(21, entity.getUse());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceFileInfo entity) {
        // This overload does the same work for Android's own SQLiteStatement. Its indices and null
        // checks must stay identical to the DatabaseStatement version above.
        stmt.clearBindings();
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(1, name);
        }
        stmt.bindLong(2, entity.getId());
        stmt.bindLong(3, entity.getLength());
 
        String dataSource = entity.getDataSource();
        if (dataSource != null) {
            stmt.bindString(4, dataSource);
        }
 
        String absolutePath = entity.getAbsolutePath();
        if (absolutePath != null) {
            stmt.bindString(5, absolutePath);
        }
        stmt.bindLong(6, entity.getTime());
 
        String createTime = entity.getCreateTime();
        if (createTime != null) {
            stmt.bindString(7, createTime);
        }
 
        String strLength = entity.getStrLength();
        if (strLength != null) {
            stmt.bindString(8, strLength);
        }
 
        String localPath = entity.getLocalPath();
        if (localPath != null) {
            stmt.bindString(9, localPath);
        }
 
        String thumbnailPath = entity.getThumbnailPath();
        if (thumbnailPath != null) {
            stmt.bindString(10, thumbnailPath);
        }
        stmt.bindLong(11, entity.getDownloadState());
        stmt.bindLong(12, entity.getIsLocked());
        stmt.bindLong(13, entity.getFileType());
        stmt.bindLong(14, entity.getDownloadedProgress());
 
        String strDownloadedProgress = entity.getStrDownloadedProgress();
        if (strDownloadedProgress != null) {
            stmt.bindString(15, strDownloadedProgress);
        }
        stmt.bindLong(16, entity.getIsInternal() ? 1L: 0L);
        stmt.bindLong(17, entity.getEnableSelector() ? 1L: 0L);
        stmt.bindLong(18, entity.getIsSelected() ? 1L: 0L);
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(19, groupName);
        }
        stmt.bindLong(20, entity.getViewType());
        stmt.bindLong(21, entity.getUse());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the NAME column at offset + 0; an SQL NULL comes back as a Java null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DeviceFileInfo readEntity(Cursor cursor, int offset) {
        // The constructor arguments run in column order, and offset lets this row's columns start
        // partway through a wider cursor row. For example, with offset 0, column 10 supplies
        // downloadState. Only the String columns get an isNull check.
        DeviceFileInfo entity = new DeviceFileInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // name
            cursor.getLong(offset + 1), // id
            cursor.getLong(offset + 2), // length
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // dataSource
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // absolutePath
            cursor.getLong(offset + 5), // time
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // createTime
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // strLength
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // localPath
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // thumbnailPath
            cursor.getInt(offset + 10), // downloadState
            cursor.getInt(offset + 11), // isLocked
            cursor.getInt(offset + 12), // fileType
            cursor.getLong(offset + 13), // downloadedProgress
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // strDownloadedProgress
            cursor.getShort(offset + 15) != 0, // isInternal
            cursor.getShort(offset + 16) != 0, // enableSelector
            cursor.getShort(offset + 17) != 0, // isSelected
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // groupName
            cursor.getInt(offset + 19), // viewType
            cursor.getInt(offset + 20) // use
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DeviceFileInfo entity, int offset) {
        // Fills an existing instance instead of creating a new one, overwriting all 21 fields with
        // the same column mapping that the constructor-based readEntity uses.
        entity.setName(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setId(cursor.getLong(offset + 1));
        entity.setLength(cursor.getLong(offset + 2));
        entity.setDataSource(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setAbsolutePath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTime(cursor.getLong(offset + 5));
        entity.setCreateTime(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setStrLength(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLocalPath(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setThumbnailPath(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setDownloadState(cursor.getInt(offset + 10));
        entity.setIsLocked(cursor.getInt(offset + 11));
        entity.setFileType(cursor.getInt(offset + 12));
        entity.setDownloadedProgress(cursor.getLong(offset + 13));
        entity.setStrDownloadedProgress(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setIsInternal(cursor.getShort(offset + 15) != 0);
        entity.setEnableSelector(cursor.getShort(offset + 16) != 0);
        entity.setIsSelected(cursor.getShort(offset + 17) != 0);
        entity.setGroupName(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setViewType(cursor.getInt(offset + 19));
        entity.setUse(cursor.getInt(offset + 20));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(DeviceFileInfo entity, long rowId) {
        // The SQLite rowId is ignored because the key is the text name, which the entity already
        // holds before the insert.
        return entity.getName();
    }

    /** @inheritdoc */
    @Override
    public String getKey(DeviceFileInfo entity) {
        // A null entity returns null here rather than throwing.
        if(entity != null) {
            return entity.getName();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(DeviceFileInfo entity) {
        // There is no null check on entity, so passing null throws NullPointerException; a null
        // name means the entity has no key.
        return entity.getName() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao update or refresh this entity after it has been loaded.
        return true;
    }

    /** Internal query to resolve the "fileList" to-many relationship of GroupInfo. */
    public List<DeviceFileInfo> _queryGroupInfo_FileList(String groupName, int fileType) {
        // Only the lazy build is inside the lock, so concurrent first callers cannot both build
        // and assign the query.
        synchronized (this) {
            if (groupInfo_FileListQuery == null) {
                QueryBuilder<DeviceFileInfo> queryBuilder = queryBuilder();
                // The eq(null) calls reserve parameter slots 0 and 1; their real values are
                // supplied by setParameter on each call.
                queryBuilder.where(Properties.GroupName.eq(null));
                queryBuilder.where(Properties.FileType.eq(null));
                // T is the alias greenDAO gives this table in builder queries, so the rows come
                // back with the largest TIME first.
                queryBuilder.orderRaw("T.'TIME' DESC");
                groupInfo_FileListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's own copy of the query, so the parameters set next
        // do not overwrite those of a query running on another thread.
        Query<DeviceFileInfo> query = groupInfo_FileListQuery.forCurrentThread();
        query.setParameter(0, groupName);
        query.setParameter(1, fileType);
        // Runs the query and returns every matching row, fully loaded; if nothing matches, the
        // list is empty.
        return query.list();
    }

}
