package com.lordenor.lib.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Network interceptor (added when AbNetDelegate.HEADER_CLOSE is set): asks the camera to close
 * the connection after each reply.
 */
class MediaController implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().header("Connection", "close").build());
    }
}
