/*
 * Creates and upgrades the SQLite file behind the provider, which holds the single table
 * ddpai_table_master. The schema version is fixed at 1, so onUpgrade runs only from onCreate. The
 * table is first created with just its _id key, and every other column is then added by ALTER
 * TABLE from TableMaster.getColumns.
 */
package com.bririrex.app.sdk.db.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.sql.SqlClause;

import java.util.List;

/**
 * 操作数据库表和参数类
 */
final class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    /**
     * 为表补充缺少的列
     */
    void createMissingColumns(final SQLiteDatabase db, String tableName, List<SqlClause> columns) {
        if (db == null || tableName == null || columns == null || columns.isEmpty()) return;
        for (SqlClause fi: columns) {
            // Columns already present are skipped, so calling this again on the same table adds
            // nothing twice.
            if (!columnExists(db, tableName, fi.key)) {
                StringBuffer sql = new StringBuffer("ALTER TABLE ");
                // Each clause supplies name, type and default: ("vtable_version", "TINYINT", 0)
                // becomes ALTER TABLE ddpai_table_master ADD vtable_version TINYINT NULL DEFAULT
                // 0.
                sql.append(tableName).append(" ADD ").append(fi.key).append(" ").append(fi.operator).append(" NULL");
                if (fi.literal != null) sql.append(" DEFAULT ").append(fi.literal);
                db.execSQL(sql.toString());
            }
        }
    }

    /**
     * 判断表中的列是否存在
     */
    boolean columnExists(final SQLiteDatabase db, String tableName, String column) {
        boolean exists = false;
        Cursor cursor = null;
        // A column counts as present when its name appears anywhere in the table's stored CREATE
        // statement; a failed query leaves exists false.
        String sql = "select * from sqlite_master where name = ? and sql like ?";
        try {
            cursor = db.rawQuery(sql, new String[] {tableName, "%" + column + "%"});
            if (cursor != null && cursor.moveToFirst()) {
                exists = true;
            }
        } catch (Exception e) {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return exists;
    }
    

    @Override
    public void onCreate(final SQLiteDatabase db) {
        String sql = "CREATE TABLE ddpai_table_master (" + TableMaster._ID + " INTEGER PRIMARY KEY AUTOINCREMENT)";
        db.execSQL(sql);
        this.onUpgrade(db, 1, 1);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, int oldVersion, int newVersion) {
        List<SqlClause> columns = TableMaster.getColumns();
        this.createMissingColumns(db, "ddpai_table_master", columns);
    }

}
