package com.lordenor.lib.net;

import java.io.IOException;
import java.util.concurrent.Executor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * ApiCall over a Retrofit Call; enqueue hands the callback's calls to the executor.
 */
class RetrofitCall<R> implements ApiCall<R> {
    private final Call<R> mCall;
    private final Executor mCallbackExecutor;

    RetrofitCall(Call<R> call, Executor callbackExecutor) {
        mCall = call;
        mCallbackExecutor = callbackExecutor;
    }

    @Override
    public Response<R> execute() throws IOException {
        return mCall.execute();
    }

    @Override
    public void enqueue(Callback<R> callback) {
        mCall.enqueue(new Callback<R>() {
            @Override
            public void onResponse(Call<R> call, Response<R> response) {
                mCallbackExecutor.execute(() -> callback.onResponse(call, response));
            }

            @Override
            public void onFailure(Call<R> call, Throwable t) {
                mCallbackExecutor.execute(() -> callback.onFailure(call, t));
            }
        });
    }

    @Override
    public void cancel() {
        mCall.cancel();
    }
}
