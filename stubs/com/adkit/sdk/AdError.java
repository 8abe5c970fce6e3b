/* Stand-in for the ad SDK's error type: a plain type, nothing calls its members. */
package com.adkit.sdk;

public class AdError {
}
