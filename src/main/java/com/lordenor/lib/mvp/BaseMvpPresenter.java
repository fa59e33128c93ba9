package com.lordenor.lib.mvp;

import android.content.Context;

import com.lordenor.lib.net.AbNetDelegate;

import java.lang.ref.WeakReference;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

/**
 * Holds the view weakly, a request builder on the given base URL (null: none) and the
 * disposables of the requests it started, which detachView disposes.
 */
public class BaseMvpPresenter<V extends MvpView> implements MvpPresenter<V> {
    protected final Context mContext;
    public final CompositeDisposable mCompositeDisposable = new CompositeDisposable();
    protected final AbNetDelegate.Builder mBuilder;
    private WeakReference<V> mViewRef;

    public interface ViewAction<V> {
        void run(V view);
    }

    public BaseMvpPresenter(Context context, String baseUrl) {
        mContext = context;
        mBuilder = (baseUrl == null ? new AbNetDelegate.Builder(context) : new AbNetDelegate.Builder(baseUrl, context))
                .setCompositeDisposable(mCompositeDisposable);
    }

    @Override
    public void attachView(V view) {
        mViewRef = new WeakReference<>(view);
        mBuilder.build(view);
    }

    @Override
    public void detachView() {
        mCompositeDisposable.clear();
        if (mViewRef != null) {
            mViewRef.clear();
            mViewRef = null;
        }
    }

    public V getView() {
        return mViewRef == null ? null : mViewRef.get();
    }

    /** Runs the action only while a view is attached. */
    public void ifViewAttached(ViewAction<V> action) {
        V view = getView();
        if (view != null) {
            action.run(view);
        }
    }
}
