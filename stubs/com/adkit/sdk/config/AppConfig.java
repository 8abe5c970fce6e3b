/* Stand-in for the ad SDK's app config: the placements and the banner and reward strategies. */
package com.adkit.sdk.config;

import java.util.List;

public class AppConfig {

    private final List<PlacementConfig> placements;
    private final BannerStrategy bannerStrategy;
    private final RewardStrategy rewardStrategy;

    public AppConfig(List<PlacementConfig> placements, BannerStrategy bannerStrategy, RewardStrategy rewardStrategy) {
        this.placements = placements;
        this.bannerStrategy = bannerStrategy;
        this.rewardStrategy = rewardStrategy;
    }

    public List<PlacementConfig> getPlacements() {
        return placements;
    }

    public BannerStrategy getBannerStrategy() {
        return bannerStrategy;
    }

    public RewardStrategy getRewardStrategy() {
        return rewardStrategy;
    }
}
