package com.lordenor.lib.net;

import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Observer of a request made through a delegate: it keeps the subscription in the delegate's
 * disposables and tells the delegate's view of the loading state (the builder's loadType) and of
 * an error (the builder's loadErrType, the error's message and the error).
 */
public abstract class ObserverCallback<T> implements Observer<T> {
    private final AbNetDelegate mDelegate;

    public ObserverCallback(AbNetDelegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public void onSubscribe(Disposable d) {
        if (mDelegate.mCompositeDisposable != null) {
            mDelegate.mCompositeDisposable.add(d);
        }
        if (mDelegate.mvpView != null) {
            mDelegate.mvpView.showLoading(mDelegate.mBuilder.loadType, true);
        }
    }

    @Override
    public abstract void onNext(T t);

    @Override
    public void onError(Throwable e) {
        if (mDelegate.mvpView != null) {
            mDelegate.mvpView.showLoading(mDelegate.mBuilder.loadType, false);
            mDelegate.mvpView.showError(mDelegate.mBuilder.loadErrType, e.getMessage(), e);
        }
    }

    @Override
    public void onComplete() {
        if (mDelegate.mvpView != null) {
            mDelegate.mvpView.showLoading(mDelegate.mBuilder.loadType, false);
        }
    }
}
