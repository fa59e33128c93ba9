/*
 * Reads and writes album rows through the content provider at the valbum path. Each row maps to a
 * DeviceRecord, and the record's bssid field holds the device_name column. Every query walks its
 * cursor into a new list, closes the cursor, and returns an empty list when the resolver gives no
 * cursor. Inserting fills in the new row id before caching the record, so cached records carry
 * their database id.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;

import java.util.ArrayList;
import java.util.List;

import app.media.DeviceRecord;
import app.param.ParamPair;

/**
 * 相册SQLite数据库访问类
 */
public class AlbumDao extends BaseProvider<DeviceRecord>{

    /**
     * Returns null, not an empty list, so a caller collecting added columns must check for null
     * before iterating.
     */
    public static List<ParamPair> getNewAddColumns(){

        return null;
    }

	/**
	 * Provider URI for album rows: the shared contract URI with the valbum segment appended.
	 */
	public final static Uri contentUri = DdpContract.contentUri.buildUpon().appendPath("valbum").build();

	public AlbumDao(Context context) {
		super(context);
	}

	/**
	 * The id is bound as a string argument, and since _id is unique the list normally holds at
	 * most one record. The list is empty when nothing matches or the resolver returns no cursor.
	 */
	public List<DeviceRecord> queryById(int id) {
		List<DeviceRecord> list = new ArrayList<DeviceRecord>();
		String[] selectionArgs = new String[] { id + "" };
		Cursor cursor = mContext.getContentResolver().query(contentUri, null, "_id=?", selectionArgs, "_id desc");
		if(cursor != null){
			while (cursor.moveToNext()) {
				DeviceRecord item = new DeviceRecord();
				item.id = cursor.getInt(cursor.getColumnIndex("_id"));
				item.name = cursor.getString(cursor.getColumnIndex("album_name"));
				item.bssid = cursor.getString(cursor.getColumnIndex("device_name"));
				item.createDate = cursor.getLong(cursor.getColumnIndex("create_date"));
				list.add(item);
			}
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Matches device_name exactly, newest _id first, with the same selection and mapping as
	 * queryByBssid.
	 */
	public List<DeviceRecord> queryByDeviceName(String deviceName) {
		List<DeviceRecord> list = new ArrayList<DeviceRecord>();
		String[] selectionArgs = new String[] { deviceName };
		Cursor cursor = mContext.getContentResolver().query(contentUri, null, "device_name=?", selectionArgs, "_id desc");
		if(cursor != null){
			while (cursor.moveToNext()) {
				DeviceRecord item = new DeviceRecord();
				item.id = cursor.getInt(cursor.getColumnIndex("_id"));
				item.name = cursor.getString(cursor.getColumnIndex("album_name"));
				item.bssid = cursor.getString(cursor.getColumnIndex("device_name"));
				item.createDate = cursor.getLong(cursor.getColumnIndex("create_date"));
				list.add(item);
			}
			cursor.close();
		}
		return list;
	}
	
	/**
	 * Albums of one camera, newest _id first.
	 */
	public List<DeviceRecord> queryByBssid(String bssid) {
		List<DeviceRecord> list = new ArrayList<DeviceRecord>();
		Cursor cursor = mContext.getContentResolver().query(contentUri, null, "device_name=?", new String[] { bssid }, "_id desc");
		if(cursor != null){
			while (cursor.moveToNext()) {
				DeviceRecord item = new DeviceRecord();
				item.id = cursor.getInt(cursor.getColumnIndex("_id"));
				item.name = cursor.getString(cursor.getColumnIndex("album_name"));
				item.bssid = cursor.getString(cursor.getColumnIndex("device_name"));
				item.createDate = cursor.getLong(cursor.getColumnIndex("create_date"));
				list.add(item);
			}
			cursor.close();
		}
		return list;
	}

	@Override
	public void insert(DeviceRecord item) {
		ContentValues cv = new ContentValues();
		cv.put("album_name", item.name);
		cv.put("device_name", item.bssid);
		cv.put("create_date", item.createDate);
		mContext.getContentResolver().insert(contentUri, cv);
		// The id is read back only after the insert, so the record handed to cacheRecord below
		// already has its row id.
		item.id = (int) queryLastInsertRowid(contentUri);
		DeviceRecord.cacheRecord(item);
	}
	
	@Override
	public int update(DeviceRecord item) {
		ContentValues cv = new ContentValues();
		cv.put("album_name", item.name);
		cv.put("device_name", item.bssid);
		cv.put("create_date", item.createDate);
		String where = "_id=?";
		String[] whereValue = { item.id + "" };
		// Rows are matched by item.id, so the record must already have been inserted or loaded.
		// Returns the number of rows changed, which is 0 when the id is unknown.
		return mContext.getContentResolver().update(contentUri, cv, where, whereValue);
	}
	
	/**
	 * Returns the first record from queryById, or null when no row has this id.
	 */
	public DeviceRecord getById(int id) {
		DeviceRecord result = null;
		List<DeviceRecord> list = queryById(id);
		if(list != null && !list.isEmpty()){
			result = list.get(0);
		}
		return result;
	}

	@Override
	public List<DeviceRecord> queryAll() {
		List<DeviceRecord> list = new ArrayList<DeviceRecord>();
		// No sort order is passed, so rows come back in whatever order the provider gives, unlike
		// the _id desc queries above.
		Cursor cursor = mContext.getContentResolver().query(contentUri,null,null,null,null);
		if(cursor != null){
			while (cursor.moveToNext()) {
				DeviceRecord item = new DeviceRecord();
				item.id = cursor.getInt(cursor.getColumnIndex("_id"));
				item.name = cursor.getString(cursor.getColumnIndex("album_name"));
				item.bssid = cursor.getString(cursor.getColumnIndex("device_name"));
				item.createDate = cursor.getLong(cursor.getColumnIndex("create_date"));
				list.add(item);
			}
			cursor.close();
		}
		return list;
	}
}
