/* Stand-in for the ad network: it fills every request at once and draws nothing. */
package com.adkit.sdk;

import android.content.Context;
import android.view.ViewGroup;

import com.adkit.sdk.callback.AdCallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AdManager {

    private static AdManager instance;
    private final Map<String, AdCallback> callbacks = new HashMap<String, AdCallback>();
    private final Set<String> loaded = new HashSet<String>();

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void preloadAd(String placementId, AdCallback callback) {
        callbacks.put(placementId, callback);
        loaded.add(placementId);
        callback.onAdLoaded(placementId, placementId, "loaded");
    }

    public void requestAd(String placementId, ViewGroup container, AdCallback callback) {
        preloadAd(placementId, callback);
    }

    public boolean isLoaded(String placementId) {
        return loaded.contains(placementId);
    }

    public void show(String requestId, ViewGroup container) {
        AdCallback callback = callbacks.get(requestId);
        if (loaded.remove(requestId)) {
            callback.onAdShown(requestId, requestId, "shown");
        } else if (callback != null) {
            callback.onAdShowFailed(requestId, requestId, "not loaded");
        }
    }
}
