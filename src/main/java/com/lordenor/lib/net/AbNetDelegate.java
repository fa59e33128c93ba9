/*
 * Builds Retrofit service proxies for HTTP APIs and wraps RxJava Observables so their work runs on
 * the io scheduler and results arrive on the Android main thread. A Builder collects the base URL,
 * the timeouts, lifecycle objects and an optional object for the logging interceptor. Calling
 * build() hands that Builder to a new delegate, which keeps a reference to it. The Retrofit
 * instance lives in the Builder and is created on the first create() call, so delegates built from
 * the same Builder share one Retrofit, and the timeout setters discard it to force a rebuild.
 */
package com.lordenor.lib.net;

import android.content.Context;

import com.lordenor.lib.R;
import com.lordenor.lib.mvp.MvpView;
import com.lordenor.lib.net.gson.GsonConverterFactory;
import com.lordenor.lib.net.observer.ObserverCallAdapterFactory;
import com.lordenor.lib.net.rxjava3.RxJava3CallAdapterFactory;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

public class AbNetDelegate {
    /**
     * 日志的开关
     */
    public static boolean LOG_REQUEST;
    /**
     * 去除一下请求头的参数
     */
    public static boolean HEADER_CLOSE;
    /**
     * 设置打开日志
     */
    public static final Set<String> LOG_CLASS = new HashSet<>();
    final Builder mBuilder;
    MvpView mvpView;
    protected final String mAppName;
    protected final CompositeDisposable mCompositeDisposable;
    protected Context mContext;

    public AbNetDelegate(Builder builder) {
        mBuilder = builder;
        mvpView = builder.mMvpView;
        mCompositeDisposable = builder.mCompositeDisposable;
        mContext = builder.mContext;
        if (mContext != null) {
            // Resolved once at construction; stays null when the Builder was given no Context.
            mAppName = mContext.getResources().getString(R.string.app_name);
        } else {
            mAppName = null;
        }
    }


    /**
     * Rejects non-interface classes before touching Retrofit. It then builds the Retrofit on first
     * use, or again after a timeout setter cleared it, and returns a proxy for the interface.
     */
    protected <T> T create(final Class<T> service) {
        if (!service.isInterface()) {
            throw new IllegalArgumentException("API declarations must be interfaces.");
        }
        if (mBuilder.mRetrofit == null) {
            mBuilder.initNetConfig();
        }
        return mBuilder.mRetrofit.create(service);
    }

    /**
     * Of the two subscribeOn calls, RxJava uses the one nearest the source, so subscription and
     * upstream work run on the io scheduler while observeOn moves emissions to the main thread.
     */
    protected <T> Observable<T> createObservable(Observable<T> sub) {
        return sub.subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    protected <T> Observable<T> createObservableOnSubscribe(ObservableOnSubscribe<T> sub) {
        return Observable.create(sub)
                .subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    protected  <T>  Observable<T> start(Observable<T>  task){
        return task.subscribeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * If the first item, or any next one, takes longer than timeSecond seconds (for example 5
     * seconds with no emission), the stream fails with a TimeoutException delivered on the main
     * thread.
     */
    protected <T> Observable<T> createObservableOnSubscribe(ObservableOnSubscribe<T> sub, long timeSecond) {
        return Observable.create(sub)
                .subscribeOn(Schedulers.io())
                .timeout(timeSecond, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Collects the configuration for a delegate and owns the cached Retrofit; setters return this
     * for chaining.
     */
    public static final class Builder {
        /**
         * 请求的结果是成功的，页面出现的加载类型
         */
        public int loadType = 0;
        /**
         * 请求的结果是失败的，页面出现的加载类型
         */
        public int loadErrType = 0;
        public Context mContext;
        private String baseUrl;
        private Retrofit mRetrofit;
        private CompositeDisposable mCompositeDisposable;
        private MvpView mMvpView;

        /**
         * retrofit 默认配置
         */
        private int mConnectTimeout = 3;
        /**
         * Read and write timeouts, like the connect timeout, are in seconds and are applied only
         * when initNetConfig builds the OkHttp client.
         */
        private int mReadTimeout = 10;
        private int mWriteTimeout = 10;
        /**
         * Passed to the logging interceptor; while it stays null, no logging interceptor is added
         * even with LOG_REQUEST on.
         */
        private Object mObject = null;

        public Builder(String baseUrl, Context context) {
            mContext = context;
            this.baseUrl = baseUrl;
        }

        /**
         * Leaves baseUrl null, so initNetConfig then creates no Retrofit.
         */
        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Stores the view on the Builder, so a later build() without arguments reuses it.
         */
        public AbNetDelegate build(MvpView mvpView) {
            mMvpView = mvpView;
            return new AbNetDelegate(this);
        }

        /**
         * Does nothing without a base URL. Retrofit asks call adapter factories in the order they
         * were added and uses the first that returns an adapter, so the default factory is tried
         * before the observer and RxJava3 ones; bodies are converted with Gson.
         */
        private void initNetConfig() {
            if (baseUrl != null) {
                OkHttpClient.Builder builder = new OkHttpClient.Builder()
                        .connectTimeout(mConnectTimeout, TimeUnit.SECONDS)
                        .readTimeout(mReadTimeout, TimeUnit.SECONDS)
                        .writeTimeout(mWriteTimeout, TimeUnit.SECONDS)
                        .retryOnConnectionFailure(true);
                if (HEADER_CLOSE) {
                    builder.addNetworkInterceptor(new MediaController());
                }
                if (LOG_REQUEST && mObject != null) {
                    builder.addInterceptor(new BaseMediaController(mObject));
                }
                OkHttpClient client = builder.build();
                Scheduler scheduler = Schedulers.computation();
                mRetrofit = new Retrofit.Builder()
                        .client(client)
                        .addCallAdapterFactory(new DefaultCallAdapterFactory())
                        .addCallAdapterFactory(new ObserverCallAdapterFactory(scheduler))
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
                        .baseUrl(baseUrl)
                        .build();
            }
        }

        public int getConnectTimeout() {
            return mConnectTimeout;
        }

        public int getReadTimeout() {
            return mReadTimeout;
        }

        public int getWriteTimeout() {
            return mWriteTimeout;
        }

        public Builder setCompositeDisposable(CompositeDisposable compositeDisposable) {
            mCompositeDisposable = compositeDisposable;
            return this;
        }

        public Builder setConnectTimeout(int connectTimeout) {
            // Clearing the cached Retrofit makes the next create() rebuild the client with the new
            // value; services created earlier keep the old client.
            mRetrofit = null;
            mConnectTimeout = connectTimeout;
            return this;
        }

        /**
         * 设置加载的成功时候页面的类型
         */
        public Builder setLoadType(int typeSuccess) {
            this.loadType = typeSuccess;
            return this;
        }

        /**
         * 设置加载错误状态页面的类型
         */
        public Builder setLoadErrType(int typeError) {
            this.loadErrType = typeError;
            return this;
        }

        public Builder setObject(Object object) {
            mObject = object;
            return this;
        }

        public Builder setReadTimeout(int readTimeout) {
            mRetrofit = null;
            mReadTimeout = readTimeout;
            return this;
        }

        public Builder setWriteTimeout(int writeTimeout) {
            mRetrofit = null;
            mWriteTimeout = writeTimeout;
            return this;
        }

        /**
         * Uses whatever MvpView an earlier build(MvpView) stored on this Builder, or null.
         */
        public AbNetDelegate build() {
            return new AbNetDelegate(this);
        }
    }
}
