/* Stand-in for the ad SDK's rewarded ad state. */
package com.adkit.sdk.settings;

import android.content.Context;

import com.adkit.sdk.config.RewardStrategy;

import java.util.UUID;

public class RewardSettings {

    private static RewardSettings instance;
    private RewardStrategy strategy;
    private boolean loading;
    private boolean visible;
    private String requestId;

    public static synchronized RewardSettings getInstance(Context context) {
        if (instance == null) {
            instance = new RewardSettings();
        }
        return instance;
    }

    public void reset() {
        loading = false;
        visible = false;
        requestId = UUID.randomUUID().toString();
    }

    public void setStrategy(RewardStrategy strategy) {
        this.strategy = strategy;
    }

    public boolean isEnabled() {
        return strategy == null || strategy.isEnabled();
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getRequestId() {
        return requestId;
    }

    public boolean isFallbackAllowed() {
        return strategy != null && strategy.isFallbackAllowed();
    }
}
