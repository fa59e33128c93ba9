/*
 * Serves a ContentProvider over one SQLite database and routes each uri to a table by an integer
 * code. Static maps keyed by that code give the table name, MIME type and collection uri, and the
 * UriMatcher turns a uri into the code. init registers the master table; any other table is
 * registered lazily the first time its uri fails to match, by looking that uri up in the master
 * table. Collection uris address a whole table and item uris one row by _id; insert, delete and
 * update accept only collection uris, while query accepts both.
 */
package com.bririrex.app.sdk.db.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.bririrex.app.sdk.provider.SelectionBuilder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 描述: 对外数据接口
 **/
public final class VProvider extends ContentProvider {

    private static DatabaseHelper dbHelper;
    private static TableMaster tableMaster;
    
    private static final HashMap<Integer, String> mimeTypes = new HashMap<Integer, String>();
    private static final HashMap<Integer, String> tableNames = new HashMap<Integer, String>();
    private static final HashMap<Integer, String> itemTableNames = new HashMap<Integer, String>();
    private static final HashMap<Integer, Uri> contentUris = new HashMap<Integer, Uri>();
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    private static String authority = null;
    
    static Uri baseUri = null;

    /**
     * 根据uri进行路由判定
     */
    private static synchronized int matchUri(Uri uri) {
        int code = uriMatcher.match(uri);
        if (code == UriMatcher.NO_MATCH) {
            // The lookup matches only when the whole uri string equals a stored
            // vtable_content_uri. A row uri is retried with its last path segment removed.
            // A null result registers nothing, and the code stays NO_MATCH.
            TableMaster.TableInfo table = tableMaster.findByContentUri(uri.toString());
            if (table == null && uri.getPathSegments().size() > 1) {
                String path = uri.getEncodedPath();
                // For the path /ddpai_table_master/5 the parent path is /ddpai_table_master.
                Uri parent = uri.buildUpon().encodedPath(path.substring(0, path.lastIndexOf('/'))).build();
                table = tableMaster.findByContentUri(parent.toString());
            }
            registerTable(table);
            // Matching again picks up the codes just registered; if the lookup found nothing the
            // result is still NO_MATCH, which every caller turns into an
            // UnsupportedOperationException.
            code = uriMatcher.match(uri);
        }
        return code;
    }

    /**
     * 执行初始化
     */
    static final void init(Context context) {
        // Checked again inside the lock so that concurrent first calls build the shared state
        // once; dbHelper is assigned last and serves as the done flag.
        if (dbHelper != null) return;
        synchronized(VProvider.class) {
            if (dbHelper != null) return;
            context = context.getApplicationContext();
            authority = context.getPackageName() + "_ddpai.sdk.authority";
            
            baseUri = Uri.parse("content://" + authority);
            // TableMaster must be built after baseUri, because its constructor derives contentUri
            // from it, and before the lines below that read its statics.
            tableMaster = new TableMaster(context);

            TableMaster.TableInfo table = new TableMaster.TableInfo();
            table.tableName = "ddpai_table_master";
            table.path = "ddpai_table_master";
            table.pathItem = "ddpai_table_master/*";
            table.contentType = TableMaster.contentType;
            table.contentItemType = TableMaster.contentItemType;
            table.contentUri = TableMaster.contentUri.toString();
            // The master table takes the fixed codes 256 and 257, and row ids of zero or more give
            // codes from 513 up.
            table.uriCode = 1 * 256;
            table.itemUriCode = table.uriCode + 1;
            registerTable(table);
            dbHelper = new DatabaseHelper(context, "ddpai_sdk_database");
        }
    }

    /**
     * 注册内容提供类
     */
    private static void registerTable(final TableMaster.TableInfo table) {
        if (table == null) return;
        mimeTypes.put(table.uriCode, table.contentType);
        mimeTypes.put(table.itemUriCode, table.contentItemType);
        tableNames.put(table.uriCode, table.tableName);
        itemTableNames.put(table.itemUriCode, table.tableName);
        contentUris.put(table.uriCode, Uri.parse(table.contentUri));

        uriMatcher.addURI(authority, table.path, table.uriCode);
        uriMatcher.addURI(authority, table.pathItem, table.itemUriCode);
    }

    /**
     * 构建sql语句
     */
    private SelectionBuilder buildQuery(final Uri uri) {
        int code = matchUri(uri);
        String tableName = tableNames.get(code);
        if (tableName != null) {
            return new SelectionBuilder()
            .table(tableName);
        }

        tableName = itemTableNames.get(code);
        if (tableName != null) {
            return new SelectionBuilder()
            .table(tableName)
            .where("_id=?", uri.getPathSegments().get(1));
        }

        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    /**
     * Accepts only collection codes, so a row uri passed to delete or update throws instead of
     * being narrowed to its _id.
     */
    private SelectionBuilder buildTableQuery(final Uri uri) {
        int code = matchUri(uri);
        String tableName = tableNames.get(code);
        if (tableName == null) {
            throw new UnsupportedOperationException("Unknown uri for : " + uri);
        }
        return new SelectionBuilder()
            .table(tableName);
    }

    /**
     * 批量操作
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> ops) throws OperationApplicationException {
        final SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        // All operations share one transaction: if any apply throws, endTransaction runs without
        // setTransactionSuccessful and every earlier operation is rolled back.
        db.beginTransaction();
        try {
            final int numOperations = ops.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Each operation receives the results produced so far, which lets it refer back to
                // an earlier result.
                results[i] = ops.get(i).apply(this, results, i);
            }
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public int delete(Uri uri, final String where, final String[] whereArgs) {
        // The bare base uri is answered with 1 and deletes nothing.
        if (uri.equals(VProvider.baseUri)) return 1;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = buildTableQuery(uri)
            .where(where, whereArgs)
            .delete(db);
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String type = mimeTypes.get(matchUri(uri));
        if (type == null) {
            throw new UnsupportedOperationException("getType Unknown uri: " + uri);
        }
        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues v) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int code = matchUri(uri);
        String tableName = tableNames.get(matchUri(uri));
        if (tableName == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // insertOrThrow throws on a failed insert instead of returning -1, so no uri is built for
        // a missing row.
        long rowId = db.insertOrThrow(tableName, null, v);
        this.getContext().getContentResolver().notifyChange(uri, null);
        // The returned uri is the table's registered collection uri with the row id appended, not
        // the uri passed in.
        uri = contentUris.get(code);
        // The row uri is built from the _id the caller put in v, or from the rowid SQLite
        // generated when v has no _id.
        String id = v.getAsString("_id");
        if (id == null) id = String.valueOf(rowId);
        uri = uri.buildUpon().appendPath(id).build();
        return uri;
    }

    @Override
    public boolean onCreate() {
        Context context = this.getContext();
        init(context);
        try {
            PackageManager manager = context.getPackageManager();
            String readPermission = this.getReadPermission();
            String writePermission = this.getWritePermission();
            String logTag = "VProvider";

            // When either permission is unset, only the raw values are logged; otherwise each is
            // logged with its protection level.
            if (writePermission == null || readPermission == null) {
                readPermission = "write.Permission: " + writePermission + "   read.Permission: " + readPermission;
            } else {
                PermissionInfo writePermissionInfo = manager.getPermissionInfo(writePermission, PackageManager.GET_META_DATA);
                PermissionInfo readPermissionInfo = manager.getPermissionInfo(readPermission, PackageManager.GET_META_DATA);
                Log.v(logTag, "write: " + writePermission + "   writeLevel: " + writePermissionInfo.protectionLevel);
                readPermission = "read: " + readPermission + "   readLevel: " + readPermissionInfo.protectionLevel;
            }
            Log.v(logTag, readPermission);
        } catch (Exception e) {
            Log.e("VProvider", "", e);
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String orderBy) {
        // Reads accept both collection and row uris through buildQuery; the caller owns the
        // returned cursor and must close it.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        return buildQuery(uri)
            .where(where, whereArgs)
            .query(db, projection, orderBy);
    }

    @Override
    public int update(Uri uri, ContentValues v, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = buildTableQuery(uri)
            .where(where, whereArgs)
            .update(db, v);
        this.getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

}
