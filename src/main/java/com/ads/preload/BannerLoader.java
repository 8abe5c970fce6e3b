/*
 * Requests a banner ad through the injected AdManager, decides how to show it once loaded, and
 * records each step with AnalyticsTracker. One process-wide instance holds the application
 * context. setAdManager must receive a non-null manager first, because loadAd does nothing while
 * adManager is null. Each attempt copies the current banner strategy from ConfigStore into the
 * shared BannerSettings, whose enabled, configured and loading flags gate the request. The
 * request's callbacks clear the loading flag, update visibility, and may pass the ad to
 * handleLoadedAd or preloadFallback.
 */
package com.ads.preload;

import android.content.Context;
import android.text.TextUtils;

import com.adkit.sdk.AdManager;
import com.adkit.sdk.analytics.AnalyticsTracker;
import com.adkit.sdk.callback.AdCallbackAdapter;
import com.adkit.sdk.config.AppConfig;
import com.adkit.sdk.config.BannerStrategy;
import com.adkit.sdk.loader.BaseAdLoader;
import com.adkit.sdk.log.AdLogger;
import com.adkit.sdk.settings.BannerSettings;
import com.adkit.sdk.store.ConfigStore;
import com.appub.ads.codec.StringDecoder;

import java.util.Random;

public class BannerLoader extends BaseAdLoader {

    /**
     * volatile so the unlocked null check in getInstance sees an instance fully built inside
     * createInstance.
     */
    private static volatile BannerLoader instance;
    private Context appContext;
    private AdManager adManager;



    private BannerLoader(Context context) {
        // Only the application context is kept, so the singleton never holds on to an Activity
        // passed in.
        this.appContext = context.getApplicationContext();
    }


    /**
     * The context from the first call fixes appContext; contexts passed on later calls are
     * ignored.
     */
    public static BannerLoader getInstance(Context context) {
        if (instance == null) {
            createInstance(context);
        }
        return instance;
    }

    private static void createInstance(Context context) {
        synchronized (BannerLoader.class) {
            if (instance == null) {
                instance = new BannerLoader(context);
            }
        }
    }


    /**
     * A non-null manager resets the shared BannerSettings and reloads the strategy before any
     * request; null turns later loads into no-ops.
     */
    public void setAdManager(AdManager manager) {
        adManager = manager;
        if (adManager != null) {
            BannerSettings.getInstance(appContext).reset();
            refreshSettings();
        }
    }

    /** Overrides **/

    @Override
    protected Context getContext() {
        return appContext;
    }

    /**
     * The strategy stored directly in ConfigStore takes priority; the one inside AppConfig is used
     * only when it is null. If both are null, null is passed to setStrategy.
     */
    private void refreshSettings() {
        AppConfig config = ConfigStore.getInstance(appContext).getAppConfig();
        BannerStrategy strategy = ConfigStore.getInstance(appContext).getBannerStrategy();
        if (strategy == null && config != null) {
            strategy = config.getBannerStrategy();
        }
        BannerSettings.getInstance(appContext).setStrategy(strategy);
    }

    /** Public API methods **/

    public void preload() {
        ConfigStore.getInstance(appContext).refresh();
        loadAd();
    }

    private void loadAd() {
        if (adManager != null) {
            // Re-reading on every attempt makes the enabled and configured checks reflect the
            // current config.
            refreshSettings();
            if (!BannerSettings.getInstance(appContext).isEnabled()) {
                return;
            }
            if (!BannerSettings.getInstance(appContext).isConfigured()) {
                AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            // Keeps one request in flight; onAdLoaded, onAdFailed and onAdClosed clear the flag.
            if (BannerSettings.getInstance(appContext).isLoading()) {
                AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            AdLogger.debug(StringDecoder.decode(""), "");
            String placementId = pickPlacementId();
            AnalyticsTracker.getInstance().trackRequest(appContext, BannerSettings.getInstance(appContext).getRequestId(), placementId);
            BannerSettings.getInstance(appContext).markRequestStart();
            BannerSettings.getInstance(appContext).setLoading(true);
            adManager.requestAd(placementId, getAdContainer(), new AdCallbackAdapter() {

                @Override
                public void onAdLoaded(String requestId, String placementId, String status) {
                    AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode("") + requestId + StringDecoder.decode("") + placementId + StringDecoder.decode("") + status);
                    BannerSettings.getInstance(appContext).setLoading(false);
                    AnalyticsTracker.getInstance().trackLoaded(appContext, BannerSettings.getInstance(appContext).getRequestId(), requestId);
                    //show
                    if (BannerSettings.getInstance(appContext).isEnabled()) {
                        if (TextUtils.equals(placementId, StringDecoder.decode(""))) {
                            AdManager.getInstance(appContext).show(requestId, null);
                        } else if (BannerSettings.getInstance(appContext).isFallbackAllowed() ||
                                StringDecoder.decode("").equals(status) ||
                                StringDecoder.decode("").equals(status)) {
                            BannerLoader.this.handleLoadedAd(requestId, placementId, status);
                        } else {
                            AdManager.getInstance(appContext).show(requestId, null);
                        }
                        AnalyticsTracker.getInstance().trackShown(appContext, BannerSettings.getInstance(appContext).getRequestId(), requestId);
                    } else {
                        // If banners were turned off during loading, the ad is not shown and the
                        // result is tracked as failed.
                        AnalyticsTracker.getInstance().trackFailed(appContext, BannerSettings.getInstance(appContext).getRequestId(), requestId);
                    }
                }

                @Override
                public void onAdFailed(String requestId, String placementId, String error) {
                    AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode("") + requestId + StringDecoder.decode("") + placementId + StringDecoder.decode("") + error);
                    BannerSettings.getInstance(appContext).setLoading(false);
                    BannerSettings.getInstance(appContext).setVisible(false);
                    // Fallback runs only for a placement other than the decoded one, when fallback
                    // is allowed and the error matches neither decoded value.
                    if (!TextUtils.equals(placementId, StringDecoder.decode("")) && BannerSettings.getInstance(appContext).isFallbackAllowed() &&
                            !StringDecoder.decode("").equals(error) &&  !StringDecoder.decode("").equals(error)) {
                        BannerLoader.this.preloadFallback();
                    }
                }

                @Override
                public void onAdShown(String requestId, String placementId, String status) {
                    AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode("") + requestId + StringDecoder.decode("") + placementId + StringDecoder.decode("") + status);
                    BannerSettings.getInstance(appContext).setVisible(true);
                    AnalyticsTracker.getInstance().trackImpression(appContext, BannerSettings.getInstance(appContext).getRequestId(), requestId);
                }

                @Override
                public void onAdClosed(String requestId, String placementId, String status) {
                    AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode("") + requestId + StringDecoder.decode("") + placementId + StringDecoder.decode("") + status);
                    // Only the loading flag is cleared; the visibility that onAdShown set remains.
                    BannerSettings.getInstance(appContext).setLoading(false);
                }


            });
        }
    }


    /**
     * The refresh-interval value acts as a percentage. nextInt(100) returns 0–99, so a value of 30
     * selects the first id when the draw is 0–29, about 30% of the time; 0 or less never selects
     * it, and 100 or more always does.
     */
    private String pickPlacementId() {
        int chance = BannerSettings.getInstance(appContext).getRefreshInterval();
        // Seeding with the current millisecond gives two calls in the same millisecond the same
        // draw.
        int pick = new Random(System.currentTimeMillis()).nextInt(100);
        boolean isMaster = pick < chance;
        return isMaster ? StringDecoder.decode("") : StringDecoder.decode("");
    }


}
