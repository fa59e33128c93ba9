package com.bririrex.app.sdk.bz.vod.service;

import app.download.callback.DownloadListener;

/**
 * 内部定时请求实体
 */
class TimedRequest {
    int retryCount;
    DownloadListener request;
    long timeout;
    long createdAt;
    int errorCode;

    TimedRequest(DownloadListener request, long timeout) {
        this.request = request;
        this.timeout = timeout;
        // Wall-clock milliseconds at construction; retryCount and errorCode start at zero.
        this.createdAt = System.currentTimeMillis();
    }
}
