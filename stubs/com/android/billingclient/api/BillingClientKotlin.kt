// A small working replacement for billing-ktx (the suspend extensions of BillingClient), which is
// not served at a version matching billing 4.0.0: each call is the real BillingClient callback call,
// suspended until its listener answers.
package com.android.billingclient.api

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

data class ConsumeResult(val billingResult: BillingResult, val purchaseToken: String?)

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    suspendCancellableCoroutine { continuation ->
        acknowledgePurchase(params) { billingResult ->
            if (continuation.isActive) continuation.resume(billingResult)
        }
    }

suspend fun BillingClient.consumePurchase(params: ConsumeParams): ConsumeResult =
    suspendCancellableCoroutine { continuation ->
        consumeAsync(params) { billingResult, purchaseToken ->
            if (continuation.isActive) continuation.resume(ConsumeResult(billingResult, purchaseToken))
        }
    }
