/*
 * Billing tests with a scripted BillingClient (TestStore) installed in the app's
 * BillingDataSource, plus a Screen helper that taps, opens tabs and fills entry dialogs. The tests
 * check three things: while unpaid, every gated row starts a purchase flow instead of acting; once
 * paid, switches and MQTT entries are saved and applied; a purchase counts as paid only when its
 * signature verifies against the data source's key. The Choreographer is paused in setUp, so every
 * Screen step advances the looper clock to let frames run. Each test's MainActivity controller is
 * kept in a field so tearDown can close it.
 */
package net.lanveria.headsupa

import android.app.Activity
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PriceChangeConfirmationListener
import com.android.billingclient.api.PriceChangeFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import uk.co.welvavel.common.cells.IntEntryCell
import uk.co.welvavel.common.cells.LabelAndSwitchCell
import uk.co.welvavel.common.cells.StringEntryCell
import uk.co.welvavel.common.iab.v4.BillingDataSource

/**
 * Used as the productId in purchaseJson and as the SKU passed to isPurchased and setSkuState.
 */
internal const val PREMIUM_SKU = "notifya_premium"

/**
 * Plays the store for a BillingDataSource (there is none under Robolectric): it connects, knows
 * every SKU it is asked about, owns nothing, counts the purchase flows it is asked to start and
 * answers each with [purchaseOnLaunch], and acknowledges what it is asked to.
 */
internal class TestStore(private val purchasesUpdated: PurchasesUpdatedListener) : BillingClient() {
    /**
     * One OK result reused for every reply, so no call ever reports a failure.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
    private var connected = false
    /**
     * Incremented once per launchBillingFlow; the tests compare it after each gate tap to prove
     * that tap started a flow.
     */
    var purchaseFlows = 0
    /**
     * When set, each launched flow reports this purchase to the listener synchronously, before
     * launchBillingFlow returns.
     */
    var purchaseOnLaunch: Purchase? = null
    /**
     * Purchase tokens in the order they were acknowledged; the list stays empty when the data
     * source rejects every purchase.
     */
    val acknowledgedTokens = mutableListOf<String>()

    /**
     * Connects inside the call, so the listener sees setup finished before startConnection
     * returns.
     */
    override fun startConnection(listener: BillingClientStateListener) {
        connected = true
        listener.onBillingSetupFinished(ok)
    }
    override fun isReady() = connected
    override fun getConnectionState() = if (connected) ConnectionState.CONNECTED else ConnectionState.DISCONNECTED
    override fun endConnection() { connected = false }
    override fun isFeatureSupported(feature: String) = ok
    /**
     * Returns one SkuDetails per requested SKU, built from JSON with the requested type and a
     * fixed title and price, so every SKU asked about is known.
     */
    override fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) {
        listener.onSkuDetailsResponse(ok, params.skusList.map {
            SkuDetails("""{"productId":"$it","type":"${params.skuType}","title":"Pro","price":"1.99"}""")
        })
    }
    /**
     * Both the async and sync queries report no owned purchases.
     */
    override fun queryPurchasesAsync(skuType: String, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(ok, listOf())
    override fun queryPurchases(skuType: String) = Purchase.PurchasesResult(ok, listOf())
    override fun queryPurchaseHistoryAsync(skuType: String, listener: PurchaseHistoryResponseListener) =
        listener.onPurchaseHistoryResponse(ok, listOf())
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        purchaseFlows++
        purchaseOnLaunch?.let { purchasesUpdated.onPurchasesUpdated(ok, mutableListOf(it)) }
        return ok
    }
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        acknowledgedTokens += params.purchaseToken
        listener.onAcknowledgePurchaseResponse(ok)
    }
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) =
        listener.onConsumeResponse(ok, params.purchaseToken)
    /**
     * Does nothing, and never calls the listener.
     */
    override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener) {}

    companion object {
        /** Puts a store where the data source found none; its next reconnection attempt reaches it. */
        fun installIn(dataSource: BillingDataSource): TestStore {
            // The data source is itself the PurchasesUpdatedListener, so purchases reported on
            // launch go straight back into it.
            val store = TestStore(dataSource)
            dataSource.billingClient = store
            // Advances looper time one second at a time, for at most 60 s, until the data source's
            // reconnection reaches the store; the next assertion fails if it never does.
            repeat(60) { if (!store.isReady) TestHost.idle(1000) }
            assertTrue(store.isReady)
            return store
        }
    }
}

/**
 * The user's hand on the screen: tabs, settings rows, taps and the entry dialogs. Each step lets
 * a few frames pass (the tests pause the Choreographer, as the pulse animates without end when armed).
 */
internal object Screen {
    /**
     * 100 ms of main looper time; with the Choreographer paused, frames run only as this clock
     * moves.
     */
    fun settle() = TestHost.idle(100)

    fun openTab(activity: MainActivity, id: Int) {
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = id
        settle()
    }

    /**
     * Scrolls first and lets layout run so the holder exists; the !! throws if the position is
     * still not laid out.
     */
    fun row(activity: MainActivity, recyclerId: Int, position: Int): View {
        val recycler = activity.findViewById<RecyclerView>(recyclerId)
        recycler.scrollToPosition(position)
        settle()
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun settingsRow(activity: MainActivity, position: Int) = row(activity, R.id.settingsRecycler, position)

    /** A finger down and up on the middle of the view, through the window. */
    fun tap(view: View) {
        // Window coordinates of the view's centre, dispatched to the root view, so the touch
        // passes through whatever sits on top of the view, such as a lock overlay.
        val location = IntArray(2)
        view.getLocationInWindow(location)
        val x = location[0] + view.width / 2f
        val y = location[1] + view.height / 2f
        val time = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // UP 50 ms after DOWN at the same point, so the gesture counts as a tap.
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /** Taps an entry row, types into the dialog it opens and presses Done. */
    fun enter(row: View, text: String) {
        tap(row)
        // Only these two cell types carry an editDialog; any other row fails the test.
        val (dialog, editText) = when (row) {
            is StringEntryCell -> row.editDialog to row.editDialog.editText
            is IntEntryCell -> row.editDialog to row.editDialog.editText
            else -> throw AssertionError("not an entry row: $row")
        }
        // A non-null parent means the dialog is attached, i.e. shown.
        assertNotNull("the editor opens", dialog.parent)
        editText.setText(text)
        // Sends Done as the keyboard would; the dialog must then detach.
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE)
        settle()
        assertNull("the editor closes", dialog.parent)
    }
}

@RunWith(RobolectricTestRunner::class)
class PremiumTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Set by launch; tearDown passes it to TestHost.close, which accepts null and destroys only
     * from the RESUMED or CREATED state.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        // Armed, the pulse animates without end: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true)
    }

    @After
    fun tearDown() {
        TestHost.close(controller)
    }

    private fun launch(): MainActivity {
        controller = TestHost.launchMain()
        TestHost.idle(1000)
        return controller!!.get()
    }

    /**
     * purchaseState 0 with acknowledged false, and the token is placed in both orderId and
     * purchaseToken, so each token gives a distinct purchase. The signature is computed over
     * exactly this string.
     */
    private fun purchaseJson(token: String) =
        """{"orderId":"GPA.0000-$token","packageName":"net.lanveria.headsupa","productId":"$PREMIUM_SKU",""" +
        """"purchaseTime":1700000000000,"purchaseState":0,"purchaseToken":"$token","acknowledged":false}"""

    /**
     * SHA1withRSA over the string's UTF-8 bytes, Base64 without line breaks.
     */
    private fun sign(data: String, key: PrivateKey): String {
        val signature = Signature.getInstance("SHA1withRSA")
        signature.initSign(key)
        signature.update(data.toByteArray())
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    private fun settingsAdapter(activity: MainActivity) =
        activity.findViewById<RecyclerView>(R.id.settingsRecycler).adapter as NotifyaSettingsAdapter

    @Test
    fun unpaidRowsAreLockedAndEveryGateStartsThePurchase() {
        val activity = launch()
        // Replaces the billing client of the app's own repository, so taps in the UI reach this
        // store.
        val store = TestStore.installIn(activity.appManager!!.notifyaBillingRepository)
        // The store answers with a purchase signed by a key; the app holds none, so it cannot verify.
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair().private
        store.purchaseOnLaunch = Purchase(purchaseJson("t1"), sign(purchaseJson("t1"), otherKey))

        Screen.openTab(activity, R.id.navigation_settings)
        // The premium SKU is not owned, so the settings adapter starts locked.
        assertFalse(settingsAdapter(activity).isUnlocked)
        // Locked: the premium row first, then the others behind their overlays.
        val soundRow = Screen.settingsRow(activity, 1) as LabelAndSwitchCell
        // The switch itself flips, but no preference is written: the tap only starts flow 1.
        assertFalse(soundRow.isCellEnabled)
        Screen.tap(soundRow.switch)
        assertEquals(1, store.purchaseFlows)
        assertTrue(soundRow.switch.isChecked)
        assertFalse(prefs.contains("play_alert_sound"))

        // Position 6 is the host row while locked. Tapping it starts flow 2 and opens no editor.
        val hostRow = Screen.settingsRow(activity, 6) as StringEntryCell
        Screen.tap(hostRow)
        assertEquals(2, store.purchaseFlows)
        assertNull(hostRow.editDialog.parent)

        // Position 0 is the premium row, which starts flow 3. Its purchase fails verification, so
        // nothing unlocks, nothing is acknowledged and isPurchased stays false.
        Screen.tap(Screen.settingsRow(activity, 0))
        assertEquals(3, store.purchaseFlows)
        assertFalse(settingsAdapter(activity).isUnlocked)
        assertTrue(store.acknowledgedTokens.isEmpty())
        // first() takes the flow's current value; runBlocking waits for it on the test thread.
        assertFalse(runBlocking { activity.appManager!!.notifyaBillingRepository.isPurchased(PREMIUM_SKU).first() })

        Screen.openTab(activity, R.id.navigation_remote)
        // Remote rows 0 and 1 each start a flow, 4 and 5, and neither shows a dialog.
        Screen.tap(Screen.row(activity, R.id.remotesRecycler, 0))
        assertEquals(4, store.purchaseFlows)
        assertNull(ShadowDialog.getLatestDialog())
        Screen.tap(Screen.row(activity, R.id.remotesRecycler, 1))
        assertEquals(5, store.purchaseFlows)
    }

    @Test
    fun paidSwitchesAndMqttEntriesAreSavedAndApplied() {
        // Grants RECORD_AUDIO and feeds silence, so arming later can record without triggering
        // anything.
        TestHost.Microphone().amplitude = 0
        val activity = launch()
        val appManager = activity.appManager!!
        // Marks the SKU purchased and acknowledged directly, without going through the store.
        appManager.notifyaBillingRepository.setSkuState(PREMIUM_SKU, BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED)
        Screen.openTab(activity, R.id.navigation_settings)
        assertTrue(settingsAdapter(activity).isUnlocked)

        // Unlocked rows: alert sound, screen, background, moving, MQTT on, host, port, user, password.
        for ((position, key, default) in listOf(Triple(0, "play_alert_sound", true), Triple(1, "keep_screen_on", false),
                Triple(2, "run_in_background", true), Triple(3, "disable_when_moving", true))) {
            // Positions 0–3 while unlocked. Each tap must store the opposite of the default; for
            // example, keep_screen_on goes from false to true.
            val row = Screen.settingsRow(activity, position) as LabelAndSwitchCell
            assertTrue(row.isCellEnabled)
            Screen.tap(row.switch)
            assertEquals(key, !default, prefs.getBoolean(key, default))
        }
        // keep_screen_on is now true, so the window carries FLAG_KEEP_SCREEN_ON.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        Screen.enter(Screen.settingsRow(activity, 5), "localhost")
        assertEquals("localhost", prefs.getString("mqtt_host", null))
        val portRow = Screen.settingsRow(activity, 6) as IntEntryCell
        // 70000 is above the port range and is stored, and shown, as 65535.
        Screen.enter(portRow, "70000")
        assertEquals("65535", prefs.getString("mqtt_port", null))
        assertEquals("65535", portRow.subTitle)
        Screen.enter(Screen.settingsRow(activity, 7), "ha")
        assertEquals("ha", prefs.getString("mqtt_user", null))
        val passRow = Screen.settingsRow(activity, 8) as StringEntryCell
        Screen.enter(passRow, "hunter")
        assertEquals("hunter", prefs.getString("mqtt_pass", null))
        // The password subtitle hides the text: the six letters of "hunter" show as six dots.
        assertEquals("●●●●●●", passRow.subTitle)

        // Run in background is off now: leaving the app while armed stops monitoring and the service.
        Screen.openTab(activity, R.id.navigation_monitor)
        activity.findViewById<NotifyaViewGroup>(R.id.notifyaViewGroup).armButton.performClick()
        Screen.settle()
        assertTrue(appManager.recording())
        // With run_in_background now false, stopping the activity while armed ends recording and
        // stops the service.
        controller!!.pause().stop()
        Screen.settle()
        assertFalse(appManager.recording())
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test
    fun onlyAPurchaseWhoseSignatureVerifiesIsPaid() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val otherKey = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair().private
        // Main-dispatcher scope with a supervisor, so one failing child does not cancel the
        // others; it is cancelled at the end.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        // The data source is given the Base64 X.509 encoding of keys.public, so only purchases
        // signed with keys.private verify.
        val dataSource = BillingDataSource(app, scope, arrayOf(PREMIUM_SKU), null, null,
            Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP))
        val store = TestStore.installIn(dataSource)
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        fun paid() = runBlocking { dataSource.isPurchased(PREMIUM_SKU).first() }

        // Signed with an unrelated key: the purchase is not paid and not acknowledged.
        dataSource.onPurchasesUpdated(ok, mutableListOf(Purchase(purchaseJson("t1"), sign(purchaseJson("t1"), otherKey))))
        TestHost.idle()
        assertFalse(paid())
        assertTrue(store.acknowledgedTokens.isEmpty())

        // Signed with the matching key: token t2 is acknowledged and the SKU becomes paid.
        dataSource.onPurchasesUpdated(ok, mutableListOf(Purchase(purchaseJson("t2"), sign(purchaseJson("t2"), keys.private))))
        TestHost.idle()
        assertEquals(listOf("t2"), store.acknowledgedTokens)
        assertTrue(paid())
        scope.cancel()
    }
}
