package com.lordenor.lib.net;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.Executor;

import retrofit2.CallAdapter;
import retrofit2.Retrofit;

/**
 * Adapts calls returning ApiCall&lt;R&gt; with an ExecutorCallAdapter whose callbacks run on the
 * main thread.
 */
class DefaultCallAdapterFactory extends CallAdapter.Factory {
    private final Executor mMainExecutor = new Executor() {
        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            mHandler.post(command);
        }
    };

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != ApiCall.class || !(returnType instanceof ParameterizedType)) {
            return null;
        }
        return new ExecutorCallAdapter<>(getParameterUpperBound(0, (ParameterizedType) returnType), mMainExecutor);
    }
}
