/*
 * Reflection nulls the static field "instance" of each listed class, so the next getInstance
 * builds a new object. A class without such a field throws NoSuchFieldException, which fails the
 * test's setUp. A new FeatureGate starts enabled.
 */
package com.ads.preload;

import com.adkit.sdk.AdManager;
import com.adkit.sdk.feature.FeatureGate;
import com.adkit.sdk.settings.BannerSettings;
import com.adkit.sdk.settings.RewardSettings;
import com.adkit.sdk.store.ConfigStore;

import java.lang.reflect.Field;

/** Clears the singletons that outlive a test inside one Robolectric sandbox **/
final class Singletons {

    static void reset() throws Exception {
        Class<?>[] types = {BannerLoader.class, RewardLoader.class, PreloadScheduler.class, AdManager.class,
                ConfigStore.class, BannerSettings.class, RewardSettings.class, FeatureGate.class};
        for (Class<?> type : types) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
