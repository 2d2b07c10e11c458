// Stand-in for the VMAX ad SDK's ad error (see VmaxAdView).
package com.vmax.android.ads.exception;

public class VmaxAdError extends Exception {
    public VmaxAdError(String errorDescription) {
        super(errorDescription);
    }
}
