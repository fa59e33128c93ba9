/*
 * Persists UpdateInfo records as rows of the content-provider table at CONTENT_URI, going through
 * the ContentResolver of the context held by the base class. Each record carries two parallel
 * download sets, the plain columns and the part_ columns, each with URL, local path, file name,
 * size, block ids, block sizes, MD5 and a downloaded flag, plus localized descriptions and timing
 * fields. insert, update and updateByModel write the same 33 columns and differ only in how the
 * target row is chosen. queryByModel and queryAll read those same columns back, and
 * getNewAddColumns only describes columns without touching data.
 */
package app.update;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;

import app.param.ParamPair;
import app.update2.UpdateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 更新信息数据库访问
 *
 */
public class UpdateInfoProvider extends BaseProvider<UpdateInfo> {

    /**
     * Table URI built by appending the vupdateinfo path segment to the contract's base URI. Every
     * read and write in this class targets it.
     */
    public static final Uri CONTENT_URI = DdpContract.contentUri.buildUpon().appendPath("vupdateinfo").build();

    public UpdateInfoProvider(Context context) {
        super(context);
    }

    /** 新增的数据库字段 */
    public static List<ParamPair> getNewAddColumns() {
        // Builds a new list on each call holding 21 column definitions, each given as name, then
        // SQL type, then a third value.
        List<ParamPair> list = new ArrayList<>();
        list.add(new ParamPair("part_up_version", "VARCHAR", ""));// 版本号
        list.add(new ParamPair("part_down_url", "VARCHAR", null));// 下载地址
        list.add(new ParamPair("part_local_path", "VARCHAR", ""));// 保存在本地的地址
        list.add(new ParamPair("part_file_name", "VARCHAR", null));// 文件名
        list.add(new ParamPair("part_file_size", "BIGINT", null));// 文件大小
        list.add(new ParamPair("part_block_id", "VARCHAR", ""));// 已经下载的块id
        list.add(new ParamPair("part_block_down_size", "VARCHAR", ""));// 块下载大小
        list.add(new ParamPair("part_md5_code", "VARCHAR", ""));// 文件md5码
        list.add(new ParamPair("part_is_download", "TINYINT", null));// 是否已下载 0未下载 1已下载
        list.add(new ParamPair("big_update_time", "BIGINT", null));// 大版本升级时间
        // The column name is spelled small_udpate_time here and in every read and write below. A
        // rename must change all of them together, or the query methods stop matching the stored
        // column.
        list.add(new ParamPair("small_udpate_time", "BIGINT", null));// 小版本升级时间
        list.add(new ParamPair("up_des_en", "VARCHAR", null));// 描述内容能兼容到国际化
        list.add(new ParamPair("up_des_fr", "VARCHAR", null));
        list.add(new ParamPair("up_des_cn", "VARCHAR", null));
        list.add(new ParamPair("up_des_cnt", "VARCHAR", null));
        list.add(new ParamPair("up_des_it", "VARCHAR", null));
        list.add(new ParamPair("up_des_pt", "VARCHAR", null));
        list.add(new ParamPair("up_des_es", "VARCHAR", null));
        list.add(new ParamPair("up_des_ru", "VARCHAR", null));
        list.add(new ParamPair("up_des_de", "VARCHAR", null));
        list.add(new ParamPair("update_suggest", "BIGINT", null));
        return list;
    }

    /**
     * Sets only file_size on every row whose up_model equals udModel, and returns how many rows
     * changed, or 0 when no row has that model.
     */
    public int updateFileSize(String udModel, long fileSize) {
        ContentValues values = new ContentValues();
        values.put("file_size", fileSize);

        // The selection up_model=? binds udModel as an argument rather than splicing it into the
        // SQL text.
        int count = mContext.getContentResolver()
                .update(CONTENT_URI, values, "up_model=?",
                        new String[] { udModel });

        return count;
    }

    /**
     * Sorts rows by _id descending and stops after the first, so when several rows share one model
     * the highest id wins. For example, rows with _id 3 and 7 both for model A return the _id 7
     * row. Returns null when the cursor is null or no row matches.
     */
    public UpdateInfo queryByModel(String udModel) {
        Cursor cursor = mContext.getContentResolver()
                .query(CONTENT_URI, null, "up_model=?",
                        new String[] { udModel }, "_id desc");
        UpdateInfo ui = null;

        if (cursor != null) {
            // Each column is fetched by name, so this mapping depends on the column names used by
            // insert and update, not on column order.
            while (cursor.moveToNext()) {
                ui = new UpdateInfo();
                ui.id = cursor.getInt(cursor.getColumnIndex("_id"));
                ui.model = cursor.getString(cursor.getColumnIndex("up_model"));
                ui.version = cursor.getString(cursor.getColumnIndex("up_version"));
                ui.des = cursor.getString(cursor.getColumnIndex("up_des"));
                ui.desEn = cursor.getString(cursor.getColumnIndex("up_des_en"));
                ui.desFr = cursor.getString(cursor.getColumnIndex("up_des_fr"));
                ui.desCn = cursor.getString(cursor.getColumnIndex("up_des_cn"));
                ui.desCnt = cursor.getString(cursor.getColumnIndex("up_des_cnt"));
                ui.desIt = cursor.getString(cursor.getColumnIndex("up_des_it"));
                ui.desPt = cursor.getString(cursor.getColumnIndex("up_des_pt"));
                ui.desEs = cursor.getString(cursor.getColumnIndex("up_des_es"));
                ui.desRu = cursor.getString(cursor.getColumnIndex("up_des_ru"));
                ui.desDe = cursor.getString(cursor.getColumnIndex("up_des_de"));
                ui.downloadUrl = cursor.getString(cursor.getColumnIndex("download_url"));
                ui.localFilePath = cursor.getString(cursor.getColumnIndex("local_path"));
                ui.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                // Sizes and the two time columns are read with getLong, matching the long values
                // the write methods store.
                ui.fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                ui.blockId = cursor.getString(cursor.getColumnIndex("block_id"));
                ui.blockDownSize = cursor.getString(cursor.getColumnIndex("block_down_size"));
                ui.md5Code = cursor.getString(cursor.getColumnIndex("md5_code"));
                // Only a stored value of exactly 1 becomes true, and 0 or any other number reads
                // as false. The same rule applies to part_is_download.
                ui.isDownload = cursor.getInt(cursor.getColumnIndex("is_download")) == 1;
                ui.partVersion = cursor.getString(cursor.getColumnIndex("part_up_version"));
                ui.downPartLoadUrl = cursor.getString(cursor.getColumnIndex("part_down_url"));
                ui.localPartFilePath = cursor.getString(cursor.getColumnIndex("part_local_path"));
                ui.filePartName = cursor.getString(cursor.getColumnIndex("part_file_name"));
                ui.partFileSize = cursor.getLong(cursor.getColumnIndex("part_file_size"));
                ui.blockPartId = cursor.getString(cursor.getColumnIndex("part_block_id"));
                ui.blockPartDownSize = cursor.getString(cursor.getColumnIndex("part_block_down_size"));
                ui.md5PartCode = cursor.getString(cursor.getColumnIndex("part_md5_code"));
                ui.isPartDownload = cursor.getInt(cursor.getColumnIndex("part_is_download")) == 1;
                ui.bigUpdateTime = cursor.getLong(cursor.getColumnIndex("big_update_time"));
                ui.smallUpdateTime = cursor.getLong(cursor.getColumnIndex("small_udpate_time"));
                ui.updateType=cursor.getInt(cursor.getColumnIndex("dev_type"));
                ui.updateSuggest=cursor.getInt(cursor.getColumnIndex("update_suggest"));

                break;
            }
            // Closed once the loop ends, whether or not a row was found.
            cursor.close();
        }

        return ui;
    }

    @Override
    public void insert(UpdateInfo item) {
        // Writes all 33 columns but no _id. The return value of the resolver insert is dropped, so
        // item.id is left as it was and the new row id is not reported to the caller.
        ContentValues values = new ContentValues();
        values.put("up_model", item.model);
        values.put("up_version", item.version);
        values.put("up_des", item.des);
        values.put("up_des_en", item.desEn);
        values.put("up_des_fr", item.desFr);
        values.put("up_des_cn", item.desCn);
        values.put("up_des_cnt", item.desCnt);
        values.put("up_des_it", item.desIt);
        values.put("up_des_pt", item.desPt);
        values.put("up_des_es", item.desEs);
        values.put("up_des_ru", item.desRu);
        values.put("up_des_de", item.desDe);
        values.put("download_url", item.downloadUrl);
        values.put("local_path", item.localFilePath);
        values.put("file_name", item.fileName);
        values.put("file_size", item.fileSize);
        values.put("block_id", item.blockId);
        values.put("block_down_size", item.blockDownSize);
        values.put("md5_code", item.md5Code);
        // Booleans are stored as 1 or 0, matching the == 1 test the query methods use to read them
        // back.
        values.put("is_download", item.isDownload ? 1 : 0);
        values.put("part_up_version", item.partVersion);
        values.put("part_down_url", item.downPartLoadUrl);
        values.put("part_local_path", item.localPartFilePath);
        values.put("part_file_name", item.filePartName);
        values.put("part_file_size", item.partFileSize);
        values.put("part_block_id", item.blockPartId);
        values.put("part_block_down_size", item.blockPartDownSize);
        values.put("part_md5_code", item.md5PartCode);
        values.put("part_is_download", item.isPartDownload ? 1 : 0);
        // dev_type is filled from updateType, and both query methods read it back into that same
        // field.
        values.put("dev_type",item.updateType);
        values.put("big_update_time", item.bigUpdateTime);
        values.put("small_udpate_time", item.smallUpdateTime);
        values.put("update_suggest", item.updateSuggest);
        // Nothing here checks for an existing row with the same model, so calling insert twice for
        // one model leaves two rows. queryByModel then returns whichever has the higher _id.
        mContext.getContentResolver().insert(CONTENT_URI, values);
    }

    @Override
    public int update(UpdateInfo item) {
        // Overwrites all 33 columns, including up_model, on the row whose _id equals item.id.
        // Returns the number of rows changed, or 0 if no row has that id.
        ContentValues values = new ContentValues();
        values.put("up_model", item.model);
        values.put("up_version", item.version);
        values.put("up_des", item.des);
        values.put("up_des_en", item.desEn);
        values.put("up_des_fr", item.desFr);
        values.put("up_des_cn", item.desCn);
        values.put("up_des_cnt", item.desCnt);
        values.put("up_des_it", item.desIt);
        values.put("up_des_pt", item.desPt);
        values.put("up_des_es", item.desEs);
        values.put("up_des_ru", item.desRu);
        values.put("up_des_de", item.desDe);
        values.put("download_url", item.downloadUrl);
        values.put("local_path", item.localFilePath);
        values.put("file_name", item.fileName);
        values.put("file_size", item.fileSize);
        values.put("block_id", item.blockId);
        values.put("block_down_size", item.blockDownSize);
        values.put("md5_code", item.md5Code);
        values.put("is_download", item.isDownload ? 1 : 0);
        values.put("part_up_version", item.partVersion);
        values.put("part_down_url", item.downPartLoadUrl);
        values.put("part_local_path", item.localPartFilePath);
        values.put("part_file_name", item.filePartName);
        values.put("part_file_size", item.partFileSize);
        values.put("part_block_id", item.blockPartId);
        values.put("part_block_down_size", item.blockPartDownSize);
        values.put("part_md5_code", item.md5PartCode);
        values.put("part_is_download", item.isPartDownload ? 1 : 0);
        values.put("big_update_time", item.bigUpdateTime);
        values.put("small_udpate_time", item.smallUpdateTime);
        values.put("dev_type",item.updateType);
        values.put("update_suggest", item.updateSuggest);
        // The id is turned into a string for the selection argument, so an id of 12 is bound as
        // "12".
        int count = mContext.getContentResolver()
                .update(CONTENT_URI, values, "_id=?",
                        new String[]{item.id + ""});

        return count;
    }

    /**
     * Same as updateFileSize but for part_file_size. Every row with the model is changed and the
     * count is returned.
     */
    public int updatePartFileSize(String udModel, long fileSize) {
        ContentValues values = new ContentValues();
        values.put("part_file_size", fileSize);

        int count = mContext.getContentResolver()
                .update(CONTENT_URI, values, "up_model=?",
                        new String[] { udModel });

        return count;
    }

    public int updateByModel(UpdateInfo ui) {
        // Writes the same 33 columns as update but selects by up_model, so every row sharing
        // ui.model is overwritten with identical values and the count can exceed 1. ui.id is
        // ignored, and the result is 0 when no row has that model.
        ContentValues values = new ContentValues();
        values.put("up_model", ui.model);
        values.put("up_version", ui.version);
        values.put("up_des", ui.des);
        values.put("up_des_en", ui.desEn);
        values.put("up_des_fr", ui.desFr);
        values.put("up_des_cn", ui.desCn);
        values.put("up_des_cnt", ui.desCnt);
        values.put("up_des_it", ui.desIt);
        values.put("up_des_pt", ui.desPt);
        values.put("up_des_es", ui.desEs);
        values.put("up_des_ru", ui.desRu);
        values.put("up_des_de", ui.desDe);
        values.put("download_url", ui.downloadUrl);
        values.put("local_path", ui.localFilePath);
        values.put("file_name", ui.fileName);
        values.put("file_size", ui.fileSize);
        values.put("block_id", ui.blockId);
        values.put("block_down_size", ui.blockDownSize);
        values.put("md5_code", ui.md5Code);
        values.put("is_download", ui.isDownload ? 1 : 0);
        values.put("part_up_version", ui.partVersion);
        values.put("part_down_url", ui.downPartLoadUrl);
        values.put("part_local_path", ui.localPartFilePath);
        values.put("part_file_name", ui.filePartName);
        values.put("part_file_size", ui.partFileSize);
        values.put("part_block_id", ui.blockPartId);
        values.put("part_block_down_size", ui.blockPartDownSize);
        values.put("part_md5_code", ui.md5PartCode);
        values.put("part_is_download", ui.isPartDownload ? 1 : 0);
        values.put("dev_type",ui.updateType);
        values.put("big_update_time", ui.bigUpdateTime);
        values.put("small_udpate_time", ui.smallUpdateTime);
        values.put("update_suggest", ui.updateSuggest);
        int count = mContext.getContentResolver()
                .update(CONTENT_URI, values, "up_model=?",
                        new String[]{ui.model});

        return count;
    }

    @Override
    public List<UpdateInfo> queryAll() {
        // Always returns a list, which is empty when the cursor is null or the table has no rows.
        // Each row is mapped with the same column set as queryByModel.
        List<UpdateInfo> list = new ArrayList<UpdateInfo>();

        // Passing null projection, selection and sort requests every column of every row. Row
        // order is whatever the provider returns.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                UpdateInfo ui = new UpdateInfo();
                ui.id = cursor.getInt(cursor.getColumnIndex("_id"));
                ui.model = cursor.getString(cursor.getColumnIndex("up_model"));
                ui.version = cursor.getString(cursor.getColumnIndex("up_version"));
                ui.des = cursor.getString(cursor.getColumnIndex("up_des"));
                ui.desEn = cursor.getString(cursor.getColumnIndex("up_des_en"));
                ui.desFr = cursor.getString(cursor.getColumnIndex("up_des_fr"));
                ui.desCn = cursor.getString(cursor.getColumnIndex("up_des_cn"));
                ui.desCnt = cursor.getString(cursor.getColumnIndex("up_des_cnt"));
                ui.desIt = cursor.getString(cursor.getColumnIndex("up_des_it"));
                ui.desPt = cursor.getString(cursor.getColumnIndex("up_des_pt"));
                ui.desEs = cursor.getString(cursor.getColumnIndex("up_des_es"));
                ui.desRu = cursor.getString(cursor.getColumnIndex("up_des_ru"));
                ui.desDe = cursor.getString(cursor.getColumnIndex("up_des_de"));
                ui.downloadUrl = cursor.getString(cursor.getColumnIndex("download_url"));
                ui.localFilePath = cursor.getString(cursor.getColumnIndex("local_path"));
                ui.fileName = cursor.getString(cursor.getColumnIndex("file_name"));
                ui.fileSize = cursor.getLong(cursor.getColumnIndex("file_size"));
                ui.blockId = cursor.getString(cursor.getColumnIndex("block_id"));
                ui.blockDownSize = cursor.getString(cursor.getColumnIndex("block_down_size"));
                ui.md5Code = cursor.getString(cursor.getColumnIndex("md5_code"));
                ui.isDownload = cursor.getInt(cursor.getColumnIndex("is_download")) == 1;
                ui.partVersion = cursor.getString(cursor.getColumnIndex("part_up_version"));
                ui.downPartLoadUrl = cursor.getString(cursor.getColumnIndex("part_down_url"));
                ui.localPartFilePath = cursor.getString(cursor.getColumnIndex("part_local_path"));
                ui.filePartName = cursor.getString(cursor.getColumnIndex("part_file_name"));
                ui.partFileSize = cursor.getLong(cursor.getColumnIndex("part_file_size"));
                ui.blockPartId = cursor.getString(cursor.getColumnIndex("part_block_id"));
                ui.blockPartDownSize = cursor.getString(cursor.getColumnIndex("part_block_down_size"));
                ui.md5PartCode = cursor.getString(cursor.getColumnIndex("part_md5_code"));
                ui.isPartDownload = cursor.getInt(cursor.getColumnIndex("part_is_download")) == 1;
                ui.bigUpdateTime = cursor.getLong(cursor.getColumnIndex("big_update_time"));
                ui.smallUpdateTime = cursor.getLong(cursor.getColumnIndex("small_udpate_time"));
                ui.updateType=cursor.getInt(cursor.getColumnIndex("dev_type"));
                ui.updateSuggest=cursor.getInt(cursor.getColumnIndex("update_suggest"));
                list.add(ui);
            }
            cursor.close();
        }

        return list;
    }
}
