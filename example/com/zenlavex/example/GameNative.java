/*
 * Robolectric shadow that replaces IAP's native callbacks, so IAP runs on the JVM with no native
 * library. IAP calls getSKUList to learn which items exist, and it answers through
 * IAP.registerSKU. Every other callback appends a "name sku" line to the static told list, which
 * the example prints and the tests compare and clear.
 */
package com.zenlavex.example;

import com.zenlavex.library.IAP;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's C++ half of IAP (its native methods, reached over JNI on a device) under
 * Robolectric: getSKUList registers the game's SKUs, the others record what the game is told.
 */
@Implements(IAP.class)
public class GameNative {

    public static final String GOLD_PACK = "gold_pack";
    public static final String REMOVE_ADS = "remove_ads";
    public static final String VIP_MONTHLY = "vip_monthly";

    /**
     * This list is static and survives from test to test, and nothing here clears it, so callers
     * clear it before they check it. An entry reads like "onPurchaseSuccess gold_pack".
     */
    public static final List<String> told = new ArrayList<>();

    @Implementation
    protected static void getSKUList() {
        // The tests' store sells only GOLD_PACK, so REMOVE_ADS and VIP_MONTHLY are registered but
        // keep an empty price and are unavailable to buy.
        IAP.registerSKU(0, GOLD_PACK);
        IAP.registerSKU(0, REMOVE_ADS);
        IAP.registerSKU(1, VIP_MONTHLY);
    }

    @Implementation
    protected static void onPurchaseSuccess(String sku) {
        told.add("onPurchaseSuccess " + sku);
    }

    @Implementation
    protected static void onConsumeSuccess(String sku) {
        told.add("onConsumeSuccess " + sku);
    }

    @Implementation
    protected static void onConsumeFailed(String sku) {
        told.add("onConsumeFailed " + sku);
    }

    @Implementation
    protected static void setOwnedSKU(String sku) {
        told.add("setOwnedSKU " + sku);
    }
}
