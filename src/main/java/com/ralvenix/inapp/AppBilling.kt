/*
 * Wraps PurchaseClient for single billing calls and creates a new client on every call. The lambda
 * passed to the client supplies the activity: null for the two queries and the caller's activity
 * for a purchase.
 */
package com.ralvenix.inapp

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.SkuDetails
import com.bramedor.purchases.PurchaseClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class AppBilling(private val context: Context) {

    interface Listener {
        fun onPurchaseResult(result: PurchaseClient.PurchaseResult)
    }

    fun purchases(listener: Listener) {
        val billingClient = PurchaseClient(context, { null })
        // The listener receives the result on the main thread. The scope is not kept, so nothing
        // in this class cancels it.
        CoroutineScope(Dispatchers.Main).launch {
            listener.onPurchaseResult(billingClient.availablePurchases())
        }
    }

    fun skuDetails(sku: String): SkuDetails? {
        val billingClient = PurchaseClient(context, { null })
        // runBlocking holds the calling thread until the lookup finishes, and the result is null
        // when no details are returned.
        return runBlocking {
            billingClient.skuDetails(sku)
        }
    }

    fun buy(activity: Activity, sku: String, listener: Listener) {
        val billingClient = PurchaseClient(context, { activity })
        CoroutineScope(Dispatchers.Main).launch {
            listener.onPurchaseResult(billingClient.purchase(sku))
        }
    }
}
