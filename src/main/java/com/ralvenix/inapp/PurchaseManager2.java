/*
 * Singleton wrapper around the Play BillingClient that keeps one connection and queries
 * subscription details for product aliases. The instance starts connecting when the class loads.
 * executeServiceRequest runs a request at once when connected, or reconnects first and runs it
 * only after a successful setup. queryAliasSubsDetails turns aliases into SKU ids through the
 * application's PurchaseManager and returns details in the same order as the aliases.
 */
package com.ralvenix.inapp;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.annimon.stream.Stream;
import com.ralvenix.common.running.RunningApp;

import java.util.List;

public final class PurchaseManager2 {

    /**
     * Created eagerly, so the first use of the class builds the client and starts connecting;
     * RunningApp's application must exist by then.
     */
    private static PurchaseManager2 instance = new PurchaseManager2();

    private BillingClient mBillingClient;
    private BillingUpdatesListener mBillingUpdatesListener;
    /**
     * Set on a successful setup and cleared on disconnect; executeServiceRequest reads it to
     * decide whether to reconnect.
     */
    private boolean mIsServiceConnected;
    /**
     * Last setup response code, stored whether or not setup succeeded.
     */
    private int mBillingClientResponseCode;
    private static final String TAG = "PurchaseManager2";

    public interface BillingUpdatesListener {
        void onBillingClientSetupFinished();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onConsumeFinished(String token, int result);
    }

    public static PurchaseManager2 instance() {
        return instance;
    }

    private PurchaseManager2() {
        // Purchase updates from the client are routed to purchaseUpdated.
        mBillingClient = BillingClient.newBuilder(RunningApp.getApplication())
                .enablePendingPurchases()
                .setListener((billingResult, purchases) -> purchaseUpdated(billingResult, purchases))
                .build();
        // On a successful setup, the updates listener, if one is set, is told that setup finished.
        startServiceConnection(() -> {
            if (mBillingUpdatesListener != null) {
                mBillingUpdatesListener.onBillingClientSetupFinished();
            }
            Log.d(TAG, "Setup successful. Querying inventory.");
        });
    }

    public void init() {

    }

    private void purchaseUpdated(BillingResult billingResult, List<Purchase> purchases) {

    }

    private void querySkuDetailsAsync(String itemType, List<String> skuList, final SkuDetailsResponseListener listener) {
        // The params are built inside the runnable, so the query runs only once the client is
        // connected.
        executeServiceRequest(() -> {
            SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder();
            skuDetailsParamsBuilder.setSkusList(skuList).setType(itemType);
            mBillingClient.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), listener);
        });
    }

    private void querySubsDetailsAsync(List<String> skuList, final SkuDetailsResponseListener listener) {
        querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, listener);
    }

    public void queryAliasSubsDetails(List<String> aliases, final SkuDetailsResponseListener listener) {
        PurchaseManager purchaseManager = RunningApp.getApplication().getPurchaseManager();
        List<String> skuIds = purchaseManager.getSkuIds(aliases);
        querySubsDetailsAsync(skuIds, (result, skuDetails) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Example: aliases [a, b] that resolve to [s1, s2], with details only for s2, give
                // [null, details of s2], aligned with the aliases.
                List<SkuDetails> resultList = Stream.of(skuIds)
                        // details matching each sku id, or null when none matches
                        .map(s -> Stream.of(skuDetails)
                                .filter(item -> item.getSku().equals(s))
                                .findFirst()
                                .orElse(null))
                        .toList();
                listener.onSkuDetailsResponse(result, resultList);
            } else {
                // For any non-OK code, the store's list is passed through unchanged, without this
                // alignment.
                listener.onSkuDetailsResponse(result, skuDetails);
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // The runnable runs only if this new setup returns OK.
            startServiceConnection(runnable);
        }
    }

    private void startServiceConnection(final Runnable executeOnSuccess) {
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "Setup finished. Response: " + billingResult.getDebugMessage());
                // mIsServiceConnected is set before the callback runs, so any requests it makes
                // run directly.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    mIsServiceConnected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                mBillingClientResponseCode = billingResult.getResponseCode();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next executeServiceRequest starts a new connection.
                mIsServiceConnected = false;
            }
        });
    }

}
