/*
 * Subclass of Glide's RequestBuilder that re-declares the chaining methods to return
 * AppRequestBuilder, so a chain started from GlideRequests keeps this type after every step. Each
 * chaining override forwards to the superclass and casts the result. The cast holds because the
 * inherited methods return either this builder or a clone of it, and a clone keeps its runtime
 * class. GlideRequests.as creates instances through the four-argument constructor.
 * getDownloadOnlyRequest derives a File builder from an existing one through the copying
 * constructor.
 */
package com.lornenex.app.sdk;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;

public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Builds a builder for transcodeClass that starts from another builder's state.
     * getDownloadOnlyRequest uses it to turn this builder into one that yields a File.
     */
    public AppRequestBuilder(@NonNull Class<TranscodeType> transcodeClass, @NonNull RequestBuilder<?> other) {
        super(transcodeClass, other);
    }

    /**
     * GlideRequests.as calls this for every new chain, passing its own Glide instance and context.
     * transcodeClass fixes the result type, for example Drawable or File.
     */
    public AppRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager,
                             @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @Override
    public AppRequestBuilder<File> getDownloadOnlyRequest() {
        // Keeps this builder's model and state but transcodes to File, then applies the inherited
        // DOWNLOAD_ONLY_OPTIONS on top, so the result is the fetched source file rather than an
        // image decoded for display.
        return new AppRequestBuilder<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> clone() {
        // Object-level clone keeps the runtime class, so the unchecked cast cannot fail. The copy
        // can be changed without touching this builder, which lets one configured builder serve as
        // a template.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
        // Merges the given options into this builder's options, and later values win for each
        // field they set. So order matters: apply(centerCrop options) followed by apply(fitCenter
        // options) ends with fitCenter.
        return (AppRequestBuilder<TranscodeType>) super.apply(options);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> sizeMultiplier(@FloatRange(from = 0f, to = 1f) float sizeMultiplier) {
        // Scales the target size before loading. With 0.5, a 400x300 target is loaded at 200x150.
        // Values outside 0 to 1 are rejected by the superclass.
        return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (AppRequestBuilder<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
        return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean flag) {
        // With true the request is served only from memory or disk cache and fails instead of
        // going to the source.
        return (AppRequestBuilder<TranscodeType>) super.onlyRetrieveFromCache(flag);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> transition(@NonNull TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        // The wildcard lets a transition written for a supertype of TranscodeType be used here.
        // The transition runs when the result is delivered to the target.
        return (AppRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> addListener(
            @Nullable RequestListener<TranscodeType> requestListener) {
        // Appends to the listeners already set, whereas listener(...) further down replaces them.
        return (AppRequestBuilder<TranscodeType>) super.addListener(requestListener);
    }


    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> error(@Nullable RequestBuilder<TranscodeType> errorBuilder) {
        // The error builder is started only if this request fails. It is a full request with the
        // same result type, unlike error(int) and error(Drawable), which only show a drawable.
        return (AppRequestBuilder<TranscodeType>) super.error(errorBuilder);
    }

    @SafeVarargs
    @NonNull
    @Override
    public final AppRequestBuilder<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType>... thumbnailBuilders) {
        return (AppRequestBuilder<TranscodeType>) super.thumbnail(thumbnailBuilders);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> thumbnail(@Nullable RequestBuilder<TranscodeType> thumbnailRequest) {
        // A single thumbnail request, loaded in parallel with the main one and replaced by the
        // main result when it arrives.
        return (AppRequestBuilder<TranscodeType>) super.thumbnail(thumbnailRequest);
    }


    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> thumbnail(float sizeMultiplier) {
        // Loads the same model at a fraction of the target size as a preview. For example, 0.25
        // with a 400x400 target gives a 100x100 thumbnail; the value must be in 0 to 1.
        return (AppRequestBuilder<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> load(@Nullable Object model) {
        // The runtime type of the model decides which registered loader handles it. The typed
        // overloads below give callers compile-time checks for common model types.
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> load(@Nullable Bitmap bitmap) {
        return (AppRequestBuilder<TranscodeType>) super.load(bitmap);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> load(@Nullable Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.load(drawable);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> load(@Nullable String string) {
        // The string may be a URL, a file path or a content URI, and the loader is chosen from its
        // form.
        return (AppRequestBuilder<TranscodeType>) super.load(string);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> load(@Nullable Uri uri) {
        return (AppRequestBuilder<TranscodeType>) super.load(uri);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> load(@Nullable File file) {
        return (AppRequestBuilder<TranscodeType>) super.load(file);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> load(@Nullable @DrawableRes @RawRes Integer id) {
        // The Integer is treated as the id of a drawable or raw resource of the app.
        return (AppRequestBuilder<TranscodeType>) super.load(id);
    }

    @Deprecated
    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> load(@Nullable URL url) {
        // Deprecated in the superclass; this override only narrows the return type.
        return (AppRequestBuilder<TranscodeType>) super.load(url);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> load(@Nullable byte[] model) {
        // Decodes image bytes that are already in memory, so nothing is fetched.
        return (AppRequestBuilder<TranscodeType>) super.load(model);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> centerCrop() {
        // Scales the image until it fills the target, then crops the overflow. An 800x400 image in
        // a 200x200 target scales to 400x200 and loses 100 px on each side.
        return (AppRequestBuilder<TranscodeType>) super.centerCrop();
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> fitCenter() {
        // Scales so the whole image fits inside the target, keeping the aspect ratio. An 800x400
        // image in a 200x200 target becomes 200x100.
        return (AppRequestBuilder<TranscodeType>) super.fitCenter();
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> centerInside() {
        // Like fitCenter but never enlarges: a 100x50 image in a 200x200 target stays 100x50.
        return (AppRequestBuilder<TranscodeType>) super.centerInside();
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> circleCrop() {
        // Center-crops to a square of the smaller target side, then masks it to a circle.
        return (AppRequestBuilder<TranscodeType>) super.circleCrop();
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        // The optional variants apply their transformation only to resource types it supports and
        // pass other types through instead of failing.
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCircleCrop();
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> optionalFitCenter() {
        return (AppRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> placeholder(@Nullable Drawable drawable) {
        // Shown while the request runs. The int overload below takes a resource id instead of a
        // drawable.
        return (AppRequestBuilder<TranscodeType>) super.placeholder(drawable);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> placeholder(@DrawableRes int id) {
        return (AppRequestBuilder<TranscodeType>) super.placeholder(id);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> fallback(@DrawableRes int id) {
        // Shown when the model is null, as opposed to error, which is shown when loading fails.
        return (AppRequestBuilder<TranscodeType>) super.fallback(id);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> error(@DrawableRes int id) {
        return (AppRequestBuilder<TranscodeType>) super.error(id);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> error(@Nullable Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.error(drawable);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> theme(@NonNull Resources.Theme theme) {
        // Theme used to resolve theme attributes when resource drawables are loaded.
        return (AppRequestBuilder<TranscodeType>) super.theme(theme);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        // With true the result is neither read from nor written to the memory cache; disk caching
        // still follows diskCacheStrategy.
        return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> frame(@IntRange(from = 0) long frameTimeMicros) {
        // Frame time in microseconds for video models. For example, 2,000,000 picks the frame at
        // two seconds.
        return (AppRequestBuilder<TranscodeType>) super.frame(frameTimeMicros);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> format(@NonNull DecodeFormat format) {
        // Preferred bitmap config. PREFER_RGB_565 uses 2 bytes per pixel instead of the 4 used by
        // ARGB_8888.
        return (AppRequestBuilder<TranscodeType>) super.format(format);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> fallback(@Nullable Drawable drawable) {
        return (AppRequestBuilder<TranscodeType>) super.fallback(drawable);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
        // Controls how the source is scaled down during decoding relative to the target size,
        // before any transformation runs.
        return (AppRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat format) {
        // Compression format used when transformed bitmaps are written to the disk cache.
        return (AppRequestBuilder<TranscodeType>) super.encodeFormat(format);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> encodeQuality(int quality) {
        // Quality from 0 to 100 for that compression; lossless formats such as PNG ignore it.
        return (AppRequestBuilder<TranscodeType>) super.encodeQuality(quality);
    }

    @NonNull
    @Override
    @SuppressWarnings({"unchecked"})
    public AppRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap>... transformations) {
        // Applies the transformations in the order given, each working on the previous one's
        // output. They replace any transformation set before.
        return (AppRequestBuilder<TranscodeType>) super.transform(transformations);
    }

    @NonNull
    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    @Deprecated
    public AppRequestBuilder<TranscodeType> transforms(@NonNull Transformation<Bitmap>... transformations) {
        // Deprecated form of the varargs transform above.
        return (AppRequestBuilder<TranscodeType>) super.transforms(transformations);
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public AppRequestBuilder<TranscodeType> timeout(@IntRange(from = 0) int timeout) {
        // Timeout in milliseconds used by network loaders for this request.
        return (AppRequestBuilder<TranscodeType>) super.timeout(timeout);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        // Applied only where a Bitmap transformation fits; other resource types pass through
        // unchanged.
        return (AppRequestBuilder<TranscodeType>) super.optionalTransform(transformation);
    }

    @NonNull
    @Override
    public <Y> AppRequestBuilder<TranscodeType> optionalTransform(
            @NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
        // Registers the transformation only for resourceClass, for example a
        // Transformation<GifDrawable> for GifDrawable results, and skips unsupported types.
        return (AppRequestBuilder<TranscodeType>) super.optionalTransform(resourceClass, transformation);
    }

    @NonNull
    @Override
    public <Y> AppRequestBuilder<TranscodeType> transform(@NonNull Class<Y> resourceClass,
                                                          @NonNull Transformation<Y> transformation) {
        // Same as the optional form above, but a resource type the transformation cannot handle
        // makes the request fail instead of being skipped.
        return (AppRequestBuilder<TranscodeType>) super.transform(resourceClass, transformation);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> dontTransform() {
        // Clears the transformations set so far on this builder.
        return (AppRequestBuilder<TranscodeType>) super.dontTransform();
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> dontAnimate() {
        // Turns off the transition animation when the result is shown.
        return (AppRequestBuilder<TranscodeType>) super.dontAnimate();
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> signature(@NonNull Key key) {
        // The key becomes part of the cache keys. Changing it, for example when a file's
        // modification time changes, forces a fresh load instead of a cached result.
        return (AppRequestBuilder<TranscodeType>) super.signature(key);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> listener(
            @Nullable RequestListener<TranscodeType> requestListener) {
        // Replaces every listener added before with this one; null leaves none.
        return (AppRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
        // Orders this load relative to other loads waiting for the same worker threads.
        return (AppRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        // Chooses whether source data, transformed results, both or neither are stored on disk.
        return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @NonNull
    @Override
    public <Y> AppRequestBuilder<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) {
        // Stores a typed option read by loaders and decoders. Setting the same option again
        // replaces its value.
        return (AppRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> decode(@NonNull Class<?> clazz) {
        // Forces the resource class to decode before transcoding, for example Bitmap.
        return (AppRequestBuilder<TranscodeType>) super.decode(clazz);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> override(int width, int height) {
        // Loads for exactly these pixel sizes instead of the measured target size. With 300x200,
        // decoding aims at 300x200 whatever the view measures.
        return (AppRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> override(int size) {
        // Same as override(size, size).
        return (AppRequestBuilder<TranscodeType>) super.override(size);
    }

    @NonNull
    @Override
    public AppRequestBuilder<TranscodeType> disallowHardwareConfig() {
        // Keeps bitmaps out of the hardware config, which matters when their pixels are read or
        // drawn on a software canvas.
        return (AppRequestBuilder<TranscodeType>) super.disallowHardwareConfig();
    }
}
