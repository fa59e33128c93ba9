/*
 * Stores device-user authority records (device uuid, user id, nickname) through the
 * ContentResolver under the shared contract URI. insert and update write the same three columns,
 * and update finds its row by the model's _id. queryAll reads every row back into models, and
 * deleteByUuid removes rows by device uuid.
 */
package app.provider.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.param.ParamPair;

import com.bririrex.app.sdk.bz.vod.model.DevUserAuthorityModel;
import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备权限表操作类
 */
public class DevUserAuthorityDao extends BaseProvider<DevUserAuthorityModel> {
	public static final Uri CONTENT_URI = DdpContract.contentUri.buildUpon().appendPath("DevUserAuthorityModel").build();
	
	public DevUserAuthorityDao(Context context) {
		super(context);
	}

	@Override
	public void insert(DevUserAuthorityModel info) {
		ContentValues values = new ContentValues();
        values.put("dev_uuid", info.devUuid);
        // userId is boxed as a Long for the column value.
        values.put("user_id", Long.valueOf(info.userId));
        values.put("user_nickname", info.nickName);
        mContext.getContentResolver().insert(CONTENT_URI, values);
	}

	@Override
	public int update(DevUserAuthorityModel info) {
		ContentValues values = new ContentValues();
        values.put("dev_uuid", info.devUuid);
        values.put("user_id", Long.valueOf(info.userId));
        values.put("user_nickname", info.nickName);
        // Returns the number of rows changed. For example, id 7 gives selection "_id=?" with args
        // ["7"], and an id that matches no row gives 0.
        return mContext.getContentResolver().update(CONTENT_URI, values, "_id"+"=?",new String[]{""+info.id});
	}
	
	@Override
	public List<DevUserAuthorityModel> queryAll() {
		List<DevUserAuthorityModel> models = new ArrayList<DevUserAuthorityModel>();
		Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
		// A null cursor yields an empty list; otherwise every row is mapped and the cursor is
		// closed.
		if (c != null) {
			while (c.moveToNext()) {
				DevUserAuthorityModel model = new DevUserAuthorityModel();
				model.id = c.getInt(c.getColumnIndex("_id"));
				model.devUuid = c.getString(c.getColumnIndex("dev_uuid"));
				model.userId = c.getInt(c.getColumnIndex("user_id"));
				model.nickName = c.getString(c.getColumnIndex("user_nickname"));
				models.add(model);
			}
			c.close();
		}
		return models;
	}
	
	/**
	 * 根据uuid删除记录
	 */
	public int deleteByUuid(String uuid) {
		// Removes every row with that uuid and returns how many were deleted.
		return mContext.getContentResolver().delete(CONTENT_URI, "dev_uuid"+"=?", new String[]{uuid});
	}
	
	/** 获得数据库需要新加的列*/
	public static List<ParamPair> getNewAddColumns() {
	    return null;
    }
}
