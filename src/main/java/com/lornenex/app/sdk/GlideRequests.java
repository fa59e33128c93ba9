/*
 * RequestManager subclass that makes every request chain it starts an AppRequestBuilder and stores
 * its default options as AppRequestOptions. The overridden as method is the only place builders
 * are created here. The inherited asDrawable, asBitmap, asGif, asFile, downloadOnly, load and
 * download all go through it, which is why the casts in the overrides below hold. Default options
 * coming from outside are converted in setRequestOptions before they are stored.
 */
package com.lornenex.app.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {

    public GlideRequests(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public void setRequestOptions(@NonNull RequestOptions requestOptions) {
        // Options already of the app type are stored as given. Any other RequestOptions are first
        // copied onto a fresh AppRequestOptions with apply, so a plain center-crop options object
        // becomes an AppRequestOptions with center crop set.
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
        }
    }

    @NonNull
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Merges into the existing defaults rather than replacing them; setDefaultRequestOptions
        // below replaces them.
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Every typed builder this manager hands out is created here, so the builder is always an
        // AppRequestBuilder bound to this manager's Glide instance and context.
        return new AppRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    @NonNull
    @Override
    public AppRequestBuilder<File> downloadOnly() {
        // File builder with the download-only options applied; download(model) below is this
        // builder plus load(model).
        return (AppRequestBuilder<File>) super.downloadOnly();
    }

    @NonNull
    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
        // The listener is added to requests this manager starts after this call.
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    @NonNull
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions requestOptions) {
        // Replaces the current defaults entirely, going through setRequestOptions for the type
        // conversion.
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @NonNull
    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @NonNull
    @Override
    public AppRequestBuilder<GifDrawable> asGif() {
        return (AppRequestBuilder<GifDrawable>) super.asGif();
    }

    @NonNull
    @Override
    public AppRequestBuilder<File> asFile() {
        return (AppRequestBuilder<File>) super.asFile();
    }

    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable Object model) {
        // The load overloads start a Drawable request. Call asBitmap, asGif or asFile first for
        // another result type.
        return (AppRequestBuilder<Drawable>) super.load(model);
    }

    @NonNull
    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable Bitmap bitmap) {
        return (AppRequestBuilder<Drawable>) super.load(bitmap);
    }

    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable Drawable drawable) {
        return (AppRequestBuilder<Drawable>) super.load(drawable);
    }

    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable Uri uri) {
        return (AppRequestBuilder<Drawable>) super.load(uri);
    }

    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable File file) {
        return (AppRequestBuilder<Drawable>) super.load(file);
    }

    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable @RawRes @DrawableRes Integer integer) {
        return (AppRequestBuilder<Drawable>) super.load(integer);
    }

    @Deprecated
    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable URL url) {
        return (AppRequestBuilder<Drawable>) super.load(url);
    }

    @NonNull
    @Override
    public AppRequestBuilder<Drawable> load(@Nullable byte[] bytes) {
        return (AppRequestBuilder<Drawable>) super.load(bytes);
    }

    @NonNull
    @Override
    public AppRequestBuilder<File> download(@Nullable Object model) {
        return (AppRequestBuilder<File>) super.download(model);
    }
}
