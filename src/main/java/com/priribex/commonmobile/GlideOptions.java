package com.priribex.commonmobile;

import com.bumptech.glide.Priority;

/**
 * Request options whose option methods return this type.
 */
public final class GlideOptions extends y2.h_2 {
    /**
     * Every override below only casts the superclass result and adds no behaviour of its own, so
     * chained calls keep the GlideOptions type. The casts hold only while the superclass returns
     * this instance or another GlideOptions. An option method added to the superclass needs a
     * matching override here, or a chain through it falls back to the superclass type.
     */
    @Override
    public GlideOptions X(f2.h_2 option, Object value) {
        return (GlideOptions) super.X(option, value);
    }

    @Override
    public GlideOptions Y(f2.f_2 decodeFormat) {
        return (GlideOptions) super.Y(decodeFormat);
    }

    @Override
    public GlideOptions Z(float sizeMultiplier) {
        return (GlideOptions) super.Z(sizeMultiplier);
    }

    @Override
    public GlideOptions a0(boolean skipMemoryCache) {
        return (GlideOptions) super.a0(skipMemoryCache);
    }

    @Override
    public GlideOptions b0(f2.m_2 transformation) {
        return (GlideOptions) super.b0(transformation);
    }

    @Override
    public GlideOptions g0(boolean isLenient) {
        return (GlideOptions) super.g0(isLenient);
    }

    @Override
    public GlideOptions a(y2.a_2 options) {
        return (GlideOptions) super.a(options);
    }

    @Override
    public GlideOptions b() {
        return (GlideOptions) super.b();
    }

    @Override
    public GlideOptions c() {
        return (GlideOptions) super.c();
    }

    @Override
    public GlideOptions clone() {
        return (GlideOptions) super.clone();
    }

    @Override
    public GlideOptions e(Class resourceClass) {
        return (GlideOptions) super.e(resourceClass);
    }

    @Override
    public GlideOptions f(i2.j_2 diskCacheStrategy) {
        return (GlideOptions) super.f(diskCacheStrategy);
    }

    @Override
    public GlideOptions g(p2.n_2 downsampleStrategy) {
        return (GlideOptions) super.g(downsampleStrategy);
    }

    @Override
    public GlideOptions L() {
        return (GlideOptions) super.L();
    }

    @Override
    public GlideOptions M() {
        return (GlideOptions) super.M();
    }

    @Override
    public GlideOptions N() {
        return (GlideOptions) super.N();
    }

    @Override
    public GlideOptions O() {
        return (GlideOptions) super.O();
    }

    @Override
    public GlideOptions R(int width, int height) {
        return (GlideOptions) super.R(width, height);
    }

    @Override
    public GlideOptions S(int size) {
        return (GlideOptions) super.S(size);
    }

    @Override
    public GlideOptions T(Priority priority) {
        return (GlideOptions) super.T(priority);
    }
}
