package ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;

import java.util.ArrayList;
import java.util.List;

import app.media2.MediaInfo;
import app.param.ParamPair;

/**
 * 开机广告表 (appbootscreen): the one current splash ad. Its MediaInfo fields carry the ad as
 * AllaVioAdService fills them: type = show time, size/duration = start/end time, title = image
 * url, width = in use, height = resource type.
 */
public class AdDao extends BaseProvider<MediaInfo> {
    public static final Uri CONTENT_URI = DdpContract.contentUri.buildUpon().appendPath("appbootscreen").build();

    public AdDao(Context context) {
        super(context);
    }

    public static List<ParamPair> getNewAddColumns() {
        return null;
    }

    private ContentValues toValues(MediaInfo info) {
        ContentValues values = new ContentValues();
        values.put("show_time", info.type);
        values.put("start_time", info.size);
        values.put("end_time", info.duration);
        values.put("ad_image", info.title);
        values.put("is_use", info.width);
        values.put("res_type", info.height);
        return values;
    }

    @Override
    public void insert(MediaInfo info) {
        mContext.getContentResolver().insert(CONTENT_URI, toValues(info));
    }

    /** There is one ad row; it takes the new values. */
    @Override
    public int update(MediaInfo info) {
        return mContext.getContentResolver().update(CONTENT_URI, toValues(info), null, null);
    }

    @Override
    public List<MediaInfo> queryAll() {
        List<MediaInfo> list = new ArrayList<>();
        Cursor c = mContext.getContentResolver().query(CONTENT_URI, null, null, null, "_id desc");
        if (c != null) {
            while (c.moveToNext()) {
                MediaInfo info = new MediaInfo();
                info.type = c.getInt(c.getColumnIndex("show_time"));
                info.size = c.getLong(c.getColumnIndex("start_time"));
                info.duration = c.getLong(c.getColumnIndex("end_time"));
                info.title = c.getString(c.getColumnIndex("ad_image"));
                info.width = c.getInt(c.getColumnIndex("is_use"));
                info.height = c.getInt(c.getColumnIndex("res_type"));
                list.add(info);
            }
            c.close();
        }
        return list;
    }
}
