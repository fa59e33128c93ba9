/*
 * Glide application module that replaces the default memory cache with a fixed-size LRU cache and
 * registers no extra components.
 */
package com.lornenex.app.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;

public class MyAppGlideModule extends AppGlideModule {
    /***
     * 设置Glide的内存缓存大小（10MB）
     */
    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // 10 * 1024 * 1024 is 10,485,760 bytes; least recently used entries are evicted once that
        // total is exceeded.
        builder.setMemoryCache(new LruResourceCache(10 * 1024 * 1024));
    }

    /**
     * Left empty, so Glide's default loaders and decoders stay as registered.
     */
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
    }
}
