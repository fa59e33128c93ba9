package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.ObjectKey;

/**
 * An image view that shows a picture from a URL or a local path; the optional key names the
 * picture in the image cache.
 */
public class VNetworkImageView extends AppCompatImageView {

    public VNetworkImageView(Context context) {
        super(context);
    }

    public VNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        Glide.with(getContext()).load(url).into(this);
    }

    public void setImageUrl(String url, String key) {
        Glide.with(getContext()).load(url).signature(new ObjectKey(key == null ? "" : key)).into(this);
    }
}
