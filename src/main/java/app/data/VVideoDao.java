/*
 * Keeps rows of the "vvideo" table, reached through a ContentResolver at contentUri, and turns
 * them into VideoItem objects. Each query builds a where clause with "?" placeholders, a string
 * argument array and a sort order, then hands the cursor to readCursor. readCursor maps the
 * columns, skips rows it cannot use, prepares thumbnails and closes the cursor. The write methods
 * fill a ContentValues with the same column names. Deleting by path also runs scanFiles, which
 * rescans the paths and removes media-library entries that no longer have a row here.
 */
package app.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;
import com.bririrex.app.sdk.utils.FileUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.AppConfig;
import app.core.AppServices;
import app.media.VideoItem;
import app.param.ParamPair;

/**
 * 视频文件记录（vvideo 表）的数据访问
 */
public class VVideoDao extends BaseProvider<VideoItem> {

    /**
     * Built by appending the "vvideo" segment to DdpContract.contentUri. Every query, insert,
     * update and delete in this class goes through this one URI.
     */
    public static final Uri contentUri = DdpContract.contentUri.buildUpon().appendPath("vvideo").build();

    /**
     * The context goes to BaseProvider; the methods below reach the ContentResolver through its
     * mContext field.
     */
    public VVideoDao(Context context) {
        super(context);
    }

    /**
     * Shorthand for readCursor with scanfile true, so rows whose file is missing on disk are
     * dropped. Callers that only need database state pass false to the two-argument form instead.
     */
    private List<VideoItem> readCursor(Cursor cursor) {
        return readCursor(cursor, true);
    }

    /**
     * Reads every remaining row of the cursor into a new list and closes the cursor in all cases,
     * so callers must not touch the cursor afterwards. A null cursor gives an empty list.
     */
    private List<VideoItem> readCursor(Cursor cursor, boolean scanfile) {
        List<VideoItem> items = new ArrayList<>();
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String filePath = cursor.getString(cursor.getColumnIndex("file_path"));
                    int type = cursor.getInt(cursor.getColumnIndex("file_type"));
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    // With scanfile set, a row whose file no longer exists on disk is skipped but
                    // stays in the table.
                    if(scanfile && !new File(filePath).exists()){
                        continue;
                    }

                    // 跳过空路径和 hwbk 文件
                    if (TextUtils.isEmpty(filePath) || FileUtils.getFileExtension(filePath).equals("hwbk")) {
                        continue;
                    }

                    // The integer flag columns become booleans only when they hold exactly 1; any
                    // other value, including 0, reads as false.
                    VideoItem u = new VideoItem();
                    u.id = id;
                    u.path = filePath;
                    u.type = type;
                    u.fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                    u.albumId = cursor.getInt(cursor.getColumnIndex("album_id"));
                    u.storyId = cursor.getInt(cursor.getColumnIndex("story_id"));
                    u.isNew = cursor.getInt(cursor.getColumnIndex("new")) == 1;
                    u.isFave = cursor.getInt(cursor.getColumnIndex("fave")) == 1;
                    u.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1;
                    u.downloaded = cursor.getInt(cursor.getColumnIndex("is_down_finish")) == 1;
                    u.location = cursor.getString(cursor.getColumnIndex("location"));
                    u.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
                    u.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                    u.createTime = cursor.getLong(cursor.getColumnIndex("create_date"));
                    u.codeRate = cursor.getInt(cursor.getColumnIndex("codeRate"));
                    u.duration = cursor.getLong(cursor.getColumnIndex("duration"));
                    u.des = cursor.getString(cursor.getColumnIndex("des"));
                    // The obtain_thumburl column is stored in extraCount. saveRecord, update and
                    // updateDownloaded write it back to the same column.
                    u.extraCount = cursor.getInt(cursor.getColumnIndex("obtain_thumburl"));
                    // name is derived from the path, not read from a column.
                    u.name = FileUtils.getFileName(u.path);
                    u.isAssociateFile = cursor.getInt(cursor.getColumnIndex("is_associate_file")) == 1;
                    // cacheThumb runs only for a finished download that is either not deleted or
                    // marked as a favourite. For example, a deleted, non-favourite row skips it,
                    // and so does a row whose download has not finished.
                    if (!u.isDeleted || u.isFave) {
                        if (u.downloaded)
                            u.cacheThumb();
                    }
                    // initThumbVideo runs for every row that was kept, whatever its flags.
                    u.initThumbVideo();
                    items.add(u);
                }
            }
        } catch (Exception e) {
            // 出错时返回已读取的记录
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }

    /**
     * 获取新添加的数据库字段列
     */
    public static List<ParamPair> getNewAddColumns() {
        // Returns a new list on each call. Each pair gives a column name, its SQL type and a third
        // value, which is null for the first three columns and 0 for the last two.
        List<ParamPair> columns = new ArrayList<>();
        columns.add(new ParamPair("duration", "BIGINT", null));
        columns.add(new ParamPair("story_id", "TINYINT", null));
        columns.add(new ParamPair("des", "VARCHAR", null));
        columns.add(new ParamPair("obtain_thumburl", "TINYINT", 0));
        columns.add(new ParamPair("is_associate_file", "TINYINT", 0));
        return columns;
    }

    public int deleteAll() {
        // Null selection and arguments delete every row; the return value is the number of rows
        // removed.
        return mContext.getContentResolver().delete(contentUri, null, null);
    }

    /**
     * 删除相册内未下载的文件记录
     */
    public int clearVideos(int selectedAlbumId) {
        // Only rows of this album whose download has not finished are removed; finished downloads
        // stay.
        String where = "is_down_finish=? and album_id=?";
        String[] args = new String[]{"0", selectedAlbumId + ""};
        int rows = mContext.getContentResolver().delete(contentUri, where, args);
        scanFiles((String[])null);
        return rows;
    }

    /**
     * Returns the obtain_thumburl value of the first row whose file_path matches exactly, or 0
     * when there is no such row or the cursor is null.
     */
    public int getObtainThumbUrl(String videoPath){
        String[] cols = new String[]{"obtain_thumburl"};
        Cursor cursor = mContext.getContentResolver().query(contentUri, cols,
                "file_path=?",
                new String[]{videoPath},
                null);

        int obtain = 0;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                obtain = cursor.getInt(cursor.getColumnIndex("obtain_thumburl"));
            }
            cursor.close();
        }

        return obtain;
    }

    /**
     * Writes the flag to every row with this exact path and returns the number of rows changed,
     * which is 0 when the path is unknown.
     */
    public int setObtainThumbUrl(String videoPath,int thumurl){
        ContentValues values = new ContentValues();
        values.put("obtain_thumburl", thumurl);
        return mContext.getContentResolver().update(contentUri, values,
                "file_path=?",
                new String[]{videoPath});
    }

    /**
     * 时间段查询
     */
    public String findPathByDateRange(long fromdate, long todate, String name) {
        // Both date bounds are inclusive, and name matches anywhere in the path. For example, name
        // "clip" with bounds 100 and 200 matches "/a/clip_01.mp4" created at 150. Only the newest
        // such row's path is returned, or null when none matches.
        String where = "file_path LIKE ? and create_date>=? and create_date<=?";
        String[] args = new String[]{"%" + name + "%", fromdate + "", todate + ""};
        String[] cols = new String[]{"file_path"};
        // The limit clause is carried inside the sort-order string, so only one row comes back.
        String order = "create_date desc limit 0, 1";
        Cursor cursor = mContext.getContentResolver().query(contentUri, cols, where, args, order);
        String filePath = null;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                filePath = cursor.getString(cursor.getColumnIndex("file_path"));
            }
            cursor.close();
        }
        return filePath;
    }

    /**
     * Returns up to limit non-deleted rows of the album, newest first, without checking the files
     * on disk. A limit of 0 or less asks for one row: limit 0 gives "limit 0, 1" and limit 20
     * gives "limit 0, 20".
     */
    public List<VideoItem> queryVideos(int albumId, int limit) {
        String where = "is_deleted=? and album_id=?";
        String[] args = new String[]{"0", albumId + ""};
        String order = "create_date desc limit 0, " + (limit <= 0 ? 1 : limit);
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor, false);
    }

    /**
     * 查询相册内指定类型未下载文件记录并按时间倒序列表
     */
    public List<VideoItem> queryTopSizeByAlbumIdAndType(int selectedAlbumId, int limit, int[] types) {
        // Builds one placeholder per type, separated by commas. For example, types {2, 5, 9} give
        // "?,?,?". The break on the last index stops a trailing comma from being added.
        StringBuilder param = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            int fileType = types[i];
            param.append("?");
            if (i == types.length - 1) {
                break;
            }
            param.append(",");
        }

        String where = "is_down_finish=? and is_deleted=? and album_id=? and file_type in (" + param + ")";
        // The placeholders follow the three fixed ones, so the type values must come after the
        // fixed arguments in the same order. withTypes keeps that order.
        String[] args = withTypes(new String[]{"0", "0", selectedAlbumId + ""}, types);
        String order = "create_date desc limit 0, " + (limit <= 0 ? 1 : limit);
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor, false);
    }

    /**
     * Note the "not in" clause: this returns downloaded, non-deleted rows whose type is not in the
     * list, and it drops rows whose file is missing on disk.
     */
    public List<VideoItem> queryTopSizeByType(int limit, int[] types) {
        StringBuilder param = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            int fileType = types[i];
            param.append("?");
            if (i == types.length - 1) {
                break;
            }
            param.append(",");
        }

        String where = "is_deleted=? and is_down_finish=? and file_type not in (" + param + ")";
        String[] args = withTypes(new String[]{"0", "1"}, types);
        String order = "create_date desc limit 0, " + (limit <= 0 ? 1 : limit);
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor);
    }

    /**
     * Copies the fixed arguments and appends each type as a string. For example, {"0","0","7"}
     * with types {2,5} gives {"0","0","7","2","5"}. The original array is left as it was.
     */
    private static String[] withTypes(String[] args, int[] types) {
        String[] all = Arrays.copyOf(args, args.length + types.length);
        for (int j = 0; j < types.length; j++) {
            all[args.length + j] = types[j] + "";
        }
        return all;
    }

    /**
     * Returns every non-deleted row of the album, newest first. albumId is a long here, but it is
     * only turned into a string argument.
     */
    public List<VideoItem> queryByChannel(long albumId) {
        String where = "is_deleted=? and album_id=?";
        String[] args = new String[]{"0", albumId + ""};
        String order = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor, false);
    }

    /**
     * Returns the whole table with no filter, newest first, including deleted and unfinished rows.
     * scanfile decides whether rows with missing files are dropped.
     */
    public List<VideoItem> queryAllChecked(boolean scanfile) {
        String order = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, null,
                null, order);
        return readCursor(cursor, scanfile);
    }

    /**
     * The flag is matched against the fave column: true selects rows where fave is 1, false
     * selects rows where fave is 0. Only finished downloads are included.
     */
    public List<VideoItem> queryTopByFlag(boolean iswatermark, int limit) {
        String where = "is_down_finish=? and fave=?";
        String[] args = new String[]{"1", (iswatermark ? 1 : 0) + ""};
        String order = "create_date desc limit 0, " + (limit <= 0 ? 1 : limit);
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor);
    }

    /**
     * Same "not in" filter as queryTopSizeByType, but with no row limit.
     */
    public List<VideoItem> queryByType(int[] types) {
        StringBuilder param = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            int fileType = types[i];
            param.append("?");
            if (i == types.length - 1) {
                break;
            }
            param.append(",");
        }

        String where = "is_deleted=? and is_down_finish=? and file_type not in (" + param + ")";
        String[] args = withTypes(new String[]{"0", "1"}, types);
        String order = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor);
    }

    /**
     * Returns null for a null path or for no match. The match on file_path is exact, and the
     * newest row wins when several share a path. With scanfile true, a match whose file is gone
     * also gives null.
     */
    public VideoItem queryByPath(String path, boolean scanfile) {
        if (path == null) {
            return null;
        }
        String where = "file_path=?";
        String[] args = new String[]{path};
        String order = "create_date desc limit 0, 1";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where, args, order);
        List<VideoItem> list = readCursor(cursor, scanfile);
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public void insert(VideoItem item) {
        // Inserting through the base class always writes the new row id back into item.
        saveRecord(item, true);
    }

    /**
     * Writes every mapped column except _id and name. When alterid is true, the row id reported by
     * queryLastInsertRowid is cast to int and stored in recordItem.id, so later calls to update
     * can find the row.
     */
    public void saveRecord(VideoItem recordItem, boolean alterid) {
        ContentValues values = new ContentValues();
        values.put("file_path", recordItem.path);
        values.put("file_size", recordItem.fileSize);
        values.put("file_type", recordItem.type);
        values.put("album_id", recordItem.albumId);
        values.put("story_id", recordItem.storyId);
        values.put("new", recordItem.isNew ? 1 : 0);
        values.put("fave", recordItem.isFave ? 1 : 0);
        values.put("is_deleted", recordItem.isDeleted ? 1 : 0);
        values.put("is_down_finish", recordItem.downloaded ? 1 : 0);
        values.put("location", recordItem.location);
        values.put("longitude", recordItem.longitude);
        values.put("latitude", recordItem.latitude);
        values.put("create_date", recordItem.createTime);
        values.put("duration", recordItem.duration);
        values.put("des", recordItem.des);
        values.put("is_associate_file", recordItem.isAssociateFile ? 1 : 0);
        values.put("codeRate", recordItem.codeRate);
        values.put("obtain_thumburl", recordItem.extraCount);
        ContentResolver resolver = mContext.getContentResolver();
        resolver.insert(contentUri, values);
        if (alterid) {
            recordItem.id = (int) queryLastInsertRowid(contentUri);
        }
    }

    /**
     * Does nothing when scanning is turned off in AppConfig, or when the array is null or empty.
     */
    public void scanFiles(String[] filePaths) {
        if (!AppConfig.isScanEnabled() || null == filePaths || filePaths.length <= 0) {
            return;
        }
        try {
            // Each path is passed to MediaScannerConnection, then also broadcast one at a time as
            // a scan-file intent through the AppServices context.
            MediaScannerConnection.scanFile(mContext, filePaths, null, null);
            for (String absPath : filePaths){
                Uri uri = Uri.fromFile(new File(absPath));
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                AppServices.getInstance().context.sendBroadcast(intent);
                // 记录已不存在时同时移除系统媒体库中的条目
                if (!existsByPath(absPath)) {
                    mContext.getContentResolver()
                            .delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    MediaStore.Files.FileColumns.DATA + "=?",
                                    new String[]{absPath});
                }
            }
        } catch (Exception e) {
            VLog.e("VVideoDao.scanFileByPath", e);
        }
    }

    /**
     * The row is deleted before scanFiles runs. This order is needed: existsByPath then finds no
     * row, and the matching MediaStore video entry is removed as well.
     */
    public int deleteByPath(String filePath) {
        String where = "file_path=?";
        String[] args = new String[]{filePath};
        int delete = mContext.getContentResolver().delete(contentUri, where, args);
        scanFiles(new String[]{filePath});
        return delete;
    }

    /**
     * Rows are matched by _id, so recordItem.id must hold the row id, for example as set by
     * saveRecord. All mapped columns are overwritten, including file_path.
     */
    @Override
    public int update(VideoItem recordItem) {
        ContentValues values = new ContentValues();
        values.put("file_path", recordItem.path);
        values.put("file_size", recordItem.fileSize);
        values.put("file_type", recordItem.type);
        values.put("album_id", recordItem.albumId);
        values.put("story_id", recordItem.storyId);
        values.put("new", recordItem.isNew ? 1 : 0);
        values.put("fave", recordItem.isFave ? 1 : 0);
        values.put("is_deleted", recordItem.isDeleted ? 1 : 0);
        values.put("is_down_finish", recordItem.downloaded ? 1 : 0);
        values.put("location", recordItem.location);
        values.put("longitude", recordItem.longitude);
        values.put("latitude", recordItem.latitude);
        values.put("create_date", recordItem.createTime);
        values.put("duration", recordItem.duration);
        values.put("des", recordItem.des);
        values.put("is_associate_file", recordItem.isAssociateFile ? 1 : 0);
        values.put("codeRate", recordItem.codeRate);
        values.put("obtain_thumburl", recordItem.extraCount);
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.update(contentUri, values,
                "_id=?",
                new String[]{recordItem.id + ""});
    }

    @Override
    public List<VideoItem> queryAll() {
        String order = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, null,
                null, order);
        return readCursor(cursor);
    }

    /**
     * Returns finished, non-deleted downloads, newest first. This is the same filter that
     * countFolderVideos counts.
     */
    public List<VideoItem> queryDownloaded() {
        String where = "is_deleted=? and is_down_finish=?";
        String[] args = new String[]{"0", "1"};
        String order = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor);
    }

    /**
     * Returns every finished, non-deleted row of exactly this file_type, newest first. Rows whose
     * file is missing are dropped.
     */
    public List<VideoItem> queryByEventType(int type) {
        String where = "is_deleted=? and is_down_finish=? and file_type=?";
        String[] args = new String[]{"0", "1", type + ""};
        String order = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor);
    }

    /**
     * 查询指定类型已下载文件记录并按时间倒序列表
     */
    public List<VideoItem> queryTopSizeByEventType(int type, int limit) {
        // A limit of 0 or less becomes 1. Rows whose file is missing are dropped after the limit
        // is applied, so fewer than limit items can come back.
        String where = "is_deleted=? and is_down_finish=? and file_type=?";
        String[] args = new String[]{"0", "1", type + ""};
        String order = "create_date desc limit 0, " + (limit <= 0 ? 1 : limit);
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor);
    }

    /**
     * Same filter as queryTopSizeByAlbumIdAndType, with no row limit.
     */
    public List<VideoItem> queryByAlbumIdAndType(int selectedAlbumId, int[] types) {
        StringBuilder param = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            int fileType = types[i];
            param.append("?");
            if (i == types.length - 1) {
                break;
            }
            param.append(",");
        }
        String where = "is_down_finish=? and is_deleted=? and album_id=? and file_type in (" + param + ")";
        String[] args = withTypes(new String[]{"0", "0", selectedAlbumId + ""}, types);
        String order = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor, false);
    }

    /**
     * 查询相册内未下载文件记录并按时间倒序列表
     */
    public List<VideoItem> queryDownloadedByAlbum(int selectedAlbumId) {
        // Matches is_down_finish 0 only. Deleted rows are not excluded here, unlike in
        // queryAllByAlbumId.
        String where = "is_down_finish=? and album_id=?";
        String[] args = new String[]{"0", selectedAlbumId + ""};
        String order = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor, false);
    }

    public List<VideoItem> queryFavoritesByChannel(long albumId) {
        String where = "fave=? and is_deleted=? and album_id=?";
        String[] args = new String[]{"0", "1", albumId + "",};
        String order = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor, false);
    }

    /**
     * Same filter as queryTopByFlag, with no row limit.
     */
    public List<VideoItem> queryAllByFlag(boolean iswatermark) {
        String where = "is_down_finish=? and fave=?";
        String[] args = new String[]{"1", (iswatermark ? 1 : 0) + ""};
        String order = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor);
    }

    /**
     * 统计已下载的
     *
     */
    public int countFolderVideos() {
        // count(*) is aliased as my_number so the column can be found by name. The aggregate gives
        // a single row, so the loop reads it once; 0 is returned when the cursor is null.
        String where = "is_deleted=? and is_down_finish=?";
        String[] args = new String[]{"0", "1"};
        String[] cols = new String[]{"count(*) as my_number"};
        Cursor cursor = mContext.getContentResolver().query(contentUri, cols, where,
                args, null);
        int number = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                number = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return number;
    }

    /**
     * 统计相册内未删除的
     *
     */
    public int countVideos(int album) {
        // Counts every non-deleted row of the album, whether or not its download has finished.
        String where = "is_deleted=? and album_id=?";
        String[] args = new String[]{"0", String.valueOf(album)};
        String[] cols = new String[]{"count(*) as my_number"};
        Cursor cursor = mContext.getContentResolver().query(contentUri, cols, where,
                args, null);
        int number = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                number = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return number;
    }

    /**
     * Rows are matched by file_path rather than _id, and file_path itself is not rewritten. Every
     * row with that path gets the same values, and the return value is the number of rows changed.
     */
    public int updateDownloaded(VideoItem recordItem) {
        ContentValues values = new ContentValues();
        values.put("file_size", recordItem.fileSize);
        values.put("file_type", recordItem.type);
        values.put("album_id", recordItem.albumId);
        values.put("story_id", recordItem.storyId);
        values.put("new", recordItem.isNew ? 1 : 0);
        values.put("fave", recordItem.isFave ? 1 : 0);
        values.put("is_deleted", recordItem.isDeleted ? 1 : 0);
        values.put("is_down_finish", recordItem.downloaded ? 1 : 0);
        values.put("location", recordItem.location);
        values.put("longitude", recordItem.longitude);
        values.put("latitude", recordItem.latitude);
        values.put("create_date", recordItem.createTime);
        values.put("duration", recordItem.duration);
        values.put("des", recordItem.des);
        values.put("is_associate_file", recordItem.isAssociateFile ? 1 : 0);
        values.put("codeRate", recordItem.codeRate);
        values.put("obtain_thumburl", recordItem.extraCount);
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.update(contentUri, values,
                "file_path=?",
                new String[]{recordItem.path});
    }

    /**
     * 查询相册内未下载文件记录并按时间倒序列表
     */
    public List<VideoItem> queryTopSizeByAlbumId(int selectedAlbumId, int limit) {
        // Returns up to limit unfinished, non-deleted rows of the album, newest first. A limit of
        // 0 or less becomes 1.
        String where = "is_down_finish=? and is_deleted=? and album_id=?";
        String[] args = new String[]{"0", "0", selectedAlbumId + ""};
        String order = "create_date desc limit 0, " + (limit <= 0 ? 1 : limit);
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor, false);
    }

    /**
     * The path is wrapped in % on both sides, so any row whose path contains it counts. For
     * example, "/v/a.mp4" also matches "/v/a.mp4.tmp". Any "%" or "_" in the path acts as a
     * wildcard. Only the row count is checked.
     */
    public boolean existsByPath(String filePath) {
        String where = "file_path LIKE ?";
        String[] args = new String[]{"%" + filePath + "%"};
        String order = "create_date desc limit 0, 1";
        String[] cols = new String[]{"file_path"};
        Cursor cursor = mContext.getContentResolver().query(contentUri, cols, where, args, order);
        boolean flag = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                flag = true;
            }
            cursor.close();
        }
        return flag;
    }

    /**
     * 统计指定类型已下载文件记录数
     *
     */
    public int countAllVideos(int type) {
        // Same counting pattern as countFolderVideos, narrowed to one file_type.
        String where = "is_deleted=? and is_down_finish=? and file_type=?";
        String[] args = new String[]{"0", "1", type + ""};
        String[] cols = new String[]{"count(*) as my_number"};
        Cursor cursor = mContext.getContentResolver().query(contentUri, cols, where,
                args, null);
        int number = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                number = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return number;
    }

    /**
     * Returns the newest finished, non-deleted row, or null when there is none or its file is
     * missing on disk.
     */
    public VideoItem queryFolderVideo() {
        String where = "is_deleted=? and is_down_finish=?";
        String[] args = new String[]{"0", "1"};
        String order = "create_date desc limit 0, 1";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where, args, order);
        List<VideoItem> list = readCursor(cursor);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * The newest row whose file has this name, in whatever folder; null when there is none.
     */
    public VideoItem queryByName(String name, boolean scanfile) {
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, "file_path LIKE ?",
                new String[]{"%/" + name}, "create_date desc limit 0, 1");
        List<VideoItem> list = readCursor(cursor, scanfile);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Deletes the rows whose file has this name.
     */
    public int deleteByName(String name) {
        // The pattern "%/" + name matches paths that end with "/name" in any folder. For example,
        // "b.mp4" removes "/x/b.mp4" and "/y/z/b.mp4". Unlike deleteByPath, this does not run
        // scanFiles.
        return mContext.getContentResolver().delete(contentUri, "file_path LIKE ?", new String[]{"%/" + name});
    }

    /**
     * Exact-path lookup that does not check whether the file exists on disk.
     */
    public VideoItem findByPath(String filePath) {
        return queryByPath(filePath, false);
    }

    /**
     * 统计相册内未下载文件记录数
     *
     */
    public int countByChannel(int selectedAlbumId) {
        // Counts unfinished, non-deleted rows of the album, which is the same filter that
        // queryAllByAlbumId lists.
        String[] cols = new String[]{"count(*) as my_number"};
        String where = "is_down_finish=? and is_deleted=? and album_id=?";
        String[] args = new String[]{"0", "0", String.valueOf(selectedAlbumId)};
        Cursor cursor = mContext.getContentResolver().query(contentUri, cols, where,
                args, null);
        int number = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                number = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return number;
    }

    /**
     * Returns the newest non-deleted row of the album, whatever its download state, or null when
     * there is none.
     */
    public VideoItem queryRecordVideo(int selectedAlbumId) {
        String where = "is_deleted=? and album_id=?";
        String[] args = new String[]{"0", selectedAlbumId + ""};
        String order = "create_date desc limit 0, 1";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        List<VideoItem> list = readCursor(cursor, false);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns the newest finished row of this type, or null. Because the limit is applied before
     * the file check, a missing file gives null even if older rows exist.
     */
    public VideoItem queryFirstVideo(int type) {
        String where = "is_deleted=? and is_down_finish=? and file_type=?";
        String[] args = new String[]{"0", "1", type + ""};
        String order = "create_date desc limit 0, 1";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        List<VideoItem> list = readCursor(cursor);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Returns up to limit finished, non-deleted rows of any type, newest first. A limit of 0 or
     * less becomes 1.
     */
    public List<VideoItem> queryTopSize(int limit) {
        String where = "is_deleted=? and is_down_finish=?";
        String[] args = new String[]{"0", "1"};
        String order = "create_date desc limit 0, " + (limit <= 0 ? 1 : limit);
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor);
    }

    /**
     * 查询相册内未下载文件记录并按时间倒序列表
     */
    public List<VideoItem> queryAllByAlbumId(int selectedAlbumId) {
        // Returns every unfinished, non-deleted row of the album, newest first, without checking
        // the files on disk.
        String where = "is_down_finish=? and is_deleted=? and album_id=?";
        String[] args = new String[]{"0", "0", selectedAlbumId + ""};
        String order = "create_date desc";
        Cursor cursor = mContext.getContentResolver().query(contentUri, null, where,
                args, order);
        return readCursor(cursor, false);
    }
}
