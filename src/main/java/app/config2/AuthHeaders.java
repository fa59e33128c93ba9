/*
 * Adds authentication headers to an outgoing HttpRequest: either the account's stored cookie, or a
 * token derived from the current time, sent together with the timestamp and user headers it
 * depends on.
 */
package app.config2;

import com.bririrex.app.sdk.utils.CommonUtil;
import com.bririrex.app.sdk.utils.VLog;
import app.core.AppServices;
import com.github.kevinsawicki.http.HttpRequest;

public class AuthHeaders {
    public static void addAuthHeaders(HttpRequest requestEx, boolean useCookie) {
        // A null request returns without adding anything.
        if(requestEx == null) return;

        String authValue = null;
        String authType = null;
        if(useCookie){
            authType = "Cookie";
            authValue = AppServices.getInstance().accountService.cookie;
        }else{
            // The token is the SHA-256 of this millisecond reading as decimal text, and the same
            // reading goes in the timestamp header; a clock of 1700 hashes the string "1700".
            long tampTime = System.currentTimeMillis();
            authValue = CommonUtil.getSHA256Str(tampTime+"");
            VLog.v("ServerConstant:", "SHA256:"+tampTime+" "+authValue);
            authType = "ddpai-openapi-token";
            requestEx.header("ddpai-openapi-timestamp", tampTime);
            requestEx.header("ddpai-openapi-user", "");
        }
        // Both branches end here: the header name picked above receives its value, cookie or
        // token.
        requestEx.header(authType, authValue);

    }
}
