package com.bririrex.app.sdk.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Base of the DAOs over VYProvider: keeps the context and reads row ids back through the
 * resolver. The entity methods do nothing here; each DAO overrides the ones it keeps.
 */
public class BaseProvider<T> {
    protected Context mContext;

    public BaseProvider(Context context) {
        mContext = context;
    }

    public ContentResolver getResolver() {
        return mContext.getContentResolver();
    }

    public void insert(T item) {
    }

    public int update(T item) {
        return 0;
    }

    public List<T> queryAll() {
        return null;
    }

    /** Row id of the last insert made on the provider's connection, 0 when there is none. */
    public long queryLastInsertRowid(Uri uri) {
        return queryLong(uri, "last_insert_rowid()");
    }

    /** Largest _id of the table behind uri, 0 for an empty table. */
    public long queryMaxRowid(Uri uri) {
        return queryLong(uri, "max(_id)");
    }

    private long queryLong(Uri uri, String column) {
        long ret = 0;
        Cursor cursor = getResolver().query(uri, new String[]{column}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getLong(0);
            }
            cursor.close();
        }
        return ret;
    }
}
