/*
 * Keeps the update server base URL in a mutable static that starts at the default API URL and
 * changes only through setUpdateUrl.
 */
package app.config2;

import com.bririrex.app.sdk.utils.StringUtils;
import app.core.AppConfig;
import app.api.ApiConfig;

public class UpdateUrl {
    public static final String defaultUrl = ApiConfig.defaultUrl;

    public static final String testUrl = ApiConfig.testUrl;

    public static String currentUrl = defaultUrl;

    /**
     * A non-empty argument wins; otherwise the test flags choose a URL, and with neither flag set
     * the previous value stays.
     */
    public static void setUpdateUrl(String updateUrl){
        if(!StringUtils.isEmpty(updateUrl)){
            currentUrl = updateUrl;
        }else if(AppConfig.useTestUrl){
            currentUrl = testUrl;
        }else if(AppConfig.isTestEnv){
            currentUrl = "http://203.0.113.10/file/update_test/";
        }
    }
}
