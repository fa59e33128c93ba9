/*
 * Stores driving-track points in the local content provider under the trackpoint path and reads
 * them back. Rows map field by field through toContentValues and readTrackPoint, and queries
 * filter on dev_bssid plus time, point type or car_property_data. saveOrUpdate looks up a matching
 * point with queryExistingPoint, then either inserts the new point or overwrites the stored row.
 * Per-type time rules decide the overwrite: some types keep their earliest time and others their
 * latest. findLatestStart and findLatestEnd scan type 7 and type 8 points within a device's time
 * range.
 */
package app.nao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;
import app.param.ParamPair;

import java.util.ArrayList;
import java.util.List;

/**
 * 行驶途径点dao
 */
public class TrackPointDao extends BaseProvider<TrackPointData> {
    /**
     * Every operation here targets this one URI, formed by appending trackpoint to
     * DdpContract.contentUri.
     */
    public final static Uri CONTENT_URI = DdpContract.contentUri.buildUpon().appendPath("trackpoint").build();

    public TrackPointDao(Context context) {
        super(context);
    }

    @Override
    public void insert(TrackPointData data) {
        ContentResolver contentResolver = mContext.getContentResolver();
        contentResolver.insert(CONTENT_URI, toContentValues(data));
        // The id is read with queryLastInsertRowid on the same URI after the insert, which lets a
        // later update on this object match its row by _id.
        data.id = queryLastInsertRowid(CONTENT_URI);
    }

    @Override
    public int update(TrackPointData object) {
        ContentResolver contentResolver = mContext.getContentResolver();
        // Matches the row by _id, so object.id must already be set by a read or an insert; returns
        // the number of rows changed.
        return contentResolver.update(CONTENT_URI, toContentValues(object), "_id=?",
            new String[] { "" + object.id });
    }

    @Override
    public List<TrackPointData> queryAll() {
        // Returns every row in the provider's default order; a null cursor gives an empty list.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
        List<TrackPointData> trackPoints = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                trackPoints.add(readTrackPoint(cursor));
            }
            cursor.close();
        }
        return trackPoints;
    }

    /**
     * The strict bounds startTime−1 and endTime+1 make the range inclusive for whole-number times:
     * with 100 and 200, rows at 100 and 200 match, while rows at 99 and 201 do not.
     */
    public List<TrackPointData> queryByDevice(String devBssid, long startTime, long endTime){
        //查询选择条件的sql语句
        String selection = "dev_bssid=? and time>? and time<?";
        //查询选择条件的sql参数
        String[] selectionArgs = new String[] {
            devBssid,
            String.valueOf(startTime - 1),
            String.valueOf(endTime + 1)
        };

        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, null);
        List<TrackPointData> trackPoints = new ArrayList<>();
        if(cursor != null){
            while (cursor.moveToNext()){
                trackPoints.add(readTrackPoint(cursor));
            }
            cursor.close();
        }
        return trackPoints;
    }

    /**
     * Deletes the device's points. Each bound is widened by 1000, so for integer times the
     * range runs from startTime − 999 to endTime + 999.
     */
    public int deleteByTime(String devBssid, long startTime, long endTime){
        //查询选择条件的sql语句
        String selection = "dev_bssid=? and time>? and time<?";
        //查询选择条件的sql参数
        String[] selectionArgs = new String[] {
                devBssid,
                String.valueOf(startTime - 1000),
                String.valueOf(endTime + 1000)
        };
        return mContext.getContentResolver().delete(CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Leaves out _id, so the same values serve both insert and the by-id update. The column names
     * must match those read back in readTrackPoint.
     */
    private static ContentValues toContentValues(TrackPointData item) {
        ContentValues values = new ContentValues();
        values.put("point_type",item.type);
        values.put("gps_type",item.gpsType);
        values.put("latitude",item.latitude);
        values.put("longitude",item.longitude);
        values.put("time",item.time);
        values.put("speed",item.speed);
        values.put("elevation",item.elevation);
        values.put("location", item.location);
        values.put("img_loca_name",item.imgName);
        values.put("img_remote_path",item.imgRemotePath);
        values.put("average_color",item.averageColor);
        values.put("car_property_data",item.carPropertyData);
        values.put("dev_bssid",item.devBssid);
        return values;
    }

    /**
     * Looks up each column by name, so the cursor must contain all of them; every caller queries
     * with a null projection, which returns all columns.
     */
    private TrackPointData readTrackPoint(Cursor cursor) {
        TrackPointData item = new TrackPointData();
        item.id = cursor.getLong(cursor.getColumnIndex("_id"));
        item.type = cursor.getInt(cursor.getColumnIndex("point_type"));
        item.gpsType = cursor.getInt(cursor.getColumnIndex("gps_type"));
        item.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        item.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        item.time = cursor.getLong(cursor.getColumnIndex("time"));
        item.speed = cursor.getInt(cursor.getColumnIndex("speed"));
        item.elevation = cursor.getInt(cursor.getColumnIndex("elevation"));
        item.location = cursor.getString(cursor.getColumnIndex("location"));
        item.imgName = cursor.getString(cursor.getColumnIndex("img_loca_name"));
        item.imgRemotePath = cursor.getString(cursor.getColumnIndex("img_remote_path"));
        item.averageColor = cursor.getString(cursor.getColumnIndex("average_color"));
        item.carPropertyData = cursor.getString(cursor.getColumnIndex("car_property_data"));
        item.devBssid = cursor.getString(cursor.getColumnIndex("dev_bssid"));
        return item;
    }

    /**
     * Picks the match rule by point type. Types 0, 1, 7 and 8 match on device, type and a time
     * window; type 2 matches on device and car_property_data; any other type matches on device,
     * type and exact time. Only the first row found is returned, or null when none matches.
     */
    private TrackPointData queryExistingPoint(TrackPointData trackPointData, long trackStartTime, long trackEndTime) {
        String selection = null;
        String[] selectionArgs = null;
        TrackPointData currentData = null;
        Cursor cursor;

        int pointType = trackPointData.type;
        if(pointType == 0 || pointType == 1 || pointType == 7 || pointType == 8){
            //查询选择条件的sql语句
            selection = "dev_bssid=? and point_type=? and time>? and time<?";
            //查询选择条件的sql参数
            selectionArgs = new String[] {
                trackPointData.devBssid,
                String.valueOf(pointType),
                String.valueOf(trackStartTime - 1),
                String.valueOf(trackStartTime + trackEndTime + 1)
            };
        } else if(pointType == 2){
            //查询选择条件的sql语句
            selection = "dev_bssid=? and car_property_data=?";
            //查询选择条件的sql参数
            selectionArgs = new String[] {
                trackPointData.devBssid,
                trackPointData.carPropertyData
            };
        } else {
            //查询选择条件的sql语句
            selection = "dev_bssid=? and point_type=? and time=?";
            //查询选择条件的sql参数
            selectionArgs = new String[] {
                trackPointData.devBssid,
                String.valueOf(pointType),
                String.valueOf(trackPointData.time)
            };
        }
        cursor = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, null);
        if(cursor != null){
            while (cursor.moveToNext()){
                currentData = readTrackPoint(cursor);
                break;
            }
            cursor.close();
        }
        return currentData;
    }

    /**
     * A null point is ignored. Without a match the point is inserted and receives its id; with a
     * match the stored row is overwritten in place, keeping its own id and point type.
     */
    public void saveOrUpdate(TrackPointData trackPointData, long trackStartTime, long trackEndTime){
        if(null == trackPointData){
            return;
        }
        TrackPointData currentData = queryExistingPoint(trackPointData, trackStartTime, trackEndTime);
        if(currentData == null){
            this.insert(trackPointData);
        } else {
            //用时间参数控制下数据更新
            boolean canUpdate = true;
            // Types 0 and 7 accept only a time no later than the stored one, and types 1 and 8
            // only a time no earlier. With a stored time of 500, a type 0 point at 600 is rejected
            // and a type 1 point at 600 is accepted. All other types always update.
            switch (trackPointData.type) {
              case 0:
              case 7:
                  if(trackPointData.time > currentData.time){
                      canUpdate = false;
                  }
                  break;
              case 1:
              case 8:
                  if(trackPointData.time < currentData.time){
                      canUpdate = false;
                  }
                  break;
            }
            if(canUpdate){
                VLog.v("TrackPointDao","update ok ["+trackStartTime+", "+trackEndTime+"] dataTime:"+trackPointData.time+" dataType:"+trackPointData.type);
                // Only position, elevation, speed, time and car data are copied; location, gpsType
                // and devBssid stay as stored.
                currentData.latitude = trackPointData.latitude;
                currentData.longitude = trackPointData.longitude;
                currentData.elevation = trackPointData.elevation;
                currentData.speed = trackPointData.speed;
                currentData.time = trackPointData.time;
                currentData.carPropertyData = trackPointData.carPropertyData;
                // A new, different image name resets imgRemotePath and averageColor, while a null
                // imgName leaves the stored image fields untouched.
                if(trackPointData.imgName != null && !trackPointData.imgName.equals(currentData.imgName )){
                    currentData.imgName = trackPointData.imgName;
                    currentData.imgRemotePath = null;
                    currentData.averageColor = null;
                }
                this.update(currentData);
            }else{
                VLog.v("TrackPointDao","update error ["+trackStartTime+","+trackEndTime+"] dataTime:"+trackPointData.time+" dataType:"+trackPointData.type);
            }
        }
    }

    /**
     * Among the device's type 7 points in the inclusive range, returns the one with the smallest
     * time, or null when there are none. With equal times, the first row read is kept.
     */
    public TrackPointData findLatestStart(String devBssid, long startTime, long endTime){
        //查询选择条件的sql语句
        String selection = "dev_bssid=? and time>? and time<? and point_type=?";
        //查询选择条件的sql参数
        String[] selectionArgs = new String[] {
            devBssid,
            String.valueOf(startTime - 1),
            String.valueOf(endTime + 1),
            String.valueOf(7)
        };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, null);
        TrackPointData trackPointData = null;
        if(cursor != null){
            while (cursor.moveToNext()){
                TrackPointData tmp = readTrackPoint(cursor);
                if(trackPointData == null
                        || trackPointData.time > tmp.time){
                    trackPointData = tmp;
                }
            }
            cursor.close();
        }
        return trackPointData;
    }

    /**
     * Runs the same scan over type 8 points but keeps the largest time; ties keep the first row
     * read.
     */
    public TrackPointData findLatestEnd(String devBssid, long startTime, long endTime){
        //查询选择条件的sql语句
        String selection = "dev_bssid=? and time>? and time<? and point_type=?";
        //查询选择条件的sql参数
        String[] selectionArgs = new String[] {
            devBssid,
            String.valueOf(startTime - 1),
            String.valueOf(endTime + 1),
            String.valueOf(8)
        };
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, selection, selectionArgs, null);
        TrackPointData trackPointData = null;
        if(cursor != null){
            while (cursor.moveToNext()){
                TrackPointData tmp = readTrackPoint(cursor);
                if(trackPointData == null
                        || trackPointData.time <  tmp.time){
                    trackPointData = tmp;
                }
            }
            cursor.close();
        }
        return trackPointData;
    }

    /**
     * Returns a new empty list on each call, so no additional columns are reported.
     */
    public static List<ParamPair> getNewAddColumns() {
        List<ParamPair> columnPairs = new ArrayList<>();
        return columnPairs;
    }

}
