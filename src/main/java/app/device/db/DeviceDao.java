/*
 * Stores Device objects as rows of the "device" table and reads them back, always through a
 * ContentResolver aimed at contentUri. Every read funnels through cursorToDevices, which turns
 * each row into a Device and closes the cursor. The full-row writers insertDevice, update and
 * updateByBssid each repeat the same column-to-field pairing, so a column added or renamed in one
 * must change in all three, in cursorToDevices and in getNewAddColumns. Most partial updates and
 * the delete pick rows by the dev_wifi_bssid column, while update picks one row by _id, taken from
 * Device.sessionId. insertDevice can also create storage paths and insert or refresh the
 * DeviceRecord for the same bssid.
 */
package app.device.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;
import com.bririrex.app.sdk.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import app.core.AppServices;
import app.config2.DeviceSupport;
import app.device.Device;
import app.media.DeviceRecord;
import app.param.ParamPair;
import app.service.WifiType;
import app.status.StorageManager;

/**
 * 设备表数据访问对象
 */
public class DeviceDao extends BaseProvider<Device> {
    /**
     * Built by appending the path segment "device" to DdpContract.contentUri; every query, insert,
     * update and delete in this class targets this one URI, so changing it moves all of them to
     * another table.
     */
    public static final Uri contentUri = DdpContract.contentUri.buildUpon().appendPath("device").build();

    /**
     * The context goes to BaseProvider; each method later reads the inherited mContext to obtain
     * its ContentResolver, so no resolver is held between calls.
     */
    public DeviceDao(Context context) {
        super(context);
    }

    /**
     * Walks the cursor from its current position to the end, building one Device per row in the
     * cursor's order, then closes the cursor, so callers must not touch it afterwards; a null
     * cursor gives an empty list. Each column is looked up by name, and every query here passes a
     * null projection, so all columns are present. Several fields are filled from columns whose
     * names differ from the field, such as nickName from p2p_uuid or loginPassword from
     * dev_cover_path; the write methods use the same pairing, so keep both sides matched.
     */
    private List<Device> cursorToDevices(Cursor cursor) {
        List<Device> rets = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Device dev = new Device();
                // sessionId holds the row's _id; update(Device) uses it as the only key, so a
                // Device must come from here or from insertDevice before update can find its row.
                dev.sessionId = cursor.getInt(cursor.getColumnIndex("_id"));
                dev.userName = cursor.getString(cursor.getColumnIndex("logon_name"));
                dev.loginName = cursor.getString(cursor.getColumnIndex("logon_pwd"));
                dev.thirdSsid = cursor.getString(cursor.getColumnIndex("third_logon_name"));
                dev.thirdName = cursor.getString(cursor.getColumnIndex("third_logon_pwd"));
                dev.thirdDeviceBssid = cursor.getString(cursor.getColumnIndex("third_logon_bssid"));
                dev.version = cursor.getString(cursor.getColumnIndex("version"));
                dev.devUuid = cursor.getString(cursor.getColumnIndex("dev_uuid"));
                dev.nickName = cursor.getString(cursor.getColumnIndex("p2p_uuid"));
                dev.deviceName = cursor.getString(cursor.getColumnIndex("dev_name"));
                dev.ipAddr = cursor.getString(cursor.getColumnIndex("ip_addr"));
                dev.devType = cursor.getInt(cursor.getColumnIndex("dev_type"));
                dev.bssid = cursor.getString(cursor.getColumnIndex("dev_wifi_bssid"));
                dev.ssid = cursor.getString(cursor.getColumnIndex("dev_wifi_ssid"));
                dev.wifiPassword = cursor.getString(cursor.getColumnIndex("dev_wifi_pwd"));
                dev.lastAccessDate = cursor.getLong(cursor.getColumnIndex("lastAccessDate"));
                dev.eDogVersion = cursor.getString(cursor.getColumnIndex("mfgr"));
                dev.model = cursor.getString(cursor.getColumnIndex("model"));
                dev.macAddr = cursor.getString(cursor.getColumnIndex("mac_addr"));
                dev.remoteFileNum = cursor.getInt(cursor.getColumnIndex("need_down_num"));
                dev.loginPassword = cursor.getString(cursor.getColumnIndex("dev_cover_path"));
                dev.bindedPhoneFlag = cursor.getString(cursor.getColumnIndex("dev_binded_phone_imei"));
                // Booleans are stored as integers: only a stored 1 reads back as true, any other
                // value as false. The writers store 1 or 0.
                dev.lastLogin = cursor.getInt(cursor.getColumnIndex("last_login")) == 1;
                dev.runTime = cursor.getInt(cursor.getColumnIndex("total_run_time"));
                dev.extraTag = cursor.getString(cursor.getColumnIndex("dev_update_url"));
                dev.totalTime = cursor.getLong(cursor.getColumnIndex("dev_track_total_time"));
                dev.totalMileage = cursor.getLong(cursor.getColumnIndex("dev_track_total_mileage"));
                dev.avgSpeed = cursor.getLong(cursor.getColumnIndex("dev_track_avg_speed"));
                dev.cacheKey = cursor.getString(cursor.getColumnIndex("dev_last_location_gpsrmc"));
                dev.legalInfo = cursor.getString(cursor.getColumnIndex("dev_edog_model"));
                dev.eDogExtra = cursor.getString(cursor.getColumnIndex("dev_edog_version"));
                dev.loginCheck = cursor.getInt(cursor.getColumnIndex("dev_is_support_gps")) == 1;
                // These two fields are turned from null into "" when their columns are NULL, so
                // callers always see a string for them; the other string fields can still be null.
                dev.loginPassword = dev.loginPassword == null ? "" : dev.loginPassword;
                dev.bindedPhoneFlag = dev.bindedPhoneFlag == null ? "" : dev.bindedPhoneFlag;
                // wifiType is not a column; it is derived on every read from the mfgr and model
                // values, so this line has to run after eDogVersion and model are set above, and
                // the writers never store it.
                dev.wifiType = WifiType.match(dev.eDogVersion, dev.model).typeCode;
                // The parent MAC goes through setParentMac rather than a field, and the writers
                // read it back with getParentMac.
                dev.setParentMac(cursor.getString(cursor.getColumnIndex("dev_parent_mac")));
                dev.params.layAside = cursor.getInt(cursor.getColumnIndex("dev_lay_aside"));
                dev.params.relationShip = cursor.getInt(cursor.getColumnIndex("dev_relation_ship"));
                dev.capacity.wifiMode = cursor.getInt(cursor.getColumnIndex("dev_wifi_capacity"));
                dev.capacity.smallStreamFlag = cursor.getInt(cursor.getColumnIndex("dev_suport_stream")) == 1;
                dev.deviceTag = cursor.getString(cursor.getColumnIndex("order_num"));
                // module_state holds the label in string form; the writers store
                // label.serialize(), so parse and serialize must stay inverse to each other for
                // the label to survive a round trip.
                dev.label.parse(cursor.getString(cursor.getColumnIndex("module_state")));
                dev.lastSeen = cursor.getLong(cursor.getColumnIndex("test_Date"));
                dev.capacity.networkType = cursor.getInt((cursor.getColumnIndex("dev_network_type")));
                dev.capacity.networkMode = cursor.getInt(cursor.getColumnIndex("dev_network_mode"));
                dev.serialNo = cursor.getString(cursor.getColumnIndex("dev_cid"));
                dev.params.directDataVolume = cursor.getLong(cursor.getColumnIndex("dev_direct_data_volume"));
                dev.params.undirectDataVolume = cursor.getLong(cursor.getColumnIndex("dev_undirect_data_volume"));
                dev.simCardInfo.lifeState = cursor.getString(cursor.getColumnIndex("dev_sim_life_state"));
                dev.simCardInfo.simCcid = cursor.getString(cursor.getColumnIndex("dev_sim_ccid"));
                dev.simCardInfo.lastModifyDate = cursor.getLong(cursor.getColumnIndex("dev_sim_lastmodifydate"));
                dev.simCardInfo.assistantflag = cursor.getInt(cursor.getColumnIndex("dev_sim_stop_reason"));
                dev.simCardInfo.simSupport = cursor.getInt(cursor.getColumnIndex("dev_sim_support"));
                dev.simCardInfo.dataTotalTraffic = cursor.getDouble(cursor.getColumnIndex("dev_sim_total_traffic"));
                dev.simCardInfo.dataUsedTraffic = cursor.getDouble(cursor.getColumnIndex("dev_sim_used_traffic"));
                dev.simCardInfo.dataUsedThisMonth = cursor.getDouble(cursor.getColumnIndex("dev_sim_flow_used_this_month"));
                dev.simCardInfo.dataRemainTraffic = cursor.getDouble(cursor.getColumnIndex("dev_sim_remain_traffic"));
                dev.simCardInfo.planStatus = cursor.getInt(cursor.getColumnIndex("dev_sim_plan_status"));
                dev.simCardInfo.dateAlarmThreashold = cursor.getDouble(cursor.getColumnIndex("dev_sim_threshold_traffic"));
                dev.simCardInfo.simCardType = cursor.getInt(cursor.getColumnIndex("dev_sim_card_type"));
                dev.simCardInfo.expiryDate = cursor.getLong(cursor.getColumnIndex("dev_sim_card_expiry_date"));
                dev.simCardInfo.plugstatus = cursor.getInt(cursor.getColumnIndex("dev_sim_4g_moudle_status"));
                dev.equipTime = cursor.getLong(cursor.getColumnIndex("dev_equip_time"));
                dev.mode = cursor.getInt(cursor.getColumnIndex("dev_auto_report_status"));
                dev.needReconnect = cursor.getInt(cursor.getColumnIndex("dev_upload_to_server")) == 1;
                dev.forceLogin = cursor.getInt(cursor.getColumnIndex("dev_is_authority_by_user")) == 1;
                dev.startTime = cursor.getLong(cursor.getColumnIndex("dev_last_remote_link_time"));
                dev.workingStatus = cursor.getInt(cursor.getColumnIndex("dev_working_status"));
                dev.role = cursor.getInt(cursor.getColumnIndex("dev_association_type"));
                dev.streamIndex = cursor.getInt(cursor.getColumnIndex("dev_gps_refresh_time"));
                dev.reconnectTimes = cursor.getInt(cursor.getColumnIndex("dev_gsensor_refresh_time"));
                dev.hardwareId = cursor.getString(cursor.getColumnIndex("dev_sn"));
                // A stored 0 in dev_gps_refresh_time is replaced by 1, matching the default of 1
                // that getNewAddColumns gives this column; for example a row holding 0 yields
                // streamIndex 1, while a row holding 5 keeps 5.
                if (dev.streamIndex == 0) {
                    dev.streamIndex = 1;
                }
                // The same substitution for dev_gsensor_refresh_time, read into reconnectTimes: 0
                // becomes 1, any other value is kept.
                if (dev.reconnectTimes == 0) {
                    dev.reconnectTimes = 1;
                }

                // vodDevice receives copies of the serial number and UUID just read, so it matches
                // the row without a separate column.
                dev.vodDevice.deviceCId = dev.serialNo;
                dev.vodDevice.devUuid = dev.devUuid;
                rets.add(dev);
            }
            cursor.close();
        }
        return rets;
    }

    /**
     * Builds a new list on each call, in a fixed order, of column name, SQL type and default value
     * for columns beyond the base set. Only the two refresh-time columns carry a default, 1, which
     * lines up with the 0-to-1 substitution in cursorToDevices; the rest pass null.
     */
    public static List<ParamPair> getNewAddColumns() {
        List<ParamPair> fields = new ArrayList<>();
        fields.add(new ParamPair("need_down_num", "TINYINT", null));
        fields.add(new ParamPair("last_login", "TINYINT", null));
        fields.add(new ParamPair("dev_cover_path", "VARCHAR", null));
        fields.add(new ParamPair("dev_binded_phone_imei", "VARCHAR", null));
        fields.add(new ParamPair("total_run_time", "TINYINT", null));
        fields.add(new ParamPair("dev_update_url", "VARCHAR", null));
        fields.add(new ParamPair("dev_track_total_time", "BIGINT", null));
        fields.add(new ParamPair("dev_track_total_mileage", "BIGINT", null));
        fields.add(new ParamPair("dev_track_avg_speed", "BIGINT", null));
        fields.add(new ParamPair("dev_last_location_gpsrmc", "VARCHAR", null));
        fields.add(new ParamPair("dev_edog_model", "VARCHAR", null));
        fields.add(new ParamPair("dev_edog_version", "VARCHAR", null));
        fields.add(new ParamPair("dev_is_support_gps", "TINYINT", null));
        fields.add(new ParamPair("dev_parent_mac", "VARCHAR", null));
        fields.add(new ParamPair("dev_lay_aside", "TINYINT", null));
        fields.add(new ParamPair("dev_relation_ship", "TINYINT", null));
        fields.add(new ParamPair("dev_wifi_capacity", "TINYINT", null));
        fields.add(new ParamPair("dev_suport_stream", "TINYINT", null));
        fields.add(new ParamPair("order_num", "VARCHAR", null));
        fields.add(new ParamPair("module_state", "VARCHAR", null));
        fields.add(new ParamPair("test_Date", "BIGINT", null));
        fields.add(new ParamPair("dev_network_type", "TINYINT", null));
        fields.add(new ParamPair("dev_network_mode", "TINYINT", null));
        fields.add(new ParamPair("dev_cid", "VARCHAR", null));
        fields.add(new ParamPair("dev_direct_data_volume", "BIGINT", null));
        fields.add(new ParamPair("dev_undirect_data_volume", "BIGINT", null));
        fields.add(new ParamPair("dev_sim_life_state", "VARCHAR", null));
        fields.add(new ParamPair("dev_sim_ccid", "VARCHAR", null));
        fields.add(new ParamPair("dev_sim_lastmodifydate", "VARCHAR", null));
        fields.add(new ParamPair("dev_sim_stop_reason", "TINYINT", null));
        fields.add(new ParamPair("dev_sim_support", "TINYINT", null));
        fields.add(new ParamPair("dev_sim_total_traffic", "DOUBLE", null));
        fields.add(new ParamPair("dev_sim_used_traffic", "DOUBLE", null));
        fields.add(new ParamPair("dev_sim_flow_used_this_month", "DOUBLE", null));
        fields.add(new ParamPair("dev_sim_remain_traffic", "DOUBLE", null));
        fields.add(new ParamPair("dev_sim_plan_status", "BIGINT", null));
        fields.add(new ParamPair("dev_sim_threshold_traffic", "DOUBLE", null));
        fields.add(new ParamPair("dev_equip_time", "BIGINT", null));
        fields.add(new ParamPair("dev_auto_report_status", "TINYINT", null));
        fields.add(new ParamPair("dev_upload_to_server", "TINYINT", null));
        fields.add(new ParamPair("dev_is_authority_by_user", "TINYINT", null));
        fields.add(new ParamPair("dev_last_remote_link_time", "BIGINT", null));
        fields.add(new ParamPair("dev_working_status", "TINYINT", null));
        fields.add(new ParamPair("dev_last_use_time", "BIGINT", null));
        fields.add(new ParamPair("dev_association_type", "TINYINT", null));
        fields.add(new ParamPair("dev_gps_refresh_time", "TINYINT", 1));
        fields.add(new ParamPair("dev_gsensor_refresh_time", "TINYINT", 1));
        fields.add(new ParamPair("dev_sn", "VARCHAR", null));
        fields.add(new ParamPair("third_logon_name", "VARCHAR", null));
        fields.add(new ParamPair("third_logon_pwd", "VARCHAR", null));
        fields.add(new ParamPair("third_logon_bssid", "VARCHAR", null));
        fields.add(new ParamPair("dev_sim_card_type", "TINYINT", null));
        fields.add(new ParamPair("dev_sim_card_expiry_date", "BIGINT", null));
        fields.add(new ParamPair("dev_sim_4g_moudle_status", "TINYINT", null));
        return fields;
    }

    /**
     * Deletes every row whose dev_wifi_bssid equals the argument and returns how many went; 0
     * means no row matched. Rows sharing a bssid are removed together.
     */
    public int deleteByBssid(String bssid) {
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.delete(contentUri, "dev_wifi_bssid=?", new String[]{bssid});
    }

    /**
     * Writes only need_down_num, which cursorToDevices reads into remoteFileNum; all rows with
     * that bssid change, and the return value is the count of changed rows.
     */
    public int updateNeedDownNum(String bssid, int needDownNum) {
        ContentValues value = new ContentValues();
        value.put("need_down_num", needDownNum);
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.update(contentUri, value, "dev_wifi_bssid=?", new String[]{bssid});
    }

    /**
     * Sets the three track columns in one update so they change together for every row with the
     * bssid; they read back into totalTime, totalMileage and avgSpeed.
     */
    public int updateTrackStats(String bssid, long totalTime, long totalMileage, long avgSpeed) {
        ContentValues value = new ContentValues();
        value.put("dev_track_total_time", totalTime);
        value.put("dev_track_total_mileage", totalMileage);
        value.put("dev_track_avg_speed", avgSpeed);
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.update(contentUri, value, "dev_wifi_bssid=?", new String[]{bssid});
    }

    /**
     * Takes the IMEI first and the bssid second, the reverse of the other bssid-keyed updaters, so
     * check argument order at call sites. The value reads back into bindedPhoneFlag.
     */
    public int updateBindedPhoneImei(String imei, String bssid) {
        ContentValues value = new ContentValues();
        value.put("dev_binded_phone_imei", imei);
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.update(contentUri, value, "dev_wifi_bssid=?", new String[]{bssid});
    }

    /**
     * Stores the flag as 1 or 0 in dev_is_support_gps; cursorToDevices turns it back into
     * loginCheck, true only for 1.
     */
    public int updateSupportGps(String bssid, boolean isSupport) {
        ContentValues value = new ContentValues();
        value.put("dev_is_support_gps", isSupport?1:0);
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.update(contentUri, value, "dev_wifi_bssid=?", new String[]{bssid});
    }

    /**
     * The base-class insert path passes false, so it never creates storage paths and never touches
     * DeviceRecord rows.
     */
    @Override
    public void insert(Device model) {
        insertDevice(model, false);
    }

    /**
     * Writes every mapped column except _id, which the table assigns, and never wifiType, which is
     * derived on read. Nothing here checks for an existing row with the same bssid, so repeated
     * inserts add more rows; queryByBssid then returns the one with the highest _id.
     */
    public void insertDevice(Device dev, boolean insertRecord) {
        ContentValues value = new ContentValues();
        value.put("logon_name", dev.userName);
        value.put("logon_pwd", dev.loginName);
        value.put("third_logon_name", dev.thirdSsid);
        value.put("third_logon_pwd", dev.thirdName);
        value.put("third_logon_bssid", dev.thirdDeviceBssid);
        value.put("version", dev.version);
        value.put("dev_uuid", dev.devUuid);
        value.put("p2p_uuid", dev.nickName);
        value.put("dev_name", dev.deviceName);
        value.put("ip_addr", dev.ipAddr);
        value.put("dev_type", dev.devType);
        value.put("dev_wifi_bssid", dev.bssid);
        value.put("dev_wifi_ssid", dev.ssid);
        value.put("dev_wifi_pwd", dev.wifiPassword);
        value.put("lastAccessDate", dev.lastAccessDate);
        value.put("mfgr", dev.eDogVersion);
        value.put("model", dev.model);
        value.put("mac_addr", dev.macAddr);
        value.put("need_down_num", dev.remoteFileNum);
        value.put("dev_cover_path", dev.loginPassword);
        value.put("dev_binded_phone_imei", dev.bindedPhoneFlag);
        value.put("last_login", dev.lastLogin ? 1 : 0);
        value.put("total_run_time", dev.runTime);
        value.put("dev_update_url", dev.extraTag);
        value.put("dev_track_total_time", dev.totalTime);
        value.put("dev_track_total_mileage", dev.totalMileage);
        value.put("dev_track_avg_speed", dev.avgSpeed);
        value.put("dev_last_location_gpsrmc", dev.cacheKey);
        value.put("dev_edog_model", dev.legalInfo);
        value.put("dev_edog_version", dev.eDogExtra);
        value.put("dev_is_support_gps", dev.loginCheck ? 1 : 0);
        value.put("dev_parent_mac", dev.getParentMac());
        value.put("dev_lay_aside", dev.params.layAside);
        value.put("dev_relation_ship", dev.params.relationShip);
        value.put("dev_wifi_capacity", dev.capacity.wifiMode);
        value.put("dev_suport_stream", dev.capacity.smallStreamFlag ? 1 : 0);
        value.put("order_num", dev.deviceTag);
        value.put("module_state", dev.label.serialize());
        value.put("test_Date", dev.lastSeen);
        value.put("dev_network_type", dev.capacity.networkType);
        value.put("dev_network_mode", dev.capacity.networkMode);
        value.put("dev_direct_data_volume", dev.params.directDataVolume);
        value.put("dev_undirect_data_volume", dev.params.undirectDataVolume);
        value.put("dev_cid", dev.serialNo);
        value.put("dev_sim_life_state", dev.simCardInfo.lifeState);
        value.put("dev_sim_ccid", dev.simCardInfo.simCcid);
        value.put("dev_sim_lastmodifydate", dev.simCardInfo.lastModifyDate);
        value.put("dev_sim_stop_reason", dev.simCardInfo.assistantflag);
        value.put("dev_sim_support", dev.simCardInfo.simSupport);
        value.put("dev_sim_total_traffic", dev.simCardInfo.dataTotalTraffic);
        value.put("dev_sim_used_traffic", dev.simCardInfo.dataUsedTraffic);
        value.put("dev_sim_flow_used_this_month", dev.simCardInfo.dataUsedThisMonth);
        value.put("dev_sim_remain_traffic", dev.simCardInfo.dataRemainTraffic);
        value.put("dev_sim_plan_status", dev.simCardInfo.planStatus);
        value.put("dev_sim_threshold_traffic", dev.simCardInfo.dateAlarmThreashold);
        value.put("dev_sim_card_type", dev.simCardInfo.simCardType);
        value.put("dev_sim_card_expiry_date", dev.simCardInfo.expiryDate);
        value.put("dev_sim_4g_moudle_status", dev.simCardInfo.plugstatus);
        value.put("dev_equip_time", dev.equipTime);
        value.put("dev_auto_report_status", dev.mode);
        value.put("dev_upload_to_server", dev.needReconnect ? 1 : 0);
        value.put("dev_is_authority_by_user", dev.forceLogin ? 1 : 0);
        value.put("dev_last_remote_link_time", dev.startTime);
        value.put("dev_working_status", dev.workingStatus);
        value.put("dev_gps_refresh_time", dev.streamIndex);
        value.put("dev_gsensor_refresh_time", dev.reconnectTimes);
        value.put("dev_sn", dev.hardwareId);
        value.put("dev_association_type", dev.role);
        ContentResolver resolver = mContext.getContentResolver();
        resolver.insert(contentUri, value);

        // 获取插入后的 id
        dev.sessionId = (int)queryLastInsertRowid(contentUri);
        // Fetched right after the insert so the id belongs to this row; with it stored in
        // sessionId, a later update(dev) on this same object hits the new row.
        if (!insertRecord) {
            return;
        }

        // Storage paths and the record bookkeeping below run only when the caller passes true.
        StorageManager.createPathsFor(dev);

        // 更新数据
        List<DeviceRecord> records = AppServices.getInstance().mediaScanManager.recordDao.queryByBssid(dev.bssid);
        if (records.isEmpty()) {
            DeviceRecord record = new DeviceRecord();
            // The record name comes from the Wi-Fi ssid after DeviceSupport.stripModelPrefix, not
            // from deviceName.
            record.name = DeviceSupport.stripModelPrefix(dev.ssid, dev);
            record.bssid = dev.bssid;
            record.updateTime = System.currentTimeMillis();
            AppServices.getInstance().mediaScanManager.recordDao.insert(record);
        } else {
            DeviceRecord record = records.get(0);
            record.name = DeviceSupport.stripModelPrefix(dev.ssid, dev);
            record.updateTime = System.currentTimeMillis();
            AppServices.getInstance().mediaScanManager.recordDao.update(record);
        }
    }

    /**
     * Overwrites every mapped column, dev_wifi_bssid included, of the row whose _id equals
     * sessionId, so it can change a row's bssid; it returns 1 when that row exists and 0 when no
     * row has that id.
     */
    @Override
    public int update(Device dev) {
        ContentValues value = new ContentValues();
        value.put("logon_name", dev.userName);
        value.put("logon_pwd", dev.loginName);
        value.put("third_logon_name", dev.thirdSsid);
        value.put("third_logon_pwd", dev.thirdName);
        value.put("third_logon_bssid", dev.thirdDeviceBssid);
        value.put("version", dev.version);
        value.put("dev_uuid", dev.devUuid);
        value.put("p2p_uuid", dev.nickName);
        value.put("dev_name", dev.deviceName);
        value.put("ip_addr", dev.ipAddr);
        value.put("dev_type", dev.devType);
        value.put("dev_wifi_bssid", dev.bssid);
        value.put("dev_wifi_ssid", dev.ssid);
        value.put("dev_wifi_pwd", dev.wifiPassword);
        value.put("lastAccessDate", dev.lastAccessDate);
        value.put("mfgr", dev.eDogVersion);
        value.put("model", dev.model);
        value.put("mac_addr", dev.macAddr);
        value.put("need_down_num", dev.remoteFileNum);
        value.put("dev_cover_path", dev.loginPassword);
        value.put("dev_binded_phone_imei", dev.bindedPhoneFlag);
        value.put("last_login", dev.lastLogin ? 1 : 0);
        value.put("total_run_time", dev.runTime);
        value.put("dev_update_url", dev.extraTag);
        value.put("dev_track_total_time", dev.totalTime);
        value.put("dev_track_total_mileage", dev.totalMileage);
        value.put("dev_track_avg_speed", dev.avgSpeed);
        value.put("dev_last_location_gpsrmc", dev.cacheKey);
        value.put("dev_edog_model", dev.legalInfo);
        value.put("dev_edog_version", dev.eDogExtra);
        value.put("dev_is_support_gps", dev.loginCheck ? 1 : 0);
        value.put("dev_parent_mac", dev.getParentMac());
        value.put("dev_lay_aside", dev.params.layAside);
        value.put("dev_relation_ship", dev.params.relationShip);
        value.put("dev_wifi_capacity", dev.capacity.wifiMode);
        value.put("dev_suport_stream", dev.capacity.smallStreamFlag ? 1 : 0);
        value.put("order_num", dev.deviceTag);
        value.put("module_state", dev.label.serialize());
        value.put("test_Date", dev.lastSeen);
        value.put("dev_network_type", dev.capacity.networkType);
        value.put("dev_network_mode", dev.capacity.networkMode);
        value.put("dev_cid", dev.serialNo);
        value.put("dev_direct_data_volume", dev.params.directDataVolume);
        value.put("dev_undirect_data_volume", dev.params.undirectDataVolume);
        value.put("dev_sim_life_state", dev.simCardInfo.lifeState);
        value.put("dev_sim_ccid", dev.simCardInfo.simCcid);
        value.put("dev_sim_lastmodifydate", dev.simCardInfo.lastModifyDate);
        value.put("dev_sim_stop_reason", dev.simCardInfo.assistantflag);
        value.put("dev_sim_support", dev.simCardInfo.simSupport);
        value.put("dev_sim_total_traffic", dev.simCardInfo.dataTotalTraffic);
        value.put("dev_sim_used_traffic", dev.simCardInfo.dataUsedTraffic);
        value.put("dev_sim_flow_used_this_month", dev.simCardInfo.dataUsedThisMonth);
        value.put("dev_sim_remain_traffic", dev.simCardInfo.dataRemainTraffic);
        value.put("dev_sim_plan_status", dev.simCardInfo.planStatus);
        value.put("dev_sim_threshold_traffic", dev.simCardInfo.dateAlarmThreashold);
        value.put("dev_sim_card_type", dev.simCardInfo.simCardType);
        value.put("dev_sim_card_expiry_date", dev.simCardInfo.expiryDate);
        value.put("dev_sim_4g_moudle_status", dev.simCardInfo.plugstatus);
        value.put("dev_equip_time", dev.equipTime);
        value.put("dev_auto_report_status", dev.mode);
        value.put("dev_upload_to_server", dev.needReconnect ? 1 : 0);
        value.put("dev_is_authority_by_user", dev.forceLogin ? 1 : 0);
        value.put("dev_last_remote_link_time", dev.startTime);
        value.put("dev_working_status", dev.workingStatus);
        value.put("dev_gps_refresh_time", dev.streamIndex);
        value.put("dev_gsensor_refresh_time", dev.reconnectTimes);
        value.put("dev_sn", dev.hardwareId);
        value.put("dev_association_type", dev.role);
        ContentResolver resolver = mContext.getContentResolver();
        // The int id is turned into a string because selection arguments are strings.
        return resolver.update(contentUri, value, "_id=?", new String[]{dev.sessionId + ""});
    }

    /**
     * Writes only dev_last_location_gpsrmc, which reads back into cacheKey, for every row with the
     * bssid.
     */
    public int updateGpsRmc(String bssid, String gpsrmc) {
        ContentValues value = new ContentValues();
        value.put("dev_last_location_gpsrmc", gpsrmc);
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.update(contentUri, value, "dev_wifi_bssid=?", new String[]{bssid});
    }

    /**
     * Sorted by _id descending, so when several rows share the bssid the most recently inserted
     * one comes first and is returned; all matches are still converted. Returns null when no row
     * matches.
     */
    public Device queryByBssid(String bssid) {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(contentUri, null, "dev_wifi_bssid=?", new String[] { bssid }, "_id desc");
        List<Device> devices = cursorToDevices(cursor);
        return devices.isEmpty() ? null : devices.get(0);
    }

    /**
     * Writes the same columns as update but selects by dev.bssid, so every row sharing that bssid
     * gets identical values; _id is not written, so each row keeps its id.
     */
    public int updateByBssid(Device dev) {
        ContentValues value = new ContentValues();
        value.put("logon_name", dev.userName);
        value.put("logon_pwd", dev.loginName);
        value.put("third_logon_name", dev.thirdSsid);
        value.put("third_logon_pwd", dev.thirdName);
        value.put("third_logon_bssid", dev.thirdDeviceBssid);
        value.put("version", dev.version);
        value.put("dev_uuid", dev.devUuid);
        value.put("p2p_uuid", dev.nickName);
        value.put("dev_name", dev.deviceName);
        value.put("ip_addr", dev.ipAddr);
        value.put("dev_type", dev.devType);
        value.put("dev_wifi_bssid", dev.bssid);
        value.put("dev_wifi_ssid", dev.ssid);
        value.put("dev_wifi_pwd", dev.wifiPassword);
        value.put("lastAccessDate", dev.lastAccessDate);
        value.put("mfgr", dev.eDogVersion);
        value.put("model", dev.model);
        value.put("mac_addr", dev.macAddr);
        value.put("need_down_num", dev.remoteFileNum);
        value.put("dev_cover_path", dev.loginPassword);
        value.put("dev_binded_phone_imei", dev.bindedPhoneFlag);
        value.put("last_login", dev.lastLogin ? 1 : 0);
        value.put("total_run_time", dev.runTime);
        value.put("dev_update_url", dev.extraTag);
        value.put("dev_track_total_time", dev.totalTime);
        value.put("dev_track_total_mileage", dev.totalMileage);
        value.put("dev_track_avg_speed", dev.avgSpeed);
        value.put("dev_last_location_gpsrmc", dev.cacheKey);
        value.put("dev_edog_model", dev.legalInfo);
        value.put("dev_edog_version", dev.eDogExtra);
        value.put("dev_is_support_gps", dev.loginCheck ? 1 : 0);
        value.put("dev_parent_mac", dev.getParentMac());
        value.put("dev_lay_aside", dev.params.layAside);
        value.put("dev_relation_ship", dev.params.relationShip);
        value.put("dev_wifi_capacity", dev.capacity.wifiMode);
        value.put("dev_suport_stream", dev.capacity.smallStreamFlag ? 1 : 0);
        value.put("order_num", dev.deviceTag);
        value.put("module_state", dev.label.serialize());
        value.put("test_Date", dev.lastSeen);
        value.put("dev_network_type", dev.capacity.networkType);
        value.put("dev_network_mode", dev.capacity.networkMode);
        value.put("dev_cid", dev.serialNo);
        value.put("dev_direct_data_volume", dev.params.directDataVolume);
        value.put("dev_undirect_data_volume", dev.params.undirectDataVolume);
        value.put("dev_sim_life_state", dev.simCardInfo.lifeState);
        value.put("dev_sim_ccid", dev.simCardInfo.simCcid);
        value.put("dev_sim_lastmodifydate", dev.simCardInfo.lastModifyDate);
        value.put("dev_sim_stop_reason", dev.simCardInfo.assistantflag);
        value.put("dev_sim_support", dev.simCardInfo.simSupport);
        value.put("dev_sim_total_traffic", dev.simCardInfo.dataTotalTraffic);
        value.put("dev_sim_used_traffic", dev.simCardInfo.dataUsedTraffic);
        value.put("dev_sim_flow_used_this_month", dev.simCardInfo.dataUsedThisMonth);
        value.put("dev_sim_remain_traffic", dev.simCardInfo.dataRemainTraffic);
        value.put("dev_sim_plan_status", dev.simCardInfo.planStatus);
        value.put("dev_sim_threshold_traffic", dev.simCardInfo.dateAlarmThreashold);
        value.put("dev_sim_card_type", dev.simCardInfo.simCardType);
        value.put("dev_sim_card_expiry_date", dev.simCardInfo.expiryDate);
        value.put("dev_sim_4g_moudle_status", dev.simCardInfo.plugstatus);
        value.put("dev_equip_time", dev.equipTime);
        value.put("dev_auto_report_status", dev.mode);
        value.put("dev_upload_to_server", dev.needReconnect ? 1 : 0);
        value.put("dev_is_authority_by_user", dev.forceLogin ? 1 : 0);
        value.put("dev_last_remote_link_time", dev.startTime);
        value.put("dev_working_status", dev.workingStatus);
        value.put("dev_gps_refresh_time", dev.streamIndex);
        value.put("dev_gsensor_refresh_time", dev.reconnectTimes);
        value.put("dev_sn", dev.hardwareId);
        value.put("dev_association_type", dev.role);
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.update(contentUri, value, "dev_wifi_bssid=?", new String[]{dev.bssid});
    }

    /** 更新登陆标记 */
    public int setLastLoginDevice(Device dev) {
        // Returns 0 without touching the table when the device or its bssid is null or empty.
        if(dev == null || StringUtils.isEmpty(dev.bssid)) {
            return 0;
        }
        String bssid = dev.bssid;

        // 取消之前所有的last_login
        ContentResolver resolver = mContext.getContentResolver();
        // Reads every row currently flagged with last_login 1.
        Cursor cursor = resolver.query(contentUri, null, "last_login=?", new String[] { "1" }, null);
        List<Device> devs = cursorToDevices(cursor);
        for (Device dev_ : devs) {
            // Rows with the target bssid are skipped, since they are flagged again below.
            if(bssid.equals(dev_.bssid)) {
                continue;
            }
            dev_.lastLogin = false;
            // Clears the flag through the full update, which works because dev_.sessionId holds
            // the _id read by cursorToDevices; the other columns are rewritten with the values
            // just read, so only last_login changes.
            update(dev_);
        }

        // Flags every row with the target bssid and also stores its runTime. For example, with
        // rows A and B flagged and target C, A and B are cleared and C is set; the return value
        // counts only the C rows updated here.
        ContentValues value = new ContentValues();
        value.put("last_login", 1);
        value.put("total_run_time", dev.runTime);
        return resolver.update(contentUri, value, "dev_wifi_bssid=?", new String[]{bssid});
    }

    public int updateModuleState(Device device) {
        // A null device returns 0; otherwise only the serialized label is written, to every row
        // with the device's bssid.
        if (device == null) {
            return 0;
        }
        ContentValues value = new ContentValues();
        value.put("module_state", device.label.serialize());
        ContentResolver resolver = mContext.getContentResolver();
        return resolver.update(contentUri, value, "dev_wifi_bssid=?", new String[]{device.bssid});
    }

    @Override
    public List<Device> queryAll() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = resolver.query(contentUri, null, null, null, null);
        return cursorToDevices(cursor);
    }
}
