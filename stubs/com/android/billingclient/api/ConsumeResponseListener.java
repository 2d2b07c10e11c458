// Stand-in for the Play Billing client's consume listener (see BillingClient).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(String purchaseToken, int responseCode);
}
