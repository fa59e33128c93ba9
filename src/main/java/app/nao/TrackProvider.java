/*
 * Stores motion tracks in a content-provider table at trackUri and rebuilds each MotionTrack from
 * a row plus the points pointStore holds for the same device and time window. Every read goes
 * through readTrack, which filters and counts those points, may fill in a missing start or end
 * position and write it back, and derives a score when none is stored. Single-column setters
 * address a row by _id, while updateDuration addresses it by device and creation time. Deletion is
 * either soft, through is_deleted together with remote_svr_id, or full in deleteTrack, which also
 * removes points and files.
 */
package app.nao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackGradeInfo;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.provider.DdpContract;
import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.param.ParamPair;
import gps.GpsTrack;

/**
 * 运动轨迹数据表
 */
public class TrackProvider extends BaseProvider<MotionTrack> {
    /**
     * Every query, update, insert and delete in this class targets this URI.
     */
    public static final Uri trackUri = DdpContract.contentUri.buildUpon().appendPath("track").build();
    /**
     * Shared by reads and writes: readTrack queries it for every row, while deleteTrack and
     * updateDuration modify it.
     */
    private TrackPointDao pointStore;

    public TrackProvider(Context context) {
        super(context);
        pointStore = new TrackPointDao(context);
    }

    /**
     * Used by every finder and list method except fixMissingThumbs, which passes false.
     */
    private MotionTrack readTrack(Cursor cursor) {
        return readTrack(cursor, true);
    }

    /**
     * Each column is looked up by name, so the cursor needs the full row; every caller here
     * queries with a null projection.
     */
    private MotionTrack readTrack(Cursor cursor, boolean loadFullInfo) {
        MotionTrack track = new MotionTrack();
        track.id = cursor.getLong(cursor.getColumnIndex("_id"));
        track.thumbUrl = cursor.getString(cursor.getColumnIndex("thumb_url"));
        track.startPos = cursor.getString(cursor.getColumnIndex("start_pos"));
        track.endPos = cursor.getString(cursor.getColumnIndex("end_pos"));
        track.gpsDataPath = cursor.getString(cursor.getColumnIndex("gps_path"));
        track.devBssid = cursor.getString(cursor.getColumnIndex("device_bssid"));
        track.totalTime = cursor.getLong(cursor.getColumnIndex("total_time"));
        track.avgSpeed = cursor.getInt(cursor.getColumnIndex("avg_speed"));
        track.peakSpeed = cursor.getInt(cursor.getColumnIndex("peak_speed"));
        track.totalMileage = cursor.getInt(cursor.getColumnIndex("total_mileage"));
        track.createTime = cursor.getLong(cursor.getColumnIndex("create_date"));
        // Only a stored 1 reads as true for this and the other flag columns; 0 or any other number
        // reads as false.
        track.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1 ? true : false;
        track.isDone = cursor.getInt(cursor.getColumnIndex("is_done")) == 1 ? true : false;
        track.score = cursor.getInt(cursor.getColumnIndex("score_drive"));
        track.topElevation = cursor.getDouble(cursor.getColumnIndex("top_elevation"));
        track.averageElevation = cursor.getDouble(cursor.getColumnIndex("average_elevation"));
        track.addElevation = cursor.getDouble(cursor.getColumnIndex("add_elevation"));
        track.totalElevationStr = cursor.getString(cursor.getColumnIndex("total_elevation_str"));
        track.resourcePath = cursor.getString(cursor.getColumnIndex("resource_path"));
        track.remoteGpsDatas = cursor.getString(cursor.getColumnIndex("remote_gps_datas"));
        track.remoteSvrId = cursor.getLong(cursor.getColumnIndex("remote_svr_id"));
        track.isRemoteUpdateOk = cursor.getInt(cursor.getColumnIndex("IS_REMOTE_UPDATE_OK")) == 1 ? true : false;
        track.sensorStatus = cursor.getInt(cursor.getColumnIndex("sensor_status"));

        // A missing position becomes a placeholder containing "////", and that marker is what lets
        // the type 7 and 8 points below fill it in.
        if(track.startPos == null) {track.startPos = "0000.00000////00000.00000";}
        if(track.endPos == null) {track.endPos = "0000.00000////00000.00000";}
        // The point window runs from createTime to createTime plus totalTime seconds in
        // milliseconds; createTime 1_000_000 with totalTime 90 gives an end of 1_090_000.
        track.trackPointDatas = pointStore.queryByDevice(track.devBssid, track.createTime, track.createTime
                + track.totalTime * 1000);
        // The first and last GPS points may be null and bound the filter below.
        track.gpsFirst = pointStore.findLatestStart(track.devBssid, track.createTime, track.createTime
                + track.totalTime * 1000);
        track.gpsLast = pointStore.findLatestEnd(track.devBssid, track.createTime, track.createTime
                + track.totalTime * 1000);
        for (Iterator<TrackPointData> it = track.trackPointDatas.iterator(); it.hasNext();) {
            TrackPointData pd = it.next();
            // 类型0、1以外的点，超出GPS首末点时间范围的丢弃
            if (pd.type != 0 && pd.type != 1) {
                // A null first or last point leaves that side unbounded, and a point exactly at
                // either boundary time is kept.
                if ((track.gpsFirst != null && track.gpsFirst.time > pd.time)
                        || (track.gpsLast != null && track.gpsLast.time < pd.time)) {
                    // Removal goes through the iterator so the list can shrink while being walked,
                    // and discarded points are left out of the counts below.
                    it.remove();
                    continue;
                }
            }
            // Types 3 to 6 only increment counters; types 0, 1 and any value not listed pass
            // through without effect.
            switch (pd.type) {
                case 3:
                    track.photoNum++;
                    break;
                case 4:
                    track.turnNum++;
                    break;
                case 5:
                    track.accelerationNum++;
                    break;
                case 6:
                    track.brakesNum++;
                    break;
                case 7:
                    // The first type 7 point with a usable location replaces the placeholder and
                    // is written back at once through updatePos, so reading a track can update its
                    // row; later points are ignored unless the new value also contains "////".
                    if (pd.location != null && !"////".equals(pd.location) && track.startPos.contains("////")) {
                        track.startPos = pd.location;
                        updatePos(true, track.id, track.startPos);
                    }
                    break;
                case 8:
                    // Same rule for the end position, written back to end_pos.
                    if (pd.location != null && !"////".equals(pd.location) && track.endPos.contains("////")) {
                        track.endPos = pd.location;
                        updatePos(false, track.id, track.endPos);
                    }
                    break;
            }
        }
        // A stored score of 0 counts as absent; neither insert nor update writes score_drive, so
        // rows keep whatever value that column already holds.
        if (track.score == 0) {
            float disqualify = TrackGradeInfo.computeScore(4, track.turnNum)
                    + TrackGradeInfo.computeScore(5, track.accelerationNum)
                    + TrackGradeInfo.computeScore(6, track.brakesNum);
            // The score is 100 plus the rounded sum, clamped to 0..100: a sum of -12.4 gives 88,
            // and -130.0 gives 0. The result lives only on the returned object; no update is
            // issued here.
            track.score = Math.round(disqualify) + 100;
            if (track.score < 0) {
                track.score = 0;
            } else if (track.score > 100) {
                track.score = 100;
            }
        }
        return track;
    }

    /**
     * Each entry names a column, its SQL type and a value; remote_svr_id takes -1, which falls
     * under the < 0 test in listPendingByDevice, and sensor_status takes 1.
     */
    public static List<ParamPair> getNewAddColumns() {
        List<ParamPair> paramList = new ArrayList<>();
        paramList.add(new ParamPair("create_date", "BIGINT", null));
        paramList.add(new ParamPair("is_deleted", "TINYINT", 0));
        paramList.add(new ParamPair("is_done", "TINYINT", 0));
        paramList.add(new ParamPair("score_drive", "TINYINT", 0));
        paramList.add(new ParamPair("top_elevation", "DOUBLE", 0));
        paramList.add(new ParamPair("average_elevation", "DOUBLE", 0));
        paramList.add(new ParamPair("add_elevation", "DOUBLE", 0));
        paramList.add(new ParamPair("total_elevation_str", "VARCHAR", "0/0"));
        paramList.add(new ParamPair("resource_path", "VARCHAR", null));
        paramList.add(new ParamPair("remote_gps_datas", "VARCHAR", null));
        paramList.add(new ParamPair("remote_svr_id", "BIGINT", -1));
        paramList.add(new ParamPair("IS_REMOTE_UPDATE_OK", "TINYINT", 0));
        paramList.add(new ParamPair("sensor_status", "TINYINT", 1));
        return paramList;
    }

    /**
     * 更新服务器记录ID
     */
    public int updateRemoteSvrId(long id, long remoteId) {
        ContentValues values = new ContentValues();
        values.put("remote_svr_id", remoteId);

        // Like the other single-column setters, it matches the row by _id passed as a string and
        // returns the number of rows updated, 0 when no row has that id.
        return getResolver().update(trackUri, values, "_id" + "=?", new String[]{id + ""});
    }

    /**
     * 更新本地资源路径
     */
    public int updateResourcePath(long id, String path) {
        ContentValues values = new ContentValues();
        values.put("resource_path", path);

        return getResolver().update(trackUri, values, "_id" + "=?", new String[]{id + ""});
    }

    /**
     * 是否已删除
     */
    public int updateDeleted(long id, boolean isDeleted) {
        ContentValues values = new ContentValues();
        // true is stored as 1 and false as 0, the form readTrack expects.
        values.put("is_deleted", isDeleted ? 1 : 0);

        return getResolver().update(trackUri, values, "_id" + "=?", new String[]{id + ""});
    }

    /**
     * 是否已完成
     */
    public int updateDone(long id, boolean isDone) {
        ContentValues values = new ContentValues();
        values.put("is_done", isDone ? 1 : 0);

        return getResolver().update(trackUri, values, "_id" + "=?", new String[]{id + ""});
    }

    /**
     * 删除同时删除文件
     */
    public int deleteTrack(MotionTrack track) {
        // A null track deletes nothing and returns 0; otherwise the result is the number of track
        // rows removed.
        if (track == null)
            return 0;

        // The points of the track's device in the track's time window are removed first. Next the
        // local resource file goes (skipped when resourcePath is a network URL), then the GPS
        // file, and last the row.
        pointStore.deleteByTime(track.devBssid, track.createTime, track.createTime + track.totalTime * 1000);
        // A null resourcePath is skipped as well.
        if (track.resourcePath != null && !StringUtils.isNetworkUrl(track.resourcePath)) {
            FileUtils.deleteFile(track.resourcePath);
        }
        FileUtils.deleteFile(track.gpsDataPath);
        return getResolver().delete(trackUri, "_id" + "=?", new String[]{track.id + ""});
    }

    /**
     * 更新时长
     */
    public int updateDuration(String devBssid, GpsTrack gpsTrack) {
        ContentValues values = new ContentValues();
        // Integer division turns 95_500 ms into 95 seconds, matching the totalTime * 1000 window
        // in readTrack.
        long duration = gpsTrack.duration / 1000;
        values.put("total_time", duration);

        // The row is found by creation time and device, not by _id, so create_date must equal
        // gpsTrack.startTime exactly.
        String where = "create_date" + "=? and " + "device_bssid" + "=?";
        String[] whereArgs = new String[]{String.valueOf(gpsTrack.startTime), devBssid};
        // A type 1 point at the track's end time is saved first, and type 1 is exempt from the
        // window filter in readTrack; it is saved even when no row matches and the method returns
        // 0.
        TrackPointData trackPointData = new TrackPointData();
        trackPointData.type = 1;
        trackPointData.time = gpsTrack.startTime + gpsTrack.duration;
        trackPointData.devBssid = devBssid;
        pointStore.saveOrUpdate(trackPointData, gpsTrack.startTime, gpsTrack.duration);
        return getResolver().update(trackUri, values, where, whereArgs);
    }

    /**
     * 更新中心点:true起点|false终点
     */
    public int updatePos(boolean isStartPos, long id, String pos) {
        ContentValues values = new ContentValues();
        // A value without "////" written here stops readTrack from overwriting that side later.
        String columnName = isStartPos ? "start_pos" : "end_pos";
        values.put(columnName, pos);
        return getResolver().update(trackUri, values, "_id" + "=?", new String[]{id + ""});
    }

    /**
     * 根据时间查找
     */
    public MotionTrack findByDeviceAndTime(String devBssid, long time) {
        String where = "device_bssid" + "=? and " + "create_date" + "=?";
        String[] whereArgs = {devBssid, String.valueOf(time)};
        // Both conditions must match exactly; with several matches only the first row returned is
        // read, and null comes back when there is none.
        Cursor cursor = getResolver().query(trackUri, null, where, whereArgs, null);
        MotionTrack track = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                track = readTrack(cursor);
            }
            cursor.close();
        }
        return track;
    }

    public int updateThumbUrl(long trackId, String thumbPath) {
        ContentValues values = new ContentValues();
        values.put("thumb_url", thumbPath);

        return getResolver().update(trackUri, values, "_id" + "=?", new String[]{trackId + ""});
    }

    public void fixMissingThumbs() {
        // Only rows with a thumbnail path are scanned, each read with loadFullInfo false.
        Cursor cursor = getResolver().query(trackUri, null, "thumb_url" + " IS NOT NULL", null,
                null);
        ArrayList<MotionTrack> allTracks = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                allTracks.add(readTrack(cursor, false));
            }
            cursor.close();
        }
        // Updates run after the cursor is closed, over the collected list, and a path whose file
        // does not exist is set to null.
        for (MotionTrack track : allTracks) {
            File file = new File(track.thumbUrl);
            if (file.exists()) {
                continue;
            }
            updateThumbUrl(track.id, null);
        }
    }

    /**
     * 清理无用记录
     */
    public void trimOldTracks(int maxTotal) {
        // The count query runs first so the full list, which loads points for every track, is
        // built only when trimming is needed.
        if (countCompletedTracks() <= maxTotal) {
            return;
        }

        ArrayList<MotionTrack> allTracks = listCompletedTracks();
        // Checked again because the list comes from a separate query whose size may differ from
        // the count.
        if (allTracks.size() <= maxTotal) {
            return;
        }
        // The list is newest first, so indices from maxTotal on are the oldest: with maxTotal 50
        // and 53 tracks, indices 50 to 52 are marked. Rows are only flagged deleted with
        // remote_svr_id -1, which puts them in listPendingByDevice; nothing is removed.
        for (int i = maxTotal; i < allTracks.size(); i++) {
            MotionTrack track = allTracks.get(i);
            updateDeleted(track.id, true);
            updateRemoteSvrId(track.id, -1);
        }
    }

    /**
     * 获取已完成的所有轨迹列表
     */
    public ArrayList<MotionTrack> listCompletedTracks() {
        // Completed means not deleted, done and total_time above 30 seconds, so a track of exactly
        // 30 is excluded; countCompletedTracks must keep the same filter, since trimOldTracks
        // compares the two results.
        long minDuration = 30;
        String selection = "is_deleted" + "=? and " + "total_time" + ">? and " + "is_done" + "=?";
        String[] selectionArgs = {"0", String.valueOf(minDuration), "1"};
        String sortOrder = "create_date" + " desc";
        ArrayList<MotionTrack> allData = new ArrayList<>();
        Cursor cursor = getResolver().query(trackUri, null, selection, selectionArgs, sortOrder);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                allData.add(readTrack(cursor));
            }
            cursor.close();
        }
        return allData;
    }

    /**
     * 获取已完成的轨迹总数
     */
    public int countCompletedTracks() {
        long minDuration = 30;
        String name = "my_number";
        // count(*) is aliased to my_number, giving one row that is read by that alias; the result
        // stays 0 when the cursor is null.
        String grouping = "count(*) as " + name;
        String selection = "is_deleted" + "=? and " + "total_time" + ">? and " + "is_done" + "=?";
        String[] selectionArgs = {"0", String.valueOf(minDuration), "1"};
        int count = 0;
        Cursor cursor = getResolver().query(trackUri, new String[]{grouping}, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                count = cursor.getInt(cursor.getColumnIndex(name));
            }
            cursor.close();
        }
        return count;
    }

    /**
     * 判断GPS轨迹文件索引中是否包含指定内容
     */
    public boolean hasGpsPath(String content) {
        return containsInColumn(content, "gps_path");
    }

    /**
     * 判断指定列索引中是否包含指定内容
     */
    public boolean containsInColumn(String content, String column) {
        // The column name goes into the SQL text directly, so it must be a real column; the
        // content becomes a LIKE substring pattern in which % and _ act as wildcards.
        String selection = column + " LIKE ?";
        String[] selectionArgs = {"%" + content + "%"};
        // The limit clause rides on the sort order so at most one row is requested, and only
        // whether a row exists is returned.
        String orderBy = "_id" + " desc limit 0, 1";
        boolean cond = false;
        Cursor cursor = getResolver().query(trackUri, new String[]{column}, selection, selectionArgs, orderBy);
        if (cursor != null) {
            cond = cursor.moveToNext();
            cursor.close();
        }
        return cond;
    }

    /**
     * 根据设备和GPS轨迹文件路径查询
     */
    public MotionTrack findByGpsPath(String devBssid, String gpsPath) {
        // gps_path is matched as a substring, so "trip1" also matches a path containing "trip10";
        // no sort order is given, so which match is read first is not fixed here.
        String selection = "device_bssid=? and gps_path LIKE ?";
        String[] selectionArgs = {devBssid, "%" + gpsPath + "%"};
        Cursor cursor = getResolver().query(trackUri, null, selection, selectionArgs, null);
        MotionTrack track = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                track = readTrack(cursor);
            }
            cursor.close();
        }
        return track;
    }

    /**
     * 根据资源名称查询
     */
    public MotionTrack findByResourcePath(String resourcePath) {
        // Unlike findByGpsPath, the resource path must match exactly.
        String selection = "resource_path" + "=?";
        String[] selectionArgs = {resourcePath};
        Cursor cursor = getResolver().query(trackUri, null, selection, selectionArgs, null);
        MotionTrack track = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                track = readTrack(cursor);
            }
            cursor.close();
        }
        return track;
    }

    /**
     * 替换GPS轨迹文件路径
     */
    public int replaceGpsPath(String oldPath, String newPath) {
        ContentValues values = new ContentValues();
        values.put("gps_path", newPath);
        // Every row whose gps_path equals oldPath exactly is updated, and the count of those rows
        // is returned.
        return getResolver().update(trackUri, values, "gps_path" + "=?", new String[]{oldPath});
    }


    /**
     * All columns except _id and score_drive are written; afterwards entity.id is filled from
     * queryLastInsertRowid, so callers read the new id from the object they passed in.
     */
    @Override
    public void insert(MotionTrack entity) {
        ContentValues values = new ContentValues();
        values.put("thumb_url", entity.thumbUrl);
        values.put("start_pos", entity.startPos);
        values.put("end_pos", entity.endPos);
        values.put("gps_path", entity.gpsDataPath);
        values.put("device_bssid", entity.devBssid);
        values.put("total_time", entity.totalTime);
        values.put("avg_speed", entity.avgSpeed);
        values.put("peak_speed", entity.peakSpeed);
        values.put("total_mileage", entity.totalMileage);
        values.put("create_date", entity.createTime);
        values.put("is_deleted", entity.isDeleted ? 1 : 0);
        values.put("is_done", entity.isDone ? 1 : 0);
        values.put("top_elevation", entity.topElevation);
        values.put("average_elevation", entity.averageElevation);
        values.put("add_elevation", entity.addElevation);
        values.put("total_elevation_str", entity.totalElevationStr);
        values.put("resource_path", entity.resourcePath);
        values.put("remote_gps_datas", entity.remoteGpsDatas);
        values.put("remote_svr_id", entity.remoteSvrId);
        values.put("IS_REMOTE_UPDATE_OK", entity.isRemoteUpdateOk);
        values.put("sensor_status", entity.sensorStatus);

        getResolver().insert(trackUri, values);
        entity.id = queryLastInsertRowid(trackUri);
    }

    /**
     * Every column that insert writes is overwritten from data for the row with data.id, including
     * device_bssid and create_date, which move the point window in readTrack.
     */
    @Override
    public int update(MotionTrack data) {
        ContentValues values = new ContentValues();

        values.put("thumb_url", data.thumbUrl);
        values.put("start_pos", data.startPos);
        values.put("end_pos", data.endPos);
        values.put("gps_path", data.gpsDataPath);
        values.put("device_bssid", data.devBssid);
        values.put("total_time", data.totalTime);
        values.put("avg_speed", data.avgSpeed);
        values.put("peak_speed", data.peakSpeed);
        values.put("total_mileage", data.totalMileage);
        values.put("create_date", data.createTime);
        values.put("is_deleted", data.isDeleted ? 1 : 0);
        values.put("is_done", data.isDone ? 1 : 0);
        values.put("top_elevation", data.topElevation);
        values.put("average_elevation", data.averageElevation);
        values.put("add_elevation", data.addElevation);
        values.put("total_elevation_str", data.totalElevationStr);
        values.put("resource_path", data.resourcePath);
        values.put("remote_gps_datas", data.remoteGpsDatas);
        values.put("remote_svr_id", data.remoteSvrId);
        values.put("IS_REMOTE_UPDATE_OK", data.isRemoteUpdateOk);
        values.put("sensor_status", data.sensorStatus);

        return getResolver().update(trackUri, values, "_id" + "=?", new String[]{data.id + ""});
    }

    /**
     * 指定设备已删除且未同步到服务器的记录
     */
    public ArrayList<MotionTrack> listPendingByDevice(String devBssid) {
        // Matches deleted rows of one device whose remote_svr_id is below 0, such as the -1 that
        // trimOldTracks sets.
        String selection = "remote_svr_id" + "<? and " + "is_deleted" + "=? and " + "device_bssid" + "=?";
        String[] selectionArgs = {"0", "1", devBssid};
        ArrayList<MotionTrack> allTracks = new ArrayList<>();
        Cursor cursor = getResolver().query(trackUri, null, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                allTracks.add(readTrack(cursor));
            }
            cursor.close();
        }
        return allTracks;
    }

    /**
     * 已删除且已同步到服务器的记录
     */
    public ArrayList<MotionTrack> listSynced() {
        // Deleted rows with a positive remote id; a remote_svr_id of exactly 0 falls under neither
        // this method nor listPendingByDevice.
        String selection = "remote_svr_id" + ">? and " + "is_deleted" + "=?";
        String[] selectionArgs = {"0", "1"};
        ArrayList<MotionTrack> allTracks = new ArrayList<>();
        Cursor cursor = getResolver().query(trackUri, null, selection, selectionArgs, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                allTracks.add(readTrack(cursor));
            }
            cursor.close();
        }
        return allTracks;
    }


    @Override
    public List<MotionTrack> queryAll() {

        // No filter or order is applied: deleted and unfinished rows are included, each with its
        // points loaded through readTrack.
        Cursor cursor = getResolver().query(trackUri, null, null, null, null);
        List<MotionTrack> allTracks = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                allTracks.add(readTrack(cursor));
            }
            cursor.close();
        }
        return allTracks;
    }

}
