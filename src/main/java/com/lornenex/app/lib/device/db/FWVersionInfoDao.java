/*
 * Maps FWVersionInfo objects to rows of an SQLite table keyed by a text MAC column, for greenDAO's
 * AbstractDao to use. The same eight-column order is shared by four places: the CREATE TABLE text,
 * the Property ordinals, the cursor offsets in readEntity and the 1-based parameter indexes in
 * bindValues (parameter = ordinal + 1). A column that is added or moved must therefore change in
 * all four. On writes greenDAO binds values and then calls updateKeyAfterInsert; on reads it calls
 * readKey and readEntity with an offset that marks where this entity's columns start in the
 * cursor.
 */
package com.lornenex.app.lib.device.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.device.module.FWVersionInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class FWVersionInfoDao extends AbstractDao<FWVersionInfo, String> {

    public static final String TABLENAME = "FWVERSION_INFO";
    public static void createTable(Database database, boolean ifNotExists) {
        // With ifNotExists true, a second call on an existing table does nothing; with false,
        // execSQL throws an SQLException when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // MAC is a NOT NULL primary key, so each MAC has at most one row. VERSION_CODE and
        // CREATE_TIME are NOT NULL because they come from primitive fields that are always bound.
        database.execSQL("CREATE TABLE " + constraint + "\"FWVERSION_INFO\" (" + //
                "\"MAC\" TEXT PRIMARY KEY NOT NULL ," + // 0: mac
                "\"CMD\" TEXT," + // 1: cmd
                "\"CHIP\" TEXT," + // 2: chip
                "\"CUST_CODE\" TEXT," + // 3: custCode
                "\"BRAND_CODE\" TEXT," + // 4: brandCode
                "\"FW_VERSION\" TEXT," + // 5: fwVersion
                "\"VERSION_CODE\" INTEGER NOT NULL ," + // 6: versionCode
                "\"CREATE_TIME\" INTEGER NOT NULL );"); // 7: createTime
    }
    public static void dropTable(Database database, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FWVERSION_INFO\"";
        database.execSQL(sql);
    }
    /** Properties of entity FWVersionInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The ordinal of each Property equals its column index, and the true flag on Mac marks it
         * as the key; the last argument is the column name that queries refer to.
         */
        public static final Property Mac = new Property(0, String.class, "mac", true, "MAC");
        public static final Property Cmd = new Property(1, String.class, "cmd", false, "CMD");
        public static final Property Chip = new Property(2, String.class, "chip", false, "CHIP");
        public static final Property CustCode = new Property(3, String.class, "custCode", false, "CUST_CODE");
        public static final Property BrandCode = new Property(4, String.class, "brandCode", false, "BRAND_CODE");
        public static final Property FwVersion = new Property(5, String.class, "fwVersion", false, "FW_VERSION");
        public static final Property VersionCode = new Property(6, int.class, "versionCode", false, "VERSION_CODE");
        public static final Property CreateTime = new Property(7, long.class, "createTime", false, "CREATE_TIME");
    }


    public FWVersionInfoDao(DaoConfig config) {
        super(config);
    }
    
    public FWVersionInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Properly re-arranges the given entity's keys to PK values and returns the key.
     *
     * @param entity the current entity available
     * @param rowId
     */
    @Override
    protected final String updateKeyAfterInsert(FWVersionInfo entity, long rowId) {
        // The key is the MAC string itself, not the SQLite rowid, so rowId is ignored and nothing
        // is written back to the entity.
        return entity.getMac();
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // Column offset+0 is MAC; a NULL there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public String getKey(FWVersionInfo entity) {
        if (entity != null) {
            return entity.getMac();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(FWVersionInfo entity) {
        // Unlike getKey, a null entity here throws NullPointerException; an entity whose MAC is
        // null counts as having no key.
        return entity.getMac() != null;
    }

    /** @inheritdoc */
    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run UPDATE statements for this entity, matched on its MAC
        // key.
        return true;
    }
    
    /** @inheritdoc */
    @Override    
    public FWVersionInfo readEntity(Cursor cursor, int offset) {
        // Builds a new entity from eight consecutive columns starting at offset. For example, with
        // offset 3, mac is read from column 3 and createTime from column 10. NULL text columns
        // become null, while the two NOT NULL numeric columns are read directly.
        FWVersionInfo entity = new FWVersionInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // mac
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // cmd
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // chip
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // custCode
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // brandCode
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // fwVersion
            cursor.getInt(offset + 6), // versionCode
            cursor.getLong(offset + 7) // createTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FWVersionInfo entity, int offset) {
        // Overwrites every field of an existing instance from the same columns as the constructor
        // overload, so the two overloads must change together.
        entity.setMac(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCmd(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setChip(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCustCode(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setBrandCode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFwVersion(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setVersionCode(cursor.getInt(offset + 6));
        entity.setCreateTime(cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, FWVersionInfo entity) {
        // Statements are reused across rows, and null fields below are skipped rather than bound,
        // so clearing first is what leaves them NULL. Without it, an entity with a null chip would
        // be written with the previous entity's chip.
        stmt.clearBindings();
 
        // A null MAC leaves parameter 1 NULL, which the NOT NULL primary key rejects, so the
        // insert fails.
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(1, mac);
        }
 
        String cmd = entity.getCmd();
        if (cmd != null) {
            stmt.bindString(2, cmd);
        }
 
        String chip = entity.getChip();
        if (chip != null) {
            stmt.bindString(3, chip);
        }
 
        String custCode = entity.getCustCode();
        if (custCode != null) {
            stmt.bindString(4, custCode);
        }
 
        String brandCode = entity.getBrandCode();
        if (brandCode != null) {
            stmt.bindString(5, brandCode);
        }
 
        String fwVersion = entity.getFwVersion();
        if (fwVersion != null) {
            stmt.bindString(6, fwVersion);
        }
        // versionCode is an int widened to long for binding; for example, 305 binds as 305L and is
        // read back with getInt.
        stmt.bindLong(7, entity.getVersionCode());
        stmt.bindLong(8, entity.getCreateTime());
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, FWVersionInfo entity) {
        // Applies the same bindings as the SQLiteStatement overload, through greenDAO's
        // DatabaseStatement wrapper; the two must stay identical.
        stmt.clearBindings();
 
        String mac = entity.getMac();
        if (mac != null) {
            stmt.bindString(1, mac);
        }
 
        String cmd = entity.getCmd();
        if (cmd != null) {
            stmt.bindString(2, cmd);
        }
 
        String chip = entity.getChip();
        if (chip != null) {
            stmt.bindString(3, chip);
        }
 
        String custCode = entity.getCustCode();
        if (custCode != null) {
            stmt.bindString(4, custCode);
        }
 
        String brandCode = entity.getBrandCode();
        if (brandCode != null) {
            stmt.bindString(5, brandCode);
        }
 
        String fwVersion = entity.getFwVersion();
        if (fwVersion != null) {
            stmt.bindString(6, fwVersion);
        }
        stmt.bindLong(7, entity.getVersionCode());
        stmt.bindLong(8, entity.getCreateTime());
    }

}
