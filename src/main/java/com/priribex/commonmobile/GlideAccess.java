/*
 * Gives callers Glide's request manager for a Context, typed as AppRequestBuilder through a cast.
 */
package com.priribex.commonmobile;

import android.content.Context;

import com.bumptech.glide.Glide;

public abstract class GlideAccess {
    public static AppRequestBuilder getGlideRequests(Context context) {
        return (AppRequestBuilder) Glide.with(context);
    }
}
