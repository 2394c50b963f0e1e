package com.priribex.commonmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import manager.Lifecycle;
import manager.RequestManagerTreeNode;
import request.RequestOptions;

/**
 * RequestManager subclass whose builders return GlideRequest, so callers get the typed request
 * without casting.
 */
public class AppRequestBuilder extends RequestManager {

    public AppRequestBuilder(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void y(RequestOptions requestOptions) {
        if (requestOptions instanceof GlideOptions) {
            super.y(requestOptions);
        } else {
            super.y(new GlideOptions().apply(requestOptions));
        }

    }

    @Override
    public GlideRequest as(Class resourceClass) {
        return new GlideRequest(this.a, this, resourceClass, this.b);
    }

    @Override
    public GlideRequest d() {
        return (GlideRequest) super.d();
    }

    @Override
    public GlideRequest h() {
        return (GlideRequest) super.h();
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
    public GlideRequest load(Integer integer) {
        return (GlideRequest) super.load(integer);
    }

    /**
     * String loading exposed under its own name, returning GlideRequest.
     */
    public GlideRequest loadString(String string) {
        return (GlideRequest) super.load(string);
    }
}
