package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

/**
 * An image view that shows a picture from a URL (or a local path) cut to a circle, with a default
 * picture until it is loaded.
 */
public class CircleNetworkImageView extends AppCompatImageView {
    private int defaultImageResId;

    public CircleNetworkImageView(Context context) {
        super(context);
    }

    public CircleNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultImageResId(int resId) {
        defaultImageResId = resId;
        setImageResource(resId);
    }

    public void setImageUrl(String url) {
        RequestOptions options = RequestOptions.circleCropTransform();
        if (defaultImageResId != 0) {
            options = options.placeholder(defaultImageResId).error(defaultImageResId);
        }
        Glide.with(getContext()).load(url).apply(options).into(this);
    }
}
