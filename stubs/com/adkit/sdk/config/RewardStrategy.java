/* Stand-in for the ad SDK's rewarded ad strategy. */
package com.adkit.sdk.config;

public class RewardStrategy {

    private final boolean enabled;
    private final boolean fallbackAllowed;

    public RewardStrategy(boolean enabled, boolean fallbackAllowed) {
        this.enabled = enabled;
        this.fallbackAllowed = fallbackAllowed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFallbackAllowed() {
        return fallbackAllowed;
    }
}
