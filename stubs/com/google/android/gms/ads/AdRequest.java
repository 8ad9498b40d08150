/*
 * Stand-in for the AdMob ad request (Google Mobile Ads SDK), which this build can't fetch.
 * No ad network is reached, so a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";
    /**
     * What a listener is told when no ad network can be reached.
     */
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
