/* Stand-in for the ad SDK's banner strategy; refreshInterval is the percent chance that BannerLoader picks its first placement. */
package com.adkit.sdk.config;

public class BannerStrategy {

    private final boolean enabled;
    private final int refreshInterval;
    private final boolean fallbackAllowed;

    public BannerStrategy(boolean enabled, int refreshInterval, boolean fallbackAllowed) {
        this.enabled = enabled;
        this.refreshInterval = refreshInterval;
        this.fallbackAllowed = fallbackAllowed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public boolean isFallbackAllowed() {
        return fallbackAllowed;
    }
}
