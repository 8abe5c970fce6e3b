/*
 * Requests a rewarded ad for one fixed decoded placement through the injected AdManager, decides
 * how to show it once loaded, and tracks each step with AnalyticsTracker. The instance is a
 * singleton holding the application context, with RewardSettings as its shared state. setAdManager
 * must receive a non-null manager before preload acts. Each attempt reloads the reward strategy
 * from ConfigStore, and a loading flag allows only one request at a time.
 */
package com.ads.preload;

import android.content.Context;
import android.text.TextUtils;

import com.adkit.sdk.AdManager;
import com.adkit.sdk.analytics.AnalyticsTracker;
import com.adkit.sdk.callback.AdCallbackAdapter;
import com.adkit.sdk.config.AppConfig;
import com.adkit.sdk.config.RewardStrategy;
import com.adkit.sdk.loader.BaseAdLoader;
import com.adkit.sdk.log.AdLogger;
import com.adkit.sdk.settings.RewardSettings;
import com.adkit.sdk.store.ConfigStore;
import com.appub.ads.codec.StringDecoder;

public class RewardLoader extends BaseAdLoader {

    /**
     * volatile so the unlocked check in getInstance sees a fully constructed instance.
     */
    private static volatile RewardLoader instance;
    private Context appContext;
    private AdManager adManager;


    private RewardLoader(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The context from the first call fixes appContext for the life of the process.
     */
    public static RewardLoader getInstance(Context context) {
        if (instance == null) {
            createInstance(context);
        }
        return instance;
    }

    private static void createInstance(Context context) {
        synchronized (RewardLoader.class) {
            if (instance == null) {
                instance = new RewardLoader(context);
            }
        }
    }

    /**
     * A non-null manager resets RewardSettings and loads the strategy; null makes preload a no-op.
     */
    public void setAdManager(AdManager manager) {
        adManager = manager;
        if (adManager != null) {
            RewardSettings.getInstance(appContext).reset();
            refreshSettings();
        }
    }

    /** Overrides **/

    @Override
    protected Context getContext() {
        return appContext;
    }

    /**
     * ConfigStore's stored strategy takes priority over the one inside AppConfig; if both are
     * null, null is stored.
     */
    private void refreshSettings() {
        AppConfig config = ConfigStore.getInstance(appContext).getAppConfig();
        RewardStrategy strategy = ConfigStore.getInstance(appContext).getRewardStrategy();
        if (strategy == null && config != null) {
            strategy = config.getRewardStrategy();
        }
        RewardSettings.getInstance(appContext).setStrategy(strategy);
    }

    /** Public API methods **/

    public void preload() {
        // Only the enabled and loading flags gate the request; there is no ConfigStore refresh or
        // configured check here.
        if (adManager != null) {
            refreshSettings();
            if (!RewardSettings.getInstance(appContext).isEnabled()) {
                return;
            }
            if (RewardSettings.getInstance(appContext).isLoading()) {
                AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode(""));
                return;
            }
            AdLogger.debug(StringDecoder.decode(""), "");
            // Loading is set before tracking, so a repeat call during tracking is already
            // rejected.
            RewardSettings.getInstance(appContext).setLoading(true);
            AnalyticsTracker.getInstance().trackRequest(appContext, RewardSettings.getInstance(appContext).getRequestId(), StringDecoder.decode(""));
            // Uses the same decoded placement id on every call.
            adManager.requestAd(StringDecoder.decode(""), getAdContainer(), new AdCallbackAdapter() {

                @Override
                public void onAdLoaded(String requestId, String placementId, String status) {
                    AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode("") + requestId + StringDecoder.decode("") + placementId + StringDecoder.decode("") + status);
                    AnalyticsTracker.getInstance().trackLoaded(appContext, RewardSettings.getInstance(appContext).getRequestId(), requestId);
                    // The loaded event is tracked before loading is cleared.
                    RewardSettings.getInstance(appContext).setLoading(false);
                    //show
                    if (RewardSettings.getInstance(appContext).isEnabled()) {
                        if (TextUtils.equals(placementId, StringDecoder.decode(""))) {
                            AdManager.getInstance(appContext).show(requestId, null);
                        } else if (RewardSettings.getInstance(appContext).isFallbackAllowed() ||
                                StringDecoder.decode("").equals(status) ||
                                StringDecoder.decode("").equals(status)) {
                            RewardLoader.this.handleLoadedAd(requestId, placementId, status);
                        } else {
                            AdManager.getInstance(appContext).show(requestId, null);
                        }
                        AnalyticsTracker.getInstance().trackShown(appContext, RewardSettings.getInstance(appContext).getRequestId(), requestId);
                    } else {
                        // Reached only when rewards were turned off during loading; the ad is not
                        // shown.
                        AnalyticsTracker.getInstance().trackFailed(appContext, RewardSettings.getInstance(appContext).getRequestId(), requestId);
                    }
                }

                @Override
                public void onAdFailed(String requestId, String placementId, String error) {
                    AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode("") + requestId + StringDecoder.decode("") + placementId + StringDecoder.decode("") + error);
                    RewardSettings.getInstance(appContext).setLoading(false);
                    RewardSettings.getInstance(appContext).setVisible(false);
                    // Fallback needs a placement other than the decoded one, fallback allowed, and
                    // an error matching neither decoded value.
                    if (!TextUtils.equals(placementId, StringDecoder.decode("")) && RewardSettings.getInstance(appContext).isFallbackAllowed() &&
                            !StringDecoder.decode("").equals(error) &&  !StringDecoder.decode("").equals(error)) {
                        RewardLoader.this.preloadFallback();
                    }
                }

                @Override
                public void onAdShown(String requestId, String placementId, String status) {
                    AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode("") + requestId + StringDecoder.decode("") + placementId + StringDecoder.decode("") + status);
                    // onAdFailed resets visibility to false; closing leaves it unchanged.
                    RewardSettings.getInstance(appContext).setVisible(true);
                    AnalyticsTracker.getInstance().trackImpression(appContext, RewardSettings.getInstance(appContext).getRequestId(), requestId);
                }

                @Override
                public void onAdClosed(String requestId, String placementId, String status) {
                    AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode("") + requestId + StringDecoder.decode("") + placementId + StringDecoder.decode("") + status);
                    // Only the loading flag is cleared, which lets the next preload proceed.
                    RewardSettings.getInstance(appContext).setLoading(false);
                }

            });
        }
    }

}
