/*
 * Tests PreloadScheduler, each test with fresh singletons and a new scheduler. start() returns a
 * Mockito AdManager from the static getInstance, lists the given placements with preload on,
 * registers the mock listener, calls resetLoaded and advances the main looper 1100 ms so the first
 * check runs. Tests then take the callback from the latest preloadAd for a placement and call it
 * by hand to report loads, shows, closes and failures. loaded() and shown() set what the mock's
 * isLoaded returns before calling back. advance moves Robolectric's main looper clock so later
 * checks run.
 */
package com.ads.preload;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;

import com.adkit.sdk.AdError;
import com.adkit.sdk.AdManager;
import com.adkit.sdk.callback.AdCallback;
import com.adkit.sdk.config.AppConfig;
import com.adkit.sdk.config.PlacementConfig;
import com.adkit.sdk.feature.FeatureGate;
import com.adkit.sdk.store.ConfigStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreloadSchedulerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AdManager manager = mock(AdManager.class);
    private final AdCallback listener = mock(AdCallback.class);
    /**
     * Null until playNetwork; the job test leaves it null and uses the stub AdManager, which fills
     * each preload at once.
     */
    private MockedStatic<AdManager> network;
    private PreloadScheduler scheduler;

    @Before
    public void setUp() throws Exception {
        // The reset must come first, or getInstance would return the scheduler left by an earlier
        // test.
        Singletons.reset();
        scheduler = PreloadScheduler.getInstance(context);
    }

    @After
    public void tearDown() {
        if (network != null) {
            // A static mock stays active on its thread until closed, and Mockito refuses a second
            // mockStatic of the same class there.
            network.close();
        }
    }

    /** Job **/

    @Test
    public void preloadsAndQueuesThePlacementsWithPreloadOn() {
        // Only "inter" has preload on, so only it may end up loaded; "video" is expected to stay
        // unloaded.
        useConfig(Arrays.asList(new PlacementConfig("inter", true), new PlacementConfig("video", false)));
        scheduler.addListener(listener);
        scheduler.resetLoaded();
        advance(1100);
        assertTrue(AdManager.getInstance(context).isLoaded("inter"));
        assertFalse(AdManager.getInstance(context).isLoaded("video"));
        assertTrue(scheduler.hasPending());
        verify(listener, atLeastOnce()).onPendingChanged(true);
    }

    /** Branches **/

    @Test
    public void preloadsNothingWithoutListenerGateScreenOrNetwork() {
        playNetwork();
        useConfig(Arrays.asList(new PlacementConfig("inter", true)));
        // No listener is registered yet, so this first check must not preload.
        scheduler.resetLoaded();
        advance(1100);
        scheduler.addListener(listener);
        // Each condition below is broken alone for ten seconds while the others hold, and none of
        // these phases may preload.
        FeatureGate.getInstance(context).setEnabled(false);
        advance(10000);
        FeatureGate.getInstance(context).setEnabled(true);
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The device stub treats a non-interactive screen as busy.
        shadowOf(power).setIsInteractive(false);
        advance(10000);
        shadowOf(power).setIsInteractive(true);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so it can be restored below.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        advance(10000);
        verify(manager, never()).preloadAd(anyString(), any());
        shadowOf(connectivity).setActiveNetworkInfo(online);
        advance(10000);
        // Without times(), this expects exactly one preload once every condition holds again.
        verify(manager).preloadAd(eq("inter"), any());
    }

    @Test
    public void waitsWhileTwoAdsAreQueued() {
        start("a", "b", "c");
        loaded("a");
        loaded("b");
        // Closing c leaves a and b loaded, and with both of them loaded the next check must not
        // preload c a second time.
        callback("c").onAdClosed("c", "c", "network");
        advance(10000);
        verify(manager, times(1)).preloadAd(eq("c"), any());
        // With b reported unloaded only a is left, so the next check preloads c again.
        when(manager.isLoaded("b")).thenReturn(false);
        advance(10000);
        verify(manager, times(2)).preloadAd(eq("c"), any());
    }

    @Test
    public void shownAdLeavesTheQueueWhenClosedOrAfterFortySeconds() {
        start("a", "b");
        loaded("a");
        loaded("b");
        // b closes before any show, and this close is expected not to reach the listener as
        // onNextAd or onAdClosed.
        callback("b").onAdClosed("b", "b", "network");
        verify(listener, never()).onNextAd();
        verify(listener, never()).onAdClosed();
        shown("a");
        shown("b");
        verify(listener, times(2)).onAdShown();
        // Closing the shown a is expected to give the listener one onNextAd and one onAdClosed.
        callback("a").onAdClosed("a", "a", "network");
        verify(listener).onNextAd();
        verify(listener).onAdClosed();
        // b was shown and never closed after that, so it keeps the queue pending until the
        // forty-second limit in the test name has passed at 41 seconds.
        assertTrue(scheduler.hasPending());
        advance(41000);
        assertFalse(scheduler.hasPending());
    }

    @Test
    public void failedPreloadIsTriedAgainAtTheNextCheck() {
        start("a");
        callback("a").onAdFailed("a", "a", "no fill");
        advance(10000);
        // Two calls: the first preload from start() and the retry after the failure.
        verify(manager, times(2)).preloadAd(eq("a"), any());
    }

    @Test
    public void topListenerHearsTheAdsAndTheOneBelowTakesOverWhenItIsRemoved() {
        AdCallback below = mock(AdCallback.class);
        // below is added before start() adds listener, so listener is the top one.
        scheduler.addListener(below);
        start("a");
        callback("a").onClick("a", "a", "network");
        // A load failure is expected to reach the top listener as the no-argument onAdError.
        callback("a").onAdFailed("a", "a", "no fill");
        verify(listener).onClick();
        verify(listener).onAdError();
        scheduler.removeListener(listener);
        // Once listener is removed, an SDK error is expected to give below onNextAd rather than
        // onAdError, and listener gets no onNextAd.
        callback("a").onAdError("a", "a", "error", new AdError());
        verify(below).onNextAd();
        verify(below, never()).onClick();
        verify(below, never()).onAdError();
        verify(listener, never()).onNextAd();
    }

    /** Helpers **/

    private void useConfig(List<PlacementConfig> placements) {
        // Null strategies, since only the placement list matters to the scheduler.
        ConfigStore.getInstance(context).setAppConfig(new AppConfig(placements, null, null));
    }

    private void playNetwork() {
        network = mockStatic(AdManager.class);
        network.when(() -> AdManager.getInstance(any())).thenReturn(manager);
    }

    private void start(String... placementIds) {
        playNetwork();
        List<PlacementConfig> placements = new ArrayList<PlacementConfig>();
        for (String placementId : placementIds) {
            placements.add(new PlacementConfig(placementId, true));
        }
        useConfig(placements);
        scheduler.addListener(listener);
        scheduler.resetLoaded();
        advance(1100);
    }

    private AdCallback callback(String placementId) {
        ArgumentCaptor<AdCallback> callback = ArgumentCaptor.forClass(AdCallback.class);
        // A captor holding several values returns the last one, so this is the callback of the
        // most recent preloadAd for the placement.
        verify(manager, atLeastOnce()).preloadAd(eq(placementId), callback.capture());
        return callback.getValue();
    }

    private void loaded(String placementId) {
        // Set before the callback, so anything that calls isLoaded while onAdLoaded runs already
        // sees true.
        when(manager.isLoaded(placementId)).thenReturn(true);
        callback(placementId).onAdLoaded(placementId, placementId, "loaded");
    }

    private void shown(String placementId) {
        when(manager.isLoaded(placementId)).thenReturn(false);
        callback(placementId).onAdShown(placementId, placementId, "network");
    }

    private void advance(long millis) {
        // Runs every main looper task that comes due within this span of the looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
