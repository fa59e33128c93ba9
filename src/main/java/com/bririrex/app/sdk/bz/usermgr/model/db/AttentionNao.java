/*
 * Sends follow and unfollow requests and fetches fan lists, follow lists, a single follow
 * relation, fan and follow counts and recommended users from the server, each as a blocking HTTP
 * call. Each public method takes the same path: it builds a request with a JSON content type and
 * the Cookie from getCookie(), writes a JSON parameter object, reads the status and body, and logs
 * them. It then maps status 200 to code 0 with the parsed data. Any other status gives -3 after
 * the body is handed to ServerUtils.parseErrorCode, and any exception inside the try gives -1.
 * List bodies are mapped through JsonUtils.toObjectList with the inherited omapper, and only a
 * successful add records a statistic count.
 */
package com.bririrex.app.sdk.bz.usermgr.model.db;

import com.github.kevinsawicki.http.HttpRequest;
import com.bririrex.app.sdk.bz.statistic.model.StatisticConstant;
import com.bririrex.app.sdk.bz.statistic.model.StatisticCountInfo;
import com.bririrex.app.sdk.bz.usermgr.model.account.Attention;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.serverapi.ApiUrls;
import app.serverapi.ApiResult;

import app.account.BaseAccountService;
import app.account.ServerUtils;

import app.core.AppServices;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AttentionNao extends BaseAccountService {
	private static final String TAG="AttentionNao";
	
	
	/**
	 * 统计计数
	 */
	private void statisticsAttention(){
		// Builds a count event of the COMMUNITY_ATTENTION kind and hands it to the app-wide
		// countTracker; doAttentionAdd calls this only after a 200, so failed or cancelled follows
		// are never counted.
		StatisticCountInfo statisticInfo = new StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO.COMMUNITY_ATTENTION);
		AppServices.getInstance().countTracker.addStatisticCount(statisticInfo);
	}
	
	/**
	 * 添加关注
	 * @param attentionId
	 * @param byAttentionId
	 * @return
	 */
	public int doAttentionAdd(long attentionId,long byAttentionId){
		// Returns 0 on HTTP 200, -3 on any other status and -1 if writing the params, sending or
		// reading throws.
		HttpRequest request = null;
    	String url = ApiUrls.ATTENTION_ADD_URL;
		// These steps sit outside the try, so an exception from creating the request or from
		// getCookie() reaches the caller instead of becoming -1. Headers are set before send()
		// because writing the body opens the connection.
		request = HttpRequest.get(url);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
    	try {
    		int rsp;
    	 	JSONObject params = new JSONObject();
    	 	// The server receives the keys exactly as written here, so changing their spelling
    	 	// changes the request it sees.
    	 	params.put("atentionId", attentionId);
    	 	params.put("byAttentionId", byAttentionId);
    	 	request.send((CharSequence) params.toString());
    	 	// code() completes the exchange and reads the status, and body() then reads the
    	 	// response text that both branches use.
    	 	rsp = request.code();
    	 	String retMsg = request.body();
    	 	VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url,params.toString(),rsp,retMsg));
    		if(rsp == 200){
				statisticsAttention();
    			return 0;
    		}else{
    			// The body goes to parseErrorCode, but the caller only ever gets -3 here, whatever
    			// the body holds.
    			ServerUtils.parseErrorCode(retMsg); 
    			return -3;
    		}
    	} catch (Exception e) {
    		VLog.e(TAG, e);
    		return -1;
    	}
	}
	
	/**
	 * 取消关注
	 * @param attentionId
	 * @param byAttentionId
	 * @return
	 */
	public int doAttentionCancel(long attentionId,long byAttentionId){
		// Same request shape, parameters and return codes as doAttentionAdd, but a success here
		// records no statistic.
		HttpRequest request = null;
    	String url = ApiUrls.ATTENTION_CANCEL_URL;
		request = HttpRequest.get(url);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
    	try {
    		int rsp;
    	 	JSONObject params = new JSONObject();
    	 	params.put("atentionId", attentionId);
    	 	params.put("byAttentionId", byAttentionId);
    	 	request.send((CharSequence) params.toString());
    	 	rsp = request.code();
    	 	String retMsg = request.body();
    	 	VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url,params.toString(),rsp,retMsg));
    		if(rsp == 200){
    			return 0;
    		}else{
    			ServerUtils.parseErrorCode(retMsg); 
    			return -3;
    		}
    	} catch (Exception e) {
    		VLog.e(TAG, e);
    		return -1;
    	}
	}
	
	/**
	 * 查询粉丝列表
	 * @param userId
	 * @return
	 */
	public ApiResult<List<Attention>> queryAttentonFans(long userId){
		// POSTs only userId and parses a 200 body as a JSON array of Attention. On -3 or -1 the
		// data is null, so callers must check the code before using the list.
		HttpRequest request = null; 
    	String url = ApiUrls.ATTENTION_FANS_LIST_URL;
    	request = HttpRequest.post((CharSequence) url);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
    	try {
    		int rsp;
    	 	JSONObject params = new JSONObject();
    	 	params.put("userId", userId);
    	 	request.send((CharSequence) params.toString());
    	 	rsp = request.code();
    	 	String retMsg = request.body();
    	 	VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url,params.toString(),rsp,retMsg));
    		if(rsp == 200){
    			// A body that fails to parse throws inside the try, so a 200 with bad JSON comes
    			// back as -1, not -3.
    			List<Attention> rstList = JsonUtils.toObjectList(omapper, retMsg, ArrayList.class, Attention.class);
    			return new ApiResult<>(rstList, 0);
    		}else{
    			ServerUtils.parseErrorCode(retMsg);
    			return new ApiResult<>(null, -3);
    		}
    	} catch (Exception e) {
    		VLog.e(TAG, e);
    		return new ApiResult<>(null, -1);
    	}
	}
	
	/**
	 * Paged variant that adds page_num and page_size unchecked. For example, pageNum 2 and
	 * pageSize 20 send {"userId":…,"page_num":2,"page_size":20}, and the server decides what
	 * out-of-range values return.
	 */
	public ApiResult<List<Attention>> queryAttentonFans(long userId, int pageNum, int pageSize){
		HttpRequest request = null; 
    	String url = ApiUrls.ATTENTION_FANS_LIST_URL;
    	request = HttpRequest.post((CharSequence) url);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
    	try {
    		int rsp;
    	 	JSONObject params = new JSONObject();
    	 	params.put("userId", userId);
    	 	params.put("page_num", pageNum);
    	 	params.put("page_size", pageSize);
    	 	request.send((CharSequence) params.toString());
    	 	rsp = request.code();
    	 	String retMsg = request.body();
    	 	VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url,params.toString(),rsp,retMsg));
    	 	if(rsp == 200){
    			List<Attention> rstList = JsonUtils.toObjectList(omapper, retMsg, ArrayList.class, Attention.class);
    			return new ApiResult<>(rstList, 0);
    		}else{
    			ServerUtils.parseErrorCode(retMsg);
    			return new ApiResult<>(null, -3);
    		}
    	} catch (Exception e) {
    		VLog.e(TAG, e);
    		return new ApiResult<>(null, -1);
    	}
	}
	
	/**
	 * 查询关注列表
	 * @param userId
	 * @return
	 */
	public ApiResult<List<Attention>> queryAttentonFollow(long userId){
		// Same flow as queryAttentonFans(long) but against ATTENTION_FOLLOW_LIST_URL.
		HttpRequest request = null; 
    	String url = ApiUrls.ATTENTION_FOLLOW_LIST_URL;
    	request = HttpRequest.post((CharSequence) url);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
    	try {
    		int rsp;
    	 	JSONObject params = new JSONObject();
    	 	params.put("userId", userId);
    	 	request.send((CharSequence) params.toString());
    	 	rsp = request.code();
    	 	String retMsg = request.body();
    	 	VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url,params.toString(),rsp,retMsg));
    		if(rsp == 200){
    			List<Attention> rstList = JsonUtils.toObjectList(omapper, retMsg, ArrayList.class, Attention.class);
    			return new ApiResult<>(rstList, 0);
    		}else{
    			ServerUtils.parseErrorCode(retMsg);
    			return new ApiResult<>(null, -3);
    		}
    	} catch (Exception e) {
    		VLog.e(TAG, e);
    		return new ApiResult<>(null, -1);
    	}
	}
	
	/**
	 * Paged follow list using the same page_num and page_size keys as the paged fan query.
	 */
	public ApiResult<List<Attention>> queryAttentonFollow(long userId, int pageNum, int pageSize){
		HttpRequest request = null; 
    	String url = ApiUrls.ATTENTION_FOLLOW_LIST_URL;
    	request = HttpRequest.post((CharSequence) url);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
    	try {
    		int rsp;
    	 	JSONObject params = new JSONObject();
    	 	params.put("userId", userId);
    	 	params.put("page_num", pageNum);
    	 	params.put("page_size", pageSize);
    	 	request.send((CharSequence) params.toString());
    	 	rsp = request.code();
    	 	String retMsg = request.body();
    	 	VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url,params.toString(),rsp,retMsg));
    		if(rsp == 200){
    			List<Attention> rstList = JsonUtils.toObjectList(omapper, retMsg, ArrayList.class, Attention.class);
    			return new ApiResult<>(rstList, 0);
    		}else{
    			ServerUtils.parseErrorCode(retMsg);
    			return new ApiResult<>(null, -3);
    		}
    	} catch (Exception e) {
    		VLog.e(TAG, e);
    		return new ApiResult<>(null, -1);
    	}
	}
	
	/**
	 * 查询关注信息
	 * @param attentionId
	 * @param byAttentionId
	 * @return
	 */
	public ApiResult<Attention> queryAttentonInfo(long attentionId,long byAttentionId){
		// The server answers with an array even for one relation, so the body is parsed as a list
		// and only its first element is kept.
		HttpRequest request = null; 
    	String url = ApiUrls.ATTENTION_INFO_URL;
    	request = HttpRequest.post((CharSequence) url);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
    	try {
    		int rsp;
    	 	JSONObject params = new JSONObject();
    	 	params.put("atentionId", attentionId);
    	 	params.put("byAttentionId", byAttentionId);
    	 	request.send((CharSequence) params.toString());
    	 	rsp = request.code();
    	 	String retMsg = request.body();
    	 	VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url,params.toString(),rsp,retMsg));
    		if(rsp == 200){
    			List<Attention> objList =  JsonUtils.toObjectList(omapper, retMsg, ArrayList.class, Attention.class);
    			// An empty array yields code 0 with null data, so a null result does not by itself
    			// mean failure.
    			Attention rst = objList.size() > 0 ? objList.get(0):null;
    			return new ApiResult<>(rst, 0);
    		}else{
    			ServerUtils.parseErrorCode(retMsg); 
    			return new ApiResult<>(null, -3);
    		}
    	} catch (Exception e) {
    		VLog.e(TAG, e);
    		return new ApiResult<>(null, -1);
    	}
	}
	
	/**
	 * 查询 粉丝和收藏的 数量
	 * @return 0: 粉丝数量  1:收藏数量
	 */
	public ApiResult<int[]> queryAttentonNums(long userId){
		// Returns a two-element array rather than objects, read straight from a JSON object body.
		HttpRequest request = null; 
    	String url = ApiUrls.ATTENTION_NUMS_URL;
    	request = HttpRequest.post((CharSequence) url);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
    	try {
    		int rsp;
    	 	JSONObject params = new JSONObject();
    	 	params.put("userId",userId);
    	 	request.send((CharSequence) params.toString());
    	 	rsp = request.code();
    	 	String retMsg = request.body();
    	 	VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url,params.toString(),rsp,retMsg));
    		if(rsp == 200){
    			// Index 0 comes from "fans" and index 1 from "attention". optInt gives 0 for a
    			// missing or non-numeric key, so a body of {"fans":5} yields [5, 0].
    			int[] rst = new int[2];
    			JSONObject obj = new JSONObject(retMsg);
    			rst[0] = obj.optInt("fans");
    			rst[1] = obj.optInt("attention");
    			VLog.v(TAG, "rst[0]="+rst[0]+",rst[1]="+rst[1]);
    			return new ApiResult<>(rst, 0);
    		}else{
    			ServerUtils.parseErrorCode(retMsg); 
    			return new ApiResult<>(null, -3);
    		}
    	} catch (Exception e) {
    		VLog.e(TAG, e);
    		return new ApiResult<>(null, -1);
    	}
	}
	
	/**
	 * 查询推荐列表
	 * @return
	 */
	public ApiResult<List<User>> queryAttentonRecommendList(long userId){
		// Same flow as the other list queries, but the array is mapped to User objects rather than
		// Attention.
		HttpRequest request = null; 
    	String url = ApiUrls.ATTENTION_RECOMMEND_LIST_URL;
    	request = HttpRequest.post((CharSequence) url);
    	request.contentType("application/json");
    	request.header("Cookie", getCookie());
    	try {
    		int rsp;
    	 	JSONObject params = new JSONObject();
    	 	params.put("userId", userId);
    	 	request.send((CharSequence) params.toString());
    	 	rsp = request.code();
    	 	String retMsg = request.body();
    	 	VLog.v(TAG, String.format("url:%s|param:%s|rsp:%s|rbody:%s", url,params.toString(),rsp,retMsg));
    		if(rsp == 200){
    			List<User> rstList = JsonUtils.toObjectList(omapper, retMsg, ArrayList.class, User.class);
    			return new ApiResult<>(rstList, 0);
    		}else{
    			ServerUtils.parseErrorCode(retMsg);
    			return new ApiResult<>(null, -3);
    		}
    	} catch (Exception e) {
    		VLog.e(TAG, e);
    		return new ApiResult<>(null, -1);
    	}
	}
}
