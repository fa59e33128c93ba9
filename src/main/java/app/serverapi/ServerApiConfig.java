/*
 * Holds the mutable static address prefixes for the server API and the https choice that URL
 * building reads. The static initializer seeds the public fields from ApiConfig defaults.
 * configure then overrides them, either from explicit arguments or from AppConfig flags, and calls
 * ApiUrls.init so the URLs are rebuilt from the current prefixes. isHttps lets one product type
 * force https.
 */
package app.serverapi;

import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import app.api.ApiConfig;
import app.core.AppConfig;

/**
 * 服务端api的地址配置
 *
 */
public class ServerApiConfig {
	
    /**服务端api地址，访问http*/
    private static final String defaultApiHttpPre = ApiConfig.apiHttpPre;
    /**服务端api地址，访问https*/
    private static final String defaultApiHttpsPre = ApiConfig.apiHttpsPre;
    /**是否使用https访问服务端api*/
    private static final boolean defaultUseHttps = ApiConfig.useHttps;
    /**服务端微服务api地址，访问https*/
    private static final String defaultApiMicHttpsPre = ApiConfig.apiMicHttpsPre;
    private static String TAG = "ServerApiPre";
    public static String apiHttpPre;
    public static String apiMicHttpPre;
    public static String apiHttpsPre;
    public static boolean useHttps;
    private static final String defaultApiDebugPre = ApiConfig.apiDebugPre;
    /**服务端微服务api地址，访问http*/
    private static final String defaultApiMicHttpPre = ApiConfig.apiMicHttpPre;
    private static final String defaultApiHttpsDebugPre = ApiConfig.apiHttpsDebugPre;

    static {
        String eDemoPre = ApiConfig.eDemoPre;
        String demoPre = ApiConfig.demoPre;
        boolean demoUseHttps = ApiConfig.demoUseHttps;
        apiHttpPre = defaultApiHttpPre;
        apiMicHttpPre = defaultApiMicHttpPre;
        apiHttpsPre = defaultApiHttpsPre;
        useHttps = defaultUseHttps;
    }

    /**
     * 配置是否使用http协议访问服务端
     */
    public static void configure(String dPre, String rPre, String micDPre, String micRPre,String eDemo,String demo,  boolean dUseHttps, boolean rUseHttps) {
        // The explicit branch is taken only when both dPre and rPre are non-empty. For the
        // microservice prefix, micDPre wins and eDemo is the fallback. If both are empty, the
        // previous microservice prefix stays. useHttps follows dUseHttps, and the method returns
        // early after rebuilding the URLs.
        if (!StringUtils.isEmpty(dPre) && !StringUtils.isEmpty(rPre)) {
            VLog.v(TAG, "apiHttpPre:"+dPre+",apiHttpsPre:"+rPre+", apiMicHttpPre:"+micDPre+", apiMicHttpsPre:"+micRPre);
            apiHttpPre = dPre;
            apiHttpsPre = rPre;
            if(!StringUtils.isEmpty(micDPre)) {
                apiMicHttpPre = micDPre;
            } else if(!StringUtils.isEmpty(eDemo)) {
                apiMicHttpPre = eDemo;
            }
            StringUtils.isEmpty(demo);
            useHttps = dUseHttps;
            ApiUrls.init();
            return;
        }
        // The local server gets the debug prefixes and plain http, but keeps its microservice
        // prefix. The default server restores every default. With neither flag set, the prefixes
        // stay as they were, but the URLs are still rebuilt.
        if(AppConfig.useLocalServer) {
            apiHttpPre = defaultApiDebugPre;
            apiHttpsPre = defaultApiHttpsDebugPre;
            useHttps = false;
        }else if(AppConfig.useDefaultServer) {
            apiHttpPre = defaultApiHttpPre;
            apiHttpsPre = defaultApiHttpsPre;
            apiMicHttpPre = defaultApiMicHttpPre;
            useHttps = defaultUseHttps;
        }
        ApiUrls.init();
    }

    /**是否https协议访问*/
    public static boolean isHttps(){
        // For the Custom_roadeyes product type this always returns true, whatever useHttps holds.
        if(AppConfig.productType == AppConfig.ProductType.Custom_roadeyes) {
            return true;
        }
        return useHttps;
    }
}
