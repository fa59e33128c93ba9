/*
 * Records user operations on devices through the ContentResolver under the shared contract URI.
 * Each row holds the user server id, device uuid, operation type, a server-sync flag and the
 * operation time. Rows are inserted, read back all at once with queryAll and removed one by one
 * with deleteById. getNewAddColumns lists opt_time as a column to be added to tables that lack it.
 */
package app.provider.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.param.ParamPair;

import com.bririrex.app.sdk.bz.vod.model.LocalSaveUserOptBean;
import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地存储用户操作表操作类
 */
public class LocalSaveUserOptDao extends BaseProvider<LocalSaveUserOptBean> {
	public static final Uri CONTENT_URI = DdpContract.contentUri.buildUpon().appendPath("LocalSaveUserOptBean").build();
	
	public LocalSaveUserOptDao(Context context) {
		super(context);
	}

	@Override
	public void insert(LocalSaveUserOptBean info) {
	    ContentValues values = new ContentValues();
        values.put("user_server_id", Long.valueOf(info.userServerId));
        values.put("dev_uuid", info.devUuid);
        values.put("operate_type", info.operateType);
        // The boolean is stored as an integer, 1 or 0.
        values.put("is_sync_server", info.isSyncServer ? 1 : 0);
        values.put("opt_time", Long.valueOf(info.optTime));
        
        mContext.getContentResolver().insert(CONTENT_URI, values);
	}

	@Override
	public int update(LocalSaveUserOptBean info) {
        return 0;
	}
	
	@Override
	public List<LocalSaveUserOptBean> queryAll() {
		List<LocalSaveUserOptBean> models = new ArrayList<LocalSaveUserOptBean>();
		Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
		if (c != null) {
			while (c.moveToNext()) {
				LocalSaveUserOptBean model = new LocalSaveUserOptBean();
				model.id = c.getInt(c.getColumnIndex("_id"));
				model.userServerId = c.getInt(c.getColumnIndex("user_server_id"));
				model.devUuid = c.getString(c.getColumnIndex("dev_uuid"));
				model.operateType = c.getInt(c.getColumnIndex("operate_type"));
				// Only the exact value 1 reads back as true; 0 or any other number reads back as
				// false.
				model.isSyncServer = c.getInt(c.getColumnIndex("is_sync_server")) == 1 ? true : false;
				model.optTime = c.getLong(c.getColumnIndex("opt_time"));
				models.add(model);
			}
			c.close();
		}
		return models;
	}
	
	/**
	 * 根据主键删除
	 */
	public int deleteById(long id) {
		// The id is sent as a string argument; for example 12 becomes "12". Returns the count of
		// rows deleted, 0 if none matched.
		return mContext.getContentResolver().delete(CONTENT_URI, "_id"+"=?", new String[]{""+id});
	}
	
	/** 获得数据库需要新加的列*/
	public static List<ParamPair> getNewAddColumns() {
        List<ParamPair> columns = new ArrayList<ParamPair>();
        // Declares opt_time with type BIGINT so that it can hold the long written by insert.
        columns.add(new ParamPair("opt_time", "BIGINT", null));
        return columns;
    }
}
