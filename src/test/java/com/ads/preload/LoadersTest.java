/*
 * Tests BannerLoader and RewardLoader, each from fresh singletons. The two job tests run a loader
 * against the stub AdManager, which fills a request at once, and read the analytics log for the
 * event order. The branch tests give the loader a Mockito AdManager that never calls back. They
 * check when requestAd is skipped and that a failure reported through the captured callback allows
 * a new request. The last pair stubs AdManager.getInstance statically and drives the captured
 * callback by hand to check which placement is shown and when a fallback is asked for.
 */
package com.ads.preload;

import android.content.Context;
import android.widget.FrameLayout;

import com.adkit.sdk.AdManager;
import com.adkit.sdk.callback.AdCallback;
import com.adkit.sdk.config.AppConfig;
import com.adkit.sdk.config.BannerStrategy;
import com.adkit.sdk.config.PlacementConfig;
import com.adkit.sdk.config.RewardStrategy;
import com.adkit.sdk.store.ConfigStore;
import com.appub.ads.codec.StringDecoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A mock that reports nothing by itself; a test must hand it to a loader or return it from the
     * static getInstance.
     */
    private final AdManager manager = mock(AdManager.class);

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
    }

    /** Jobs **/

    @Test
    public void bannerIsRequestedLoadedAndShown() {
        // Enables both strategies with fallback off, so the banner loader requests and shows one
        // ad.
        useConfig(true, false);
        BannerLoader loader = BannerLoader.getInstance(context);
        loader.setAdManager(AdManager.getInstance(context));
        loader.preload();
        assertShownThroughTheNetwork();
    }

    @Test
    public void rewardedAdIsRequestedLoadedAndShown() {
        useConfig(true, false);
        RewardLoader loader = RewardLoader.getInstance(context);
        loader.setAdManager(AdManager.getInstance(context));
        loader.preload();
        assertShownThroughTheNetwork();
    }

    /** Branches **/

    @Test
    public void bannerIsRequestedOnlyWhenEnabledConfiguredAndIdle() {
        BannerLoader loader = BannerLoader.getInstance(context);
        loader.setAdManager(manager);
        // With the strategy disabled, the first preload must not request.
        useConfig(false, false);
        loader.preload();
        // Null strategies cover the unconfigured case: the settings stub counts a null strategy as
        // enabled but not as configured.
        ConfigStore.getInstance(context).setAppConfig(new AppConfig(Collections.<PlacementConfig>emptyList(), null, null));
        loader.preload();
        verify(manager, never()).requestAd(anyString(), any(), any());
        useConfig(true, false);
        // The mock never calls back, so the first request is still outstanding at the second
        // preload, and only one requestAd may be seen.
        loader.preload();
        loader.preload();
        verify(manager, times(1)).requestAd(anyString(), any(), any());
        // Reuses the mock's single call count, so it must run after exactly one request has been
        // made.
        assertRequestsAgainAfterAFailure(loader::preload);
    }

    @Test
    public void rewardedAdIsRequestedOnlyWhenEnabledAndIdle() {
        RewardLoader loader = RewardLoader.getInstance(context);
        loader.setAdManager(manager);
        // Unlike the banner test there is no unconfigured step, as the reward settings stub has no
        // isConfigured.
        useConfig(false, false);
        loader.preload();
        verify(manager, never()).requestAd(anyString(), any(), any());
        useConfig(true, false);
        loader.preload();
        loader.preload();
        verify(manager, times(1)).requestAd(anyString(), any(), any());
        assertRequestsAgainAfterAFailure(loader::preload);
    }

    @Test
    public void bannerShowsItsFirstPlacementAndFallsBackOnAnother() {
        assertShowsFirstPlacementAndFallsBackOnAnother(() -> {
            BannerLoader.getInstance(context).setAdManager(manager);
            BannerLoader.getInstance(context).preload();
        });
    }

    @Test
    public void rewardedAdShowsItsFirstPlacementAndFallsBackOnAnother() {
        assertShowsFirstPlacementAndFallsBackOnAnother(() -> {
            RewardLoader.getInstance(context).setAdManager(manager);
            RewardLoader.getInstance(context).preload();
        });
    }

    /** Helpers **/

    private void useConfig(boolean enabled, boolean fallbackAllowed) {
        // The placement list is empty, so only the strategies matter; banner and reward get the
        // same enabled and fallbackAllowed flags.
        ConfigStore.getInstance(context).setAppConfig(new AppConfig(Collections.<PlacementConfig>emptyList(),
                new BannerStrategy(enabled, 100, fallbackAllowed), new RewardStrategy(enabled, fallbackAllowed)));
    }

    private void assertShownThroughTheNetwork() {
        List<String> events = new ArrayList<String>();
        // The analytics stub logs "<event> <requestId> <id>", so the first word of each line is
        // the event name, e.g. "loaded" from "loaded r1 p1".
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsTracker")) {
            events.add(item.msg.split(" ")[0]);
        }
        // Drops any event not named here, such as failed; a clicked event is kept and would make
        // the comparison fail.
        events.retainAll(Arrays.asList("request", "loaded", "impression", "clicked", "shown"));
        assertEquals(Arrays.asList("request", "loaded", "impression", "shown"), events);
        // The stub AdManager takes an id out of its loaded set when it shows it, so a shown ad
        // must no longer count as loaded.
        assertFalse("the loaded ad was shown", AdManager.getInstance(context).isLoaded(StringDecoder.decode("")));
    }

    private void assertRequestsAgainAfterAFailure(Runnable preload) {
        ArgumentCaptor<AdCallback> callback = ArgumentCaptor.forClass(AdCallback.class);
        // Without times(), this also checks that exactly one request has been made so far, and it
        // takes that request's callback.
        verify(manager).requestAd(anyString(), any(), callback.capture());
        callback.getValue().onAdFailed("first", "other", "no fill");
        preload.run();
        verify(manager, times(2)).requestAd(anyString(), any(), any());
    }

    private void assertShowsFirstPlacementAndFallsBackOnAnother(Runnable preload) {
        // The static mock makes every AdManager.getInstance return the mock, including the one
        // inside BaseAdLoader.handleLoadedAd; try-with-resources closes it so later tests get the
        // real singleton again.
        try (MockedStatic<AdManager> network = mockStatic(AdManager.class)) {
            network.when(() -> AdManager.getInstance(any())).thenReturn(manager);
            useConfig(true, true);
            preload.run();
            ArgumentCaptor<AdCallback> callback = ArgumentCaptor.forClass(AdCallback.class);
            verify(manager).requestAd(anyString(), any(), callback.capture());

            // A load of the first placement is expected to be shown with no container.
            callback.getValue().onAdLoaded("first", StringDecoder.decode(""), "loaded");
            verify(manager).show("first", null);
            callback.getValue().onAdLoaded("other", "other", "loaded");
            // A load of any other placement is expected to go into a FrameLayout, the kind that
            // BaseAdLoader.getAdContainer builds.
            verify(manager).show(eq("other"), isA(FrameLayout.class));

            // A failure of the first placement asks for no fallback; only the failure of the other
            // placement adds one.
            callback.getValue().onAdFailed("first", StringDecoder.decode(""), "timeout");
            assertEquals(0, fallbacks());
            callback.getValue().onAdFailed("other", "other", "timeout");
            assertEquals(1, fallbacks());
        }
    }

    private int fallbacks() {
        // Counts log lines tagged BaseAdLoader; the stub preloadFallback writes one per call, so
        // this equals the number of fallbacks requested.
        return ShadowLog.getLogsForTag("BaseAdLoader").size();
    }
}
