/* Stand-in for the ad SDK's placement config: one placement and whether it is preloaded. */
package com.adkit.sdk.config;

public class PlacementConfig {

    private final String placementId;
    private final boolean preloadEnabled;

    public PlacementConfig(String placementId, boolean preloadEnabled) {
        this.placementId = placementId;
        this.preloadEnabled = preloadEnabled;
    }

    public String getPlacementId() {
        return placementId;
    }

    public boolean isPreloadEnabled() {
        return preloadEnabled;
    }
}
