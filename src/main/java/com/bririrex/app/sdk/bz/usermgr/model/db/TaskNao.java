/*
 * Talks to the task endpoints: it reads a task rule list, reads the signed-in account's task
 * progress and reports a finished task. It follows the same request pattern as the other account
 * services, returning 0 on 200, -3 on any other status after ServerUtils.parseErrorCode, and -1 on
 * an exception inside the try. queryAllUserTask builds a TaskInfo by hand from top-level fields
 * and two nested arrays, and completeTask sends a generated "encrypt" value alongside the task
 * code.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import com.github.kevinsawicki.http.HttpRequest;
import com.bririrex.app.sdk.bz.usermgr.model.grade.AddRule;
import com.bririrex.app.sdk.bz.usermgr.model.task.TaskInfo;
import com.bririrex.app.sdk.bz.usermgr.model.task.TaskProgress;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.serverapi.ApiUrls;
import app.serverapi.ApiResult;

import app.account.BaseAccountService;
import app.account.ServerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;

/**
 * 任务进度、规则网络请求
 */
public class TaskNao extends BaseAccountService {
	
	private static final String TAG="TaskNao";

	/**
	 * 查询所用规则（所有任务）
	 * @return
	 */
	public ApiResult<List<AddRule>> queryAllTaskRule(){
		HttpRequest request = null;
		// The URL format's placeholder is filled with the fixed string "1".
		String url = String.format(ApiUrls.TASK_RULE_QUERY_FORMAT_URL,"1");
		request = HttpRequest.get(url);
		request.contentType("application/json");
		request.header("Cookie", getCookie());
		try{
			int rsp = request.code();
			String rspBody = request.body();
			VLog.v(TAG, String.format("url:%s|rsp:%s|rbody:%s", url,rsp,rspBody));
			if(rsp == 200) {
				List<AddRule> rstList = JsonUtils.toObjectList(omapper, rspBody, ArrayList.class,AddRule.class);
				return new ApiResult<>(rstList,0);
			}else{
				ServerUtils.parseErrorCode(rspBody); 
				// Unlike the level queries, failure here gives null data, so callers must
				// null-check.
				return new ApiResult<>(null , -3);
			}
		}catch(Exception e){
			VLog.e(TAG, e);
			return new ApiResult<>(null , -1);
		}
	}
	
	/**
	 * 查询个人账号任务完成的进度
	 * @return
	 */
	public ApiResult<TaskInfo> queryAllUserTask(){
		HttpRequest request = null;
		String url = ApiUrls.USER_TASK_QUERY_URL;
		request = HttpRequest.get(url);
		request.contentType("application/json");
		request.header("Cookie", getCookie());
		// Declared outside the try so that the catch block can return whatever has been built so
		// far.
		TaskInfo rstTask = null;
		try{
			int rsp = request.code();
			String rspBody = request.body();
			VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url,"",rsp,rspBody)); 
			if(rsp == 200) {
				JSONObject jObject = new JSONObject(rspBody);
				rstTask = new TaskInfo();
				// optInt gives 0 for any missing field, so an empty object body yields a TaskInfo
				// with zero ids, days and gold.
				rstTask.id = jObject.optInt("id");
				rstTask.loginDays = jObject.optInt("loginDays");
				rstTask.userId = jObject.optInt("userId");
				rstTask.gold = jObject.optInt("gold");
				//普通
				String task = jObject.optString("task");
				// optString gives "" when "task" is absent, and the parse is made on that text.
				// Any parse failure jumps to the catch.
				rstTask.normalTasks = JsonUtils.toObjectList(omapper, task, ArrayList.class, TaskProgress.class);
				//唯一性
				String uniqueTask = jObject.optString("uniqueTask");
				rstTask.uniqueTask = JsonUtils.toObjectList(omapper, uniqueTask, ArrayList.class, TaskProgress.class);
				return new ApiResult<>(rstTask, 0);
			}else{
				ServerUtils.parseErrorCode(rspBody); 
				return new ApiResult<>(null , -3);
			}
		}catch(Exception e){
			VLog.e(TAG, e);
			// If parsing throws after rstTask is created, this -1 result carries a partly filled
			// TaskInfo; if it throws earlier, the data is null. Callers should trust the data only
			// when the code is 0.
			return new ApiResult<>(rstTask , -1);
		}
	}
	
	/**
	 * 完成任务
	 * @param code
	 * @return
	 */
	public int completeTask(int code){
		HttpRequest request = null;
		String url = ApiUrls.TASK_COMPLETE_URL;
		request = HttpRequest.post((CharSequence) url);
		request.contentType("application/json");
		request.header("Cookie", getCookie());
		Random random = new Random();
		// nextInt(90) gives 0–89, and adding 10 makes 10–99, always two digits. The int sum is
		// made before the string conversion because + runs left to right, so a draw of 0 gives
		// "10" and 89 gives "99".
		String ran = random.nextInt(90)+10+"";
		//encrypt字段：两位随机数 + 当前时间戳 + 同一随机数
		String errand = ran + System.currentTimeMillis() + ran;
		try{
			int rsp;
			JSONObject params = new JSONObject();
			params.put("code", code);
			// The generated value is sent under the key "encrypt" next to the task code, and it is
			// built anew on each call.
			params.put("encrypt", errand); 
			request.send((CharSequence) params.toString());
			rsp = request.code();
			String retMsg = request.body();
			VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url,params.toString(),rsp,retMsg)); 
			if(rsp == 200) { 
				return 0;
			}else {
				ServerUtils.parseErrorCode(retMsg); 
				return -3; 
			}
		}catch(Exception e){
			VLog.e(TAG, e);
			return -1;
		}
	}
}
