// Stand-in for the Play Billing client (com.android.billingclient:billing), which no registry here
// serves, and for the store behind it. Not the real client: it answers from its own small store,
// whose catalogue and payment approval a test or the example sets through the static calls below.
// Payment is never approved unless a test's own call approves it.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingClient {

    public @interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    // the store: SKU to price text, the purchases owned, and whether payment goes through
    private static final Map<String, String> CATALOGUE = new LinkedHashMap<>();
    private static final List<Purchase> OWNED = new ArrayList<>();
    private static boolean paymentApproved;

    public static void sell(String sku, String price) {
        CATALOGUE.put(sku, price);
    }

    public static void approvePayment(boolean approved) {
        paymentApproved = approved;
    }

    public static void resetStore() {
        CATALOGUE.clear();
        OWNED.clear();
        paymentApproved = false;
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * The context is ignored, whereas the real client uses it to bind to the Play Store's
         * billing service.
         */
        public Builder(Context context) {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        // The connection always succeeds with OK on the next looper turn, and a disconnect is
        // never reported, unlike the real client.
        mainThread.post(() -> {
            connected = true;
            listener.onBillingSetupFinished(BillingResponse.OK);
        });
    }

    public boolean isReady() {
        return connected;
    }

    public void querySkuDetailsAsync(String skuType, List<String> skus, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : skus) {
            if (CATALOGUE.containsKey(sku)) {
                details.add(new SkuDetails(sku, CATALOGUE.get(sku)));
            }
        }
        mainThread.post(() -> listener.onSkuDetailsResponse(new SkuDetails.SkuDetailsResult(BillingResponse.OK, details)));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // The type is ignored and every owned purchase is returned with no response code, while
        // the real result carries one.
        return new Purchase.PurchasesResult(new ArrayList<>(OWNED));
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSku();
        final int responseCode;
        final List<Purchase> purchases = new ArrayList<>();
        // The stub answers at once from its own catalogue and shows no purchase screen, whereas
        // the real flow opens Google Play's checkout.
        if (!CATALOGUE.containsKey(sku)) {
            responseCode = BillingResponse.ITEM_UNAVAILABLE;
        } else if (ownedPurchase(sku) != null) {
            responseCode = BillingResponse.ITEM_ALREADY_OWNED;
        } else if (!paymentApproved) {
            responseCode = BillingResponse.USER_CANCELED;
        } else {
            Purchase purchase = new Purchase(sku, UUID.randomUUID().toString() + UUID.randomUUID());
            OWNED.add(purchase);
            purchases.add(purchase);
            responseCode = BillingResponse.OK;
        }
        mainThread.post(() -> purchasesUpdatedListener.onPurchasesUpdated(responseCode, responseCode == BillingResponse.OK ? purchases : null));
        return responseCode;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        Purchase owned = null;
        for (Purchase purchase : OWNED) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                owned = purchase;
            }
        }
        final int responseCode = OWNED.remove(owned) ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        mainThread.post(() -> listener.onConsumeResponse(purchaseToken, responseCode));
    }

    private static Purchase ownedPurchase(String sku) {
        for (Purchase purchase : OWNED) {
            if (purchase.getSku().equals(sku)) {
                return purchase;
            }
        }
        return null;
    }
}
