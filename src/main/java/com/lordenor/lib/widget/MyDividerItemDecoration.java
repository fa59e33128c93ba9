package com.lordenor.lib.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.recyclerview.widget.DividerItemDecoration;

/**
 * A list divider in the given orientation, drawn with the given drawable (the platform's default
 * divider when null).
 */
public class MyDividerItemDecoration extends DividerItemDecoration {
    public MyDividerItemDecoration(Context context, int orientation, Drawable divider) {
        super(context, orientation);
        if (divider != null) {
            setDrawable(divider);
        }
    }
}
