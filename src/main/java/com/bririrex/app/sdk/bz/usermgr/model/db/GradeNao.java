/*
 * Fetches three server-side lists, namely experience levels, experience rules and privileges, with
 * GET requests that carry the JSON content type and session cookie but no body. Each method reads
 * the status and body, logs them and parses a 200 body into a typed list through
 * JsonUtils.toObjectList and the inherited omapper. On a non-200 status (-3, after
 * ServerUtils.parseErrorCode) or an exception (-1), the data is an empty list rather than null.
 * Callers can therefore iterate the data without a null check, but they must read the code to tell
 * an empty result from a failed one.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import com.github.kevinsawicki.http.HttpRequest;
import com.bririrex.app.sdk.bz.usermgr.model.grade.AddRule;
import com.bririrex.app.sdk.bz.usermgr.model.grade.ExpLevel;
import com.bririrex.app.sdk.bz.usermgr.model.grade.PrivilegeInfo;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.serverapi.ApiUrls;
import app.serverapi.ApiResult;

import app.account.BaseAccountService;
import app.account.ServerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GradeNao extends BaseAccountService {
	
	private static final String TAG="GradeNao";
	
	/**
	 * 查询所有等级信息
	 * @return
	 */
	public ApiResult<List<ExpLevel>> queryAllLevel(){
		HttpRequest request = null;
		String url = ApiUrls.LEVEL_QUERY_ALL_URL;
		request = HttpRequest.get(url);
		request.contentType("application/json");
		request.header("Cookie", getCookie());
		try{
			// No send() is made, so code() itself performs the GET and reads the status.
			int rsp = request.code();
			String rspBody = request.body();
			VLog.v(TAG, String.format("url:%s|rsp:%s|rbody:%s", url,rsp,rspBody));
			if(rsp == 200) { 
				List<ExpLevel> rstList = JsonUtils.toObjectList(omapper, rspBody, ArrayList.class, ExpLevel.class);
				return new ApiResult<>(rstList,0);
			}else {
				ServerUtils.parseErrorCode(rspBody); 
				// An empty immutable list stands in for the data, so callers that try to add to it
				// will get an exception.
				return new ApiResult<>(Collections.emptyList() , -3); 
			}
		}catch(Exception e){
			VLog.e(TAG, e);
			return new ApiResult<>(Collections.emptyList() , -1);
		}
	}

	/**
	 * Same flow as queryAllLevel, but it reads EXP_RULE_QUERY_ALL_URL and maps the array to
	 * AddRule.
	 */
	public ApiResult<List<AddRule>> queryAllExpRule(){
		HttpRequest request = null; 
		String url = ApiUrls.EXP_RULE_QUERY_ALL_URL;
		request = HttpRequest.get(url);
		request.contentType("application/json");
		request.header("Cookie", getCookie());
		try {
			int rsp = request.code();
			String rspBody = request.body();
			VLog.v(TAG, String.format("url:%s|rsp:%s|rbody:%s", url,rsp,rspBody));
			if(rsp == 200){
				List<AddRule> rstList = JsonUtils.toObjectList(omapper, rspBody, ArrayList.class, AddRule.class);
				return new ApiResult<>(rstList, 0);
			}else{ 
				ServerUtils.parseErrorCode(rspBody); 
				return new ApiResult<>(Collections.emptyList() ,-3);
			}
		} catch (Exception e) {
			VLog.e(TAG, e);
			return new ApiResult<>(Collections.emptyList() , -1);
		}
	}
	
	/**
	 * 查询所有特权信息
	 * @return
	 */
	public ApiResult<List<PrivilegeInfo>> queryAllPrivilege(){
		// Same flow again, mapping the PRIVILEGE_QUERY_ALL_URL array to PrivilegeInfo.
		HttpRequest request = null;
		String url = ApiUrls.PRIVILEGE_QUERY_ALL_URL;
		request = HttpRequest.get(url);
		request.contentType("application/json");
		request.header("Cookie", getCookie());
		try{
			int rsp = request.code();
			String rspBody = request.body();
			VLog.v(TAG, String.format("url:%s|rsp:%s|rbody:%s", url,rsp,rspBody));
			if(rsp == 200) { 
				List<PrivilegeInfo> rstList = JsonUtils.toObjectList(omapper, rspBody, ArrayList.class, PrivilegeInfo.class);
				return new ApiResult<>(rstList,0);
			}else {
				ServerUtils.parseErrorCode(rspBody); 
				return new ApiResult<>(Collections.emptyList() , -3); 
			}
		}catch(Exception e){
			VLog.e(TAG, e);
			return new ApiResult<>(Collections.emptyList() , -1);
		}
	}
}
