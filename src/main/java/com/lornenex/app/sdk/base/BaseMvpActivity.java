package com.lornenex.app.sdk.base;

import android.os.Bundle;

import com.lordenor.lib.mvp.MvpPresenter;
import com.lordenor.lib.mvp.MvpView;

import me.yokeyword.fragmentation.SupportActivity;

/**
 * Activity base of the module's MVP screens without fragments: creates its presenter and
 * attaches itself as the view, and detaches it when destroyed.
 */
public abstract class BaseMvpActivity<V extends MvpView, P extends MvpPresenter<V>> extends SupportActivity
        implements MvpView {
    private P mPresenter;

    public abstract P createPresenter();

    public P getPresenter() {
        return mPresenter;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mPresenter = createPresenter();
        mPresenter.attachView((V) this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.detachView();
    }

    @Override
    public void showError(int errorCode, String throwableContent, Throwable throwable) {
        if (throwable != null) {
            throwable.printStackTrace();
        }
    }
}
