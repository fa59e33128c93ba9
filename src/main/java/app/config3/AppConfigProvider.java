/*
 * Stores VConfig settings through the content resolver of the context held by BaseProvider, always
 * at CONTENT_URI. insert and update build the same fifteen-column ContentValues, with booleans
 * written as 1 or 0. update limits the write to the row whose _id matches the item. queryAll reads
 * every row back into a new VConfig, then forces autoDownFileOnWifi off for two custom product
 * types. getNewAddColumns separately lists five columns, each with a type and a third value.
 */
package app.config3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;

import java.util.ArrayList;
import java.util.List;

import app.config4.VConfig;
import app.core.AppConfig;
import app.core.AppConfig.ProductType;
import app.param.ParamPair;

public class AppConfigProvider extends BaseProvider<VConfig> {
    /**
     * Appends the vconfig segment to the shared contract URI; every insert, update and query in
     * this class targets this one address.
     */
    public static final Uri CONTENT_URI = DdpContract.contentUri.buildUpon()
                                                                .appendPath("vconfig").build();
    
    /**新增数据列名*/
    public static List<ParamPair> getNewAddColumns(){
        // Each entry pairs a column name with the TINYINT type and a third value: null for
        // is_bg_down, 1 for the next three and 0 for enableDebug.
        List<ParamPair> columns = new ArrayList<>();
        columns.add(new ParamPair("is_bg_down", "TINYINT", null));
        columns.add(new ParamPair("is_show_palyer_dial", "TINYINT", 1));
        columns.add(new ParamPair("autoWifiCtrl", "TINYINT", 1));
        columns.add(new ParamPair("allowCollectData", "TINYINT", 1));
        columns.add(new ParamPair("enableDebug", "TINYINT", 0));
        return columns;
    }
		
	public AppConfigProvider(Context context) {
		super(context);
	}
	
	@Override
    public void insert(final VConfig item) {
        // item.id is never put here, so insert does not set the _id column.
        ContentValues values = new ContentValues();
        values.put("language_tag", item.language);
        values.put("country_tag", item.country);
        values.put("is_auto_down", item.autoDownFileOnWifi ? 1 : 0);
        values.put("is_bg_down", item.autoDownFileOnBgRun ? 1 : 0);
        values.put("isDownFull1080p", item.downFull1080p ? 1 : 0);
        // isSupportNativePlay keeps the item's raw int instead of being mapped to 1 or 0, and
        // queryAll reads it back raw, so values other than 0 and 1 survive a round trip.
        values.put("isSupportNativePlay", item.supportNativePlay);
        values.put("isSupportThumb", item.supportThumb ? 1 : 0);
        values.put("is_show_palyer_dial", item.showPlayerDial ? 1 : 0);
        values.put("appStorageSize", item.appStorageSize);
        values.put("appStoragePath", item.appStoragePath);
        values.put("appUseTimes", item.appUseTimes);
        values.put("crashNum", item.crashNum);
        values.put("autoWifiCtrl", item.autoWifiCtrl ? 1 : 0);
        // The allowCollectData column is filled from autoConnect, and queryAll reads it back into
        // autoConnect, so those two stay paired.
        values.put("allowCollectData", item.autoConnect ? 1 : 0);
        values.put("enableDebug", item.enableDebug ? 1 : 0);
        mContext.getContentResolver().insert(CONTENT_URI, values);
    }
    
    @Override
    public int update(final VConfig item) {
        ContentValues values = new ContentValues();
        values.put("language_tag", item.language);
        values.put("country_tag", item.country);
        values.put("is_auto_down", item.autoDownFileOnWifi ? 1 : 0);
        values.put("is_bg_down", item.autoDownFileOnBgRun ? 1 : 0);
        values.put("isDownFull1080p", item.downFull1080p ? 1 : 0);
        values.put("isSupportNativePlay", item.supportNativePlay);
        values.put("isSupportThumb", item.supportThumb ? 1 : 0);
        values.put("is_show_palyer_dial", item.showPlayerDial ? 1 : 0);
        values.put("appStorageSize", item.appStorageSize);
        values.put("appStoragePath", item.appStoragePath);
        values.put("appUseTimes", item.appUseTimes);
        values.put("crashNum", item.crashNum);
        values.put("autoWifiCtrl", item.autoWifiCtrl ? 1 : 0);
        values.put("allowCollectData", item.autoConnect ? 1 : 0);
        values.put("enableDebug", item.enableDebug ? 1 : 0);
        // The selection binds item.id as a string, so an id of 3 gives _id=? with the argument
        // "3"; the returned count is 0 when no row has that id.
        int count = mContext.getContentResolver().update(CONTENT_URI, values, 
                "_id" + "=?", new String[] {""+item.id});
        return count;
    }
	
	@Override
    public List<VConfig> queryAll() {
        List<VConfig> firmwares = new ArrayList<VConfig>();
        // A null projection asks for all columns, which the getColumnIndex lookups below need,
        // because getColumnIndex gives -1 for any name the cursor lacks.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, null);
        // A null cursor yields an empty list rather than an error.
        if(cursor != null) {
            while(cursor.moveToNext()) {
                VConfig item = new VConfig();
                item.id = cursor.getInt(cursor.getColumnIndex("_id"));
                item.language = cursor.getString(cursor.getColumnIndex("language_tag"));
                item.country = cursor.getString(cursor.getColumnIndex("country_tag"));
                // Only a stored 1 counts as true, so 0 or any other value reads as false.
                item.autoDownFileOnWifi = cursor.getInt(cursor.getColumnIndex("is_auto_down")) == 1;
                item.autoDownFileOnBgRun = cursor.getInt(cursor.getColumnIndex("is_bg_down")) == 1;
                item.downFull1080p = cursor.getInt(cursor.getColumnIndex("isDownFull1080p")) == 1;
                item.supportNativePlay = cursor.getInt(cursor.getColumnIndex("isSupportNativePlay"));
                item.supportThumb = cursor.getInt(cursor.getColumnIndex("isSupportThumb")) == 1;
                item.showPlayerDial = cursor.getInt(cursor.getColumnIndex("is_show_palyer_dial")) == 1;
                item.appStorageSize = cursor.getLong(cursor.getColumnIndex("appStorageSize"));
                item.appStoragePath = cursor.getString(cursor.getColumnIndex("appStoragePath"));
                item.appUseTimes = cursor.getInt(cursor.getColumnIndex("appUseTimes"));
                item.crashNum = cursor.getInt(cursor.getColumnIndex("crashNum"));
                item.autoWifiCtrl = cursor.getInt(cursor.getColumnIndex("autoWifiCtrl")) == 1;
                item.autoConnect = cursor.getInt(cursor.getColumnIndex("allowCollectData")) == 1;
                item.enableDebug = cursor.getInt(cursor.getColumnIndex("enableDebug")) == 1;
                //只有非自定义产品才支持下载自动保存的视频
                if(AppConfig.productType == ProductType.Custom_DOD
                        || AppConfig.productType == ProductType.Custom_NE){
                    item.autoDownFileOnWifi = false;
                }
                firmwares.add(item);
            }
            cursor.close();
        }
        return firmwares;
    }

}
