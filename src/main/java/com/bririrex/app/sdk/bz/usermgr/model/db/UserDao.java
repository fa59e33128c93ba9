/*
 * Maps User objects to and from rows of a user table that is reached only through the content
 * resolver at CONTENT_URI, with one column constant per stored field. The schema comes in two
 * parts: CREATE_SQL builds the first columns, and getNewAddColumns lists further columns with
 * their SQL types and defaults. insert and update turn a User into the same ContentValues.
 * queryAll, queryByLoginName and queryByUserId read every column back into fresh User objects.
 * Reads name the added columns directly, so they expect a table that already has every column from
 * both parts.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.param.ParamPair;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.provider.BaseProvider;
import com.bririrex.app.sdk.provider.DdpContract;
import com.bririrex.app.sdk.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户数据库操作类
 */
public class UserDao extends BaseProvider<User> {

	/**
	 * Path segment appended to the contract's base URI to build CONTENT_URI, so every request made
	 * by this class targets that path.
	 */
	public static final String PATH = "user";
    /**
     * Pattern form of PATH with a wildcard for one more segment, for matching URIs that point
     * below the table path.
     */
    public static final String PATH_ITEM = "user/*";
    public static final String USER_LOGIN_NAME = "user_login_name"; //登陆用户名
    public static final String USER_NICK_NAME = "user_nick_name"; //用户昵称
    public static final String USER_PWD = "user_pwd"; //用户密码
    public static final String USER_PHONE = "user_phone"; //用户手机号码
    public static final String USER_LOCATION = "user_location"; //用户所在地
    public static final String USER_SEX = "user_sex"; //用户性别
    public static final String USER_ROLES = "user_role_id"; //用户角色
    public static final String USER_AVATAR = "user_avatar"; //用户头像
    public static final String USER_BG = "user_bg";//背景图
    /**
     * Stored as 1 or 0: insert and update write 1 when isSvrDirty is true, and the reads treat
     * only 1 as true, so any other stored value reads back as false.
     */
    public static final String USER_SVR_DIRTY = "user_svr_dirty"; //用户信息是否与服务器同步标志
    public static final String USER_REG_DATE = "user_reg_date"; // 用户注册日期
    public static final String USER_LASTLOGIN_DATE = "user_lastlogin_date"; // 用户最后登录日期

    /** 用户是否是手动登出的 */
    public static final String USER_MANUAL_LOGOUT = "user_manual_logout";

    /** 用户认证方式 */
    public static final String USER_AUTH_TYPE = "user_auth_type";

    /** 用户认证uid */
    public static final String USER_AUTH_UID = "user_auth_uid";

    /** 用户邮箱 */
    public static final String USER_EMAIL = "user_email";

    /** 临时联系方式 */
    public static final String USER_TEMP_CONTACT = "user_temp_contact";

    /** 用户安全信息 */
    public static final String USER_SECRE_REAL_NAME = "user_secre_real_name";
    public static final String USER_SECRE_ID_CARD = "user_secre_id_card";
    public static final String USER_SECRE_BANK_CARD = "user_secre_bank_card";
    public static final String USER_SECRE_BANK_INFO = "user_secre_bank_info";

    /** 对应服务器的userId */
    public static final String USER_SERVER_ID = "user_server_id";

    /** 用户云端账号数据 */
    public static final String CLOUD_NAME = "user_cloud_name";
    public static final String CLOUD_PASS = "user_cloud_pass";
    public static final String CLOUD_BIND_ID = "user_cloud_bind_id";

    /** 成长值信息 */
    public static final String USER_GRADE_LEVEL = "user_grade_level";
    public static final String USER_GRADE_EXP = "user_grade_exp";
    public static final String USER_GRADE_GOLD = "user_grade_gold";
    public static final String USER_GRADE_TOTAL_GOLD = "user_grade_total_gold";
    public static final String USER_GRADE_WEEK_GOLD = "user_grade_week_gold";
    public static final String USER_GRADE_WEEK_USED_GOLD = "user_grade_week_used_gold";
    public static final String USER_GRADE_WEEK_EXP = "user_grader_week_exp";

    /** 锁定信息 */
    public static final String USER_LOCK_TIME = "user_lock_time";

    /** 登陆状态 */
    public static final String USER_LOGON_STATUS = "user_logon_status";

    /**
     * Single URI used for inserting, querying and updating rows here; row selection is done with
     * where clauses, not with extra path segments.
     */
    public static final Uri CONTENT_URI =
            DdpContract.contentUri.buildUpon().appendPath(PATH).build();

    /**
     * MIME type for a single row, following the Android vnd.android.cursor.item convention.
     */
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.vy.app.user";

    /**
     * MIME type for a set of rows, following the Android vnd.android.cursor.dir convention.
     */
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.vy.app.user";

    /**
     * Builds only the first set of columns; the columns in getNewAddColumns are described
     * separately with their own types and defaults.
     */
    public static final String CREATE_SQL = "CREATE TABLE user ("
			+"_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ USER_LOGIN_NAME +" VARCHAR,"
            + USER_NICK_NAME +" VARCHAR,"
            + USER_PWD +" VARCHAR,"
            + USER_PHONE +" VARCHAR,"
			+ USER_LOCATION +" VARCHAR,"
            + USER_SEX+" TINYINT,"
            + USER_ROLES +" TINYINT,"
            + USER_AVATAR +" VARCHAR,"
            + USER_SVR_DIRTY +" TINYINT,"
            + USER_REG_DATE +" BIGINT,"
            + USER_TEMP_CONTACT + " VARCHAR,"
            + USER_SERVER_ID + " BIGINT,"
            + USER_LASTLOGIN_DATE+" BIGINT"
			+")";
	
	
	/**
	 * Hands the context to BaseProvider; every method below reaches the content resolver through
	 * the inherited mContext.
	 */
	public UserDao(Context context) {
		super(context);
	}

    /**
     * Builds a new list on each call, with one ParamPair per extra column holding the column name,
     * its SQL type and a default value (0, 1 or null). Because index starts at 0 and goes up by
     * one per add, each add(index++, ...) puts the entry at the end, so the list keeps the order
     * written here, 23 entries in all.
     */
    public static List<ParamPair> getNewAddColumns(){
        List<ParamPair> newAddColumns = new ArrayList<>();
        int index = 0;
        newAddColumns.add(index++, new ParamPair(USER_MANUAL_LOGOUT, "TINYINT", 0)); //是否是手动登出
        newAddColumns.add(index++, new ParamPair(USER_AUTH_TYPE, "TINYINT", 0)); //认证方式
        newAddColumns.add(index++, new ParamPair(USER_AUTH_UID, "VARCHAR", null)); //认证信息的uid
        newAddColumns.add(index++, new ParamPair(USER_EMAIL, "VARCHAR", null)); //用户邮箱
        newAddColumns.add(index++, new ParamPair(USER_TEMP_CONTACT, "VARCHAR", null)); //临时联系方式
        newAddColumns.add(index++, new ParamPair(USER_SECRE_REAL_NAME, "VARCHAR", null)); //用户真实姓名-安全信息
        newAddColumns.add(index++, new ParamPair(USER_SECRE_ID_CARD, "VARCHAR", null)); //身份证号码-安全信息
        newAddColumns.add(index++, new ParamPair(USER_SECRE_BANK_CARD, "VARCHAR", null)); //银行卡号-安全信息
        newAddColumns.add(index++, new ParamPair(USER_SECRE_BANK_INFO, "VARCHAR", null)); //银行信息-安全信息
        newAddColumns.add(index++, new ParamPair(USER_SERVER_ID, "BIGINT", 0)); //用户在服务器上的id
        newAddColumns.add(index++, new ParamPair(CLOUD_NAME, "VARCHAR", null)); //用户云端用户名
        newAddColumns.add(index++, new ParamPair(CLOUD_PASS, "VARCHAR", null)); //用户云端密码
        newAddColumns.add(index++, new ParamPair(CLOUD_BIND_ID, "BIGINT", 0)); //用户云端绑定id
        // Grade level is the only extra column that defaults to 1 rather than 0 or null, so a row
        // added without grade data starts at level 1.
        newAddColumns.add(index++, new ParamPair(USER_GRADE_LEVEL, "TINYINT", 1)); //用户成长等级
        // Declared DOUBLE to match the getDouble reads in the query methods; the week experience
        // column below is handled the same way.
        newAddColumns.add(index++, new ParamPair(USER_GRADE_EXP, "DOUBLE", 0)); //用户成长经验值
        newAddColumns.add(index++, new ParamPair(USER_GRADE_GOLD, "TINYINT", 0)); //用户成长黄金币
        newAddColumns.add(index++, new ParamPair(USER_GRADE_TOTAL_GOLD, "TINYINT", 0)); //用户成长总黄金币
        newAddColumns.add(index++, new ParamPair(USER_GRADE_WEEK_GOLD, "TINYINT", 0)); //用户成长本周黄金币
        newAddColumns.add(index++, new ParamPair(USER_GRADE_WEEK_USED_GOLD, "TINYINT", 0)); //用户成长本周使用黄金币
        newAddColumns.add(index++, new ParamPair(USER_GRADE_WEEK_EXP, "DOUBLE", 0)); //用户成长本周获取经验值
        newAddColumns.add(index++, new ParamPair(USER_BG, "VARCHAR", null)); //用户背景
        newAddColumns.add(index++, new ParamPair(USER_LOCK_TIME, "BIGINT", 0)); //用户锁定时间
        newAddColumns.add(index++, new ParamPair(USER_LOGON_STATUS, "TINYINT", 0)); //用户登陆状态
        return newAddColumns;
    }

    /**
     * Writes one new row from item and may change item.localCoverPath first. The generated row URI
     * returned by the resolver is dropped, so callers that need the new _id must query for it
     * afterwards.
     */
    @Override
	public void insert(User item) {
		ContentValues values = new ContentValues();
        // Falls back to the default cover when the avatar path is empty or names a missing file.
        // For example, an empty localCoverPath with an existing default cover file leaves item
        // holding the default's absolute path. If the default file is also missing, the original
        // value is kept unchanged.
        if(StringUtils.isEmpty(item.localCoverPath) || !new File(item.localCoverPath).exists()){
            File defaultCover = new File(item.getLocalDftCoverPath());
            if(defaultCover.exists()){
                item.localCoverPath = defaultCover.getAbsolutePath();
            }
        }

		values.put(USER_LOGIN_NAME, item.loginName);
        values.put(USER_NICK_NAME, item.nickName);
        values.put(USER_PWD, item.plainPassword);
        values.put(USER_PHONE, item.phoneNo);
        values.put(USER_LOCATION, item.location);
		values.put(USER_SEX, item.sex);
		// Written after the fallback above, so the stored avatar is the substituted default path
		// whenever one was chosen.
		values.put(USER_AVATAR, item.localCoverPath);
        values.put(USER_BG, item.localBackGroundPath);
        // Booleans are stored as 1 or 0 so that the reads can compare the value with 1.
        values.put(USER_SVR_DIRTY, item.isSvrDirty?1:0);
        values.put(USER_REG_DATE, item.registerDate);
        values.put(USER_LASTLOGIN_DATE, item.lastLoginDate);

        values.put(USER_MANUAL_LOGOUT, item.isManualLogout?1:0);
        values.put(USER_AUTH_TYPE, item.authType);
        values.put(USER_AUTH_UID, item.uid);
        values.put(USER_EMAIL, item.email);
        values.put(CLOUD_NAME, item.cloudName);
        values.put(CLOUD_PASS, item.cloudPassword);
        values.put(USER_TEMP_CONTACT, item.temporaryContact);
        values.put(USER_SERVER_ID, item.serverUserId);
        // When secrecyInfo is null, its four columns are left out of the values, and the new row
        // takes the table's defaults for them instead of nulls written from item.
        if(item.secrecyInfo != null){
            values.put(USER_SECRE_REAL_NAME, item.secrecyInfo.realName);
            values.put(USER_SECRE_ID_CARD, item.secrecyInfo.idCardNo);
            values.put(USER_SECRE_BANK_CARD, item.secrecyInfo.bankCardNo);
            values.put(USER_SECRE_BANK_INFO, item.secrecyInfo.bankInfo);
        }
        // Same rule for grade: with no grade object, the seven grade columns are not written and
        // keep their column defaults.
        if(item.grade != null){
            values.put(USER_GRADE_LEVEL, item.grade.level);
            values.put(USER_GRADE_EXP, item.grade.experience);
            values.put(USER_GRADE_GOLD, item.grade.gold);
            values.put(USER_GRADE_TOTAL_GOLD, item.grade.totalGold);
            values.put(USER_GRADE_WEEK_GOLD, item.grade.weekGold);
            values.put(USER_GRADE_WEEK_USED_GOLD, item.grade.weekUseGold);
            values.put(USER_GRADE_WEEK_EXP, item.grade.weekGetExp);
        }
        values.put(USER_LOCK_TIME, item.lockTime);
        values.put(USER_LOGON_STATUS, item.status);
		// The row goes through the content resolver, so whatever provider is registered for
		// CONTENT_URI decides how it is stored.
		mContext.getContentResolver().insert(CONTENT_URI, values);
	}

    /**
     * Returns every user row, most recent login first. The list is empty, never null, when the
     * cursor is null or has no rows.
     */
    @Override
    public List<User> queryAll() {
        List<User> usersList = new ArrayList<>();
        // A null projection asks for all columns, and the sort puts larger lastLoginDate values
        // first. For example, rows with dates 500 and 900 come back as 900, then 500.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, null, null, null, USER_LASTLOGIN_DATE+" desc");
        if (cursor != null) {
            while(cursor.moveToNext()) {
                User user = new User();
                // Reads _id with getInt, while the two single-row queries use getLong for the same
                // column.
                user.id = cursor.getInt(cursor.getColumnIndex("_id"));
                user.loginName = cursor.getString(cursor.getColumnIndex(USER_LOGIN_NAME));
                user.nickName = cursor.getString(cursor.getColumnIndex(USER_NICK_NAME));
                user.plainPassword = cursor.getString(cursor.getColumnIndex(USER_PWD));
                user.phoneNo = cursor.getString(cursor.getColumnIndex(USER_PHONE));
                user.location = cursor.getString(cursor.getColumnIndex(USER_LOCATION));
                user.sex = cursor.getInt(cursor.getColumnIndex(USER_SEX));
                // Only a stored 1 maps to true; 0 and any other value map to false.
                user.isSvrDirty = cursor.getInt(cursor.getColumnIndex(USER_SVR_DIRTY))==1;
                user.localCoverPath = cursor.getString(cursor.getColumnIndex(USER_AVATAR));
                user.localBackGroundPath = cursor.getString(cursor.getColumnIndex(USER_BG));
                user.registerDate = cursor.getLong(cursor.getColumnIndex(USER_REG_DATE));
                user.lastLoginDate = cursor.getLong(cursor.getColumnIndex(USER_LASTLOGIN_DATE));

                // From here on the columns come from getNewAddColumns, so these reads need a table
                // that already has them.
                user.isManualLogout = cursor.getInt(cursor.getColumnIndex(USER_MANUAL_LOGOUT)) == 1;
                user.authType = cursor.getInt(cursor.getColumnIndex(USER_AUTH_TYPE));
                user.uid = cursor.getString(cursor.getColumnIndex(USER_AUTH_UID));
                user.email = cursor.getString(cursor.getColumnIndex(USER_EMAIL));
                user.temporaryContact = cursor.getString(cursor.getColumnIndex(USER_TEMP_CONTACT));
                user.serverUserId = cursor.getLong(cursor.getColumnIndex(USER_SERVER_ID));
                user.cloudName = cursor.getString(cursor.getColumnIndex(CLOUD_NAME));
                user.cloudPassword = cursor.getString(cursor.getColumnIndex(CLOUD_PASS));
                // Assigns into user.secrecyInfo and user.grade without null checks, so it relies
                // on new User() creating both objects.
                user.secrecyInfo.realName = cursor.getString(cursor.getColumnIndex(USER_SECRE_REAL_NAME));
                user.secrecyInfo.idCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_ID_CARD));
                user.secrecyInfo.bankCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_CARD));
                user.secrecyInfo.bankInfo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_INFO));
                user.grade.level = cursor.getInt(cursor.getColumnIndex(USER_GRADE_LEVEL));
                user.grade.experience = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_EXP));
                user.grade.gold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_GOLD));
                user.grade.totalGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_TOTAL_GOLD));
                user.grade.weekGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_GOLD));
                user.grade.weekUseGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_USED_GOLD));
                user.grade.weekGetExp = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_WEEK_EXP));
                user.lockTime = cursor.getLong(cursor.getColumnIndex(USER_LOCK_TIME));
                user.status = cursor.getInt(cursor.getColumnIndex(USER_LOGON_STATUS));

                usersList.add(user);
            }
            // The cursor is closed only after the loop has read every row.
            cursor.close();
        }
        return usersList;
    }

    /**
     * Returns null when the cursor is null or no row has this login name. With several matches it
     * returns the last row visited: rows are sorted by _id descending and each row replaces user.
     * For example, matching rows with _id 7 and 3 are visited as 7, then 3, so the row with _id 3
     * is returned.
     */
    public User queryByLoginName(String loginName) {
        User user = null;
        // The login name is passed as a bound selection argument, not joined into the where text,
        // so quotes in it do not change the query.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,null,USER_LOGIN_NAME+"=?",new String[]{loginName},"_id desc");
        if (cursor != null) {
            // A new User is built for every matching row, so only the object from the final
            // iteration survives the loop.
            while(cursor.moveToNext()) {
                user = new User();
                user.id = cursor.getLong(cursor.getColumnIndex("_id"));
                user.loginName = cursor.getString(cursor.getColumnIndex(USER_LOGIN_NAME));
                user.nickName = cursor.getString(cursor.getColumnIndex(USER_NICK_NAME));
                user.plainPassword = cursor.getString(cursor.getColumnIndex(USER_PWD));
                user.phoneNo = cursor.getString(cursor.getColumnIndex(USER_PHONE));
                user.location = cursor.getString(cursor.getColumnIndex(USER_LOCATION));
                user.sex = cursor.getInt(cursor.getColumnIndex(USER_SEX));
                user.localCoverPath = cursor.getString(cursor.getColumnIndex(USER_AVATAR));
                user.localBackGroundPath = cursor.getString(cursor.getColumnIndex(USER_BG));
                user.isSvrDirty = cursor.getInt(cursor.getColumnIndex(USER_SVR_DIRTY))==1;
                user.registerDate = cursor.getLong(cursor.getColumnIndex(USER_REG_DATE));
                user.lastLoginDate = cursor.getLong(cursor.getColumnIndex(USER_LASTLOGIN_DATE));

                user.isManualLogout = cursor.getInt(cursor.getColumnIndex(USER_MANUAL_LOGOUT)) == 1;
                user.authType = cursor.getInt(cursor.getColumnIndex(USER_AUTH_TYPE));
                user.uid = cursor.getString(cursor.getColumnIndex(USER_AUTH_UID));
                user.email = cursor.getString(cursor.getColumnIndex(USER_EMAIL));
                user.cloudName = cursor.getString(cursor.getColumnIndex(CLOUD_NAME));
                user.cloudPassword = cursor.getString(cursor.getColumnIndex(CLOUD_PASS));
                user.temporaryContact = cursor.getString(cursor.getColumnIndex(USER_TEMP_CONTACT));
                user.serverUserId = cursor.getLong(cursor.getColumnIndex(USER_SERVER_ID));
                user.secrecyInfo.realName = cursor.getString(cursor.getColumnIndex(USER_SECRE_REAL_NAME));
                user.secrecyInfo.idCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_ID_CARD));
                user.secrecyInfo.bankCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_CARD));
                user.secrecyInfo.bankInfo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_INFO));
                user.grade.level = cursor.getInt(cursor.getColumnIndex(USER_GRADE_LEVEL));
                user.grade.experience = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_EXP));
                user.grade.gold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_GOLD));
                user.grade.totalGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_TOTAL_GOLD));
                user.grade.weekGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_GOLD));
                user.grade.weekUseGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_USED_GOLD));
                user.grade.weekGetExp = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_WEEK_EXP));
                user.lockTime = cursor.getLong(cursor.getColumnIndex(USER_LOCK_TIME));
                user.status = cursor.getInt(cursor.getColumnIndex(USER_LOGON_STATUS));
            }
            // Closed after the loop finishes, whether or not any row matched.
            cursor.close();
        }
        return user;
    }

    /**
     * 通过id查询用户对象
     * @param id id
     * @return 用户对象
     */
    @Deprecated
    public User queryByUserId(Long id) {
        // Returns null when the cursor is null or nothing matches. A null id passes
        // String.valueOf(Object) and becomes the text "null", which matches no row, so the result
        // is null.
        User user = null;
        // Matches on _id, so at most one row is expected and the descending sort has no practical
        // effect.
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI,null,"_id=?",new String[]{String.valueOf(id)},"_id desc");
        if (cursor != null) {
            while(cursor.moveToNext()) {
                user = new User();
                user.id = cursor.getLong(cursor.getColumnIndex("_id"));
                user.loginName = cursor.getString(cursor.getColumnIndex(USER_LOGIN_NAME));
                user.nickName = cursor.getString(cursor.getColumnIndex(USER_NICK_NAME));
                user.plainPassword = cursor.getString(cursor.getColumnIndex(USER_PWD));
                user.phoneNo = cursor.getString(cursor.getColumnIndex(USER_PHONE));
                user.location = cursor.getString(cursor.getColumnIndex(USER_LOCATION));
                user.sex = cursor.getInt(cursor.getColumnIndex(USER_SEX));
                user.localCoverPath = cursor.getString(cursor.getColumnIndex(USER_AVATAR));
                user.localBackGroundPath = cursor.getString(cursor.getColumnIndex(USER_BG));
                user.isSvrDirty = cursor.getInt(cursor.getColumnIndex(USER_SVR_DIRTY))==1;
                user.registerDate = cursor.getLong(cursor.getColumnIndex(USER_REG_DATE));
                user.lastLoginDate = cursor.getLong(cursor.getColumnIndex(USER_LASTLOGIN_DATE));

                user.isManualLogout = cursor.getInt(cursor.getColumnIndex(USER_MANUAL_LOGOUT)) == 1;
                user.authType = cursor.getInt(cursor.getColumnIndex(USER_AUTH_TYPE));
                user.uid = cursor.getString(cursor.getColumnIndex(USER_AUTH_UID));
                user.email = cursor.getString(cursor.getColumnIndex(USER_EMAIL));
                user.cloudName = cursor.getString(cursor.getColumnIndex(CLOUD_NAME));
                user.cloudPassword = cursor.getString(cursor.getColumnIndex(CLOUD_PASS));
                user.temporaryContact = cursor.getString(cursor.getColumnIndex(USER_TEMP_CONTACT));
                user.serverUserId = cursor.getLong(cursor.getColumnIndex(USER_SERVER_ID));
                // As in queryAll, the nested secrecyInfo and grade objects must already exist on a
                // new User.
                user.secrecyInfo.realName = cursor.getString(cursor.getColumnIndex(USER_SECRE_REAL_NAME));
                user.secrecyInfo.idCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_ID_CARD));
                user.secrecyInfo.bankCardNo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_CARD));
                user.secrecyInfo.bankInfo = cursor.getString(cursor.getColumnIndex(USER_SECRE_BANK_INFO));
                user.grade.level = cursor.getInt(cursor.getColumnIndex(USER_GRADE_LEVEL));
                user.grade.experience = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_EXP));
                user.grade.gold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_GOLD));
                user.grade.totalGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_TOTAL_GOLD));
                user.grade.weekGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_GOLD));
                user.grade.weekUseGold = cursor.getInt(cursor.getColumnIndex(USER_GRADE_WEEK_USED_GOLD));
                user.grade.weekGetExp = cursor.getDouble(cursor.getColumnIndex(USER_GRADE_WEEK_EXP));
                user.lockTime = cursor.getLong(cursor.getColumnIndex(USER_LOCK_TIME));
                user.status = cursor.getInt(cursor.getColumnIndex(USER_LOGON_STATUS));
            }
            cursor.close();
        }
        return user;
    }

    /**
     * Overwrites the stored row or rows that share item.loginName and returns how many rows the
     * resolver reports as changed, 0 when none match. Unlike insert, it does not substitute the
     * default cover, so localCoverPath is stored as given.
     */
    @Override
    public int update(User item) {
        ContentValues values = new ContentValues();
        values.put(USER_LOGIN_NAME, item.loginName);
        values.put(USER_NICK_NAME, item.nickName);
        values.put(USER_PWD, item.plainPassword);
        values.put(USER_PHONE, item.phoneNo);
        values.put(USER_LOCATION, item.location);
        values.put(USER_SEX, item.sex);
        values.put(USER_AVATAR, item.localCoverPath);
        values.put(USER_BG, item.localBackGroundPath);
        values.put(USER_SVR_DIRTY, item.isSvrDirty?1:0);
        values.put(USER_REG_DATE, item.registerDate);
        values.put(USER_LASTLOGIN_DATE, item.lastLoginDate);

        values.put(USER_MANUAL_LOGOUT, item.isManualLogout?1:0);
        values.put(USER_AUTH_TYPE, item.authType);
        values.put(USER_AUTH_UID, item.uid);
        values.put(USER_EMAIL, item.email);
        values.put(CLOUD_NAME, item.cloudName);
        values.put(CLOUD_PASS, item.cloudPassword);
        values.put(USER_TEMP_CONTACT, item.temporaryContact);
        values.put(USER_SERVER_ID, item.serverUserId);
        // With a null secrecyInfo or grade, those columns are left out, so their current stored
        // values stay as they were, not cleared.
        if(item.secrecyInfo != null){
            values.put(USER_SECRE_REAL_NAME, item.secrecyInfo.realName);
            values.put(USER_SECRE_ID_CARD, item.secrecyInfo.idCardNo);
            values.put(USER_SECRE_BANK_CARD, item.secrecyInfo.bankCardNo);
            values.put(USER_SECRE_BANK_INFO, item.secrecyInfo.bankInfo);
        }
        if(item.grade != null){
            values.put(USER_GRADE_LEVEL, item.grade.level);
            values.put(USER_GRADE_EXP, item.grade.experience);
            values.put(USER_GRADE_GOLD, item.grade.gold);
            values.put(USER_GRADE_TOTAL_GOLD, item.grade.totalGold);
            values.put(USER_GRADE_WEEK_GOLD, item.grade.weekGold);
            values.put(USER_GRADE_WEEK_USED_GOLD, item.grade.weekUseGold);
            values.put(USER_GRADE_WEEK_EXP, item.grade.weekGetExp);
        }
        values.put(USER_LOCK_TIME, item.lockTime);
        values.put(USER_LOGON_STATUS, item.status);
        // Rows are selected by login name, not _id, so every row with that name gets the same
        // values. ""+item.loginName turns a null name into the text "null", which matches no row
        // unless one was stored with that text.
        return mContext.getContentResolver().update(CONTENT_URI, values, USER_LOGIN_NAME+"=?",new String[]{""+item.loginName});
    }
}
