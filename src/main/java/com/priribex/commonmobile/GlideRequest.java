/*
 * Subclasses Glide's RequestBuilder so that load, option and listener calls chained on a request
 * keep the GlideRequest type. The package-private constructor passes Glide, the owning
 * RequestManager, the class to transcode into and a Context to RequestBuilder. Each override calls
 * the base method and casts its result, relying on it returning this builder or a clone of it.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

/**
 * Request builder whose option methods return this type.
 */
public class GlideRequest extends RequestBuilder {
    /**
     * transcodeClass chooses the resource type the request delivers, for example Bitmap or
     * Drawable.
     */
    GlideRequest(Glide glide, RequestManager requestManager,
                 Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequest addListener(com.bumptech.glide.request.RequestListener requestListener) {
        return (GlideRequest) super.addListener(requestListener);
    }

    @Override
    public GlideRequest apply(com.bumptech.glide.request.BaseRequestOptions options) {
        return (GlideRequest) super.apply(options);
    }

    /**
     * Copies the builder, so a shared request can be varied without changing the original.
     */
    @Override
    public GlideRequest clone() {
        return (GlideRequest) super.clone();
    }

    @Override
    public GlideRequest decode(Class resourceClass) {
        return (GlideRequest) super.decode(resourceClass);
    }

    @Override
    public GlideRequest diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequest) super.diskCacheStrategy(diskCacheStrategy);
    }

    @Override
    public GlideRequest downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy downsampleStrategy) {
        return (GlideRequest) super.downsample(downsampleStrategy);
    }

    /**
     * The error builder runs only when this request fails; unlike a placeholder, it is a full
     * request of its own.
     */
    @Override
    public GlideRequest error(RequestBuilder errorBuilder) {
        return (GlideRequest) super.error(errorBuilder);
    }

    @Override
    public GlideRequest load(Bitmap bitmap) {
        return (GlideRequest) super.load(bitmap);
    }

    @Override
    public GlideRequest load(Drawable drawable) {
        return (GlideRequest) super.load(drawable);
    }

    @Override
    public GlideRequest load(Uri uri) {
        return (GlideRequest) super.load(uri);
    }

    @Override
    public GlideRequest load(Integer resourceId) {
        return (GlideRequest) super.load(resourceId);
    }

    /**
     * The generic overload takes any model that Glide has a registered loader for; the typed
     * overloads cover the common sources.
     */
    @Override
    public GlideRequest load(Object model) {
        return (GlideRequest) super.load(model);
    }

    /**
     * Glide's registered loaders treat a String model as a URL or a file path.
     */
    @Override
    public GlideRequest load(String string) {
        return (GlideRequest) super.load(string);
    }

    @Override
    public GlideRequest optionalCenterCrop() {
        return (GlideRequest) super.optionalCenterCrop();
    }

    @Override
    public GlideRequest optionalCenterInside() {
        return (GlideRequest) super.optionalCenterInside();
    }

    @Override
    public GlideRequest optionalCircleCrop() {
        return (GlideRequest) super.optionalCircleCrop();
    }

    /**
     * Asks for a fixed width and height in pixels instead of waiting for the target view's
     * measured size.
     */
    @Override
    public GlideRequest override(int width, int height) {
        return (GlideRequest) super.override(width, height);
    }

    @Override
    public GlideRequest placeholder(int resourceId) {
        return (GlideRequest) super.placeholder(resourceId);
    }

    @Override
    public GlideRequest priority(Priority priority) {
        return (GlideRequest) super.priority(priority);
    }

    @Override
    public GlideRequest set(com.bumptech.glide.load.Option option, Object value) {
        return (GlideRequest) super.set(option, value);
    }

    /**
     * The signature key becomes part of the cache key, so changing it forces a fresh load of an
     * otherwise identical model.
     */
    @Override
    public GlideRequest signature(com.bumptech.glide.load.Key signature) {
        return (GlideRequest) super.signature(signature);
    }

    /**
     * Scales the target size; for example, 0.5 on a 200 by 100 view loads the image at 100 by 50.
     */
    @Override
    public GlideRequest sizeMultiplier(float sizeMultiplier) {
        return (GlideRequest) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequest skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequest) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public GlideRequest transform(com.bumptech.glide.load.Transformation transformation) {
        return (GlideRequest) super.transform(transformation);
    }

    /**
     * Several transformations apply in the order given, for example a crop followed by a blur.
     */
    @Override
    public GlideRequest transform(com.bumptech.glide.load.Transformation... transformations) {
        return (GlideRequest) super.transform(transformations);
    }

    /**
     * Only the transition options are passed on; nothing else about the request changes here.
     */
    @Override
    public GlideRequest transition(com.bumptech.glide.TransitionOptions transitionOptions) {
        return (GlideRequest) super.transition(transitionOptions);
    }

    @Override
    public GlideRequest useAnimationPool(boolean flag) {
        return (GlideRequest) super.useAnimationPool(flag);
    }
}
