/*
 * Adapts each Retrofit Call into an ApiCall by wrapping it in a RetrofitCall tied to the callback
 * executor.
 */
package com.lordenor.lib.net;

import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.CallAdapter;

public class ExecutorCallAdapter<R> implements CallAdapter<R, ApiCall<R>> {
    private final Type responseType;
    private final Executor callbackExecutor;

    public ExecutorCallAdapter(Type responseType, Executor callbackExecutor) {
        this.responseType = responseType;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Reported to Retrofit so it can pick the converter for the response body.
     */
    @Override
    public Type responseType() {
        return responseType;
    }


    @Override
    public ApiCall<R> adapt(Call<R> call) {
        return new RetrofitCall<R>(call, callbackExecutor);
    }
}
