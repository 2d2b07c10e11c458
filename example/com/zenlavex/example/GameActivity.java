/*
 * Game screen whose onCreate must start IAP before it adds and shows the banner. Its buy handler
 * returns the price it reads before starting the purchase, which is answered later on the main
 * looper.
 */
package com.zenlavex.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;

import com.zenlavex.library.IAP;
import com.zenlavex.library.VmaxBannerWrapperNoAPI;

/** The game's Activity: starts billing and the banner, and has a button that buys the gold pack. */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IAP.init(this);
        VmaxBannerWrapperNoAPI.init(this, "example-adspot", android.R.color.holo_blue_dark, "com.example.game", Gravity.BOTTOM);
        VmaxBannerWrapperNoAPI.showBanner();
    }

    public String onBuyGoldPressed() {
        // This is an empty string until the store's SKU details have arrived after init.
        String price = IAP.getPrice(GameNative.GOLD_PACK);
        IAP.purchase(GameNative.GOLD_PACK);
        return price;
    }
}
