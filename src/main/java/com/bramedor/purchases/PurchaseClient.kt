/*
 * Wraps BillingManager in suspend calls that look up product details, list purchases and run a
 * purchase, each opening its own BillingManager session and ending it on both the normal and the
 * exception path. purchase uses two sessions in a row: one to fetch the SkuDetails, then a second,
 * listener-backed session whose callbacks resume a suspended coroutine. Every outcome is reduced
 * to PurchaseResult's Success, Cancel or Failure.
 */
package com.bramedor.purchases

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import kotlin.coroutines.suspendCoroutine

class PurchaseClient(
    context: Context,
    private val activityProvider: () -> Activity?,
) {
    /**
     * Only the application context is kept; an Activity is requested from activityProvider just
     * when a purchase flow starts.
     */
    private val appContext = context.applicationContext

    sealed class PurchaseResult {
        class Success(val purchases: List<Purchase>) : PurchaseResult()

        object Cancel : PurchaseResult()
        object Failure : PurchaseResult()
    }

    /**
     * Returned by the callback path and mapped one-to-one onto PurchaseResult in purchase.
     */
    private sealed class PurchaseFlowResult {
        class Success(val purchases: List<Purchase>) : PurchaseFlowResult()

        object Cancel : PurchaseFlowResult()
        object Failure : PurchaseFlowResult()
    }

    /**
     * Returns null both when no detail's sku equals the requested one and when any step throws.
     */
    suspend fun skuDetails(sku: String): SkuDetails? {
        var billingManager: BillingManager? = null
        return try {
            billingManager = BillingManager(appContext)
            val details: List<SkuDetails> =
                billingManager.skuDetails(
                    listOf(sku),
                )
            billingManager.endSession()
            // Exact match only: asking for "x" ignores details whose sku differs, giving null
            // instead.
            details.firstOrNull { it.sku == sku }
        } catch (_: Exception) {
            billingManager?.endSession()
            null
        }
    }

    /**
     * Any exception, including one from constructing the manager, becomes Failure rather than
     * propagating.
     */
    suspend fun availablePurchases(): PurchaseResult {
        var billingManager: BillingManager? = null
        return try {
            billingManager = BillingManager(appContext)
            val purchases = billingManager.purchases()
            billingManager.endSession()
            PurchaseResult.Success(purchases)
        } catch (_: Exception) {
            billingManager?.endSession()
            PurchaseResult.Failure
        }
    }

    suspend fun purchase(sku: String): PurchaseResult {
        var billingManager: BillingManager? = null
        return try {
            billingManager = BillingManager(appContext)
            val skuDetails: List<SkuDetails> =
                billingManager.skuDetails(
                    listOf(sku),
                )
            billingManager.endSession()
            // The activity is fetched after the lookup session ends; a null provider result throws
            // here and ends up as Failure.
            val activity = checkNotNull(activityProvider()) { "No activity provided" }
            val flowResult =
                purchaseFlowResult(
                    activity,
                    checkNotNull(skuDetails.firstOrNull { it.sku == sku }) { "SkuDetails not found" },
                )
            when (flowResult) {
                is PurchaseFlowResult.Success -> {
                    PurchaseResult.Success(flowResult.purchases)
                }

                PurchaseFlowResult.Cancel -> {
                    PurchaseResult.Cancel
                }

                PurchaseFlowResult.Failure -> {
                    PurchaseResult.Failure
                }
            }
        } catch (e: Exception) {
            // Covers a missing activity, a missing SkuDetails and a flow that resumed with an
            // exception, all logged and reported as Failure.
            billingManager?.endSession()
            DebugLog.e("PurchaseClient", "purchase: $sku", e)
            PurchaseResult.Failure
        }
    }

    private suspend fun purchaseFlowResult(
        activity: Activity,
        skuDetails: SkuDetails,
    ): PurchaseFlowResult =
        suspendCoroutine { continuation ->
            val once = OneTimeResumeContinuation<PurchaseFlowResult>(continuation)

            // Declared before the listener so resumeOnce can end this session; it stays null if
            // the constructor throws.
            var billingManager: BillingManager? = null

            // Ends the purchase session before handing the result back to the caller.
            fun resumeOnce(result: Result<PurchaseFlowResult>) {
                billingManager?.endSession()
                once.resumeWith(result)
            }

            val listener =
                object : BillingManager.Listener {
                    override fun onPurchasesUpdated(purchases: List<Purchase>) {
                        resumeOnce(Result.success(PurchaseFlowResult.Success(purchases)))
                    }

                    override fun onPurchaseCanceled() {
                        resumeOnce(Result.success(PurchaseFlowResult.Cancel))
                    }

                    override fun onPurchaseFailed() {
                        resumeOnce(Result.success(PurchaseFlowResult.Failure))
                    }
                }

            // If construction or starting the flow throws, the coroutine resumes with that
            // exception, which purchase catches and turns into Failure.
            try {
                billingManager =
                    BillingManager(
                        appContext,
                        listener,
                    )
                billingManager.initiatePurchaseFlow(
                    activity,
                    skuDetails,
                )
            } catch (e: Exception) {
                resumeOnce(Result.failure(e))
            }
        }
}
