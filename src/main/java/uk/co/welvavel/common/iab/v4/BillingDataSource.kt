/*
 * Keeps a Play Billing connection open, retrying through a main-looper Handler with a delay that
 * doubles after each failure. Once setup succeeds, it loads SKU details and current purchases.
 * Purchases from the purchase query and from the store's update callback both pass through
 * processPurchaseList. That method verifies each signature, writes a per-SKU state flow, and
 * launches processPurchaseList1 in defaultScope, which acknowledges or consumes the purchased
 * items and then emits on newPurchaseFlow. Callers watch isPurchased and start a purchase with
 * buySku, which works only after the SKU's details have arrived.
 */
package uk.co.welvavel.common.iab.v4

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.consumePurchase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/// The maximum delay between reconnect attempts after a service disconnect.
private const val RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L   // 15 minutes

/// The time to wait before starting a service reconnection attempt.
private const val RECONNECT_TIMER_START_MILLISECONDS = 1000L

/// This is the amount of time an SkuDetails is valid for.
private const val SKU_DETAILS_REQUERY_TIME = 4 * 60 * 60 * 1000L     // 4 hours

/**
 * Keeps the billing client connected, tracks the state of each known SKU and starts purchases.
 * A purchase counts only once its signature verifies against [base64PublicKey] and it is
 * acknowledged.
 */
class BillingDataSource(
    application: Application,
    private val defaultScope: CoroutineScope,
    knownInappSKUs: Array<String>?,
    knownSubscriptionSKUs: Array<String>?,
    autoConsumeSKUs: Array<String>?,
    private val base64PublicKey: String
) : PurchasesUpdatedListener, BillingClientStateListener {

    companion object {
        private const val TAG = "BillingDataSource"
    }

    /**
     * Pending and purchased-but-unacknowledged both read as not purchased in isPurchased; only the
     * acknowledged state reports true.
     */
    enum class SkuState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    /**
     * Null arrays become empty lists, so the query loops simply skip that SKU type.
     */
    private val knownInappSKUs: List<String> = knownInappSKUs?.toList() ?: listOf()
    private val knownSubscriptionSKUs: List<String> = knownSubscriptionSKUs?.toList() ?: listOf()
    /**
     * SKUs listed here are consumed instead of acknowledged by processPurchaseList1, which sets
     * them back to unpurchased so they can be bought again.
     */
    internal val knownAutoConsumeSKUs: Set<String> = autoConsumeSKUs?.toSet() ?: setOf()

    /**
     * Holds a flow only for SKUs given at construction; setSkuState logs and ignores any other
     * SKU, and isPurchased throws for one.
     */
    private val skuStateMap = HashMap<String, MutableStateFlow<SkuState>>()
    /**
     * Filled by querySkuDetails; buySku refuses any SKU missing from here.
     */
    private val skuDetailsMap = HashMap<String, SkuDetails>()
    /**
     * One extra buffer slot lets tryEmit succeed without suspending when a collector is not ready
     * for a single list.
     */
    internal val newPurchaseFlow = MutableSharedFlow<List<String>>(extraBufferCapacity = 1)

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Current backoff delay; reset to the start value after a successful setup.
     */
    private var reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
    /**
     * Kept as one instance so removeCallbacks can cancel a pending requery before a new one is
     * scheduled.
     */
    private val requerySkuDetails = Runnable { querySkuDetails() }

    // A var so that test code can put a store in place of the real one.
    internal var billingClient: BillingClient = BillingClient.newBuilder(application)
        .setListener(this)
        .enablePendingPurchases()
        .build()

    init {
        for (sku in this.knownInappSKUs + this.knownSubscriptionSKUs) {
            skuStateMap[sku] = MutableStateFlow(SkuState.SKU_STATE_UNPURCHASED)
        }
        // The connection starts only after every known SKU has a state flow, so callbacks that set
        // state find their entries.
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(TAG, "onBillingSetupFinished: ${billingResult.responseCode} ${billingResult.debugMessage}")
        // Any non-OK setup result is handled like a disconnect and retried later.
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            retryBillingServiceConnectionWithExponentialBackoff()
            return
        }
        reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS
        // Details and purchases are fetched again on each successful connection, so the state is
        // refreshed after a disconnect.
        querySkuDetails()
        refreshPurchases()
    }

    override fun onBillingServiceDisconnected() {
        retryBillingServiceConnectionWithExponentialBackoff()
    }

    private fun retryBillingServiceConnectionWithExponentialBackoff() {
        // Each attempt uses the current delay, and the delay then doubles for the next one: 1000,
        // 2000, 4000 ms and so on up to 512000 ms, after which 1024000 is capped to 900000 ms for
        // all later attempts.
        handler.postDelayed({ billingClient.startConnection(this) }, reconnectMilliseconds)
        reconnectMilliseconds = minOf(reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS)
    }

    // Asks for the details of every known SKU again once they are SKU_DETAILS_REQUERY_TIME old.
    private fun querySkuDetails() {
        // Cancels any scheduled requery, so repeated calls do not stack timers.
        handler.removeCallbacks(requerySkuDetails)
        for ((type, skus) in listOf(BillingClient.SkuType.INAPP to knownInappSKUs, BillingClient.SkuType.SUBS to knownSubscriptionSKUs)) {
            // An empty SKU list is never sent to the store.
            if (skus.isEmpty()) continue
            val params = SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build()
            billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "querySkuDetails: ${billingResult.responseCode} ${billingResult.debugMessage}")
                    return@querySkuDetailsAsync
                }
                // Details for both types merge into one map keyed by SKU; a null list adds
                // nothing.
                for (skuDetails in skuDetailsList ?: listOf()) {
                    skuDetailsMap[skuDetails.sku] = skuDetails
                }
                // Each successful reply pushes the requery four hours out; after a failed reply
                // nothing is rescheduled until the next successful setup.
                handler.removeCallbacks(requerySkuDetails)
                handler.postDelayed(requerySkuDetails, SKU_DETAILS_REQUERY_TIME)
            }
        }
    }

    private fun refreshPurchases() {
        for ((type, skus) in listOf(BillingClient.SkuType.INAPP to knownInappSKUs, BillingClient.SkuType.SUBS to knownSubscriptionSKUs)) {
            if (skus.isEmpty()) continue
            // Each type's result is matched only against that type's SKU list, so an in-app reply
            // cannot clear subscription states.
            billingClient.queryPurchasesAsync(type) { billingResult, purchases ->
                if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    Log.e(TAG, "queryPurchases: ${billingResult.responseCode} ${billingResult.debugMessage}")
                    return@queryPurchasesAsync
                }
                // Passing the list makes any known SKU of this type with no returned purchase drop
                // back to unpurchased.
                processPurchaseList(purchases, skus)
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // A null list means SKUs absent from this update keep their current state.
            processPurchaseList(purchases, null)
        } else {
            // Any non-OK result, or OK with a null list, only logs and changes no state.
            Log.d(TAG, "onPurchasesUpdated: ${billingResult.responseCode} ${billingResult.debugMessage}")
        }
    }

    /**
     * Sets each SKU's state from its verified purchases; SKUs in [skusToUpdate] that none of them
     * holds become unpurchased. Purchased ones go on to be acknowledged or consumed.
     */
    private fun processPurchaseList(purchases: List<Purchase>, skusToUpdate: List<String>?) {
        // Collects the SKUs of verified purchases only, so SKUs whose purchase fails verification
        // can be reset to unpurchased below.
        val updatedSkus = HashSet<String>()
        for (purchase in purchases) {
            if (!Security.verifyPurchase(purchase.originalJson, purchase.signature, base64PublicKey)) {
                Log.e(TAG, "Signature verification failed for ${purchase.skus}")
                continue
            }
            updatedSkus.addAll(purchase.skus)
            when (purchase.purchaseState) {
                Purchase.PurchaseState.PENDING ->
                    purchase.skus.forEach { setSkuState(it, SkuState.SKU_STATE_PENDING) }
                Purchase.PurchaseState.PURCHASED -> {
                    val state = if (purchase.isAcknowledged) SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED else SkuState.SKU_STATE_PURCHASED
                    purchase.skus.forEach { setSkuState(it, state) }
                    // Acknowledging or consuming runs as a coroutine, so this method returns
                    // before the store replies, and the state set just above may change again
                    // afterwards.
                    defaultScope.launch { processPurchaseList1(purchase) }
                }
                else -> purchase.skus.forEach { setSkuState(it, SkuState.SKU_STATE_UNPURCHASED) }
            }
        }
        // Example: with known SKUs [a, b] and one verified purchase holding only a, b is set to
        // unpurchased.
        skusToUpdate?.filter { it !in updatedSkus }?.forEach { setSkuState(it, SkuState.SKU_STATE_UNPURCHASED) }
    }

    internal fun setSkuState(sku: String, state: SkuState) {
        val flow = skuStateMap[sku]
        // SKUs the store returns that were not given at construction are logged and skipped, not
        // added to the map.
        if (flow == null) {
            Log.e(TAG, "Unknown SKU $sku")
            return
        }
        flow.value = state
    }

    internal suspend fun consumePurchase(purchase: Purchase) {
        val params = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
        // Suspends until the store replies to the consume request.
        val consumeResult = billingClient.consumePurchase(params)
        if (consumeResult.billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // A consumed SKU can be bought again.
            purchase.skus.forEach { setSkuState(it, SkuState.SKU_STATE_UNPURCHASED) }
        } else {
            Log.e(TAG, "Error consuming purchase: ${consumeResult.billingResult.debugMessage}")
        }
    }

    fun isPurchased(sku: String): Flow<Boolean> {
        // getValue throws for a SKU not given at construction; the flow emits true only in the
        // acknowledged state.
        return skuStateMap.getValue(sku).map { it == SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED }
    }

    /**
     * Starts the store's purchase flow for a SKU whose details are known.
     */
    fun buySku(activity: Activity, sku: String) {
        // Details load asynchronously after setup, so a call made before the first query returns
        // stops here.
        val skuDetails = skuDetailsMap[sku]
        if (skuDetails == null) {
            Log.e(TAG, "No details for SKU $sku: cannot start the purchase")
            return
        }
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        // The result of the purchase itself arrives later in onPurchasesUpdated; only a failure to
        // launch the flow shows up here.
        val billingResult = billingClient.launchBillingFlow(activity, params)
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "launchBillingFlow: ${billingResult.responseCode} ${billingResult.debugMessage}")
        }
    }
}
