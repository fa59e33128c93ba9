package app.api;

/**
 * 云服务的地址与各平台的 key。地址由 SplashActivity 从字符串资源写入（setApiServerPrefixes 等），
 * ServerApiConfig 以它们为默认值，再用 config.info 覆盖。
 */
public class ApiConfig {
    /** 服务端api地址（正式） */
    public static String apiHttpPre = "http://203.0.113.10:8080";
    public static String apiHttpsPre = "https://203.0.113.10:8443";
    /** 服务端微服务api地址 */
    public static String apiMicHttpPre = "http://203.0.113.10:8080";
    public static String apiMicHttpsPre = "https://203.0.113.10:8443";
    /** 测试服务器地址 */
    public static String apiDebugPre = "http://192.168.3.12:18080";
    public static String apiHttpsDebugPre = "http://192.168.3.12:18080";
    public static String eDemoPre = "";
    public static String demoPre = "";
    public static boolean useHttps = false;
    public static boolean demoUseHttps = false;
    public static String shareHttpsPre = "";
    public static String shoppingHttpPre = "";
    public static boolean abroad = false;
    public static boolean debugAbroad = false;

    /** 默认的 MQTT broker（云端未下发地址时使用） */
    public static String mqttBrokerUri = "tcp://203.0.113.10:1883";

    /** 升级服务器地址 */
    public static String defaultUrl = "http://203.0.113.10/file/update/";
    public static String testUrl = "http://203.0.113.10/file/update_test/";

    /** 云存储下载地址（视频、其它） */
    public static String cdnKeyA = "", cdnKeyB = "", cdnKeyC = "", cdnKeyD = "", cdnKeyE = "", cdnKeyF = "",
            cdnKeyG = "", cdnKeyH = "", cdnKeyI = "";
    public static String cdnKeyP = "", cdnKeyQ = "", cdnKeyR = "", cdnKeyS = "", cdnKeyT = "", cdnKeyU = "",
            cdnKeyV = "", cdnKeyW = "", cdnKeyX = "", cdnKeyY = "", cdnKeyZ = "";

    public static String baiduMapKey = "", baiduTransAppId = "", baiduTransSecret = "";
    public static String s3PoolId = "", s3UploadPrePath = "", s3BucketNames = "", s3Region = "";
    public static String qqCloudAppId = "";

    public static void setBaiduKeys(String mapKey, String transAppId, String transSecret) {
        baiduMapKey = mapKey;
        baiduTransAppId = transAppId;
        baiduTransSecret = transSecret;
    }

    public static void setAmazonS3Config(String poolId, String uploadPrePath, String bucketNames, String region) {
        s3PoolId = poolId;
        s3UploadPrePath = uploadPrePath;
        s3BucketNames = bucketNames;
        s3Region = region;
    }

    public static void setQqCloudAppId(String appId) {
        qqCloudAppId = appId;
    }

    /** 七牛下载前缀：视频与其它资源 */
    public static void setQiniuDownloadPrefixes(String videoPre, String otherPre) {
        cdnKeyP = videoPre;
        cdnKeyQ = otherPre;
    }

    public static void setUpdateServerPrefixes(String releasePre, String betaPre) {
        defaultUrl = releasePre;
        testUrl = betaPre;
    }

    public static void setApiServerPrefixes(String releaseHttp, String releaseHttps, String shareHttps,
            String shoppingHttp, boolean releaseAbroad, String betaHttp, String betaHttps, boolean betaAbroad) {
        apiHttpPre = releaseHttp;
        apiHttpsPre = releaseHttps;
        apiMicHttpPre = releaseHttp;
        apiMicHttpsPre = releaseHttps;
        shareHttpsPre = shareHttps;
        shoppingHttpPre = shoppingHttp;
        abroad = releaseAbroad;
        apiDebugPre = betaHttp;
        apiHttpsDebugPre = betaHttps;
        debugAbroad = betaAbroad;
    }
}
