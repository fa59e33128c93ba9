/*
 * Holds the app's fixed strings: the cloud base URL, web page links, share text, app identifiers,
 * storage keys and endpoint paths. ApiHelper reads ETC_TOKEN through AbSharedUtil and appends the
 * /api paths to its own copy of HOST_URL. The /cgi-bin/hisnet paths are appended to
 * DeviceConstants.GATEWAY_URL by ApiHelper's getJTD methods.
 */
package com.pelnoren.app.api;

public class Constants {

    /**
     * Not final. ApiHelper copies it into its own HOST_URL when that class initializes, so
     * changing this afterwards does not move ApiHelper's calls.
     */
    public static String HOST_URL = "https://api.service.example/v1";

    private static final boolean IS_TEST = false;

    public static final String URL_PRIVACY_POLICY = "https://static.service.example/app/privacy_policy.html";
    public static final String URL_SERVICE_AGREEMENT = "https://static.service.example/app/sla.html";
    public static final String URL_HELP = "https://static.service.example/app/help/";

    public static final String WX_SHAREURL = "https://a.app.qq.com/o/simple.jsp?pkgname=com.pelnoren.app";
    /**
     * The title and the content hold the same text.
     */
    public static final String WX_SHARETITLE = "畅行智拍—引领车生活，让出行变得更简单！";
    public static final String WX_SHARCONTENT = "畅行智拍—引领车生活，让出行变得更简单！";

    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    public static final String WX_USERNAME = "YOUR_WX_USERNAME";

    public static final String ETC_WIFI = "etc_wifi";
    public static final String ETC_IP = "etc_ip";
    public static final String ETC_USERID = "etc_userid";
    /**
     * ApiHelper reads the value stored under this key and sends it unchanged as the Authorization
     * header, or an empty header when nothing is stored.
     */
    public static final String ETC_TOKEN = "etc_token";
    public static final String ETC_PHONE = "etc_phone";

    /**
     * Each path starts with "/" because it is concatenated directly after HOST_URL. SENDCODE and
     * ETCUSER also end with "/" because a phone number or an id is appended as the last segment.
     */
    public static final String SENDCODE = "/api/sso/sendCode/";
    public static final String APPVERSION = "/api/sso/queryAppVersion";
    public static final String CHECKVIP = "/api/sso/checkVip";
    public static final String ETCUSER = "/api/etcUser/";
    public static final String CHECKLOGINSTATE = "/api/sso/checkLoginState";
    public static final String LOGIN = "/api/sso/login";
    public static final String TOLOGOUT = "/api/sso/outlogin";
    public static final String UPDATEUSERINFO = "/api/etcUser/updateUserInfo";
    public static final String USERFEEDBACK = "/api/userfeedback/save";
    public static final String UPLOAD = "/api/upload/oss";
    public static final String CHECKPASSWORD = "/api/sso/checkPassword";
    public static final String CHANGEPASSWORD = "/api/sso/changePassword";
    public static final String LOGINBYPASSWORD = "/api/sso/loginByPassword";
    public static final String UPDATEMOBILE = "/api/etcUser/updateMobile";
    public static final String UPDATEPASSWORD = "/api/sso/updatePassword";

    /**
     * D_VERSION and VERSION are the same path, and so are WORKMODECMD and PAIZHAO; ApiHelper tells
     * that last pair apart only by the -cmd query value.
     */
    public static final String D_VERSION = "/cgi-bin/hisnet/getdeviceattr.cgi";
    public static final String VERSION = "/cgi-bin/hisnet/getdeviceattr.cgi";
    public static final String GETCAMPARAMCAPABILITY = "/cgi-bin/hisnet/getcamparamcapability.cgi";
    public static final String GETCAMPARAM = "/cgi-bin/hisnet/getcamparam.cgi";
    public static final String GETFILEINFO = "/cgi-bin/hisnet/getfileinfo.cgi";
    public static final String GETDIRFILECOUNT = "/cgi-bin/hisnet/getdirfilecount.cgi";
    public static final String GETDIRFILELIST = "/cgi-bin/hisnet/getdirfilelist.cgi";
    public static final String DELETEFILE = "/cgi-bin/hisnet/deletefile.cgi";
    public static final String CLIENT = "/cgi-bin/hisnet/client.cgi";
    public static final String GETWIFI = "/cgi-bin/hisnet/getwifi.cgi";
    public static final String GETCOMMPARAM = "/cgi-bin/hisnet/getcommparam.cgi";
    public static final String SETWIFI = "/cgi-bin/hisnet/setwifi.cgi";
    public static final String CHECKCONNECT = "/cgi-bin/hisnet/checkconnect.cgi";
    public static final String WORKMODECMD = "/cgi-bin/hisnet/workmodecmd.cgi";
    public static final String PAIZHAO = "/cgi-bin/hisnet/workmodecmd.cgi";
    public static final String SETCAMPARAM = "/cgi-bin/hisnet/setcamparam.cgi";
    /**
     * TIME names the setsystime.cgi path.
     */
    public static final String TIME = "/cgi-bin/hisnet/setsystime.cgi";
    public static final String SETCOMMPARAM = "/cgi-bin/hisnet/setcommparam.cgi";
    public static final String RESET = "/cgi-bin/hisnet/reset.cgi";
    public static final String SDCOMMAND = "/cgi-bin/hisnet/sdcommand.cgi";
    public static final String GETSDSTATUS = "/cgi-bin/hisnet/getsdstatus.cgi";
    public static final String GETWORKMODE = "/cgi-bin/hisnet/getworkmode.cgi";
    public static final String GETWORKSTATE = "/cgi-bin/hisnet/getworkstate.cgi";
    public static final String GETDIRCAPABILITY = "/cgi-bin/hisnet/getdircapability.cgi";

    public static int SQ_PIC_SIZE = 100;

}
