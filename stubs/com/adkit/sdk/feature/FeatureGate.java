/* Stand-in for the ad SDK's switch: on until the host turns it off. */
package com.adkit.sdk.feature;

import android.content.Context;

public class FeatureGate {

    private static FeatureGate instance;
    private boolean enabled = true;

    public static synchronized FeatureGate getInstance(Context context) {
        if (instance == null) {
            instance = new FeatureGate();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
