/* Stand-in for the ad SDK's banner state. */
package com.adkit.sdk.settings;

import android.content.Context;
import android.os.SystemClock;

import com.adkit.sdk.config.BannerStrategy;

import java.util.UUID;

public class BannerSettings {

    private static BannerSettings instance;
    private BannerStrategy strategy;
    private boolean loading;
    private boolean visible;
    private String requestId;
    private long requestStart;

    public static synchronized BannerSettings getInstance(Context context) {
        if (instance == null) {
            instance = new BannerSettings();
        }
        return instance;
    }

    public void reset() {
        loading = false;
        visible = false;
        requestId = UUID.randomUUID().toString();
    }

    public void setStrategy(BannerStrategy strategy) {
        this.strategy = strategy;
    }

    public boolean isEnabled() {
        return strategy == null || strategy.isEnabled();
    }

    public boolean isConfigured() {
        return strategy != null;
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

    public void markRequestStart() {
        requestStart = SystemClock.elapsedRealtime();
    }

    public int getRefreshInterval() {
        return strategy == null ? 0 : strategy.getRefreshInterval();
    }

    public boolean isFallbackAllowed() {
        return strategy != null && strategy.isFallbackAllowed();
    }
}
