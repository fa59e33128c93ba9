package app.account;

import app.core.AppServices;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

public class ServerUtils{
    public static int parseErrorCode(String body){
        return parseErrorCode(body, false);
    }
    
    /**
     * slient 为 true 时，session 失效不自动重新登录
     * @param body
     * @param slient
     * @return
     */
    public static int parseErrorCode(String body, boolean slient) {
        if(StringUtils.isEmpty(body)){
            return 7340032;
        }
        int errorCode = 7340032;
        try {
            JSONObject jObj = new JSONObject(body);
            errorCode = jObj.getInt("error_code");
            VLog.v("ServerUtils", "[ERR]"+jObj.toString());
            
            User currentUser = AppServices.getInstance().accountService.getCurrentUser();
            if(65545 == errorCode && currentUser != null && currentUser.isLogon && currentUser.status != 4) {
                AppServices.getInstance().accountService.queryUserInfo(currentUser);
                AppServices.getInstance().accountService.userDao.update(currentUser);
            }
            
            if(errorCode == 629144 && !slient && currentUser!= null &&!currentUser.isManualLogout){
                if(currentUser.sessionOutNum++ > 5 ){
                    currentUser.sessionOutNum = 0;
                    VLog.e("ServerUtils", "------Must repair---------");
                    VLog.e("ServerUtils", "userMgr.logonServer() continuous sessionOutNum " + currentUser.sessionOutNum + ", please check server some wrong!");
                    return 7340032;
                }
                AppServices.getInstance().accountService.logon(currentUser);
            }
            
        } catch (Exception e) {
            VLog.e("ServerUtils", e);
        }
        return errorCode;
    }
}
