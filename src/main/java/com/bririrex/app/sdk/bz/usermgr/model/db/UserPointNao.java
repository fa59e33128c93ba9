/*
 * Fetches a points ranking from the server and turns the JSON reply into Points objects, each with
 * an optional nested User. The type argument chooses between the total and current-week endpoints,
 * and the request carries the account cookie from BaseAccountService.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.serverapi.ApiUrls;

import app.account.BaseAccountService;
import app.account.ServerUtils;

import errors.ValueException;

import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户积分服务
 */
public class UserPointNao extends BaseAccountService {
	/**
	 * Log tag for the request trace and error logging below.
	 */
	private final static String 	TAG= "PointNao";
    /** 总积分 */
	public final static int TOTAL_POINTS = 1;
    /** 本周积分 */
	public final static int CUR_WEEK_POINTS = 2;

	/**
	 * 查询积分排行
	 */
	public List<Points> queryTopPoint(int num, int type) throws ValueException {
        // Any type other than CUR_WEEK_POINTS, including unknown values, falls through to the
        // total-points URL.
        String url = ApiUrls.totalPoints;
        if(type == CUR_WEEK_POINTS){
            url = ApiUrls.curWeekPoints;
        }
        // num fills the format placeholder in the chosen URL template and is also used below as
        // the initial list capacity.
        String realUrl = String.format(url,num);
		HttpRequest request = HttpRequest.get(realUrl);
        request.contentType("application/json");
        // The cookie from the base service is sent so the server can associate the request with
        // the current session.
        request.header("Cookie", getCookie());
		try {
			// Calling code() sends the request and waits for the status; body() then reads the
			// reply text.
			int rscode = request.code();
			String response = request.body();
            VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s",realUrl,"",rscode,response));
			if (rscode == 200) {
                // num only sets the starting capacity; the list holds as many entries as the
                // server returns.
                List<Points> result = new ArrayList<Points>(num);
                // A 200 reply with an empty body gives an empty list, not null.
                if(StringUtils.isEmpty(response)){
                    return result;
                }
                JSONArray jsonArr = new JSONArray(response);
                for (int i = 0; i < jsonArr.length(); i++) {
                    // Each array element must be a JSON object, and a missing numeric key makes
                    // getLong or getInt throw. Either failure leaves the try block and ends up as
                    // a ValueException.
                    JSONObject jsonObj = (JSONObject)jsonArr.get(i);
                    Points item = new Points();
                    item.id = jsonObj.getLong("id");
                    item.totalPoints = jsonObj.getInt("totalPoints");
                    item.lastSyncPoints = jsonObj.getInt("lastSyncPoints");
                    item.lastWeekPoints = jsonObj.getInt("lastWeekPoints");
                    item.curWeekPoints = jsonObj.getInt("curWeekPoints");
                    item.curWeekSort = jsonObj.getInt("curWeekSort");
                    item.curWeekSort = jsonObj.getInt("curWeekSort");
                    // optJSONObject returns null when there is no user object, so the entry is
                    // kept with item.user unset.
                    JSONObject userObj = jsonObj.optJSONObject("user");
                    if(userObj != null){
                        User user = new User();
                        user.id = userObj.getLong("id");
                        user.nickName = userObj.getString("name");
                        user.loginName = userObj.getString("loginName");
                        user.coverPath = userObj.getString("coverPath");
                        item.user = user;
                    }
                    result.add(item);
                }
                return result;
			} else {
				// On any status other than 200, the reply body is handed to
				// ServerUtils.parseErrorCode. If that call throws, the catch below wraps the
				// exception.
				ServerUtils.parseErrorCode(response);
			}
		} catch (Exception e) {
            VLog.e(TAG, e);
            // Every exception raised in the try block is logged and rethrown wrapped in
            // ValueException, so callers see a single checked type.
            throw new ValueException(e);
		}
        // Reached only when the status is not 200 and parseErrorCode returns without throwing; the
        // caller then gets null instead of a list.
        return null;
	}
}
