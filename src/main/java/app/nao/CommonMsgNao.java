/*
 * Sends and lists common messages over HTTP with the HttpRequest library, attaching the cookie
 * from the inherited getCookie to each request. Sending writes the message as JSON with the
 * inherited omapper in a PUT body; listing issues a GET and maps the JSON reply back into
 * CommonMsg objects. Both log through VLog and return a sentinel value instead of throwing.
 */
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
import com.github.kevinsawicki.http.HttpRequest;

/**
 * 通用消息接口
 */
public class CommonMsgNao extends BaseAccountService {
  
    /**
     * Returns 0 only on HTTP 200. Any other status passes request.body() to
     * ServerUtils.parseErrorCode and returns -1, and any exception also returns -1.
     */
    public int sendCommonMsg(CommonMsg commonMsg) {
        String url = ApiUrls.sendCommonMsgUrl;
        HttpRequest request = HttpRequest.put(url);
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            String param = omapper.writeValueAsString(commonMsg);
            request.send(param);
            int rsp = request.code();
            VLog.v("CommonMsgNao", String.format("url:%s|param:%s|rsp:%s", url,param, rsp));
            if (rsp != HttpURLConnection.HTTP_OK) {
                ServerUtils.parseErrorCode(request.body());
                return -1;
            }
            return 0;
        } catch (Exception e) {
            VLog.e("CommonMsgNao", e);
            return -1;
        }
    }
    
    public List<CommonMsg> listCommonMsgs() {
        String url = ApiUrls.listCommonMsgUrl;
        HttpRequest request = HttpRequest.get(String.format(url));
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        
        try {
            // HttpRequest opens the connection lazily, so code() is where the GET is actually
            // performed and where network errors surface into the catch below.
            int rsp = request.code();
            String retStr = request.body();
            VLog.v("CommonMsgNao", String.format("url:%s|rsp:%s|rbody:%s", url, rsp, retStr));
            if (rsp == HttpURLConnection.HTTP_OK) {
                // The body is parsed as a JSON array, and JsonUtils builds an ArrayList of
                // CommonMsg with the shared omapper.
                return JsonUtils.toObjectList(omapper, retStr, ArrayList.class, CommonMsg.class);
            }
            // A non-200 status yields null rather than an empty list, and here the body is not
            // handed to ServerUtils.parseErrorCode.
            return null;
        } catch (Exception e) {
            VLog.e("CommonMsgNao", e);
            return null;
        }
    }
}
