/*
 * Sends the model and version of each given UpdateInfo to the update-check endpoint as one JSON
 * POST, and returns the raw response body on HTTP 200.
 */
package app.update;

import com.bririrex.app.sdk.utils.VLog;

import app.core.AppConfig;
import app.config2.AuthHeaders;
import app.http.HttpRequest;
import app.serverapi.ApiResult;
import app.serverapi.ApiUrls;
import app.update2.UpdateInfo;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 更新检查
 *
 */
public class UpdateChecker {

    /**
     * Synchronized on the instance, so concurrent checks through one checker run one at a time.
     * The body is {"data":[{"model":..,"version":..},...]}, and an empty list sends an empty data
     * array. Any exception, including one from a null list, is logged and yields (null, -1), as
     * does any status other than 200.
     */
    public synchronized ApiResult<String> checkUpdate(List<UpdateInfo> updates) {

        HttpRequest request = HttpRequest.post(ApiUrls.UPDATE_CHECK_URL);
        request.contentType("application/json");
        // The second argument is true for every product type except Custom_jac_app.
        AuthHeaders.addAuthHeaders(request,AppConfig.productType != AppConfig.ProductType.Custom_jac_app);
        try {
            JSONObject jsonInfo = new JSONObject();
            JSONArray jsonArr = new JSONArray();

            for (UpdateInfo ui : updates) {
                JSONObject jsonUp = new JSONObject();
                jsonUp.put("model",ui.model);
                jsonUp.put("version",ui.version);
                jsonArr.put(jsonUp);
            }
            jsonInfo.put("data",jsonArr);

            request.send(jsonInfo.toString());
            int code= request.code();
            String rsp = request.body();
            VLog.v("UpdateNao", String.format("url:%s|param:%s|rsp:%s", ApiUrls.UPDATE_CHECK_URL,jsonInfo.toString(),rsp+code));

            if (code == 200) {
                return new ApiResult<String>(rsp, 0);
            }
            return new ApiResult<String>(null, -1);
        }
        catch (Exception e) {
            VLog.e("UpdateNao",e.getMessage());
        }

        return new ApiResult<String>(null,-1);
    }
}
