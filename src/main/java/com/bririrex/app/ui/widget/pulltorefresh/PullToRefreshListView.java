package com.bririrex.app.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * A pull-to-refresh list. Its first row is the refreshing indicator, so item positions that reach
 * an item click listener start at 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
    private ProgressBar indicator;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context);
        indicator = new ProgressBar(context);
        indicator.setVisibility(View.GONE);
        list.addHeaderView(indicator, null, false);
        return list;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView list = refreshableView;
        return list.getFirstVisiblePosition() == 0
                && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView list = refreshableView;
        int last = list.getCount() - 1;
        return list.getLastVisiblePosition() >= last
                && (list.getChildCount() == 0 || list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight());
    }

    @Override
    protected void showRefreshing(boolean shown) {
        indicator.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshableView.setOnItemClickListener(listener);
    }

    public void setEmptyView(View emptyView) {
        refreshableView.setEmptyView(emptyView);
    }
}
