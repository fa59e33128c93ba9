package app.http.listener;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * 监听 app.http.HttpRequest 发出的请求，只关心地址以 urlPrefixes 之一开头的请求。
 * index 是请求的序号，同一请求的各回调相同。
 */
public abstract class RequestListener2 {
    public final List<String> urlPrefixes;

    public RequestListener2(List<String> urlPrefixes) {
        this.urlPrefixes = urlPrefixes;
    }

    public boolean accepts(String url) {
        if (url == null || urlPrefixes == null) {
            return false;
        }
        for (String pre : urlPrefixes) {
            if (pre != null && !pre.isEmpty() && url.startsWith(pre)) {
                return true;
            }
        }
        return false;
    }

    /** 请求创建 */
    public void onRequestCreate(int index, String url, String method) {
    }

    /** 收到状态码 */
    public void onResponseCode(int index, String url, String method, int code, HttpURLConnection conn) {
    }

    /** 读到响应体 */
    public void onResponseBody(int index, String url, String method, String body) {
    }

    /** HTTP 200；serverCode 为响应体中的 error_code */
    public void onSuccess(int httpCode, String url, String params, int serverCode, HttpURLConnection conn) {
    }

    /** HTTP 非 200 */
    public void onFailure(int httpCode, String url, String params) {
    }

    /** 请求结束 */
    public void onFinish(int httpCode, String url, String params, String methodName) {
    }
}
