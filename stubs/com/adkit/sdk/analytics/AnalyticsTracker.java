/* Stand-in for the ad SDK's analytics service: each event is one log line "<event> <requestId> <id>". */
package com.adkit.sdk.analytics;

import android.content.Context;
import android.util.Log;

public class AnalyticsTracker {

    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void trackRequest(Context context, String requestId, String id) {
        track("request", requestId, id);
    }

    public void trackLoaded(Context context, String requestId, String id) {
        track("loaded", requestId, id);
    }

    public void trackShown(Context context, String requestId, String id) {
        track("shown", requestId, id);
    }

    public void trackFailed(Context context, String requestId, String id) {
        track("failed", requestId, id);
    }

    public void trackImpression(Context context, String requestId, String id) {
        track("impression", requestId, id);
    }

    private void track(String event, String requestId, String id) {
        Log.i("AnalyticsTracker", event + " " + requestId + " " + id);
    }
}
