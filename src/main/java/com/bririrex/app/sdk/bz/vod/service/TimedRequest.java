package com.bririrex.app.sdk.bz.vod.service;

import app.download.callback.ResultListener;

/**
 * 内部定时请求实体
 */
class PendingRequest {
    int receivedCount;
    ResultListener callback;
    long timeoutMs;
    long createdAt;
    int expectedCount;

    PendingRequest(ResultListener callback, long timeoutMs) {
        this.callback = callback;
        this.timeoutMs = timeoutMs;
        // Wall-clock milliseconds at construction; receivedCount and expectedCount start at zero.
        this.createdAt = System.currentTimeMillis();
    }
}
