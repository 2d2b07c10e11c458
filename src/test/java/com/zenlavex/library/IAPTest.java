/*
 * Robolectric tests of IAP against the stub BillingClient store, with GameNative recording the
 * native callbacks and ShadowCreativeWrapper switching the network. Setup resets the store, sells
 * only the gold pack, clears IAP's static fields and calls IAP.init. Connection and SKU details
 * arrive only when a test drains the main looper, so most tests call idle() first. Purchases
 * succeed only while payment is approved, which buyGoldPack switches on for one purchase.
 * Behaviour driven by timers is awaited with MainThread.runUntil.
 */
package com.zenlavex.library;

import static com.zenlavex.example.GameNative.GOLD_PACK;
import static com.zenlavex.example.GameNative.REMOVE_ADS;
import static com.zenlavex.example.GameNative.told;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.sun.net.httpserver.HttpServer;
import com.zenlavex.example.GameNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.zenlavex.library", "com.zenlavex.wrapper"},
        shadows = {GameNative.class, ShadowCreativeWrapper.class})
public class IAPTest {

    private Activity activity;

    @Before
    public void startBilling() {
        BillingClient.resetStore();
        BillingClient.sell(GOLD_PACK, "$0.99");
        ShadowCreativeWrapper.online = true;
        // These IAP fields are static and outlive a test, so they are cleared so that each test
        // starts with no loaded details and no stored purchases.
        IAP.SKU_DETAILS = null;
        IAP.PURCHASES = null;
        told.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // init only posts the connection, and nothing is connected until idle() runs the main
        // looper.
        IAP.init(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void buyGoldPack() {
        // Approval is switched back off once the purchase is answered, so any later purchase in
        // the test is canceled unless it is approved again.
        BillingClient.approvePayment(true);
        IAP.purchase(GOLD_PACK);
        // Delivers the purchase answer, which the stub store posts to the main looper rather than
        // calling it inline.
        idle();
        BillingClient.approvePayment(false);
    }

    // Adds the package to Robolectric's package manager so that IAP's installed-app checks find
    // it.
    private void install(String packageName) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(packageInfo);
    }

    @Test
    public void initConnectsAndTellsTheGameItsOwnedSkusSixSecondsLater() throws Exception {
        idle();
        // Besides the billing client, init binds one service whose intent targets the Play Store
        // package, as Robolectric's records show.
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
        assertEquals("com.android.vending", shadowOf(activity.getApplication()).getNextStartedService().getPackage());
        assertTrue(IAP.mBillingClient.isReady());
        buyGoldPack();
        // Cleared so that only reports made after the purchase, by the delayed timer, satisfy the
        // wait below.
        told.clear();

        // runUntil keeps draining the main looper with real pauses for up to ten seconds, because
        // the timer's post does not arrive through Robolectric's clock.
        MainThread.runUntil("setOwnedSKU after the 6 s timer", () -> told.contains("setOwnedSKU " + GOLD_PACK));
    }

    @Test
    public void priceIsTheStoresOnceDetailsLoad() {
        // The price is the empty string before the details load, "$0.99" after idle delivers them,
        // and stays empty for a SKU the store does not sell.
        assertEquals("", IAP.getPrice(GOLD_PACK));
        idle();
        assertEquals("$0.99", IAP.getPrice(GOLD_PACK));
        assertEquals("", IAP.getPrice(REMOVE_ADS));
    }

    @Test
    public void refreshInventoryTellsTheGameWhatIsOwned() {
        idle();
        buyGoldPack();
        // With IAP's stored purchases cleared, the setOwnedSKU report checked below can come only
        // from this refresh's own query.
        IAP.PURCHASES = null;
        told.clear();

        IAP.refreshInventory();
        idle();

        assertEquals("[setOwnedSKU " + GOLD_PACK + "]", told.toString());
        assertTrue(IAP.hasPurchase(GOLD_PACK));
        assertFalse(IAP.hasPurchase(REMOVE_ADS));
    }

    @Test
    public void purchaseIsCanceledUnpaidSucceedsPaidAndRestoresOwned() {
        idle();
        // Payment is not approved yet, so the store answers USER_CANCELED (1), which gives a toast
        // and no callback to the game.
        IAP.purchase(GOLD_PACK);
        idle();
        assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());
        assertTrue(told.isEmpty());

        buyGoldPack();
        assertEquals("Purchase Success", ShadowToast.getTextOfLatestToast());
        assertEquals("[onPurchaseSuccess " + GOLD_PACK + "]", told.toString());
        assertTrue(IAP.hasPurchase(GOLD_PACK));

        // The store is not asked again for an owned item: IAP toasts at once without idle and
        // tells the game again, which adds a second entry.
        IAP.purchase(GOLD_PACK);
        assertEquals("Restoring Item...", ShadowToast.getTextOfLatestToast());
        assertEquals(2, told.size());
    }

    @Test
    public void purchaseAnswersTheStoresErrors() {
        idle();
        // REMOVE_ADS is not in the catalogue, so the store answers ITEM_UNAVAILABLE, 4, and the
        // toast shows it as #4.
        IAP.purchase(REMOVE_ADS);
        idle();
        assertEquals("Purchase Failed : #4", ShadowToast.getTextOfLatestToast());

        // owned, but the last query does not know it yet: the store says 7 and the item is restored
        buyGoldPack();
        IAP.PURCHASES = null;
        told.clear();
        IAP.purchase(GOLD_PACK);
        idle();
        assertEquals("Item Restored", ShadowToast.getTextOfLatestToast());
        assertEquals("[onPurchaseSuccess " + GOLD_PACK + "]", told.toString());
    }

    @Test
    public void purchaseStopsBeforeTheBillingFlow() {
        // Payment is approved from the start, so each refusal below comes from IAP's own checks
        // and not from a canceled payment.
        BillingClient.approvePayment(true);

        IAP.purchase(GOLD_PACK); // the connection is not made yet
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("couldn't connect."));

        idle();
        // With the network reported down, purchase stops at once with a toast and no idle is
        // needed.
        ShadowCreativeWrapper.online = false;
        IAP.purchase(GOLD_PACK);
        assertEquals("No Internet connection.", ShadowToast.getTextOfLatestToast());

        ShadowCreativeWrapper.online = true;
        // With this package installed, IAP refuses to bill, and the store's empty owned list shows
        // that no purchase was made even though payment was approved.
        install("cc.madkite.freedom");
        IAP.purchase(GOLD_PACK);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Billing intercepted"));
        assertTrue(told.isEmpty());
        assertTrue(IAP.mBillingClient.queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList().isEmpty());
    }

    @Test
    public void consumeUsesUpAnOwnedItemAndFailsForOneNotOwned() throws Exception {
        idle();
        buyGoldPack();
        told.clear();

        IAP.consumePurchase(GOLD_PACK);
        // runUntil is used here instead of a single idle, so the consume answer is awaited with
        // real pauses as well as looper drains.
        MainThread.runUntil("consumed", () -> told.contains("onConsumeSuccess " + GOLD_PACK));
        assertFalse(IAP.hasPurchase(GOLD_PACK));

        // A second consume of the same SKU must fail because the first one removed the purchase
        // from the store.
        IAP.consumePurchase(GOLD_PACK);
        MainThread.runUntil("consume failed", () -> told.contains("onConsumeFailed " + GOLD_PACK));
        assertEquals("Purchase is pending, network problem", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consumeBeforeBillingIsReadyOnlyToasts() {
        // No idle has run, so the client is not yet connected.
        IAP.consumePurchase(GOLD_PACK);
        assertEquals("please check internet connection and restart app", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void isAppInstalledAsksThePackageManager() {
        install("com.example.other");
        assertTrue(IAP.isAppInstalled("com.example.other"));
        assertFalse(IAP.isAppInstalled("com.example.missing"));
    }

    @Test
    public void verifyPurchaseReportsOnlyPurchaseStateZeroAndDismissesTheDialog() throws Exception {
        // A one-element array lets the server's handler lambda read a reply that the test changes
        // between runs.
        String[] answer = new String[1];
        // Port 0 lets the system choose a free port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            IAP.VERIFICATION_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/verify";
            // The success reported after verification names CURRENT_SKU, so it is set before the
            // task runs.
            IAP.CURRENT_SKU = GOLD_PACK;

            // Any purchaseState other than 0 must leave the game with no callback.
            answer[0] = "{\"purchaseState\":1}";
            verify();
            assertTrue(told.isEmpty());

            answer[0] = "{\"purchaseState\":0}";
            verify();
            assertEquals("[onPurchaseSuccess " + GOLD_PACK + "]", told.toString());
        } finally {
            server.stop(0);
        }
    }

    // execute must show the dialog at once. get waits up to 10 s for the background request to the
    // local server. idle then runs the step posted to the main thread, which must dismiss the
    // dialog.
    private static void verify() throws Exception {
        IAP.VerifyPurchase task = new IAP.VerifyPurchase();
        task.execute();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        task.get(10, TimeUnit.SECONDS);
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
