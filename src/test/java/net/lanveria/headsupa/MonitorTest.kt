/*
 * Drives the main activity against a fake microphone to check arming, the permission prompt, alert
 * detection, suppression while moving, persistence across restarts, log cell reuse and how long
 * the service lives. The setup installs an AudioRecord source that takes one amplitude from a
 * queue per read and fills the block with a square wave of it. `play` queues amplitudes and then
 * waits on counters shared with the recording's reads. `launch` stores the controller so
 * `tearDown` closes it, and `restart` needs an earlier `launch`. Tests read state through the
 * activity's model, its app manager and views, and reach private fields by name through
 * `TestHost.field`.
 */
package net.lanveria.headsupa

import android.Manifest
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import net.lanveria.headsupa.ui.monitor.MonitorFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.SensorEventBuilder

@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<MainActivity>? = null

    // The microphone: each block read is a square wave of the next fed amplitude.
    private val feed = LinkedBlockingQueue<Int>()
    /**
     * Counts every read call, including those that found the queue empty.
     */
    private val reads = AtomicInteger()
    /**
     * Counts only the reads that were given an amplitude.
     */
    private val fed = AtomicInteger()
    @Volatile private var lastFedRead = 0

    @Before
    fun setUp() {
        // Granted by default so arming starts recording at once; the denial test revokes it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Armed, the pulse animates without end: frames run only as the clock moves.
        ShadowChoreographer.setPaused(true)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                    val read = reads.incrementAndGet()
                    // Waits at most 20 ms for an amplitude; with none it returns 0 shorts, so the
                    // reader gets an empty block instead of blocking.
                    val a = feed.poll(20, TimeUnit.MILLISECONDS) ?: return 0
                    // Alternates +a and -a, so with a = 100 the samples are 100, -100, 100, … and
                    // every sample has magnitude a.
                    for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (if (i % 2 == 0) a else -a).toShort()
                    lastFedRead = read
                    fed.incrementAndGet()
                    return sizeInShorts
                }
            }
        }
    }

    @After
    fun tearDown() {
        TestHost.close(controller)
    }

    // A few frames: a pending layout pass holds back what the recording posts until a frame runs.
    private fun idle() = TestHost.idle(50)

    private fun launch(): MainActivity {
        val c = TestHost.launchMain()
        controller = c
        // Past the 500 ms after a touch in which no alert is raised.
        TestHost.idle(1000)
        return c.get()
    }

    private fun restart(): MainActivity {
        // Destroys the current activity fully so the relaunched one must load its state from what
        // was persisted.
        controller!!.pause().stop().destroy()
        idle()
        return launch()
    }

    private fun pressArm(activity: MainActivity) {
        activity.findViewById<NotifyaViewGroup>(R.id.notifyaViewGroup).armButton.performClick()
        idle()
    }

    // Feeds blocks of this amplitude, waits until the recording has taken in the last of them,
    // then runs what it posted.
    private fun play(amplitude: Int, blocks: Int) {
        // The value `fed` must reach once every queued block has been taken.
        val target = fed.get() + blocks
        repeat(blocks) { feed.put(amplitude) }
        var waits = 0
        // Done once all blocks are taken and a read numbered after the last fed one has begun.
        // That later read shows the recording came back for more after the final block. The loop
        // gives up after 10,000 sleeps of about 1 ms each.
        while ((fed.get() < target || reads.get() <= lastFedRead) && waits++ < 10_000) Thread.sleep(1)
        idle()
    }

    /**
     * The `!!` fails the test if the events list is null.
     */
    private fun alerts(activity: MainActivity) =
        activity.model.events.value!!.filter { it.detail.type == HuEvent.EventType.Alert }

    @Test
    fun armingAndDisarmingLogEvents() {
        val activity = launch()
        assertTrue(activity.model.appManagerAvailable.value!!)

        pressArm(activity)
        assertTrue(activity.appManager!!.recording())
        assertTrue(activity.model.armed.value!!)
        // Index 0 holds the newest event: after disarming it is Disarm, although Arm was logged
        // first.
        assertEquals(HuEvent.EventType.Arm, activity.model.events.value!![0].detail.type)
        assertEquals(CloudDeviceDetails.State.Armed, activity.appManager!!.localDeviceDetails().main.state)

        // The pulse of a button no longer on screen stops; the new Monitor screen's runs.
        val button = activity.findViewById<NotifyaViewGroup>(R.id.notifyaViewGroup).armButton
        // Reads the button's private `anim` field by name.
        assertTrue(TestHost.field<ValueAnimator>(button, "anim").isRunning)
        Screen.openTab(activity, R.id.navigation_log)
        TestHost.idle(1000)
        assertFalse(TestHost.field<ValueAnimator>(button, "anim").isRunning)
        Screen.openTab(activity, R.id.navigation_monitor)
        TestHost.idle(1000)
        // The Monitor screen was rebuilt, so the button is looked up again; the old `button` is no
        // longer shown.
        val shown = activity.findViewById<NotifyaViewGroup>(R.id.notifyaViewGroup).armButton
        assertTrue(TestHost.field<ValueAnimator>(shown, "anim").isRunning)

        pressArm(activity)
        assertFalse(activity.appManager!!.recording())
        assertFalse(activity.model.armed.value!!)
        assertEquals(HuEvent.EventType.Disarm, activity.model.events.value!![0].detail.type)
        assertEquals(CloudDeviceDetails.State.Disarmed, activity.appManager!!.localDeviceDetails().main.state)
    }

    @Test
    fun withoutTheMicrophonePermissionArmingAsksAndADenialSaysPermissionNeeded() {
        // Overrides the grant made in `setUp` for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val activity = launch()
        pressArm(activity)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        assertFalse(activity.appManager!!.recording())

        // Answers the recorded request with its own request code and permissions, as a user who
        // refuses would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog title is found through the AppCompat `alertTitle` view id.
        assertEquals("Permission needed", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Open Settings", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        assertFalse(activity.appManager!!.recording())
    }

    @Test
    fun loudSoundRaisesOneAlertWithItsStrengthAndQuietOneNone() {
        val activity = launch()
        pressArm(activity)
        // Twenty quiet blocks let the background level settle on amplitude 100.
        play(100, 20)
        // 40 dB above the background, against the default limit of 10 dB.
        play(10000, 5)
        play(100, 5)
        val raised = alerts(activity)
        assertEquals(1, raised.size)
        // 20·log10(10000 / 100) = 20·2 = 40 dB, accepted within 2 dB.
        assertEquals(40f, raised[0].detail.value.toFloat(), 2f)
        assertEquals(1, activity.model.alarmCount.value)
        assertEquals(1, activity.findViewById<AlertsButton>(R.id.alertsButton).numAlerts)

        // 6 dB stays under the limit.
        play(200, 5)
        play(100, 5)
        assertEquals(1, alerts(activity).size)
    }

    @Test
    fun noAlertWhileMoving() {
        val sensorManager = app.getSystemService(SensorManager::class.java)
        // Added before launch so the app can find a linear acceleration sensor when it registers.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
        shadowOf(sensorManager).addSensor(sensor)
        val activity = launch()
        // A 1 m/s² reading along x with timestamp 1.
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(1f, 0f, 0f)).setTimestamp(1L).build())
        idle()
        assertTrue(activity.model.inMotion.value!!)
        assertTrue(activity.findViewById<NotifyaViewGroup>(R.id.notifyaViewGroup).motionView.moving)

        // The loud burst below would raise an alert if the phone were still, as in the test above.
        pressArm(activity)
        play(100, 20)
        play(10000, 5)
        play(100, 5)
        assertTrue(alerts(activity).isEmpty())

        // Closed, the app stops listening to the sensor.
        controller!!.pause().stop().destroy()
        idle()
        // No listener of any kind may remain registered after destroy.
        assertTrue(shadowOf(sensorManager).listeners.isEmpty())
    }

    @Test
    fun sliderLimitSurvivesRestart() {
        var activity = launch()
        // The Monitor fragment is the primary navigation fragment in the nav host's child fragment
        // manager.
        val monitor = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as MonitorFragment
        // Calls the slider callback directly with a normalized position in 0..1.
        monitor.onSliderValueChanged(0.75f)
        val limit = activity.appManager!!.dbLimit
        // The stored limit in dB must equal the app manager's mapping of 0.75.
        assertEquals(activity.appManager!!.dbFromNormalized(0.75f), limit, 0.001f)

        activity = restart()
        assertEquals(limit, activity.appManager!!.dbLimit, 0.001f)
        // The normalized value read back matches the slider position.
        assertEquals(0.75f, activity.appManager!!.dbLimit_normalized, 0.001f)
    }

    @Test
    fun logSurvivesRestartAndClearEmptiesIt() {
        var activity = launch()
        pressArm(activity)
        pressArm(activity)
        activity = restart()
        assertEquals(listOf(HuEvent.EventType.Arm, HuEvent.EventType.Disarm),
            activity.model.events.value!!.map { it.detail.type }.sorted())

        // Switches to the Log tab, which holds the clear button.
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_log
        idle()
        activity.findViewById<android.view.View>(R.id.clearButton).performClick()
        idle()
        assertTrue(activity.model.events.value!!.isEmpty())
        activity = restart()
        assertTrue(activity.model.events.value!!.isEmpty())
    }

    @Test
    fun logCellOfTheSameSizeShowsTheDeviceOfTheEventItIsBoundToNext() {
        // A standalone cell built with the shared theme and the activity as its context.
        val cell = EventCellView(NotifyaTheme.getInstance(), launch())
        fun show(device: String) {
            cell.setEvent(EventsModel.Event().apply {
                deviceName = device
                detail = HuEvent(type = HuEvent.EventType.Alert, value = "20")
            })
            // The same exact 320×60 size each time, so the second layout does not change the
            // cell's size.
            cell.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY))
            cell.layout(0, 0, 320, 60)
        }
        show("Pixel 7")
        show("Galaxy S9")
        // `adjustedDeviceStr` must come from the second event, not remain from the first.
        assertEquals("Galaxy S9", TestHost.field<String>(cell, "adjustedDeviceStr"))
    }

    @Test
    fun leavingTheAppKeepsTheServiceOnlyWhileArmed() {
        var activity = launch()
        pressArm(activity)
        // Stops the activity without destroying it, as leaving the app does.
        controller!!.pause().stop()
        idle()
        // While armed, no service has been stopped.
        assertNull(shadowOf(app).nextStoppedService)
        controller!!.destroy()

        activity = launch()
        assertFalse(activity.appManager!!.recording())
        controller!!.pause().stop()
        idle()
        // Unarmed, stopping the activity stops the service.
        assertNotNull(shadowOf(app).nextStoppedService)
    }
}
