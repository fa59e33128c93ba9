package com.lornenex.app.sdk.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The gap around each cell of the media grid (2 dp).
 */
public class MediaGridLayoutDivider extends RecyclerView.ItemDecoration {
    private final int mSpace;

    public MediaGridLayoutDivider(Context context) {
        mSpace = Math.round(2 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(mSpace, mSpace, mSpace, mSpace);
    }
}
