/*
 * Extends Glide's request manager so that its as, asBitmap, asDrawable and load methods return
 * GlideRequest builders, and so that request options set on it are stored as GlideOptions. The
 * narrowing casts in the overrides depend on the base class building its builders through the
 * overridden as method.
 */
package com.priribex.commonmobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class AppRequestBuilder extends RequestManager {

    public AppRequestBuilder(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // Options of any other RequestOptions type are applied onto a fresh GlideOptions, so the
        // stored options always have the GlideOptions type and keep the caller's settings.
        if (requestOptions instanceof GlideOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new GlideOptions().apply(requestOptions));
        }

    }

    @Override
    public GlideRequest as(Class resourceClass) {
        // Builds the GlideRequest directly from the manager's Glide instance and context; every
        // other override here depends on this method to make its cast valid.
        return new GlideRequest(this.glide, this, resourceClass, this.context);
    }

    @Override
    public GlideRequest asBitmap() {
        return (GlideRequest) super.asBitmap();
    }

    @Override
    public GlideRequest asDrawable() {
        return (GlideRequest) super.asDrawable();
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

    @Override
    public GlideRequest load(String string) {
        return (GlideRequest) super.load(string);
    }
}
