/* Stand-in for the ad SDK's callback: the ad callbacks and the listener callbacks the library calls. */
package com.adkit.sdk.callback;

import com.adkit.sdk.AdError;

public interface AdCallback {

    /** Ad callbacks **/

    void onAdLoaded(String requestId, String placementId, String status);

    void onAdFailed(String requestId, String placementId, String status);

    void onAdShown(String requestId, String placementId, String status);

    void onAdShowFailed(String requestId, String placementId, String status);

    void onAdClosed(String requestId, String placementId, String status);

    void onClick(String requestId, String placementId, String status);

    void onAdError(String requestId, String placementId, String status, AdError adError);

    /** Listener callbacks **/

    void onNextAd();

    void onPendingChanged(boolean pending);

    void onAdError();

    void onClick();

    void onAdShown();

    void onAdClosed();
}
