// Stand-in for SmartRefreshLayout (the served refresh-layout-kernel 2.1.0 is built on the old
// support library, which is not here, so its class cannot load): a FrameLayout that runs its
// refresh listener on autoRefresh and takes finishRefresh. Only the members this app calls.
package com.scwang.smart.refresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SmartRefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh(SmartRefreshLayout refreshLayout);
    }

    private OnRefreshListener mListener;
    private boolean mEnableRefresh = true;
    private boolean mRefreshing;

    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
        return this;
    }

    public SmartRefreshLayout setEnableRefresh(boolean enabled) {
        mEnableRefresh = enabled;
        return this;
    }

    public boolean autoRefresh() {
        if (!mEnableRefresh || mRefreshing) {
            return false;
        }
        mRefreshing = true;
        if (mListener != null) {
            mListener.onRefresh(this);
        }
        return true;
    }

    public SmartRefreshLayout finishRefresh() {
        mRefreshing = false;
        return this;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }
}
