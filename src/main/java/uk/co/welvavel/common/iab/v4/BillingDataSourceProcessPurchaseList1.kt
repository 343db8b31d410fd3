package uk.co.welvavel.common.iab.v4

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.acknowledgePurchase

/// Consumes or acknowledges a purchase, then notifies subscribers of the purchased SKUs.
internal suspend fun BillingDataSource.processPurchaseList1(purchase: Purchase) {
    // The purchase is consumed only if the scan ends true; an auto-consume SKU followed by a
    // non-consumable one is logged and treated as non-consumable.
    var isConsumable = false
    for (sku in purchase.skus) {
        if (knownAutoConsumeSKUs.contains(sku)) {
            isConsumable = true
        } else {
            if (isConsumable) {
                // Error, a mixture of consumable and non-consumable items were purchased.
                Log.e("BillingDataSource", "Purchase cannot contain a mixture of consumable" +
                        "and non-consumable items: ${purchase.skus}")
                isConsumable = false
                break

            }
        }
    }
    // Consumed purchases, like acknowledged ones, still reach the emit at the end.
    if (isConsumable) {
        consumePurchase(purchase)
    } else if (purchase.isAcknowledged) {
        // Already acknowledged non-consumable: nothing to do and nothing to emit.
        return
    } else {
        val acknowledgePurchaseParams =
            AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
        // Acknowledge purchase.
        val purchaseResult = billingClient.acknowledgePurchase(acknowledgePurchaseParams)
        // On failure no SKU state is changed, but the SKUs are still emitted below.
        if (purchaseResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e("BillingDataSource", "Error acknowledging purchase: ${purchase.skus}")
        } else {
            // Mark the SKUs as purchased and acknowledged.
            for (sku in purchase.skus) {
                setSkuState(sku, BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED)
            }
        }
    }

    // Send notification that we've finished processing purchased items.
    newPurchaseFlow.tryEmit(purchase.skus)
}
