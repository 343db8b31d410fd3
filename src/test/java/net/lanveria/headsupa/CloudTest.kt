/*
 * Robolectric tests of the cloud features, driven through a launched MainActivity and TestHost.
 * They cover creating and resolving this device's share link and adding remotes by code, by the
 * remote tab's dialog and by an opened link. They also follow a monitored remote's state and
 * events, check a remote row's drawing, keep remotes across a restart and publish this device's
 * armed state and alerts. Other phones are played by CloudDevice objects writing to and listening
 * on the same cloud, and tests idle TestHost so queued tasks finish before asserting.
 */
package net.lanveria.headsupa

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.dynamiclinks.ShortDynamicLink
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.dynamiclinks.ktx.shortLinkAsync
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import uk.co.welvavel.common.iab.v4.BillingDataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    /**
     * The last activity launched; a relaunch overwrites it, so tearDown closes only the latest.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        TestHost.close(controller)
    }

    private fun launch(): MainActivity {
        controller = TestHost.launchMain()
        return controller!!.get()
    }

    // Another phone shares its device: the short code of its link.
    private fun shareFromOtherPhone(uid: String, deviceId: String): String {
        val task = Firebase.dynamicLinks.shortLinkAsync(ShortDynamicLink.Suffix.SHORT) {
            link = Uri.parse("https://sharelink.example/users/$uid/devices/$deviceId")
            domainUriPrefix = "https://links.sharelink.example/links"
        }
        TestHost.idle()
        // The short link's last path segment is the code the app accepts.
        return task.result.shortLink!!.lastPathSegment!!
    }

    // Another phone's own device, writing to the cloud as the app does.
    private fun otherPhone(uid: String, deviceId: String) = CloudDevice().apply {
        details.main.id = deviceId
        details.main.uid = uid
        details.main.model = "Pixel 7"
    }

    /**
     * Sign-in must have given a uid before the link exists, and resolving the full URL must lead
     * back to this user's device path.
     */
    @Test
    fun linkIsMadeOnceSignedInAndResolvesToThisDevice() {
        val cloud = launch().appManager!!.cloudManager
        val uid = cloud.localDeviceDetails().main.uid
        assertTrue(uid.isNotBlank())
        val code = cloud.getLinkShortCode()
        assertTrue(code.isNotBlank())

        val lookup = Firebase.dynamicLinks.getDynamicLink(Uri.parse(cloud.getLinkFullUrl()))
        TestHost.idle()
        val link = lookup.result.link!!
        assertEquals(listOf("users", uid, "devices", "test-device-0001"), link.pathSegments)
    }

    /**
     * Four codes in one coroutine, in order: another phone's code adds it, this device's own code
     * is refused, the same code again is already held, and an unknown code fails the lookup. Only
     * the first leaves a device, carrying the other phone's uid.
     */
    @Test
    fun addingByCode() {
        val appManager = launch().appManager!!
        val cloud = appManager.cloudManager
        val code = shareFromOtherPhone("other-user", "remote-code")
        val results = ArrayList<CloudManager.AddRemoteResult>()
        MainScope().launch {
            for (c in listOf(code, cloud.getLinkShortCode(), code, "unknown")) results.add(cloud.addRemote(c))
        }
        TestHost.idle()
        assertEquals(listOf(CloudManager.AddRemoteResult.Success, CloudManager.AddRemoteResult.AddingLocal,
            CloudManager.AddRemoteResult.DeviceExists, CloudManager.AddRemoteResult.LinkFetchFailed), results)
        assertEquals(listOf("remote-code"), appManager.remoteDevices.map { it.main.id })
        assertEquals("other-user", appManager.remoteDevices[0].main.uid)
    }

    /**
     * Premium is marked purchased and acknowledged before the remote tab opens. Sharing must carry
     * both the full URL and the short code, a blank entry must add nothing, and a real code must
     * show the success dialog and add the device.
     */
    @Test
    fun paidRemoteTabSharesThisDeviceAndAddsAnEnteredCode() {
        val activity = launch()
        TestHost.idle(1000)
        val appManager = activity.appManager!!
        appManager.notifyaBillingRepository.setSkuState("notifya_premium",
            BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED)
        Screen.openTab(activity, R.id.navigation_remote)

        // With no remotes yet, row 0 is "Monitor new device" and row 1 "Share this device".
        Screen.tap(Screen.row(activity, R.id.remotesRecycler, 1))
        // The started activity wraps the send intent, so the text is read from its EXTRA_INTENT.
        val sent = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val text = sent.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.contains(appManager.cloudManager.getLinkFullUrl()))
        assertTrue(text.endsWith(appManager.cloudManager.getLinkShortCode()))

        fun enterCode(code: String) {
            Screen.tap(Screen.row(activity, R.id.remotesRecycler, 0))
            val entry = ShadowDialog.getLatestDialog() as AlertDialog
            entry.findViewById<EditText>(R.id.editText)!!.setText(code)
            entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            TestHost.idle(100)
        }
        // Whitespace only: no device is added.
        enterCode("   ")
        assertTrue(appManager.remoteDevices.isEmpty())
        enterCode(shareFromOtherPhone("other-user", "remote-entered"))
        val result = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Added remote device successfully", result.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals(listOf("remote-entered"), appManager.remoteDevices.map { it.main.id })
    }

    /**
     * Closing the activity before the lookup answers must leave the entry dialog as the latest
     * one, so no result dialog appears afterwards.
     */
    @Test
    fun leavingBeforeAnEnteredCodeIsLookedUpShowsNoResult() {
        val activity = launch()
        TestHost.idle(1000)
        activity.appManager!!.notifyaBillingRepository.setSkuState("notifya_premium",
            BillingDataSource.SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED)
        Screen.openTab(activity, R.id.navigation_remote)
        val code = shareFromOtherPhone("other-user", "remote-late")

        Screen.tap(Screen.row(activity, R.id.remotesRecycler, 0))
        val entry = ShadowDialog.getLatestDialog() as AlertDialog
        entry.findViewById<EditText>(R.id.editText)!!.setText(code)
        entry.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The screen closes while the lookup is under way, before its answer.
        val main = Handler(Looper.getMainLooper())
        // Nested posts put the teardown two main-loop turns after the click, inside the idle
        // below.
        main.post { main.post { controller!!.pause().stop().destroy() } }
        TestHost.idle(100)
        assertSame(entry, ShadowDialog.getLatestDialog())
    }

    /**
     * A view intent for a short link, given at launch, must add the remote and report it in a
     * dialog.
     */
    @Test
    fun openingADeviceLinkAddsTheDevice() {
        val code = shareFromOtherPhone("other-user", "remote-link")
        TestHost.prepare()
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://links.sharelink.example/links/$code"))
            .setClassName(RuntimeEnvironment.getApplication(), MainActivity::class.java.name)
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        TestHost.idle()

        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)
        assertEquals("Added remote", message.text.toString())
        assertEquals(listOf("remote-link"), controller!!.get().appManager!!.remoteDevices.map { it.main.id })
    }

    /**
     * A monitored remote's writes flow into the model. Its state and model name show in
     * remoteDevices. Its alert becomes a non-local event at the head of the log, counts once on
     * the device, sets its strength and raises the remote badge to 1. Once monitoring is off, a
     * further alert changes neither the log nor the count.
     */
    @Test
    fun monitoredRemoteReportsItsStateAndEventsUntilMonitoringIsOff() {
        val activity = launch()
        val appManager = activity.appManager!!
        val model = activity.model
        // Added directly by uid and device id, with no link.
        assertEquals(CloudManager.AddRemoteResult.Success, appManager.cloudManager.addRemote("other-user", "remote-mon"))
        val remote = otherPhone("other-user", "remote-mon")
        remote.details.main.state = CloudDeviceDetails.State.Armed
        remote.updateToCloud()
        TestHost.idle()
        assertEquals("Pixel 7", model.remoteDevices.value!![0].main.model)
        assertEquals(CloudDeviceDetails.State.Armed, model.remoteDevices.value!![0].main.state)

        val logged = model.events.value!!.size
        remote.addEvent(HuEvent(type = HuEvent.EventType.Alert, value = "35"))
        TestHost.idle()
        val event = model.events.value!![0]
        assertEquals(logged + 1, model.events.value!!.size)
        assertFalse(event.local)
        assertEquals("Pixel 7", event.deviceName)
        assertEquals("35", event.detail.value)
        assertEquals(1, model.remoteDevices.value!![0].eventCount)
        assertEquals(35, model.remoteDevices.value!![0].lastEventStrength_dB)
        assertEquals(1, model.remoteAlarmCount.value)
        assertEquals(1, activity.findViewById<BottomNavigationView>(R.id.nav_view).getBadge(R.id.navigation_remote)!!.number)

        appManager.updateRemoteMonitoring("remote-mon", false)
        remote.addEvent(HuEvent(type = HuEvent.EventType.Alert, value = "40"))
        TestHost.idle()
        assertEquals(logged + 1, model.events.value!!.size)
        assertEquals(1, model.remoteDevices.value!![0].eventCount)
    }

    /**
     * Checks the remote row: an armed remote tints the icon, one alert colours the panel and fills
     * the strength bar, and tapping the panel clears the count and redraws both.
     */
    @Test
    fun remoteRowShowsArmedAndAlertStrengthUntilTheAlertsAreCleared() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launch()
        val appManager = activity.appManager!!
        appManager.cloudManager.addRemote("other-user", "remote-row")
        val remote = otherPhone("other-user", "remote-row")
        remote.details.main.state = CloudDeviceDetails.State.Armed
        remote.updateToCloud()
        TestHost.idle()
        remote.addEvent(HuEvent(type = HuEvent.EventType.Alert, value = "30"))
        TestHost.idle()
        Screen.openTab(activity, R.id.navigation_remote)

        val row = Screen.row(activity, R.id.remotesRecycler, 0) as RemoteDeviceView
        val icon = row.getChildAt(0) as ImageView
        assertEquals(PorterDuffColorFilter(app.getColor(R.color.remoteArmed), PorterDuff.Mode.SRC_IN), icon.colorFilter)
        val panel = row.getChildAt(2) as RemoteAlertsPanel
        // Private view fields are read through TestHost.field.
        assertEquals(app.getColor(R.color.remotePanelWithAlerts), TestHost.field<Int>(panel, "alertRectColor"))
        assertEquals(1f, TestHost.field<Float>(panel.getChildAt(1), "val_normalized"), 0.01f)

        Screen.tap(panel)
        assertEquals(0, appManager.remoteDevices[0].eventCount)
        val cleared = (Screen.row(activity, R.id.remotesRecycler, 0) as RemoteDeviceView).getChildAt(2) as RemoteAlertsPanel
        assertEquals(app.getColor(R.color.remoteAlertNone), TestHost.field<Int>(cleared, "alertRectColor"))
        assertEquals(0f, TestHost.field<Float>(cleared.getChildAt(1), "val_normalized"), 0.01f)
    }

    /**
     * Removal is saved: after the activity is destroyed, a fresh AppManager loads only the kept
     * device from file.
     */
    @Test
    fun removedRemoteIsGoneAfterRestart() {
        val appManager = launch().appManager!!
        appManager.cloudManager.addRemote("other-user", "remote-kept")
        appManager.cloudManager.addRemote("other-user", "remote-removed")
        appManager.removeRemoteDevice("remote-removed")
        controller!!.pause().stop().destroy()
        TestHost.idle()

        val restarted = launch().appManager!!
        // Proves the list came from a new instance, not one kept in memory.
        assertNotSame(appManager, restarted)
        assertEquals(listOf("remote-kept"), restarted.remoteDevices.map { it.main.id })
    }

    /**
     * Arming this device must reach the cloud document that another phone listens on: state Armed,
     * this build's manufacturer and model, and the same link id. Then, from quiet, a loud burst
     * and quiet again, exactly one alert must arrive.
     */
    @Test
    fun armedDeviceDocumentShowsArmedAndItsAlertUnderItsEvents() {
        val app = RuntimeEnvironment.getApplication()
        // Armed, the pulse animates without end: frames (and the messages a frame holds back) run
        // only as the clock moves.
        ShadowChoreographer.setPaused(true)
        fun idle() = TestHost.idle(100)
        val microphone = TestHost.Microphone()
        fun play(level: Int, blocks: Int) {
            microphone.play(level, blocks)
            idle()
        }

        val activity = launch()
        idle()
        val local = activity.appManager!!.localDeviceDetails().main
        // Another phone watching this device, as it would after adding it.
        val watcher = otherPhone(local.uid, local.id)
        val heard = ArrayList<HuEvent>()
        watcher.registerRemoteChangeListener(object : CloudDevice.RemoteChangeListener {
            override fun onDeviceUpdated(device: CloudDevice) {}
            override fun onEvent(device: CloudDevice, event: HuEvent, historic: Boolean) { heard.add(event) }
        })
        // The watcher starts listening on this device's document before arming, so it sees the
        // change.
        watcher.addRemoteListeners()
        idle()
        assertNotEquals(CloudDeviceDetails.State.Armed, watcher.details.main.state)

        activity.findViewById<NotifyaViewGroup>(R.id.notifyaViewGroup).armButton.performClick()
        idle()
        assertEquals(CloudDeviceDetails.State.Armed, watcher.details.main.state)
        assertEquals("${Build.MANUFACTURER} ${Build.MODEL}", watcher.details.main.model)
        assertTrue(local.linkId.isNotBlank())
        assertEquals(local.linkId, watcher.details.main.linkId)

        // Taking each level as a block's RMS: 20 blocks at 100 (40 dB) fill the 10 settle blocks
        // and hold the background at 40. The first block at 10000 (80 dB) reads 40 above it and
        // alerts. The next four are the same sound while the background creeps up by 1% of the gap
        // per block. Back at 100, the level is 0 and the sound ends.
        play(100, 20)
        play(10000, 5)
        play(100, 5)
        watcher.removeRemoteListeners()
        // Arming logs its event only locally, so the one event heard is the alert.
        assertEquals(1, heard.size)
        assertEquals(HuEvent.EventType.Alert, heard[0].type)
        assertEquals(40f, heard[0].value.toFloat(), 2f)
    }
}
