package app.http;

import app.http.listener.RequestListener2;

import com.bririrex.app.sdk.utils.VLog;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The served http-request HttpRequest, plus listeners (addListener) told of every request made
 * through this class: creation, status code, body, then success (200) or failure, then finish.
 */
public class HttpRequest extends com.github.kevinsawicki.http.HttpRequest {
    private static final List<RequestListener2> listeners = new CopyOnWriteArrayList<>();
    private static final AtomicInteger counter = new AtomicInteger();

    private final int index = counter.incrementAndGet();
    private final String urlStr;
    private final String methodName;
    private String params = "";
    private boolean codeReported;

    public HttpRequest(CharSequence url, String method) {
        super(url, method);
        urlStr = url.toString();
        methodName = method;
        for (RequestListener2 l : listeners) {
            if (l.accepts(urlStr)) {
                try {
                    l.onRequestCreate(index, urlStr, methodName);
                } catch (Exception e) {
                    VLog.e("HttpRequest", e);
                }
            }
        }
    }

    public static void addListener(RequestListener2 listener) {
        listeners.add(listener);
    }

    public static void removeListener(RequestListener2 listener) {
        listeners.remove(listener);
    }

    public static HttpRequest get(CharSequence url) {
        return new HttpRequest(url, METHOD_GET);
    }

    public static HttpRequest post(CharSequence url) {
        return new HttpRequest(url, METHOD_POST);
    }

    @Override
    public HttpRequest send(CharSequence value) {
        params = String.valueOf(value);
        super.send(value);
        return this;
    }

    @Override
    public HttpRequest form(Map<?, ?> values) {
        params = String.valueOf(values);
        super.form(values);
        return this;
    }

    @Override
    public int code() {
        int code = super.code();
        if (!codeReported) {
            codeReported = true;
            for (RequestListener2 l : listeners) {
                if (l.accepts(urlStr)) {
                    try {
                        l.onResponseCode(index, urlStr, methodName, code, getConnection());
                    } catch (Exception e) {
                        VLog.e("HttpRequest", e);
                    }
                }
            }
        }
        return code;
    }

    @Override
    public String body() {
        String body = super.body();
        int code = code();
        int serverCode = 0;
        try {
            serverCode = new JSONObject(body).optInt("error_code");
        } catch (Exception e) {
            // not a JSON object: no server code
        }
        for (RequestListener2 l : listeners) {
            if (!l.accepts(urlStr)) {
                continue;
            }
            try {
                l.onResponseBody(index, urlStr, methodName, body);
                if (code == 200) {
                    l.onSuccess(code, urlStr, params, serverCode, getConnection());
                } else {
                    l.onFailure(code, urlStr, params);
                }
                l.onFinish(code, urlStr, params, methodName);
            } catch (Exception e) {
                VLog.e("HttpRequest", e);
            }
        }
        return body;
    }
}
