package com.bririrex.app.ui.widget.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A pull-to-refresh ListView. The list carries the pull indicator as its first (header) row, so
 * item positions reported to the click listener start at 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context);
        list.addHeaderView(new View(context), null, false);
        return list;
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView l = refreshableView;
        return l.getFirstVisiblePosition() == 0 && (l.getChildCount() == 0 || l.getChildAt(0).getTop() >= l.getPaddingTop());
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView l = refreshableView;
        int last = l.getCount() - 1;
        return l.getLastVisiblePosition() >= last
                && (l.getChildCount() == 0 || l.getChildAt(l.getChildCount() - 1).getBottom() <= l.getHeight() - l.getPaddingBottom());
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public void setEmptyView(View emptyView) {
        refreshableView.setEmptyView(emptyView);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        refreshableView.setOnItemClickListener(listener);
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        refreshableView.setVerticalScrollBarEnabled(enabled);
    }
}
