package com.bririrex.app.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A scrolling view the user pulls past its start (refresh) or its end (load more); the listener
 * is told once, and the view waits for onRefreshComplete before it reports another pull.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    protected final T refreshableView;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> listener;
    private boolean refreshing;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** The content is at its start, so a pull down refreshes. */
    protected abstract boolean isReadyForPullStart();

    /** The content is at its end, so a pull up loads more. */
    protected abstract boolean isReadyForPullEnd();

    /** Shows or hides the refreshing indicator. */
    protected abstract void showRefreshing(boolean shown);

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void onRefreshComplete() {
        refreshing = false;
        showRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && listener != null) {
            float dy = ev.getY() - downY;
            int slop = 16 * (int) getResources().getDisplayMetrics().density;
            boolean fromStart = (mode == Mode.PULL_FROM_START || mode == Mode.BOTH) && dy > slop && isReadyForPullStart();
            boolean fromEnd = (mode == Mode.PULL_FROM_END || mode == Mode.BOTH) && dy < -slop && isReadyForPullEnd();
            if (fromStart || fromEnd) {
                refreshing = true;
                showRefreshing(true);
                if (fromStart) {
                    listener.onPullDownToRefresh(this);
                } else {
                    listener.onPullUpToRefresh(this);
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
