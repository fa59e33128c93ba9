/*
 * Stores and queries media file rows through the content provider at the vimage path, keeping
 * flags for new, favourite, deleted, downloaded and associated-file as 0/1 integers. Row queries
 * pass their cursor to readList, which turns rows into ImageItem objects. readList can drop rows
 * whose file is missing on disk, and it loads metadata for downloaded items. deleteByPath follows
 * its delete with scanFiles, which asks the system media scanner to rescan and removes the system
 * gallery entry once no row here references the path. Every query that takes a count or limit
 * raises values of zero or below to one.
 */
package app.data;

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
import app.media.ImageItem;
import app.param.ParamPair;

/**
 * 图片SQLite数据库访问接口
 */
public class VImageDao extends BaseProvider<ImageItem>{

    /**
     * Provider URI for image rows: the shared contract URI with the vimage segment appended.
     */
    public final static Uri contentUri = DdpContract.contentUri.buildUpon().appendPath("vimage").build();

    public VImageDao(Context context) {
        super(context);
    }

    /**
     * Defaults to checking that each file still exists on disk, so rows whose file was removed are
     * left out.
     */
    private List<ImageItem> readList(Cursor cursor) {
        return readList(cursor, true);
    }

    /**
     * Consumes and closes the cursor, and a null cursor yields an empty list. A row is skipped
     * when the existence check is on and the file is missing, when the path is empty, or when the
     * file extension is hwbk, so the list can be shorter than the cursor's row count.
     */
    private List<ImageItem> readList(Cursor cursor, boolean isCheckFileExists) {
        List<ImageItem> list = new ArrayList<ImageItem>();
        if(cursor != null){
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("file_path"));
                int fileType = cursor.getInt(cursor.getColumnIndex("file_type"));
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                if(isCheckFileExists && !new File(path).exists()){
                    continue;
                }
                if(TextUtils.isEmpty(path)) {
                    continue;
                }
                if (FileUtils.getFileExtension(path).equals("hwbk")) {
                    continue;
                }
                ImageItem item = new ImageItem();
                item.path = path;
                item.type = fileType;
                item.id = id;
                item.fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                item.albumId = cursor.getInt(cursor.getColumnIndex("album_id"));
                item.storyId = cursor.getInt(cursor.getColumnIndex("story_id"));
                // Flags are stored as 0/1 integers, and any value other than 1 reads as false.
                item.isNew = cursor.getInt(cursor.getColumnIndex("is_new")) == 1;
                item.isFave = cursor.getInt(cursor.getColumnIndex("fave")) == 1;
                item.isDeleted = cursor.getInt(cursor.getColumnIndex("is_deleted")) == 1;
                item.downloaded = cursor.getInt(cursor.getColumnIndex("is_down_finish")) == 1;
                item.location = cursor.getString(cursor.getColumnIndex("location"));
                item.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
                item.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
                item.createTime = cursor.getLong(cursor.getColumnIndex("create_date"));
                // The attachVideoName column is loaded into attachVideoUrl, and save, update and
                // updateDownloaded write it back from the same field.
                item.attachVideoUrl = cursor.getString(cursor.getColumnIndex("attachVideoName"));
                item.attachImgName = cursor.getString(cursor.getColumnIndex("attachImgName"));
                item.des = cursor.getString(cursor.getColumnIndex("des"));
                // The display name is not stored; it is derived from the path each time a row is
                // read.
                item.name = FileUtils.getFileName(path);
                item.isAssociateFile = cursor.getInt(cursor.getColumnIndex("is_associate_file")) ==1;
                // Metadata is loaded only for downloaded items that are either not deleted or
                // favourited. A deleted non-favourite or a pending download is returned without
                // it.
                if(!item.isDeleted || item.isFave){
                    if(item.downloaded) {
                        item.initMeta();
                    }
                }
                list.add(item);
            }
            cursor.close();
        }
        return list;
    }

	/**
	 * 获取新增字段清单
	 * 
	 * @return 返回增加字段清单
	 */
	public static List<ParamPair> getNewAddColumns() {
		List<ParamPair> result = new ArrayList<ParamPair>();

		// Under SQLite's type affinity, TINYINT gives an integer column without a size limit, so
		// storyId values above 255 are kept as they are.
		ParamPair storyId = new ParamPair("story_id", "TINYINT", null);
		result.add(storyId);

		ParamPair des = new ParamPair("des", "VARCHAR", null);
		result.add(des);

		ParamPair attachImgName = new ParamPair("attachImgName", "VARCHAR", null);
		result.add(attachImgName);

		// is_associate_file is the only entry with a non-null third argument, 0, which readList
		// reads as false.
		ParamPair isAssociateFile = new ParamPair("is_associate_file", "TINYINT", 0);
		result.add(isAssociateFile);

		return result;
	}

    /**
     * Deletes every row regardless of flags and returns the count; it touches neither files nor
     * the system gallery.
     */
    public int deleteAll() {
        return mContext.getContentResolver().delete(contentUri, null, null);
    }
    
    /**
     * Removes only the album's rows that are not downloaded (is_down_finish 0), so downloaded rows
     * stay. scanFiles receives null and therefore returns at once.
     */
    public int clearImages(int album_id) {
    	String where = "is_down_finish=? and album_id=?";
    	String[] whereValue = { 0 + "", album_id + ""};
    	int result = mContext.getContentResolver().delete(contentUri, where, whereValue);
    	scanFiles((String[])null);
    	return result;
    }

    /**
     * The row is deleted first so that scanFiles, which checks hasPathRecord, finds no row for the
     * path and also removes the system gallery entry. If another row's path contains this path,
     * the gallery entry is kept.
     */
    public int deleteByPath(String path) {
    	String where = "file_path=?";
    	String[] whereValue = { path };
    	int result = mContext.getContentResolver().delete(contentUri, where, whereValue);
    	scanFiles(new String[]{ path });
    	return result;
    }

    /**
     * Returns up to count newest rows of the album that are not downloaded and not deleted, with
     * file_type in the given list, without checking files on disk. The loop emits one placeholder
     * per type: types {2, 5} give file_type in (?,?) with arguments {0, 0, albumId, 2, 5}.
     */
    public List<ImageItem> queryTopSizeByAlbumIdAndType(int albumId, int count, int[] fileTypes) {
        StringBuilder typeStrBuilder = new StringBuilder();
        int i = 0;
        for(int fileType:fileTypes){
        	if(i != fileTypes.length - 1){
        		typeStrBuilder.append("?,");
        	}else{
        		typeStrBuilder.append("?");
        	}
        	++i;
        }
        String[] selectionArgs = withTypes(new String[] { 0 + "", 0 + "", albumId +""}, fileTypes);
        // A count of 0 or below becomes 1, so at least one row is requested; for example, count -3
        // gives limit 0, 1.
        String orderLimit = "create_date desc limit 0, " + (count <= 0 ? 1 : count);
        return readList(mContext.getContentResolver().query(contentUri, null, "is_down_finish=? and is_deleted=? and album_id=? and file_type in (" + typeStrBuilder.toString() + ")", selectionArgs, orderLimit), false);
    }
    
    /**
     * Same filter as queryTopSizeByAlbumIdAndType, but without a row limit.
     */
    public List<ImageItem> queryByAlbumIdAndType(int albumId, int[] fileTypes) {
    	StringBuilder typeStrBuilder = new StringBuilder();
    	int i = 0;
    	for(int fileType:fileTypes){
    		if(i != fileTypes.length - 1){
    			typeStrBuilder.append("?,");
    		}else{
    			typeStrBuilder.append("?");
    		}
    		++i;
    	}
    	String[] selectionArgs = withTypes(new String[] { 0 + "", 0 + "", albumId +""}, fileTypes);
    	return readList(mContext.getContentResolver().query(contentUri, null, "is_down_finish=? and is_deleted=? and album_id=? and file_type in (" + typeStrBuilder.toString() + ")", selectionArgs, "create_date desc"), false);
    }

    /**
     * Appends the types, as strings, after the fixed arguments so their order matches the
     * placeholders the callers build. For example, args {0, 1} and types {4, 7} give {0, 1, 4, 7}.
     * Arrays.copyOf pads the new slots with null before the loop fills them.
     */
    private static String[] withTypes(String[] args, int[] types) {
        String[] all = Arrays.copyOf(args, args.length + types.length);
        for (int j = 0; j < types.length; j++) {
            all[args.length + j] = types[j] + "";
        }
        return all;
    }

    /**
     * Newest non-deleted rows of the album in any download state, at least one row requested,
     * without checking files on disk.
     */
    public List<ImageItem> queryImages(int albumId, int count) {
        String[] selectionArgs = new String[] { 0 + "", albumId + ""};
        String orderLimit = "create_date desc limit 0, " + (count <= 0 ? 1 : count);
        return readList(mContext.getContentResolver().query(contentUri, null, "is_deleted=? and album_id=?", selectionArgs, orderLimit), false);
    }

    public List<ImageItem> queryByTimeRange(long albumId, long fromDate, long toDate) {
        // The bounds are widened by one and compared strictly, which makes the range inclusive.
        // fromDate 100 and toDate 200 give create_date>99 and create_date<201, so both 100 and 200
        // match.
        String[] selectionArgs = new String[] { albumId + "", 0 + "", (fromDate - 1) + "", (toDate + 1) +""};
        return readList(mContext.getContentResolver().query(contentUri, null, "album_id=? and is_deleted=? and create_date>? and create_date<?", selectionArgs, "create_date desc"));
    }

    /**
     * Returns every row newest first, including deleted and undownloaded ones; only readList's
     * filters apply.
     */
    public List<ImageItem> queryAllChecked(boolean isCheckFileExists) {
        return readList(mContext.getContentResolver().query(contentUri, null, null, null, "create_date desc"), isCheckFileExists);
    }

    /**
     * Only downloaded rows whose fave flag equals isFave are returned. is_deleted is not filtered,
     * so deleted rows can appear.
     */
    public List<ImageItem> queryTopByFlag(boolean isFave, int count) {
        String[] selectionArgs = new String[] { 1 + "", (isFave ? 1 : 0)+""};
        String orderLimit = "create_date desc limit 0, " + (count <= 0 ? 1 : count);
        return readList(mContext.getContentResolver().query(contentUri, null, "is_down_finish=? and fave=?", selectionArgs, orderLimit));
    }

    /**
     * The array names file types to leave out (not in). The remaining downloaded, non-deleted rows
     * are returned with the existence check on.
     */
    public List<ImageItem> queryByType(int[] fileTypes) {
        StringBuilder typeStrBuilder = new StringBuilder();
        int i = 0;
        for(int fileType:fileTypes){
        	if(i != fileTypes.length - 1){
        		typeStrBuilder.append("?,");
        	}else{
        		typeStrBuilder.append("?");
        	}
        	++i;
        }
        String[] selectionArgs = withTypes(new String[] { 0 + "", 1 + ""}, fileTypes);
        return readList(mContext.getContentResolver().query(contentUri, null, "is_deleted=? and is_down_finish=? and file_type not in (" + typeStrBuilder.toString() + ")", selectionArgs, "create_date desc"));
    }

    public ImageItem findByAttachVideoName(String path, boolean isCheckFileExists) {
        ImageItem result = null;
        if(path != null && !path.isEmpty()) {
            // The second argument is the text null, so rows whose latitude is that text are
            // excluded. Rows whose latitude is SQL NULL drop out too, because a comparison with
            // NULL is never true.
            String[] selectionArgs = new String[]{path, "null"};
            List<ImageItem> list = readList(mContext.getContentResolver().query(contentUri, null, "attachVideoName=? and latitude!=?", selectionArgs, "create_date desc limit 0, 1"), isCheckFileExists);
            if(!list.isEmpty()){
                result = list.get(0);
            }
        }
        return result;
    }

    @Override
    public void insert(ImageItem item) {
        // Inserts without reading back the row id, so item.id keeps its previous value; call save
        // with true when the id is needed.
        save(item, false);
    }

    /**
     * 保存item信息
     * @param item 数据对象
     * @param isNeedSetItemId ：是否需要设置 item id
     */
    public void save(ImageItem item, boolean isNeedSetItemId) {
        ContentValues cv = new ContentValues();
        cv.put("file_path", item.path);
        cv.put("file_size", item.fileSize);
        cv.put("file_type", item.type);
        cv.put("album_id", item.albumId);
        cv.put("story_id", item.storyId);
        cv.put("is_new", item.isNew ? 1 : 0);
        cv.put("fave", item.isFave ? 1 : 0);
        cv.put("is_deleted", item.isDeleted ? 1 : 0);
        cv.put("is_down_finish", item.downloaded ? 1 : 0);
        cv.put("location", item.location);
        cv.put("longitude", item.longitude);
        cv.put("latitude", item.latitude);
        cv.put("create_date", item.createTime);
        cv.put("des", item.des);
        cv.put("is_associate_file", item.isAssociateFile? 1 : 0);
        cv.put("attachVideoName", item.attachVideoUrl);
        cv.put("attachImgName", item.attachImgName);
        mContext.getContentResolver().insert(contentUri, cv);
        // The new row id is read back only when asked, which costs one more provider query.
        if(isNeedSetItemId) {
            item.id = (int) queryLastInsertRowid(contentUri);
        }
    }

    /**
     * 扫描文件，并刷新系统图库
     *
     * @param paths 扫描路径
     */
    public void scanFiles(String[] paths) {
        // Does nothing when scanning is turned off in AppConfig or when paths is null or empty.
        // Because clearImages passes null, this check returns at once for it.
        if (!AppConfig.isScanEnabled() || (paths == null || paths.length <= 0)) {
            return;
        }
        try {
            // The scanner request and the per-path broadcast both ask the system to re-read the
            // file. The null arguments pass no MIME types and no completion callback.
            MediaScannerConnection.scanFile(mContext, paths, null, null);
            for (String path : paths) {
                Uri uri = Uri.fromFile(new File(path));
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                AppServices.getInstance().context.sendBroadcast(intent);

                // 判断当前路径是否需要删除图库中对应的记录
                if (!hasPathRecord(path)) {
                    // The gallery entry is removed only when no row here has a path containing
                    // this path, as decided by hasPathRecord's substring LIKE match.
                    mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            MediaStore.Images.Media.DATA + "=?",
                            new String[] {path});
                }
            }
        } catch (Exception e) {
            // Any failure, including one for a single path, is logged and ends the loop, so later
            // paths in the array are not processed.
            VLog.e("VImageDao.scanFileByPath", e);
        }
    }

    /**
     * 更新数据库的某条数据。
     * @param item 数据对象
     * @return update成功的数量
     */
    @Override
    public int update(ImageItem item) {
        ContentValues cv = new ContentValues();
        cv.put("file_path", item.path);
        cv.put("file_size", item.fileSize);
        cv.put("file_type", item.type);
        cv.put("album_id", item.albumId);
        cv.put("story_id", item.storyId);
        cv.put("is_new", item.isNew ? 1 : 0);
        cv.put("fave", item.isFave ? 1 : 0);
        cv.put("is_deleted", item.isDeleted ? 1 : 0);
        cv.put("is_down_finish", item.downloaded ? 1 : 0);
        cv.put("location", item.location);
        cv.put("longitude", item.longitude);
        cv.put("latitude", item.latitude);
        cv.put("create_date", item.createTime);
        cv.put("is_associate_file", item.isAssociateFile? 1 : 0);
        cv.put("attachVideoName", item.attachVideoUrl);
        cv.put("attachImgName", item.attachImgName);
        cv.put("des", item.des);
        // Matches by _id, so item.id must already be set, for example by save with true or by a
        // query. Returns the number of rows changed.
        return mContext.getContentResolver().update(contentUri, cv, "_id=?", new String[]{ item.id +"" });
    }

    /**
     * Downloaded, non-deleted rows of all albums, with the existence check on.
     */
    public List<ImageItem> queryFinished() {
        String[] selectionArgs = new String[] { 0 + "", 1 + ""};
        return readList(mContext.getContentResolver().query(contentUri, null, "is_deleted=? and is_down_finish=?", selectionArgs, "create_date desc"));
    }
    
    /**
     * Non-deleted rows of the album in any download state, without checking files on disk.
     */
    public List<ImageItem> queryByChannel(int albumId) {
    	String[] selectionArgs = new String[] { 0 + "", albumId + ""};
    	return readList(mContext.getContentResolver().query(contentUri, null, "is_deleted=? and album_id=?", selectionArgs, "create_date desc"), false);
    }

    /**
     * Up to count newest downloaded, non-deleted rows of one file type; a count of 0 or below
     * becomes 1.
     */
    public List<ImageItem> queryTopSizeByEventType(int fileType, int count) {
        String[] selectionArgs = new String[] { 0 + "", 1 + "", fileType + ""};
        String orderLimit = "create_date desc limit 0, " + (count <= 0 ? 1 : count);
        return readList(mContext.getContentResolver().query(contentUri, null, "is_deleted=? and is_down_finish=? and file_type=?", selectionArgs, orderLimit));
    }

    /**
     * Like queryByType but with a row limit: the array lists types to exclude, and a limit of 0 or
     * below becomes 1.
     */
    public List<ImageItem> queryTopSizeByType(int limit, int[] excludeTypeValues) {
        StringBuilder typeStrBuilder = new StringBuilder();
        int i = 0;
        for(int fileType:excludeTypeValues){
            if(i != excludeTypeValues.length - 1){
                typeStrBuilder.append("?,");
            }else{
                typeStrBuilder.append("?");
            }
            ++i;
        }
        String[] selectionArgs = withTypes(new String[] { 0 + "", 1 + ""}, excludeTypeValues);
        String orderLimit = "create_date desc limit 0, " + (limit <= 0 ? 1 : limit);
        return readList(mContext.getContentResolver().query(contentUri, null, "is_deleted=? and is_down_finish=? and file_type not in (" + typeStrBuilder.toString() + ")", selectionArgs, orderLimit));
    }

    /**
     * All downloaded rows whose fave flag equals isFave, including deleted ones.
     */
    public List<ImageItem> queryAllByFlag(boolean isFave) {
        String[] selectionArgs = new String[] { 1 + "", (isFave ? 1 : 0)+""};
        return readList(mContext.getContentResolver().query(contentUri, null, "is_down_finish=? and fave=?", selectionArgs, "create_date desc"));
    }

    /**
     * Returns null for a null path or when no row matches exactly. Otherwise it returns the newest
     * row with this path, which readList's filters can still drop, giving null.
     */
    public ImageItem queryByPath(String path, boolean isCheckFileExists) {
        ImageItem result = null;
        if(path == null){
            return result;
        }
        String[] selectionArgs = new String[] { path };
        List<ImageItem> list = readList(mContext.getContentResolver().query(contentUri, null, "file_path=?", selectionArgs, "create_date desc limit 0, 1"), isCheckFileExists);
        if(!list.isEmpty()){
            result = list.get(0);
        }
        return result;
    }

    /**
     * 判断当前路径是否有数据库记录
     * @param path 当前路径
     * @return 是否有数据库记录
     */
    public boolean hasPathRecord(String path) {
        boolean hasRecord = false;
        try {
            String where = "file_path LIKE ?";
            String[] whereArgs = { "%" + path + "%" };
            String[] projection = {"file_path"};
            String orderBy = "create_date desc limit 0, 1";
            Cursor cursor = mContext.getContentResolver().query(contentUri, projection, where, whereArgs, orderBy);
            if (cursor != null) {
                boolean hasNext = cursor.moveToNext();
                if (hasNext) {
                    hasRecord = true;
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return hasRecord;
    }

    /**
     * The count(*) query yields a single row, read through the my_number alias, and 0 is returned
     * when the resolver gives no cursor. It counts downloaded, non-deleted rows across all albums,
     * with no existence or extension filtering.
     */
    public int countFolderImages() {
        int totalNumber = 0;
        String[] selectionArgs = new String[] { 0 + "", 1 + ""};
        String[] projection = {"count(*) as my_number"};
        Cursor cursor = mContext.getContentResolver().query(contentUri, projection, "is_deleted=? and is_down_finish=?", selectionArgs, null);
        if(cursor != null){
            while (cursor.moveToNext()) {
                totalNumber = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return totalNumber;
    }
    
    public int updateDownloaded(ImageItem item) {
    	ContentValues cv = new ContentValues();
    	cv.put("file_size", item.fileSize);
    	cv.put("file_type", item.type);
    	cv.put("album_id", item.albumId);
    	cv.put("story_id", item.storyId);
    	cv.put("is_new", item.isNew ? 1 : 0);
    	cv.put("fave", item.isFave ? 1 : 0);
    	cv.put("is_deleted", item.isDeleted ? 1 : 0);
    	cv.put("is_down_finish", item.downloaded ? 1 : 0);
    	cv.put("location", item.location);
    	cv.put("longitude", item.longitude);
    	cv.put("latitude", item.latitude);
		cv.put("create_date", item.createTime);
        cv.put("des", item.des);
        cv.put("is_associate_file", item.isAssociateFile? 1 : 0);
        cv.put("attachVideoName", item.attachVideoUrl);
        cv.put("attachImgName", item.attachImgName);
    	// Matches by file_path and leaves that column unchanged, so it can update a file's row
    	// when its id is unknown. Returns the number of rows changed.
    	return mContext.getContentResolver().update(contentUri, cv, "file_path=?", new String[]{ item.path });
    }

    /**
     * All downloaded, non-deleted rows of one file type, newest first.
     */
    public List<ImageItem> queryByEventType(int fileType) {
        String[] selectionArgs = new String[] { 0 + "", 1 + "", fileType + ""};
        return readList(mContext.getContentResolver().query(contentUri, null, "is_deleted=? and is_down_finish=? and file_type=?", selectionArgs, "create_date desc"));
    }

    /**
     * Undownloaded, non-deleted rows of the album, at most count; a count of 0 or below becomes 1.
     */
    public List<ImageItem> queryTopSizeByAlbumId(int albumId, int count) {
        String[] selectionArgs = new String[] { 0 + "", 0 + "", albumId + ""};
        String orderLimit = "create_date desc limit 0, " + (count <= 0 ? 1 : count);
        return readList(mContext.getContentResolver().query(contentUri, null, "is_down_finish=? and is_deleted=? and album_id=?", selectionArgs, orderLimit), false);
    }

    /**
     * The newest row whose file has this name, in whatever folder; null when there is none.
     */
    public ImageItem queryByName(String name, boolean isCheckFileExists) {
        // The leading %/ anchors the name after a slash at the end of the path: a.jpg matches
        // /sd/x/a.jpg but not /sd/x/ba.jpg. A % or _ inside name acts as a wildcard.
        List<ImageItem> list = readList(mContext.getContentResolver().query(contentUri, null, "file_path LIKE ?", new String[] { "%/" + name }, "create_date desc limit 0, 1"), isCheckFileExists);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Deletes the rows whose file has this name.
     */
    public int deleteByName(String name) {
        // Uses the same end-of-path pattern as queryByName, so rows in every folder with that file
        // name are removed. Unlike deleteByPath, it does not call scanFiles.
        return mContext.getContentResolver().delete(contentUri, "file_path LIKE ?", new String[] { "%/" + name });
    }

    /**
     * queryByPath without the existence check, so rows whose file is gone are still returned.
     */
    public ImageItem findByPath(String path) {
        return queryByPath(path, false);
    }

    /**
     * Counts non-deleted rows of the album, downloaded or not; returns 0 when there is no cursor.
     */
    public int countImages(int albumId) {
        int totalNumber = 0;
        String[] selectionArgs = new String[] { 0 + "", albumId + ""};
        String[] projection = {"count(*) as my_number"};
        Cursor cursor = mContext.getContentResolver().query(contentUri, projection, "is_deleted=? and album_id=?", selectionArgs, null);
        if(cursor != null){
            while (cursor.moveToNext()) {
                totalNumber = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return totalNumber;
    }

    /**
     * Newest downloaded, non-deleted row across all albums, or null. Since only one row is
     * fetched, a missing file makes readList drop it and the result is null even if older rows
     * exist.
     */
    public ImageItem queryFolderImage() {
        String[] selectionArgs = new String[] { 0 + "", 1 + ""};
        List<ImageItem> list = readList(mContext.getContentResolver().query(contentUri, null, "is_deleted=? and is_down_finish=?", selectionArgs, "create_date desc limit 0, 1"));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Counts downloaded, non-deleted rows of one file type without checking files, so the count
     * can exceed what queryByEventType returns.
     */
    public int countAll(int fileType) {
        int totalNumber = 0;
        String[] selectionArgs = new String[] { 0 + "", 1 + "", fileType + ""};
        String[] projection = {"count(*) as my_number"};
        Cursor cursor = mContext.getContentResolver().query(contentUri, projection, "is_deleted=? and is_down_finish=? and file_type=?", selectionArgs, null);
        if(cursor != null){
            while (cursor.moveToNext()) {
                totalNumber = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return totalNumber;
    }

    public List<ImageItem> queryFavoritesByChannel(int albumId) {
        String[] selectionArgs = new String[] { 0 + "", 1 + "", albumId + ""};
        return readList(mContext.getContentResolver().query(contentUri, null, "fave=? and is_deleted=? and album_id=?", selectionArgs, "create_date desc"), false);
    }

    /**
     * Counts undownloaded, non-deleted rows of the album.
     */
    public int countByChannel(int albumId) {
        int totalNumber = 0;
        String[] selectionArgs = new String[] { 0 + "", 0 + "", albumId + ""};
        String[] projection = {"count(*) as my_number"};
        Cursor cursor = mContext.getContentResolver().query(contentUri, projection, "is_down_finish=? and is_deleted=? and album_id=?", selectionArgs, null);
        if(cursor != null){
            while (cursor.moveToNext()) {
                totalNumber = cursor.getInt(cursor.getColumnIndex("my_number"));
            }
            cursor.close();
        }
        return totalNumber;
    }

    /**
     * Newest non-deleted row of the album in any download state, or null.
     */
    public ImageItem queryFirstImage(int albumId) {
        String[] selectionArgs = new String[] { 0 + "", albumId + ""};
        List<ImageItem> list = readList(mContext.getContentResolver().query(contentUri, null, "is_deleted=? and album_id=?", selectionArgs, "create_date desc limit 0, 1"), false);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Newest downloaded, non-deleted row of this type, or null. With only one row fetched, a
     * missing file also gives null.
     */
    public ImageItem queryFirst(int fileType) {
        String[] selectionArgs = new String[] { 0 + "", 1 + "", fileType + ""};
        List<ImageItem> list = readList(mContext.getContentResolver().query(contentUri, null, "is_deleted=? and is_down_finish=? and file_type=?", selectionArgs, "create_date desc limit 0, 1"));
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Newest downloaded, non-deleted rows, at most limit, with 0 or below becoming 1; readList may
     * return fewer.
     */
    public List<ImageItem> queryTopSize(int limit) {
        String[] selectionArgs = new String[] { 0 + "", 1 + "" };
        String orderLimit = "create_date desc limit 0, " + (limit <= 0 ? 1 : limit);
        return readList(mContext.getContentResolver().query(contentUri, null, "is_deleted=? and is_down_finish=?", selectionArgs, orderLimit));
    }

    /**
     * All undownloaded, non-deleted rows of the album, without checking files on disk.
     */
    public List<ImageItem> queryAllByAlbumId(int albumId) {
        String[] selectionArgs = new String[] { 0 + "", 0 + "", albumId + "" };
        return readList(mContext.getContentResolver().query(contentUri, null, "is_down_finish=? and is_deleted=? and album_id=?", selectionArgs, "create_date desc"), false);
    }


    /**
     * Rows of the album with is_down_finish 0, including deleted ones, without checking files on
     * disk.
     */
    public List<ImageItem> queryFinishedInAlbum(int albumId) {
        String[] selectionArgs = new String[] { 0 + "", albumId + "" };
        return readList(mContext.getContentResolver().query(contentUri, null, "is_down_finish=? and album_id=?", selectionArgs, "create_date desc"), false);
    }

    @Override
    public List<ImageItem> queryAll() {
        // Every row, newest first, with the existence check on.
        return readList(mContext.getContentResolver().query(contentUri, null, null, null, "create_date desc"));
    }
}
