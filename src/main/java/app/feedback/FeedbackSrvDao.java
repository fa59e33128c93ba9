/*
 * Fetches feedback data from the server with HTTP GET requests that send a JSON content type and
 * the session cookie from getCookie. A response of 200 is parsed with the object mapper. Both
 * fetch methods return null on any other status or on any exception, which is logged.
 */
package app.feedback;

import com.bririrex.app.sdk.bz.feedback.model.Feedback;
import com.bririrex.app.sdk.bz.feedback.model.FeedbackMsg;
import com.bririrex.app.sdk.utils.JsonUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.account.BaseAccountService;
import app.account.ServerUtils;
import app.http.HttpRequest;
import app.serverapi.ApiUrls;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 意见反馈网络调用
 */
public class FeedbackSrvDao extends BaseAccountService {

    private final static String TAG = "FeedBackSrvDao";

    /**
     * 通过意见反馈id获取意见反馈详情
     */
    public Feedback fetchById(long id) {
        String url = ApiUrls.feedbackByIdUrl;
        // The id is substituted into the format specifier of the URL template.
        HttpRequest request = HttpRequest.get(String.format(url, id));
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int stateCode = request.code();
            String rsp = request.body();
            // The log shows the unformatted URL template, then the status code and the response
            // body.
            VLog.v(TAG, String.format("url:%s|rsp:%s|rbody:%s", url, stateCode, rsp));
            // 200请求成功
            if (stateCode == HttpURLConnection.HTTP_OK) {
                return omapper.readValue(rsp, Feedback.class);
            } else {
                // The result of parseErrorCode is not used, and the method still returns null
                // after it.
                ServerUtils.parseErrorCode(rsp);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return null;
    }

    // 获取该用户的所有反馈
    public List<FeedbackMsg> fetchAll() {
        String url = ApiUrls.feedbackListUrl;
        HttpRequest request = HttpRequest.get(String.format(url));
        request.contentType("application/json");
        request.header("Cookie", getCookie());
        try {
            int stateCode = request.code();
            String rsp = request.body();
            VLog.v(TAG, String.format("url:%s|rsp:%s|rbody:%s", url, stateCode, rsp));
            // 200请求成功
            if (stateCode == HttpURLConnection.HTTP_OK) {
                // The body is parsed as a JSON array into an ArrayList of FeedbackMsg. Non-200
                // responses get no error parsing here and simply return null.
                return JsonUtils.toObjectList(omapper, rsp, ArrayList.class,FeedbackMsg.class);
            }
        } catch (Exception e) {
            VLog.e(TAG, e);
        }
        return null;
    }

}
