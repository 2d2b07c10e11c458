/*
 * Runs the game once and prints what a player would see. It stocks the store with the gold pack
 * and starts GameActivity, which brings up billing and the banner. It then presses buy and prints
 * the price, the toast and the native callbacks that GameNative recorded.
 */
package com.zenlavex.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.zenlavex.library.VmaxBannerWrapperNoAPI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Runs the example game under Robolectric: mvn -B -q test -Dtest=ExampleRun */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zenlavex.library", shadows = GameNative.class)
public class ExampleRun {

    @Test
    public void playTheGame() {
        BillingClient.sell(GameNative.GOLD_PACK, "$0.99");

        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Runs the connection, SKU details and ad answer, all posted to the main looper, so that
        // the banner and the price are ready before they are printed.
        shadowOf(Looper.getMainLooper()).idle();
        // isShown is true only while the ad view is attached and it and every ancestor are
        // visible.
        System.out.println("banner ad showing: " + VmaxBannerWrapperNoAPI.vmaxBannerAdViewNoApi.isShown());

        // The price is read before purchase is called, so it shows the catalogue text that the
        // idle above loaded.
        System.out.println("price of " + GameNative.GOLD_PACK + ": " + game.onBuyGoldPressed());
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing here approves payment, so the stub store cancels the purchase, and this prints
        // the cancel toast.
        System.out.println("purchase answered: " + ShadowToast.getTextOfLatestToast());
        System.out.println("the game was told: " + GameNative.told);
    }
}
