/*
 * Tests of the shared library's widgets, dialogs, serializers and ad and analytics wrappers, each
 * on a plain Activity with the app theme's colours loaded. Dialogs are driven by taps at points
 * worked out from their centerRect. The completion helper turns a lambda into a CompletionFunctor
 * so each test can record what a dialog reports. Views are sized with layout() and fed
 * MotionEvents directly, and the main looper is run until idle after taps.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.Switch
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import net.lanveria.headsupa.NotifyaTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import uk.co.welvavel.common.RecyclerView.GenericPickerAdapter
import uk.co.welvavel.common.ads.AdMobAds
import uk.co.welvavel.common.serialization.DateSerializer
import uk.co.welvavel.common.serialization.SwiftDateSerializer
import uk.co.welvavel.common.settings.SettingsAdapter
import uk.co.welvavel.common.settings.SettingsBoolCell
import uk.co.welvavel.common.tracking.GoogleTracker

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private lateinit var activity: Activity
    /**
     * A shared instance; setUp reloads its colours from each new activity.
     */
    private val theme: AppTheme = NotifyaTheme.getInstance()

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        theme.loadColors(activity)
    }

    /**
     * Runs only tasks already due, without advancing the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // A finger's tap at (x, y) in the view's own coordinates.
    private fun tap(view: ViewGroup, x: Float, y: Float) {
        // DOWN and UP at the same time and point, then the looper runs so any click handling
        // posted by the view takes effect.
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }
        idle()
    }

    // The right-hand button sits in the row below the dialog's centre area.
    private fun tapRhsButton(dialog: BrawDialog) = tap(dialog, dialog.centerRect.right - 10f, dialog.centerRect.bottom + 10f)

    /**
     * Adapts a lambda to BrawDialog.CompletionFunctor.
     */
    private fun completion(onComplete: (BrawDialog.ButtonChoice) -> Unit) = object : BrawDialog.CompletionFunctor {
        override fun onComplete(button: BrawDialog.ButtonChoice) = onComplete(button)
    }

    @Test
    fun settingsBoolRowWritesItsPreferenceWhenToggled() {
        // Key alert_sound with default false.
        val item = SettingsAdapter.BoolCellItem(theme, activity, "Alert sound", "Plays on alert", "alert_sound", false)
        val list = ListView(activity)
        val adapter = SettingsAdapter(activity, listOf<SettingsAdapter.CellItem>(item))
        list.adapter = adapter
        // A fresh row built by the adapter (no recycled view).
        val row = adapter.getView(0, null, list) as SettingsBoolCell
        // The row's first Switch child; throws if there is none.
        val switch = (0 until row.childCount).map { row.getChildAt(it) }.first { it is Switch } as Switch

        // A click flips the switch, and the row stores the new value true.
        switch.performClick()
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("alert_sound", false))
        // A refresh keeps what the switch shows.
        row.updateFromData()
        assertTrue(switch.isChecked)
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("alert_sound", false))
        switch.performClick()
        // The fallback here is true, so passing shows a stored false rather than a missing key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("alert_sound", true))
    }

    @Test
    fun messageDialogShowsItsTextAndItsButtonClosesIt() {
        val dialog = MessageDialog(theme, activity, activity)
        dialog.setMessage("Front door opened")
        var choice: BrawDialog.ButtonChoice? = null
        dialog.showMe(completion { choice = it })
        idle()
        // A shown dialog attaches itself to the decor view's root.
        assertSame(activity.window.decorView.rootView, dialog.parent)
        assertEquals("Front door opened", dialog.textView.text.toString())

        // The right-hand button closes the dialog and reports rhs.
        tapRhsButton(dialog)
        assertNull(dialog.parent)
        assertEquals(BrawDialog.ButtonChoice.rhs, choice)
    }

    @Test
    fun dialogShownAgainFromItsCompletionReportsToTheNewHandler() {
        val dialog = MessageDialog(theme, activity, activity)
        val reported = ArrayList<String>()
        // The completion shows the same dialog again with a new handler; the second tap must reach
        // that handler, not the first.
        dialog.showMe(completion {
            reported.add("first")
            dialog.showMe(completion { reported.add("second") })
        })
        idle()
        tapRhsButton(dialog)
        tapRhsButton(dialog)
        assertEquals(listOf("first", "second"), reported)
    }

    @Test
    fun intEntryDialogReportsTheEnteredNumberWithinItsRange() {
        // Range 0 to 100; value is read inside each completion.
        val dialog = IntEntryDialog(theme, activity, activity)
        dialog.minValue = 0
        dialog.maxValue = 100
        val reported = ArrayList<Int>()
        // "42" is reported as entered; "250" is reported as 100, the upper bound.
        for (entered in listOf("42", "250")) {
            dialog.showMe(completion { reported.add(dialog.value) })
            idle()
            dialog.editText.setText(entered)
            tapRhsButton(dialog)
        }
        assertEquals(listOf(42, 100), reported)
    }

    @Test
    fun volumeCutoffViewReportsTheCutoffItShows() {
        // 500x400 gives a gauge of radius 160 about (250, 200): the top of the band is 0.5 and its
        // right side 0.8; the centre is off the band.
        val view = VolumeCutoffView(theme, activity)
        // layout() sizes the view without a parent.
        view.layout(0, 0, 500, 400)
        val reported = ArrayList<Float>()
        view.setVolumeCutoffChangedListener(object : VolumeCutoffView.OnVolumeCutoffChangedListener {
            override fun onVolumeCutoffChanged(valNormalized: Float) {
                reported.add(valNormalized)
            }
        })
        fun touch(action: Int, x: Float, y: Float) {
            val event = MotionEvent.obtain(0, 0, action, x, y, 0)
            view.dispatchTouchEvent(event)
            event.recycle()
        }

        // Dragged along the band from its top to its right side, then off it to the centre.
        touch(MotionEvent.ACTION_DOWN, 250f, 40f)
        touch(MotionEvent.ACTION_MOVE, 410f, 200f)
        touch(MotionEvent.ACTION_MOVE, 250f, 200f)
        touch(MotionEvent.ACTION_UP, 250f, 200f)
        // Values are rounded to two places. The whole drag gives one report, 0.8 from the right
        // side of the band; the move off the band to the centre adds none.
        assertEquals(listOf(0.8f), reported.map { Math.round(it * 100) / 100f })
        // Pressed at the centre, then moved onto the top of the band and released there.
        touch(MotionEvent.ACTION_DOWN, 250f, 200f)
        touch(MotionEvent.ACTION_MOVE, 250f, 40f)
        touch(MotionEvent.ACTION_UP, 250f, 40f)
        // A press that starts off the band and ends on its top adds 0.5.
        assertEquals(listOf(0.8f, 0.5f), reported.map { Math.round(it * 100) / 100f })
    }

    @Test
    fun roundedButtonDropsATitleThatHasNoRoomBesideItsImage() {
        // At 70x100 the image takes 50 px, which with the padding leaves no room for a title.
        val button = RoundedButton(theme, activity)
        button.title = "On"
        // The image centre should be at 70 / 2 = 35.
        button.layout(0, 0, 70, 100)
        // With the title dropped the image is centred alone.
        assertEquals(35, (button.imageView.left + button.imageView.right) / 2)
    }

    @Test
    fun genericPickerAdapterReportsThePickedRow() {
        // Three rows with keys Low, Medium and High.
        val items = listOf("Low", "Medium", "High").map { GenericPickerAdapter.Item(it, it, null, 0, false) }
        var picked: Pair<Int, GenericPickerAdapter.Item>? = null
        val adapter = GenericPickerAdapter(theme, "Sensitivity", true, items, object : GenericPickerAdapter.ItemSelectedListener {
            override fun onItemSelected(index: Int, item: GenericPickerAdapter.Item) {
                picked = Pair(index, item)
            }
        })
        val recycler = RecyclerView(activity)
        recycler.layoutManager = LinearLayoutManager(activity)
        recycler.adapter = adapter
        // Attaching the recycler and idling lays it out, so the view holders exist.
        activity.setContentView(recycler)
        idle()

        // Adapter position 2 is the second item: the header takes position 0.
        recycler.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // The listener gets the item index 1, not adapter position 2.
        assertEquals(1, picked!!.first)
        assertEquals("Medium", picked!!.second.key)
    }

    @Test
    fun dateSerializersReadBackWhatTheyWrite() {
        // The 123 ms remainder checks that milliseconds survive the round trip.
        val date = Date(1_600_000_000_123L)
        assertEquals(date, Json.decodeFromString(DateSerializer, Json.encodeToString(DateSerializer, date)))
        assertEquals(date, Json.decodeFromString(SwiftDateSerializer, Json.encodeToString(SwiftDateSerializer, date)))
        // Swift counts seconds from 2001-01-01.
        assertEquals("1.5", Json.encodeToString(SwiftDateSerializer, Date(978_307_201_500L)))
    }

    @Test
    fun dateSerializerWorksOnTwoThreadsAtOnce() {
        // Counts both mismatches and exceptions: a failed runCatching gives null, which never
        // equals a date.
        val wrong = AtomicInteger()
        val threads = listOf(Date(1_600_000_000_123L), Date(1_700_000_000_456L)).map { date ->
            Thread {
                // Each thread round-trips its own date 5000 times while the other runs, so results
                // mixed between the two threads would show up as mismatches.
                repeat(5000) {
                    val back = runCatching { Json.decodeFromString(DateSerializer, Json.encodeToString(DateSerializer, date)) }
                    if (back.getOrNull() != date) wrong.incrementAndGet()
                }
            }
        }
        // All threads start before any join, so they run at the same time.
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        assertEquals(0, wrong.get())
    }

    @Test
    fun adMobAdsAddsItsViewToTheContainerOnce() {
        val container = RelativeLayout(activity)
        activity.setContentView(container)
        val ads = AdMobAds()
        // The activity may pause and resume before the banner is added.
        ads.pause()
        ads.resume()
        // The second call with the same unit adds nothing; the container keeps a single AdView.
        ads.addToContainer(activity, container, "banner-unit")
        ads.addToContainer(activity, container, "banner-unit")
        assertEquals(1, container.childCount)
        assertTrue(container.getChildAt(0) is AdView)

        // Removing takes the AdView back out of the container.
        ads.removeFromContainer(activity, container)
        assertEquals(0, container.childCount)
    }

    @Test
    fun googleTrackerCallsReachFirebaseAnalytics() {
        // Without the app's Firebase project id the package sends nothing; what a test can see is
        // its check of each event name, which it reports in its log.
        val tracker = GoogleTracker(FirebaseAnalytics.getInstance(activity))
        tracker.recordScreen("Monitor")
        tracker.setCampaign("mail", "email", "spring")
        tracker.recordEvent("monitor", "armed", "on_button")
        // Firebase Analytics reserves the firebase_ prefix, so this name is the one the package
        // should reject.
        tracker.recordEvent("firebase_alarm", "armed", "on_button")
        // The package checks them in order on its own thread: once the last is reported, all are.
        fun rejected() = ShadowLog.getLogsForTag("FA").map { it.msg }.filter { it.startsWith("Invalid public event name") }
        // Waits up to 10 s of wall time, sleeping 20 ms and running the main looper each round.
        val deadline = System.currentTimeMillis() + 10_000
        while (rejected().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            idle()
        }
        // Exactly one rejection, so the other names passed the check.
        assertEquals(listOf("Invalid public event name. Event will not be logged (FE): firebase_alarm"), rejected())
    }
}
