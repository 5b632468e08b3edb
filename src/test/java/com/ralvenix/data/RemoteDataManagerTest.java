/*
 * Tests how RemoteDataManager handles configuration text: it parses it, tells listeners, passes
 * values and paywall settings to the game, keeps the last good data, and invalidates on failure.
 * The game side is observed through GameCalls.take, which returns the recorded native calls and is
 * first called to discard older ones. For the paywall, PurchaseManager2's billing client is
 * swapped by reflection for StoreWithDetails, which answers detail queries from a fixed list, and
 * the old client is put back afterwards. Posted work runs by idling the main looper, and
 * waitToHear polls for callbacks that arrive later.
 */
package com.ralvenix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.ralvenix.app.WLMainActivity;
import com.ralvenix.common.running.RunningApp;
import com.ralvenix.inapp.PurchaseManager2;

import org.cocos2dx.lib.GameCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteDataManagerTest {

    /**
     * Every listener callback is recorded as a short text, so order and content can be asserted.
     */
    private final List<String> heard = new ArrayList<>();

    private final RemoteDataManager.RemoteDataUpdateListener listener = new RemoteDataManager.RemoteDataUpdateListener() {
        @Override
        public void onRemoteDataUpdateReceived(RemoteData.Values values) {
            heard.add("received " + values.hasUnboughtApps + " " + values.bannerOnStartFreq);
        }

        @Override
        public void onRemoteDataInvalidated(boolean forced) {
            heard.add("invalidated " + forced);
        }
    };

    @Test
    public void receivedConfigurationReachesListenersAndTheGame() {
        RunningApp.isRunningNow = false;
        // The activity is built for this test and taken down at its end; the manager used is the
        // application's own instance.
        ActivityController<WLMainActivity> controller = Robolectric.buildActivity(WLMainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        GameCalls.take();
        RemoteDataManager manager = RunningApp.getApplication().getRemoteDataManager();
        manager.addListener(listener);

        // The values object sets hasUnboughtApps and bannerOnStartFreq, which the listener records
        // as "received true 3".
        manager.onConfigReceived("{\"values\":{\"hasUnboughtApps\":true,\"bannerOnStartFreq\":3}}", true);
        ShadowLooper.idleMainLooper();

        assertTrue(heard.contains("received true 3"));
        String calls = GameCalls.take();
        assertTrue(calls.contains("upgradeOptionIsAvailable(true)"));
        assertTrue(calls.contains("setChanceToShowBannerOnStart(3)"));
        // Without a paywall in the configuration, nothing goes to PaywallConfig's natives.
        assertFalse(calls.contains("Subscri"));
        // The configuration is kept for the next run.
        assertEquals(3, new RemoteDataManager().getRemoteData().bannerOnStartFreq);

        manager.removeListener(listener);
        controller.pause().stop().destroy();
    }

    @Test
    public void paywallSettingsReachTheGameWithTheStoreDetails() throws Exception {
        RemoteDataManager manager = RunningApp.getApplication().getRemoteDataManager();
        // Three subscriptions are configured; the store below knows no details for the third
        // alias, "gone".
        String paywall = "{\"wasTrial\":true,\"paywall\":{\"htmlURL\":\"https://paywall.test/p.html\","
                + "\"subscriptions\":[{\"alias\":\"rwlaus1year\",\"trackingId\":\"t1\"},"
                + "{\"alias\":\"rwlaus13month\",\"trackingId\":\"t2\"},{\"alias\":\"gone\",\"trackingId\":\"t3\"}],"
                + "\"skipOnPurchaseCancel\":true,\"navigationBar\":{\"hidden\":true,"
                + "\"skipButton\":{\"icon\":\"skip.png\",\"title\":\"Skip\"}},\"eventsAttribution\":{\"source\":\"promo\"}}}";

        // Billing is unavailable: the paywall's store query gets no answer, so nothing is sent.
        GameCalls.take();
        manager.onConfigReceived(paywall, false);
        ShadowLooper.idleMainLooper();
        assertFalse(GameCalls.take().contains("Subscri"));

        // The monthly price is 12990000 micros, that is 12.99 with period P1M; the yearly price is
        // 39.99 with period P1Y.
        StoreWithDetails store = new StoreWithDetails(
                details("rwlaus13month", "$12.99", 12990000, "P1M"),
                details("rwlaus1year", "$39.99", 39990000, "P1Y"));
        // The connected flag is set too, so PurchaseManager2 sends the query; finally puts back
        // the old client even if the call throws.
        Object saved = swapBillingClient(store, true);
        try {
            manager.onConfigReceived(paywall, false);
            ShadowLooper.idleMainLooper();
        } finally {
            swapBillingClient(saved, false);
        }

        // Each expected entry holds the price text, priceValue from micros (12990000 / 1,000,000 =
        // 12.99), trialPeriod 0, and the period in months: P1M gives 1 and P1Y gives 12.
        String month = "{\"price\":\"$12.99\",\"priceValue\":12.99,\"trialPeriod\":0,\"period\":1,";
        String year = "{\"price\":\"$39.99\",\"priceValue\":39.99,\"trialPeriod\":0,\"period\":12,";
        String calls = GameCalls.take();
        // The default subscription string holds a null entry followed by the monthly product,
        // whose trackingId is its own alias.
        assertTrue(calls, calls.contains("saveDefaultSubscriptionString([null,"
                + month + "\"trackingId\":\"rwlaus13month\",\"wasTrial\":true,\"purchaseId\":\"rwlaus13month\"}])"));
        // The paywall list keeps the configured order: year with t1, month with t2, and null for
        // "gone". Then follow skipOnPurchaseCancel, hidden, the skip icon and title, and the
        // attribution as a key and value.
        assertTrue(calls, calls.contains("savePaywallConfigNative(https://paywall.test/p.html, ["
                + year + "\"trackingId\":\"t1\",\"wasTrial\":true,\"purchaseId\":\"rwlaus1year\"},"
                + month + "\"trackingId\":\"t2\",\"wasTrial\":true,\"purchaseId\":\"rwlaus13month\"},null],"
                + " true, true, skip.png, Skip, [source, promo])"));
        // Aliases and tracking ids reach the game unchanged, "gone" included.
        assertTrue(calls, calls.contains("saveSubscribtionsNative([rwlaus1year, rwlaus13month, gone], [t1, t2, t3])"));
    }

    @Test
    public void failedOrUnreadableConfigurationInvalidatesTheData() {
        RemoteDataManager manager = RunningApp.getApplication().getRemoteDataManager();
        manager.addListener(listener);
        manager.onConfigReceived("{\"values\":{\"bannerOnStartFreq\":5}}", false);
        ShadowLooper.idleMainLooper();

        // Text that is not JSON gives "invalidated false" and keeps the last good value, 5.
        manager.onConfigReceived("<html>busy</html>", false);
        ShadowLooper.idleMainLooper();
        assertEquals("invalidated false", heard.get(heard.size() - 1));
        assertEquals(5, manager.getRemoteData().bannerOnStartFreq);

        // The configuration server is out of reach: an asked-for request fails forced, a
        // scheduled one when its time comes.
        heard.clear();
        // The server does not answer in the test, so this request fails with forced true.
        manager.requestConfig();
        waitToHear(1);
        assertEquals("[invalidated true]", heard.toString());

        // A request scheduled for 5000 ms has not run after 4000 ms of looper time; 1000 ms more
        // makes it run and fail with forced false.
        manager.scheduleRequest(5000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(1, heard.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitToHear(2);
        assertEquals("[invalidated true, invalidated false]", heard.toString());
        manager.removeListener(listener);
    }

    /**
     * Polls up to 600 times with 50 ms sleeps, about 30 s in all, until count callbacks have been
     * heard, idling the main looper each time so posted callbacks run. On timeout it simply
     * returns and leaves the next assertion to fail.
     */
    private void waitToHear(int count) {
        for (int i = 0; i < 600 && heard.size() < count; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Builds SkuDetails from JSON the way the billing library reads it, with a subscription type,
     * price micros and a duration-style period.
     */
    private static SkuDetails details(String sku, String price, long micros, String period) throws Exception {
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"" + price
                + "\",\"price_amount_micros\":" + micros + ",\"price_currency_code\":\"USD\","
                + "\"subscriptionPeriod\":\"" + period + "\"}");
    }

    /** Puts a store into PurchaseManager2 and returns the billing client it had. */
    private static Object swapBillingClient(Object client, boolean connected) throws Exception {
        // Both private fields are replaced so the manager's singleton uses the given client with
        // the given connection state.
        Field clientField = PurchaseManager2.class.getDeclaredField("mBillingClient");
        Field connectedField = PurchaseManager2.class.getDeclaredField("mIsServiceConnected");
        clientField.setAccessible(true);
        connectedField.setAccessible(true);
        Object old = clientField.get(PurchaseManager2.instance());
        clientField.set(PurchaseManager2.instance(), client);
        connectedField.set(PurchaseManager2.instance(), connected);
        return old;
    }

    /** A store, in the tests only, that answers detail queries with the details it holds. */
    private static class StoreWithDetails extends BillingClient {
        private final List<SkuDetails> details = new ArrayList<>();

        StoreWithDetails(SkuDetails... items) {
            for (SkuDetails item : items) {
                details.add(item);
            }
        }

        @Override
        public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
            // Only details whose sku was asked for are returned, each inserted at index 0, so the
            // result is in reverse of stored order: asking for both gives year, then month.
            List<SkuDetails> found = new ArrayList<>();
            for (SkuDetails item : details) {
                if (params.getSkusList().contains(item.getSku())) {
                    found.add(0, item);
                }
            }
            // The response is always OK, even when nothing matched.
            listener.onSkuDetailsResponse(BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.OK).build(), found);
        }

        @Override
        public int getConnectionState() {
            // The store always reports itself connected and ready, so callers go on to query it.
            return ConnectionState.CONNECTED;
        }

        @Override
        public BillingResult isFeatureSupported(String feature) {
            // The other members return null or do nothing.
            return null;
        }

        @Override
        public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
            return null;
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            return null;
        }

        @Override
        public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        }

        @Override
        public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        }

        @Override
        public void endConnection() {
        }

        @Override
        public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
        }

        @Override
        public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        }

        @Override
        public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        }

        @Override
        public void startConnection(BillingClientStateListener listener) {
        }

        @Override
        public boolean isReady() {
            return true;
        }
    }
}
