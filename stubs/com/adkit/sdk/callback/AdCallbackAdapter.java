/* Stand-in for the ad SDK's callback adapter: every callback has an empty body. */
package com.adkit.sdk.callback;

import com.adkit.sdk.AdError;

public abstract class AdCallbackAdapter implements AdCallback {

    @Override
    public void onAdLoaded(String requestId, String placementId, String status) {
    }

    @Override
    public void onAdFailed(String requestId, String placementId, String status) {
    }

    @Override
    public void onAdShown(String requestId, String placementId, String status) {
    }

    @Override
    public void onAdShowFailed(String requestId, String placementId, String status) {
    }

    @Override
    public void onAdClosed(String requestId, String placementId, String status) {
    }

    @Override
    public void onClick(String requestId, String placementId, String status) {
    }

    @Override
    public void onAdError(String requestId, String placementId, String status, AdError adError) {
    }

    @Override
    public void onNextAd() {
    }

    @Override
    public void onPendingChanged(boolean pending) {
    }

    @Override
    public void onAdError() {
    }

    @Override
    public void onClick() {
    }

    @Override
    public void onAdShown() {
    }

    @Override
    public void onAdClosed() {
    }
}
