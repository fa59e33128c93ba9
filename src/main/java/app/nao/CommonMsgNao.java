package app.nao;

import com.bririrex.app.sdk.bz.paiyouq.model.CommonMsg;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import app.account.BaseAccountService;
import app.account.ServerUtils;
import app.serverapi.ApiUrls;
import f2.a_2;

/**
 * 通用消息接口
 */
public class CommonMsgNao extends BaseAccountService {
  
    /**
     * Returns 0 only on HTTP 200. Any other status passes request.d() to
     * ServerUtils.parseErrorCode and returns -1, and any exception also returns -1.
     */
    public int sendCommonMsg(CommonMsg commonMsg) {
        String url = ApiUrls.sendCommonMsgUrl;
        a_2 request = a_2.c(url);
        request.e("application/json");
        request.c("Cookie", getCookie());
        try {
            // commonMsg is serialized with omapper; if serialization fails, the catch returns -1.
            String param = omapper.writeValueAsString(commonMsg);
            request.d((CharSequence) param);
            int rsp = request.m();
            VLog.v("CommonMsgNao", String.format("url:%s|param:%s|rsp:%s", url,param, rsp));
            if (rsp != HttpURLConnection.HTTP_OK) {
                ServerUtils.parseErrorCode(request.d());
                return -1;
            }
            return 0;
        } catch (Exception e) {
            VLog.e("CommonMsgNao", e);
            return -1;
        }
    }
    
    /**
     * Returns the parsed list only on HTTP 200. Any other status or any exception returns null, so
     * callers must check for null before using the result.
     */
    public List<CommonMsg> listCommonMsgs() {
        String url = ApiUrls.listCommonMsgUrl;
        a_2 request = a_2.a(String.format(url));
        request.e("application/json");
        request.c("Cookie", getCookie());
        
        try {
            int rsp = request.m();
            String retStr = request.d();
            VLog.v("CommonMsgNao", String.format("url:%s|rsp:%s|rbody:%s", url, rsp, retStr));
            if (rsp == HttpURLConnection.HTTP_OK) {
                return JsonUtils.toObjectList(omapper, retStr, ArrayList.class, CommonMsg.class);
            }
            return null;
        } catch (Exception e) {
            VLog.e("CommonMsgNao", e);
            return null;
        }
    }
}
