package app.account;

import android.content.Context;

import app.core.AppConfig;
import app.core.AppServices;
import app.device3.PhoneManager;
import app.feedback2.FeedbackService;
import app.http.HttpRequest;
import app.http.listener.RequestListener2;
import app.serverapi.ApiUrls;
import app.serverapi.ServerApiConfig;
import app.service.BaseService;
import app.service.MsgListener;
import app.track2.CameraGpsUploader;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.bririrex.app.sdk.bz.usermgr.model.account.BindAccount;
import com.bririrex.app.sdk.bz.usermgr.model.account.Designation;
import com.bririrex.app.sdk.bz.usermgr.model.account.Points;
import com.bririrex.app.sdk.bz.usermgr.model.account.Role;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.db.AttentionNao;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserPointNao;
import com.bririrex.app.sdk.bz.usermgr.model.grade.GradeInfo;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.VLog;
import com.bririrex.app.sdk.utils.VRunnable;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import core.MsgIds;

public class AccountService extends BaseService implements MsgListener{
	public List<Integer> types;
	private ObjectMapper objectMapper;
	
	public String cookie = "";
	public HashMap<String, List<String>> cookieMap;
	
	public UserDao userDao;
	private User currentUser;
	private boolean autoLogonRunning = false;
	private Object lock ;
	private static long refreshInterval = 60;
	private static long sessionTimeout = 1000 * 60 * 3;
	private boolean logonInProgress = false;
	
	public CameraGpsUploader gpsUploader;
	public GradeService gradeService;
	
	private PhoneManager phoneManager;
	private FeedbackService feedbackService;
	
	public AccountService(Context context) {
        super(context);
		gpsUploader = new CameraGpsUploader(context, this);
		gradeService = new GradeService(context, this);
		new AccountHelper(context);
    }
	
	private void initTypes() {
		types.add(1);
		types.add(2);
	}
	
	private void parsePoints(JSONObject jsonObj, User user) {
		Points p = new Points();
		p.id = jsonObj.optLong("id");
		p.totalPoints = jsonObj.optInt("totalPoints");
		p.lastSyncPoints = jsonObj.optInt("lastSyncPoints");
		p.lastWeekPoints = jsonObj.optInt("lastWeekPoints");
		p.curWeekPoints = jsonObj.optInt("curWeekPoints");
		p.curWeekSort = jsonObj.optInt("curWeekSort");
		user.point = p;
	}
	
	private synchronized void autoLogon() {
		if (logonInProgress) {
			return;
		}
		if (currentUser == null){
			currentUser = new User();
			currentUser.loginName = AppConfig.loginName;
			currentUser.plainPassword = "123456";
		}
		if (autoLogonRunning || currentUser.isLogon) {
			return;
		}

		autoLogonRunning = true;
		new VRunnable("doAutoLogon()") {
			@Override
			protected void onEnd() {
				autoLogonRunning = false;
			}

			@Override
			public void vrun() {
				logonQuietly(currentUser);
				if(AppConfig.productType == AppConfig.ProductType.Custom_jac_app){
				    AppServices.getInstance().updateManager.checkVersion(true);
				}
			}
		}.start();
	}
	
	private void registerSessionListener(){
	    List<String> apiPres = new ArrayList<String>();
        apiPres.add(ServerApiConfig.apiHttpPre);
        apiPres.add(ServerApiConfig.apiHttpsPre);
        HttpRequest.addListener(new RequestListener2(apiPres){
            boolean isFetching = false;
            
            @Override
            public void onSuccess(int httpCode, String url, String params, int serverCode,
                    HttpURLConnection conn) {
                boolean bl = httpCode == 200 && !isFetching && currentUser != null
                    && !currentUser.isManualLogout && !ApiUrls.logonUrl.equals(url)
                    && !ApiUrls.sessionUrl.equals(url);
                if (!bl) {
                    return;
                }
                //是不是重新(登录)更新的session
                String cookie = conn.getRequestProperty("Cookie");
                if (!(AccountService.this.cookie != null && AccountService.this.cookie.equals(cookie))) {
                    return;
                }
                
                // 设置最后请求成功时间，防止不必要的重试
                currentUser.lastSessionRefreshData = System.currentTimeMillis();
            }
            
            @Override
            public void onFailure(int httpCode, String url, String params) {
                boolean bl = !isFetching && currentUser != null && !currentUser.isManualLogout
                    && !ApiUrls.logonUrl.equals(url) && !ApiUrls.sessionUrl.equals(url);
                if (!bl) {
                    return;
                }
                long curTime = System.currentTimeMillis();
                bl = curTime - currentUser.lastSessionRefreshData <  sessionTimeout - 15 * 1000L;
                if(bl){
                    return;
                }
                bl = !phoneManager.statManager.isInternetConnected();
                if (bl) {
                    return;
                }
                isFetching = true;
                try {
                    logon(currentUser);
                } catch (Exception e) {
                    VLog.e("AccountService", e);
                } finally {
                    isFetching = false;
                }
            }
            
            @Override
            public void onFinish(int httpCode, String url, String params, String methodName) {
            }
        });
	}

	@Override
	public void createSample() {
		
		List<User> users = userDao.queryAll();
		if(users != null && users.size() > 0){
			currentUser = users.get(0);
			currentUser.isLogon = false;
		}
		
		gpsUploader.createSample();
		gradeService.createSample();
		
        initTypes();
        autoLogon();
        registerSessionListener();
	}
	
	/**
	 * 查询用户信息,仅从服务器获取
	 * @throws Exception 
	 */
	public User queryUserInfo(User user) throws Exception {
		String url = String.format(ApiUrls.queryUserUrl, user.id);
		HttpRequest request = HttpRequest.get(url);
		request.contentType("application/json");
		request.header("Cookie", cookie);
		int code = request.code();
		String body = request.body();
		VLog.v("AccountService", String.format("url:%s|param:%s|rsp:%s", ApiUrls.queryUserUrl, user.id, code));
		
		if(code != 200) {
			ServerUtils.parseErrorCode(body);
			throw new Exception("queryUser info failed");
		}
		
		try {
			JSONObject jsonObj = new JSONObject(body);
			
			user.nickName = StringUtils.removeNull(jsonObj.optString("name"));
			user.loginName = StringUtils.removeNull(jsonObj.optString("loginName"));
			user.location = StringUtils.removeNull(jsonObj.optString("location"));
			user.sex = jsonObj.optInt("sex");
			user.phoneNo = StringUtils.removeNull(jsonObj.optString("phoneNo"));
			user.temporaryContact = StringUtils.removeNull(jsonObj.optString("temporaryContact"));
			user.des = StringUtils.removeNull(jsonObj.optString("des"));
			user.coverPath = StringUtils.removeNull(jsonObj.optString("coverPath"));
			user.backgroundPath = StringUtils.removeNull(jsonObj.optString("backgroundPath"));
			user.lastLoginDate = jsonObj.optLong("lastLoginDate", System.currentTimeMillis());
			user.points = jsonObj.optInt("points");
			user.fromWhere = jsonObj.optInt("fromWhere");
			user.loginDays = jsonObj.optInt("loginDays");
			user.status = jsonObj.optInt("status");
			user.lockTime = jsonObj.optLong("lockTime");
			
			if (jsonObj.has("bindAccount")) {
				JSONObject temp = jsonObj.getJSONObject("bindAccount");
				BindAccount bindAccount = objectMapper.readValue(temp.toString(), BindAccount.class);
				user.bindAccount = bindAccount;
			}
			
			JSONArray designationArr = jsonObj.optJSONArray("designation");
			if (designationArr != null && designationArr.length() > 0) {
				List<Designation> list = new ArrayList<Designation>();
				JSONObject temp = null;
				for (int i = 0; i < designationArr.length(); i++) {
					temp = designationArr.getJSONObject(i);
					Designation designation = new Designation();
					designation.id = temp.optInt("id", -1);
					designation.type = temp.optInt("type", -1);
					designation.des = temp.optString("des");
					list.add(designation);
				}
				user.designation = list;
			}
			
			user.cloudName = jsonObj.optString("cloudName");
			user.cloudPassword = jsonObj.optString("cloudPassword");
			
			JSONArray userRolesArr = jsonObj.optJSONArray("roles");
			if (userRolesArr != null && userRolesArr.length() > 0) {
				Set<Role> roles = new HashSet<Role>();
				JSONObject temp = null;
				for (int i = 0; i < userRolesArr.length(); i++) {
					temp = userRolesArr.getJSONObject(i);
					Role role = new Role();
					role.id = temp.optLong("id", -1L);
					role.role = temp.optString("role");
					role.roleDes = temp.optString("roleDes");
					roles.add(role);
				}
				user.roles = roles;
			}
			
			// points
			JSONObject pointsObj = jsonObj.optJSONObject("pointsObj");
			parsePoints(pointsObj, user);

            try{
                if (jsonObj.has("grade")) {
                    JSONObject temp = jsonObj.optJSONObject("grade");
                    if (temp != null) {
                        GradeInfo grade = objectMapper.readValue(temp.toString(), GradeInfo.class);
                        user.grade = grade;
                    }
                }
            }catch(Exception e){
                VLog.e("AccountService", e);
            }
			
		} catch (Exception e) {
			VLog.e("AccountService", e);
		}
		
		return user;
	}

    @Override
    public void onStart3() {
        new VRunnable("StorageService_initData") {
            @Override
            public void vrun() {
                gpsUploader.onStart3();
            }
        }.start();
        new VRunnable("GradeService_initData") {
            @Override
            public void vrun() {
                gradeService.onStart3();
            }
        }.start();
    }

    @Override
    public void onRelease() {
        phoneManager = AppServices.getInstance().phoneManager;
        feedbackService = AppServices.getInstance().feedbackService;
        lock = new Object();
        objectMapper = JsonUtils.getObjectMapper();
        cookieMap = new HashMap<String,List<String>>();
        types = new ArrayList<Integer>();
		userDao = new UserDao(context);
        new UserPointNao();
        new AttentionNao();
        
        phoneManager.addListener(MsgIds.PHONE_INTERNET_CONNECTED, this);

        gpsUploader.onRelease();
        gradeService.onRelease();
	}

	public long getRefreshInterval(){
		return refreshInterval;
	}

	public User getCurrentUser(){
		return currentUser;
	}
	
	public boolean isLogon() {
		return (currentUser != null && currentUser.isLogon);
	}

	public String getLockMessage(){
		String msg = "";
		long late = currentUser.lockTime-System.currentTimeMillis();
		if(late >0){
			msg = TimeUtils.formatFull(currentUser.lockTime, true);
		}
		return msg;
	}

	public boolean isAccountLocked(){
		if(!isLogon()){
			return false;
		}
		if(currentUser.status == 4){
			if(currentUser.lockTime == 0){
				return false;
			}
			long late = currentUser.lockTime-System.currentTimeMillis();
			if(late >0){
				VLog.v("AccountService", "user.lockTime="+currentUser.lockTime);
				return true;
			}else{
				currentUser.status=0;
				currentUser.lockTime = 0;
				userDao.update(currentUser);
			}
		}
		return false;
	}
	
	public int logonQuietly(User user) {
		int result;
		try {
			logonInProgress = true;
			result = logon(user);
		} finally {
			logonInProgress = false;
		}
		return result;
	}
	
	public int logon(User user){
	    if(AppConfig.productType == AppConfig.ProductType.Custom_jac_app){
	        return 0;
	    }
		synchronized(lock){
			try{
				// 登录成功，更新cookie，否则不更新，下次会自动重试
	            String url = ApiUrls.logonUrl;
	            HttpRequest request = HttpRequest.post(url);
	            request.contentType("application/x-www-form-urlencoded");
	            Map<String,String> fields = new HashMap<String, String>();
	            fields.put("username", user.loginName);
	            fields.put("password", user.plainPassword);
	            fields.put("pcode", "0x100A");
	            fields.put("client", "app");
	            fields.put("from", "6");
	            request.form(fields);
	            
	            int code = request.code();
	            String body = request.body();
	            VLog.v("AccountService", String.format("url:%s|param:%s|rsp:%s", url, user.loginName, code));
	            if(code != 200) {
	                return 0;
	            }
	            
	            try{
	                JSONObject jobj = new JSONObject(body);
                    int errorCode = jobj.optInt("error_code");
                    if(errorCode == 0) {
                        jobj = new JSONObject(jobj.optString("error_info"));
                        sessionTimeout = Integer.valueOf(jobj.getString("session_timeout")) * 1000;
                        cookie = "JSESSIONID=" + jobj.optString("session");
                        currentUser = user;
                        user.id = jobj.optInt("user_id");
                        currentUser.serverUserId = user.id;
                        currentUser.isLogon = true;
                        currentUser.isManualLogout = false;
                        currentUser.lastSessionRefreshData = System.currentTimeMillis();
                        
                        User tmp = userDao.queryByLoginName(currentUser.loginName);
                        if(tmp != null) {
                            tmp.lastLoginDate = currentUser.lastLoginDate;
                            tmp.isManualLogout = currentUser.isManualLogout;
                            tmp.plainPassword = currentUser.plainPassword;
                            userDao.update(tmp);
                            currentUser.localCoverPath = tmp.localCoverPath;
                        }else {
                            userDao.insert(currentUser);
                        }
                        AppServices.getInstance().updateManager.checkVersion(true);
                        dispatchMessage(655361, currentUser);
                        return 0;
                    }else {
                        return 65541;
                    }
                } catch (Exception e) {
                    VLog.e("AccountService", e);
                    return 7340032;
                }
            }catch(Exception e){
                VLog.e("AccountService", e);
                return 7340032;
            }
			
		}
	}

	@Override
	public boolean msgArrival(int what, Object msgData) {
		//网络联通后执行登录操作
	    boolean ret = false;
	    if(what == MsgIds.PHONE_INTERNET_CONNECTED && !logonInProgress){
            //网络恢复后，延时2秒尝试
            AppServices.getInstance().handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    autoLogon();
                }
            }, 2 * 1000);
        }
        return ret;
	}
	
	/**
	 * 检测cookie是否有登录准备就绪，具备同步资源的条件
	 */
	public boolean isOnlineReady() {
	    return (currentUser != null && currentUser.isLogon && phoneManager.statManager.isInternetConnected() && (gpsUploader.hasNewMessages() || feedbackService.hasNewMessages()));
	}
}
