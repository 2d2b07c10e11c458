// Stand-in for the VMAX ad SDK's ad view, which no registry here serves. It fetches no ads:
// cacheAd answers later on the main thread, ready for a non-empty adspot key and an error for an
// empty one, and showAd shows a plain solid block of banner size as the ad.
package com.vmax.android.ads.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.vmax.android.ads.common.VmaxAdListener;
import com.vmax.android.ads.exception.VmaxAdError;

public class VmaxAdView extends FrameLayout {

    public static final int UX_BANNER = 4;

    public enum AdState {
        STATE_AD_NOT_REQUESTED, STATE_AD_READY, STATE_AD_STARTED, STATE_AD_ERROR
    }

    private final String adspotKey;
    private VmaxAdListener adListener;
    private AdState adState = AdState.STATE_AD_NOT_REQUESTED;

    public VmaxAdView(Context context, String adspotKey, int uxType) {
        super(context);
        this.adspotKey = adspotKey;
    }

    public void setAdListener(VmaxAdListener adListener) {
        this.adListener = adListener;
    }

    public AdState getAdState() {
        return adState;
    }

    public void cacheAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adspotKey == null || adspotKey.isEmpty()) {
                adState = AdState.STATE_AD_ERROR;
                if (adListener != null) adListener.onAdError(new VmaxAdError("No adspot key"));
            } else {
                adState = AdState.STATE_AD_READY;
                if (adListener != null) adListener.onAdReady(this);
            }
        });
    }

    public void showAd() {
        adState = AdState.STATE_AD_STARTED;
        if (getChildCount() == 0) {
            float density = getResources().getDisplayMetrics().density;
            View ad = new View(getContext());
            ad.setBackgroundColor(Color.rgb(255, 140, 0));
            addView(ad, new LayoutParams((int) (320 * density), (int) (50 * density)));
        }
    }
}
