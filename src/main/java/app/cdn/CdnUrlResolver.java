/*
 * Maps a stored remote path onto the CDN host saved in the private "cdn" preferences and, when a
 * width and height are given, adds a size part to the URL. getCdnUrl picks a preference key from
 * the content type, replaceCdnHost swaps the first known host from the shared static cdnHosts list
 * for the saved host, and the size step then either fills in a saved clip template or falls back
 * to RemoteUtils.getImgUrls. Preferences are read again on every call, so changes to them show up
 * in the next URL.
 */
package app.cdn;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.bririrex.app.sdk.utils.RemoteUtils;
import com.bririrex.app.sdk.utils.StringUtils;
import com.bririrex.app.sdk.utils.VLog;

import java.util.ArrayList;
import java.util.List;

import app.api.ApiConfig;
import app.core.AppConfig;
import app.serverapi.ServerApiConfig;
import app.service.BaseService;

public class CdnUrlResolver extends BaseService {
    private SharedPreferences cdnPrefs;
    /**
     * Hosts that replaceCdnHost looks for in a path; it is static, so every instance shares it,
     * and the resolver itself never fills it.
     */
    public static List<String> cdnHosts = new ArrayList<String>();
    
    public CdnUrlResolver(Context context) {
        super(context);
    }
    
    @Override
    public void onStart3() {
        
    }
    
    @Override
    public void createSample() {
        
    }
    
    @Override
    public void onRelease() {
        loadCdnKeys(this.context);
    }
    
    /**
     * Picks one of three key lists: HTTPS builds keep the default eight keys unless the product
     * type matches, which gets a different eight, and non-HTTPS builds get seven.
     */
    private void loadCdnKeys(Context c) {
        String[] cdnKeys = {ApiConfig.cdnKeyP, ApiConfig.cdnKeyQ, ApiConfig.cdnKeyX, ApiConfig.cdnKeyY,
                ApiConfig.cdnKeyZ, ApiConfig.cdnKeyA, ApiConfig.cdnKeyB, ApiConfig.cdnKeyC};
        
        if(ServerApiConfig.isHttps()) {
            if(AppConfig.productType == AppConfig.ProductType.Youmera) {
                cdnKeys = new String[] {ApiConfig.cdnKeyP, ApiConfig.cdnKeyQ, ApiConfig.cdnKeyD, ApiConfig.cdnKeyE,
                        ApiConfig.cdnKeyF, ApiConfig.cdnKeyG, ApiConfig.cdnKeyH, ApiConfig.cdnKeyI};
            }
        }else {
            cdnKeys = new String[] {ApiConfig.cdnKeyP, ApiConfig.cdnKeyR, ApiConfig.cdnKeyS, ApiConfig.cdnKeyT,
                    ApiConfig.cdnKeyU, ApiConfig.cdnKeyV, ApiConfig.cdnKeyW};
        }
    }
    
    /**
     * Videos never carry a size, so this is only the host swap with the "videoCdn" host.
     */
    public String getVideoUrl(String url) {
        return getCdnUrl("video", url, 0, 0);
    }

    /**
     * Returns null for a null or empty path; for any type other than "img", "data" or "video" both
     * keys stay empty.
     */
    public String getCdnUrl(String type, String remotePath, int w, int h) {
        if(remotePath == null || TextUtils.isEmpty(remotePath))
            return null;
        
        String cdnPrefix = "";
        String preKey = "";
        switch(type) {
            case "img":
                // Only images read a clip template, so "data" and "video" requests with a size
                // always take the getImgUrls branch below.
                cdnPrefix = readCdnPref("imgClip"); // 剪切key图片尺寸
                preKey = "imgCdn";
                break;
            case "data":
                preKey = "dataCdn";
                break;
            case "video":
                preKey = "videoCdn";
                break;
        }
        
        String currentCdn = readCdnPref(preKey);
        
        //替换地址域名
        String cdnUrl = replaceCdnHost(remotePath, currentCdn);
        
        // The size step runs only when both sizes are non-zero; a single zero returns the
        // host-swapped URL unchanged.
        if(w !=0 && h != 0) {
            // Falls back to getImgUrls on the original path when no known host was replaced and
            // the path does not already hold the current CDN host, or when no clip template is
            // saved.
            if ((remotePath.equals(cdnUrl) && !remotePath.contains(currentCdn)) ||
                    cdnPrefix == null || TextUtils.isEmpty(cdnPrefix)) {
                cdnUrl = RemoteUtils.getImgUrls(remotePath, w, h);
                VLog.v(tag, "remote path = "+remotePath + "currentCdn = "
                        +currentCdn +", old change cdn path = "+cdnUrl);
            } else {
                // Fills the template by plain text replacement, e.g. a template "_@p1x@p2" with
                // w=200, h=100 appends "_200x100".
                cdnUrl = cdnUrl + cdnPrefix.replace("@p1", w+"").replace("@p2", h+"");
                VLog.v(tag, "remote path = "+remotePath 
                        +",new change cdn path = "+cdnUrl);
            }
        }
        
        return cdnUrl;
    }
    
    /**
     * Returns the stored string, or "" when the key was never saved; the preferences handle is
     * fetched again on each call.
     */
    private String readCdnPref(String cdnHost) {
        String cdnPrefStr = "cdn";
        this.cdnPrefs = context.getSharedPreferences(cdnPrefStr, Context.MODE_PRIVATE);
        String key = cdnHost;
        String value = this.cdnPrefs.getString(key, "");
        
        return value;
    }

    /**
     * Returns remoteUrl unchanged when it is empty or holds none of the hosts; otherwise only the
     * first matching host in list order is replaced, at every place it occurs.
     */
    private String replaceCdnHost(String remoteUrl, String mainHost) {
        String replaceHost = remoteUrl;
        if(!StringUtils.isEmpty(remoteUrl)) {
            List<String> cDnHostList = new ArrayList<String>();
            // The loop walks a local copy of the shared list rather than the list itself.
            cDnHostList.addAll(cdnHosts);
            for(String cDnHost : cDnHostList) {
                if(StringUtils.isEmpty(cDnHost))
                    continue;
                if(remoteUrl.contains(cDnHost)) {
                    replaceHost = remoteUrl.replace(cDnHost, mainHost);
                    break;
                }
            }
        }
        return replaceHost;
    }
}
