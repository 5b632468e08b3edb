/*
 * Wraps the Play Billing client so callers can launch purchases, fetch product details and fetch
 * owned purchases, the last two as suspend functions. Every request goes through
 * executeServiceRequest, which runs it at once when the shared connected flag is set, or first
 * starts a connection and then runs either the request or its failure callback. Callback answers
 * are bridged to coroutines through OneTimeResumeContinuation, so a second resume is logged rather
 * than thrown. Purchase outcomes reach the optional Listener through the client's update listener;
 * endSession drops the client, so it belongs at the end of use.
 */
package com.bramedor.purchases

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * The context is used only to build the client; with a null listener, purchase outcomes are only
 * logged.
 */
class BillingManager(context: Context, private val listener: Listener? = null) {

    /**
     * Set true only when setup returns OK and subscriptions are supported; any other setup result
     * or a disconnect clears it, so the next request reconnects first.
     */
    private var isServiceConnected = false

    /**
     * Maps each update to exactly one listener call: OK passes the purchases on (a null list
     * becomes empty), a user cancel reports cancel, and every other code reports failure.
     */
    private val billingClientListener = PurchasesUpdatedListener { billingResult, purchases ->
        val responseCode = billingResult.responseCode

        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                listener?.onPurchasesUpdated(purchases ?: emptyList())
                DebugLog.i(TAG, "onPurchasesUpdated: purchases updated")
            }

            BillingClient.BillingResponseCode.USER_CANCELED -> {
                listener?.onPurchaseCanceled()

                DebugLog.i(TAG, "onPurchasesUpdated: user cancelled the purchase flow")
            }

            else -> {
                listener?.onPurchaseFailed()

                DebugLog.w(TAG, "onPurchasesUpdated: resultCode=$responseCode")
            }
        }
    }

    /**
     * Nullable so endSession can drop it; every use goes through a null check instead of assuming
     * a live client.
     */
    private var billingClient: BillingClient? = BillingClient.newBuilder(context)
        .enablePendingPurchases()
        .setListener(billingClientListener)
        .build()

    /**
     * The result of launchBillingFlow is not read here; the purchase outcome arrives later through
     * billingClientListener, and onFailure only covers a failed connection setup.
     */
    fun initiatePurchaseFlow(activity: Activity, details: SkuDetails) {
        DebugLog.d(TAG, "Launching purchase flow")

        executeServiceRequest(
            runnable = {
                val flowParams =
                    BillingFlowParams.newBuilder().setSkuDetails(details).build()
                billingClient?.launchBillingFlow(activity, flowParams)
            },

            onFailure = { listener?.onPurchaseFailed() }
        )
    }

    fun endSession() {
        DebugLog.d(TAG, "Destroying the manager")

        // A client that is not ready is ended too, so a connection still being set up is released.
        billingClient?.endConnection()
        billingClient = null
    }

    /**
     * Queries subscriptions, then in-app products, with the same ids, one after the other;
     * subscription details come first. For ids [a, b] where a is a subscription and b an in-app
     * product, the result is [details of a, details of b]. If either query throws, no partial list
     * is returned.
     */
    suspend fun skuDetails(skuList: List<String>): List<SkuDetails> {
        val subsSkuDetails = skuDetails(BillingClient.SkuType.SUBS, skuList) ?: emptyList()
        val inAppSkuDetails = skuDetails(BillingClient.SkuType.INAPP, skuList) ?: emptyList()
        return subsSkuDetails + inAppSkuDetails
    }

    /**
     * Yields null when the library answers OK with a null list. The wrapper matters because the
     * catch block could otherwise resume a continuation the callback already resumed.
     */
    private suspend fun skuDetails(billingType: String, skuList: List<String>): List<SkuDetails>? {
        return suspendCoroutine { suspension ->
            val suspensionResumer = OneTimeResumeContinuation(suspension)
            try {
                querySkuDetailsAsync(
                    billingType = billingType,
                    skuList = skuList,

                    responseListener = { result, list ->
                        val responseCode = result.responseCode

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            suspensionResumer.resume(list)
                        } else {
                            suspensionResumer.resumeWithException(
                                Exception("Got responseCode=$responseCode while querying skuDetails for ${skuList.joinToString()}")
                            )
                        }
                    }
                )
            } catch (e: Exception) {
                suspensionResumer.resumeWithException(e)
            }
        }
    }

    /**
     * The listener is answered by the library callback, or with SERVICE_DISCONNECTED and an empty
     * list when the client is gone, or with ERROR and an empty list when the connection cannot be
     * set up.
     */
    private fun querySkuDetailsAsync(
        billingType: String,
        skuList: List<String>,
        responseListener: SkuDetailsResponseListener
    ) {
        executeServiceRequest(
            runnable = {
                val skuDetailsParams = SkuDetailsParams.newBuilder()
                    .setSkusList(skuList)
                    .setType(billingType)

                val billingClient = billingClient

                if (billingClient == null) {
                    responseListener.onSkuDetailsResponse(
                        buildBillingResult(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED),
                        emptyList()
                    )
                } else {
                    billingClient.querySkuDetailsAsync(skuDetailsParams.build()) { billingResult, list ->
                        responseListener.onSkuDetailsResponse(billingResult, list)
                    }
                }
            },

            onFailure = {
                responseListener.onSkuDetailsResponse(
                    buildBillingResult(BillingClient.BillingResponseCode.ERROR),
                    emptyList()
                )
            }
        )
    }

    private fun buildBillingResult(@BillingClient.BillingResponseCode billingCode: Int): BillingResult {
        return BillingResult.newBuilder()
            .setResponseCode(billingCode)
            .build()
    }

    /**
     * Both types are queried synchronously inside the request, and only when both codes are OK are
     * the lists joined, subscriptions first. If the client is gone, both codes are null and the
     * exception path runs.
     */
    suspend fun purchases(): List<Purchase> = suspendCoroutine { suspension ->
        val resumer = OneTimeResumeContinuation(suspension)

        try {
            executeServiceRequest(
                runnable = {
                    val activeSubscriptionsResponse =
                        billingClient?.queryPurchases(BillingClient.SkuType.SUBS)
                    val inAppResponse =
                        billingClient?.queryPurchases(BillingClient.SkuType.INAPP)

                    val activeSubsRespCode = activeSubscriptionsResponse?.responseCode
                    val inAppRespCode = inAppResponse?.responseCode

                    if (activeSubsRespCode == BillingClient.BillingResponseCode.OK && inAppRespCode == BillingClient.BillingResponseCode.OK) {
                        val activeSubscriptions =
                            activeSubscriptionsResponse?.purchasesList ?: emptyList()
                        val inAppPurchases = inAppResponse?.purchasesList ?: emptyList()

                        resumer.resume(activeSubscriptions + inAppPurchases)
                    } else {
                        resumer.resumeWithException(
                            Exception("Got $activeSubsRespCode (SUBSCRIPTION), $inAppRespCode (INAPP) resp. codes while querying purchases")
                        )
                    }
                },
                onFailure = { resumer.resumeWithException(Exception("Failed to queryPurchases")) }
            )
        } catch (e: Exception) {
            resumer.resumeWithException(e)
        }
    }

    /**
     * Each callback is wrapped so it runs at most once even if setup reports more than once. A
     * connection counts as usable only when setup is OK and subscriptions are supported, so a
     * device without subscriptions fails every request. When the client is null, the trailing
     * elvis runs the failure callback at once.
     */
    private fun startServiceConnection(onSuccess: Runnable, onFailure: Runnable) {
        val oneTimeExecuteOnSuccess = OneTimeRunnable(onSuccess)
        val oneTimeExecuteOnFail = OneTimeRunnable(onFailure)

        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                val responseCode = billingResult.responseCode

                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    val subscriptionsSupportedResult =
                        billingClient?.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)

                    // A null result means the client was dropped between startConnection and this
                    // callback.
                    if (subscriptionsSupportedResult == null || subscriptionsSupportedResult.responseCode != BillingClient.BillingResponseCode.OK) {
                        DebugLog.w(
                            TAG,
                            "Subscriptions not supported. Response code: $subscriptionsSupportedResult"
                        )

                        isServiceConnected = false

                        oneTimeExecuteOnFail.run()
                    } else {
                        DebugLog.d(TAG, "Setup finished successfully")

                        isServiceConnected = true

                        oneTimeExecuteOnSuccess.run()
                    }
                } else {
                    DebugLog.w(TAG, "Setup finished. Response code: $responseCode")

                    isServiceConnected = false

                    oneTimeExecuteOnFail.run()
                }
            }

            // Only clears the flag; nothing is retried here, and the next executeServiceRequest
            // starts a new connection.
            override fun onBillingServiceDisconnected() {
                isServiceConnected = false
            }
        })
            ?: oneTimeExecuteOnFail.run()
    }

    /**
     * Requests are not queued: two requests made while disconnected each start their own
     * connection.
     */
    private fun executeServiceRequest(runnable: Runnable, onFailure: Runnable) {
        if (isServiceConnected) {
            runnable.run()
        } else {
            startServiceConnection(runnable, onFailure)
        }
    }

    /**
     * onPurchaseFailed is also called by initiatePurchaseFlow when no connection can be set up, so
     * it covers both setup and purchase failures.
     */
    interface Listener {
        fun onPurchasesUpdated(purchases: List<Purchase>)
        fun onPurchaseFailed()
        fun onPurchaseCanceled()
    }

    // Runs the wrapped runnable at most once; later calls are only logged.
    private class OneTimeRunnable(private val originalRunnable: Runnable?) : Runnable {
        private var executed = false

        override fun run() {
            if (!executed) {
                executed = true
                originalRunnable?.run()
            } else {
                DebugLog.w(TAG, "Trying to run one more time")
            }
        }
    }

    companion object {
        private const val TAG = "BillingManager"
    }
}
