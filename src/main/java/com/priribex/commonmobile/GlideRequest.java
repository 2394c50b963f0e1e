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
     * The constructor is package-private, so instances are created only within this package.
     */
    GlideRequest(Glide glide, RequestManager requestManager,
                 Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Every override below only casts the superclass result and adds no behaviour, so chained
     * calls keep the GlideRequest type. The casts hold only while the superclass returns this
     * builder or another GlideRequest.
     */
    @Override
    public GlideRequest h0(y2.g_2 transcodeOptions) {
        return (GlideRequest) super.h0(transcodeOptions);
    }

    @Override
    public GlideRequest a(y2.a_2 options) {
        return (GlideRequest) super.a(options);
    }

    @Override
    public GlideRequest clone() {
        // The cast requires super.clone() to return a GlideRequest, not a plain RequestBuilder.
        return (GlideRequest) super.clone();
    }

    @Override
    public GlideRequest e(Class resourceClass) {
        return (GlideRequest) super.e(resourceClass);
    }

    @Override
    public GlideRequest f(i2.j_2 diskCacheStrategy) {
        return (GlideRequest) super.f(diskCacheStrategy);
    }

    @Override
    public GlideRequest g(p2.n_2 downsampleStrategy) {
        return (GlideRequest) super.g(downsampleStrategy);
    }

    /**
     * The three with... methods are added names, not overrides; each wraps a superclass method and
     * returns this type so chains continue. Callers can use these names in place of the superclass
     * ones.
     */
    public GlideRequest withThumbnail(RequestBuilder thumbnailRequest) {
        return (GlideRequest) super.n0(thumbnailRequest);
    }

    @Override
    public GlideRequest w0(Bitmap bitmap) {
        return (GlideRequest) super.w0(bitmap);
    }

    @Override
    public GlideRequest x0(Drawable drawable) {
        return (GlideRequest) super.x0(drawable);
    }

    @Override
    public GlideRequest y0(Uri uri) {
        return (GlideRequest) super.y0(uri);
    }

    @Override
    public GlideRequest z0(Integer resourceId) {
        return (GlideRequest) super.z0(resourceId);
    }

    @Override
    public GlideRequest A0(Object model) {
        return (GlideRequest) super.A0(model);
    }

    @Override
    public GlideRequest B0(String string) {
        return (GlideRequest) super.B0(string);
    }

    @Override
    public GlideRequest M() {
        return (GlideRequest) super.M();
    }

    @Override
    public GlideRequest N() {
        return (GlideRequest) super.N();
    }

    @Override
    public GlideRequest O() {
        return (GlideRequest) super.O();
    }

    @Override
    public GlideRequest R(int width, int height) {
        return (GlideRequest) super.R(width, height);
    }

    @Override
    public GlideRequest S(int size) {
        return (GlideRequest) super.S(size);
    }

    @Override
    public GlideRequest T(Priority priority) {
        return (GlideRequest) super.T(priority);
    }

    @Override
    public GlideRequest X(f2.h_2 option, Object value) {
        return (GlideRequest) super.X(option, value);
    }

    @Override
    public GlideRequest Y(f2.f_2 decodeFormat) {
        return (GlideRequest) super.Y(decodeFormat);
    }

    @Override
    public GlideRequest Z(float sizeMultiplier) {
        return (GlideRequest) super.Z(sizeMultiplier);
    }

    @Override
    public GlideRequest a0(boolean skipMemoryCache) {
        return (GlideRequest) super.a0(skipMemoryCache);
    }

    @Override
    public GlideRequest b0(f2.m_2 transformation) {
        return (GlideRequest) super.b0(transformation);
    }

    /**
     * Takes any number of transformations, including none, and hands them all to the superclass in
     * one call.
     */
    public GlideRequest withOptions(f2.m_2... transformations) {
        return (GlideRequest) super.f0(transformations);
    }

    /**
     * Only the listener argument is passed on; nothing else about the request changes here.
     */
    public GlideRequest withListener(com.bumptech.glide.l_2 listener) {
        return (GlideRequest) super.G0(listener);
    }

    @Override
    public GlideRequest g0(boolean isLenient) {
        return (GlideRequest) super.g0(isLenient);
    }
}
