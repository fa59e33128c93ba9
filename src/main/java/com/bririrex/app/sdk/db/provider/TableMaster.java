/*
 * Describes the master table, whose rows map content uris to other tables, and reads those rows
 * back through the app's ContentResolver. The constructor fills the static uri and MIME strings
 * from VProvider.baseUri, so it must run after baseUri is set, and VProvider reads these statics
 * when it registers the master table. A row found by findByContentUri becomes a TableInfo whose
 * uri codes are derived from its id.
 */
package com.bririrex.app.sdk.db.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import app.sql.SqlClause;

import java.util.ArrayList;
import java.util.List;

final class TableMaster implements BaseColumns {

    static Uri contentUri;
    static String contentType;
    static String contentItemType;
    private Context context;

    TableMaster(Context context) {
        this.context = context;
        contentUri = VProvider.baseUri.buildUpon().appendPath("ddpai_table_master").build();
        contentType = "vnd.android.cursor.dir/vnd.ddpai.sdk.ddpai_table_master";
        contentItemType = "vnd.android.cursor.item/vnd.ddpai.sdk.ddpai_table_master";
    }

    /**
     * 通过sql语句查询数据库
     */
    private TableInfo findTable(String where, String[] args) {
        TableInfo ti = null;
        // The query goes back through the ContentResolver to the master table's uri; only the
        // first matching row is read, and a null cursor or an empty result gives null.
        Cursor cursor =  getResolver().query(contentUri, null, where, args, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                ti = new TableInfo();
                ti.id = cursor.getInt(cursor.getColumnIndex(_ID));
                ti.tableName = cursor.getString(cursor.getColumnIndex("vtable_name"));
                cursor.getInt(cursor.getColumnIndex("vtable_version"));
                ti.path = cursor.getString(cursor.getColumnIndex("vtable_path"));
                ti.pathItem = cursor.getString(cursor.getColumnIndex("vtable_path_item"));
                ti.contentType = cursor.getString(cursor.getColumnIndex("vtable_content_type"));
                ti.contentItemType = cursor.getString(cursor.getColumnIndex("vtable_content_item_type"));
                ti.contentUri = cursor.getString(cursor.getColumnIndex("vtable_content_uri"));
                ti.computeCodes();
            }
            cursor.close();
        }
        return ti;
    }

    /**
     * 字段数据库字段
     */
    public static final List<SqlClause> getColumns() {
        // Each clause is a name, an SQL type and a default; DatabaseHelper adds any of these the
        // table lacks, and only vtable_version gets a default, 0.
        List<SqlClause> columns = new ArrayList<SqlClause>();
				//表名称
        columns.add(new SqlClause("vtable_name", "VARCHAR", null));
				//数据库版本
        columns.add(new SqlClause("vtable_version", "TINYINT", 0));
				//首地址
        columns.add(new SqlClause("vtable_path", "VARCHAR", null));
				//第二地址
        columns.add(new SqlClause("vtable_path_item", "VARCHAR", null));
        columns.add(new SqlClause("vtable_content_type", "VARCHAR", null));
        columns.add(new SqlClause("vtable_content_item_type", "VARCHAR", null));
        columns.add(new SqlClause("vtable_content_uri", "VARCHAR", null));
        return columns;
    }

    private ContentResolver getResolver() {
        return this.context.getContentResolver();
    }


    /**
     * 根据uri地址查数据
     */
    TableInfo findByContentUri(final String uri) {
        return findTable("vtable_content_uri=?", new String[] {uri});
    }

    public static class TableInfo {
        public int id;
        public String tableName;
        public String path;
        public String pathItem;
        public String contentItemType;
        public String contentType;
        public String contentUri;
        public int uriCode;
        public int itemUriCode;

        /**
         * 用来匹配资源标识
         */
        public void computeCodes() {
            // Row id 1 gives (1+1)*256+256+1 = 769 and item code 770; id 0 gives 513 and 514, so
            // any id of zero or more stays clear of the master table's own 256 and 257.
            this.uriCode = (this.id + 1) * 256 + 256 + 1;
            this.itemUriCode = this.uriCode + 1;
        }
    }

}
