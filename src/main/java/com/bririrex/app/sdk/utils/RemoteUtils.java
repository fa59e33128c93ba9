package com.bririrex.app.sdk.utils;

import app.api.ApiConfig;

/**
 * URLs of images kept in the cloud's object store: a stored path is joined to the store's download
 * prefix, and a size asks the store for a scaled copy.
 */
public class RemoteUtils {

    /**
     * A full URL is kept as it is; an empty path stays empty.
     */
    public static String getImgDownUrls(String path) {
        if (StringUtils.isEmpty(path) || StringUtils.isNetworkUrl(path)) {
            return path;
        }
        return ApiConfig.cdnKeyQ + path;
    }

    public static String getImgDownUrls(String path, int w, int h) {
        return getImgUrls(getImgDownUrls(path), w, h);
    }

    /**
     * The scaled copy of the image at url, w by h pixels; an empty url stays empty.
     */
    public static String getImgUrls(String url, int w, int h) {
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "imageView2/1/w/" + w + "/h/" + h;
    }
}
