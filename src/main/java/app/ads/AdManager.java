/*
 * Drives IronSource banner and interstitial ads for one activity. The constructor starts
 * interstitialHandler, whose tick loads or shows an interstitial and reschedules itself every
 * 600000 ms. maybeShowInterstitial applies the billing check and the 10-minute gap kept in the
 * lastAdShownMilli preference. A banner load failure makes bannerHandler call showBanner again on
 * the saved container after 30 s, and cancelTimers stops both loops.
 */
package app.ads;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;
import com.ironsource.mediationsdk.impressionData.ImpressionData;
import com.ironsource.mediationsdk.impressionData.ImpressionDataListener;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.BannerListener;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.priribex.commonmobile.AppUtils;
import com.priribex.commonmobile.BillingManager;
import com.priribex.commonmobile.CommonApplication;
import com.priribex.commonmobile.MediaActivity;
import com.priribex.commonmobile.ViewIds;
import com.priribex.support_library.XImageView;

import app.support.Preferences;

public class AdManager extends ContextWrapper implements InterstitialListener, ImpressionDataListener, BannerListener {
    public interface ActivityProvider {
        Activity getActivity();
    }

    /**
     * Asked on each showBanner call; a null activity makes showBanner return early.
     */
    private ActivityProvider activityProvider;
    private IronSourceBannerLayout banner = null;
    private ViewGroup container = null;
    /**
     * Tri-state banner outcome: null while loading or after cancelTimers, true once loaded, false
     * after a failure; only false lets bannerHandler retry.
     */
    private Boolean bannerLoaded = null;
    /**
     * Set when maybeShowInterstitial had to request a load, so the next ready callback shows the
     * ad instead of applying the paused-playback rule.
     */
    private boolean interstitialPending = false;
    private boolean bannerPending = false;
    private boolean interstitialShown = false;

    public AdManager(Activity activity, ActivityProvider activityProvider) {
        super(activity);
        this.activityProvider = activityProvider;
        // A stored time in the future is reset so interstitials are not blocked
        if ((Long) Preferences.get(activity, CommonApplication.lastAdShownMilli) >= System.currentTimeMillis()) {
            Preferences.put(activity, CommonApplication.lastAdShownMilli, 0L);
        }
        IronSource.init(activity, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.BANNER, IronSource.AD_UNIT.INTERSTITIAL);
        IntegrationHelper.validateIntegration(activity);
        IronSource.addImpressionDataListener(this);
        IronSource.setInterstitialListener(this);
        // Field initializers run before this body, so the handler already exists here; clearing
        // first keeps a single pending tick, and the first one fires 15000 ms after construction.
        this.interstitialHandler.removeMessages(0);
        this.interstitialHandler.sendEmptyMessageDelayed(0, 15000);
    }

    public void showBanner(ViewGroup viewGroup) {
        final Activity currentActivity = activityProvider.getActivity();
        if (currentActivity == null) {
            return;
        }
        // Cleared so that a retry message still queued from an earlier failure sees null and does
        // not start a second reload while this one runs.
        this.bannerLoaded = null;
        this.container = viewGroup;
        // The group must hold a FrameLayout at ViewIds.bannerContainer and an XImageView at
        // ViewIds.bannerCloseButton, or the casts and calls below fail.
        FrameLayout frameLayout = (FrameLayout) viewGroup.findViewById(ViewIds.bannerContainer);
        if (this.banner != null) {
            IronSource.destroyBanner(this.banner);
            this.banner = null;
        }
        frameLayout.removeAllViews();
        this.banner = IronSource.createBanner(currentActivity, ISBannerSize.SMART);
        frameLayout.addView(this.banner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        this.banner.setBannerListener(this);
        IronSource.loadBanner(this.banner);
        ((XImageView) viewGroup.findViewById(ViewIds.bannerCloseButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.log.logDebug("onBannerCloseClicked");
            }
        });
    }

    @Override
    public void onImpressionSuccess(ImpressionData impressionData) {
    }

    public void pauseAds(Activity activity) {
        IronSource.onPause(activity);
    }

    public void resumeAds(Activity activity) {
        IronSource.onResume(activity);
    }

    public void cancelTimers() {
        this.bannerLoaded = null;
        this.bannerHandler.removeMessages(0);
        this.interstitialHandler.removeMessages(0);
    }

    @Override
    public void onBannerAdLoaded() {
        this.bannerLoaded = true;
    }

    @Override
    public void onBannerAdLoadFailed(IronSourceError ironSourceError) {
        this.bannerLoaded = false;
        // Replacing any queued message keeps one retry pending; it fires after 30000 ms and calls
        // showBanner only if bannerLoaded is still false.
        this.bannerHandler.removeMessages(0);
        this.bannerHandler.sendEmptyMessageDelayed(0, 30000);
    }

    @Override
    public void onBannerAdClicked() {
    }

    @Override
    public void onBannerAdScreenPresented() {
    }

    @Override
    public void onBannerAdScreenDismissed() {
    }

    @Override
    public void onBannerAdLeftApplication() {
    }

    @Override
    public void onInterstitialAdReady() {
        if (this.interstitialPending) {
            this.interstitialPending = false;
            maybeShowInterstitial();
        } else if (!this.interstitialShown) {
            // An ad that was not asked for shows only before the first interstitial, and only when
            // the controller's playback state is 2 (paused).
            MediaControllerCompat mediaController = MediaActivity.getMediaController((Activity) getBaseContext());
            if (mediaController != null && mediaController.getPlaybackState() != null && mediaController.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED) {
                maybeShowInterstitial();
            }
        }
    }

    @Override
    public void onInterstitialAdLoadFailed(IronSourceError ironSourceError) {
        // A failed load retries after 60000 ms instead of waiting for the 600000 ms tick; that
        // tick then resumes its normal spacing.
        this.interstitialHandler.removeMessages(0);
        this.interstitialHandler.sendEmptyMessageDelayed(0, 60000);
    }

    @Override
    public void onInterstitialAdOpened() {
    }

    /**
     * Users with BillingManager access never load or see interstitials. A show needs more than
     * 600000 ms (10 min) since lastAdShownMilli. A ready ad that comes too soon is dropped
     * without setting pending.
     */
    public void maybeShowInterstitial() {
        if (!BillingManager.hasAccess(this)) {
            if (IronSource.isInterstitialReady()) {
                // Example: with the last show at T, nothing shows at T+600000 because the test is
                // strict, while at T+600001 it does. A stored 0, as the constructor may write,
                // lets any current time pass.
                if (System.currentTimeMillis() - (Long) Preferences.get(this, CommonApplication.lastAdShownMilli) > 600000) {
                    IronSource.showInterstitial();
                    return;
                }
                return;
            }
            this.interstitialPending = true;
            IronSource.loadInterstitial();
        }
    }

    @Override
    public void onInterstitialAdClosed() {
        // Runs a tick at once, which loads the next interstitial when none is ready and restarts
        // the 600000 ms cycle from the close.
        this.interstitialHandler.removeMessages(0);
        this.interstitialHandler.sendEmptyMessage(0);
    }

    @Override
    public void onInterstitialAdShowSucceeded() {
        this.interstitialShown = true;
        // maybeShowInterstitial measures the 10-minute gap from this persisted timestamp,
        // including across new AdManager instances.
        Preferences.put(this, CommonApplication.lastAdShownMilli, System.currentTimeMillis());
    }

    @Override
    public void onInterstitialAdShowFailed(IronSourceError ironSourceError) {
        this.interstitialHandler.removeMessages(0);
        this.interstitialHandler.sendEmptyMessage(0);
    }

    @Override
    public void onInterstitialAdClicked() {
    }

    /**
     * Runs on the main looper because showBanner changes views; it retries only after a failure
     * and only once a container has been saved.
     */
    private final Handler bannerHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (AdManager.this.bannerLoaded != null && !AdManager.this.bannerLoaded && AdManager.this.container != null) {
                AdManager.this.showBanner(AdManager.this.container);
            }
            return false;
        }
    });

    /**
     * Created without a looper argument, so it runs on the looper of the thread that constructs
     * AdManager.
     */
    private final Handler interstitialHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Users with access skip loading and showing, but the tick below is still rescheduled,
            // so the loop keeps running for them.
            if (!BillingManager.hasAccess(AdManager.this.getApplicationContext())) {
                if (IronSource.isInterstitialReady()) {
                    AdManager.this.maybeShowInterstitial();
                } else {
                    // This load does not set interstitialPending, so when it completes
                    // onInterstitialAdReady shows the ad only under the paused-playback rule
                    // before the first show.
                    IronSource.loadInterstitial();
                }
            }
            AdManager.this.interstitialHandler.removeMessages(0);
            AdManager.this.interstitialHandler.sendEmptyMessageDelayed(0, 600000);
            return false;
        }
    });
}
