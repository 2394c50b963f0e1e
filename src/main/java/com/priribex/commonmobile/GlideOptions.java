/*
 * Subclasses Glide's RequestOptions so that chained option calls keep the GlideOptions type. Each
 * override calls the RequestOptions method and casts its result. The casts rely on the base
 * methods returning this object or a clone of it, which keeps this runtime class.
 */
package com.priribex.commonmobile;

import com.bumptech.glide.Priority;

/**
 * Request options whose option methods return this type.
 */
public final class GlideOptions extends com.bumptech.glide.request.RequestOptions {
    @Override
    public GlideOptions set(com.bumptech.glide.load.Option option, Object value) {
        return (GlideOptions) super.set(option, value);
    }

    @Override
    public GlideOptions signature(com.bumptech.glide.load.Key signature) {
        return (GlideOptions) super.signature(signature);
    }

    @Override
    public GlideOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public GlideOptions transform(com.bumptech.glide.load.Transformation transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    @Override
    public GlideOptions useAnimationPool(boolean flag) {
        return (GlideOptions) super.useAnimationPool(flag);
    }

    @Override
    public GlideOptions apply(com.bumptech.glide.request.BaseRequestOptions options) {
        return (GlideOptions) super.apply(options);
    }

    /**
     * After autoClone, later option calls work on a clone instead of failing on a locked object,
     * following Glide's RequestOptions rules.
     */
    @Override
    public GlideOptions autoClone() {
        return (GlideOptions) super.autoClone();
    }

    @Override
    public GlideOptions centerCrop() {
        return (GlideOptions) super.centerCrop();
    }

    /**
     * clone gives an unlocked copy, which is the usual way to change options that were locked.
     */
    @Override
    public GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override
    public GlideOptions decode(Class resourceClass) {
        return (GlideOptions) super.decode(resourceClass);
    }

    @Override
    public GlideOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (GlideOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        return (GlideOptions) super.downsample(downsampleStrategy);
    }

    /**
     * Locked options cannot be changed afterwards; modifying calls throw unless autoClone was set,
     * in which case they act on a clone.
     */
    @Override
    public GlideOptions lock() {
        return (GlideOptions) super.lock();
    }

    @Override
    public GlideOptions optionalCenterCrop() {
        return (GlideOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideOptions optionalCenterInside() {
        return (GlideOptions) super.optionalCenterInside();
    }

    @Override
    public GlideOptions optionalCircleCrop() {
        return (GlideOptions) super.optionalCircleCrop();
    }

    /**
     * Fixes the decode size in pixels, so the image is loaded at width by height instead of at the
     * target view's size.
     */
    @Override
    public GlideOptions override(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    @Override
    public GlideOptions placeholder(int resourceId) {
        return (GlideOptions) super.placeholder(resourceId);
    }

    /**
     * Priority orders this load against other pending loads; it does not cancel or delay any of
     * them outright.
     */
    @Override
    public GlideOptions priority(Priority priority) {
        return (GlideOptions) super.priority(priority);
    }
}
