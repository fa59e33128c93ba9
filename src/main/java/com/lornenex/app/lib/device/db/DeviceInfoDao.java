/*
 * Maps DeviceInfo objects to rows of the DEVICE_INFO SQLite table through greenDAO's AbstractDao,
 * keyed by the text SS_ID column. It follows the same pattern as DeviceFileInfoDao: Properties,
 * createTable, bindValues and readEntity must all keep the same 15-column order, with a bind index
 * equal to the cursor ordinal plus one. Every column is TEXT and every field is a String, so each
 * value is null-checked on write and on read. This DAO has no cached relation queries.
 */
package com.lornenex.app.lib.device.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.lornenex.app.lib.device.module.DeviceInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** DAO for table "DEVICE_INFO".*/
public class DeviceInfoDao extends AbstractDao<DeviceInfo, String> {

    /**
     * The same table name also appears as a literal inside the SQL strings of createTable and
     * dropTable.
     */
    public static final String TABLENAME = "DEVICE_INFO";

    /**
     * Properties of entity DeviceInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * SsId, at ordinal 0, is the only key property. Most other property names keep the
         * entity's capitalized spelling (Cmd, CustName), while their columns are upper snake case
         * (CMD, CUST_NAME).
         */
        public final static Property SsId = new Property(0, String.class, "ssId", true, "SS_ID");
        public final static Property Cmd = new Property(1, String.class, "Cmd", false, "CMD");
        public final static Property Status = new Property(2, String.class, "Status", false, "STATUS");
        public final static Property CustName = new Property(3, String.class, "CustName", false, "CUST_NAME");
        public final static Property CustCode = new Property(4, String.class, "CustCode", false, "CUST_CODE");
        public final static Property BrandCode = new Property(5, String.class, "BrandCode", false, "BRAND_CODE");
        public final static Property Board = new Property(6, String.class, "Board", false, "BOARD");
        public final static Property Chip = new Property(7, String.class, "Chip", false, "CHIP");
        public final static Property SDK = new Property(8, String.class, "SDK", false, "SDK");
        public final static Property LCD = new Property(9, String.class, "LCD", false, "LCD");
        public final static Property Cat = new Property(10, String.class, "Cat", false, "CAT");
        public final static Property MAC = new Property(11, String.class, "MAC", false, "MAC");
        public final static Property CmdVer = new Property(12, String.class, "CmdVer", false, "CMD_VER");
        public final static Property Type = new Property(13, String.class, "Type", false, "TYPE");
        /**
         * This Property field is reached as Properties.String. In the class literal String.class
         * the name still means the type, because a class literal accepts only a type.
         */
        public final static Property String = new Property(14, String.class, "String", false, "STRING");
    }


    public DeviceInfoDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * This constructor passes the DaoSession to AbstractDao; the one-argument constructor gives it
     * only the configuration.
     */
    public DeviceInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // SS_ID is the only column with a constraint; the other 14 are plain TEXT and accept NULL.
        // With ifNotExists set to true, repeated calls leave an existing table untouched.
        db.execSQL("CREATE TABLE " + constraint + "\"DEVICE_INFO\" (" + //
                "\"SS_ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: ssId
                "\"CMD\" TEXT," + // 1: Cmd
                "\"STATUS\" TEXT," + // 2: Status
                "\"CUST_NAME\" TEXT," + // 3: CustName
                "\"CUST_CODE\" TEXT," + // 4: CustCode
                "\"BRAND_CODE\" TEXT," + // 5: BrandCode
                "\"BOARD\" TEXT," + // 6: Board
                "\"CHIP\" TEXT," + // 7: Chip
                "\"SDK\" TEXT," + // 8: SDK
                "\"LCD\" TEXT," + // 9: LCD
                "\"CAT\" TEXT," + // 10: Cat
                "\"MAC\" TEXT," + // 11: MAC
                "\"CMD_VER\" TEXT," + // 12: CmdVer
                "\"TYPE\" TEXT," + // 13: Type
                "\"STRING\" TEXT);"); // 14: String
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // Without IF EXISTS, SQLite reports an error when the table is absent, and execSQL passes
        // that error on as an exception.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DEVICE_INFO\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(DatabaseStatement stmt, DeviceInfo entity) {
        // Every field is a String that is skipped when null, so clearing first makes each skipped
        // slot NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        String ssId = entity.getSsId();
        if (ssId != null) {
            // Slot 1 is the SS_ID key column; slots 2 to 15 follow the createTable order.
            stmt.bindString(1, ssId);
        }
 
        String Cmd = entity.getCmd();
        if (Cmd != null) {
            stmt.bindString(2, Cmd);
        }
 
        String Status = entity.getStatus();
        if (Status != null) {
            stmt.bindString(3, Status);
        }
 
        String CustName = entity.getCustName();
        if (CustName != null) {
            stmt.bindString(4, CustName);
        }
 
        String CustCode = entity.getCustCode();
        if (CustCode != null) {
            stmt.bindString(5, CustCode);
        }
 
        String BrandCode = entity.getBrandCode();
        if (BrandCode != null) {
            stmt.bindString(6, BrandCode);
        }
 
        String Board = entity.getBoard();
        if (Board != null) {
            stmt.bindString(7, Board);
        }
 
        String Chip = entity.getChip();
        if (Chip != null) {
            stmt.bindString(8, Chip);
        }
 
        String SDK = entity.getSDK();
        if (SDK != null) {
            stmt.bindString(9, SDK);
        }
 
        String LCD = entity.getLCD();
        if (LCD != null) {
            stmt.bindString(10, LCD);
        }
 
        String Cat = entity.getCat();
        if (Cat != null) {
            stmt.bindString(11, Cat);
        }
 
        String MAC = entity.getMAC();
        if (MAC != null) {
            stmt.bindString(12, MAC);
        }
 
        String CmdVer = entity.getCmdVer();
        if (CmdVer != null) {
            stmt.bindString(13, CmdVer);
        }
 
        String Type = entity.getType();
        if (Type != null) {
            stmt.bindString(14, Type);
        }
 
        // The local variable is named String. In expression position, such as the null check and
        // the bindString argument, that name refers to this variable, while declarations still
        // treat String as the type.
        String String = entity.getString();
        if (String != null) {
            // Index 15 is STRING, the last column.
            stmt.bindString(15, String);
        }
    }

    /** @inheritdoc */
    @Override
    protected final void bindValues(SQLiteStatement stmt, DeviceInfo entity) {
        // This overload does the same work for Android's own SQLiteStatement. Its indices and null
        // checks must stay identical to the DatabaseStatement version above.
        stmt.clearBindings();
 
        String ssId = entity.getSsId();
        if (ssId != null) {
            stmt.bindString(1, ssId);
        }
 
        String Cmd = entity.getCmd();
        if (Cmd != null) {
            stmt.bindString(2, Cmd);
        }
 
        String Status = entity.getStatus();
        if (Status != null) {
            stmt.bindString(3, Status);
        }
 
        String CustName = entity.getCustName();
        if (CustName != null) {
            stmt.bindString(4, CustName);
        }
 
        String CustCode = entity.getCustCode();
        if (CustCode != null) {
            stmt.bindString(5, CustCode);
        }
 
        String BrandCode = entity.getBrandCode();
        if (BrandCode != null) {
            stmt.bindString(6, BrandCode);
        }
 
        String Board = entity.getBoard();
        if (Board != null) {
            stmt.bindString(7, Board);
        }
 
        String Chip = entity.getChip();
        if (Chip != null) {
            stmt.bindString(8, Chip);
        }
 
        String SDK = entity.getSDK();
        if (SDK != null) {
            stmt.bindString(9, SDK);
        }
 
        String LCD = entity.getLCD();
        if (LCD != null) {
            stmt.bindString(10, LCD);
        }
 
        String Cat = entity.getCat();
        if (Cat != null) {
            stmt.bindString(11, Cat);
        }
 
        String MAC = entity.getMAC();
        if (MAC != null) {
            stmt.bindString(12, MAC);
        }
 
        String CmdVer = entity.getCmdVer();
        if (CmdVer != null) {
            stmt.bindString(13, CmdVer);
        }
 
        String Type = entity.getType();
        if (Type != null) {
            stmt.bindString(14, Type);
        }
 
        String String = entity.getString();
        if (String != null) {
            stmt.bindString(15, String);
        }
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is SS_ID at offset + 0; an SQL NULL comes back as a Java null.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public DeviceInfo readEntity(Cursor cursor, int offset) {
        // All 15 columns are nullable TEXT, so each one is checked with isNull and becomes null
        // rather than a string. The argument order is the column order, shifted by offset.
        DeviceInfo entity = new DeviceInfo( //
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // ssId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // Cmd
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Status
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // CustName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // CustCode
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // BrandCode
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // Board
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // Chip
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // SDK
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // LCD
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // Cat
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // MAC
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // CmdVer
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // Type
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // String
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DeviceInfo entity, int offset) {
        // Fills an existing instance instead of allocating a new one, overwriting all 15 fields
        // with the same column mapping as the constructor-based readEntity.
        entity.setSsId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setCmd(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setStatus(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCustName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCustCode(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setBrandCode(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBoard(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setChip(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setSDK(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setLCD(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCat(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setMAC(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setCmdVer(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setType(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setString(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    protected final String updateKeyAfterInsert(DeviceInfo entity, long rowId) {
        // The SQLite rowId is ignored because the key is ssId, which the entity already holds
        // before the insert.
        return entity.getSsId();
    }

    /** @inheritdoc */
    @Override
    public String getKey(DeviceInfo entity) {
        // A null entity returns null here rather than throwing.
        if(entity != null) {
            return entity.getSsId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    public boolean hasKey(DeviceInfo entity) {
        // There is no null check on entity, so passing null throws NullPointerException; a null
        // ssId means the entity has no key.
        return entity.getSsId() != null;
    }

    /** @inheritdoc */
    @Override    
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao update or refresh this entity after it has been loaded.
        return true;
    }
    
}
