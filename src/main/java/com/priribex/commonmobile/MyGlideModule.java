/*
 * Registers at Glide setup an OkHttp-backed loader that replaces how GlideUrl images are fetched
 * as input streams.
 */
package com.priribex.commonmobile;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

/**
 * Makes Glide load network images through the app's OkHttp client.
 */
@GlideModule
public class MyGlideModule extends AppGlideModule {

  @Override
  public void registerComponents(Context context, Glide glide, Registry registry) {
    try {
      // A new client with default settings is created for this registration.
      OkHttpClient okHttpClient = new OkHttpClient();
      registry.replace(GlideUrl.class, InputStream.class,
          new OkHttpUrlLoader.Factory(okHttpClient));
    }
    catch (Exception e) {
      AppUtils.log.logException(e);
      // If creating the client or replacing the loader throws, the error is logged and the base
      // class registration runs instead.
      super.registerComponents(context, glide, registry);
    }
  }
}
