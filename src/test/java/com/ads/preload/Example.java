/*
 * Runs the preload classes once against the SDK stubs and prints what happens. A config with a
 * preloaded interstitial placement and enabled banner and reward strategies goes into ConfigStore
 * first. The banner and rewarded loaders then share the AdManager singleton and preload. A
 * printing listener is registered on the PreloadScheduler, the main looper is advanced after
 * resetLoaded, and hasPending is printed before and after the interstitial is shown.
 */
package com.ads.preload;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;

import com.adkit.sdk.AdManager;
import com.adkit.sdk.callback.AdCallbackAdapter;
import com.adkit.sdk.config.AppConfig;
import com.adkit.sdk.config.BannerStrategy;
import com.adkit.sdk.config.PlacementConfig;
import com.adkit.sdk.config.RewardStrategy;
import com.adkit.sdk.store.ConfigStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/** The app's part: run with mvn -q test -Dtest=Example **/
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        // Sends android.util.Log output, including the analytics event lines, to the console next
        // to the listener's prints.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        ConfigStore.getInstance(context).setAppConfig(new AppConfig(
                Arrays.asList(new PlacementConfig("interstitial", true), new PlacementConfig("native", false)),
                new BannerStrategy(true, 50, true), new RewardStrategy(true, false)));

        BannerLoader.getInstance(context).setAdManager(AdManager.getInstance(context));
        BannerLoader.getInstance(context).preload();
        RewardLoader.getInstance(context).setAdManager(AdManager.getInstance(context));
        RewardLoader.getInstance(context).preload();

        PreloadScheduler scheduler = PreloadScheduler.getInstance(context);
        scheduler.addListener(new AdCallbackAdapter() {
            @Override
            public void onPendingChanged(boolean pending) {
                System.out.println("listener: pending " + pending);
            }

            @Override
            public void onAdShown() {
                System.out.println("listener: shown");
            }

            @Override
            public void onAdClosed() {
                System.out.println("listener: closed");
            }
        });
        scheduler.resetLoaded();
        // The scheduler tests wait 1100 ms after resetLoaded before checking, so two seconds of
        // looper time covers the first preload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        System.out.println("hasPending: " + scheduler.hasPending());
        // The stub AdManager calls onAdShown only for an id still in its loaded set, and removes
        // the id as it does.
        AdManager.getInstance(context).show("interstitial", new FrameLayout(context));
        System.out.println("hasPending: " + scheduler.hasPending());
    }
}
