/*
 * Launches MainActivity, registers two remote devices owned by another user and writes each one's
 * device document, then opens the Remote tab. It drags one row from near its right edge to near
 * its left in small timed steps. It then checks that only the other device remains, both in the
 * app manager's list and in the activity model's LiveData.
 */
package net.lanveria.headsupa

import android.os.SystemClock
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteSwipeTest {
    @Test
    fun swipingARemoteRowLeftDeletesThatDevice() {
        val controller = TestHost.launchMain()
        val activity = controller.get()
        val appManager = activity.appManager!!
        for (id in listOf("remote-kept", "remote-swiped")) {
            // Links each device id to "other-user" in the cloud manager.
            appManager.cloudManager.addRemote("other-user", id)
            // The other phone's own device document, as that phone keeps it.
            CloudDevice().apply {
                details.main.id = id
                details.main.uid = "other-user"
                details.main.model = "Pixel 7"
                details.main.state = CloudDeviceDetails.State.Armed
            }.updateToCloud()
        }
        // Lets the cloud updates reach the remote lists before the tab is opened.
        TestHost.idle()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_remote
        TestHost.idle(100)

        val recycler = activity.findViewById<RecyclerView>(R.id.remotesRecycler)
        // The device's index in remoteDevices is used as the adapter position.
        val position = appManager.remoteDevices.indexOfFirst { it.main.id == "remote-swiped" }
        val row = recycler.findViewHolderForAdapterPosition(position)!!.itemView
        // Vertical middle of the row's visible part: the bottom is capped at the recycler's
        // height, so a row cut off at the bottom is still touched inside it.
        val y = (row.top + minOf(row.bottom, recycler.height)) / 2f
        val start = SystemClock.uptimeMillis()
        // Eleven x positions in equal steps, from 10 px inside the right edge (it = 0) to 10 px
        // inside the left edge (it = 10: right − 10 − (width − 20)).
        val xs = (0..10).map { row.right - 10f - it * (row.width - 20f) / 10 }
        xs.forEachIndexed { i, x ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                xs.size - 1 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            // Events are 20 ms apart, and the looper advances 20 ms after each one, so the swipe
            // handling sees time pass as a real drag would.
            val event = MotionEvent.obtain(start, start + i * 20L, action, x, y, 0)
            recycler.dispatchTouchEvent(event)
            event.recycle()
            TestHost.idle(20)
        }
        // One second for the dismiss animation and the deletion to finish.
        TestHost.idle(1000)

        assertEquals(listOf("remote-kept"), appManager.remoteDevices.map { it.main.id })
        assertEquals(listOf("remote-kept"), activity.model.remoteDevices.value!!.map { it.main.id })
        controller.pause().stop().destroy()
        TestHost.idle()
    }
}
