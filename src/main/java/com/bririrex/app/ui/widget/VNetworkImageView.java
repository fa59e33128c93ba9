package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;

/**
 * An ImageView that shows an image from a URL (or a local path), loaded by Glide. A cache key, when
 * given, names the cached copy in place of the URL.
 */
public class VNetworkImageView extends AppCompatImageView {
    private int defaultImageResId;

    public VNetworkImageView(Context context) {
        super(context);
    }

    public VNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Shown while an image loads, and when it cannot be had. */
    public void setDefaultImageResId(int resId) {
        this.defaultImageResId = resId;
    }

    public void setImageUrl(String url) {
        setImageUrl(url, null);
    }

    public void setImageUrl(String url, String cacheKey) {
        RequestOptions options = new RequestOptions();
        if (defaultImageResId != 0) {
            options = options.placeholder(defaultImageResId).error(defaultImageResId);
        }
        if (cacheKey != null) {
            options = options.signature(new ObjectKey(cacheKey));
        }
        Glide.with(getContext()).load(url).apply(options).into(this);
    }
}
