// Stand-in for the ironSource ads SDK (not served here): no ad network, so banners stay empty, no interstitial is ever ready and no listener is called back.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {
    public enum AD_UNIT { BANNER, INTERSTITIAL }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void addImpressionDataListener(ImpressionDataListener listener) {
    }

    public static void setInterstitialListener(InterstitialListener listener) {
    }

    public static IronSourceBannerLayout createBanner(Activity activity, ISBannerSize size) {
        return new IronSourceBannerLayout(activity);
    }

    public static void loadBanner(IronSourceBannerLayout banner) {
    }

    public static void destroyBanner(IronSourceBannerLayout banner) {
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    public static void loadInterstitial() {
    }

    public static void showInterstitial() {
    }

    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }
}
