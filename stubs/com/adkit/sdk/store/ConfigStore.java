/* Stand-in for the ad SDK's remote config store: the host hands in with setAppConfig what the server would send. */
package com.adkit.sdk.store;

import android.content.Context;

import com.adkit.sdk.config.AppConfig;
import com.adkit.sdk.config.BannerStrategy;
import com.adkit.sdk.config.RewardStrategy;

public class ConfigStore {

    private static ConfigStore instance;
    private AppConfig appConfig;
    private BannerStrategy bannerStrategy;
    private RewardStrategy rewardStrategy;

    public static synchronized ConfigStore getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    public void setAppConfig(AppConfig config) {
        appConfig = config;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /** Keeps the current config's strategies as the store's own **/
    public void refresh() {
        bannerStrategy = appConfig == null ? null : appConfig.getBannerStrategy();
        rewardStrategy = appConfig == null ? null : appConfig.getRewardStrategy();
    }

    public BannerStrategy getBannerStrategy() {
        return bannerStrategy;
    }

    public RewardStrategy getRewardStrategy() {
        return rewardStrategy;
    }
}
