package com.lordenor.lib.net;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Logging interceptor (added when AbNetDelegate.LOG_REQUEST is set): logs each request and the
 * reply's code under the tag of the given object's class, when that class is in
 * AbNetDelegate.LOG_CLASS.
 */
class BaseMediaController implements Interceptor {
    private final String mTag;

    BaseMediaController(Object object) {
        mTag = object.getClass().getSimpleName();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (AbNetDelegate.LOG_CLASS.contains(mTag)) {
            Log.d(mTag, chain.request().url() + " -> " + response.code());
        }
        return response;
    }
}
