/*
 * A horizontal list made by rotating a ListView -90 degrees inside a centred LinearLayout, with
 * each item view rotated +90 degrees back so it reads upright. Rotation does not change layout
 * bounds, so onLayout gives the list the container's height as its width and the container's width
 * as its height, letting the rotated list fill the container. Only a HorizontalAdapter can be set;
 * its final getView wraps getItemView to apply the counter-rotation.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 通过旋转ListView实现的横向列表。
 */
public class VHorizontalListView extends LinearLayout {

    private LinearLayout.LayoutParams listParams;
    public ListView listView;

    public VHorizontalListView(Context context, AttributeSet attrs){
        super(context, attrs);
        removeAllViews();
        listView = new InnerListView(context);
        addView(listView);
        listView.setRotation(-90);//逆时针旋转90度
        listView.setVisibility(VISIBLE);
        setGravity(Gravity.CENTER);
        // These are the params the list received from addView; onLayout edits this same object.
        listParams = (LayoutParams)listView.getLayoutParams();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The comparison is crosswise. For example, a 1080x200 container gives the list 200 width
        // and 1080 height, which span 1080 horizontally after rotation. Setting the params
        // triggers another layout, which this check then skips.
        if(getHeight() != listParams.width || getWidth() != listParams.height){
            listParams.width = getHeight();
            listParams.height = getWidth();
            listView.setLayoutParams(listParams);
        }
    }

    public void setAdapter(HorizontalAdapter adapter){
        listView.setAdapter(adapter);
    }

    static class InnerListView extends ListView{

        public InnerListView(Context context) {
            super(context);
        }

        //必须使用特制的Adapter
        @Override
        public void setAdapter(ListAdapter adapter) {
            // Null is rejected too, because instanceof is false for null.
            if(!(adapter instanceof HorizontalAdapter)){
                throw new IllegalArgumentException("adapter must be instance of VHorizontalListView.Adapter");
            }
            super.setAdapter(adapter);
        }
    }

    public abstract static class HorizontalAdapter extends BaseAdapter{

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // getItemView must return a non-null view; the rotation is set on every call,
            // including on recycled convertViews.
            View retView = getItemView(position, convertView);
            retView.setRotation(90);//恢复
            return retView;
        }

        @Override
        public long getItemId(int position) {
            // Ids are simply the positions.
            return position;
        }

        public abstract View getItemView(int position, View convertView);
    }
}
