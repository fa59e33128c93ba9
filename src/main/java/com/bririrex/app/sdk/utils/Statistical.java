package com.bririrex.app.sdk.utils;

/** Request statistics: each finished HTTP request is recorded in the log. */
public class Statistical {
    public static class CollectInfo {
        public long requestStart;
        public long requestTime;
        public int requestCode;
        /** 1 when the reply was HTTP 200. */
        public int isSuccess;
        /** 1 when the phone was on the network the request needs (internet, or the camera's Wi-Fi). */
        public int isNetMatch;
        /** 0 a server request, 1 a camera request. */
        public int collectType;
        public String requestUrl;
    }

    public static void collect(CollectInfo info) {
        if (info == null) {
            return;
        }
        VLog.i("Statistical", (info.collectType == 0 ? "server" : "camera") + " request " + info.requestUrl
                + " code=" + info.requestCode + " ok=" + info.isSuccess + " netMatch=" + info.isNetMatch
                + " time=" + info.requestTime + "ms");
    }
}
