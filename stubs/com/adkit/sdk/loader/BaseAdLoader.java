/* Stand-in for the ad SDK's base loader; the SDK's fallback units are not rebuilt. */
package com.adkit.sdk.loader;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adkit.sdk.AdManager;
import com.adkit.sdk.log.AdLogger;

public abstract class BaseAdLoader {

    private FrameLayout adContainer;

    protected abstract Context getContext();

    protected ViewGroup getAdContainer() {
        if (adContainer == null) {
            adContainer = new FrameLayout(getContext());
        }
        return adContainer;
    }

    protected void handleLoadedAd(String requestId, String placementId, String status) {
        AdManager.getInstance(getContext()).show(requestId, getAdContainer());
    }

    protected void preloadFallback() {
        AdLogger.debug("BaseAdLoader", "fallback requested");
    }
}
