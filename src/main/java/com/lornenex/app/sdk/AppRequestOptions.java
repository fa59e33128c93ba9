/*
 * Glide RequestOptions subclass whose setters are re-declared to return AppRequestOptions, with
 * static entry points that create one-option instances. The of... factories build one instance per
 * kind on first use, lock it with autoClone and keep it in a static field. Later calls return that
 * same object, and any change made to it lands on a copy. The with... factories build a fresh,
 * mutable instance on every call. GlideRequests.setRequestOptions converts other RequestOptions
 * into this type through apply.
 */
package com.lornenex.app.sdk;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

@SuppressLint("CheckResult")
public final class AppRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Cache for ofCenterCrop. Like the five fields below, it starts null and is filled on the
     * first call of its factory, then returned as-is.
     */
    private static AppRequestOptions centerCropOptions;
    private static AppRequestOptions centerInsideOptions;
    private static AppRequestOptions circleCropOptions;
    private static AppRequestOptions fitCenterOptions;
    private static AppRequestOptions dontTransformOptions;
    private static AppRequestOptions dontAnimateOptions;

    @NonNull
    @CheckResult
    public static AppRequestOptions ofDontAnimate() {
        if (dontAnimateOptions == null) {
            // autoClone locks the instance and makes every later setter work on a copy. Chaining
            // more options onto the shared value leaves the cached one unchanged:
            // ofDontAnimate().centerCrop() returns a new object.
            dontAnimateOptions = new AppRequestOptions().dontAnimate().autoClone();
        }
        return dontAnimateOptions;
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions ofDontTransform() {
        if (dontTransformOptions == null) {
            // Same lazy caching as above; the cached value turns off transformations.
            dontTransformOptions = new AppRequestOptions().dontTransform().autoClone();
        }
        return dontTransformOptions;
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions ofFitCenter() {
        if (fitCenterOptions == null) {
            // Same lazy caching; the cached value scales the whole image to fit inside the target.
            fitCenterOptions = new AppRequestOptions().fitCenter().autoClone();
        }
        return fitCenterOptions;
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions ofCircleCrop() {
        if (circleCropOptions == null) {
            // Same lazy caching; the cached value crops to a circle.
            circleCropOptions = new AppRequestOptions().circleCrop().autoClone();
        }
        return circleCropOptions;
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions ofCenterInside() {
        if (centerInsideOptions == null) {
            // Same lazy caching; the cached value fits inside the target without enlarging.
            centerInsideOptions = new AppRequestOptions().centerInside().autoClone();
        }
        return centerInsideOptions;
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions ofCenterCrop() {
        if (centerCropOptions == null) {
            // Same lazy caching; the cached value fills the target and crops the overflow.
            centerCropOptions = new AppRequestOptions().centerCrop().autoClone();
        }
        return centerCropOptions;
    }


    @NonNull
    @CheckResult
    public static AppRequestOptions withSizeMultiplier(@FloatRange(from = 0f, to = 1f) float sizeMultiplier) {
        // Unlike the of... factories, this and every with... factory below build a new, unlocked
        // instance per call, so the caller may keep changing it. The multiplier must be in 0 to 1;
        // 0.5 halves each side.
        return new AppRequestOptions().sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withDiskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return new AppRequestOptions().diskCacheStrategy(strategy);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withPriority(@NonNull Priority priority) {
        return new AppRequestOptions().priority(priority);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withPlaceholderDrawable(@Nullable Drawable drawable) {
        // A null drawable means no placeholder is shown.
        return new AppRequestOptions().placeholder(drawable);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withPlaceholderResource(@DrawableRes int resourceId) {
        // Setting a resource id clears any drawable placeholder, and setting a drawable clears the
        // id, so only the last one counts.
        return new AppRequestOptions().placeholder(resourceId);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withErrorDrawable(@Nullable Drawable drawable) {
        return new AppRequestOptions().error(drawable);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withErrorResource(@DrawableRes int resourceId) {
        // Error resource shown when the load fails, as opposed to a fallback, which covers a null
        // model.
        return new AppRequestOptions().error(resourceId);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withTimeout(@IntRange(from = 0) int timeout) {
        // Timeout in milliseconds for network loaders.
        return new AppRequestOptions().timeout(timeout);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withOverrideSize(@IntRange(from = 0) int size) {
        // One value for both sides: 256 gives a 256x256 target.
        return new AppRequestOptions().override(size);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withOverrideDimensions(@IntRange(from = 0) int width, @IntRange(from = 0) int height) {
        // Loads for these exact dimensions, for example 300x200, instead of the measured view
        // size.
        return new AppRequestOptions().override(width, height);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withTransformation(@NonNull Transformation<Bitmap> transformation) {
        // Starts from options whose only transformation is the one given.
        return new AppRequestOptions().transform(transformation);
    }

    @NonNull
    @CheckResult
    public static <T> AppRequestOptions withOption(@NonNull Option<T> option, @NonNull T value) {
        // The type parameter ties the value to its option, so a mismatched value does not compile.
        return new AppRequestOptions().set(option, value);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withDecodeType(@NonNull Class<?> decodeType) {
        // Forces the decoded resource class, for example Bitmap or GifDrawable.
        return new AppRequestOptions().decode(decodeType);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withDownsampleStrategy(@NonNull DownsampleStrategy downsampleStrategy) {
        return new AppRequestOptions().downsample(downsampleStrategy);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withDecodeFormat(@NonNull DecodeFormat decodeFormat) {
        return new AppRequestOptions().format(decodeFormat);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withSignature(@NonNull Key key) {
        // The key is added to cache keys, so changing it bypasses earlier cached results.
        return new AppRequestOptions().signature(key);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withEncodeFormat(@NonNull Bitmap.CompressFormat format) {
        return new AppRequestOptions().encodeFormat(format);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withEncodeQuality(@IntRange(from = 0, to = 100) int encodeQuality) {
        // Quality from 0 to 100 for the disk-cache encoding of transformed bitmaps.
        return new AppRequestOptions().encodeQuality(encodeQuality);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withSkipMemoryCache(boolean skipMemoryCache) {
        // With true the memory cache is skipped for both reading and writing.
        return new AppRequestOptions().skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @CheckResult
    public static AppRequestOptions withFrame(@IntRange(from = 0) long videoFrameMicros) {
        // Picks the frame at this many microseconds; 1,000,000 is the one-second mark.
        return new AppRequestOptions().frame(videoFrameMicros);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions dontAnimate() {
        // Each override from here down forwards to RequestOptions and narrows the return type. The
        // cast holds because the superclass returns this object, or a clone of it once autoClone
        // is on, and clones keep their runtime class.
        return (AppRequestOptions) super.dontAnimate();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions dontTransform() {
        return (AppRequestOptions) super.dontTransform();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions disallowHardwareConfig() {
        return (AppRequestOptions) super.disallowHardwareConfig();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions fitCenter() {
        return (AppRequestOptions) super.fitCenter();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.centerCrop();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions centerInside() {
        return (AppRequestOptions) super.centerInside();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions circleCrop() {
        return (AppRequestOptions) super.circleCrop();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions optionalCircleCrop() {
        return (AppRequestOptions) super.optionalCircleCrop();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions override(@IntRange(from = 0) int size) {
        // Same as override(size, size).
        return (AppRequestOptions) super.override(size);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions override(@IntRange(from = 0) int width, @IntRange(from = 0) int height) {
        return (AppRequestOptions) super.override(width, height);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions signature(@NonNull Key signature) {
        return (AppRequestOptions) super.signature(signature);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions timeout(@IntRange(from = 0) int timeout) {
        return (AppRequestOptions) super.timeout(timeout);
    }

    @NonNull
    @Override
    @CheckResult
    public <T> AppRequestOptions set(@NonNull Option<T> option, @NonNull T value) {
        // Replaces the value if the option was already set.
        return (AppRequestOptions) super.set(option, value);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions decode(@NonNull Class<?> resourceClass) {
        return (AppRequestOptions) super.decode(resourceClass);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (AppRequestOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions useAnimationPool(boolean flag) {
        return (AppRequestOptions) super.useAnimationPool(flag);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions onlyRetrieveFromCache(boolean flag) {
        return (AppRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (AppRequestOptions) super.diskCacheStrategy(strategy);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions priority(@NonNull Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions placeholder(@Nullable Drawable drawable) {
        return (AppRequestOptions) super.placeholder(drawable);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions placeholder(@DrawableRes int id) {
        return (AppRequestOptions) super.placeholder(id);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions fallback(@DrawableRes int id) {
        return (AppRequestOptions) super.fallback(id);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions error(@DrawableRes int id) {
        return (AppRequestOptions) super.error(id);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions error(@Nullable Drawable drawable) {
        return (AppRequestOptions) super.error(drawable);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions theme(@NonNull Resources.Theme theme) {
        return (AppRequestOptions) super.theme(theme);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (AppRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions frame(@IntRange(from = 0) long frameTimeMicros) {
        return (AppRequestOptions) super.frame(frameTimeMicros);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions fallback(@Nullable Drawable drawable) {
        return (AppRequestOptions) super.fallback(drawable);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions format(@NonNull DecodeFormat format) {
        return (AppRequestOptions) super.format(format);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
        return (AppRequestOptions) super.encodeFormat(format);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions encodeQuality(int quality) {
        return (AppRequestOptions) super.encodeQuality(quality);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions sizeMultiplier(@FloatRange(from = 0f, to = 1f) float sizeMultiplier) {
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @NonNull
    @Override
    @CheckResult
    @SuppressWarnings("unchecked")
    @SafeVarargs
    public final AppRequestOptions transform(@NonNull Transformation<Bitmap>... transformations) {
        // Final because @SafeVarargs is allowed only on methods that cannot be overridden. The
        // transformations run in order, each on the previous one's output.
        return (AppRequestOptions) super.transform(transformations);
    }

    @NonNull
    @Override
    @CheckResult
    @SuppressWarnings("deprecated")
    @Deprecated
    @SafeVarargs
    public final AppRequestOptions transforms(@NonNull Transformation<Bitmap>... transformations) {
        return (AppRequestOptions) super.transforms(transformations);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        // Applies only to Bitmap resources and passes other types through unchanged.
        return (AppRequestOptions) super.optionalTransform(transformation);
    }

    @NonNull
    @Override
    @CheckResult
    public <T> AppRequestOptions optionalTransform(@NonNull Class<T> resourceType,
                                                   @NonNull Transformation<T> transformation) {
        // Registers the transformation only for resourceType and skips resource types it cannot
        // handle.
        return (AppRequestOptions) super.optionalTransform(resourceType, transformation);
    }

    @NonNull
    @Override
    @CheckResult
    public <T> AppRequestOptions transform(@NonNull Class<T> resourceType,
                                           @NonNull Transformation<T> transformation) {
        // Registers the transformation for resourceType; a resource type it cannot handle fails
        // the request.
        return (AppRequestOptions) super.transform(resourceType, transformation);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions lock() {
        // After lock, any setter throws IllegalStateException unless autoClone is also on. Shared
        // option objects are locked so that no caller changes them for everyone.
        return (AppRequestOptions) super.lock();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions autoClone() {
        // Locks the instance and turns on copy-on-modify; the of... factories depend on this to
        // keep their cached values unchanged.
        return (AppRequestOptions) super.autoClone();
    }

    @NonNull
    @Override
    @SuppressWarnings({"CloneDoesntCallSuperClone", "CloneDoesntDeclareCloneNotSupportedException", "MethodDoesntCallSuperMethod"})
    public AppRequestOptions clone() {
        // The copy is unlocked and not auto-cloning, so it can be edited freely even when this
        // instance is locked. The suppressions only silence IDE inspections about the clone
        // contract.
        return (AppRequestOptions) super.clone();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestOptions apply(@NonNull BaseRequestOptions<?> o) {
        // Copies every field set in o onto this instance, later values winning. new
        // AppRequestOptions().apply(plainOptions) is how GlideRequests converts plain
        // RequestOptions into this type.
        return (AppRequestOptions) super.apply(o);
    }
}
