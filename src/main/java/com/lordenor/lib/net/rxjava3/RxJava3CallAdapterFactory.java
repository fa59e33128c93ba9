package com.lordenor.lib.net.rxjava3;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Scheduler;
import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Adapts Retrofit calls returning Observable&lt;T&gt;: each subscription executes a clone of the
 * call and emits the body, or fails with HttpException on a non-2xx reply.
 */
public final class RxJava3CallAdapterFactory extends CallAdapter.Factory {
    private final Scheduler mScheduler;

    private RxJava3CallAdapterFactory(Scheduler scheduler) {
        mScheduler = scheduler;
    }

    public static RxJava3CallAdapterFactory create() {
        return new RxJava3CallAdapterFactory(null);
    }

    /** Like create(), subscribing each call on the scheduler. */
    public static RxJava3CallAdapterFactory createWithScheduler(Scheduler scheduler) {
        return new RxJava3CallAdapterFactory(scheduler);
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        if (getRawType(returnType) != Observable.class || !(returnType instanceof ParameterizedType)) {
            return null;
        }
        final Type bodyType = getParameterUpperBound(0, (ParameterizedType) returnType);
        return new CallAdapter<Object, Observable<Object>>() {
            @Override
            public Type responseType() {
                return bodyType;
            }

            @Override
            public Observable<Object> adapt(Call<Object> call) {
                Observable<Object> observable = Observable.fromCallable(() -> {
                    Response<Object> response = call.clone().execute();
                    if (!response.isSuccessful() || response.body() == null) {
                        throw new HttpException(response);
                    }
                    return response.body();
                });
                return mScheduler == null ? observable : observable.subscribeOn(mScheduler);
            }
        };
    }
}
