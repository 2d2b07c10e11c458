// Stand-in for the VMAX ad SDK's listener (see VmaxAdView).
package com.vmax.android.ads.common;

import com.vmax.android.ads.api.VmaxAdView;
import com.vmax.android.ads.exception.VmaxAdError;

public abstract class VmaxAdListener {
    public abstract void onAdReady(VmaxAdView adView);

    public abstract void onAdError(VmaxAdError error);

    public abstract void onAdClose();

    public abstract void onAdMediaEnd(boolean isClicked, long duration);

    public void onAdRefresh() {
    }

    public void onAdView(int nowPosition) {
    }
}
