package com.lordenor.lib.net.observer;

import com.lordenor.lib.net.rxjava3.RxJava3CallAdapterFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import io.reactivex.rxjava3.core.Scheduler;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;

/**
 * Adapts Observable-returning calls like RxJava3CallAdapterFactory, subscribing them on the given
 * scheduler.
 */
public final class ObserverCallAdapterFactory extends CallAdapter.Factory {
    private final RxJava3CallAdapterFactory mFactory;

    public ObserverCallAdapterFactory(Scheduler scheduler) {
        mFactory = RxJava3CallAdapterFactory.createWithScheduler(scheduler);
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        return mFactory.get(returnType, annotations, retrofit);
    }
}
