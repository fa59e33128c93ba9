package com.lordenor.lib.mvp;

/**
 * A screen a presenter reports to: errors and the loading state, each tagged with the request's
 * load type.
 */
public interface MvpView {
    void showError(int errorCode, String throwableContent, Throwable throwable);

    void showLoading(int loading, boolean isShow);
}
