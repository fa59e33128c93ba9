/*
 * Creates and evolves the app's SQLite file "ddp.db" at schema version 75 through Android's
 * SQLiteOpenHelper. For a brand-new file, onCreate issues nineteen CREATE TABLE statements and
 * then calls onUpgrade itself. When the stored version is older, onUpgrade does the same repair
 * work. It first recreates any of thirteen tables that are absent, using the same column lists as
 * onCreate. Then, for all nineteen tables, it adds each column from the list that the matching
 * data-access class supplies, if that column is not already in the table. Because every step first
 * checks what exists, the whole sequence can run repeatedly on the same file without duplicating
 * tables or columns.
 */
package com.bririrex.app.sdk.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.data.AlbumDao;
import app.data.VImageDao;
import app.data.VVideoDao;
import app.device.db.DeviceDao;
import app.config3.AppConfigProvider;
import app.feedback.FeedbackDao;
import app.feedback.FeedbackMsgDao;
import app.nao.ResfragProvider;
import app.nao.TrackPointDao;
import app.nao.TrackProvider;
import app.param.ParamPair;
import app.provider.devuuid.DeviceUuidTable;
import app.provider.dao.BoughtRatePlanDao;
import app.provider.dao.DevUserAuthorityDao;
import app.provider.dao.LocalSaveUserOptDao;
import app.statistics.StatisticCountTable;
import app.statistics.StatisticStatusTable;
import app.update.UpdateInfoProvider;
import ad.AdDao;

import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.utils.VLog;

import java.util.List;

/**
 * <p>Title: DdpDatabaseHelper.java<／p>
 * <p>Description: 数据库创建管理帮助类<／p>
 */
public class DdpDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Log tag passed to every VLog call in this class, so each emitted CREATE and ALTER statement
     * can be filtered in the log.
     */
    private static final String TAG = "VYDatabase";

    /**
     * Opens "ddp.db" with the default cursor factory (null) at version 75. SQLiteOpenHelper calls
     * onCreate when the file has no stored version, and onUpgrade when the stored version is below
     * 75. Raising this number is what makes existing installs run onUpgrade and pick up new
     * columns.
     */
    public DdpDatabaseHelper(Context context){
        super(context, "ddp.db", null, 75);
    }
    /**
     * 检测添加字段是否存在以及添加不存在的字段
     * @param db
     * @param tableName
     * @param addColumns
     */
    private void addMissingColumns(SQLiteDatabase db, String tableName, List<ParamPair> addColumns) {
        // Adds to tableName every column in addColumns that the table lacks. For each ParamPair,
        // key is the column name, value is its declared type, and a non-null formattedValue is
        // appended verbatim as the DEFAULT clause. The table must already exist; otherwise the
        // existence probe fails and reports false, and the ALTER then raises from execSQL.
        boolean isExist;
        String sql;
        // Null or empty input is a silent no-op. This lets a table whose class supplies no new
        // columns pass through the loop in onUpgrade without special handling.
        if(db == null || tableName == null || addColumns == null || addColumns.isEmpty()) {
            return;
        }
        // The list is walked in order and every column is probed afresh against the live table. If
        // the same key appears twice, the second probe sees the column the first iteration just
        // added and skips it.
        for (ParamPair paramPair : addColumns) {
            isExist = checkColumnExists(db, tableName, paramPair.key);
            if(!isExist) {
                // For example, key "col", value "TINYINT" and formattedValue "0" on table vdev
                // yield "ALTER TABLE vdev ADD col TINYINT NULL DEFAULT 0". With formattedValue
                // null, the statement stops after NULL, and existing rows read the new column as
                // NULL.
                sql = "ALTER TABLE " + tableName
                        + " ADD " + paramPair.key + " " + paramPair.value + " NULL";
                if(paramPair.formattedValue != null){
                    sql += " DEFAULT " + paramPair.formattedValue;
                }
                VLog.v(TAG,sql);
                // Runs inside the transaction that SQLiteOpenHelper opens around onCreate and
                // onUpgrade. If any ALTER fails, the whole step rolls back and the stored version
                // stays unchanged, so the next open tries again.
                db.execSQL(sql);
            }
        }
    }
    
    /**
     * 
     * <p>Description: [检测表是否存在]<／p>
     * @param db
     * @param table
     * @return
     */
    private boolean checkTableExists(SQLiteDatabase db, String table) {
        // Reports whether a table named exactly table exists by scanning sqlite_master. Returns
        // false when no row matches or when any exception is raised during the query.
        boolean ret = false;
        Cursor cursor = null;
        String sql;
        try{
            // The ORDER BY has no effect on the result, since the loop only looks for one match.
            // It just fixes the scan order.
            sql = "SELECT name FROM sqlite_master WHERE type='table' ORDER BY name;";
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                while(cursor.moveToNext()) {
                    String tableName = cursor.getString(cursor.getColumnIndex("name"));
                    // Java's String.equals is case-sensitive, while SQLite resolves table names
                    // case-insensitively. Callers therefore pass the lowercase names used in the
                    // CREATE statements, so a match is found.
                    if(table.equals(tableName)){
                        ret = true;
                        break;
                    }
                }
            }
        }catch(Exception ex){
            // Any failure is logged and swallowed, leaving ret false. In onUpgrade, that leads to
            // a CREATE TABLE attempt for the table in question.
            VLog.e(TAG,"checkTableExists2..."+ex.getMessage());
        } finally {
            // The cursor is closed on every path, including after an exception, so repeated probes
            // during an upgrade do not leak cursors.
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * 
     * <p>Description: [检测字段是否存在]<／p>
     * @param db
     * @param table
     * @param colName
     * @return
     */
    private boolean checkColumnExists(SQLiteDatabase db, String table, String colName) {
        // Reports whether table has a column named colName by reading the column names of an empty
        // result set. Returns false if the column is absent or if the query itself fails, for
        // example because the table does not exist.
        boolean ret = false;
        Cursor cursor = null;
        try{
            // "limit 0" returns no rows but still exposes every column name of the table. This
            // makes the probe cheap however large the table is.
            String sql = "select * from " + table + " limit 0";
            // The table name is spliced in as raw text. The column name is compared with the whole
            // column names of the result, so only an exact column match counts.
            cursor = db.rawQuery(sql, null);
            // Cursor.getColumnIndex returns -1 for a name that is not in the result set, so any
            // other index means the column is present.
            if (null != cursor && cursor.getColumnIndex(colName) != -1) {
                ret = true;
            }
        }catch(Exception ex){
            // Exceptions become a false result after logging. addMissingColumns then tries to add
            // the column, so a probe failure surfaces there rather than here.
            VLog.e(TAG,"checkColumnExists2..."+ex.getMessage());  
        }finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return ret;
    }
    
	/**
	 * Called once, inside a transaction, for a file with no stored version. It builds all nineteen
	 * tables in sequence, then finishes by calling onUpgrade with 75 as both versions. That last
	 * call skips the table checks (all tables now exist) and applies every column listed by the
	 * data-access classes, so a fresh install ends with the same columns as an upgraded one.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// A single string is rebuilt for each table: reset to "" and then appended clause by
		// clause. Every clause except the last in each statement must end with a comma, and the
		// closing ")" comes alone.
		String sql = "";
        /* 创建表保存设备信息 */
        sql += "CREATE TABLE vdev (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "logon_name VARCHAR,";
        sql += "logon_pwd VARCHAR,";
        sql += "version VARCHAR,";
        // dev_uuid is the only NOT NULL column in any CREATE statement in this method, so an
        // insert into vdev without dev_uuid is rejected.
        sql += "dev_uuid VARCHAR NOT NULL,";
        sql += "p2p_uuid VARCHAR,";
        sql += "dev_name VARCHAR,";
        sql += "ip_addr VARCHAR,";
        // SQLite maps declared types to affinities: TINYINT and BIGINT to INTEGER, VARCHAR to
        // TEXT, DOUBLE to REAL. A TINYINT column does not limit values to a byte, and VARCHAR has
        // no length bound.
        sql += "dev_type TINYINT,";
        sql += "dev_wifi_bssid VARCHAR,";
        sql += "dev_wifi_ssid VARCHAR,";
        sql += "dev_wifi_pwd VARCHAR,";
        sql += "lastAccessDate BIGINT,";
        sql += "mfgr VARCHAR,";
        sql += "model VARCHAR,";
        sql += "dev_update_url VARCHAR,";
        sql += "mac_addr VARCHAR";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);

        /* 创建表保存用户自定义相册 */
        sql = "";
        sql += "CREATE TABLE valbum (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "album_name VARCHAR,";
        sql += "device_name VARCHAR,";
        sql += "create_date BIGINT";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);

        /* 创建表保存视频下载信息 */
        sql = "";
        sql += "CREATE TABLE vvideo (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "file_path VARCHAR,";
        sql += "file_size BIGINT,";
        sql += "file_type TINYINT,";
        sql += "album_id TINYINT,";
        sql += "story_id TINYINT,";
        // The flag column is called "new" here but "is_new" in vimage, so code shared between the
        // two tables must use the right name for each.
        sql += "new TINYINT,";
        sql += "fave TINYINT,";
        sql += "is_deleted TINYINT,";
        sql += "is_down_finish TINYINT,";
        sql += "location VARCHAR,";
        sql += "longitude VARCHAR,";
        sql += "latitude VARCHAR,";
        sql += "create_date BIGINT,";
        sql += "duration BIGINT,";
        sql += "des VARCHAR,";
        sql += "codeRate TINYINT";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);
        
        /* 创建表保存图片下载信息 */
        sql = "";
        // vimage repeats most of vvideo's columns. It has no duration or codeRate, and it adds
        // attachVideoName.
        sql += "CREATE TABLE vimage (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "file_path VARCHAR,";
        sql += "file_size BIGINT,";
        sql += "file_type TINYINT,";
        sql += "album_id TINYINT,";
        sql += "story_id TINYINT,";
        sql += "is_new TINYINT,";
        sql += "fave TINYINT,";
        sql += "is_deleted TINYINT,";
        sql += "is_down_finish TINYINT,";
        sql += "location VARCHAR,";
        sql += "longitude VARCHAR,";
        sql += "latitude VARCHAR,";
        sql += "create_date BIGINT,";
        sql += "des VARCHAR,";
        sql += "attachVideoName VARCHAR";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);

        /* 创建表保存自动更新信息 */
        sql = "";
        // vupdate holds one up_des column per language suffix plus download bookkeeping. block_id
        // and block_down_size are declared VARCHAR, so their values are stored as text.
        sql += "CREATE TABLE vupdate (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "up_model VARCHAR,";
        sql += "up_version VARCHAR,";
        sql += "up_des VARCHAR,";
        sql += "up_des_en VARCHAR,";
        sql += "up_des_fr VARCHAR,";
        sql += "up_des_cn VARCHAR,";
        sql += "up_des_cnt VARCHAR,";
        sql += "up_des_it VARCHAR,";
        sql += "up_des_pt VARCHAR,";
        sql += "up_des_es VARCHAR,";
        sql += "up_des_ru VARCHAR,";
        sql += "up_des_de VARCHAR,";
        sql += "download_url VARCHAR,";
        sql += "local_path VARCHAR,";
        sql += "file_name VARCHAR,";
        sql += "file_size BIGINT,";
        sql += "block_id VARCHAR,";
        sql += "block_down_size VARCHAR,";
        sql += "md5_code VARCHAR,";
        sql += "is_download TINYINT,";
        sql += "dev_type TINYINT";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);

        /* 创建表保存系统配置信息 */
        sql = "";
        // vconfig is one of the six tables created only here; onUpgrade never recreates it if it
        // is absent, and only adds columns to it.
        sql += "CREATE TABLE vconfig (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "language_tag VARCHAR,";
        sql += "country_tag VARCHAR,";
        sql += "is_auto_down TINYINT,";
        sql += "isDownFull1080p TINYINT,";
        sql += "isSupportNativePlay TINYINT,";
        sql += "isSupportThumb TINYINT,";
        sql += "is_show_palyer_dial TINYINT,";
        sql += "appStorageSize BIGINT,";
        sql += "appStoragePath VARCHAR,";
        sql += "appUseTimes TINYINT,";
        sql += "crashNum TINYINT";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);

        /* 创建表保存vloger用户信息 */
        sql = "";
        // The user table and every table after it are also defined in onUpgrade. Their definitions
        // there must stay identical to the ones here, so that a recreated table matches a freshly
        // created one.
        sql += "CREATE TABLE user (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "user_login_name VARCHAR,";
        sql += "user_nick_name VARCHAR,";
        sql += "user_pwd VARCHAR,";
        sql += "user_phone VARCHAR,";
        sql += "user_location VARCHAR,";
        sql += "user_sex TINYINT,";
        sql += "user_role_id TINYINT,";
        sql += "user_avatar VARCHAR,";
        sql += "user_svr_dirty TINYINT,";
        sql += "user_reg_date BIGINT,";
        sql += "user_temp_contact VARCHAR,";
        sql += "user_server_id BIGINT,";
        sql += "user_lastlogin_date BIGINT";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);

        /* 绑定-创建表,用来保存待绑定的uuid */
        sql = "";
        sql += "CREATE TABLE uuid (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "uuid VARCHAR,";
        sql += "bindmac VARCHAR,";
        sql += "status TINYINT";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);

        /* 从设备上拉取车辆轨迹相关信息 */
        sql = "";
        sql += "CREATE TABLE track (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "thumb_url VARCHAR,";
        sql += "start_pos VARCHAR,";
        sql += "end_pos VARCHAR,";
        sql += "gps_path VARCHAR,";
        sql += "device_bssid VARCHAR,";
        sql += "total_time BIGINT,";
        sql += "avg_speed BIGINT,";
        sql += "peak_speed BIGINT,";
        sql += "total_mileage BIGINT,";
        sql += "score_drive TINYINT,";
        sql += "top_elevation TINYINT,";
        sql += "average_elevation TINYINT,";
        sql += "add_elevation TINYINT";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);

        /* 从设备上拉取车辆行程关键点相关信息 */
        sql = "";
        sql += "CREATE TABLE trackpoint (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "point_type TINYINT,";
        sql += "gps_type TINYINT,";
        // trackpoint stores latitude and longitude as DOUBLE (REAL affinity), while vvideo and
        // vimage store theirs as VARCHAR text.
        sql += "latitude DOUBLE,";
        sql += "longitude DOUBLE,";
        sql += "time BIGINT,";
        sql += "speed TINYINT,";
        sql += "elevation TINYINT,";
        sql += "location VARCHAR,";
        sql += "img_loca_name VARCHAR,";
        sql += "img_remote_path VARCHAR,";
        sql += "average_color VARCHAR,";
        sql += "car_property_data VARCHAR,";
        sql += "dev_bssid VARCHAR";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);

        /* 从设备上拉取车辆行程故事信息 */
        sql = "";
        sql += "CREATE TABLE story (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "title VARCHAR,";
        sql += "des VARCHAR,";
        sql += "enshrineCount BIGINT,";
        sql += "create_time BIGINT,";
        sql += "track_id BIGINT,";
        sql += "track_file_size BIGINT,";
        sql += "location VARCHAR";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);

        // 创建表保存反馈信息到本地数据库
        sql = "";
        sql += "CREATE TABLE feedback (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "userId BIGINT,";
        sql += "feedbackId BIGINT,";
        sql += "type TINYINT,";
        sql += "feedbackDes VARCHAR,";
        sql += "msgCommitTime BIGINT,";
        sql += "status VARCHAR,";
        sql += "userLoginName VARCHAR,";
        sql += "faqLink VARCHAR,";
        sql += "msgCount TINYINT";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);

        // 创建表反馈信息主题消息
        sql = "";
        sql += "CREATE TABLE feedbackmsg (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "msgId BIGINT,";
        sql += "themeId BIGINT,";
        sql += "interactContent VARCHAR,";
        sql += "authLoginName VARCHAR,";
        sql += "msgCreatTime BIGINT,";
        sql += "authorId BIGINT,";
        sql += "targetUserId BIGINT,";
        sql += "msgIsNew TINYINT";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);
        //创建表保存已购卡信息
    	sql = "";
    	// From this table onward, the statements are built the same way, just with the _id clause
    	// written as one literal.
    	sql += "CREATE TABLE boughtrateplan (";
    	sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
    	sql += "rateplan_simcard_iccid VARCHAR,";
    	sql += "rateplan_effective_date BIGINT,";
    	sql += "rateplan_expiry_date BIGINT,";
    	sql += "rateplan_flow DOUBLE,";
    	sql += "rateplan_price DOUBLE,";
    	sql += "rateplan_type TINYINT";
    	sql += ")";
    	VLog.v(TAG,sql);
    	db.execSQL(sql);
    	
    	//创建表保存应用开机界面信息
    	sql = "";
    	sql += "CREATE TABLE appbootscreen (";
    	sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
    	sql += "show_time BIGINT,";
    	sql += "start_time BIGINT,";
    	sql += "end_time BIGINT,";
    	sql += "ad_image VARCHAR,";
    	sql += "is_use TINYINT,";
    	sql += "res_type TINYINT";
    	sql += ")";
    	VLog.v(TAG,sql);
    	db.execSQL(sql);
    	//是否需要将用户信息存到服务器
        sql = "";
        // Stores per-user and per-device operation records together with an is_sync_server flag;
        // operate_type is a TINYINT code.
        sql += "CREATE TABLE localsaveuseroptbean (";
        sql += "_id"+
        		" INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "user_server_id BIGINT,";
        sql += "dev_uuid VARCHAR,";
        sql += "operate_type TINYINT,";
        sql += "is_sync_server TINYINT";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);
        //社交用户相关
        sql = "";
        sql += "CREATE TABLE devuserauthoritymodel (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "dev_uuid VARCHAR,";
        sql += "user_id BIGINT,";
        sql += "user_nickname VARCHAR";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);
        //统计相关
        sql = "";
        sql += "CREATE TABLE statisticcount (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "name VARCHAR,";
        sql += "code BIGINT,";
        sql += "config_type BIGINT,";
        sql += "count BIGINT,";
        sql += "date BIGINT,";
        sql += "is_need_update TINYINT";
        sql += ")";
        VLog.v(TAG, sql);
        db.execSQL(sql);
        //统计相关
        sql = "";
        sql += "CREATE TABLE statisticstatus (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "name VARCHAR,";
        sql += "code BIGINT,";
        sql += "config_type BIGINT,";
        sql += "uuid VARCHAR,";
        sql += "type BIGINT,";
        sql += "config_value VARCHAR,";
        sql += "is_need_update TINYINT";
        sql += ")";
        VLog.v(TAG, sql);
        // This is the last CREATE. The onUpgrade call that follows must come after it, because
        // addMissingColumns can only alter tables that already exist.
        db.execSQL(sql);
        //升级数据库
        onUpgrade(db, 75, 75);
	}

	/**
	 * The version arguments are only logged and never compared, so every upgrade runs the same
	 * idempotent sequence. When called from onCreate, both values are 75.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql;
		// The log line shows which transition started the run, for example "onUpgrade
		// oldversion:74 to newVersion:75" on an install moving up one version.
		VLog.v(TAG, "onUpgrade oldversion:" + oldVersion + " to newVersion:" + newVersion);
		// (任何版本升级都需要)检测各个bean对应的table是否存在，如果不存在则创建table
        if (checkTableExists(db, "user") == false) {
            sql = "";
            sql += "CREATE TABLE user (";
            sql += "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += "user_login_name VARCHAR,";
            sql += "user_nick_name VARCHAR,";
            sql += "user_pwd VARCHAR,";
            sql += "user_phone VARCHAR,";
            sql += "user_location VARCHAR,";
            sql += "user_sex TINYINT,";
            sql += "user_role_id TINYINT,";
            sql += "user_avatar VARCHAR,";
            sql += "user_svr_dirty TINYINT,";
            sql += "user_reg_date BIGINT,";
            sql += "user_temp_contact VARCHAR,";
            sql += "user_server_id BIGINT,";
            sql += "user_lastlogin_date BIGINT";
            sql += ")";
            db.execSQL(sql);
        }
        if (checkTableExists(db, "uuid") == false) {
            sql = "";
            sql += "CREATE TABLE uuid (";
            sql += "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += "uuid VARCHAR,";
            sql += "bindmac VARCHAR,";
            sql += "status TINYINT";
            sql += ")";
            db.execSQL(sql);
        }
        if (checkTableExists(db, "track") == false) {
            sql = "";
            sql += "CREATE TABLE track (";
            sql += "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += "thumb_url VARCHAR,";
            sql += "start_pos VARCHAR,";
            sql += "end_pos VARCHAR,";
            sql += "gps_path VARCHAR,";
            sql += "device_bssid VARCHAR,";
            sql += "total_time BIGINT,";
            sql += "avg_speed BIGINT,";
            sql += "peak_speed BIGINT,";
            sql += "total_mileage BIGINT,";
            sql += "score_drive TINYINT,";
            sql += "top_elevation TINYINT,";
            sql += "average_elevation TINYINT,";
            sql += "add_elevation TINYINT";
            sql += ")";
            db.execSQL(sql);
        }
        // The recreated trackpoint matches the base definition in onCreate. Columns added later
        // are not written here; the addMissingColumns step below supplies them.
        if (checkTableExists(db, "trackpoint") == false) {
            sql = "";
            sql += "CREATE TABLE trackpoint (";
            sql += "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += "point_type TINYINT,";
            sql += "gps_type TINYINT,";
            sql += "latitude DOUBLE,";
            sql += "longitude DOUBLE,";
            sql += "time BIGINT,";
            sql += "speed TINYINT,";
            sql += "elevation TINYINT,";
            sql += "location VARCHAR,";
            sql += "img_loca_name VARCHAR,";
            sql += "img_remote_path VARCHAR,";
            sql += "average_color VARCHAR,";
            sql += "car_property_data VARCHAR,";
            sql += "dev_bssid VARCHAR";
            sql += ")";

            db.execSQL(sql);
        }
        if (checkTableExists(db, "story") == false) {
            sql = "";
            sql += "CREATE TABLE story (";
            sql += "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += "title VARCHAR,";
            sql += "des VARCHAR,";
            sql += "enshrineCount BIGINT,";
            sql += "create_time BIGINT,";
            sql += "track_id BIGINT,";
            sql += "track_file_size BIGINT,";
            sql += "location VARCHAR";
            sql += ")";
            db.execSQL(sql);
        }

        // 创建表保存反馈信息到本地数据库
        if (checkTableExists(db, "feedback") == false) {
            sql = "";
            sql += "CREATE TABLE feedback (";
            sql += "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += "userId BIGINT,";
            sql += "feedbackId BIGINT,";
            sql += "type TINYINT,";
            sql += "feedbackDes VARCHAR,";
            sql += "msgCommitTime BIGINT,";
            sql += "status VARCHAR,";
            sql += "userLoginName VARCHAR,";
            sql += "faqLink VARCHAR,";
            sql += "msgCount TINYINT";
            sql += ")";
            db.execSQL(sql);
        }

        // 创建表反馈信息主题消息
        if (checkTableExists(db, "feedbackmsg") == false) {
            sql = "";
            sql += "CREATE TABLE feedbackmsg (";
            sql += "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += "msgId BIGINT,";
            sql += "themeId BIGINT,";
            sql += "interactContent VARCHAR,";
            sql += "authLoginName VARCHAR,";
            sql += "msgCreatTime BIGINT,";
            sql += "authorId BIGINT,";
            sql += "targetUserId BIGINT,";
            sql += "msgIsNew TINYINT";
            sql += ")";
            db.execSQL(sql);
        }
        // 创建表保存已购卡信息
        if (checkTableExists(db, "boughtrateplan") == false) {
        	sql = "";
        	sql += "CREATE TABLE boughtrateplan (";
        	sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        	sql += "rateplan_simcard_iccid VARCHAR,";
        	sql += "rateplan_effective_date BIGINT,";
        	sql += "rateplan_expiry_date BIGINT,";
        	sql += "rateplan_flow DOUBLE,";
        	sql += "rateplan_price DOUBLE,";
        	sql += "rateplan_type TINYINT";
        	sql += ")";
        	db.execSQL(sql);
        }
        //创建表保存应用开机界面信息
        if (checkTableExists(db, "appbootscreen") == false) {
        	sql = "";
        	sql += "CREATE TABLE appbootscreen (";
        	sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
        	sql += "show_time BIGINT,";
        	sql += "start_time BIGINT,";
        	sql += "end_time BIGINT,";
        	sql += "ad_image VARCHAR,";
        	sql += "is_use TINYINT,";
        	sql += "res_type TINYINT";
        	sql += ")";
        	db.execSQL(sql);
        }
        //是否需要将用户信息存到服务器
        if (checkTableExists(db, "localsaveuseroptbean") == false) {
        sql = "";
        sql += "CREATE TABLE localsaveuseroptbean (";
        sql += "_id"+
        		" INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "user_server_id BIGINT,";
        sql += "dev_uuid VARCHAR,";
        sql += "operate_type TINYINT,";
        sql += "is_sync_server TINYINT";
        sql += ")";
        db.execSQL(sql);
		}
		//社交用户相关
		if (checkTableExists(db, "devuserauthoritymodel") == false) {
		sql = "";
        sql += "CREATE TABLE devuserauthoritymodel (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "dev_uuid VARCHAR,";
        sql += "user_id BIGINT,";
        sql += "user_nickname VARCHAR";
        sql += ")";
        db.execSQL(sql);
		}
		//统计相关
		if (checkTableExists(db, "statisticcount") == false) {
		sql = "";
        sql += "CREATE TABLE statisticcount (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "name VARCHAR,";
        sql += "code BIGINT,";
        sql += "config_type BIGINT,";
        sql += "count BIGINT,";
        sql += "date BIGINT,";
        sql += "is_need_update TINYINT";
        sql += ")";
        db.execSQL(sql);
		}
		//统计相关
		if (checkTableExists(db, "statisticstatus") == false) {
		sql = "";
        sql += "CREATE TABLE statisticstatus (";
        sql += "_id"
                + " INTEGER PRIMARY KEY AUTOINCREMENT,";
        sql += "name VARCHAR,";
        sql += "code BIGINT,";
        sql += "config_type BIGINT,";
        sql += "uuid VARCHAR,";
        sql += "type BIGINT,";
        sql += "config_value VARCHAR,";
        sql += "is_need_update TINYINT";
        sql += ")";
        db.execSQL(sql);
		}
        //检测添加字段是否存在以及添加不存在的字段
        addMissingColumns(db, "vdev", DeviceDao.getNewAddColumns());
        addMissingColumns(db, "valbum", AlbumDao.getNewAddColumns());
        addMissingColumns(db, "vvideo", VVideoDao.getNewAddColumns());
        addMissingColumns(db, "vimage", VImageDao.getNewAddColumns());
        addMissingColumns(db, "vupdate", UpdateInfoProvider.getNewAddColumns());
        addMissingColumns(db, "vconfig", AppConfigProvider.getNewAddColumns());
        // Each table name is paired with the class whose getNewAddColumns list describes it. The
        // pairing must match the real table, or columns land in the wrong place.
        addMissingColumns(db, "user", UserDao.getNewAddColumns());
        addMissingColumns(db, "uuid", DeviceUuidTable.getNewAddColumns());
        addMissingColumns(db, "track", TrackProvider.getNewAddColumns());
        addMissingColumns(db, "trackpoint", TrackPointDao.getNewAddColumns());
        // The story table takes its column list from ResfragProvider, and appbootscreen takes its
        // list from AdDao below; the class names do not echo the table names.
        addMissingColumns(db, "story", ResfragProvider.getNewAddColumns());
        addMissingColumns(db, "feedback", FeedbackDao.getNewAddColumns());
        addMissingColumns(db, "feedbackmsg", FeedbackMsgDao.getNewAddColumns());
        addMissingColumns(db, "boughtrateplan", BoughtRatePlanDao.getNewAddColumns());
        addMissingColumns(db, "appbootscreen", AdDao.getNewAddColumns());
        addMissingColumns(db, "localsaveuseroptbean", LocalSaveUserOptDao.getNewAddColumns());
        addMissingColumns(db, "devuserauthoritymodel", DevUserAuthorityDao.getNewAddColumns());
        addMissingColumns(db, "statisticcount", StatisticCountTable.getNewAddColumns());
        // The last repair step. After it returns, SQLiteOpenHelper commits the transaction and
        // records version 75.
        addMissingColumns(db, "statisticstatus", StatisticStatusTable.getNewAddColumns());
	}
	
	
}
